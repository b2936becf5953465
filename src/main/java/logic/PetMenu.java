/*
 * Runs the in-game menus that engine.state selects: the system menu (99), hero and pet status (2,
 * 45), the buy, sell, stock and category shops (18, 19, 22, 23), the bag (36), the monster atlas
 * (40), the town with its crafting, skill and talent buildings (41), the task log (101), fusion
 * (102) and feeding (103). paintCanvas and onKey both switch on engine.state. Each painter reads
 * the shared UiDraw cursor fields (cursorX, cursorY, page, scrollTop, focusLevel) that the
 * matching key handler moves. The class also owns the bag, inventory[page][slot][column], which
 * loadItem and saveItem move to and from record 4 and which addItem, consumeItem and setEquip
 * edit, writing bag slot indexes into BattleUnit.stats. The open methods save the cursor and set
 * the state; closeMenu restores the cursor and returns to state 99.
 */
package logic;

import android.superpay.GameScreen;
import app.matrix.AnimationPlayer;
import app.matrix.GameData;
import battle.BattleUnit;
import com.input.core.event.KeyListener;

public final class PetMenu extends ui.ProgressWidget
{
	public static byte[] classGrowth;
	public static byte[][] heroBaseStats;
	public static byte[][] byteRowsAlt;
	public static byte[] heroGrowth;
	public static byte[][] statGrowth;
	public static short[][][] statRanges;
	public static String[] monsterDescs;
	/**
	 * Status row labels that refreshMenu rebuilds: three for a hero (kind 0), four or five for a
	 * pet. cursorRow indexes them and wraps at their length.
	 */
	String[] menuLabels;
	/**
	 * Pet indexes chosen at fusion steps 1 and 3. They are -1 until a pet is chosen, and
	 * drawFusionSkills checks for -1 before drawing a card.
	 */
	short fusionSlotA;
	short fusionSlotB;
	byte animTick;
	byte tempByte;
	byte pageNumber;
	/**
	 * Sub-step flag shared by several screens. In fusion step 4 it is 0 for the comparison, 1 for
	 * the inherit-skill question and 2 for the price question; in feeding (state 103), 1 means the
	 * confirm dialog is open.
	 */
	public byte subMode;
	/**
	 * Fusion hint text indexed by engine.step; drawFusionHint rewrites entry 2 for the chosen main
	 * pet's element before showing it.
	 */
	public String[] helpLines;
	public String[] tipLines;
	/**
	 * Index of selectedCreature in the array last passed to cycleUnit; openStatus seeds it so that
	 * the next cycleUnit step lands on the wanted unit.
	 */
	public byte selectedMonster;
	/**
	 * Selected status row. It becomes -1 when cycleUnit finds no live unit, and then
	 * handleStatusInput reacts only to the soft key.
	 */
	public byte cursorRow;
	/**
	 * Filled by refreshMenu: partyCount is the number of active-party members in battle, and
	 * partyPosition is the 1-based place of selectedCreature when the party is walked in the order
	 * 1, 2, 3, 0.
	 */
	public byte partyPosition;
	public byte partyCount;
	public BattleUnit selectedCreature;
	byte pageIndex;
	/**
	 * Target of almost every drawing call here, so it must be assigned before paintCanvas runs;
	 * the Graphics argument of paintCanvas is used directly only by a few states.
	 */
	public javax.microedition.lcdui.Graphics canvasGraphics;
	/**
	 * 45 caught flags read from record 4, nine per atlas zone in the block that zoneOrder picks; a
	 * flag of 1 draws that monster's atlas sprite and counts toward the zone percentage.
	 */
	public byte[] catchGrid;
	/**
	 * Unit price of each entry of shopItems, copied from GameData.prices by setupShop, so
	 * priceTable[shopCursor] prices the cell under the buy cursor.
	 */
	private short[] priceTable;
	/**
	 * Output of findItem and findFreeSlot: the matching bag slot, or -1 when there is none.
	 * pageIndex is set with it on success.
	 */
	byte slotIndex;
	/**
	 * Level of each of the five town buildings, -1 while closed and 4 at most. The level sizes the
	 * craft list, the number of skill-school columns and the talent row offered.
	 */
	public byte[] buildingLevels;
	public KeyListener keyListener;
	/**
	 * Item ids sold by the current buy shop (state 18), taken from shopLists by setupShop.
	 */
	byte[] shopItems;
	StringBuffer textBuffer;
	/**
	 * Four value/maximum pairs (life, mana, experience, lifespan) built by refreshMenu.
	 * paintStatus clips each bar to value*99/maximum pixels.
	 */
	int[][] statBars;
	byte lastAction;
	/**
	 * The bag: four pages of slots, each slot a short array whose column 0 is the item id, column
	 * 1 the count and column 2 the owner (-1 none, a hero index, or 2 for both heroes). Weapon
	 * entries on page 1 carry five header shorts before their template data.
	 */
	public short[][][] inventory;
	/**
	 * Grid pages per bag page, slot count divided by UiDraw.gridCapacity; paintBag shows it as the
	 * page total and handleBagInput passes it to navigatePaged.
	 */
	public short[] pageCounts;
	/**
	 * Item ids per category of the stock shop (state 22). The category index is UiDraw.cursorX,
	 * and paintStock also uses it as the bag page whose count is shown.
	 */
	public byte[][] shopStock;
	public byte[][] shopLists;
	public String[] shopNames;
	public byte taskPercent;
	String titleText;
	final byte[] fontSizes = {
			1, 2, 3, 3
	};
	final byte[] rowIndices = {
			18, 19, 20, 21, 41
	};
	final byte[] rowBases = {
			10, 30, 40, 50, 50
	};
	final String[][] labelPairs = {
			{
					"\u7269\u653b", "\u9b54\u653b"
			}, {
					"\u7269\u9632", "\u751f\u547d"
			}, {
					"\u9b54\u9632", "\u9b54\u6cd5"
			}, {
					"\u751f\u547d", "\u9b54\u6cd5"
			}, {
					"\u751f\u547d", "\u9b54\u6cd5"
			}
	};
	final byte[][] costPairs = {
			{
					7, 9
			}, {
					3, 5
			}, {
					4, 6
			}, {
					5, 6
			}, {
					5, 6
			}
	};
	public final String[] personalityNames = {
			"\u5f3a\u58ee", "\u609f\u6027", "\u4f53\u8d28", "\u7075\u5de7", "\u6210\u957f"
	};
	public final byte[] statIndexes = {
			0, 1, 2, 3, 15
	};
	final String[] statNames = {
			"\u7269\u653b", "\u7269\u9632", "\u6cd5\u653b", "\u6cd5\u9632"
	};
	final byte[] statTypes = {
			4, 5, 6, 7
	};
	final String[] statLabels = {
			"\u5f3a\u58ee", "\u609f\u6027", "\u5065\u5eb7", "\u654f\u6377"
	};
	final byte[] statCodes = {
			0, 1, 2, 3
	};
	/**
	 * Amount in the quantity popup. openQuantityPopup starts it at 1, and handleQuantityInput
	 * keeps it between 1 and the computed maximum.
	 */
	short quantity;
	/**
	 * Second focus level. In the bag, sell and stock screens true means the item grid has focus
	 * instead of the category tabs; in the atlas it means a zone is opened; in the town it means a
	 * building's popup is open.
	 */
	public boolean confirmed;
	/**
	 * Bag slot indexes offered by the equipment picker. Entry 0 is always -1, which setEquip
	 * treats as unequip, and collectEquipment rebuilds the rest.
	 */
	private short[] shopRows;
	/**
	 * When 1, the soft key in the buy shop leaves for the battle screen instead of the map, and
	 * the flag is cleared.
	 */
	byte pendingFlag;
	byte viewMode;
	byte[] resultBuffer;
	public byte fusionFlag;
	/**
	 * Mode passed to openStatus: 0 browses engine.scene.activeParty and any other value
	 * engine.scene.pets. State 45 input cycles the matching array, and feeding reopens the status
	 * screen only in mode 0.
	 */
	int battleMode;
	/**
	 * Absolute index into shopItems of the buy-grid cell under the cursor. paintBuyShop recomputes
	 * it every frame, and the state 18 key code reads it.
	 */
	int shopCursor;
	/**
	 * Town building whose panel is open, 0 to 4, or -1 while only the use/upgrade/cancel popup is
	 * shown.
	 */
	byte menuMode;
	String[][] craftNames;
	String[] craftDescs;
	short[] labelPositions;
	/**
	 * Item ids offered by the open crafting building, built by buildCraftList from the building's
	 * level.
	 */
	byte[] craftTable;
	/**
	 * 1 while a confirm dialog is up: the first fire sets it, the second performs the action and
	 * clears it, and the soft key counts it down.
	 */
	byte confirmFlag;
	/**
	 * Craft grid shape: pageSize pages of gridRows rows with gridCols cells each, set when a
	 * building is entered from the town popup.
	 */
	byte pageSize;
	byte gridCols;
	byte gridRows;
	byte itemBase;
	/**
	 * Item id under the craft cursor, captured on each fire so that the confirm text and the
	 * second fire use the same item.
	 */
	int craftIndex;
	/**
	 * Skill ids offered by the skill school, one row per line. The line shown is page*2 + row, and
	 * only columns up to buildingLevels[1] are drawn or can be bought.
	 */
	byte[][] skillGrid;
	/**
	 * Positions for the skill school: [0],[1] are the origin of the pet's own 4-wide slot grid,
	 * and [2],[3] the origin of the offered grid.
	 */
	int[] gridOrigin;
	/**
	 * Cell size in pixels shared by the craft, skill and talent grids and by the slide animation.
	 */
	int cellWidth;
	int cellHeight;
	/**
	 * Talent ids offered by the talent pool, one row per building level; row 4 offers eight.
	 */
	byte[][] skillRows;
	/**
	 * Spirit cost per skill-school column; gold is always ten times this, so column 3 costs 80
	 * spirit and 800 gold.
	 */
	int[] skillCosts;
	/**
	 * Spirit cost of each talent, parallel to skillRows row by row (same lengths); gold is ten
	 * times the value.
	 */
	int[][] skillCostMatrix;
	/**
	 * Talent pool positions: [0],[1] start the pet's own talent row (31 px apart), and [2],[3]
	 * start the offered grid (five per row).
	 */
	int[] skillOrigin;
	/**
	 * Line of skillGrid under the cursor in focus area 2, page*2 + cursorY. A line of 5 or more is
	 * past the table and cannot be bought.
	 */
	private byte skillRow;
	/**
	 * Current position of an icon sliding into its slot after a purchase; 0 means no slide is
	 * running.
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	/**
	 * Stage of the skill school and talent pool: 0 picks the pet with left/right, 1 picks one of
	 * its own slots, 2 picks from the offered grid.
	 */
	byte focusArea;
	/**
	 * The pet's own slot chosen in focus area 1; a purchase writes into this slot.
	 */
	byte focusIndex;
	/**
	 * Offered talent chosen in focus area 2 (cursorY*5 + cursorX), used to index skillRows and
	 * skillCostMatrix.
	 */
	int focusSkill;
	public byte selectedSlot;
	public short[] noticeQueue;
	// Saved with the map header (record 2): 1 turns the new-monster notices off; the sort mode.
	public byte noticeOff;
	public byte sortMode;
	// ScriptRunner opcode 32 waits for townState 1 and opcode 60 sets selectedItem; Sms refuses most
	// purchases while status is 1. Nothing in this class sets them.
	public byte townState;
	public byte status;
	public byte selectedItem;
	javax.microedition.lcdui.Image bannerImage;
	public byte selectedZone;
	/**
	 * Top-left corner of each atlas zone's 80-by-80 selection frame.
	 */
	short[][] zoneCoords;
	/**
	 * Nine x,y pairs per zone that place the cursor over each monster once a zone is opened.
	 */
	short[][] zoneSpots;
	/**
	 * Maps selectedZone to its block of nine in catchGrid, GameScreen.monsterNames and
	 * monsterDescs; zone 1 uses block 3, indexes 27 to 35.
	 */
	byte[] zoneOrder;
	/**
	 * Toggles between 0 and 1 to shrink the selection frame by one pixel per side; pulseTick
	 * counts frames between toggles.
	 */
	byte pulseFrame;
	byte pulseTick;
	String[] zoneNames;
	/**
	 * Sprite frame drawn for each system-menu tab, indexed by UiDraw.cursorX.
	 */
	byte[] tabFrames;
	/**
	 * Set when a fusion is paid for. paintSystemMenu then overlays fusionResult compared with
	 * fusionBefore, until the next fire or soft key in state 99 clears it.
	 */
	boolean fusionDone;
	BattleUnit fusionBefore;
	BattleUnit fusionResult;
	/**
	 * Status row (2 or 3) to reopen after feeding; it starts at 2 and is captured from
	 * UiDraw.cursorY when feeding opens.
	 */
	byte returnMode;
	final String[] elementTips = {
			"\u83b7\u53d6\u91d1\u5e01", "\u4f7f\u76ee\u6807\u6df7\u4e71", "\u4f7f\u76ee\u6807\u7269\u5c01", "\u4f7f\u76ee\u6807\u53d7\u5230\u6301\u7eed\u70e7\u4f24", "\u4f7f\u76ee\u6807\u9b54\u5c01"
	};
	/**
	 * True while the ride preview is on screen: the first fire on row 4 fills statGains and sets
	 * it, and the second fire applies the ride.
	 */
	private boolean adoptPending;
	int[] statGains;
	/**
	 * Shared hover animation, created on first use and then advanced on every draw by whichever
	 * screen calls drawHoverAnim.
	 */
	private AnimationPlayer hoverAnim;
	private GameScreen engine;

	/**
	 * Stores the engine and fills the fixed tables. inventory, catchGrid and buildingLevels stay
	 * null until loadItem runs, and canvasGraphics is assigned from outside.
	 */
	public PetMenu(GameScreen gamescreen)
	{
		quantity = 0;
		confirmed = false;
		shopRows = new short[] {
			-1
		};
		pendingFlag = 0;
		viewMode = 1;
		resultBuffer = new byte[4];
		fusionFlag = 0;
		battleMode = 0;
		shopCursor = 0;
		menuMode = -1;
		craftNames = (new String[][] {
			new String[] {
				"\u94c1", "\u5320", "\u94fa"
			}, new String[] {
				"\u4fee", "\u884c", "\u6797"
			}, new String[] {
				"\u51dd", "\u795e", "\u6c60"
			}, new String[] {
				"\u73cd", "\u5b9d", "\u574a"
			}, new String[] {
				"\u70bc", "\u4e39", "\u7089"
			}
		});
		craftDescs = (new String[] {
			"\u6b66\u5668\u4e0d\u591f\u7280\u5229\uff1f\u88c5\u5907\u4e0d\u591f\u534e\u4e3d\uff0c\u90a3\u5c31\u6765\u8fd9\u91cc\u6253\u9020\u5427\u3002", "\u597d\u7684\u6280\u80fd\u8ba9\u4f60\u7684\u5996\u517d\u66f4\u5f3a\u5927\uff0c\u6765\u7ed9\u5996\u517d\u5b66\u4e60\u66f4\u5f3a\u5927\u7684\u6280\u80fd\u5427\uff01", "\u5996\u517d\u6709\u4e0d\u597d\u7684\u5929\u8d4b\uff1f\u5feb\u6765\u8fd9\u91cc\u7ed9\u5b83\u6d17\u6389\u5e76\u6362\u4e0a\u597d\u7684\u5929\u8d4b\u554a\u3002", "\u60f3\u8981\u73cd\u8d35\u7684\u9970\u54c1\u5417\uff1f\u73cd\u5b9d\u574a\u53ef\u4ee5\u5e2e\u4f60\u54e6\uff01", "\u836f\u4e0d\u591f\u4e86\uff1f\u4e0d\u6015\uff0c\u6709\u70bc\u4e39\u7089\u5462\u4eb2\uff01"
		});
		// Five x,y pairs, one per town building, where paintTown draws the label plate and its
		// three stacked characters.
		labelPositions = (new short[] {
			291, 130, 372, 130, 425, 162, 211, 200, 304, 197
		});
		craftTable = null;
		confirmFlag = 0;
		pageSize = 2;
		gridCols = 5;
		gridRows = 4;
		itemBase = 0;
		craftIndex = 0;
		skillGrid = (new byte[][] {
			new byte[] {
				5, 6, 7, 8, 9
			}, new byte[] {
				15, 16, 17, 18, 19
			}, new byte[] {
				25, 26, 27, 28, 29
			}, new byte[] {
				35, 36, 37, 38, 39
			}, new byte[] {
				45, 46, 47, 48, 49
			}
		});
		gridOrigin = (new int[] {
			299, 52, 251, 117
		});
		cellWidth = 27;
		cellHeight = 27;
		skillRows = (new byte[][] {
			new byte[1], new byte[] {
				0, 2
			}, new byte[] {
				0, 2, 10, 6
			}, new byte[] {
				0, 2, 10, 6, 4, 8
			}, new byte[] {
				0, 2, 10, 6, 4, 8, 12, 13
			}
		});
		skillCosts = (new int[] {
			10, 20, 40, 80, 160
		});
		skillCostMatrix = (new int[][] {
			new int[] {
				10
			}, new int[] {
				10, 20
			}, new int[] {
				10, 20, 40, 40
			}, new int[] {
				10, 20, 40, 40, 80, 80
			}, new int[] {
				10, 20, 40, 40, 80, 80, 160, 160
			}
		});
		skillOrigin = (new int[] {
			288, 68, 252, 144
		});
		skillRow = 0;
		dragOffsetX = 0;
		dragOffsetY = 0;
		focusArea = 0;
		focusIndex = 0;
		focusSkill = 0;
		selectedSlot = -1;
		noticeQueue = (new short[] {
			-1, -1, -1, -1, -1, -1, -1, -1
		});
		bannerImage = null;
		selectedZone = 0;
		zoneCoords = (new short[][] {
				{ 274, 23 },
				{ 202, 73 },
				{ 353, 70 },
				{ 215, 164 },
				{ 339, 163 }
		});
		zoneSpots = (new short[][] {
			new short[] {
				334, 78, 307, 99, 347, 91, 312, 69, 300, 59,
				285, 77, 345, 61, 325, 40, 281, 50
			}, new short[] {
				220, 92, 229, 106, 238, 122, 255, 108, 228, 139,
				260, 132, 241, 70, 264, 84, 279, 119
			}, new short[] {
				378, 128, 365, 140, 396, 144, 406, 116, 386, 106,
				370, 111, 422, 133, 421, 93, 390, 83
			}, new short[] {
				247, 191, 272, 184, 227, 195, 255, 209, 290, 206,
				273, 229, 249, 233, 228, 223, 211, 215
			}, new short[] {
				364, 167, 395, 164, 403, 177, 384, 194, 358, 204,
				377, 213, 394, 228, 373, 237, 410, 219
			}
		});
		zoneOrder = (new byte[] {
			0, 3, 4, 2, 1
		});
		pulseFrame = 0;
		pulseTick = 0;
		zoneNames = (new String[] {
			"\u91d1\u7cfb-", "\u571f\u7cfb-", "\u6c34\u7cfb-", "\u706b\u7cfb-", "\u6728\u7cfb-"
		});
		tabFrames = (new byte[] {
			1, 9, 14, 35, 42
		});
		fusionDone = false;
		fusionBefore = null;
		fusionResult = null;
		returnMode = 2;
		adoptPending = false;
		statGains = null;
		hoverAnim = null;
		engine = gamescreen;
	}

	/**
	 * Opens the quantity popup. Setting engine.menuIndex to 0 is what paintBuyShop, paintBag and
	 * paintStock test to draw it and what the handlers test to route keys to handleQuantityInput.
	 */
	private void openQuantityPopup()
	{
		GameScreen.popupOptions = (new String[] {
			"\u4f7f\u7528", "\u8fd4\u56de"
		});
		engine.menuIndex = 0;
		quantity = 1;
	}

	/**
	 * Runs the quantity popup for buying (18), selling (19) and stock buying (22): it computes how
	 * many may be chosen, then applies the sale or purchase on fire or adjusts quantity on arrows.
	 */
	private void handleQuantityInput()
	{
		short max;
		// Buying is capped so that a stack never passes 99: with 30 already held, max is 69.
		if(engine.state == 18)
			max = (byte)(99 - itemCountOf(shopItems[shopCursor]));
		else
		if(engine.state == 19)
		{
			// Equipment entries with an owner may be sold only down to the copies worn, so max is
			// count minus countEquipped; owning two with one worn gives 1.
			if(currentItem().length > 2 && currentItem()[2] != -1)
			{
				max = (short)(currentItem()[1] - countEquipped(currentItem()));
				// A max of 0 or less only shows the message; the sell branch below requires max >
				// 0, so fire then does nothing.
				if(max <= 0)
					engine.showMessage("\u5df2\u7ecf\u88c5\u5907\uff0c\u4e0d\u80fd\u5356\u51fa", 0);
			} else
			{
				max = currentItem()[1];
			}
		} else
		if(engine.state == 22)
			max = (byte)(99 - itemCountOf(shopStock[UiDraw.cursorX][UiDraw.cursorY]));
		else
			max = 0;
		if(engine.isFirePressed())
		{
			if(engine.state == 18)
			{
				// Price and gold are checked against the whole quantity; when gold is short a
				// message is shown and offerRecharge(1) is called, the same code used below for
				// any gold shortage.
				if(engine.gold >= priceTable[shopCursor] * quantity)
				{
					engine.menuIndex = -1;
					engine.showMessage("\u5f97\u5230:" + itemName(shopItems[shopCursor]) + quantity + "\u4e2a", 0);
					// The message is shown first, but gold is taken only when addItem does not
					// report -1 (bag full or stack at 99).
					if(addItem(shopItems[shopCursor], quantity) != -1)
						engine.gold -= priceTable[shopCursor] * quantity;
					engine.menuIndex = -1;
				} else
				{
					engine.showMessage("\u60a8\u7684\u94b1\u4e0d\u591f\uff01", 0);
					engine.payment.offerRecharge(1);
				}
			} else
			if(engine.state == 19 && max > 0)
			{
				// Selling pays sellPrice per unit, a tenth of the list price, and lowers the stack
				// count; a count that reaches 0 leaves an empty slot.
				engine.showMessage("\u5f97\u5230\u91d1\u94b1:" + sellPrice() * quantity, 0);
				engine.gold += sellPrice() * quantity;
				currentItem()[1] -= quantity;
				engine.menuIndex = -1;
			} else
			if(engine.state == 22)
			{
				if(engine.gold >= GameData.prices[shopStock[UiDraw.cursorX][UiDraw.cursorY]] * quantity)
				{
					engine.menuIndex = -1;
					engine.showMessage("\u5f97\u5230:" + itemName(shopStock[UiDraw.cursorX][UiDraw.cursorY]) + quantity + "\u4e2a", 0);
					if(addItem(shopStock[UiDraw.cursorX][UiDraw.cursorY], quantity) != -1)
						engine.gold -= GameData.prices[shopStock[UiDraw.cursorX][UiDraw.cursorY]] * quantity;
					engine.menuIndex = -1;
				} else
				{
					engine.showMessage("\u60a8\u7684\u94b1\u4e0d\u591f\uff01", 0);
					engine.payment.offerRecharge(1);
				}
			}
		} else
		if(keyCode == GameScreen.KEY_SOFT2)
			engine.menuIndex = -1;
		else
		if(keyCode == GameScreen.KEY_DOWN)
		{
			// Down steps by ten and floors at 1, so 5 becomes 1.
			quantity -= 10;
			if(quantity <= 0)
				quantity = 1;
		} else
		if(keyCode == GameScreen.KEY_UP)
		{
			// Up steps by ten and caps at max, so 60 with max 69 becomes 69.
			quantity += 10;
			if(quantity > max)
				quantity = max;
		} else
		if(keyCode == GameScreen.KEY_LEFT)
		{
			// Left and right step by one and wrap: 1 goes to max and max goes to 1.
			quantity--;
			if(quantity <= 0)
				quantity = max;
		} else
		if(keyCode == GameScreen.KEY_RIGHT)
		{
			quantity++;
			if(quantity > max)
				quantity = 1;
		}
	}

