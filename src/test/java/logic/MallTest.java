/*
 * Plays the mall through the same keys a player uses, from the gatekeeper's locked story gate to
 * paid items, gift packs, inn gold, flight and the in-battle offers. Each payment goes from the
 * game's started intent, taken by payKey, into a Robolectric-built ActivitySuperPaySDK that pay
 * drives to a refusal or a paid result. genuineGame, which buys the verification first, is the
 * shared starting point for most tests and for MallRulesTest. The static helpers share no state
 * beyond the running GameScreen; PayInstaller versions are reset after each payment and again in
 * @After.
 */
package logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.superpay.GameHost;
import android.superpay.GameScreen;

import cwa.zy.superPaySdk.installer.PayInstaller;


import javax.microedition.PortRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import battle.BattleUnit;

import payment.superPaySdk.ActivitySuperPaySDK;

/**
 * The mall's jobs as a player reaches them: a new game, the gatekeeper below the start (script op 42),
 * the map's right soft key and '9'. Every purchase goes through ActivitySuperPaySDK to the billing
 * stand-in, which answers unpaid; only pay(game, true) here makes it pay.
 */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallTest {
   @After
   public void unpaid() {
      PayInstaller.setVersionsForTest(-1, -1);
   }

   /** Title → new game → map 74 at (16, 18). */
   static GameScreen newGame() throws Exception {
      GameScreen game = GameHost.launch();
      for(int k = 0; k < 200 && game.game_state != GameScreen.GAME_RUN; k++) {
         GameHost.press(game, -5);
      }
      // Map 74 with state3 0 means no script is running, so the hero can be steered; the extra 20
      // frames let the map reach its idle count.
      assertTrue(GameHost.until(100, () -> game.scene.mapId == 74 && game.scene.state3 == 0));
      GameHost.frames(20);
      return game;
   }

   /** Faces the gatekeeper below the start and talks to him. */
   static void talkToGatekeeper(GameScreen game) throws Exception {
      // -2 turns the hero down toward the gatekeeper; 53 is the '5' key, pressed until a script or
      // another screen takes over.
      GameHost.press(game, -2);
      for(int k = 0; k < 10 && game.game_state == GameScreen.GAME_RUN && game.scene.state3 == 0; k++) {
         GameHost.press(game, 53);
      }
   }

   /** Pages the item's text with the left soft key until it starts the payment; returns its intent. */
   static Intent payKey(GameScreen game) throws Exception {
      // Empties Robolectric's record of started activities so that an earlier intent is not taken
      // for this payment.
      while(shadowOf(GameHost.activity.get()).getNextStartedActivity() != null) {
      }
      for(int k = 0; k < 10; k++) {
         // Each -6 pages the item's text; at most 10 presses, and null if no payment was started.
         GameHost.press(game, -6);
         Intent started = shadowOf(GameHost.activity.get()).getNextStartedActivity();
         if(started != null) {
            return started;
         }
      }
      return null;
   }

   /** Runs the payment activity the game started: the stand-in as it is, or paid by this test's own call. */
   static void pay(GameScreen game, boolean paid) throws Exception {
      if(paid) {
         // Versions 1, 1 make the billing layer answer paid; they are reset to -1 after this
         // payment.
         PayInstaller.setVersionsForTest(1, 1);
      }
      Intent started = payKey(game);
      assertNotNull(started);
      assertEquals(ActivitySuperPaySDK.class.getName(), started.getComponent().getClassName());
      ActivityController<ActivitySuperPaySDK> sdk = Robolectric.buildActivity(ActivitySuperPaySDK.class, started).setup();
      // Runs the main looper so the activity's setup posts (dialog or launched activity) are
      // carried out.
      shadowOf(Looper.getMainLooper()).idle();
      if(paid) {
         Intent tools = shadowOf(sdk.get()).getNextStartedActivityForResult().intent;
         // Answers the activity that the SDK started for a result with RESULT_OK and these extras,
         // which completes the purchase.
         shadowOf(sdk.get()).receiveResult(tools, Activity.RESULT_OK, new Intent().putExtra("asf", "00").putExtra("sse", true));
      } else {
         ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Ends the activity's lifecycle, then gives the game 3 frames to act on the result.
      sdk.pause().stop().destroy();
      PayInstaller.setVersionsForTest(-1, -1);
      GameHost.frames(3);
   }

   /** The genuine verification bought through the story gate, by this test's own paid call. */
   static GameScreen genuineGame() throws Exception {
      GameScreen game = newGame();
      talkToGatekeeper(game);
      pay(game, true);
      assertEquals(GameScreen.GAME_RUN, game.game_state);
      // The paid gate returns straight to the map and shows a confirmation; -5 closes it, and 12
      // frames pass the map's 10 idle frames.
      assertEquals("购买成功！ 自动保存游戏。新游戏后此计费点不用再次购买。", GameHost.message(game));
      GameHost.press(game, -5);
      GameHost.frames(12);
      return game;
   }

   static void toMallPage(GameScreen game, int page) throws Exception {
      // -7 opens the mall only once the verification has been bought; the assert fails otherwise.
      GameHost.press(game, -7);
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
      // -2 moves the list's selection until it reaches the page, and -5 opens it; both loops are
      // bounded so a wrong page fails the assert.
      for(int k = 0; k < 8 && game.payment.selected != page; k++) {
         GameHost.press(game, -2);
      }
      for(int k = 0; k < 3 && game.payment.group != page; k++) {
         GameHost.press(game, -5);
      }
      assertEquals(page, game.payment.group);
   }

   /** The field entered as a script's warp puts the hero there, then a walk into its monster. */
   static BattleScene meetTheMonster(GameScreen game) throws Exception {
      // The hero lands two tiles from the monster and keeps walking toward it with key -4 until
      // the battle panel has units.
      game.scene.teleport(75, 2, 9, 3);
      assertTrue(GameHost.until(400, () -> game.scene.mapId == 75 && game.scene.state3 == 0));
      game.setKey(-4);
      assertTrue(GameHost.until(400, () -> game.game_state == GameScreen.M_BATTLE && game.panel.units != null));
      game.setKey(-128);
      // before any foe acts: no roll of theirs fells the hero before his first command
      game.panel.units[0].stats[10] = game.panel.units[0].stats[11] = 10000;
      return game.panel;
   }

   /** Picks a command on the battle ring (4 auto, 5 灭) and confirms it. */
   static void command(GameScreen game, int selection) throws Exception {
      assertTrue(GameHost.until(400, () -> game.state == BattleScene.COMMAND && game.say_c == 0));
      // The ring turns one step per -4, counted from attack.
      for(int k = 0; k < selection; k++) {
         GameHost.press(game, -4);
      }
      GameHost.press(game, -6);
   }

   static int count(GameScreen game, int item) {
      int n = 0;
      // Sums the quantity (slot[1]) of every slot in the first inventory list that holds the item
      // id (slot[0]); 0 if none does.
      for(short[] slot : game.petMenu.inventory[0]) {
         n += slot[0] == item ? slot[1] : 0;
      }
      return n;
   }

   @Test
   public void theStoryGateOpensTheGenuinePageAndARefusedPurchaseGrantsNothing() throws Exception {
      GameScreen game = newGame();
      talkToGatekeeper(game);
      // Before verification the gatekeeper opens the mall on group 6 instead of talking.
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
      assertEquals(6, game.payment.group);
      pay(game, false);
      // state2 3 is the refused result; sentCounts and the stored record stay empty.
      assertEquals(3, game.payment.state2);
      assertEquals(0, game.payment.sentCounts[10]);
      assertEquals(0, game.payment.sentCounts[25]);
      assertArrayEquals(new byte[26], UiDraw.accessSmsStore(null, 1));
      // Two -7 presses leave the page and then the mall.
      GameHost.press(game, -7);
      GameHost.press(game, -7);
      assertEquals(GameScreen.GAME_RUN, game.game_state);
      // the story waits: the gatekeeper opens the same page again, and says nothing
      talkToGatekeeper(game);
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
      assertEquals(6, game.payment.group);
   }

   @Test
   public void withoutTheGenuineVerificationTheMallAndItsOffersStayShut() throws Exception {
      GameScreen game = newGame();
      GameHost.press(game, -7);
      assertEquals(GameScreen.GAME_RUN, game.game_state);
      assertEquals("该功能尚未开启", GameHost.message(game));
   }

   @Test
   public void thePaidGenuineVerificationOpensTheStoryAndTheMallAndIsStored() throws Exception {
      GameScreen game = genuineGame();
      // Index 10 marks the verification and index 25 the 4 spent; the stored record is an exact
      // copy of sentCounts.
      assertEquals(1, game.payment.sentCounts[10]);
      assertEquals(4, game.payment.sentCounts[25]);
      assertArrayEquals(game.payment.sentCounts, UiDraw.accessSmsStore(null, 1));
      // the gate is gone: the gatekeeper talks (state 1, a dialogue) instead of opening the mall
      talkToGatekeeper(game);
      assertEquals(GameScreen.GAME_RUN, game.game_state);
      assertEquals(1, game.scene.state3);
      // the right soft key closes the dialogue, then (after the map's 10 idle frames) opens the mall
      for(int k = 0; k < 5 && game.game_state == GameScreen.GAME_RUN; k++) {
         GameHost.press(game, -7);
         GameHost.frames(10);
      }
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
      // group -1 is the mall's top list, with no page open.
      assertEquals(-1, game.payment.group);
   }

   @Test
   public void theMallIsBrowsedAndLeftBackToTheMap() throws Exception {
      GameScreen game = genuineGame();
      toMallPage(game, 2);
      // Page 2's first menu entry is read to show the right page opened.
      assertEquals("购买灵气", game.payment.menuItems[2][0]);
      GameHost.press(game, -7);
      assertEquals(-1, game.payment.group);
      GameHost.press(game, -7);
      assertTrue(GameHost.until(3, () -> game.game_state == GameScreen.GAME_RUN));
   }

   @Test
   public void goldRefusedThenPaidGrantsFifteenThousandAndSaves() throws Exception {
      GameScreen game = genuineGame();
      int gold = game.gold;
      toMallPage(game, 1);
      pay(game, false);
      assertEquals(gold, game.gold);
      // -5 closes the refusal before the second, paid attempt.
      GameHost.press(game, -5);
      pay(game, true);
      assertEquals(gold + 15000, game.gold);
      // The stored spend becomes 4 + 2 = 6, and gold's own count becomes 1.
      assertEquals(6, UiDraw.accessSmsStore(null, 1)[25]);
      assertEquals(1, UiDraw.accessSmsStore(null, 1)[0]);
   }

   @Test
   public void aGiftPackIsRefusedUnderItsSpendAndTheItemPackIsClaimed() throws Exception {
      GameScreen game = genuineGame();
      toMallPage(game, 0);
      // One -2 is row 1, the equipment pack, which needs 6 spent while only 4 is.
      GameHost.press(game, -2);
      for(int k = 0; k < 5 && GameHost.message(game) == null; k++) {
         GameHost.press(game, -5);
      }
      assertEquals("消费金额不够，暂时不能领取。", GameHost.message(game));
      assertEquals(0, game.payment.sentCounts[14]);
      GameHost.press(game, -5);
      GameHost.press(game, -2);
      // Row 2's grant is seen in sentCounts[16]; it gives 10 of items 2 and 5 and 2 of item 9, and
      // is stored at once.
      for(int k = 0; k < 5 && game.payment.sentCounts[16] == 0; k++) {
         GameHost.press(game, -5);
      }
      assertEquals(1, game.payment.sentCounts[16]);
      assertEquals(10, count(game, 2));
      assertEquals(10, count(game, 5));
      assertEquals(2, count(game, 9));
      assertEquals(1, UiDraw.accessSmsStore(null, 1)[16]);
   }

   @Test
   public void annihilateInBattleIsRefusedThenPaidAndLeavesTheEnemiesOneLife() throws Exception {
      GameScreen game = genuineGame();
      BattleScene battle = meetTheMonster(game);
      BattleUnit enemy = battle.units[battle.partyCount];
      int life = enemy.stats[10];
      // Ring step 5 opens the mall on group 4 from inside the battle.
      command(game, 5);
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
      assertEquals(4, game.payment.group);
      pay(game, false);
      // A refused payment returns to the battle within 5 frames with a failure message and leaves
      // the enemy's life as it was.
      assertTrue(GameHost.until(5, () -> game.game_state == GameScreen.M_BATTLE));
      assertEquals("购买失败", GameHost.message(game));
      GameHost.press(game, -5);
      assertEquals(life, enemy.stats[10]);
      // The ring is still on step 5, so 0 extra steps confirm it again.
      command(game, 0); // the ring stays on 灭
      pay(game, true);
      assertTrue(GameHost.until(5, () -> game.game_state == GameScreen.M_BATTLE));
      assertEquals("购买成功！注意保存游戏", GameHost.message(game));
      GameHost.press(game, -5);
      // After a paid purchase the enemies are left on 1 life within 10 frames.
      assertTrue(GameHost.until(10, () -> enemy.stats[10] == 1));
   }

   @Test
   public void aLostBattleOffersTheReviveWhichGivesALevelAndGold() throws Exception {
      GameScreen game = genuineGame();
      BattleScene battle = meetTheMonster(game);
      // Same setup as the unverified defeat: party on 1 life, stats[4] 0 against the foes' 999,
      // and no mana, so only blows are used.
      for(int k = 0; k < battle.units.length; k++) {
         battle.units[k].stats[10] = k < battle.partyCount ? 1 : battle.units[k].stats[10];
         battle.units[k].stats[4] = k < battle.partyCount ? 0 : 999;
         battle.units[k].stats[8] = 0; // no mana for a skill: every turn is a blow
      }
      BattleUnit hero = battle.units[0];
      int level = hero.stats[17];
      int gold = game.gold;
      // the foes may strike first; otherwise the party is put on auto battle
      assertTrue(GameHost.until(400, () -> game.game_state == GameScreen.M_SMS_MENU || game.state == BattleScene.COMMAND && game.say_c == 0));
      // Still in the battle screen means the hero got a command before falling, so auto battle
      // finishes the turns.
      if(game.game_state == GameScreen.M_BATTLE) {
         command(game, 4);
      }
      assertTrue(GameHost.until(400, () -> game.game_state == GameScreen.M_SMS_MENU));
      // A verified game's defeat opens the mall on group 5, the revive offer.
      assertEquals(5, game.payment.group);
      pay(game, true);
      assertTrue(GameHost.until(5, () -> game.game_state == GameScreen.M_BATTLE));
      // The paid revive adds 5000 gold and one level and brings the hero back with more than 1
      // life.
      assertEquals(gold + 5000, game.gold);
      assertEquals(level + 1, hero.stats[17]);
      assertTrue(hero.stats[10] > 1);
   }

   /** At the inn with a hurt party and too little gold, the gold page opens and is left back to the map. */
   @Test
   public void theInnShortOfGoldOffersGoldAndIsLeftBackToTheMap() throws Exception {
      GameScreen game = genuineGame();
      // The hero is moved beside the innkeeper on map 74; gold 100 is below the inn's 800 cost,
      // and life 1 makes a stay needed.
      game.scene.teleport(74, 9, 10, 0);
      assertTrue(GameHost.until(100, () -> game.scene.state3 == 0 && game.scene.idleFrames >= 10));
      game.gold = 100;
      for(BattleUnit unit : game.scene.activeParty) {
         unit.stats[10] = 1;
      }
      for(int k = 0; k < 10 && game.scene.state3 != 20; k++) {
         // '5' talks and each -5-free step lets the script advance until state3 20, the cost
         // prompt.
         GameHost.press(game, 53);
         GameHost.frames(3);
      }
      assertEquals(20, game.scene.state3);
      // Confirming without enough gold opens the mall on its gold page, group 1.
      GameHost.press(game, -5);
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
      assertEquals(1, game.payment.group);
      GameHost.press(game, -7);
      assertTrue(GameHost.until(3, () -> game.game_state == GameScreen.GAME_RUN));
      // the map takes the keys again: its inn prompt is still open and the right soft key declines it
      GameHost.press(game, -7);
      // After leaving the mall the inn prompt is still open; the right soft key declines it,
      // moving the map to state3 16.
      assertEquals(16, game.scene.state3);
   }

   @Test
   public void flightOfferedOnNineIsBoughtAndFlown() throws Exception {
      GameScreen game = genuineGame();
      // 57 is the '9' key; -5 accepts the flight offer, which opens page 3.
      GameHost.press(game, 57);
      GameHost.press(game, -5);
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
      assertEquals(3, game.payment.group);
      pay(game, true);
      assertEquals(1, game.payment.sentCounts[4]);
      assertEquals(GameScreen.GAME_RUN, game.game_state);
      assertEquals(0, game.scene.state3);
      // Once bought, '9' sets actionMode 11 straight away; the 10 frames let the map take keys
      // again.
      GameHost.frames(10);
      GameHost.press(game, 57);
      assertEquals(11, game.scene.actionMode);
   }
}
