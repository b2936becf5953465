/*
 * Unit checks on GameScreen and ProgressWidget, run after three frames of a launched game, calling
 * methods directly instead of pressing keys through frames. setKey is probed for which codes count
 * as confirm and for how an open message takes the key. addGold, switchScreen and
 * ProgressWidget.tick are checked by the state they change.
 */
package android.superpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.PortRunner;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ui.ProgressWidget;

/** The rules the joined core rests on: keys, messages, gold, screen switching, staged loading. */
@RunWith(PortRunner.class)
public class GameScreenTest {
   private GameScreen game;

   @Before
   public void launch() throws Exception {
      game = GameHost.launch();
      GameHost.frames(3);
   }

   @Test
   public void confirmIsTheLeftSoftKeyFiveOrFireAndEveryScreenGetsTheKey() {
      for(int key : new int[] {-6, 53, -5}) {
         game.setKey(key);
         assertTrue(game.isFirePressed());
         assertEquals(key, game.petMenu.keyCode);
      }
      for(int key : new int[] {-7, 48, -1}) {
         game.setKey(key);
         assertFalse(game.isFirePressed());
      }
   }

   @Test
   public void aConfirmFirstClosesTheMessageAndIsUsedUp() {
      // -128 is set first so that the key left over after the confirm can be told apart: the
      // message swallows the -5, and both key and keyCode stay at -128.
      game.setKey(-128);
      game.showMessage("x", 0);
      game.scene.state3 = 17;
      game.setKey(-5);
      assertEquals(0, game.say_c);
      assertEquals(-128, game.key);
      assertEquals(-128, game.petMenu.keyCode);
      assertEquals(16, game.scene.state3);
   }

   @Test
   public void goldGainedAndLostIsToldAndCounted() {
      game.gold = 100;
      // A gain returns 1; 100+50-30 leaves 120, and each change rewrites str_mid with its own
      // text.
      assertEquals(1, game.addGold(50));
      assertEquals("得到金钱50", game.str_mid);
      game.addGold(-30);
      assertEquals(120, game.gold);
      assertEquals("失去金钱30", game.str_mid);
   }

   @Test
   public void theMapRunsAsGameRunAndTheReturnStateStays() {
      game.setReturnState(99);
      game.switchScreen(GameScreen.M_SUB_MENU, false, false);
      assertEquals(GameScreen.M_SUB_MENU, game.game_state);
      game.petMenu.keyCode = -5;
      game.state = 99;
      game.switchScreen(GameScreen.M_MAP, false, false);
      // Switching to M_MAP lands in GAME_RUN with state -10, while returnState keeps 99 and the
      // map's keyCode is reset to -128 even though petMenu held -5.
      assertEquals(GameScreen.GAME_RUN, game.game_state);
      assertEquals(-10, game.state);
      assertEquals(99, game.returnState);
      assertEquals(-128, game.scene.keyCode);
   }

   /** A step that answers 3 holds the progress; -2 ends the loading at once, whatever is left. */
   @Test
   public void stagedLoadingHoldsOnThreeAndEndsOnMinusTwo() {
      int[] answer = {0};
      int[] steps = {0};
      ProgressWidget screen = new ProgressWidget() {
         public void init() {
         }

         protected void paintCanvas(Graphics g) {
         }

         protected void onKey(int keyCode) {
         }

         protected boolean update() {
            return true;
         }

         public int computeState(int progress) {
            steps[0]++;
            return answer[0];
         }

         public void onFinished() {
         }
      };
      // Trace: three ticks with answer 0 call computeState once; with answer 3, each tick calls
      // it, so two more ticks bring the count to 3; with -2, one call ends loading and the last
      // tick makes none, so the count ends at 4.
      screen.start(-10, true);
      screen.tick();
      screen.tick();
      screen.tick();
      assertEquals(1, steps[0]);
      answer[0] = 3;
      screen.tick();
      screen.tick();
      assertEquals(3, steps[0]);
      answer[0] = -2;
      screen.tick();
      screen.tick();
      assertEquals(4, steps[0]);
   }
}
