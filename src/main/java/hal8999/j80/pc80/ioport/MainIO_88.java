/*
 * Routes CPU port reads and writes to device objects in the same way as MainIO_80, for a wider set
 * of ports and with a KanjiROM added. read returns one byte per port and 0xff for any port it does
 * not list. write passes a byte to one or more devices in a fixed order and ignores unlisted
 * ports. For a few ports it ignores the byte and acts on the port number alone. sndBUS is
 * inherited from MainIO and serves the same set of sound-bus ports as in MainIO_80.
 */
package hal8999.j80.pc80.ioport;

import hal8999.j80.PC8000;
import hal8999.j80.disk.DiskIF;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.Calender;
import hal8999.j80.pc80.Cmt;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.KanjiROM;
import hal8999.j80.pc80.Keyboard;
import hal8999.j80.pc80.crtc.Crtc88;
import hal8999.j80.pc80.memory.Memory88;
import hal8999.j80.pc80.sound.onboard.SoundSYS_88;

public final class MainIO_88 extends MainIO {
	/**
	 * Device references as in MainIO_80 plus kanji, all set only by the constructor; a null one
	 * fails with a NullPointerException only when a port that reaches it is used.
	 */
	private PC8000		pc80;
	private IntCtrler80	ic;
	private Memory88	memory;
	private Crtc88		crtc;
	private SoundSYS_88	sndSYS;
	private Keyboard	keyboard;
	private Calender	calender;
	private Cmt		cmt;
	private KanjiROM	kanji;
	private DiskIF		diskif;

	public MainIO_88(j80cfg cfg, PC8000 pc80, IntCtrler80 ic, Memory88 memory, Crtc88 crtc,
			 SoundSYS_88 sndSYS, Keyboard keyboard, Calender calender, Cmt cmt,
			 KanjiROM kanji, DiskIF diskif) {
		this.pc80 = pc80;
		this.ic = ic;
		this.memory = memory;
		this.crtc = crtc;
		this.sndSYS = sndSYS;
		this.keyboard = keyboard;
		this.calender = calender;
		this.cmt = cmt;
		this.kanji = kanji;
		this.diskif = diskif;
	}

	/**
	 * Unlisted ports read as 0xff; unlike MainIO_80, ports 0x30 and 0x31 are readable here and
	 * come from pc80.
	 */
	public int read(int port) {
		switch (port) {
		// Ports 0x00 to 0x0B use their own number as the keyboard row index, so 0x0B reads row 11.
		case 0x00: return keyboard.getData(0);
		case 0x01: return keyboard.getData(1);
		case 0x02: return keyboard.getData(2);
		case 0x03: return keyboard.getData(3);
		case 0x04: return keyboard.getData(4);
		case 0x05: return keyboard.getData(5);
		case 0x06: return keyboard.getData(6);
		case 0x07: return keyboard.getData(7);
			
		case 0x08: return keyboard.getData(8);
		case 0x09: return keyboard.getData(9);
		case 0x0A: return keyboard.getData(10);
		case 0x0B: return keyboard.getData(11);
			
		case 0x20: return cmt.getData0x20();
		case 0x21: return cmt.getData0x21();

		case 0x30: return pc80.getData0x30();
		case 0x31: return pc80.getData0x31();

		// The constant 0xc4 forces only bits 2, 6 and 7 high, so, unlike the 0xc6 in MainIO_80,
		// bit 1 comes from the OR of the three device values.
		case 0x40: return 0xc4 | diskif.getData0x40() | calender.getData0x40() | crtc.getData0x40();
		case 0x50: return crtc.getData0x50();
		case 0x51: return crtc.getData0x51();
		case 0x5C: return memory.getData0x5C();
		// Reading 0x66 returns crtc.getData0x64, just as a write to 0x66 reaches setData0x64;
		// ports 0x64, 0x65 and 0x67 have no read case and give 0xff.
		case 0x66: return crtc.getData0x64();

		case 0x70: return memory.getData0x70();
		case 0x71: return memory.getData0x71();

		// EXT ROM PORT:
		case 0x89: return sndBUS.getData0x89();

		case 0x92: return sndBUS.getData0x92();
		case 0x96: return sndBUS.getData0x96();
		case 0x9A: return sndBUS.getData0x9A();
		case 0x9E: return sndBUS.getData0x9E();

		case 0xA0: return sndBUS.getData0xA0();
		case 0xA1: return sndBUS.getData0xA1();
		case 0xA2: return sndBUS.getData0xA2();
		case 0xA3: return sndBUS.getData0xA3();
		case 0xA4: return sndBUS.getData0xA4();
		case 0xA5: return sndBUS.getData0xA5();
		case 0xA6: return sndBUS.getData0xA6();
		case 0xA7: return sndBUS.getData0xA7();
		case 0xA8: return sndBUS.getData0xA8();
		case 0xA9: return sndBUS.getData0xA9();
		case 0xAA: return sndBUS.getData0xAA();
		case 0xAB: return sndBUS.getData0xAB();
		case 0xAC: return sndBUS.getData0xAC();
		case 0xAD: return sndBUS.getData0xAD();
		case 0xAE: return sndBUS.getData0xAE();
		case 0xAF: return sndBUS.getData0xAF();

		// ROM/RAM BANKS:
		case 0xE2: return memory.getData0xE2();
		case 0xE3: return memory.getData0xE3();

		// Kanji ports are readable in the pairs 0xE8/0xE9 and 0xEC/0xED; 0xEA and 0xEB exist only
		// on the write side.
		case 0xE8: return kanji.getData0xE8();
		case 0xE9: return kanji.getData0xE9();
		case 0xEC: return kanji.getData0xEC();
		case 0xED: return kanji.getData0xED();

		// FLOPPY DISK IF:
		case 0xFc: return diskif.getDataA(DiskIF.MAIN);
		case 0xFd: return diskif.getDataB(DiskIF.MAIN);
		case 0xFe: return diskif.getDataC(DiskIF.MAIN);
		}

		return 0xff;
	}

