/*
 * Translation is kept twice: in tx and ty for the MIDP getters, and on the Android canvas for
 * drawing. The clip is stored in surface coordinates, and each change rebuilds the canvas from its
 * base save level, clipping first and translating again after. Draw calls pass untranslated MIDP
 * coordinates and rely on that canvas matrix, while dx and dy turn anchors into offsets.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Graphics: draws into one bitmap through an Android canvas, with MIDP's clip, translation,
 * anchors (0 is TOP|LEFT) and Sprite transforms. Colours are 0xRRGGBB; argb sets one with alpha.
 */
public class Graphics {
   // x' = t[0]*x + t[1]*y, y' = t[2]*x + t[3]*y for the MIDP transforms NONE, MIRROR_ROT180, MIRROR,
   // ROT180, MIRROR_ROT270, ROT90, ROT270 and MIRROR_ROT90 (0 to 7).
   private static final int[][] TRANSFORMS = {{1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
         {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};
   private final Bitmap bitmap;
   private final android.graphics.Canvas canvas;
   private final Paint fill;
   private final Paint line;
   private int tx;
   private int ty;
   /**
    * Surface coordinates, not translated ones; getClipX and getClipY subtract the translation.
    */
   private int clipX;
   private int clipY;
   private int clipW;
   private int clipH;

   Graphics(Bitmap bitmap) {
      this.bitmap = bitmap;
      this.canvas = new android.graphics.Canvas(bitmap);
      // The paints copy the default font's Paint, so text takes its typeface and size.
      this.fill = new Paint(Font.getDefaultFont().paint);
      this.line = new Paint(this.fill);
      this.line.setStyle(Paint.Style.STROKE);
      this.reset();
   }

   /** No translation, and the clip covers the whole surface. */
   void reset() {
      this.tx = this.ty = 0;
      this.setClip(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
   }

   public void setColor(int rgb) {
      // Alpha is forced opaque: setColor(0x336699) stores 0xFF336699.
      this.argb(0xFF000000 | rgb);
   }

   public void setColor(int r, int g, int b) {
      this.setColor(r << 16 | g << 8 | b);
   }

   /** The colour with its alpha, for DirectGraphics; it stays until the next setColor. */
   public void argb(int argb) {
      this.fill.setColor(argb);
      this.line.setColor(argb);
   }

   public int getColor() {
      return this.fill.getColor() & 0xFFFFFF;
   }

   public int getClipHeight() {
      return this.clipH;
   }

   public int getClipWidth() {
      return this.clipW;
   }

   public int getClipX() {
      return this.clipX - this.tx;
   }

   public int getClipY() {
      return this.clipY - this.ty;
   }

   public int getTranslateX() {
      return this.tx;
   }

   public int getTranslateY() {
      return this.ty;
   }

   public void translate(int dx, int dy) {
      this.tx += dx;
      this.ty += dy;
      // The canvas is translated too, so later draws land shifted without further arithmetic.
      this.canvas.translate(dx, dy);
   }

   public void setClip(int x, int y, int w, int height) {
      // Translated coordinates become surface ones: with translation (10, 5), setClip(0, 0, 20,
      // 20) stores the clip at (10, 5).
      this.clip(x + this.tx, y + this.ty, w, height);
   }

   /** The clip becomes its intersection with the rectangle. */
   public void clipRect(int x, int y, int w, int height) {
      int left = Math.max(this.clipX, x + this.tx);
      int top = Math.max(this.clipY, y + this.ty);
      // When the rectangles miss, width or height comes out negative, and clip clamps it to 0,
      // giving an empty clip.
      this.clip(left, top, Math.min(this.clipX + this.clipW, x + this.tx + w) - left,
            Math.min(this.clipY + this.clipH, y + this.ty + height) - top);
   }

   private void clip(int x, int y, int w, int height) {
      this.clipX = x;
      this.clipY = y;
      this.clipW = Math.max(w, 0);
      this.clipH = Math.max(height, 0);
      // Restoring to the first save level drops the old clip and translation; clipping before
      // translating keeps the clip in surface pixels.
      this.canvas.restoreToCount(1);
      this.canvas.save();
      this.canvas.clipRect(x, y, x + this.clipW, y + this.clipH);
      this.canvas.translate(this.tx, this.ty);
   }

   /** Shifts the whole surface's pixels by (dx, dy); the uncovered strips keep their old pixels. */
   public void shift(int dx, int dy) {
      // Drawing from a copy avoids reading the bitmap being written; subtracting tx and ty cancels
      // the canvas translation, and the clip still applies.
      this.canvas.drawBitmap(this.bitmap.copy(Bitmap.Config.ARGB_8888, false), dx - this.tx, dy - this.ty, null);
   }

   public void fillRect(int x, int y, int w, int height) {
      this.canvas.drawRect(x, y, x + w, y + height, this.fill);
   }

   /** An outline over w + 1 by height + 1 pixels, as MIDP draws it. */
   public void drawRect(int x, int y, int w, int height) {
      // The half-pixel offset puts the one-pixel stroke on pixel centres, covering columns x to x
      // + w.
      this.canvas.drawRect(x + .5f, y + .5f, x + w + .5f, y + height + .5f, this.line);
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      this.canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, this.line);
   }

   /** The arc sizes are diameters. */
   public void drawRoundRect(int x, int y, int w, int height, int arcW, int arcH) {
      this.canvas.drawRoundRect(x + .5f, y + .5f, x + w + .5f, y + height + .5f, arcW / 2f, arcH / 2f, this.line);
   }

   public void fillRoundRect(int x, int y, int w, int height, int arcW, int arcH) {
      this.canvas.drawRoundRect(x, y, x + w, y + height, arcW / 2f, arcH / 2f, this.fill);
   }

   /** From 12 o'clock over arc degrees, counter-clockwise as MIDP counts them. */
   public void fillArc(int x, int y, int w, int height, int arc) {
      // Android angles run clockwise from 3 o'clock, so a start of -90 is 12 o'clock and a
      // negative sweep turns counter-clockwise.
      this.canvas.drawArc(x, y, x + w, y + height, -90, -arc, true, this.fill);
   }

   /** In the default font. */
   public void drawString(String s, int x, int y, int anchor) {
      Paint.FontMetricsInt metrics = this.fill.getFontMetricsInt();
      // Bit 64 takes y as the baseline, bit 32 lifts the text by its descent, and otherwise the
      // negative ascent moves the baseline down so the top sits at y.
      int baseline = (anchor & 64) != 0 ? y : ((anchor & 32) != 0 ? y - metrics.descent : y - metrics.ascent);
      this.canvas.drawText(s, x + dx(anchor, Font.getDefaultFont().stringWidth(s)), baseline, this.fill);
   }

   public void drawImage(Image img, int x, int y, int anchor) {
      this.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
   }

   /** The anchor places the transformed region. */
   public void drawRegion(Image img, int sx, int sy, int w, int height, int transform, int x, int y, int anchor) {
      int[] t = TRANSFORMS[transform];
      // Transforms 4 to 7 swap the region's sides.
      int outW = t[0] != 0 ? w : height;
      int outH = t[0] != 0 ? height : w;
      Matrix matrix = new Matrix();
      // Where the matrix negates an axis, w or height is added to bring the image back to positive
      // space: under transform 3, source column 0 lands at x + w.
      matrix.setValues(new float[]{t[0], t[1], (t[0] < 0 ? w : 0) + (t[1] < 0 ? height : 0) + x + dx(anchor, outW),
            t[2], t[3], (t[2] < 0 ? w : 0) + (t[3] < 0 ? height : 0) + y + dy(anchor, outH), 0, 0, 1});
      this.canvas.save();
      this.canvas.concat(matrix);
      // The region is drawn at the origin at its own size; the matrix does all the placement.
      this.canvas.drawBitmap(img.bitmap, new Rect(sx, sy, sx + w, sy + height), new Rect(0, 0, w, height), null);
      this.canvas.restore();
   }

   /** drawRGB(argb, 0, scan, x, y, w, height, true): the pixels' alpha is kept. */
   @SuppressWarnings("deprecation")
   public void drawRGB(int[] argb, int scan, int x, int y, int w, int height) {
      this.canvas.drawBitmap(argb, 0, scan, x, y, w, height, true, null);
   }

   private static int dx(int anchor, int w) {
      // Bit 1 shifts left by half the width, rounding toward zero (w = 15 gives -7); bit 8 shifts
      // by the whole width.
      return (anchor & 1) != 0 ? -w / 2 : ((anchor & 8) != 0 ? -w : 0);
   }

   private static int dy(int anchor, int height) {
      // Bits 2 and 32 do the same vertically; every other anchor, including 0, gives 0.
      return (anchor & 2) != 0 ? -height / 2 : ((anchor & 32) != 0 ? -height : 0);
   }
}
