/*
 * Runs the overworld map screen: it loads a map's tile layers, collision grid and entity tables,
 * moves the player in 20-pixel tiles from key presses or tapped paths, steps walking entities,
 * doors and wandering monsters, and draws everything in layers each frame. computeState performs
 * the staged startup load, update holds the per-frame logic and performs a whole map change when
 * state3 reaches 6, and paintCanvas draws from a back buffer that caches the lower tile layer and
 * is shifted rather than redrawn when the camera crosses a tile boundary. Positions are kept in
 * map pixels and become screen pixels by adding cameraX and cameraY. Changed entity rows and the
 * door and warp tables of a map are packed into mapSaves when it is left and replayed in the same
 * table order when it is read again, and saveGame writes those packs with the main save record.
 */
package logic;

import android.superpay.GameScreen;
import app.matrix.AnimationPlayer;
import app.matrix.GameData;
import battle.BattleUnit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.ProgressWidget;

public final class MapScreen extends ProgressWidget {
	/**
	 * Nokia DirectGraphics view of screenGraphics, fetched again at the start of each paintCanvas;
	 * used for the ARGB fade fills and the mirrored loading image.
	 */
	public static com.nokia.mid.ui.DirectGraphics graphics;
	/**
	 * Graphics of the frame being painted, kept static so the static drawSprite and the drawing
	 * helpers can reach it; it refers to the last canvas passed to paintCanvas.
	 */
	public static Graphics screenGraphics;
	/**
	 * Camera slide offsets in pixels, worked off by update only while selectedIndex is -1: the
	 * axis across the facing direction returns to 0 in steps of 2, the other moves by slideStep
	 * toward slideTargetX or slideTargetY, and cameraX or cameraY moves the opposite way by the
	 * same amount.
	 */
	int slideX;
	int slideY;
	int slideTargetX;
	int slideTargetY;
	/**
	 * Action code handleAction dispatches on: 1 to 4 move or turn in that direction, 5 and -53
	 * interact, -48 opens the map panel. onKey stores the key code negated, update stores a
	 * direction while following a tapped path, and tryMove and setActionMode also use it to index
	 * the movement tables.
	 */
	byte lastKey;
	// The last key handled by onKey.
	int lastKeyCode;
	/**
	 * Player pixel range inside which the camera follows a step; loadMap sets it from halfWidth
	 * minus cameraPad up to the map size minus halfWidth minus cameraPad, so near a map edge the
	 * camera holds still and the player walks across the screen instead.
	 */
	short minCameraX;
	short maxCameraX;
	short minCameraY;
	short maxCameraY;
	/**
	 * Top-left of the player in map pixels; tileCol and tileRow divide by 20, and sprites are
	 * anchored at plus 10 and plus 20, the bottom centre of the tile.
	 */
	int playerX;
	int playerY;
	/**
	 * Scratch tile position written by probeTile, tryMove and handleAction and read by findAtTile,
	 * so each of those calls overwrites the result of the previous one.
	 */
	byte tileX;
	byte tileY;
	/**
	 * Direction 1 to 4; drawPlayer draws facing 4 with the row of 3 mirrored.
	 */
	public byte facing;
	/**
	 * Frame base derived from facing by updateBaseFrame, 0 to 2 for facings 1 to 3 and -2 for
	 * facing 4; update adds the per-frame offsets of animLists to it to get frameBase.
	 */
	byte baseDir;
	byte frameBase;
	/**
	 * Sub-state of the map as used here: 0 free movement, 1 a dialog page shown, 2 talk to entity
	 * currentWarp, 5 warp waiting for the step to end, 6 load the next map, 10 input blocked by
	 * doors, flights and transitions, 11 wait for say_c, 14 turn the dialog page, 15 battle
	 * started, 16 and 20 save and restore prompts, 17 after a restore, 19 title text, 99 flight
	 * prompt.
	 */
	public byte state3;
	/**
	 * Graphics of mapImage, the 660 by 380 buffer holding the lower tile layer; it is one tile
	 * wider and taller than the screen so the sub-tile offset fracX, fracY never uncovers an edge.
	 */
	Graphics backBuffer;
	/**
	 * Third entity table, animation layer 2; probeTile and tryMove treat a row here with [4] equal
	 * to 1 or 3 as blocking.
	 */
	byte[][] tileEvents;
	/**
	 * Four bytes per entity row: [0] direction of the current path step, [1] animation frame
	 * counter, [2] slide step 0 to 3 within the current tile; 100 in [1] or [2] means idle.
	 * loadMapEntities starts each row at 1, 100, 100.
	 */
	byte[][] entityTimers;
	/**
	 * Scripted path per entity as (direction, tile count) pairs consumed from the front by
	 * stepEntity; null when the entity is not walking. A pair (2, 3) walks three tiles in
	 * direction 2.
	 */
	byte[][] entityPaths;
	/**
	 * Two sequence rows per entity used instead of the direction-derived ones while
	 * scriptRunner.moveMode is not 0: [0] while walking, [1] once the path ends.
	 */
	byte[][] altDirs;
	/**
	 * One byte per unit index: the top two bits pick the table (0 entities, 1 effectsLayer, 2
	 * tileEvents) and the low six bits the row; decoded by getUnitRow, resolveUnit and
	 * refreshUnit.
	 */
	byte[] entityFlags;
	/**
	 * Map shown before the current one; computeState sets it to -1 so loadMap reloads the tile
	 * modules on the first load whenever the start map belongs to an area group.
	 */
	byte lastMapId;
	Image[] smallIcons;
	/**
	 * The two heroes, read from and written to record 6 by loadUnits and saveUnits;
	 * rebuildCompanions places those in battle into activeParty slots 1 and 2. Stat 17 of the
	 * first hero selects the danger level and the battle size.
	 */
	public BattleUnit[] partyMembers;
	/**
	 * Filled entries of pets, counted from index 0; gainMonster refuses new monsters once it
	 * reaches unitCapacity.
	 */
	public byte petCount;
	/**
	 * Map-name banner counter: update sets it to 1 after a map load, and paintCanvas grows it by
	 * one per frame and clears it at 25.
	 */
	public byte bannerTimer;
	/**
	 * Captured monsters, up to 20 slots, filled from index 0 up to petCount.
	 */
	public BattleUnit[] pets;
	/**
	 * Four battle slots: rebuildActiveParty puts up to two battling pets in slots 0 and 3,
	 * rebuildCompanions the heroes in slots 1 and 2. loadUnits(0) fills every slot with a blank
	 * BattleUnit, and taking a unit out puts a new blank unit back.
	 */
	public BattleUnit[] activeParty;
	/**
	 * Created at step 3 of computeState; update calls runScript on it every frame unless the
	 * monster notice is showing.
	 */
	public ScriptRunner scriptRunner;
	/**
	 * Kept only to round-trip through the save record written by saveGame.
	 */
	byte encounterRate;
	/**
	 * State to go back to once a door has opened, restored by drawDoor; tryMove sets it to 5 to
	 * queue a warp, and update sets it to 2 when a talk starts so the right soft key can close
	 * that dialog.
	 */
	byte prevState;
	/**
	 * Warp index the player used to enter the current map, saved with the game; a return link
	 * (warp [3] equal to -1) re-enters the previous map at this warp.
	 */
	byte prevWarp;
	/**
	 * Index of the row being acted on, reused across tables: the warp in warpLinks for a map
	 * change, the door in doors while it opens, and the entity in entities for a talk.
	 */
	byte currentWarp;
	/**
	 * Pixels added to playerX and playerY on each frame of the current step.
	 */
	byte moveDx;
	byte moveDy;
	boolean loaded;
	/**
	 * Per action mode, the frame offsets of one step; the length of a mode's list is the number of
	 * frames a step lasts, and animLength copies it.
	 */
	byte[][] animLists;
	byte[][] animFrameSteps;
	/**
	 * Per action mode and direction, the {dx, dy} pixel step per frame; row 2 is also read by
	 * slideOffsetX and slideOffsetY, with the direction plus one, to slide entities.
	 */
	byte[][][] moveTable;
	/**
	 * Tile delta per path direction, added to an entity's column and row when stepEntity starts
	 * each tile of its path.
	 */
	byte[] deltaX;
	byte[] deltaY;
	/**
	 * Per lastKey, four pairs of probe offsets ([0,1], [2,3], [4,5], [6,7]) and two fallback
	 * directions at [8] and [9], used by tryMove to slide past a corner.
	 */
	byte[][] turnTable;
	/**
	 * Per lastKey, an offset that tryMove doubles to probe beyond a pushable entity and divides by
	 * 20 to move that entity by whole tiles.
	 */
	byte[][] dirTable;
	/**
	 * Per map flag, stored as record 1: 1 when the map's state in mapSaves is newer than its
	 * stored record; saveMapState sets it, and saveGame writes those records and clears it.
	 */
	byte[] mapVisited;
	/**
	 * Two shorts per map, stored as record 8; a positive value at mapId * 2 means the map has
	 * saved state, and readEntityTable and readLinkTable then take rows from mapSaves.
	 */
	short[] mapLoadFlags;
	/**
	 * Warp rows: [0] and [1] tile, [2] key that triggers it, [3] warp index to arrive at in the
	 * target map or -1 for a return link, [4] target map, [5] type: 0 also fires at the map edge,
	 * 1 walks the player one step on arrival, 2 with [2] of 0 fires whatever the key.
	 */
	byte[][] warpLinks;
	/**
	 * Door rows: [0] and [1] tile, [2] state (1 closed, 2 opening, -1 open with its item taken),
	 * and the item id and count at [3] and [4] handed to gainItem when it finishes opening.
	 */
	byte[][] doors;
	/**
	 * Entity rows: [0], [1] tile, [2] sprite (plus 80 when kind [3] is 2), [4] visibility and
	 * blocking (1 and 2 drawn, 1 and 3 block), [5] one-based dialog line, [6] marker when above 0,
	 * [7] sequence with the sign as mirroring, [8] behaviour (1 pushable, 2 and 4 walk paths), [9]
	 * 1 when the row is kept in the map save.
	 */
	byte[][] entities;
	/**
	 * Second entity table, animation layer 1, drawn after the entities in front of the player.
	 */
	byte[][] effectsLayer;
	/**
	 * Recreated by createBackBuffer and dropped by startBattle.
	 */
	Image mapImage;
	Image loadingImage;
	/**
	 * Per-map text: dialogLines indexed by an entity's [5] minus one, speakerNames by the entity
	 * index; loadDialogs reloads both on every map change.
	 */
	String[] dialogLines;
	String[] speakerNames;
	/**
	 * Groups of map ids sharing one tile set; the group index is currentArea, and
	 * moduleIds[currentArea] lists the module images loaded for it.
	 */
	byte[][] areaIds;
	byte[][] moduleIds;
	byte currentArea;
	public String speakerName;
	byte hintFrame;
	Image titleImage;
	byte spriteId;
	byte doorFrame;
	private int checkX;
	private int checkY;
	/**
	 * Height of the letterbox bars in 4-pixel units for fadeMode 1 and 2, held between 0 and 8.
	 */
	byte fadeStep;
	/**
	 * Layout of the fade drawn while fadeProgress is 0 or more; the cases are in paintCanvas.
	 */
	byte fadeType;
	/**
	 * Distance the black curtain bars reach from each screen edge, with curtainSpeed as their
	 * animated offset; runTransition sets both and paintCanvas draws two 196-pixel bars from them.
	 */
	public short curtainY;
	/**
	 * Five shorts per wandering monster, laid out as loadMonsters describes. State 0 wanders, a
	 * value above 0 chases, and -1 marks a monster that is neither drawn nor moved. Null when the
	 * map has no monsters.
	 */
	short[] enemies;
	/**
	 * Spawn tile pairs, one per monster, from mapmon.dat for this map.
	 */
	byte[] enemySpawnData;
	/**
	 * [0] and [1] are a lower and upper bound compared with the first hero's stat 17 and used for
	 * each battle enemy's second value; entries from [2] on are the monster ids a battle here
	 * draws from.
	 */
	byte[] enemyRange;
	/**
	 * Map size in tiles; mapWidthPx and mapHeightPx are 20 times these.
	 */
	short mapCols;
	short mapRows;
	/**
	 * Tile column and row at the back buffer's origin; paintCanvas compares them with last frame's
	 * values to know how far to shift the buffer.
	 */
	short scrollTileX;
	short scrollTileY;
	short mapWidthPx;
	short mapHeightPx;
	/**
	 * Screen position of map pixel 0,0: 0 or negative on maps bigger than the screen, positive to
	 * centre a map smaller than it.
	 */
	int cameraX;
	int cameraY;
	/**
	 * The screen is 640 by 360 and shows 32 by 18 tiles of 20 pixels; the halves are the centring
	 * thresholds passed to centerCoord and followOffset.
	 */
	final short screenWidth = 640;
	final short screenHeight = 360;
	final short halfWidth = 320;
	final short halfHeight = 180;
	final byte tileSpanX = 19;
	final byte tileSpanY = 19;
	final byte pickRadiusX = 10;
	final byte pickRadiusY = 10;
	final byte visibleCols = 32;
	final byte visibleRows = 18;
	final byte halfCols = 16;
	final byte halfRows = 9;
	final short backWidth = 660;
	final short backHeight = 380;
	/**
	 * Offset at which mapImage is drawn: between -19 and 0 once the camera has scrolled, or the
	 * camera offset itself when the map is centred.
	 */
	int fracX = 0;
	int fracY = 0;
	final int cameraPad = 10;
	int slideStep = 2;
	int lastIndex = 0;
	/**
	 * When not -1, paintCanvas draws a blinking icon from UI sprite 97 above the player.
	 */
	byte markerIcon = -1;
	/**
	 * Frames state3 has stayed 0, up to 10; onKey ignores keys in free roam until it reaches 10,
	 * and from then on the mini-map panel is drawn each frame. Any other state resets it.
	 */
	byte idleFrames = 0;
	boolean panelVisible = true;
	public byte[] storyFlags = new byte[3];
	/**
	 * Non-negative while a shop prompt is open; onKey then sends fire to the choice in
	 * game.menuIndex (0 buy, 1 sell, 2 close).
	 */
	public byte pendingKeyIndex = -1;
	/**
	 * Map a return link leads back to; it is swapped with mapId when one is taken, so two return
	 * links in a row go back and forth.
	 */
	byte savedMapId = -1;
	byte frameDelay = 0;
	/**
	 * Length in frames of the current step, and the frame reached in it; animFrame 100 means no
	 * step is running, and most input and warp checks wait for animFrame >= animLength.
	 */
	byte animLength = 4;
	byte animFrame = 100;
	/**
	 * Sequence row for the standing player, mirrored when negative; updateBaseFrame overwrites it
	 * with baseDir unless it holds a value above 4.
	 */
	byte animIndex = 0;
	/**
	 * Player movement mode, indexing animLists and moveTable: 0 walking, 1 pushing, 3 and 4 set by
	 * terrain codes 3 and 4, 5 reached after sequence 6 of sprite 74, 10 a one-off animation kept
	 * in GameData.playerAnim, 11 and 12 the two sequences startFlight plays before switching to 5
	 * or 0.
	 */
	byte actionMode = 0;
	/**
	 * The player sprite is drawn only while this is true.
	 */
	public boolean lockInput = true;
	byte mapId = 0;
	byte selectedIndex = -1;
	/**
	 * Packed state per map id, for 80 maps: changed entity rows, then the door and warp tables, in
	 * the order saveMapState writes them; filled from records 10 plus the map id on demand.
	 */
	byte[][] mapSaves = new byte[80][];
	private Image[] arrowImages = new Image[2];
	public byte unitCapacity = 10;
	Image headIcon = null;
	Image buyIcon = null;
	Image doorIcon = null;
	public byte specialMode = 0;
	byte fleeChance = 30;
	/**
	 * Target of a teleport: nextEntryMode -2 follows warp currentWarp, -1 keeps the position
	 * teleport set, -3 places the player at warp 0 of nextMapId; update puts it back to -2 after
	 * loading.
	 */
	byte nextMapId = 0;
	byte nextEntryMode = -2;
	/**
	 * When not -1, portrait sprite 129 plus this value is drawn beside the speaker name;
	 * unloadPortraits frees those sprites.
	 */
	byte hintSlot = -1;
	byte stepCount = 0;
	byte spareByte1 = 0;
	private int titleScrollX = 1;
	byte spareByte2 = 0;
	byte spareByte3 = -1;
	int hintTimer = -1000;
	/**
	 * Frame counter advanced once per paint and wrapped to 0 after 10000; it drives door, walk and
	 * monster animation and the monsters' retarget rhythm.
	 */
	short animTick = 0;
	/**
	 * Index of the next tapTargets node to walk to.
	 */
	short pathIndex = 0;
	byte pathStep = 0;
	int frameCount = 0;
	/**
	 * Two shorts per entity for behaviour 2: [0] the even index of the current frame in its
	 * sequence, [1] frames left before advancing.
	 */
	short[][] animState = null;
	/**
	 * 0 makes the next paint redraw the whole back buffer instead of shifting it.
	 */
	public byte renderPhase = 0;
	Image sunnyImage = null;
	byte spareByte4 = 0;
	boolean spareFlag = false;
	/**
	 * Position of the monster icon flying into the catch grid in drawMonsterNotice; it starts at
	 * 0,0 and halves the distance to 320,150 each frame.
	 */
	int shakeX = 0;
	int shakeY = 0;
	/**
	 * Frames the arrived icon waits before the notice counts as shown.
	 */
	int shakeTicks = 25;
	boolean showPrompt = false;
	/**
	 * X of the scrolling tip text in specialMode 1, moving 2 pixels left per frame; drawing stops
	 * once it goes negative.
	 */
	short tipScrollX = -1;
	String tipText = null;
	short restoreCost = 500;
	public boolean mapLoaded = false;
	/**
	 * Entity indices sorted by tile row, rebuilt every paint, so entities lower on the map draw
	 * over higher ones.
	 */
	byte[] drawOrder = null;
	private final byte[] dirWeights = new byte[] { 0, 0, 1, 2, 2 };
	/**
	 * Running AnimationPlayer effects in map coordinates; paintCanvas draws and steps them and
	 * drops finished ones.
	 */
	Vector effects = new Vector();
	final byte maxTicks = 120;
	boolean enabled = true;
	int lastFrameTick = 0;
	/**
	 * Toggled at the end of each walking step; when set, the walk frame offsets are doubled, so
	 * alternate steps use other frames.
	 */
	byte flipFlag = 0;
	/**
	 * Terrain code of the last tile entered; it keeps mode 3 or 4 for the step that leaves such a
	 * tile.
	 */
	byte prevCell = 0;
	/**
	 * Mode update switches to when the current step ends; -1 for none.
	 */
	byte nextAction = -1;
	/**
	 * Blocked moves against a corner before tryMove slides the player round it; the third try
	 * slides.
	 */
	byte moveRetries = 0;
	byte moveResult = 0;
	/**
	 * Module table of the current area: [0] image index in tileImages, [1] and [2] source x and y,
	 * [3] and [4] width and height.
	 */
	short[][] tileCodes = null;
	/**
	 * Lower tile layer as (column, row, code) triples, cached in the back buffer.
	 */
	short[] spawnEntries = null;
	/**
	 * Upper tile layer in the same triples, drawn straight to the screen over the sprites each
	 * frame.
	 */
	short[] warpEntries = null;
	/**
	 * Collision code per column and row, -1 for free; also handed to the path finder.
	 */
	short[][] tileFlags = null;
	/**
	 * Module images of the current area, indexed by tileCodes [0].
	 */
	Image[] tileImages = null;
	/**
	 * Maps whose back buffer is cleared with a colour other than black.
	 */
	byte[] highlightMaps = new byte[] { 23, 24, 25, 26, 27, 72, 73, 74 };
	/**
	 * Entity the player moves with while it walks its path: update puts the player on its sliding
	 * position, and stepEntity sets state3 back to 0 and this back to -1 when the path ends.
	 */
	byte pendingEntity = -1;
	/**
	 * 0 off, 1 letterbox bars closing, 2 opening and then switching off, 3 full black.
	 */
	byte fadeMode = 0;
	/**
	 * Counts down by one per paint; the fade is drawn while it is 0 or more, and state3 returns to
	 * 0 when it reaches -1.
	 */
	byte fadeProgress = -1;
	public short curtainSpeed = 0;
	public boolean curtainActive = false;
	/**
	 * White flash frames left; the screen is whitened on every other one.
	 */
	private byte flashTicks = 0;
	/**
	 * Cutscene mode drawn over the map, -1 for none; when it finishes, overlayLoop clears the
	 * mode, otherwise overlayDone is set for runTransition.
	 */
	byte overlayMode = -1;
	boolean overlayDone = false;
	boolean overlayLoop = false;
	final int curtainFull = 196;
	final int maxCurtain = 40;
	byte tempX = 0;
	byte tempY = 0;
	byte promptMode = -1;
	Image shadowFront = null;
	Image shadowBack = null;
	/**
	 * Rows for danger levels 0 to 2: wander radius, notice radius, chase radius and chase speed,
	 * in that order.
	 */
	final byte[][] ambientTable = new byte[][] { { 30, 33, 70, 1 }, { 33, 35, 70, 3 }, { 25, 50, 70, 4 } };
	/**
	 * 1 turns off the map's monsters: they are neither drawn nor moved.
	 */
	byte mapMode = 0;
	private byte wanderRadius = 24;
	private byte noticeRadius = 33;
	private byte chaseRadius = 70;
	private byte chaseSpeed = 3;
	/**
	 * Index of the last monster whose chase range held the player, removed by removeActiveEnemy
	 * after the battle it started.
	 */
	private byte activeEnemy = -1;
	private byte dangerLevel = 1;
	/**
	 * Tapped path from the path finder as [row, column] pairs; null when no path is being
	 * followed.
	 */
	int[][] tapTargets = null;
	/**
	 * Updates left before monsters start moving; it only counts down here.
	 */
	byte spawnCooldown = 50;
	// Set by ScriptRunner and PetMenu; this class does not read them.
	boolean choiceOpen = false;
	byte pendingBattle = 0;
	byte speakerId = 0;
	boolean speakerFlag = false;
	byte menuCursor = 0;
	// Read by ScriptRunner (area triggers, opcode 27); nothing sets them.
	boolean moveLocked = false;
	int activeEffects = 0;
	boolean waitingEffects = false;
	/**
	 * The owning screen; source of the game state, gold, panels and records shared with the other
	 * menus.
	 */
	private GameScreen game;

