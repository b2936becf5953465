package javax.microedition.lcdui;

/** Display: one for the program, showing one Canvas at a time in CwaActivity. */
public class f {
   private static f display;
   private static Canvas current;

   /** getDisplay. */
   public static f a() {
      if(display == null) {
         display = new f();
      }

      return display;
   }

   /** setCurrent: the canvas's view becomes the activity's content, on the UI thread. */
   public static void a(Canvas d) {
      current = d;
      CwaActivity activity = CwaActivity.a();
      activity.runOnUiThread(() -> activity.setContentView(d.view(activity)));
   }

   /** getCurrent. */
   public static Canvas b() {
      return current;
   }
}
