/*
 * Runs a turn-based battle as a per-frame state machine driven through game.state. update() builds
 * the fighting units on the first frame, then steps the animations and dispatches on the state.
 * onKey() feeds the ring, skill, aim, victory and learning pages, and paintCanvas() draws the
 * field and the page of the current state. A turn flows next(), then a command or enemyChoice(),
 * then startAction(), act(), resolve() and afterAction(), which either hands the turn on through
 * state 108 or ends the battle. The units array (party first, enemies from partyCount) and the
 * aim, skill and timer fields carry the turn from one step to the next, and leave() clears them.
 */
package logic;

import android.superpay.GameScreen;
import app.matrix.AnimationPlayer;
import app.matrix.EffectAnimation;
import app.matrix.GameData;
import battle.BattleUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.ProgressWidget;

/**
 * The battle screen (screen 103) and the battle helpers the system menu shares: item, skill and
 * portrait icons, skill mana costs, the element chart, and the page (run state 46) that picks the
 * party member an item or skill is used on. It is GameScreen's panel.
 *
 * The map hands a battle over in {@link #enemies} ({id, level} rows): a roaming monster fills them
 * directly, a script fills {@link #rowData} and calls {@link #prepareRound}. Turns go by speed
 * and action points; the player picks a command on the ring and a target; enemies act by their
 * attack rate and skill list. The battle ends in victory (exp, gold, drops, skills to learn), a
 * flight or a defeat (the revive offer), and goes back through the map's short reload path.
 */
public final class BattleScene extends ProgressWidget {
	/** Battle animation of the hero; a unit knocked out while it is idle (-1) or done (2) restarts it. */
	public static AnimationPlayer heroSprite = new AnimationPlayer();

	public byte sceneType;
	public int sceneId;
	public boolean finished;
	public byte[][] dropList;
	/** -1 for a script battle, 1 for a roaming monster's. */
	public byte state;
	public byte selection;
	public BattleUnit[] party;
	public byte savedStage;
	public byte savedStep;
	/** Skills a hero may learn after the battle, chosen by GameScreen's popup index. */
	public byte[] skillIds;
	/** The enemies: {monster id, level} per row. */
	public byte[][] enemies;
	public byte rowCount;
	/** A script battle's rows: monster id, level and a third byte the battle reads. */
	public byte[][] rowData;
	public short[] rates;
	public byte battleType;
	/** Data entry 11's first table: unit positions on the battle field. */
	public short[][][] monPos;
	/** Data entry 11's element chart: bonus per row, at elementIndex(attacker, defender). */
	public byte[][] elementBonus;
	public Image upArrow;
	public BattleUnit fusionPreview;
	/** 1 while the units act by themselves. */
	public byte battle_auto;
	/** The unit acting now. */
	public BattleUnit aMon;
	/** The skill effects on the field. */
	public EffectAnimation[] magic = new EffectAnimation[0];
	/** Gold the battle has won, paid out by getMoney. */
	public int money;
	/** Steps of the battle and capture tutorials: keys are the tutorial's while a step is left. */
	public int studyIndex, studyMaxIndex, catchStudyIndex, catchStudyMaxIndex;
	/** Strip of 13-px map icons; cell 2 marks equipped items. */
	public Image mapIcon;

	GameScreen game;
	private Image itemIcons;
	private Image skillIcons;
	/** State to go back to from page 46, and the party member the cursor is on. */
	private byte returnState;
	private byte target;

	public BattleScene(GameScreen game) {
		this.game = game;
	}

	/** Mana change of the unit's selected skill at its level (zero or negative). */
	public static int manaCost(BattleUnit unit) {
		// Column 6 of the skill table picks the cost row, which is indexed by skill level. Callers
		// test stats[8] >= -manaCost and pay with addMp(manaCost), so the negative value takes
		// mana away.
		return GameData.skillManaCosts[GameData.skillTable[unit.selectedSkill()][6]][unit.selectedSkillLevel()];
	}

	/** One line of the text resource, picked at random. */
	public String getText(String name) {
		String[] lines = UiDraw.loadTextLines(name);
		// A missing or empty resource gives the empty string instead of an index error.
		return lines == null || lines.length == 0 ? "" : lines[UiDraw.randomBelow(lines.length)];
	}

	/** A script's rows become the enemies the battle is fought with. */
	public void prepareRound() {
		// Only the first two bytes of each row are copied. setup() still reads rowData[k][2]
		// itself, so rowData must stay set until the battle is built.
		enemies = new byte[rowCount][2];
		for (int k = 0; k < rowCount; k++) {
			enemies[k][0] = rowData[k][0];
			enemies[k][1] = rowData[k][1];
		}
	}

	/** Elements are 0..4; the chart has one column per attacker and defender pair. */
	public int elementIndex(int attacker, int defender) {
		// Example: attacker 2 against defender 3 reads column 13 of the chart.
		return attacker * 5 + defender;
	}

	public void drawItemIcon(int item, int x, int y) {
		if (itemIcons == null)
			itemIcons = UiDraw.loadImage("/data/ui/itemicon.png");
		drawCell(itemIcons, item, x, y);
	}

	/** Skills 0..57, then talents from 58. */
	public void drawSkillIcon(int skill, int x, int y) {
		if (skillIcons == null)
			skillIcons = UiDraw.loadImage("/data/ui/skillicon.png");
		drawCell(skillIcons, skill, x, y);
	}

	/** The unit's battle sheet, first frame of its first track; mode 1 mirrors it. */
	public void drawPortrait(int spriteId, int x, int y, int mode) {
		UiDraw.loadSheetSlot(spriteId);
		GameScreen.drawSprite(graphics, spriteId, mode, x, y, GameData.animData[spriteId][0][0]);
	}

