/*
 * Builds one emulated machine and runs it on its own thread. The constructor picks a model from
 * which ROM slots of the configuration are filled. It builds that model's memory, display, sound,
 * calendar, tape, keyboard, I/O port and main CPU, plus a sub-CPU with drives when a disk ROM
 * loads. run() enters execute(), which runs one of sixteen frame loops, chosen by model family,
 * sound sync, CPU multiplier and disk state, until another thread clears contFL through pause().
 * The loop then parks with pauseFL set, so setters such as setTape, setDisk and dump change
 * devices while it waits; resume() or exit() release it.
 */
package hal8999.j80;

import hal8999.j80.device.cpu.uPD780;
import hal8999.j80.device.rtc.uPD1990;
import hal8999.j80.device.rtc.uPD4990;
import hal8999.j80.device.sound.opn_a.YM2608_Rhythm;
import hal8999.j80.disk.DiskDrive;
import hal8999.j80.disk.DiskIF;
import hal8999.j80.disk.DiskIO;
import hal8999.j80.disk.DiskMemory;
import hal8999.j80.pc80.Calender;
import hal8999.j80.pc80.Cmt;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.KanjiROM;
import hal8999.j80.pc80.Keyboard;
import hal8999.j80.pc80.crtc.Crtc80;
import hal8999.j80.pc80.crtc.Crtc88;
import hal8999.j80.pc80.crtc.Crtc8e;
import hal8999.j80.pc80.crtc.CrtcII;
import hal8999.j80.pc80.crtc.CrtcSR;
import hal8999.j80.pc80.crtc.CrtcV2;
import hal8999.j80.pc80.crtc.CrtcX2;
import hal8999.j80.pc80.ioport.MainIO;
import hal8999.j80.pc80.ioport.MainIO_80;
import hal8999.j80.pc80.ioport.MainIO_88;
import hal8999.j80.pc80.ioport.MainIO_8e;
import hal8999.j80.pc80.ioport.MainIO_II;
import hal8999.j80.pc80.ioport.MainIO_SR;
import hal8999.j80.pc80.ioport.MainIO_V2;
import hal8999.j80.pc80.ioport.MainIO_X2;
import hal8999.j80.pc80.ioport.MainIO_XA;
import hal8999.j80.pc80.memory.Memory80;
import hal8999.j80.pc80.memory.Memory88;
import hal8999.j80.pc80.memory.MemoryII;
import hal8999.j80.pc80.memory.MemorySR;
import hal8999.j80.pc80.memory.MemoryV2;
import hal8999.j80.pc80.sound.SoundIF;
import hal8999.j80.pc80.sound.extport.SoundBUS;
import hal8999.j80.pc80.sound.onboard.SoundSYS;
import hal8999.j80.pc80.sound.onboard.SoundSYS_80;
import hal8999.j80.pc80.sound.onboard.SoundSYS_88;
import hal8999.j80.pc80.sound.onboard.SoundSYS_SR;
import hal8999.j80.pc80.sound.onboard.SoundSYS_V2;
import hal8999.j80.pc80.sound.onboard.SoundSYS_XA;
import hal8999.j80.pc80.sound.prnport.SoundPRN;
import hal8999.j80.util.JPanel80;
import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.File;

//エミュレータ本体
public final class PC8000 implements Runnable
{
	//Dipsからの設定値
	public static final int CFG_DIPSW	= 0x0FFFFF;
	public static final boolean CFG_CLEAR	= false;	//true: RAM cleared on reset
	public static final boolean CFG_BOOST	= false;	//true:結果的に高速化

	//デバッグフラグ
	public static final int CFG_DEBUG_SYSTEM	= 0;
	/**
	 * Debug ids are bit positions in bugSW, where a clear bit means the trace is on; toggleDebug
	 * has device cases for ids 1 to 4, and CFG_DEBUG_SYSTEM has none.
	 */
	public static final int CFG_DEBUG_MEMORY	= 1;
	public static final int CFG_DEBUG_CRTC		= 2;
	public static final int CFG_DEBUG_SOUND	= 3;
	public static final int CFG_DEBUG_DISK		= 4;

	//ID
	public static final int CFG_ID_8001		= 0;	//PC-8001
	/**
	 * Model ids are compared by order. Ids below CFG_ID_8801 run the loops without tape timer
	 * calls and get the sound interface built with its last flag true. setClock keeps levels above
	 * 0 only from CFG_ID_88X2 up.
	 */
	public static final int CFG_ID_80II		= 1;	//PC-8001mkII
	public static final int CFG_ID_80SR		= 2;	//PC-8001mkIISR
	public static final int CFG_ID_8801		= 3;	//PC-8801/mkII
	public static final int CFG_ID_88V2		= 4;	//PC-8801mkIISR
	public static final int CFG_ID_88X2		= 5;	//PC-88(8MHz)
	/**
	 * Ids 8 to 10 and CFG_ID_DEBUG are not models; getConfig builds the option lists for the CPU
	 * multiplier, BASIC mode, clock and trace menus from them.
	 */
	public static final int CFG_ID_DOUBLER	= 8;	//CPU速度設定
	public static final int CFG_ID_BASIC	= 9;	//BASIC動作モード
	public static final int CFG_ID_CLOCK	= 10;	//動作周波数(MHz)

	public static final int CFG_ID_DEBUG	= 16;	//デバッグ設定

	//一時停止時の書き込み待ち時間(msec)
	public static final int RESUME_TIMER_MENU = 100;
	/**
	 * pause() without an argument uses this value. Once contFL, busReady and prnReady all allow
	 * it, execute() sleeps resumeTimer ms and checks them again before leaving the pause.
	 */
	public static final int RESUME_TIMER_EXIT = 10;

