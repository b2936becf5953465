/*
 * Checks menu and shop rules through MenuPlayer. Some tests call methods directly (setEquip,
 * consumeItem, gainItem), others press key sequences, and both read the result back from
 * GameScreen fields: gold, spirit, str_mid, step and the petMenu inventory. inventory is indexed
 * [kind][entry][field], where field 0 holds the item id and field 1 the count, as the weapon test
 * shows. Each test starts from a fresh new game, in which the assertions take gold to be 1000.
 */
package android.superpay;

import static org.junit.Assert.assertEquals;

import battle.BattleUnit;

import logic.UiDraw;

import javax.microedition.PortRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the system menu's pages and the shops: equipment, fusion, what is bought, made or sold, the town. */
@RunWith(PortRunner.class)
public class MenuRulesTest {
   private MenuPlayer player;
   private GameScreen game;

   @Before
   public void newGame() throws Exception {
      player = new MenuPlayer();
      game = player.game;
   }

   /** Armour adds its defence and life; an accessory adds its bonus once and takes it back off. */
   @Test
   public void equipmentAddsItsStatsAndTakesThemBack() throws Exception {
      BattleUnit hero = game.scene.partyMembers[0];
      // Life is read before the armour comes off, since removing slot 1 lowers stats[11] by 20.
      int life = hero.stats[11];
      game.petMenu.setEquip(hero, 1, (short)-1);
      assertEquals(0, hero.stats[32]);
      assertEquals(life - 20, hero.stats[11]);
      game.scene.gainItem(50, 2);
      game.petMenu.setEquip(hero, 3, (short)0);
      assertEquals(20, hero.stats[32]);
      game.petMenu.setEquip(hero, 4, (short)0);
      // Equipping the same accessory in slot 4 is refused and slot 4 stays at -1, so the bonus is
      // counted only once.
      assertEquals("已装备该饰品，不能再次装备。", game.str_mid);
      assertEquals(-1, hero.stats[41]);
      game.petMenu.setEquip(hero, 3, (short)-1);
      assertEquals(0, hero.stats[32]);
   }

   /** Lifespan of 70 or less, a ridden pet, the same pet twice and a holy beast are refused. */
   @Test
   public void fusionRefusesWhatTheCodeRefuses() throws Exception {
      game.scene.gainMonster(1, 5, 0, 0);
      game.scene.gainMonster(0, 5, 0, 0);
      BattleUnit main = game.scene.pets[0];
      // 70 sits on the boundary: the rule needs more than 70, so setting 71 in the next step
      // passes it and the next refusal shows.
      main.stats[24] = 70;
      player.openMenu();
      player.keys(-4, -4, -2, -5, -5, -5);
      assertEquals("寿命上限大于70，才能融合", game.str_mid);
      main.stats[24] = 71;
      main.riderIndex = 1;
      player.keys(-5);
      assertEquals("骑乘妖兽无法被融合，请先换下", game.str_mid);
      main.riderIndex = 0;
      player.keys(-5, -5, -5);
      assertEquals("已经被选中，请选择其他怪", game.str_mid);
      player.keys(-2, -5);
      assertEquals("圣兽无法被融合", game.str_mid);
      // The last refusal still leaves the fusion at step 3.
      assertEquals(3, game.step);
   }

   /** Up adds ten up to the room left in the stack, down takes ten down to one, left and right wrap. */
   @Test
   public void theQuantityStaysWithinTheStackAndAFullStackIsNotCharged() throws Exception {
      game.scene.gainItem(0, 95);
      player.openMenu();
      // Starting from 95, buying 2 brings the stack to 97 for 20 gold at 10 each; the next buy is
      // capped at 99 (cost 20, gold 960), and a buy into a full stack charges nothing, so gold
      // stays 960.
      player.keys(-3, -5, -5, -5, -5, -1, -2, -3, -4, -4, -5);
      assertEquals(97, game.petMenu.inventory[0][0][1]);
      assertEquals(1000 - 2 * 10, game.gold);
      player.keys(-5, -1, -1, -5);
      assertEquals(99, game.petMenu.inventory[0][0][1]);
      assertEquals(1000 - 4 * 10, game.gold);
      player.keys(-5, -5);
      assertEquals(99, game.petMenu.inventory[0][0][1]);
      assertEquals(1000 - 4 * 10, game.gold);
   }

