/*
 * Maps a 64K address space for N and N88 modes onto main RAM, two 0x6000-word main ROMs, ten
 * 0x2000-word banks for 6000-7fff, a plane-packed GVRAM and a 1K window into RAM at 8000-83ff. The
 * port handlers (setData0x31, 0x5X, 0x5F, 0x70, 0x71, 0x78, 0xE2) update the mode fields and the
 * ROM, ROM4, RAMr and RAMw references. read, readM1 and write then route each access from that
 * state, and each access adds the CRTC's DMA wait to wait. The public constructor loads the ROMs,
 * sets the wait mode and resets, in that order, so reset points the references at filled banks.
 */
package hal8999.j80.pc80.memory;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.crtc.Crtc88;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <ul>
 *  <li>ROM/拡張ROM/メインRAM/GVRAMのマッピング</li>
 *  <li>ウィンドウ領域(8000-83ff)のマッピング</li>
 *  <li>ROM/M1アクセスのウェイト処理</li>
 * </ul>
 */
public class Memory88 extends Memory80 {

	private static final String IO_DEV_GVRAM = "GVRAM#";

	protected Crtc88 crtc88;
	/**
	 * ROMs holds the N ROM (index 0) and the N88 ROM (index 1); init fills ROM4s as 0=USR0,
	 * 1=second part of R_88, 2=R4E0 and 3-9=USR1-USR7.
	 */
	protected int[][] ROMs, ROM4s;
	protected int[] ROM4;
	protected int ROMmode;	//ROMmode: 0=n, 1=n88
	protected int ROMbank88;
	/**
	 * Raw value last written through setData0x71, read back unchanged by getData0x71.
	 */
	protected int ROM4mask;
	/**
	 * Each int packs one byte per plane, with plane n in bits 8n to 8n+7, as the shifts by
	 * GVRAMbank and plane*8 show.
	 */
	protected int[] GVRAM;
	protected boolean GVRAMselect;
	protected int sw0x5C;
	/**
	 * GVRAMbank is the selected plane's bit shift (plane*8), and GVRAMmaskW keeps every other
	 * plane's bits when that plane is written.
	 */
	protected int GVRAMbank;
	protected int GVRAMmaskW;
	/**
	 * WINoffset is data0x70 moved into the high byte and gives the RAM base of the 8000-83ff
	 * window.
	 */
	protected int data0x70, WINoffset;
	protected boolean WINactive;

	/**
	 * @param id
	 * @param ROM
	 * @param ROM4
	 * @param romPath
	 * @param addr
	 * @return trueなら例外発生
	 */
	private static boolean initROM(String id, int[] ROM, int[] ROM4, String romPath, long addr) {
		// Reads 0x6000 words into ROM and then 0x2000 into ROM4 after skipping addr bytes; i and j
		// sit outside the try so the finally block can fill whatever was not read with 0xff, which
		// is everything when romPath is null or the file cannot be opened.
		boolean failure = false;
		int i = 0;
		int j = 0;
		BufferedInputStream in = null;
		try {
			if (romPath != null) {	//ROMファイル読込
				in = new BufferedInputStream(new FileInputStream(romPath));
				for (long skip = 0; skip < addr; skip++) {	//ROMファイルの指定オフセット位置へスキップ
					in.read();
				}
				for (; i < 0x6000; i++) {	//ROM
					// At end of file read returns -1, and -1 & 0xff is 0xff, so a short file is
					// padded with 0xff as well.
					ROM[i] = in.read() & 0xff;
				}
				for (; j < 0x2000; j++) {	//ROM4000
					ROM4[j] = in.read() & 0xff;
				}
			}
		} catch (IOException e) {
			System.out.println(Utilities80.getWarnMessage(id, e));
			failure = true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
			//読み込めなかった残りを0xffで埋める
			for (; i < 0x6000; i++) {	//ROM
				ROM[i] = 0xff;
			}
			for (; j < 0x2000; j++) {	//ROM4000
				ROM4[j] = 0xff;
			}
		}
		return failure;
	}


	// Public Constructor

