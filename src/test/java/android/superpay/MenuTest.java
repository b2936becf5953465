/*
 * Walks each page of the system menu from a fresh new game using MenuPlayer's key helpers, then
 * checks the result in GameScreen state. The checks cover the state number of the page reached,
 * petMenu.selectedCreature, the stats arrays of heroes and pets, gold, spirit and the str_mid
 * messages. The private helpers only shorten calls; info joins UiDraw.pageTexts so that text split
 * over several entries can be matched as one string. Tests that need the shop or the town first
 * talk to the merchant (-3) or the lord (-4) beside the start.
 */
package android.superpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.matrix.GameData;
import battle.BattleUnit;

import javax.microedition.PortRunner;

import logic.UiDraw;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Each page of the system menu (map: left soft key), from a new game, as the player reaches it. */
@RunWith(PortRunner.class)
public class MenuTest {
   private MenuPlayer player;
   private GameScreen game;

   @Before
   public void newGame() throws Exception {
      player = new MenuPlayer();
      game = player.game;
   }

   private void keys(int... codes) throws InterruptedException {
      player.keys(codes);
   }

   private void openMenu() throws InterruptedException {
      player.openMenu();
   }

   private static String info() {
      return String.join("", UiDraw.pageTexts);
   }

   private BattleUnit hero(int k) {
      return game.scene.partyMembers[k];
   }

   @Test
   public void heroStatusBrowsesBothHeroesAndEquipmentChangesTheStats() throws Exception {
      // setCompanion(0) adds the second hero, so hero(1) is there to browse.
      game.scene.setCompanion(0);
      openMenu();
      keys(-5);
      assertEquals(2, game.state);
      assertEquals(hero(0), game.petMenu.selectedCreature);
      keys(-4);
      assertEquals(hero(1), game.petMenu.selectedCreature);
      keys(-3, -2, -2, -5, -5);
      assertEquals(1, UiDraw.focusLevel);
      // Attack is sampled while the weapon is worn; taking it off sets stats[18] to -1 and attack
      // to 0, and equipping it again restores both exactly.
      int attack = hero(0).stats[31];
      assertTrue(attack > 0);
      keys(-5);
      assertEquals(-1, hero(0).stats[18]);
      assertEquals(0, hero(0).stats[31]);
      keys(-5, -4, -5);
      assertEquals(0, hero(0).stats[18]);
      assertEquals(attack, hero(0).stats[31]);
      keys(57);
      assertEquals(hero(1), game.petMenu.selectedCreature);
   }

   @Test
   public void aFieldSkillHealsAndCostsManaOrIsRefused() throws Exception {
      game.scene.setCompanion(0);
      openMenu();
      keys(-5, -2, -5, -5);
      assertEquals("无法使用", game.str_mid);
      keys(-4);
      assertEquals(1, hero(0).skillX);
      keys(-3, -7, -7, -2, -5, -2, -5);
      assertEquals(hero(1), game.petMenu.selectedCreature);
      // stats[8] is zeroed to force the mana refusal, then refilled to stats[9]; hero 0's
      // stats[10] is set to 1 so the heal visibly raises it.
      hero(1).stats[8] = 0;
      keys(-5);
      assertEquals("魔法值不够", game.str_mid);
      hero(1).stats[8] = hero(1).stats[9];
      hero(0).stats[10] = 1;
      keys(-5);
      assertEquals(46, game.state);
      keys(-2, -5);
      assertEquals(2, game.state);
      assertTrue(hero(0).stats[10] > 1);
      assertTrue(hero(1).stats[8] < hero(1).stats[9]);
   }

   @Test
   public void petsJoinAndLeaveTheLineUpFeedOneAnotherAndAreRidden() throws Exception {
      game.scene.gainMonster(0, 5, 0, 0);
      game.scene.gainMonster(0, 5, 0, 0);
      game.scene.gainMonster(10, 5, 0, 0);
      BattleUnit first = game.scene.pets[0], second = game.scene.pets[1], third = game.scene.pets[2];
      // The third pet starts out of battle because at most two may fight; it can join only after
      // pet 1 is taken out.
      assertEquals(0, third.inBattle);
      openMenu();
      keys(-4, -4, -5, -4);
      assertEquals(third, game.petMenu.selectedCreature);
      keys(-2, -2, -5);
      assertEquals("最多只能有两只妖兽出战", game.str_mid);
      keys(-3, -5);
      assertEquals(0, second.inBattle);
      keys(-4, -5);
      assertEquals(1, third.inBattle);
      keys(-7, -3, -3, -2, -2, -5, -2, -2, -2, -5);
      assertEquals(first, game.petMenu.selectedCreature);
      assertEquals(103, game.state);
      keys(-2, -2, -5);
      assertEquals(1, game.popTrip);
      assertEquals(0, game.petMenu.subMode);
      // stats[24] is lowered by 20 first so that the +5 from feeding shows; feeding uses up a pet,
      // so the count drops to 2 and the third pet moves to index 1.
      first.stats[24] -= 20;
      int life = first.stats[24];
      keys(-1, -5, -5);
      assertEquals(life + 5, first.stats[24]);
      assertEquals(2, game.scene.petCount);
      assertEquals(third, game.scene.pets[1]);
      keys(-2, -5, -5, -5);
      assertEquals(first, hero(0).leader);
      assertEquals("已骑乘“" + first.name + "”", game.str_mid);
   }

