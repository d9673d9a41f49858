/*
 * Routes every CPU memory access for the V1/V2-mode board. Below 0x6000 reads see a main ROM, and
 * 0x6000-0x7fff sees one 8 KB bank from ROM4s. When WINactive, 0x8000-0x83ff is a 1 KB window onto
 * RAM, and 0xc000-0xffff is main RAM or the GVRAM plane and ALU paths. The text area 0xf000-0xffff
 * exists in both RAM and TextRAM. TVRAM is the copy ordinary accesses use and TWRAM the one the
 * window uses, both recomputed when HiSpeed or TXTselect changes. setData0x31 and setData0x71
 * apply one shared rule to pick ROM4 from ROMmode, ROMbank88 and ROMbankV2. The save and load
 * methods copy RAM and the text copies to and from streams.
 */
package hal8999.j80.pc80.memory;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.crtc.CrtcV2;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * プロセッサバス・ボード。
 * PC-8801mk-II V2モードを想定。
 */
public final class MemoryV2
	extends Memory88
{
	/** [TextRAM]ロード/セーブ用IOデバイス */
	private static final String IO_DEV_TEXT = "TextRAM";


	/* ********** コントローラ ********** */

	/** CRTCコントローラ */
	private CrtcV2 crtcV2;

	/** mROMバンクNo. */
	private int ROMbankV2;

	/** 8801mk-IIモードROMバンクの対応ビット */
	private int[] bankV2 = { 2, 10, 11, 12 };

	/** ALUカラー・レジスタ選択 */
	private boolean ALUselect;

	/** ALUアクセスON/OFF */
	private boolean ALUactive;

	/** ALU書き込み時のマスク0 */
	private int ALUmask0;

	/** ALU書き込み時のマスク1 */
	private int ALUmask1;

	/** ALU書き込み時のマスク2 */
	private int ALUmask2;

	/** ALU書き込み時のマスク3 */
	private int ALUmask3;

	/** ALUアクセス・モード */
	private int ALUmode;

	/** ALU比較カラー */
	private int ALUcompare;

	/** ALU比較用フェッチ */
	private int ALUfetch;

	/** hi-speed処理用フラグ */
	private boolean HiSpeed;

	/** テキストVRAM選択(N88/83) */
	private boolean TXTselect;

	/** TextRAM(64kB)の実体 */
	private int [] TextRAM;

	/** 実際に使用するテキストVRAM(N88/83/V2) */
	private int [] TVRAM;

	/** T-RAM アドレス動的マッピング */
	private int[] TWRAM;


	/* ********** コンストラクタ ********** */

	/**
	 * コンストラクタ。
	 * @param cfg コンフィグ
	 * @param waitValue ウェイト値
	 * @param area1 メモリ領域1
	 * @param area2 メモリ領域2
	 * @param Crtc CRTCコントローラ
	 */
	public MemoryV2(j80cfg cfg, int waitValue, int[] area1, int[] area2, CrtcV2 Crtc) {

		// The 13 arrays of 8 KB go to the superclass. ROM4 reads index them with address & 8191,
		// and indexes 10-12 are the banks bankV2 can add.
		super(new int[13][8192], area1, area2, cfg.extram, Crtc);
		TextRAM = new int[0x10000];
		crtcV2 = Crtc;
		init(cfg, ROMs, ROM4s);

		// V1/V2両モードのROMを初期化
		for (int i = 1; i < 4; i++) {
			// Loads banks 10, 11 and 12 from config entries 19, 20 and 21; bankV2[0] is skipped
			// here.
			int b = bankV2[i];
			initROM("BIOS[R4E" + i + "]", ROM4s[b], cfg.rom[b + 9], cfg.add[b + 9]);
		}

		setWAIT(waitValue);
		// setCLOCK runs after setWAIT and rebuilds waitR1 with the final waitM1.
		setCLOCK((cfg.clock == null) ? 0 : cfg.clock.getValue());

		reset(true);	// 初期化
	}


	/* ********** ハード・リセット ********** */

	/**
	 * メモリ・リセット。
	 * @param clear 初期化(電源ON)時のみtrue (0x00,0xff)
	 */
	public void reset(boolean clear) {

		// Power-on pattern of 16-byte runs. Runs alternate within each 64-byte group, each group
		// starts opposite to the last, and each page flips again. So page 0's groups start
		// ff,00,ff,00 and page 1's start 00,ff,00,ff.
		if (clear) {
			int data = 0xff;
			int adrs = 0x0000;

			for ( ; adrs < 0x10000;) {
				for (int toAdrs = adrs + 0x100; adrs < toAdrs;) {
					for (int toAdr = adrs + 0x40; adrs < toAdr;) {
						for (int ToAdr = adrs + 0x10; adrs < ToAdr; adrs++)
							RAM[adrs] = data;
						data ^= 0xff;
					}
					data ^= 0xff;
				}
				data ^= 0xff;
			}
			// Both text copies start equal, so TVRAM and TWRAM show the same bytes whichever array
			// each names.
			for (int adr = 0xF000; adr < 0x10000; adr++)
				TextRAM[adr] = RAM[adr];

			clearExtRAM();			// 拡張RAMをクリア
		}

		ROMbank88 = 1;					// 8801モードのROMバンク
		ROMbankV2 = bankV2[0];			// ROMバンク初期化(Kanji)

		// data 0 clears bit 2, so ROMmode becomes 1 and ROM4 becomes ROM4s[1]; bit 1 clear also
		// opens the window.
		setData0x31(0);		// V1/ROM Read | RAMアクセス禁止(0x31)

		initExtRAM();										// 拡張RAM: n/c(OFF:0)

		ROM4mask = 0xff;									// 拡張ROM: n/c (DIP-SW:ON)
		sw0x5C = 0xf8;										// メイン/GVRAM
		GVRAMselect = false;
		GVRAMbank = 0;
		GVRAMmaskW = 16777215 ^ 255;						// 初期化(Write時)
		ALUselect = false;									// 初期化(ALU)
		ALUactive = false;
		TXTselect = false;
		// TXTselect was just cleared, so TVRAM follows HiSpeed alone until setData0x32 changes it.
		TVRAM = (HiSpeed ^ TXTselect) ? TextRAM : RAM;

		wait = 0;

	} // reset()


	/* ********** CPU ウェイト ********** */

	/**
	 * bit6に応じてROMウェイトを、bit18-19に応じてT-RAMアクセスを再計算。
	 * @param data クロック値
	 */
	public void setWAIT(int data) {
		waitROM = 1 - (data >>> 6 & 1);						// ROMアクセス(83互換)
		waitR1 = waitM1 | waitROM;
		// Only bits 18-19 equal to binary 10 (0x80000) clear HiSpeed. TXTselect swaps the copy
		// TVRAM names through the XOR, while TWRAM follows HiSpeed alone.
		HiSpeed = (data & 0xc0000) != 0x80000;				// T-RAMアクセスhiモード
		TVRAM = (HiSpeed ^ TXTselect) ? TextRAM : RAM;		// テキストVRAM変更
		TWRAM = HiSpeed ? TextRAM : RAM;					// テキストVRAM変更
	}

	/**
	 * クロック・レートに応じてM1サイクルのウェイトを再計算。
	 * @param clock クロック値
	 */
	public void setCLOCK(int clock) {
		// Clock value 1 alone adds one M1 wait; waitR1 is rebuilt so ROM fetches keep waitROM as
		// well.
		waitM1 = (clock == 1) ? 1 : 0;
		waitR1 = waitM1 | waitROM;
	} // setCLOCK()


	/* ********** ALUコントローラ ********** */

	/**
	 * ROM読み込みモードを設定。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x31(int data) {

		// ROM BANK選択
		ROMmode = 1 - (data >>> 2 & 1);
		// Bit 2 clear gives ROMmode 1 and set gives 0. For ROMbank88 1, ROM4 is ROM4s[ROMmode].
		// For ROMbank88 2 it is index 0 in mode 0, else ROMbankV2. Banks 3-9 use their own index.
		ROM = ROMs[ROMmode];
		if      (ROMbank88 == 1) ROM4 = ROM4s[ROMmode];
		else if (ROMbank88 == 2) ROM4 = ROM4s[(ROMmode == 0) ? 0 : ROMbankV2];
		else                     ROM4 = ROM4s[ROMbank88];

		// RAMアクセス
		sw0x31 = (data & 2) == 2;
		// The window works only in ROMmode 1 with RAM reads off. RAMmodeW is not updated here, and
		// write() does not consult it.
		WINactive = ROMmode == 1 && !sw0x31;
		RAMmodeR = sw0x31 || sw0xE2r;
	}

	/**
	 * 漢字ROM/ALU選択を設定。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x32(int data) {

		// ALU選択
		boolean ALU = (data & 64) == 64 ;
		// Only a change of the ALU bit acts. Turning the ALU on drops any plane selection, and
		// setData0x5X is refused while it stays on.
		if (ALU ^ ALUselect)
		{
			ALUselect = ALU;
			if (ALU)
			{
				GVRAMselect = false;
				sw0x5C = 248;
			}
		}

		// ROMバンク選択
		ROMbankV2 = bankV2[data & 3];
		// Bits 0-1 give banks 2, 10, 11 or 12 through bankV2; ROM4 changes only while ROMbank88 is
		// 2.
		if (ROMbank88 == 2) ROM4 = ROM4s[(ROMmode == 0) ? 0 : ROMbankV2];	// ROM4更新(Kanji)
		// Bit 4 clear sets TXTselect, which flips the copy TVRAM uses; TWRAM is unaffected.
		TXTselect = (data & 16) == 0;
		TVRAM = (HiSpeed ^ TXTselect) ? TextRAM : RAM;
	}

	/**
	 * ALU書き込みのビットマスクを設定。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x34(int data) {
		int bit0 = data & 0x44;
		int bit1 = data & 0x22;
		int bit2 = data & 0x11;
		ALUmask0 = (bit0 == 0) ? 255 << 16 : 0;
		ALUmask0 |= (bit1 == 0) ? 255 << 8 : 0;
		ALUmask0 |= (bit2 == 0) ? 255 << 0 : 0;
		ALUmask1 = (bit0 == 4) ? 255 << 16 : 0;
		ALUmask1 |= (bit1 == 2) ? 255 << 8 : 0;
		ALUmask1 |= (bit2 == 1) ? 255 << 0 : 0;
		ALUmask2 = (bit0 == 64) ? 255 << 16 : 0;
		ALUmask2 |= (bit1 == 32) ? 255 << 8 : 0;
		ALUmask2 |= (bit2 == 16) ? 255 << 0 : 0;
		ALUmask3 = (bit0 == 68) ? 255 << 16 : 0;
		ALUmask3 |= (bit1 == 34) ? 255 << 8 : 0;
		ALUmask3 |= (bit2 == 17) ? 255 << 0 : 0;
	}

	/**
	 * ALUモードを設定。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x35(int data) {
		ALUactive = (data & 128) == 128;
		ALUmode = data & 48;
		int bit0 = data & 4;
		int bit1 = data & 2;
		int bit2 = data & 1;
		ALUcompare = (bit0 == 0) ? 255 << 16 : 0;
		ALUcompare |= (bit1 == 0) ? 255 << 8 : 0;
		ALUcompare |= (bit2 == 0) ? 255 << 0 : 0;
	}

	/**
	 * GVRAMアクセスを設定する。
	 * @param data IN命令の上位アドレス値
	 */
	public void setData0x5X(int data) {
		if (ALUselect) return;				// ALUモード時は設定できない
		GVRAMbank = data * 8;
		GVRAMmaskW = 16777215 ^ 255 << GVRAMbank;		// 初期化(Write時)
		sw0x5C = 248 | 1 << data;
		GVRAMselect = true;
	}

	/**
	 * 漢字ROM設定を設定する。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x71(int data) {
		// The chain takes the lowest clear bit among bits 0-6: 0xfc gives bank 2, 0xfb bank 4,
		// 0xff bank 1 and 0x7f bank 9.
		ROM4mask = data;						// 実際のデータを保存

		// メモリ・バンク設定(8801)
		if         (data == 255)  ROMbank88 = 1;
		else if ((data & 1)  == 0) ROMbank88 = 2;	// 漢字
		else if ((data & 2)  == 0) ROMbank88 = 3;	// 4ch UDL
		else if ((data & 4)  == 0) ROMbank88 = 4;	// 5ch OP拡張
		else if ((data & 8)  == 0) ROMbank88 = 5;	// 6ch 9801互換
		else if ((data & 16) == 0) ROMbank88 = 6;	// 7ch AR
		else if ((data & 32) == 0) ROMbank88 = 7;	// 8ch IP
		else if ((data & 64) == 0) ROMbank88 = 8;	// 9ch IP拡張
		else                       ROMbank88 = 9;	//10ch n/c

		// バンク設定
		if      (ROMbank88 == 1) ROM4 = ROM4s[ROMmode];
		else if (ROMbank88 == 2) ROM4 = ROM4s[(ROMmode == 0) ? 0 : ROMbankV2];
		else                     ROM4 = ROM4s[ROMbank88];
	}


	/* ********** JRのメモリとJ80とのデータ交換 ********** */

	/**
	 * メイン・メモリをjrファイルに保存(v2対応)。
	 * @param file ファイル
	 */
	public File saveMainRAM(File file) {
		
		// メモリ保存ファイル
		file = Utilities80.checkSaveFile(IO_DEV_MAIN, file);
		// When checkSaveFile yields a directory, nothing is written and it is returned as is.
		if (file.isDirectory()) return file;
		Utilities80.printSaveMessage(IO_DEV_MAIN, file, false);

		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file, false));
			for (int adr = 0x0000; adr < 0xf000; adr++)
				os.write(RAM[adr]);
			// The text area comes from the copy TWRAM names, so the file holds 0x10000 bytes in
			// all.
			int[] tvram = (HiSpeed) ? TextRAM : RAM;
			for (int adr = 0xf000; adr < 0x10000; adr++)
				os.write(tvram[adr]);
		} catch (IOException e) {
			// A write failure is only reported, and the partly written file is still returned; a
			// failure on flush or close goes to abend instead.
			System.out.println(Utilities80.getWarnMessage(IO_DEV_MAIN, e));
		} finally {
			if (os != null)	{
				try {
					os.flush(); os.close();
				} catch (IOException e) {
					Utilities80.abend(e);					
				}
			} 
		}
		return file;
	} // saveMainRAM()


	/**
	 * Text-RAM をtrファイルに保存(v2対応)。
	 * @param file ファイル
	 */
	public File saveTVRAM(File file) {
		// メモリ保存ファイル
		file = Utilities80.checkSaveFile(IO_DEV_TEXT, file);
		if (file.isDirectory()) return file;
		Utilities80.printSaveMessage(IO_DEV_TEXT, file, false);

		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(file, false));
			// Writes the copy saveMainRAM leaves out: 4 KB of 0xf000-0xffff from RAM when HiSpeed,
			// else from TextRAM.
			int[] tvram = (HiSpeed) ? RAM : TextRAM;
			for (int adr = 0xf000; adr < 0x10000; adr++)
				os.write(tvram[adr]);
		} catch (IOException e) {
			System.out.println(Utilities80.getWarnMessage(IO_DEV_TEXT, e));
		} finally {
			if (os != null)	{
				try {
					os.flush(); os.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			} 
		}
		return file;
	} // saveTVRAM()


	/**
	 * メイン・メモリをn80ファイルから読み込みTV-RAMにミラーリング(v2対応)。
	 * @param file n80ファイルを読み込み用設定したストリーム
	 * @return スタック・ポインタ
	 */
	protected int loadN80RAM(BufferedInputStream file) throws IOException {
		// RAMとTVRAMにロード
		for (int adr = 0x8000; adr < 0xf000; adr++)
			RAM[adr] = file.read() & 0xff;
		// Reads 0x7000 bytes into RAM, then 0xf40 into TVRAM. Past end of stream read gives -1,
		// stored as 0xff, and d keeps the last result for the check below.
		int d = 0;
		for (int adr = 0xf000; adr < 0xff40; adr++)
			TVRAM[adr] = (d = file.read()) & 0xff;

		// The stack pointer is the last two loaded bytes, low byte first; a short file gives -1.
		return d < 0 ? -1 : TVRAM[0xff3e] | TVRAM[0xff3f] << 8;
	}


	/**
	 * メイン・メモリをn80ファイルに保存(v2対応)。
	 * @param os n80ファイル保存用ストリーム
	 * @param sp スタック・ポインタ
	 */
	protected void saveN80RAM(BufferedOutputStream os, int sp) throws IOException {
		// Writes 0x7000 RAM bytes, then 0xf3d text bytes; 0xc9 and the two stack pointer bytes
		// fill 0xff3d-0xff3f, matching the length loadN80RAM reads. A stack pointer of 0x9000 is
		// written as 0x00, 0x90.
		for (int adr = 0x8000; adr < 0xf000; adr++)
			os.write(RAM[adr]);
		for (int adr = 0xf000; adr < 0xff3d; adr++)
			os.write(TVRAM[adr]);
		os.write(0xc9);			// 終端を書き込み
		os.write(sp & 0xff);
		os.write(sp >>> 8 & 0xff);
	}


	/* ********** I/Oバス制御 ********** */

	/***** データ読み込み ******/

	/**
	 * M1サイクルでのメモリ・リード命令。
	 * @param address メモリ・アドレス
	 * @return メモリ上のデータ
	 */
	public int readM1(int address) {

		// Below 0x6000 comes from ROM and 0x6000-0x7fff from ROM4 (0x6000 is entry 0), unless
		// RAMmodeR sends both to RAMr; ROM fetches add waitR1.
		if (address < 0x6000) {				// read 0x0000-0x5fff
			if (RAMmodeR) {
				wait += (waitM1 + crtcV2.execDMA());
				return RAMr[address];
			}
			wait += (waitR1 + crtcV2.execDMA());
			return ROM[address];
		}
		else if (address < 0x8000) {		// read 0X6000～0X7FFF
			if (RAMmodeR) {
		        wait += (waitM1 + crtcV2.execDMA());
		        return RAMr[address];
		    }
			wait += (waitR1 + crtcV2.execDMA());
		    return ROM4[address & 8191];
		}
		else if (WINactive && address < 0x8400) {
			// The window address wraps at 64 KB. WINoffset 0xf000 with address 0x8010 gives
			// 0xf010, served by TWRAM. WINoffset 0xff00 with 0x83ff gives 0x02ff, served by RAM.
			int adr = (WINoffset + (address & 1023)) & 65535;
			if (adr < 0xf000) {
				wait += (waitM1 + crtcV2.execDMA());
				return RAM[adr];
		    }
			else {
				wait += (waitM1 + crtcV2.execDMA());
				return TWRAM[adr];
			}
		}
		else if (address >= 0xc000){		// read 0xc000-0xffff
			// GVRAM and the ALU sit at 0xc000-0xffff here. With the ALU selected but inactive, or
			// no plane selected, the access falls through below.
			if (ALUselect) {
				if (ALUactive) {
					wait += crtcV2.execDMAr(waitM1);
					ALUfetch = GVRAM[address & 16383] ;
					int fetch = ALUfetch ^ ALUcompare;
					return fetch >>> 16 & (fetch >>> 8 & 255) & (fetch & 255);
				}
			}
			else if (GVRAMselect) {
				wait += crtcV2.execDMAr(waitM1);
				return GVRAM[address & 16383] >>> GVRAMbank & 255;
		    }
		}
		wait += (waitM1 + crtcV2.execDMA());
		// Text-area reads use TVRAM, which may be a different copy from the one the window
		// reaches.
		return (address < 0xf000) ? RAM[address] : TVRAM[address];
	}

	/**
	 * メモリ読み込み命令。
	 * @param address メモリ・アドレス
	 * @return メモリ上のデータ
	 */
	public int read(int address) {
		// Plain reads add waitROM on ROM and no M1 wait.
		if (address < 0x6000) {				// read 0x0000-0x5fff
			if (RAMmodeR) {
				wait += crtcV2.execDMA();
				return RAMr[address];
			}
			wait += (waitROM + crtcV2.execDMA());
			return ROM[address];
		}
		else if (address < 0x8000) {		// read 0X6000～0X7FFF
			if (RAMmodeR) {
		        wait += crtcV2.execDMA();
		        return RAMr[address];
		    }
			wait += (waitROM + crtcV2.execDMA());
		    return ROM4[address & 8191];
		}
		else if (WINactive && address < 0x8400) {
			int adr = (WINoffset + (address & 1023)) & 65535;
			if (adr < 0xf000) {
				wait += crtcV2.execDMA();
				return RAM[adr];
		    }
			else {
				wait += crtcV2.execDMA();
				return TWRAM[adr];
			}
		}
		else if (address >= 0xc000){		// read 0xc000-0xffff
			if (ALUselect) {
				if (ALUactive) {
					wait += crtcV2.execDMAr();
					ALUfetch = GVRAM[address & 16383] ;
					int fetch = ALUfetch ^ ALUcompare;
					return fetch >>> 16 & (fetch >>> 8 & 255) & (fetch & 255);
				}
			}
			else if (GVRAMselect) {
				wait += crtcV2.execDMAr();
				return GVRAM[address & 16383] >>> GVRAMbank & 255;
		    }
		}
		wait += crtcV2.execDMA();
		return (address < 0xf000) ? RAM[address] : TVRAM[address];
	}

	/***** データ書き込み *****/

	/**
	 * メモリ書き込み命令。
	 * @param address メモリ・アドレス
	 * @param data 値
	 */
	public void write(int address, int data) {
		if (address < 0x8000) {				// write 0x0000-0x7fff
			wait += crtcV2.execDMA();
			// Every write below 0x8000 goes to RAMw, whatever the ROM and RAM switches show.
			RAMw[address] = data;
			return;
		}
		else if (WINactive && address < 0x8400) {
			int adr = (WINoffset + (address & 1023)) & 65535;
			if (adr < 0xf000) {
				wait += crtcV2.execDMA();
				RAM[adr] = data;
		    }
			else {
				wait += crtcV2.execDMA();
				TWRAM[adr] = data;
			}
			return;
		}
		else if (address >= 0xc000){		// write 0xc000-0xffff
			if (ALUselect) {
				if (ALUactive) {
					int adr =  address & 16383;
					// The lane operations match setData0x34: mode 0 clears, sets, inverts or keeps
					// per lane, and 0x10-0x30 copy from the latched ALU read.
					wait += crtcV2.execDMAw_ALU(adr);
					switch (ALUmode) {
						case 0:
							int bit = GVRAM[adr];
							int data2 = data | data << 8 | data << 16;
							GVRAM[adr] = bit & (data2 ^ 16777215) & ALUmask0 | (bit | data2) & ALUmask1 | (bit ^ data2) & ALUmask2 | bit & ALUmask3;
							return;
						case 0x10:
							GVRAM[adr] = ALUfetch;
							return;
						case 0x20:
							GVRAM[adr] = GVRAM[adr] & 16776960 | ALUfetch >>> 8 & 255;
							return;
						case 0x30:
							GVRAM[adr] = GVRAM[adr] & 16711935 | ALUfetch << 8 & 65280;
							return;
					}
					return;
			    }
		    }
			else if (GVRAMselect) {
				int adr =  address & 16383;
				wait += crtcV2.execDMAw(adr);
			    GVRAM[adr] = GVRAM[adr] & GVRAMmaskW | data << GVRAMbank;
			    return;
		    }
		}
		wait += crtcV2.execDMA();
		if (address < 0xf000) RAM[address] = data;
		// Below 0xf000 the byte goes to RAM and to TVRAM, the same cell when TVRAM is RAM. From
		// 0xf000 only TVRAM receives it.
		TVRAM[address] = data;
	}


} // class MemoryV2
