/*
 * Routes the emulated CPU's 8-bit I/O port accesses to the device objects handed in at
 * construction, choosing the target by port number alone. read calls one device getter per port,
 * or ORs several devices' bits together where a port is shared, and returns 0xff for any port
 * without a case. write passes the value to one or more device setters in a fixed order and drops
 * writes to unmapped ports. Sound-board ports go through sndBUS, a field inherited from MainIO
 * rather than set here. The device references are fixed once the constructor has run, so every
 * call reaches the same objects.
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
import hal8999.j80.pc80.crtc.CrtcX2;
import hal8999.j80.pc80.memory.MemoryV2;
import hal8999.j80.pc80.sound.onboard.SoundSYS_V2;

/**
 * A final subclass of MainIO whose behavior is the two overridden port dispatchers; it keeps no
 * state besides the device references.
 */
public final class MainIO_X2 extends MainIO{
	/**
	 * Dispatch targets, each assigned once in the constructor and never reassigned; a null passed
	 * in fails only when a port that reaches that device is accessed.
	 */
	private PC8000 pc80;
	private IntCtrler80 ic;
	private MemoryV2 memory;
	private CrtcX2 crtc;
	private SoundSYS_V2 sndSYS;
	private Keyboard keyboard;
	private Calender calender;
	private Cmt cmt;
	private KanjiROM kanji;
	private DiskIF diskif;
	
	/**
	 * Only stores the references and calls no device, so the devices need to be usable by the
	 * first read or write, not by this point.
	 */
	public MainIO_X2(j80cfg cfg, PC8000 pc80, IntCtrler80 ic, MemoryV2 memory, CrtcX2 crtc,
			SoundSYS_V2 sndSYS, Keyboard keyboard, Calender calender, Cmt cmt, KanjiROM kanji, DiskIF diskif){
		this.pc80 = pc80;
		this.ic = ic;
		this.memory = memory;
		this.crtc= crtc;
		this.sndSYS = sndSYS;
		this.keyboard = keyboard;
		this.calender = calender;
		this.cmt = cmt;
		this.kanji = kanji;
		this.diskif = diskif;
	}

