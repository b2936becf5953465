/*
 * Models one combatant, either a monster or one of the two special units with set 67 or 68. Its
 * numbers live in the shared stats array, and its skills, talents and timed effects live in side
 * arrays. setup or loadUnit fills a unit: init rolls growth and lifespan, initUnit rolls skills
 * and talents, and refreshAll derives stats, caps and name, then refills HP and MP. Later,
 * level-ups, leader changes and effects feed back through recalcStats and recalcMaxStats, which
 * turn base stats and percentage multipliers into caps and attack values. The animation side picks
 * tracks from HP and passes tracks on to any rider sub-units.
 */
package battle;

import app.matrix.AnimationPlayer;
import app.matrix.GameData;

import android.superpay.GameScreen;
import logic.PetMenu;
import logic.UiDraw;

public final class BattleUnit extends AnimationPlayer {
	/**
	 * Skill progress needed to raise a skill, indexed by its current level; encodeProgress reads
	 * it only for levels 0 and 1.
	 */
	public static final byte[] LEVEL_XP_THRESHOLDS = { 30, 40, 50 };
	public short[] bonuses;
	public int[] stats;
	/**
	 * Three parallel rows indexed by slot: skill ids (-1 free, -2 locked), skill levels, and a
	 * third row that encodeProgress reads as progress and rebuildSlots uses to mark skills copied
	 * from the leader.
	 */
	public byte[][] slots;
	public byte kind;

	public short speed;
	public short moveRange;
	short baseX, baseY;
	public byte state;
	public int phase2;
	public int turnCount;
	public boolean isActive;

	public byte stance;
	/**
	 * While set, stats[39] holds its set and recalcMaxStats adds a share of its values chosen by
	 * its class.
	 */
	public BattleUnit leader;
	public byte riderIndex;
	public byte lane;
	public byte inBattle;
	public AnimationPlayer[] subUnits;
	public byte actionPoints = 0; // 可行动次数
	public byte tier;
	public byte skillX; // 技能X下标
	public byte skillY; // 技能Y下标
	public short targetId = -1;
	public byte cooldown;

	public short combo;
	public int kills;
	public int pendingExp;
	public int expStep;

	public String name = "";

	public int[] hpRegen;
	public int[] spRegen;

	/**
	 * Five entries each; an entry is [0] active flag, [3] and [4] duration, [5] amount, [6] effect
	 * id, as addEffect builds it.
	 */
	public short[][] frontEffects, backEffects;
	public byte[] talents;
	/**
	 * Starts at 1; talent 12 can raise it to stats[27] for class 3 or above.
	 */
	public int extraTurns;
	public byte unitType;
	public boolean frontRow;
	// Saved with the unit (MapScreen.readUnit/writeUnit); nothing else reads it.
	public byte growth;
	// Nothing marks a pet as unable to carry a rider, so every pet can be ridden.
	public boolean rideable = true;
	public boolean finished;
	public boolean resting;
	public int[] savedStats;
	public int[] extraStats;
	
	public static void noop(){}
	/** 初始化状态 */
	private void initUnit() {
		// Every slot starts free; the branches below fill or lock some of them.
		for (int k = 0; k < slots[0].length; k++) {
			slots[0][k] = -1;
		}
		if (set >= 67 && set <= 68) {
			if (set == 67) {
				slots[0][0] = 50;
				slots[0][1] = 51;
			} else if (set == 68) {
				slots[0][0] = 54;
				slots[0][1] = 55;
			}
		} else if (set < 45) {
			// Starting skill ids come from the element: with element 3 the base is 30, so the
			// first skill is 30 or 31 and the second 32 to 34.
			int base = stats[16] * 10;
			slots[0][0] = (byte) (UiDraw.randomBelow(2) + base);
			slots[0][1] = (byte) (base + 2 + UiDraw.randomBelow(3));
			int classIdx = stats[13];
			// The class index decides how many of the eight slots stay open: class 0 keeps 3, and
			// the rest become -2, which skillCount and freeSkillSlots both skip.
			int[] skillCount = new int[] { 3, 4, 6, 8, 8 };
			for (int i = skillCount[classIdx]; i < 8; i++) {
				slots[0][i] = -2;
			}
			if (isSpecial()) {
				return;
			}
			// Random swaps shuffle the five talent pairs, and pair k then yields talent 2k or
			// 2k+1, so no two chosen talents share a pair; pair 2 gives 4 or 5.
			byte[] order = new byte[] { 0, 1, 2, 3, 4 };
			for (int k = 0; k < 5; k++) {
				byte a = (byte) UiDraw.randomBelow(5);
				byte b = (byte) UiDraw.randomBelow(5);
				byte temp = order[a];
				order[a] = order[b];
				order[b] = temp;
			}
			for (int i = 0; i < 5; i++) {
				order[i] = (byte) (order[i] * 2 + UiDraw.randomBelow(2));
			}
			// randomBelow(5) copies 0 to 4 entries, which always fits the four-entry talents.
			// Positions not copied keep -1.
			System.arraycopy(order, 0, talents, 0, UiDraw.randomBelow(5));
			// Runs after init has set stats[25], so lifespan talents scale the rolled cap.
			applyTalents();
		}
	}

