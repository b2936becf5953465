/*
 * Starts each test from a new game through GameHost and checks three features by the state they
 * leave. Transitions 8 and 9 are run frame by frame until they report done, and the ring
 * transition's cached tile is read by reflection. The particle test also reads a private field by
 * reflection and steps frames until the emitter drops its list.
 */
package android.superpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.PortRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The cheat panel on the map, the cutscene transitions of script op 53, the cursor's particles. */
@RunWith(PortRunner.class)
public class ExtrasTest {
   private GameScreen game;

   @Before
   public void newGame() throws Exception {
      game = GameHost.newGame();
   }

   /** No rule of the code enables the cheat panel, so '*' shows nothing and the keys go on to the map. */
   @Test
   public void starShowsNoCheatPanelWhileItIsNotEnabled() throws Exception {
      GameHost.press(game, 42);
      assertEquals(0, game.cheatPanel.visible);
      GameHost.press(game, -6);
      assertEquals(GameScreen.M_SUB_MENU, game.game_state);
   }

   /** Calls the transition once a frame, as script op 53 does, until it reports its end. */
   private boolean transition(int type) throws InterruptedException {
      // 500 frames bound the wait, so a transition that never reports its end makes the helper
      // return false and the assertTrue fail rather than hang.
      for(int k = 0; k < 500; k++) {
         if(game.scene.runTransition(type)) {
            return true;
         }
         GameHost.frames(1);
      }
      return false;
   }

   /** Op 53 types 8 and 9: a fade to black ends behind the closed curtain, the fade back ends with it open. */
   @Test
   public void theCutscenesEndWithTheCurtainClosedThenOpen() throws Exception {
      assertTrue(transition(8));
      assertTrue(game.scene.curtainActive);
      assertEquals(196, game.scene.curtainY);
      assertTrue(transition(9));
      assertFalse(game.scene.curtainActive);
   }

   /** A type 4 ring's tile ramps one step at a time from its opaque inside out; no cut-off swallows the ramp. */
   @Test
   public void theRingTileRampsWithoutAJump() throws Exception {
      app.matrix.ScreenTransition ring = new app.matrix.ScreenTransition();
      ring.reset(4);
      javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(640, 360).getGraphics();
      // Thirteen advances with frame value 4 must all report unfinished before the tile cache is
      // read.
      for(int k = 0; k < 13; k++) {
         assertFalse(ring.advance(g, (byte) 4));
      }
      java.lang.reflect.Field tiles = app.matrix.ScreenTransition.class.getDeclaredField("tileCache");
      tiles.setAccessible(true);
      int[] tile = ((int[][]) tiles.get(ring))[0];
      int[] ramp = {255, 255, 255, 255, 255, 239, 211, 183, 155, 127};
      for(int x = 0; x < 10; x++) {
         // With rows of 20 ints, index 10*20+10+x walks row 10 rightwards from column 10, and
         // >>>24 takes the alpha byte; for example, x=5 must give 239, the first step below
         // opaque.
         assertEquals("x " + x, ramp[x], tile[10 * 20 + 10 + x] >>> 24);
      }
   }

   /** A cursor that moves bursts into particles, which the loop ages until none is left. */
   @Test
   public void theMenuCursorBurstsIntoParticlesThatDieOut() throws Exception {
      java.lang.reflect.Field particles = app.matrix.ParticleEmitter.class.getDeclaredField("particles");
      particles.setAccessible(true);
      GameHost.press(game, -6);
      GameHost.frames(25);
      GameHost.press(game, -2);
      // The list exists right after the cursor moves, and until() then steps up to 800 frames for
      // it to become null.
      assertNotNull(particles.get(game.parStar));
      assertTrue(GameHost.until(() -> {
         try {
            return particles.get(game.parStar) == null;
         } catch(IllegalAccessException e) {
            throw new AssertionError(e);
         }
      }));
   }
}