   /** An upgrade costs (level + 1) * 50 spirit, up to level 4; short of it nothing is paid. */
   @Test
   public void anUpgradeCostsFiftySpiritALevelUpToFour() throws Exception {
      // Level 2 needs (2+1)*50 = 150 spirit, so 149 is one short and nothing changes; with 350,
      // level 3 costs 150 and level 4 costs 200, leaving 0, and at level 4 no further upgrade
      // happens.
      game.petMenu.buildingLevels[0] = 2;
      game.spirit = 149;
      player.openMenu();
      player.choose(2, 3);
      player.keys(-5, -5, -2, -5, -5);
      assertEquals(149, game.spirit);
      assertEquals(2, game.petMenu.buildingLevels[0]);
      game.spirit = 350;
      player.keys(-5, -5);
      assertEquals(3, game.petMenu.buildingLevels[0]);
      player.keys(-5, -5);
      assertEquals(4, game.petMenu.buildingLevels[0]);
      assertEquals(0, game.spirit);
      player.keys(-5, -5);
      assertEquals(4, game.petMenu.buildingLevels[0]);
   }

   /** Using up a weapon empties its own entry of the bag, not the one after it. */
   @Test
   public void aWeaponUsedUpEmptiesItsOwnEntry() throws Exception {
      short[][] weapons = game.petMenu.inventory[1];
      assertEquals(10, weapons[0][0]);
      // consumeItem(10) returns 0, and only entry 0 drops to count 0; entry 1 keeps id 20 and
      // count 1.
      assertEquals(0, game.petMenu.consumeItem(10));
      assertEquals(0, weapons[0][1]);
      assertEquals(20, weapons[1][0]);
      assertEquals(1, weapons[1][1]);
   }

   /** Fire on an empty cell of the merchant's shop opens no quantity popup. */
   @Test
   public void fireOnAnEmptyShopCellOpensNoPopup() throws Exception {
      player.talk(-3);
      player.keys(-5);
      assertEquals(18, game.state);
      player.keys(-2, -2, -2);
      // The -2 presses reach page 1 of the shop, where the cell is empty; menuIndex -1 shows no
      // popup opened, and gold stays 1000.
      assertEquals(1, UiDraw.page);
      player.keys(-5);
      assertEquals(-1, game.menuIndex);
      assertEquals(1000, game.gold);
   }

   /** When one hero takes off armour that both wear, the other still wears it: only the spare copy sells. */
   @Test
   public void sharedArmourStaysWornByTheOtherHero() throws Exception {
      game.petMenu.setEquip(game.scene.partyMembers[0], 1, (short)-1);
      assertEquals(1, game.petMenu.inventory[2][0][2]);
      player.talk(-3);
      player.keys(-2, -5, -4, -4, -5, -5, -4, -5);
      assertEquals(1, game.petMenu.inventory[2][0][1]);
      // Selling the spare copy pays 31 gold and leaves a count of 1 for the copy the other hero
      // still wears.
      assertEquals(1000 + 31, game.gold);
   }

   /** The smithy charges nothing for an empty cell, nor for an item that the full stack can't take. */
   @Test
   public void theSmithyChargesOnlyForWhatItMakes() throws Exception {
      game.petMenu.buildingLevels[0] = 0;
      // A full stack of 99 in weapons entry 0 means that item can't be made, so neither gold nor
      // spirit may move.
      game.petMenu.inventory[1][0][1] = 99;
      int spirit = game.spirit;
      player.openMenu();
      player.choose(2, 3);
      player.keys(-5, -5, -5, -5, -5);
      assertEquals(99, game.petMenu.inventory[1][0][1]);
      assertEquals(1000, game.gold);
      assertEquals(spirit, game.spirit);
      player.keys(-1);
      assertEquals(1, UiDraw.page);
      // Fire goes straight to the menu: the loop would catch what it throws.
      game.setKey(-5);
      game.petMenu.onKey(-5);
      assertEquals(1000, game.gold);
      assertEquals(spirit, game.spirit);
   }

   /** A fusion that inherits the partner's skill gives the spirit that its result page shows. */
   @Test
   public void aFusionThatInheritsASkillGivesSpirit() throws Exception {
      game.scene.gainMonster(0, 5, 0, 0);
      game.scene.gainMonster(1, 5, 0, 0);
      BattleUnit main = game.scene.pets[0];
      main.slots[0][0] = main.slots[0][1] = -1;
      main.stats[13] = 2;
      int spirit = game.spirit;
      player.openMenu();
      player.keys(-4, -4, -2, -5, -5, -5, -5, -2, -5);
      assertEquals(4, game.step);
      BattleUnit fused = game.panel.fusionPreview;
      player.keys(-5, -5);
      assertEquals(5, game.step);
      player.keys(-5);
      // The steps advance through 4, 5 and 7 before the fused pet replaces pet 0.
      assertEquals(7, game.step);
      player.keys(-5);
      assertEquals(fused, game.scene.pets[0]);
      // Spirit grows by three times the fused pet's stats[13]; a value of 2 would add 6.
      assertEquals(spirit + fused.stats[13] * 3, game.spirit);
   }
}
