package android.superpay;

import com.nokia.mid.ui.DirectUtils;

import control.Effect;
import control.Info;
import control.Oneal;
import control.ParticleStar;
import control.ReSize;
import control.ScreenChange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import logic.AStar;
import logic.Battle;
import logic.CONST_LOGIC;
import logic.GMap;
import logic.GameRun_Father;
import logic.Logo;
import logic.MainMenu;
import logic.Map;
import logic.MiJi;
import logic.Ms;
import logic.Sms;
import logic.SubMenu;

import person.Mon;

import show.Show;
import show.ShowListener;

public final class MainThread extends Canvas implements Runnable, ShowListener,	CONST_LOGIC, CONST_KEY
{

	public static final byte GAME_MUSIC = 9;

	public static final byte GAME_LOAD = 0;

	public static final byte GAME_INIT = 10;

	public static final byte GAME_START = 20;

	public static final byte GAME_LODING = 21;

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


	public int key; /* 键值 */

	public int x;

	public int y;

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

		private boolean hide;
	public int game_state = 0;


	public byte createOver;

	public byte view_state;
	public byte run_state;
	public MiJi miji;
	public SubMenu subMenu;
	public boolean sound_on;
	public boolean sound_play;
	public CwaSound cwaSound;
	public Battle battle;
	public Map map;
	public GMap gMap;
	public Sms sms;
	public Mon mon;
	public boolean quitGame;
	public AStar astar;
	Effect effect;
	public ParticleStar parStar;
	public ScreenChange scrChange;

	private Logo logo;
	private Show currentShow;

	int ii0;
	int ii1;

	/**
	 * init() must run before setView, and the loop thread starts last, so run() never sees a null
	 * currentShow.
	 */
	public MainThread(Sword sword) {
		this.setFullScreenMode(true);
		this.init();
		midlet = sword;
		this.setView(M_LOGO, false, false);
		new Thread(this).start();
	}

	public void init() {
		map = new Map(this, 640, 360);
		battle = new Battle(this, 640, 360);
		sms=new Sms(this);
		subMenu=new SubMenu(this, 640, 360);
		gMap=new GMap(this, 640, 360);

		miji=new MiJi(this); 	
		cwaSound = new CwaSound();
		effect = new Effect();
		parStar = new ParticleStar();
		scrChange = new ScreenChange();
		astar=new AStar();
		mon=new Mon();
	}

		/**
		 * Releases the old screen only when both varShow and varClear are true. The trailing
		 * keyReleased clears any key held across the switch, so the new screen does not see a
		 * stale press.
		 */
		public void setView(int state, boolean varShow, boolean varClear) {
		
		this.game_state = state;
		if (currentShow != null && varShow && varClear) {
			currentShow.release();
		}
		switch (state) {
			case M_LOGO: {
				
				if (logo == null) {
					int i[] = { 0xffffff, 0xffffff };	
					logo = new Logo(this,i,640, 360);
				}
				logo.setListener(this);
				this.currentShow = logo;
			}	break;
			case M_MAIN_MENU: {
				
				if (mainMenu == null) {
					mainMenu =new MainMenu(this, 640, 360);
				}
				currentShow = mainMenu;
				if (varShow)//加载资源
						mainMenu.goState(run_state, varClear);
			}	break;
			case M_MAP: {
				
				if (map == null) {
					map = new Map(this, 640, 360);
				}
				// Entering the map sets game_state to GAME_RUN, not M_MAP; checks elsewhere test
				// GAME_RUN for the map. run_state -11 means the map's own music starts; otherwise
				// the current track resumes. run_state is then set to -10 before goState.
				this.game_state = GAME_RUN;
				if (run_state==-11) {
					map.beginMusic();
				}else{
					setMusic(cwaSound.musicID);
		}
				run_state = -10;
				if (varShow)//加载资源
					map.goState(run_state, varClear);
				currentShow = map;
			}	break;
			case M_BATTLE: {
				currentShow = battle;
				if (varShow)//加载资源
					battle.goState(run_state, varClear);
			}	break;
			case M_SUB_MENU: {
				currentShow = subMenu;
				if (varShow)//加载资源
					battle.goState(run_state, varClear);
			}	break;
			case M_SMS_MENU: {
				currentShow = sms;
				if (varShow)//加载资源
					battle.goState(run_state, varClear);
			}	break;
			case M_GMAP: {
				currentShow = gMap;
				if (varShow)//加载资源
					battle.goState(run_state, varClear);
			}	break;
		}

		if (currentShow != null) {
			currentShow.setListener(this);
					currentShow.key = -128;
		}
		keyReleased(key);
	}

