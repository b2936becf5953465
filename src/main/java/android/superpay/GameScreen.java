/*
 * Runs the whole game on one full-screen canvas. A single thread ticks the current screen,
 * repaints it and sleeps to hold a 60 ms frame, while paint draws that screen with the option
 * page, particles, messages and tip popups on top. Key presses, touch hits and scripted tutorial
 * events all end in setKey, which hands one key code to every screen object. switchScreen chooses
 * which ProgressWidget is current, and continueGame loads in stages: resource tables into static
 * fields, then the save, then the map buffers. The constructor's order matters: init creates the
 * screens, the logo becomes current, and the loop thread starts last.
 */
package android.superpay;

import com.nokia.mid.ui.DirectUtils;

import app.matrix.EffectAnimation;
import app.matrix.GameData;
import app.matrix.AnimationPlayer;
import app.matrix.ParticleEmitter;
import app.matrix.MatrixOrientation;
import app.matrix.ScreenTransition;

import battle.BattleUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import logic.PathFinder;
import logic.BattleScene;
import logic.ByteDataReader;
import logic.MapPanel;
import logic.UiDraw;
import logic.Logo;
import logic.EncounterScreen;
import logic.MapScreen;
import logic.MiJi;
import logic.Options;
import logic.PetMenu;
import logic.Sms;

import ui.ProgressWidget;
import ui.CompletionListener;

/**
 * Implements Runnable for the frame loop and CompletionListener so that a finished screen, such as
 * the logo, can call onComplete.
 */
public final class GameScreen extends Canvas implements Runnable, CompletionListener
{

	public static final byte GAME_MUSIC = 9;

	public static final byte GAME_LOAD = 0;

	public static final byte GAME_INIT = 10;

	public static final byte GAME_START = 20;

	public static final byte GAME_LODING = 21;

	/**
	 * game_state holds this value, not M_MAP, while the map is current; pointer, music and drag
	 * handling test for it.
	 */
	public static final byte GAME_RUN = 30;

	public static final byte GAME_MENU = 60;

	public static final byte GAME_ANYKEYBACK = 98;

	public static final byte GAME_TO_MENU = 61;

	// ------------------- 按键定义开始 ----------------------
	public static final int KEY_UP	 		= -1;		//上键

	public static final int KEY_DOWN 		= -2;		//下键

	public static final int KEY_LEFT 		= -3;		//左键

	public static final int KEY_RIGHT		= -4;		//右键

	public static final int KEY_SOFT3 		= -5;		//中间键

	public static final int KEY_SOFT1 		= -6;		//左softkey键

	public static final int KEY_SOFT2  		= -7;		//右softkey键


	/**
	 * The last key handed out by setKey; -128 means no key is held, and keyReleased and
	 * cancelAction both return it to that value.
	 */
	public int key; /* 键值 */

	public int drawX;

	public int drawY;

	/**
	 * Screen ids passed to switchScreen and stored in game_state; the ones with no case in
	 * switchScreen leave the current screen unchanged.
	 */
	public static final int M_LOGO = 100;
	public static final int M_MAIN_MENU = 101;
	public static final int M_MAP = 102;
	public static final int M_BATTLE = 103;
	public static final int M_SUB_MENU = 104;
	public static final int M_SMS_MENU = 105;
	public static final int M_SHOP = 106;
    public static final int HETU = 107;
    public static final int LUOSHU = 108;
    public static final int M_GMAP = 109;

		/**
		 * True while the canvas is paused by hideNotify; paint then draws only the pause screen
		 * and run skips the screen tick and the music.
		 */
		private boolean hide;
	/**
	 * Holds either an M_ screen id or GAME_RUN for the map, and decides which touch button sets
	 * pointerPressed tries.
	 */
	public int game_state = 0;


	public byte createOver;

	public byte step;
	/**
	 * Sub-state shared by all screens. It is passed to each screen's start, set by run_stateTo,
	 * and read by touch dispatch and drawItemGrid; -11 before entering the map asks for the map's
	 * own music.
	 */
	public byte state;
	public MiJi cheatPanel;
	public PetMenu petMenu;
	/**
	 * sound_on is the player's setting. sound_play is what the last selectTrack or pause returned,
	 * and run passes it to onTrackEnd each frame.
	 */
	public boolean sound_on;
	public boolean sound_play;
	public BackgroundMusic cwaSound;
	public BattleScene panel;
	public MapScreen scene;
	public MapPanel mapPanel;
	public Sms payment;
	public BattleUnit mon;
	public boolean quitGame;
	public PathFinder pathFinder;
	EffectAnimation effect;
	public ParticleEmitter parStar;
	public ScreenTransition cutscene;

	public Options options;
	private Logo logo;
	/**
	 * The screen that gets tick, draw and keyCode; switchScreen is the only place that changes it.
	 */
	private ProgressWidget currentShow;

	/**
	 * Last touch position. getIndex_X and getIndex_Y read these fields rather than taking
	 * coordinates.
	 */
	int pressX;
	int pressY;

	/**
	 * init() must run before switchScreen, and the loop thread starts last, so run() never sees a null
	 * currentShow.
	 */
	public GameScreen(Sword sword) {
		// Set first, so any size the screens read during init is already the full-screen one.
		this.setFullScreenMode(true);
		this.init();
		midlet = sword;
		this.switchScreen(M_LOGO, false, false);
		new Thread(this).start();
	}

	/**
	 * Creates every screen up front. switchScreen's battle, sub-menu, SMS and map-panel cases
	 * never create their screen, and setG can only hand Graphics to screens that already exist.
	 */
	public void init() {
		scene = new MapScreen(this);
		panel = new BattleScene(this);
		payment=new Sms(this);
		petMenu=new PetMenu(this);
		mapPanel=new MapPanel(this);

		cheatPanel=new MiJi(this); 	
		cwaSound = new BackgroundMusic();
		// Music starts on (nothing else sets it); the sound button and the options page switch it.
		sound_on = true;
		effect = new EffectAnimation();
		parStar = new ParticleEmitter();
		cutscene = new ScreenTransition();
		pathFinder=new PathFinder();
		mon=new BattleUnit();
		options = new Options(this);
		// The yes/no images must be loaded before drawCommandBar or drawPopup runs.
		loadYesNo();
	}

		/**
		 * Releases the old screen only when both varShow and varClear are true. The trailing
		 * keyReleased clears any key held across the switch, so the new screen does not see a
		 * stale press.
		 */
		public void switchScreen(int state, boolean varShow, boolean varClear) {
		
		this.game_state = state;
		if (currentShow != null && varShow && varClear) {
			currentShow.onFinished();
		}
		switch (state) {
			case M_LOGO: {
				
				// The logo is built once at 640×360 and reused on later visits.
				if (logo == null) {
					int colors[] = { 0xffffff, 0xffffff };	
					logo = new Logo(this,colors,640, 360);
				}
				// The listener is set here so that the logo's completion reaches onComplete, which
				// moves on to the main menu.
				logo.setListener(this);
				this.currentShow = logo;
			}	break;
			case M_MAIN_MENU: {
				
				// The main menu is created on first use only, unlike the screens made in init.
				if (mainMenu == null) {
					mainMenu =new EncounterScreen(this);
				}
				currentShow = mainMenu;
				if (varShow)//加载资源
						mainMenu.start(this.state, varClear);
			}	break;
			case M_MAP: {
				
				if (scene == null) {
					scene = new MapScreen(this);
				}
				// Entering the map sets game_state to GAME_RUN, not M_MAP; checks elsewhere test
				// GAME_RUN for the map. state -11 means the map's own music starts; otherwise
				// the current track resumes. state is then set to -10 before scene.start.
				this.game_state = GAME_RUN;
				if (this.state==-11) {
					scene.updateMusic();
				}else{
					// Any other state replays the track currently held by cwaSound.
					playMusic(cwaSound.track);
		}
				this.state = -10;
				if (varShow)//加载资源
					scene.start(this.state, varClear);
				currentShow = scene;
			}	break;
			case M_BATTLE: {
				// panel comes from init, so it is never created here; with varShow false the
				// battle screen becomes current without start being called.
				currentShow = panel;
				if (varShow)//加载资源
					panel.start(this.state, varClear);
			}	break;
			case M_SUB_MENU: {
				currentShow = petMenu;
				if (varShow)//加载资源
					currentShow.start(this.state, varClear);
			}	break;
			case M_SMS_MENU: {
				currentShow = payment;
				if (varShow)//加载资源
					currentShow.start(this.state, varClear);
			}	break;
			case M_GMAP: {
				currentShow = mapPanel;
				if (varShow)//加载资源
					currentShow.start(this.state, varClear);
			}	break;
		}

		// Every new screen starts with the no-key value -128, so a key from the old screen does
		// not carry over.
		if (currentShow != null) {
			currentShow.setListener(this);
					currentShow.keyCode = -128;
		}
		keyReleased(key);
	}

	protected void paint(Graphics g) {
		// Called on every frame, but setG fills only empty slots, so only the first Graphics is
		// kept.
		setG(g);
		try
		{
			if (hide) {
				// w and h are half the 640×360 screen, so the fill covers it all and both lines
				// are centred at (320,180), the second 5 px lower.
				int w = 320;
				int h = 180;
				g.setColor(0xffdd87);
				g.fillRect(0, 0, w*2, h*2);
				UiDraw.drawShadowString(g, "游戏暂停", w, h, 33, 0xffffc5);
	        	UiDraw.drawShadowString(g, "点击屏幕继续", w, h+5, 17, 0xffffc5);

			} else {
				// Drawing order sets layering: screen, then options, particles, the current
				// message and the tip popup last, on top.
				currentShow.draw(g);
				if (options.visible) options.draw(g);
				parStar.draw(g);

				if (say_c!=0) {
					flashString();
				}
				// The tip box ends at y 164; drawpopTrip draws it 45 px high above that line.
				if (popTrip>0) {
					drawpopTrip(0,164);
				}
			}
		}catch (Exception e)	{
			e.printStackTrace();
		}
	}