	/**
	 * @param cfg
	 * @param WAITmode
	 * @param RAM
	 * @param GVRAM
	 * @param crtc
	 */
	public Memory88(j80cfg cfg, int WAITmode, int[] RAM, int[] GVRAM, Crtc88 crtc) {
		// Ten 0x2000-word banks, indexed 0-9 as ROMbank88 and setData0x31 use them.
		this(new int[10][0x2000], RAM, GVRAM, cfg.extram, crtc);
		init(cfg, ROMs, ROM4s);
		setWAIT(WAITmode);
		reset(true);
	}


	// Protected Constructor

	/**
	 * @param ROM4s ROM4000
	 * @param RAM
	 * @param GVRAM
	 * @param ext
	 * @param crtc
	 */
	protected Memory88(int[][] ROM4s, int[] RAM, int[] GVRAM, int ext, Crtc88 crtc) {
		super(RAM, ext, crtc);
		this.crtc88 = crtc;
		ROMs = new int[2][0x6000];
		this.ROM4s = ROM4s;
		this.GVRAM = GVRAM;
	}


	// Protected Method

	/**
	 * @param cfg
	 * @param ROMs
	 * @param ROM4s
	 */
	protected final void init(j80cfg cfg, int[][] ROMs, int[][] ROM4s) {
		//ROMファイル読込
		initROM("BIOS[R_80]", ROMs[0],	cfg.rom[0],			cfg.add[0]);
		// ROM4s[0] is the 6000-7fff bank that setData0x31 picks in N mode while ROMbank88 is 1.
		initROM("BIOS[USR0]", ROM4s[0],	cfg.rom[1],			cfg.add[1]);
		// One N88 file fills both arrays: its first 0x6000 bytes go to ROMs[1] and the next 0x2000
		// to ROM4s[1].
		initROM("BIOS[R_88]", ROMs[1], ROM4s[1],				cfg.rom[10],		cfg.add[10]);
		initROM("BIOS[R4E0]", ROM4s[2],	cfg.rom[11],		cfg.add[11]);
		// i=3 loads USR1 from cfg.rom[12], and so on up to i=9, which loads USR7 from cfg.rom[18].
		for (int i = 3; i < 10; i += 1) {
			initROM("BIOS[USR" + (i - 2) + "]", ROM4s[i],	cfg.rom[9 + i],		cfg.add[9 + i]);
		}
	}


	// Method Impl for j80ctl, j80dev

	public void reset(boolean RAMon) {
		//RAM初期化
		if (RAMon) {
			int i = 0;
			// Writes in pairs, so RAM gets 0xff at even and 0 at odd addresses; RAM must hold at
			// least 0x10000 words.
			while (i < 0x10000) {	//0xff,0x00の交互パターン
				RAM[i++] = 0xff;
				RAM[i++] = 0;
			}
			clearExtRAM();
		}

		//各種HW初期化
		ROMbank88 = 1;
		// ROMbank88 is set to 1 just before, so this call picks ROM4s[ROMmode]; data 0 gives
		// ROMmode 1 (N88) with RAM mode off, which leaves the window active after reset.
		setData0x31(0);
		initExtRAM();
		ROM4mask = 0xff;
		sw0x5C = 0xf8;			//全マスク状態
		GVRAMbank = 0;
		// Matches GVRAMbank 0: a write keeps planes 1 and 2 and replaces bits 0-7.
		GVRAMmaskW = 0xffff00;	//プレーン0書き込み用マスク
		GVRAMselect = false;
		wait = 0;
	}

	protected final void initExtRAM() {
		data0xE2 = 0xff;
		sw0xE2r = sw0xE2w = false;
		RAMmodeR = false;
		setData0xE3(0);
	}

	public void setWAIT(int data) {
		//bit6: ROMアクセスwait -- 0=1wait, 1=0wait
		waitROM = 1 - ((data >>> 6) & 1);	//0,1
		waitM1 = 1;
		waitR1 = waitM1 | waitROM;
	}

