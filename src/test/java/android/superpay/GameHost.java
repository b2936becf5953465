/*
 * Test harness for the ported game. launch builds SwordActivity under Robolectric and takes the
 * GameScreen from the running MIDlet; title and newGame wait for the menu and map states; press
 * and tap inject input around single frames. Frames are counted by watching the game loop thread:
 * after the main looper idles, frames waits until the UI queue holds a message again and the loop
 * thread is WAITING inside serviceRepaints. The loop thread is cached in a static field, so launch
 * has to clear it for each new game.
 */
package android.superpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.matrix.GameData;

import javax.microedition.midlet.MIDletManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Launches the game as Android does and steps its loop thread frame by frame. */
public final class GameHost {
   /** The activity launch() started, to drive its life cycle (pause, resume). */
   public static org.robolectric.android.controller.ActivityController<SwordActivity> activity;
   /** The game's loop thread, found at its first wait in serviceRepaints. */
   private static Thread loop;

   private GameHost() {
   }

   public static GameScreen launch() {
      // Clears the cached thread so the next loopWaits scans for this game's loop thread rather
      // than a finished one from an earlier test.
      loop = null;
      activity = Robolectric.buildActivity(SwordActivity.class).setup();
      return ((Sword)MIDletManager.getInstance().getMIDlet()).gameScreen;
   }

   /** launch(), then the title menu with its cover (sheet 95) loaded. */
   public static GameScreen title() throws InterruptedException {
      GameScreen game = launch();
      assertTrue(until(() -> game.game_state == GameScreen.M_MAIN_MENU && GameData.spriteCache[95] != null));
      return game;
   }

   /** title(), then its new game. */
   public static GameScreen newGame() throws InterruptedException {
      return newGame(title());
   }

   /** Fire on the title's first entry (new game), up to map 74 taking keys. */
   public static GameScreen newGame(GameScreen game) throws InterruptedException {
      frames(25);
      press(game, -5);
      assertTrue(until(() -> game.state == -10 && game.scene.state3 == 0 && mapId(game) == 74));
      frames(12);
      return game;
   }

   /** The map the hero is on (package-private in MapScreen). */
   static int mapId(GameScreen game) {
      try {
         java.lang.reflect.Field field = logic.MapScreen.class.getDeclaredField("mapId");
         field.setAccessible(true);
         // The field holds a Byte, which is unboxed to int; any reflective failure becomes an
         // AssertionError so the test fails at once.
         return (Byte)field.get(game.scene);
      } catch(ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Lets the loop run n frames. Each frame ends in serviceRepaints, which waits for this (the UI)
    * thread; so on return the loop thread waits and the game's state holds still. The frame's
    * repaint posts first: the queue holds something before the loop thread waits.
    */
   public static void frames(int n) throws InterruptedException {
      ShadowLooper ui = shadowOf(Looper.getMainLooper());
      for(int k = 0; k < n; k++) {
         // idle() runs what the loop thread posted, which releases its wait in serviceRepaints so
         // the next frame can run.
         ui.idle();
         // Robolectric's clock stands still here: the limit (10 s, for a slow frame) counts sleeps.
         for(int wait = 0; (ui.isIdle() || !loopWaits()) && wait < 10000; wait++) {
            Thread.sleep(1);
         }
      }
   }

   /** Whether the game's loop thread waits in serviceRepaints, that is, its frame has run. */
   private static boolean loopWaits() {
      if(loop == null) {
         // Any thread with serviceRepaints anywhere on its stack is taken, and if several match,
         // the last one seen wins; until a match shows up, each call scans all threads again.
         for(java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for(StackTraceElement call : thread.getValue()) {
               if(call.getMethodName().equals("serviceRepaints")) {
                  loop = thread.getKey();
               }
            }
         }
      }
      // Only WAITING counts as a finished frame; TIMED_WAITING or BLOCKED do not.
      return loop != null && loop.getState() == Thread.State.WAITING;
   }

   /** Runs frames until the test holds, 800 at most. */
   public static boolean until(java.util.function.BooleanSupplier test) throws InterruptedException {
      return until(800, test);
   }

   /** Runs frames until the test holds, n at most (Robolectric's clock stands still). */
   public static boolean until(int n, java.util.function.BooleanSupplier test) throws InterruptedException {
      // The test is checked before each frame, so a condition that already holds costs no frames;
      // the final call reports the state after the last frame, and with n=0 it simply evaluates
      // the test once more.
      for(int frame = 0; !test.getAsBoolean() && frame < n; frame++) {
         frames(1);
      }
      return test.getAsBoolean();
   }

   /** A key pressed for one frame, then released for one. */
   public static void press(GameScreen game, int key) throws InterruptedException {
      game.keyPressed(key);
      frames(1);
      game.keyReleased(key);
      frames(1);
   }

   /** A tap at x, y on the 640×360 screen: pressed for one frame, then released for one. */
   public static void tap(GameScreen game, int x, int y) throws InterruptedException {
      game.pointerPressed(x, y);
      frames(1);
      game.pointerReleased(x, y);
      frames(1);
   }

   /** The message box's text (a mid message or an alert), or null. */
   public static String message(GameScreen game) {
      // A say_c of 0 means no box is up, and then null is returned whatever str_mid still holds.
      return game.say_c == 0 ? null : game.str_mid;
   }
}