    /**
     * Real keys are ignored while a teaching script runs (teachState >= 0). Codes 50/52/54/56 are
     * the characters '2','4','6','8' and map to the directions. While paused, the first key only
     * resumes the game.
     */
    protected void keyPressed(int keys) {
		//数字键2、4、6、8对应4个方向键
    	if (teachState<0) {
        	if (keys == 50) {
        		keys=KEY_UP;
        	}else if (keys == 52) {
        		keys=KEY_LEFT;
        	}else if (keys == 54) {
        		keys=KEY_RIGHT;
        	}else if (keys == 56) {
        		keys=KEY_DOWN;
        	}
    		
    		// Code 88 is the sound button of the map's touch set.
    		if (keys == 88) {
    			options.toggleSound();
    			return;
    		}
    		if (hide) {
    			hide = false;
				// Starts the 5000 ms countdown in run that resumes the music.
				hideTimes=System.currentTimeMillis();
    		}else{
			setKey(keys);
			}
        	// Gets every accepted key after the direction mapping, including the key that only
        	// un-pauses.
        	cheatPanel.saveKeyCode(keys);
    	
    	}
     }
    /**
     * Which key was released is ignored; any release clears the held key through setKey, which
     * also resets the marquee width.
     */
    protected void keyReleased(int keys) {
		setKey(-128);
    }

	/**
	 * Fixed-step loop of SLEEP_TIMES = 60 ms. If a frame's work took 45 ms, it sleeps 15 ms; at 60
	 * ms or more it does not sleep. teachEvent sits outside the try, so it still runs after a
	 * frame that threw.
	 */
	public void run() {
			while (true){
				try {
				// Particles keep moving while paused; startTime is read after this call, so their
				// update is not counted in the frame time.
				parStar.update();
				startTime = System.currentTimeMillis();
				if (!hide) {
					// currentShow is never null here, because the constructor sets the logo before
					// starting the thread.
					currentShow.tick();
					// Music resumes only 5000 ms after the player un-pauses; hideTimes of -1 means
					// no resume is pending.
					if (hideTimes!=-1 && System.currentTimeMillis()-hideTimes>5000){
						hideTimes=-1;
						playMusic(this.cwaSound.track);
					}
					if (sound_on) {
						if (cwaSound != null) {
							// Track-end handling is skipped on the sub menu and the SMS menu, so
							// music does not advance there.
							if (this.game_state!=M_SUB_MENU&&this.game_state!=M_SMS_MENU) {
								cwaSound.onTrackEnd(sound_play);
							}
				}
				}	
					
				}
				// The shared frame counter wraps to 0 once it exceeds 10000, keeping it within
				// short range.
				UiDraw.tick = (UiDraw.tick > 10000) ? 0 : (short)(UiDraw.tick + 1);
				// serviceRepaints blocks until paint has run, so each frame's drawing finishes
				// before its time is measured.
				this.repaint();
				this.serviceRepaints();
				endTime = System.currentTimeMillis();
				sleepTime = endTime - startTime;
					if (sleepTime < SLEEP_TIMES) {
						// For example, a 45 ms frame sleeps 15 ms; an interrupted sleep is caught
						// below like any other frame error.
						Thread.sleep(SLEEP_TIMES - sleepTime);
				}
				} catch (Exception e) {
				e.printStackTrace();
			}
			teachEvent();
			}
	}

	private long startTime;
	private long endTime;
	/**
	 * Static and shared with sleep(int), but run overwrites it every frame before reading it.
	 */
	private static long sleepTime;

	/**
	 * The target frame length in milliseconds; it also sets the time behind every frame count in
	 * this class.
	 */
	private final long SLEEP_TIMES 					= 60;//sleep的时间,60MS	

	/* 画布被隐藏时暂停游戏 */
	public void hideNotify() {		
		// The SMS menu is not paused when hidden; every other screen is paused and its music
		// stopped.
		if (game_state!=M_SMS_MENU) {
			hide = true;
			// Marks when the pause began; keyPressed resets it on resume, and run waits 5000 ms
			// from there.
			hideTimes=System.currentTimeMillis();
			soundStop();
		}
	}

	public void 	isLoad		(int i) {
		
	}

	public void 	start		(int start_code) {}

	public void 	end			(int end_code) {}

	/**
	 * Called by the current screen's listener; from the logo it opens the main menu, starting it
	 * and releasing the logo.
	 */
	public void 	onComplete		() {
		switchScreen(M_MAIN_MENU, true, true);
	}
	final int  headCenterX = 320,  headCenterY = 199;

	private Graphics g;
	

	/**
	 * Fills only empty slots, so the first Graphics seen is kept and later ones are ignored.
	 * subMenu gets both references again if either is missing.
	 */
	public void setG(Graphics g) {

		if (UiDraw.graphics==null) {
			UiDraw.graphics = g;
     	}
		if (MapScreen.graphics==null) {
			// MapScreen keeps the Nokia DirectGraphics wrapper of the same Graphics for its own
			// drawing.
			MapScreen.graphics = DirectUtils.getDirectGraphics(g);
		}

		if (MapScreen.screenGraphics == null) {
			MapScreen.screenGraphics = g;
     	}
		
		if (this.g==null) {
			this.g = g;
		}
		// Each screen gets the Graphics only if it exists and has none yet; petMenu keeps it in
		// canvasGraphics.
		if (panel!=null&&panel.graphics==null) {
			panel.graphics=g;
		}
		if (mapPanel!=null&&mapPanel.graphics==null) {
			mapPanel.graphics=g;
		}
		if (payment!=null&&payment.graphics==null) {
			payment.graphics=g;
		}
		if (petMenu!=null) {
			if (petMenu.canvasGraphics==null) {	
				petMenu.canvasGraphics=g;
		}
		}
	}

	public int newGame(int no) {
		// A new game runs the same staged load as continuing.
		return continueGame(no);
	}

    /**
     * Loading is staged, and callers step through no = 0..3. Each stage raises the progress value
     * loadProgress. Stage 2 needs map, which stage 0 creates if absent. The result is no on success, or -3
     * if any stage throws.
     */
    public int continueGame(int no) {
		try {
			if (no == 0) {
				// Frees memory before the heavy resource load.
				System.gc(); //调用垃圾回收
				doPaintLoading(10);
				loadUi();
			
				doPaintLoading(20);
				// Only the first call reads the tables; later loads skip straight past them.
				data_init();
			
				doPaintLoading(30);
				// Must follow data_init: loadTaskRMS sizes the side-task states from
				// GameData.sideTaskTexts, which data_init reads.
				this.initFromRms();

				doPaintLoading(40);
				// The map screen may have been dropped, so stage 0 recreates it for stage 2.
				if (scene==null) {
					scene = new MapScreen(this);
				}
				doPaintLoading(80);
			}else
			if (no == 1) {
				System.gc(); //调用垃圾回收
			
				// Clears cursors, pages, mini_state, step and any open dialog page before the game
				// resumes.
				initNomalState();
			}else
			if (no == 2) {
				
				// createBackBuffer in stage 2 uses the map made in stage 0.
				scene.bannerTimer=1;
				scene.createBackBuffer();
				doPaintLoading(90);
			}else
			if (no == 3) {
				
				UiDraw.record(0,null,4);
				// Clears any held key so the first frame after loading sees no press.
				cancelAction();
				UiDraw.loadUiAnimation(139);
				doPaintLoading(100);
			}

			// The stage number is returned so that the caller can tell a finished stage from the
			// -3 error value.
			return no;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -3;  //其他错误
		}
	}
	
    /**
     * Writes map data, both monster slots and items, then runs store option 4.
     */
    public void saveAll() {
    	// Map data is saved first, then the two unit slots, then the items; UiDraw.record is
    	// called last.
    	scene.saveGame();
		scene.saveUnits(0);
		scene.saveUnits(1);
		petMenu.saveItem();
		UiDraw.record(0,null,4);

    }
	public void initNomalState() {
		// Resets menu flags and the shared UiDraw cursors to their defaults; callers rely on this
		// between loads.
		this.petMenu.confirmed=false;
		this.petMenu.fusionFlag=0;
		scene.pendingKeyIndex=-1;
		scene.state3=0;
		UiDraw.cursorY=0;
		UiDraw.cursorX=0;
		UiDraw.page=0;
		mini_state=0;
		step=0;
		this.closeDialog();
	}
	/**
	 * Static, so it can clear the paged dialog text from anywhere; pageIndex -1 means no page is
	 * showing.
	 */
	public static void closeDialog() {
		UiDraw.pageTexts=null;
		UiDraw.pageSpans=null;
		UiDraw.pageIndex=-1;
	}

	/**
	 * 从RMS读取物品信息读取存档信息
	 *
	 */
	public void initFromRms() {
		// The SMS store is read with option 1 and the result replaces sentCounts before option 4
		// runs.
		payment.sentCounts= UiDraw.accessSmsStore(payment.sentCounts,1);
		UiDraw.accessSmsStore(payment.sentCounts,4);
		petMenu.loadItem();
		// Both unit slots must be loaded before the loop below links pets to party leaders.
		scene.loadUnits(0);
		scene.loadUnits(1);
		for (int i = 0; i < scene.pets.length; i++) {
			if (	scene.pets==null||scene.pets[i]==null){
				continue;
			}
			// A pet whose riderIndex is 1 becomes leader of party member 0, and one with 2 leads
			// member 1; pets with any other value are left unlinked.
			if (scene.pets[i].riderIndex==1) {
				scene.partyMembers[0].leader=scene.pets[i];
			}else if (scene.pets[i].riderIndex==2) {
				scene.partyMembers[1].leader=scene.pets[i];
			}
		}
		loadTaskRMS();
		UiDraw.record(0,null,4);

	}
	
