/*
 * Plays the teacher's scripts through GameHost's frames and keys. Every test starts from the open
 * question the @Before leaves on screen. One test takes the first answer and follows the fade into
 * the atlas script. The other takes the second answer, the town script, and checks that real keys
 * are swallowed until the script is done. GameHost.until lets frames run until a condition holds,
 * so the checks don't rest on a fixed number of frames.
 */
package android.superpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.PortRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The teaching scripts: started by script op 56 (the teacher on map 74), played by GameScreen. */
@RunWith(PortRunner.class)
public class TutorialTest {
   private GameScreen game;

   /** New game, one step up to face the teacher, talk, and close his question: his choice shows. */
   @Before
   public void askTheTeacher() throws Exception {
      game = GameHost.newGame();
      // Each key is followed by 8 frames, so the game's loop handles it before the next key
      // arrives.
      for(int key : new int[] {-1, -1, -5, -5}) {
         GameHost.press(game, key);
         GameHost.frames(8);
      }
      assertEquals("河图", GameScreen.popupOptions[0]);
   }

   /** The atlas comes after a fade to black and back (op 53, types 8 and 9). */
   @Test
   public void theAtlasTutorialOpensTheAtlasAndShowsItsCaptions() throws Exception {
      GameHost.press(game, -5);
      GameHost.frames(20);
      assertEquals(10, game.scene.state3);
      assertEquals(-1, game.teachState);
      // teachState is -1 while no script runs; it turns 0 once script 0 starts after the fade.
      assertTrue(GameHost.until(() -> game.teachState == 0));
      assertFalse(game.scene.curtainActive);
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.M_SUB_MENU && game.state == 40
            && GameScreen.teachString[0].equals(game.str_mid)));
      assertEquals(0, game.teachState);
   }

   /** Value 1 of op 56 is script 2, the town; real keys count for nothing until it ends, then op 56 ends. */
   @Test
   public void theTownTutorialIgnoresRealKeysUntilItEnds() throws Exception {
      GameHost.press(game, -2);
      GameHost.press(game, -5);
      assertEquals(2, game.teachState);
      assertEquals(41, game.state);
      // -128 is set as the current key, so the assertions below can see whether the real key -7
      // replaced it.
      game.setKey(-128);
      game.keyPressed(-7);
      assertEquals(-128, game.key);
      assertEquals(-128, game.petMenu.keyCode);
      // Puts the script's event index two events from its end, so the test doesn't play the whole
      // script.
      game.teachEventNow = (byte)(GameScreen.teach[2].length - 2);
      assertTrue(GameHost.until(() -> game.teachState == -1));
      // With teachState back at -1, a real key reaches game.key again.
      game.keyPressed(-7);
      assertEquals(-7, game.key);
   }
}