	//dipswを内部変換
	public static final Config80 getConfig(int id)
	{
		// Returns null for any id without a case, such as 6, 7 or 11 to 15. Where a machine table
		// passes a second int array, that array has one entry per label (10, 22 and 24 entries).
		Config80 config = null;
		switch(id)
		{
		case CFG_ID_8001:	//PC-8001
			config = new Config80(
				new String[]
				{ null, null, null, null, null, null, "WAIT" }
				,null ,CFG_DIPSW);
			break;
		case CFG_ID_80II:	//PC-8001mkII
			config = new Config80(
				new String[]
				{
					"N-BASIC"					//BASIC
				,	"SW7"						//SW7
				,	"SW6"						//SW6
				,	"SW5"						//SW5
				,	"SW4"						//SW4
				,	"SW3"						//SW3
				,	"Memory WAIT"				//WAIT
				,	"SW1 (no use)"
				}
				,null ,CFG_DIPSW);
			break;
		case CFG_ID_80SR:	//PC-8001mkIISR
			config = new Config80(
				new String[]
				{
					"N80SR-BASIC"				// 0:BASIC
				,	"N-BASIC"					// 1:BASIC
				,	null ,null ,null ,null
				,	"Memory WAIT"				// 6:WAIT
				,	"Bus 1 Compatible"			// 7
				,	"N80 : Normal Speed"		// 8
				,	"SW6 (no use)"				// 9
				}
				,new int[]
				{ 1 ,0 ,-1 ,-1 ,-1 ,-1 ,6 ,9 ,8 ,7 }
				,CFG_DIPSW);
			break;
		case CFG_ID_8801:	//PC-8801/mkII
			config = new Config80(
				new String[]
				{
					"TERMINAL"					// 0:BASIC
				,	"N-BASIC"					// 1:BASIC
				,	null
				,	"Hi-Res Display (24kHz)"	// 3:HIRES
				,	null
				,	"Memory WAIT"				// 5:WAIT
				,	"Disable CMD SING"			// 6
				,	null
				,	"N88 : 80 column"			// 8
				,	"N88:25 line"				// 9
				,	null, null, null, null
				,	"SW1-5 : S ON"				//14:xS
				,	"SW1-6 : DEL ON"			//15:DEL
				,	"SW2-1 : Parity ON"			//16:Parity
				,	"SW2-2 : even"				//17:Parity
				,	"SW2-3 : 8bit"				//18:ASCII8
				,	"SW2-4 : StopBit=2"			//19:STOP
				,	"SW2-5 : X ON"				//20:XON
				,	"SW2-6 : Half Duplex"		//21:HALF
				}
				,new int[]
				{
					 1 , 0,-2,10,-2
					,6,11,-2, 2, 3
					,-1,-1,-1,-2, 4
					, 5,12,13,14,15
					,16,17
				}
				,CFG_DIPSW);
			break;
		case CFG_ID_88V2:	//PC-8801mkIISR
		// Both ids share one table, so the two models built from ROM slot 19 get the same switch
		// layout.
		case CFG_ID_88X2:	//PC-88(8MHz)
			config = new Config80(
				new String[]
				{
					"TERMINAL"					// 0:BASIC
				,	"N-BASIC"					// 1:BASIC
				,	"N88 : V2 MODE"				// 2:N/V2
				,	"N/V1 : S (Normal Speed)"	// 3:S
				,	null
				,	"Hi-Res Display (24kHz)"	// 5:HIRES
				,	null
				,	"Memory WAIT"				// 7:WAIT
				,	"Disable CMD SING"			// 8:no SING
				,	"Bus 1 Compatible"			// 9
				,	null,"SW1-10 (no use)"		//11:no use
				,	null,"N88 : 80 column"		//13
				,	"N88:25 line"				//14
				,	null
				,	"SW1-5 : S ON"				//16:xS
				,	"SW1-6 : DEL ON"			//17:DEL
				,	"SW2-1 : Parity ON"			//18:Parity
				,	"SW2-2 : even"				//19:Parity
				,	"SW2-3 : 8bit"				//20:ASCII8
				,	"SW2-4 : StopBit=2"			//21:STOP
				,	"SW2-5 : X ON"				//22:XON
				,	"SW2-6 : Half Duplex"		//23:HALF
				}
				,new int[]
				{
					 1, 0,19,18,-2
					,10,-2,6,11, 9
					,-1,7 ,-2,2, 3
					,-2, 4,5,12,13
					,14,15,16,17
				}
				,CFG_DIPSW);
			break;
		case CFG_ID_DOUBLER:	//CPU倍率
			// The index of these choices is the doubler value 0 to 4, used as a shift count in the
			// exec loops. Choice 2 ("x4") shifts cycles right by 2, so four main CPU cycles count
			// as one clock of frame time.
			config = new Config80(
				new String[]{ "x1", "x2", "x4", "x8", "x16" }, 0);
			break;
		case CFG_ID_BASIC:	//BASIC setting
			config = new Config80(
				new String[]
				{ "N-BASIC", "N88-BASIC V1", "N88-BASIC V2" }, 0);
			break;
		case CFG_ID_CLOCK:	//clock setting
			// Levels 0 to 2 match setClock's argument; only level 0 sets bit 7 of data0x6E, and
			// models below CFG_ID_88X2 are forced to 0.
			config = new Config80(new String[]{ "4MHz", "8MHz S", "8MHz H" }, 0);
			break;
		case CFG_ID_DEBUG:
			// Five labels for bits 0 to 4 of bugSW; 31 is those five bits all set.
			config = new Config80(
				new String[]
				{
					"Trace : SYSTEM"
				,	"Trace : MEMORY"
				,	"Trace : CRTC"
				,	"Trace : SOUND"
				,	"Trace : DISK"
				}
				,null ,31);
			break;
		default:
			break;
		}
		return config;
	}

	//レジューム用ロック
	private volatile boolean contFL = true;
	/**
	 * Set by the emulation thread once parked and cleared just before it resumes; pause() spins on
	 * it, so a second pause() while parked returns at once.
	 */
	private volatile boolean pauseFL;
	/**
	 * Milliseconds execute() sleeps between seeing the release flags and checking them again;
	 * written by pause(timer).
	 */
	private volatile int resumeTimer;

	//コントローラ
	private IntCtrler80 ic;		//割込みコントローラ
	private Memory80 memory;
	private Crtc80 crtc;
	private SoundIF sound;		//サウンドコントローラ
	private Calender calender;
	private Cmt cmt;			//データレコーダー
	private KanjiROM kanji;
	private Keyboard keyboard;	//キーボードコントローラ

	private uPD780 cpu;			//Main-CPU
	private MainIO ioport;
	private DiskIF diskif;		//ディスクI/F
	/**
	 * Copy of cfg.PC80type taken after the ROM checks; execute(), setClock, toggleMode and the
	 * sound setup compare it against the model ids.
	 */
	private int PC80type;
	private int sampleRate;
	/**
	 * Same array object as cfg.vol, so setVolume changes the configuration too; row 1 goes to the
	 * sound bus and row 2 to the printer port sound.
	 */
	private int[][] volume;
	/**
	 * -1 means no bus assigned yet, so the first setSoundBUS call with any other value is applied.
	 */
	private int bus = -1;
	/**
	 * Held false while setSoundBUS swaps the bus device; a parked execute() does not resume until
	 * it is true again.
	 */
	private volatile boolean busReady = true;

	/**
	 * Same pattern for the printer port sound, driven by setSoundPRN.
	 */
	private int prn = -1;
	private volatile boolean prnReady = true;

	private boolean clear;		//RAMクリアフラグ(true: cleared on reset, false: kept)
	private boolean boost;		//true:サウンド同期無しで高速動作
	/**
	 * Shift count for main CPU cycles; 0 picks the loops without the remainder bookkeeping.
	 * execute() reads it only when choosing a loop, so a change takes effect after the next pause.
	 */
	private int  doubler;		//CPU高速化倍率(0,1,2,3,4)

	//本体設定フラグ
	private int dipSW;		//SW1-SW2
	/**
	 * Only bit 7 changes after construction: setClock sets it for clock level 0 and clears it
	 * otherwise, keeping the low 7 bits; it starts as 0x00FF.
	 */
	private int data0x6E;

	//ポート読出し用
	private int data0x30;	//動作モード
	/**
	 * Both port values derive from dipSW. Port 0x30 holds its low 6 bits with bits 6 and 7 forced
	 * on, and port 0x31 holds bits 12 and up. toggleMode recomputes both after each flip.
	 */
	private int data0x31;	//アプリケーション

	//割り込み管理
	private boolean INTready;
	/**
	 * Frame state carried between calls. Each exec loop loads it and, when contFL stops it, saves
	 * the overshoot past 6656, so a pause neither loses nor repeats states.
	 */
	private int INTstate;

	/**
	 * Read from the sound interface once in the constructor. When false, execute() always uses the
	 * unsynchronized loops and toggleDebug reports the sound trace off.
	 */
	private boolean soundReady;

	//ディスクコントローラ
	private DiskMemory diskmem;	//ディスクメモリ
	private DiskDrive drive;	//フロッピーディスクドライブ
	private DiskIO diskio;

	private uPD780 subcpu;			//Sub-CPU
	/**
	 * Taken from cfg.powdsk only when disk memory exists. While true, execute() chooses the disk
	 * loops, which need subcpu, drive and diskmem to be set.
	 */
	private boolean diskOnline;	//true:ディスク接続

