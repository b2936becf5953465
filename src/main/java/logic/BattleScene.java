package logic;

import android.superpay.GameScreen;
import app.matrix.AnimationPlayer;
import app.matrix.EffectAnimation;
import app.matrix.GameData;
import battle.BattleUnit;

import javax.microedition.lcdui.h;
import javax.microedition.lcdui.i;

import ui.ProgressWidget;

/**
 * The battle screen (screen 103) and the battle helpers the system menu shares: item, skill and
 * portrait icons, skill mana costs, the element chart, and the page (run state 46) that picks the
 * party member an item or skill is used on. GameScreen's battle, battleScreen and panel are this
 * one object.
 *
 * The map hands a battle over in {@link #enemies} ({id, level} rows): a roaming monster fills them
 * directly, a script fills {@link #rowData} and calls {@link #prepareRound}. The turns themselves
 * are not here yet: the screen shows both sides, and the right soft key leaves through
 * MapScreen.enterMap, the map's way back from a battle.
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
	public i upArrow;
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
	public i mapIcon;

	GameScreen game;
	private i itemIcons;
	private i skillIcons;
	/** State to go back to from page 46, and the party member the cursor is on. */
	private byte returnState;
	private byte target;

	public BattleScene(GameScreen game) {
		this.game = game;
	}

	/** Mana change of the unit's selected skill at its level (zero or negative). */
	public static int manaCost(BattleUnit unit) {
		return GameData.skillManaCosts[GameData.skillTable[unit.selectedSkill()][6]][unit.selectedSkillLevel()];
	}

	/** One line of the text resource, picked at random. */
	public String getText(String name) {
		String[] lines = UiDraw.loadTextLines(name);
		return lines == null || lines.length == 0 ? "" : lines[UiDraw.randomBelow(lines.length)];
	}

	/** A script's rows become the enemies the battle is fought with. */
	public void prepareRound() {
		enemies = new byte[rowCount][2];
		for (int k = 0; k < rowCount; k++) {
			enemies[k][0] = rowData[k][0];
			enemies[k][1] = rowData[k][1];
		}
	}

	/** Elements are 0..4; the chart has one column per attacker and defender pair. */
	public int elementIndex(int attacker, int defender) {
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
	private void drawCell(i strip, int n, int x, int y) {
		if (strip == null || n < 0)
			return;
		int size = strip.c();
		graphics.e(x, y, size, size);
		graphics.a(strip, x - n * size, y, 20);
		graphics.e(0, 0, 640, 360);
	}

	/** Skills sit four to a row in two rows; a pet's status page adds its talent row. */
	public void moveSkillCursor(BattleUnit unit) {
		int rows = unit.kind == 1 && game.state == 45 ? 3 : 2;
		int key = keyCode;
		if (key == -1)
			unit.skillY = (byte) ((unit.skillY + rows - 1) % rows);
		else if (key == -2)
			unit.skillY = (byte) ((unit.skillY + 1) % rows);
		else if (key == -3)
			unit.skillX = (byte) ((unit.skillX + 3) % 4);
		else if (key == -4)
			unit.skillX = (byte) ((unit.skillX + 1) % 4);
	}

	/** The menu has handled this key; the panel must not take it again. */
	public void syncInput() {
		keyCode = -128;
	}

	public void reset() {
		fusionPreview = null;
		target = 0;
	}

	/** A bar len wide at x,y filled to value/max: type 0 life, 1 mana, 2 experience, 3 loading. */
	public void drawBlood2(int x, int y, int len, int max, int value, int type) {
		graphics.a(0x231103);
		graphics.d(x, y, len, 6);
		graphics.a(BAR_COLORS[type]);
		graphics.d(x, y, len * value / max, 6);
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
		game.addGold(money);
		money = 0;
	}

	/** Opens page 46 on the party, to pick who the selected item or skill is used on. */
	public void useSelected() {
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
			int y = 80 + k * 52;
			graphics.a(k == target ? 0xec0030 : 0x231103);
			graphics.a(units[k].name, 200, y, 20);
			graphics.a(units[k].stats[10] + "/" + units[k].stats[11], 440, y, 24);
			graphics.a(units[k].stats[8] + "/" + units[k].stats[9], 440, y + 20, 24);
		}
		game.drawCursor(graphics, 190, 92 + target * 52);
		game.drawPopup(graphics);
	}

	/** Up and down move over the party; the right soft key goes back. */
	public void handleInput() {
		BattleUnit[] units = game.scene.activeParty;
		if (keyCode == -7) {
			game.state = returnState;
		} else if (keyCode == -1 || keyCode == -2) {
			int step = keyCode == -1 ? units.length - 1 : 1;
			do
				target = (byte) ((target + step) % units.length);
			while (units[target] == null);
		}
	}

	@Override
	public void init() {
	}

	@Override
	public int computeState(int progress) {
		return -2;
	}

	/** Enemies on the left, the party on the right. */
	@Override
	protected void paintCanvas(h g) {
		graphics = g;
		g.a(0x231103);
		g.d(0, 0, 640, 360);
		g.a(0xffffc5);
		for (int k = 0; enemies != null && k < enemies.length; k++)
			g.a(GameScreen.monsterNames[enemies[k][0]] + " Lv" + enemies[k][1], 40, 60 + k * 60, 20);
		BattleUnit[] units = party != null ? party : game.scene.activeParty;
		for (int k = 0; k < units.length; k++)
			if (units[k] != null)
				g.a(units[k].name + " " + units[k].stats[10] + "/" + units[k].stats[11], 600, 60 + k * 60, 24);
		game.drawPopup(g);
	}

	@Override
	protected void onKey(int keyCode) {
		if (keyCode == -7) {
			this.keyCode = -128;
			finished = true;
			party = null;
			game.scene.enterMap();
		}
	}

	@Override
	protected boolean update() {
		return true;
	}

	@Override
	public void onFinished() {
	}
}