	/**
	 * Ports are handled as 8-bit numbers; only values 0x00 to 0xfe have cases here, and anything
	 * else falls through to the default.
	 */
	@Override
	public int read(int port) {
	    switch(port){
	    // Keyboard ports 0x00 to 0x0e map straight to row index 0 to 14, so port 0x0a reads row
	    // 10.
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
	    case 0x0a: return keyboard.getData(10);
	    case 0x0b: return keyboard.getData(11);
	    case 0x0c: return keyboard.getData(12);
	    case 0x0d: return keyboard.getData(13);
	    case 0x0e: return keyboard.getData(14);
	    case 0x20: return cmt.getData0x20();
	    case 0x21: return cmt.getData0x21();
	    case 0x30: return pc80.getData0x30();
	    case 0x31: return pc80.getData0x31();
	    // Port 0x32 is shared: crtc and sndSYS each supply bits and the results are ORed, so a bit
	    // set by either device reads as 1.
	    case 0x32: return crtc.getData0x32() | sndSYS.getData0x32();
	    // The constant 0xc4 keeps bits 2, 6 and 7 high whatever the devices report; diskif,
	    // calender and crtc fill the other bits by OR, so if all three return 0 the read is 0xc4.
	    case 0x40: return 0xc4 | diskif.getData0x40() | calender.getData0x40() | crtc.getData0x40();
	    case 0x44: return sndSYS.getData0x44();
	    case 0x45: return sndSYS.getData0x45();
	    case 0x50: return crtc.getData0x50();
	    case 0x51: return crtc.getData0x51();
	    case 0x5c: return memory.getData0x5C();
	    // Reading port 0x66 returns the crtc getter named for 0x64, which matches write, where
	    // 0x66 is handled as 0x64.
	    case 0x66: return crtc.getData0x64();
	    case 0x6e: return pc80.getData0x6E();
	    case 0x70: return memory.getData0x70();
	    case 0x71: return memory.getData0x71();
	    // Sound-board reads use the inherited sndBUS field, with one getter per port.
	    case 0x89: return sndBUS.getData0x89();
	    case 0x92: return sndBUS.getData0x92();
	    case 0x96: return sndBUS.getData0x96();
	    case 0x9a: return sndBUS.getData0x9A();
	    case 0x9e: return sndBUS.getData0x9E();
	    case 0xa0: return sndBUS.getData0xA0();
	    case 0xa1: return sndBUS.getData0xA1();
	    case 0xa2: return sndBUS.getData0xA2();
	    case 0xa3: return sndBUS.getData0xA3();
	    case 0xa4: return sndBUS.getData0xA4();
	    case 0xa5: return sndBUS.getData0xA5();
	    case 0xa6: return sndBUS.getData0xA6();
	    case 0xa7: return sndBUS.getData0xA7();
	    case 0xa8: return sndBUS.getData0xA8();
	    case 0xa9: return sndBUS.getData0xA9();
	    case 0xaa: return sndBUS.getData0xAA();
	    case 0xab: return sndBUS.getData0xAB();
	    case 0xac: return sndBUS.getData0xAC();
	    case 0xad: return sndBUS.getData0xAD();
	    case 0xae: return sndBUS.getData0xAE();
	    case 0xaf: return sndBUS.getData0xAF();
	    case 0xe2: return memory.getData0xE2();
	    case 0xe3: return memory.getData0xE3();
	    case 0xe8: return kanji.getData0xE8();
	    case 0xe9: return kanji.getData0xE9();
	    case 0xec: return kanji.getData0xEC();
	    case 0xed: return kanji.getData0xED();
		// Each disk port passes DiskIF.MAIN as the first argument; port 0xff has no read case and
		// returns the default.
		case 0xfc: return diskif.getDataA(DiskIF.MAIN);
		case 0xfd: return diskif.getDataB(DiskIF.MAIN);
	    case 0xfe: return diskif.getDataC(DiskIF.MAIN);

	    // Unmapped ports read as 0xff, with all bits high.
	    default: return 0xff;
	    }
	}

