package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Font: the one default font, 16 px, in the typeface of /data/fonts/global.font when an activity
 * can open it, else the system default. It needs no Context, since static initialisers call c().
 */
public class g {
   private static g font;
   final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

   private g() {
      Typeface typeface = Typeface.DEFAULT;
      CwaActivity activity = CwaActivity.b();
      if(activity != null) {
         try {
            typeface = Typeface.createFromAsset(activity.getAssets(), "data/fonts/global.font");
         } catch (RuntimeException ex) {
            ex.printStackTrace();
         }
      }

      this.paint.setTypeface(typeface);
      this.paint.setTextSize(16);
   }

   /** getDefaultFont. */
   public static g c() {
      if(font == null) {
         font = new g();
      }

      return font;
   }

   /** stringWidth, as h draws the string. */
   public int a(String s) {
      return Math.round(this.paint.measureText(s));
   }

   /** charWidth. */
   public int a(char c) {
      return this.a(String.valueOf(c));
   }
}