	/**
	 * True from the start of execute() until its finally block; exit() waits for it to drop.
	 */
	private volatile boolean running;
	/**
	 * Set true by execute() on the emulation thread; until then pause(), resume() and reset() do
	 * nothing. exit() clears it so the outer loop ends.
	 */
	private volatile boolean power;

	private int bugSW;			//デバッグスイッチ

	/**
	 * Balance of sub-CPU states. The disk loops add main clocks to it and run the sub-CPU while it
	 * is positive, so between steps it is zero or negative and carries the sub-CPU's overshoot
	 * into later frames.
	 */
	private int SUBstate;		//SubCPUのステート負債

	/**
	 * The first filled ROM slot in the order 19, 10, 8, 5 chooses the model, falling back to
	 * CFG_ID_8001; slot 19 gives CFG_ID_88X2 when enhance is 2 or 3, else CFG_ID_88V2. Each branch
	 * writes names and flags back into cfg, rebuilds cfg.dipSW and the stored switch value, and
	 * creates that model's devices around the shared ic and VRAM. Then come the CPU, sound
	 * interface, bus and printer sound, clock, trace flags and port values, and last the optional
	 * disk side.
	 */
	public PC8000(j80cfg cfg, JPanel80 panel80)
	{
		clear = cfg.clear;
		sampleRate = cfg.sound[1];
		volume = cfg.vol;
		bugSW = cfg.bugSW.getValue();
		// Six rhythm sample slots are set up with the configured sample rate before any sound
		// object is built.
		for(int i = 0 ;i < 6 ;++i)
		 YM2608_Rhythm.initRHYTHM(i, cfg.rhythm[i], sampleRate);

		diskif = new DiskIF();
		ic = new IntCtrler80();
		cmt = new Cmt(cfg,ic);
		// The same array is handed to both the display controller and the memory in every branch;
		// outside the CFG_ID_8001 branch a 0x4000-int VRAM2 is shared the same way.
		int[] VRAM = new int[0x010000];
		SoundSYS sound80;
		if(cfg.rom[19] != null)
		{
			if(cfg.enhance == 2 || cfg.enhance == 3)
			{
				cfg.PC80type = PC8000.CFG_ID_88X2;
				if(cfg.PC80name == null) cfg.PC80name = (cfg.enhance == 3) ? "PC-88(8MHz)+OPNA" : "PC-88(8MHz)";
				cfg.PCGname = "PCG8800";
				cfg.DIPname = "DIP/Jumper SW";

				cfg.dipSW = getConfig(cfg.PC80type);
				// Keeps the low 20 bits of the saved value and forces this model's bits on.
				// Whatever setValue returns is stored in both this.dipSW and cfg.dipsw. Each
				// branch forces a different mask.
				this.dipSW = cfg.dipsw = cfg.dipSW.setValue((cfg.dipsw & 0x0FFFFF) | 0x000100);	//dipSWにdipswを反映
				// Must follow the line above, since getBasicMode reads this.dipSW.
				cfg.basic.setValue(getBasicMode());			//BASIC ROMを置き換え
				cfg.caps = true;
				cfg.tab2 = false;

				// The two variants differ only in the sound system and I/O port classes; both use
				// the uPD4990 calendar and keyboard argument 0x0F.
				if(cfg.enhance == 3)
				{
					SoundSYS_XA sndXA = new SoundSYS_XA(cfg, dipSW, ic);
					sound80 = sndXA;
					this.calender = new Calender(new uPD4990());
					this.keyboard = new Keyboard(cfg, 0x0F);
					int[] VRAM2 = new int[0x4000];
					CrtcX2 crtc = new CrtcX2(cfg, dipSW, panel80, ic, VRAM, VRAM2);
					this.crtc = crtc;
					MemoryV2 memory = new MemoryV2(cfg, dipSW, VRAM, VRAM2, crtc);
					this.memory = memory;
					this.kanji = new KanjiROM(cfg);
					this.ioport = new MainIO_XA(cfg, this, ic, memory, crtc, sndXA, keyboard, calender, cmt, kanji, diskif);
				}
				else
				{
					SoundSYS_V2 sndV2 = new SoundSYS_V2(cfg, dipSW, ic);
					sound80 = sndV2;
					this.calender = new Calender(new uPD4990());
					this.keyboard = new Keyboard(cfg, 0x0F);
					int[] VRAM2 = new int[0x4000];
					CrtcX2 crtc = new CrtcX2(cfg, dipSW, panel80, ic, VRAM, VRAM2);
					this.crtc = crtc;
					MemoryV2 memory = new MemoryV2(cfg, dipSW, VRAM, VRAM2, crtc);
					this.memory = memory;
					this.kanji = new KanjiROM(cfg);
					this.ioport = new MainIO_X2(cfg, this, ic, memory, crtc, sndV2, keyboard, calender, cmt, kanji, diskif);
				}
			}
			else
			{
				cfg.PC80type = PC8000.CFG_ID_88V2;
				if(cfg.PC80name == null) cfg.PC80name = "PC-8801mkIISR";
				cfg.PCGname = "PCG8800";
				cfg.DIPname = "DIP/Jumper SW";

				cfg.dipSW = getConfig(cfg.PC80type);
				this.dipSW = cfg.dipsw = cfg.dipSW.setValue((cfg.dipsw & 0x0FFFFF) | 0x000100);	//dipSWにdipswを反映
				cfg.basic.setValue(getBasicMode());			//BASIC ROMを置き換え
				cfg.caps = true;
				cfg.tab2 = false;

				SoundSYS_V2 sndV2 = new SoundSYS_V2(cfg, dipSW, ic);
				sound80 = sndV2;
				// Unlike the branch above, this model uses the uPD1990 calendar, keyboard argument
				// 0x0C, CrtcV2 and MainIO_V2.
				this.calender = new Calender(new uPD1990());
				this.keyboard = new Keyboard(cfg, 0x0C);
				int[] VRAM2 = new int[0x4000];
				CrtcV2 crtc = new CrtcV2(cfg, dipSW, panel80, ic, VRAM, VRAM2);
				this.crtc = crtc;
				MemoryV2 memory = new MemoryV2(cfg, dipSW, VRAM, VRAM2, crtc);
				this.memory = memory;
				this.kanji = new KanjiROM(cfg);
				this.ioport = new MainIO_V2(cfg, this, ic, memory, crtc, sndV2, keyboard, calender, cmt, kanji, diskif);
			}
		}
		else if(cfg.rom[10] != null)
		{
			cfg.PC80type = PC8000.CFG_ID_8801;
			if(cfg.PC80name == null) cfg.PC80name = "PC-8801/mkII";
			cfg.PCGname = "PCG8800";
			cfg.DIPname = "DIP/Jumper SW";

			cfg.dipSW = getConfig(cfg.PC80type);
			this.dipSW = cfg.dipsw = cfg.dipSW.setValue((cfg.dipsw & 0x0FFFFF) | 0x0C0380);	//dipSWにdipswを反映
			cfg.caps = true;
			cfg.tab2 = false;

			// This sound system is built without the interrupt controller.
			SoundSYS_88 sound88 = new SoundSYS_88(cfg, dipSW);
			sound80 = sound88;
			this.calender = new Calender(new uPD1990());
			this.keyboard = new Keyboard(cfg, 0x0C);
			int[] VRAM2 = new int[0x4000];
			Crtc88 crtc = new Crtc88(cfg, dipSW, panel80, ic, VRAM, VRAM2);
			this.crtc = crtc;
			Memory88 memory = new Memory88(cfg, dipSW, VRAM, VRAM2, crtc);
			this.memory = memory;
			this.kanji = new KanjiROM(cfg);
			this.ioport = new MainIO_88(cfg, this, ic, memory, crtc, sound88, keyboard, calender, cmt, kanji, diskif);
		}
		else if(cfg.rom[8] != null)
		{
			cfg.PC80type = PC8000.CFG_ID_80SR;
			if(cfg.PC80name == null) cfg.PC80name = "PC-8001mkIISR";
			// No PCG name for this model; every other branch sets one.
			cfg.PCGname = null;
			cfg.DIPname = "DIP SW";

			cfg.dipSW = getConfig(cfg.PC80type);
			this.dipSW = cfg.dipsw = cfg.dipSW.setValue((cfg.dipsw & 0x0FFFFF) | 0x0FFC3C);	//dipSWにdipswを反映
			cfg.caps = true;
			cfg.tab2 = true;

			SoundSYS_SR soundSR = new SoundSYS_SR(cfg, ic);
			sound80 = soundSR;
			this.calender = new Calender(new uPD1990());
			this.keyboard = new Keyboard(cfg, 0x0C);
			int[] VRAM2 = new int[0x4000];
			CrtcSR crtc = new CrtcSR(cfg, dipSW, panel80, ic, VRAM, VRAM2);
			this.crtc = crtc;
			MemorySR memory = new MemorySR(cfg, dipSW, VRAM, VRAM2, crtc);
			this.memory = memory;
			this.kanji = new KanjiROM(cfg);
			this.ioport = new MainIO_SR(cfg, this, ic, memory, crtc, soundSR, keyboard, calender, cmt, kanji, diskif);
		}
		else if(cfg.rom[5] != null)
		{
			cfg.PC80type = PC8000.CFG_ID_80II;
			if(cfg.PC80name == null) cfg.PC80name = "PC-8001mkII";
			cfg.PCGname = "PCG8200";
			cfg.DIPname = "Mode Select";

			cfg.dipSW = getConfig(cfg.PC80type);
			this.dipSW = cfg.dipsw = cfg.dipSW.setValue((cfg.dipsw & 0x0FFFFF) | 0x0FFF00);	//dipSWにdipswを反映
			// Caps starts false only in this branch.
			cfg.caps = false;

			cfg.tab2 = true;
			SoundSYS_80 sound80II = new SoundSYS_80(cfg);
			sound80 = sound80II;
			this.calender = new Calender(new uPD1990());
			this.keyboard = new Keyboard(cfg, 0x0C);
			int[] VRAM2 = new int[0x4000];
			CrtcII crtc = new CrtcII(cfg, panel80, ic, VRAM, VRAM2);
			this.crtc = crtc;
			MemoryII memory = new MemoryII(cfg, dipSW, VRAM, VRAM2, crtc);
			this.memory = memory;
			this.kanji = new KanjiROM(cfg);
			this.ioport = new MainIO_II(cfg, this, ic, memory, crtc, sound80II, keyboard, calender, cmt, kanji, diskif);
		}
		else
		{
			// The fallback branch sets no DIPname and leaves kanji null, which reset() checks for.
			cfg.PC80type = PC8000.CFG_ID_8001;
			if(cfg.PC80name == null) cfg.PC80name = "PC-8001";
			cfg.PCGname = "PCG8100";

			cfg.dipSW = getConfig(cfg.PC80type);
			this.dipSW = cfg.dipsw = cfg.dipSW.setValue((cfg.dipsw & 0x0FFFFF) | 0x0FFFBF);	//dipSWにdipswを反映
			cfg.caps = true;
			cfg.tab2 = false;

			SoundSYS_80 sound80II = new SoundSYS_80(cfg);
			sound80 = sound80II;
			this.calender = new Calender(new uPD1990());
			this.keyboard = new Keyboard(cfg, 0x0C);
			// enhance 1 swaps in Crtc8e and MainIO_8e; neither path here allocates VRAM2 or a
			// kanji ROM.
			if(cfg.enhance == 1)
			{
				Crtc8e crtcev = new Crtc8e(cfg, panel80, VRAM);
				this.crtc = crtcev;
				this.memory = new Memory80(cfg, dipSW, VRAM, crtcev);
				this.ioport = new MainIO_8e(cfg, this, ic, this.memory, crtcev ,sound80II, keyboard, calender, cmt, diskif);
			}
			else
			{
				// Assigns the field directly, so the I/O port below receives this.crtc.
				crtc = new Crtc80(cfg ,panel80, VRAM);
				this.memory = new Memory80(cfg, dipSW, VRAM, crtc);
				this.ioport = new MainIO_80(cfg, this, ic, this.memory, this.crtc, sound80II, keyboard, calender, cmt, diskif);
			}
		}
		// Built only after the chosen branch has set memory and the I/O port.
		cpu = new uPD780(this.memory, ioport, ic);
		// Must come before setClock below, which reads PC80type.
		this.PC80type = cfg.PC80type;
		// The last argument is true only for the models below CFG_ID_8801.
		this.sound = SoundIF.createSoundIF(cfg,sound80,ic,(PC80type < CFG_ID_8801));
		this.soundReady = sound.isEnabled();

		//BUSの割り当てがあった場合処理
		SoundBUS.setDisabled(cfg);
		// Since this.bus and this.prn start at -1, any configured value other than -1 is applied
		// here.
		this.setSoundBUS(cfg.bus.getValue());
		this.setSoundPRN(cfg.prn.getValue());

		this.boost = cfg.boost;
		this.doubler = cfg.doubler.getValue();
		this.data0x6E = 0x00FF;
		// Needs memory, crtc and PC80type in place; a level above 0 is dropped to 0 below
		// CFG_ID_88X2.
		this.setClock(cfg.clock.getValue());
		// Applies the saved trace flags (bit clear = on): toggleDebug flips back the bit flipped here
		// and tells the device. The disk drive's flag is applied once the drive exists.
		for(int i = CFG_DEBUG_MEMORY ;i < CFG_DEBUG_DISK ;++i)
		 if((bugSW & (1 << i)) == 0) { bugSW ^= 1 << i; toggleDebug(i); }
		// For example, a dipSW of 0x0FFFBF gives 0xFF for port 0x30 (0x3F | 0xC0) and 0xFF for
		// port 0x31 (0x0FFFBF >>> 12).
		this.data0x30 = (this.dipSW & 0x00003F) | 0x0000C0;
		this.data0x31 = this.dipSW >>> 12;
		// Disk hardware exists only if ROM slot 4 is filled and DiskMemory reports itself enabled;
		// otherwise diskmem stays null.
		if(cfg.rom[4] != null)
		{
			this.diskmem = new DiskMemory(cfg);
			if(!diskmem.isEnabled()) this.diskmem = null;
		}
		// Without disk memory, drive, diskio and subcpu stay null and diskOnline stays false.
		// Methods that use them check diskmem or diskOnline first.
		if(this.diskmem == null) return;
		this.drive = new DiskDrive(cfg.diskImage.length, cfg.d88list.length());
		this.diskio = new DiskIO(drive, diskif);
		// The sub-CPU gets the disk memory and disk I/O, and no interrupt controller.
		this.subcpu = new uPD780(this.diskmem, this.diskio, null);
		this.diskOnline = cfg.powdsk;
		diskif.setEnable(diskOnline);
		// The trace loop above stops before CFG_DEBUG_DISK, so the disk flag is applied here
		// without flipping bugSW.
		if((bugSW & (1 << CFG_DEBUG_DISK)) == 0) drive.setDebug(true);
	}

