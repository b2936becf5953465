/*
 * Tests BattleScene's rules directly on hand-built BattleUnits rather than through a played
 * battle. start loads the game's data tables, or a whole new game when a test needs the party and
 * the jar. unit makes a bare unit for one side, and field puts units on the scene as its setup
 * would. Each test calls one rule on the game's own panel (damage, newRound with nextActor,
 * addEffect, capture or offerSkills) and checks the numbers it leaves behind.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.superpay.GameHost;
import android.superpay.GameScreen;
import app.matrix.GameData;
import battle.BattleUnit;

import javax.microedition.PortRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the battle rests on: damage, turn order, effects that end, the jar, skills to learn. */
@RunWith(PortRunner.class)
public class BattleRulesTest {
   private GameScreen game;
   private BattleScene battle;

   /** The tables of /2 as a new game's loading reads them (data_init), or (map) a new game's map with its party and jar. */
   private void start(boolean map) throws Exception {
      if(map) {
         game = BattleTest.newGame();
      } else {
         // data_init runs only after the game has reached the main menu, once its own loading is
         // done.
         game = GameHost.launch();
         assertTrue(GameHost.until(() -> game.game_state == GameScreen.M_MAIN_MENU));
         game.data_init();
      }
      // Every test works on the BattleScene the game itself uses, so the tables data_init loaded
      // apply.
      battle = game.panel;
   }

   private static BattleUnit unit(int side) {
      BattleUnit unit = new BattleUnit();
      // Side 1 stands for the party and -1 for an enemy, as the tests pass them.
      unit.loadUnit(0, 1, 0, 0, side);
      return unit;
   }

   /** Party first, then the enemies, as setup lays them out. */
   private void field(BattleUnit... units) {
      battle.units = units;
      battle.partyCount = 1;
      // partyCount 1 makes units[0] the only party member; shown gets one slot per unit.
      battle.shown = new int[units.length];
   }

   @Test
   public void damageIsAttackAgainstHalfTheDefenceByTheElementChartAndAtLeastOne() throws Exception {
      start(false);
      BattleUnit attacker = unit(1), defender = unit(-1);
      attacker.stats[4] = 50;
      attacker.stats[31] = 0;
      defender.stats[5] = 20;
      attacker.stats[16] = 0;
      defender.stats[16] = 1;
      battle.elementBonus[0][battle.elementIndex(0, 1)] = 100;
      // Attack 50 against half of defence 20 gives 50−10=40 at chart value 100. At 120 the result
      // is 40·1.2=48.
      assertEquals(40, battle.damage(attacker, defender, -1, 0));
      battle.elementBonus[0][battle.elementIndex(0, 1)] = 120;
      assertEquals(48, battle.damage(attacker, defender, -1, 0));
      attacker.stats[16] = 5;
      // With the attacker's element changed to 5, the changed (0,1) entry no longer applies, and
      // the result is back to 40.
      assertEquals(40, battle.damage(attacker, defender, -1, 0));
      defender.stats[5] = 500;
      // 50 against half of 500 is below zero, so the damage is raised to the minimum of 1.
      assertEquals(1, battle.damage(attacker, defender, -1, 0));
      // a magic skill: magic attack against half the magic defence, plus the skill's own damage
      attacker.stats[6] = 30;
      defender.stats[7] = 10;
      assertEquals(1, GameData.skillTable[2][0]);
      // Magic 30 against half of 10 gives 25, and the skill's table value is subtracted from that.
      // The skillTable check pins the value of skill 2 that this case relies on.
      assertEquals(25 - GameData.damage[2][0], battle.damage(attacker, defender, 2, 0));
   }

   @Test
   public void theFastestWithActionsLeftGoesFirstAndARoundGivesEachItsTurns() throws Exception {
      start(false);
      BattleUnit hero = unit(1), slow = unit(-1), fast = unit(-1);
      hero.stats[3] = 20;
      slow.stats[3] = 10;
      fast.stats[3] = 30;
      // extraTurns 2 gives fast two turns in the round.
      fast.extraTurns = 2;
      field(hero, slow, fast);
      battle.newRound();
      BattleUnit[] order = new BattleUnit[4];
      for(int k = 0; k < 4; k++) {
         order[k] = battle.nextActor();
         // A point is spent after each pick, as an action would spend it; without that, nextActor
         // would keep returning the same unit.
         order[k].actionPoints--;
      }
      assertSame(fast, order[0]);
      assertSame(fast, order[1]);
      assertSame(hero, order[2]);
      assertSame(slow, order[3]);
      // Every point has been spent, so the round has no one left to act.
      assertNull(battle.nextActor());
      slow.stats[10] = 0;
      battle.newRound();
      // With stats[10] at 0, slow gets no points in the next round, while hero gets back its
      // single point.
      assertEquals(0, slow.actionPoints);
      assertEquals(1, hero.actionPoints);
   }

   @Test
   public void anEffectHoldsItsBonusForItsRoundsThenEnds() throws Exception {
      start(false);
      BattleUnit hero = unit(1);
      field(hero, unit(-1));
      int attack = hero.getAttack();
      BattleScene.addEffect(hero, 17, 2, 10);
      BattleScene.addEffect(hero, 17, 2, 5);
      // The second add with the same id and 5 leaves the bonus at 10, not 15.
      assertEquals(attack + 10, hero.getAttack());
      battle.newRound();
      assertEquals(attack + 10, hero.getAttack());
      battle.newRound();
      // Added for 2 rounds, the effect is gone after the second newRound.
      assertEquals(attack, hero.getAttack());
      assertNull(hero.findEffect(17));
      BattleScene.addEffect(hero, 19, 1, -8);
      // Effect 19 goes into bonuses[1] and lasts one round.
      assertEquals(-8, hero.bonuses[1]);
      battle.newRound();
      assertEquals(0, hero.bonuses[1]);
   }

   @Test
   public void aFullJarKeepsTheMonsterInTheBattle() throws Exception {
      start(true);
      BattleUnit foe = unit(-1);
      foe.stats[10] = 1;
      game.scene.petCount = game.scene.unitCapacity;
      battle.capture(foe);
      // With the jar at unitCapacity the capture fails: the foe keeps its state and the count does
      // not change.
      assertNotEquals(-1, foe.state);
      assertEquals(game.scene.unitCapacity, game.scene.petCount);
      game.scene.petCount = 0;
      battle.capture(foe);
      // In an empty jar the capture succeeds: the foe's state becomes -1 and the count rises to 1.
      assertEquals(-1, foe.state);
      assertEquals(1, game.scene.petCount);
   }

   @Test
   public void aHeroAtTheLevelOfASkillLearnsItFromThePopup() throws Exception {
      start(true);
      BattleUnit hero = game.scene.partyMembers[0];
      field(hero, unit(-1));
      battle.offerSkills(0);
      // A new hero has no skill at its level, so the scene goes straight to LEAVE.
      assertEquals(BattleScene.LEAVE, game.state);
      hero.levelUp();
      battle.offerSkills(0);
      // After levelUp, the first entry of the hero's study list is offered.
      assertEquals(BattleScene.LEARN, game.state);
      assertEquals(GameData.heroStudySkillList[0][0], battle.skillIds[0]);
      game.scene.learnSkill();
      assertTrue(BattleScene.knows(hero, GameData.heroStudySkillList[0][0]));
      battle.offerSkills(0);
      // A skill already known is not offered again, so the scene leaves.
      assertEquals(BattleScene.LEAVE, game.state);
   }
}