	/**
	 * Only keeps the game reference; the map data is loaded later by computeState.
	 */
	public MapScreen(GameScreen game) {
		this.game = game;
	}

	/**
	 * Pulls the camera back when it has scrolled past a map edge, only on axes where the map is
	 * bigger than the screen; each call corrects one edge, checked in the order bottom, top, left,
	 * right. With 25 rows (500 pixels) and cameraY -150 the map's bottom would sit at 350, above
	 * the screen's 360, so cameraY becomes 360 - 500 = -140.
	 */
	private void clampCamera() {
		if (this.cameraY + this.mapHeightPx < screenHeight && this.mapRows > visibleRows)
			this.cameraY = screenHeight - this.mapRows * 20;
		else if (this.cameraY > 0 && this.mapRows > visibleRows)
			this.cameraY = 0;
		else if (this.cameraX > 0 && this.mapCols > visibleCols)
			this.cameraX = 0;
		else if (this.cameraX + this.mapWidthPx < screenWidth && this.mapCols > visibleCols)
			this.cameraX = screenWidth - this.mapCols * 20;
	}

	/**
	 * Draws the player sprite for the current action mode over its shadow, anchored at the bottom
	 * centre of its tile. Sequences are stored as (frame, duration) pairs, hence the even indices.
	 * Modes 10, 11 and 12 advance GameData.playerAnim here, so those animations progress only on
	 * frames where the player is drawn.
	 */
	private void drawPlayer() {
		drawShadow(-1, true);
		if ((this.actionMode == 1) || (this.actionMode == 0)) {
			this.spriteId = 0;
			// Mid-step: the walk row is facing plus 2 (facing 4 uses row 5 mirrored) and the frame
			// cycles with animTick through six pairs.
			if (this.animFrame != 100) {
				if (this.actionMode == 0)
					this.spriteId = 0;
				drawSprite(this.spriteId, GameData.sequences[this.spriteId][(this.facing == 4 ? 3 : this.facing) + 2][(this.animTick % 6) * 2], this.playerX + this.cameraX + 10,
						this.playerY + this.cameraY + 20, (this.facing == 4) ? 1 : 0);
			} else {
				// Standing: row abs(animIndex), mirrored when animIndex is negative; only facing 2
				// animates, through the row's pairs.
				int length = GameData.sequences[this.spriteId][Math.abs(this.animIndex)].length;
				drawSprite(this.spriteId, GameData.sequences[this.spriteId][Math.abs(this.animIndex)][this.facing == 2 ? (this.animTick % length / 2) * 2 : 0],
						this.playerX + this.cameraX + 10, this.playerY + this.cameraY + 20, this.animIndex >= 0 ? 0 : 1);
			}
		} else if ((this.actionMode == 3) || (this.actionMode == 4)) {
			// Modes 3 and 4 use sprite 13 with the frame computed by update, or frame 0 when
			// standing.
			this.spriteId = 13;
			UiDraw.loadAnimation(this.spriteId);
			if (this.animFrame == 100) {
				drawSprite(this.spriteId, 0, this.playerX + this.cameraX + 10, this.playerY + this.cameraY + 20, this.facing == 3 ? 1 : 0);
			} else {
				drawSprite(this.spriteId, this.frameBase, this.playerX + this.cameraX + 10, this.playerY + this.cameraY + 20, this.facing == 3 ? 1 : 0);
			}
		} else if (this.actionMode == 10) {
			// Mode 10 plays sequence 0 of sprite 11 once at the tile in playerAnim[3] and [4];
			// playerAnim[0] is the pair index, [1] the frames left, and the mode returns to 0
			// after the last pair.
			this.spriteId = 11;
			UiDraw.loadAnimation(this.spriteId);
			drawSprite(this.spriteId, GameData.sequences[this.spriteId][0][GameData.playerAnim[0] * 2], screenX(GameData.playerAnim[3]),
					screenY(GameData.playerAnim[4]), GameData.playerAnim[2] ^ 1);
			// When the countdown runs out, move to the next pair and load its duration; the
			// decrement below runs every frame.
			if (GameData.playerAnim[1] <= 0) {
				GameData.playerAnim[0] += 1;
				if (GameData.playerAnim[0] >= GameData.sequences[this.spriteId][0].length / 2) {
					this.actionMode = 0;
					GameData.playerAnim[0] = 0;
				}
				GameData.playerAnim[1] = GameData.sequences[this.spriteId][0][GameData.playerAnim[0] * 2 + 1];
			}
			GameData.playerAnim[1] -= 1;
		} else if (this.actionMode == 5) {
			// Mode 5 uses sprite 74: while a step runs it draws row abs(animIndex), otherwise the
			// facing row plus 2, whose frame alternates between its first two pairs every two
			// ticks.
			this.spriteId = 74;
			UiDraw.loadAnimation(this.spriteId);
			if (this.animFrame != 100) {
				drawSprite(this.spriteId, GameData.sequences[this.spriteId][Math.abs(this.animIndex)][this.facing == 2 ? (this.animTick % 4) / 2 * 2 : 0],
						this.playerX + this.cameraX + 10, this.playerY + this.cameraY + 20, this.facing != 4 ? 0 : 1);
			} else {
				drawSprite(this.spriteId, GameData.sequences[this.spriteId][((this.facing == 4 ? 3 : this.facing) + 2)][(this.animTick % 4) / 2 * 2], this.playerX
						+ this.cameraX + 10, this.playerY + this.cameraY + 20, this.facing != 4 ? 0 : 1);
			}
		} else if ((this.actionMode == 11) || (this.actionMode == 12)) {
			// Modes 11 and 12 play sequence 6 or 7 of sprite 74 once; at its end the player faces
			// 3, the mode becomes 5 or 0, input is released with state3 0, and animFrame 100
			// cancels the step setActionMode starts.
			this.spriteId = 74;
			UiDraw.loadAnimation(this.spriteId);
			int seqIndex;
			if (this.actionMode == 11)
				seqIndex = 6;
			else
				seqIndex = 7;
			drawSprite(this.spriteId, GameData.sequences[this.spriteId][seqIndex][GameData.playerAnim[0] * 2], this.playerX
					+ this.cameraX + 10, this.playerY + this.cameraY + 20, 0);
			if (GameData.playerAnim[1] <= 0) {
				GameData.playerAnim[0] += 1;
				if (GameData.playerAnim[0] >= GameData.sequences[this.spriteId][seqIndex].length / 2) {
					this.lastKey = 3;
					this.facing = 3;
					this.nextAction = -1;
					if (this.actionMode == 11)
						setActionMode(5);
					else if (this.actionMode == 12)
						setActionMode(0);
					this.state3 = 0;
					this.animFrame = 100;
					GameData.playerAnim[0] = 0;
				}
				GameData.playerAnim[1] = GameData.sequences[this.spriteId][seqIndex][GameData.playerAnim[0] * 2 + 1];
			}
			GameData.playerAnim[1] -= 1;
		}
	}

	/**
	 * Derives baseDir and frameBase from facing: 1, 2, 3 give 0, 1, 2 and 4 gives -2, the negative
	 * value standing for the mirrored row. animIndex follows baseDir unless it holds a value above
	 * 4.
	 */
	private void updateBaseFrame() {
		this.baseDir = (this.frameBase = (byte) (this.facing == 4 ? -2 : this.facing - 1));
		this.animIndex = (this.animIndex > 4 ? this.animIndex : this.baseDir);
	}

	/**
	 * Loads this map's dialog lines and speaker names from data sets 1 and 2, section mapId, one
	 * string per line.
	 */
	private void loadDialogs() {
		this.dialogLines = UiDraw.splitLines(UiDraw.section(GameScreen.createData(1), this.mapId));
		this.speakerNames = UiDraw.splitLines(UiDraw.section(GameScreen.createData(2), this.mapId));
	}

	/**
	 * Loads the module table and images of area currentArea, which must already be set; loadMap
	 * sets it before calling here. File ids come from moduleIds, so tileImages lines up with the
	 * image indices in tileCodes [0].
	 */
	private void loadTileModules() {
		byte[] data = UiDraw.readFile("/data/module/" + this.currentArea + ".data");

		UiDraw.readPos = 0;
		this.tileCodes = UiDraw.readShortTable(data);

		this.tileImages = new Image[this.moduleIds[this.currentArea].length];
		for (int i = 0; i < this.moduleIds[this.currentArea].length; i++)
			this.tileImages[i] = UiDraw.loadImage("/data/module/" + this.moduleIds[this.currentArea][i] + ".png");
	}

	/**
	 * Marks every tile free (-1) before loadMap fills in the collision section.
	 */
	private void clearTileFlags() {
		if (this.tileFlags == null)
			return;
		for (int i = 0; i < this.tileFlags.length; i++)
			for (int j = 0; j < this.tileFlags[i].length; j++)
				this.tileFlags[i][j] = -1;
	}

	/**
	 * Builds this map's wandering monsters from /data/mapmon.dat and picks a danger level from the
	 * first hero's stat 17. Two tables are read in a row, each indexed by mapId: the spawn pairs
	 * and the range list. Nothing is built when the map has no spawns, which leaves enemies null.
	 */
	private void loadMonsters() {
		ByteDataReader.getInstance();
		byte[] data = ByteDataReader.loadResource("/data/mapmon.dat", -1);

		ByteDataReader.offset = 0;
		this.enemySpawnData = null;
		this.enemyRange = null;
		this.enemies = null;

		ByteDataReader.getInstance();
		this.enemySpawnData = ByteDataReader.readByteArrays(data, 0)[this.mapId];
		if (this.enemySpawnData.length > 0) {
			ByteDataReader.getInstance();
			this.enemyRange = ByteDataReader.readByteArrays(data, 0)[this.mapId];

			// five shorts per monster: state, x, y, target x, target y
			this.enemies = new short[this.enemySpawnData.length / 2 * 5];

			// Each monster starts on its spawn tile in pixels with state 0 and targets 0;
			// spawnIndex walks the pairs while j walks the five-short records.
			int spawnIndex = 0;
			for (int j = 0; j < this.enemies.length; spawnIndex += 2) {
				this.enemies[(1 + j)] = ((short) (this.enemySpawnData[spawnIndex] * 20));
				this.enemies[(2 + j)] = ((short) (this.enemySpawnData[(1 + spawnIndex)] * 20));
				j += 5;
			}

			// Stat 17 above the top of the range plus 2 gives level 0, below the bottom gives 2,
			// otherwise 1: with range 5 to 8, a value of 11 gives 0, 4 gives 2 and 7 gives 1.
			if (this.partyMembers[0].stats[17] > this.enemyRange[1] + 2)
				this.dangerLevel = 0;
			else if (this.partyMembers[0].stats[17] < this.enemyRange[0])
				this.dangerLevel = 2;
			else
				this.dangerLevel = 1;
			// The level's row of ambientTable sets how far monsters wander, notice and chase, and
			// how fast they chase.
			this.wanderRadius = this.ambientTable[this.dangerLevel][0];
			this.noticeRadius = this.ambientTable[this.dangerLevel][1];
			this.chaseRadius = this.ambientTable[this.dangerLevel][2];
			this.chaseSpeed = this.ambientTable[this.dangerLevel][3];
		}
	}

	/**
	 * Drops the tapped path so update stops walking it.
	 */
	private void clearPath() {
		this.tapTargets = null;
		this.pathIndex = 0;
	}

	/**
	 * Returns the last row of rows whose [0] and [1] equal tileX and tileY, or -1; scanning from
	 * the end makes later rows win when two share a tile.
	 */
	private byte findAtTile(byte[][] rows) {
		byte found = -1;
		for (byte index = (byte) (rows.length - 1); ((index >= 0)); index = (byte) (index - 1)) {
			if ((rows[index][0] == this.tileX) && (rows[index][1] == this.tileY)) {
				found = index;
				break;
			}
		}
		return found;
	}

	/**
	 * Camera offset on one axis that brings the given tile into view: centred when the whole map
	 * fits, 0 near the start, the far edge flush near the end, otherwise the tile's centre at the
	 * screen's middle. For 50 columns on 640 pixels, tile 10 gives 0, tile 40 gives 640 - 1000 =
	 * -360 and tile 25 gives 320 - 500 - 10 = -190; 20 columns give (640 - 400) / 2 = 120.
	 */
	static int centerCoord(int tile, int tileCount, int visibleTiles, int halfTiles, int screenSize) {
		int offset;
		if (tileCount <= visibleTiles) {
			offset = (screenSize - tileCount * 20 >> 1);
		} else if (tile + 1 <= halfTiles) {
			offset = 0;
		} else if (tile >= tileCount - halfTiles) {
			offset = screenSize - tileCount * 20;
		} else {
			offset = (screenSize / 2 - tile * 20 - 10);
		}

		return offset;
	}

	/**
	 * Puts the player on warp index of links and turns them by its [2]: values 1 and 2 swap, as do
	 * 3 and 4 (for 3: (3 - 1) / 2 * 2 + 1 + 1 = 4), while 0 keeps the facing. An empty or null
	 * table leaves the player where a teleport or the save put them.
	 */
	private void placeAtWarp(byte index, byte[][] links) {
		if ((links == null) || (links.length == 0))
			return;

		if (links[index][2] != 0)
			this.facing = (byte) ((links[index][2] - 1) / 2 * 2 + 1 + links[index][2] % 2);

		this.playerX = (links[index][0] * 20);
		this.playerY = (links[index][1] * 20);
	}

	/**
	 * Draws door index by its state [2]: -1 shows the open frame, 1 the closed frame, 2 runs the
	 * opening sequence. Opening advances one frame every second animTick; after 10 frames the item
	 * of doors[currentWarp] goes through gainItem, the door stays open only if it was accepted and
	 * returns to closed when the inventory is full, and state3 goes back to prevState, ending the
	 * block handleAction set.
	 */
	private void drawDoor(int index, byte[][] rows) {
		switch (rows[index][2]) {
		case -1:
			drawSprite(75, GameData.sequences[75][2][0], screenX(rows[index][0]),
					screenY(rows[index][1]), 0);
			break;
		case 1:
			drawSprite(75, 0, screenX(rows[index][0]),
					screenY(rows[index][1]), 0);
			break;
		case 2:
			drawSprite(75, GameData.sequences[75][1][this.doorFrame], screenX(rows[index][0]),
					screenY(rows[index][1]), 0);
			if (this.animTick % 2 == 0)
				this.doorFrame = (byte) (this.doorFrame + 1);
			if (this.doorFrame >= 10) {
				this.doorFrame = 0;
				if (gainItem(this.doors[this.currentWarp][3], this.doors[this.currentWarp][4]) == 1)
					rows[index][2] = -1;
				else {
					rows[index][2] = 1;
				}

				this.state3 = this.prevState;
			}
			break;
		}
	}

	/**
	 * Draws one row of rows, whose animation layer is layer, when it is on screen and [4] is 1 or
	 * 2, choosing by behaviour [8]: 0 and 3 use the shared GameData animation state, 2 runs its
	 * own countdown in animState, 4 shows its current frame. Walking rows add their slide offset
	 * so they move smoothly between tiles. The shared animation is stepped even for rows that are
	 * not drawn, so it keeps time off screen.
	 */
	private void drawEntity(int index, byte[][] rows, int layer) {
		if ((isOnScreen(rows[index])) && ((rows[index][4] == 1) || (rows[index][4] == 2))) {
			drawShadow(index, false);

			switch (rows[index][8]) {
			case 0:
				drawAnimatedEntity(index, rows, layer);

				break;

			case 2:
				this.spriteId = rows[index][2];
				int length = GameData.sequences[this.spriteId][Math.abs(rows[index][7])].length;
				// Once the countdown drops below 0 it is reloaded from the pair's duration, and
				// when it reaches 0 the index moves to the next pair, wrapping to 0 after the
				// last.
				if (this.animState[index][0] < length) {
					if (this.animState[index][1]-- < 0)
						this.animState[index][1] = ((byte) GameData.sequences[this.spriteId][Math.abs(rows[index][7])][(this.animState[index][0] + 1)]);
					else if (this.animState[index][1] == 0) {
						this.animState[index][0] += 2;
						if (this.animState[index][0] >= length)
							this.animState[index][0] = 0;
						this.animState[index][1] = ((byte) GameData.sequences[this.spriteId][Math.abs(rows[index][7])][(this.animState[index][0] + 1)]);
					}

				} else if (this.animState[index][0] >= length) {
					this.animState[index][0] = 0;
				}
				// A standing row (entityTimers [1] of 100) draws at its tile; a moving one adds
				// the slide offset.
				if (this.entityTimers[index][1] == 100)
					drawSprite(this.spriteId, GameData.sequences[this.spriteId][Math.abs(rows[index][7])][this.animState[index][0]], screenX(rows[index][0]),
							screenY(rows[index][1]), rows[index][7] >= 0 ? 0 : 1);
				else {
					drawSprite(this.spriteId, GameData.sequences[rows[index][2]][Math.abs(rows[index][7])][this.animState[index][0]], screenX(rows[index][0]) + slideOffsetX(this.entityTimers[index][0], this.entityTimers[index][2]),
							screenY(rows[index][1]) + slideOffsetY(this.entityTimers[index][0], this.entityTimers[index][2]), rows[index][7] >= 0 ? 0
									: 1);
				}

				break;

			case 3:
				drawAnimatedEntity(index, rows, layer);

				break;

			case 4:
				this.spriteId = rows[index][2];
				drawSprite(this.spriteId, GameData.sequences[rows[index][2]][Math.abs(rows[index][7])][this.animState[index][0]], screenX(rows[index][0]) + slideOffsetX(this.entityTimers[index][0], this.entityTimers[index][2]),
						screenY(rows[index][1]) + slideOffsetY(this.entityTimers[index][0], this.entityTimers[index][2]), rows[index][7] >= 0 ? 0 : 1);

				break;
			}
		}

		GameData.stepTrack(GameData.animStates[layer][index], GameData.sequences[rows[index][2]][Math.abs(rows[index][7])], rows[index]);
	}

	/**
	 * Puts skill skillId at level level into the first free slot of unit, free meaning -1 in
	 * slots[0]; a full list leaves the unit unchanged.
	 */
	public static void addSkill(BattleUnit unit, int skillId, int level) {
		for (byte b = 0; b < unit.slots[0].length; b = (byte) (b + 1))
			if (unit.slots[0][b] == -1) {
				unit.slots[0][b] = ((byte) skillId);
				unit.slots[1][b] = ((byte) level);
				break;
			}
	}