	//リセット(マシン側からの発行)
	public void reset()
	{
		// Does nothing before execute() has set power. pause() first parks the emulation thread so
		// devices are reset while no loop runs. The loop stays parked until resume(), and clear
		// decides whether RAM is cleared.
		if(!power) return;

		pause();
		System.out.print(">");

		INTready = false;
		// The interface is reset before the disk branch below re-enables it according to
		// diskOnline.
		diskif.reset();
		keyboard.reset(false);

		//他コントローラのリセット
		if(kanji != null) kanji.reset();
		cmt.reset();
		cpu.reset();
		ic.reset();
		crtc.reset(clear);
		calender.reset();
		sound.reset(clear);
		memory.reset(clear);
		// The disk side is reset whenever disk memory exists, even while offline.
		if(diskmem != null)
		{
			System.out.print(">");
			subcpu.reset();			//SubCPU
			drive.reset();
			diskmem.reset(clear);
			diskif.setEnable(diskOnline);
		}
		System.out.println(" RESET     ");
	}

	public void exit()
	{
		// Parks the loop, drops power, then sets contFL so the parked loop leaves its wait, sees
		// power false and shuts the devices down; the caller waits until running is false. If
		// execute() never started, pause() returns at once and running is already false.
		pause();
		this.power = false;
		this.contFL = true;
		try{
		while(running) Thread.sleep(10);
		}catch(InterruptedException e){ Utilities80.abend(e); }
	}