	/**
	 * 加载任务存储的信息<br>
	 * 当前主线任务，和所有支线任务的完成状态
	 */
	private void loadTaskRMS()
	{
		// Record 9 holds the main task progress in byte 0 and one byte per side task after it.
		byte[] info = UiDraw.record(9,null,1);
		// -1 in the first byte is treated as no saved record: every side task starts at 0 and main
		// progress at 0.
		if (info[0] == -1) {
			GameData.sideTaskStates = new byte[GameData.sideTaskTexts.length];
			GameData.mainTaskProgress = 0;
		}
		else {
			// For example, a record {3,1,0,2} gives main progress 3 and side task states {1,0,2}.
			GameData.sideTaskStates = new byte[info.length - 1];
			System.arraycopy(info, 1, GameData.sideTaskStates, 0, info.length - 1);
			GameData.mainTaskProgress = info[0];
		}

	}
	/**
	 * 深拷贝一只宠物数据
	 * @param src 需要拷贝的宠物
	 * @return 拷贝的宠物
	 */
	public BattleUnit cloneMon(BattleUnit src)
	{
		// The copy is filled only from bytes written by writeUnit, so it holds whatever writeUnit
		// writes and shares no objects with src through those bytes.
		BattleUnit r = new BattleUnit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MapScreen.writeUnit(out, src);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		MapScreen.readUnit(in, r);
		return r;
	}

/**
 * loadProgress only ever rises, so the progress bar never moves backwards within a load; reset loadProgress to 0 to
 * restart it.
 */
public void doPaint(int i) {
	if (loadProgress<i) {
		loadProgress=(short)i;
}
	paint();

}
private boolean painting;
/**
 * The painting flag stops re-entry. serviceRepaints blocks until paint(Graphics) has run.
 */
public void paint() {
	if (!painting) {
		painting=true;
		this.repaint();
		this.serviceRepaints();
	}
	painting=false;
}

/**
 * Same rising-only rule as doPaint, used by the loading stages.
 */
private void doPaintLoading(int i) {
	if (loadProgress<i) {
		loadProgress=(short)i;
}
	paint();
}
public EncounterScreen mainMenu;

/**
 * Starts at 9 so the first doPaintLoading call at 10 already moves the bar; goLoading resets it to
 * 0.
 */
public short loadProgress=9;

void loadUi()
{
	// Loads UI animation 97 (the cursor sprite drawn by drawCursor), the number images, and then
	// the layout from them.
	UiDraw.loadUiAnimation(97);
	UiDraw.loadNumberImages();
	UiDraw.computeLayout();
}

public static void sleep(int Time) {
	sleepTime=Time;
}

/**
 * Above 0 while a paged tip popup is open; showTip sets it to 1 and setKey clears it once the last
 * page is confirmed.
 */
public byte popTrip;
static final int HELP_TIP_WIDTH = 600;



public void drawpopTrip(int x,int y){
	// The box spans 640 minus twice x; with x 0 and y 164 it is drawn at (2,119), 636 wide and 45
	// high.
	int width=640-x*2;
	UiDraw.drawFrameBox(false, x+2, y-45, width-4, 45);
	UiDraw.drawBlocks(UiDraw.indentWidth, y-45+3,UiDraw.linesPerPage);
}

/**
 * Entries for handlePromptKey and drawOptions; goMain_menuGetRes fills them from text.
 */
public static String[] popupOptions; 
/**
 * Index of the selected entry in popupOptions; -1 means nothing is selected yet.
 */
public byte menuIndex=-1;
/**
 * Selection wraps. With 3 items, Down from 2 goes to 0 and Up from 0 goes to 2. From the initial
 * -1, Down selects 0.
 */
public void handlePromptKey() {
	if (key==(KEY_DOWN)) {
		 UiDraw.refreshText=1;
		menuIndex++;
		// With no entries the index is still set to 0.
		if (menuIndex>=popupOptions.length) {
			menuIndex=0;
		}
	}else if (key==(KEY_UP)) {
	 UiDraw.refreshText=1;
	menuIndex--;
	if (menuIndex<0) {
		menuIndex=(byte) (popupOptions.length-1);
	}
	}
}

/**
 * Half the box width comes from the longest entry: UiDraw.charWidth × length / 2 + 10. For example, 4
 * characters at width 20 give 50, so the box is 100 wide and centred on x. h is the row pitch;
 * each box is 22 high.
 */
public void drawOptions (int y,int h){
	int x=320;
	int height=h;
		int lengths=0;
	 int i=0;
	for ( i = 0; i < popupOptions.length; i++) {
		lengths=Math.max(lengths, popupOptions[i].length());
	}
	lengths=(UiDraw.charWidth*lengths>>1)+10;
	for ( i = 0; i < popupOptions.length; i++) {
		UiDraw.drawFrameBox(i==menuIndex, x-lengths, y+height*i, lengths<<1, 22);
		// The selected entry is drawn in red, the others in grey, each centred on x 320.
		if (i==menuIndex) {
			g.setColor(0xec0030);
		}else{
			g.setColor(0x807874);
		}
		UiDraw.drawString(g, popupOptions[i], x, y+4+height*i, 17);
 
	}
}
public void showTip(String s){
	popTrip=1;
		// The text wraps to the screen width less one character, and setKey pages through it two
		// lines at a time.
		UiDraw.setInfoText(s,640-UiDraw.charWidth, 1);
}

/**
 * Event type bytes in the teach scripts. The parameter byte after each is a key code for 键, a
 * teachString index for 说, or a pause in tens of frames for 停.
 */
final static byte 停 = 2;
final static byte 说 = 1;
final static byte 跳 = 3;
final static byte 键 = 0;

/**
 * Index into the current script; it is always even and points at an event type byte.
 */
byte teachEventNow;
/**
 * Frames spent in the current event; for a 说 event it serves as a started flag instead.
 */
short teachEventGoing;
/**
 * -1 before any script, 0 to 2 while a script runs, -2 after one ends; keyPressed accepts real
 * keys only while it is negative.
 */
public byte teachState = -1;

// 教学脚本：每两个字节一组，事件类型 + 参数
static final byte[][] teach = {
		{键, -6, 停, 2, 键, -4, 停, 2, 键, -4, 停, 2, 键, -2, 停, 2, 键, -2, 停, 2, 键, -6, 停, 2,
		说, 0, 键, -2, 停, 2, 键, -2, 停, 2, 说, 1, 键, -6, 停, 2, 说, 2, 停, 2,
		键, -7, 停, 2, 键, -7, 停, 2, 键, -7},
		{键, -6, 停, 2, 键, -4, 停, 2, 键, -4, 停, 2, 键, -2, 停, 2, 键, -2, 停, 2, 键, -6, 停, 2,
		说, 0, 键, -2, 停, 2, 键, -2, 停, 2, 键, -4, 停, 2, 键, -1, 停, 2, 说, 1,
		键, -6, 停, 2, 键, -4, 停, 2, 键, -4, 停, 2, 键, -4, 说, 2, 停, 2,
		键, -7, 停, 2, 键, -7, 停, 2, 键, -7},
		{键, -6, 停, 2, 键, -4, 停, 2, 键, -4, 停, 2, 键, -2, 停, 2, 键, -2, 停, 2, 键, -2, 停, 2,
		键, -6, 说, 3, 键, -6, 停, 2, 说, 4, 键, -2, 停, 2, 说, 5,
		键, -6, 停, 2, 键, -6, 停, 2, 键, -7, 停, 2, 键, -7, 停, 2, 键, -7, 停, 2}
};

/**
 * Indexed by the parameter of each 说 event and passed to showMessage unchanged.
 */
final static String[] teachString={
		"#2河图#0包含了全部四十五种妖兽的信息。",
		"妖兽分为金、#3木#0、#4水#0、#1火#0、#2土#0五系。",
		"已经#1捕获到的妖兽高亮显示#0，其他妖兽还没有捕获。",
		"#2洛书#0有非常强大的功能，能够使用灵力锻造装备、#3学习技能#0、#1炼成丹药#0、#2制成饰品#0、#4更改天赋#0。",
		"铁匠铺可以用来生产主角使用的武器和防具，生产会消耗金钱和灵气。",
		"#1升级#0可以让铁匠铺制作更高品质的武器装备。",
		"现在可以生产更好的武器装备了。",
};
/**
 * Starts a script from its first event. teach_delay is not reset here, so the wait before the
 * first event is whatever remains, 15 at start and re-armed to 15 when a script ends.
 */
public void goTeach(int whichTeach) {
	this.teachState = (byte) whichTeach;
	teachEventNow = 0;
	teachEventGoing = 0;
	
	switch (whichTeach){
		case 0:
		case 1:{
			// Scripts 0 and 1 open the atlas and script 2 opens the town before the scripted keys
			// arrive.
			petMenu.openAtlas();
		}break;
		case 2:{
			petMenu.openTown();
		}break;
	}
}
/**
 * Lines of the random loading tip, split by goLoading and drawn by drawTrip.
 */
public static StringBuffer[] dialogTip;

/**
 * Runs once per frame from run(). The script waits teach_delay frames (15) before its first event.
 * A 键 event injects the key through setKey, bypassing keyPressed, which drops real keys while a
 * script is active.
 */
void teachEvent() {
	// Nothing runs once a script has finished (-2) or before one starts (-1).
	if (teachState < 0)	return;

	if (teach_delay>0) {
		teach_delay--;
		return;
	}
	
	switch (teach[teachState][teachEventNow]){
	case	键:		//模拟输入按键
		// The parameter is a key code such as -6 for the left soft key; it goes to setKey and
		// bypasses keyPressed.
		setKey(teach[teachState][teachEventNow + 1]);
		nextTechEvent();
		break;
	case	说:		//显示对话框介绍
		// The first frame triples the display time (25 → 75 frames) and shows the text. Later
		// frames wait until say_c returns to 0, then restore 25.
		if (teachEventGoing == 0){	//第一次进入，初始化对话
					teachEventGoing = 1;
			say_show_time*=3;
			showMessage(teachString[teach[teachState][teachEventNow + 1]], 0);
		} else {
			if (say_c==0) {
				nextTechEvent();
						say_show_time=25;
					}
					}
		break;
	case		停:		//暂停N*10帧
		teachEventGoing++;
		// A pause parameter counts tens of frames. For example, 2 waits 20 frames, about 1.2 s at
		// 60 ms per frame.
		if (teachEventGoing >= teach[teachState][teachEventNow + 1] * 10) nextTechEvent();
		break;
	}
		
}

