package javax.microedition.lcdui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.superpay.SwordActivity;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game with Robolectric as its Android host and plays the steps given on the command line:
 *
 *   mvn test -Dtest=Play -Dsteps="w2000 k-5 t320,180 w500" -Dshots=shots
 *
 * A step is kNNN (a J2ME key code pressed and released), tX,Y (a tap on the 640×360 screen) or wMS (a
 * wait). Before the first step and after each one, what the screen shows is saved as shots/NN.png.
 */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class Play {
   @Test
   public void play() throws Exception {
      SwordActivity activity = Robolectric.buildActivity(SwordActivity.class).setup().get();
      File shots = new File(System.getProperty("shots", "shots"));
      shots.mkdirs();
      String[] steps = System.getProperty("steps", "w2000").trim().split("\\s+");
      wait(300);
      save(activity, new File(shots, "00.png"));
      for(int n = 0; n < steps.length; n++) {
         String step = steps[n];
         Canvas screen = f.b();
         if(step.startsWith("k")) {
            int key = Integer.parseInt(step.substring(1));
            screen.keyPressed(key);
            wait(100);
            screen.keyReleased(key);
         } else if(step.startsWith("t")) {
            String[] xy = step.substring(1).split(",");
            int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
            screen.pointerPressed(x, y);
            wait(100);
            screen.pointerReleased(x, y);
         } else if(step.startsWith("w")) {
            wait(Integer.parseInt(step.substring(1)));
            save(activity, new File(shots, String.format("%02d.png", n + 1)));
            continue;
         }
         wait(300);
         save(activity, new File(shots, String.format("%02d.png", n + 1)));
      }
   }

   /** Lets the game's thread run for ms milliseconds while the UI thread paints. */
   static void wait(int ms) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      while(System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }
      shadowOf(Looper.getMainLooper()).idle();
   }

   static void save(SwordActivity activity, File file) throws Exception {
      android.view.View view = activity.getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
      view.draw(new android.graphics.Canvas(bitmap));
      try(FileOutputStream out = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
   }
}
