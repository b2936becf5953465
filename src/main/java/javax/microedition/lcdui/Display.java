/*
 * Keeps the shown canvas in a static field that CwaActivity reads when routing input; getDisplay
 * lazily creates one shared Display.
 */
package javax.microedition.lcdui;

/** Display: one for the program, showing one Canvas at a time in CwaActivity. */
public class Display {
   private static Display display;
   private static Canvas current;

   public static Display getDisplay() {
      if(display == null) {
         display = new Display();
      }

      return display;
   }

   /** The canvas's view becomes the activity's content, on the UI thread. */
   public static void setCurrent(Canvas d) {
      // Updated at once, before the view swap runs on the UI thread, so input can reach the new
      // canvas first.
      current = d;
      CwaActivity activity = CwaActivity.getInstance();
      activity.runOnUiThread(() -> activity.setContentView(d.view(activity)));
   }

   public static Canvas getCurrent() {
      return current;
   }
}