	/**
	 * Frames to wait before a script's first event.
	 */
	byte teach_delay = 15;
/**
 * Each event is a type byte followed by a parameter byte, so the cursor moves by 2. Because it is
 * a byte, scripts must stay under 128 entries. At the end, teachState becomes -2 and the 15-frame
 * delay is re-armed for the next script.
 */
void nextTechEvent() {
	teachEventNow=(byte) (teachEventNow+2);
		teachEventGoing = 0;
		if (teachEventNow >= teach[teachState].length) {
			teachState = -2;teach_delay = 15;}	
}


/**
 * s indexes the name table that data_init loads from resource block 5.
 */
public static String skillName(int s) {
	return GameData.skillName[s];
}
/**
 * 'a' is replaced by |damage[skill][level]| and 'b' by |damage[skill][level+3]|; only the first
 * occurrence of each is used. For example, "造成a点伤害" with damage[skill][0] = -30 gives "造成30点伤害".
 * 'b' is expected to appear after 'a'.
 */
public static String skillDescription(int skill,int level){
	String s="";
	int aPos=GameData.skillIntro[skill].indexOf('a');
	int bPos=GameData.skillIntro[skill].indexOf('b');
	StringBuffer temp=new StringBuffer();
	if (aPos!=-1) {
		temp.append(GameData.skillIntro[skill].substring(0, aPos));
		temp.append(Math.abs(GameData.damage[skill][level]));
		if (bPos!=-1) {
			temp.append(GameData.skillIntro[skill].substring(aPos+1, bPos));
			// The second value is taken three levels further on in the same damage row, so that
			// row needs at least level + 4 entries.
			temp.append(Math.abs(GameData.damage[skill][level+3]));
			temp.append(GameData.skillIntro[skill].substring(bPos+1, GameData.skillIntro[skill].length()));
		}else{
			temp.append(GameData.skillIntro[skill].substring(aPos+1, GameData.skillIntro[skill].length()));
		}
		s=temp.toString();
}
	else{
	// Text with no 'a' marker is returned unchanged.
	s=GameData.skillIntro[skill];
}
	return s;
}


//得到金钱
public byte addGold(int money) {
	// Gold changes by money either way; only the message differs. For example, -50 shows the loss
	// as 50, and the result is always 1.
	if (money>=0) {
		this.gold+=money;
		showMessage("得到金钱"+money, 0);
	
	}else{
		this.gold+=money;

		showMessage("失去金钱"+(-money), 0);
	
	}
	return 1;
}
public boolean hasGold(int rmoney) {
	// True when gold covers rmoney.
	return this.gold>=rmoney;
}
/**
 * Counts entries equal to 1 among the first 45 slots of petMenu.catchGrid.
 */
public boolean hasCaughtAtLeast(int num) {
	// A byte counter is enough, since at most 45 slots are counted.
	byte temp_num=0;
	for (int i = 0; i < 45; i++) {
		if (petMenu.catchGrid[i]==1) {
			temp_num++;
		}
		}
		return temp_num>=num;
}

/**
 * Replaces non-overlapping matches from left to right. For example, ("a-b-c", "-", "+") gives
 * "a+b+c".
 */
public String replace(String _text, String _searchStr, String _replacementStr) {   
    // String buffer to store str   
    StringBuffer sb = new StringBuffer();   
    // Search for search   
    int searchStringPos = _text.indexOf(_searchStr);   
    int startPos = 0;   
    int searchStringLength = _searchStr.length();   
    // Iterate to add string   
    while (searchStringPos != -1) {   
        // Appends the text before each match and then the replacement, and continues searching
        // after the match.
        sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);   
        startPos = searchStringPos + searchStringLength;   
        searchStringPos = _text.indexOf(_searchStr, startPos);   
    }   
    // Create string 
    sb.append(_text.substring(startPos, _text.length()));   
    return sb.toString();   
}
/**
 * Both name lists are loaded by data_init from the text resources.
 */
public String[] cityNames;
public static String[] monsterNames;

byte[][][] uiData;
public MIDlet midlet;

int Scrollbar_h = 0;

/**
 * Runs only once: it returns early when both PetMenu.classGrowth and GameData.skillTable are already loaded. Within each
 * resource block, the create calls must follow the block's field order exactly. The unassigned
 * readShortArrays call only advances past a field.
 */
public void data_init() {
	if (PetMenu.classGrowth!=null&&GameData.skillTable!=null) {
		return;
		}

	// ByteDataReader.offset is static and every read advances it, so it is set to 2 before each
	// block to skip the block's first two bytes.
	byte [] data=createData(4);
		ByteDataReader.offset=2;
	PetMenu.classGrowth=ByteDataReader.readBytes(data,0);
	PetMenu.heroBaseStats=ByteDataReader.readByteArrays(data,0);
	PetMenu.statGrowth=ByteDataReader.readByteArrays(data,0);
	PetMenu.heroGrowth=ByteDataReader.readBytes(data,0);
	PetMenu.statRanges=ByteDataReader.readNestedShorts(data);
	PetMenu.monsterDescs=ByteDataReader.readStrings(data);

	PetMenu.byteRowsAlt=ByteDataReader.readByteArrays(data,0);

	data=createData(5);
	ByteDataReader.offset=2;
	GameData.skillTable=ByteDataReader.readByteArrays(data,0);
	GameData.damage=ByteDataReader.readShortArrays(data,0);
	GameData.skillName=ByteDataReader.readStrings(data);
	GameData.skillPropro=ByteDataReader.readBytes(data,0);
	GameData.skillIntro=ByteDataReader.readStrings(data);
	GameData.skillManaCosts=ByteDataReader.readShortArrays(data,0);
	GameData.heroStudySkillList=ByteDataReader.readByteArrays(data,0);
	GameData.studySkillNeedLevel=ByteDataReader.readByteArrays(data,0);

	data=createData(6);
	ByteDataReader.offset=2;
	GameData.itemList=ByteDataReader.readBytes(data,0);
	GameData.itemTypes=ByteDataReader.readBytes(data,0);
	GameData.itemIcon=ByteDataReader.readBytes(data,0);
	GameData.prices=ByteDataReader.readShortArray(data,0);
	GameData.itemTemplates=ByteDataReader.readShortArrays(data,0);
	GameData.itemName=ByteDataReader.readStrings(data);
	GameData.itemDescriptions=ByteDataReader.readStrings(data);
	petMenu.helpLines=ByteDataReader.readStrings(data);
	petMenu.tipLines=ByteDataReader.readStrings(data);

	data=createData(7);
	ByteDataReader.offset=2;
	GameData.monItem=ByteDataReader.readByteArrays(data,0);
	GameData.lvExp=ByteDataReader.readShortArray(data,0);
	GameData.levelBandLimits=ByteDataReader.readBytes(data,0);
	GameData.classIndexes=ByteDataReader.readByteArrays(data,0);

	data=createData(8);
	ByteDataReader.offset=2;
	GameData.menuTabs=ByteDataReader.readStrings(data);		//菜单名称说明
	GameData.menuItems=ByteDataReader.readStringArrays(data);		//菜单选项名称说明	
	GameData.shopCategories=ByteDataReader.readStrings(data);
	GameData.taskTabs=ByteDataReader.readStrings(data);//任务名称

	data=createData(9);
	ByteDataReader.offset=2;
	GameData.areaName=ByteDataReader.readStrings(data);
	GameData.heroNames=ByteDataReader.readStrings(data);		//角色名称

	GameData.monhead=ByteDataReader.readByteArrays(data, 0);

	data=createData(10);
	ByteDataReader.offset=2;
	GameData.mainTasks=ByteDataReader.readStringArrays(data);
	GameData.sideTaskTexts=ByteDataReader.readStringArrays(data);
	System.out.println("nimiemiemeiemeiemeiem");
	System.out.println(GameData.mainTasks.length);

	data=createData(11);
	ByteDataReader.offset=2;
	panel.monPos=ByteDataReader.readNestedShorts(data);
	// The value is dropped; the read only moves the offset to the field that follows.
	ByteDataReader.readShortArrays(data,0);
	panel.elementBonus=ByteDataReader.readByteArrays(data,0);
	
	petMenu.shopLists=ByteDataReader.readByteArrays(data,0);
	petMenu.shopNames=ByteDataReader.readStrings(data);
	petMenu.shopStock=ByteDataReader.readByteArrays(data,0);

	data=createData(13);
	ByteDataReader.offset=2;
	GameData.talentNames=ByteDataReader.readStrings(data);
 	GameData.talentDescs=ByteDataReader.readStrings(data);
 	GameData.beMagicIcon=ByteDataReader.readBytes(data,0);
 	GameData.attackRate=ByteDataReader.readBytes(data,0);
 	GameData.skillAIList=ByteDataReader.readByteArrays(data, 0);

 	this.initRmsData();

 	// Loaded after the binary blocks; these are line-based text resources rather than resource
 	// blocks.
 	cityNames=UiDraw.loadTextLines("cityname");

	monsterNames=UiDraw.loadTextLines("monname");


}


/**
 * Every binary table comes from the resource "/2", selected by block number i.
 */
public static byte[] createData(int i)
{
	return ByteDataReader.loadResource("/2", i);
}


/**
 * Time of the last pause or resume in milliseconds, or -1 when no music resume is pending.
 */
private long hideTimes=-1;
void initRmsData() {
	createData(14);
	ByteDataReader.offset=2;
}



/**
 * All four caches for slot i are cleared together, and only when the sprite image is present.
 */
public static void unloadAnimation(int i) {
	if (GameData.spriteCache[i]!=null) {
			GameData.spriteCache[i]=null;
			GameData.trackCache[i]=null;
			GameData.animCache[i]=null;
			GameData.animData[i]=null;
	}
}
/**
 * The NPC animation tables for slot i are cleared only when its image is loaded.
 */
private static void setNpcDataNull(int i) {
	if (GameData.imageCache[i]!=null) {
		GameData.trackTable[i]=null;
		GameData.animTable[i]=null;
		GameData.sequences[i]=null;
		GameData.imageCache[i]=null;
}
}
/**
 * Slots 10–14 and 75 are kept; every other NPC slot from 0 to 126 is released.
 */
public static void clearCache() {
	for (byte i = 0; i < 10; i++) {
		setNpcDataNull(i);
		}
	for (byte i = 15; i < 75; i++) {
		setNpcDataNull(i);
		}
	for (byte i = 76; i < 127; i++) {
		setNpcDataNull(i);
		}
}

