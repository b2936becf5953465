/*
 * Wraps an Android Bitmap as the MIDP Image. An image is decoded from a resource stream, made as a
 * blank white mutable ARGB_8888 bitmap, or copied from another image with its alpha adjusted.
 * Width and height are always read from the bitmap. getGraphics creates one Graphics bound to that
 * bitmap on first use and returns it on every later call.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.matrix.ColorFilter;

import com.resource.io.ResourceLoader;

import java.io.IOException;

/** Image over an Android bitmap. */
public class Image {
   final Bitmap bitmap;
   private Graphics graphics;

   private Image(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   /** From a resource path such as "/data/ui/x.png". */
   public static Image createImage(String path) throws IOException {
      Bitmap bitmap = BitmapFactory.decodeStream(ResourceLoader.openStream(path));
      // BitmapFactory yields null for bytes it cannot decode, so that case becomes an IOException
      // and every Image is backed by a bitmap.
      if(bitmap == null) {
         throw new IOException("not an image: " + path);
      }

      return new Image(bitmap);
   }

   /** A mutable image, white as MIDP makes it. */
   public static Image createImage(int w, int height) {
      Bitmap bitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xFFFFFFFF);
      return new Image(bitmap);
   }

   /** A copy whose visible pixels all take the given alpha (ColorFilter.setAlpha). */
   public static Image withAlpha(Image src, int alpha) {
      // Reads every pixel row by row with the width as stride into one array, so a 10x4 image
      // fills 40 ints.
      int[] pixels = new int[src.getWidth() * src.getHeight()];
      src.bitmap.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
      ColorFilter.setAlpha(pixels, alpha);
      return new Image(Bitmap.createBitmap(pixels, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888));
   }

   /** The same Graphics on every call. */
   public Graphics getGraphics() {
      if(this.graphics == null) {
         this.graphics = new Graphics(this.bitmap);
      }

      return this.graphics;
   }

   public int getHeight() {
      return this.bitmap.getHeight();
   }

   public int getWidth() {
      return this.bitmap.getWidth();
   }
}
