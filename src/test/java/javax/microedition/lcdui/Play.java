/*
 * Runs the whole app with Robolectric as a scripted session. play reads the steps and sends each
 * key or tap either to the game's current Canvas or, while another activity of the app is in
 * front, to that activity. It then saves a PNG of the window in front. wait is the only pump: it
 * idles the main looper and calls host, which swaps activities in and out as they are started and
 * finish. tap and save both use dialog(), and both place the dialog at the centre of the front
 * window.
 */
package javax.microedition.lcdui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.superpay.SwordActivity;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game with Robolectric as its Android host and plays the steps given on the command line:
 *
 *   mvn test -Dtest=Play -Dsteps="w2000 k-5 t320,180 w500" -Dshots=shots
 *
 * A step is kNNN (a J2ME key code pressed and released), tX,Y (a tap on the 640×360 screen) or wMS (a
 * wait). Before the first step and after each one, what the screen shows is saved as shots/NN.png.
 * Play does the host's part as Android would: an activity of this app that the game starts comes in
 * front of it (a tap reaches it and its dialog) until it finishes; an address for anything else is printed.
 */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class Play {
   /**
    * Kept for the whole run, so the game can be paused, stopped and restarted around each front
    * activity.
    */
   private ActivityController<SwordActivity> game;
   /** The activity of this app in front of the game, or null. */
   private ActivityController<? extends Activity> front;

   @Test
   public void play() throws Exception {
      // The game's tracks, as a device's media player would take them.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
      // setup runs create, start and resume, which starts the game's own loop.
      game = Robolectric.buildActivity(SwordActivity.class).setup();
      File shots = new File(System.getProperty("shots", "shots"));
      shots.mkdirs();
      // The default is a single two-second wait. Steps are split on any run of whitespace.
      String[] steps = System.getProperty("steps", "w2000").trim().split("\\s+");
      wait(300);
      save(new File(shots, "00.png"));
      for(int n = 0; n < steps.length; n++) {
         String step = steps[n];
         // The current Canvas is read again at each step, because the game may have shown a
         // different one.
         Canvas screen = Display.getCurrent();
         if(step.startsWith("k")) {
            int key = Integer.parseInt(step.substring(1));
            if(front != null) {
               // Key steps are dropped while another activity is in front, because only the game's
               // Canvas takes J2ME key codes.
               System.out.println("Play: " + step + " not sent, the game is not in front");
            } else {
               screen.keyPressed(key);
               // 100 ms between press and release lets the game's loop see the key held.
               wait(100);
               screen.keyReleased(key);
            }
         } else if(step.startsWith("t")) {
            String[] xy = step.substring(1).split(",");
            int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
            if(front != null) {
               tap(x, y);
            } else {
               screen.pointerPressed(x, y);
               wait(100);
               screen.pointerReleased(x, y);
            }
         } else if(step.startsWith("w")) {
            wait(Integer.parseInt(step.substring(1)));
            // A wait step takes its shot as soon as it ends. n+1 numbers the shots so that 00
            // stays the shot taken before any step.
            save(new File(shots, String.format("%02d.png", n + 1)));
            continue;
         }
         // Keys and taps get 300 ms to take effect before their shot.
         wait(300);
         save(new File(shots, String.format("%02d.png", n + 1)));
      }
   }

   /** Lets the game's thread run for ms milliseconds while the UI thread paints and the host does its part. */
   private void wait(int ms) throws Exception {
      // Runs on the wall clock, because the game's loop is a real thread that the looper does not
      // drive.
      long end = System.currentTimeMillis() + ms;
      while(System.currentTimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idle();
         host();
         // The sleep leaves the game's thread time to run between idles.
         Thread.sleep(10);
      }
      // A last idle, so the UI work posted during the final slice is drawn before a shot.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Launches what an activity started, and destroys the front activity once it finishes. */
   private void host() throws Exception {
      // getNextStartedActivity takes the intent off the queue, so each start is handled once.
      Intent intent = shadowOf(game.get()).getNextStartedActivity();
      ComponentName component = intent == null ? null : intent.getComponent();
      if(component != null && component.getPackageName().equals(game.get().getPackageName())) {
         // The game is paused before the new activity is built and stopped after it, as happens
         // when one activity covers another.
         game.pause();
         front = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
         game.stop();
      } else if(intent != null) {
         System.out.println("Play: not opened, this host has no browser or other app: " + intent.toUri(0));
      }
      if(front != null && front.get().isFinishing()) {
         front.pause();
         // The game is restarted and resumed before the finished activity is stopped and
         // destroyed, the same order as when the game comes back to the front.
         game.restart().resume();
         front.stop().destroy();
         front = null;
      }
   }

   /** The dialog that the front activity shows, or null. */
   private Dialog dialog() {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // The latest dialog counts only while a front activity exists and the dialog is showing.
      return front != null && dialog != null && dialog.isShowing() ? dialog : null;
   }

   /** A tap on the front activity, or on its dialog where the dialog is drawn (at the screen's centre). */
   private void tap(int x, int y) throws Exception {
      View view = front.get().getWindow().getDecorView();
      Dialog dialog = dialog();
      if(dialog != null) {
         View window = dialog.getWindow().getDecorView();
         // Turns screen coordinates into the dialog window's coordinates. For example, with a
         // 640-wide window and a 400-wide dialog, x 320 becomes 320−120=200.
         x -= (view.getWidth() - window.getWidth()) / 2;
         y -= (view.getHeight() - window.getHeight()) / 2;
         view = window;
      }
      long now = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
      wait(100);
      // The up event keeps the down time and comes 100 ms later, so the view sees a single tap.
      view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
   }

   private void save(File file) throws Exception {
      View view = (front != null ? front.get() : game.get()).getWindow().getDecorView();
      // Each side is at least 1, because Bitmap.createBitmap rejects a zero width or height before
      // the view has been laid out.
      Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
      android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
      view.draw(canvas);
      Dialog dialog = dialog();
      if(dialog != null) {
         View window = dialog.getWindow().getDecorView();
         // Dims the screen behind the dialog with half-transparent black, then draws the dialog at
         // the centre.
         canvas.drawARGB(128, 0, 0, 0);
         canvas.translate((view.getWidth() - window.getWidth()) / 2f, (view.getHeight() - window.getHeight()) / 2f);
         window.draw(canvas);
      }
      try(FileOutputStream out = new FileOutputStream(file)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
   }
}