public void setNull() {

}
public void drawRectBG(){
	// Draws a full-screen frame, then the panel at 353.
	UiDraw.drawFrame(0, 0, 640, 360);
	UiDraw.drawPanel(false, 353);
}
public void drawTrip() {
	if (dialogTip!=null) {
		for (int i = 0; i < dialogTip.length; i++) {
			// 640-HELP_TIP_WIDTH>>1 is (640-600)>>1 = 20, so the lines start at x 20, from y 54
			// and 18 px apart.
			UiDraw.drawStyledString(3, dialogTip[i].toString(), 640-HELP_TIP_WIDTH>>1, i*18+54+0, 20);
			}
		}
	}

public MatrixOrientation matrixOrientation = new MatrixOrientation();


/**
 * The marker sits at x + 620 × HP / MAX_HP. For example, 50/100 gives 320. MAX_HP must be
 * non-zero. The sprite frame alternates between 2 and 3 every 3 ticks, since UiDraw.tick % 6 / 3 is 0 or 1.
 */
public void drawLoad(Graphics g,int HP,int MAX_HP,int x1,int y1) { 
	int x=10;
	int y=375;
	int len=640-(x<<1);

	g.setColor(0xff00ff);
	// Resets the clip to the whole screen, since earlier drawing may have narrowed it.
	g.setClip(0, 0, 640, 360);
	g.drawString(" ",10 ,10 ,20);
	panel.drawBar(x,y-48, len, MAX_HP	,HP,3);
	int image=14;
	if (GameData.imageCache[image]!=null) {
		int frame=2+UiDraw.tick%6/3;
		UiDraw.drawSpanSet(g, GameData.imageCache[image], 
		GameData.trackTable[image], GameData.animTable[image], frame,x+620*HP/MAX_HP,y, 0);
		}

	UiDraw.tick++;
	}

private Image[] yesNo; 

	/**
	 * Loaded once; drawCommandBar and drawPopup use both images.
	 */
	public void loadYesNo(){
		if (yesNo==null) {
			yesNo=new Image[2];
			yesNo[0]=UiDraw.loadImage("/data/ui/yes.png");
		yesNo[1]=UiDraw.loadImage("/data/ui/no.png");
	}
	}
public int gold;
/**
 * Starts at 10000; nothing else in this class changes it.
 */
public int spirit=10000;

/**
 * loadType 1 also runs the store options before the map is rebuilt. loadProgress is reset to 0 so the
 * progress bar restarts, and createOver = 2 is set before switching to the map.
 */
public void goLoading(int loadType) {
	if (loadType==1) {
		UiDraw.record(0, null, 3);
				UiDraw.accessSmsStore(null,0);
				UiDraw.accessSmsStore(null,4);
	}
	// The old map is dropped and a fresh one is built for the new load.
	scene=null;
			scene=new MapScreen(this);
			soundStop();
		firstPlay=false;
		String[] tips = UiDraw.loadTextLines("tips");
        // The tip is chosen at random from the loaded tips, in the range 0 to tips.length - 1.
        byte helpid = (byte) UiDraw.randomBelow(tips.length);
		dialogTip = UiDraw.splitText(tips[helpid], HELP_TIP_WIDTH);
		menuIndex=-1;
		UiDraw.loadAnimation(0);
		// Blocks map input until the map finishes loading.
		scene.lockInput=true;
		this.loadProgress=0;
		// Draws the empty progress bar once before the map switch.
		this.paint();
		createOver=2;
		returnState=0;
		// Releases the current screen and starts the map with both flags set.
		this.switchScreen(M_MAP, true, true);
	
}
public void popState(){
	// Moves the selection once and then clears the key, so a held key steps only one entry.
	handlePromptKey();
	cancelAction();
}



public boolean firstPlay;
public void drawCommandBar(Graphics g) {
	// Anchor 36 is BOTTOM|LEFT, so the image sits in the bottom-left corner at (0,360).
	g.drawImage(yesNo[0], 0, 360, 36);
}

public void drawPopup(Graphics g) {
	// Anchor 40 is BOTTOM|RIGHT, so the image sits in the bottom-right corner at (640,360).
	g.drawImage(yesNo[1], 640, 360, 40);
}
/**
 * Draws frame keyFrameNo of model modelNo from the sprite caches; the other overload does the same
 * with its arguments in another order.
 */
public static void drawSprite(Graphics canvas, int modelNo, int trans,
		int x, int y, int keyFrameNo) {
		UiDraw.drawSpanSet(canvas, GameData.spriteCache[modelNo], GameData.trackCache[modelNo],
		GameData.animCache[modelNo], keyFrameNo, x, y,trans );
}		 

public static void drawSprite(int modelNo, int trans,
		int x, int y, int keyFrameNo,Graphics canvas) {
		UiDraw.drawSpanSet(canvas, GameData.spriteCache[modelNo], GameData.trackCache[modelNo],
		GameData.animCache[modelNo], keyFrameNo, x, y,trans );
}	

public static void clearScreen(Graphics g,int c) {
	g.setColor(c);
	g.fillRect(0, 0, 640, 360);
}
public void dimScreen(){
	// Uses the Graphics kept by setG, so it works only after the first paint.
	cutscene.advance(g, (byte) 0);
}
public void drawSelectRect(Graphics g,int drawStyle, int x ,int y) {
		// drawStyle is not used; every style draws the same moving cursor.
		drawCursor(g,x ,y);
	}	
void drawStringBottom ( String string ) {
	int _y=336;
	UiDraw.drawFrameBox(false, 0, _y, 640, 24);
	g.setColor(0xffffc5);
	// An empty string draws just the box; anchor 65 is BASELINE|HCENTER, centring the text on x
	// 320.
	if ( !string.equals ( "" ) ) {
		UiDraw.drawString ( g, string, 320, _y + 5 + 12, 65 );
	}
}
public void drawItemGrid( int id, int page, int pageCounts, boolean isDrawArrow ){

	g.setColor(0xffffff);
	{
		byte itemNo = 0;

		for ( byte i = 0; i < pageCounts; i ++ ) {

			// Items are numbered across pages; for example, page 1 with 10 per page starts at item
			// 10.
			itemNo = ( byte )(page * pageCounts + i);

			// Column is i modulo gridColumns and row is i divided by it; with 5 columns, i = 7
			// lands in column 2, row 1.
			int tx = i % UiDraw.gridColumns * gridCellWidth + gridLeft;

			int ty = gridTop +  i / UiDraw.gridColumns * gridCellHeight;

			// State 22 shows the shop stock of tab cursorX; every other state shows the player's
			// items for that tab.
			if ( state ==22 ) {
			//商店
				if ( itemNo < petMenu.shopStock[UiDraw.cursorX].length )	{
					panel.drawItemIcon (  petMenu.shopStock[UiDraw.cursorX][itemNo], tx, ty );
				}
			} else {

				//玩家物品
				if ( petMenu.inventory[UiDraw.cursorX][itemNo][1] > 0 )	{

					panel.drawItemIcon (  petMenu.inventory[UiDraw.cursorX][itemNo][0], tx +3, ty + 3 );
				
					UiDraw.drawNumber(  petMenu.inventory[UiDraw.cursorX][itemNo][1], tx +26, ty +15, 1, 2 );

						if ( UiDraw.cursorX != 0 )	{

						// On tabs other than 0, an entry whose [2] is not -1 gets map icon 2 in
						// its corner.
						if (petMenu.inventory[UiDraw.cursorX][itemNo][2]!=-1) {
							
						drawMapIcon(2, tx, ty + 13 );
						}
					}
 
				}
			}
		}

		if ( petMenu.confirmed && isDrawArrow )	{

			// The arrow goes to the bottom-right corner of the selected item's slot on the current
			// page.
			int slot = id % pageCounts;

			drawCursor(g,slot % UiDraw.gridColumns * gridCellWidth + gridLeft+gridCellWidth,
					slot / UiDraw.gridColumns * gridCellHeight + gridTop+gridCellHeight);

		}
	}
}
public void starExecute(){
	// Bursts particles at the cursor target that drawCursor recorded.
	parStar.emit(arrow_x1, arrow_y1);
}
/**
 * arrow_x1/arrow_y1 hold the cursor's target; arrow_x2/arrow_y2 hold its drawn position, with -1
 * meaning not yet placed.
 */
int arrow_x1=0;
int arrow_y1=0;
int arrow_x2=-1;
int arrow_y2=-1;
/**
 * A particle burst fires only when the target moves. The drawn arrow then eases halfway toward the
 * target each frame; for example, 100 → 140 goes 120, 130, 135.
 */
public void drawCursor(Graphics g, int x,int y){
	
	if (arrow_x1!=x||arrow_y1!=y) {
			arrow_x1=x;
			arrow_y1=y;
			this.starExecute();
		}
	arrow_x1=x;
	arrow_y1=y;
		// On the first call the drawn position jumps straight to the target instead of easing in.
		if (arrow_x2==-1||arrow_y2==-1) {
		arrow_x2=x;
		arrow_y2=y;
			}
	if (arrow_x2!=x||arrow_y2!=y) {
		arrow_x2=arrow_x2+(x-arrow_x2)/2;
		arrow_y2=arrow_y2+(y-arrow_y2)/2; 
		}
	drawSprite(g,97, 0, arrow_x2, arrow_y2, 49);
}
byte str_alert;

public boolean isFirePressed(){
	// Soft key 1, the '5' character code (53) and the centre key all count as confirm.
	return key==KEY_SOFT1||key==53||key==KEY_SOFT3;
	}
	/**
	 * The icons are a horizontal strip of 13 px cells. Item n is drawn shifted left by 13n (item 2
	 * at drawX - 26) and clipped to one cell. The caller's clip is restored afterwards.
	 */
	public void drawMapIcon ( int item_id, int drawX, int drawY )	{

		// The icon strip is created on first use.
		if (panel.mapIcon==null) {
			panel.createMapIcon();
	}
		UiDraw.savedClip[0] = g.getClipX();
		UiDraw.savedClip[1] = g.getClipY();
		UiDraw.savedClip[2] = g.getClipWidth();
		UiDraw.savedClip[3] = g.getClipHeight();
		g.clipRect( drawX, drawY, 13,13 );
		g.drawImage( panel.mapIcon, drawX - item_id * 13, drawY, 20 );
		g.setClip(  UiDraw.savedClip[0],  UiDraw.savedClip[1],  UiDraw.savedClip[2],  UiDraw.savedClip[3] );
	}