	protected void paint(Graphics g) {
		setG(g);
		try
		{
			if (hide) {
				int w = 320;
				int h = 180;
				g.setColor(0xffdd87);
				g.fillRect(0, 0, w*2, h*2);
				GameRun_Father.drawString(g, "游戏暂停", w, h, 33, 0x231103, 0xffffc5);
	        	GameRun_Father.drawString(g, "点击屏幕继续", w, h+5, 17, 0x231103, 0xffffc5);

			} else {
				currentShow.paint(g);
				parStar.paint(g);

				if (say_c!=0) {
					flashString();
				}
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
    		
    		if (hide) {
    			hide = false;
				hideTimes=System.currentTimeMillis();
    		}else{
			setKey(keys);
			}
        	miji.saveKeyCode(keys);
    	
    	}
     }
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
				parStar.refresh();
				startTime = System.currentTimeMillis();
				if (!hide) {
					currentShow.run();
					// Music resumes only 5000 ms after the player un-pauses; hideTimes of -1 means
					// no resume is pending.
					if (hideTimes!=-1 && System.currentTimeMillis()-hideTimes>5000){
						hideTimes=-1;
						setMusic(this.cwaSound.musicID);
					}
					if (sound_on) {
						if (cwaSound != null) {
							if (this.game_state!=M_SUB_MENU||this.game_state!=M_SMS_MENU) {
								cwaSound.soundPlay(sound_play);
							}
				}
				}	
					
				}
				// The shared frame counter wraps to 0 once it exceeds 10000, keeping it within
				// short range.
				GameRun_Father.c = (GameRun_Father.c > 10000) ? 0 : (short)(GameRun_Father.c + 1);
				this.repaint();
				this.serviceRepaints();
				endTime = System.currentTimeMillis();
				sleepTime = endTime - startTime;
					if (sleepTime < SLEEP_TIMES) {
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
	private static long sleepTime;

	private final long SLEEP_TIMES 					= 60;//sleep的时间,60MS	

	/* 画布被隐藏时暂停游戏 */
	public void hideNotify() {		
		if (game_state!=M_SMS_MENU) {
			hide = true;
			hideTimes=System.currentTimeMillis();
			soundStop();
		}
	}

	public void 	isLoad		(int i) {
		
	}

	public void 	start		(int start_code) {}

	public void 	end			(int end_code) {}

	public void 	update		(int update_code) {
		setView(update_code, true, true);
	}
	final int  headCenterX = 320,  headCenterY = 199;

	private Graphics g;
	

	/**
	 * Fills only empty slots, so the first Graphics seen is kept and later ones are ignored.
	 * subMenu gets both references again if either is missing.
	 */
	public void setG(Graphics g) {

		if (GameRun_Father.g==null) {
			GameRun_Father.g = g;
     	}
		if (GameRun_Father.dg==null) {
			GameRun_Father.dg = DirectUtils.getDirectGraphics(g);
		}

		if (Map.g == null) {
			Map.g = g;
     	}
		if (Map.dg==null) {
			Map.dg=GameRun_Father.dg;
		}
		
		if (this.g==null) {
			this.g = g;
		}
		if (battle!=null&&battle.g==null) {
			battle.g=g;
		}
		if (gMap!=null&&gMap.g==null) {
			gMap.g=g;
		}
		if (sms!=null&&sms.g==null) {
			sms.g=g;
		}
		if (subMenu!=null) {
			if (subMenu.g==null||subMenu.dg==null) {	
				subMenu.g=g;
				subMenu.dg=Map.dg;
		}
		}
	}

	public int newGame(int no) {
		return continueGame(no);
	}

    /**
     * Loading is staged, and callers step through no = 0..3. Each stage raises the progress value
     * cc. Stage 2 needs map, which stage 0 creates if absent. The result is no on success, or -3
     * if any stage throws.
     */
    public int continueGame(int no) {
		try {
			if (no == 0) {
				System.gc(); //调用垃圾回收
				doPaintLoading(10);
				loadUi();
			
				doPaintLoading(20);
				data_init();
			
				doPaintLoading(30);
				this.initFromRms();

				doPaintLoading(40);
				if (map==null) {
					map = new Map(this, 640, 360);
				}
				doPaintLoading(80);
			}else
			if (no == 1) {
				System.gc(); //调用垃圾回收
			
				initNomalState();
			}else
			if (no == 2) {
				
				map.mapNameSay_c=1;
				map.initScreenTemp();
				doPaintLoading(90);
			}else
			if (no == 3) {
				
				GameRun_Father.rmsOptions(0,null,4);
				keyRelease();
				GameRun_Father.createInfoData(139);
				doPaintLoading(100);
			}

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
    public void saveGame() {
    	map.save();
		map.saveMon(0);
		map.saveMon(1);
		subMenu.saveItem();
		GameRun_Father.rmsOptions(0,null,4);

    }
	public void initNomalState() {
		this.subMenu.selectIn=false;
		this.subMenu.combMonAlert=0;
		map.popbuy=-1;
		map.my_state=0;
		GameRun_Father.select_stateY=0;
		GameRun_Father.select_stateX=0;
		GameRun_Father.select_stateS=0;
		mini_state=0;
		view_state=0;
		this.initDialog();
	}
	public void initDialog() {
		GameRun_Father.dialog=null;
		GameRun_Father.dialogData=null;
		GameRun_Father.dialog_no=-1;
	}

	/**
	 * 从RMS读取物品信息读取存档信息
	 *
	 */
	public void initFromRms() {
		sms.smsData= GameRun_Father.rmsOptionsSms(sms.smsData,1);
		GameRun_Father.rmsOptionsSms(sms.smsData,4);
		subMenu.loadItem();
		map.loadMon(0);
		map.loadMon(1);
		for (int i = 0; i < map.monsters.length; i++) {
			if (	this.map.monsters==null||this.map.monsters[i]==null){
				continue;
			}
			if (this.map.monsters[i].ZuoJi_state==1) {
				map.hero[0].zuoJi=this.map.monsters[i];
			}else if (this.map.monsters[i].ZuoJi_state==2) {
				map.hero[1].zuoJi=this.map.monsters[i];
			}
		}
		loadTaskRMS();
		GameRun_Father.rmsOptions(0,null,4);

	}
	
	/**
	 * 加载任务存储的信息<br>
	 * 当前主线任务，和所有支线任务的完成状态
	 */
	private void loadTaskRMS()
	{
		byte[] info = GameRun_Father.rmsOptions(9,null,1);
		if (info[0] == -1) {
			Info.taskOtherState = new byte[Info.taskOther.length];
			Info.taskMainID = 0;
		}
		else {
			Info.taskOtherState = new byte[info.length - 1];
			System.arraycopy(info, 1, Info.taskOtherState, 0, info.length - 1);
			Info.taskMainID = info[0];
		}

	}
	/**
	 * 深拷贝一只宠物数据
	 * @param src 需要拷贝的宠物
	 * @return 拷贝的宠物
	 */
	public Mon cloneMon(Mon src)
	{
		Mon r = new Mon();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.saveMon(out, src);
		byte[] data = out.toByteArray();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		map.loadMon(in, r);
		return r;
	}

/**
 * cc only ever rises, so the progress bar never moves backwards within a load; reset cc to 0 to
 * restart it.
 */
public void doPaint(int i) {
	if (cc<i) {
		cc=(short)i;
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

private void doPaintLoading(int i) {
	if (cc<i) {
		cc=(short)i;
}
	paint();
}
public MainMenu mainMenu;

public short cc=9;

void loadUi()
{
	GameRun_Father.createInfoData(97);
	GameRun_Father.getFaceres();
}

public static void sleep(int Time) {
	sleepTime=Time;
}

public byte popTrip;



public void drawpopTrip(int x,int y){
	int width=640-x*2;
	GameRun_Father.drawSelectRect(false, x+2, y-45, width-4, 45);
	GameRun_Father.drawDialog2(GameRun_Father.dialogX, y-45+3,GameRun_Father.LINE_MAX);
}

public static String[] action_str; 
public byte popMenustate=-1;
/**
 * Selection wraps. With 3 items, Down from 2 goes to 0 and Up from 0 goes to 2. From the initial
 * -1, Down selects 0.
 */
public void keyPopMenuKeyUpDown() {
	if (key==(KEY_DOWN)) {
		 GameRun_Father.refreshIntro=1;
		popMenustate++;
		if (popMenustate>=action_str.length) {
			popMenustate=0;
		}
	}else if (key==(KEY_UP)) {
	 GameRun_Father.refreshIntro=1;
	popMenustate--;
	if (popMenustate<0) {
		popMenustate=(byte) (action_str.length-1);
	}
	}
}

/**
 * Half the box width comes from the longest entry: FONT_WIDTH × length / 2 + 10. For example, 4
 * characters at width 20 give 50, so the box is 100 wide and centred on x. h is the row pitch;
 * each box is 22 high.
 */
public void drawPopMenu (int x,int y,int h){
	int height=h;
		int lengths=0;
	 int i=0;
	for ( i = 0; i < action_str.length; i++) {
		lengths=Math.max(lengths, action_str[i].length());
	}
	lengths=(GameRun_Father.FONT_WIDTH*lengths>>1)+10;
	for ( i = 0; i < action_str.length; i++) {
		GameRun_Father.drawSelectRect(i==popMenustate, x-lengths, y+height*i, lengths<<1, 22);
		if (i==popMenustate) {
			g.setColor(0xec0030);
		}else{
			g.setColor(0x807874);
		}
		GameRun_Father.drawString(g, action_str[i], x, y+4+height*i, Graphics.TOP | Graphics.HCENTER);
 
	}
}
public void trip(String s){
	popTrip=1;
		GameRun_Father.getDialogs(s,640-GameRun_Father.FONT_WIDTH,1);
}

final static byte 停 = 2;
final static byte 说 = 1;
final static byte 跳 = 3;
final static byte 键 = 0;

byte teachEventNow;
short teachEventGoing;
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

final static String[] teachString={
		"#2河图#0包含了全部四十五种妖兽的信息。",
		"妖兽分为金、#3木#0、#4水#0、#1火#0、#2土#0五系。",
		"已经#1捕获到的妖兽高亮显示#0，其他妖兽还没有捕获。",
		"#2洛书#0有非常强大的功能，能够使用灵力锻造装备、#3学习技能#0、#1炼成丹药#0、#2制成饰品#0、#4更改天赋#0。",
		"铁匠铺可以用来生产主角使用的武器和防具，生产会消耗金钱和灵气。",
		"#1升级#0可以让铁匠铺制作更高品质的武器装备。",
		"现在可以生产更好的武器装备了。",
};
public void goTeach(int whichTeach) {
	this.teachState = (byte) whichTeach;
	teachEventNow = 0;
	teachEventGoing = 0;
	
	switch (whichTeach){
		case 0:
		case 1:{
			subMenu.goHETU();
		}break;
		case 2:{
			subMenu.goLUOSHU();
		}break;
	}
}
public static StringBuffer[] dialogTip;

/**
 * Runs once per frame from run(). The script waits teach_delay frames (15) before its first event.
 * A 键 event injects the key through setKey, bypassing keyPressed, which drops real keys while a
 * script is active.
 */
void teachEvent() {
	if (teachState < 0)	return;

	if (teach_delay>0) {
		teach_delay--;
		return;
	}
	
	switch (teach[teachState][teachEventNow]){
	case	键:		//模拟输入按键
		setKey(teach[teachState][teachEventNow + 1]);
		nextTechEvent();
		break;
	case	说:		//显示对话框介绍
		// The first frame triples the display time (25 → 75 frames) and shows the text. Later
		// frames wait until say_c returns to 0, then restore 25.
		if (teachEventGoing == 0){	//第一次进入，初始化对话
					teachEventGoing = 1;
			say_show_time*=3;
			say(teachString[teach[teachState][teachEventNow + 1]], 0);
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


public String  getSkillName(int s) {
	return Info.skillName[s];
}
/**
 * 'a' is replaced by |damage[skill][level]| and 'b' by |damage[skill][level+3]|; only the first
 * occurrence of each is used. For example, "造成a点伤害" with damage[skill][0] = -30 gives "造成30点伤害".
 * 'b' is expected to appear after 'a'.
 */
public String getSkillIntro(int skill,int level){
	String s="";
	int aPos=Info.skillIntro[skill].indexOf('a');
	int bPos=Info.skillIntro[skill].indexOf('b');
	StringBuffer temp=new StringBuffer();
	if (aPos!=-1) {
		temp.append(Info.skillIntro[skill].substring(0, aPos));
		temp.append(Math.abs(Info.damage[skill][level]));
		if (bPos!=-1) {
			temp.append(Info.skillIntro[skill].substring(aPos+1, bPos));
			temp.append(Math.abs(Info.damage[skill][level+3]));
			temp.append(Info.skillIntro[skill].substring(bPos+1, Info.skillIntro[skill].length()));
		}else{
			temp.append(Info.skillIntro[skill].substring(aPos+1, Info.skillIntro[skill].length()));
		}
		s=temp.toString();
}
	else{
	s=Info.skillIntro[skill];
}
	return s;
}


//得到金钱
public byte getMoney(int money) {
	if (money>=0) {
		this.money+=money;
		say("得到金钱"+money, 0);
	
	}else{
		this.money+=money;

		say("失去金钱"+(-money), 0);
	
	}
	return 1;
}
public boolean hasMoney(int rmoney) {
	return this.money>=rmoney;
}
/**
 * Counts entries equal to 1 among the first 45 slots of catchedMon.
 */
public boolean hasMonster(int num) {
	byte temp_num=0;
	for (int i = 0; i < 45; i++) {
		if (subMenu.catchedMon[i]==1) {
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
        sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);   
        startPos = searchStringPos + searchStringLength;   
        searchStringPos = _text.indexOf(_searchStr, startPos);   
    }   
    // Create string 
    sb.append(_text.substring(startPos, _text.length()));   
    return sb.toString();   
}
public String[] city_name;
public static String[] monName;

byte[][][] uiData;
public MIDlet midlet;

int Scrollbar_h = 0;

/**
 * Runs only once: it returns early when both monUp and skillPro are already loaded. Within each
 * resource block, the create calls must follow the block's field order exactly. The unassigned
 * create2ShortArray call only advances past a field.
 */
public void data_init() {
	if (SubMenu.monUp!=null&&Info.skillPro!=null) {
		return;
		}

	byte [] data=createData(4);
		Ms.i().skip=2;
	SubMenu.monUp=Ms.i().createArray(data,0);
	SubMenu.heroBasicData=Ms.i().create2Array(data,0);
	SubMenu.levelUp=Ms.i().create2Array(data,0);
	SubMenu.upup=Ms.i().createArray(data,0);
	SubMenu.MoninitData=Ms.i().create3ShortArray(data,0);
	SubMenu.catchedMon_pro=Ms.i().createStringArray(data);

	SubMenu.upAD=Ms.i().create2Array(data,0);

	data=createData(5);
	Ms.i().skip=2;
	Info.skillPro=Ms.i().create2Array(data,0);
	Info.damage=Ms.i().create2ShortArray(data,0);
	Info.skillName=Ms.i().createStringArray(data);
	Info.skillPropro=Ms.i().createArray(data,0);
	Info.skillIntro=Ms.i().createStringArray(data);
	Info.magicUseMP=Ms.i().create2ShortArray(data,0);
	Info.heroStudySkillList=Ms.i().create2Array(data,0);
	Info.studySkillNeedLevel=Ms.i().create2Array(data,0);

	data=createData(6);
	Ms.i().skip=2;
	Info.itemList=Ms.i().createArray(data,0);
	Info.itemKind=Ms.i().createArray(data,0);
	Info.itemIcon=Ms.i().createArray(data,0);
	Info.itemMoney=Ms.i().createShortArray(data,0);
	Info.weaponList=Ms.i().create2ShortArray(data,0);
	Info.itemName=Ms.i().createStringArray(data);
	Info.itemInfo=Ms.i().createStringArray(data);
	subMenu.combTrip=Ms.i().createStringArray(data);
	subMenu.monProTip=Ms.i().createStringArray(data);

	data=createData(7);
	Ms.i().skip=2;
	Info.monItem=Ms.i().create2Array(data,0);
	Info.lvExp=Ms.i().createShortArray(data,0);
	Info.wildMonClassLevel=Ms.i().createArray(data,0);
	Info.wildMonClassRate=Ms.i().create2Array(data,0);

	data=createData(8);
	Ms.i().skip=2;
	Info.menu=Ms.i().createStringArray(data);		//菜单名称说明
	Info.menu2=Ms.i().createString2Array(data);		//菜单选项名称说明	
	Info.bag=Ms.i().createStringArray(data);
	Info.taskTitle=Ms.i().createStringArray(data);//任务名称

	data=createData(9);
	Ms.i().skip=2;
	Info.areaName=Ms.i().createStringArray(data);
	Info.heroNames=Ms.i().createStringArray(data);		//角色名称

	Info.monhead=Ms.i().create2Array(data, 0);

	data=createData(10);
	Ms.i().skip=2;
	Info.taskMain=Ms.i().createString2Array(data);
	Info.taskOther=Ms.i().createString2Array(data);
	System.out.println("nimiemiemeiemeiemeiem");
	System.out.println(Info.taskMain.length);

	data=createData(11);
	Ms.i().skip=2;
	battle.monPos=Ms.i().create3ShortArray(data,0);
	Ms.i().create2ShortArray(data,0);
	属性相克=Ms.i().create2Array(data,0);
	
	subMenu.canbuyList=Ms.i().create2Array(data,0);
	subMenu.shopTitle=Ms.i().createStringArray(data);
	subMenu.storeItem=Ms.i().create2Array(data,0);

	data=createData(13);
	Ms.i().skip=2;
	Info.beMagicName=Ms.i().createStringArray(data);
 	Info.beMagicIntro=Ms.i().createStringArray(data);
 	Info.beMagicIcon=Ms.i().createArray(data,0);
 	Info.attackRate=Ms.i().createArray(data,0);
 	Info.skillAIList=Ms.i().create2Array(data, 0);

 	this.initRmsData();

 	city_name=GameRun_Father.loadText("cityname");

	monName=GameRun_Father.loadText("monname");


}


public byte[] createData(int i)
{
	return Ms.i().getStream("/2", i);
}


private long hideTimes=-1;
void initRmsData() {
	createData(14);
	Ms.i().skip=2;
	byte [] xiu;
	byte [] tint;
	xiu=tint =null;
}



public void setInfoNull(int i) {
	if (Info.image[i]!=null) {
			Info.image[i]=null;
			Info.mouduls[i]=null;
			Info.frames[i]=null;
			Info.act[i]=null;
	}
}
private void setNpcDataNull(int i) {
	if (Info.npcImage[i]!=null) {
		Info.npcMouduls[i]=null;
		Info.npcFrames[i]=null;
		Info.npcAct[i]=null;
		Info.npcImage[i]=null;
}
}
/**
 * Slots 10–14 and 75 are kept; every other NPC slot from 0 to 126 is released.
 */
public void setAllNpcNull() {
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
	GameRun_Father.drawGoodRect(0, 0, 640, 360);
	GameRun_Father.drawSelectHeadRect(false, -13, 353);
}
public void drawTrip() {
	if (dialogTip!=null) {
		for (int i = 0; i < dialogTip.length; i++) {
			GameRun_Father.drawBeautiString(3, dialogTip[i].toString(), 640-GameRun_Father.HELP_TIP_WIDTH>>1, i*18+54+0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

public ReSize r = new ReSize();


/**
 * The marker sits at x + 620 × HP / MAX_HP. For example, 50/100 gives 320. MAX_HP must be
 * non-zero. The sprite frame alternates between 2 and 3 every 3 ticks, since c % 6 / 3 is 0 or 1.
 */
public void drawLoad(Graphics g,int HP,int MAX_HP,int x1,int y1) { 
	int x=10;
	int y=375;
	int len=640-(x<<1);

	g.setColor(0xff00ff);
	g.setClip(0, 0, 640, 360);
	g.drawString(" ",10 ,10 ,Graphics.TOP | Graphics.LEFT);
	battle.drawBlood2(x,y-48, len, MAX_HP	,HP,3);
	int image=14;
	if (Info.npcImage[image]!=null) {
		int rand=2+GameRun_Father.c%6/3;
		GameRun_Father.drawRegionUi(g, Info.npcImage[image], 
		Info.npcMouduls[image], Info.npcFrames[image], rand,x+620*HP/MAX_HP,y, 0);
		}

	GameRun_Father.c++;
	}

private Image[] yesNo; 

	public void loadYesNo(){
		if (yesNo==null) {
			yesNo=new Image[2];
			yesNo[0]=GameRun_Father.createImage("/data/ui/yes.png");
		yesNo[1]=GameRun_Father.createImage("/data/ui/no.png");
	}
	}
public int money;
public int soul=10000;

/**
 * loadType 1 also runs the store options before the map is rebuilt. cc is reset to 0 so the
 * progress bar restarts, and createOver = 2 is set before switching to the map.
 */
public void goLoading(int loadType) {
	if (loadType==1) {
		GameRun_Father.rmsOptions(0, null, 3);
				GameRun_Father.rmsOptionsSms(null,0);
				GameRun_Father.rmsOptionsSms(null,4);
	}
	map=null;
			map=new Map(this, 640, 360);
			soundStop();
		firstPlay=false;
		String[] tips = GameRun_Father.loadText("tips");
        byte helpid = (byte) GameRun_Father.getRandom(tips.length);
		dialogTip = GameRun_Father.groupString(tips[helpid], GameRun_Father.HELP_TIP_WIDTH);
		popMenustate=-1;
		GameRun_Father.createNpcData(0);
		map.heroShow=true;
		this.cc=0;
		this.paint();
		createOver=2;
		this.setView(M_MAP, true, true);
	
}
public void popState(){
	keyPopMenuKeyUpDown();
	keyRelease();
}



public boolean firstPlay;
public void queding(Graphics g) {
	g.drawImage(yesNo[0], 0, 360, Graphics.LEFT | Graphics.BOTTOM);
}

public void quxiao(Graphics g) {
	g.drawImage(yesNo[1], 640, 360, Graphics.RIGHT | Graphics.BOTTOM);
}
public void drawOneal(Graphics canvas, int modelNo, int trans,
		int x, int y, int keyFrameNo) {
		GameRun_Father.drawRegionUi(canvas, Info.image[modelNo], Info.mouduls[modelNo],
		Info.frames[modelNo], keyFrameNo, x, y,trans );
}		 

public void drawOneal(int modelNo, int trans,
		int x, int y, int keyFrameNo,Graphics canvas) {
		GameRun_Father.drawRegionUi(canvas, Info.image[modelNo], Info.mouduls[modelNo],
		Info.frames[modelNo], keyFrameNo, x, y,trans );
}	

public void drawScreen(Graphics g,int c) {
	g.setColor(c);
	g.fillRect(0, 0, 640, 360);
}
public void drawRGBbkground(){
	scrChange.drawScreenChange(g, (byte) 0,640, 360, 0, 0);
}
public void drawSelectRect(Graphics g,int drawStyle, int x ,int y) {
		drawUIArrow(g,x ,y);
	}	
void drawStringBottom ( String string ) {
	int _y=336;
	GameRun_Father.drawSelectRect (false, 0, _y, 640, 24);
	g.setColor (0xffffc5);
	if ( !string.equals ( "" ) ) {
		GameRun_Father.drawString ( g, string, 320, _y + 5 + 12, Graphics.BASELINE | Graphics.HCENTER );
	}
}
public void drawTable ( int id, int page, int pageCounts, boolean isDrawArrow ){

	g.setColor (0xffffff);
	{
		byte itemNo = 0;

		for ( byte i = 0; i < pageCounts; i ++ ) {

			itemNo = ( byte )(page * pageCounts + i);

			int tx = ( int )(i % GameRun_Father.LIST_COLS * table_w + table_x);

			int ty = ( int )(table_y +  i / GameRun_Father.LIST_COLS * table_h);

			if ( run_state ==22 ) {
			//商店
				if ( itemNo < subMenu.storeItem[GameRun_Father.select_stateX].length )	{
					battle.drawItemIcon (  subMenu.storeItem[GameRun_Father.select_stateX][itemNo], tx, ty );
				}
			} else {

				//玩家物品
				if ( subMenu.items[GameRun_Father.select_stateX][itemNo][1] > 0 )	{

					battle.drawItemIcon (  subMenu.items[GameRun_Father.select_stateX][itemNo][0], tx +3, ty + 3 );
				
					GameRun_Father.drawNum (  subMenu.items[GameRun_Father.select_stateX][itemNo][1], tx +26, ty +15, 1, 2 );

						if ( GameRun_Father.select_stateX != 0 )	{

						if (subMenu.items[GameRun_Father.select_stateX][itemNo][2]!=-1) {
							
						drawMapIcon(2, tx, ty + 13 );
						}
					}
 
				}
			}
		}

		if ( subMenu.selectIn && isDrawArrow )	{

			int i1 = id % pageCounts;

			drawUIArrow(g,i1 % GameRun_Father.LIST_COLS * table_w + table_x+table_w,
					i1 / GameRun_Father.LIST_COLS * table_h + table_y+table_h);

		}
	}
}
public void starExecute(){
	parStar.execute(arrow_x1, arrow_y1, 5, 2);
}
int arrow_x1=0;
int arrow_y1=0;
int arrow_x2=-1;
int arrow_y2=-1;
/**
 * A particle burst fires only when the target moves. The drawn arrow then eases halfway toward the
 * target each frame; for example, 100 → 140 goes 120, 130, 135.
 */
public void drawUIArrow(Graphics g, int x,int y){
	
	if (arrow_x1!=x||arrow_y1!=y) {
			arrow_x1=x;
			arrow_y1=y;
			this.starExecute();
		}
	arrow_x1=x;
	arrow_y1=y;
		if (arrow_x2==-1||arrow_y2==-1) {
		arrow_x2=x;
		arrow_y2=y;
			}
	if (arrow_x2!=x||arrow_y2!=y) {
		arrow_x2=arrow_x2+(x-arrow_x2)/2;
		arrow_y2=arrow_y2+(y-arrow_y2)/2; 
		}
	drawOneal(g,97, 0, arrow_x2, arrow_y2, 49);
}
byte str_alert;

public boolean pressQueDing(){
	return key==KEY_SOFT1||key==53||key==KEY_SOFT3;
	}
	/**
	 * The icons are a horizontal strip of 13 px cells. Item n is drawn shifted left by 13n (item 2
	 * at drawX - 26) and clipped to one cell. The caller's clip is restored afterwards.
	 */
	public void drawMapIcon ( int item_id, int drawX, int drawY )	{

		if (battle.mapIcon==null) {
			battle.createMapIcon();
	}
		GameRun_Father.clipRec[0] = g.getClipX();
		GameRun_Father.clipRec[1] = g.getClipY();
		GameRun_Father.clipRec[2] = g.getClipWidth();
		GameRun_Father.clipRec[3] = g.getClipHeight();
		g.clipRect ( drawX, drawY, 13,13 );
		g.drawImage ( battle.mapIcon, drawX - item_id * 13, drawY, Graphics.TOP | Graphics.LEFT );
		g.setClip(  GameRun_Father.clipRec[0],  GameRun_Father.clipRec[1],  GameRun_Father.clipRec[2],  GameRun_Father.clipRec[3] );
	}
/**
 * The row count is the ceiling of len / CHAR_LINE, and the box is at least 2 rows high. For
 * example, CHAR_LINE 20 and 45 characters give 3 rows and h = 58. A single line is centred and
 * moved 6 px lower.
 */
public void showStrings(String string,int x,int offset) {
	int y=315+offset;
	
	int len=string.length();
	int row = 0;
	if (len%GameRun_Father.CHAR_LINE==0) {
		row=len/GameRun_Father.CHAR_LINE;
	}else{
		row=len/GameRun_Father.CHAR_LINE+1;
	}
	int h=Math.max(2, row)*16+10;
	GameRun_Father.drawSelectRect(false, 0, y, 640, h);
		drawTalkRect(0, y, 640, h);
		g.setColor(0xffffc5);
	y=y+4;
	if (row==1) {
		y=y+6;
	}
	if (row==1) {
		GameRun_Father.drawString(g, string, 320, y, Graphics.HCENTER | Graphics.TOP);
	}else{
			for (int i = 0; i < row; i++) {
				GameRun_Father.drawString(g,string.substring(GameRun_Father.CHAR_LINE*i,Math.min(len, GameRun_Father.CHAR_LINE*(i+1))), x, y+i*16, Graphics.LEFT | Graphics.TOP);
			}
			
	}
}

public void drawTopTitle(String s){
	
	GameRun_Father.drawBeautiString(3, s, 320, 30-5, Graphics.HCENTER | Graphics.TOP);	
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
		gogoWordLen=(short) GameRun_Father.getStringWidth(s);
	}
	g.setColor(0xffffc5);
	if (gogoWordLen<=w) {
		GameRun_Father.drawString(g, s, 320, y, Graphics.HCENTER | Graphics.TOP,0,0xd21349);
	}else{
		byte xx=(byte)(640-w>>1);
		gogoWordx=gogoWordx-3;
		if ((gogoWordx+gogoWordLen)<xx+20) {
			gogoWordx=340;
	}
		g.setClip(xx, y, w, 16);
		GameRun_Father.drawString(g, s, gogoWordx, y, 20,0,0xd21349);
		GameRun_Father.setClipDefault();
	} 
}
public void gogoWord(String s){
	gogoWord(s, 314,740);
}


//音乐
public final void sound_init() {
	cwaSound = new CwaSound();
}

public void setMusic(int flag){
	if (sound_on&&cwaSound != null&&flag!=-1) {
		sound_play = cwaSound.setMusic(flag);
	}
}
public void soundStop(){
	if (cwaSound != null) {
		sound_play = cwaSound.soundStop();
	}
}
public void goMain_menuGetRes() {
	String[] tempString={text[0],text[1],
			text[2],text[3],text[4],text[5]
			};
	action_str=tempString;
	setNull();
	GameRun_Father.select_stateY=firstPlay?(byte)0:0;
	GameRun_Father.select_stateX=firstPlay?(byte)1:0;
		setMusic(3);
		mainMenu.goMain_menu();
}
/**
 * Progress steps from 0 to 19 around the heavy calls, with garbage collection between stages.
 */
private void gameToMenu() {
	cc=0;
	byte c;
	for (c = 0; c <= 4; c++) {
		doPaint(c);
	}
	System.gc();
	doPaint(5);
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
 * Entering 108 goes on to 110 when aMon.state is 7. Every switch resets the shared counter c, so
 * animations in the new state start from frame 0.
 */
public void run_stateTo(int state) {
	switch (state) {
	case -15:
		mini_state=0;
		GameRun_Father.select_stateX=0;
		battle.battle_auto=0;
		battle.setBattleNull();
		map.hero[0].resetHeroZuojiMagic(false);
		map.hero[1].resetHeroZuojiMagic(false);
		break;
	case 108:
		if (battle.aMon.state==7) {
			run_stateTo(110);
			return;
		}
		break;
	case 110:
		battle.getMoney();
		break;
	case 111:
		for (int i = 0; i < battle.magic.length; i++) {
			if (battle.magic[i].be==0) {
				battle.magic[i].be=1;
			}
		}
		break;
	}
	run_state=(byte) state;
	GameRun_Father.c=0;
}
Image bianjiao=null;
static final int[] tc={0x9f6445,0xffea64,0xa05409};
static final int[] tc2={0x9f6445,0xffea64,0xa05409};
/**
 * Two clipped passes draw the frame lines short of the 8 px corners. The corner image fills those
 * with transforms 0, 2, 1 and 3 (none, mirror, mirror+rotate 180, rotate 180), so one bitmap
 * serves all four corners.
 */
public void drawTalkRect(int x,int y,int w,int h){
		int d=0;
		g.setClip(x+8, y, w-16, h);
		for ( int i = 0; i < 3; i++ ) 
			{ 
				g.setColor ( tc[i] );//渐变色
				g.drawRect ( x+d+i, y+d+i, w - d * 2 - i * 2 - 1, h - d * 2 - i * 2 - 1 );
			}
		g.setClip(x, y+8, w, h-16);
		for ( int i = 0; i < 3; i++ ) 
		{ 
			g.setColor ( tc2[i] );//渐变色
			g.drawRect ( x+d+i, y+d+i, w - d * 2 - i * 2 - 1, h - d * 2 - i * 2 - 1 );
		}
		GameRun_Father.setClipDefault();
		drawArgbRect(x+d+3,y+d+3,w-d*2-6,h-d*2-6,0xc5ffdd87);
		if (bianjiao==null) {
			bianjiao=GameRun_Father.createImage("/data/ui/bianjiao.png");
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
	int t=w*h;
	if(t>0){
		 imgData=new int[t];
		for (int i = 0; i < t; i++) {
			imgData[i]=color;
	}
	g.drawRGB(imgData, 0, w, x, y, w, h, true);
	}
}
static int[] imgData;
int i0 = -1, i1 = -1;
int key_rele=0;
int temp_i0=0;
int temp_i1=0;
public void keyRelease(){
	keyReleased(0);
}

/**
 * Touch dispatch runs in priority order. Outside the top-level main menu, button set 0 is tried
 * first; on that menu only set 3 is tried. Only when nothing was hit does the per-state set or
 * grid get a turn. A hit is turned into a key code through keyPressed, so touch and keys share one
 * path.
 */
protected void pointerPressed(int px, int py) {
	i0=px;
	i1=py;
	ii0=px;
	ii1=py;
	temp_i0=i0;
	temp_i1=i1;
	if (hide) {
		checkButton(4, px, py);
		if (sound_on) {
		}
	}else{
		int pressed=1;
		if (game_state!=GAME_MENU||mainMenu.menu_state!=0) {
			pressed=checkButton(0, px, py);
		}
		if (game_state==GAME_MENU&&mainMenu.menu_state==0) {
			pressed=checkButton(3, px, py);
		}
		if (pressed==-1) {
			if (game_state==GAME_RUN) {
				if (map.my_state==1) {
					checkButton(5, px, py);
				}else if (map.my_state==19) {
					checkButton(4, px, py);
				}else{
					checkButton(0, px, py);
					map.pointerPressed(px, py);
				}
			}else if (game_state==M_BATTLE) {
				checkButton(2, px, py);
				checkButton(6, px, py);
			}else if (game_state==M_SMS_MENU) {
				checkButton(1, px, py);
			}else if (game_state!=M_SUB_MENU&&game_state!=M_GMAP) {
				checkButton(4, px, py);
			}else{
				checkButton(1, px, py);
				if (run_state==40) {
					if (checkTouch(1, 0, ii0, ii1)) {
						subMenu.hetu_selectX=0;
					}else if (checkTouch(1, 1, ii0, ii1)) {
						subMenu.hetu_selectX=1;
					}else if (checkTouch(1, 2, ii0, ii1)) {
						subMenu.hetu_selectX=2;
					}else if (checkTouch(1, 3, ii0, ii1)) {
						subMenu.hetu_selectX=3;
					}else if (checkTouch(1, 4, ii0, ii1)) {
						subMenu.hetu_selectX=4;
					}
				}else if (run_state==41) {
					if (checkTouch(2, 0, ii0, ii1)) {
						GameRun_Father.select_stateX=0;
					}else if (checkTouch(2, 1, ii0, ii1)) {
						GameRun_Father.select_stateX=1;
					}else if (checkTouch(2, 2, ii0, ii1)) {
						GameRun_Father.select_stateX=2;
					}else if (checkTouch(2, 3, ii0, ii1)) {
						GameRun_Father.select_stateX=3;
					}else if (checkTouch(2, 4, ii0, ii1)) {
						GameRun_Father.select_stateX=4;
					}
				}else if (run_state!=36&&run_state!=19&&run_state!=22) {
					if (run_state!=18&&run_state!=46) {
						if (run_state==101) {
							checkTouch(6, 0, ii0, ii1);
						}else{
							if (checkTouch(0, 0, ii0, ii1)) {
								GameRun_Father.select_stateX=getIndex_X(0, 0);
								GameRun_Father.select_stateY=getIndex_Y(0, 0);
							}
							if (checkTouch(0, 1, ii0, ii1)) {
								GameRun_Father.select_stateY=getIndex_Y(0, 1);
								keyPressed(KEY_SOFT1);
							}
						}
					}else if (checkTouch(3, 0, ii0, ii1)) {
						GameRun_Father.select_stateX=getIndex_X(3, 0);
						GameRun_Father.select_stateY=getIndex_Y(3, 0);
					}
				}else if (checkTouch(3, 0, ii0, ii1)) {
					//按所在页和行换算出格子序号
					if (GameRun_Father.select_stateS==0) {
						if (getIndex_Y(3, 0)==0) {
							GameRun_Father.select_stateY=getIndex_X(3, 0);
						}else if (getIndex_Y(3, 0)==1) {
							GameRun_Father.select_stateY=(byte) (getIndex_X(3, 0)+5);
						}else if (getIndex_Y(3, 0)==2) {
							GameRun_Father.select_stateY=(byte) (getIndex_X(3, 0)+10);
						}
					}else if (GameRun_Father.select_stateS==1) {
						if (getIndex_Y(3, 0)==0) {
							GameRun_Father.select_stateY=(byte) (getIndex_X(3, 0)+15);
						}else if (getIndex_Y(3, 0)==1) {
							GameRun_Father.select_stateY=(byte) (getIndex_X(3, 0)+20);
						}else if (getIndex_Y(3, 0)==2) {
							GameRun_Father.select_stateY=(byte) (getIndex_X(3, 0)+25);
						}
					}
				}
			}
		}
	}
}

public void pointerReleased(int px, int py) {
	keyReleased(key_rele);
}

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
	if (game_state==GAME_RUN&&map.my_state==0) {
		if (map.my_dir==1) {
			if (px>=Dot_x1+Diameter/2||px<=Dot_x||py>=Dot_y1) {
				checkButton(7, px, py);
			}
		}else if (map.my_dir==2) {
			if (px>=Dot_x1+Diameter/2||px<=Dot_x||py<=Dot_y1) {
				checkButton(7, px, py);
			}
		}else if (map.my_dir==3) {
			if (px>=Dot_x1||py>=Dot_y1+Diameter/2||py<=Dot_y) {
				checkButton(7, px, py);
			}
		}else if (map.my_dir==4&&(px<=Dot_x1||py>=Dot_y1+Diameter/2||py<=Dot_y)) {
			checkButton(7, px, py);
		}
	}
}

/** 返回命中的按钮序号+1，没有命中返回-1 */
public int checkButton(int check_no, int x, int y) {
	for (int i = 0; i < button_pos[check_no].length; i++) {
		if (x>=button_pos[check_no][i][0]&&x<button_pos[check_no][i][2]
				&&y>=button_pos[check_no][i][1]&&y<button_pos[check_no][i][3]) {
			key_rele=button_pos[check_no][i][4];
			keyPressed(button_pos[check_no][i][4]);
			i1=-1;
			i0=-1;
			return i+1;
		}
	}
	return -1;
}

/**
 * Edges are exclusive. The grid spans cell width × columns by cell height × rows. For example,
 * {255,85,26,5,26,3} accepts x in (255,385) and y in (85,163).
 */
public boolean checkTouch(int check_x, int check_y, int x, int y) {
	short[] t=Touch_pos[check_x][check_y];
	return x>t[0]&&x<t[0]+t[2]*t[3]&&y>t[1]&&y<t[1]+t[4]*t[5];
}

/**
 * This reads the last press position ii0, not a passed coordinate. For example, with the grid
 * above, ii0 = 300 gives (300-255)/26 = column 1.
 */
byte getIndex_X(int check_x, int check_y) {
	return (byte) ((ii0-Touch_pos[check_x][check_y][0])/Touch_pos[check_x][check_y][2]);
}

byte getIndex_Y(int check_x, int check_y) {
	return (byte) ((ii1-Touch_pos[check_x][check_y][1])/Touch_pos[check_x][check_y][4]);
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
 * The order matters here. A confirm key first dismisses a pending say() message. Next it pages an
 * open popTrip. During the battle tutorial steps it is dropped. Only otherwise is it copied to
 * every screen. Clearing gogoWordLen makes the marquee re-measure its text after any key.
 */
public void setKey(int key_code) {
	gogoWordLen=-1;

		key=key_code;
		if (this.say_c>0&&this.pressQueDing()) {
			this.first_paint=0;
			this.say_c=0;
			this.str_alert=0;
			key=-128;
			if (map!=null) {
				if (map.my_state==11) {
					map.my_state=0;
				}else if (map.my_state==17) {
					map.my_state=16;
				}
			}
		}else
			
			if (this.popTrip>0) {
				if (this.pressQueDing()) {
			// The popup shows two lines per page. For example, with 5 lines, pages start at 0, 2
			// and 4; at 4, 4 + 2 >= 5, so the popup closes instead of advancing.
			if (GameRun_Father.dialog_no2+2>=GameRun_Father.dialogData2.length) {
				this.popTrip=0;
				GameRun_Father.initDialog2();
				GameRun_Father.refreshIntro=1;
			}else{
				GameRun_Father.dialog_no2=GameRun_Father.dialog_no2+2;
		}
		
			}
				key=-128;
			} else if (game_state == M_BATTLE && battle.studyIndex < battle.studyMaxIndex
					|| (game_state == M_BATTLE && Info.taskOtherState[0] == 1 && battle.catchStudyIndex < battle.catchStudyMaxIndex)) {
			
			}else{
				key=key_code;
							GameRun_Father.key = key;
							if (currentShow!=null) {
									currentShow.key = key;
								}
							if (miji!=null) {
									miji.key = key;
				}
							if (sms!=null) {
								sms.key=key;
							}
				if (subMenu!=null)
					subMenu.key = key;
				if (battle!=null) {
					battle.key = key;
		}				
							}
			}

/**
 * say_c starts at 3 and counts up each frame. Flag 0 shows a mid message and flag 1 a bottom one,
 * which closes at 19. Flag 2 shows a get-item box, and flag 3 a mid alert. An alert holds say_c at
 * 3 until a confirm key clears str_alert.
 */
public void say(String string, int flag) {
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
	initDrawDialog2(string);
}

void flashString() {
	if (say_c!=0) {
		if (str_bottom!=null) {
			drawDialogBottom();
		}else if (str_mid!=null) {
			drawDialogMid();
		}else if (str_getItem!=null) {
			drawDialogGetItem();
		}
	}
	if (str_alert!=0) {
		say_c=3;
	}
}

		private void drawDialogBottom(){
			if (say_c>0) {
				GameRun_Father.translateDefault();
				showStringBottom();
				say_c++;
				if (say_c>=19) {
					say_c=0;
	}		
	}
		}

private void drawDialogMid(){
			if (say_c>0) {		
				drawPopTrip();
				say_c++;
				if (say_c>=say_show_time) {
					first_paint=0;
					say_c=0;
					if (map.my_state==17) {
						map.my_state=16;
					}
				}
	}
		}
private void drawDialogGetItem(){
	if (say_c>0) {		
		showStringGetItem();
		say_c++;
		if (say_c>=say_show_time) {
			say_c=0;		
}
}
}
public void showStringGetItem(){
		int y=180;
		int h=28;
		int w=GameRun_Father.dwidth+8;
		w=Math.max(w, GameRun_Father.FONT_WIDTH*8);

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
		drawTalkRect(320-w/2, y, w, h);
		if (say_c>=5) {
			GameRun_Father.drawDialog2(GameRun_Father.dialogX+200, y+6,10);
		}	
	}


	public void showStringBottom(){
		int y=336;
		int h=24;
		int w=240;
		drawTalkRect(200, y, w, h);
		GameRun_Father.drawDialog2(GameRun_Father.dialogX+200, y+5,10);
	}

	byte trip_c;

	public short table_x,table_y,table_w,table_h;


public void drawPopTrip(){
	
	int x=10;
	int y=168;
	int w=640;
	int h=Math.max(2, GameRun_Father.dialogData2.length)*16+4;
	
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
	
	drawTalkRect(320-w/2+200, y1, w-400, h);
		/** 文字写入 */
		if (trip_c>=5) {
	    GameRun_Father.drawDialog2( x+200, y-h/2+3, 10);
		}else{
			trip_c++;
		}

	
}
public void drawPopTripInMap(){
		if (GameRun_Father.dialogData2!=null) {
	
	int x=10;
	int y=168;
	int w=648;
	int h=Math.max(2, GameRun_Father.dialogData2.length)*16+4;
	
	/**3个阶段	背景出正常的半边(无边框) 无背景到正常背景(有边框有背景) 文字出*/
	if (this.mapTrip_c<4) {
		w=w/2;
		h=h/2;
		}else if (this.mapTrip_c<5) {
		w=w/4*3;
		h=h/4*3;
	}
	int y1=y-h+(h>>1);
	
	drawTalkRect(320-w/2+200, y1, w-400, h);
		/** 文字写入 */
		if (this.mapTrip_c>=5) {
	    GameRun_Father.drawDialog2( x, y-h/2+2, 10);
		}else{
			mapTrip_c++;
		}

		}
}
byte mapTrip_c;

void initDrawDialog2(String s) {
	GameRun_Father.getDialogs(s, GameRun_Father.LINE_WIDTH-400, 1);
	GameRun_Father.dialogClipX=0;
	GameRun_Father.dialog_no2=0;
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
public byte last_state;
public byte say_c;
public String word;
public short tablesWidth;
public byte mini_state=0;
public byte say_show_time=25;
private Oneal[] selectRect=new Oneal[7];

public void MoreGame_dialog() {
	try {
		midlet.platformRequest("http://wapgame.189.cn");
	} catch (ConnectionNotFoundException ex) {
		ex.printStackTrace();
	}
}
}