	/** Icon strips hold square cells as high as the image; a negative id draws nothing. */
	private void drawCell(Image strip, int n, int x, int y) {
		if (strip == null || n < 0)
			return;
		// Cell n starts n*size pixels into the strip, so the strip is drawn shifted left by that
		// much under a size-by-size clip; with 24-px cells, icon 3 draws from x-72.
		int size = strip.getHeight();
		graphics.setClip(x, y, size, size);
		graphics.drawImage(strip, x - n * size, y, 20);
		// The clip goes back to the full 640x360 screen, not to any clip the caller had set.
		graphics.setClip(0, 0, 640, 360);
	}

	/** Skills sit four to a row in two rows; a pet's status page adds its talent row. */
	public void moveSkillCursor(BattleUnit unit) {
		// Adding rows-1 instead of subtracting 1 keeps the modulo non-negative: row 0 going up
		// with 2 rows gives (0+1)%2 = 1.
		int rows = unit.kind == 1 && game.state == 45 ? 3 : 2;
		int key = keyCode;
		if (key == GameScreen.KEY_UP)
			unit.skillY = (byte) ((unit.skillY + rows - 1) % rows);
		else if (key == GameScreen.KEY_DOWN)
			unit.skillY = (byte) ((unit.skillY + 1) % rows);
		else if (key == GameScreen.KEY_LEFT)
			unit.skillX = (byte) ((unit.skillX + 3) % 4);
		else if (key == GameScreen.KEY_RIGHT)
			unit.skillX = (byte) ((unit.skillX + 1) % 4);
	}

	/** The panel's key is the menu's (the menu's pages move the panel's skill cursor). */
	public void syncInput() {
		keyCode = game.petMenu.keyCode;
	}

	public void reset() {
		fusionPreview = null;
		target = 0;
	}

	/** A bar len wide at x,y filled to value/max: type 0 life, 1 mana, 2 experience, 3 loading. */
	public void drawBar(int x, int y, int len, int max, int value, int type) {
		graphics.setColor(0x231103);
		graphics.fillRect(x, y, len, 6);
		graphics.setColor(BAR_COLORS[type]);
		// The fill width uses integer math: len 40, max 120 and value 45 give 15 px. max must not
		// be 0, which is why the party's mana bar passes Math.max(1, ...).
		graphics.fillRect(x, y, len * value / max, 6);
	}

	private static final int[] BAR_COLORS = {0xec0030, 0x3060ff, 0x30c040, 0xffea64};

	public void createMapIcon() {
		mapIcon = UiDraw.loadImage("/data/ui/mapicon.png");
	}

	/** Drops the finished battle's units and effects. */
	public void setBattleNull() {
		enemies = null;
		party = null;
		aMon = null;
		magic = new EffectAnimation[0];
	}

	/** Pays out the gold the battle has won. */
	public void getMoney() {
		// money is zeroed after paying, so a second call adds nothing.
		game.addGold(money);
		money = 0;
	}

	/** Opens page 46 on the party, to pick who the selected item or skill is used on. */
	public void useSelected() {
		// The state is saved before switching so that handleInput can go back to whichever page
		// opened 46; 36 marks the bag.
		returnState = game.state;
		target = 0;
		game.state = 46;
	}

	/** Page 46: the party with life and mana, the cursor on the chosen member. */
	public void paint() {
		BattleUnit[] units = game.scene.activeParty;
		game.drawPanel(170, 60, 300, 240);
		for (int k = 0; k < units.length; k++) {
			if (units[k] == null)
				continue;
			// Rows are 52 px apart from y 80, and the cursor at 92+target*52 lines up with each of
			// them.
			int y = 80 + k * 52;
			graphics.setColor(k == target ? 0xec0030 : 0x231103);
			graphics.drawString(units[k].name, 200, y, 20);
			graphics.drawString(units[k].stats[10] + "/" + units[k].stats[11], 440, y, 24);
			graphics.drawString(units[k].stats[8] + "/" + units[k].stats[9], 440, y + 20, 24);
		}
		game.drawCursor(graphics, 190, 92 + target * 52);
		game.drawPopup(graphics);
	}

	/**
	 * Up and down move over the party; the right soft key goes back. Confirm uses the bag's item (from
	 * state 36: it restores itemList[id] percent of life) or the menu unit's skill (heals as in battle,
	 * costs its mana) on the chosen member, and goes back.
	 */
	public void handleInput() {
		BattleUnit[] units = game.scene.activeParty;
		if (game.isFirePressed()) {
			BattleUnit caster = game.petMenu.selectedCreature;
			if (returnState != 36) {
				// Healing follows resolve(): the negated damage entry plus a quarter of magic
				// attack. The caster's mana cost is paid after the heal.
				units[target].addHpDelta(-GameData.damage[caster.selectedSkill()][caster.selectedSkillLevel()] + caster.magicAttack() / 4);
				caster.addMp(manaCost(caster));
			} else if (game.petMenu.consumeItem(game.petMenu.currentItem()[0]) == 0)
				units[target].addHpDelta(units[target].stats[11] * GameData.itemList[game.petMenu.currentItem()[0]] / 100);
			game.state = returnState;
		} else if (keyCode == GameScreen.KEY_SOFT2) {
			game.state = returnState;
		} else if (keyCode == GameScreen.KEY_UP || keyCode == GameScreen.KEY_DOWN) {
			// Stepping up adds length-1 so the modulo stays non-negative, and the do-while skips
			// empty slots so the cursor only rests on a member.
			int step = keyCode == GameScreen.KEY_UP ? units.length - 1 : 1;
			do
				target = (byte) ((target + step) % units.length);
			while (units[target] == null);
		}
	}