/**
 * The row count is the ceiling of len / UiDraw.charsPerLine, and the box is at least 2 rows high. For
 * example, UiDraw.charsPerLine 20 and 45 characters give 3 rows and h = 58. A single line is centred and
 * moved 6 px lower.
 */
public void showStrings(String string,int x,int offset) {
	int y=315+offset;
	
	int len=string.length();
	int row = 0;
	if (len%UiDraw.charsPerLine==0) {
		row=len/UiDraw.charsPerLine;
	}else{
		row=len/UiDraw.charsPerLine+1;
	}
	int h=Math.max(2, row)*16+10;
	UiDraw.drawFrameBox(false, 0, y, 640, h);
		drawPanel(0, y, 640, h);
		g.setColor(0xffffc5);
	y=y+4;
	if (row==1) {
		y=y+6;
	}
	if (row==1) {
		UiDraw.drawString(g, string, 320, y, 17);
	}else{
			for (int i = 0; i < row; i++) {
				// Each row takes charsPerLine characters, and the last row takes what remains.
				UiDraw.drawString(g,string.substring(UiDraw.charsPerLine*i,Math.min(len, UiDraw.charsPerLine*(i+1))), x, y+i*16, 20);
			}
			
	}
}

public static void drawTitle(String s){
	
	// Anchor 17 is TOP|HCENTER, so the title is centred at x 320 with its top at y 25.
	UiDraw.drawStyledString(3, s, 320, 30-5, 17);	
}
public int gogoWordx;
public short gogoWordLen=-1;
/**
 * The text width is measured once per key press, because setKey resets gogoWordLen. Text that fits
 * is centred. Otherwise it scrolls 3 px per frame and restarts at 340 once its right end passes
 * the left edge + 20.
 */
public void gogoWord(String s,int y,int w){
	if (gogoWordLen==-1) {
		gogoWordLen=(short) UiDraw.textWidth(s);
	}
	g.setColor(0xffffc5);
	if (gogoWordLen<=w) {
		UiDraw.drawShadowString(g, s, 320, y, 17,0xd21349);
	}else{
		// With the default width 740 this is -50, so the text restarts once its right end is left
		// of -30.
		byte clipLeft=(byte)(640-w>>1);
		gogoWordx=gogoWordx-3;
		if ((gogoWordx+gogoWordLen)<clipLeft+20) {
			gogoWordx=340;
	}
		g.setClip(clipLeft, y, w, 16);
		UiDraw.drawShadowString(g, s, gogoWordx, y, 20,0xd21349);
		UiDraw.resetClip();
	} 
}
public void gogoWord(String s){
	// The default draws at y 314 and scrolls only text wider than 740 px.
	gogoWord(s, 314,740);
}


//音乐
public final void sound_init() {
	cwaSound = new BackgroundMusic();
}

public void playMusic(int flag){
	// A flag of -1 is ignored, and no track is selected while sound is off.
	if (sound_on&&cwaSound != null&&flag!=-1) {
		sound_play = cwaSound.selectTrack(flag);
	}
}
public void soundStop(){
	if (cwaSound != null) {
		// Pauses regardless of sound_on and stores what pause returns.
		sound_play = cwaSound.pause();
	}
}
public void goMain_menuGetRes() {
	// Needs text to be loaded with at least six entries.
	popupOptions=new String[]{text[0],text[1],
			text[2],text[3],text[4],text[5]
			};
	setNull();
	UiDraw.cursorY=firstPlay?(byte)0:0;
	// cursorY is always 0; cursorX starts at 1 on a first play and at 0 otherwise.
	UiDraw.cursorX=firstPlay?(byte)1:0;
		playMusic(3);
		mainMenu.goMain_menu();
}
/**
 * Progress steps from 0 to 19 around the heavy calls, with garbage collection between stages.
 */
private void gameToMenu() {
	loadProgress=0;
	byte c;
	for (c = 0; c <= 4; c++) {
		doPaint(c);
	}
	System.gc();
	doPaint(5);
	// mainMenu must already exist here, since it is not created in this method.
	mainMenu.createFengmianData();
	for (c = 6; c <= 9; c++) {
		doPaint(c);
	}
	System.gc();
	for (c = 10; c <= 13; c++) {
		doPaint(c);
	}
	goMain_menuGetRes();
	for (c = 14; c < 20; c++) {
		doPaint(c);
	}
}
/**
 * Entering 108 goes on to 110 when aMon.state is 7. Every switch resets the shared counter UiDraw.tick, so
 * animations in the new state start from frame 0.
 */
public void run_stateTo(int state) {
	switch (state) {
	// Leaving battle: it resets mini_state and the cursor, clears auto-battle and the battle data,
	// and rebuilds both party members' slots.
	case -15:
		mini_state=0;
		UiDraw.cursorX=0;
		panel.battle_auto=0;
		panel.setBattleNull();
		scene.partyMembers[0].rebuildSlots(false);
		scene.partyMembers[1].rebuildSlots(false);
		break;
	case 108:
		if (panel.aMon.state==7) {
			run_stateTo(110);
			return;
		}
		break;
	case 110:
		panel.getMoney();
		break;
	case 111:
		// Marks every effect that has not started as started; ones already past 0 keep their
		// value.
		for (int i = 0; i < panel.magic.length; i++) {
			if (panel.magic[i].started==0) {
				panel.magic[i].started=1;
			}
		}
		break;
	}
	this.state=(byte) state;
	UiDraw.tick=0;
}
/**
 * The corner image is loaded on the first drawPanel call.
 */
Image bianjiao=null;
/**
 * Border colours from the outermost line inwards; the frame's top and bottom edges use tc and its
 * sides use tc2.
 */
static final int[] tc={0x9f6445,0xffea64,0xa05409};
static final int[] tc2={0x9f6445,0xffea64,0xa05409};
/**
 * Two clipped passes draw the frame lines short of the 8 px corners. The corner image fills those
 * with transforms 0, 2, 1 and 3 (none, mirror, mirror+rotate 180, rotate 180), so one bitmap
 * serves all four corners.
 */
public void drawPanel(int x,int y,int w,int h){
		int inset=0;
		// This pass leaves out 8 px at the left and right, so only the top and bottom edges of the
		// rectangles show.
		g.setClip(x+8, y, w-16, h);
		for ( int i = 0; i < 3; i++ ) 
			{ 
				g.setColor( tc[i] );//渐变色
				// Rectangle i is inset by i px on every side, giving three nested lines.
				g.drawRect( x+inset+i, y+inset+i, w - inset * 2 - i * 2 - 1, h - inset * 2 - i * 2 - 1 );
			}
		g.setClip(x, y+8, w, h-16);
		for ( int i = 0; i < 3; i++ ) 
		{ 
			g.setColor( tc2[i] );//渐变色
			g.drawRect( x+inset+i, y+inset+i, w - inset * 2 - i * 2 - 1, h - inset * 2 - i * 2 - 1 );
		}
		UiDraw.resetClip();
		// Fills inside the 3 px border with a colour whose alpha byte is 0xc5, so what lies below
		// shows through.
		drawArgbRect(x+inset+3,y+inset+3,w-inset*2-6,h-inset*2-6,0xc5ffdd87);
		if (bianjiao==null) {
			bianjiao=UiDraw.loadImage("/data/ui/bianjiao.png");
		}
		//四个角各画一块8*8的边角图
		g.drawRegion(bianjiao, 0, 0, 8, 8, 0, x, y,0);
		g.drawRegion(bianjiao, 0, 0, 8, 8, 2, x+w-8, y,0);
		
		g.drawRegion(bianjiao, 0, 0, 8, 8, 1, x, y+h-8,0);
		g.drawRegion(bianjiao, 0, 0, 8, 8, 3, x+w-8, y+h-8,0);
}
/**
 * A zero or negative area draws nothing. The colour carries alpha, so drawRGB blends it over what
 * is below.
 */
public void drawArgbRect(int x,int y,int w,int h,int color){
	int area=w*h;
	if(area>0){
		 // A new array the size of the area is filled on each call and stored in the shared static
		 // field.
		 imgData=new int[area];
		for (int i = 0; i < area; i++) {
			imgData[i]=color;
	}
	g.drawRGB(imgData, w, x, y, w, h);
	}
}
static int[] imgData;
/**
 * Set to each press point and reset to -1 once a button claims the press.
 */
int unclaimedPressX = -1, unclaimedPressY = -1;
/**
 * The key code of the last button hit; pointerReleased passes it on, though keyReleased ignores
 * which key it gets.
 */
int key_rele=0;
int temp_i0=0;
int temp_i1=0;
public void cancelAction(){
	// Clears the held key through keyReleased, which sets the no-key value.
	keyReleased(0);
}

/**
 * Touch dispatch runs in priority order. Outside the top-level main menu, button set 0 is tried
 * first; on that menu only set 3 is tried. Only when nothing was hit does the per-state set or
 * grid get a turn. A hit is turned into a key code through keyPressed, so touch and keys share one
 * path.
 */
