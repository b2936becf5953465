package android.superpay;

import android.content.Context;
import android.media.AudioManager;

import javax.microedition.a.d_2;
import javax.microedition.lcdui.CwaActivity;

public final class BackgroundMusic {
    final String[] trackNames = new String[]{"gongting_0",
            "",
            "",
            "fengmian_3",
            "battle_4"};
    final byte[] trackVolumes = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public byte track = 0;
    javax.microedition.a.a.b_2 volume;
    byte repeatsLeft;
    byte currentTrack;
    d_2 player;

    private d_2 startPlayer(final String s) {
        final String[] mediaFormats = new String[]{"audio/midi", "audio/x-wav"};
        try {
            if (this.player != null) {
                this.player.d();
            }
            this.player = null;
            // Tracks without a name (regions 1 and 2) have no file: they stay silent.
            if (s.length() == 0) {
                return null;
            }
            this.player = javax.microedition.a.b_2.a("/data/music/" + s + ".mid", mediaFormats[0]);
            this.player.a();
            this.volume = null;
            final AudioManager audioManager = (AudioManager) CwaActivity.a().getSystemService(Context.AUDIO_SERVICE);
            final int index = audioManager.getStreamVolume(3);
            if (this.volume == null) {
                this.volume = (javax.microedition.a.a.b_2) d_2.c("VolumeControl");
            }
            this.volume.a(index);
            audioManager.setStreamVolume(3, index, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return this.player;
    }

    private void stopPlayer() {
        try {
            this.player.b();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void onTrackEnd(final boolean replay) {
        if (this.currentTrack >= 0) {
            if (replay) {
                if (this.repeatsLeft == -1 && this.player != null) {
                    if (this.player.e() != 400) {
                        player.a(-1);
                        this.stopPlayer();
                    }
                    currentTrack = -1;
                } else if (this.repeatsLeft <= 0 || this.player == null || this.player.e() == 400) {
                    if (this.repeatsLeft == 0) {
                        currentTrack = -1;
                        track = 0;
                    }
                } else {
                    this.player.a(1);
                    this.stopPlayer();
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
                this.player.c();
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    public final boolean selectTrack(final int track) {
        try {
            if (this.track != (byte) track || this.player == null) {
                this.startPlayer(this.trackNames[track]);
            }
            this.repeatsLeft = this.trackVolumes[track];
            this.track = this.currentTrack = (byte) track;
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