	/** Commands of the ring, in the order of the battle touch spots -100..-105. */
	static final String[] COMMANDS = {"攻击", "技能", "捕捉", "逃跑", "自动", "灭"};
	/** Ring spots around (320, 199), as GameScreen's battle touch set 6 places them. */
	static final short[][] RING = {{244, 159}, {244, 239}, {320, 126}, {396, 159}, {396, 239}, {320, 272}};
	/** Battle states (game.state): command, skill, aim, acting, hit, defeat, after the 灭 offer, learning, leaving. */
	static final byte COMMAND = 100, SKILL = 101, TARGET = 102, ACT = 104, HIT = 105, LOST = 112, MIE = 41,
			LEARN = 113, LEAVE = 114;

	/** The fighting units: the party first, then the enemies from index partyCount. */
	BattleUnit[] units;
	int partyCount;
	/** The unit the cursor or the action aims at, the skill used (-1 attack, -2 capture), frames of the action. */
	int aim, skill = -1, timer;
	/** The last change of each unit's life, shown over it while the hit lasts. */
	int[] shown;
	/** Exp each party member wins, the victory's lines, the levels before it, the battle's outcome. */
	int exp;
	/**
	 * Lines of the victory page; paintCanvas shows at most the first four.
	 */
	java.util.ArrayList<String> report = new java.util.ArrayList<String>();
	int[] levels;
	boolean won;
	/** 灭 purchases counted before the offer opened. */
	byte mieBought;

	@Override
	public void init() {
	}

	/** Nothing to load in steps: the battle sets itself up on its first frame (an event battle opens without loading). */
	@Override
	public int computeState(int progress) {
		return -2;
	}

	/** The party as the map hands it over, the enemies from {@link #enemies}; then the first turn. */
	void setup() {
		// A party handed in through party is used when set; otherwise the map's active party
		// fights.
		BattleUnit[] members = party != null ? party : game.scene.activeParty;
		BattleUnit[] side = new BattleUnit[members.length];
		partyCount = 0;
		// Members not in battle (inBattle not 1) or taken off (state -1) are left out, and the
		// rest are packed to the front. Positions come from monPos[1] by the member's original
		// slot, not its packed index.
		for (int k = 0; k < members.length; k++)
			if (members[k] != null && members[k].inBattle == 1 && members[k].state != -1) {
				side[partyCount] = members[k];
				members[k].rebuildSlots(true);
				place(members[k], monPos[1][k]);
				partyCount++;
			}
		// Enemies follow the party, which is why isEnemy(k) is just k >= partyCount.
		// enemies.length must not exceed the rows of monPos[0].
		units = new BattleUnit[partyCount + enemies.length];
		System.arraycopy(side, 0, units, 0, partyCount);
		for (int k = 0; k < enemies.length; k++) {
			BattleUnit enemy = new BattleUnit();
			// A script battle builds each enemy from its full row, including the third byte; a
			// roaming monster's enemy is built from its id and level only.
			if (rowData != null)
				enemy.loadUnit(enemies[k][0], enemies[k][1], rowData[k][2], 0, -1);
			else
				enemy.setup(enemies[k][0], enemies[k][1]);
			place(enemy, monPos[0][k]);
			units[partyCount + k] = enemy;
		}
		shown = new int[units.length];
		for (int k : new int[] {81, 82, 84, 127})
			UiDraw.loadUiAnimation(k);
		// phase -1 keeps heroSprite idle until something sets phase 0, and then update() starts it
		// at the aimed unit.
		heroSprite.set = 84;
		heroSprite.phase = -1;
		battle_auto = 0;
		won = false;
		report.clear();
		game.playMusic(4);
		// newRound hands every fighting unit its action points before next() picks the first
		// actor.
		newRound();
		next();
	}

	private static void place(BattleUnit unit, short[] pos) {
		UiDraw.loadSheetSlot(unit.set);
		unit.resetTurnState();
		unit.beginAction(pos[0], pos[1]);
	}

	boolean fighting(BattleUnit unit) {
		return unit.isAlive() && unit.stats[10] > 0;
	}

	boolean isEnemy(int k) {
		return k >= partyCount;
	}

	/** True while a unit of that side can still fight. */
	boolean sideStands(boolean enemy) {
		for (int k = 0; k < units.length; k++)
			if (isEnemy(k) == enemy && fighting(units[k]))
				return true;
		return false;
	}

	static int speedOf(BattleUnit unit) {
		return unit.stats[3] + unit.bonuses[4];
	}

	/** The fastest unit with an action left; on a tie the one placed first (the party). */
	BattleUnit nextActor() {
		BattleUnit best = null;
		// Strict > keeps the earlier index on equal speed. Speed is stats[3] plus bonus 4, so an
		// effect that raises that bonus can move a unit ahead.
		for (int k = 0; k < units.length; k++)
			if (fighting(units[k]) && units[k].actionPoints > 0 && (best == null || speedOf(units[k]) > speedOf(best)))
				best = units[k];
		return best;
	}

	/** A round: effects count down a round and end, then each unit gets its turns (two with the talent). */
	void newRound() {
		for (int k = 0; k < units.length; k++) {
			expireEffects(units[k], false);
			// A fallen unit gets 0 points, so it can't act again this round even if it gets up.
			units[k].actionPoints = (byte) (fighting(units[k]) ? units[k].extraTurns : 0);
		}
	}

	/** Every active effect loses a round; at none left (or all at once) it ends and its bonus is undone. */
	static void expireEffects(BattleUnit unit, boolean all) {
		// Index 0 of an effect row marks it active and index 3 counts its rounds. With all set,
		// the short-circuit skips the decrement.
		for (short[][] list : new short[][][] {unit.frontEffects, unit.backEffects})
			for (int k = 0; k < list.length; k++)
				if (list[k][0] > 0 && (all || --list[k][3] <= 0))
					unit.removeEffect(list[k]);
	}

	/** Where the unit stands in units, -1 if it is not there. */
	int indexOf(BattleUnit unit) {
		for (int k = 0; k < units.length; k++)
			if (units[k] == unit)
				return k;
		return -1;
	}

