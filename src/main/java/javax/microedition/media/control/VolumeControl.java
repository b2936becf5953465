package javax.microedition.media.control;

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
      this.audioManager = (AudioManager)CwaActivity.getInstance().getSystemService("audio");
      this.maxVolume = this.audioManager.getStreamMaxVolume(3);
      // Percent per volume step: with a maximum of 15, percentPerStep is about 6.67, so 50% becomes step 7
      // after truncation.
      this.percentPerStep = (float)100 / (float)this.maxVolume;
   }

   public final int setLevel(int percent) {
      // Clamped to 0..100; the clamped value is returned.
      percent = percent < 0?0:(percent > 100?100:percent);
      int streamVolume = (int)((float)percent / this.percentPerStep);
      if(!this.muted) {
         this.level = streamVolume;
         this.audioManager.setStreamVolume(3, streamVolume, 16);
      }

      return percent;
   }
}
