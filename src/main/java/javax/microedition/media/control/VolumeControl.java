/*
 * Maps a 0..100 percent volume onto the music stream's steps through Android's AudioManager, which
 * is fetched from the CwaActivity instance at construction.
 */
package javax.microedition.media.control;

import android.content.Context;
import android.media.AudioManager;

import javax.microedition.lcdui.CwaActivity;

public final class VolumeControl implements javax.microedition.media.Control {
   private boolean muted;
   private int level;
   private AudioManager audioManager;
   private int maxVolume;
   private float percentPerStep;

   public VolumeControl() {
      this.muted = false;
      this.level = 0;
      this.audioManager = (AudioManager)CwaActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
      this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Percent per volume step: with a maximum of 15, percentPerStep is about 6.67, so 50% becomes step 7
      // after truncation.
      this.percentPerStep = (float)100 / (float)this.maxVolume;
   }

   public final int setLevel(int percent) {
      // Clamped to 0..100; the clamped value is returned.
      percent = percent < 0?0:(percent > 100?100:percent);
      // Divides by percent-per-step and truncates: with a maximum of 15, 10% gives 1.5 and becomes
      // step 1, and 0% gives step 0.
      int streamVolume = (int)((float)percent / this.percentPerStep);
      // While muted is set, neither the level nor the stream changes, but the clamped percent is
      // still returned.
      if(!this.muted) {
         this.level = streamVolume;
         this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, AudioManager.FLAG_VIBRATE);
      }

      return percent;
   }
}