	/** Hands the turn on: an enemy or the auto battle acts at once, a party member waits for a command. */
	void next() {
		aMon = nextActor();
		// No actor means the round is spent, so points are handed out again and the search runs
		// once more.
		if (aMon == null) {
			newRound();
			aMon = nextActor();
		}
		// The point is spent when the turn is given, so the pages after COMMAND never change
		// actionPoints.
		aMon.actionPoints--;
		int me = indexOf(aMon);
		if (isEnemy(me)) {
			enemyChoice();
			startAction();
		} else if (battle_auto == 1) {
			skill = -1;
			aim = firstTarget(false);
			startAction();
		} else {
			selection = 0;
			game.state = COMMAND;
		}
	}

	/** An enemy uses a skill of its list unless its attack rate says attack, or its mana is short. */
	void enemyChoice() {
		skill = -1;
		byte[] list = GameData.skillAIList[aMon.set];
		// The attack rate is a percent chance of a plain attack. A rolled skill the unit can't pay
		// for also falls back to attack, with skill left at -1, though skillX keeps the rolled
		// skill.
		if (list.length > 0 && !UiDraw.rollPercent(GameData.attackRate[aMon.set])) {
			aMon.skillX = list[UiDraw.randomBelow(list.length)];
			if (aMon.stats[8] >= -manaCost(aMon))
				skill = aMon.skillX;
		}
		// Targets are picked by side: isEnemy(k) must equal ally. So an enemy attacks the party,
		// and an enemy's ally skill picks from its own side.
		boolean ally = aimsAtAllies();
		int[] choices = new int[units.length];
		int n = 0;
		for (int k = 0; k < units.length; k++)
			if (fighting(units[k]) && isEnemy(k) == ally)
				choices[n++] = k;
		aim = choices[UiDraw.randomBelow(n)];
	}

	/** Skills of aim kind 2 and 3 aim at the user's own side. */
	boolean aimsAtAllies() {
		return skill >= 0 && GameData.skillTable[skill][1] >= 2;
	}

	int firstTarget(boolean ally) {
		for (int k = 0; k < units.length; k++)
			if (fighting(units[k]) && isEnemy(k) != ally)
				return k;
		return 0;
	}

	/** Moves the aim cursor to the next unit it may aim at. */
	void moveTarget(int step) {
		boolean ally = aimsAtAllies();
		// Adds units.length before the modulo so that -1 from 0 wraps to the last unit. The loop
		// needs at least one unit it may aim at, or it won't stop.
		do
			aim = (aim + step + units.length) % units.length;
		while (!fighting(units[aim]) || isEnemy(aim) == ally);
	}

	/** The action begins: mana is paid and the skill earns points toward its next level. */
	void startAction() {
		if (skill >= 0) {
			aMon.addMp(manaCost(aMon));
			// Skill slots are laid out four to a row, so column 2 of row 1 is slot 6. slots[2]
			// holds that slot's progress and rises by 10 while it is under 100, only for party
			// members with no leader.
			int slot = aMon.skillX + aMon.skillY * 4;
			if (!isEnemy(indexOf(aMon)) && aMon.slots[2][slot] < 100 && aMon.leader == null)
				aMon.slots[2][slot] += 10;
		}
		timer = 0;
		game.state = ACT;
	}

	/** Attack and skill damage: power against half the defence, times the element chart, at least 1. */
	public int damage(BattleUnit attacker, BattleUnit defender, int skill, int level) {
		int power;
		// A skill whose column 0 is 1 is magic, resisted by stats[7] plus bonus 3; anything else
		// uses attack against stats[5] plus bonus 1. Defence counts half: attack 50 against
		// defence 30 gives power 35.
		if (skill >= 0 && GameData.skillTable[skill][0] == 1)
			power = attacker.magicAttack() - (defender.stats[7] + defender.bonuses[3]) / 2;
		else
			power = attacker.getAttack() - (defender.stats[5] + defender.bonuses[1]) / 2;
		if (skill >= 0)
			power -= GameData.damage[skill][level];
		if (attacker.stats[16] < 5 && defender.stats[16] < 5)
			power = power * elementBonus[0][elementIndex(attacker.stats[16], defender.stats[16])] / 100;
		return Math.max(1, power);
	}

	/** The targets the action hits: the one chosen, or its whole side for a skill of aim kind 1 or 3. */
	boolean hits(int k) {
		// Even aim kinds (0, 2) hit only aim. Odd ones (1, 3) hit every fighting unit on aim's
		// side, so aiming at a party member covers the whole party.
		if (skill < 0 || GameData.skillTable[skill][1] % 2 == 0)
			return k == aim;
		return fighting(units[k]) && isEnemy(k) == isEnemy(aim);
	}

	/** The action takes effect: capture, healing, damage with its critical hits, and the skill's effect. */
	void resolve() {
		// The level is the acting unit's selected skill level, read once for all targets.
		int level = aMon.selectedSkillLevel();
		for (int k = 0; k < units.length; k++) {
			BattleUnit unit = units[k];
			if (!hits(k))
				continue;
			if (skill == -2) {
				capture(unit);
				continue;
			}
			int change;
			// Kind 2 adds the negated damage entry plus a quarter of magic attack. Kind 3 changes
			// no life and only applies its effect below.
			if (skill >= 0 && GameData.skillTable[skill][0] == 2)
				change = -GameData.damage[skill][level] + aMon.magicAttack() / 4;
			else if (skill >= 0 && GameData.skillTable[skill][0] == 3)
				change = 0;
			else {
				change = -damage(aMon, unit, skill, level);
				// The critical chance is stats[12] plus bonus 5, in percent. A critical multiplies
				// by 3/2, so -20 becomes -30.
				if (UiDraw.rollPercent(aMon.stats[12] + aMon.bonuses[5]))
					change = change * 3 / 2;
			}
			if (change != 0) {
				unit.addHpDelta(change);
				shown[k] = change;
				// A loss loads track 2 and a gain track 0; shown[k] keeps the number for the hit
				// page.
				unit.loadTrack(change < 0 ? 2 : 0);
			}
			// Column 2 names the effect and column 3 its rounds. The amount is read from the
			// damage row at level+3, so a row needs at least level+4 entries.
			if (skill >= 0 && GameData.skillTable[skill][2] > 0)
				addEffect(unit, GameData.skillTable[skill][2], GameData.skillTable[skill][3], GameData.damage[skill][level + 3]);
			if (!fighting(unit))
				aMon.kills++;
		}
	}