	/**
	 * Paints the tabbed system menu (state 99) over the map, with the gold and spirit totals, and
	 * the fusion result card while fusionDone is set.
	 */
	private void paintSystemMenu()
	{
		engine.dimScreen();
		fillPanel();
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 0);
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, tabFrames[UiDraw.cursorX] + 0);
		UiDraw.resetClip();
		UiDraw.drawColoredString(canvasGraphics, GameData.menuTabs[UiDraw.cursorX], 320, 100, 17, 0);
		for(int i = 0; i < GameData.menuItems[UiDraw.cursorX].length; i++)
		{
			// Item rows are 28 px apart from y 138; the highlighted row gets the bar sprite, the
			// cursor and a bright text colour.
			int y = i * 28 + 124 + 14;
			if(i == UiDraw.cursorY)
			{
				GameScreen.drawSprite(canvasGraphics, 97, 0, 320, y, 47);
				engine.drawCursor(canvasGraphics, UiDraw.charWidth * 3 + 320, y + 14);
				canvasGraphics.setColor(16777157);
			} else
			{
				canvasGraphics.setColor(11771248);
			}
			y -= 3;
			UiDraw.drawString(canvasGraphics, GameData.menuItems[UiDraw.cursorX][i], 320, y - 6, 17);
		}

		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 278, 256, 20, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.spirit), 343, 256, 20, 0);
		// Fusion summary: six stats of the old pet against the fused one, with an up arrow and a
		// highlighted number where the new value is larger.
		if(fusionDone)
		{
			canvasGraphics.setColor(16768391);
			canvasGraphics.fillRect(226, 60, 188, 218);
			engine.drawPanel(226, 60, 188, 200);
			drawUnitCard(fusionResult, 290, 102, false);
			engine.drawX = 260;
			engine.drawY = 150;
			if(engine.panel.upArrow == null)
				engine.panel.upArrow = UiDraw.loadImage("/data/ui/up.png");
			String labels[] = {
				"\u751f\u547d", "\u9b54\u6cd5", "\u7269\u653b", "\u6cd5\u653b", "\u7269\u9632", "\u6cd5\u9632"
			};
			byte statIds[] = {
				11, 9, 4, 6, 5, 7
			};
			UiDraw.drawColoredString(canvasGraphics, "\u201c" + fusionResult.name + "\u201d", 320, engine.drawY - 18, 24, UiDraw.qualityColors[fusionResult.stats[13]]);
			UiDraw.drawColoredString(canvasGraphics, "\u5c5e\u6027\u63d0\u5347", 320, engine.drawY - 18, 20, 0);
			engine.drawPanel(226, engine.drawY + 108, 188, 22);
			// The spirit reward shown, quality stats[13] times 3, is the amount the fusion handler
			// adds.
			UiDraw.drawColoredString(canvasGraphics, "\u878d\u5408\u7ed3\u675f,\u83b7\u5f97 " + fusionResult.stats[13] * 3 + " \u7075\u6c14", 320, engine.drawY + 108 + 2, 17, 0);
			for(byte row = 0; row < labels.length; row++)
			{
				UiDraw.drawColoredString(canvasGraphics, labels[row], engine.drawX, row * 18 + engine.drawY, 20, 0);
				int arrow;
				if(fusionResult.stats[statIds[row]] > fusionBefore.stats[statIds[row]])
					arrow = 1;
				else
					arrow = 0;
				GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX + 80 + 8, engine.drawY + 4 + row * 18 + 6, arrow == 0 ? 38 : 39);
				UiDraw.drawNumber(fusionBefore.stats[statIds[row]], engine.drawX + 60 + 10 + 8, engine.drawY + 2 + row * 18 + 6, 1, 3);
				UiDraw.drawNumber(fusionResult.stats[statIds[row]], engine.drawX + 120 + 8 + 12, engine.drawY + 2 + row * 18 + 6, 1, arrow + 1);
			}

		}
		engine.drawCommandBar(canvasGraphics);
		engine.drawPopup(canvasGraphics);
	}

	/**
	 * Draws up to four pets from UiDraw.scrollTop, plus a card, lifespan (stats[24]) and the five
	 * personality values of the pet at cursorY; with no pets only the frame is drawn.
	 */
	private void paintPetList()
	{
		byte stat = 0;
		engine.scene.paintCanvas(canvasGraphics);
		engine.dimScreen();
		canvasGraphics.setColor(16768391);
		canvasGraphics.fillRect(224, 20, 189, 291);
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 18);
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 25);
		canvasGraphics.setColor(10370331);
		UiDraw.drawString(canvasGraphics, "\u5996\u517d\u5217\u8868", 254, 68, 17);
		if(engine.scene.petCount != 0)
		{
			byte index = UiDraw.scrollTop;
			// index walks the pet array while row counts screen lines, so the list stops at four
			// rows or at petCount.
			for(byte row = 0; index < engine.scene.petCount && row < 4; row++, index++)
			{
				if(index == UiDraw.cursorY)
					GameScreen.drawSprite(canvasGraphics, 97, 0, 254, row * 18 + 107, 47);
				if(engine.scene.pets[index] != null)
					UiDraw.drawShadowString(canvasGraphics, (index + 1) + "." + engine.scene.pets[index].name, 254, row * 18 + 97 - 2, 17, UiDraw.qualityColors[engine.scene.pets[index].stats[13]]);
			}

			// Relies on cursorY being a valid pet index, which navigateList in the fusion and
			// feeding handlers keeps below petCount.
			drawUnitCard(engine.scene.pets[UiDraw.cursorY], 356, 100, false);
			canvasGraphics.setColor(10370331);
			UiDraw.drawString(canvasGraphics, "\u5bff\u547d\uff1a" + engine.scene.pets[UiDraw.cursorY].stats[24], 306, 140, 20);
			for(; stat < personalityNames.length; stat++)
			{
				UiDraw.drawString(canvasGraphics, personalityNames[stat] + "\uff1a", 306, (stat + 1) * 20 + 140, 20);
				UiDraw.drawString(canvasGraphics, String.valueOf(engine.scene.pets[UiDraw.cursorY].stats[statIndexes[stat]]), UiDraw.charWidth * 3 + 306, (stat + 1) * 20 + 140, 20);
			}

		}
	}

	/**
	 * Paints the fusion screen for the current engine.step. Steps 0 and 2 prompt for a pet, 1 and
	 * 3 list pets, 4 compares the main pet with engine.panel.fusionPreview, and 5 to 7 handle
	 * skill inheritance.
	 */
	private void paintFusion()
	{
		engine.scene.paintCanvas(canvasGraphics);
		canvasGraphics.setColor(16768391);
		canvasGraphics.fillRect(224, 20, 189, 291);
		switch(engine.step)
		{
		case 0:
		case 2:
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 18);
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 22);
			canvasGraphics.setColor(16777157);
			// The cursor sits on the first slot at step 0 and on the second at step 2, after the
			// chosen main pet's card is drawn.
			if(engine.step == 0)
				engine.drawCursor(canvasGraphics, 250, 106);
			else
			if(engine.step == 2)
			{
				drawUnitCard(engine.scene.pets[fusionSlotA], 332, 70, false);
				engine.drawCursor(canvasGraphics, 250, 168);
			}
			drawFusionArrows();
			drawFusionHint(engine.step);
			break;

		case 1:
			paintPetList();
			break;

		case 3:
			paintPetList();
			break;

		// Shows both chosen pets and, for the four personality stats, the main pet's value against
		// the preview's.
		case 4:
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 18);
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 22);
			drawFusionArrows();
			drawUnitCard(engine.scene.pets[fusionSlotA], 332, 70, false);
			drawUnitCard(engine.scene.pets[fusionSlotB], 332, 204, false);
			engine.drawX = 280;
			engine.drawY = 100;
			if(engine.panel.upArrow == null)
				engine.panel.upArrow = UiDraw.loadImage("/data/ui/up.png");
			for(byte row = 0; row < statLabels.length; row++)
			{
				UiDraw.drawColoredString(canvasGraphics, statLabels[row], engine.drawX, row * 18 + engine.drawY, 20, 0);
				GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX + 80, engine.drawY + 4 + row * 18 + 6, 39);
				UiDraw.drawNumber(engine.scene.pets[fusionSlotA].stats[statCodes[row]], engine.drawX + 60, engine.drawY + 2 + row * 18 + 6, 1, 3);
				int arrow;
				// The preview number is highlighted unless it is smaller than the main pet's, so
				// an equal stat counts as a gain.
				if(engine.scene.pets[fusionSlotA].stats[statCodes[row]] > engine.panel.fusionPreview.stats[statCodes[row]])
					arrow = 0;
				else
					arrow = 1;
				UiDraw.drawNumber(engine.panel.fusionPreview.stats[statCodes[row]], engine.drawX + 120, engine.drawY + 2 + row * 18 + 6, 1, arrow + 1);
			}

			UiDraw.drawColoredString(canvasGraphics, "\u5bff\u547d", engine.drawX, engine.drawY + 72, 20, 0);
			GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX + 80, engine.drawY + 5 + 72 + 6, 38);
			UiDraw.drawNumber(engine.scene.pets[fusionSlotA].stats[24], engine.drawX + 60, engine.drawY + 2 + 72 + 6, 1, 3);
			// Fusion always costs 70 lifespan, matching addLifespan(-70) when the preview is
			// built; 120 is shown as 50.
			UiDraw.drawNumber(engine.scene.pets[fusionSlotA].stats[24] - 70, engine.drawX + 120, engine.drawY + 2 + 72 + 6, 1, 1);
			drawFusionHint(engine.step);
			// The two confirm dialogs of step 4: subMode 1 asks about inheriting the partner's
			// skill, and subMode 2 shows fusionPrice of the preview.
			if(subMode == 1)
			{
				UiDraw.drawConfirm("\u662f\u5426\u8981\u7ee7\u627f" + engine.scene.pets[fusionSlotB].name + "\u7684\u6280\u80fd\uff1f", -26);
				engine.drawCommandBar(canvasGraphics);
				engine.drawPopup(canvasGraphics);
				break;
			}
			if(subMode == 2)
			{
				UiDraw.drawConfirm("\u662f\u5426\u5b8c\u6210\u8fd9\u6b21\u878d\u5408\uff1f\u9700\u8981\u82b1\u8d39\u91d1\u5e01" + fusionPrice(engine.panel.fusionPreview), -26);
				engine.drawCommandBar(canvasGraphics);
				engine.drawPopup(canvasGraphics);
			}
			break;

		// Step 5 marks the partner's skills, step 6 marks the preview's slots to be replaced, and
		// step 7 shows the final price.
		case 5:
			drawFusionSkills(false, true);
			showSkillInfo(engine.scene.pets[fusionSlotB]);
			break;

		case 6:
			drawFusionSkills(true, false);
			showSkillInfo(engine.panel.fusionPreview);
			break;

		case 7:
			drawFusionSkills(false, false);
			UiDraw.drawConfirm("\u662f\u5426\u5b8c\u6210\u8fd9\u6b21\u878d\u5408\uff1f\u9700\u8981\u82b1\u8d39\u91d1\u5e01" + fusionPrice(engine.panel.fusionPreview), -26);
			break;

		default:
			break;
		}
	}

	private void drawFusionArrows()
	{
		for(int i = 0; i < 3; i++)
		{
			if(3 - i == Math.abs((UiDraw.tick % 8) / 2))
				canvasGraphics.setColor(65280);
			else
				canvasGraphics.setColor(39168);
			canvasGraphics.setColor(i * 7 + 112, i * 7 + 119, i * 7 + 119);
		}

	}

	/**
	 * Paints the status screen of selectedCreature: name, portrait, four stat bars, level and
	 * element, the row menu, and the detail panel of the row at cursorRow.
	 */
	private void paintStatus()
	{
		canvasGraphics.setColor(16768391);
		canvasGraphics.fillRect(200, 20, 240, 320);
		UiDraw.drawSpanSet(canvasGraphics, GameData.spriteCache[97], GameData.trackCache[97], GameData.animCache[97], 2, 320, 180, 0);
		if(selectedCreature.kind == 0)
			canvasGraphics.setColor(16777157);
		else
			canvasGraphics.setColor(UiDraw.qualityColors[selectedCreature.stats[13]]);
		textBuffer = new StringBuffer();
		UiDraw.drawShadowString(canvasGraphics, selectedCreature.name, 354, 29, 17, UiDraw.qualityColors[selectedCreature.stats[13]]);
		canvasGraphics.setColor(16777157);
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 3);
		// The row tab sprite is drawn for heroes on every row, but for pets only on rows 0 and 1.
		if(selectedCreature.kind != 1 || cursorRow < 2)
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, cursorRow + 3);
		for(byte row = 0; row < menuLabels.length; row++)
		{
			if(row == cursorRow)
			{
				GameScreen.drawSprite(canvasGraphics, 97, 0, 255, row * 17 + 150, 47);
				if(UiDraw.focusLevel == -1)
					engine.drawCursor(canvasGraphics, 290, row * 17 + 150 + 9);
			}
			UiDraw.drawString(canvasGraphics, menuLabels[row], 255, row * 17 + 143 - 2, 17);
		}

		String barLabels[] = {
			"\u751f\u547d", "\u9b54\u6cd5", "\u7ecf\u9a8c", "\u5bff\u547d"
		};
		int barColors[] = {
			12640846, 6733471, 16240931, 14360100
		};
		engine.panel.drawPortrait(selectedCreature.set, 231, 40, 1);
		GameScreen.drawSprite(canvasGraphics, 128, 0, 296, 76, 0);
		for(byte bar = 0; bar < 4; bar++)
		{
			UiDraw.resetClip();
			UiDraw.drawColoredString(canvasGraphics, barLabels[bar], 406, bar * 14 + 56 - 2 - 4, 17, 16777215);
			// Each bar is clipped to value*99/maximum pixels: 50 life of 200 shows 24 px.
			canvasGraphics.setClip(288, bar * 14 + 56, (statBars[bar][0] * 99) / statBars[bar][1], 11);
			GameScreen.drawSprite(canvasGraphics, 128, 0, 296, 76, bar + 1);
		}

		UiDraw.resetClip();
		canvasGraphics.setColor(65490);
		UiDraw.drawString(canvasGraphics, selectedCreature.stats[17] + " \u7ea7", 245, 94, 17);
		GameScreen.drawSprite(canvasGraphics, 97, 0, 277, 111, selectedCreature.stats[16] + 28);
		for(int i = 0; i < 4; i = (byte)(i + 1))
		{
			UiDraw.drawDigits(statBars[i][0], 331, i * 14 + 56, fontSizes[i]);
			UiDraw.drawDigits(statBars[i][1], 387, i * 14 + 56, fontSizes[i]);
			UiDraw.drawSlash(333, i * 14 + 56, fontSizes[i]);
		}

		// Only the detail of the selected row is drawn; rows 2 to 4 of a pet share the info text
		// panel.
		if(cursorRow == 0)
		{
			drawAttributes();
			byte kind = selectedCreature.kind;
		} else
		if(cursorRow == 1)
		{
			drawSkills();
			if(UiDraw.focusLevel != -1)
			{
				byte level = UiDraw.focusLevel;
			}
		} else
		if(cursorRow == 2)
		{
			if(selectedCreature.kind == 0)
			{
				drawEquipment();
				byte level = UiDraw.focusLevel;
			} else
			{
				if(UiDraw.refreshText == 1)
					if(selectedCreature.inBattle == 1)
						UiDraw.setInfoText("\u4f11\u6218\u72b6\u6001\u4e0b\uff0c\u5ba0\u7269\u4e0d\u80fd\u53c2\u52a0\u6218\u6597", 208, 0);
					else
						UiDraw.setInfoText("\u6bcf\u53c2\u52a0\u4e00\u6b21\u6218\u6597\u4f1a\u964d\u4f4e\u5c11\u91cf\u5bff\u547d\uff0c\u8bf7\u901a\u8fc7\u5582\u98df\u6216\u5ef6\u5e74\u4e39\u8865\u5145", 208, 0);
				drawInfoPanel();
			}
		} else
		if(cursorRow == 3)
		{
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText("\u5582\u98df\u80fd\u5c11\u91cf\u589e\u52a0\u5996\u517d\u5f53\u524d\u5bff\u547d\uff0c\u4ece\u800c\u8ba9\u5996\u517d\u80fd\u6301\u7eed\u4f5c\u6218", 208, 0);
			drawInfoPanel();
		} else
		if(cursorRow == 4)
		{
			// Row 4 draws the first hero and, when the second hero is in battle, the second one 50
			// px to the right; the cursor's cursorX picks which hero would ride.
			MapScreen.drawSprite(0, GameData.sequences[0][1][((engine.scene.animTick++ % 8) / 2) * 2], 330, 200, 0);
			if(engine.scene.partyMembers[1].inBattle == 1)
			{
				if(GameData.imageCache[1] == null)
					UiDraw.loadAnimation(1);
				MapScreen.drawSprite(1, GameData.sequences[0][1][((engine.scene.animTick++ % 8) / 2) * 2], 380, 200, 0);
			}
			if(UiDraw.focusLevel == 0)
				engine.drawCursor(canvasGraphics, UiDraw.cursorX * 50 + 138 + 200, 210);
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText("\u9a91\u4e58\u540e\u5996\u517d\u4f1a\u52a0\u5165\u6218\u6597\u4e0e\u4f60\u4e00\u8d77\u6740\u654c\u3002", 208, 0);
			drawInfoPanel();
			// Only while a ride preview is pending does the stat comparison for that hero appear.
			if(adoptPending)
				drawRideComparison(engine.scene.partyMembers[UiDraw.cursorX]);
		}
		engine.drawCommandBar(canvasGraphics);
		engine.drawPopup(canvasGraphics);
	}

	/**
	 * Draws the personality values and the four combat stats, only at the top focus level.
	 */
	private void drawAttributes()
	{
		if(UiDraw.focusLevel == -1)
		{
			// Heroes leave out the last personality entry (stats[15]); pets show all five.
			int skip = selectedCreature.kind == 0 ? 1 : 0;
			canvasGraphics.setColor(11029542);
			for(int j = 0; j < personalityNames.length - skip; j = (byte)(j + 1))
			{
				UiDraw.drawString(canvasGraphics, personalityNames[j], 310, j * 19 + 145, 20);
				UiDraw.drawString(canvasGraphics, String.valueOf(selectedCreature.stats[statIndexes[j]]), 369, j * 19 + 145, 24);
			}

			for(int k = 0; k < statNames.length; k = (byte)(k + 1))
			{
				UiDraw.drawString(canvasGraphics, statNames[k], 370, k * 19 + 145, 20);
				int base = selectedCreature.stats[statTypes[k]];
				// Physical and magic attack (k 0 and 2) add stats[31] and stats[33], which
				// setEquip fills from the weapon; the defence rows show the base stat alone.
				int total = (k != 0 && k != 2 ? 0 : selectedCreature.stats[k + 31]) + base;
				UiDraw.drawString(canvasGraphics, String.valueOf(total), 435, k * 19 + 145, 24);
			}

		}
	}

	/**
	 * Draws the skill grid and, for pets, the talent row at y 199; at focus level 0 it also places
	 * the cursor and shows the selected skill's or talent's info text.
	 */
	private void drawSkills()
	{
		if(UiDraw.focusLevel == -1 || UiDraw.focusLevel == 0)
		{
			engine.gridCellWidth = 26;
			engine.gridCellHeight = 29;
			engine.gridLeft = 306;
			engine.gridTop = 132;
			for(int i = 0; i < selectedCreature.slots[0].length; i++)
			{
				// Lays skills out gridColumns - 1 per row on a 26-by-29 grid from (306, 132).
				int x = (i % (UiDraw.gridColumns - 1)) * engine.gridCellWidth + engine.gridLeft;
				int y = (i / (UiDraw.gridColumns - 1)) * engine.gridCellHeight + engine.gridTop;
				engine.panel.drawSkillIcon(selectedCreature.slots[0][i], x, y);
			}

			if(selectedCreature.kind == 1)
			{
				for(int j = 0; j < selectedCreature.talents.length; j++)
				{
					int x = engine.gridCellWidth * j + engine.gridLeft;
					engine.panel.drawSkillIcon(selectedCreature.talentIcon(j), x, 199);
				}

			}
			// skillY 2 is the talent row; moving gridTop down 10 makes the cursor formula below
			// land on the row drawn at y 199 instead of a third grid row at y 190.
			if(UiDraw.focusLevel == 0 && selectedCreature.skillY == 2)
				engine.gridTop += 10;
		}
		if(UiDraw.focusLevel == 0)
		{
			engine.drawCursor(canvasGraphics, (engine.gridLeft - 2 + 6) + (selectedCreature.skillX + 1) * engine.gridCellWidth, (engine.gridTop + 9 - 2) + (selectedCreature.skillY + 1) * engine.gridCellHeight);
			if(selectedCreature.skillY == 2)
			{
				if(UiDraw.refreshText == 1)
					UiDraw.setInfoText(selectedCreature.talentDescription(selectedCreature.skillX), 208, 0);
				drawInfoPanel();
			} else
			if(selectedCreature.selectedSkill() >= 0)
			{
				if(UiDraw.refreshText == 1)
					UiDraw.setInfoText("#2" + GameScreen.skillName(selectedCreature.selectedSkill()) + "(" + (selectedCreature.selectedSkillLevel() + 1) + "\u7ea7)\uff1a" + "#\u56de#1" + GameScreen.skillDescription(selectedCreature.selectedSkill(), selectedCreature.selectedSkillLevel()) + "#\u56de\u9b54\u6cd5\u6d88\u8017\uff1a" + BattleScene.manaCost(selectedCreature), 190, 0);
				drawInfoPanel();
			}
		}
	}

	/**
	 * Draws a hero's equipment. At focus 0 it draws the five slot icons with the hovered item's
	 * name and text; at focus 1 it draws the picker from shopRows with stat changes for the
	 * candidate under the cursor.
	 */
	private void drawEquipment()
	{
		short itemId = 0;
		// Focus 0 reads the equipped bag slot of the hovered row; focus 1 reads the candidate
		// cell. Either is turned into an item id on the row's bag page.
		if(UiDraw.focusLevel == 0)
			itemId = equippedItemId(slotPage(engine.menuIndex), selectedCreature.stats[rowIndices[engine.menuIndex]]);
		else
		if(UiDraw.focusLevel == 1)
			itemId = equippedItemId(slotPage(engine.menuIndex), shopRows[UiDraw.cursorY * 4 + UiDraw.cursorX]);
		if(UiDraw.focusLevel == 0 || UiDraw.focusLevel == 1)
		{
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText("#\u56de" + itemDescription(itemId), 200, 0);
			// The id is cast to a byte for drawItemName, which only picks a colour and looks up
			// the name.
			drawItemName((byte)itemId, 200, 254);
			UiDraw.drawInfoText(55, 220, 254, 3);
		}
		if(GameData.imageCache[selectedCreature.heroIndex()] == null)
			UiDraw.loadAnimation(selectedCreature.heroIndex());
		MapScreen.drawSprite(selectedCreature.heroIndex(), GameData.sequences[0][1][((engine.scene.animTick++ % 8) / 2) * 2], 360, 200, 0);
		canvasGraphics.setColor(16777157);
		if(UiDraw.focusLevel == -1 || UiDraw.focusLevel == 0)
		{
			int row = engine.menuIndex;
			int top = 137;
			// Rows 0 to 2 are in the left column from y 137, rows 3 and 4 in the right column (80
			// px over) from y 152; menuIndex 4 therefore is right-column row 1.
			if(engine.menuIndex >= 3)
			{
				top = 152;
				row = (byte)(engine.menuIndex - 3);
			}
			for(int i = 0; i < rowIndices.length; i = (byte)(i + 1))
			{
				short equipped = equippedItemId(slotPage(i), selectedCreature.stats[rowIndices[i]]);
				if(equipped != -1)
					engine.panel.drawItemIcon(equipped, (i >= 3 ? 1 : 0) * 80 + 307, i >= 3 ? (i - 3) * 31 + 152 : i * 31 + 137);
			}

			if(UiDraw.focusLevel == 0)
			{
				drawHoverAnim((engine.menuIndex >= 3 ? 1 : 0) * 80 + 307 + 15 - 1, (row + 1) * 31 + top - 9);
				row++;
				engine.drawCursor(canvasGraphics, (engine.menuIndex >= 3 ? 1 : 0) * 80 + 338, top + row * 31);
			}
			return;
		}
		if(UiDraw.focusLevel == 1)
		{
			UiDraw.drawFrame(211, 120, 216, 129);
			int current = selectedCreature.stats[engine.menuIndex + 18];
			short candidate = shopRows[UiDraw.cursorY * 4 + UiDraw.cursorX];
			short newSecond;
			short oldSecond;
			short newFirst;
			short oldFirst;
			// Weapons compare costPairs columns through weaponStat and rows 1 and 2 through
			// armorStat; accessory rows 3 and 4 show no stat changes.
			if(engine.menuIndex == 0)
			{
				oldFirst = weaponStat(current, costPairs[engine.menuIndex][0]);
				newFirst = weaponStat(candidate, costPairs[engine.menuIndex][0]);
				oldSecond = weaponStat(current, costPairs[engine.menuIndex][1]);
				newSecond = weaponStat(candidate, costPairs[engine.menuIndex][1]);
			} else
			if(engine.menuIndex != 3 && engine.menuIndex != 4)
			{
				oldFirst = armorStat(current, costPairs[engine.menuIndex][0]);
				newFirst = armorStat(candidate, costPairs[engine.menuIndex][0]);
				oldSecond = armorStat(current, costPairs[engine.menuIndex][1]);
				newSecond = armorStat(candidate, costPairs[engine.menuIndex][1]);
			} else
			{
				newSecond = 0;
				oldSecond = 0;
				newFirst = 0;
				oldFirst = 0;
			}
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 6);
			// Cell 0 is the unequip choice, drawn as a red cross, because shopRows[0] is -1.
			if(UiDraw.cursorX == 0 && UiDraw.cursorY == 0)
				UiDraw.drawColoredString(canvasGraphics, "\u5378\u4e0b\u88c5\u5907", 256, 134, 17, 0);
			else
			if(engine.menuIndex != 3 && engine.menuIndex != 4)
				UiDraw.drawColoredString(canvasGraphics, "\u5c5e\u6027\u63d0\u5347\uff1a", 256, 134, 17, 0);
			if(engine.menuIndex != 3 && engine.menuIndex != 4)
			{
				UiDraw.drawColoredString(canvasGraphics, labelPairs[engine.menuIndex][0], 228, 154, 20, 0);
				drawDelta(newFirst - oldFirst, UiDraw.charWidth * 3 + 20 + 200, 154);
				UiDraw.drawColoredString(canvasGraphics, labelPairs[engine.menuIndex][1], 228, 174, 20, 0);
				drawDelta(newSecond - oldSecond, UiDraw.charWidth * 3 + 20 + 200, 174);
			}
			canvasGraphics.setColor(16777157);
			short candidates[] = shopRows;
			// The picker always walks 12 cells, 4 per row and 30 px tall; cells past
			// shopRows.length draw nothing but can still hold the cursor.
			for(int i = 0; i < 12; i = (byte)(i + 1))
			{
				if(i == 0)
				{
					canvasGraphics.setColor(16711680);
					canvasGraphics.drawLine(310, 138, 329, 157);
					canvasGraphics.drawLine(310, 157, 329, 138);
				} else
				if(i < shopRows.length)
				{
					short icon = equippedItemId(slotPage(engine.menuIndex), shopRows[i]);
					engine.panel.drawItemIcon(icon, (i % 4) * 26 + 309 - 2, (i / 4) * 30 + 137 - 3);
				}
				if(i == UiDraw.cursorY * 4 + UiDraw.cursorX)
				{
					drawHoverAnim(UiDraw.cursorX * 26 + 309 + 13 - 2, UiDraw.cursorY * 30 + 137 + 15 + 5);
					engine.drawCursor(canvasGraphics, (UiDraw.cursorX + 1) * 26 + 309, (UiDraw.cursorY + 1) * 30 + 137);
				}
			}

		}
	}

	private static void drawInfoPanel()
	{
		UiDraw.drawInfoText(55, 220, 254, 3);
	}

	private void fillPanel()
	{
		canvasGraphics.setColor(16768391);
		canvasGraphics.fillRect(224, 89, 189, 191);
	}

	// How many heroes currently wear this item (either in its slot or the extra accessory slot 41).
	private byte countEquipped(short item[])
	{
		// Picks the equipment slot from the id range: 10 to 29 is slot 0, 30 to 39 slot 1, 40 to
		// 49 slot 2, anything else slot 3. Id 35 is therefore looked up on bag page 2.
		int slot;
		if(item[0] >= 10 && item[0] < 30)
			slot = 0;
		else
		if(item[0] >= 30 && item[0] < 40)
			slot = 1;
		else
		if(item[0] >= 40 && item[0] < 50)
			slot = 2;
		else
			slot = 3;
		byte page = slotPage(slot);
		byte count;
		// The first hero counts at most once, even when the slot and the extra slot both hold this
		// id, so the result is 0, 1 or 2.
		if(engine.scene.partyMembers[0].stats[slot + 18] != -1 && inventory[page][engine.scene.partyMembers[0].stats[slot + 18]][0] == item[0] || engine.scene.partyMembers[0].stats[41] != -1 && inventory[page][engine.scene.partyMembers[0].stats[41]][0] == item[0])
			count = 1;
		else
			count = 0;
		// The second hero adds one for a match in its slot, or else for a match in its extra slot
		// 41.
		if(engine.scene.partyMembers[1].stats[slot + 18] != -1 && inventory[page][engine.scene.partyMembers[1].stats[slot + 18]][0] == item[0])
		{
			count++;
			return count;
		}
		if(engine.scene.partyMembers[1].stats[41] == -1 || inventory[page][engine.scene.partyMembers[1].stats[41]][0] != item[0])
			return count;
		count++;
		return count;
	}

	/**
	 * Fills craftTable from the building level. Building 0 gives four weapon and armour id runs,
	 * building 3 ids from 50, and building 4 ids from 0; buildings 1 and 2 leave it unchanged.
	 */
	private void buildCraftList(byte building)
	{
		int i = 0;
		switch(building)
		{
		case 0:
			// Each run is (level+1)*2 long: level 1 gives 10 to 13, 20 to 23, 30 to 33 and 40 to
			// 43, 16 ids in all, and level 4 fills two 5-by-4 pages exactly.
			craftTable = new byte[(buildingLevels[building] + 1) * 2 * 4];
			for(; i < (buildingLevels[building] + 1) * 2; i++)
			{
				craftTable[i] = (byte)(i + 10);
				craftTable[(buildingLevels[building] + 1) * 2 + i] = (byte)(i + 20);
				craftTable[(buildingLevels[building] + 1) * 2 * 2 + i] = (byte)(i + 30);
				craftTable[(buildingLevels[building] + 1) * 2 * 3 + i] = (byte)(i + 40);
			}

			break;

		case 3:
			craftTable = new byte[(buildingLevels[building] + 1) * 2];
			for(; i < (buildingLevels[building] + 1) * 2; i++)
				craftTable[i] = (byte)(i + 50);

			break;

		case 4:
			// Building 4 gets one extra id at levels 2 and 3: level 2 offers ids 0 to 6, and level
			// 4 offers ids 0 to 9.
			byte size = (byte)((buildingLevels[building] + 1) * 2);
			if(buildingLevels[building] >= 2 && buildingLevels[building] < 4)
				size = (byte)((buildingLevels[building] + 1) * 2 + 1);
			craftTable = new byte[size];
			for(; i < size; i++)
				craftTable[i] = (byte)(i + 0);

			break;

		default:
			break;
		}
	}

	/**
	 * Enters a status screen. It saves the cursor, puts cursorY on row and picks the first unit
	 * with cycleUnit; state 2 is a hero and state 45 a pet.
	 */
	private void openStatus(byte state, byte row, int mode)
	{
		battleMode = mode;
		viewMode = 1;
		engine.state = state;
		UiDraw.saveCursor();
		UiDraw.cursorY = row;
		UiDraw.scrollTop = 0;
		UiDraw.cursorX = 0;
		if(engine.state == 2)
		{
			// Equipment owners in the bag are copied into the heroes' slot stats first, so the
			// equipment view matches the bag.
			syncEquipment();
			// cycleUnit steps one index past row, so row 0 shows activeParty[1] and row 1
			// activeParty[2], or the next live entry after them.
			selectedMonster = row;
			cycleUnit(1, engine.scene.activeParty);
			selectedCreature.kind = 0;
		} else
		if(engine.state == 45)
		{
			// Rows 2 and 3 view the pets in activeParty[0] and activeParty[3]; an empty place
			// closes the menu with a message.
			if(row == 2 && engine.scene.activeParty[0].inBattle == 0 || row == 3 && engine.scene.activeParty[3].inBattle == 0)
			{
				engine.showMessage("\u6b64\u4f4d\u7f6e\u65e0\u5996\u517d\u53c2\u6218\uff0c\u65e0\u6cd5\u67e5\u770b", 0);
				engine.scene.menuCursor = 0;
				cursorRow = 0;
				closeMenu();
				return;
			}
			if(mode == 0)
				selectedMonster = (new byte[] { -1, 2 })[row - 2];
			cycleUnit(1, mode == 0 ? engine.scene.activeParty : engine.scene.pets);
			selectedCreature.kind = 1;
		}
		engine.menuIndex = -1;
	}

	/**
	 * Colours the name by quality. Ids 0 to 9 use a fixed mapping, other ids use (id % 10) / 2: id
	 * 27 gives quality 3 and id 34 quality 2. The text is centred in a band of the given width.
	 */
	private void drawItemName(byte item, int width, int y)
	{
		if(item == 0 || item == 3)
			canvasGraphics.setColor(UiDraw.qualityColors[0]);
		else
		if(item == 1 || item == 4)
			canvasGraphics.setColor(UiDraw.qualityColors[1]);
		else
		if(item == 2 || item == 5 || item == 7)
			canvasGraphics.setColor(UiDraw.qualityColors[2]);
		else
		if(item == 6 || item == 8)
			canvasGraphics.setColor(UiDraw.qualityColors[3]);
		else
		if(item == 9)
			canvasGraphics.setColor(UiDraw.qualityColors[4]);
		else
			canvasGraphics.setColor(UiDraw.qualityColors[item % 10 / 2]);
		// (640 - width) >> 1 starts a 200-pixel band at x 220.
		UiDraw.drawString(canvasGraphics, itemName(item) + "\uff1a", 640 - width >> 1, y, 20);
	}

	/**
	 * Draws a stat change as "+n" in blue or "n" in red; a change of 0 draws nothing.
	 */
	private void drawDelta(int delta, int x, int y)
	{
		if(delta > 0)
		{
			canvasGraphics.setColor(255);
			UiDraw.drawString(canvasGraphics, "+" + delta, x, y, 20);
		} else
		if(delta < 0)
		{
			canvasGraphics.setColor(16711680);
			UiDraw.drawString(canvasGraphics, String.valueOf(delta), x, y, 20);
		}
	}

	/**
	 * Shows the info text for the unit's selected skill, or nothing when the selected slot holds
	 * no skill.
	 */
	private void showSkillInfo(BattleUnit unit)
	{
		if(unit.selectedSkill() >= 0)
		{
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText("#2" + GameScreen.skillName(unit.selectedSkill()) + "(" + (unit.selectedSkillLevel() + 1) + "\u7ea7)\uff1a#1" + GameScreen.skillDescription(unit.selectedSkill(), unit.selectedSkillLevel()), 188, 0);
			UiDraw.drawInfoText(75, 225, 222, 4);
		}
	}

	/**
	 * Draws a unit's portrait and level. The full card also draws life and mana bars with numbers
	 * and the element icon; the compact card clips the frame to the 36-pixel portrait box.
	 */
	private void drawUnitCard(BattleUnit unit, int x, int y, boolean compact)
	{
		engine.panel.drawPortrait(unit.set, x - 53, y - 14, 0);
		if(!compact)
		{
			GameScreen.drawSprite(canvasGraphics, 97, 0, x, y, 63);
			UiDraw.drawDigits(unit.stats[17], x - 25, y + 8, 3);
			int values[] = {
				unit.stats[10], unit.stats[11], unit.stats[8], unit.stats[9]
			};
			int barOffsets[] = {
				-20, 0
			};
			int textOffsets[] = {
				-11, 2
			};
			for(int k = 0; k < 2; k++)
			{
				// Bar width is current*87/maximum + 8: 30 of 60 life gives 51 px.
				canvasGraphics.setClip(x - 62 + 36 + 5, barOffsets[k] + y, (values[k * 2] * 87) / values[k * 2 + 1] + 8, 20);
				GameScreen.drawSprite(canvasGraphics, 97, 0, x, y, 76);
				UiDraw.resetClip();
				UiDraw.drawDigits(values[k * 2], x + 20 - 2, textOffsets[k] + y, fontSizes[k]);
				UiDraw.drawDigits(values[k * 2 + 1], x + 29 + String.valueOf(values[k * 2 + 1]).length() * 7, textOffsets[k] + y, fontSizes[k]);
				UiDraw.drawSlash(x + 20, textOffsets[k] + y, fontSizes[k]);
			}

			GameScreen.drawSprite(canvasGraphics, 97, 0, x - 10, y + 20, unit.stats[16] + 28);
			return;
		}
		canvasGraphics.setClip(x - 57, y - 18, 36, 36);
		GameScreen.drawSprite(canvasGraphics, 97, 0, x, y, 63);
		UiDraw.resetClip();
		UiDraw.drawDigits(unit.stats[17], x - 25, y + 8, 3);
	}

	// Adds or removes the bonus that an accessory gives.
	private static void applyAccessory(BattleUnit unit, int item, boolean wear)
	{
		// Each id from 50 to 59 moves one stat by a fixed amount, so wearing and then removing the
		// same item restores the stat. Id 57 instead sets stats[43] to 1 or 0, and other ids
		// change nothing.
		switch(item)
		{
		case 50:
			unit.stats[32] = wear ? unit.stats[32] + 20 : unit.stats[32] - 20;
			break;

		case 51:
			unit.stats[34] = wear ? unit.stats[34] + 20 : unit.stats[34] - 20;
			break;

		case 52:
			unit.stats[37] = wear ? unit.stats[37] + 150 : unit.stats[37] - 150;
			break;

		case 53:
			unit.stats[38] = wear ? unit.stats[38] + 90 : unit.stats[38] - 90;
			break;

		case 54:
			unit.stats[31] = wear ? unit.stats[31] + 120 : unit.stats[31] - 120;
			break;

		case 55:
			unit.stats[33] = wear ? unit.stats[33] + 120 : unit.stats[33] - 120;
			break;

		case 56:
			unit.stats[42] = wear ? unit.stats[42] + 100 : unit.stats[42] - 100;
			break;

		case 57:
			unit.stats[43] = wear ? 1 : 0;
			break;

		case 58:
			unit.stats[44] = wear ? unit.stats[44] + 50 : unit.stats[44] - 50;
			break;

		case 59:
			unit.stats[45] = wear ? unit.stats[45] + 50 : unit.stats[45] - 50;
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the preview's skill grid at y 85 and the partner's at y 150, each with a compact card;
	 * the flags choose which grid shows the cursor.
	 */
	private void drawFusionSkills(boolean markPreview, boolean markPartner)
	{
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 18);
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 24);
		if(fusionSlotA != -1)
		{
			BattleUnit preview = engine.panel.fusionPreview;
			drawUnitCard(preview, 283, 103, true);
			drawSkillGrid(preview, 85, markPreview);
		}
		if(fusionSlotB != -1)
		{
			// At step 8 the partner card and grid are left out.
			if(engine.step == 8)
				return;
			BattleUnit partner = engine.scene.pets[fusionSlotB];
			drawUnitCard(partner, 283, 168, true);
			drawSkillGrid(partner, 150, markPartner);
		}
		UiDraw.resetClip();
	}

	/**
	 * Handles status-screen keys. At focus level -1 it moves between rows and units and enters a
	 * row; at higher levels it runs the row's action (use a skill, equip, ride) or moves inside
	 * it.
	 */
	private void handleStatusInput(BattleUnit units[])
	{
		// Called first so that engine.panel sees the same key state as this handler.
		engine.panel.syncInput();
		if(UiDraw.focusLevel == -1)
		{
			// cursorRow -1 means no live unit, and then only the soft key passes, which closes the
			// menu.
			if(keyCode == GameScreen.KEY_SOFT2 || cursorRow != -1)
				if(engine.isFirePressed())
				{
					// Row 0 has nothing to enter; row 1 moves focus into the skill grid for heroes
					// and pets alike.
					if((engine.state == 2 || engine.state == 45) && cursorRow != 0)
						if(cursorRow == 1)
							UiDraw.focusLevel = 0;
						else
						if(selectedCreature.kind == 1)
						{
							if(cursorRow == 2)
							{
								if(engine.state == 2 || engine.state == 45)
									if(selectedCreature.riderIndex != 0 && selectedCreature.inBattle == 0)
									{
										engine.scene.partyMembers[selectedCreature.riderIndex - 1].setLeader(null);
										selectedCreature.riderIndex = 0;
										engine.showMessage(selectedCreature.name + "\u5df2\u8131\u79bb\u6218\u6597\u5e8f\u5217\u3002", 0);
										refreshMenu();
									} else
									{
										engine.scene.toggleBattle(selectedCreature, true);
									}
							} else
							if(cursorRow == 3)
							{
								// Feeding remembers the status state and the status row
								// (returnMode) so that state 103 can come back to the same view.
								engine.savedState = engine.state;
								returnMode = UiDraw.cursorY;
								engine.state = 103;
								subMode = 0;
								UiDraw.cursorY = 0;
								UiDraw.scrollTop = 0;
							} else
							if(cursorRow == 4)
								if(selectedCreature.riderIndex != 0)
									engine.showMessage("\u8be5\u5996\u517d\u5df2\u88ab#2" + engine.scene.partyMembers[selectedCreature.riderIndex - 1].name + "#0\u9a91\u4e58\u3002", 0);
								else
									UiDraw.focusLevel = 0;
						} else
						if(cursorRow == 2)
						{
							UiDraw.focusLevel = 0;
							engine.menuIndex = 0;
						}
				} else
				if(keyCode == GameScreen.KEY_LEFT)
					cycleUnit(-1, units);
				else
				if(keyCode == GameScreen.KEY_RIGHT)
					cycleUnit(1, units);
				else
				if(keyCode == GameScreen.KEY_UP)
				{
					cursorRow--;
					if(cursorRow < 0)
						cursorRow = (byte)(menuLabels.length - 1);
				} else
				if(keyCode == GameScreen.KEY_DOWN)
				{
					cursorRow++;
					if(cursorRow >= menuLabels.length)
						cursorRow = 0;
				} else
				if(keyCode == GameScreen.KEY_SOFT2 && (engine.state == 2 || engine.state == 45))
				{
					engine.scene.menuCursor = 0;
					cursorRow = 0;
					closeMenu();
				}
		} else
		if(engine.isFirePressed())
		{
			switch(cursorRow)
			{
			case 0:
				UiDraw.focusLevel = -1;
				break;

			case 1:
				if(UiDraw.focusLevel == 0)
				{
					// The talent row cannot be used, so fire there only steps focus back out.
					if(selectedCreature.skillY == 2)
					{
						UiDraw.focusLevel--;
						break;
					}
					// Skills are used from the menu only in states 2 and 45, only by a living
					// unit, and only for skill ids 54, 15, 22 and 25.
					if(engine.state != 2 && engine.state != 45)
						break;
					if(selectedCreature.isAlive())
					{
						byte skill = selectedCreature.selectedSkill();
						if(skill != 54 && skill != 15 && skill != 22 && skill != 25)
						{
							engine.showMessage("\u65e0\u6cd5\u4f7f\u7528", 0);
							break;
						}
						int mana = selectedCreature.stats[8];
						// stats[8] is compared with the negated BattleScene.manaCost before
						// engine.panel.useSelected runs.
						if(mana < -BattleScene.manaCost(selectedCreature))
						{
							engine.showMessage("\u9b54\u6cd5\u503c\u4e0d\u591f", 0);
							break;
						}
						engine.panel.useSelected();
						break;
					}
					engine.showMessage("\u5df2\u7ecf\u6b7b\u4ea1", 0);
				}
				break;

			case 2:
				if(selectedCreature.kind == 0)
				{
					if(UiDraw.focusLevel == 0)
					{
						// Both accessory rows (3 and 4) list candidates from accessory slot 3; the
						// picker then starts at cell 0, the unequip choice.
						collectEquipment(engine.menuIndex == 4 ? 3 : engine.menuIndex, selectedCreature.heroIndex());
						UiDraw.focusLevel = 1;
						UiDraw.refreshText = 1;
						UiDraw.scrollTop = 0;
						UiDraw.cursorX = 0;
						UiDraw.cursorY = 0;
						break;
					}
					if(UiDraw.focusLevel == 1)
					{
						UiDraw.focusLevel = 0;
						UiDraw.refreshText = 1;
						// The chosen cell's bag index, or -1 for cell 0, is equipped into the
						// hovered row, and refreshMenu rebuilds the bars from the new stats.
						setEquip(selectedCreature, engine.menuIndex, shopRows[UiDraw.cursorY * 4 + UiDraw.cursorX]);
						refreshMenu();
					}
				}
				break;

			case 4:
				// The first fire builds the six-value preview in statGains (life, mana, physical
				// and magic attack, both defences) for the hero under cursorX; the second fire
				// applies the ride.
				if(!adoptPending)
				{
					adoptPending = true;
					BattleUnit hero = engine.scene.partyMembers[UiDraw.cursorX];
					// Share of the pet's stats given to its rider, by pet quality stats[13]: 10,
					// 15, 20, 30 or 40 percent.
					int rates[] = {
						10, 15, 20, 30, 40
					};
					statGains = new int[6];
					// Preview of the hero's stats with this pet as mount, minus the current mount's share.
					if(hero.stats[39] < 0)
					{
						// With hero life stats[11] 500 and a quality-2 pet with 300, the preview
						// is 500 + 300*20/100 = 560.
						statGains[0] = hero.stats[11] + (selectedCreature.stats[11] * rates[selectedCreature.stats[13]]) / 100;
						statGains[1] = hero.stats[9] + (selectedCreature.stats[9] * rates[selectedCreature.stats[13]]) / 100;
						statGains[2] = hero.stats[4] + hero.stats[31] + (selectedCreature.getAttack() * rates[selectedCreature.stats[13]]) / 100;
						statGains[3] = hero.stats[6] + hero.stats[33] + (selectedCreature.magicAttack() * rates[selectedCreature.stats[13]]) / 100;
						statGains[4] = hero.stats[5] + (selectedCreature.stats[5] * rates[selectedCreature.stats[13]]) / 100;
						statGains[5] = hero.stats[7] + (rates[selectedCreature.stats[13]] * selectedCreature.stats[7]) / 100;
						break;
					}
					// stats[39] of 0 or more means a current mount, whose share comes off first: a
					// quality-1 mount with 200 life takes 30, so the same pet previews 530.
					statGains[0] = (hero.stats[11] - (hero.leader.stats[11] * rates[hero.leader.stats[13]]) / 100) + (selectedCreature.stats[11] * rates[selectedCreature.stats[13]]) / 100;
					statGains[1] = (hero.stats[9] - (hero.leader.stats[9] * rates[hero.leader.stats[13]]) / 100) + (selectedCreature.stats[9] * rates[selectedCreature.stats[13]]) / 100;
					statGains[2] = ((hero.stats[4] + hero.stats[31]) - (hero.leader.getAttack() * rates[hero.leader.stats[13]]) / 100) + (selectedCreature.getAttack() * rates[selectedCreature.stats[13]]) / 100;
					statGains[3] = ((hero.stats[6] + hero.stats[33]) - (hero.leader.magicAttack() * rates[hero.leader.stats[13]]) / 100) + (selectedCreature.magicAttack() * rates[selectedCreature.stats[13]]) / 100;
					statGains[4] = (hero.stats[5] - (hero.leader.stats[5] * rates[hero.leader.stats[13]]) / 100) + (selectedCreature.stats[5] * rates[selectedCreature.stats[13]]) / 100;
					statGains[5] = (hero.stats[7] - (rates[hero.leader.stats[13]] * hero.leader.stats[7]) / 100) + (rates[selectedCreature.stats[13]] * selectedCreature.stats[7]) / 100;
					break;
				}
				adoptPending = false;
				// The old mount is released, its battle flag toggled and the hero detached before
				// setLeader takes the new pet; clearInactiveParty and refreshMenu then bring party
				// and labels up to date.
				if(engine.scene.partyMembers[UiDraw.cursorX].stats[39] >= 0)
				{
					engine.scene.partyMembers[UiDraw.cursorX].leader.riderIndex = 0;
					engine.scene.toggleBattle(engine.scene.partyMembers[UiDraw.cursorX].leader, true);
					engine.scene.partyMembers[UiDraw.cursorX].setLeader(null);
				}
				engine.scene.partyMembers[UiDraw.cursorX].setLeader(selectedCreature);
				engine.scene.clearInactiveParty();
				refreshMenu();
				engine.showMessage("\u5df2\u9a91\u4e58\u201c" + selectedCreature.name + "\u201d", 0);
				UiDraw.focusLevel--;
				break;

			default:
				break;
			}
		} else
		if(keyCode == 55)
			cycleUnit(-1, units);
		else
		if(keyCode == 57)
			cycleUnit(1, units);
		else
		if(keyCode == GameScreen.KEY_SOFT2)
		{
			// The soft key first dismisses a pending ride preview and only then steps focus back
			// out.
			if(adoptPending)
				adoptPending = false;
			else
				UiDraw.focusLevel--;
		} else
		if(keyCode == GameScreen.KEY_UP || keyCode == GameScreen.KEY_DOWN || keyCode == GameScreen.KEY_LEFT || keyCode == GameScreen.KEY_RIGHT)
			switch(cursorRow)
			{
			case 1:
				if(UiDraw.focusLevel == 0)
					engine.panel.moveSkillCursor(selectedCreature);
				break;

			case 2:
				if(selectedCreature.kind == 0)
				{
					if(UiDraw.focusLevel == 0)
					{
						if(keyCode == GameScreen.KEY_DOWN)
						{
							UiDraw.refreshText = 1;
							// Up and down step through the five equipment rows with wrap-around;
							// left and right jump between the columns (rows 0 to 2 against 3 and
							// 4), landing on row 3 or row 0.
							engine.menuIndex++;
							if(engine.menuIndex >= 5)
								engine.menuIndex = 0;
							break;
						}
						if(keyCode == GameScreen.KEY_UP)
						{
							UiDraw.refreshText = 1;
							engine.menuIndex--;
							if(engine.menuIndex < 0)
								engine.menuIndex = 4;
							break;
						}
						if(keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT)
							break;
						UiDraw.refreshText = 1;
						if(engine.menuIndex < 3)
						{
							engine.menuIndex = 3;
							break;
						}
						engine.menuIndex = 0;
						break;
					}
					// Picker moves are blocked at the grid edges and past the last filled cell, so
					// with three candidates the cursor cannot move right of cell 2.
					if(keyCode == GameScreen.KEY_LEFT && UiDraw.cursorY * 4 + UiDraw.cursorX == 0 || keyCode == GameScreen.KEY_RIGHT && UiDraw.cursorY * 4 + UiDraw.cursorX >= shopRows.length - 1 || keyCode == GameScreen.KEY_DOWN && (UiDraw.cursorY + 1) * 4 + UiDraw.cursorX >= shopRows.length || keyCode == GameScreen.KEY_UP && UiDraw.cursorY - 1 < 0)
						break;
					UiDraw.navigateGrid(1, 4, 3);
				}
				break;

			case 4:
				// On the ride row the hero cursor moves only when the second hero is in battle.
				if(engine.scene.partyMembers[1].inBattle != 0)
					UiDraw.navigateGrid(1, 2, 0);
				break;

			default:
				break;
			}
	}

	/**
	 * Gold cost of a fusion, from quality q = stats[13] and level L = stats[17]: (q+6)*L +
	 * (L/5+1)*(q*20+120). Quality 2 at level 12 costs 96 + 3*160 = 576.
	 */
	private static int fusionPrice(BattleUnit unit)
	{
		return (unit.stats[13] + 6) * unit.stats[17] + (unit.stats[17] / 5 + 1) * (unit.stats[13] * 20 + 120);
	}

	/**
	 * Paints the crafting grid of a building. It shows the item under the cursor with its gold and
	 * spirit cost, the page counter, and the confirm dialog for craftIndex when confirmFlag is 1.
	 */
	private void drawCraftGrid(byte building)
	{
		UiDraw.drawColoredString(canvasGraphics, craftNames[building][0] + craftNames[building][1] + craftNames[building][2], 320, 56, 17, 0);
		for(int i = 0; i < gridCols * gridRows; i++)
		{
			// Cells are numbered page by page: with 5 columns and 4 rows, page 1 row 2 column 3 is
			// craftTable[33]. Drawing stops at the table's end.
			int k = UiDraw.page * gridCols * gridRows + i;
			if(k >= craftTable.length)
				break;
			if(i == UiDraw.cursorY * gridCols + UiDraw.cursorX)
			{
				drawItemName(craftTable[k], 180, 195);
				if(UiDraw.refreshText == 1)
					UiDraw.setInfoText(itemDescription(craftTable[k]) + "#\u56de\u6d88\u8017\u91d1\u94b1:" + goldCost(craftTable[k]) + "#\u56de\u6d88\u8017\u7075\u6c14:" + spiritCost(craftTable[k]), 180, 0);
				canvasGraphics.setColor(10370331);
				UiDraw.drawInfoText(60, 230, 215, 3);
			}
			engine.panel.drawItemIcon(craftTable[k], (i % gridCols) * cellWidth + 53 + 200, (i / gridCols) * cellHeight + 55 + 20);
		}

		UiDraw.drawColoredString(canvasGraphics, (UiDraw.page + 1) + "/" + pageSize, 407, 170, 17, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 280, 285, 20, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.spirit), 340, 285, 20, 0);
		engine.drawCursor(canvasGraphics, UiDraw.cursorX * cellWidth + 80 + 200, UiDraw.cursorY * cellHeight + 80 + 20);
		if(confirmFlag == 1)
			UiDraw.drawConfirm("\u786e\u5b9a\u5236\u9020\u201c" + itemName(craftIndex) + "\u201d\u5417\uff1f\u9700\u6d88\u8017\u91d1\u94b1:" + goldCost(craftIndex) + "\uff1b\u9700\u6d88\u8017\u7075\u6c14:" + spiritCost(craftIndex), -164);
	}

	/**
	 * Rebuilds shopRows with the bag slots a hero may put into an equipment slot. A candidate has
	 * copies and no owner, or more copies than countEquipped reports worn.
	 */
	private void collectEquipment(int slot, int hero)
	{
		short slotList[] = new short[inventory[1].length];
		short idList[] = new short[inventory[1].length];
		int page;
		// Slot 0 reads bag page 1, slots 1 and 2 page 2, and any other slot page 3.
		if(slot == 0)
			page = 1;
		else
		if(slot != 1 && slot != 2)
			page = 3;
		else
			page = 2;
		byte count;
		if(slot == 0)
		{
			count = 0;
			for(byte k = 0; k < inventory[1].length - 1; k++)
			{
				short item[] = inventory[1][k];
				// Weapons must also match the hero: column 5 of a page 1 entry, the first template
				// short, is compared with the hero index.
				if((item[1] > 0 && item[2] == -1 || item[1] > countEquipped(item)) && item[5] == hero && slotOfItem(item[0]) == slot)
				{
					idList[count] = item[0];
					slotList[count] = k;
					count++;
				}
			}

		} else
		{
			count = 0;
			for(byte k = 0; k < inventory[page].length - 1; k++)
			{
				short item[] = inventory[page][k];
				if((item[1] > 0 && item[2] == -1 || item[1] > countEquipped(item)) && slotOfItem(item[0]) == slot)
				{
					idList[count] = item[0];
					slotList[count] = k;
					count++;
				}
			}

		}
		// Result layout: -1 first, then matching bag slots in bag order. Weapons in slots 2 and 7
		// give {-1, 2, 7}.
		shopRows = new short[count + 1];
		shopRows[0] = -1;
		System.arraycopy(slotList, 0, shopRows, 1, count);
	}

	/**
	 * Draws a unit's skills four to a row on a 30-pixel grid from x 261, with the cursor on
	 * skillX/skillY when marked.
	 */
	private void drawSkillGrid(BattleUnit unit, int top, boolean marked)
	{
		for(int j = 0; j < unit.slots[0].length; j++)
			engine.panel.drawSkillIcon(unit.slots[0][j], (j % 4) * 30 + 261, (j / 4) * 30 + top);

		if(marked)
			engine.drawCursor(canvasGraphics, unit.skillX * 30 + 291, top + 30 + unit.skillY * 30);
	}

	/**
	 * Reads a column of a page 1 (weapon) entry; slot -1 gives 0. Columns 7 and 9 combine with the
	 * next column as high*100 + low, so 1 and 25 give 125.
	 */
	private short weaponStat(int slot, int column)
	{
		if(slot == -1)
			return 0;
		if(column == 9)
			return (short)(inventory[1][slot][9] * 100 + inventory[1][slot][10]);
		if(column == 7)
			return (short)(inventory[1][slot][7] * 100 + inventory[1][slot][8]);
		else
			return inventory[1][slot][column];
	}

	/**
	 * Draws the ride preview for a hero: six current values against statGains, with the arrow and
	 * highlight chosen per row.
	 */
	private void drawRideComparison(BattleUnit hero)
	{
		engine.drawPanel(230, 140, 180, 150);
		engine.drawPanel(230, 140, 180, 150);
		engine.drawX = 260;
		engine.drawY = 160;
		if(engine.panel.upArrow == null)
			engine.panel.upArrow = UiDraw.loadImage("/data/ui/up.png");
		String labels[] = {
			"\u751f\u547d", "\u9b54\u6cd5", "\u7269\u653b", "\u6cd5\u653b", "\u7269\u9632", "\u6cd5\u9632"
		};
		byte statIds[] = {
			11, 9, 4, 6, 5, 7
		};
		UiDraw.drawColoredString(canvasGraphics, "\u5c5e\u6027\u63d0\u5347", 320, engine.drawY - 18, 17, 0);
		engine.drawPanel(230, engine.drawY + 108, 180, 22);
		UiDraw.drawColoredString(canvasGraphics, "\u662f\u5426\u9a91\u4e58\uff1f", 320, engine.drawY + 108 + 2, 17, 0);
		for(byte row = 0; row < labels.length; row++)
		{
			UiDraw.drawColoredString(canvasGraphics, labels[row], engine.drawX, engine.drawY + row * 18, 20, 0);
			int arrow;
			// The arrow shows a loss only when the current value exceeds the preview; equal values
			// show as a gain.
			if(hero.stats[statIds[row]] > statGains[row])
				arrow = 0;
			else
				arrow = 1;
			GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX + 80, engine.drawY + 4 + row * 18 + 6, arrow == 0 ? 38 : 39);
			UiDraw.drawNumber(hero.stats[statIds[row]], engine.drawX + 60 + 10, engine.drawY + 2 + row * 18 + 6, 1, 3);
			UiDraw.drawNumber(statGains[row], engine.drawX + 120 + 8, engine.drawY + 2 + row * 18 + 6, 1, arrow + 1);
		}

	}

	/**
	 * Reads a column of a page 2 entry; slot -1 gives 0, so an empty slot compares as zero.
	 */
	private short armorStat(int slot, int column)
	{
		if(slot == -1)
			return 0;
		if(column < 3 || column > 6)
			return inventory[2][slot][column];
		else
			return inventory[2][slot][column];
	}

	/**
	 * Mode 0 describes the pet's own skill in that slot with its level and mana cost from
	 * GameData; mode 1 describes an offered skill at level 0 with the shop cost of its column.
	 */
	private void showSkillTip(int skill, int mode)
	{
		if(UiDraw.refreshText == 1)
			if(mode == 0)
			{
				UiDraw.setInfoText("#2" + GameScreen.skillName(selectedCreature.slots[0][skill]) + "(" + (selectedCreature.slots[1][skill] + 1) + "\u7ea7)\uff1a" + "#\u56de#1" + GameScreen.skillDescription(selectedCreature.slots[0][skill], selectedCreature.slots[1][skill]) + "#\u56de\u9b54\u6cd5\u6d88\u8017\uff1a" + GameData.skillManaCosts[GameData.skillTable[selectedCreature.slots[0][skill]][6]][selectedCreature.slots[1][skill]], 190, 0);
			} else
			{
				// The title comes from the skillGrid cell under the cursor, while the description
				// comes from the skill id passed in; the caller passes that same cell.
				String title = String.valueOf(GameScreen.skillName(skillGrid[UiDraw.page * 2 + UiDraw.cursorY][UiDraw.cursorX]));
				String head = title + ":#\u56de";
				String description = String.valueOf(GameScreen.skillDescription(skill, 0));
				// Gold is ten times spirit: column 2 shows 400 gold and 40 spirit.
				String body = description + "#\u56de\u6d88\u8017\u91d1\u94b1\uff1a" + skillCosts[UiDraw.cursorX] * 10 + "#\u56de\u6d88\u8017\u7075\u6c14\uff1a" + skillCosts[UiDraw.cursorX];
				UiDraw.setInfoText(head + body, 190, 0);
			}
		canvasGraphics.setColor(10370331);
		UiDraw.drawInfoText(80, 225, 184, 4);
	}

	/**
	 * Mode 0 shows the talent text of the pet's own slot; mode 1 shows an offered talent with the
	 * cost of the entry at focusSkill for the pool's level.
	 */
	private void showTalentTip(int talent, int mode)
	{
		if(UiDraw.refreshText == 1)
			if(mode == 0)
				UiDraw.setInfoText(selectedCreature.talentDescription(talent), 190, 0);
			else
				UiDraw.setInfoText(GameData.talentNames[talent] + "\u5929\u8d4b)#\u56de" + GameData.talentDescs[talent] + "#\u56de\u6d88\u8017\u91d1\u94b1\uff1a" + skillCostMatrix[buildingLevels[2]][focusSkill] * 10 + "#\u56de\u6d88\u8017\u7075\u6c14\uff1a" + skillCostMatrix[buildingLevels[2]][focusSkill], 190, 0);
		canvasGraphics.setColor(10370331);
		UiDraw.drawInfoText(80, 225, 210, 4);
	}

	/**
	 * -1 stands for an empty choice and gives a fixed placeholder name instead of indexing
	 * GameData.itemName.
	 */
	static String itemName(int item)
	{
		if(item == -1)
			return "\u65e0";
		else
			return GameData.itemName[item];
	}

	/**
	 * Turns a bag slot index, as stored in a hero's stats, into the item id on that page; -1 stays
	 * -1.
	 */
	private short equippedItemId(int page, int slot)
	{
		if(slot != -1)
			return inventory[page][slot][0];
		else
			return -1;
	}

	/**
	 * Creates the animation on the first call at that position; later calls only draw the current
	 * frame at the coordinates given and advance it one step.
	 */
	private void drawHoverAnim(int x, int y)
	{
		if(hoverAnim == null)
		{
			hoverAnim = new AnimationPlayer();
			hoverAnim.init(126, 0, 0, x, y);
			hoverAnim.setTrack(0);
		}
		GameScreen.drawSprite(canvasGraphics, 126, 0, x, y, GameData.animData[126][hoverAnim.track][hoverAnim.frame * 2]);
		hoverAnim.step();
	}

	/**
	 * Bag page of an item from its type: type 3 goes to page 3, types above 10 to page 2, and
	 * other types use the type as the page number.
	 */
	private static byte bagPage(int item)
	{
		if(GameData.itemTypes[item] == 3)
			return 3;
		if(GameData.itemTypes[item] > 10)
			return 2;
		else
			return GameData.itemTypes[item];
	}

	/**
	 * Bag page of an equipment slot: slot 0 is page 1, slots 1 and 2 are page 2, slots 3 and 4 are
	 * page 3, and anything else is page 0.
	 */
	private static byte slotPage(int slot)
	{
		if(slot == 0)
			return 1;
		if(slot == 1 || slot == 2)
			return 2;
		return slot != 3 && slot != 4 ? (byte)0 : (byte)3;
	}

	/**
	 * Equipment slot of an item from its type: type 1 is slot 0, types above 10 give type minus 10
	 * (type 12 gives slot 2), type 3 is slot 3, and others give -1.
	 */
	private static byte slotOfItem(int item)
	{
		if(GameData.itemTypes[item] == 1)
			return 0;
		if(GameData.itemTypes[item] > 10)
			return (byte)(GameData.itemTypes[item] - 10);
		if(GameData.itemTypes[item] == 3)
			return GameData.itemTypes[item];
		else
			return -1;
	}

	/**
	 * Finds the first slot on the item's page holding that id with a positive count. It sets
	 * slotIndex and pageIndex, or slotIndex -1 when nothing is found, and returns the same answer.
	 */
	private boolean findItem(int item)
	{
		byte page = bagPage(item);
		int length = inventory[page].length;
		// The index is kept as a byte, so only the first 127 slots of a page can be reached.
		for(int k = 0; k < length; k = (byte)(k + 1))
			if(inventory[page][k][0] == item && inventory[page][k][1] > 0)
			{
				slotIndex = (byte)k;
				pageIndex = page;
				return true;
			}

		slotIndex = -1;
		return false;
	}

	/**
	 * Finds the first slot on the item's page whose count is zero or less, with the same outputs
	 * as findItem.
	 */
	private boolean findFreeSlot(int item)
	{
		byte page = bagPage(item);
		for(int j = 0; j < inventory[page].length; j = (byte)(j + 1))
			if(inventory[page][j][1] <= 0)
			{
				slotIndex = (byte)j;
				pageIndex = page;
				return true;
			}

		slotIndex = -1;
		return false;
	}

	/**
	 * Copies ownership from bag pages 1 and 2 into the heroes' slot stats (slot + 18), so the
	 * status and equipment screens see what the bag records.
	 */
	private void syncEquipment()
	{
		for(byte page = 1; page <= 2; page++)
		{
			// Scans from the last slot down, so when a hero owns two items for one slot the lower
			// bag index is written last and wins.
			for(int i = (byte)(inventory[page].length - 1); i >= 0; i = (byte)(i - 1))
				if(inventory[page][i][1] > 0 && inventory[page][i][2] != -1)
				{
					int statSlot = slotOfItem(inventory[page][i][0]) + 18;
					// Owner 2 means both heroes wear it.
					if(inventory[page][i][2] == 2)
					{
						engine.scene.partyMembers[0].stats[statSlot] = i;
						engine.scene.partyMembers[1].stats[statSlot] = i;
					} else
					{
						engine.scene.partyMembers[inventory[page][i][2]].stats[statSlot] = i;
					}
				}

		}

	}

	/**
	 * Prepares the task log tab (0 main, 1 side): it builds the side list if needed, puts the
	 * cursor on the current task and computes taskPercent.
	 */
	private void loadTasks(int tab)
	{
		int k = 0;
		// Main task texts are loaded once, from data block 10 read from offset 2, and kept in
		// GameData.
		if(GameData.mainTasks == null)
		{
			byte data[] = GameScreen.createData(10);
			ByteDataReader.getInstance();
			ByteDataReader.offset = 2;
			ByteDataReader.getInstance();
			GameData.mainTasks = ByteDataReader.readStringArrays(data);
		}
		// The side list shows active tasks (state 1) before finished ones (state 2).
		// sideTaskFilter keeps their states in the same order, and tasks in any other state are
		// left out.
		if(tab == 1)
		{
			int length = GameData.sideTaskTexts.length;
			String tasks[][] = new String[length][2];
			byte states[] = new byte[length];
			int count = 0;
			for(int i = 0; i < length; i++)
				if(GameData.sideTaskStates[i] == 1)
				{
					tasks[count] = GameData.sideTaskTexts[i];
					states[count] = GameData.sideTaskStates[i];
					count++;
				}

			for(int j = 0; j < length; j++)
				if(GameData.sideTaskStates[j] == 2)
				{
					tasks[count] = GameData.sideTaskTexts[j];
					states[count] = GameData.sideTaskStates[j];
					count++;
				}

			GameData.sideTasks = tasks;
			GameData.sideTaskFilter = new byte[count];
			System.arraycopy(states, 0, GameData.sideTaskFilter, 0, count);
		}
		UiDraw.refreshText = 1;
		// The main tab opens on the latest task, progress - 1 clamped to the last entry: progress
		// 6 of 20 puts the cursor and scroll on entry 5.
		if((UiDraw.cursorX = (byte)tab) == 0)
		{
			UiDraw.scrollTop = UiDraw.cursorY = (byte)Math.min(GameData.mainTaskProgress - 1, GameData.mainTasks.length - 1);
		} else
		{
			UiDraw.cursorY = 0;
			UiDraw.scrollTop = 0;
		}
		if(tab == 0)
		{
			// Main progress is the finished share: progress 6 of 20 tasks gives 5*100/20 = 25.
			taskPercent = (byte)((Math.max(0, GameData.mainTaskProgress - 1) * 100) / GameData.mainTasks.length);
			for(int i = 0; i < GameData.mainTasks.length - 1; i++)
			{
				for(int j = 0; j < 2; j++)
					System.out.println(GameData.mainTasks[i][j]);

			}

		} else
		{
			taskPercent = 0;
			for(; k < GameData.sideTaskFilter.length; k++)
				if(GameData.sideTaskFilter[k] == 2)
					taskPercent++;

			// The side share divides by two fewer than the number of texts: 3 finished of 12 gives
			// 300/10 = 30, and the result is capped at 100.
			taskPercent = (byte)((taskPercent * 100) / (GameData.sideTaskTexts.length - 2));
		}
		if(taskPercent > 100)
			taskPercent = 100;
	}

	/**
	 * Paints the buy grid (state 18): the page of shopItems, the cursor, gold, the name and text
	 * of the item under the cursor, and the quantity popup with its total price.
	 */
	private void paintBuyShop()
	{
		engine.drawX = 320;
		engine.drawY = 180;
		fillPanel();
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 36);
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 37);
		canvasGraphics.setColor(10370331);
		UiDraw.drawColoredString(canvasGraphics, titleText, 280, 61, 17, 16777215);
		engine.gridLeft = 251;
		engine.gridTop = 81;
		engine.gridCellWidth = 27;
		engine.gridCellHeight = 29;
		for(int i = 0; i < UiDraw.gridCapacity; i = (byte)(i + 1))
		{
			int x = (i % UiDraw.gridColumns) * engine.gridCellWidth + engine.gridLeft;
			int y = (i / UiDraw.gridColumns) * engine.gridCellHeight + engine.gridTop;
			// Cells past the end of shopItems on the last page stay empty.
			if(i < shopItems.length && UiDraw.gridCapacity * UiDraw.page + i < shopItems.length)
				engine.panel.drawItemIcon(shopItems[UiDraw.gridCapacity * UiDraw.page + i], x + 2, y + 2);
		}

		int cursorX = UiDraw.cursorX * engine.gridCellWidth + engine.gridLeft;
		int cursorY = UiDraw.cursorY * engine.gridCellHeight + engine.gridTop;
		engine.drawCursor(canvasGraphics, cursorX + UiDraw.charWidth * 2 + 5, cursorY + 12 + engine.gridCellHeight / 2);
		// shopCursor is computed here from page, row and column (rows of five). With a capacity of
		// 15, page 1 row 2 column 3 is item 28, so input relies on a paint having run first.
		shopCursor = UiDraw.gridCapacity * UiDraw.page + UiDraw.cursorY * 5 + UiDraw.cursorX;
		if(engine.menuIndex >= 0)
		{
			GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY - 20, 40);
			UiDraw.drawColoredString(canvasGraphics, String.valueOf(quantity), 320, 158, 17, 0);
			UiDraw.drawColoredString(canvasGraphics, "\u4ef7\u683c\uff1a" + quantity * priceTable[shopCursor], 320, 142, 17, 0);
		}
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 350, 63, 20, 0);
		if(shopCursor < shopItems.length)
		{
			drawItemName(shopItems[shopCursor], 163, 183);
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText("#\u56de" + itemDescription(shopItems[shopCursor]), 163, 0);
			UiDraw.drawInfoText(78, 238, 183, 4);
		}
	}

	/**
	 * Count of the first slot on the item's page holding that id, or 0 when there is none; buying
	 * uses it to cap a stack at 99.
	 */
	private short itemCountOf(int item)
	{
		short count = 0;
		byte page = bagPage(item);
		for(int j = 0; j < inventory[page].length; j++)
			if(inventory[page][j][0] == item)
			{
				count = inventory[page][j][1];
				break;
			}

		return count;
	}

	/**
	 * Paints the town (state 41): building sprites by level, labels that bob on the selected
	 * building, gold and spirit, the building popup, and the open building's panel.
	 */
	private void paintTown()
	{
		int craftFrame = 1;
		GameScreen.drawSprite(canvasGraphics, 103, 0, 320, 180, 0);
		canvasGraphics.setColor(16768391);
		canvasGraphics.fillRect(208, 262, 224, 78);
		GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 16);
		// Frame = level + i*7 + 1, so each building owns a run of frames; level 4 alternates two
		// frames with UiDraw.tick, and a closed building shows its base frame.
		for(int i = 0; i < 5; i++)
			if(buildingLevels[i] >= 0)
				GameScreen.drawSprite(canvasGraphics, 103, 0, 320, 180, (buildingLevels[i] == 4 ? (UiDraw.tick / 2) % 2 : 0) + buildingLevels[i] + (i * 7 + 1));
			else
				GameScreen.drawSprite(canvasGraphics, 103, 0, 320, 180, i * 7 + 1);

		for(int j = 0; j < 5; j++)
		{
			// The selected building's plate and label rise by loadProgress % 6 pixels, a 0 to 5
			// pixel saw-tooth bob.
			GameScreen.drawSprite(canvasGraphics, 97, 0, labelPositions[j * 2], labelPositions[j * 2 + 1] - (UiDraw.cursorX == j ? engine.loadProgress % 6 : 0), 17);
			for(int k = 0; k < craftNames[j].length; k++)
				UiDraw.drawStyledString(4, craftNames[j][k], labelPositions[j * 2], (labelPositions[j * 2 + 1] + (k - 1) * 12) - 6 - (UiDraw.cursorX == j ? engine.loadProgress % 6 : 0), 17);

		}

		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 274, 316, 20, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.spirit), 348, 316, 20, 0);
		// loadProgress serves as the town's frame counter and wraps after 120.
		if(engine.loadProgress++ >= 120)
			engine.loadProgress = 0;
		if(engine.menuIndex >= 0 && menuMode == -1)
		{
			int longest = 0;
			for(int i = 0; i < GameScreen.popupOptions.length; i++)
				longest = Math.max(longest, GameScreen.popupOptions[i].length());

			// The popup boxes are as wide as the longest option plus 20 px, centred on x 320, one
			// every 24 px.
			int halfWidth = (UiDraw.charWidth * longest >> 1) + 10;
			for(int j = 0; j < GameScreen.popupOptions.length; j++)
			{
				UiDraw.drawFrameBox(j == engine.menuIndex, 320 - halfWidth, j * 24 + 120, halfWidth << 1, 22);
				if(j == engine.menuIndex)
					canvasGraphics.setColor(16777215);
				else
					canvasGraphics.setColor(9744052);
				UiDraw.drawString(canvasGraphics, GameScreen.popupOptions[j], 320, j * 24 + 124, 17);
			}

			switch(engine.menuIndex)
			{
			case 0:
				if(UiDraw.refreshText == 1)
					UiDraw.setInfoText("\u540d\u79f0\uff1a" + craftNames[UiDraw.cursorX][0] + craftNames[UiDraw.cursorX][1] + craftNames[UiDraw.cursorX][2] + "#\u56de" + craftDescs[UiDraw.cursorX], 220, 0);
				break;

			case 1:
				// The upgrade costs (level+1)*50 spirit: a level 2 building costs 150. The info
				// text says a level 4 building cannot go higher.
				if(confirmFlag == 1)
					UiDraw.drawConfirm("\u786e\u5b9a\u5347\u7ea7\u5417\uff1f\u9700\u6d88\u8017\u7075\u6c14\uff1a" + (buildingLevels[UiDraw.cursorX] + 1) * 50, -164);
				if(UiDraw.refreshText == 1)
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append("\u540d\u79f0\uff1a");
					buffer.append(craftNames[UiDraw.cursorX][0]);
					buffer.append(craftNames[UiDraw.cursorX][1]);
					buffer.append(craftNames[UiDraw.cursorX][2]);
					if(buildingLevels[UiDraw.cursorX] >= 4)
					{
						buffer.append("#\u56de\u5df2\u662f\u6700\u9ad8\u7ea7\u3002");
					} else
					{
						buffer.append("#\u56de\u5347\u7ea7\u9700\u6d88\u8017\u7075\u6c14\uff1a");
						buffer.append((buildingLevels[UiDraw.cursorX] + 1) * 50);
					}
					UiDraw.setInfoText(buffer.toString(), 220, 0);
				}
				break;

			case 2:
				if(UiDraw.refreshText == 1)
					UiDraw.setInfoText("\u518d\u6765\u770b\u770b\u5176\u4ed6\u5efa\u7b51\u3002", 220, 0);
				break;

			default:
				break;
			}
			canvasGraphics.setColor(10370331);
			UiDraw.drawInfoText(40, 210, 272, 2);
		}
		if(menuMode >= 0)
		{
			canvasGraphics.setColor(16768391);
			canvasGraphics.fillRect(224, 79, 189, 201);
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, 18);
			int frame = -1;
			// The panel header frame is 19 for the crafting buildings (0, 3, 4), 20 for the skill
			// school and 21 for the talent pool.
			if(menuMode == 0 || menuMode == 3 || menuMode == 4)
				frame = craftFrame;
			else
			if(menuMode == 1)
				frame = 2;
			else
			if(menuMode == 2)
				frame = 3;
			GameScreen.drawSprite(canvasGraphics, 97, 0, 320, 180, frame + 18);
			switch(menuMode)
			{
			case 0:
			case 3:
			case 4:
				drawCraftGrid(menuMode);
				break;

			case 1:
				paintSkillSchool();
				break;

			case 2:
				paintTalentPool();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * -1 gives an empty text, so info lines for an empty choice show nothing.
	 */
	private static String itemDescription(int item)
	{
		if(item == -1)
			return "";
		else
			return GameData.itemDescriptions[item];
	}

	/**
	 * Paints the skill school (building 1) for selectedCreature: its own skill slots, the offered
	 * skill lines for the school's level, tips for the focused entry, and the learn or replace
	 * confirm.
	 */
	private void paintSkillSchool()
	{
		int cursorPositions[] = {
			290, 95, 330, 80, 280, 145
		};
		UiDraw.drawColoredString(canvasGraphics, craftNames[1][0] + craftNames[1][1] + craftNames[1][2], 320, 28, 17, 0);
		drawUnitCard(selectedCreature, 300, 75, true);
		UiDraw.drawColoredString(canvasGraphics, selectedCreature.name, 262, 96, 17, 0);
		UiDraw.drawColoredString(canvasGraphics, (UiDraw.page + 1) + "/" + pageSize, 403, 160, 17, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 280, 285, 20, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.spirit), 340, 285, 20, 0);
		for(int i = 0; i < selectedCreature.slots[0].length; i++)
		{
			int x = (i % 4) * cellWidth + gridOrigin[0];
			int y = gridOrigin[1] + (i / 4) * cellHeight;
			// The focused own slot shows its tip and, after a purchase, slides from dragOffsetX/Y
			// toward its cell.
			if(selectedCreature.slots[0][focusIndex] >= 0 && i == focusIndex && focusArea == 1)
			{
				showSkillTip(focusIndex, 0);
				// Slide the learned icon halfway towards its slot each frame.
				if(dragOffsetX != 0 && dragOffsetY != 0 && (dragOffsetX != x || dragOffsetY != y))
				{
					int startX = dragOffsetX;
					int halfX = (x - dragOffsetX) / 2;
					// Each frame covers half of the remaining distance, rounding toward the
					// target: from 251 to 299 the icon passes 275, 287, 293, 296, 298 and then
					// stops at 299.
					x = (x - dragOffsetX) % 2 + halfX + startX;
					dragOffsetX = x;
					int startY = dragOffsetY;
					int halfY = (y - dragOffsetY) / 2;
					y = (y - dragOffsetY) % 2 + halfY + startY;
					dragOffsetY = y;
				}
			}
			engine.panel.drawSkillIcon(selectedCreature.slots[0][i], x, y);
		}

		for(int row = 0; row < 2; row++)
		{
			byte line = (byte)(UiDraw.page * 2 + row);
			if(line == 5)
				break;
			// The school's level decides how many columns are shown: level 2 offers columns 0 to
			// 2.
			for(int k = 0; k < buildingLevels[1] + 1; k++)
			{
				if(row == UiDraw.cursorY && k == UiDraw.cursorX && focusArea == 2)
					showSkillTip(skillGrid[line][k], 1);
				GameScreen.drawSprite(canvasGraphics, 97, 0, (gridOrigin[2] - cellWidth) + cellWidth / 2, gridOrigin[3] + cellHeight * row + cellHeight / 2, line + 28);
				engine.panel.drawSkillIcon(skillGrid[line][k], gridOrigin[2] + cellWidth * k, gridOrigin[3] + cellHeight * row);
			}

		}

		if(focusArea != 0)
			drawHoverAnim(gridOrigin[0] + (focusIndex % 4) * cellWidth + 13, gridOrigin[1] + (focusIndex / 4 + 1) * cellHeight - 3);
		// cursorPositions holds one x,y base per focusArea, so the same cursor call serves the pet
		// card, the own slots and the offered grid.
		engine.drawCursor(canvasGraphics, cursorPositions[focusArea * 2] + UiDraw.cursorX * cellWidth, cursorPositions[focusArea * 2 + 1] + UiDraw.cursorY * cellHeight);
		// The dialog reads learn when the focused slot holds -1 and replace otherwise; costs come
		// from skillCosts of the cursor column.
		if(confirmFlag == 1 && skillRow < 5 && UiDraw.cursorX <= buildingLevels[1])
			if(selectedCreature.slots[0][focusIndex] == -1)
				UiDraw.drawConfirm("\u786e\u5b9a\u8981\u5b66\u4e60\u201c" + GameScreen.skillName(skillGrid[skillRow][UiDraw.cursorX]) + "\u201d\u5417\uff1f\u9700\u6d88\u8017\u91d1\u94b1:" + skillCosts[UiDraw.cursorX] * 10 + "\uff1b\u9700\u6d88\u8017\u7075\u6c14:" + skillCosts[UiDraw.cursorX], -164);
			else
				UiDraw.drawConfirm("\u786e\u5b9a\u5c06\u201c" + GameScreen.skillName(selectedCreature.slots[0][focusIndex]) + "\u201d\u66ff\u6362\u4e3a\u201c" + GameScreen.skillName(skillGrid[skillRow][UiDraw.cursorX]) + "\u201d\u5417\uff1f\u9700\u6d88\u8017\u91d1\u94b1:" + skillCosts[UiDraw.cursorX] * 10 + "\uff1b\u9700\u6d88\u8017\u7075\u6c14:" + skillCosts[UiDraw.cursorX], -164);
	}

	/**
	 * Crafting gold cost, half the list price, as text; a list price of 300 costs 150. The key
	 * handler parses the text back.
	 */
	private static String goldCost(int item)
	{
		if(item == -1)
			return "";
		else
			return String.valueOf(GameData.prices[item] / 2);
	}

	/**
	 * Paints the talent pool (building 2): the pet's card and own talents, the talents offered at
	 * the pool's level, tips, and the learn or replace confirm.
	 */
	private void paintTalentPool()
	{
		int cursorPositions[] = {
			420, 60, 315, 105, 278, 180
		};
		drawUnitCard(selectedCreature, 266, 45, false);
		UiDraw.drawString(canvasGraphics, selectedCreature.name, 374, 43, 17);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 300, 100, 20, 16777215);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.spirit), 363, 100, 20, 16777215);
		for(int i = 0; i < selectedCreature.talents.length; i++)
		{
			int x = i * 31 + skillOrigin[0];
			int y = skillOrigin[1];
			if(i == focusIndex && focusArea == 1)
			{
				showTalentTip(i, 0);
				if(dragOffsetX != 0 && dragOffsetY != 0 && (dragOffsetX != x || dragOffsetY != y))
				{
					int startX = dragOffsetX;
					int halfX = (x - dragOffsetX) / 2;
					x = (x - dragOffsetX) % 2 + halfX + startX;
					dragOffsetX = x;
					int startY = dragOffsetY;
					int halfY = (y - dragOffsetY) / 2;
					y = (y - dragOffsetY) % 2 + halfY + startY;
					dragOffsetY = y;
				}
			}
			engine.panel.drawSkillIcon(selectedCreature.talentIcon(i), x, y);
		}

		for(int k = 0; k < skillRows[buildingLevels[2]].length; k++)
		{
			if(k == focusSkill && focusArea == 2)
				showTalentTip(skillRows[buildingLevels[2]][k], 1);
			// Offered talents are drawn with the skill icon routine at id + 58, five per row.
			engine.panel.drawSkillIcon(skillRows[buildingLevels[2]][k] + 58, skillOrigin[2] + (k % 5) * cellWidth, skillOrigin[3] + (k / 5) * cellHeight);
		}

		if(focusArea != 0)
			drawHoverAnim(skillOrigin[0] + focusIndex * 31 + 13, skillOrigin[1] + cellHeight - 3);
		engine.drawCursor(canvasGraphics, cursorPositions[focusArea * 2] + UiDraw.cursorX * cellWidth, cursorPositions[focusArea * 2 + 1] + UiDraw.cursorY * cellHeight);
		// The dialog reads learn when the chosen own slot holds -1 and replace otherwise, priced
		// from skillCostMatrix at focusSkill.
		if(confirmFlag == 1 && skillRow < 5 && UiDraw.cursorX <= skillRows[buildingLevels[2]].length)
			if(selectedCreature.talents[focusIndex] == -1)
				UiDraw.drawConfirm("\u786e\u5b9a\u5b66\u4e60\u201c" + GameData.talentNames[skillRows[buildingLevels[2]][focusSkill]] + "\u201d\u5417\uff1f\u9700\u6d88\u8017\u91d1\u94b1:" + skillCostMatrix[buildingLevels[2]][focusSkill] * 10 + "\uff1b\u9700\u6d88\u8017\u7075\u6c14:" + skillCostMatrix[buildingLevels[2]][focusSkill], -164);
			else
				UiDraw.drawConfirm("\u786e\u5b9a\u5c06\u201c" + GameData.talentNames[selectedCreature.talents[focusIndex]] + "\u201d\u66ff\u6362\u4e3a\u201c" + GameData.talentNames[skillRows[buildingLevels[2]][focusSkill]] + "\u201d\u5417\uff1f\u9700\u6d88\u8017\u91d1\u94b1:" + skillCostMatrix[buildingLevels[2]][focusSkill] * 10 + "\uff1b\u9700\u6d88\u8017\u7075\u6c14:" + skillCostMatrix[buildingLevels[2]][focusSkill], -164);
	}

	/**
	 * Crafting spirit cost, a twentieth of the list price but at least 1: 300 costs 15, and 15
	 * costs 1.
	 */
	private static String spiritCost(int item)
	{
		if(item == -1)
			return "";
		else
			return String.valueOf(GameData.prices[item] / 20 <= 0 ? 1 : GameData.prices[item] / 20);
	}

	/**
	 * Paints the atlas (state 40): the zone map, a pulsing frame on the selected zone, sprites of
	 * caught monsters and an info line. The line shows the zone's caught percentage, or the
	 * monster under the cursor once a zone is opened.
	 */
	private void paintAtlas()
	{
		for(int i = 0; i < 6; i++)
		{
			GameScreen.drawSprite(canvasGraphics, 102, 0, 320, 150, i);
			if(i == selectedZone)
			{
				canvasGraphics.setColor(16775295);
				// Three nested rectangles shrink by pulseFrame on each side, making the frame
				// pulse by one pixel.
				canvasGraphics.drawRect(zoneCoords[i][0] + pulseFrame, zoneCoords[i][1] + pulseFrame, 80 - pulseFrame * 2, 80 - pulseFrame * 2);
				canvasGraphics.drawRect(zoneCoords[i][0] + pulseFrame - 1, zoneCoords[i][1] + pulseFrame - 1, 80 - pulseFrame * 2 + 2, 80 - pulseFrame * 2 + 2);
				canvasGraphics.drawRect(zoneCoords[i][0] + pulseFrame - 2, zoneCoords[i][1] + pulseFrame - 2, 80 - pulseFrame * 2 + 4, 80 - pulseFrame * 2 + 4);
				if(!confirmed)
					engine.drawCursor(canvasGraphics, zoneCoords[i][0] + 75, zoneCoords[i][1] + 75);
			}
		}

		UiDraw.drawFrame(202, 250, 236, 88);
		for(int i = 0; i < 45; i++)
			if(catchGrid[i] == 1)
				GameScreen.drawSprite(canvasGraphics, 102, 0, 320, 150, i + 6);

		// The frame toggles on every fifth call, when the post-incremented tick passes 3.
		if(pulseTick++ > 3)
		{
			pulseFrame ^= 1;
			pulseTick = 0;
		}
		if(!confirmed)
		{
			// Counts the nine flags of the zone's block: zone 1 reads flags 27 to 35.
			int i = zoneOrder[selectedZone] * 9;
			byte caught = 0;
			for(; i < zoneOrder[selectedZone] * 9 + 9; i++)
				if(catchGrid[i] == 1)
					caught++;

			// Four caught out of nine shows 44 percent.
			int percent = (caught * 100) / 9;
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText(zoneNames[selectedZone] + "\u5df2\u6355\u6349\uff1a" + percent + "%", 223, 0);
			UiDraw.drawInfoText(60, 208, 277, 3);
		} else
		{
			// Inside a zone, cursorX 0 to 8 picks a spot from zoneSpots, and the same offset into
			// the zone's block picks the name and description.
			engine.drawCursor(canvasGraphics, zoneSpots[selectedZone][UiDraw.cursorX * 2] + 9, zoneSpots[selectedZone][UiDraw.cursorX * 2 + 1] + 9);
			if(UiDraw.refreshText == 1)
			{
				int index = zoneOrder[selectedZone] * 9 + UiDraw.cursorX;
				UiDraw.setInfoText(GameScreen.monsterNames[index] + "\uff1a#\u56de" + monsterDescs[index], 223, 0);
			}
			UiDraw.drawInfoText(60, 208, 277, 3);
		}
		engine.drawCommandBar(canvasGraphics);
		engine.drawPopup(canvasGraphics);
	}

	/**
	 * Input for the sell screen (19) and the bag (36). Without confirmed, left/right choose a
	 * category and fire enters its grid; with confirmed, fire acts on the item and arrows move
	 * through the pages.
	 */
	private void handleBagInput()
	{
		if(!confirmed)
		{
			if(engine.isFirePressed())
			{
				confirmed = true;
				UiDraw.refreshText = 1;
			} else
			if(keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT)
			{
				// Leaving goes to the map from the sell screen and back to the system menu from
				// the bag.
				if(keyCode == GameScreen.KEY_SOFT2)
					if(engine.state == 19)
						engine.scene.enterMap();
					else
					if(engine.state == 36)
						closeMenu();
			} else
			{
				UiDraw.navigate(GameData.shopCategories.length, 0, 17);
				UiDraw.scrollTop = 0;
			}
		} else
		if(engine.menuIndex == -1)
		{
			if(engine.isFirePressed())
			{
				// Items with no stock or a sell price of 0 are ignored on fire.
				if(currentItem()[1] > 0 && sellPrice() > 0)
					if(engine.state == 36)
					{
						// From the bag, only category 0 items with id below 60 are used, and only
						// while subMode is 0.
						if(UiDraw.cursorX == 0 && currentItem()[0] < 60 && subMode == 0)
							engine.panel.useSelected();
					} else
					if(engine.state == 19)
						if(UiDraw.cursorX != 1 && UiDraw.cursorX != 2 || currentItem()[2] == -1 || currentItem()[1] > 1)
							openQuantityPopup();
						else
							engine.showMessage("\u5df2\u7ecf\u88c5\u5907\uff0c\u4e0d\u80fd\u5356\u51fa", 0);
			} else
			if(keyCode == GameScreen.KEY_SOFT2)
			{
				confirmed = false;
				subMode = 0;
			} else
			if(keyCode == GameScreen.KEY_UP || keyCode == GameScreen.KEY_DOWN || keyCode == GameScreen.KEY_LEFT || keyCode == GameScreen.KEY_RIGHT)
				UiDraw.navigatePaged(pageCounts[UiDraw.cursorX], UiDraw.gridRows, UiDraw.gridColumns);
		} else
		if(engine.state == 19)
			handleQuantityInput();
	}

	/**
	 * Shows the fusion hint for a step. At step 2 it first names the main pet's element and the
	 * partner element advised for it.
	 */
	private void drawFusionHint(int step)
	{
		if(UiDraw.refreshText == 1)
		{
			if(step == 2)
			{
				int element = engine.scene.pets[fusionSlotA].stats[16];
				// advised[element] is the element index suggested for the partner, looked up in
				// UiDraw.elementNames.
				byte advised[] = {
					4, 2, 0, 1, 3
				};
				helpLines[step] = "\u4e3b\u5996\u517d\u5c5e\u6027\u4e3a" + UiDraw.elementNames[element] + "\uff0c\u5efa\u8bae\u8f85\u5996\u517d\u4e3a" + UiDraw.elementNames[advised[element]] + "\u5c5e\u6027\u4ece\u800c\u83b7\u5f97\u66f4\u591a\u7684\u5c5e\u6027\u52a0\u6210\u3002";
			}
			UiDraw.setInfoText(helpLines[step], 190, 0);
		}
		UiDraw.drawInfoText(62, 225, 236, 3);
	}

	/**
	 * Paints the stock shop (state 22): the category tab, the grid, the highlighted item's name
	 * and text, how many of it the bag holds, gold, and the quantity popup.
	 */
	private void paintStock()
	{
		engine.drawX = 320;
		engine.drawY = 180;
		fillPanel();
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 36);
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 37);
		if(confirmed)
		{
			canvasGraphics.setColor(16777157);
		} else
		{
			canvasGraphics.setColor(10370331);
			engine.drawCursor(canvasGraphics, UiDraw.charWidth * 2 + 281 + 5, 77);
		}
		UiDraw.drawColoredString(canvasGraphics, GameData.shopCategories[UiDraw.cursorX], 281, 61, 17, 16777215);
		engine.gridBottom = 204;
		engine.gridLeft = 251;
		engine.gridTop = 81;
		engine.gridCellWidth = 27;
		engine.gridCellHeight = 29;
		engine.drawItemGrid(UiDraw.cursorY, UiDraw.page, UiDraw.gridCapacity, true);
		if(confirmed && UiDraw.cursorY < shopStock[UiDraw.cursorX].length)
		{
			drawItemName(shopStock[UiDraw.cursorX][UiDraw.cursorY], 163, 183);
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText("#\u56de" + itemDescription(shopStock[UiDraw.cursorX][UiDraw.cursorY]), 163, 0);
			canvasGraphics.setColor(10370331);
			UiDraw.drawInfoText(78, 238, 183, 4);
		}
		boolean found = false;
		// The category index doubles as the bag page; with no entry of the highlighted id the
		// count shown is 0.
		for(int i = 0; i < inventory[UiDraw.cursorX].length && UiDraw.cursorY < shopStock[UiDraw.cursorX].length; i++)
			if(shopStock[UiDraw.cursorX][UiDraw.cursorY] == inventory[UiDraw.cursorX][i][0])
			{
				UiDraw.drawColoredString(canvasGraphics, "\u5df2\u6709\u6570\uff1a" + inventory[UiDraw.cursorX][i][1], 320, 285, 17, 0);
				found = true;
				break;
			}

		if(!found)
			UiDraw.drawColoredString(canvasGraphics, "\u5df2\u6709\u6570\uff1a0", 320, 285, 17, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 350, 63, 20, 0);
		if(engine.menuIndex >= 0)
		{
			GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY - 20, 40);
			canvasGraphics.setColor(10370331);
			UiDraw.drawColoredString(canvasGraphics, String.valueOf(quantity), 320, 160, 17, 0);
			UiDraw.drawColoredString(canvasGraphics, "\u4ef7\u683c:" + quantity * GameData.prices[shopStock[UiDraw.cursorX][UiDraw.cursorY]], 320, 145, 17, 0);
		}
	}

	/**
	 * Input for the stock shop. Without confirmed, left/right change category and soft returns to
	 * the category list (state 23); with confirmed, fire opens the quantity popup and arrows move
	 * the grid.
	 */
	private void handleStockInput()
	{
		if(!confirmed)
		{
			if(engine.isFirePressed())
			{
				confirmed = true;
				UiDraw.refreshText = 1;
			} else
			if(keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT)
			{
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					UiDraw.restoreCursor();
					engine.state = 23;
					engine.menuIndex = -1;
					UiDraw.refreshText = 1;
					subMode = 0;
				}
			} else
			{
				UiDraw.navigate(GameData.shopCategories.length, 0, 17);
				UiDraw.scrollTop = 0;
			}
		} else
		if(engine.menuIndex == -1)
		{
			if(engine.isFirePressed())
			{
				if(UiDraw.cursorY < shopStock[UiDraw.cursorX].length)
					openQuantityPopup();
			} else
			if(keyCode == GameScreen.KEY_SOFT2)
			{
				confirmed = false;
				subMode = 0;
			} else
			if(keyCode == GameScreen.KEY_LEFT || keyCode == GameScreen.KEY_RIGHT || keyCode == GameScreen.KEY_UP || keyCode == GameScreen.KEY_DOWN)
				UiDraw.navigatePaged(1, UiDraw.gridRows, UiDraw.gridColumns);
		} else
		{
			handleQuantityInput();
		}
	}

	/**
	 * Paints the shop category list (state 23) with the highlighted row, gold and spirit.
	 */
	private void paintShopCategories()
	{
		engine.drawX = 320;
		engine.drawY = 180;
		fillPanel();
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 0);
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 42);
		for(int i = 0; i < GameData.shopCategories.length; i++)
		{
			if(i == UiDraw.cursorY)
			{
				GameScreen.drawSprite(canvasGraphics, 97, 0, 320, UiDraw.cursorY * 28 + 139, 47);
				engine.drawCursor(canvasGraphics, UiDraw.charWidth * 2 + 320 + 5, UiDraw.cursorY * 28 + 148);
				canvasGraphics.setColor(16777157);
			} else
			{
				canvasGraphics.setColor(11771248);
			}
			UiDraw.drawString(canvasGraphics, GameData.shopCategories[i], 320, i * 28 + 130, 17);
		}

		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 278, 256, 20, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.spirit), 343, 256, 20, 0);
	}

	/**
	 * Paints the bag over the dimmed map, for both the bag (36) and the sell screen (19).
	 * UiDraw.scrollTop serves as the page shown in the counter.
	 */
	private void paintBag()
	{
		engine.scene.paintCanvas(canvasGraphics);
		engine.dimScreen();
		engine.drawX = 320;
		engine.drawY = 180;
		fillPanel();
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 36);
		GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 37);
		if(confirmed)
		{
			canvasGraphics.setColor(16777157);
		} else
		{
			canvasGraphics.setColor(11771248);
			engine.drawCursor(canvasGraphics, UiDraw.charWidth * 2 + 281 + 5, 77);
		}
		UiDraw.drawString(canvasGraphics, GameData.shopCategories[UiDraw.cursorX], 281, 65, 17);
		engine.gridBottom = 204;
		engine.gridLeft = 251;
		engine.gridTop = 81;
		engine.gridCellWidth = 27;
		engine.gridCellHeight = 29;
		engine.drawItemGrid(UiDraw.cursorY, UiDraw.scrollTop, UiDraw.gridCapacity, true);
		if(confirmed && currentItem()[1] > 0)
		{
			drawItemName((byte)currentItem()[0], 163, 183);
			if(UiDraw.refreshText == 1)
				UiDraw.setInfoText("#\u56de" + itemDescription(currentItem()[0]), 163, 0);
			canvasGraphics.setColor(10370331);
			UiDraw.drawInfoText(78, 238, 183, 4);
		}
		UiDraw.drawColoredString(canvasGraphics, (UiDraw.scrollTop + 1) + "/" + pageCounts[UiDraw.cursorX], 397, 155, 17, 0);
		UiDraw.drawColoredString(canvasGraphics, String.valueOf(engine.gold), 350, 63, 20, 0);
		// The bag (36) shows its option list, while the sell screen shows the quantity popup with
		// the total sale price.
		if(engine.menuIndex >= 0)
			if(engine.state == 36)
			{
				engine.drawOptions(120, 24);
			} else
			{
				GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY - 20, 40);
				UiDraw.drawColoredString(canvasGraphics, String.valueOf(quantity), 320, 158, 17, 0);
				UiDraw.drawColoredString(canvasGraphics, "\u552e\u4ef7\uff1a" + quantity * sellPrice(), 320, 142, 17, 0);
			}
	}

	/**
	 * A tenth of the list price, truncated: 250 sells for 25, and anything under 10 sells for 0,
	 * which handleBagInput refuses.
	 */
	private short sellPrice()
	{
		return (short)(GameData.prices[currentItem()[0]] / 10);
	}

	/**
	 * Adds amount of an item to the bag and returns 1, or -1 when no slot is free or a stack would
	 * pass 99 (the stack is then set to 99).
	 */
	final byte addItem(int item, int amount)
	{
		// pageIndex is set before the search because findItem sets it only when it finds a match.
		pageIndex = bagPage(item);
		findItem(item);
		// Page 0 items stack by id in one slot; a new id takes the first slot with no count.
		if(pageIndex == 0)
		{
			if(slotIndex != -1)
			{
				inventory[pageIndex][slotIndex][1] += amount;
				if(inventory[pageIndex][slotIndex][1] > 99)
				{
					inventory[pageIndex][slotIndex][1] = 99;
					engine.showMessage("\u9053\u5177\u5df2\u6ee1", 1);
					return -1;
				}
			} else
			{
				findFreeSlot(item);
				if(slotIndex == -1)
				{
					engine.showMessage("\u80cc\u5305\u5df2\u6ee1", 1);
					return -1;
				}
				// The new stack keeps only an id and a count, both cast to byte.
				inventory[pageIndex][slotIndex][0] = (byte)item;
				inventory[pageIndex][slotIndex][1] = (byte)amount;
			}
		} else
		if(slotIndex == -1)
		{
			// Equipment and page 3 items not yet held get a fresh entry built from
			// GameData.itemTemplates[item - 10].
			findFreeSlot(item);
			if(slotIndex == -1)
			{
				engine.showMessage("\u80cc\u5305\u5df2\u6ee1", 1);
				return -1;
			}
			byte page = pageIndex;
			short template[] = GameData.itemTemplates[item - 10];
			short entry[];
			// Page 1 entries get five header shorts, with [3] set to -1, so template data starts
			// at column 5; other pages get three. Column 2 starts as -1, meaning no owner.
			if(page == 1)
			{
				entry = new short[template.length + 5];
				entry[3] = -1;
				System.arraycopy(template, 0, entry, 5, template.length);
			} else
			{
				entry = new short[template.length + 3];
				System.arraycopy(template, 0, entry, 3, template.length);
			}
			entry[2] = -1;
			// A free slot holds a count of 0 or less, so the new count is normally just amount.
			entry[1] = (byte)(inventory[page][slotIndex][1] + amount);
			entry[0] = (byte)item;
			inventory[page][slotIndex] = entry;
		} else
		{
			// An id already held stacks onto the existing entry, so two copies of a weapon share
			// one slot and one owner field.
			inventory[pageIndex][slotIndex][1] += amount;
			if(inventory[pageIndex][slotIndex][1] > 99)
			{
				inventory[pageIndex][slotIndex][1] = 99;
				engine.showMessage("\u9053\u5177\u5df2\u6ee1", 1);
				return -1;
			}
		}
		return 1;
	}

	/** Slots on each of the four bag pages: two grid pages each. */
	private static final int BAG_SLOTS = 30;

	/**
	 * The bag from record 4: per page a slot count, then per slot its length and its shorts; then the
	 * atlas flags and the building levels. An empty record (first byte -1, a new game) gives empty
	 * pages, no monster seen and every building closed.
	 */
	public final void loadItem()
	{
		// Mode 1 reads record 4; the first byte of -1 is what marks an empty record, and it is
		// tested on every page so that an empty record never reads the stream.
		byte data[] = UiDraw.record(4, null, 1);
		inventory = new short[4][][];
		pageCounts = new short[4];
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
		try
		{
			for(int page = 0; page < 4; page++)
			{
				inventory[page] = new short[data[0] == -1 ? BAG_SLOTS : in.readUnsignedByte()][];
				for(int slot = 0; slot < inventory[page].length; slot++)
				{
					inventory[page][slot] = new short[data[0] == -1 ? 2 : in.readUnsignedByte()];
					for(int k = 0; data[0] != -1 && k < inventory[page][slot].length; k++)
						inventory[page][slot][k] = in.readShort();
				}
				// A 30-slot page in a grid of 15 cells gives 2 pages.
				pageCounts[page] = (short)(inventory[page].length / UiDraw.gridCapacity);
			}
			// Then the 45 atlas flags and the five town buildings (-1 closed until script op 61).
			catchGrid = new byte[45];
			buildingLevels = new byte[] {
				-1, -1, -1, -1, -1
			};
			if(data[0] != -1)
			{
				in.readFully(catchGrid);
				in.readFully(buildingLevels);
			}
		} catch(java.io.IOException e)
		{
			e.printStackTrace();
		}
	}

	/** Writes the bag into record 4 in the layout loadItem reads. */
	public final void saveItem()
	{
		// writeByte keeps only the low 8 bits, and loadItem reads the byte unsigned, so pages and
		// entries of up to 255 items survive a save and load.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		try
		{
			for(int page = 0; page < 4; page++)
			{
				out.writeByte(inventory[page].length);
				for(int slot = 0; slot < inventory[page].length; slot++)
				{
					out.writeByte(inventory[page][slot].length);
					for(int k = 0; k < inventory[page][slot].length; k++)
						out.writeShort(inventory[page][slot][k]);
				}
			}
			out.write(catchGrid);
			out.write(buildingLevels);
		} catch(java.io.IOException e)
		{
			e.printStackTrace();
		}
		UiDraw.record(4, bytes.toByteArray(), 2);
	}

	/**
	 * Returns the inherited state field and ignores progress.
	 */
	@Override
	public final int computeState(int progress)
	{
		return state;
	}

	/**
	 * Rebuilds the status row labels, the four stat bars and the party counts for
	 * selectedCreature; with no selection nothing changes.
	 */
	public final void refreshMenu()
	{
		if(selectedCreature != null)
		{
			String labels[];
			if(selectedCreature.kind == 0)
			{
				labels = (new String[] {
					"\u5c5e\u6027", "\u6280\u80fd", "\u88c5\u5907"
				});
			} else
			{
				labels = (new String[] {
					"\u5c5e\u6027", "\u6280\u80fd", "\u53c2\u6218", "\u5582\u98df", "\u9a91\u4e58"
				});
				// A pet that cannot be ridden loses the fifth row, so cursorRow has to be clamped
				// by the caller (cycleUnit does).
				if(!selectedCreature.rideable)
					labels = (new String[] {
						"\u5c5e\u6027", "\u6280\u80fd", "\u53c2\u6218", "\u5582\u98df"
					});
				// Label 2 has two texts: the first while the pet is neither in battle nor ridden,
				// the second otherwise.
				if(selectedCreature.inBattle != 1 && selectedCreature.riderIndex == 0)
					labels[2] = "\u53c2\u6218";
				else
					labels[2] = "\u4f11\u6218";
			}
			menuLabels = labels;
			statBars = (new int[][] {
				{
						selectedCreature.stats[10], selectedCreature.stats[11]
				}, {
						selectedCreature.stats[8], selectedCreature.stats[9]
				}, {
						selectedCreature.stats[22], selectedCreature.expNeeded()
				}, {
						selectedCreature.stats[24], selectedCreature.stats[25]
				}
			});
			partyPosition = 0;
			partyCount = 0;
			for(int i = 0; i < 4; i = (byte)(i + 1))
				if(engine.scene.activeParty[i] != null && engine.scene.activeParty[i].inBattle == 1)
					partyCount++;

			// Party places are counted in the order 1, 2, 3, 0, the same order in which openStatus
			// reaches heroes and pets; the early return leaves partyPosition at the selected
			// unit's place.
			byte order[] = {
				1, 2, 3, 0
			};
			for(int j = 0; j < 4; j = (byte)(j + 1))
				if(engine.scene.activeParty[order[j]] != null && engine.scene.activeParty[order[j]].inBattle == 1)
				{
					partyPosition++;
					if(engine.scene.activeParty[order[j]] == selectedCreature)
						return;
				}

		}
	}

	/**
	 * Steps selectedMonster through units in the given direction, wrapping, to the next entry that
	 * is neither null nor in state -1, then refreshes the menu.
	 */
	final void cycleUnit(int direction, BattleUnit units[])
	{
		// Direction 0 means start over: from -1 the first step reaches index 0, so the first live
		// unit is picked.
		if(direction == 0)
		{
			selectedMonster = -1;
			direction = 1;
		}
		byte tries = 0;
		do
		{
			// Adding units.length keeps the value non-negative: with 6 units, -1 from index 0
			// gives 5, and +1 from 5 gives 0.
			selectedMonster = (byte)((selectedMonster + units.length + direction) % units.length);
			tries++;
			// Each index is examined once; when none qualifies, the selection is cleared and
			// cursorRow becomes -1.
			if(tries > units.length)
			{
				cursorRow = -1;
				selectedCreature = null;
				return;
			}
		} while(units[selectedMonster] == null || units[selectedMonster].state == -1);
		selectedCreature = units[selectedMonster];
		refreshMenu();
		if(cursorRow >= menuLabels.length)
			cursorRow = 0;
	}

	/**
	 * Equips bag slot index into a hero's equipment slot (0 to 4), or unequips when index is -1.
	 * It keeps the bag owner field, accessory bonuses and weapon and armour stats in step, then
	 * recomputes maxima.
	 */
	public final void setEquip(BattleUnit unit, int slot, short index)
	{
		byte page = slotPage(slot);
		// The page is chosen from the slot first; slot 4 is then remapped so that it is stored in
		// stats[41], the second accessory slot.
		if(slot == 4)
			slot = 23;
		if(index == -1)
		{
			if(unit.stats[slot + 18] != -1)
			{
				// When something was already there, its owner field passes to the other hero if
				// both wore it (2 becomes 1 - heroIndex), or clears to -1, and its accessory bonus
				// is removed.
				inventory[page][unit.stats[slot + 18]][2] = (short)(inventory[page][unit.stats[slot + 18]][2] == 2 ? 1 - unit.heroIndex() : -1);
				applyAccessory(unit, inventory[page][unit.stats[slot + 18]][0], false);
			}
			unit.stats[slot + 18] = -1;
		} else
		{
			// The same accessory id cannot sit in both accessory slots (stats[21] and stats[41])
			// of one hero.
			if(page == 3 && (unit.stats[21] != -1 && inventory[page][unit.stats[21]][0] == inventory[page][index][0] || unit.stats[41] != -1 && inventory[page][unit.stats[41]][0] == inventory[page][index][0]))
			{
				engine.showMessage("\u5df2\u88c5\u5907\u8be5\u9970\u54c1\uff0c\u4e0d\u80fd\u518d\u6b21\u88c5\u5907\u3002", 0);
				return;
			}
			if(unit.stats[slot + 18] != -1)
			{
				inventory[page][unit.stats[slot + 18]][2] = (short)(inventory[page][unit.stats[slot + 18]][2] == 2 ? 1 - unit.heroIndex() : -1);
				applyAccessory(unit, inventory[page][unit.stats[slot + 18]][0], false);
			}
			unit.stats[slot + 18] = index;
			// An item already owned by the other hero becomes shared (2); otherwise it belongs to
			// this hero.
			if(inventory[page][index][2] != -1)
				inventory[page][index][2] = 2;
			else
				inventory[page][index][2] = unit.heroIndex();
			applyAccessory(unit, inventory[page][index][0], true);
		}
		// Weapons set the attack bonuses stats[31] and stats[33] from the combined weapon columns
		// 7 and 9. Armour slots 1 and 2 set their bonus pairs, and unequipping zeroes the pair;
		// accessories change only what applyAccessory did.
		if(index != -1)
		{
			switch(slot)
			{
			case 0:
				unit.stats[31] = weaponStat(index, 7);
				unit.stats[33] = weaponStat(index, 9);
				break;

			case 1:
				unit.stats[32] = armorStat(index, 3);
				unit.stats[35] = armorStat(index, 5);
				break;

			case 2:
				unit.stats[34] = armorStat(index, 4);
				unit.stats[36] = armorStat(index, 6);
				break;

			default:
				break;
			}
		} else
		{
			switch(slot)
			{
			case 0:
				unit.stats[31] = 0;
				unit.stats[33] = 0;
				break;

			case 1:
				unit.stats[32] = 0;
				unit.stats[35] = 0;
				break;

			case 2:
				unit.stats[34] = 0;
				unit.stats[36] = 0;
				break;

			default:
				break;
			}
		}
		unit.recalcMaxStats();
	}

	/**
	 * Picks the painter for engine.state, then resets the clip and draws the scene's icons on top
	 * for every state.
	 */
	@Override
	public final void paintCanvas(javax.microedition.lcdui.Graphics graphics)
	{
		switch(engine.state)
		{
		case 2:
			paintStatus();
			break;

		case 18:
			paintBuyShop();
			break;

		case 19:
			paintBag();
			GameScreen.drawTitle("\u5356\u51fa\u7269\u54c1");
			break;

		case 22:
			paintStock();
			break;

		// The category list (state 23) is drawn with its title on top.
		case 23:
			paintShopCategories();
			UiDraw.drawStyledString(3, "\u968f\u8eab\u5546\u5e97", 320, 100, 17);
			break;

		case 36:
			paintBag();
			break;

		case 40:
			paintAtlas();
			break;

		case 41:
			paintTown();
			break;

		case 45:
			paintStatus();
			break;

		case 46:
			engine.panel.paint();
			break;

		// State 61 is the loading screen shown after leaving for the main menu, with loadProgress
		// as its progress value.
		case 61:
			GameScreen.clearScreen(graphics, 13426904);
			engine.drawLoad(graphics, engine.loadProgress, 20, 0, 0);
			break;

		case 97:
			UiDraw.drawConfirm("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", -16);
			engine.drawCommandBar(graphics);
			engine.drawPopup(graphics);
			break;

		case 98:
			engine.helpMode = 1;
			engine.scene.paintCanvas(graphics);
			engine.drawPanel(2, 2, 636, 356);
			UiDraw.drawStyledString(1, "\u6e38\u620f\u5e2e\u52a9", 320, 5, 17);
			engine.mainMenu.paint(graphics);
			engine.drawPopup(graphics);
			break;

		case 99:
			engine.scene.paintCanvas(graphics);
			paintSystemMenu();
			break;

		// Task log (state 101): at most three rows from scrollTop, 20 px apart, with a finished
		// mark, and the selected task's text in the info panel.
		case 101:
			engine.scene.paintCanvas(graphics);
			engine.drawX = 320;
			engine.drawY = 180;
			fillPanel();
			canvasGraphics.setColor(2298115);
			GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 0);
			GameScreen.drawSprite(canvasGraphics, 97, 0, engine.drawX, engine.drawY, 10);
			for(byte row = 0; row < 3; row++)
			{
				GameScreen.drawSprite(canvasGraphics, 97, 0, 274, row * 20 + 127, 48);
				GameScreen.drawSprite(canvasGraphics, 97, 0, 314, row * 20 + 127, 48);
			}

			UiDraw.resetClip();
			canvasGraphics.setColor(10370331);
			UiDraw.drawString(canvasGraphics, GameData.taskTabs[UiDraw.cursorX], 284, 103, 17);
			UiDraw.drawString(canvasGraphics, taskPercent + "%", 393, 103, 24);
			String tasks[][];
			if(UiDraw.cursorX == 0)
				tasks = GameData.mainTasks;
			else
				tasks = GameData.sideTasks;
			int total;
			if(UiDraw.cursorX == 0)
				total = GameData.mainTaskProgress;
			else
				total = GameData.sideTaskFilter.length;
			// Main tasks are listed only up to the current one, mainTaskProgress, clamped to the
			// list length together with the cursor.
			if(UiDraw.cursorX == 0 && total >= GameData.mainTasks.length)
			{
				total = GameData.mainTasks.length;
				if(UiDraw.cursorY >= GameData.mainTasks.length)
					UiDraw.cursorY = (byte)(GameData.mainTasks.length - 1);
			}
			byte first = UiDraw.scrollTop;
			int line = 0;
			for(int i = first; UiDraw.scrollTop >= 0 && i < total && i < UiDraw.scrollTop + 3; i++)
			{
				int y = line * 20 + 127 - 1;
				if(i == UiDraw.cursorY)
				{
					GameScreen.drawSprite(canvasGraphics, 97, 0, 274, y + 2, 47);
					canvasGraphics.setClip(304, 0, 56, 360);
					GameScreen.drawSprite(canvasGraphics, 97, 0, 314, y + 2, 47);
					canvasGraphics.setClip(0, 0, 640, 360);
					engine.drawCursor(canvasGraphics, UiDraw.charWidth * 5 + 284, y + 2 + 10);
					canvasGraphics.setColor(16777157);
				} else
				{
					canvasGraphics.setColor(11771248);
				}
				if(UiDraw.cursorX == 0)
				{
					// On the main tab every task before progress - 1 counts as finished; on the
					// side tab a filter state of 2 does.
					if(i < GameData.mainTaskProgress - 1)
						UiDraw.drawSmallString(canvasGraphics, "[\u5b8c\u6210]", UiDraw.charWidth * 3 + 274 - 5, y - 6, 20, 43);
				} else
				if(GameData.sideTaskFilter[i] == 2)
					UiDraw.drawSmallString(canvasGraphics, "[\u5b8c\u6210]", UiDraw.charWidth * 3 + 274 - 5, y - 6, 20, 43);
				UiDraw.drawSmallString(canvasGraphics, tasks[i][0], UiDraw.charWidth / 2 + 274 - 5, y - 6, 17, 43);
				line++;
			}

			if(total > 0)
			{
				if(UiDraw.refreshText == 1)
					UiDraw.setInfoText(tasks[UiDraw.cursorY][1], 155, 0);
				UiDraw.drawInfoText(70, 242, 190, 5);
			}
			engine.drawPanel(2, 328, 636, 32);
			engine.gogoWord("\u6309\u4e0a,\u4e0b\u952e\u9009\u62e9\u4efb\u52a1\uff0c\u6309\u5de6,\u53f3\u952e\u66f4\u6362\u4efb\u52a1\u7c7b\u578b", 334, 636);
			break;

		case 102:
			paintFusion();
			break;

		case 103:
			System.out.println("??????????????????????????????");
			if(subMode == 1)
				UiDraw.drawConfirm("\u786e\u5b9a\u5582\u98df\u6b64\u5996\u517d\u5417\uff0c\u5582\u98df\u540e\u6b64\u5996\u517d\u5c06\u6d88\u5931\u3002", -26);
			break;

		default:
			break;
		}
		UiDraw.resetClip();
		engine.scene.drawIcons(graphics);
	}

	/**
	 * Re-copies bag ownership into the heroes' slot stats after outside changes.
	 */
	public final void updateEquipment()
	{
		syncEquipment();
	}

	/**
	 * Routes a key to the handler of engine.state. Every path ends at engine.cancelAction.
	 */
	@Override
	public final void onKey(int key)
	{
		// Any key except -128 marks the info text for a rebuild on the next paint.
		if(key != -128)
			UiDraw.refreshText = 1;
		// The label lets the nested loops and switches below leave the whole dispatch with break
		// keys and still reach cancelAction.
		keys:
		switch(engine.state)
		{
		case 2:
			handleStatusInput(engine.scene.activeParty);
			break;

		case 18:
			if(key != -128)
				UiDraw.refreshText = 1;
			if(engine.menuIndex == -1)
			{
				if(engine.isFirePressed())
				{
					if(shopCursor < shopItems.length)
						openQuantityPopup();
					break;
				}
				if(key == GameScreen.KEY_SOFT2)
				{
					// A pending flag sends the soft key to the battle screen (state -70) instead
					// of the map.
					if(pendingFlag == 1)
					{
						engine.state = -70;
						pendingFlag = 0;
						engine.switchScreen(GameScreen.M_BATTLE, false, false);
						break;
					}
					engine.scene.enterMap();
					UiDraw.page = 0;
					break;
				}
				if(key != GameScreen.KEY_LEFT && key != GameScreen.KEY_RIGHT && key != GameScreen.KEY_UP && key != GameScreen.KEY_DOWN)
					break;
				// Moves over the buy grid across two pages.
				UiDraw.navigateGrid(2, UiDraw.gridColumns, UiDraw.gridRows);
				break;
			}
			handleQuantityInput();
			break;

		case 19:
			handleBagInput();
			break;

		case 22:
			handleStockInput();
			break;

		// Fire opens the chosen category in the stock shop, moving the row into cursorX as the
		// category.
		case 23:
			if(engine.isFirePressed())
			{
				UiDraw.cursorX = UiDraw.cursorY;
				UiDraw.cursorY = 0;
				UiDraw.scrollTop = 0;
				engine.state = 22;
				engine.menuIndex = -1;
				UiDraw.refreshText = 1;
				subMode = 0;
				break;
			}
			if(keyCode == GameScreen.KEY_SOFT2)
			{
				closeMenu();
				break;
			}
			UiDraw.navigate(1, GameData.shopCategories.length, 17);
			break;

		case 36:
			handleBagInput();
			break;

		// Atlas. Before a zone is opened, arrows choose a zone and fire opens it; inside a zone,
		// left/right choose one of its nine monsters and soft goes back to the zone list.
		case 40:
			if(!confirmed)
			{
				if(engine.isFirePressed())
				{
					UiDraw.refreshText = 1;
					confirmed = true;
					break;
				}
				if(keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT)
				{
					if(keyCode != GameScreen.KEY_UP && keyCode != GameScreen.KEY_DOWN)
					{
						if(keyCode == GameScreen.KEY_SOFT2)
							closeMenu();
						break;
					}
					UiDraw.refreshText = 1;
					// Zones sit on a map, so up/down jumps between neighbouring zones.
					if(keyCode == GameScreen.KEY_UP)
						switch(UiDraw.cursorX)
						{
						case 0:
							UiDraw.cursorX = 4;
							selectedZone = 4;
							break;

						case 1:
						case 2:
							UiDraw.cursorX = 0;
							selectedZone = 0;
							break;

						case 3:
							UiDraw.cursorX = 1;
							selectedZone = 1;
							break;

						case 4:
							UiDraw.cursorX = 2;
							selectedZone = 2;
							break;

						default:
							break;
						}
					else
					if(keyCode == GameScreen.KEY_DOWN)
						switch(UiDraw.cursorX)
						{
						case 0:
							UiDraw.cursorX = 1;
							selectedZone = 1;
							break;

						case 1:
							UiDraw.cursorX = 3;
							selectedZone = 3;
							break;

						case 2:
							UiDraw.cursorX = 4;
							selectedZone = 4;
							break;

						case 3:
						case 4:
							UiDraw.cursorX = 0;
							selectedZone = 0;
							break;

						default:
							break;
						}
					UiDraw.scrollTop = 0;
					break;
				}
				// Left and right step through the five zones in order.
				UiDraw.navigate(5, 0, 17);
				selectedZone = UiDraw.cursorX;
				UiDraw.scrollTop = 0;
				UiDraw.refreshText = 1;
				break;
			}
			if(keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT)
			{
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					confirmed = false;
					// Leaving a zone puts cursorX back on the zone, since it held a monster index
					// meanwhile.
					UiDraw.cursorX = selectedZone;
				}
				break;
			}
			UiDraw.refreshText = 1;
			UiDraw.navigate(9, 0, 17);
			UiDraw.scrollTop = 0;
			break;

		// Town. The first level chooses a building; then the use/upgrade/cancel popup runs; then
		// the opened building's own input runs.
		case 41:
			if(keyCode != -128)
				UiDraw.refreshText = 1;
			if(!confirmed)
			{
				if(engine.isFirePressed())
				{
					// Closed buildings (level -1) show a message instead of opening the popup; an
					// open one builds its craft list now.
					if(buildingLevels[UiDraw.cursorX] >= 0)
					{
						confirmed = true;
						engine.menuIndex = 0;
						buildCraftList(UiDraw.cursorX);
						break;
					}
					engine.showMessage("\u5efa\u7b51\u672a\u5f00\u653e", 0);
					break;
				}
				if(keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT)
				{
					if(keyCode != GameScreen.KEY_UP && keyCode != GameScreen.KEY_DOWN)
					{
						if(keyCode == GameScreen.KEY_SOFT2)
							closeMenu();
						break;
					}
					// Up and down jump between buildings by their layout on the town picture
					// rather than by index.
					if(keyCode == GameScreen.KEY_UP)
					{
						switch(UiDraw.cursorX)
						{
						case 0:
							UiDraw.cursorX = 3;
							break;

						case 1:
							UiDraw.cursorX = 4;
							break;

						case 2:
							UiDraw.cursorX = 1;
							break;

						case 3:
							UiDraw.cursorX = 0;
							break;

						case 4:
							UiDraw.cursorX = 2;
							break;

						default:
							break;
						}
						break;
					}
					if(keyCode == GameScreen.KEY_DOWN)
						switch(UiDraw.cursorX)
						{
						case 0:
							UiDraw.cursorX = 3;
							break;

						case 1:
							UiDraw.cursorX = 2;
							break;

						case 2:
							UiDraw.cursorX = 4;
							break;

						case 3:
							UiDraw.cursorX = 0;
							break;

						case 4:
							UiDraw.cursorX = 1;
							break;

						default:
							break;
						}
					break;
				}
				UiDraw.navigate(5, 0, 17);
				UiDraw.scrollTop = 0;
				break;
			}
			if(engine.menuIndex >= 0 && menuMode < 0)
			{
				if(keyCode == GameScreen.KEY_UP)
				{
					if(engine.menuIndex > 0)
						engine.menuIndex--;
					break;
				}
				if(keyCode == GameScreen.KEY_DOWN)
				{
					if(engine.menuIndex < GameScreen.popupOptions.length - 1)
						engine.menuIndex++;
					break;
				}
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					// Soft first closes a pending upgrade confirm, then the popup itself.
					if(confirmFlag == 1)
					{
						confirmFlag = 0;
						break;
					}
					engine.menuIndex = -1;
					confirmed = false;
					break;
				}
				if(engine.isFirePressed())
					switch(engine.menuIndex)
					{
					case 0:
						// The skill school and talent pool work on pets and do not open without
						// one.
						if(UiDraw.cursorX != 1 && UiDraw.cursorX != 2 || engine.scene.petCount != 0)
						{
							menuMode = UiDraw.cursorX;
							// Building 0 uses two pages of 5-by-4 cells, buildings 3 and 4 one
							// page of 5-by-2, and the skill school three pages.
							gridRows = (byte)(menuMode == 0 ? 4 : 2);
							pageSize = (byte)(menuMode != 0 ? 1 : 2);
							if(menuMode == 1)
								pageSize = 3;
							if(menuMode == 0)
								itemBase = 10;
							else
							if(menuMode == 3)
								itemBase = 50;
							else
							if(menuMode == 4)
							{
								itemBase = 0;
							} else
							{
								// The skill school and talent pool start on the first live pet.
								cycleUnit(0, engine.scene.pets);
								selectedCreature.kind = 1;
							}
							UiDraw.saveCursor();
							UiDraw.cursorX = 0;
							UiDraw.cursorY = 0;
							break;
						}
						engine.showMessage("\u6ca1\u6709\u5996\u517d", 0);
						break;

					case 1:
						if(buildingLevels[UiDraw.cursorX] < 4)
						{
							if(confirmFlag == 1)
							{
								// The upgrade needs a second fire: a level 2 building takes 150
								// spirit, becomes level 3 and gets a larger craft list.
								if(engine.spirit < (buildingLevels[UiDraw.cursorX] + 1) * 50)
								{
									engine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff01", 0);
									engine.payment.offerRecharge(2);
								} else
								{
									engine.spirit -= (buildingLevels[UiDraw.cursorX] + 1) * 50;
									buildingLevels[UiDraw.cursorX]++;
									buildCraftList(UiDraw.cursorX);
								}
								confirmFlag = 0;
								break;
							}
							confirmFlag = 1;
						}
						break;

					case 2:
						engine.menuIndex = -1;
						confirmed = false;
						break;

					default:
						break;
					}
				break;
			}
			if(engine.menuIndex >= 0 && menuMode >= 0)
				switch(menuMode)
				{
				case 0:
				case 3:
				case 4:
					byte mode = menuMode;
					// Fire on an empty cell beyond craftTable is ignored.
					if(engine.isFirePressed() && UiDraw.page * gridCols * gridRows + UiDraw.cursorY * gridCols + UiDraw.cursorX < craftTable.length)
					{
						craftIndex = craftTable[UiDraw.page * gridCols * gridRows + UiDraw.cursorY * gridCols + UiDraw.cursorX];
						// The second fire checks spirit, then gold, and charges both only when
						// engine.scene.gainItem does not report -1.
						if(confirmFlag == 1)
						{
							if(engine.spirit < Integer.parseInt(spiritCost(craftIndex)))
							{
								engine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff01", 0);
								engine.payment.offerRecharge(2);
							} else
							if(engine.gold < Integer.parseInt(goldCost(craftIndex)))
							{
								engine.showMessage("\u91d1\u5e01\u4e0d\u8db3\uff01", 0);
								engine.payment.offerRecharge(1);
							} else
							if(engine.scene.gainItem(craftIndex, 1) != -1)
							{
								engine.spirit -= Integer.parseInt(spiritCost(craftIndex));
								engine.gold -= Integer.parseInt(goldCost(craftIndex));
							}
							confirmFlag = 0;
							break;
						}
						confirmFlag = 1;
						break;
					}
					if(keyCode == GameScreen.KEY_SOFT2)
					{
						if(confirmFlag > 0)
						{
							confirmFlag--;
							break;
						}
						// Leaving a building returns to its popup with the cursor saved when it
						// was entered.
						menuMode = -1;
						UiDraw.cursorX = 0;
						UiDraw.cursorY = 0;
						UiDraw.page = 0;
						UiDraw.restoreCursor();
						break;
					}
					if(keyCode != GameScreen.KEY_UP && keyCode != GameScreen.KEY_DOWN && keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT || confirmFlag > 0)
						break;
					if(keyCode != -128)
						UiDraw.refreshText = 1;
					UiDraw.navigateGrid(pageSize, gridCols, gridRows);
					break;

				case 1:
					if(keyCode != -128)
						UiDraw.refreshText = 1;
					if(engine.isFirePressed())
					{
						// Fire moves from the pet choice to its slots and then to the offered
						// grid; a slot holding -2 cannot take a skill.
						if(focusArea < 2)
						{
							if(focusArea == 1 && selectedCreature.slots[0][focusIndex] == -2)
							{
								engine.showMessage("\u8be5\u4f4d\u7f6e\u4e0d\u80fd\u5b66\u4e60\u9b54\u6cd5\uff01", 0);
								break;
							}
							focusArea++;
							UiDraw.cursorX = 0;
							UiDraw.cursorY = 0;
							break;
						}
						// Only lines that exist and columns the school's level allows can be
						// bought; the first fire opens the confirm.
						if(skillRow < 5 && UiDraw.cursorX <= buildingLevels[1])
						{
							if(confirmFlag == 1)
							{
								if(engine.spirit < skillCosts[UiDraw.cursorX])
								{
									engine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff01", 0);
									engine.payment.offerRecharge(2);
								} else
								if(engine.gold >= skillCosts[UiDraw.cursorX] * 10)
								{
									// A skill the pet already has in any slot is refused, and the
									// labelled break ends the key handling.
									for(int k = 0; k < selectedCreature.slots[0].length; k++)
										if(selectedCreature.slots[0][k] == skillGrid[skillRow][UiDraw.cursorX])
										{
											engine.showMessage("\u5df2\u5b66\u4f1a\u8be5\u6280\u80fd\uff0c\u4e0d\u80fd\u91cd\u590d\u5b66\u4e60\uff01", 0);
											confirmFlag = 0;
											break keys;
										}

									// The skill goes into the focused slot and is paid for; focus
									// returns to the pet's slots with the cursor on that slot, and
									// the icon slides in from the offered cell.
									selectedCreature.slots[0][focusIndex] = skillGrid[skillRow][UiDraw.cursorX];
									engine.spirit -= skillCosts[UiDraw.cursorX];
									engine.gold -= skillCosts[UiDraw.cursorX] * 10;
									focusArea--;
									dragOffsetX = gridOrigin[2] + UiDraw.cursorX * cellWidth;
									dragOffsetY = gridOrigin[3] + UiDraw.cursorY * cellHeight;
									UiDraw.cursorX = (byte)(focusArea == 1 ? focusIndex % 4 : 0);
									UiDraw.cursorY = (byte)(focusArea == 1 ? focusIndex / 4 : 0);
									skillRow = 0;
								} else
								{
									engine.showMessage("\u91d1\u5e01\u4e0d\u8db3\uff01", 0);
									engine.payment.offerRecharge(1);
								}
								confirmFlag = 0;
								break;
							}
							confirmFlag = 1;
						}
						break;
					}
					if(keyCode == GameScreen.KEY_SOFT2)
					{
						if(confirmFlag > 0)
						{
							confirmFlag--;
							break;
						}
						// Soft steps focus back one stage; from stage 0 it restores the cursor and
						// closes the building.
						if(focusArea == 0)
							UiDraw.restoreCursor();
						if(focusArea > 0)
						{
							focusArea--;
							focusIndex = 0;
							UiDraw.cursorX = (byte)(focusArea == 1 ? focusIndex % 4 : 0);
							UiDraw.cursorY = (byte)(focusArea == 1 ? focusIndex / 4 : 0);
							skillRow = 0;
							break;
						}
						menuMode = -1;
						break;
					}
					if(keyCode != GameScreen.KEY_UP && keyCode != GameScreen.KEY_DOWN && keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT || confirmFlag > 0)
						break;
					switch(focusArea)
					{
					case 0:
						if(keyCode == GameScreen.KEY_LEFT)
						{
							cycleUnit(-1, engine.scene.pets);
							break;
						}
						if(keyCode == GameScreen.KEY_RIGHT)
							cycleUnit(1, engine.scene.pets);
						break;

					case 1:
						UiDraw.navigateGrid(1, 4, 2);
						// The slot index is rebuilt from the 4-wide grid; moving cancels any
						// running slide.
						focusIndex = (byte)(UiDraw.cursorY * 4 + UiDraw.cursorX);
						dragOffsetX = 0;
						dragOffsetY = 0;
						break;

					case 2:
						// skillRow follows the cursor over three pages of two lines.
						UiDraw.navigateGrid(3, 5, 2);
						skillRow = (byte)(UiDraw.page * 2 + UiDraw.cursorY);
						break;

					default:
						break;
					}
					break;

				case 2:
					if(keyCode != -128)
						UiDraw.refreshText = 1;
					if(engine.isFirePressed())
					{
						System.out.println(skillRow);
						System.out.println(UiDraw.cursorX);
						System.out.println(buildingLevels[2]);
						System.out.println(focusSkill);
						System.out.println(skillRows[buildingLevels[2]].length);
						if(focusArea < 2)
						{
							focusArea++;
							UiDraw.cursorX = 0;
							UiDraw.cursorY = 0;
							focusSkill = 0;
							break;
						}
						// The chosen talent must lie inside the row offered at this level; the
						// first fire opens the confirm.
						if(skillRow < 5 && UiDraw.cursorX <= skillRows[buildingLevels[2]].length && focusSkill < skillRows[buildingLevels[2]].length)
						{
							if(confirmFlag == 1)
							{
								if(engine.spirit < skillCostMatrix[buildingLevels[2]][focusSkill])
								{
									engine.showMessage("\u7075\u6c14\u4e0d\u8db3\uff01", 0);
									engine.payment.offerRecharge(2);
								} else
								if(engine.gold >= skillCostMatrix[buildingLevels[2]][focusSkill] * 10)
								{
									// An offered talent the pet already holds in any slot is
									// refused.
									for(int k = 0; k < selectedCreature.talents.length; k++)
										if(selectedCreature.talents[k] == skillRows[buildingLevels[2]][UiDraw.cursorY * 5 + UiDraw.cursorX])
										{
											engine.showMessage("\u5df2\u62e5\u6709\u8be5\u5929\u8d4b\uff0c\u4e0d\u80fd\u91cd\u590d\u5b66\u4e60\uff01", 0);
											confirmFlag = 0;
											break keys;
										}

									// The old talent's effect is reverted before the new one is
									// written, then all talents are applied again and maxima
									// recomputed, so effects are not applied twice.
									selectedCreature.revertTalent(selectedCreature.talents[focusIndex]);
									selectedCreature.talents[focusIndex] = skillRows[buildingLevels[2]][UiDraw.cursorY * 5 + UiDraw.cursorX];
									selectedCreature.applyTalents();
									selectedCreature.recalcMaxStats();
									engine.spirit -= skillCostMatrix[buildingLevels[2]][focusSkill];
									engine.gold -= skillCostMatrix[buildingLevels[2]][focusSkill] * 10;
									focusArea--;
									dragOffsetX = skillOrigin[2] + UiDraw.cursorX * cellWidth;
									dragOffsetY = skillOrigin[3] + UiDraw.cursorY * cellHeight;
									UiDraw.cursorX = focusArea == 1 ? focusIndex : 0;
									UiDraw.cursorY = 0;
								} else
								{
									engine.showMessage("\u91d1\u5e01\u4e0d\u8db3\uff01", 0);
									engine.payment.offerRecharge(1);
								}
								confirmFlag = 0;
								break;
							}
							confirmFlag = 1;
						}
						break;
					}
					if(keyCode == GameScreen.KEY_SOFT2)
					{
						if(confirmFlag > 0)
						{
							confirmFlag--;
							break;
						}
						if(focusArea == 0)
							UiDraw.restoreCursor();
						if(focusArea > 0)
						{
							focusArea--;
							focusIndex = 0;
							UiDraw.cursorX = focusArea == 1 ? focusIndex : 0;
							UiDraw.cursorY = 0;
							break;
						}
						menuMode = -1;
						break;
					}
					if(keyCode != GameScreen.KEY_UP && keyCode != GameScreen.KEY_DOWN && keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT || confirmFlag > 0)
						break;
					switch(focusArea)
					{
					case 0:
						if(keyCode == GameScreen.KEY_LEFT)
						{
							cycleUnit(-1, engine.scene.pets);
							break;
						}
						if(keyCode == GameScreen.KEY_RIGHT)
							cycleUnit(1, engine.scene.pets);
						break;

					case 1:
						// The pet's talent row is one line, so cursorX becomes the chosen own
						// talent.
						UiDraw.navigateGrid(1, selectedCreature.talents.length, 1);
						focusIndex = UiDraw.cursorX;
						dragOffsetX = 0;
						dragOffsetY = 0;
						break;

					case 2:
						// focusSkill is the offered talent index, row*5 + column.
						UiDraw.navigateGrid(1, 5, 2);
						focusSkill = UiDraw.cursorY * 5 + UiDraw.cursorX;
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
			break;

		// Pet status browses activeParty in mode 0 and the pet list otherwise.
		case 45:
			handleStatusInput(battleMode == 0 ? engine.scene.activeParty : engine.scene.pets);
			break;

		case 46:
			engine.panel.handleInput();
			break;

		// Fire leaves for the main menu through loading state 61; soft returns to the system menu.
		case 97:
			if(engine.isFirePressed())
			{
				engine.state = 61;
				engine.switchScreen(GameScreen.M_MAIN_MENU, true, true);
				break;
			}
			if(key == GameScreen.KEY_SOFT2)
				engine.state = 99;
			break;

		case 98:
			if(key == GameScreen.KEY_SOFT2)
				closeMenu();
			break;

		case 99:
			// While a fusion summary is shown, fire or soft only closes it; other keys still move
			// the menu.
			if(!engine.isFirePressed() && keyCode != GameScreen.KEY_SOFT2 || !fusionDone)
			{
				if(engine.isFirePressed())
				{
					switch(UiDraw.cursorX)
					{
					case 0:
						switch(UiDraw.cursorY)
						{
						case 0:
						case 1:
							// Tab 0 rows 0 and 1 open a hero's status only while that hero is in
							// battle; rows 2 and 3 open the pets placed in the party.
							if(engine.scene.partyMembers[UiDraw.cursorY].inBattle == 1)
							{
								openStatus((byte)2, UiDraw.cursorY, 0);
								break;
							}
							engine.showMessage("\u5973\u4e3b\u89d2\u8fd8\u672a\u8fdb\u961f\uff0c\u65e0\u6cd5\u67e5\u770b\uff01", 0);
							break;

						case 2:
						case 3:
							if(engine.scene.petCount == 0)
							{
								engine.showMessage("\u6ca1\u6709\u5996\u517d", 0);
								break keys;
							}
							openStatus((byte)45, UiDraw.cursorY, 0);
							break;

						default:
							break;
						}
						break;

					case 1:
						switch(UiDraw.cursorY)
						{
						case 0:
							openTaskLog(0);
							break;

						case 1:
							openTaskLog(1);
							break;

						case 2:
							engine.options.show(true);
							break;

						case 3:
							UiDraw.saveCursor();
							engine.state = 98;
							EncounterScreen.resetText();
							engine.mainMenu.scroll = 0;
							engine.helpMode = 0;
							break;

						default:
							break;
						}
						break;

					case 2:
						switch(UiDraw.cursorY)
						{
						case 0:
							if(engine.scene.petCount == 0)
							{
								engine.showMessage("\u6ca1\u6709\u5996\u517d", 0);
								break keys;
							}
							openStatus((byte)45, (byte)0, 1);
							break;

						case 1:
							if(engine.scene.petCount == 0)
							{
								engine.showMessage("\u6ca1\u6709\u5996\u517d", 0);
								break keys;
							}
							// Fusion starts at step 0 with no pets chosen and the cursor saved for
							// closeMenu to restore.
							engine.panel.reset();
							engine.scene.createBackBuffer();
							engine.state = 102;
							UiDraw.saveCursor();
							UiDraw.cursorY = 0;
							UiDraw.scrollTop = 0;
							UiDraw.cursorX = 0;
							engine.step = 0;
							fusionSlotA = -1;
							fusionSlotB = -1;
							UiDraw.refreshText = 1;
							break;

						case 2:
							openAtlas();
							break;

						case 3:
							openTown();
							break;

						default:
							break;
						}
						break;

					// Tab 3 opens the bag on the category of the chosen row, after syncing
					// ownership so that worn items show as owned.
					case 3:
						byte category = UiDraw.cursorY;
						UiDraw.saveCursor();
						UiDraw.cursorX = category;
						UiDraw.cursorY = 0;
						UiDraw.scrollTop = 0;
						engine.state = 36;
						syncEquipment();
						engine.menuIndex = -1;
						UiDraw.refreshText = 1;
						subMode = 0;
						break;

					case 4:
						switch(UiDraw.cursorY)
						{
						case 0:
							UiDraw.saveCursor();
							UiDraw.cursorX = 0;
							UiDraw.cursorY = 0;
							UiDraw.scrollTop = 0;
							engine.state = 23;
							engine.menuIndex = -1;
							subMode = 0;
							break;

						// Row 1 of tab 4 switches to the map screen with state -10, and the system
						// menu (99) is set as the return state.
						case 1:
							engine.scene.state3 = 16;
							engine.scene.choiceOpen = false;
							engine.state = -10;
							engine.returnState = 99;
							engine.switchScreen(GameScreen.M_MAP, false, false);
							break;

						case 2:
							engine.mainMenu.openMoreGames();
							break;

						case 3:
							engine.state = 97;
							break;

						default:
							break;
						}
						break;

					default:
						break;
					}
				} else
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					GameScreen.popupOptions = null;
					engine.scene.enterMap();
				} else
				{
					UiDraw.navigate(GameData.menuTabs.length, GameData.menuItems[UiDraw.cursorX].length, 17);
				}
				engine.panel.syncInput();
				break;
			}
			fusionDone = false;
			break;

		// Task log. Soft returns to the map when the log was opened from state -10 and to the
		// system menu otherwise.
		case 101:
			if(!engine.isFirePressed())
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					if(engine.returnState == -10)
						engine.scene.enterMap();
					else
						closeMenu();
				} else
				if(keyCode != 49 && keyCode != 51)
				{
					UiDraw.refreshText = 1;
					// Up and down scroll over the tasks listed (main up to current progress, side
					// all filtered); left/right toggle the tab.
					int total = UiDraw.cursorX == 0 ? GameData.mainTaskProgress : GameData.sideTaskFilter.length;
					if(keyCode != GameScreen.KEY_LEFT && keyCode != GameScreen.KEY_RIGHT)
						UiDraw.navigateList(total, 3);
					else
						loadTasks(UiDraw.cursorX ^ 1);
				} else
				if(keyCode == 51 && UiDraw.cursorX == 0)
					loadTasks(1);
				else
				if(keyCode == 49 && UiDraw.cursorX == 1)
					loadTasks(0);
				else
					engine.scene.enterMap();
			engine.panel.syncInput();
			break;

		// Fusion. engine.step runs 0 to 7: prompt, pick the main pet, prompt, pick the partner and
		// build the preview, compare and confirm, pick a skill to inherit, pick a slot to replace,
		// and final confirm.
		case 102:
			UiDraw.refreshText = 1;
			switch(engine.step)
			{
			case 0:
				if(engine.isFirePressed())
				{
					engine.step++;
					UiDraw.scrollTop = 0;
					UiDraw.cursorY = 0;
					break;
				}
				if(keyCode == GameScreen.KEY_SOFT2)
					closeMenu();
				break;

			case 1:
			case 3:
				if(engine.isFirePressed())
				{
					if(engine.step == 1)
					{
						if(engine.scene.petCount > 0)
						{
							// The main pet needs more than 70 lifespan, since fusion takes 70, and
							// must not be ridden.
							if(engine.scene.pets[UiDraw.cursorY].stats[24] <= 70)
							{
								engine.showMessage("\u5bff\u547d\u4e0a\u9650\u5927\u4e8e70\uff0c\u624d\u80fd\u878d\u5408", 0);
								break;
							}
							if(engine.scene.pets[UiDraw.cursorY].riderIndex != 0)
							{
								engine.showMessage("\u9a91\u4e58\u5996\u517d\u65e0\u6cd5\u88ab\u878d\u5408\uff0c\u8bf7\u5148\u6362\u4e0b", 0);
								break;
							}
							fusionSlotA = UiDraw.cursorY;
							engine.scene.pets[fusionSlotA].select();
						}
					} else
					if(engine.step == 3)
					{
						fusionSlotB = UiDraw.cursorY;
						engine.scene.pets[fusionSlotB].select();
						// The partner must differ from the main pet, and a pet whose set is a
						// multiple of 9 cannot be used.
						if(fusionSlotB == fusionSlotA)
						{
							engine.showMessage("\u5df2\u7ecf\u88ab\u9009\u4e2d\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u602a", 0);
							break;
						}
						if(engine.scene.pets[fusionSlotB].set % 9 == 0)
						{
							engine.showMessage("\u5723\u517d\u65e0\u6cd5\u88ab\u878d\u5408", 0);
							break;
						}
						// The result copies the main pet and takes an element-dependent share of the partner's base stats.
						BattleUnit main = engine.scene.pets[fusionSlotA];
						BattleUnit partner = engine.scene.pets[fusionSlotB];
						BattleUnit fused = engine.cloneMon(main);
						// The partner gives a percentage of each personality stat, chosen by the
						// two elements: with a bonus of 30, a partner stats[0] of 40 adds 12.
						byte bonus = engine.panel.elementBonus[2][engine.panel.elementIndex(partner.stats[16], main.stats[16])];
						fused.stats[0] += (partner.stats[0] * bonus) / 100;
						fused.stats[1] += (partner.stats[1] * bonus) / 100;
						fused.stats[2] += (partner.stats[2] * bonus) / 100;
						fused.stats[3] = (bonus * partner.stats[3]) / 100 + fused.stats[3];
						fused.addLifespan(-70);
						fused.recalcMaxStats();
						engine.panel.fusionPreview = fused;
						if(engine.panel.fusionPreview == null)
							break;
					}
					// Advances from step 1 to 2 or from step 3 to 4, back at the comparison's
					// first sub-step.
					engine.step++;
					subMode = 0;
					break;
				}
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					engine.step--;
					break;
				}
				UiDraw.navigateList(engine.scene.petCount, 4);
				break;

			case 2:
				if(engine.isFirePressed())
				{
					engine.step++;
					UiDraw.scrollTop = 0;
					UiDraw.cursorY = 0;
					break;
				}
				if(keyCode == GameScreen.KEY_SOFT2)
					engine.step--;
				break;

			case 4:
				if(subMode == 0)
				{
					if(engine.isFirePressed())
					{
						// A partner with skills leads to the inherit question; otherwise straight
						// to the price confirm.
						if(engine.scene.pets[fusionSlotB].skillCount() > 0)
						{
							subMode++;
							break;
						}
						subMode = 2;
						break;
					}
					if(keyCode == GameScreen.KEY_SOFT2)
						engine.step--;
					break;
				}
				if(subMode == 1)
				{
					if(engine.isFirePressed())
					{
						UiDraw.refreshText = 1;
						engine.step++;
						engine.showTip("\u8bf7\u9009\u62e9\u8981\u7ee7\u627f\u7684\u6280\u80fd");
						UiDraw.refreshText = 1;
						subMode = 0;
						break;
					}
					// Declining to inherit goes on to the price confirm.
					if(keyCode == GameScreen.KEY_SOFT2)
						subMode++;
					break;
				}
				if(subMode == 2)
					if(engine.isFirePressed())
					{
						if(engine.gold < fusionPrice(engine.panel.fusionPreview))
						{
							engine.showMessage("\u60a8\u7684\u94b1\u4e0d\u591f\uff01", 0);
							engine.payment.offerRecharge(1);
						} else
						{
							// Paying writes the preview over the main pet in its array slot,
							// grants quality*3 spirit and removes the partner; that removal shifts
							// later pets down one.
							engine.gold -= fusionPrice(engine.panel.fusionPreview);
							fusionDone = true;
							fusionBefore = engine.scene.pets[fusionSlotA];
							fusionResult = engine.panel.fusionPreview;
							engine.scene.pets[fusionSlotA] = engine.panel.fusionPreview;
							engine.panel.fusionPreview = null;
							if(fusionResult.riderIndex != 0)
							{
								int rider = fusionResult.riderIndex - 1;
								fusionResult.riderIndex = 0;
								engine.scene.partyMembers[rider].setLeader(null);
							}
							engine.spirit += engine.scene.pets[fusionSlotA].stats[13] * 3;
							removePet(fusionSlotB);
							closeMenu();
							fusionFlag = 1;
						}
					} else
					if(keyCode == GameScreen.KEY_SOFT2)
						subMode = 0;
				break;

			case 5:
				if(engine.isFirePressed())
				{
					if(engine.scene.pets[fusionSlotB].selectedSkill() >= 0)
						if(engine.scene.pets[fusionSlotA].freeSkillSlots() == 0)
						{
							UiDraw.refreshText = 1;
							engine.step++;
							engine.showTip("\u8bf7\u9009\u62e9\u8981\u66ff\u6362\u7684\u6280\u80fd");
						} else
						{
							int k = 0;
							while(true)
							{
								if(k >= engine.panel.fusionPreview.slots[0].length)
								{
									// A new skill goes into the preview with the partner's skill
									// level, and the flow jumps to the final confirm.
									MapScreen.addSkill(engine.panel.fusionPreview, engine.scene.pets[fusionSlotB].selectedSkill(), engine.scene.pets[fusionSlotB].selectedSkillLevel());
									engine.step = 7;
									break;
								}
								if(engine.panel.fusionPreview.slots[0][k] == engine.scene.pets[fusionSlotB].selectedSkill())
								{
									engine.showMessage("\u5df2\u62e5\u6709\u8be5\u6280\u80fd\uff0c\u4e0d\u80fd\u7ee7\u627f\uff01", 0);
									break;
								}
								k++;
							}
						}
					break;
				}
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					engine.step--;
					subMode = 0;
					break;
				}
				engine.panel.moveSkillCursor(engine.scene.pets[fusionSlotB]);
				break;

			case 6:
				if(engine.isFirePressed())
				{
					if(engine.panel.fusionPreview.selectedSkill() >= 0)
					{
						// Slot indexes are skillX + skillY*4 on both pets; an empty target slot is
						// refused.
						int target = engine.panel.fusionPreview.skillX + engine.panel.fusionPreview.skillY * 4;
						int source = engine.scene.pets[fusionSlotB].skillX + engine.scene.pets[fusionSlotB].skillY * 4;
						engine.panel.fusionPreview.slots[0][target] = engine.scene.pets[fusionSlotB].slots[0][source];
						engine.panel.fusionPreview.slots[1][target] = engine.scene.pets[fusionSlotB].slots[1][source];
						// The copied skill keeps its level, and its third slot value starts at 0.
						engine.panel.fusionPreview.slots[2][target] = 0;
						engine.step++;
					}
					break;
				}
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					engine.step--;
					break;
				}
				engine.panel.moveSkillCursor(engine.panel.fusionPreview);
				break;

			case 7:
				if(engine.isFirePressed())
				{
					if(engine.gold < fusionPrice(engine.panel.fusionPreview))
					{
						engine.showMessage("\u60a8\u7684\u94b1\u4e0d\u591f\uff01", 0);
						engine.payment.offerRecharge(1);
						break;
					}
					engine.gold -= fusionPrice(engine.panel.fusionPreview);
					fusionDone = true;
					fusionBefore = engine.scene.pets[fusionSlotA];
					fusionResult = engine.panel.fusionPreview;
					engine.scene.pets[fusionSlotA] = engine.panel.fusionPreview;
					engine.panel.fusionPreview = null;
					engine.spirit += engine.scene.pets[fusionSlotA].stats[13] * 3;
					removePet(fusionSlotB);
					closeMenu();
					fusionFlag = 1;
					break;
				}
				// Going back from the final confirm copies the main pet's slots over the preview,
				// undoing the inherited skill.
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					engine.step = 5;
					for(int j = 0; j < engine.panel.fusionPreview.slots.length; j++)
						System.arraycopy(engine.scene.pets[fusionSlotA].slots[j], 0, engine.panel.fusionPreview.slots[j], 0, engine.panel.fusionPreview.slots[j].length);

				}
				break;

			default:
				break;
			}
			break;

		// Feeding. The list picks a pet to feed to selectedCreature: not itself, and only one of
		// the same element stats[16]; the confirm then adds 5 lifespan and removes the fed pet.
		case 103:
			if(subMode == 0)
			{
				if(engine.isFirePressed())
				{
					if(selectedCreature == engine.scene.pets[UiDraw.cursorY])
					{
						engine.showTip("\u4e0d\u80fd\u5582\u98df\u81ea\u5df1");
						break;
					}
					if(selectedCreature.stats[16] != engine.scene.pets[UiDraw.cursorY].stats[16])
					{
						engine.showTip("\u5c5e\u6027\u4e0d\u540c\u7684\u5996\u517d\uff0c\u4e0d\u53ef\u5582\u98df");
						break;
					}
					subMode = 1;
					break;
				}
				if(keyCode == GameScreen.KEY_SOFT2)
				{
					engine.state = engine.savedState;
					break;
				}
				UiDraw.navigateList(engine.scene.petCount, 4);
				break;
			}
			if(engine.isFirePressed())
			{
				selectedCreature.addLifespan(5);
				removePet(UiDraw.cursorY);
				refreshMenu();
				engine.state = engine.savedState;
				if(battleMode == 0)
				{
					// After feeding in party mode, the status screen reopens on the remembered
					// row, falling back to row 2 when place 3 has left battle.
					if(returnMode == 3 && engine.scene.activeParty[returnMode].inBattle == 0)
						returnMode = 2;
					openStatus((byte)45, returnMode, battleMode);
					UiDraw.saveCursor();
				}
				engine.showMessage("\u5f53\u524d\u5bff\u547d\u589e\u52a05", 0);
				break;
			}
			if(keyCode == GameScreen.KEY_SOFT2)
				subMode = 0;
			break;

		default:
			break;
		}
		engine.cancelAction();
	}

	/**
	 * Opens the buy grid for the shop prepared by setupShop.
	 */
	final void openBuyShop()
	{
		engine.menuIndex = -1;
		UiDraw.refreshText = 1;
		engine.state = 18;
		UiDraw.cursorY = 0;
		UiDraw.scrollTop = 0;
		subMode = 0;
		engine.switchScreen(GameScreen.M_SUB_MENU, false, false);
	}

	/**
	 * Builds the shop popup (buy named after the shop, sell, leave) and prepares the shop's lists.
	 */
	final void openShop(int shop)
	{
		GameScreen.popupOptions = (new String[] {
			shopNames[shop], "\u5356\u51fa", "\u79bb\u5f00"
		});
		engine.menuIndex = 0;
		setupShop(shop);
	}

	/**
	 * Opens the sell screen after syncing ownership, so that worn equipment is recognised.
	 */
	final void openSellShop()
	{
		engine.menuIndex = -1;
		UiDraw.refreshText = 1;
		syncEquipment();
		engine.state = 19;
		UiDraw.cursorY = 0;
		UiDraw.scrollTop = 0;
		subMode = 0;
		engine.switchScreen(GameScreen.M_SUB_MENU, false, false);
	}

	/**
	 * Prepares shop number shop (0 to 3): dialog line, title, items and unit prices.
	 */
	public final void setupShop(int shop)
	{
		int j = 0;
		GameScreen.dialogTip = UiDraw.splitText((new String[] {
			"\u6211\u7684\u6b66\u5668\u662f\u795e\u5175\u9601\u76f4\u9500\u7684,\u7edd\u5bf9\u4fbf\u5b9c\u3002", "\u7a7f\u597d\u8863\u670d\uff0c\u4eba\u5e05\u4e86\u6328\u6253\u4e5f\u4e0d\u75db\u4e86\u3002", "\u6709\u75c5\u6cbb\u75c5\uff0c\u6ca1\u75c5\u4e5f\u80fd\u4fdd\u5e73\u5b89\u554a\u3002", "\u54ce\uff0c\u5927\u54e5~\u5927\u54e5\uff0c\u522b\u8d70\uff01\u6765\u6311\u6311\u554a\u3002"
		})[shop], 150);
		titleText = shopNames[shop];
		// The shop number is also handed to the scene as pendingKeyIndex.
		engine.scene.pendingKeyIndex = (byte)shop;
		shopItems = shopLists[shop];
		priceTable = new short[shopItems.length];
		for(; j < priceTable.length; j = (byte)(j + 1))
			priceTable[j] = GameData.prices[shopItems[j]];

	}

	/**
	 * Removes one item: equipment pages (1 and 2) replace the whole entry with an empty one, while
	 * pages 0 and 3 lower the count. It returns -1 only when a page 0 or 3 item is missing.
	 */
	public final int consumeItem(int item)
	{
		int failed = -1;
		pageIndex = bagPage(item);
		if(pageIndex != 0 && pageIndex != 3)
		{
			if(findItem(item))
				inventory[pageIndex][slotIndex] = new short[2];
		} else
		{
			findItem(item);
			if(slotIndex == -1 || inventory[pageIndex][slotIndex][1] <= 0)
				return failed;
			inventory[pageIndex][slotIndex][1]--;
		}
		return 0;
	}

	/**
	 * Returns to the system menu: resets the step and popup, restores the saved cursor, releases
	 * the atlas and town animations (102 and 103) and drops the side task list so that loadTasks
	 * rebuilds it.
	 */
	final void closeMenu()
	{
		engine.step = 0;
		engine.menuIndex = -1;
		GameScreen.closeDialog();
		engine.state = 99;
		UiDraw.restoreCursor();
		engine.panel.reset();
		engine.scene.createBackBuffer();
		GameScreen.unloadAnimation(102);
		GameScreen.unloadAnimation(103);
		GameData.sideTasks = null;
		engine.switchScreen(GameScreen.M_SUB_MENU, false, false);
	}

	/**
	 * Opens the town with the building popup options ready but closed (menuIndex -1) and no
	 * pending confirm.
	 */
	public final void openTown()
	{
		UiDraw.loadUiAnimation(103);
		UiDraw.saveCursor();
		UiDraw.cursorX = 0;
		UiDraw.cursorY = 0;
		UiDraw.scrollTop = 0;
		engine.state = 41;
		GameScreen.popupOptions = (new String[] {
			"\u4f7f\u7528", "\u5347\u7ea7", "\u53d6\u6d88"
		});
		engine.menuIndex = -1;
		confirmFlag = 0;
	}

	public final void openTaskLog(int tab)
	{
		engine.switchScreen(GameScreen.M_SUB_MENU, false, false);
		UiDraw.saveCursor();
		// The state the log was opened from is kept so that soft can tell a map-opened log (-10)
		// from a menu-opened one.
		engine.returnState = engine.state;
		engine.state = 101;
		UiDraw.refreshText = 1;
		engine.detailScroll = 0;
		loadTasks(tab);
	}

	/**
	 * Opens the atlas on zone 0 with its animation loaded; closeMenu unloads it.
	 */
	public final void openAtlas()
	{
		UiDraw.loadUiAnimation(102);
		UiDraw.saveCursor();
		UiDraw.cursorX = 0;
		selectedZone = 0;
		UiDraw.cursorY = 0;
		UiDraw.scrollTop = 0;
		UiDraw.refreshText = 1;
		engine.state = 40;
	}

	/**
	 * Removes a pet: detaches its rider, closes the gap by shifting later pets down, then rebuilds
	 * the active party and companions from scratch.
	 */
	public final void removePet(int index)
	{
		if(engine.scene.pets[index].riderIndex != 0)
		{
			engine.scene.partyMembers[engine.scene.pets[index].riderIndex - 1].setLeader(null);
			engine.scene.pets[index].riderIndex = 0;
		}
		engine.scene.pets[index].inBattle = 0;
		engine.scene.pets[index] = null;
		// With pets A, B, C, D removing index 1 leaves A, C, D, null and a count of 3.
		for(int j = index; j < engine.scene.petCount - 1; j++)
			engine.scene.pets[j] = engine.scene.pets[j + 1];

		engine.scene.pets[engine.scene.petCount - 1] = null;
		engine.scene.petCount--;
		for(int k = 0; k < 4; k++)
			engine.scene.activeParty[k] = new BattleUnit();

		engine.scene.rebuildActiveParty();
		engine.scene.rebuildCompanions();
		// In pet status the selection follows the shift: a selected index of 3 becomes 2, and
		// removing the selected pet itself selects the next one.
		if(engine.savedState == 45)
		{
			if(selectedMonster > index)
				selectedMonster--;
			selectedCreature = engine.scene.pets[selectedMonster];
		} else
		{
			byte previous = engine.savedState;
		}
	}

	/**
	 * The bag entry under the cursor: cursorX is the page (category) and cursorY the slot.
	 */
	public final short[] currentItem()
	{
		return inventory[UiDraw.cursorX][UiDraw.cursorY];
	}

	/**
	 * Detail text for the bag entry. Weapons (page 1) list physical and magic attack and, when
	 * column 3 holds an element, the chance percent from column 4 with that element's effect text;
	 * other pages use the item description.
	 */
	public final String itemDetails()
	{
		String text;
		if(UiDraw.cursorX == 1)
		{
			StringBuffer buffer = new StringBuffer();
			weaponStat(UiDraw.cursorY, 6);
			short physical = weaponStat(UiDraw.cursorY, 7);
			if(physical > 0)
			{
				buffer.append("#\u56de\u7269\u653b:");
				buffer.append(physical);
			}
			short magic = weaponStat(UiDraw.cursorY, 9);
			if(magic > 0)
			{
				buffer.append("#\u56de\u9b54\u653b:");
				buffer.append(magic);
			}
			short element = weaponStat(UiDraw.cursorY, 3);
			if(element >= 0)
			{
				buffer.append("#\u56de");
				buffer.append(UiDraw.elementNames[element]);
				buffer.append(":\u666e\u901a\u653b\u51fb\u6709");
				buffer.append(weaponStat(UiDraw.cursorY, 4));
				buffer.append("%\u7684\u51e0\u7387");
				buffer.append(elementTips[element]);
			}
			text = buffer.toString();
		} else
		{
			text = "#\u56de" + GameData.itemDescriptions[currentItem()[0]];
		}
		return text;
	}

	@Override
	public final void init()
	{
	}

	/**
	 * Each tick: in pet status, a recorded action moves battle phase 1 on to 3; the loading state
	 * runs the main menu update.
	 */
	@Override
	public final boolean update()
	{
		switch(engine.state)
		{
		case 45:
			if(engine.battlePhase == 1 && lastAction > 0)
				engine.battlePhase = 3;
			break;

		case 61:
			engine.mainMenu.update();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Hands the finish event to the scene.
	 */
	@Override
	public final void onFinished()
	{
		engine.scene.onFinished();
	}

	/**
	 * Returns to the state saved before the last sub-screen, clearing the popup and panel; a hero
	 * status screen comes back with focus on its first level.
	 */
	final void returnToPrevious()
	{
		engine.panel.reset();
		engine.scene.createBackBuffer();
		engine.state = engine.savedState;
		pageNumber = 0;
		engine.menuIndex = -1;
		UiDraw.refreshText = 1;
		if(engine.state == 2)
			UiDraw.focusLevel = 0;
	}
}
