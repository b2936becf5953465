/*
 * Drives a freshly started game's map scene through one rule at a time and checks the fields each
 * rule leaves behind. Each test builds its own game with MapJobsTest.newGame and uses that class's
 * standAt, key and hold helpers to place the hero and press keys. GameHost.until waits up to the
 * given number of frames for a condition to hold. GameData's tables are static, so the test that
 * fills slot 11 clears it again in a finally block.
 */
package logic;

import static logic.MapJobsTest.hold;
import static logic.MapJobsTest.key;
import static logic.MapJobsTest.standAt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.superpay.GameHost;
import android.superpay.GameScreen;
import android.view.KeyEvent;

import app.matrix.GameData;

import java.util.Arrays;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the map's jobs: collision, the map and save records, the inn's price, walkers, scripts, the hero's actions. */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRulesTest {
   /** One step tried from x, y in direction dir (already faced); returns tryMove's result. */
   private static int step(MapScreen map, int x, int y, int dir) {
      standAt(map, x, y, dir);
      // lastKey is set to the faced direction so handleAction tries that move without a key event,
      // and moveResult keeps what the try returned.
      map.lastKey = (byte)dir;
      map.handleAction();
      return map.moveResult;
   }

   @Test
   public void wallsBlockTalkersAndChestsStopAndFreeTilesStartAStep() throws Exception {
      MapScreen map = MapJobsTest.newGame().scene;
      // Result 1 means blocked: a wall is next to 1,15 in direction 3, and the failed try leaves
      // animFrame at 100.
      assertEquals(1, step(map, 1, 15, 3));
      assertEquals(100, map.animFrame);
      // Result 6 means stopped by a talker or chest, and moveDy stays 0, so no step has begun.
      assertEquals(6, step(map, 20, 16, 1));
      assertEquals(0, map.moveDy);
      assertEquals(6, step(map, 18, 19, 2));
      // Result -1 means a free tile: the step starts and animFrame is reset to 0 for the walk.
      assertEquals(-1, step(map, 16, 14, 1));
      assertEquals(0, map.animFrame);
   }

   @Test
   public void reloadingAMapKeepsItsDoorsAndResetsUnflaggedRows() throws Exception {
      MapScreen map = MapJobsTest.newGame().scene;
      // Row 1 of the entities table and a doors entry are changed in memory before map 74 is
      // loaded again.
      map.entities[1][0] = 10;
      map.doors[0][2] = -1;
      map.teleport(74, 16, 14, 0);
      // state3 is back at 0 once the load has finished.
      assertTrue(GameHost.until(10, () -> map.state3 == 0));
      // Row 1 has no flag, so it is read again from the map data and its 10 goes back to 9, while
      // the doors table keeps its -1.
      assertEquals(9, map.entities[1][0]);
      assertEquals(-1, map.doors[0][2]);
      // Positions are in pixels, 20 per tile, so tile 16 gives 320.
      assertEquals(16 * 20, map.playerX);
   }

   @Test
   public void savingWritesTheHeaderAndEveryVisitedMapsCopy() throws Exception {
      GameScreen game = MapJobsTest.newGame();
      MapScreen map = game.scene;
      // This entry is the chest on map 74, which the saved copy must show as open.
      map.doors[0][2] = -1;
      standAt(map, 37, 12, 4);
      hold(KeyEvent.KEYCODE_DPAD_RIGHT, 10);
      // Walking right from 37,12 leads to map 75; waiting for the load and the entry animation to
      // finish makes the save see map 75 as current.
      assertTrue(GameHost.until(30, () -> map.mapId == 75 && map.state3 == 0 && map.animFrame >= map.animLength));
      game.gold = 4321;
      game.saveAll();
      // Record 2 is the header: its first byte is the current map, 75.
      byte[] header = UiDraw.record(2, null, 1);
      assertArrayEquals(new byte[] {75, 1, 9}, Arrays.copyOf(header, 3));
      // readInt reads from readPos, so setting it to 7 reads the gold stored at offset 7.
      UiDraw.readPos = 7;
      assertEquals(4321, UiDraw.readInt(header));
      // Map 74's copy (record 84): no changed rows, then its doors table, the chest open.
      assertArrayEquals(new byte[] {1, 5, 18, 20, -1, 1, 2}, Arrays.copyOf(UiDraw.record(84, null, 1), 7));
   }

   @Test
   public void theInnCostsEightHundredPlusTheSquaredLevelsOverTenHealsBothHeroesAndIsFreeToTheHealthy() throws Exception {
      GameScreen game = MapJobsTest.newGame();
      MapScreen map = game.scene;
      // setCompanion(0) adds the second hero, so the price counts both of them.
      map.setCompanion(0);
      // Levels 10 and 20 add up to 30, and 30 * 30 / 10 = 90, so the price is 800 + 90 = 890.
      map.partyMembers[0].stats[17] = 10;
      map.partyMembers[1].stats[17] = 20;
      // The second hero's stats[10] is lowered, so the party is not healthy and the inn charges.
      map.partyMembers[1].stats[10] = 1;
      game.gold = 2000;
      standAt(map, 9, 10, 1);
      key(KeyEvent.KEYCODE_5);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // Key 5 followed by centre talks to the innkeeper; state3 20 is the price offer.
      assertTrue(GameHost.until(5, () -> map.state3 == 20));
      assertEquals(800 + 30 * 30 / 10, map.restoreCost);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertEquals(2000 - 890, game.gold);
      // The next press moves on to state3 16.
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertEquals(16, map.state3);
      key(KeyEvent.KEYCODE_BACK);
      assertTrue(GameHost.until(15, () -> map.idleFrames >= 10));
      key(KeyEvent.KEYCODE_5);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // Once both heroes are healed, talking again goes straight to state 16, and the gold stays
      // at 1110 because nothing is charged.
      assertTrue(GameHost.until(5, () -> map.state3 == 16));
      assertEquals(2000 - 890, game.gold);
   }

   /** Action mode 10 plays its sequence's pairs once, then gives the hero back his walk. */
   @Test
   public void theOneShotActionEndsAfterItsLastPair() throws Exception {
      MapScreen map = MapJobsTest.newGame().scene;
      // No sprite 11 ships: the hero's own tables stand in for it.
      GameData.imageCache[11] = GameData.imageCache[0];
      GameData.trackTable[11] = GameData.trackTable[0];
      GameData.animTable[11] = GameData.animTable[0];
      GameData.sequences[11] = GameData.sequences[0];
      try {
         // The hero's playerAnim gets known values, so its reset to 0 can be checked once mode 10
         // ends.
         GameData.playerAnim[0] = 0;
         GameData.playerAnim[1] = 1;
         GameData.playerAnim[3] = 16;
         GameData.playerAnim[4] = 18;
         map.actionMode = 10;
         assertTrue(GameHost.until(40, () -> map.actionMode == 0));
         assertEquals(0, GameData.playerAnim[0]);
      } finally {
         // Slot 11 is cleared so later tests never find the borrowed hero tables there.
         GameData.imageCache[11] = null;
         GameData.trackTable[11] = null;
         GameData.animTable[11] = null;
         GameData.sequences[11] = null;
      }
   }

   /** The hero riding a walker moves with it tile by tile and ends on its tile. */
   @Test
   public void aRiderEndsOnTheTileOfTheWalkerHeRides() throws Exception {
      MapScreen map = MapJobsTest.newGame().scene;
      // Entity 0 gets a 4 in column 8 and a two-step path {3, 2}; setting pendingEntity to 0
      // starts it, and it is -1 once the path is done.
      map.entities[0][8] = 4;
      map.entityPaths[0] = new byte[] {3, 2};
      map.pendingEntity = 0;
      assertTrue(GameHost.until(30, () -> map.pendingEntity == -1));
      assertEquals(22, map.entities[0][0]);
      // The hero ends on the walker's tile 22,15, which is 440,300 in pixels at 20 per tile.
      assertEquals(22 * 20, map.playerX);
      assertEquals(15 * 20, map.playerY);
   }

   /** Script op 37 first in its block, and last of a run at the block's end: both moves are queued and the block ends. */
   @Test
   public void aRunOfMovesFillingItsBlockRunsToTheEnd() throws Exception {
      MapScreen map = MapJobsTest.newGame().scene;
      ScriptRunner runner = map.scriptRunner;
      // The 16-byte block holds op 37 at offset 0 and again at offset 8, and that second run
      // reaches the block's end.
      runner.blocks = new byte[][] {{37, 6, 1, 21, 15, 0, 0, 0, 37, 6, 1, 21, 15, 0, 0, 0}};
      runner.positions = new short[] {0};
      runner.blockCount = 1;
      runner.runScript();
      // The two queued moves give the path {3, 1, 3, 0} for the unit that resolveUnit(0) names,
      // the finished block is set to null, and state3 stays 0.
      assertArrayEquals(new byte[] {3, 1, 3, 0}, map.entityPaths[map.resolveUnit(0)]);
      assertNull(runner.blocks[0]);
      assertEquals(0, map.state3);
   }

   /** A map without people is still drawn: the banner runs on. */
   @Test
   public void aMapWithoutPeopleIsDrawn() throws Exception {
      MapScreen map = MapJobsTest.newGame().scene;
      // All the per-entity tables are emptied together, so no table has rows that the others lack.
      map.entities = new byte[0][];
      map.entityTimers = new byte[0][];
      map.entityPaths = new byte[0][];
      map.altDirs = new byte[0][];
      map.animState = new short[0][];
      // bannerTimer grows on each drawn frame, so a value above 1 after three frames shows that
      // drawing went on.
      map.bannerTimer = 1;
      GameHost.frames(3);
      assertTrue(map.bannerTimer > 1);
   }
}