	/** 设置初始数值 */
	private void init() {
		// Ordinary units draw growth from their class and a lifespan cap from the class range
		// times ten; class 0 rolling 32 gives 320, and current lifespan starts full.
		if (set < 67 || set > 68) {
			stats[15] = PetMenu.classGrowth[stats[13]];
			int[][] ranges = { { 30, 35 }, { 25, 30 }, { 16, 20 }, { 16, 20 },
					{ 16, 20 } };
			stats[25] = UiDraw.approach(
					ranges[stats[13]][0],
					ranges[stats[13]][1]) * 10;
			stats[24] = stats[25];
		} else {
			// The two special units take fixed growth by their offset from 67 and a fixed lifespan
			// of 60.
			stats[15] = PetMenu.heroGrowth[set - 67];
			stats[25] = 60;
			stats[24] = 60;
		}
	}

	/** 更新状态 */
	private void recalcStats(boolean doReset) {
		if (set < 67 || set > 68) {
			// Ordinary units with set%9 below 3 stand in the front row; set 20 gives 2, so front.
			if (set % 9 < 3) {
				frontRow = true;
			} else {
				frontRow = false;
			}
			// Negative range entries get 255 added, written back into the PetMenu.statRanges row.
			short[] ranges = PetMenu.statRanges[stats[13]][stats[14]];
			for (int i = 0; i < ranges.length; i++) {
				if (ranges[i] < 0) {
					ranges[i] += 255;
				}
			}
			// A zero first stat means no base roll yet, so the four base stats are drawn from the
			// class and color ranges. Otherwise, from level 2 up, the growth for level-2 is taken
			// off before the growth for level-1 is added below, so a level-up nets one level's
			// step.
			if (stats[0] == 0) {
				stats[0] = UiDraw.approach(ranges[0], ranges[1]);
				stats[1] = UiDraw.approach(ranges[2], ranges[3]);
				stats[2] = UiDraw.approach(ranges[4], ranges[5]);
				stats[3] = UiDraw.approach(ranges[6], ranges[7]);
			} else if (stats[17] >= 2) {
				stats[0] -= (stats[15] * (stats[17] - 2)) + ((PetMenu.statGrowth[set][0] * (stats[17] - 2)) / 10);
				stats[1] -= (stats[15] * (stats[17] - 2)) + ((PetMenu.statGrowth[set][1] * (stats[17] - 2)) / 10);
				stats[2] -= (stats[15] * (stats[17] - 2)) + ((PetMenu.statGrowth[set][2] * (stats[17] - 2)) / 10);
				stats[3] -= (stats[15] * (stats[17] - 2)) + ((PetMenu.statGrowth[set][3] * (stats[17] - 2)) / 10);
			}
			// Growth per stat is stats[15]*(level-1) plus statGrowth*(level-1)/10; with growth 3,
			// table value 25 and level 5 that adds 12+10=22, and moving from level 4 to 5 nets
			// 22-16=6.
			stats[0] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[set][0] * (stats[17] - 1)) / 10);
			stats[1] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[set][1] * (stats[17] - 1)) / 10);
			stats[2] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[set][2] * (stats[17] - 1)) / 10);
			stats[3] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[set][3] * (stats[17] - 1)) / 10);
		} else {
			// Special units restart from fixed base stats each time and use statGrowth rows 50 and
			// 51, so nothing is subtracted first.
			byte[] data = PetMenu.heroBaseStats[set - 67];
			stats[0] = data[0];
			stats[1] = data[1];
			stats[2] = data[2];
			stats[3] = data[3];
			stats[0] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[(set + 50) - 67][0] * (stats[17] - 1)) / 10);
			stats[1] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[(set + 50) - 67][1] * (stats[17] - 1)) / 10);
			stats[2] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[(set + 50) - 67][2] * (stats[17] - 1)) / 10);
			stats[3] += (stats[15] * (stats[17] - 1)) + ((PetMenu.statGrowth[(set + 50) - 67][3] * (stats[17] - 1)) / 10);
		}
		// Only the full refresh resets these five entries to -1; level-ups and leader changes keep
		// them.
		if (doReset) {
			stats[18] = -1;
			stats[19] = -1;
			stats[20] = -1;
			stats[21] = -1;
			stats[41] = -1;
		}
	}

	/**
	 * 
	 * @param monsterIndex
	 *            怪物编号
	 * @return 怪物的阶级
	 */
	private static byte elementOf(int monsterIndex) {
		byte[] groupElements = new byte[] { 0, 1, 3, 4, 2 };
		byte element = 5;
		if (monsterIndex < 67) {
			if (monsterIndex <= 44) {
				// Indices 0..44 are grouped by nines. Example: 20/9=2 gives element 3. Indices 48 and
				// 49 are fixed, and everything else, including 67 and above, gets 5.
				element = groupElements[monsterIndex / 9];
			} else if (monsterIndex == 48) {
				element = 2;
			} else if (monsterIndex == 49) {
				element = 3;
			}
		}
		return element;
	}

	public BattleUnit() {
		// Skill slots are three rows of eight; talents start empty at -1.
		slots = new byte[3][8];
		kind = 1;
		talents = new byte[] { -1, -1, -1, -1 };
		riderIndex = 0;
		extraTurns = 1;
		stats = new int[49];
		bonuses = new short[8];
		frontEffects = new short[5][7];
		backEffects = new short[5][7];
		// Stats 28, 29, 30, 46, 47 and 48 are percentage multipliers that recalcMaxStats divides
		// by 100, so 100 means no change. stats[39] at -1 means no leader, and state -1 counts as
		// not alive.
		stats[28] = 100;
		stats[29] = 100;
		stats[27] = 1;
		stats[30] = 100;
		stats[46] = 100;
		stats[47] = 100;
		stats[48] = 100;
		stats[40] = 100;
		stats[39] = -1;
		state = -1;
	}

	/**
	 * 
	 * @param mode
	 *            怪物编号
	 * @param level
	 *            等级
	 */
	public final void setup(int monsterIndex, int level) {
		set = (byte) monsterIndex;
		direction = 1;
		state = 0;
		stats[17] = level;
		// A side of -1 makes selectedSkill return skillX directly and selectedSkillLevel return 0.
		stats[23] = -1;
		byte levels = 0;
		// The first level band whose limit is at or above the level supplies the class weights.
		for (int i = 0; i < GameData.levelBandLimits.length; i++) {
			if (stats[17] <= GameData.levelBandLimits[i]) {
				// If the level exceeds every level band limit, index 0 is kept.
				levels = (byte) i;
				break;
			}
		}
		stats[13] = UiDraw.pickWeighted(GameData.classIndexes[levels]);
		stats[14] = UiDraw.randomBelow(3);
		stats[16] = elementOf(monsterIndex);
		// Order matters: init sets growth and lifespan that initUnit's talents scale, initUnit
		// needs the class and element set above, and refreshAll derives everything last.
		init();
		initUnit();
		refreshAll();
	}

	public final void loadUnit(int monsterIndex, int level, int category, int color, int side) {
		set = (byte) monsterIndex;
		// Side 1 faces direction 0 and any other side faces 1; applyBond also uses the side as a
		// sign for its offset.
		direction = (byte) (side == 1 ? 0 : 1);
		state = 0;
		stats[23] = side;
		stats[17] = level;
		stats[13] = category;
		stats[14] = color;
		stats[16] = elementOf(monsterIndex);
		init();
		initUnit();
		refreshAll();
		
	}
	
	/** 重置数值 */
	private void refreshAll() {
		// Base stats are rebuilt before the caps, and restore must come after recalcMaxStats so HP
		// and MP fill to the new caps.
		recalcStats(true);
		resting = false;
		recalcMaxStats();
		updateTitle();
		restore();
	}

	/** 生命值是否低于上限的一半 */
	private boolean isHpLow() {
		return stats[10] * 2 < stats[11];
	}

	/** 设置动作 */
	@Override
	public final void setTrack(int index){
		// The index argument is not read. Unless the unit already shows track 7, the track comes
		// from HP: 7 at zero or below, 5 for a special unit under half, otherwise 0.
		if(track!=7){
			if (stats[10] <= 0) {
				this.track = 7;
			} else if (isHpLow() && isSpecial()) {
				this.track = 5;
			} else {
				this.track = 0;
			}
			if (this.track == 6 && !isSpecial()) {
				this.track = 0;
			} else if (this.track == 5 && !isSpecial()) {
				this.track = 0;
			}
		}	
		frame = 0;		
		// Non-special units take track 7 timing from track 0 data; animData holds per-frame pairs
		// whose odd entry is the tick count, so frame 0 reads entry 1.
		if (!isSpecial() && this.track == 7) {
			frameTicks = GameData.animData[set][0][frame * 2 + 1];
		} else {
			frameTicks = GameData.animData[set][this.track][frame * 2 + 1];
		}
	}
	
	/** 是否为特殊单位（编号67、68） */
	public final boolean isSpecial() {
		return set >= 67 && set <= 68;
	}

	@Override
	public final void loadTrack(int track) {
		// Track 0 becomes 5 for a special unit under half HP; tracks 5 and 6 exist only for
		// special units, so other units fall back to 0.
		if (track == 0) {
			if (isHpLow() && isSpecial()) {
				track = 5;
			}else{
				track = 0;
			}
		}
		if ((track == 6 || track == 5) && !isSpecial()) {
			track = 0;
		}
		// With a leader and sub-units, each sub-unit gets a mapped track: 4 becomes 3, and 5, 6
		// and 7 become 0.
		if (stats[39] >= 0 && subUnits != null) {
			int trackIdx;
			if (track == 4)
				trackIdx = track - 1;
			else
				trackIdx = track;
			if ((trackIdx == 7) || (trackIdx == 6) || (trackIdx == 5))
				trackIdx = 0;
			for (int i = 0; i < subUnits.length; ++i)
				subUnits[i].loadTrack(trackIdx);
		}
		super.loadTrack(track);
	}
	
	public final int getRemainingLife() {
		// Color table value minus level; a table value of 60 at level 12 gives 48.
		return GameData.colorTable[stats[14]] - stats[17];
	}

	public final void addHpDelta(int deltaHp) {
		// Changes apply only to living units.
		if (isAlive()) {
			stats[10] += deltaHp;
			if (stats[10] <= 0) {
				// Effect 22 leaves the unit at 1 HP instead of falling. Otherwise HP stops at 0, a
				// special unit switches to state 11 and track 6, and its action points are
				// cleared.
				if (findEffect(22) != null) {
					stats[10] = 1;
				} else {
					stats[10] = 0;
					if (isSpecial()) {
						state = 11;
						loadTrack(6);
					}
					actionPoints = 0;
					if (logic.BattleScene.heroSprite.phase == -1|| logic.BattleScene.heroSprite.phase == 2)
						logic.BattleScene.heroSprite.phase = 0;
				}
			} else if (stats[10] > stats[11]) {
				stats[10] = stats[11];
			}
		}
	}
	
	/** 是否存活 */
	public final boolean isAlive() {
		return state != -1 && state != 12;
	}

	/** 状态是否为0 */
	public final boolean isStateActive() {
		return state == 0;
	}

	/** 是否死亡 */
	public final boolean isDead() {
		return state == 12;
	}

	/** 根据stats[24]重置状态 */
	public final void updateAlive() {
		// Lifespan left gives state 0, otherwise -1, which isAlive treats as not alive.
		if (stats[24] > 0) {
			state = 0;
		} else {
			state = -1;
		}
		actionPoints = 0;
	}

	/** 当前技能组元素 */
	public final byte selectedSkill() {
		byte id = -1;
		if(stats[23]==-1)
			id = skillX;
		else{
			// The slot grid is read four wide, so skillX 2 and skillY 1 give slot 6.
			if (slots[0] == null || slots[0].length == 0)
				return -1;
			else 
				id = slots[0][skillX + skillY * 4];
		}
		return id;
	}

	public final int talentIcon(int index) {
		// Icons start at 58, so talent 3 maps to icon 61.
		return talents[index] != -1 ? 58 + talents[index] : -1;
	}

	public final String talentDescription(int index) {
		// An empty talent gives an empty string; otherwise the name, a fixed separator and the
		// description are joined.
		return talents[index] == -1 ? ""
				: new StringBuilder(String.valueOf(GameData.talentNames[talents[index]]))
						.append("\u5929\u8d4b)#\u56de").append(GameData.talentDescs[talents[index]])
						.toString();
	}

	public final void select() {
		skillX = 0;
		skillY = 0;
	}

	public final void addPendingExp(int exp) {
		// The target is current experience plus the gain, reached in steps of a tenth of the gain,
		// at least 1 for any nonzero gain: a gain of 25 gives step 2, a gain of 7 gives 1.
		pendingExp = stats[22] + exp;
		expStep = Math.abs(exp / 10);
		if (exp != 0 && expStep == 0) {
			expStep = 1;
		}
	}

	public final void setHpRegen(int step) {
		if (hpRegen == null) {
			hpRegen = new int[2];
		}
		// Target HP is capped at max HP, and the step is a tenth of the change, at least 1;
		// regenerate applies it across calls.
		hpRegen[0] = Math.min(stats[10] + step, stats[11]);
		hpRegen[1] = Math.abs(step / 10);
		if (step != 0 && hpRegen[1] == 0) {
			hpRegen[1] = 1;
		}
	}

	public final byte selectedSkillLevel() {
		return stats[23]!=-1 ? (slots[0]==null ? -1 : slots[1][skillX + skillY * 4]) : 0;
	}

	public final void setSpRegen(int step) {
		if (spRegen == null) {
			spRegen = new int[2];
		}
		// Same scheme as setHpRegen, for stats[8] against its cap stats[9].
		spRegen[0] = Math.min(stats[8] + step, stats[9]);
		spRegen[1] = Math.abs(step / 10);
		if (step != 0 && spRegen[1] == 0) {
			spRegen[1] = 1;
		}
	}

	/**
	 * Encode skill progress data from slots into compact byte array. Format:
	 * pairs of (skillId, level) for skills that leveled up.
	 */
	public final byte[] encodeProgress() {
		// Each raised skill adds an (id, new level) pair; a level-0 skill with progress 32 meets
		// the 30 threshold, its progress resets, and it emits (id, 1).
		byte[] buffer = new byte[16];
		byte len = 0;
		for (byte i = 0; i < slots[0].length; i = (byte) (i + 1)) {
			if (slots[0][i] >= 0 && slots[1][i] < 2
					&& slots[2][i] >= LEVEL_XP_THRESHOLDS[slots[1][i]]) {
				slots[2][i] = 0;
				buffer[len * 2] = slots[0][i];
				slots[1][i] = (byte) (slots[1][i] + 1);
				buffer[len * 2 + 1] = slots[1][i];
				len++;
			}
		}
		// Trimmed to the pairs written, so a call with no raise returns an empty array.
		byte[] result = new byte[len << 1];
		System.arraycopy(buffer, 0, result, 0, result.length);
		return result;
	}

	public final short[] findEffect(int id) {
		// The front list is searched before the back list, from the last index down, and only
		// active entries with a matching id count.
		for (byte i = 4; i >= 0; i = (byte) (i - 1)) {
			if (frontEffects[i][0] > 0 && frontEffects[i][6] == id) {
				return frontEffects[i];
			}
		}
		for (byte i = 4; i >= 0; i = (byte) (i - 1)) {
			if (backEffects[i][0] > 0 && backEffects[i][6] == id) {
				return backEffects[i];
			}
		}
		return null;
	}

	public final void updateTitle() {
		// Sets up to 50 use monster names and sets 67 and 68 use hero names; any other set keeps
		// the current name.
		if (set <= 50) {
			name = GameScreen.monsterNames[set];
		} else {
			if (set >= 67 && set <= 68) {
				name = GameData.heroNames[set - 67];
			}
		}
	}

	public final boolean isSpFull() {
		return stats[8] == stats[9];
	}

	public final boolean isHpFull() {
		return stats[10] == stats[11];
	}

	public final void addMp(int delta) {
		stats[8] += delta;
		// Clamped between 0 and the cap stats[9].
		if (stats[8] <= 0) {
			stats[8] = 0;
		} else if (stats[8] > stats[9]) {
			stats[8] = stats[9];
		}
	}

	public final void saveStats() {
		savedStats = new int[4];
		savedStats[0] = stats[0];
		savedStats[1] = stats[1];
		savedStats[2] = stats[2];
		savedStats[3] = stats[3];
	}

	public final void addLifespan(int delta) {
		// Changes apply only while kind is 1, the value the constructor sets.
		if (kind == 1) {
			stats[24] += delta;
			// Lifespan is clamped between 0 and the cap stats[25].
			if (stats[24] < 0) {
				stats[24] = 0;
			} else if (stats[24] > stats[25]) {
				stats[24] = stats[25];
			}
		}
	}

	public final int expNeeded() {
		// Level L needs 4L²+40L+106: level 1 needs 150 and level 5 needs 406.
		return stats[17] * 40 + stats[17] * 4 * stats[17] + 106;
	}

	public final byte heroIndex() {
		// Matches the name against the first three hero names; with no match the result is 0.
		for (byte i = 0; i < 3; i = (byte) (i + 1)) {
			if (name.equals(GameData.heroNames[i])) {
				return i;
			}
		}
		return 0;
	}

	public final void shuffleTalents() {
		// Eight random swaps shuffle this pool, so talents 1, 3, 5, 7, 9 and 11 are never drawn
		// here.
		byte[] order = new byte[] { 0, 2, 4, 6, 8, 10, 12, 13 };
		for (byte i = 0; i < 8; i++) {
			byte a = (byte) UiDraw.randomBelow(8);
			byte b = (byte) UiDraw.randomBelow(8);
			byte temp = order[a];
			order[a] = order[b];
			order[b] = temp;
		}
		// Zero to four talents are overwritten from the front, later positions keep their earlier
		// values, and applyTalents then applies all four.
		System.arraycopy(order, 0, talents, 0, UiDraw.randomBelow(5));
		applyTalents();
	}

	public final void applyTalents() {
		for (byte i = 0; i < talents.length; i = (byte) (i + 1)) {
			// Each talent sets a multiplier that recalcMaxStats reads: 2 and 3 for max HP, 4 and 5
			// for stats[4], 6 and 7 for stats[5], 8 and 9 for stats[6], 10 and 11 for stats[7], at
			// 115 or 85 percent. A -1 entry matches no case.
			switch (talents[i]) {
			case 0:
				// The lifespan cap and current lifespan both change; a cap of 300 becomes 345 with
				// talent 0.
				stats[24] = stats[25] = stats[25] * 115 / 100;
				break;
			case 1:
				stats[24] = stats[25] = stats[25] * 85 / 100;
				break;
			case 2:
				stats[28] = 115;
				break;
			case 3:
				stats[28] = 85;
				break;
			case 4:
				stats[46] = 115;
				break;
			case 5:
				stats[46] = 85;
				break;
			case 6:
				stats[30] = 115;
				break;
			case 7:
				stats[30] = 85;
				break;
			case 8:
				stats[48] = 115;
				break;
			case 9:
				stats[48] = 85;
				break;
			case 10:
				stats[47] = 115;
				break;
			case 11:
				stats[47] = 85;
				break;
			case 12:
				stats[27] = 2;
				// Only class 3 or above raises extraTurns, and this branch never lowers it.
				if (stats[13] >= 3 && extraTurns < stats[27]) {
					extraTurns = stats[27];
				}
				break;
			case 13:
				// stats[26] is added into stats[12] by recalcMaxStats.
				stats[26] = 20;
				break;
			}
		}
	}

	/** 撤销单个天赋的效果 */
	public final void revertTalent(byte talent) {
		switch (talent) {
		case 0:
			// Divides back by the talent's percentage, so 345 returns to 300.
			stats[24] = stats[25] = stats[25] * 100 / 115;
			break;
		case 1:
			stats[24] = stats[25] = stats[25] * 100 / 85;
			break;
		case 2:
		case 3:
			stats[28] = 100;
			break;
		case 4:
		case 5:
			stats[46] = 100;
			break;
		case 6:
		case 7:
			stats[30] = 100;
			break;
		case 8:
		case 9:
			stats[48] = 100;
			break;
		case 10:
		case 11:
			stats[47] = 100;
			break;
		case 12:
			stats[27] = 1;
			if (stats[13] >= 3) {
				extraTurns = stats[27];
			}
			break;
		case 13:
			stats[26] = 10;
			break;
		}
	}

	public final void tryLevelUp() {
		// Experience advances through UiDraw.clampStep, using the target and step that
		// addPendingExp set.
		stats[22] = UiDraw.clampStep(stats[22], this.pendingExp, this.expStep);
		int needed = expNeeded();
		if (stats[17] < 60) {
			// At most one level is gained per call, and pendingExp drops by the same amount so the
			// target stays in line with the reduced experience.
			if (stats[22] >= needed) {
				pendingExp -= needed;
				stats[22] -= needed;
				levelUp();
				// Reaching level 60 pins experience at the last requirement; past 60, experience
				// stays at 0.
				if (stats[17] >= 60) {
					stats[22] = needed;
				}
			}
		} else {
			stats[22] = 0;
		}
	}

	public final void regenerate() {
		// Each regen set up by setHpRegen or setSpRegen advances through UiDraw.clampStep; once
		// allocated, the arrays are kept.
		if (hpRegen != null) {
			stats[10] = UiDraw.clampStep(
					stats[10], this.hpRegen[0], this.hpRegen[1]);
		}
		if (spRegen != null) {
			stats[8] = UiDraw.clampStep(stats[8], this.spRegen[0],
					this.spRegen[1]);
		}
	}

	public final void levelUp() {
		// The level rises first, then base stats, caps, and a full refill.
		stats[17]++;
		recalcStats(false);
		recalcMaxStats();
		restore();
	}

	public final void recalcMaxStats() {
		if (!isSpecial()) {
			// Max HP for ordinary units: stat 2 at 20 and growth 2 give (12+10)*2*2/4+50=72 before
			// the multiplier and bonus entries 35 and 37. Special units scale by 100/2025 instead
			// of 1/4, giving 54.
			stats[11] = ((stats[2] * stats[2] * 3 / 100 + stats[2] / 2)
					* stats[15] * stats[15] / 4 + 50)
					* stats[28] / 100 + stats[35] + stats[37];
		} else {
			stats[11] = ((stats[2] * stats[2] * 3 / 100 + stats[2] / 2)
					* stats[15] * stats[15] * 100 / 2025 + 50)
					* stats[28] / 100 + stats[35] + stats[37];
		}
		// Max MP: stat 1 at 10 gives 110 at a 100 multiplier.
		stats[9] = (stats[1] * 3 + 80 + stats[36] + stats[38])*stats[29]/100;

		// Current values are trimmed to the new caps but never raised.
		if (stats[10] > stats[11]) {
			stats[10] = stats[11];
		}
		if (stats[8] > stats[9]) {
			stats[8] = stats[9];
		}
		stats[5] = (stats[2] + 20 + stats[32])*stats[30]/100;
		stats[7] = (stats[1] + 20 + stats[34])*stats[47]/100;
		stats[12] = stats[3] * 5 / 100 + 10 + stats[26];
		stats[4] = (stats[0] * stats[0] / 100 + 30) * stats[46] / 100;
		stats[6] = (stats[1] * stats[1] / 100 + 30) * stats[48] / 100;
		
		// A leader adds a share of its values by its class: class 2 gives 20%, so a leader with
		// 500 max HP adds 100.
		if (leader != null && stats[39] >= 0) {
			int[] bonusRates = { 10, 15, 20, 30, 40 };
			stats[11] += leader.stats[11] * bonusRates[leader.stats[13]] / 100;
			stats[9] += leader.stats[9] * bonusRates[leader.stats[13]] / 100;
			stats[5] += leader.stats[5] * bonusRates[leader.stats[13]] / 100;
			stats[7] += leader.stats[7] * bonusRates[leader.stats[13]] / 100;
			stats[4] += leader.getAttack() * bonusRates[leader.stats[13]] / 100;
			stats[6] = bonusRates[leader.stats[13]] * leader.magicAttack()
					/ 100 + stats[6];
		}
	}

	public final int getAttack() {
		// Base attack plus bonus slot 0, which effect 17 adjusts, plus stats[31].
		return stats[4] + bonuses[0] + stats[31];
	}

	public final int magicAttack() {
		// Base magic attack plus bonus slot 2, which effect 18 adjusts, plus stats[33].
		return stats[6] + bonuses[2] + stats[33];
	}

	public final void setLeader(BattleUnit battleUnit) {
		if (battleUnit != null) {
			// The new leader leaves battle and records which special unit rides it: set 67 gives 1
			// and 68 gives 2. Clearing resets the old leader's index.
			battleUnit.inBattle = 0;
			battleUnit.riderIndex = (byte) (set - 67 + 1);
		} else if (leader != null) {
			leader.riderIndex = 0;
		}
		leader = battleUnit;
		// loadTrack and recalcMaxStats read stats[39] to decide whether a leader is present.
		stats[39] = battleUnit == null ? -1 : battleUnit.set;
		// The element follows the leader while one is set.
		stats[16] = elementOf(battleUnit == null ? set : battleUnit.set);
		// Stats and caps are rebuilt after the change.
		recalcStats(false);
		recalcMaxStats();
	}

	public final void applyBond(BattleUnit unit, int step) {
		int offset = 33;
		// The stand-off from the other unit is 33 times its side, or -30 when both share a side
		// and effect 9 is active.
		if (stats[23] == unit.stats[23] && findEffect(9) != null) {
			offset = -30;
		}
		// Step 1 moves halfway to the target and step 2 all the way: base x 100 and target 40 give
		// 70, then 40. Other steps leave the position as it is.
		if (step > 0 && step <= 2) {
			int targetX = unit.offsetX - offset * unit.stats[23];
			int targetY = unit.offsetY;
			offsetX = (short) (baseX - ((baseX - targetX) / 2) * step);
			offsetY = (short) (baseY - ((baseY - targetY) / 2) * step);
		}
	}

	@Override
	public final void init(int animSet,int startTrack, int dir, int x, int y) {
		// The start position becomes the base that restorePosition and applyBond work from.
		super.init(animSet,startTrack,dir, x, y);
		baseX = offsetX;
		baseY = offsetY;
	}

	public final void restorePosition() {
		offsetX = baseX;
		offsetY = baseY;
	}

	public final void resetTurnState() {
		actionPoints = 0;
		skillX = 0;
		skillY = 0;
		kills = 0;
		combo = 0;
		targetId = -1;
	}

	public final void beginAction(int x, int y) {
		init(set, 0, direction, x, y);
		// Zero HP marks the unit dead with state 12 and track 7; under half HP picks track 5.
		if (stats[10] <= 0) {
			stats[10] = 0;
			state = 12;
			loadTrack(7);
		} else if (isHpLow()) {
			loadTrack(5);
		} else {
			loadTrack(0);
		}
	}

	public final int skillCount() {
		byte count = 0;
		for (byte i = 0; i < slots[0].length; i = (byte) (i + 1)) {
			// Counts real skills only; free (-1) and locked (-2) slots are excluded.
			if (slots[0][i] >= 0) {
				count = (byte) (count + 1);
			}
		}
		return count;
	}

	public final int freeSkillSlots() {
		byte count = 0;
		for (byte i = 0; i < slots[0].length; i = (byte) (i + 1)) {
			// Counts free slots only; locked -2 slots are not free.
			if (slots[0][i] == -1) {
				count = (byte) (count + 1);
			}
		}
		return count;
	}

	public final void rebuildSlots(boolean isActive) {
		// Without a leader the slots are left untouched.
		if (leader == null)
			return;
		if (!isActive) {
			// Leaving active: rows shrink back to eight, and any slot with a nonzero third-row
			// value, including skills copied from the leader, is emptied before that row is reset.
			byte[] rebuiltIds = { -1, -1, -1, -1, -1, -1, -1, -1 };
			System.arraycopy(slots[0], 0, rebuiltIds, 0, rebuiltIds.length);
			slots[0] = rebuiltIds;
			byte[] rebuiltLevels = new byte[8];
			System.arraycopy(slots[1], 0, rebuiltLevels, 0,
					rebuiltLevels.length);
			slots[1] = rebuiltLevels;
			for (int i = 0; i < slots[0].length; i++) {
				if (slots[2][i] != 0) {
					slots[0][i] = -1;
					slots[2][i] = 0;
				}
			}
			slots[2] = new byte[slots[0].length];
		} else {
			// Becoming active: rows widen to twelve, and each leader skill fills the first free
			// slot with its level, marked 1 in the third row. Locked slots are not filled, and
			// skills that find no free slot are dropped.
			byte[] rebuiltIds = { -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, -1, };
			System.arraycopy(slots[0], 0, rebuiltIds, 0, slots[0].length);
			slots[0] = rebuiltIds;
			byte[] rebuiltLevels = new byte[12];
			System.arraycopy(slots[1], 0, rebuiltLevels, 0, slots[1].length);
			slots[1] = rebuiltLevels;
			slots[2] = null;
			slots[2] = new byte[slots[0].length];
			for (int i = 0; i < leader.slots[0].length; i++) {
				if (leader.slots[0][i] == -1) {
					continue;
				}
				for (int k = 0; k < slots[0].length; k++) {
					if (slots[0][k] == -1) {
						slots[0][k] = leader.slots[0][i];
						slots[1][k] = leader.slots[1][i];
						slots[2][k] = 1;
						break;
					}
				}
			}
		}
	}

	public final byte countActiveFront() {
		byte count = 0;
		for (byte i = 4; i >= 0; i = (byte) (i - 1)) {
			if (frontEffects[i][0] > 0) {
				count = (byte) (count + 1);
			}
		}
		return count;
	}

	public final void removeFirstEffect() {
		for (byte i = 0; i < 5; i = (byte) (i + 1)) {
			// Only the flag is cleared here. Unlike removeEffect, no bonus is subtracted.
			if (frontEffects[i][0] > 0) {
				frontEffects[i][0] = 0;
				return;
			}
		}
	}

	public final void addEffect(int effectId, int duration, int amount, int listType) {
		short[][] targetList = null;
		// listType 0 targets the back list; any other value targets the front list.
		if (listType == 0) {
			targetList = backEffects;
		} else {
			targetList = frontEffects;
		}
		short[] entry = new short[7];
		entry[0] = 1;
		entry[4] = entry[3] = (short) duration;
		entry[5] = (short) amount;
		entry[6] = (short) effectId;
		boolean placed = false;
		// An active entry with the same id is replaced only if the new amount is at least as large
		// in magnitude, and its bonus is removed first; a weaker new effect is ignored.
		for (byte i = 0; i < targetList.length; i = (byte) (i + 1)) {
			if (targetList[i][0] == 0
					|| entry[6] != targetList[i][6]) {
				continue;
			}
			if (Math.abs(entry[5]) < Math.abs(targetList[i][5])) {
				return;
			}
			removeEffect(targetList[i]);
			targetList[i] = entry;
			placed = true;
			break;
		}
		// Otherwise the first inactive entry is used. With all five active, the oldest at index 0
		// is removed, the rest shift down, and the new entry goes last.
		if (!placed) {
			byte idx = -1;
			for (byte i = 0; i < targetList.length; i = (byte) (i + 1)) {
				if (targetList[i][0] == 0) {
					idx = i;
					break;
				}
			}
			if (idx != -1) {
				targetList[idx] = entry;
			} else {
				removeEffect(targetList[0]);
				for (byte i = 0; i < targetList.length - 1; i = (byte) (i + 1)) {
					targetList[i] = targetList[i + 1];
				}
				targetList[targetList.length - 1] = entry;
			}
		}
	}

	public final void clearEffects() {
		// Lists and bonus slots are replaced without going through removeEffect, so recalcMaxStats
		// is not rerun.
		frontEffects = new short[5][7];
		backEffects = new short[5][7];
		bonuses = new short[8];
	}

	public final void restore() {
		// Refills HP and MP to their caps and revives a dead unit from state 12 to 0.
		stats[10] = stats[11];
		stats[8] = stats[9];
		if(state==12)
			state = 0;
	}

	public final void removeEffect(short[] effectEntry) {
		effectEntry[0] = 0;
		// Effects 14 to 20 undo their amount in a bonus slot, and only 14 also recomputes caps;
		// other ids just clear the flag.
		switch (effectEntry[6]) {
		case 14:
			bonuses[6] -= effectEntry[5];
			recalcMaxStats();
			break;
		case 15:
			bonuses[4] -= effectEntry[5];
			break;
		case 16:
			bonuses[5] -= effectEntry[5];
			break;
		case 17:
			bonuses[0] -= effectEntry[5];
			break;
		case 18:
			bonuses[2] -= effectEntry[5];
			break;
		case 19:
			bonuses[1] -= effectEntry[5];
			break;
		case 20:
			bonuses[3] -= effectEntry[5];
			break;
		}
	}

	public final void boostEnergyCap() {
		// Cap and current lifespan both rise by 200, only while kind is 1.
		if (kind == 1) {
			stats[25] += 200;
			stats[24] += 200;
		}
	}
}
