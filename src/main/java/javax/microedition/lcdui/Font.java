/*
 * Lazily builds a single Font whose Paint, carrying typeface and 16 px size, is copied by every
 * Graphics, so measured widths match drawn text.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Font: the one default font, 16 px, in the typeface of /data/fonts/global.font when an activity
 * can open it, else the system default. It needs no Context, since static initialisers call getDefaultFont().
 */
public class Font {
   private static Font font;
   final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

   private Font() {
      Typeface typeface = Typeface.DEFAULT;
      CwaActivity activity = CwaActivity.getInstance();
      // With no activity yet the default typeface is used, and since the Font is cached it stays
      // that way.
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

   public static Font getDefaultFont() {
      if(font == null) {
         font = new Font();
      }

      return font;
   }

   /** As Graphics draws the string. */
   public int stringWidth(String s) {
      // The float width is rounded: 37.6 px gives 38.
      return Math.round(this.paint.measureText(s));
   }

   public int charWidth(char c) {
      return this.stringWidth(String.valueOf(c));
   }
}