	/**
	 * Delivers the value to every device listed for the port, in the order written, with no
	 * masking applied.
	 */
	@Override
	public void write(int port, int value) {
	    switch(port){
	    case 0x00: crtc.setData0x00(value); break;
	    case 0x01: crtc.setData0x01(value); break;
	    // Port 0x02 gives the same value to crtc first and then to sndSYS.
	    case 0x02: crtc.setData0x02(value); sndSYS.setData0x02(value); break;
	    case 0x03: crtc.setData0x03(value); break;
	    case 0x0c: sndSYS.setData0x0C(value); break;
	    case 0x0d: sndSYS.setData0x0D(value); break;
	    case 0x0e: sndSYS.setData0x0E(value); break;
	    case 0x0f: sndSYS.setData0x0F(value); break;
	    case 0x10: calender.setData0x10(value); break;
	    case 0x20: cmt.setData0x20(value); break;
	    case 0x21: cmt.setData0x21(value); break;
	    // Port 0x30 fans out to three devices in turn: cmt, then crtc, then sndSYS.
	    case 0x30: cmt.setData0x30(value); crtc.setData0x30(value); sndSYS.setData0x30(value); break;
	    case 0x31: memory.setData0x31(value); crtc.setData0x31(value); break;
	    // Port 0x32 is written to sndSYS, then crtc, then memory, while on read only crtc and
	    // sndSYS contribute.
	    case 0x32: sndSYS.setData0x32(value);crtc.setData0x32(value);memory.setData0x32(value);break;

	    case 0x34: memory.setData0x34(value); break;
	    case 0x35: memory.setData0x35(value); break;
	    // Writes to 0x40 reach calender, crtc and sndSYS but not diskif, although diskif supplies
	    // bits when 0x40 is read.
	    case 0x40: calender.setData0x40(value); crtc.setData0x40(value);sndSYS.setData0x40(value);  break;
   	case 0x44: sndSYS.setData0x44(value); break;
	    case 0x45: sndSYS.setData0x45(value); break;
	    case 0x50: crtc.setData0x50(value); break;
	    case 0x51: crtc.setData0x51(value); break;
	    case 0x52: crtc.setData0x52(value); break;
	    case 0x53: crtc.setData0x53(value); break;

	    // Ports 0x54 to 0x5b become index port minus 0x54, from 0 to 7, on a single crtc setter;
	    // for example, 0x5a gives index 6.
	    case 0x54: crtc.setData0x5X(0, value);break;
	    case 0x55: crtc.setData0x5X(1, value);break;
	    case 0x56: crtc.setData0x5X(2, value);break;
	    case 0x57: crtc.setData0x5X(3, value);break;
	    case 0x58: crtc.setData0x5X(4, value);break;
	    case 0x59: crtc.setData0x5X(5, value);break;
	    case 0x5a: crtc.setData0x5X(6, value);break;
	    case 0x5b: crtc.setData0x5X(7, value);break;

	    // The written value is ignored; port&3 yields 0, 1 or 2 for 0x5c, 0x5d and 0x5e, and
	    // memory is told before crtc.
	    case 0x5c: case 0x5d: case 0x5e:
		memory.setData0x5X(port&3);
		crtc.setData0x5X(port&3);
		break;
	    // Port 0x5f also ignores the value and triggers memory first, then crtc.
	    case 0x5f: memory.setData0x5F();crtc.setData0x5F(); break;
	    case 0x64: crtc.setData0x64(value); break;
	    case 0x65: crtc.setData0x65(value); break;
	    // Ports 0x66 and 0x67 reuse the 0x64 and 0x65 handlers, so writes to either pair land in
	    // the same crtc calls.
	    case 0x66: crtc.setData0x64(value); break;
	    case 0x67: crtc.setData0x65(value); break;
	    case 0x68: crtc.setData0x68(value); break;


	    case 0x70: memory.setData0x70(value); break;
	    case 0x71: memory.setData0x71(value); break;

	    // Port 0x78 acts as a trigger: memory is called and the value is not passed.
	    case 0x78: memory.setData0x78();break;
	    // Sound-board writes in 0x80 to 0x89, 0x90 to 0xaf, 0xc4 to 0xc7 and 0xd0 to 0xd4 go to
	    // the inherited sndBUS, with one setter per port.
	    case 0x80: sndBUS.setData0x80(value); break;
	    case 0x81: sndBUS.setData0x81(value); break;
	    case 0x82: sndBUS.setData0x82(value); break;
	    case 0x83: sndBUS.setData0x83(value); break;
	    case 0x84: sndBUS.setData0x84(value); break;
	    case 0x85: sndBUS.setData0x85(value); break;
	    case 0x86: sndBUS.setData0x86(value); break;
	    case 0x87: sndBUS.setData0x87(value); break;
	    case 0x88: sndBUS.setData0x88(value); break;
	    case 0x89: sndBUS.setData0x89(value); break;

	    case 0x90: sndBUS.setData0x90(value); break;
	    case 0x91: sndBUS.setData0x91(value); break;
	    case 0x92: sndBUS.setData0x92(value); break;
	    case 0x93: sndBUS.setData0x93(value); break;
	    case 0x94: sndBUS.setData0x94(value); break;
	    case 0x95: sndBUS.setData0x95(value); break;
	    case 0x96: sndBUS.setData0x96(value); break;
	    case 0x97: sndBUS.setData0x97(value); break;
	    case 0x98: sndBUS.setData0x98(value); break;
	    case 0x99: sndBUS.setData0x99(value); break;
	    case 0x9a: sndBUS.setData0x9A(value); break;
	    case 0x9b: sndBUS.setData0x9B(value); break;
	    case 0x9c: sndBUS.setData0x9C(value); break;
	    case 0x9d: sndBUS.setData0x9D(value); break;
	    case 0x9e: sndBUS.setData0x9E(value); break;
	    case 0x9f: sndBUS.setData0x9F(value); break;

	    case 0xa0: sndBUS.setData0xA0(value); break;
	    case 0xa1: sndBUS.setData0xA1(value); break;
	    case 0xa2: sndBUS.setData0xA2(value); break;
	    case 0xa3: sndBUS.setData0xA3(value); break;
	    case 0xa4: sndBUS.setData0xA4(value); break;
	    case 0xa5: sndBUS.setData0xA5(value); break;
	    case 0xa6: sndBUS.setData0xA6(value); break;
	    case 0xa7: sndBUS.setData0xA7(value); break;
	    case 0xa8: sndBUS.setData0xA8(value); break;
	    case 0xa9: sndBUS.setData0xA9(value); break;
	    case 0xaa: sndBUS.setData0xAA(value); break;
	    case 0xab: sndBUS.setData0xAB(value); break;
	    case 0xac: sndBUS.setData0xAC(value); break;
	    case 0xad: sndBUS.setData0xAD(value); break;
	    case 0xae: sndBUS.setData0xAE(value); break;
	    case 0xaf: sndBUS.setData0xAF(value); break;

	    case 0xc4: sndBUS.setData0xC4(value); break;
	    case 0xc5: sndBUS.setData0xC5(value); break;
	    case 0xc6: sndBUS.setData0xC6(value); break;
	    case 0xc7: sndBUS.setData0xC7(value); break;

	    case 0xd0: sndBUS.setData0xD0(value); break;
	    case 0xd1: sndBUS.setData0xD1(value); break;
	    case 0xd2: sndBUS.setData0xD2(value); break;
	    case 0xd3: sndBUS.setData0xD3(value); break;
	    case 0xd4: sndBUS.setData0xD4(value); break;

	    case 0xe2: memory.setData0xE2(value); break;
	    case 0xe3: memory.setData0xE3(value); break;
	    // Port 0xe4 passes the raw value to the interrupt controller's setData1.
	    case 0xe4: ic.setData1(value); break;
	    // Port 0xe6 reaches pc80, crtc and cmt unchanged, and is then rebuilt into ic's mask: bits
	    // 3 to 7 are forced to 1, bit 1 passes through, and value bits above 2 are dropped. For a
	    // value of 0x05 the mask is 0xf8|0x04|0|0x01 = 0xfd; for 0x02 it is 0xfa.
	    case 0xe6:
		pc80.setData0xE6(value);
		crtc.setData0xE6(value);
		cmt.setData0xE6(value);
		// bits 0 and 2 of the port value are swapped into the interrupt mask
		ic.setMask(0xf8 | ((value&0x1)<<2) | (value&0x2) | ((value&0x4)>>>2) );
		break;
	    case 0xe8: kanji.setData0xE8(value); break;
	    case 0xe9: kanji.setData0xE9(value); break;
	    // Ports 0xea and 0xeb ignore the value and differ only in the flag passed: true for 0xea
	    // and false for 0xeb.
	    case 0xea: kanji.setData0xEX(true); break;
	    case 0xeb: kanji.setData0xEX(false); break;
	    case 0xec: kanji.setData0xEC(value); break;
	    case 0xed: kanji.setData0xED(value); break;

		// Ports 0xfc to 0xfe mirror the read side, while 0xff has only this write handler.
		case 0xfc: diskif.setDataA(DiskIF.MAIN, value); break;
		case 0xfd: diskif.setDataB(DiskIF.MAIN, value); break;
	    case 0xfe: diskif.setDataC(DiskIF.MAIN, value); break;
	    case 0xff: diskif.setDataX(DiskIF.MAIN, value); break;
	}
	}

}
