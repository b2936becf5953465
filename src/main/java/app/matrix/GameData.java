package app.matrix;

// Static game data: resource paths, image and animation tables, and track helpers.
public final class GameData {

    // Image resource paths.
    public static String [] resourcePaths = {"/data/battle/magic/jin", "/data/battle/interface", "/data/battle/arrow", "", "/data/battle/dead", "/data/npc/hero0", "/data/npc/hero1", "/data/npc/hero2", "/data/npc/hero3", "/data/npc/hero4", "/data/npc/hero5", "/data/npc/hero6", "/data/npc/hero7", "", "/data/ui/face", "/data/ui/fengmian", "/data/ui/mapMon", "/data/ui/ui", "/data/battle/magic/mu", "/data/battle/magic/shui", "/data/battle/magic/huo", "/data/battle/magic/tu", "/data/ui/hetu/hetu", "/data/ui/luoshu/luoshu", "/data/battle/69", "/data/battle/70", "/data/battle/magic/0", "/data/battle/magic/1", "/data/battle/magic/2", "/data/battle/magic/3", "/data/battle/magic/4", "/data/battle/magic/5", "/data/battle/magic/6", "/data/battle/magic/7", "/data/battle/magic/8", "/data/battle/magic/9", "/data/battle/magic/10", "/data/battle/magic/11", "/data/battle/magic/12", "/data/battle/magic/13", "/data/battle/magic/14", "/data/battle/magic/15", "/data/battle/magic/16", "/data/battle/magic/17", "/data/battle/magic/18", "/data/battle/magic/19", "/data/ui/cursor", "/data/battle/addhp", "/data/ui/headkuang", "/data/head/0", "/data/head/1", "/data/head/2", "/data/head/3", "/data/head/4", "/data/head/5", "/data/head/6", "/data/head/7", "/data/head/8", "/data/battle/magic/mie", "/xiaotubiao/daohang/daohang"};

    /**
     * Sized 127 like sequences; the per-set tables below use 140.
     */
    public static javax.microedition.lcdui.Image[][] imageCache = new javax.microedition.lcdui.Image[127][];

    public static short [][][]sequences = new short[127][][];

    /**
     * 33*4+8 = 140 entries, the same count as the 140-slot set tables.
     */
    public static byte [][]frameCache = new byte[33*4+8][];

    public static short [][]trackTable = new short[140][];

    public static short [][] trackCache = new short[140][];

    public static short [][][] animTable = new short[140][][];

    public static short [][][] animCache = new short[140][][];

    // Animation tracks per set: pairs of (frame, duration).
    public static short [][][]animData = new short[140][][];

    public static javax.microedition.lcdui.Image [][]spriteCache = new javax.microedition.lcdui.Image[140][];

    public static byte [][]frameByteCache = new byte[140][];

    public static javax.microedition.lcdui.Image [] iconCache = new javax.microedition.lcdui.Image[9];

    public static byte [] tileTypes;

    public static byte [] tileFlags;

    public static byte [] tileHeights;

    public static short [] rowOffsets;

    public static short [][] animSequences;

    public static short [] spriteIds;

    public static byte [][] frameSizes;

    public static byte [][] frameIndices;


    public static byte [] levelBandLimits;


    public static byte [][] stateFrames;

    public static short [][] spriteTracks;

    public static byte [] flags;


    public static byte [] colorTable;

    public static byte [] sideTaskStates;
    public static byte [] expTable;

    public static byte [] sizeTable;



    public static byte [][] initFlags = { { -1 },
    { -1 },
    { -1 },
    { 9 },
    { -1 },
    { -1 },
    { 24 },
    { -1 },
    { 23 },
    { 25 },
    { -1 },
    { -1 },
    { 13, 26 },
    { 12, 26 },
    { 5, 21 },
    { 4 },
    { 21 },
    { 0, 17 },
    { 1, 18 },
    { 2, 19 },
    { 3, 20 },
    { 15 },
    { 16 },
    { 6 },
    { 14 },
    { 10 },
    { 6, 22 },
    { 5, 21 }
    };