	/**
	 * Shared ports call their devices in the order written, each with the same byte; ports not
	 * listed are ignored.
	 */
	public void write(int port, int data) {
		switch (port) {
		case 0x00: crtc.setData0x00(data); break;
		case 0x01: crtc.setData0x01(data); break;
		case 0x02: crtc.setData0x02(data); sndSYS.setData0x02(data); break;
		case 0x03: crtc.setData0x03(data); break;

		case 0x0C: sndSYS.setData0x0C(data); break;
		case 0x0D: sndSYS.setData0x0D(data); break;
		case 0x0E: sndSYS.setData0x0E(data); break;
		case 0x0F: sndSYS.setData0x0F(data); break;
			
		case 0x10: calender.setData0x10(data); break;
			
		case 0x20: cmt.setData0x20(data); break;
		case 0x21: cmt.setData0x21(data); break;

		case 0x30: cmt.setData0x30(data); crtc.setData0x30(data); sndSYS.setData0x30(data); break;
		// Port 0x31 updates memory before crtc with the same byte.
		case 0x31: memory.setData0x31(data); crtc.setData0x31(data); break;

		// Here crtc also receives 0x40 writes, after the calendar and before the onboard sound.
		case 0x40: calender.setData0x40(data); crtc.setData0x40(data); sndSYS.setData0x40(data); break;
		case 0x50: crtc.setData0x50(data); break;
		case 0x51: crtc.setData0x51(data); break;
		case 0x52: crtc.setData0x52(data); break;
		case 0x53: crtc.setData0x53(data); break;
		// Ports 0x54 to 0x5B select crtc slot port minus 0x54, so a write to 0x57 goes to slot 3
		// with the data byte.
		case 0x54: crtc.setData0x5X(0, data); break;
		case 0x55: crtc.setData0x5X(1, data); break;
		case 0x56: crtc.setData0x5X(2, data); break;
		case 0x57: crtc.setData0x5X(3, data); break;
		case 0x58: crtc.setData0x5X(4, data); break;
		case 0x59: crtc.setData0x5X(5, data); break;
		case 0x5A: crtc.setData0x5X(6, data); break;
		case 0x5B: crtc.setData0x5X(7, data); break;

		// For 0x5C to 0x5E the written byte is not used; port & 3 gives 0, 1 or 2 (0x5D yields 1),
		// and memory receives that index before crtc.
		case 0x5C:
		case 0x5D:
		case 0x5E:
			memory.setData0x5X(port & 3);
			crtc.setData0x5X(port & 3);
			break;

		// 0x5F passes neither an index nor the data byte; memory and crtc each get a no-argument
		// call, memory first.
		case 0x5F:
			memory.setData0x5F();
			crtc.setData0x5F();
			break;

		case 0x64: crtc.setData0x64(data); break;
		case 0x65: crtc.setData0x65(data); break;
		case 0x66: crtc.setData0x64(data); break;
		case 0x67: crtc.setData0x65(data); break;
		case 0x68: crtc.setData0x68(data); break;

		case 0x70: memory.setData0x70(data); break;
		case 0x71: memory.setData0x71(data); break;
		// Port 0x78 ignores the data byte; only the write itself triggers setData0x78.
		case 0x78: memory.setData0x78(); break;

		// SOUND BUS:
		case 0x80: sndBUS.setData0x80(data); break;
		case 0x81: sndBUS.setData0x81(data); break;
		case 0x82: sndBUS.setData0x82(data); break;
		case 0x83: sndBUS.setData0x83(data); break;
		case 0x84: sndBUS.setData0x84(data); break;
		case 0x85: sndBUS.setData0x85(data); break;
		case 0x86: sndBUS.setData0x86(data); break;
		case 0x87: sndBUS.setData0x87(data); break;
		case 0x88: sndBUS.setData0x88(data); break;
		case 0x89: sndBUS.setData0x89(data); break;
		case 0x90: sndBUS.setData0x90(data); break;
		case 0x91: sndBUS.setData0x91(data); break;
		case 0x92: sndBUS.setData0x92(data); break;
		case 0x93: sndBUS.setData0x93(data); break;
		case 0x94: sndBUS.setData0x94(data); break;
		case 0x95: sndBUS.setData0x95(data); break;
		case 0x96: sndBUS.setData0x96(data); break;
		case 0x97: sndBUS.setData0x97(data); break;
		case 0x98: sndBUS.setData0x98(data); break;
		case 0x99: sndBUS.setData0x99(data); break;
		case 0x9A: sndBUS.setData0x9A(data); break;
		case 0x9B: sndBUS.setData0x9B(data); break;
		case 0x9C: sndBUS.setData0x9C(data); break;
		case 0x9D: sndBUS.setData0x9D(data); break;
		case 0x9E: sndBUS.setData0x9E(data); break;
		case 0x9F: sndBUS.setData0x9F(data); break;

		// SOUND BUS:
		case 0xA0: sndBUS.setData0xA0(data); break;
		case 0xA1: sndBUS.setData0xA1(data); break;
		case 0xA2: sndBUS.setData0xA2(data); break;
		case 0xA3: sndBUS.setData0xA3(data); break;
		case 0xA4: sndBUS.setData0xA4(data); break;
		case 0xA5: sndBUS.setData0xA5(data); break;
		case 0xA6: sndBUS.setData0xA6(data); break;
		case 0xA7: sndBUS.setData0xA7(data); break;
		case 0xA8: sndBUS.setData0xA8(data); break;
		case 0xA9: sndBUS.setData0xA9(data); break;
		case 0xAA: sndBUS.setData0xAA(data); break;
		case 0xAB: sndBUS.setData0xAB(data); break;
		case 0xAC: sndBUS.setData0xAC(data); break;
		case 0xAD: sndBUS.setData0xAD(data); break;
		case 0xAE: sndBUS.setData0xAE(data); break;
		case 0xAF: sndBUS.setData0xAF(data); break;
		   
		case 0xC4: sndBUS.setData0xC4(data); break;
		case 0xC5: sndBUS.setData0xC5(data); break;
		case 0xC6: sndBUS.setData0xC6(data); break;
		case 0xC7: sndBUS.setData0xC7(data); break;
		   
		case 0xD0: sndBUS.setData0xD0(data); break;
		case 0xD1: sndBUS.setData0xD1(data); break;
		case 0xD2: sndBUS.setData0xD2(data); break;
		case 0xD3: sndBUS.setData0xD3(data); break;
		case 0xD4: sndBUS.setData0xD4(data); break;

		// ROM/RAM BANK:
		case 0xE2: memory.setData0xE2(data); break;
		case 0xE3: memory.setData0xE3(data); break;

		// INT:
		case 0xE4: ic.setData1(data); break;
		// The full byte reaches pc80, crtc and cmt unchanged, in that order, before the interrupt
		// mask is derived from it.
		case 0xE6:
			pc80.setData0xE6(data);
			crtc.setData0xE6(data);
			cmt.setData0xE6(data);
			// The mask swaps data bits 0 and 2, keeps bit 1 and forces bits 3 to 7 to 1: data 0x01
			// gives 0xfc, data 0x03 gives 0xfe and data 0x04 gives 0xf9.
			ic.setMask(((data & 0x04) >>> 2) | ((data & 0x02)) | ((data & 0x01) << 2) | 0xf8); // NMI MASK
			break;

		case 0xE8: kanji.setData0xE8(data); break;
		case 0xE9: kanji.setData0xE9(data); break;
		// Ports 0xEA and 0xEB ignore the data byte and pass true and false respectively.
		case 0xEA: kanji.setData0xEX(true); break;
		case 0xEB: kanji.setData0xEX(false); break;
		case 0xEC: kanji.setData0xEC(data); break;
		case 0xED: kanji.setData0xED(data); break;

		// FLOPPY DISK IF:
		case 0xFC: diskif.setDataA(DiskIF.MAIN, data); break;
		case 0xFD: diskif.setDataB(DiskIF.MAIN, data); break;
		case 0xFE: diskif.setDataC(DiskIF.MAIN, data); break;
		// Port 0xFF has no read case, so reading it returns 0xff.
		case 0xFF: diskif.setDataX(DiskIF.MAIN, data); break;

		}
	}
}