protected void pointerPressed(int px, int py) {
	unclaimedPressX=px;
	unclaimedPressY=py;
	pressX=px;
	pressY=py;
	temp_i0=unclaimedPressX;
	temp_i1=unclaimedPressY;
	if (hide) {
		// While paused, set 4 covers the whole screen, so any tap goes to keyPressed and resumes
		// the game.
		checkButton(4, px, py);
		if (sound_on) {
		}
	}else{
		int pressed=1;
		if (game_state!=M_MAIN_MENU||mainMenu.menu_state!=0) {
			pressed=checkButton(0, px, py);
		}
		if (game_state==M_MAIN_MENU&&mainMenu.menu_state==0) {
			pressed=checkButton(3, px, py);
		}
		if (pressed==-1) {
			if (game_state==GAME_RUN) {
				// On the map, state3 1 uses the full-screen set 5, state3 19 the full-screen set
				// 4, and any other value the main set plus a tap-to-move.
				if (scene.state3==1) {
					checkButton(5, px, py);
				}else if (scene.state3==19) {
					checkButton(4, px, py);
				}else{
					checkButton(0, px, py);
					scene.tapMove(px, py);
				}
			}else if (game_state==M_BATTLE) {
				// In battle, both the battle buttons and the eight-way set 6 are tested.
				checkButton(2, px, py);
				checkButton(6, px, py);
			}else if (game_state==M_SMS_MENU) {
				checkButton(1, px, py);
			}else if (game_state!=M_SUB_MENU&&game_state!=M_GMAP) {
				checkButton(4, px, py);
			}else{
				checkButton(1, px, py);
				// State 40 picks one of five zones in group 1 and stores it in selectedZone.
				if (state==40) {
					if (checkTouch(1, 0, pressX, pressY)) {
						petMenu.selectedZone=0;
					}else if (checkTouch(1, 1, pressX, pressY)) {
						petMenu.selectedZone=1;
					}else if (checkTouch(1, 2, pressX, pressY)) {
						petMenu.selectedZone=2;
					}else if (checkTouch(1, 3, pressX, pressY)) {
						petMenu.selectedZone=3;
					}else if (checkTouch(1, 4, pressX, pressY)) {
						petMenu.selectedZone=4;
					}
				}else if (state==41) {
					if (checkTouch(2, 0, pressX, pressY)) {
						UiDraw.cursorX=0;
					}else if (checkTouch(2, 1, pressX, pressY)) {
						UiDraw.cursorX=1;
					}else if (checkTouch(2, 2, pressX, pressY)) {
						UiDraw.cursorX=2;
					}else if (checkTouch(2, 3, pressX, pressY)) {
						UiDraw.cursorX=3;
					}else if (checkTouch(2, 4, pressX, pressY)) {
						UiDraw.cursorX=4;
					}
				}else if (state!=36&&state!=19&&state!=22) {
					if (state!=18&&state!=46) {
						if (state==101) {
							checkTouch(6, 0, pressX, pressY);
						}else{
							// Zone 0 is a 5-column grid giving column and row; zone 1 is a 4-row
							// list that sets the row and then presses soft key 1.
							if (checkTouch(0, 0, pressX, pressY)) {
								UiDraw.cursorX=getIndex_X(0, 0);
								UiDraw.cursorY=getIndex_Y(0, 0);
							}
							if (checkTouch(0, 1, pressX, pressY)) {
								UiDraw.cursorY=getIndex_Y(0, 1);
								keyPressed(KEY_SOFT1);
							}
						}
					}else if (checkTouch(3, 0, pressX, pressY)) {
						UiDraw.cursorX=getIndex_X(3, 0);
						UiDraw.cursorY=getIndex_Y(3, 0);
					}
				}else if (checkTouch(3, 0, pressX, pressY)) {
					//按所在页和行换算出格子序号
					if (UiDraw.page==0) {
						if (getIndex_Y(3, 0)==0) {
							UiDraw.cursorY=getIndex_X(3, 0);
						}else if (getIndex_Y(3, 0)==1) {
							UiDraw.cursorY=(byte) (getIndex_X(3, 0)+5);
						}else if (getIndex_Y(3, 0)==2) {
							UiDraw.cursorY=(byte) (getIndex_X(3, 0)+10);
						}
					}else if (UiDraw.page==1) {
						if (getIndex_Y(3, 0)==0) {
							UiDraw.cursorY=(byte) (getIndex_X(3, 0)+15);
						}else if (getIndex_Y(3, 0)==1) {
							UiDraw.cursorY=(byte) (getIndex_X(3, 0)+20);
						}else if (getIndex_Y(3, 0)==2) {
							UiDraw.cursorY=(byte) (getIndex_X(3, 0)+25);
						}
					}
				}
			}
		}
	}
}

public void pointerReleased(int px, int py) {
	// Every pointer release clears the held key, whichever button was pressed.
	keyReleased(key_rele);
}

/**
 * Geometry of the on-screen direction pad used by pointerDragged; Diameter is its zone size.
 */
int Dot_x=58;
int Dot_y=255;
int Dot_x1=80;
int Dot_y1=277;
int final_dotX=58;
int final_dotY=255;
int Diameter=44;

/**
 * On the map in free-move state, dragging outside the pad zone for the current direction tests
 * button set 7 again, so the direction changes without a new press.
 */
public void pointerDragged(int px, int py) {
	if (game_state==GAME_RUN&&scene.state3==0) {
		if (scene.facing==1) {
			// For facing 1, the pad is left when px ≥ 80 + 44/2 = 102, px ≤ 58 or py ≥ 277.
			if (px>=Dot_x1+Diameter/2||px<=Dot_x||py>=Dot_y1) {
				checkButton(7, px, py);
			}
		}else if (scene.facing==2) {
			if (px>=Dot_x1+Diameter/2||px<=Dot_x||py<=Dot_y1) {
				checkButton(7, px, py);
			}
		}else if (scene.facing==3) {
			if (px>=Dot_x1||py>=Dot_y1+Diameter/2||py<=Dot_y) {
				checkButton(7, px, py);
			}
		}else if (scene.facing==4&&(px<=Dot_x1||py>=Dot_y1+Diameter/2||py<=Dot_y)) {
			checkButton(7, px, py);
		}
	}
}

/** 返回命中的按钮序号+1，没有命中返回-1 */
public int checkButton(int check_no, int x, int y) {
	for (int i = 0; i < button_pos[check_no].length; i++) {
		// Left and top edges are inclusive, right and bottom exclusive; for example,
		// {159,-5,205,53,48} accepts x 159 to 204 and y -5 to 52.
		if (x>=button_pos[check_no][i][0]&&x<button_pos[check_no][i][2]
				&&y>=button_pos[check_no][i][1]&&y<button_pos[check_no][i][3]) {
			key_rele=button_pos[check_no][i][4];
			// The hit is sent through keyPressed, so mapping, pause and tutorial rules apply to
			// touch as well.
			keyPressed(button_pos[check_no][i][4]);
			unclaimedPressY=-1;
			unclaimedPressX=-1;
			// The first hit wins, so earlier entries take priority; in set 1 the soft keys come
			// before the full-screen entry.
			return i+1;
		}
	}
	return -1;
}

/**
 * Edges are exclusive. The grid spans cell width × columns by cell height × rows. For example,
 * {255,85,26,5,26,3} accepts x in (255,385) and y in (85,163).
 */
public boolean checkTouch(int group, int zone, int x, int y) {
	short[] grid=Touch_pos[group][zone];
	// Each zone is {x, y, cell width, columns, cell height, rows}.
	return x>grid[0]&&x<grid[0]+grid[2]*grid[3]&&y>grid[1]&&y<grid[1]+grid[4]*grid[5];
}

/**
 * This reads the last press position pressX, not a passed coordinate. For example, with the grid
 * above, pressX = 300 gives (300-255)/26 = column 1.
 */
byte getIndex_X(int group, int zone) {
	return (byte) ((pressX-Touch_pos[group][zone][0])/Touch_pos[group][zone][2]);
}

byte getIndex_Y(int group, int zone) {
	// Row from the last press; with the grid {255,85,26,5,26,3}, pressY 140 gives (140-85)/26 =
	// row 2.
	return (byte) ((pressY-Touch_pos[group][zone][1])/Touch_pos[group][zone][4]);
}

// 每项: x1, y1, x2, y2, 键值
public short[][][] button_pos={
			{
			{159,-5,205,53,48},
			{246,0,287,53,49},
			{328,0,369,53,51},
			{410,0,451,53,57},
			{532,200,609,351,53},
			{0,300,61,360,KEY_SOFT1},
			{576,287,637,357,KEY_SOFT2},

			{42,144,138,220,KEY_UP},
			{41,259,138,340,KEY_DOWN},
			{0,191,71,288,KEY_LEFT},
			{108,191,189,289,KEY_RIGHT},
			{71,221,108,259,-128},//中间
			{620,0,640,20,88},//声音
			},
			{
			{227,282,268,304,KEY_SOFT1},
			{371,282,412,304,KEY_SOFT2},
			{207,312,248,332,KEY_SOFT1},
			{389,312,430,332,KEY_SOFT2},

			{0,0,640,360,48},
			},
			{
			{240,261,280,282,KEY_SOFT1},
			{360,261,400,282,KEY_SOFT2},
			{0,0,640,360,48},
			},
			{
			{388,289,462,372,KEY_LEFT},
			{518,289,573,372,KEY_RIGHT},
			{443,289,518,352,KEY_SOFT3},
			},
			{
			{0,0,640,360,48},
			},
			
			{ {0,0,640,360,53},
			},
			{
			{224,139,264,179,-100},{224,219,264,259,-101},{300,106,340,146,-102},
			{376,139,416,179,-103},{376,219,416,259,-104},{300,252,340,292,-105},

			{300,27,340,67,-106},{300,179,340,219,-107},

			},
			{
			{43,180,113,240,50},{4,222,44,312,52},{109,220,149,310,54},{43,286,113,346,56},
			{67,230,95,260,50},{54,243,67,289,52},{93,243,104,289,54},{66,271,92,302,56},
			{548,239,619,328,53},{535,176,582,243,55},
		},
	};	
// 每项: x, y, 单元宽, 列数, 单元高, 行数
public short[][][] Touch_pos={
			{
			{250,70,30,5,20,1},
			{290,125,70,1,25,4},
		},
		{
			   {285, 35,60,  1,60,  1},
			   {210, 85,60,  1,60,  1},
			   {365, 85,60,  1,60,  1},
			   {225,175,60,  1,60,  1},
			   {355,175,60,  1,60,  1},
		},
		{
			   {280,100,20,  1,60,  1},
			   {365,100,20,  1,60,  1},
			   {420,135,20,  1,60,  1},
			   {200,170,20,  1,60,  1},
			   {295,170,20,  1,60,  1},
		},
		{
					{255,85,26,5,26,3},
		},
		{
					{265,115,28,4,25,2},
		},

		{
				{225,140,60,1,20,3},{225,140,60,1,20,5},
		},
		{
				{235, 120,100,  1,20,3},

		},
		{
			   {208,50,223,  1,234,  1},
		},
		{
			{5,197,150,  1,150,  1},{57,255,45,  1,45,  1},
		},
		{
			{237, 24,160,  1,25,  4}, 
		},
		{
	    {208,134,64,1,26,4},
	},
			};			
