package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.matrix.ColorFilter;

import com.resource.io.ResourceLoader;

import java.io.IOException;

/** Image over an Android bitmap. */
public class i {
   final Bitmap bitmap;
   private h graphics;

   private i(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

   /** createImage from a resource path such as "/data/ui/x.png". */
   public static i a(String path) throws IOException {
      Bitmap bitmap = BitmapFactory.decodeStream(ResourceLoader.openStream(path));
      if(bitmap == null) {
         throw new IOException("not an image: " + path);
      }

      return new i(bitmap);
   }

   /** A mutable image, white as MIDP makes it. */
   public static i a(int w, int height) {
      Bitmap bitmap = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xFFFFFFFF);
      return new i(bitmap);
   }

   /** A copy whose visible pixels all take the given alpha (ColorFilter.applyTint). */
   public static i a(i src, int alpha) {
      int[] pixels = new int[src.d() * src.c()];
      src.bitmap.getPixels(pixels, 0, src.d(), 0, 0, src.d(), src.c());
      ColorFilter.applyTint(pixels, alpha);
      return new i(Bitmap.createBitmap(pixels, src.d(), src.c(), Bitmap.Config.ARGB_8888));
   }

   /** getGraphics: the same h on every call. */
   public h b() {
      if(this.graphics == null) {
         this.graphics = new h(this.bitmap);
      }

      return this.graphics;
   }

   /** getHeight. */
   public int c() {
      return this.bitmap.getHeight();
   }

   /** getWidth. */
   public int d() {
      return this.bitmap.getWidth();
   }
}
