/*
 * Wraps a Graphics so that alpha colours and mirrored drawing act on that Graphics' own paint and
 * canvas state.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** DirectGraphics over a Graphics. */
public class DirectGraphics {
   private final Graphics graphics;

   DirectGraphics(Graphics g) {
      this.graphics = g;
   }

   /** The fills that follow on the same Graphics take this colour and alpha. */
   public void setARGBColor(int argb) {
      this.graphics.argb(argb);
   }

   /** Draws img mirrored left to right at the screen's right edge x = 640, at y with the anchor. */
   public void drawMirroredAtRight(Image img, int y, int anchor) {
      // Transform 2 is MIRROR in Graphics' table; the anchor then places the flipped image
      // relative to the point (640, y).
      this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, 640, y, anchor);
   }
}