	public void pause()
	{
		this.pause(PC8000.RESUME_TIMER_EXIT);
	}

	public void pause(int timer)
	{
		// Does nothing until execute() has set power. Must be called from a thread other than the
		// one in execute(), since only that thread sets pauseFL; the call blocks until it does.
		if(!this.power) return;

		this.resumeTimer = timer;
		contFL = false;	//これを呼ばないとpausemodeには入らない
		try{
		while(!pauseFL) Thread.sleep(10);
		}catch(InterruptedException e){ Utilities80.abend(e); }
	}

	public void resume()
	{
		// A no-op when not powered or not paused. The loop still waits resumeTimer ms, and for
		// busReady and prnReady, before running.
		if(!power) return;
		if(contFL) return;
		contFL = true;
	}

	//割り込み許可
	public void setData0xE6(int data)
	{
		// Bit 0 of the written value enables the interrupt 2 that every exec loop raises at the
		// end of a frame; 0x03 enables it and 0x02 disables it.
		INTready = (data & 0x01) == 0x01;
	}

	public int getData0x30()
	{
		return data0x30;
	}

	public int getData0x31()
	{
		return data0x31;
	}

	public int getData0x6E()
	{
		return data0x6E;
	}

	private void execute()
	{
		// Set before power, so exit() waiting on it also covers the device shutdown at the end.
		running = true;

		//サウンド同期チェック
		boolean filterInit = soundReady && !boost;
		// power becomes true only here, on the emulation thread; before this point pause() and
		// reset() return at once.
		power = true;
		try{
		while (power)
		{
			// Each pass, including the one after every pause, resumes display and sound before a
			// loop runs.
			crtc.resume();
			sound.resume();

			if(filterInit)
			{
				//フィルタ初期化
				filterInit = false;
				// Only on the first pass with synced sound: 30 frames' worth of 6656 clocks go to
				// sound before any CPU step runs.
				for(int i = 0 ;i < 30 ;++i)
				{
					sound.execute(6656);
					sound.execute();
				}
			}

			//エミュレーションループ
			if(PC80type < CFG_ID_8801)
			{
				// Synced loops are used only when sound is ready and boost is off. Then doubler
				// and diskOnline pick the variant, and all four values are read fresh on each
				// pass.
				if(soundReady && !boost)
				{
					if(doubler == 0)
					{
						if(diskOnline) exec_disk();
						else exec();
					}
					else
					{
						if(diskOnline) exec_disk(doubler);
						else exec(doubler);
					}
				}
				else
				{
					//サウンド初期化
					sound.initTimer(boost);
					if(doubler == 0)
					{
						if(diskOnline) execS_disk();
						else execS();
					}
					else
					{
						if(diskOnline) execS_disk(doubler);
						else execS(doubler);
					}
				}
			}
			else //N88BASIC
			{
				// Same choice as above, but these loops also advance the tape timer on every CPU
				// step.
				if(soundReady && !boost)
				{
					if(doubler == 0)
					{
						if(diskOnline) exec_disk_88();
						else exec_88();
					}
					else
					{
						if(diskOnline) exec_disk_88(doubler);
						else exec_88(doubler);
					}
				}
				else
				{
					//サウンド初期化
					sound.initTimer(boost);
					if(doubler == 0)
					{
						if(diskOnline) execS_disk_88();
						else execS_88();
					}
					else
					{
						if(diskOnline) execS_disk_88(doubler);
						else execS_88(doubler);
					}
				}
			}

			//ポーズ
			sound.pause();
			// Reached when the chosen loop returns because contFL went false. Sound and, with disk
			// memory, the drive are paused before anything else.
			if(diskmem != null) drive.pause();
			// Set only after sound and drive are paused, so a pause() caller returns with both
			// already stopped.
			pauseFL = true;

			//再開待ち
			while(true)
			{
				// Both checks must pass across a resumeTimer sleep, so a pause() or a bus swap
				// arriving during the sleep keeps the loop parked.
				if(contFL && busReady && prnReady)
				{
					Thread.sleep(resumeTimer);
					if(contFL && busReady && prnReady)
					{
						pauseFL = false;
						break;
					}
				}
				Thread.sleep(10);	//sleep中はCPU消費無し
			}
		}
			// Reached once exit() clears power; devices are shut down on the emulation thread
			// before running drops.
			sound.exit();
			crtc.exit();
			cmt.exit();
			calender.exit();
		}catch (InterruptedException e) { Utilities80.abend(e); }
		finally{
			running = false;
		}
	}

