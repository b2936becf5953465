package com.b.a.a;

import javax.microedition.lcdui.h;
import javax.microedition.lcdui.i;

/** DirectGraphics over an h. */
public class a_2 {
   private final h g;

   a_2(h g) {
      this.g = g;
   }

   /** setARGBColor: the fills that follow on the same h take this colour and alpha. */
   public void a(int argb) {
      this.g.argb(argb);
   }

   /** Draws img mirrored left to right at the screen's right edge x = 640, at y with the anchor. */
   public void a(i img, int y, int anchor) {
      this.g.a(img, 0, 0, img.d(), img.c(), 2, 640, y, anchor);
   }
}