	public void setData0x31(int data) {
		// A clear bit2 selects N88: data 0 gives ROMmode 1 and data 4 gives ROMmode 0.
		ROMmode = 1 - ((data >>> 2) & 1);	//ROMmode: 0(n)/1(n88)=bit2
		ROM = ROMs[ROMmode];
		if (ROMbank88 == 1) {
			ROM4 = ROM4s[ROMmode];
		} else if (ROMbank88 == 2) {
			ROM4 = ROM4s[(ROMmode == 0) ? 0 : 2];
		}
		sw0x31 = (data & 2) == 2;	//RAMモード=bit1
		WINactive = (ROMmode == 1) && !sw0x31;	//N88かつROM選択時
		// Reads of 0000-7fff go to RAMr when either this RAM-mode bit or the port E2 read bit is
		// set.
		RAMmodeR = sw0x31 || sw0xE2r;
	}

	/**
	 * @param plane GVRAMプレーン番号
	 */
	public void setData0x5X(int plane) {
		// For plane 1: GVRAMbank 8, mask 0xffffff ^ 0xff00 = 0xff00ff, and sw0x5C 0xf8 | 2 = 0xfa.
		GVRAMbank = plane * 8;
		GVRAMmaskW = 0xffffff ^ (0xff << GVRAMbank);
		sw0x5C = 0xf8 | (1 << plane);
		GVRAMselect = true;
	}

	public final void setData0x5F() {
		sw0x5C = 0xf8;
		GVRAMselect = false;
	}

	/**
	 * ウィンドウ領域のオフセット(上位8bit)を設定
	 * @param data0x70
	 */
	public final void setData0x70(int data0x70) {
		this.data0x70 = data0x70;
		WINoffset = data0x70 << 8;
	}

	public void setData0x71(int data) {
		ROM4mask = data;
		// The bank is 2 plus the lowest clear bit among bits 0-6. For example, 0xfb (bit2 clear)
		// gives bank 4, 0xff gives 1, and 0x7f gives 9.
		if (data == 0xff) {
			ROMbank88 = 1;
		} else if ((data & 0x01) == 0x00) {
			ROMbank88 = 2;
		} else if ((data & 0x02) == 0x00) {
			ROMbank88 = 3;
		} else if ((data & 0x04) == 0x00) {
			ROMbank88 = 4;
		} else if ((data & 0x08) == 0x00) {
			ROMbank88 = 5;
		} else if ((data & 0x10) == 0x00) {
			ROMbank88 = 6;
		} else if ((data & 0x20) == 0x00) {
			ROMbank88 = 7;
		} else if ((data & 0x40) == 0x00) {
			ROMbank88 = 8;
		} else {
			ROMbank88 = 9;
		}
		if (ROMbank88 == 1) {
			ROM4 = ROM4s[ROMmode];
		} else if (ROMbank88 == 2) {
			// Bank 2 maps to ROM4s[0] in N mode and to R4E0 in ROM4s[2] in N88 mode.
			ROM4 = ROM4s[(ROMmode == 0) ? 0 : 2];
		} else {
			ROM4 = ROM4s[ROMbank88];
		}
	}

	public final void setData0x78() {
		// Moves the window up by 0x100 and wraps from 0xff to 0x00.
		setData0x70(((++data0x70) & 0xff));
	}

	public final void setData0xE2(int data) {
		//bit0(読み込み)とbit4(書き込み)でRAM切替
		if (RAMbank > -1) {
			// The readback has bits 0 and 4 inverted and all other bits set; for example, data
			// 0x11 gives 0xee and data 0 gives 0xff.
			data0xE2 = (data ^ 0x11) | 0xee;
			RAMr = (sw0xE2r = ((data & 0x01) == 0x01)) ? RAMs[RAMbank] : RAM;
			RAMw = (sw0xE2w = ((data & 0x10) == 0x10)) ? RAMs[RAMbank] : RAM;
			RAMmodeR = sw0x31 || sw0xE2r;
		} else {
			data0xE2 = 0xff;
			sw0xE2r = ((data & 0x01) == 0x01);
			sw0xE2w = ((data & 0x10) == 0x10);
			RAMmodeR = sw0x31 || sw0xE2r;
		}
	}

	public final int getData0x5C() {
		return sw0x5C;
	}

	public final int getData0x70() {
		return data0x70;
	}

	public final int getData0x71() {
		return ROM4mask;
	}