   @Test
   public void fusionReplacesTheMainPetForGoldAndGivesSpirit() throws Exception {
      game.scene.gainMonster(0, 5, 0, 0);
      game.scene.gainMonster(1, 5, 0, 0);
      BattleUnit main = game.scene.pets[0];
      int life = main.stats[24], gold = game.gold, spirit = game.spirit;
      openMenu();
      keys(-4, -4, -2, -5, -5, -5, -5, -2, -5);
      assertEquals(4, game.step);
      BattleUnit fused = game.panel.fusionPreview;
      // Worked price: with fused.stats[13] = 10 it is (10+6)*5 + (5/5+1)*(10*20+120) = 80 + 2*320
      // = 720, and 5/5 is integer 1.
      int price = (fused.stats[13] + 6) * 5 + (5 / 5 + 1) * (fused.stats[13] * 20 + 120);
      keys(-5, -7, -5);
      assertEquals(99, game.state);
      assertEquals(1, game.scene.petCount);
      assertEquals(fused, game.scene.pets[0]);
      // The fusion takes 70 lifespan, which the fused pet carries over from the main pet.
      assertEquals(life - 70, fused.stats[24]);
      assertEquals(gold - price, game.gold);
      assertEquals(spirit + fused.stats[13] * 3, game.spirit);
   }

   @Test
   public void theMerchantsShopSellsByQuantityAndBuysBackAtATenth() throws Exception {
      player.talk(-3);
      assertEquals("武器店", GameScreen.popupOptions[0]);
      keys(-5);
      assertEquals(18, game.state);
      keys(-5, -4, -5);
      // Two weapons at 110 each cost 220 and bring entry 0 to a count of 3; selling one back pays
      // 11, a tenth of 110, while the equipped copy can't be sold.
      assertEquals(1000 - 2 * 110, game.gold);
      assertEquals(3, game.petMenu.inventory[1][0][1]);
      keys(-7);
      player.talk(-3);
      keys(-2, -5);
      assertEquals(19, game.state);
      keys(-4, -5, -4, -5);
      assertEquals("已经装备，不能卖出", game.str_mid);
      keys(-3, -5, -5);
      assertEquals("得到金钱:11", game.str_mid);
      assertEquals(1000 - 220 + 11, game.gold);
      assertEquals(2, game.petMenu.inventory[1][0][1]);
   }

   @Test
   public void thePortableShopBuysAStackAndShortGoldMeetsTheMallsGate() throws Exception {
      openMenu();
      keys(-3, -5, -5, -5, -5, -1, -5);
      assertEquals(22, game.state);
      // The stack of 11 cost 110 at 10 each; after gold is cut to 5, the next purchase leaves gold
      // at 5.
      assertEquals(11, game.petMenu.inventory[0][0][1]);
      assertEquals(1000 - 11 * 10, game.gold);
      game.gold = 5;
      keys(-5, -5);
      assertEquals(5, game.gold);
      // Before the genuine verification (正版验证) the mall stays shut: its gate answers instead.
      assertEquals("该功能尚未开启", game.str_mid);
   }

   @Test
   public void theAtlasShowsTheCapturedShareAndTheMonstersText() throws Exception {
      game.scene.gainMonster(0, 5, 0, 0);
      openMenu();
      keys(-4, -4, -2, -2, -5);
      assertEquals(40, game.state);
      GameHost.frames(2);
      // One captured monster shows as 11% in the atlas text.
      assertTrue(info().contains("金系-已捕捉：11%"));
      keys(-5);
      GameHost.frames(2);
      assertTrue(info().startsWith(GameScreen.monsterNames[0] + "："));
   }

