/*
 * Plays the village map's jobs from a new game: walking by keys and by taps, warps, talk pages,
 * the chest, the elder's choice, the save point, the inn, the region map, flight and pausing. Each
 * test calls start, which runs newGame and keeps the screen and its MapScreen in fields; the
 * helpers press Android keys through the activity or tap screen points and let frames pass. Tile
 * positions are in 20-pixel units, so standAt and tapTile convert tiles to pixels. The map accepts
 * keys only after ten idle frames, which the waits in several tests respect.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.superpay.GameHost;
import android.superpay.GameScreen;
import android.view.KeyEvent;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map's jobs, each from the title menu's new game on map 74 (the village; the hero starts on
 * tile 16,18), through SwordActivity's keys and GameScreen's taps. Native graphics, so that text
 * is measured as on a device.
 */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
   private GameScreen game;
   private MapScreen map;

   /** Title menu, fire on its first entry (new game), then the map once it takes keys. */
   static GameScreen newGame() throws Exception {
      GameScreen game = GameHost.title();
      GameHost.frames(25);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // Waits up to 500 frames for state -10, a scene, and 10 idle frames.
      assertTrue(GameHost.until(500, () -> game.state == -10 && game.scene != null && game.scene.idleFrames >= 10));
      return game;
   }

   private void start() throws Exception {
      game = newGame();
      map = game.scene;
   }

   /** An Android key held for n frames, then released. */
   static void hold(int code, int n) throws InterruptedException {
      // The key is pressed for n frames and then released; one frame after release lets the game
      // see the release.
      GameHost.activity.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
      GameHost.frames(n);
      GameHost.activity.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
      GameHost.frames(1);
   }

   static void key(int code) throws InterruptedException {
      hold(code, 1);
   }

   /** The hero put on a tile, as if he had walked there. */
   static void standAt(MapScreen map, int x, int y, int facing) {
      // Tiles are 20 pixels, so tile 3 is x 60; the position is set directly, so no step or
      // trigger runs.
      map.playerX = x * 20;
      map.playerY = y * 20;
      map.facing = (byte)facing;
   }

   private int count(int item) {
      int n = 0;
      for(short[] slot : game.petMenu.inventory[0]) {
         n += slot[0] == item ? slot[1] : 0;
      }
      return n;
   }

   private void tapTile(int x, int y) throws InterruptedException {
      // Taps the tile's centre on screen: tile pixel plus the camera offset plus half a tile, e.g.
      // tile 6 with cameraX 0 is x 130.
      GameHost.tap(game, x * 20 + map.cameraX + 10, y * 20 + map.cameraY + 10);
   }

   @Test
   public void keysWalkUntilAWallStopsTheHero() throws Exception {
      start();
      standAt(map, 3, 15, 3);
      hold(KeyEvent.KEYCODE_DPAD_LEFT, 20);
      // From tile 3 the hero walks left to tile 1 (x 20) and stops there; y stays 15 × 20 = 300
      // and moveResult 1 records the block.
      assertEquals(20, map.playerX);
      assertEquals(300, map.playerY);
      assertEquals(1, map.moveResult);
   }

   @Test
   public void aTapWalksPathFindersRouteButNotIntoAWall() throws Exception {
      start();
      standAt(map, 6, 15, 1);
      tapTile(6, 11);
      // From 6,15 to 6,11 the route holds four steps.
      assertEquals(4, map.tapTargets.length);
      assertTrue(GameHost.until(40, () -> map.tapTargets == null));
      assertEquals(6 * 20, map.playerX);
      assertEquals(11 * 20, map.playerY);
      tapTile(6, 23);
      // A tap on tile 6,23 yields no route, so no steps are set and the hero stays at y 220.
      assertNull(map.tapTargets);
      GameHost.frames(6);
      assertEquals(11 * 20, map.playerY);
   }

   /** PathFinder's route runs through the lord (17,18): his tile refuses the steps and nobody moves. */
   @Test
   public void aTapRouteThatMeetsAPersonLeavesTheHeroOnHisTile() throws Exception {
      start();
      tapTile(18, 18);
      // Waits until the route has been given up and the walk animation has ended before checking
      // that the hero stayed on 16,18.
      assertTrue(GameHost.until(40, () -> map.tapTargets == null && map.animFrame >= map.animLength));
      assertEquals(16 * 20, map.playerX);
      assertEquals(18 * 20, map.playerY);
   }

   @Test
   public void theWarpLoadsMap75WithItsBannerAndMap74KeepsItsChanges() throws Exception {
      start();
      // Marks map 74's first door entry as changed, so the return can show that the change was
      // kept.
      map.doors[0][2] = -1;
      standAt(map, 37, 12, 4);
      // From 37,12 facing right, walking right enters the warp to map 75.
      hold(KeyEvent.KEYCODE_DPAD_RIGHT, 10);
      assertTrue(GameHost.until(30, () -> map.mapId == 75 && map.state3 == 0));
      assertTrue(map.bannerTimer > 0);
      assertEquals("野外", game.cityNames[map.mapId]);
      // Map 75 has no doors of its own.
      assertEquals(0, map.doors.length);
      assertTrue(GameHost.until(20, () -> map.animFrame >= map.animLength && map.idleFrames >= 10));
      assertEquals(20, map.playerX);
      hold(KeyEvent.KEYCODE_DPAD_LEFT, 10);
      assertTrue(GameHost.until(30, () -> map.mapId == 74 && map.state3 == 0 && map.animFrame >= map.animLength));
      // The return warp puts the hero on tile 38,12 of map 74.
      assertEquals(38 * 20, map.playerX);
      assertEquals(12 * 20, map.playerY);
      assertEquals(-1, map.doors[0][2]);
   }

   @Test
   public void talkingPagesTheVillagersTextUnderHisName() throws Exception {
      start();
      standAt(map, 20, 16, 1);
      key(KeyEvent.KEYCODE_5);
      assertTrue(GameHost.until(5, () -> map.state3 == 1));
      assertEquals("村民", map.speakerName);
      // pageIndex is the first line shown; with more lines than one page holds, the first confirm
      // moves it by linesPerPage and the second closes the talk.
      assertEquals(0, UiDraw.pageIndex);
      assertTrue(UiDraw.pageSpans.length > UiDraw.linesPerPage);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertEquals(UiDraw.linesPerPage, UiDraw.pageIndex);
      assertEquals(1, map.state3);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertEquals(0, map.state3);
      assertNull(map.speakerName);
   }

   @Test
   public void theChestGivesItsItemOnce() throws Exception {
      start();
      standAt(map, 18, 19, 2);
      key(KeyEvent.KEYCODE_5);
      // state3 10 is the chest's running script; it ends on its own within 30 frames.
      assertEquals(10, map.state3);
      assertTrue(GameHost.until(30, () -> map.state3 == 0));
      // The opened chest is recorded in doors[0][2], which is why a second '5' grants nothing.
      assertEquals(-1, map.doors[0][2]);
      assertEquals(2, count(1));
      assertEquals("#中获得丹药12个#回", game.str_getItem);
      // The item message must be gone before '5' can act on the map again.
      assertTrue(GameHost.until(60, () -> game.say_c == 0));
      key(KeyEvent.KEYCODE_5);
      assertEquals(0, map.state3);
      assertEquals(2, count(1));
   }

   @Test
   public void theEldersChoiceMenuGivesTheChosenItem() throws Exception {
      start();
      standAt(map, 23, 18, 4);
      key(KeyEvent.KEYCODE_5);
      assertTrue(GameHost.until(5, () -> "老人".equals(map.speakerName)));
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // The choice menu opens with menuIndex 0; one step down picks the second choice, item 2, and
      // -1 means the menu closed.
      assertTrue(GameHost.until(5, () -> game.menuIndex == 0));
      key(KeyEvent.KEYCODE_DPAD_DOWN);
      assertEquals(1, game.menuIndex);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertTrue(GameHost.until(5, () -> count(2) == 1));
      assertEquals(1000, game.gold);
      assertEquals(-1, game.menuIndex);
   }

   @Test
   public void theSavePointSavesAndContinueRestoresTheGame() throws Exception {
      start();
      standAt(map, 18, 19, 2);
      key(KeyEvent.KEYCODE_5);
      // The chest is opened first so the save has an item and a door change to restore.
      assertTrue(GameHost.until(30, () -> map.doors[0][2] == -1));
      game.gold = 1234;
      game.spirit = 77;
      map.partyMembers[0].stats[17] = 3;
      standAt(map, 13, 10, 1);
      assertTrue(GameHost.until(60, () -> game.say_c == 0));
      key(KeyEvent.KEYCODE_5);
      // The save point's prompt is state3 16; confirming saves and returns to map state -10.
      assertTrue(GameHost.until(5, () -> map.state3 == 16));
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertTrue(GameHost.until(10, () -> game.state == -10));
      // The system menu's "return to title" (PetMenu state 97), then the title's second entry.
      game.state = 61;
      game.switchScreen(GameScreen.M_MAIN_MENU, true, true);
      GameHost.frames(25);
      key(KeyEvent.KEYCODE_DPAD_RIGHT);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      // Continue builds a new MapScreen, so the wait compares it with the old one, then every
      // changed value must come back from the save.
      assertTrue(GameHost.until(500, () -> game.scene != map && game.state == -10 && game.scene.idleFrames >= 10));
      map = game.scene;
      assertEquals(74, map.mapId);
      assertEquals(13 * 20, map.playerX);
      assertEquals(10 * 20, map.playerY);
      assertEquals(1234, game.gold);
      assertEquals(77, game.spirit);
      assertEquals(2, count(1));
      assertEquals(3, map.partyMembers[0].stats[17]);
      assertEquals(-1, map.doors[0][2]);
   }

   /** Talks to the innkeeper and confirms the cost prompt his script (op 50, value 1) opens. */
   private void stayAtTheInn() throws Exception {
      // Life 1 means the party needs healing, so the innkeeper offers a stay.
      map.partyMembers[0].stats[10] = 1;
      standAt(map, 9, 10, 1);
      key(KeyEvent.KEYCODE_5);
      assertTrue(GameHost.until(5, () -> "店主".equals(map.speakerName)));
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertTrue(GameHost.until(5, () -> map.state3 == 20));
      // The stay costs 800 here; the two inn tests use gold of exactly 800 and one less.
      assertEquals(800, map.restoreCost);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
   }

   @Test
   public void theInnHealsForItsPriceThenOffersToSave() throws Exception {
      start();
      game.gold = 800;
      stayAtTheInn();
      // With exactly 800 the cost takes the gold to 0 and heals fully; the next confirm moves to
      // the save offer in state3 16.
      assertEquals(0, game.gold);
      assertTrue(map.partyMembers[0].isHpFull());
      assertEquals("恢复完毕！", GameHost.message(game));
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertEquals(16, map.state3);
   }

   @Test
   public void theInnWithoutEnoughGoldHealsNoneAndTheGoldPageIsLocked() throws Exception {
      start();
      game.gold = 799;
      stayAtTheInn();
      // With 799 nothing is taken or healed, and the prompt in state3 20 stays open.
      assertEquals(799, game.gold);
      assertEquals(1, map.partyMembers[0].stats[10]);
      // "您的钱不够！", then the mall's gold page, which stays shut until the game is bought.
      assertEquals("该功能尚未开启", GameHost.message(game));
      assertEquals(20, map.state3);
   }

   @Test
   public void zeroOpensTheRegionMapAndZeroCloses() throws Exception {
      start();
      key(KeyEvent.KEYCODE_0);
      assertEquals(GameScreen.M_GMAP, game.game_state);
      // The region map opens with region 0 and the current map, 74, selected; after 25 frames
      // right moves to 75, and '0' closes it again.
      assertEquals(-12, game.state);
      assertEquals(0, game.mapPanel.currentRegion);
      assertEquals(74, game.mapPanel.selectedNode);
      GameHost.frames(25);
      key(KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals(75, game.mapPanel.selectedNode);
      key(KeyEvent.KEYCODE_0);
      assertEquals(GameScreen.GAME_RUN, game.game_state);
      assertEquals(-10, game.state);
   }

   @Test
   public void nineAsksBeforeSwordFlightThatIsNotBought() throws Exception {
      start();
      key(KeyEvent.KEYCODE_9);
      // Without flight, '9' asks first (state3 99); confirming shows the locked message, and Back
      // returns to the plain map with no flight mode.
      assertEquals(99, map.state3);
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      assertEquals("该功能尚未开启", GameHost.message(game));
      key(KeyEvent.KEYCODE_DPAD_CENTER);
      key(KeyEvent.KEYCODE_BACK);
      assertEquals(0, map.state3);
      assertEquals(0, map.actionMode);
   }

   @Test
   public void hideNotifyPausesTheLoopAndAKeyOrATapResumesIt() throws Exception {
      start();
      // Paused, the loop stops, so animTick does not change over 3 frames.
      GameHost.activity.pause();
      short tick = map.animTick;
      GameHost.frames(3);
      assertEquals(tick, map.animTick);
      // A key resumes the loop and is acted on, turning the hero left (facing 2).
      key(KeyEvent.KEYCODE_DPAD_LEFT);
      GameHost.frames(3);
      assertTrue(map.animTick > tick);
      assertEquals(2, map.facing);
      // Resumed and paused again so a tap, not the earlier key, is what restarts the loop.
      GameHost.activity.resume();
      GameHost.activity.pause();
      tick = map.animTick;
      GameHost.frames(3);
      assertEquals(tick, map.animTick);
      GameHost.tap(game, 320, 180);
      GameHost.frames(3);
      assertTrue(map.animTick > tick);
      assertEquals(GameScreen.GAME_RUN, game.game_state);
   }

   @Test
   public void theFieldMonsterNoticesChasesAndStartsABattle() throws Exception {
      start();
      standAt(map, 37, 12, 4);
      hold(KeyEvent.KEYCODE_DPAD_RIGHT, 10);
      assertTrue(GameHost.until(30, () -> map.mapId == 75 && map.state3 == 0 && map.animFrame >= map.animLength));
      // On map 75, tile 9,9 is within the monster's notice; enemies[1] starts at 200 and falls as
      // it chases.
      standAt(map, 9, 9, 3);
      assertEquals(200, map.enemies[1]);
      // enemies[0] turns positive when the monster notices the hero; touching him starts the
      // battle.
      assertTrue(GameHost.until(80, () -> map.enemies[0] > 0));
      assertTrue(GameHost.until(20, () -> game.game_state == GameScreen.M_BATTLE));
      assertTrue(map.enemies[1] < 200);
      // The battle holds at least two foes, the first of them set.
      assertTrue(game.panel.enemies.length >= 2);
      assertNotNull(game.panel.enemies[0]);
   }
}
