/*
 * Starts the game on its title through GameHost, lets frames run, and checks that the main menu
 * waits at entry 0 with sprite 97 cached, and that taps on the title's touch zones move the menu's
 * entry and then open it.
 */
package android.superpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.matrix.GameData;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PortRunner.class)
public class StartTest {
   @Test
   public void launchedTheGameReachesTheTitleMenu() throws Exception {
      GameScreen game = GameHost.title();
      GameHost.frames(5);
      assertEquals(0, game.mainMenu.menu_state);
      assertNotNull(GameData.spriteCache[97]);
   }

   /** On the title the arrows' touch zones (set 3) move the entry: two taps left reach help, the middle opens it. */
   @Test
   public void theTitlesArrowsTakeTaps() throws Exception {
      GameScreen game = GameHost.title();
      GameHost.frames(25);
      GameHost.tap(game, 425, 320);
      GameHost.tap(game, 425, 320);
      // x 480 is the middle zone; after the two left taps it opens entry 1.
      GameHost.tap(game, 480, 320);
      assertEquals(GameScreen.M_MAIN_MENU, game.game_state);
      assertEquals(1, game.mainMenu.menu_state);
   }
}