   @Test
   public void theLordOpensTheTownWhereBuildingsAreUpgradedAndUsed() throws Exception {
      player.talk(-4);
      GameHost.frames(20);
      // Building 4 is still at level 0 after the talk. The first upgrade of building 0 costs
      // (0+1)*50 = 50 spirit, and making an item then costs 55 gold and 5 spirit, raising weapons
      // entry 0 to 2.
      assertEquals(0, game.petMenu.buildingLevels[4]);
      int spirit = game.spirit;
      openMenu();
      keys(-4, -4, -2, -2, -2, -5);
      assertEquals(41, game.state);
      keys(-5, -2, -5, -5);
      assertEquals(1, game.petMenu.buildingLevels[0]);
      assertEquals(spirit - 50, game.spirit);
      keys(-1, -5, -5, -5);
      assertEquals(1000 - 55, game.gold);
      assertEquals(spirit - 50 - 5, game.spirit);
      assertEquals(2, game.petMenu.inventory[1][0][1]);
   }

   @Test
   public void theTownTeachesAPetASkillAndChangesItsTalent() throws Exception {
      player.talk(-4);
      GameHost.frames(20);
      game.scene.gainMonster(0, 5, 0, 0);
      BattleUnit pet = game.scene.pets[0];
      // All talents are set to -1 so the learned talent shows as 0 at index 0; the skill costs 10
      // spirit and 100 gold, and the talent change costs the same again, as the doubled totals
      // show.
      java.util.Arrays.fill(pet.talents, (byte)-1);
      int spirit = game.spirit, gold = game.gold;
      openMenu();
      player.choose(2, 3);
      keys(-5, -4, -5, -5, -5, -5, -5, -5);
      assertEquals(5, pet.slots[0][0]);
      assertEquals(spirit - 10, game.spirit);
      assertEquals(gold - 100, game.gold);
      keys(-7, -7, -7, -4, -5, -5, -5, -5, -5, -5);
      assertEquals(0, pet.talents[0]);
      assertEquals(spirit - 20, game.spirit);
      assertEquals(gold - 200, game.gold);
   }

   @Test
   public void aConsumableFromTheBagRestoresLife() throws Exception {
      game.scene.gainItem(1, 2);
      hero(0).stats[10] = 1;
      openMenu();
      keys(-3, -3, -5, -5, -5);
      assertEquals(46, game.state);
      keys(-2, -5);
      assertEquals(36, game.state);
      // The item heals 20% of stats[11]; with 200 that gives 1 + 200*20/100 = 41, and one of the
      // two items is used.
      assertEquals(1 + hero(0).stats[11] * 20 / 100, hero(0).stats[10]);
      assertEquals(1, game.petMenu.inventory[0][0][1]);
   }

   @Test
   public void theQuestLogShowsMainAndSideTasksFromTheMapKeys() throws Exception {
      player.talk(-4);
      GameHost.frames(20);
      // Keys 49 and 51 open the quest log straight from the map, on the main and side tabs
      // respectively, both in state 101.
      keys(49);
      assertEquals(101, game.state);
      assertEquals(0, UiDraw.cursorX);
      assertEquals(1, GameData.mainTaskProgress);
      keys(-7, 51);
      assertEquals(101, game.state);
      assertEquals(1, UiDraw.cursorX);
      assertEquals(2, GameData.sideTaskFilter.length);
      assertEquals(100, game.petMenu.taskPercent);
   }

   @Test
   public void optionsAndHelpOpenFromTheSecondTab() throws Exception {
      openMenu();
      keys(-4, -2, -2, -5);
      assertTrue(game.options.visible);
      keys(-7, -2, -5);
      assertEquals(98, game.state);
      keys(-7);
      assertEquals(99, game.state);
   }

   @Test
   public void aSaveIsContinuedFromTheTitleAfterReturningThere() throws Exception {
      game.scene.gainItem(1, 2);
      openMenu();
      keys(-3, -2, -5);
      assertEquals(16, game.scene.state3);
      keys(-5);
      assertTrue(GameHost.until(() -> game.state == -10 && game.scene.state3 == 0));
      // The 5 items gained after the save must be lost: continuing restores the saved count of 2.
      game.scene.gainItem(1, 5);
      openMenu();
      player.choose(4, 3);
      keys(-5);
      assertEquals(97, game.state);
      keys(-5);
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.M_MAIN_MENU));
      GameHost.frames(30);
      // -4 then fire picks the title's second entry, which continues the save.
      keys(-4, -5);
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.GAME_RUN && game.scene.state3 == 0));
      GameHost.frames(60);
      assertEquals(2, game.petMenu.inventory[0][0][1]);
   }
}
