package android.superpay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import javax.microedition.b.b_2;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Launches the game as Android does and steps its loop thread frame by frame. */
final class GameHost {
   private GameHost() {
   }

   static GameScreen launch() {
      Robolectric.buildActivity(SwordActivity.class).setup();
      return ((Sword)b_2.a().f()).listener;
   }

   /**
    * Lets the loop run n frames. Each frame ends in serviceRepaints, which waits for this (the UI)
    * thread; so on return the loop thread waits and the game's state holds still.
    */
   static void frames(int n) throws InterruptedException {
      ShadowLooper ui = shadowOf(Looper.getMainLooper());
      for(int k = 0; k < n; k++) {
         ui.idle();
         long end = System.currentTimeMillis() + 2000;
         while(ui.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(1);
         }
      }
   }

   /** Runs frames until the test holds, for 30 s at most. */
   static boolean until(java.util.function.BooleanSupplier test) throws InterruptedException {
      long end = System.currentTimeMillis() + 30000;
      while(!test.getAsBoolean() && System.currentTimeMillis() < end) {
         frames(1);
      }
      return test.getAsBoolean();
   }

   /** A key pressed for one frame, then released for one. */
   static void press(GameScreen game, int key) throws InterruptedException {
      game.keyPressed(key);
      frames(1);
      game.keyReleased(key);
      frames(1);
   }
}