	/** Effects 14..20 raise (or lower) a bonus for their rounds; a weaker one of the same id is dropped. */
	public static void addEffect(BattleUnit unit, int id, int rounds, int amount) {
		short[] old = unit.findEffect(id);
		// Index 5 of an effect row holds its amount. A new effect that is smaller in size than the
		// old one is dropped; an equal or larger one is added.
		if (old != null && Math.abs(amount) < Math.abs(old[5]))
			return;
		unit.addEffect(id, rounds, amount, amount < 0 ? 0 : 1);
		// Maps effect ids 14..20 to bonus slots: 14 goes to 6, 17 to 0 and 20 to 3.
		int[] bonus = {6, 4, 5, 0, 2, 1, 3};
		if (id >= 14 && id <= 20)
			unit.bonuses[bonus[id - 14]] += amount;
	}

	/** A weakened monster of the atlas may join the jar; the lower its life the likelier. */
	void capture(BattleUnit unit) {
		// Sets 45 and above can't be caught. Otherwise the chance is the missing life percent plus
		// 10: at 30 of 100 life it is 80%.
		if (unit.set >= 45 || !UiDraw.rollPercent(100 - unit.stats[10] * 100 / unit.stats[11] + 10)) {
			game.showMessage("捕捉失败", 0);
		} else if (game.scene.gainMonster(unit.set, unit.stats[17], unit.stats[13], unit.stats[14]) == 1) {
			unit.state = -1;
		}
	}

	/** Flight succeeds by the map's flee chance; a script battle of a battle type can't be fled. */
	void flee() {
		// Any battle type other than 0 refuses flight without using the turn; a failed try ends
		// the turn through afterAction().
		if (battleType != 0) {
			game.showMessage("无法逃跑", 0);
		} else if (UiDraw.rollPercent(game.scene.fleeChance)) {
			game.showMessage("逃跑成功", 0);
			game.state = LEAVE;
		} else {
			game.showMessage("逃跑失败", 0);
			afterAction();
		}
	}

	/** After an action the knocked-out fall; a side with none standing ends the battle. */
	void afterAction() {
		for (int k = 0; k < units.length; k++) {
			units[k].restorePosition();
			// A unit still alive at 0 life or less falls here into state 12, which paintCanvas
			// marks with sheet 84 and lose() counts as fallen.
			if (units[k].isAlive() && units[k].stats[10] <= 0) {
				units[k].state = 12;
				units[k].loadTrack(7);
			} else if (fighting(units[k]))
				units[k].loadTrack(0);
		}
		// Enemies are checked first, so if both sides fall together the battle counts as won.
		if (!sideStands(true)) {
			aMon.state = 7;
			reward();
		} else if (!sideStands(false)) {
			game.state = LOST;
			return;
		}
		// The turn moves on through state 108, whose update() case calls next(). If the state then
		// reads 110 (the victory page), the actor's state goes back to 0.
		game.run_stateTo(108);
		if (game.state == 110)
			aMon.state = 0;
	}

	/** Victory: exp and gold by the enemies' levels, drops from their item lists. */
	void reward() {
		won = true;
		exp = 0;
		money = 0;
		for (int k = partyCount; k < units.length; k++) {
			int level = units[k].stats[17];
			// Exp for each enemy comes from lvExp at its level, capped at the table's last entry.
			// Gold is 10 per level plus 10, so a level 4 enemy gives 50.
			exp += GameData.lvExp[Math.min(level, GameData.lvExp.length - 1)];
			money += level * 10 + 10;
			byte[] items = GameData.monItem[units[k].set];
			// Captured enemies (state -1) drop nothing. The others drop one random item of their
			// list 30% of the time, reported only when addItem returns 1.
			if (units[k].state != -1 && items.length > 0 && UiDraw.rollPercent(30)) {
				byte item = items[UiDraw.randomBelow(items.length)];
				if (game.petMenu.addItem(item, 1) == 1) {
					report.add("获得" + PetMenu.itemName(item));
				}
			}
		}
		levels = new int[partyCount];
		for (int k = 0; k < partyCount; k++) {
			// The levels before the gain are saved so that the victory page can mark who rose.
			levels[k] = units[k].stats[17];
			// Only members still standing get exp, but every member's skill progress is reported,
			// as id and level pairs, with the level shown one higher.
			if (fighting(units[k]))
				units[k].addPendingExp(exp);
			byte[] ups = units[k].encodeProgress();
			for (int j = 0; j < ups.length; j += 2)
				report.add(units[k].name + "的" + GameScreen.skillName(ups[j]) + "升到" + (ups[j + 1] + 1) + "级");
		}
	}

	/** The exp bars fill at once; then each hero with a skill of its level to learn is offered it. */
	void endVictory() {
		// At most 200 level-up tries per member, stopping once stats[22] equals pendingExp.
		for (int k = 0; k < partyCount; k++)
			for (int n = 0; n < 200 && units[k].stats[22] != units[k].pendingExp; n++)
				units[k].tryLevelUp();
		offerSkills(0);
	}

