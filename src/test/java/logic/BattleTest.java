/*
 * Drives the game from the title into a battle with map 75's roaming monster and checks what each
 * ending leaves behind in gold, experience, pets, life and the map's enemy slot. The @Before
 * method starts every test inside that battle, with the hero's life raised, and keeps the screen
 * and its panel in fields. The helpers weakenEnemies, command and backOnTheMap each wait until
 * game.state and say_c allow input before pressing keys, so a test can call them in any order
 * without racing the battle's animations.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.superpay.GameHost;
import android.superpay.GameScreen;
import battle.BattleUnit;

import javax.microedition.PortRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The battle's jobs from the roaming monster of map 75: victory, capture, flight, defeat. */
@RunWith(PortRunner.class)
public class BattleTest {
   /** The title menu's new game, up to the village map taking keys. */
   static GameScreen newGame() throws Exception {
      GameScreen game = GameHost.launch();
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.M_MAIN_MENU && game.mainMenu.menu_state == 0));
      // Presses -5 every 10 frames, at most 20 times, until the title menu gives way; the bound
      // stops a test that never leaves the menu from looping forever.
      for(int k = 0; k < 20 && game.game_state == GameScreen.M_MAIN_MENU; k++) {
         GameHost.frames(10);
         GameHost.press(game, -5);
      }
      // State -10 with ten idle frames is the point where the map accepts keys, so callers can
      // move or warp at once.
      assertTrue(GameHost.until(() -> game.state == -10 && game.scene.idleFrames >= 10));
      return game;
   }

   private GameScreen game;
   private BattleScene battle;

   /**
    * Title, new game, the field (as a script's warp puts the hero there) near the monster, which comes at him.
    * Before any foe acts, the hero gets more life than all their blows can take: no roll of theirs (how many
    * come, who is faster, their hits) decides a test; each test's own blows and settings do.
    */
   @Before
   public void meetTheMonster() throws Exception {
      game = newGame();
      // Puts the hero on map 75; MapJobsTest shows that standing on tile 9,9 there makes the
      // monster notice him and start a battle without any key.
      game.scene.teleport(75, 9, 9, 3);
      assertTrue(GameHost.until(() -> game.game_state == GameScreen.M_BATTLE && game.panel.units != null));
      battle = game.panel;
      // stats[10] is life and stats[11] its maximum, as the half-life check at the end shows; both
      // are set so a heal cannot cap life back down.
      battle.units[0].stats[10] = battle.units[0].stats[11] = 10000;
      GameHost.frames(2);
   }

   /** Once the hero may command, every enemy is left with 1 life, so the party's first blows end the battle. */
   private void weakenEnemies() throws Exception {
      assertTrue(GameHost.until(() -> game.state == BattleScene.COMMAND && game.say_c == 0));
      // Units from partyCount on are the foes; the party occupies the indexes below it.
      for(int k = battle.partyCount; k < battle.units.length; k++) {
         battle.units[k].stats[10] = 1;
      }
   }

   /** Picks a command on the ring (0 attack, 2 capture, 3 flight, 4 auto) and confirms it for the first foe. */
   private void command(int selection) throws Exception {
      assertTrue(GameHost.until(() -> game.state == BattleScene.COMMAND && game.say_c == 0));
      // Each -4 moves the command ring one step, so selection counts steps from attack; -6 then
      // confirms.
      for(int k = 0; k < selection; k++) {
         GameHost.press(game, -4);
      }
      GameHost.press(game, -6);
      // Only commands that ask for a target reach TARGET; the second -6 takes the first foe, which
      // is selected by default.
      if(game.state == BattleScene.TARGET) {
         GameHost.press(game, -6);
      }
   }

   private void backOnTheMap() throws Exception {
      assertTrue(GameHost.until(() -> {
         // While a message is shown, -6 is fed in inside the wait so every dialogue page (gold,
         // victory, level-up) is closed until the map returns.
         if(game.say_c > 0) {
            game.setKey(-6);
         }
         // tileCodes being set means the map has been reloaded, not merely that the state flag
         // changed.
         return game.game_state == GameScreen.GAME_RUN && game.state == -10 && game.scene.tileCodes != null;
      }));
   }

   @Test
   public void aWonBattlePaysExpAndGoldAndTheMonsterLeavesTheMap() throws Exception {
      int gold = game.gold;
      int exp = 0;
      int money = 0;
      for(int k = battle.partyCount; k < battle.units.length; k++) {
         // Expected experience is the lvExp entry at each foe's level (stats[17]); the same sum
         // must appear in battle.exp and be added to the hero's pendingExp.
         exp += app.matrix.GameData.lvExp[battle.units[k].stats[17]];
         // Gold per foe is level × 10 + 10; for example, two level 1 foes give 20 + 20 = 40.
         money += battle.units[k].stats[17] * 10 + 10;
      }
      BattleUnit hero = game.scene.partyMembers[0];
      int heroExp = hero.stats[22];
      weakenEnemies();
      // 110 is the state reached once the battle is won; each round attacks, then waits for the
      // next command or that state, and reports the state and message on a timeout.
      while(game.state != 110) {
         command(0);
         boolean turn = GameHost.until(() -> game.state == BattleScene.COMMAND || game.state == 110);
         assertTrue("state " + game.state + ", " + GameHost.message(game), turn);
      }
      assertEquals(exp, battle.exp);
      assertEquals(heroExp + exp, hero.pendingExp);
      assertEquals(gold + money, game.gold);
      GameHost.press(game, -6); // the gold's message
      GameHost.press(game, -6); // the victory page
      if(game.state == BattleScene.LEARN) { // their exp gave him level 2 and a skill to learn
         GameHost.press(game, -6);
      }
      backOnTheMap();
      // Experience is held in pendingExp during the battle and copied into stats[22] only once the
      // map is back.
      assertEquals(hero.pendingExp, hero.stats[22]);
      // If the hero levelled up, stats[22] need not equal the plain sum, so either a level above 1
      // or the exact sum is accepted.
      assertTrue(hero.stats[17] > 1 || hero.stats[22] == heroExp + exp);
      // -1 in enemies[0] marks the defeated roaming monster as removed from the map.
      assertEquals(-1, game.scene.enemies[0]);
      assertTrue(battle.finished);
   }

   @Test
   public void aWeakenedMonsterIsCapturedIntoTheJar() throws Exception {
      int pets = game.scene.petCount;
      weakenEnemies();
      BattleUnit foe = battle.units[battle.partyCount];
      command(2);
      // A captured foe's state becomes -1; the capture may take several frames of animation.
      assertTrue(GameHost.until(() -> foe.state == -1));
      assertEquals(pets + 1, game.scene.petCount);
      // The new pet is appended at the old petCount index and carries the foe's set.
      assertEquals(foe.set, game.scene.pets[pets].set);
   }

   @Test
   public void aFlightByTheFleeChanceLeavesTheMonsterOnTheMap() throws Exception {
      // A 100 flee chance makes flight certain, so the test does not depend on a roll.
      game.scene.fleeChance = 100;
      command(3);
      assertEquals(BattleScene.LEAVE, game.state);
      backOnTheMap();
      assertNotEquals(-1, game.scene.enemies[0]);
      // Flight keeps the monster, but spawnCooldown > 0 stops it from starting another battle
      // straight away.
      assertTrue(game.scene.spawnCooldown > 0);
   }

   /** Unverified, the revive offer (mall page 5) is refused by the gate; the party gets up at half life. */
   @Test
   public void aLostBattleOffersTheReviveThenGoesBackAtHalfLife() throws Exception {
      for(int k = 0; k < battle.units.length; k++) {
         // The party is brought to 1 life and the foes keep theirs; stats[4] becomes 0 for the
         // party and 999 for the foes.
         battle.units[k].stats[10] = k < battle.partyCount ? 1 : battle.units[k].stats[10];
         battle.units[k].stats[4] = k < battle.partyCount ? 0 : 999;
         battle.units[k].stats[8] = 0; // no mana for a skill: every turn is a blow
      }
      // The foes may act before the hero ever gets a command; state 40 is the defeat screen.
      assertTrue(GameHost.until(() -> game.state == 40 || game.state == BattleScene.COMMAND && game.say_c == 0));
      if(game.state == BattleScene.COMMAND) {
         // Auto battle (ring step 4) lets the party's turns pass without more input until it
         // falls.
         command(4);
      }
      assertTrue(GameHost.until(() -> game.state == 40 && game.say_c > 0));
      // The defeat message is shown while still in the battle screen, because the revive offer did
      // not open the mall.
      assertEquals(GameScreen.M_BATTLE, game.game_state);
      BattleUnit hero = battle.units[0];
      backOnTheMap();
      // Life is restored to half the maximum with integer division, so a maximum of 101 gives 50.
      assertEquals(hero.stats[11] / 2, hero.stats[10]);
      assertEquals(0, hero.state);
   }
}