	//サウンド同期あり
	private void exec() throws InterruptedException
	{
		// Runs 6656-state frames: each CPU step's cycles plus memory wait go to crtc.execute,
		// whose result counts toward the frame and drives sound. State past 6656 carries over,
		// e.g. 6650 plus a 10-clock step ends the frame at 6660 and the next starts at 4. Each
		// frame ends with the interrupt, the per-frame sound call and the calendar and keyboard
		// timers.
		int state = INTstate;
		while (contFL)
		{
			int clk;
			for (; state < 6656; state += clk)
			{
				clk = crtc.execute(cpu.execute() + memory.getWait());
				sound.execute(clk);
			}

			//CRTCの割り込み
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	//サブCPU対応用
	private void exec_disk() throws InterruptedException
	{
		int state  = INTstate;
		// Same frame as exec, plus a sub-CPU balance that persists in SUBstate across pauses.
		int stateS = SUBstate;

		while (contFL)
		{

			while (state < 6656)
			{
				int clk = crtc.execute(cpu.execute() + memory.getWait());
				sound.execute(clk);
				state += clk;

				// The sub-CPU runs until its balance is no longer positive, counting disk memory
				// wait. For example, -3 plus an 11-clock main step gives 8; a 10-state sub-CPU
				// step then brings it to -2, which carries over.
				stateS += clk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			//CRTCの割り込み
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//サウンド同期あり
	private void exec(int dbr) throws InterruptedException
	{
		int state = INTstate;
		// subCounter keeps the cycles below one shifted clock. It is local and starts at 0 on each
		// entry.
		int subCounter = 0;
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			int clk;
			for (; state < 6656; state += clk)
			{
				int cycles = subCounter + cpu.execute();
				// With dbr 2 the mask is 3: a remainder of 1 plus a 10-cycle step gives 11, so 2
				// clocks go on and 3 carry to the next step.
				subCounter = cycles & subMask;
				clk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound.execute(clk);
			}

			//CRTCの割り込み
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	private void exec_disk(int dbr) throws InterruptedException
	{
		int state = INTstate;
		int stateS = SUBstate;
		int subCounter = 0;
		// Combines the multiplier with the sub-CPU balance. The sub-CPU is driven by the shifted
		// clocks, so it does not speed up with dbr.
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			while (state < 6656)
			{
				int cycles = subCounter + cpu.execute();
				subCounter = cycles & subMask;
				int clk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound.execute(clk);
				state += clk;

				stateS += clk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//サウンド同期なし
	private void execS() throws InterruptedException
	{
		// Same frame as exec, but sound is driven through _execute, and each frame ends with
		// _execute(boost) instead of execute().
		int state = INTstate;
		while (contFL)
		{
			int clk;
			for (; state < 6656; state += clk)
			{
				clk = crtc.execute(cpu.execute() + memory.getWait());
				sound._execute(clk);
			}
			if (INTready) ic.interrupt(2);
			sound._execute(boost);
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	//サウンド同期なし(SubCPU対応用)
	private void execS_disk() throws InterruptedException
	{
		// Unsynced sound with the sub-CPU balance as in exec_disk.
		int state = INTstate;
		int stateS = SUBstate;

		while (contFL)
		{
			while (state < 6656)
			{
				int clk = crtc.execute(cpu.execute() + memory.getWait());
				sound._execute(clk);
				state += clk;

				stateS += clk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			//CRTCの割り込み
			if (INTready) ic.interrupt(2);
			sound._execute(boost);	//boost時は処理を飛ばす
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//サウンド同期なし
	private void execS(int dbr) throws InterruptedException
	{
		// Unsynced sound with the cycle remainder as in exec(dbr).
		int state = INTstate;
		int subCounter = 0;
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			int clk;
			for (; state < 6656; state += clk)
			{
				int cycles = subCounter + cpu.execute();
				subCounter = cycles & subMask;
				clk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound._execute(clk);
			}

			//CRTCの割り込み
			if (INTready) ic.interrupt(2);
			sound._execute(boost);
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	private void execS_disk(int dbr) throws InterruptedException
	{
		// Unsynced sound, cycle remainder and sub-CPU balance together.
		int state = INTstate;
		int stateS = SUBstate;
		int subCounter = 0;
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			while (state < 6656)
			{
				int cycles = subCounter + cpu.execute();
				subCounter = cycles & subMask;
				int clk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound._execute(clk);
				state += clk;

				stateS += clk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			if (INTready) ic.interrupt(2);
			sound._execute(boost);	//boost時は処理を飛ばす
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//サウンド同期あり(PC-88)
	private void exec_88() throws InterruptedException
	{
		// Same as exec, plus the tape timer advanced by each step's clocks, which the loops for
		// models below CFG_ID_8801 never do.
		int state = INTstate;
		while (contFL)
		{
			int wclk;
			for (; state < 6656; state += wclk)
			{
				wclk = crtc.execute(cpu.execute() + memory.getWait());
				sound.execute(wclk);
				cmt.updateTimer(wclk);
			}
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	private void exec_disk_88() throws InterruptedException
	{
		// The tape timer is advanced before the sub-CPU catches up on the same clocks.
		int state = INTstate;
		int stateS = SUBstate;

		while (contFL)
		{
			while (state < 6656)
			{
				int wclk = crtc.execute(cpu.execute() + memory.getWait());
				sound.execute(wclk);
				cmt.updateTimer(wclk);
				state += wclk;

				stateS += wclk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//サウンド同期あり(PC-88)
	private void exec_88(int dbr) throws InterruptedException
	{
		// The tape timer receives the shifted clocks, so it keeps emulated time rather than
		// speeding up with dbr.
		int state = INTstate;
		int subCounter = 0;
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			int wclk;
			for (; state < 6656; state += wclk)
			{
				int cycles = subCounter + cpu.execute();
				subCounter = cycles & subMask;
				wclk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound.execute(wclk);
				cmt.updateTimer(wclk);
			}
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	private void exec_disk_88(int dbr) throws InterruptedException
	{
		// Synced sound, cycle remainder, tape timer and sub-CPU balance together.
		int state = INTstate;
		int stateS = SUBstate;
		int subCounter = 0;
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			while (state < 6656)
			{
				int cycles = subCounter + cpu.execute();
				subCounter = cycles & subMask;
				int wclk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound.execute(wclk);
				cmt.updateTimer(wclk);
				state += wclk;

				stateS += wclk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			if (INTready) ic.interrupt(2);
			sound.execute();
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//サウンド同期なし(PC-88)
	private void execS_88() throws InterruptedException
	{
		// Unsynced sound with the per-step tape timer.
		int state = INTstate;
		while (contFL)
		{
			int wclk;
			for (; state < 6656; state += wclk)
			{
				wclk = crtc.execute(cpu.execute() + memory.getWait());
				sound._execute(wclk);
				cmt.updateTimer(wclk);
			}
			if (INTready) ic.interrupt(2);
			sound._execute(boost);	//boost時は処理を飛ばす
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	private void execS_disk_88() throws InterruptedException
	{
		// Unsynced sound, tape timer and sub-CPU balance.
		int state = INTstate;
		int stateS = SUBstate;

		while (contFL)
		{
			while (state < 6656)
			{
				int wclk = crtc.execute(cpu.execute() + memory.getWait());
				sound._execute(wclk);
				cmt.updateTimer(wclk);
				state += wclk;

				stateS += wclk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			if (INTready) ic.interrupt(2);
			sound._execute(boost);	//boost時は処理を飛ばす
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//サウンド同期なし(PC-88)
	private void execS_88(int dbr) throws InterruptedException
	{
		// Unsynced sound, cycle remainder and tape timer.
		int state = INTstate;
		int subCounter = 0;
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			int wclk;
			for (; state < 6656; state += wclk)
			{
				int cycles = subCounter + cpu.execute();
				subCounter = cycles & subMask;
				wclk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound._execute(wclk);
				cmt.updateTimer(wclk);
			}
			if (INTready) ic.interrupt(2);
			sound._execute(boost);
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate = state;
	}

	private void execS_disk_88(int dbr) throws InterruptedException
	{
		// Unsynced sound, cycle remainder, tape timer and sub-CPU balance together.
		int state = INTstate;
		int stateS = SUBstate;
		int subCounter = 0;
		final int subMask = (1 << dbr) - 1;
		while (contFL)
		{
			while (state < 6656)
			{
				int cycles = subCounter + cpu.execute();
				subCounter = cycles & subMask;
				int wclk = crtc.execute((cycles >>> dbr) + memory.getWait());
				sound._execute(wclk);
				cmt.updateTimer(wclk);
				state += wclk;

				stateS += wclk;
				while(stateS > 0) stateS -= (subcpu.execute() + diskmem.getWait());
			}
			if (INTready) ic.interrupt(2);
			sound._execute(boost);	//boost時は処理を飛ばす
			calender.updateTimer();

			keyboard.updateTimer();
			state -= 6656;
		}
		INTstate  = state;
		SUBstate = stateS;
	}

	//Main-Thread
	public int getState()
	{
		// Bit 0 powered, bit 1 parked, bit 2 disk memory present, bit 3 sound ready; a running
		// machine with disk and sound gives 0x0D.
		return (power ? 0x01 : 0x00) | (pauseFL ? 0x02 : 0x00)
			| (diskmem != null ? 0x04 : 0x00) | (soundReady ? 0x08 : 0x00);
	}

	public boolean togglePause()
	{
		// Returns false without resuming when already parked. Otherwise it parks the loop and
		// prints the bank and CPU status, including the disk CPU's when present.
		if (pauseFL) return false;
		this.pause();
		crtc.printBank();
		Utilities80.printMessage("Main", cpu.getStatus());
		if (diskmem != null) Utilities80.printMessage("Disk",subcpu.getStatus());
		return true;
	}

	public boolean toggleClear()	//clear
	{
		// The new value is read by reset(), which passes it to display, sound, memory and disk
		// memory.
		clear = !clear;	//次回リセットまで変更しない
		return clear;
	}

	public int setDoubler(int dbr)
	{
		// Parks the loop so the next pass of execute() picks loops for the new value. dbr is used
		// as a shift count, so values 0 to 4 match the CFG_ID_DOUBLER choices.
		this.pause();
		this.doubler = dbr;
		return dbr;
	}

	public boolean toggleBoost()	//boost
	{
		// Boost is read when execute() picks a loop and by the unsynced loops' per-frame sound
		// call; parking first lets the next pass pick the other loop family.
		this.pause();
		boost = !boost;
		return boost;
	}

	public int setClock(int level)
	{
		// Takes no pause. Levels above 0 are dropped unless the model is CFG_ID_88X2 or higher,
		// and the level applied is returned. With data0x6E at 0xFF, level 1 gives 0x7F and level 0
		// keeps 0xFF.
		if(PC80type < CFG_ID_88X2) level = 0;

		data0x6E = (data0x6E & 0x7F) | (level > 0 ? 0x00 : 0x80);

		memory.setCLOCK(level);
		crtc.setCLOCK(level);

		return level;
	}

	public boolean toggleMode(int id)
	{
		// Flips bit id of dipSW and returns true when that bit is now clear. Only ids 6, 8, 10,
		// 11, 18 and 19 also reach a device, and the last four only from CFG_ID_8801 up. Other ids
		// change just the stored value and port values, with no pause.
		int flag = 0x01 << id;
		dipSW ^= flag;
		switch(id)
		{
		case 6:	//Memory WAIT
			memory.setWAIT(dipSW);
			break;
		case 8:
			crtc.setWAIT(dipSW);
			break;
		case 10:	//Hi-Res Display
		case 18:	//N/V1 S
		case 19:	//N88 V2 MODE
			if(PC80type < CFG_ID_8801) break;
			memory.setWAIT(dipSW);
			crtc.setWAIT(dipSW);
			break;
		case 11:
			if(PC80type < CFG_ID_8801) break;
			sound.setType(0, dipSW);
			break;
		default:
			break;
		}
		// Recomputed for every id, so a flip in bits 0 to 5 or 12 and up shows on the next port
		// read.
		data0x30 = (dipSW & 0x0000003F) | 0x0000C0;
		data0x31 = dipSW >>> 12;

		return (dipSW & flag) == 0;
	}

	public int getMode()
	{
		return dipSW;
	}

	public int getBasicMode()	//N-BASIC/N88-BASIC V1/N88-BASIC V2
	{
		// Bit 0 clear gives 0; bits 0 and 19 both set give 1; bit 0 set with bit 19 clear gives 2.
		// For example, 0x80001 gives 1 and 0x00001 gives 2.
		if((dipSW & 0x00001) == 0x00000) return 0;
		if((dipSW & 0x80001) == 0x80001) return 1;
		return 2;
	}

	public void setVolume(int group, int id, int value)
	{
		// The shared array is written first, so a later setSoundBUS or setSoundPRN hands the new
		// value on with its row.
		volume[group][id] = value;
		sound.setVolume(group, id, value);
	}

	public String getVolLabel(int group, int id)
	{
		return sound.getVolLabel(group, id);
	}

	public boolean toggleRelaySnd()			//Enable/Disable Tape Mixer Sound
	{
		return sound.toggleMode(0);
	}

	public void setPatch(int level)
	{
		sound.setPatch(level);
	}

	public boolean setSoundBUS(int bus)
	{
		// Returns false for -1 or the current bus. busReady stays false while the new device is
		// built and handed to the port, which keeps a parked loop from resuming mid-swap; a
		// running loop is not paused.
		if(bus == -1) return false;
		if(bus == this.bus) return false;

		busReady = false;

		//ioportに設定した瞬間からアクセスが始まる
		this.bus = bus;
		SoundBUS snd = sound.setSoundBUS(bus, sampleRate, volume[1]);
		ioport.setSoundBUS(snd);

		busReady = true;
		return true;
	}

	public boolean setSoundPRN(int prn)
	{
		// Same guard as setSoundBUS, with the new device handed to the calendar.
		if(prn == -1) return false;
		if(prn == this.prn) return false;

		prnReady = false;

		this.prn = prn;
		SoundPRN snd = sound.setSoundPRN(prn, sampleRate, volume[2]);
		calender.setSoundPRN(snd);

		prnReady = true;
		return true;
	}

	public void setCRTmode(int mode)
	{
		crtc.setCRTmode(mode);
	}

	public boolean toggle88VA()	//set 88VA mode
	{
		return crtc.toggle88VA();
	}

	public void setMixer(int mode)	//Set Image Mixer mode
	{
		crtc.setMixer(mode);
	}

	public void takePhoto(File filename)
	{
		this.pause();
		crtc.takePhoto(filename);
	}

	public boolean takePhoto(int pageID)
	{
		this.pause();
		return crtc.takePhoto(pageID);
	}

	public void setFPS(int msec)
	{
		crtc.setFPS(msec);
	}

	public boolean togglePCGmode(int id)		//set PCG mode
	{
		// Flips bit id through the display controller and reports whether that bit is set in the
		// mode it returns; for id 2, sound type 0 follows that bit as a boolean.
		int mode = crtc.setPCGmode(crtc.getPCGmode() ^ (1 << id));
		boolean flag = (mode & (1 << id)) == (1 << id);
		switch(id)
		{
		case 2:
			sound.setType(0, (mode & 0x000004) == 0x0000004);
			break;
		}
		return flag;
	}

	public boolean toggleLightPen()			//toggle LightPen
	{
		return crtc.toggleLightPen();
	}

	public void inputPen(int x, int y)		//input LightPen
	{
		crtc.inputPen(x ,y);
	}

	public void inputPen()					//input LightPen
	{
		crtc.inputPen();
	}

	//Keyboard
	public void pressKey(int key)	//Keyboard Event Inputer
	{
		keyboard.pressKey(key);
	}

	public void releaseKey(int key)
	{
		keyboard.releaseKey(key);
	}

	public boolean toggleKana()							//toggle KANA State
	{
		return keyboard.toggleKana();
	}

	public boolean toggleCaps()							//toggle CAPS State
	{
		return keyboard.toggleCaps();
	}

	public boolean toggleRome()							//toggle ROME State
	{
		return keyboard.toggleRome();
	}

	public boolean toggleBlaster()							//toggle Sound
	{
		return keyboard.toggleBlaster();
	}

	public boolean setBlaster(int freq)					//Set Sound Level(Freq.)
	{
		return keyboard.setBlaster(freq);
	}

	public void setTimer(int msec)							//set Realtime Timer
	{
		keyboard.setTimer(msec);
	}

	public void resetKeyboard()							//Reset from keyboard
	{
		keyboard.reset(true);
	}

	public void pressPanel(int x, int y)			//Virtual Panel Event Inputer
	{
		keyboard.pressPanel(x, y);
	}

	public String getPanelLabel(int x, int y)
	{
		return keyboard.getPanelLabel(x, y);
	}

	//C-CMT
	public void togglePlay()
	{
		cmt.togglePlay();
	}

	public boolean togglePauseMode()
	{
		return cmt.toggleMode();
	}

	public int setDelay(int msec)
	{
		return cmt.setDelay(msec);
	}

	public int setTapeSpeed(int time)
	{
		return cmt.setTapeSpeed(time);
	}

	public boolean isDiskOnline()
	{
		return diskOnline;
	}

	public boolean setDiskOnline(boolean flag)
	{
		// Returns false without disk memory, and returns the current state without pausing when it
		// already matches. The running loop reads diskOnline only when choosing its next variant.
		// Going online resets the sub-CPU, drives and disk memory.
		if(diskmem == null) return false;
		if(this.diskOnline == flag) return this.diskOnline;
		this.diskOnline = flag;
		this.pause();
		if(this.diskOnline)
		{
			subcpu.reset();			//SubCPUをリセット
			drive.reset();			//すべてのdrive.emulatorをリセット
			diskmem.reset(true);
		}
		diskif.setEnable(this.diskOnline);
		return this.diskOnline;
	}

	public File setTape(File filename, int mode)
	{
		this.pause();
		// Modes above -2 go to the two-argument tape call, others to the one-argument call.
		if(mode > -2) return cmt.setTape(filename, mode);
		else return cmt.setTape(filename);
	}

	public File setDisk(File filename, int drv, int mode)
	{
		// Without disk memory, the file comes back unchanged and nothing is paused.
		if(diskmem == null) return filename;	//no use
		this.pause();
		return drive.setDisk(filename, drv, mode);
	}

	public int getDiskIndex(int drv)
	{
		if(diskmem == null) return -1;	//no use
		return drive.getDiskIndex(drv);
	}

	public String[] getDiskList(int drv)
	{
		if(diskmem == null) return null;	//no use
		return drive.getDiskList(drv);
	}

	public File setPaper(File filename)
	{
		this.pause();
		return calender.setPaper(filename);
	}

	public File setInputFile(File filename)
	{
		this.pause();
		return keyboard.setInputFile(filename);
	}

	public File setKeyboard(File filename, int type)
	{
		this.pause();
		return keyboard.setKeyMap(filename, type);
	}

	public File setDisplay(File filename, boolean modal)
	{
		this.pause();
		return crtc.setDisplay(filename, modal);
	}

	public File setRecommendKeyMap()
	{
		this.pause();
		String keymap = cmt.getKeymapName();
		// The type 0 map is replaced only when the tape names one; type 1 is always set, to null
		// when the tape names no panel.
		if(keymap != null) keyboard.setKeyMap(new File(keymap), 0);
		keymap = cmt.getPanelName();
		if(keymap == null) return keyboard.setKeyMap(null, 1);
		else return keyboard.setKeyMap(new File(keymap), 1);
	}

	public String getPanelName()
	{
		return keyboard.getPanelName();
	}

	public String getTapeName(boolean rec)
	{
		return cmt.getTapeName(rec);
	}

	public String[] getDiskTitle(int drv)
	{
		if(diskmem == null) return null;	//no use
		return drive.getDiskTitle(drv);
	}

	public String getPaperName()
	{
		return calender.getPaperName();
	}

	public String getImageList()
	{
		// Builds a multi-line listing of tape player and recorder, drives and printer paper,
		// showing "  == empty ==" where a name is missing.
		String s;
		//datarecoder
		s = "Data Recorder";
		s += "\n    Player : ";
		String title = cmt.getCurrentTitle(false);
		if(title == null) title = "  == empty ==";
		s += title;
		s += "\n";
		s += "    Recorder : ";
		title = cmt.getCurrentTitle(true);
		if(title == null) title = "  == empty ==";
		s += title;
		s += "\n";

		//mini-disk-unit
		if(diskmem != null)
		{
			s += "Mini Disk Unit";
			if(!diskOnline) s += "  ( offline )";
			s += "\n";
			for(int i = 0 ;i < 4 ;++i)
			{
				// Stops at the first null title, so fewer than four drive lines appear when fewer
				// drives report; an empty title is listed as an empty drive.
				title = drive.getDiskTitle(i, true);
				if(title == null) break;
				if(title.equals("")) title = "  == empty ==";
				s += "    Drive [";
				s += (i + 1);
				s += "] : ";
				s += title;
				s += "\n";
			}
		}

		//printer
		s += "Printer";
		if(!calender.isPRNmode()) s += "  ( offline )";
		s += "\n";
		s += "    Paper : ";
		title = calender.getPaperName();
		if(title == null) title = "  == empty ==";
		s += title;
		s += "\n";
		return s;
	}

	public boolean toggleDebug(int id)	//toggle debug Flag
	{
		// Flips the bit and reports the trace on when the bit is now clear. Sound and disk report
		// false when their device is missing, though the bit is still flipped; other ids only flip
		// the bit.
		int bit = 1 << id;
		bugSW ^= bit;
		boolean flag = (bugSW & bit) == 0;
		switch(id)
		{
		case CFG_DEBUG_MEMORY:
			memory.setDebug(flag);
			break;
		case CFG_DEBUG_CRTC:
			crtc.setDebug(flag);
			break;
		case CFG_DEBUG_SOUND:
			if(soundReady) sound.setDebug(flag);
			else flag = false;
			break;
		case CFG_DEBUG_DISK:
			if(diskmem != null) drive.setDebug(flag);
			else flag = false;
			break;
		default:
			break;
		}
		return flag;
	}

	public void dump(File[] name)
	{
		// Reads name indices 0 to 10, so the array needs at least 11 entries; index 0 is used only
		// when disk memory exists.
		this.pause();
		memory.saveMainRAM(name[1]);
		memory.saveN80RAM(name[2], cpu.getSP());
		memory.saveGVRAM(name[7], 0);
		memory.saveGVRAM(name[8], 1);
		memory.saveGVRAM(name[9], 2);
		memory.saveTVRAM(name[10]);
		memory.saveExtRAM(name[3]);
		sound.saveSndRAM(name[4], 0);
		sound.saveSndRAM(name[5], 1);
		sound.saveSndRAM(name[6], 2);
		if(diskmem != null) diskmem.saveRAM(name[0]);
	}

	public File loadN80RAM(File filename)
	{
		this.pause();
		// The loader's result is the stack pointer handed to the CPU boot below.
		int sp = memory.loadN80RAM(filename);
		// A negative stack pointer means nothing to boot, and the CPU is left as it is.
		if(sp > -1)
		cpu.bootN80(0xFF3D, sp);
		// Returns the given file whether or not anything was booted.
		return filename;
	}

	public File saveN80RAM(File filename)
	{
		this.pause();
		// The current stack pointer is passed along with the memory save.
		return memory.saveN80RAM(filename, cpu.getSP());
	}

	public File loadExtRAM(File filename)
	{
		this.pause();
		return memory.loadExtRAM(filename);
	}

	public File saveExtRAM(File filename)
	{
		this.pause();
		return memory.saveExtRAM(filename);
	}

	public File loadSndRAM(File filename, int index)
	{
		this.pause();
		return sound.loadSndRAM(filename, index);
	}

	public File saveSndRAM(File filename, int index)
	{
		this.pause();
		return sound.saveSndRAM(filename, index);
	}

	//implements Runnable
	public void run()
	{
		// Runs execute() on the calling thread and returns only after exit() has shut the machine
		// down.
		execute();
	}
}