	/** From party member k on, the first hero who may learn skills gets GameScreen's popup of them. */
	void offerSkills(int from) {
		for (int k = from; k < partyCount; k++) {
			BattleUnit hero = units[k];
			// Skipped unless the unit is special and has a free slot. set - 67 must be a valid row
			// of both learning tables for every unit that passes.
			if (!hero.isSpecial() || hero.freeSkillSlots() == 0)
				continue;
			byte[] list = GameData.heroStudySkillList[hero.set - 67];
			byte[] need = GameData.studySkillNeedLevel[hero.set - 67];
			byte[] ids = new byte[list.length];
			int n = 0;
			for (int j = 0; j < list.length; j++)
				if (hero.stats[17] >= need[j] && !knows(hero, list[j]))
					ids[n++] = list[j];
			if (n == 0)
				continue;
			skillIds = new byte[n];
			GameScreen.popupOptions = new String[n];
			for (int j = 0; j < n; j++) {
				skillIds[j] = ids[j];
				GameScreen.popupOptions[j] = GameScreen.skillName(ids[j]);
			}
			// UiDraw.cursorY gets the hero's slot in the map's active party, while aim keeps its
			// battle index so that offerSkills(aim + 1) continues after it.
			for (int j = 0; j < game.scene.activeParty.length; j++)
				if (game.scene.activeParty[j] == hero)
					UiDraw.cursorY = (byte) j;
			aim = k;
			game.menuIndex = 0;
			game.state = LEARN;
			return;
		}
		// With no hero left to ask, the victory ends in LEAVE.
		game.state = LEAVE;
	}

	static boolean knows(BattleUnit unit, int skill) {
		for (int j = 0; j < unit.slots[0].length; j++)
			if (unit.slots[0][j] == skill)
				return true;
		return false;
	}

	/** Defeat with the offer declined or unpaid: the fallen get up at half life and the battle is lost. */
	void lose() {
		for (int k = 0; k < partyCount; k++)
			if (units[k].stats[10] <= 0 || units[k].state == 12 || units[k].state == 11) {
				// States 12 and 11 count as fallen too. Half life is integer division, so a 75
				// maximum gives 37.
				units[k].state = 0;
				units[k].stats[10] = units[k].stats[11] / 2;
			}
		game.showMessage("战斗失败", 0);
		game.state = LEAVE;
	}

	/** 灭 bought: every enemy standing drops to 1 life, under the 灭 effect. */
	void mie() {
		UiDraw.ensureSheetMagic(138);
		// One effect per enemy slot, standing or not; the array replaces any earlier effects.
		magic = new EffectAnimation[units.length - partyCount];
		for (int k = partyCount; k < units.length; k++) {
			if (fighting(units[k]))
				units[k].stats[10] = 1;
			magic[k - partyCount] = new EffectAnimation();
			magic[k - partyCount].init(138, 0, 0, units[k].offsetX, units[k].offsetY);
			magic[k - partyCount].started = 1;
		}
	}

	/**
	 * Back to the map by its short reload path (return state -15), the track of the map again. A won
	 * battle takes the beaten roaming monster off the map; after a flight or a defeat it waits a while.
	 */
	void leave() {
		for (int k = 0; k < partyCount; k++) {
			// Effects end at once and their bonuses are undone before the slots are rebuilt.
			expireEffects(units[k], true);
			units[k].rebuildSlots(false);
			// Kind 1 units lose one lifespan per battle.
			if (units[k].kind == 1)
				units[k].addLifespan(-1);
			units[k].resetTurnState();
			if (units[k].stats[10] <= 0)
				units[k].state = 12;
		}
		if (won && state == 1)
			game.scene.removeActiveEnemy();
		else
			game.scene.spawnCooldown = 50;
		// Only the roaming monster's battle sets 1; a script's battle that follows is -1.
		state = -1;
		finished = true;
		// With units cleared, the next update() calls setup() again if enemies is still set;
		// setBattleNull() is what clears enemies.
		units = null;
		rowData = null;
		game.run_stateTo(-15);
		game.setReturnState(-15);
		game.state = -11;
		game.switchScreen(GameScreen.M_MAP, true, true);
	}

	boolean confirm(int key) {
		return key == GameScreen.KEY_SOFT1 || key == GameScreen.KEY_SOFT3 || key == 53 || key == -107;
	}

	@Override
	protected void onKey(int key) {
		// -128 is the value keyCode is reset to, meaning no key. Keys are ignored until setup()
		// has built units.
		if (key == -128 || units == null)
			return;
		keyCode = -128;
		// During auto battle the right soft key only switches it off, and next() then waits for a
		// command at the next party turn.
		if (key == GameScreen.KEY_SOFT2 && battle_auto == 1) {
			battle_auto = 0;
			return;
		}
		switch (game.state) {
		case COMMAND:
			// Touch spots -100..-105 set selection directly (-102 gives 2) and are rewritten to
			// key -6 for the checks below.
			if (key <= -100 && key >= -105) {
				selection = (byte) (-100 - key);
				key = -6;
			}
			// Ring moves wrap over six commands, and +5 steps back one without going negative.
			if (key == GameScreen.KEY_UP || key == GameScreen.KEY_LEFT)
				selection = (byte) ((selection + 5) % 6);
			else if (key == GameScreen.KEY_DOWN || key == GameScreen.KEY_RIGHT)
				selection = (byte) ((selection + 1) % 6);
			else if (confirm(key))
				command();
			break;
		case SKILL:
			// moveSkillCursor reads keyCode, so the key is placed there for the call and cleared
			// after it.
			keyCode = key;
			moveSkillCursor(aMon);
			keyCode = -128;
			if (key == GameScreen.KEY_SOFT2)
				game.state = COMMAND;
			else if (confirm(key) && aMon.selectedSkill() >= 0) {
				// Mana is checked before aiming, and a skill with too little mana leaves the page
				// open.
				if (aMon.stats[8] < -manaCost(aMon)) {
					game.showMessage("魔法值不够", 0);
				} else {
					skill = aMon.selectedSkill();
					aim = firstTarget(aimsAtAllies());
					game.state = TARGET;
				}
			}
			break;
		case TARGET:
			// Back returns to the skill page for a skill, otherwise to the ring.
			if (key == GameScreen.KEY_UP || key == GameScreen.KEY_LEFT)
				moveTarget(-1);
			else if (key == GameScreen.KEY_DOWN || key == GameScreen.KEY_RIGHT)
				moveTarget(1);
			else if (key == GameScreen.KEY_SOFT2)
				game.state = skill >= 0 ? SKILL : COMMAND;
			else if (confirm(key))
				startAction();
			break;
		case 110:
			if (confirm(key))
				endVictory();
			break;
		case LEARN:
			// Confirm learns the popup's choice and Back sets menuIndex to -1; either way the next
			// hero after aim is offered.
			if (key == GameScreen.KEY_UP || key == GameScreen.KEY_DOWN) {
				game.handlePromptKey();
			} else if (confirm(key)) {
				game.scene.learnSkill();
				offerSkills(aim + 1);
			} else if (key == GameScreen.KEY_SOFT2) {
				game.menuIndex = -1;
				offerSkills(aim + 1);
			}
			break;
		}
	}

