package android.superpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.matrix.GameData;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PortRunner.class)
public class StartTest {
   @Test
   public void launchedTheGameReachesTheTitleMenu() throws Exception {
      GameScreen game = GameHost.launch();
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.M_MAIN_MENU && GameData.spriteCache[95] != null));
      GameHost.frames(5);
      assertEquals(0, game.mainMenu.menu_state);
      assertNotNull(GameData.spriteCache[97]);
   }
}
