/*
 * Plays one MIDI background track at a time through a single MMAPI Player. selectTrack opens a
 * player for a table index, reopening only when the index changes or no player exists, and loads
 * that track's repeat budget. Playback starts only from onTrackEnd(true), which loops, replays or
 * retires the track, while pause stops it. player, track, currentTrack and repeatsLeft are state
 * shared by these calls, and currentTrack becomes -1 once nothing more should be restarted.
 */
package android.superpay;

import android.content.Context;
import android.media.AudioManager;

import javax.microedition.media.Player;
import javax.microedition.lcdui.CwaActivity;

public final class BackgroundMusic {
    final String[] trackNames = new String[]{"gongting_0",
            "",
            "",
            "fengmian_3",
            "battle_4"};
    /**
     * Repeat budget per index, copied into repeatsLeft by selectTrack, where -1 means endless
     * looping in onTrackEnd. Every entry here is -1, so only the looping branch there is reached.
     */
    final byte[] trackRepeats = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Starts at 0 and is reset to 0 when a finite budget runs out, so the next selectTrack of
     * another index opens a fresh player.
     */
    public byte track = 0;
    javax.microedition.media.control.VolumeControl volume;
    byte repeatsLeft;
    /**
     * Index still awaiting end-of-track handling; -1 makes onTrackEnd do nothing.
     */
    byte currentTrack;
    Player player;

    private Player openPlayer(final String trackName) {
        final String[] mediaFormats = new String[]{"audio/midi", "audio/x-wav"};
        try {
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            // Tracks without a name (regions 1 and 2) have no file: they stay silent.
            if (trackName.length() == 0) {
                return null;
            }
            this.player = javax.microedition.media.Manager.createPlayer("/data/music/" + trackName + ".mid", mediaFormats[0]);
            this.player.prefetch();
            this.volume = null;
            // The music stream's current volume is applied to the volume control and then written
            // back to the stream unchanged, so the player starts at the device's music level.
            final AudioManager audioManager = (AudioManager) CwaActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
            final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (this.volume == null) {
                this.volume = (javax.microedition.media.control.VolumeControl) Player.getControl("VolumeControl");
            }
            this.volume.setLevel(streamVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // On an exception the stack trace is printed and whatever player was created is returned,
        // which can be non-null after a failed prefetch or volume setup.
        return this.player;
    }

    private void startPlayback() {
        try {
            this.player.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void onTrackEnd(final boolean replay) {
        if (this.currentTrack >= 0) {
            if (replay) {
                if (this.repeatsLeft == -1 && this.player != null) {
                    // A player in state 400 is not restarted. Either way currentTrack becomes -1,
                    // so later calls leave the endless loop alone.
                    if (this.player.getState() != 400) {
                        player.setLoopCount(-1);
                        this.startPlayback();
                    }
                    currentTrack = -1;
                } else if (this.repeatsLeft <= 0 || this.player == null || this.player.getState() == 400) {
                    // Only a budget of exactly 0 retires the track. A missing player, state 400 or
                    // another negative budget leaves all state as it is.
                    if (this.repeatsLeft == 0) {
                        currentTrack = -1;
                        track = 0;
                    }
                } else {
                    // Each call spends one play: a budget of 2 gives two more plays before the 0
                    // case retires the track.
                    this.player.setLoopCount(1);
                    this.startPlayback();
                    --this.repeatsLeft;
                }
            } else {
                this.currentTrack = -1;
            }
        }
    }

    public final boolean pause() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
            // Returns false in every case, even after a successful stop.
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * An index outside trackNames throws before any field changes, so the call returns false.
     */
    public final boolean selectTrack(final int track) {
        try {
            if (this.track != (byte) track || this.player == null) {
                this.openPlayer(this.trackNames[track]);
            }
            this.repeatsLeft = this.trackRepeats[track];
            this.track = this.currentTrack = (byte) track;
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