	/** The ring's commands: attack, skill, capture, flee, auto battle, and the 灭 offer (mall page 4). */
	void command() {
		switch (selection) {
		case 0:
		case 2:
			// Capture, like flight, is refused in a battle that has a battle type.
			if (selection == 2 && battleType != 0) {
				game.showMessage("无法捕捉", 0);
				return;
			}
			skill = selection == 0 ? -1 : -2;
			aim = firstTarget(false);
			game.state = TARGET;
			break;
		case 1:
			if (aMon.skillCount() == 0) {
				game.showMessage("没有技能", 0);
				return;
			}
			aMon.select();
			game.state = SKILL;
			break;
		case 3:
			flee();
			break;
		case 4:
			battle_auto = 1;
			skill = -1;
			aim = firstTarget(false);
			startAction();
			break;
		case 5:
			// The 灭 purchase count is recorded before the recharge offer opens; update() runs
			// mie() only if the count has changed when the dialog closes.
			mieBought = game.payment.sentCounts[6];
			game.state = MIE;
			game.payment.offerRecharge(4);
			break;
		}
	}

	@Override
	protected boolean update() {
		// Nothing happens until the map hands over enemies, and the first frame with them builds
		// the battle.
		if (units == null) {
			if (enemies == null)
				return true;
			setup();
		}
		// Units taken off the field (state -1) are neither stepped nor drawn.
		for (int k = 0; k < units.length; k++)
			if (units[k].state != -1)
				units[k].step();
		for (int k = 0; k < magic.length; k++)
			if (magic[k].started == 1 && magic[k].phase != 2)
				magic[k].step();
		// heroSprite goes from phase 0 (start at the aimed unit) to 1 (stepping until track 0
		// ends) to 2 (done).
		if (heroSprite.phase == 0) {
			heroSprite.init(84, 0, 0, units[aim].offsetX, units[aim].offsetY);
			heroSprite.phase = 1;
		} else if (heroSprite.phase == 1) {
			heroSprite.step();
			if (heroSprite.isFinished(0))
				heroSprite.phase = 2;
		}
		switch (game.state) {
		case ACT:
			act();
			break;
		case 111:
			boolean playing = false;
			// Damage waits until every skill effect reaches phase 2; act() marks the effects of
			// units not hit as 2 at once.
			for (int k = 0; k < magic.length; k++)
				playing |= magic[k].phase != 2;
			if (!playing) {
				resolve();
				timer = 0;
				game.state = HIT;
			}
			break;
		case HIT:
			// The hit numbers show for 8 frames, then they are cleared and afterAction decides the
			// battle.
			if (++timer >= 8) {
				java.util.Arrays.fill(shown, 0);
				afterAction();
			}
			break;
		case 108:
			next();
			break;
		case 110:
			// While the victory page (110) is up, one level-up try runs per frame, and confirm
			// finishes them in endVictory().
			for (int k = 0; k < partyCount; k++)
				units[k].tryLevelUp();
			break;
		case LOST:
			// Defeat opens recharge offer 5 and waits in state 40. When the dialog closes (say_c
			// 0), a party with someone standing fights on; otherwise lose() runs.
			game.state = 40;
			game.payment.offerRecharge(5);
			break;
		case 40:
			if (game.say_c == 0) {
				if (sideStands(false))
					next();
				else
					lose();
			}
			break;
		case MIE:
			if (game.say_c == 0) {
				if (game.payment.sentCounts[6] != mieBought)
					mie();
				game.state = COMMAND;
			}
			break;
		case LEAVE:
			if (game.say_c == 0)
				leave();
			break;
		}
		return true;
	}

	/**
	 * The action plays: a plain attack or capture runs up to the aim and back, a skill shows its
	 * effect on each unit it hits (sheet 106 + its column 4, the heal sheet 127 for healing).
	 */
	void act() {
		timer++;
		// Melee means a plain attack, a capture or a skill of kind 0.
		boolean melee = skill < 0 || GameData.skillTable[skill][0] == 0;
		if (timer == 1) {
			// Track 1 for melee and 3 for a cast, loaded once on the first frame.
			aMon.loadTrack(melee ? 1 : 3);
		}
		// Frames 1 and 2 call applyBond toward the aim. On frame 4, melee resolves at once, while
		// a skill builds its effects and waits in state 111.
		if (melee && timer <= 2) {
			aMon.applyBond(units[aim], timer);
		} else if (timer == 4) {
			if (melee) {
				resolve();
				game.state = HIT;
				timer = 0;
				return;
			}
			// Kind 2 skills use sheet 127. Others use 106 plus column 4, so a column 4 of 3 gives
			// sheet 109.
			int sheet = GameData.skillTable[skill][0] == 2 ? 127 : 106 + GameData.skillTable[skill][4];
			// The heal sheet 127 is loaded with the battle's UI sheets.
			if (sheet != 127)
				UiDraw.ensureSheetMagic(sheet);
			// One effect per unit keeps magic's index equal to the unit index, and the effects of
			// units not hit start finished.
			magic = new EffectAnimation[units.length];
			for (int k = 0; k < units.length; k++) {
				magic[k] = new EffectAnimation();
				if (hits(k))
					magic[k].init(sheet, 0, 0, units[k].offsetX, units[k].offsetY - 20);
				else
					magic[k].phase = 2;
			}
			game.run_stateTo(111);
		}
	}