    // Frame id at the given step of track `state` in animation set 94.
    public static int lookupFrame(int frame,int state){

        return GameData.animData[94][state][(frame%(GameData.animData[94][state].length/2))*2];

    }

    /**
     * obj holds [0] position, [1] ticks left, [2] the flip value that stepTrack uses to pick the
     * direction of charState[7].
     */
    public static void resetAnim(short[] obj, short[] durations, int flip) {
       	
       	obj[0] = 0;
       	// Reads index 1, so durations needs at least two entries.
       	obj[1] = durations[obj[0]/2+1];
     	obj[2] = (short) flip;
       }


    /**
     * Durations are read at cur[0]/2+1 (cur[0]=3 reads index 2), so durations needs at least two
     * entries.
     */
    public static void stepTrack(short[] cur, short[] durations, byte[] charState) {
       	if(cur[1] <= 0) {
       		cur[0]++;
       		if(cur[0] >= durations.length) {
       			// On wrap, mode 3 moves charState[7] by one, up when cur[2] is 0, and then clears
       			// the mode, so the move happens once per wrap.
       			switch(charState[8]) {
       			case 3:
       				if(cur[2] == 0)
       					charState[7]++;
       				else
       					charState[7]--;
       				charState[8] = 0;
       				break;
       			default:
       				break;
       			}
       			// Restart and spend one tick at once, matching the decrement at the end of a
       			// normal step.
       			cur[0] = 0;
       			cur[1] = durations[cur[0]/2+1];
       			cur[1]--;
       			return ;
       		}
       		cur[1] = durations[cur[0]/2+1];
       	}
       	cur[1]--;
       }

    public static String[][] sideTaskTexts;

    public static String npcPath = "/data/npc/";

    public static String battlePath = "/data/battle/";


    public static String[][] dialogLines;


    public static String[][] mapNames;

    public static String[][] textGroups;

    public static String[][] labelGroups;


    public static String[] heroNames;

    public static String[] classNames;


    public static byte mainTaskProgress =0;

    public static short[] playerAnim = new short[5];


    public static short [][][] animStates = new short[3][][];

    public static byte[][] spriteFrames;

    public static String [] menuLabels;


    public static String []return_menu;


    public static String []game_menu;


    public static String []game_menu1;

    public static String []game_menu2;

    public static String []game_menu11;

    public static String []effect_menu;

    public static String []names;

    public static String []hintTexts;

    public static byte [][] damageValues;

    public static byte [][] bonusValues;

    public static byte [][] initialFlags;

    // Item tables: names, kinds, prices, equipment
    // templates by item id - 10, and descriptions.
    public static String[] itemName;

    public static byte[] itemTypes;

    public static short[] prices;

    public static short[][] itemTemplates;

    public static String[] itemDescriptions;

    // Talents (passive skills): names and descriptions by talent id.
    public static String[] talentNames;

    public static String[] talentDescs;

    // Skill rows (column 6 picks the row of skillManaCosts) and mana cost per level.
    public static byte[][] skillTable;

    public static short[][] skillManaCosts;

    // Cumulative quality thresholds per level band, for UiDraw.pickWeighted.
    public static byte[][] classIndexes;

    // Menu labels and their options, shop categories and task-log tabs.
    public static String[] menuTabs;

    public static String[][] menuItems;

    public static String[] shopCategories;

    public static String[] taskTabs;

    // Main tasks, and the side tasks listed in the task log with their states.
    public static String[][] mainTasks;

    public static String[][] sideTasks;

    public static byte[] sideTaskFilter;

    public static Object tempData;

    // Tables that GameScreen.data_init loads from /2 (skills, items, growth).
    public static String[] skillName;
    public static String[] skillIntro;
    public static short[][] damage;
    public static byte[] skillPropro;
    public static byte[][] heroStudySkillList;
    public static byte[][] studySkillNeedLevel;
    public static byte[] itemList;
    public static byte[] itemIcon;
    public static byte[][] monItem;
    public static short[] lvExp;
    public static String[] areaName;
    public static byte[][] monhead;
    public static byte[] beMagicIcon;
    public static byte[] attackRate;
    public static byte[][] skillAIList;
}