int key_c=4;
/**
 * The order matters here. A confirm key first dismisses a pending showMessage message. Next it pages an
 * open popTrip. During the battle tutorial steps it is dropped. Only otherwise is it copied to
 * every screen. Clearing gogoWordLen makes the marquee re-measure its text after any key.
 */
public void setKey(int key_code) {
	gogoWordLen=-1;
	// The options page takes every key while it shows; the screens under it see none.
	if (options.visible) {
		// The options page gets the real key code before it is replaced with the no-key value.
		key = key_code;
		options.keyPressed(key_code);
		key_code = -128;
	}

		key=key_code;
		// Confirming a message also moves the map state on: 11 returns to 0 and 17 to 16.
		if (this.say_c>0&&this.isFirePressed()) {
			this.first_paint=0;
			this.say_c=0;
			this.str_alert=0;
			key=-128;
			if (scene!=null) {
				if (scene.state3==11) {
					scene.state3=0;
				}else if (scene.state3==17) {
					scene.state3=16;
				}
			}
		}else
			
			if (this.popTrip>0) {
				if (this.isFirePressed()) {
			// The popup shows two lines per page. For example, with 5 lines, pages start at 0, 2
			// and 4; at 4, 4 + 2 >= 5, so the popup closes instead of advancing.
			if (UiDraw.textPage+2>=UiDraw.blockSpans.length) {
				// Closing clears the text blocks and asks for the text to be redrawn.
				this.popTrip=0;
				UiDraw.clearBlocks();
				UiDraw.refreshText=1;
			}else{
				UiDraw.textPage=(short)(UiDraw.textPage+2);
		}
		
			}
				// A key that hits the popup, confirm or not, never reaches the screens below.
				key=-128;
			} else if (game_state == M_BATTLE && panel.studyIndex < panel.studyMaxIndex
					|| (game_state == M_BATTLE && GameData.sideTaskStates[0] == 1 && panel.catchStudyIndex < panel.catchStudyMaxIndex)) {
			
			}else{
				key=key_code;
							// The same key is copied to UiDraw and to each screen that exists, so
							// whichever is current sees it.
							UiDraw.keyState = key;
							if (currentShow!=null) {
									currentShow.keyCode = key;
								}
							if (cheatPanel!=null) {
									cheatPanel.keyCode = key;
				}
							if (payment!=null) {
								payment.keyCode=key;
							}
				if (petMenu!=null)
					petMenu.keyCode = key;
				if (panel!=null) {
					panel.keyCode = key;
		}				
							}
			}

/**
 * say_c starts at 3 and counts up each frame. Flag 0 shows a mid message and flag 1 a bottom one,
 * which closes at 19. Flag 2 shows a get-item box, and flag 3 a mid alert. An alert holds say_c at
 * 3 until a confirm key clears str_alert.
 */
public void showMessage(String string, int flag) {
	// Each call replaces any message still showing, as all three texts are cleared first.
	say_c=3;
	str_mid=null;
	str_bottom=null;
	str_getItem=null;
	if (flag==0) {
		str_mid=string;
	}else if (flag==1) {
		string="#中"+string+"#回";
		str_bottom=string;
	}else if (flag==2) {
		string="#中"+string+"#回";
		str_getItem=string;
	}else if (flag==3) {
		say_c=3;
		str_alert=1;
		str_mid=string;
	}
	// Every flag lays out the text and restarts the grow animation through initDrawDialog2.
	initDrawDialog2(string);
}

void flashString() {
	if (say_c!=0) {
		// Only one message shows at a time: bottom first, then mid, then get-item.
		if (str_bottom!=null) {
			drawDialogBottom();
		}else if (str_mid!=null) {
			drawDialogMid();
		}else if (str_getItem!=null) {
			drawDialogGetItem();
		}
	}
	// An open alert pins say_c at 3 each frame, so it never times out.
	if (str_alert!=0) {
		say_c=3;
	}
}

		private void drawDialogBottom(){
			if (say_c>0) {
				UiDraw.scrollGraphicsBack();
				showStringBottom();
				say_c++;
				// A fixed life: from 3 up to 19 is 16 frames, about 0.96 s at 60 ms per frame.
				if (say_c>=19) {
					say_c=0;
	}		
	}
		}

private void drawDialogMid(){
			if (say_c>0) {		
				drawPopTrip();
				say_c++;
				// With the default 25 it shows for 22 frames, and it moves map state 17 on to 16
				// when it closes.
				if (say_c>=say_show_time) {
					first_paint=0;
					say_c=0;
					if (scene.state3==17) {
						scene.state3=16;
					}
				}
	}
		}
private void drawDialogGetItem(){
	if (say_c>0) {		
		showStringGetItem();
		say_c++;
		// Closes after say_show_time, the same as the mid message.
		if (say_c>=say_show_time) {
			say_c=0;		
}
}
}
public void showStringGetItem(){
		int y=180;
		int h=28;
		int w=UiDraw.lineWidth+8;
		// At least eight characters wide, so short texts still get a readable box.
		w=Math.max(w, UiDraw.charWidth*8);

		// The box grows in three stages. For example, a 200×28 box shows at 100×14, then 150×21,
		// then full size with text from say_c 5.
		if (say_c<4) {
			w=w/2;
			h=h/2;
		}else if (say_c<5) {
			w=w/4*3;
			h=h/4*3;
		}
		y=y-(h>>1);
		drawPanel(320-w/2, y, w, h);
		if (say_c>=5) {
			UiDraw.drawBlocks(UiDraw.indentWidth+200, y+6,10);
		}	
	}


	public void showStringBottom(){
		// A fixed 240×24 box at x 200 near the bottom of the screen.
		int y=336;
		int h=24;
		int w=240;
		drawPanel(200, y, w, h);
		UiDraw.drawBlocks(UiDraw.indentWidth+200, y+5,10);
	}

	/**
	 * Grow stage for drawPopTrip; initDrawDialog2 sets it to 3 and it stops rising at 5.
	 */
	byte trip_c;

	/**
	 * Grid origin and cell size used by drawItemGrid and its cursor.
	 */
	public short gridLeft,gridTop,gridCellWidth,gridCellHeight;


public void drawPopTrip(){
	
	int x=10;
	int y=168;
	int w=640;
	// Two lines minimum; for example, 3 lines give 3 × 16 + 4 = 52 px.
	int h=Math.max(2, UiDraw.blockSpans.length)*16+4;
	
	/**3个阶段	背景出正常的半边(无边框) 无背景到正常背景(有边框有背景) 文字出*/
	if (trip_c<4) {
		w=w/2;
		h=h/2;
		}else if (trip_c<5) {
		w=w/4*3;
		h=h/4*3;
	}
	// The box is vertically centred on y, at y - h/2.
	int y1=y-h+(h>>1);
	
	// At full width 640 the box is 240 wide starting at x 200, centred on 320.
	drawPanel(320-w/2+200, y1, w-400, h);
		/** 文字写入 */
		if (trip_c>=5) {
	    UiDraw.drawBlocks( x+200, y-h/2+3, 10);
		}else{
			trip_c++;
		}

	
}
public void drawPopTripInMap(){
		if (UiDraw.blockSpans!=null) {
	
	int x=10;
	int y=168;
	// At full width 648 the box starts at x 196 and is 248 wide.
	int w=648;
	int h=Math.max(2, UiDraw.blockSpans.length)*16+4;
	
	/**3个阶段	背景出正常的半边(无边框) 无背景到正常背景(有边框有背景) 文字出*/
	if (this.mapTrip_c<4) {
		w=w/2;
		h=h/2;
		}else if (this.mapTrip_c<5) {
		w=w/4*3;
		h=h/4*3;
	}
	int y1=y-h+(h>>1);
	
	drawPanel(320-w/2+200, y1, w-400, h);
		/** 文字写入 */
		if (this.mapTrip_c>=5) {
	    // Unlike drawPopTrip, the text starts at x 10.
	    UiDraw.drawBlocks( x, y-h/2+2, 10);
		}else{
			mapTrip_c++;
		}

		}
}
byte mapTrip_c;

void initDrawDialog2(String s) {
	// Text wraps to maxWidth less 400, matching the narrowed boxes; the page and scroll restart at
	// 0.
	UiDraw.setInfoText(s, UiDraw.maxWidth-400, 1);
	UiDraw.scrollShift=0;
	UiDraw.textPage=0;
	trip_c=3;
}

    public  String[] text;

	public static final int GAME_ERROR = 9999;
		
	public int menu_state;
	public byte [][] 属性相克;
	String str_bottom,str_mid;
	public String str_getItem;
public String strTemp;
	public String str_show;

public short battle_c;
short[] eMonPosx;
short[] eMonPosy;
public byte first_paint;
public byte returnState;
public byte menuCursor;
public byte savedState;
public byte battlePhase;
public byte helpMode;
public int detailScroll;
public int tickCount;
/**
 * Stores state as a byte, so values must stay within -128 to 127.
 */
public void setReturnState(int state) {
	returnState=(byte)state;
}
/** A message or a tip is showing. */
public boolean isBusy() {
	return say_c!=0||popTrip>0;
}
/**
 * 0 means no message; while showing it counts up from 3 each frame.
 */
public byte say_c;
public String word;
public short gridBottom;
public byte mini_state=0;
/**
 * Frames a mid or get-item message stays; teachEvent triples it for scripted texts and then
 * restores 25.
 */
public byte say_show_time=25;
private AnimationPlayer[] selectRect=new AnimationPlayer[7];

public void MoreGame_dialog() {
	try {
		// Asks the platform to open this address; if it can't be reached, the exception is printed
		// and nothing else happens.
		midlet.platformRequest("http://wapgame.189.cn");
	} catch (ConnectionNotFoundException ex) {
		ex.printStackTrace();
	}
}
}