	/** The field: units with their life bars, effects, the numbers of the last hit, then the page of the state. */
	@Override
	protected void paintCanvas(Graphics g) {
		// drawBar and drawCell use this graphics field, so it is set first on every frame.
		graphics = g;
		GameScreen.clearScreen(g, 0x3b5d2a);
		if (units == null)
			return;
		for (int k = 0; k < units.length; k++) {
			BattleUnit unit = units[k];
			if (unit.state == -1)
				continue;
			drawFrame(g, unit, unit.direction);
			if (unit.state == 12)
				GameScreen.drawSprite(g, 84, 0, unit.offsetX, unit.offsetY, 0);
			drawBar(unit.offsetX - 20, unit.offsetY - 52, 40, unit.stats[11], unit.stats[10], 0);
			if (shown[k] != 0) {
				g.setColor(shown[k] < 0 ? 0xec0030 : 0x30c040);
				UiDraw.drawNumber(shown[k], unit.offsetX, unit.offsetY - 70, 1, 1);
			}
		}
		for (int k = 0; k < magic.length; k++)
			if (magic[k].started == 1 && magic[k].phase != 2)
				drawFrame(g, magic[k], 0);
		if (heroSprite.phase == 1)
			drawFrame(g, heroSprite, 0);
		for (int k = 0; k < partyCount; k++) {
			// Party rows are 14 px apart and centred on y 300, so with 3 members the first row is
			// at 279.
			int y = 300 + k * 14 - partyCount * 7;
			g.setColor(0xffffc5);
			g.drawString(units[k].name + " Lv" + units[k].stats[17], 440, y, 20);
			drawBar(530, y + 2, 50, units[k].stats[11], units[k].stats[10], 0);
			drawBar(586, y + 2, 40, Math.max(1, units[k].stats[9]), units[k].stats[8], 1);
		}
		switch (game.state) {
		case COMMAND:
			for (int k = 0; k < COMMANDS.length; k++) {
				// Frame k of sheet 81 goes with COMMANDS[k].
				GameScreen.drawSprite(g, 81, 0, RING[k][0] - 4, RING[k][1] + 18, k);
				g.setColor(k == selection ? 0xec0030 : 0xffffc5);
				g.drawString(COMMANDS[k], RING[k][0] + 16, RING[k][1] + 10, 17);
			}
			g.setColor(0xffffc5);
			g.drawString(aMon.name, 320, 191, 17);
			game.drawCursor(g, RING[selection][0] + 16, RING[selection][1] + 34);
			break;
		case SKILL:
			game.drawPanel(200, 90, 240, 120);
			// The eight slots of slots[0] fill two rows of four, 48 px across and 40 px down.
			for (int j = 0; j < 8; j++)
				drawSkillIcon(aMon.slots[0][j], 230 + j % 4 * 48, 110 + j / 4 * 40);
			byte id = aMon.selectedSkill();
			g.setColor(0x231103);
			if (id >= 0)
				g.drawString(GameScreen.skillName(id) + " " + -manaCost(aMon), 320, 186, 17);
			game.drawCursor(g, 246 + aMon.skillX * 48, 130 + aMon.skillY * 40);
			break;
		case TARGET:
			for (int k = 0; k < units.length; k++)
				if (hits(k))
					GameScreen.drawSprite(g, 82, 0, units[k].offsetX, units[k].offsetY - 60, 0);
			break;
		case 110:
			game.drawPanel(170, 50, 300, 220);
			g.setColor(0x231103);
			g.drawString("战斗胜利  经验+" + exp, 320, 62, 17);
			for (int k = 0; k < partyCount; k++) {
				BattleUnit unit = units[k];
				int y = 88 + k * 26;
				// A level above the saved one marks the member as levelled.
				g.drawString(unit.name + " Lv" + unit.stats[17] + (unit.stats[17] > levels[k] ? " 升级!" : ""), 190, y, 20);
				// The exp bar's value is capped at expNeeded so the bar never overfills.
				drawBar(350, y + 6, 100, unit.expNeeded(), Math.min(unit.stats[22], unit.expNeeded()), 2);
			}
			for (int j = 0; j < report.size() && j < 4; j++)
				g.drawString(report.get(j), 190, 192 + j * 18, 20);
			break;
		case LEARN:
			g.setColor(0xffffc5);
			g.drawString(units[aim].name + "可以学习", 320, 80, 17);
			game.drawOptions(120, 28);
			break;
		}
		game.drawCommandBar(g);
		game.drawPopup(g);
	}

	/** The frame an animation shows now, mirrored for trans 1. */
	private static void drawFrame(Graphics g, AnimationPlayer anim, int trans) {
		// Frame -1 or a sheet that isn't loaded draws nothing. Each track holds two entries per
		// frame, and the first of each pair is the sprite frame drawn.
		if (anim.frame >= 0 && GameData.animData[anim.set] != null)
			GameScreen.drawSprite(g, anim.set, trans, anim.offsetX, anim.offsetY,
					GameData.animData[anim.set][anim.track][anim.frame * 2]);
	}

	@Override
	public void onFinished() {
	}
}
