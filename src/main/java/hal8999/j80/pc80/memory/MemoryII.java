/*
 * Maps a 64K address space onto two 0x8000-word ROM banks at 0000-7fff, main RAM and a GVRAM
 * window at 8000-bfff. setData0x31 picks the ROM bank and RAM mode, and setData0x5C and
 * setData0x5F map and unmap GVRAM. read, readM1 and write route each access from that state and
 * add the CRTC's DMA wait to wait.
 */
package hal8999.j80.pc80.memory;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.crtc.CrtcII;
import hal8999.util.Utilities80;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <ul>
 *  <li>ROM(0000-7fff, 2バンク)/メインRAM/GVRAMのマッピング</li>
 *  <li>ROM/M1アクセスのウェイト処理</li>
 * </ul>
 */
public class MemoryII extends Memory80 {

	private static final String IO_DEV_GVRAM = "GVRAM#";

	private CrtcII crtcII;
	protected int[][] ROMs;
	protected int[] GVRAM;
	protected boolean GVRAMselect;

	public MemoryII(j80cfg cfg, int WAITmode, int[] RAM, int[] GVRAM, CrtcII crtc) {
		this(new int[2][0x8000], RAM, GVRAM, cfg.extram, crtc);
		// crtcII is assigned here and not in the protected constructor; read, readM1 and write
		// charge their waits through it.
		this.crtcII = crtc;
		init(cfg, ROMs);
		setWAIT(WAITmode);
		reset(true);
	}

	protected MemoryII(int[][] ROMs, int[] RAM, int[] GVRAM, int ext, CrtcII crtc) {
		super(RAM, ext, crtc);
		this.ROMs = ROMs;
		this.GVRAM = GVRAM;
	}

	protected final void init(j80cfg cfg, int[][] ROMs) {
		//バンク0
		int[] ROM88 = ROMs[0];
		// Bank 0 has to be loaded before the copy below, which takes its first 0x6000 words.
		init(cfg, ROM88);	//super->Memory

		//バンク1: 0000-5fffはバンク0と同じ内容
		int[] ROM44 = ROMs[1];
		for (int i = 0; i < 0x6000; i++) {
			ROM44[i] = ROM88[i];
		}
		// Bank 1 then gets its own 6000-7fff part from the file named by cfg.rom[5], using offset
		// cfg.add[5].
		initROM("BIOS[R4II]", ROM44, 0x6000, 0x2000, cfg.rom[5], cfg.add[5]);
	}

	public void reset(boolean RAMon) {
		//RAM初期化
		if (RAMon) {
			int i = 0;
			while (i < 0x10000) {	//0xff,0x00の交互パターン
				RAM[i++] = 0xff;
				RAM[i++] = 0;
			}
			clearExtRAM();
		}

		//各種HW初期化
		setData0x31(0);
		// After setData0x31(0) selects ROM bank 0 with RAM mode off, ports E2 and E3 are cleared
		// and GVRAM is unmapped.
		setData0xE2(0);
		setData0xE3(0);
		GVRAMselect = false;
		wait = 0;
	}

	public void setWAIT(int data) {
		//bit6: ROMアクセスwait -- 0=1wait, 1=0wait
		waitROM = 1 - ((data >>> 6) & 1);	//0,1
		waitM1 = 1;
		// waitR1 is 1 for either bit6 value; only waitROM changes.
		waitR1 = waitM1 | waitROM;
	}

	public void setData0x31(int data) {
		// Bit0 picks the bank, so data 1 maps ROMs[1], whose 6000-7fff differs from bank 0.
		ROM = ROMs[data & 1];	//ROMバンク=bit0
		sw0x31 = (data & 2) == 2;	//bit1
		RAMmodeR = sw0x31 || sw0xE2r;
		// RAMmodeW decides in write whether 0000-7fff is writable.
		RAMmodeW = sw0x31 || sw0xE2w;
	}

	public final void setData0x5C() {
		GVRAMselect = true;
	}

	public void setData0x5F() {
		GVRAMselect = false;
	}

	/**
	 * @param path 保存先
	 * @param plane GVRAMプレーン番号
	 * @return 保存先ファイル
	 */
	public final File saveGVRAM(File path, int plane) {
		// Writes 0x4000 bytes, each (GVRAM[i] >>> plane*8) & 0xff; a directory result returns
		// without writing.
		int shift = plane * 8;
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

	/**
	 * @param ad
	 * @return
	 */
	public int readM1(int ad) {
		// M1 fetches pass waitR1 for ROM and waitM1 elsewhere, and the result of execDMAr is added
		// to wait.
		if (ad < 0x8000) {	//0000-7fff=ROM時,bank=0/bank=1
			if (RAMmodeR) {
				wait += crtcII.execDMAr(waitM1);
				return RAMr[ad];
			} else {
				wait += crtcII.execDMAr(waitR1);
				return ROM[ad];
			}
		} else if (ad < 0xc000 && GVRAMselect) {
			wait += crtcII.execDMAr(waitM1);
			return GVRAM[ad & 0x3fff];
		} else {
			wait += crtcII.execDMAr(waitM1);
			return RAM[ad];
		}
	}

	/**
	 * @see #readM1
	 */
	public int read(int ad) {
		// Same mapping as readM1, but plain reads pass waitROM for ROM and no base wait elsewhere.
		if (ad < 0x8000) {	//0000-7fff=ROM時,bank=0/bank=1
			if (RAMmodeR) {
				wait += crtcII.execDMAr();
				return RAMr[ad];
			} else {
				wait += crtcII.execDMAr(waitROM);
				return ROM[ad];
			}
		} else if (ad < 0xc000 && GVRAMselect) {
			wait += crtcII.execDMAr();
			return GVRAM[ad & 0x3fff];
		} else {
			wait += crtcII.execDMAr();
			return RAM[ad];
		}
	}

	/**
	 * @param ad
	 * @param data
	 */
	public void write(int ad, int data) {
		if (ad < 0x8000) {	//0000-7fff: RAMモード時のみ書き込み
			if (RAMmodeW) {
				wait += crtcII.execDMAw();
				RAMw[ad] = data;
			} else {
				// In ROM mode the write is dropped but still charges the DMA wait.
				wait += crtcII.execDMAw();
			}
		} else if (ad < 0xc000 && GVRAMselect) {
			int addrL = ad & 0x3fff;
			wait += crtcII.execDMAw(addrL);
			// No plane mask is applied, so the whole stored word is replaced by data.
			GVRAM[addrL] = data;
		} else {
			wait += crtcII.execDMAw();
			RAM[ad] = data;
		}
	}

}
