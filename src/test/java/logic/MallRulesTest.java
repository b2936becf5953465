/*
 * Checks the mall's counting rules on a game whose verification is already bought: how often each
 * page may be bought, the total spent that unlocks each gift pack, and which claims survive a new
 * game. buy and claim both leave the game on the map through backToTheMap, so calls can be
 * chained; the totals are read from payment.sentCounts, where index 25 holds the amount spent. The
 * @After method returns PayInstaller to answering unpaid, so no test inherits a paying setup.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.superpay.GameHost;
import android.superpay.GameScreen;

import cwa.zy.superPaySdk.installer.PayInstaller;

import javax.microedition.PortRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the mall's jobs: purchase limits, the gift packs' spend thresholds, what a new game keeps. */
@RunWith(PortRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallRulesTest {
   @After
   public void unpaid() {
      PayInstaller.setVersionsForTest(-1, -1);
   }

   private static void backToTheMap(GameScreen game) throws Exception {
      for(int k = 0; k < 8 && (game.game_state != GameScreen.GAME_RUN || game.say_c != 0); k++) {
         // -5 closes a message and -7 leaves a mall page; at most 8 presses, then 10 frames so the
         // map passes its idle frames and takes keys again.
         GameHost.press(game, game.say_c != 0 ? -5 : -7);
      }
      GameHost.frames(10);
   }

   /** Buys the page's item, paid by this test's own call. */
   private static void buy(GameScreen game, int page) throws Exception {
      MallTest.toMallPage(game, page);
      MallTest.pay(game, true);
      backToTheMap(game);
   }

   /** Claims a gift pack (row 0 monster, 1 equipment, 2 items, 3 premium); returns the refusal, or null. */
   private static String claim(GameScreen game, int row) throws Exception {
      MallTest.toMallPage(game, 0);
      for(int k = 0; k < row; k++) {
         GameHost.press(game, -2);
      }
      String said = null;
      // -5 is pressed until the pack is granted (state2 becomes 2) or a refusal message appears; a
      // message shown after a grant is not returned.
      for(int k = 0; k < 5 && said == null && game.payment.state2 != 2; k++) {
         GameHost.press(game, -5);
         said = game.payment.state2 == 2 ? null : GameHost.message(game);
      }
      backToTheMap(game);
      return said;
   }

   @Test
   public void flightIsBoughtOnceWhileGoldHasNoLimit() throws Exception {
      GameScreen game = MallTest.genuineGame();
      buy(game, 3);
      MallTest.toMallPage(game, 3);
      // A skill already learned does not start a payment, so payKey finds no intent.
      assertNull(MallTest.payKey(game));
      assertEquals("已经学会", GameHost.message(game));
      backToTheMap(game);
      buy(game, 1);
      buy(game, 1);
      assertEquals(1, game.payment.sentCounts[4]);
      assertEquals(2, game.payment.sentCounts[0]);
      // Spend = 4 for the verification, 2 for flight, and 2 for each of the two gold purchases.
      assertEquals(4 + 2 + 2 + 2, game.payment.sentCounts[25]);
   }

   /** The packs open at 4, 6, 10 and 16 yuan spent; each is claimed once. */
   @Test
   public void eachGiftPackOpensAtItsSpendAndIsClaimedOnce() throws Exception {
      GameScreen game = MallTest.genuineGame();
      String tooLittle = "消费金额不够，暂时不能领取。";
      // Item pack (row 2) opens at the 4 already spent; a second claim is refused as already
      // taken.
      assertNull(claim(game, 2));
      assertEquals("已领取", claim(game, 2));
      assertEquals(tooLittle, claim(game, 1));
      // One gold purchase raises the spend from 4 to 6, which opens the equipment pack.
      buy(game, 1);
      assertNull(claim(game, 1));
      assertEquals(tooLittle, claim(game, 0));
      // Two more gold purchases bring the spend to 10, which opens the monster pack; the pet count
      // shows it was granted.
      buy(game, 1);
      buy(game, 1);
      int pets = game.scene.petCount;
      assertNull(claim(game, 0));
      assertEquals(pets + 1, game.scene.petCount);
      assertEquals(tooLittle, claim(game, 3));
      // Three purchases of page 2 at 2 each bring the spend from 10 to 16, which opens the premium
      // pack.
      for(int k = 0; k < 3; k++) {
         buy(game, 2);
      }
      assertNull(claim(game, 3));
      assertEquals(16, game.payment.sentCounts[25]);
      // The item pack's 2 of item 9 plus 10 more from these later purchases and claims.
      assertEquals(2 + 10, MallTest.count(game, 9));
   }

   /** A new game keeps the purchases and the item and premium claims; the monster and equipment packs come back. */
   @Test
   public void aNewGameKeepsTheVerificationAndResetsTwoClaims() throws Exception {
      GameScreen game = MallTest.genuineGame();
      buy(game, 1);
      assertNull(claim(game, 1));
      assertNull(claim(game, 2));
      // goLoading(1) starts a new game; 200 frames are allowed for loading.
      game.goLoading(1);
      assertTrue(GameHost.until(200, () -> game.game_state == GameScreen.GAME_RUN && game.scene.idleFrames >= 10));
      // Index 10 (verification) and 16 (item pack) survive, 14 (equipment pack) is cleared, and
      // the spend stays at 6.
      assertEquals(1, game.payment.sentCounts[10]);
      assertEquals(0, game.payment.sentCounts[14]);
      assertEquals(1, game.payment.sentCounts[16]);
      assertEquals(6, game.payment.sentCounts[25]);
      // The right soft key still opens the mall, so the verification was kept.
      GameHost.press(game, -7);
      assertEquals(GameScreen.M_SMS_MENU, game.game_state);
   }
}
