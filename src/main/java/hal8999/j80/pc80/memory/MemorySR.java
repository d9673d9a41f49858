/*
 * Routes every CPU memory access for the SR-mode board through readM1, read and write, which
 * choose by address and by the switch state the port setters leave behind. Below 0x8000 the choice
 * is main RAM or one of four ROM arrays. At 0x8000-0xbfff it is main RAM, one graphics plane, or
 * the ALU compare and logic path. GVRAM entries pack three planes into byte lanes at shifts 0, 8
 * and 16. The constructor fills the two SR BIOS images and calls reset(true), which lays a
 * 0x00/0xff pattern into RAM and restores the ROM and GVRAM switches. Each access adds the CRTC's
 * DMA wait to the inherited wait counter.
 */
package hal8999.j80.pc80.memory;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.crtc.CrtcSR;

/**
 * プロセッサバス・ボード。
 * PC-8801mk-II SRモードを想定。
 */
public final class MemorySR
	extends MemoryII
{
	/* ********** コントローラ ********** */

	/** CRTCコントローラ */
	private CrtcSR crtcSR;

	/** ROM動作モード [0:83互換, 2:8801SR] */
	private int ROMmode;

	/** 83互換mROMバンクNo. */
	private int ROMbankII;

	/** 8801SRmROMバンクNo. */
	private int ROMbankSR;

	/** GVRAM選択レジスタ(0x5C) */
	private int sw0x5C;

	/** GVRAMデータバンク番号(0/8/16/24) */
	private int GVRAMbank;

	/** GVRAMデータマスク(書き込み用) */
	private int GVRAMmaskW;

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


	/* ********** コンストラクタ ********** */

	/**
	 * コンストラクタ。
	 * @param cfg コンフィグ
	 * @param waitValue ウェイト値
	 * @param area1 メモリ領域1
	 * @param area2 メモリ領域2
	 * @param Crtc CRTCコントローラ
	 */
	public MemorySR (j80cfg cfg, int waitValue, int[] area1, int[] area2, CrtcSR Crtc) {

		// The four 32 KB arrays become ROMs: setData0x31 picks index 0 or 1 in compatible mode,
		// and setData0x71 picks 2 or 3 in SR mode.
		super(new int[4][32768], area1, area2, cfg.extram, Crtc);
		crtcSR = Crtc;
		init(cfg, ROMs);

		// 83SR BIOS
		int[] biosSR = ROMs[2];
		initROM("BIOS[R_SR]", biosSR, cfg.rom[8], cfg.add[8]);

		// R4SR BIOSを作成
		int[] bios4SR = ROMs[3];
		// Bank 3 shares its first 24 KB with bank 2; initROM then fills only its last 8 KB, from
		// offset 24576, out of cfg.rom[9].
		for (int i = 0; i < 24576; i++)
			bios4SR[i] = biosSR[i];
		initROM("BIOS[R4SR]", bios4SR, 24576, 8192, cfg.rom[9], cfg.add[9]);

		setWAIT(waitValue);

		reset(true);	// 初期化
	}


	/* ********** ハード・リセット ********** */

	/**
	 * メモリ・リセット。
	 * @param clear 初期化(電源ON)時のみtrue (0x00,0xff)
	 */
	public void reset(boolean clear) {

		// Each 256-byte page is four 64-byte runs alternating 0x00 and 0xff. The extra toggle
		// after each page flips the next page's start, so page 0 runs 00,ff,00,ff and page 1 runs
		// ff,00,ff,00.
		if (clear) {
			int data = 0x00;
			int adrs = 0x0000;

			for ( ; adrs < 0x10000;) {
				for (int toAdrs = adrs + 0x100; adrs < toAdrs;) {
					for (int toAdr = adrs + 0x40; adrs < toAdr; adrs++)
						RAM[adrs] = data;
					data ^= 0xff;
				}
				data ^= 0xff;
			}
			clearExtRAM();			// 拡張RAMをクリア
		}

		ROMmode = 0 ;				// 83互換モード
		ROMbankSR = 2;				// 8801SR mROMバンク2

		// Selects ROM bank 0 and clears the 0x31 RAM switch; RAMmodeR and RAMmodeW also combine
		// the 0xE2 flags set by the next calls.
		setData0x31(0) ;	// ROM Read

		setData0xE2(0);		// 拡張RAM:n/c
		setData0xE3(0);		// 拡張RAM:Write Disable

		sw0x5C = 0xf8;		// mRAM
		GVRAMselect = false;
		GVRAMbank = 0;
		// 0xffff00 clears only lane 0, matching GVRAMbank 0; setData0x5X recomputes it for other
		// banks.
		GVRAMmaskW = 65535 << 8;
		ALUselect = false;
		ALUactive = false;

		wait = 0;

	} // reset()


	/* ********** CPU ウェイト */

	/**
	 * bit6に応じてROMにウェイトを設定。
	 * @param data クロック値
	*/
	public void setWAIT(int data) {
		// Bit 6 set means no ROM wait: data 0x40 gives waitROM 0, data 0 gives 1. waitR1 is the
		// wait that M1 fetches from ROM add.
		waitROM = 1 - (data >>> 6 & 1);
		waitM1 = 0;
		waitR1 = waitM1 | waitROM;
	} // setWAIT()


	/* ********** ALUコントローラ ********** */

	/**
	 * ROM読み込みモードを設定。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x31(int data) {

		// ROM BANK選択
		ROMbankII = data & 1;
		// Only compatible mode applies bit 0 at once; in SR mode ROMbankII is kept for setData0x33
		// to apply on the switch back.
		if (ROMmode == 0) ROM = ROMs[ROMbankII];

		// RAMアクセス
		sw0x31 = (data & 2) == 2;
		RAMmodeR = sw0x31 || sw0xE2r;
		RAMmodeW = sw0x31 || sw0xE2w;
	}

	/**
	 * ROM動作モード/ALU選択を設定。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x33(int data) {
		ALUselect = (data & 64) == 64;
		int mode = (data & 0x80) >>> 6;	// ROM動作モード
		// Bit 7 maps to mode 0 or 2 (0x80 >>> 6). An unchanged mode needs no new ROM, but
		// ALUselect above is already updated.
		if (mode == ROMmode) return;
		ROMmode = mode;
		if (ROMmode == 0) ROM = ROMs[ROMbankII];
		else ROM = ROMs[ROMbankSR];
	}

	/**
	 * ALU書き込みのビットマスクを設定。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x34(int data) {
		// Each pair joins a low-nibble and a high-nibble bit for one lane (0x44 lane 16, 0x22 lane
		// 8, 0x11 lane 0). Each lane lands in exactly one mask, which write() uses as clear, set,
		// invert or keep. Example: 0x41 puts lane 16 in ALUmask2, lane 8 in ALUmask0 and lane 0 in
		// ALUmask1.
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
		// Lanes whose compare bit is 0 get 0xff, so the XOR on read inverts them; bits 0-2 equal
		// to 5 give 0x00ff00.
		ALUcompare = (bit0 == 0) ? 255 << 16 : 0;
		ALUcompare |= (bit1 == 0) ? 255 << 8 : 0;
		ALUcompare |= (bit2 == 0) ? 255 << 0 : 0;
	}

	/**
	 * GVRAMアクセスを設定する。
	 * @param data IN命令の上位アドレス値
	 */
	public void setData0x5X(int data) {
		// data 0, 1 or 2 gives shift 0, 8 or 16. For data 1 the write mask is 0xff00ff and the
		// port value is 0xfa.
		GVRAMbank = data * 8;
		GVRAMmaskW = 16777215 ^ 255 << GVRAMbank;
		sw0x5C = 248 | 1 << data;
		GVRAMselect = true;
	}

	/**
	 * Main-RAMアクセスに戻す。
	 */
	public void setData0x5F() {
		sw0x5C = 248;
		GVRAMselect = false;
	}

	/**
	 * SR拡張ROMバンクを設定する。
	 * @param data OUT命令のデータ値
	 */
	public void setData0x71(int data) {
		// Bit 0 set selects bank 2 and clear selects bank 3; getData0x71 reads this back as 255 or
		// 254.
		ROMbankSR = 3 - (data & 1);
		if (ROMmode == 2) ROM = ROMs[ROMbankSR];		// ROM更新
	}

	/**
	 * CPUから参照できるレジスタの状態を取得する。
	 */
	public int getData0x5C() {
		return sw0x5C ;
	}

	/**
	 * CPUから参照できるレジスタの状態を取得する。
	 */
	public int getData0x71() {
		return (ROMbankSR == 3) ? 254 : 255;
	}


	/* ********** I/Oバス制御 ********** */

	/***** データ読み込み ******/

	/**
	 * M1サイクルでのメモリ・リード命令。
	 * @param address メモリ・アドレス
	 * @return メモリ上のデータ
	 */
	public int readM1(int address) {

		// M1 fetches from ROM add waitR1, while those from RAM add waitM1.
		if (address < 0x8000) {				// read 0x0000-0x7fff
			if (RAMmodeR) {
				wait += (waitM1 + crtcSR.execDMA());
				return RAMr[address];
			}
			wait += (waitR1 + crtcSR.execDMA());
			return ROM[address];
		}
		else if (address < 0xc000) {		// read 0x8000-0xbfff
			// With ALUselect on but ALUactive off, or with no plane selected, control falls
			// through to main RAM at the same address.
			if (ALUselect) {
				if (ALUactive) {
					wait += crtcSR.execDMAr(waitM1);
					// The whole word is latched for the copy modes of write(). The result has a 1
					// only where all three lanes match the compare colour after the XOR.
					ALUfetch = GVRAM[address & 16383] ;
					int fetch = ALUfetch ^ ALUcompare;
					return fetch >>> 16 & (fetch >>> 8 & 255) & (fetch & 255);
			    }
		    }
			else if (GVRAMselect) {
				wait += crtcSR.execDMAr(waitM1);
				// address & 16383 maps 0x8000 to entry 0, and the shift brings the selected lane
				// down to one byte.
				return GVRAM[address & 16383] >>> GVRAMbank & 255;
		    }
		}
		wait += (waitM1 + crtcSR.execDMA());
		return RAM[address];
	}

	/**
	 * メモリ読み込み命令。
	 * @param address メモリ・アドレス
	 * @return メモリ上のデータ
	 */
	public int read(int address) {
		// Unlike readM1, plain reads add only waitROM for ROM and no M1 wait for RAM.
		if (address < 0x8000) {				// read 0x0000-0x7fff
			if (RAMmodeR) {
				wait += crtcSR.execDMA();
				return RAMr[address];
			}
			wait += (waitROM + crtcSR.execDMA());
			return ROM[address];
		}
		else if (address < 0xc000) {		// read 0x8000-0xbfff
			if (ALUselect) {
				if (ALUactive) {
					wait += crtcSR.execDMAr();
					ALUfetch = GVRAM[address & 16383] ;
					int fetch = ALUfetch ^ ALUcompare;
					return fetch >>> 16 & (fetch >>> 8 & 255) & (fetch & 255);
			    }
		    }
			else if (GVRAMselect) {
				wait += crtcSR.execDMAr();
				return GVRAM[address & 16383] >>> GVRAMbank & 255;
		    }
		}
		wait += crtcSR.execDMA();
		return RAM[address];
	}

	/***** データ書き込み *****/

	/**
	 * メモリ書き込み命令。
	 * @param address メモリ・アドレス
	 * @param data 値
	 */
	public void write(int address, int data) {
		if (address < 0x8000) {				// write 0x0000-0x7fff
			wait += crtcSR.execDMA();
			// With RAM writes off the byte is dropped, but the DMA wait is still charged.
			if (RAMmodeW) RAMw[address] = data;
			return;
		}
		else if (address < 0xc000) {		// write 0x8000-0xbfff
			if (ALUselect) {
				if (ALUactive) {
					int adr =  address & 16383;
					wait += crtcSR.execDMAw(adr);
					// Mode 0 spreads data over all three lanes and applies each lane's operation
					// from setData0x34. Modes 0x10-0x30 ignore data: 0x10 restores the latched
					// word, 0x20 copies its lane 8 into lane 0, and 0x30 copies its lane 0 into
					// lane 8.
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
				wait += crtcSR.execDMAw(adr);
			    // Only the selected lane changes, so data must fit in 8 bits or it spills into the
			    // next lane.
			    GVRAM[adr] = GVRAM[adr] & GVRAMmaskW | data << GVRAMbank;
			    return;
		    }
		}
		wait += crtcSR.execDMA();
		RAM[address] = data;
		return;
	}

} // class MemorySR