	public final File saveGVRAM(File path, int plane) {
		// A shift count: plane 2 takes bits 16-23.
		int shift = plane * 8;
		// If the result is a directory, the method returns without writing; otherwise it writes
		// 0x4000 bytes of the chosen plane, an IOException only prints a warning, and the file is
		// still returned.
		File datafile = Utilities80.checkSaveFile(IO_DEV_GVRAM, path);
		if (datafile.isDirectory()) {
			return datafile;
		}
		Utilities80.printSaveMessage(IO_DEV_GVRAM, datafile, false);

		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(datafile, false));
			for (int i = 0; i < 0x4000; i += 1) {
				os.write((GVRAM[i] >>> shift) & 0xff);
			}
		} catch (IOException e) {
			System.out.println(Utilities80.getWarnMessage(IO_DEV_GVRAM, e));
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
		}
		return datafile;
	}


	// Method Impl for Memory80(j80ctl, j80dev)

	public int readM1(int ad) {
		// M1 fetches pass waitR1 to execDMAr for ROM and waitM1 everywhere else, and the value
		// returned is added to wait.
		if (ad < 0x6000) {
			if (RAMmodeR) {
				wait += crtc88.execDMAr(waitM1);
				return RAMr[ad];
			} else {
				wait += crtc88.execDMAr(waitR1);
				return ROM[ad];
			}
		} else if (ad < 0x8000) {
			if (RAMmodeR) {
				wait += crtc88.execDMAr(waitM1);
				return RAMr[ad];
			} else {
				wait += crtc88.execDMAr(waitR1);
				return ROM4[ad & 0x1fff];
			}
		} else if (WINactive && ad < 0x8400) {
			wait += crtc88.execDMAr(waitM1);
			return RAM[(WINoffset + (ad & 0x3ff)) & 0xffff];
		} else if (GVRAMselect && ad >= 0xc000) {
			wait += crtc88.execDMAr(waitM1);
			return (GVRAM[ad & 0x3fff] >>> GVRAMbank) & 0xff;
		} else {
			wait += crtc88.execDMAr(waitM1);
			return RAM[ad];
		}
	}

	/**
	 * @see #readM1
	 */
	public int read(int ad) {
		// Same mapping as readM1, but plain reads pass waitROM for ROM and no base wait elsewhere.
		if (ad < 0x6000) {
			if (RAMmodeR) {
				wait += crtc88.execDMAr();
				return RAMr[ad];
			} else {
				wait += crtc88.execDMAr(waitROM);
				return ROM[ad];
			}
		} else if (ad < 0x8000) {
			if (RAMmodeR) {
				wait += crtc88.execDMAr();
				return RAMr[ad];
			} else {
				wait += crtc88.execDMAr(waitROM);
				return ROM4[ad & 0x1fff];
			}
		} else if (WINactive && ad < 0x8400) {
			wait += crtc88.execDMAr();
			return RAM[(WINoffset + (ad & 0x3ff)) & 0xffff];
		} else if (GVRAMselect && ad >= 0xc000) {
			wait += crtc88.execDMAr();
			return (GVRAM[ad & 0x3fff] >>> GVRAMbank) & 0xff;
		} else {
			wait += crtc88.execDMAr();
			return RAM[ad];
		}
	}

	public void write(int ad, int data) {
		// ROM is never written: writes to 0000-7fff always go to RAMw, whatever the read mapping.
		if (ad < 0x8000) {	//0000-7fff=書き込み先RAM
			wait += crtc88.execDMAw();
			RAMw[ad] = data;
		} else if (WINactive && ad < 0x8400) {
			wait += crtc88.execDMAw();
			RAM[(WINoffset + (ad & 0x3ff)) & 0xffff] = data;
		} else if (GVRAMselect && ad >= 0xc000) {
			int addr = ad & 0x3fff;
			wait += crtc88.execDMAw(addr);
			// data must be 0-255, because the mask clears only the selected plane and any higher
			// bits would land in the next plane up.
			GVRAM[addr] = (GVRAM[addr] & GVRAMmaskW) | (data << GVRAMbank);
		} else {
			wait += crtc88.execDMAw();
			RAM[ad] = data;
		}
	}

}
