/*
 * Drives a fully set-up CwaActivity with its own Android events and records what reaches the
 * current J2ME Canvas. The anonymous canvas turns every callback into a string in events, so each
 * test compares one list. Covered here are the key-code mapping, the scaling of touches and the
 * repaint handshake between threads.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.PortRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortRunner.class)
public class CwaActivityTest {
   private final List<String> events = new ArrayList<>();
   private CwaActivity activity;
   /**
    * Becomes the current Display in start, so the activity sends every key, touch and paint to it.
    */
   private final Canvas canvas = new Canvas() {
      @Override
      protected void paint(Graphics g) {
         events.add("paint");
      }

      @Override
      protected void keyPressed(int keyCode) {
         events.add("press " + keyCode);
      }

      @Override
      protected void keyReleased(int keyCode) {
         events.add("release " + keyCode);
      }

      @Override
      protected void pointerPressed(int x, int y) {
         events.add("tap " + x + "," + y);
      }
   };

   @Before
   public void start() {
      // setup runs the activity through create, start and resume, which gives its window a size
      // that the touch test can read.
      activity = Robolectric.buildActivity(CwaActivity.class).setup().get();
      Display.setCurrent(canvas);
   }

   @Test
   public void keysArriveAsJ2meCodesAndBackDoesNotFinish() {
      int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_BACK};
      for(int key : keys) {
         activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
      }

      activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      // DPAD left, centre and menu map to the game keys -3, -5 and -6. The digit 7 and the star
      // arrive as their character codes 55 and 42. Back becomes -7 for both press and release.
      assertEquals(List.of("press -3", "press -5", "press -6", "press 55", "press 42", "press -7", "release -7"), events);
      // Back is taken as the game's key -7, so the activity keeps running.
      assertFalse(activity.isFinishing());
   }

   @Test
   public void touchesAreScaledToTheLogicalScreen() {
      View screen = activity.getWindow().getDecorView();
      activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 4f, 0));
      // The point at half the width and a quarter of the height lands at 320,90 on the 640×360
      // logical screen.
      assertEquals(List.of("tap 320,90"), events);
   }

   @Test
   public void serviceRepaintsFromAnotherThreadWaitsForThePaint() throws InterruptedException {
      List<String> seen = new ArrayList<>();
      Thread game = new Thread(() -> {
         canvas.repaint();
         canvas.serviceRepaints();
         seen.addAll(events);
      });
      game.start();
      // The main looper is idled while the game thread lives, because serviceRepaints waits for a
      // paint that runs on the UI thread.
      while(game.isAlive()) {
         shadowOf(Looper.getMainLooper()).idle();
         game.join(10);
      }

      // The game thread saw "paint" right after serviceRepaints, so the paint had finished before
      // the call returned.
      assertEquals(List.of("paint"), seen);
   }
}