	/**
	 * Reads one unit in the layout writeUnit produces: the three slot arrays and talents at the
	 * unit's current lengths, five single bytes, then 196 bytes of stats turned into ints.
	 * frontRow is then derived from set: sets whose value modulo 9 is 0, 1 or 2 are front row. A
	 * read error is printed and leaves the unit partly filled.
	 */
	public static void readUnit(ByteArrayInputStream stream, BattleUnit unit) {
		try {
			for (int i = 0; i < 3; i++)
				stream.read(unit.slots[i]);
			stream.read(unit.talents);
			unit.kind = ((byte) stream.read());
			unit.inBattle = ((byte) stream.read());
			unit.set = ((byte) stream.read());
			unit.state = ((byte) stream.read());
			unit.growth = ((byte) stream.read());
			byte[] statBytes = new byte[196];
			stream.read(statBytes);
			unit.stats = UiDraw.bytesToInts(statBytes);
			unit.updateTitle();

			unit.frontRow = (unit.set % 9 < 3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes unit in the order readUnit expects; the byte arrays carry no lengths, so both sides
	 * depend on the unit arrays having the same sizes, and stats must encode to the 196 bytes
	 * readUnit reads.
	 */
	public static void writeUnit(ByteArrayOutputStream stream, BattleUnit unit) {
		try {
			for (int i = 0; i < 3; i++)
				stream.write(unit.slots[i]);
			stream.write(unit.talents);
			stream.write(unit.kind);
			stream.write(unit.inBattle);
			stream.write(unit.set);
			stream.write(unit.state);
			stream.write(unit.growth);
			stream.write(UiDraw.intsToBytes(unit.stats));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes, without counts, each row whose [9] is 1; readEntityTable reads them back in the same
	 * order over the rows of the map data carrying that flag, so row lengths and flags must match
	 * the map data.
	 */
	private static void writeChangedRows(ByteArrayOutputStream stream, byte[][] rows) {
		try {
			for (int i = 0; i < rows.length; i++)
				if (rows[i][9] == 1)
					stream.write(rows[i]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets a one-page info text at the standard line width and scrolls it to the top.
	 */
	static void showMessage(String text) {
		UiDraw.setInfoText(text, UiDraw.lineWidth, 1);
		UiDraw.scrollShift = 0;
		UiDraw.textPage = 0;
	}

	/**
	 * Draws the triples (column, row, code) of layer that overlap the rectangle left, top, right,
	 * bottom into target, with originX, originY the map pixel at the target's 0,0. A code below 0
	 * is skipped; otherwise code >> 3 picks the module and the low three bits are the transform,
	 * odd low two bits swapping width and height: code 43 gives module 5, transform 3, swapped.
	 * Anchor 36 is bottom-left, so baseY shifts by one tile. A null layer only fills the rectangle
	 * with black.
	 */
	private void drawTiles(short[] layer, Image[] images, int originX, int originY, short[][] modules, Graphics target, int left, int top, int right, int bottom, boolean clear) {
		if (layer == null) {
			target.setClip(left, top, right - left, bottom - top);
			target.setColor(0);
			target.fillRect(left, top, right - left, bottom - top);
		} else {
			int baseY = originY - 20;

			// When clear is set the strip is filled first: with colour 7973119 if mapId is in
			// highlightMaps, otherwise black, since each non-matching entry resets the colour to 0
			// until a match breaks out.
			if (clear) {
				target.setClip(left, top, right - left, bottom - top);
				for (int i = 0; i < this.highlightMaps.length; i++) {
					if (this.mapId == this.highlightMaps[i]) {
						target.setColor(7973119);
						break;
					}
					target.setColor(0);
				}
				target.fillRect(left, top, right - left, bottom - top);
			}

			for (int i = 0; i < layer.length; i += 3) {
				if (layer[(i + 2)] < 0)
					continue;
				int module = layer[(i + 2)] >> 3;
				int rotation = layer[(i + 2)] & 3;
				int x = layer[i] * 20 - originX;
				int y = layer[(i + 1)] * 20 - baseY;

				int width = 0;
				int height = 0;
				if (rotation % 2 == 1) {
					width = modules[module][4];
					height = modules[module][3];
				} else {
					width = modules[module][3];
					height = modules[module][4];
				}

				// Skip modules wholly outside the rectangle, and any whose image index has no
				// loaded image.
				if (width + x < left)
					continue;
				if (x > right)
					continue;
				if (y < top)
					continue;
				if (y - height > bottom)
					continue;
				if (modules[module][0] >= images.length)
					continue;
				UiDraw.drawRegion(images[modules[module][0]], modules[module][1], modules[module][2],
						modules[module][3], modules[module][4], x, y, 36, layer[(i + 2)] & 7, target);
			}
		}
	}

	/**
	 * Reads a table from data at UiDraw.readPos: a row count, then each row as a length byte and
	 * its bytes. Rows of kind 2 have 80 added to the sprite id, and initAnimStates loads those
	 * through a separate sheet loader. readPos advances past the table, so the calls in
	 * loadMapEntities must follow the file's table order.
	 */
	private byte[][] readEntityTable(byte[] data) {
		byte[][] rows = new byte[data[UiDraw.readPos++]][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new byte[data[UiDraw.readPos++]];
			for (int j = 0; j < rows[i].length; j++)
				rows[i][j] = data[UiDraw.readPos++];
			if (rows[i][3] == 2)
				rows[i][2] = (byte) (rows[i][2] + 80);
		}
		// rows flagged as changed are replaced by the saved copy of this map
		if (this.mapLoadFlags[(this.mapId * 2)] > 0) {
			// The saved bytes are consumed at savePos in the order saveMapState wrote them:
			// entities, then effectsLayer, then tileEvents.
			for (int i = 0; i < rows.length; i++) {
				if (rows[i][9] != 1)
					continue;
				for (int j = 0; j < rows[i].length; j++)
					rows[i][j] = this.mapSaves[this.mapId][UiDraw.savePos++];
			}
		}
		return rows;
	}

	/**
	 * Creates the shared animation states of layer, three shorts per row, loads each row's sprite
	 * sheet and resets its state to sequence abs([7]), mirrored when [7] is negative.
	 */
	private static void initAnimStates(byte[][] rows, int layer) {
		GameData.animStates[layer] = new short[rows.length][3];

		for (int i = rows.length - 1; i >= 0; i--) {
			if (rows[i][3] == 2)
				UiDraw.ensureSheetC(rows[i][2]);
			else {
				UiDraw.loadAnimation(rows[i][2]);
			}
			int flip = rows[i][7] >= 0 ? 0 : 1;
			GameData.resetAnim(GameData.animStates[layer][i], GameData.sequences[rows[i][2]][Math.abs(rows[i][7])], flip);
		}
	}

	/**
	 * Packs values as a count byte, then per entry a length byte (0 for null) and each short low
	 * byte first, so 0x0102 becomes 02 01. computeState decodes this into savedPositions, where a
	 * length of 0 comes back as null; counts and lengths are single bytes.
	 */
	private static byte[] encodeShorts(short[][] values) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(values.length);
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				stream.write(0);
			} else {
				stream.write(values[i].length);
				for (int j = 0; j < values[i].length; j++) {
					stream.write(values[i][j] & 0xFF);
					stream.write(values[i][j] >> 8 & 0xFF);
				}
			}
		}
		return stream.toByteArray();
	}

	/**
	 * Draws a ground shadow under the player (forPlayer) or under entity index, loading both
	 * shadow images on first use. Only visible entities of kind 0 and 2 get one: kind 0 skips some
	 * sprite ids and uses the second image, mirrored and raised one tile when flipped, for a few
	 * others, and follows the slide offset while moving; kind 2 picks the image by sprite id minus
	 * 80.
	 */
	private void drawShadow(int index, boolean forPlayer) {
		if ((this.shadowFront == null) || (this.shadowBack == null)) {
			this.shadowFront = this.shadowFront == null ? UiDraw.loadImage("/data/ui/Shadow0.png")
					: this.shadowFront;
			this.shadowBack = this.shadowBack == null ? UiDraw.loadImage("/data/ui/Shadow1.png")
					: this.shadowBack;
		}
		if (forPlayer) {
			screenGraphics.drawImage(this.shadowFront, this.playerX + this.cameraX + 10, this.playerY + this.cameraY + 20, 3);
		} else {
			byte type = this.entities[index][2];
			if ((this.entities[index][4] == 1) || (this.entities[index][4] == 2))
				switch (this.entities[index][3]) {
				case 0: {
					if ((type >= 25) && (type <= 46) || (type == 51) || ((type >= 62) && (type <= 70)))
						break;
					int x;
					int y;
					byte flip;
					if (this.entityTimers[index][1] == 100) {
						x = screenX(this.entities[index][0]);
						y = screenY(this.entities[index][1]);
						flip = (byte) ((this.entities[index][7] != 0) && (this.entities[index][7] != 1) ? 0 : 1);
					} else {
						x = screenX(this.entities[index][0]) + slideOffsetX(this.entityTimers[index][0], this.entityTimers[index][2]);
						y = screenY(this.entities[index][1]) + slideOffsetY(this.entityTimers[index][0], this.entityTimers[index][2]);
						flip = (byte) (this.entityTimers[index][0] < 2 ? 1 : 0);
					}
					if ((type == 12) || (type == 13) || (type == 49) || (type == 52) || (type == 53)) {
						y = flip == 1 ? y - 20 : y;
						UiDraw.drawRegion(this.shadowBack, 0, 0, this.shadowBack.getWidth(), this.shadowBack.getHeight(),
								x, y, 3, flip, screenGraphics);
					} else {
						UiDraw.drawRegion(this.shadowFront, 0, 0, this.shadowFront.getWidth(),
								this.shadowFront.getHeight(), x, y, 3, 0, screenGraphics);
					}
					break;
				}
				case 2: {
					byte effectType = (byte) (type - 80);
					int x = screenX(this.entities[index][0]);
					int y = screenY(this.entities[index][1]);
					if (((effectType >= 0) && (effectType <= 2)) || ((effectType >= 9) && (effectType <= 11)) || ((effectType >= 18) && (effectType <= 20)) || ((effectType >= 27) && (effectType <= 29)) || ((effectType >= 36) && (effectType <= 38)))
						UiDraw.drawRegion(this.shadowBack, 0, 0, this.shadowBack.getWidth(), this.shadowBack.getHeight(),
								x, y, 3, 0, screenGraphics);
					else
						UiDraw.drawRegion(this.shadowFront, 0, 0, this.shadowFront.getWidth(), this.shadowFront.getHeight(),
								x, y, 3, 0, screenGraphics);
					break;
				}
				default:
					break;
				}
		}
	}

	/**
	 * Draws a row of behaviour 0 or 3 at frame animStates[layer][index][0] / 2 of its sequence,
	 * with the mirroring kept in [2] of that state.
	 */
	private void drawAnimatedEntity(int index, byte[][] rows, int layer) {
		if (rows[index][4] == 4) {
			System.out.println("woququququququ");
		} else {
			this.spriteId = rows[index][2];
			drawSprite(this.spriteId, GameData.sequences[this.spriteId][Math.abs(rows[index][7])][(GameData.animStates[layer][index][0] / 2)], screenX(rows[index][0]),
					screenY(rows[index][1]), GameData.animStates[layer][index][2]);
		}
	}

	/**
	 * Reads a door or warp table: from mapSaves at savePos when the map has saved state, otherwise
	 * from the map data at readPos, both in the layout writeTable writes. The saved path leaves
	 * readPos untouched, and the shared mapLoadFlags test makes doors and warps come from the same
	 * source.
	 */
	private byte[][] readLinkTable(byte[] data) {
		if (this.mapLoadFlags[(this.mapId * 2)] > 0) {
			byte[] saved = this.mapSaves[this.mapId];
			byte[][] rows = new byte[saved[(UiDraw.savePos++)]][];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = new byte[saved[(UiDraw.savePos++)]];
				for (int j = 0; j < rows[i].length; j++)
					rows[i][j] = saved[(UiDraw.savePos++)];
			}

			return rows;
		}

		byte[][] rows = new byte[data[(UiDraw.readPos++)]][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new byte[data[(UiDraw.readPos++)]];
			for (int j = 0; j < rows[i].length; j++) {
				rows[i][j] = data[(UiDraw.readPos++)];
			}
		}

		return rows;
	}

	/**
	 * Returns the index of the first group containing value, or -1; loadMap compares the results
	 * for the old and new maps to see whether the area changed.
	 */
	private static byte findGroup(int value, byte[][] groups) {
		byte found = -1;
		for (byte group = 0; (group < groups.length) && (found == -1); group = (byte) (group + 1))
			for (byte item = 0; (item < groups[group].length) && (found == -1); item = (byte) (item + 1))
				if (groups[group][item] == value)
					found = group;
		return found;
	}

	/**
	 * Draws frame of sprite sheet sprite at x, y on the current screen graphics, mirrored when
	 * flip is 1.
	 */
	static void drawSprite(int sprite, int frame, int x, int y, int flip) {
		UiDraw.drawSpanSet(screenGraphics, GameData.imageCache[sprite], GameData.trackTable[sprite],
				GameData.animTable[sprite], frame, x, y, flip);
	}

	/**
	 * Writes rows as a count byte and, per row, a length byte followed by its bytes; readLinkTable
	 * reads the same layout.
	 */
	private static void writeTable(ByteArrayOutputStream stream, byte[][] rows) {
		try {
			stream.write(rows.length);
			for (int i = 0; i < rows.length; i++) {
				stream.write(rows[i].length);
				stream.write(rows[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as centerCoord, but from a pixel position.
	 */
	private static int followOffset(int position, int tileCount, int visibleTiles, int halfTiles, int screenSize) {
		// Thresholds here are in pixels: with 50 columns, position 200 gives 0, 800 gives 640 -
		// 1000 = -360 and 500 gives 320 - 500 - 10 = -190.
		int offset;
		if (tileCount <= visibleTiles) {
			offset = (screenSize - tileCount * 20 >> 1);
		} else if (position + 20 <= halfTiles * 20) {
			offset = 0;
		} else if (position >= tileCount * 20 - halfTiles * 20) {
			offset = screenSize - tileCount * 20;
		} else {
			offset = (screenSize / 2 - position - 10);
		}

		return offset;
	}

	/**
	 * Loads an image, returning null when it cannot be created, so a missing resource does not
	 * stop the caller.
	 */
	private static Image tryLoadImage(String path) {
		Image image = null;

		try {
			image = Image.createImage(path);
		} catch (Exception e) {
		}

		return image;
	}

	/**
	 * Prepares the battle panel for scripted scene sceneId with no drops and the current
	 * activeParty, sets -15 as the state to come back to and switches to the battle screen.
	 * computeState's -15 branch then redoes only the tile modules and animations instead of the
	 * whole game.
	 */
	public final void startEventBattle(int sceneId) {
		this.game.say_c = 0;
		this.game.panel.sceneType = 1;
		this.game.panel.sceneId = sceneId;
		this.game.panel.finished = false;
		this.game.panel.dropList = new byte[0][];
		this.game.panel.state = -1;
		this.game.panel.selection = -1;
		this.game.panel.party = this.activeParty;
		this.game.setReturnState(-15);
		this.game.switchScreen(GameScreen.M_BATTLE, false, false);
		this.game.mini_state = 1;
	}

	/**
	 * Creates the monster, stores it at pets[petCount] and tries to send it into battle;
	 * gainMonster checks the capacity first. A monster whose set is below 45 and not yet in the
	 * catch grid is queued for the catch notice unless notices are off, taking the first pair of
	 * noticeQueue whose status is -1 and giving it status 0, and is then marked caught.
	 */
	private void addMonster(int monsterId, int level, int category, int color) {
		BattleUnit unit = new BattleUnit();
		unit.loadUnit(monsterId, level, category, color, 1);
		this.pets[this.petCount] = unit;
		this.petCount = ((byte) (this.petCount + 1));

		toggleBattle(unit, false);

		if ((this.game.petMenu.noticeOff > 0) || (unit.set >= 45) || (this.game.petMenu.catchGrid[unit.set] != 0))
			return;
		// Setting i to the queue length ends the loop after the first free pair is used.
		for (int i = 0; i < this.game.petMenu.noticeQueue.length / 2; i++)
			if (this.game.petMenu.noticeQueue[(i * 2 + 1)] == -1) {
				this.game.petMenu.noticeQueue[(i * 2)] = unit.set;
				this.game.petMenu.noticeQueue[(i * 2 + 1)] = 0;
				i = this.game.petMenu.noticeQueue.length;
				UiDraw.noticeShown = 1;
				if (this.game.game_state != GameScreen.M_SMS_MENU) {
					this.showPrompt = true;
				}
			}

		this.game.petMenu.catchGrid[unit.set] = 1;
	}

	/**
	 * True when the row's tile lies within a 120-pixel margin around the 640 by 360 screen; checkX
	 * and checkY keep the tested position.
	 */
	private boolean isOnScreen(byte[] row) {
		this.checkX = (this.cameraX + row[0] * 20);
		this.checkY = (this.cameraY + row[1] * 20);
		return (this.checkX >= -120) && (this.checkX < 760) && (this.checkY >= -120) && (this.checkY < 480);
	}

	/**
	 * Horizontal offset of an entity sliding into its tile: 0 when step is 100, otherwise
	 * moveTable[2][direction + 1][0] times (step - 3). The tile already holds the new position, so
	 * steps 0 to 3 give -3, -2, -1 and 0 times that per-frame value, pulling the sprite back
	 * toward the tile it left.
	 */
	private int slideOffsetX(int direction, int step) {
		return step != 100 ? this.moveTable[2][(direction + 1)][0]
				* (step - 3) : 0;
	}

	/**
	 * Moves monster index toward targetX, targetY by speed on each axis, stopping on an axis once
	 * closer than speed. Moving on both axes at once costs one unit of speed, so speed 3 moves 2
	 * per axis diagonally. From x 100 toward 110 at speed 3 the monster goes 103, 106, 109 and
	 * then stays, since 1 is less than 3.
	 */
	private void moveEnemy(int index, int targetX, int targetY, int speed) {
		if ((speed > 1) && (this.enemies[(index + 1)] != targetX) && (this.enemies[(index + 2)] != targetY))
			speed--;
		if (this.enemies[(index + 1)] - targetX >= speed)
			this.enemies[(index + 1)] = ((short) (this.enemies[(index + 1)] - speed));
		else if (this.enemies[(index + 1)] - targetX <= -speed)
			this.enemies[(index + 1)] = ((short) (this.enemies[(index + 1)] + speed));
		if (this.enemies[(index + 2)] - targetY >= speed)
			this.enemies[(index + 2)] = ((short) (this.enemies[(index + 2)] - speed));
		else if (this.enemies[(index + 2)] - targetY <= -speed)
			this.enemies[(index + 2)] = ((short) (this.enemies[(index + 2)] + speed));
	}

	/**
	 * True when both distances are at most range, a square rather than a circle.
	 */
	private static boolean isNear(int x1, int y1, int x2, int y2, int range) {
		return (Math.abs(x1 - x2) <= range) && (Math.abs(y1 - y2) <= range);
	}

	/**
	 * True when the player's y is below the row's top minus one tile, which paintCanvas draws
	 * before the player; isInFront is its complement. With the player at y 100, a row-5 object
	 * (80) is behind and a row-6 object (100) in front.
	 */
	private boolean isBehind(byte[] row) {
		return (this.playerY > row[1] * 20 - 20);
	}

	/**
	 * Vertical counterpart of slideOffsetX.
	 */
	private int slideOffsetY(int direction, int step) {
		return step == 100 ? 0 : this.moveTable[2][(direction + 1)][1]
				* (step - 3);
	}

	private boolean isInFront(byte[] row) {
		return (this.playerY <= row[1] * 20 - 20);
	}

	/**
	 * Tests the tile touched by the player's box moved by dx, dy: positive offsets test the right
	 * or bottom edge (plus 19), others the left or top. Returns 1 for blocked, -1 for free or the
	 * tile's collision code, and leaves tileX, tileY on that tile. Off-map tiles block; an entity
	 * decides alone whatever the tile holds, blocking when [4] is 1 or 3; then blocking tile
	 * events and any door block.
	 */
	private byte probeTile(int dx, int dy) {
		this.tileX = (byte) (dx >= 0 ? (this.playerX + 19 + dx) / 20 : (this.playerX + dx) / 20);

		this.tileY = (byte) (dy >= 0 ? (this.playerY + 19 + dy) / 20 : (this.playerY + dy) / 20);

		byte result;
		if ((this.tileX >= 0) && (this.tileX < this.mapCols) && (this.tileY >= 0) && (this.tileY < this.mapRows)) {
			byte entity = findAtTile(this.entities);
			if (entity != -1) {
				result = this.entities[entity][4] != 1 && this.entities[entity][4] != 3 ? (byte) -1 : (byte) 1;
			} else {
				byte event = findAtTile(this.tileEvents);
				result = event != -1 && (this.tileEvents[event][4] == 1 || this.tileEvents[event][4] == 3) ? (byte) 1
						: findAtTile(this.doors) != -1 ? (byte) 1
								: this.tileFlags[this.tileX][this.tileY] != -1 ? (byte) this.tileFlags[this.tileX][this.tileY] : (byte) -1;
			}
		} else {
			result = 1;
		}
		return result;
	}

	/**
	 * Attempts one step of dx, dy pixels and sets moveResult: -1 starts the step (animFrame 0), 6
	 * cancels it without sliding, and any other code counts as a wall and may slide the player
	 * round a corner. Leaving the map never moves the player but fires a type-0 warp under them
	 * when lastKey matches. The result comes from the first match of: state3 10 in mode 5, an
	 * entity, a tile event, a warp, a door, then the tile's collision code.
	 */
	private void tryMove(int dx, int dy) {
		this.moveDx = (byte) dx;
		this.moveDy = (byte) dy;

		if ((this.playerX + this.moveDx >= 0) && (this.playerX + this.moveDx + 19 < this.mapWidthPx) && (this.playerY + this.moveDy >= 0) && (this.playerY + this.moveDy + 19 < this.mapHeightPx)) {
			// Use the leading edge of the 20-pixel box in the direction of motion.
			this.tileX = ((byte) ((this.moveDx >= 0 ? this.moveDx + (this.playerX + 19) : this.moveDx + this.playerX) / 20));

			this.tileY = ((byte) ((this.moveDy >= 0 ? this.playerY + 19 + this.moveDy : this.playerY + this.moveDy) / 20));
			byte result;
			check: {
				if ((this.state3 == 10) && (this.actionMode == 5)) {
					result = -1;
				} else {
					byte entity = findAtTile(this.entities);
					if (entity != -1) {
						if (this.entities[entity][8] == 1) {
							// pushable entity: moves one tile if the tile behind it is free
							if (probeTile(this.dirTable[this.lastKey][0] << 1, this.dirTable[this.lastKey][1] << 1) == -1) {
								// The player moves into the freed tile in push mode, and [6] is
								// set on the pushed row.
								this.entities[entity][0] += this.dirTable[this.lastKey][0] / 20;
								this.entities[entity][1] += this.dirTable[this.lastKey][1] / 20;
								this.entities[entity][6] = 1;
								setActionMode(1);
								result = -1;
								break check;
							}
							clearInput();
							result = 6;
							break check;
						}
						// A blocking entity with a dialog line stops the player without the corner
						// slide.
						if ((this.entities[entity][4] == 1) || (this.entities[entity][4] == 3)) {
							if (this.entities[entity][5] > 0) {
								result = 6;
								break check;
							}
							result = 1;
							break check;
						}
					}
					byte event = findAtTile(this.tileEvents);
					if ((event != -1) && ((this.tileEvents[event][4] == 1) || (this.tileEvents[event][4] == 3))) {
						result = 1;
					} else {
						byte warp = findAtTile(this.warpLinks);
						// A warp fires when the key matches its [2] for types other than 2, or for
						// type 2 with [2] of 0 whatever the key; state3 5 and prevState 5 make
						// update wait for the step onto it to end and then load the target map.
						if ((warp != -1) && (((this.lastKey == this.warpLinks[warp][2]) && (this.warpLinks[warp][5] != 2)) || ((this.warpLinks[warp][5] == 2) && (this.warpLinks[warp][2] == 0)))) {
							clearInput();

							this.state3 = 5;
							this.prevState = this.state3;
							this.currentWarp = warp;
							result = -1;
						} else if (findAtTile(this.doors) != -1) {
							result = 6;
						} else {
							// The collision code decides: -1 is free and queues walking (except in
							// mode 5), codes 3 and 4 queue their own modes, anything else blocks.
							result = (byte) this.tileFlags[this.tileX][this.tileY];

							switch (result) {
							case -1:
								if (this.actionMode != 5) {
									this.nextAction = 0;
								}
								break;
							case 3:
								this.nextAction = 3;
								break;
							case 4:
								this.nextAction = 4;
								break;
							default:
								break;
							}
							// Entering or leaving a code-3 or code-4 tile switches to that mode
							// for the step, and the code is remembered so the next step off it
							// stays in that mode.
							if ((this.prevCell == 3) || (result == 3)) {
								setActionMode(3);
								this.prevCell = result;
								result = -1;
							} else if ((this.prevCell == 4) || (result == 4)) {
								setActionMode(4);
								this.prevCell = result;
								result = -1;
							} else if (result == -1) {
								if (this.actionMode != 5) {
									setActionMode(0);
								}
								this.prevCell = result;
								result = -1;
							}
						}
					}
				}
			}
			this.moveResult = result;

			if (-1 == this.moveResult) {
				this.animFrame = 0;
			} else if (6 == this.moveResult) {
				this.moveDx = 0;
				this.moveDy = 0;
			} else {
				// blocked: slide around a corner when only one side is free
				int firstSideFree;
				// A side counts as free when both its probe points are; with exactly one side free
				// the first two attempts only stop the player, and the third turns them toward the
				// free side using direction [8] or [9] of turnTable.
				if (probeTile(this.turnTable[this.lastKey][4], this.turnTable[this.lastKey][5]) == -1 && probeTile(this.turnTable[this.lastKey][0], this.turnTable[this.lastKey][1]) == -1) {
					firstSideFree = 1;
				} else {
					firstSideFree = 0;
				}

				if (firstSideFree != (probeTile(this.turnTable[this.lastKey][6], this.turnTable[this.lastKey][7]) == -1 && probeTile(this.turnTable[this.lastKey][2], this.turnTable[this.lastKey][3]) == -1 ? 1 : 0)) {
					if (this.moveRetries < 2) {
						this.moveRetries = ((byte) (this.moveRetries + 1));
						this.moveDx = 0;
						this.moveDy = 0;
					} else {
						this.moveRetries = 0;

						if (this.actionMode != 5) {
							this.actionMode = 0;
						}
						this.animFrame = 0;
						byte direction;
						if (firstSideFree != 0) {
							direction = this.turnTable[this.lastKey][8];
						} else {
							direction = this.turnTable[this.lastKey][9];
						}
						this.moveDx = this.moveTable[this.actionMode][direction][0];

						this.moveDy = this.moveTable[this.actionMode][direction][1];

						this.animLength = ((byte) this.animLists[this.actionMode].length);

						this.facing = direction;
						updateBaseFrame();
					}
				} else {
					this.moveDx = 0;
					this.moveDy = 0;
				}
			}

		} else {
			// Off the map: stop, and fire a type-0 warp on the current tile if lastKey matches its
			// direction.
			this.moveDx = 0;
			this.moveDy = 0;

			this.tileX = tileCol();
			this.tileY = tileRow();

			byte warp = findAtTile(this.warpLinks);
			if ((warp != -1) && (this.warpLinks[warp][5] == 0) && (this.lastKey == this.warpLinks[warp][2])) {
				this.state3 = 5;
				this.prevState = this.state3;
				this.currentWarp = warp;
			}
		}
	}

	/**
	 * Sets a random wander target for monster index around spawn pair spawnIndex: the spawn
	 * coordinate shifted left by 4, plus UiDraw.randomBelow of twice wanderRadius, minus
	 * wanderRadius. With spawn column 10 and radius 24 the x target is 136 plus a random value
	 * below 48.
	 */
	private void pickWanderTarget(int index, int spawnIndex) {
		int x = (this.enemySpawnData[spawnIndex] << 4) + UiDraw.randomBelow(this.wanderRadius << 1) - this.wanderRadius;
		int y = (this.enemySpawnData[(spawnIndex + 1)] << 4) + UiDraw.randomBelow(this.wanderRadius << 1) - this.wanderRadius;
		this.enemies[(index + 3)] = ((short) x);
		this.enemies[(index + 4)] = ((short) y);
	}

	/**
	 * Stores the load stage and paints at once; while state3 is 6 paintCanvas draws the loading
	 * curtain with bars of stage * 360 / 2 / 8 pixels, so stage 4 covers 90 pixels from each edge
	 * and stage 8 closes the screen.
	 */
	private void setLoadProgress(int stage) {
		this.game.loadProgress = ((byte) stage);
		this.game.paint();
	}

	/**
	 * Advances one entity's walk for a frame and returns its remaining path. With a path, slide
	 * step [2] counts 0 to 3 within a tile; past 3 the current pair's count drops, and while it
	 * stays at 0 or above the entity moves one tile by deltaX, deltaY and turns to that
	 * direction's sequence. A count below 0 drops the pair and starts the next; with none left the
	 * path is cleared, the entity turns to its standing sequence and pendingEntity is released
	 * with state3 0.
	 */
	private byte[] stepEntity(int entityIdx) {
		byte npcType = this.entities[entityIdx][2];

		if (this.entityPaths[entityIdx] != null) {
			if (this.entityTimers[entityIdx][1] != 100) {
				this.entityTimers[entityIdx][1] = ((byte) (this.entityTimers[entityIdx][1] + 1));
			}
			if (this.entityTimers[entityIdx][2] != 100)
				this.entityTimers[entityIdx][2] = ((byte) (this.entityTimers[entityIdx][2] + 1));
			// frameCount is the pair count of the walk row for the current direction: row
			// direction plus 3, capped at 5.
			this.frameCount = GameData.sequences[npcType][(this.entityTimers[entityIdx][0] + 3 > 5 ? 5 : this.entityTimers[entityIdx][0] + 3)].length / 2;

			byte remaining;
			byte[] path;
			// A new path starts here as well, since an idle step of 100 already counts as
			// finished; so a pair (d, n) moves exactly n tiles.
			if (this.entityTimers[entityIdx][2] >= 4) {
				this.entityTimers[entityIdx][2] = 100;

				this.entityPaths[entityIdx][1] = ((byte) (this.entityPaths[entityIdx][1] - 1));
				remaining = this.entityPaths[entityIdx][1];
				path = this.entityPaths[entityIdx];
				if (this.entityPaths[entityIdx][1] < 0) {
					if (this.entityPaths[entityIdx].length >= 4) {
						byte[] rest = new byte[this.entityPaths[entityIdx].length - 2];
						System.arraycopy(this.entityPaths[entityIdx], 2, rest, 0, rest.length);
						this.entityPaths[entityIdx] = rest;
						this.entityPaths[entityIdx][1] = ((byte) (this.entityPaths[entityIdx][1] - 1));
						if (this.entityPaths[entityIdx][1] >= 0) {
							this.entityTimers[entityIdx][2] = 0;
							this.entityTimers[entityIdx][0] = this.entityPaths[entityIdx][0];
							if (this.scriptRunner.moveMode != 0)
								this.entities[entityIdx][7] = this.altDirs[entityIdx][0];
							else {
								// A direction above 2 uses row 5 mirrored (-5).
								this.entities[entityIdx][7] = ((byte) (this.entityTimers[entityIdx][0] + 3 > 5 ? -5
										: this.entityTimers[entityIdx][0] + 3));
							}
							this.entities[entityIdx][0] = (byte) (this.entities[entityIdx][0] + this.deltaX[this.entityPaths[entityIdx][0]]);
							this.entities[entityIdx][1] = (byte) (this.entities[entityIdx][1] + this.deltaY[this.entityPaths[entityIdx][0]]);
						}
					} else {
						this.entityPaths[entityIdx] = null;
						this.entityTimers[entityIdx][1] = 100;
						this.entityTimers[entityIdx][2] = 100;
						if (this.scriptRunner.moveMode != 0) {
							this.entities[entityIdx][7] = this.altDirs[entityIdx][1];
						} else {
							// The standing row is the direction itself, with direction 3 as -2,
							// row 2 mirrored.
							this.entities[entityIdx][7] = (this.entityTimers[entityIdx][0] == 3 ? -2 : this.entityTimers[entityIdx][0]);
							this.animState[entityIdx][0] = 0;
						}

						if (this.pendingEntity != -1) {
							this.pendingEntity = -1;
							this.state3 = 0;
						}
					}
				} else {
					this.entityTimers[entityIdx][2] = 0;
					this.entityTimers[entityIdx][0] = this.entityPaths[entityIdx][0];
					if (this.scriptRunner.moveMode != 0)
						this.entities[entityIdx][7] = this.altDirs[entityIdx][0];
					else {
						this.entities[entityIdx][7] = ((byte) (this.entityTimers[entityIdx][0] + 3 > 5 ? -5
								: this.entityTimers[entityIdx][0] + 3));
					}
					this.entities[entityIdx][0] = (byte) (this.entities[entityIdx][0] + this.deltaX[this.entityPaths[entityIdx][0]]);
					this.entities[entityIdx][1] = (byte) (this.entities[entityIdx][1] + this.deltaY[this.entityPaths[entityIdx][0]]);
				}
			} else {
				path = null;
				remaining = 0;
			}

			// Wrap the walk animation after its last pair; after the last pair of the path it
			// stops at idle instead.
			if (this.entityTimers[entityIdx][1] >= this.frameCount) {
				this.entityTimers[entityIdx][1] = 100;
				if (remaining < 0) {
					if (path.length >= 4) {
						this.entityTimers[entityIdx][1] = 0;
					} else {
						this.entityPaths[entityIdx] = null;
						this.entityTimers[entityIdx][1] = 100;
					}
				} else
					this.entityTimers[entityIdx][1] = 0;
			}
		}
		else {
			if ((this.entityTimers[entityIdx][1] != 100) && (this.entityTimers[entityIdx][1] < this.frameCount)) {
				if (this.frameCount > 4) {
					this.entityTimers[entityIdx][1] = ((byte) (this.entityTimers[entityIdx][1] + 1));
				}
				if (this.entityTimers[entityIdx][2] < 4) {
					this.entityTimers[entityIdx][2] = ((byte) (this.entityTimers[entityIdx][2] + 1));
				}
			}

			if (this.frameCount <= 4) {
				this.entityTimers[entityIdx][1] = 100;
				this.entityTimers[entityIdx][2] = 100;
			} else if (this.entityTimers[entityIdx][1] >= this.frameCount) {
				this.entityTimers[entityIdx][1] = 100;
				this.entityTimers[entityIdx][2] = 100;
			}
		}
		return this.entityPaths[entityIdx];
	}

	/**
	 * Draws the catch-grid notice for noticeQueue pair index: the grid background from frames 0 to
	 * 5 of UI sprite 102, an icon for each caught monster, and the new monster's name and
	 * description. While its status is 0 the new icon is left out of the grid and flies in
	 * instead; the status becomes 1 once it arrives and shakeTicks runs out.
	 */
	private void drawMonsterNotice(int index) {
		UiDraw.loadUiAnimation(102);
		for (int i = 0; i < 6; i++)
			GameScreen.drawSprite(screenGraphics, 102, 0, halfWidth, 150, i);
		UiDraw.drawFrame(202, 250, 236, 88);

		for (int i = 0; i < 45; i++) {
			if ((this.game.petMenu.catchGrid[i] == 1) && (i == this.game.petMenu.noticeQueue[index]) && (this.game.petMenu.noticeQueue[(index + 1)] == 1))
				GameScreen.drawSprite(screenGraphics, 102, 0, halfWidth, 150, i + 6);
			else if ((this.game.petMenu.catchGrid[i] == 1) && (i != this.game.petMenu.noticeQueue[index])) {
				GameScreen.drawSprite(screenGraphics, 102, 0, halfWidth, 150, i + 6);
			}
		}
		if (UiDraw.noticeShown == 1) {
			short id = this.game.petMenu.noticeQueue[index];
			String str = GameScreen.monsterNames[id] + "：#回" + PetMenu.monsterDescs[id];
			UiDraw.setInfoText(str, 223, 0);
		}
		UiDraw.drawInfoText(60, 208, 277, 3);
		this.panelVisible = false;
		this.game.drawCommandBar(screenGraphics);
		this.game.drawPopup(screenGraphics);
		if (this.game.petMenu.noticeQueue[(index + 1)] == 0) {
			GameScreen.drawSprite(screenGraphics, 102, 0, this.shakeX, this.shakeY, this.game.petMenu.noticeQueue[index] + 6);
			// Each frame halves the remaining distance with integer division: x runs 0, 160, 240,
			// 280, 300, 310, 315, 317, 318, 319 and stays, so the test adds the remainder of the
			// leftover distance to accept 319; y settles at 149 the same way, and shakeTicks then
			// counts down from 25 and fires on the frame it reads 0.
			this.shakeX += (halfWidth - this.shakeX) / 2;
			this.shakeY += (150 - this.shakeY) / 2;
			if ((this.shakeX + (halfWidth - this.shakeX) % 2 == halfWidth) && (this.shakeY + (150 - this.shakeY) % 2 == 150) && (this.shakeTicks-- == 0)) {
				this.game.petMenu.noticeQueue[(index + 1)] = 1;
				this.shakeY = 0;
				this.shakeX = 0;
				this.shakeTicks = 25;
				UiDraw.noticeShown = 1;
			}
		}
	}

	/**
	 * Switches to action mode mode and starts a step in direction lastKey: animFrame 0, the mode's
	 * step length and the per-frame movement from moveTable.
	 */
	private void setActionMode(int mode) {
		this.animFrame = 0;
		this.actionMode = ((byte) mode);

		this.animLength = ((byte) this.animLists[mode].length);

		this.moveDx = this.moveTable[this.actionMode][this.lastKey][0];

		this.moveDy = this.moveTable[this.actionMode][this.lastKey][1];
		updateBaseFrame();
	}

	/**
	 * Starts the one-off sequence 6 (mode 11) or 7 (mode 12) of sprite 74 and blocks input with
	 * state3 10; drawPlayer plays it, then switches to mode 5 or 0 and releases input. animFrame
	 * 100 keeps update from moving the player meanwhile.
	 */
	private void startFlight(int mode) {
		UiDraw.loadAnimation(74);
		int seqIndex = mode == 11 ? 6 : 7;
		GameData.resetAnim(GameData.playerAnim, GameData.sequences[74][seqIndex], 0);

		this.actionMode = ((byte) mode);
		this.nextAction = -1;
		this.animFrame = 100;
		this.state3 = 10;
	}

	/**
	 * Draws the script's effect (sprite animation + 106) when its direction halved equals layer:
	 * directions 0 and 1 in pass 0 after the sprites, 2 and 3 in pass 1 before them, with 1 and 3
	 * mirrored. When the effect has finished, the sprite is unloaded, the icon cache cleared and
	 * the renderer dropped, and nothing is drawn that frame.
	 */
	private void drawScriptEffect(int layer) {
		int flip = 1;
		if (this.scriptRunner.renderer == null) {
			return;
		}
		if ((this.scriptRunner.renderer.direction != 1) && (this.scriptRunner.renderer.direction != 3)) {
			flip = 0;
		}
		if ((this.scriptRunner.renderer.direction / 2 != layer) || (GameData.animData[(this.scriptRunner.animation + 106)] == null))
			return;
		if (this.scriptRunner.renderer.isFinished(0)) {
			GameScreen.unloadAnimation(this.scriptRunner.animation + 106);
			for (int i = 0; i < GameData.iconCache.length; i++) {
				GameData.iconCache[i] = null;
			}
			this.scriptRunner.renderer = null;
			return;
		}
		GameScreen.drawSprite(screenGraphics, this.scriptRunner.animation + 106, flip, this.scriptRunner.renderer.offsetX, this.scriptRunner.renderer.offsetY, GameData.animData[(this.scriptRunner.animation + 106)][this.scriptRunner.renderer.track][(this.scriptRunner.renderer.frame * 2)]);

		this.scriptRunner.renderer.step();
	}

	/**
	 * Sets up the three animation layers in the numbering getUnitRow uses and preloads the player
	 * and door sheets and the UI sprites for markers and effects (94), monsters (96) and 126.
	 */
	private void initAnimations() {
		initAnimStates(this.entities, 0);
		initAnimStates(this.effectsLayer, 1);
		initAnimStates(this.tileEvents, 2);

		UiDraw.loadAnimation(0);
		UiDraw.loadAnimation(75);

		UiDraw.loadUiAnimation(94);
		UiDraw.loadUiAnimation(96);
		UiDraw.loadUiAnimation(126);
	}

	/**
	 * Reads the per-map data of mapId: the unit index table, then entities, effectsLayer,
	 * tileEvents, doors and warpLinks, the order saveMapState writes its copy in. readPos and
	 * savePos restart at 0, and the map's saved record is fetched from record mapId + 10 if it is
	 * not in memory yet. The per-entity timers, paths and animation arrays are sized to the new
	 * entity table.
	 */
	private void loadMapEntities() {
		UiDraw.readPos = 0;
		UiDraw.savePos = 0;

		byte[] data = UiDraw.section(GameScreen.createData(0), this.mapId);

		this.entityFlags = new byte[data[(UiDraw.readPos++)]];
		for (int i = 0; i < this.entityFlags.length; i++) {
			this.entityFlags[i] = data[(UiDraw.readPos++)];
		}

		if (this.mapSaves[this.mapId] == null) {
			this.mapSaves[this.mapId] = UiDraw.record(this.mapId + 10, null, 1);
		}

		this.entities = readEntityTable(data);
		this.entityTimers = new byte[this.entities.length][4];
		for (int i = this.entityTimers.length - 1; ((i >= 0)); i--) {
			this.entityTimers[i][0] = 1;
			this.entityTimers[i][1] = 100;
			this.entityTimers[i][2] = 100;
		}

		this.effectsLayer = readEntityTable(data);
		this.tileEvents = readEntityTable(data);
		this.doors = readLinkTable(data);
		this.warpLinks = readLinkTable(data);

		this.entityPaths = new byte[this.entities.length][];
		this.altDirs = new byte[this.entities.length][2];
		this.animState = new short[this.entities.length][2];
	}

	/**
	 * Packs the current map's changed rows and its door and warp tables into mapSaves and flags
	 * the map as saved and visited, so the next read of this map uses it and saveGame writes it to
	 * record mapId + 10.
	 */
	private void saveMapState() {
		this.mapSaves[this.mapId] = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeChangedRows(stream, this.entities);
		writeChangedRows(stream, this.effectsLayer);
		writeChangedRows(stream, this.tileEvents);
		writeTable(stream, this.doors);
		writeTable(stream, this.warpLinks);
		this.mapSaves[this.mapId] = stream.toByteArray();
		this.mapLoadFlags[(this.mapId * 2)] = 1;
		this.mapVisited[this.mapId] = 1;
	}

	/**
	 * Loads the tile layers of map mapId from /data/map/<id>.mid, builds the collision grid,
	 * centres the camera on the player and renders the mini-map bitmap and markers into
	 * game.mapPanel. Tile modules are reloaded only when the map lies in a different area group
	 * from lastMapId.
	 */
	private void loadMap() {
		byte id = this.mapId;

		if (findGroup(this.lastMapId, this.areaIds) != (this.currentArea = findGroup(this.mapId, this.areaIds)))
		{
			GameScreen.clearCache();

			loadTileModules();
		}

		byte[] codeBytes = new byte[2];
		byte[] countBytes = new byte[4];

		this.spawnEntries = null;
		this.warpEntries = null;
		read: {
			try {
				String path = "/data/map/" + id + ".mid";

				DataInputStream stream = new DataInputStream(com.resource.io.ResourceLoader.openStream(path));
				// Header: 6 skipped bytes, then the byte width of each coordinate value; the first
				// value is skipped and the next two are the column and row counts.
				stream.skip(6L);
				byte[] valueBytes = new byte[stream.readByte()];

				stream.read(valueBytes);

				stream.read(valueBytes);

				this.mapCols = (short) UiDraw.toLong(valueBytes);

				stream.read(valueBytes);

				this.mapRows = (short) UiDraw.toLong(valueBytes);

				this.mapWidthPx = ((short) (this.mapCols * 20));
				this.mapHeightPx = ((short) (this.mapRows * 20));

				this.tileFlags = new short[this.mapCols][this.mapRows];
				clearTileFlags();

				// three sections: lower tiles, collision flags, upper tiles
				for (int i = 0; i < 3; i++) {
					byte section = stream.readByte();
					// A section out of order stops reading and also skips the path finder update
					// below; a read error keeps what was read and still updates it.
					if (section != i + 1)
						break read;

					stream.read(countBytes);

					int count = (int) UiDraw.toLong(countBytes);

					switch (section) {
					case 1:
						this.spawnEntries = new short[count * 3];
						break;
					case 2:
						break;
					case 3:
						this.warpEntries = new short[count * 3];
						break;
					default:
						break read;
					}

					int total = count * 3;
					short pos = 0;
					while (pos < total) {
						stream.read(valueBytes);

						short col = (short) UiDraw.toLong(valueBytes);

						stream.read(valueBytes);

						// Rows are stored from the bottom of the map and are flipped here: with 30
						// rows, stored row 0 becomes row 29.
						short row = (short) (this.mapRows - 1 - UiDraw.toLong(valueBytes));

						stream.read(codeBytes);

						short code = (short) UiDraw.toLong(codeBytes);

						switch (section) {
						case 1:
							this.spawnEntries[(pos++)] = col;
							this.spawnEntries[(pos++)] = row;
							this.spawnEntries[(pos++)] = code;
							continue;
						// The collision section only fills tileFlags, with the code shifted right
						// by 3; pos still advances by 3 per entry.
						case 2:
							pos = (short) (pos + 3);
							this.tileFlags[col][row] = ((short) (code >> 3));
							continue;
						case 3:
							this.warpEntries[(pos++)] = col;
							this.warpEntries[(pos++)] = row;
							this.warpEntries[(pos++)] = code;
							continue;
						default:
							continue;
						}
					}
				}

				stream.close();
			}
			catch (Exception e)
			{
			}

			this.game.pathFinder.setGrid(this.tileFlags, this.mapRows, this.mapCols);
		}

		// Centre the camera on the player's tile for the new map; update keeps it following from
		// there.
		this.cameraX = centerCoord(tileCol(), this.mapCols, visibleCols, halfCols, screenWidth);

		this.cameraY = centerCoord(tileRow(), this.mapRows, visibleRows, halfRows, screenHeight);
		this.mapWidthPx = ((short) (this.mapCols * 20));
		this.mapHeightPx = ((short) (this.mapRows * 20));

		this.minCameraX = ((short) (halfWidth - cameraPad));
		this.maxCameraX = ((short) (this.mapWidthPx - halfWidth - cameraPad));

		this.minCameraY = ((short) (halfHeight - cameraPad));
		this.maxCameraY = ((short) (this.mapHeightPx - halfHeight - cameraPad));

		MapPanel panel = this.game.mapPanel;
		short[][] flags = this.tileFlags;
		if (flags == null) {
			return;
		}
		// Mini-map: four pixels per tile, in one of two colours depending on whether the tile is
		// free (-1).
		panel.panelDepth = (flags[0].length * 4);
		panel.panelWidth = (flags.length * 4);
		int[] pixels = new int[panel.panelDepth * panel.panelWidth];

		for (int i = 0; i < panel.markers.length; i++)
			panel.markers[i][0] = -1;
		for (int i = 0; i < pixels.length - panel.panelDepth; i += 4) {
			if (flags[(i % panel.panelWidth / 4)][(i / panel.panelWidth / 4)] == -1) {
				pixels[i] = -2131755009;
				pixels[(i + 1)] = -2131755009;
				pixels[(i + 2)] = -2131755009;
				pixels[(i + 3)] = -2131755009;
				pixels[(panel.panelDepth + i)] = -2131755009;
				pixels[(panel.panelDepth + i + 1)] = -2131755009;
				pixels[(panel.panelDepth + i + 2)] = -2131755009;
				pixels[(panel.panelDepth + i + 3)] = -2131755009;
			} else {
				pixels[i] = Integer.MIN_VALUE;
				pixels[(i + 1)] = Integer.MIN_VALUE;
				pixels[(i + 2)] = Integer.MIN_VALUE;
				pixels[(i + 3)] = Integer.MIN_VALUE;
				pixels[(panel.panelDepth + i)] = Integer.MIN_VALUE;
				pixels[(panel.panelDepth + i + 1)] = Integer.MIN_VALUE;
				pixels[(panel.panelDepth + i + 2)] = Integer.MIN_VALUE;
				pixels[(panel.panelDepth + i + 3)] = Integer.MIN_VALUE;
			}
			if ((i + 1) % panel.panelDepth != 0)
				continue;
			i += panel.panelDepth;
		}

		panel.panelPixels = pixels;

		// Entities with sprite 25 become markers of type 0 and those with sprites 7 to 10 of type
		// 1, with their tile and a direction remapped through {0, 2, 3, 1}, a negative sequence
		// taking index 3.
		byte markerCount = 0;
		for (int i = 0; i < panel.game.scene.entities.length; i++) {
			byte[] directions = new byte[4];
			directions[1] = 2;
			directions[2] = 3;
			directions[3] = 1;
			if (panel.game.scene.entities[i][2] == 25) {
				panel.markers[markerCount][0] = 0;
				panel.markers[markerCount][1] = panel.game.scene.entities[i][0];
				panel.markers[markerCount][2] = panel.game.scene.entities[i][1];
				panel.markers[markerCount][3] = directions[(panel.game.scene.entities[i][7] < 0 ? 3 : panel.game.scene.entities[i][7])];
				markerCount = (byte) (markerCount + 1);
			} else if ((panel.game.scene.entities[i][2] == 7) || (panel.game.scene.entities[i][2] == 8) || (panel.game.scene.entities[i][2] == 9) || (panel.game.scene.entities[i][2] == 10)) {
				panel.markers[markerCount][0] = 1;
				panel.markers[markerCount][1] = panel.game.scene.entities[i][0];
				panel.markers[markerCount][2] = panel.game.scene.entities[i][1];
				panel.markers[markerCount][3] = directions[(panel.game.scene.entities[i][7] < 0 ? 3 : panel.game.scene.entities[i][7])];
				markerCount = (byte) (markerCount + 1);
			}
		}
	}

	/**
	 * Clears the screen and tiles titleImage across it at y 40, moving it one pixel left per frame
	 * while its right edge lies beyond the screen: an image 1000 pixels wide scrolls from 0 to 640
	 * - 1000 = -360 and stops, one no wider than the screen stays put.
	 */
	private void drawTitleScroll() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 640, 360);
		for (int i = 0; i < 640 / this.titleImage.getWidth() + 1; i++) {
			screenGraphics.drawImage(this.titleImage, this.titleScrollX + this.titleImage.getWidth() * i, 40, 20);
		}
		if (this.titleScrollX > 640 - this.titleImage.getWidth()) {
			this.titleScrollX = Math.min(0, this.titleScrollX - 1);
		}
	}

	/**
	 * Gives count of item itemId and shows a message; item 64 is paid out as count * 10 gold
	 * instead. Returns 1, or -1 when PetMenu.addItem refuses, which drawDoor uses to keep the door
	 * closed.
	 */
	public final byte gainItem(int itemId, int count) {
		byte result = 1;

		if (itemId == 64) {
			this.game.showMessage("得到金钱" + count * 10, 2);
			this.game.gold += count * 10;
		} else if (this.game.petMenu.addItem(itemId, count) == 1) {
			this.game.showMessage("获得" + PetMenu.itemName((byte) itemId) + count + "个", 2);
		} else {
			this.game.showMessage("道具数量已满", 2);
			result = -1;
		}

		return result;
	}

	/**
	 * Adds a monster when petCount is below unitCapacity and returns 1; otherwise shows a full
	 * message and returns -1.
	 */
	public final byte gainMonster(int monsterId, int level, int category, int color) {
		byte result;
		if (this.petCount >= this.unitCapacity) {
			this.game.showMessage("炼妖壶已满，不能再增加妖兽", 0);
			result = -1;
		} else {
			this.game.showMessage("获得妖兽" + GameScreen.monsterNames[((byte) monsterId)], 0);
			addMonster(monsterId, level, category, color);
			result = 1;
		}
		return result;
	}

	/**
	 * Staged load callback, called with increasing step while game state is -10. Unless returning
	 * from an event battle (returnState -15), steps go to game.continueGame, and at step 3 this
	 * screen loads its movement tables, the save record and the first map, returning -2 when done.
	 * After an event battle only the tile modules (step 0) and the animations with enterMap (step
	 * 1) are redone.
	 */
	@Override
	public final int computeState(int step) {
		int result;
		int lastLoadStep;
		if (this.game.state == -10) {
			if (this.game.returnState != -15) {
				lastLoadStep = 3;
				result = this.game.continueGame(step);
				if (step == lastLoadStep) {
					this.scriptRunner = new ScriptRunner(this.game);

					// Data block 12 holds, after 2 skipped bytes, the movement tables in this
					// order.
					byte[] data = GameScreen.createData(12);

					ByteDataReader.getInstance();
					ByteDataReader.offset = 2;

					ByteDataReader.getInstance();
					this.animLists = ByteDataReader.readByteArrays(data, 0);

					ByteDataReader.getInstance();
					this.animFrameSteps = ByteDataReader.readByteArrays(data, 0);

					ByteDataReader.getInstance();
					this.moveTable = ByteDataReader.readNestedBytes(data);

					ByteDataReader.getInstance();
					this.deltaX = ByteDataReader.readBytes(data, 0);

					ByteDataReader.getInstance();
					this.deltaY = ByteDataReader.readBytes(data, 0);

					ByteDataReader.getInstance();
					this.turnTable = ByteDataReader.readByteArrays(data, 0);

					ByteDataReader.getInstance();
					this.dirTable = ByteDataReader.readByteArrays(data, 0);

					this.lastMapId = -1;

					UiDraw.record(2, null, 0);

					byte[] saved = UiDraw.record(2, null, 1);

					// saved[0] of -1 means no save exists; otherwise the script's saved positions
					// are decoded from record 3 in encodeShorts format.
					if (saved[0] != -1) {
						ScriptRunner runner = this.scriptRunner;
						ByteArrayInputStream stream = new ByteArrayInputStream(UiDraw.record(3, null, 1));
						short[][] variables = new short[stream.read()][];
						for (int i = 0; i < variables.length; i++) {
							int length = stream.read();
							if (length != 0) {
								variables[i] = new short[length];
								for (int j = 0; j < variables[i].length; j++) {
									variables[i][j] = (short) (stream.read() | stream.read() << 8);
								}
							}
						}
						runner.savedPositions = variables;
					} else {
						// default save for a new game
						saved = new byte[30];
						// Field order matches saveGame: map 74 at tile 16, 18, facing 2, base 6,
						// return map 1, warp 0, 1000 gold, flee 30, three story flags of -1,
						// encounter 0, special 0, notices -1, sort 0, stage and step -1, 200
						// spirit and room for 10 monsters.
						UiDraw.readPos = 0;

						UiDraw.putByte(saved, 74);
						UiDraw.putByte(saved, 16);
						UiDraw.putByte(saved, 18);
						UiDraw.putByte(saved, 2);
						UiDraw.putByte(saved, 6);
						UiDraw.putByte(saved, 1);
						UiDraw.putByte(saved, 0);
						UiDraw.putInt(saved, 1000);
						UiDraw.putByte(saved, 30);
						UiDraw.putByte(saved, -1);
						UiDraw.putByte(saved, -1);
						UiDraw.putByte(saved, -1);
						UiDraw.putByte(saved, 0);
						UiDraw.putByte(saved, 0);
						UiDraw.putByte(saved, -1);
						UiDraw.putByte(saved, 0);
						UiDraw.putByte(saved, -1);
						UiDraw.putByte(saved, -1);
						UiDraw.putInt(saved, 200);
						UiDraw.putByte(saved, 10);

						UiDraw.record(2, saved, 2);

						// 82 empty script position entries, stored at once so record 3 exists on
						// the next start.
						this.scriptRunner.savedPositions = new short[82][];

						UiDraw.record(3, encodeShorts(this.scriptRunner.savedPositions), 2);
					}

					UiDraw.readPos = 0;

					// Tile coordinates in the record are turned back into pixels.
					this.mapId = ((byte) UiDraw.getByte(saved));
					this.playerX = (UiDraw.getByte(saved) * 20);
					this.playerY = (UiDraw.getByte(saved) * 20);
					this.facing = ((byte) UiDraw.getByte(saved));
					this.baseDir = ((byte) UiDraw.getByte(saved));
					this.savedMapId = ((byte) UiDraw.getByte(saved));
					this.prevWarp = ((byte) UiDraw.getByte(saved));

					updateBaseFrame();
					this.game.gold = UiDraw.readInt(saved);
					this.fleeChance = ((byte) UiDraw.getByte(saved));
					this.storyFlags[0] = ((byte) UiDraw.getByte(saved));
					this.storyFlags[1] = ((byte) UiDraw.getByte(saved));
					this.storyFlags[2] = ((byte) UiDraw.getByte(saved));
					this.encounterRate = ((byte) UiDraw.getByte(saved));
					this.specialMode = ((byte) UiDraw.getByte(saved));
					this.game.petMenu.noticeOff = ((byte) UiDraw.getByte(saved));
					this.game.petMenu.sortMode = ((byte) UiDraw.getByte(saved));
					this.game.panel.savedStage = ((byte) UiDraw.getByte(saved));
					this.game.panel.savedStep = ((byte) UiDraw.getByte(saved));
					this.game.spirit = UiDraw.readInt(saved);
					this.unitCapacity = ((byte) UiDraw.getByte(saved));
					byte[] flagData = UiDraw.record(8, null, 1);
					ByteDataReader.getInstance();
					this.mapLoadFlags = ByteDataReader.readShorts(flagData);

					this.scriptRunner.loadEvents();
					this.mapVisited = UiDraw.record(1, null, 1);
					// Bring the saved state of visited maps into memory so saveGame writes them
					// back.
					for (int j = 0; j < this.mapVisited.length; j++) {
						if ((this.mapVisited[j] == 1) && (this.mapSaves[j] == null))
							this.mapSaves[j] = UiDraw.record(j + 10, null, 1);
					}

					// Entities are read before initAnimations, which sizes its states from the
					// tables.
					loadMapEntities();

					byte[] areaData = UiDraw.readFile("/data/module/area.data");

					// The area file is read from offset 0: first the map groups, then the module
					// lists.
					ByteDataReader.offset = 0;

					ByteDataReader.getInstance();
					this.areaIds = ByteDataReader.readByteArrays(areaData, 0);
					ByteDataReader.getInstance();
					this.moduleIds = ByteDataReader.readByteArrays(areaData, 0);

					loadMap();
					initAnimations();
					loadMonsters();
					loadDialogs();

					this.arrowImages[0] = UiDraw.loadImage("/data/ui/left.png");
					this.arrowImages[1] = UiDraw.loadImage("/data/ui/right.png");

					updateMusic();
					return -2;
				}
				return result;
			}
			lastLoadStep = 2;
			// After an event battle onFinished has freed the tile modules, so they and the
			// animations are rebuilt before re-entering the map.
			if (step == 0) {
				loadTileModules();
			} else if (step == 1) {
				initAnimations();
				enterMap();
				return -2;
			}
		}
		result = state;
		return result;
	}

	/**
	 * Creates the 660 by 380 back buffer; renderPhase 0 makes the next paint fill it completely.
	 */
	public final void createBackBuffer() {
		this.renderPhase = 0;
		this.mapImage = Image.createImage(backWidth, backHeight);
		this.backBuffer = this.mapImage.getGraphics();
	}

	/**
	 * Sends unit into battle or takes it out. Joining needs stat 24 above 0 and fewer than two
	 * monsters (kind 1) already in battle in activeParty. Leaving clears inBattle, replaces every
	 * activeParty unit now out of battle with a blank unit and shows a message unless stat 39 is
	 * -2. With verbose, refusals are shown and the pet menu is refreshed afterwards, cycling the
	 * unit list when game state is 2.
	 */
	public final void toggleBattle(BattleUnit unit, boolean verbose) {
		if (unit.inBattle == 0) {

			if (unit.stats[24] <= 0) {
				this.game.showMessage("寿命为0，不可参战，请喂食", 0);
				return;
			}

			int fighting = 0;
			for (int i = 0; i < this.activeParty.length; i++) {
				if ((this.activeParty[i] == null) || (this.activeParty[i].kind != 1) || (this.activeParty[i].inBattle != 1))
					continue;
				fighting = (byte) (fighting + 1);
			}
			if (fighting >= 2) {
				if (verbose) {
					this.game.showMessage("最多只能有两只妖兽出战", 0);
				}
				return;
			}

			unit.inBattle = 1;

			rebuildActiveParty();

			if (verbose)
				this.game.showMessage(unit.name + "加入战斗", 0);
			else {
				this.game.showMessage("获得妖兽" + unit.name + ",自动加入战斗", 0);
			}
		} else {
			unit.inBattle = 0;
			for (int i = 0; i < this.activeParty.length; i++) {
				if ((this.activeParty[i] == null) || (this.activeParty[i].inBattle != 0))
					continue;
				this.activeParty[i] = new BattleUnit();
			}
			unit.inBattle = 0;

			if (unit.stats[39] != -2)
				this.game.showMessage(unit.name + "脱离战斗序列", 0);
		}
		if (verbose)
			if (this.game.state == 2)
				this.game.petMenu.cycleUnit(0, this.activeParty);
			else
				this.game.petMenu.refreshMenu();
	}

	/**
	 * Draws one map frame. State3 6 shows only the loading curtain; otherwise the back buffer is
	 * updated and drawn, then doors, entities, monsters and the player are layered by row,
	 * followed by the upper tiles, effects, HUD, dialogs, fades, curtains and overlays. Each frame
	 * also advances animTick, fades and the banner; while game state is 100 only the saving prompt
	 * is drawn.
	 */
	@Override
	public final void paintCanvas(Graphics g) {
		screenGraphics = g;
		graphics = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
		if (this.game.state != 100) {
			UiDraw.beginFrame(g, 0);
			// Loading curtain: two bars of loadProgress * 360 / 2 / 8 pixels close in from top and
			// bottom, edged with colour lines and the loading image mirrored.
			if (this.state3 == 6) {
				if (this.loadingImage == null) {
					this.loadingImage = UiDraw.loadImage("/data/ui/loading.png");
				}
				screenGraphics.setColor(10135458);
				int offset = this.game.loadProgress * 360 / 2 / 8;
				screenGraphics.fillRect(0, offset - 180, 640, 180);
				screenGraphics.fillRect(0, 360 - offset, 640, 360);
				int[] edgeColors = { 8293511, 14083294, 15332848, 14083294, 11386294,
						10135458, 8293511, 7039836 };
				for (int j = 0; j < 8; j++) {
					screenGraphics.setColor(edgeColors[j]);
					screenGraphics.drawLine(0, offset - 8 + j, 640, offset - 8 + j);
					screenGraphics.drawLine(0, 360 - offset + j, 640, 360 - offset + j);
				}
				screenGraphics.drawImage(this.loadingImage, 0, offset, 36);
				screenGraphics.drawImage(this.loadingImage, 0, 360 - offset, 20);

				graphics.drawMirroredAtRight(this.loadingImage, offset, 40);
				graphics.drawMirroredAtRight(this.loadingImage, 360 - offset, 24);
				return;
			}
			g.setColor(0);
			g.fillRect(0, 0, 640, 360);
			Graphics buffer = this.backBuffer;
			short oldTileX = this.scrollTileX;
			short oldTileY = this.scrollTileY;

			// Split the camera into whole tiles for the back buffer origin and a remainder from
			// -19 to 0 to draw it at; cameraX -47 gives tile 2 and offset -7, so screen x 0 shows
			// map x 47.
			if (this.cameraX >= 0) {
				this.scrollTileX = 0;
				this.fracX = this.cameraX;
			} else {
				this.scrollTileX = (short) (-this.cameraX / 20);
				this.fracX = (this.cameraX % 20);
			}
			if (this.cameraY >= 0) {
				this.scrollTileY = 0;
				this.fracY = this.cameraY;
			} else {
				this.scrollTileY = (short) (-this.cameraY / 20);
				this.fracY = (this.cameraY % 20);
			}
			int originX = this.scrollTileX * 20;
			int originY = this.scrollTileY * 20;
			// The first paint after createBackBuffer or a map load renders the whole lower layer.
			if (this.renderPhase == 0) {
				this.renderPhase = 1;
				drawTiles(this.spawnEntries, this.tileImages, originX, originY, this.tileCodes, buffer, 0,
						0, backWidth, backHeight, true);
			} else if ((this.scrollTileX != oldTileX) || (this.scrollTileY != oldTileY)) {
				// shift the buffered map and redraw only the uncovered strips
				buffer.setClip(0, 0, backWidth, backHeight);
				buffer.shift(-(this.scrollTileX - oldTileX) * 20, -(this.scrollTileY - oldTileY) * 20);

				// Scrolling right by one tile redraws the 20-pixel strip at the right edge (640 to
				// 660), scrolling left the strip at the left.
				if (this.scrollTileX < oldTileX)
					drawTiles(this.spawnEntries, this.tileImages, originX, originY, this.tileCodes, buffer, 0,
							0, -(this.scrollTileX - oldTileX) * 20, backHeight, true);
				else if (this.scrollTileX > oldTileX) {
					drawTiles(this.spawnEntries, this.tileImages, originX, originY, this.tileCodes, buffer, backWidth
							- (this.scrollTileX - oldTileX) * 20, 0, backWidth, backHeight, true);
				}
				if (this.scrollTileY < oldTileY)
					drawTiles(this.spawnEntries, this.tileImages, originX, originY, this.tileCodes, buffer, 0,
							0, backWidth, -(this.scrollTileY - oldTileY) * 20, true);
				else if (this.scrollTileY > oldTileY) {
					drawTiles(this.spawnEntries, this.tileImages, originX, originY, this.tileCodes, buffer, 0,
							backHeight - (this.scrollTileY - oldTileY) * 20, backWidth, backHeight, true);
				}
			}
			screenGraphics.drawImage(this.mapImage, this.fracX, this.fracY, 20);
			// Tapped path nodes are [row, column]; each one not yet reached gets a two-colour dot.
			if (this.tapTargets != null) {
				for (int k = this.pathIndex; k < this.tapTargets.length; k++) {
					g.setColor(16711935);
					g.fillRect(
							this.cameraX + this.tapTargets[k][1] * 20 + 4,
							this.cameraY + this.tapTargets[k][0] * 20 + 4, 10, 10);

					g.setColor(16776960);
					g.fillRect(
							this.cameraX + this.tapTargets[k][1] * 20 + 6,
							this.cameraY + this.tapTargets[k][0] * 20 + 6, 5, 5);
				}
			}
			// Layer order: pass-1 script effects, doors behind the player, tile events,
			// behaviour-4 entities, entities behind the player, monsters, the player unless in
			// mode 5, doors and entities in front, upper tiles, effects, markers, effectsLayer,
			// the mode-5 player, then pass-0 script effects.
			drawScriptEffect(1);
			if (this.doors != null) {
				for (int k = (byte) (this.doors.length - 1); k >= 0; k = (byte) (k - 1)) {
					if ((isBehind(this.doors[k])) && (isOnScreen(this.doors[k])))
						drawDoor(k, this.doors);
				}
			}
			if (this.tileEvents != null) {
				for (int k = 0; k < this.tileEvents.length; k++)
					drawEntity(k, this.tileEvents, 2);
			}
			// Sort a copy of the rows by tile row with drawOrder following each swap, leaving
			// entities itself unchanged.
			byte[][] sourceRows = this.entities;
			this.drawOrder = new byte[sourceRows.length];
			byte[][] sorted = new byte[sourceRows.length][];
			System.arraycopy(sourceRows, 0, sorted, 0, sourceRows.length);
			for (int i = 0; i < sourceRows.length; i++) {
				this.drawOrder[i] = (byte) i;
			}
			// order entities by row so lower ones are drawn on top
			for (int i = 0; i < sorted.length; i++)
				for (int j = i + 1; j < sorted.length; j++)
					if (sorted[i][1] >= sorted[j][1]) {
						byte[] row = sorted[j];
						sorted[j] = sorted[i];
						sorted[i] = row;
						byte order = this.drawOrder[j];
						this.drawOrder[j] = this.drawOrder[i];
						this.drawOrder[i] = order;
					}
			if (this.entities != null) {
				for (int i = 0; i < this.entities.length; i++)
					if (this.entities[this.drawOrder[i]][8] == 4)
						drawEntity(this.drawOrder[i], this.entities, 0);
			}
			if (this.entities != null) {
				for (int i = 0; i < this.entities.length; i++)
					if ((isBehind(this.entities[this.drawOrder[i]])) && (this.entities[this.drawOrder[i]][8] != 4))
						drawEntity(this.drawOrder[i], this.entities, 0);
			}
			// Monsters with state 0 or above are drawn with a four-frame loop of UI sprite 96.
			if ((this.mapMode != 1) && (this.enemies != null)) {
				for (byte b = 0; b < this.enemies.length; b += 5)
					if (this.enemies[b] >= 0) {
						GameScreen.drawSprite(screenGraphics, 96, 0, this.enemies[(b + 1)] + 10 + this.cameraX,
								this.enemies[(b + 2)] + 20 + this.cameraY, this.animTick % 4);
					}
			}
			if ((this.lockInput) && (this.actionMode != 5))
				drawPlayer();
			if (this.doors != null) {
				for (int k = (byte) (this.doors.length - 1); k >= 0; k = (byte) (k - 1)) {
					if ((isInFront(this.doors[k])) && (isOnScreen(this.doors[k])))
						drawDoor(k, this.doors);
				}
			}
			if (this.entities != null) {
				for (int i = 0; i < this.entities.length; i++)
					if ((isInFront(this.entities[this.drawOrder[i]])) && (this.entities[this.drawOrder[i]][8] != 4))
						drawEntity(this.drawOrder[i], this.entities, 0);
			}
			// The upper layer is not cached; it is drawn straight onto the screen with the camera
			// as origin.
			if (this.warpEntries != null)
				drawTiles(this.warpEntries, this.tileImages, -this.cameraX, -this.cameraY,
						this.tileCodes, g, 0, 0, 640, 360, false);

			for (int k = this.effects.size() - 1; k >= 0; k--) {
				AnimationPlayer player = (AnimationPlayer) this.effects
						.elementAt(k);
				GameScreen.drawSprite(screenGraphics, player.set, player.direction,
						this.cameraX + player.offsetX, this.cameraY + player.offsetY, GameData.animData[player.set][player.track][(player.frame * 2)]);
				player.step();
				if (player.isFinished(0))
					this.effects.removeElementAt(k);
			}
			// Rows with [6] above 0, other than pushable ones, get an animated marker from UI
			// sprite 94.
			if (this.entities != null) {
				for (int k = this.entities.length - 1; k >= 0; k--)
					if ((this.entities[k][6] > 0) && (this.entities[k][8] != 1)
							&& (isOnScreen(this.entities[k])))
						GameScreen.drawSprite(screenGraphics, 94, 0, this.cameraX + this.entities[k][0]
								* 20 + 10, this.cameraY + this.entities[k][1] * 20
								+ 20, GameData.lookupFrame(this.animTick,
										this.entities[k][6]));
			}
			if (this.effectsLayer != null) {
				for (int k = 0; k < this.effectsLayer.length; k++)
					drawEntity(k, this.effectsLayer, 1);
			}
			if ((this.lockInput) && (this.actionMode == 5))
				drawPlayer();
			drawScriptEffect(0);
			UiDraw.resetClip();

			drawIcons(g);

			if (this.markerIcon != -1)
				GameScreen.drawSprite(
						screenGraphics,
						97,
						0,
						this.playerX + this.cameraX + 10,
						this.playerY + this.cameraY - 20 - 10,
						61
								+ (UiDraw.tick % 8 < 6 ? 0
										: 1));
			// An open option menu takes the place of the soft-key arrows.
			if (this.game.menuIndex != -1) {
				this.game.drawOptions(360 - GameScreen.popupOptions.length * 28 >> 1, 28);
			} else if (this.game.state == -10) {
				if (this.specialMode == 1)
					UiDraw.drawStyledString(1, "9键御剑", 320, 358, 33);
				screenGraphics.drawImage(this.arrowImages[0], 3, 357, 36);
				screenGraphics.drawImage(this.arrowImages[1], 637, 357, 40);
			}
			// The map-name banner shows only when no overlay, title, curtain or flash is active;
			// its clip grows by 4 pixels a frame around y 180 and it is gone after 24 frames.
			if ((this.overlayMode == -1) && (this.state3 != 19) && (!this.curtainActive) && (this.flashTicks == 0)) {
				if ((this.bannerTimer > 0) && (this.game.state == -10) && (this.game.cityNames != null)) {
					screenGraphics.setClip(0, 180 - this.bannerTimer * 2, 640, this.bannerTimer * 4);
					this.game.drawPanel(0, 164, 640, 32);
					UiDraw.drawColoredString(screenGraphics, this.game.cityNames[this.game.scene.mapId],
							320, 168, 17, 0);
					UiDraw.resetClip();
					this.bannerTimer = ((byte) (this.bannerTimer + 1));
				}
				if (this.bannerTimer >= 25)
					this.bannerTimer = 0;
			}
			// Tip text scrolls left 2 pixels a frame in specialMode 1 until it passes x 0.
			if ((this.specialMode == 1) && (this.tipScrollX >= 0) && (this.game.state == -10)) {
				screenGraphics.setClip(2, 0, 636, 360);
				UiDraw.drawStyledString(1, this.tipText, this.tipScrollX, 6, 24);
				this.tipScrollX = ((short) (this.tipScrollX - 2));
				screenGraphics.setClip(0, 0, 640, 360);
			}
			if (this.state3 == 16) {
				UiDraw.drawConfirm("是否保存当前进度？", -15);
				this.game.drawCommandBar(screenGraphics);
				this.game.drawPopup(screenGraphics);
			} else if (this.state3 == 20) {
				GameScreen.closeDialog();
				UiDraw.drawConfirm("是否花费" + this.restoreCost + "进行恢复？", -15);
				this.game.drawCommandBar(screenGraphics);
				this.game.drawPopup(screenGraphics);
			}
			// Fade types 0 to 5 draw black bars sized by fadeProgress (0 and 1 vertical, 2 to 5
			// horizontal), 6 and 7 a translucent black whose strength follows it; type 0 at
			// progress 8 leaves an 8-pixel gap at the middle and at 0 uncovers the screen.
			if (this.fadeProgress >= 0) {
				switch (this.fadeType) {
				case 0:
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, this.fadeProgress * 22 - 360, 640, 360);
					screenGraphics.fillRect(0, 360 - this.fadeProgress * 22, 640, 360);
					break;
				case 1:
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, this.fadeProgress * 22 + 180, 640, 360);
					screenGraphics.fillRect(0, -180 - this.fadeProgress * 22, 640, 360);
					break;
				case 2:
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, (8 - this.fadeProgress) * 80, 360);
					break;
				case 3:
					screenGraphics.setColor(0);
					screenGraphics.fillRect((8 - this.fadeProgress) * 80, 0, 640, 360);
					break;
				case 4:
					screenGraphics.setColor(0);
					screenGraphics.fillRect(this.fadeProgress * 40 - 640, 0, 640, 360);
					screenGraphics.fillRect(640 - this.fadeProgress * 40, 0, 640, 360);
					break;
				case 5:
					screenGraphics.setColor(0);
					screenGraphics.fillRect(this.fadeProgress * 40 + 320, 0, 640, 360);
					screenGraphics.fillRect(-320 - this.fadeProgress * 40, 0, 640, 360);
					break;
				case 6:
					graphics.setARGBColor(520093696 * (8 - this.fadeProgress));
					screenGraphics.fillRect(0, 0, 640, 640);
					break;
				case 7:
					graphics.setARGBColor(520093696 * this.fadeProgress);
					screenGraphics.fillRect(0, 0, 640, 640);
					break;
				default:
					break;
				}

				this.fadeProgress = ((byte) (this.fadeProgress - 1));
				if (this.fadeProgress == -1)
					this.state3 = 0;
			}
			// Letterbox: mode 1 grows the bars to 32 pixels, mode 2 shrinks them and switches off
			// below 0, mode 3 blacks out the screen.
			if (this.fadeMode > 0) {
				if ((this.fadeMode == 1) || (this.fadeMode == 2)) {
					if (this.fadeMode == 1) {
						this.fadeStep = ((byte) (this.fadeStep + 1));
						if (this.fadeStep > 8)
							this.fadeStep = 8;
					} else if (this.fadeMode == 2) {
						this.fadeStep = ((byte) (this.fadeStep - 1));
						if (this.fadeStep < 0)
							this.fadeMode = 0;
					}
					int barHeight = this.fadeStep * 4;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 640, barHeight);
					screenGraphics.fillRect(0, 360 - barHeight, 640, barHeight);
				} else if (this.fadeMode == 3) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 640, 360);
				}
			}
			if (this.state3 == 99) {
				UiDraw.drawConfirm("御剑是每个修仙之人的梦想，您确定开始御剑飞行么？", -164);
				this.game.drawCommandBar(g);
				this.game.drawPopup(g);
			}

			if (this.sunnyImage == null)
				this.sunnyImage = UiDraw.loadImage("/data/ui/sunny.png");
			g.drawImage(this.sunnyImage, 0, 0, 0);
			// The count drops each frame and the screen turns white on even values, so 4 gives
			// white, normal, white, normal.
			if ((this.flashTicks > 0) && (this.flashTicks-- % 2 == 0)) {
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(0, 0, 640, 360);
			}
			// Curtain: two 196-pixel black bars whose inner edges sit curtainY minus curtainSpeed
			// from the top and bottom.
			if (this.curtainActive) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, this.curtainY - 196 - this.curtainSpeed, 640, 196);

				screenGraphics.fillRect(0, 360 - this.curtainY + this.curtainSpeed, 640,
						196);
			}

			// Title screen: once an image is loaded (titleScrollX not 1) the text goes below it,
			// otherwise it is centred vertically by its number of lines.
			if (this.state3 == 19) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 640, 360);

