package javax.microedition.a.a;

import android.media.AudioManager;

import javax.microedition.lcdui.CwaActivity;

public final class b_2 implements javax.microedition.a.a_2 {
   private boolean d;
   private int e;
   private AudioManager a;
   private int b;
   private float c;

   public b_2() {
      this.d = false;
      this.e = 0;
      this.a = (AudioManager)CwaActivity.b().getSystemService("audio");
      this.b = this.a.getStreamMaxVolume(3);
      // Percent per volume step: with a maximum of 15, c is about 6.67, so 50% becomes step 7
      // after truncation.
      this.c = (float)100 / (float)this.b;
   }

   public final int a(int percent) {
      // Clamped to 0..100; the clamped value is returned.
      percent = percent < 0?0:(percent > 100?100:percent);
      int streamVolume = (int)((float)percent / this.c);
      if(!this.d) {
         this.e = streamVolume;
         this.a.setStreamVolume(3, streamVolume, 16);
      }

      return percent;
   }
}
