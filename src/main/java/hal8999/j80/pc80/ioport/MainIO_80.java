/*
 * Maps each I/O port number the CPU reads or writes onto a call into one of the device objects
 * handed to the constructor, or into sndBUS, which this class uses without declaring and so
 * inherits from MainIO. read returns one byte per port, sometimes built from several devices at
 * once, and returns 0xff for any port it does not list. write passes one byte to one or more
 * devices in a fixed order and ignores unlisted ports. Apart from the device references no state
 * is kept here, so anything a sequence of port accesses must remember lives in the devices
 * themselves.
 */
package hal8999.j80.pc80.ioport;

import hal8999.j80.PC8000;
import hal8999.j80.disk.DiskIF;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.Calender;
import hal8999.j80.pc80.Cmt;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.Keyboard;
import hal8999.j80.pc80.crtc.Crtc80;
import hal8999.j80.pc80.memory.Memory80;
import hal8999.j80.pc80.sound.onboard.SoundSYS_80;

public final class MainIO_80 extends MainIO {
	/**
	 * Device references set once by the constructor and never reassigned; every port access is
	 * forwarded straight through them, so a null reference fails with a NullPointerException only
	 * when a port that reaches it is used.
	 */
	private PC8000		pc80;
	private IntCtrler80	ic;
	private Memory80	memory;
	private Crtc80		crtc;
	private SoundSYS_80	sndSYS;
	private Keyboard	keyboard;
	private Calender	calender;
	private Cmt		cmt;
	private DiskIF		diskif;

	public MainIO_80(j80cfg cfg, PC8000 pc80, IntCtrler80 ic, Memory80 memory, Crtc80 crtc,
			 SoundSYS_80 sndSYS, Keyboard keyboard, Calender calender, Cmt cmt, DiskIF diskif) {
		this.pc80 = pc80;
		this.ic = ic;
		this.memory = memory;
		this.crtc = crtc;
		this.sndSYS = sndSYS;
		this.keyboard = keyboard;
		this.calender = calender;
		this.cmt = cmt;
		this.diskif = diskif;
	}

	/**
	 * Returns the byte seen on the port; a port with no case, such as 0x30 which is only handled
	 * on write, reads as 0xff.
	 */
	public int read(int port) {
		switch (port) {
		// 8255 Keyboard Port Group A:
		case 0x00: return keyboard.getData(0);
		case 0x01: return keyboard.getData(1);
		case 0x02: return keyboard.getData(2);
		case 0x03: return keyboard.getData(3);
		case 0x04: return keyboard.getData(4);
		case 0x05: return keyboard.getData(5);
		case 0x06: return keyboard.getData(6);
		case 0x07: return keyboard.getData(7);

		// 8255 Keyboard Port Group B:
		case 0x08: return keyboard.getData(8);
		case 0x09: return keyboard.getData(9);
		case 0x0A: return keyboard.getData(10);
		case 0x0B: return keyboard.getData(11);

		// CMT (Cassette Recorder):
		case 0x20: return cmt.getData0x20();
		case 0x21: return cmt.getData0x21();

		// CRTC:
		case 0x40: return 0xc6 | diskif.getData0x40() | calender.getData0x40() | crtc.getData0x40();
		case 0x50: return crtc.getData0x50();
		case 0x51: return crtc.getData0x51();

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

		// FLOPPY DISK IF:
		case 0xFC: return diskif.getDataA(DiskIF.MAIN);
		case 0xFD: return diskif.getDataB(DiskIF.MAIN);
		case 0xFE: return diskif.getDataC(DiskIF.MAIN);
		}
		return 0xff;
	}

	/**
	 * Where several devices share a port they are called in the order written, each with the same
	 * unmodified byte; unlisted ports are dropped without effect.
	 */
	public void write(int port, int data) {
		switch (port) {
		// CRTC:
		case 0x00: crtc.setData0x00(data); break;
		case 0x01: crtc.setData0x01(data); break;
		// Port 0x02 is shared: the CRT controller is updated before the onboard sound sees the
		// same byte.
		case 0x02: crtc.setData0x02(data); sndSYS.setData0x02(data); break;
		case 0x0C: sndSYS.setData0x0C(data); break;
		case 0x0D: sndSYS.setData0x0D(data); break;
		case 0x0E: sndSYS.setData0x0E(data); break;
		case 0x0F: sndSYS.setData0x0F(data); break;
		case 0x10: calender.setData0x10(data); break;
		case 0x20: cmt.setData0x20(data); break;
		case 0x21: cmt.setData0x21(data); break;
		// One write to 0x30 reaches the cassette, the CRT controller and the onboard sound, in
		// that order.
		case 0x30: cmt.setData0x30(data); crtc.setData0x30(data); sndSYS.setData0x30(data); break;
		case 0x31: memory.setData0x31(data); break;
		case 0x50: crtc.setData0x50(data); break;
		case 0x51: crtc.setData0x51(data); break;
		case 0x64: crtc.setData0x64(data); break;
		case 0x65: crtc.setData0x65(data); break;
		// Ports 0x66 and 0x67 call the same setters as 0x64 and 0x65, so writes to either pair
		// land in the same crtc state.
		case 0x66: crtc.setData0x64(data); break;
		case 0x67: crtc.setData0x65(data); break;
		case 0x68: crtc.setData0x68(data); break;

		// Calender:
		case 0x40: calender.setData0x40(data); sndSYS.setData0x40(data); break;

		// INT:
		case 0xE4: ic.setData1(data); break;
		// pc80 gets the full byte first; for the mask only bit 0 of data is used, moved to bit 2,
		// and every other bit is forced to 1, so data 0x01 gives 0xff and data 0x00 gives 0xfb.
		case 0xE6: pc80.setData0xE6(data); ic.setMask((data & 1) << 2 | 0xfb); break; // NMI MASK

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

		// FLOPPY DISK IF:
		case 0xFC: diskif.setDataA(DiskIF.MAIN, data); break;
		case 0xFD: diskif.setDataB(DiskIF.MAIN, data); break;
		case 0xFE: diskif.setDataC(DiskIF.MAIN, data); break;
		case 0xFF: diskif.setDataX(DiskIF.MAIN, data); break;

		}
	}
}