				if (this.titleScrollX != 1) {
					drawTitleScroll();

					UiDraw.drawLines(UiDraw.textLeft, 205);
				} else {
					UiDraw.drawLines(
							UiDraw.textLeft,
							180 - UiDraw.blockSpans.length
									/ 2 * 16);
				}
			}

			// An overlay that finishes either clears itself (overlayLoop) or reports overlayDone
			// for runTransition.
			if ((this.overlayMode >= 0) && (this.game.cutscene.advance(screenGraphics, this.overlayMode))) {
				if (this.overlayLoop)
					this.overlayMode = -1;
				else {
					this.overlayDone = true;
				}
			}

			// Dialog text shows while pageIndex is 0 or above; state3 14 turns to the next page,
			// or closes the dialog after the last one.
			if ((this.game.game_state == GameScreen.GAME_RUN) && (UiDraw.pageIndex >= 0)) {
				if (this.panelVisible) {
					screenGraphics.setClip(0, 0, 640, 360);
					this.game.drawPanel(0, 315, 640, 45);
					UiDraw.drawTextBlock(UiDraw.textLeft, 318,
							UiDraw.linesPerPage);
				}

				if (this.speakerName != null) {
					if (this.hintSlot != -1) {
						UiDraw.loadUiAnimation(this.hintSlot + 129);

						GameScreen.drawSprite(screenGraphics, this.hintSlot + 129,
								0, 640, 315, this.hintFrame);
					}
					UiDraw.resetClip();
					this.game.drawPanel(0, 287, this.speakerName.length() * 16 + 8, 28);

					UiDraw.drawColoredString(screenGraphics, this.speakerName, 7, 291, 20, 0);
				}

				if (this.state3 == 14) {
					if (UiDraw.pageIndex + UiDraw.linesPerPage >= UiDraw.pageSpans.length) {
						this.speakerName = null;

						this.state3 = 0;
						GameScreen.closeDialog();
					} else {
						UiDraw.pageIndex += UiDraw.linesPerPage;
						this.state3 = 1;
					}
				}
			}

			this.animTick += 1;
			if (this.animTick > 10000)
				this.animTick = 0;
			UiDraw.drawCountdown();
			this.game.tickCount += 1;
			UiDraw.delayFrame();
		} else if (this.game.state == 100) {
			this.game.tickCount = 1;
			UiDraw.drawConfirm("存储中,请稍候", -164);
		}
		// The mini-map panel is drawn after 10 free-roam frames, but not in specialMode 1.
		if ((this.state3 == 0) && (this.specialMode != 1)) {
			if (this.idleFrames < 10) {
				this.idleFrames = ((byte) (this.idleFrames + 1));
			} else {
				this.game.mapPanel.drawPanel();
			}
		}
		else this.idleFrames = 0;
		// Show queued monster notices in order, stopping at the first one still animating.
		if (this.showPrompt) {
			for (int i = 0; i < this.game.petMenu.noticeQueue.length / 2; i++)
				if (this.game.petMenu.noticeQueue[(i * 2 + 1)] != -1) {
					drawMonsterNotice(i * 2);

					if (this.game.petMenu.noticeQueue[(i * 2 + 1)] == 0)
						break;
				}
		}
		if (this.game.cheatPanel.visible != 0)
			this.game.cheatPanel.draw(g);
	}

	/**
	 * Puts the first two pets in battle, in pets order, into activeParty slots 0 and 3; a slot
	 * with no battling pet for it keeps what it held.
	 */
	public final void rebuildActiveParty() {
		byte filled = 0;
		byte[] slots = new byte[2];
		slots[1] = 3;
		for (byte i = 0; (i < this.petCount) && (filled < 2); i = (byte) (i + 1))
			if (this.pets[i].inBattle == 1) {
				this.activeParty[slots[filled]] = this.pets[i];
				filled = (byte) (filled + 1);
			}
	}

	/**
	 * Handles one key on the map, taken only while state3 is not 0 or after 10 idle frames in free
	 * roam. A monster notice takes every key, closing on fire or the right soft key; otherwise the
	 * cheat panel, a shop prompt, the free-roam hot keys and the current state3 prompt are tried
	 * in turn, and a free-roam key with no step running is negated into lastKey and passed to
	 * handleAction.
	 */
	@Override
	public final void onKey(int key) {
		if ((this.state3 != 0) || (this.idleFrames >= 10)) {
			this.lastKeyCode = key;
			handled: {
				if (this.showPrompt) {
					// Closing the notice frees every queue pair and resets the flying icon.
					if ((this.game.isFirePressed()) || (key == GameScreen.KEY_SOFT2)) {
						this.showPrompt = false;
						for (int i = 0; i < this.game.petMenu.noticeQueue.length / 2; i++) {
							this.game.petMenu.noticeQueue[(i * 2 + 1)] = -1;
						}
						this.shakeY = 0;
						this.shakeX = 0;
						this.shakeTicks = 25;
						UiDraw.pageIndex = -1;
						this.panelVisible = true;
						GameScreen.unloadAnimation(102);
					}
					this.game.setKey(-128);
				} else if (this.promptMode < 0) {
					// Any real key cancels a tapped path; -128 is the value setKey uses for no
					// key.
					if ((this.tapTargets != null) && (key != -128))
						clearPath();
					if (this.game.cheatPanel.enabled) {
						// Key 42 (*) toggles the cheat panel; while it is visible it gets every
						// other key.
						if (key == 42) {
							if (this.game.cheatPanel.visible == 0)
								this.game.cheatPanel.visible = 1;
							else {
								this.game.cheatPanel.visible = 0;
							}

							clearInput();
						} else if (key == 35) {
							byte currentState = this.game.state;
						}

						if ((this.game.cheatPanel.visible != 0) && (key != -128)) {
							this.game.cheatPanel.keyPressed(key);
							break handled;
						}
					}

					// Shop prompt: fire opens the buy or sell list or closes the prompt for
					// menuIndex 0, 1 or 2; other keys go to the prompt.
					if (this.pendingKeyIndex >= 0) {
						if (this.game.isFirePressed()) {
							if (this.game.menuIndex == 0) {
								this.game.petMenu.openBuyShop();
							} else if (this.game.menuIndex == 1) {
								this.game.petMenu.openSellShop();
							} else if (this.game.menuIndex == 2) {
								this.pendingKeyIndex = -1;
								this.game.menuIndex = -1;
							}
						} else {
							this.game.handlePromptKey();
							this.lastKey = ((byte) key);
						}

						clearInput();
					} else {
						if (this.state3 == 0) {
							// Action modes 10 and above are animations that ignore input.
							if (this.actionMode >= 10) {
								clearInput();
								break handled;
							}
							// Key 57 (9): with the feature bought and the step finished, mode 0 or
							// 1 starts sequence 11 and mode 5 sequence 12; without it the purchase
							// prompt (state3 99) opens.
							if (key == 57) {
								if (this.game.payment.sentCounts[4] > 0) {
									if (this.animFrame >= this.animLength) {
										if ((this.actionMode != 0) && (this.actionMode != 1)) {
											if (this.actionMode == 5)
												startFlight(12);
										} else {
											startFlight(11);
										}
									}
								} else {
									this.state3 = 99;
								}

								clearInput();
								break handled;
							}
							// Keys 49 (1) and 51 (3) open task log pages 0 and 1.
							if (key == 49) {
								this.game.petMenu.openTaskLog(0);
								clearInput();
							} else if (key == 51) {
								this.game.petMenu.openTaskLog(1);
								clearInput();
							}
						} else if (this.state3 == 10) {
							clearInput();
							break handled;
						}

						// Key 48 (0) closes the title text once every block has been shown,
						// clearing the image and setting the script delay to 10.
						if ((this.state3 == 19) && (key == 48) && (UiDraw.textPage >= UiDraw.blockSpans.length)) {
							this.titleScrollX = 1;
							this.titleImage = null;
							UiDraw.scrollShift = -1;
							UiDraw.clearBlocks();
							this.state3 = 0;
							this.scriptRunner.delay = 10;
							clearInput();
						} else if (this.game.menuIndex != -1) {
							if (this.game.isFirePressed()) {
								this.game.menuCursor = 12;
							} else {
								this.game.handlePromptKey();
								this.lastKey = ((byte) key);
							}
							clearInput();
						} else if (this.state3 == 11) {
							if (this.game.isFirePressed())
								this.game.say_c = 0;

							if (this.game.say_c == 0)
								this.state3 = 0;
							clearInput();
						} else if (this.state3 == 1) {
							if (this.game.isFirePressed())
								this.state3 = 14;
							if ((key == GameScreen.KEY_SOFT2) && (this.prevState == 2)) {
								this.state3 = 0;
								UiDraw.pageIndex = -1;
								this.prevState = 0;
							}
							clearInput();
						} else if (this.state3 == 16) {
							if (this.game.isFirePressed()) {
								this.state3 = 0;
								this.game.paint();
								this.game.tickCount = 0;
								this.game.state = 100;
							} else if (key == GameScreen.KEY_SOFT2) {
								if (this.game.returnState == 99)
									this.game.state = 99;
								this.state3 = 0;
							}
							clearInput();
						} else if (this.state3 == 20) {
							// Restore prompt: fire pays restoreCost and heals every unit if gold
							// suffices, otherwise offers a recharge; the right soft key goes back
							// to the save prompt.
							if (this.game.isFirePressed()) {
								if (this.game.gold >= this.restoreCost) {
									this.game.gold -= this.restoreCost;
									restoreAll();
									this.game.tickCount = 0;
									this.game.showMessage("恢复完毕！", 0);

									this.state3 = 17;
								} else {
									this.game.showMessage("您的钱不够！", 0);
									this.game.payment.offerRecharge(1);
								}
							} else if (key == GameScreen.KEY_SOFT2) {
								this.state3 = 16;
							}
							clearInput();
						} else if (this.state3 == 99) {
							if (this.game.isFirePressed()) {
								this.game.payment.offerRecharge(3);
							} else if (key == GameScreen.KEY_SOFT2) {
								this.state3 = 0;
								this.game.state = -10;
							}
							clearInput();
						} else if ((this.animFrame >= this.animLength) && (this.state3 == 0)) {
							if ((this.state3 == 0) && ((this.game.say_c == 0) || (this.game.say_c == -1))) {
								if (key == GameScreen.KEY_SOFT1) {
									this.game.switchScreen(GameScreen.M_SUB_MENU, true, true);
									UiDraw.loadUiAnimation(128);
									this.game.scene.loadingImage = null;
									this.game.say_c = 0;
									this.game.soundStop();
									this.game.menuCursor = 0;
									this.game.mini_state = 0;
									this.game.state = 99;
									UiDraw.cursorY = 0;
									UiDraw.scrollTop = 0;
									GameScreen.closeDialog();
									this.game.cwaSound.pause();
									this.game.menuIndex = -1;
								} else if (key == GameScreen.KEY_SOFT2) {
									if (this.game.payment.sentCounts[10] != 0) {
										this.game.payment.open();
										this.game.payment.savedState = -1;
									} else {
										this.game.showMessage("该功能尚未开启", 3);
									}
								}
							}
							this.lastKey = ((byte) -key);
							handleAction();
						}
					}
				}
			}
			// Outside the map state, or on fire, the pressed action is cancelled so it is not
			// handled again.
			if ((this.game.state != -10) || ((this.game.state == -10) && (this.game.isFirePressed()))) {
				this.game.cancelAction();
			}
		}
	}

	/**
	 * Starts a one-off effect of UI sprite 94 with frame frame at the feet of the player (target
	 * 0) or of unit target - 1, using that unit's row index in entities.
	 */
	final void playEffect(int target, int frame) {
		AnimationPlayer player = new AnimationPlayer();
		int x;
		int y;
		if (target == 0) {
			x = this.playerX;
			y = this.playerY;
		} else {
			byte slot = resolveUnit(target - 1);

			x = this.entities[slot][0] * 20;

			y = this.entities[slot][1] * 20;
		}

		player.init(94, frame, 0, x + 10, y + 20);
		this.effects.addElement(player);
	}

	/**
	 * Queues a jump to targetMap at the given tile: state3 6 makes the next update load the map,
	 * and entry mode -1 keeps this position rather than a warp's. direction is 0-based and stored
	 * as facing plus one.
	 */
	public final void teleport(int targetMap, int tileCol, int tileRow, int direction) {
		this.playerX = (tileCol * 20);
		this.playerY = (tileRow * 20);
		this.facing = ((byte) (direction + 1));
		this.state3 = 6;
		this.nextMapId = ((byte) targetMap);
		this.nextEntryMode = -1;
		this.animFrame = 100;
	}

	/**
	 * Starts a dialog with str from its first page; paintCanvas shows it and onKey pages through
	 * it.
	 */
	final void startDialog(String str)
	{
		UiDraw.setInfoText(str, UiDraw.lineWidth, 0);
		UiDraw.pageIndex = 0;
		this.state3 = 1;
	}

	/**
	 * Draws the on-screen buttons from game.button_pos row 0: the first four only in game state
	 * -10 and while the player is below y 60, the fifth always, plus UI sprite 139 at 90, 220.
	 */
	public final void drawIcons(Graphics canvas)
	{
		if (this.game.state == -10) {
			for (int i = 0; i < this.smallIcons.length - 1; i++)
				if (this.playerY > 60) {
					canvas.drawImage(this.smallIcons[i], this.game.button_pos[0][i][0],
							this.game.button_pos[0][i][1], 20);
				}
		}
		canvas.drawImage(this.smallIcons[4], this.game.button_pos[0][4][0],
				this.game.button_pos[0][4][1], 20);

		GameScreen.drawSprite(canvas, 139, 0, 90, 220, 0);
	}

	/**
	 * Leaves the map for a battle: resets menu cursors, sets game state -30 so onFinished frees
	 * map resources, clears cached icons and portraits, drops the back buffer and overlay image to
	 * be recreated on return, and switches to the battle screen.
	 */
	public final void startBattle()
	{
		UiDraw.scrollTop = 0;
		UiDraw.cursorY = 0;
		UiDraw.page = 0;

		this.game.mini_state = 0;
		this.game.menuCursor = 0;

		this.state3 = 15;

		this.game.state = -30;

		this.game.tickCount = 0;

		for (int i = 0; i < GameData.iconCache.length; i++) {
			GameData.iconCache[i] = null;
		}
		unloadPortraits();

		this.mapImage = null;
		this.sunnyImage = null;

		this.game.switchScreen(GameScreen.M_BATTLE, true, true);
	}

	/**
	 * Plans a path to a tapped screen point, only in free roam on the map: the point becomes map
	 * pixels by removing the camera offset, and update walks the returned nodes one step at a
	 * time.
	 */
	public final void tapMove(int selectX, int selectY)
	{
		if ((this.game.state != -10) || (this.state3 != 0)) {
			return;
		}

		if (this.tapTargets != null)
			clearPath();

		int tx = 0 - this.cameraX + selectX;
		int ty = 0 - this.cameraY + selectY;
		this.tapTargets = this.game.pathFinder.findPath(this.playerX, this.playerY, tx, ty);
	}

	/**
	 * Replaces every activeParty unit that is out of battle with a blank unit.
	 */
	public final void clearInactiveParty()
	{
		for (int idx = 0; idx < this.activeParty.length; idx++)
			if ((this.activeParty[idx] != null) &&
					(this.activeParty[idx].inBattle == 0))
				this.activeParty[idx] = new BattleUnit();
	}

	/**
	 * Mode 0 puts the second hero into activeParty slot 2 and into battle; mode 1 takes them out,
	 * clears their five equipment slots and leaves slot 2 blank. Any unit in state 12 is then
	 * reset to state 0 with stat 10 set to half of stat 11, so 300 gives 150. Every activeParty
	 * slot must be non-null here.
	 */
	public final void setCompanion(int mode)
	{
		if (mode == 0) {
			this.activeParty[2] = null;
			this.activeParty[2] = this.partyMembers[1];
			this.partyMembers[1].inBattle = 1;
		} else if (mode == 1) {
			this.partyMembers[1].inBattle = 0;
			for (int i = 0; i < 5; i++)
				this.game.petMenu.setEquip(this.partyMembers[1], i, (short) -1);
			this.activeParty[2] = null;
			this.activeParty[2] = new BattleUnit();
		}
		for (int i = 0; i < this.activeParty.length; i++)
			if (this.activeParty[i].state == 12) {
				this.activeParty[i].state = 0;
				this.activeParty[i].stats[10] = (short) (this.activeParty[i].stats[11] / 2);
			}
	}

	/**
	 * Heals every captured monster and the units in activeParty slots 0 to 2.
	 */
	public final void restoreAll()
	{
		for (int i = 0; i < this.pets.length; i++) {
			if (this.pets[i] != null)
				this.pets[i].restore();
		}
		this.activeParty[0].restore();
		if (this.activeParty[1] != null)
			this.activeParty[1].restore();
		// Slots 1 and 2 hold the two heroes (rebuildCompanions), so the second one heals too.
		if (this.activeParty[2] != null)
			this.activeParty[2].restore();
	}

	/**
	 * Loads the pets (kind 0, record 5) or the two heroes (kind 1, record 6) and rebuilds their
	 * activeParty slots. Kind 0 also replaces activeParty with four blank units, so it must run
	 * before kind 1, or the heroes placed by rebuildCompanions are lost.
	 */
	public final void loadUnits(int kind)
	{
		if (kind == 0) {
			this.activeParty = new BattleUnit[4];
			for (int j = 0; j < 4; j++)
				this.activeParty[j] = new BattleUnit();
		}
		byte[] data = UiDraw.record(kind + 5, null, 1);

		if (kind == 0) {
			this.pets = new BattleUnit[20];
			// A first byte of -1 marks an empty record.
			if (data[0] == -1) {
				this.petCount = 0;
			} else {
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				this.petCount = ((byte) stream.read());
				for (int k = 0; k < this.petCount; k++) {
					this.pets[k] = new BattleUnit();
					readUnit(stream, this.pets[k]);
				}
			}

			rebuildActiveParty();
		} else {
			this.partyMembers = new BattleUnit[2];
			// No heroes saved: create units 67 and 68 at level 1, only the first in battle, give
			// the starting items and equipment and heal both.
			if (data[0] == -1) {
				byte[] joined = new byte[3];
				joined[0] = 1;
				byte[] levels = { 1, 1, 15 };
				for (byte b = 0; b < 2; b++) {
					this.partyMembers[b] = new BattleUnit();
					this.partyMembers[b].loadUnit(b + 67, levels[b], 0, 0, 1);
					this.partyMembers[b].kind = 0;
					this.partyMembers[b].inBattle = joined[b];
				}
				byte[] starterItems = new byte[] { 10, 30, 40, 20, 30, 40 };
				for (int k = 0; k < starterItems.length; k++)
					this.game.petMenu.addItem(starterItems[k], 1);
				this.game.petMenu.setEquip(this.partyMembers[0], 0, (short) 0);
				this.game.petMenu.setEquip(this.partyMembers[0], 1, (short) 0);
				this.game.petMenu.setEquip(this.partyMembers[0], 2, (short) 1);
				this.partyMembers[0].restore();
				this.game.petMenu.setEquip(this.partyMembers[1], 0, (short) 1);
				this.game.petMenu.setEquip(this.partyMembers[1], 1, (short) 0);
				this.game.petMenu.setEquip(this.partyMembers[1], 2, (short) 1);
				this.partyMembers[1].restore();
			} else {
				// The stored count byte is skipped; two heroes always follow.
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				stream.read();
				for (int k = 0; k < 2; k++) {
					this.partyMembers[k] = new BattleUnit();
					readUnit(stream, this.partyMembers[k]);
				}
			}

			rebuildCompanions();
		}
	}

	/**
	 * Teaches the skill chosen by menuIndex to the activeParty unit at cursorY at level 0,
	 * announces it and closes the menu.
	 */
	public final void learnSkill()
	{
		addSkill(this.activeParty[UiDraw.cursorY],
				this.game.panel.skillIds[this.game.menuIndex], 0);

		this.game.showMessage(
				this.activeParty[UiDraw.cursorY].name + "学会了 "
						+ GameScreen.skillName(this.game.panel.skillIds[this.game.menuIndex]),
				0);
		this.game.menuIndex = -1;
	}

	/**
	 * Writes the pets to record 5 as a count and units, or both heroes to record 6 after a count
	 * of 2, in the layouts loadUnits reads.
	 */
	public final void saveUnits(int kind)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			if (kind == 0) {
				stream.write(this.petCount);

				for (int i = 0; i < this.petCount; i++)
					writeUnit(stream, this.pets[i]);
				UiDraw.record(5, stream.toByteArray(), 2);
			} else {
				stream.write(2);
				for (int i = 0; i < 2; i++)
					writeUnit(stream, this.partyMembers[i]);
				UiDraw.record(6, stream.toByteArray(), 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts heroes in battle into activeParty slots 1 and 2 in hero order, so if only the second
	 * hero fights it takes slot 1.
	 */
	public final void rebuildCompanions()
	{
		byte slot = 1;
		for (byte i = 0; (slot <= 2) && (i < 2); i = (byte) (i + 1))
			if (this.partyMembers[i].inBattle == 1) {
				this.activeParty[slot] = this.partyMembers[i];
				slot = (byte) (slot + 1);
			}
	}

	/**
	 * Loads title picture index, null if missing, and sets titleScrollX to 0, which paintCanvas
	 * takes as a title being shown; 1 means none.
	 */
	public final void loadTitleImage(int index)
	{
		this.titleImage = tryLoadImage("/k" + index + ".png");
		this.titleScrollX = 0;
	}

	/**
	 * Frees portrait sprites 129 to 136, the ones hintSlot selects.
	 */
	public final void unloadPortraits()
	{
		for (int i = 129; i < 137; i++)
			GameScreen.unloadAnimation(i);
	}

	/**
	 * Resets the shared animation of unit index to its row's current sequence, so a changed [7]
	 * takes effect from its first frame.
	 */
	public final void refreshUnit(int index) {
		byte layer = (byte) ((this.entityFlags[index] & 0xFF) >> 6);

		byte slot = resolveUnit(index);

		byte[] row = getUnitRow(index);

		int flip = row[7] >= 0 ? 0 : 1;

		GameData.resetAnim(GameData.animStates[layer][slot],
				GameData.sequences[row[2]][Math.abs(row[7])], flip);
	}

	/**
	 * Returns to the map without reloading it: drops the mini-map caches, closes dialogs, restores
	 * the run state and clears a pending flight prompt.
	 */
	final void resumeMap()
	{
		this.game.mapPanel.frameCache = null;
		this.game.mapPanel.backImage = null;
		GameData.tempData = null;

		GameScreen.closeDialog();

		this.game.game_state = GameScreen.GAME_RUN;
		this.game.state = -10;
		if (this.state3 == 99)
			this.state3 = 0;

		this.game.switchScreen(GameScreen.M_MAP, false, false);
	}

	public final byte[] getUnitRow(int index) {
		// upper two bits pick the layer, lower six the row
		int layer = (this.entityFlags[index] & 0xFF) >> 6;

		// Masking with 0xFF first keeps negative bytes working: 0x45 gives layer 1 row 5, -126
		// (0x82) gives layer 2 row 2, and layer 3 returns null.
		int slot = this.entityFlags[index] & 0x3F;

		return layer == 0 ? this.entities[slot] : layer == 1 ? this.effectsLayer[slot] : layer == 2 ? this.tileEvents[slot] : null;
	}

	/**
	 * Row index of unit index within its table, ignoring the layer bits.
	 */
	public final byte resolveUnit(int index) {
		return (byte) (this.entityFlags[index] & 0x3F);
	}

	/**
	 * Loads the five button icons once.
	 */
	@Override
	public final void init() {
		if (this.smallIcons == null) {
			this.smallIcons = new Image[5];
			for (int i = 0; i < this.smallIcons.length; i++)
				this.smallIcons[i] = UiDraw.loadImage("/xiaotubiao/" + i + ".png");
		}
	}

	/**
	 * Turns to dir with a two-frame step that does not move, so a single press turns without
	 * walking.
	 */
	final void turnTo(int dir) {
		this.facing = ((byte) dir);
		updateBaseFrame();
		this.animLength = 2;
		this.animFrame = 0;
		this.moveDx = 0;
		this.moveDy = 0;
	}

	/**
	 * Per-frame map logic: slides and follows the camera, moves and animates the player's step,
	 * runs the script, performs a pending warp or teleport as a full map load, starts talks, steps
	 * on-screen walking entities, moves monsters and starts encounter battles, and walks a tapped
	 * path. During game state 100 it instead saves once the saving message has been painted.
	 * Returns true in every case.
	 */
	@Override
	public final boolean update()
	{
		if (this.game.state != 100) {
			if (this.selectedIndex == -1) {
				if ((this.facing == 1) || (this.facing == 2)) {
					if (this.slideX < 0) {
						this.slideX += 2;
						this.cameraX -= 2;
					} else if (this.slideX > 0) {
						this.slideX -= 2;
						this.cameraX += 2;
					}

					if (this.slideY != this.slideTargetY) {
						this.slideY += this.slideStep;
						this.cameraY -= this.slideStep;
					}
				} else if ((this.facing == 3) || (this.facing == 4)) {
					if (this.slideY < 0) {
						this.slideY += 2;
						this.cameraY -= 2;
					} else if (this.slideY > 0) {
						this.slideY -= 2;
						this.cameraY += 2;
					}
					if (this.slideX != this.slideTargetX) {
						this.slideX += this.slideStep;
						this.cameraX -= this.slideStep;
					}
				}
			}
			// While a step runs the camera follows only inside minCameraX to maxCameraX: on a
			// 50-column map (1000 pixels) that is 310 to 670, so at playerX 300 the camera holds
			// and the player walks across the screen.
			if (this.animFrame < this.animLength)
			{
				if (((this.moveDx > 0) && (this.playerX >= this.minCameraX) && (this.playerX < this.maxCameraX)) || ((this.moveDx < 0) && (this.playerX > this.minCameraX) && (this.playerX <= this.maxCameraX)))
					this.cameraX -= this.moveDx;
				if (((this.moveDy > 0) && (this.playerY >= this.minCameraY) && (this.playerY < this.maxCameraY)) || ((this.moveDy < 0) && (this.playerY > this.minCameraY) && (this.playerY <= this.maxCameraY)))
					this.cameraY -= this.moveDy;
				clampCamera();
				this.playerX += this.moveDx;
				this.playerY += this.moveDy;

				// Keep the player on the map, snapping to the last tile when within 10 pixels of
				// the far edge.
				if (this.playerY < 0) {
					this.playerY = 0;
				} else if (this.playerY >= this.mapHeightPx - 10) {
					this.playerY = (this.mapHeightPx - 20);
				}
				if (this.playerX < 0) {
					this.playerX = 0;
				} else if (this.playerX >= this.mapWidthPx - 10) {
					this.playerX = (this.mapWidthPx - 20);
				}

				// Walking (mode 0) alternates two frame sets: every other step uses doubled
				// offsets, switched by flipFlag on the step's last frame.
				if (this.frameDelay == 0) {
					this.frameBase = this.baseDir;
					if (this.actionMode == 0) {
						if (this.flipFlag == 0)
							this.frameBase = (byte) (this.frameBase + this.animLists[this.actionMode][this.animFrame]);
						else {
							this.frameBase = (byte) (this.frameBase + (this.animLists[this.actionMode][this.animFrame] << 1));
						}
						if (this.animFrame + 1 == this.animLength)
							this.flipFlag = ((byte) (this.flipFlag ^ 0x1));
					}
					else {
						this.frameBase = (byte) (this.frameBase + this.animLists[this.actionMode][this.animFrame]);
					}
					this.frameDelay = 0;
				} else {
					this.frameDelay = ((byte) (this.frameDelay - 1));
				}
				this.animFrame += 1;
			} else {
				// Step finished: mark idle and switch to a queued mode.
				this.animFrame = 100;
				if ((this.nextAction != -1) && (this.nextAction != this.actionMode)) {
					this.animLength = ((byte) this.animLists[this.nextAction].length);
					this.actionMode = this.nextAction;
				}
			}
			if (!this.showPrompt)
				this.scriptRunner.runScript();
			// A warp found by tryMove becomes state3 5 once the step onto it ends, and state3 5
			// becomes 6 in the same update, so the load below starts at once.
			if ((this.prevState == 5) && (this.animFrame >= this.animLength)) {
				this.prevState = 0;
				this.state3 = 5;
				this.game.cancelAction();
			}
			if ((this.state3 == 5) && (this.animFrame >= this.animLength)) {
				this.state3 = 6;
			}
			// Map change: save this map's state, choose the target map and arrival warp, and
			// reload everything in the order loadMapEntities, loadMap, initAnimations,
			// loadMonsters, redrawing the loading curtain between stages.
			if (this.state3 == 6) {
				unloadPortraits();
				setLoadProgress(0);
				saveMapState();
				this.lastMapId = this.mapId;

				byte entry;
				if (this.nextEntryMode == -2) {
					if (this.warpLinks[this.currentWarp][3] == -1) {
						// return link: go back to the map and warp we came from
						byte previousMap = this.mapId;
						this.mapId = this.savedMapId;
						this.savedMapId = previousMap;

						entry = this.prevWarp;
						this.prevWarp = this.currentWarp;
					} else {
						// Normal link: remember this map and warp for a later return link, then go
						// to the target map at the warp named in [3].
						this.savedMapId = this.mapId;
						this.prevWarp = this.currentWarp;

						this.mapId = this.warpLinks[this.currentWarp][4];

						entry = this.warpLinks[this.currentWarp][3];
					}
				}
				else {
					this.mapId = this.nextMapId;
					entry = 0;
				}
				setLoadProgress(1);
				loadMapEntities();
				// Teleports (-1) keep the position teleport set.
				if (this.nextEntryMode == -2) {
					placeAtWarp(entry, this.warpLinks);
				} else if (this.nextEntryMode == -3) {
					placeAtWarp((byte) 0, this.warpLinks);
				}

				updateBaseFrame();
				setLoadProgress(2);
				loadMap();
				setLoadProgress(3);
				initAnimations();
				loadMonsters();
				setLoadProgress(4);

				this.scriptRunner.loadEvents();
				setLoadProgress(5);

				// Arriving on a type-1 warp walks the player one step in their facing direction.
				if (((this.nextEntryMode == -2) || (this.nextEntryMode == -3)) && (this.warpLinks.length != 0) && (this.warpLinks[entry][5] == 1)) {
					this.lastKey = this.facing;
					handleAction();
				}
				this.nextEntryMode = -2;

				// Reset per-map counters: full back-buffer redraw, banner from 1, hint timer and
				// step count.
				this.renderPhase = 0;
				this.bannerTimer = 1;
				this.game.tickCount = 0;
				this.hintTimer = -1000;
				this.stepCount = 0;
				this.scriptRunner.delay = 0;
				clearInput();
				UiDraw.record(0, null, 4);
				setLoadProgress(6);
				loadDialogs();
				setLoadProgress(7);
				updateMusic();
				this.tipText = this.game.panel.getText("tips");
				this.tipScrollX = ((short) (UiDraw.textWidth(this.tipText) + 640 - 5));
				setLoadProgress(8);
				this.state3 = 0;
				this.game.cutscene.releaseBuffers();
				return true;
			}
			// Talk to entity currentWarp: a shown entity with a dialog line opens it, with the
			// speaker name from the table unless it equals the one literal name treated as no
			// speaker; anything else returns to free roam.
			if (this.state3 == 2) {
				this.prevState = 2;
				if ((this.entities[this.currentWarp][4] != 0) && (this.entities[this.currentWarp][5] > 0)) {
					this.speakerName = this.speakerNames[this.currentWarp];
					if (this.speakerName.equals("路人"))
						this.speakerName = null;
					startDialog(this.dialogLines[(this.entities[this.currentWarp][5] - 1)]);
				} else {
					this.state3 = 0;
				}
			}

			// Only visible on-screen entities with behaviour 2 or 4 walk; a behaviour-4 entity
			// that is pendingEntity carries the player along, and the camera follows it when it is
			// also selectedIndex.
			if (this.entities != null) {
				for (int i = this.entities.length - 1; ((i >= 0)); i--) {
					if ((isOnScreen(this.entities[i])) && ((this.entities[i][4] == 1) || (this.entities[i][4] == 2))) {
						switch (this.entities[i][8]) {
						case 2:
							stepEntity(i);

							break;

						case 4:
							stepEntity(i);
							if ((this.pendingEntity != -1) && (i == this.pendingEntity)) {
								this.playerX = (this.entities[this.pendingEntity][0] * 20 + slideOffsetX(this.entityTimers[this.pendingEntity][0], this.entityTimers[this.pendingEntity][2]));
								this.playerY = (this.entities[this.pendingEntity][1] * 20 + slideOffsetY(this.entityTimers[this.pendingEntity][0], this.entityTimers[this.pendingEntity][2]));
								if (i == this.selectedIndex) {
									this.cameraX = followOffset(this.playerX, this.mapCols, visibleCols, halfCols, screenWidth);
									this.cameraY = followOffset(this.playerY, this.mapRows, visibleRows, halfRows, screenHeight);

									clampCamera();
								}
							}
							break;

						default:
							break;
						}
					}
				}

				if ((this.scriptRunner.moveState == 1) || (this.scriptRunner.moveState == 2)) {
					this.scriptRunner.moveToTarget(this.selectedIndex);
				}
			}

			// Monsters run once spawnCooldown reaches 0 and the map has spawns; mapMode 1 turns
			// them off.
			if (this.mapMode != 1) {
				if (this.spawnCooldown > 0) {
					this.spawnCooldown = ((byte) (this.spawnCooldown - 1));
				} else if (this.enemySpawnData.length > 0) {
					int spawnIndex = 0;
					int index = 0;
					while (index < this.enemies.length) {
						// Wandering monster: in walk mode, the player within noticeRadius makes it
						// chase, its state set to the level's speed; otherwise it creeps 1 pixel
						// toward its target and every 24 ticks gets a new target (70%) or stops
						// (-1).
						if (this.enemies[index] == 0) {
							if ((this.actionMode == 0) && (isNear(this.enemies[(index + 1)], this.enemies[(index + 2)], this.playerX, this.playerY, this.noticeRadius))) {
								this.enemies[index] = this.ambientTable[this.dangerLevel][3];
							} else {
								if (this.enemies[(index + 3)] >= 0) {
									moveEnemy(index, this.enemies[(index + 3)], this.enemies[(index + 4)], 1);
								}
								if (this.animTick % 24 == 0) {
									if (UiDraw.rollPercent(70))
										pickWanderTarget(index, spawnIndex);
									else
										this.enemies[(index + 3)] = -1;
								}
							}
						} else if ((this.enemies[index] > 0) && (this.state3 == 0) && (this.actionMode <= 1)) {
							// Chasing monster, only in free roam and modes 0 and 1: while the
							// player stays within chaseRadius of its spawn it closes in at
							// chaseSpeed and starts a battle once within 10 pixels after the
							// player's step ends; outside that range it goes back to wandering.
							if (isNear(this.enemySpawnData[spawnIndex] << 4, this.enemySpawnData[(spawnIndex + 1)] << 4, this.playerX, this.playerY, this.chaseRadius)) {
								if (this.actionMode > 1)
									break;
								this.activeEnemy = ((byte) (spawnIndex / 2));
								if ((this.animFrame >= this.animLength) && (isNear(this.enemies[(index + 1)], this.enemies[(index + 2)], this.playerX, this.playerY, 10))) {
									byte enemyCount;
									// Battle size: 2 to 4 enemies when the first hero's stat 17
									// exceeds 7, otherwise 2 or 3, each id picked from enemyRange
									// entries 2 onward and each second value from [0] to [1] + 1
									// through UiDraw.approach.
									if (this.partyMembers[0].stats[17] > 7)
										enemyCount = (byte) (UiDraw.randomBelow(3) + 2);
									else {
										enemyCount = (byte) (UiDraw.randomBelow(2) + 2);
									}
									this.game.panel.enemies = new byte[enemyCount][2];
									for (int j = 0; j < this.game.panel.enemies.length; j++) {
										this.game.panel.enemies[j][0] = this.enemyRange[UiDraw.approach(2, this.enemyRange.length)];

										this.game.panel.enemies[j][1] = ((byte) UiDraw.approach(this.enemyRange[0], this.enemyRange[1] + 1));
									}

									if (enemyCount == 4) {
										this.game.panel.enemies[UiDraw.approach(0, 2)][0] = this.game.panel.enemies[UiDraw.approach(2, 4)][0];
									}

									startBattle();

									this.game.panel.state = 1;

									break;
								}
								moveEnemy(index, this.playerX, this.playerY, this.chaseSpeed);
							} else {
								this.enemies[index] = 0;

								pickWanderTarget(index, spawnIndex);
							}
						}
						// Next monster: five shorts further in enemies and two bytes further in
						// the spawn pairs.
						index += 5;
						index = (byte) index;
						spawnIndex += 2;
						spawnIndex = (byte) spawnIndex;
					}
				}
			}
		} else if ((this.game.state == 100) && (this.game.tickCount == 1)) {
			// Save requested from the save prompt: paintCanvas has shown the saving message and
			// set tickCount to 1.
			this.game.saveAll();
			this.game.tickCount = 0;
			enterMap();
		}
		// Anything but free roam cancels a tapped path.
		if (this.state3 != 0) {
			clearPath();
		}
		// Following a tapped path: when a step ends, face the next node, columns first and then
		// rows, and try to move; pathIndex advances after every attempt.
		if ((this.tapTargets != null) && (this.animFrame >= this.animLength)) {
			this.pathStep = 0;
			if (this.pathIndex >= this.tapTargets.length)
			{
				this.tapTargets = null;
				this.pathIndex = 0;
			} else {
				short col = (short) this.tapTargets[this.pathIndex][1];

				short row = (short) this.tapTargets[this.pathIndex][0];
				if (col > this.playerX / 20)
					this.lastKey = 4;
				else if (col < this.playerX / 20)
					this.lastKey = 3;
				else if (row < this.playerY / 20)
					this.lastKey = 1;
				else if (row > this.playerY / 20) {
					this.lastKey = 2;
				}
				if ((this.lastKey == 4) || (this.lastKey == 3) || (this.lastKey == 1) || (this.lastKey == 2))
				{
					turnTo(this.lastKey);
					handleAction();
				}
				this.pathIndex += 1;
			}
		}
		return true;
	}

	/**
	 * Screen x of the horizontal centre of column x; screenY gives the bottom edge of a row, the
	 * anchor the sprites use.
	 */
	final int screenX(int x)
	{
		return this.cameraX + x * 20 + 10;
	}

	/**
	 * Frees map images and caches when the map is left for a battle (state -30) or for state 61.
	 */
	@Override
	public final void onFinished()
	{
		if ((this.game.state == -30) || (this.game.state == 61)) {
			GameScreen.clearCache();

			this.loadingImage = null;
			this.tileCodes = null;
			this.tileImages = null;

			UiDraw.clearImages();
			unloadPortraits();
		}
	}

	final int screenY(int tileY)
	{
		return this.cameraY + tileY * 20 + 20;
	}

	/**
	 * Switches to the map screen: drops the mini-map caches, resets the normal game state, picks
	 * the music (the map's region when game state is -11, otherwise the current track), recreates
	 * the back buffer if a battle dropped it and sets game state -10.
	 */
	public final void enterMap()
	{
		this.game.mapPanel.frameCache = null;
		this.game.mapPanel.backImage = null;
		GameData.tempData = null;

		this.game.initNomalState();
		if (this.game.state == -11)
			this.game.scene.updateMusic();
		else {
			this.game.playMusic(this.game.cwaSound.track);
		}
		if (this.mapImage == null) {
			createBackBuffer();
		}

		this.game.game_state = GameScreen.GAME_RUN;
		this.game.state = -10;

		this.game.switchScreen(GameScreen.M_MAP, false, false);
	}

	/**
	 * Writes the whole game: record 9 the main task progress and side task states, record 2 the
	 * position and settings in the order computeState reads them, record 10 plus id for each map
	 * whose saved state changed, record 8 the map flags, record 3 the script positions and record
	 * 1 the visited flags. Tiles rather than pixels are stored, so a mid-step position rounds
	 * down. mapSaves is emptied afterwards, and loadMapEntities fetches a map's record again when
	 * it is entered.
	 */
	public final void saveGame()
	{
		byte[] eventData = new byte[GameData.sideTaskStates.length + 1];
		eventData[0] = GameData.mainTaskProgress;
		System.arraycopy(GameData.sideTaskStates, 0, eventData, 1, eventData.length - 1);

		UiDraw.record(9, eventData, 2);
		byte[] saved = new byte[30];
		UiDraw.readPos = 0;
		UiDraw.putByte(saved, this.mapId);
		UiDraw.putByte(saved, tileCol());
		UiDraw.putByte(saved, tileRow());
		UiDraw.putByte(saved, this.facing);
		UiDraw.putByte(saved, this.baseDir);

		UiDraw.putByte(saved, this.savedMapId);
		UiDraw.putByte(saved, this.prevWarp);
		UiDraw.putInt(saved, this.game.gold);
		UiDraw.putByte(saved, this.fleeChance);
		UiDraw.putByte(saved, this.storyFlags[0]);
		UiDraw.putByte(saved, this.storyFlags[1]);
		UiDraw.putByte(saved, this.storyFlags[2]);
		UiDraw.putByte(saved, this.encounterRate);
		UiDraw.putByte(saved, this.specialMode);
		UiDraw.putByte(saved, this.game.petMenu.noticeOff);
		UiDraw.putByte(saved, this.game.petMenu.sortMode);
		UiDraw.putByte(saved, this.game.panel.savedStage);
		UiDraw.putByte(saved, this.game.panel.savedStep);
		UiDraw.putInt(saved, this.game.spirit);
		UiDraw.putByte(saved, this.unitCapacity);
		UiDraw.record(2, saved, 2);
		saveMapState();
		// One entry per map, two flag shorts each; every map written here has its visited flag
		// cleared before record 1 is stored.
		for (int i = 0; i < this.mapLoadFlags.length / 2; i++) {
			if (this.mapVisited[i] == 1) {
				this.mapVisited[i] = 0;
				UiDraw.record(i + 10, this.mapSaves[i], 2);
			}
		}
		this.mapSaves = new byte[80][];
		UiDraw.record(8, UiDraw.shortsToBytes(this.mapLoadFlags), 2);
		UiDraw.record(3, encodeShorts(this.scriptRunner.savedPositions), 2);
		UiDraw.record(1, this.mapVisited, 2);
	}

	/**
	 * Advances transition type by one call, returning true when it has finished; state3 is set to
	 * 10 on each call. Types 0 to 2 finish at once (1 leaves the curtain closed, 0 and 2 clear
	 * it); 3 to 6 move the curtain from a speed of 40, -40 or, for type 4, 196, updated by
	 * UiDraw.clampShift each call until 0, after which type 6 hides it; 7 to 9 play overlays 3, 2
	 * and 1 until overlayDone, and 7 and 8 then close the curtain.
	 */
	public final boolean runTransition(int type)
	{
		this.state3 = 10;
		switch (type) {
		case 0:
		case 1:
		case 2:
			this.curtainSpeed = 0;

			this.curtainY = (short) (type == 1 ? 196 : 0);
			this.curtainActive = (type == 1);
			return true;

		case 3:
		case 4:
		case 5:
		case 6:
			this.curtainActive = true;
			if (this.curtainSpeed == 0) {
				if ((type == 6) || (type == 5)) {
					this.curtainSpeed = -40;
					this.curtainY = (short) (type == 5 ? 40 : 0);

				} else {
					this.curtainY = (this.curtainSpeed = (short) (type == 4 ? 196 : 40));
				}

			}

			this.curtainSpeed = UiDraw.clampShift(this.curtainSpeed);
			if (this.curtainSpeed == 0) {
				this.curtainActive = (type != 6);
				return true;
			}
			break;
		case 7:
		case 8:
		case 9:
			if (this.overlayMode == -1) {
				if (type == 7)
					this.overlayMode = 3;
				else if (type == 8)
					this.overlayMode = 2;
				else if (type == 9) {
					this.overlayMode = 1;
					this.curtainSpeed = 0;
					this.curtainY = 0;
					this.curtainActive = false;
				}

				this.game.cutscene.reset(this.overlayMode);
			}

			if (this.overlayDone) {
				this.overlayMode = -1;
				this.overlayDone = false;
				if ((type != 7) && (type != 8)) {
					return true;
				}
				this.curtainSpeed = 0;
				this.curtainY = 196;
				this.curtainActive = true;
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Script opcode 43: adds gold without a message.
	 */
	final void addMoney(int amount) {
		this.game.gold += amount;
	}

	/**
	 * Cancels the pending game action and clears the key-down and repeat flags so a held key does
	 * not act again.
	 */
	final void clearInput()
	{
		this.game.cancelAction();
		UiDraw.keyRepeat = false;
		UiDraw.keyDown = false;
	}

	/**
	 * Picks the music region of mapId from four lists, maps in none using region 0, and starts
	 * that track only when it differs from the one playing; map 30, in the third list, gives
	 * region 2.
	 */
	public final void updateMusic()
	{
		byte[][] regions = new byte[4][];
		regions[0] = new byte[] { 1, 2, 4, 5, 6, 9, 13, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 66, 67, 68, 75, 76, 77, 78, 79, 80 };
		regions[1] = new byte[] { 14, 15, 16, 17, 18, 19, 20, 21, 22, 41, 42, 43, 44, 45, 46, 47, 48, 49, 69, 70, 71 };
		regions[2] = new byte[] { 0, 3, 7, 8, 10, 11, 12, 28, 29, 30, 31, 32, 33, 60, 61, 62 };
		regions[3] = new byte[] { 23, 24, 25, 26, 27, 34, 35, 36, 37, 38, 39, 40, 63, 64, 65, 72, 73, 74 };

		byte region = 0;
		for (int i = 0; i < regions.length; i++)
			for (int j = 0; j < regions[i].length; j++)
				region = this.mapId == regions[i][j] ? (byte) i : region;
		if (this.game.cwaSound.track != region) {
			this.game.playMusic(region);

			this.game.cwaSound.track = region;
		}
	}

	/**
	 * Carries out lastKey. Interact (5 or -53) looks one full step ahead, the facing direction's
	 * per-frame move times the frames in a step: in free roam an entity there starts a talk
	 * (state3 2), and a closed door starts opening with input blocked (state3 10) until drawDoor
	 * finishes. -48 opens the map panel. A direction other than facing only turns, except in modes
	 * 3 and 4, where 1 and 2 turn and move at once and 3 and 4 do nothing.
	 */
	final void handleAction()
	{
		switch (this.lastKey) {
		case -53:
		case 5: {
			int reachX = this.moveTable[this.actionMode][this.facing][0] * this.animLists[this.actionMode].length;

			int reachY = this.moveTable[this.actionMode][this.facing][1] * this.animLists[this.actionMode].length;

			this.tileX = ((byte) ((reachX + this.playerX) / 20));

			this.tileY = ((byte) ((this.playerY + reachY) / 20));

			if ((this.tileX >= 0) && (this.tileX < this.mapCols) && (this.tileY >= 0) && (this.tileY < this.mapRows))
			{
				byte entity = findAtTile(this.entities);

				if ((this.state3 == 0) && (entity != -1)) {
					this.state3 = 2;
					this.currentWarp = entity;
					break;
				}
				byte door = findAtTile(this.doors);

				if ((door != -1) && (this.doors[door][2] == 1)) {
					this.currentWarp = door;

					this.doors[this.currentWarp][2] = 2;

					this.prevState = this.state3;
					this.state3 = 10;
					this.doorFrame = 0;
				}
			}
			break;
		}
		case -48:
			this.game.mapPanel.open(false);

			break;
		case 1:
		case 2:
		case 3:
		case 4:
			if (this.facing != this.lastKey) {
				if ((this.actionMode != 3) && (this.actionMode != 4)) {
					turnTo(this.lastKey);
					break;
				}
				if ((this.lastKey != 1) && (this.lastKey != 2)) {
					break;
				}
				tryMove(this.moveTable[this.actionMode][this.lastKey][0], this.moveTable[this.actionMode][this.lastKey][1]);

				this.facing = this.lastKey;
				updateBaseFrame();
				break;
			}
			tryMove(this.moveTable[this.actionMode][this.lastKey][0], this.moveTable[this.actionMode][this.lastKey][1]);
			break;
		default:
			break;
		}
	}

	/**
	 * Player tile column, cast to byte as stored in the save record.
	 */
	final byte tileCol()
	{
		return (byte) (this.playerX / 20);
	}

	final byte tileRow()
	{
		return (byte) (this.playerY / 20);
	}

	/**
	 * Marks the monster that started the last battle as beaten (-1), which stops drawing and
	 * moving it; indexes outside enemies are ignored.
	 */
	public final void removeActiveEnemy()
	{
		if ((this.activeEnemy >= 0) && (this.activeEnemy * 5 < this.enemies.length))
			this.enemies[(this.activeEnemy * 5)] = -1;
	}
}
