/*
 * Routes the CPU's 8-bit I/O port reads and writes to the emulated devices that the constructor
 * receives: keyboard, tape, CRTC, onboard sound, calendar, memory banking, kanji ROM, disk
 * interface, interrupt controller and the machine object itself, plus the sound-board handler held
 * in sndBUS. Each access is a single switch on the port number that forwards the byte to one or
 * more device methods. Some ports fan a written byte out to several devices, and some reads OR
 * several devices' bits together. The class keeps no state of its own besides these references, so
 * all port behaviour lives in the devices.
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
import hal8999.j80.pc80.sound.onboard.SoundSYS_XA;

/**
 * メインボードからの IO 回路を実装する | System IO port (XA mode)
 *
 *
 */
final public class MainIO_XA extends MainIO
{
    /**
     * Device references used by read and write, set once in the constructor and never reassigned
     * here; any that is null fails only when a port routed to it is accessed.
     */
    private PC8000 pc80;
    private IntCtrler80 ic;
    private MemoryV2 memory;
    private CrtcX2 crtc;
    private SoundSYS_XA sndSYS;
    private Keyboard keyboard;
    private Calender calender;
    private Cmt cmt;
    private KanjiROM kanji;
    private DiskIF diskif;

    /**
     *
     * @param cfg j80cfg
     */
    public MainIO_XA(j80cfg cfg,
        PC8000 pc80, IntCtrler80 ic,
        MemoryV2 memory,
        CrtcX2 crtc,
        SoundSYS_XA sndSYS,
        Keyboard keyboard,
        Calender calender,
        Cmt cmt,
        KanjiROM kanji,
        DiskIF diskif
    )
    {
        // The cfg argument is not stored; only the device references are kept.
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
     * IOアドレスからデータを読み込む
     *
     * @param address IO address (1 byte)
     * @return data value
     */
    @Override
    public int read(int address) {
        // Reads and writes do not share one map: ports 0x00–0x0E read keyboard rows, but writes to
        // 0x00–0x03 go to the CRTC and writes to 0x0C–0x0F go to onboard sound.
        switch (address) {
            // The keyboard row index equals the port number, so port 0x0A reads row 10 and port
            // 0x0E reads row 14.
            case MainIO._0x00: return keyboard.getData(0);
            case MainIO._0x01: return keyboard.getData(1);
            case MainIO._0x02: return keyboard.getData(2);
            case MainIO._0x03: return keyboard.getData(3);
            case MainIO._0x04: return keyboard.getData(4);
            case MainIO._0x05: return keyboard.getData(5);
            case MainIO._0x06: return keyboard.getData(6);
            case MainIO._0x07: return keyboard.getData(7);
            case MainIO._0x08: return keyboard.getData(8);
            case MainIO._0x09: return keyboard.getData(9);
            case MainIO._0x0A: return keyboard.getData(10);
            case MainIO._0x0B: return keyboard.getData(11);
            case MainIO._0x0C: return keyboard.getData(12);
            case MainIO._0x0D: return keyboard.getData(13);
            case MainIO._0x0E: return keyboard.getData(14);
            case MainIO._0x20: return cmt.getData0x20();
            case MainIO._0x21: return cmt.getData0x21();
            case MainIO._0x30: return pc80.getData0x30();
            case MainIO._0x31: return pc80.getData0x31();
            // Port 0x32 is shared: the result is the bitwise OR of the CRTC and sound bits, so
            // each device must leave its unused bits at 0.
            case MainIO._0x32: return crtc.getData0x32() | sndSYS.getData0x32();
            // 0xc4 forces bits 7, 6 and 2 high whatever the devices return; the disk, calendar and
            // CRTC bits are ORed on top. If all three return 0, the read gives 0xC4.
            case MainIO._0x40: return (0xc4 | diskif.getData0x40() | calender.getData0x40() | crtc.getData0x40());
            case MainIO._0x44: return sndSYS.getData0x44();
            case MainIO._0x45: return sndSYS.getData0x45();
            case MainIO._0x46: return sndSYS.getData0x46();
            case MainIO._0x47: return sndSYS.getData0x47();
            case MainIO._0x50: return crtc.getData0x50();
            case MainIO._0x51: return crtc.getData0x51();
            case MainIO._0x5C: return memory.getData0x5C();
            // Port 0x66 reads the same value as port 0x64; writes to 0x66 and 0x67 below are
            // likewise sent to the 0x64 and 0x65 handlers.
            case MainIO._0x66: return crtc.getData0x64();
            case MainIO._0x6E: return pc80.getData0x6E();
            case MainIO._0x70: return memory.getData0x70();
            case MainIO._0x71: return memory.getData0x71();
            // Ports from 0x89 to 0xAF are served by the sndBUS handler; ports absent from this
            // list, such as 0x80, fall through to the 0xFF default.
            case MainIO._0x89: return sndBUS.getData0x89();
            case MainIO._0x92: return sndBUS.getData0x92();
            case MainIO._0x96: return sndBUS.getData0x96();
            case MainIO._0x9A: return sndBUS.getData0x9A();
            case MainIO._0x9E: return sndBUS.getData0x9E();
            case MainIO._0xA0: return sndBUS.getData0xA0();
            case MainIO._0xA1: return sndBUS.getData0xA1();
            case MainIO._0xA2: return sndBUS.getData0xA2();
            case MainIO._0xA3: return sndBUS.getData0xA3();
            case MainIO._0xA4: return sndBUS.getData0xA4();
            case MainIO._0xA5: return sndBUS.getData0xA5();
            case MainIO._0xA6: return sndBUS.getData0xA6();
            case MainIO._0xA7: return sndBUS.getData0xA7();
            case MainIO._0xA8: return sndBUS.getData0xA8();
            case MainIO._0xA9: return sndBUS.getData0xA9();
            case MainIO._0xAA: return sndBUS.getData0xAA();
            case MainIO._0xAB: return sndBUS.getData0xAB();
            case MainIO._0xAC: return sndBUS.getData0xAC();
            case MainIO._0xAD: return sndBUS.getData0xAD();
            case MainIO._0xAE: return sndBUS.getData0xAE();
            case MainIO._0xAF: return sndBUS.getData0xAF();
            case MainIO._0xE2: return memory.getData0xE2();
            case MainIO._0xE3: return memory.getData0xE3();
            case MainIO._0xE8: return kanji.getData0xE8();
            case MainIO._0xE9: return kanji.getData0xE9();
            case MainIO._0xEC: return kanji.getData0xEC();
            case MainIO._0xED: return kanji.getData0xED();
            // All three disk ports pass DiskIF.MAIN to pick the main-side interface; port 0xFF has
            // a write case below but no read case, so reading it returns 0xFF.
            case MainIO._0xFC: return diskif.getDataA(DiskIF.MAIN);
            case MainIO._0xFD: return diskif.getDataB(DiskIF.MAIN);
            case MainIO._0xFE: return diskif.getDataC(DiskIF.MAIN);
        }
        // Any port without a case reads as 0xFF, all bits high.
        return 0xFF; // Unknown
    }

    /**
     * IOアドレスにデータを書き込む
     *
     * @param address IO address (1 byte)
     * @param data data value
     */
    @Override
    public void write(int address, int data) {
        // Writes to ports without a case are dropped with no effect and no error.
        switch (address) {
            case MainIO._0x00: crtc.setData0x00(data); break;
            case MainIO._0x01: crtc.setData0x01(data); break;
            // A write to 0x02 reaches both the CRTC and onboard sound. Each device receives the
            // same unmodified byte, in the order listed; the same holds for 0x30, 0x31, 0x32 and
            // 0x40.
            case MainIO._0x02: crtc.setData0x02(data); sndSYS.setData0x02(data); break;
            case MainIO._0x03: crtc.setData0x03(data); break;
            case MainIO._0x0C: sndSYS.setData0x0C(data); break;
            case MainIO._0x0D: sndSYS.setData0x0D(data); break;
            case MainIO._0x0E: sndSYS.setData0x0E(data); break;
            case MainIO._0x0F: sndSYS.setData0x0F(data); break;
            case MainIO._0x10: calender.setData0x10(data); break;
            case MainIO._0x20: cmt.setData0x20(data); break;
            case MainIO._0x21: cmt.setData0x21(data); break;
            case MainIO._0x30: cmt.setData0x30(data); crtc.setData0x30(data); sndSYS.setData0x30(data); break;
            case MainIO._0x31: memory.setData0x31(data); crtc.setData0x31(data); break;
            case MainIO._0x32: sndSYS.setData0x32(data); crtc.setData0x32(data); memory.setData0x32(data); break;
            case MainIO._0x34: memory.setData0x34(data); break;
            case MainIO._0x35: memory.setData0x35(data); break;
            case MainIO._0x40: calender.setData0x40(data); crtc.setData0x40(data); sndSYS.setData0x40(data); break;
            case MainIO._0x44: sndSYS.setData0x44(data); break;
            case MainIO._0x45: sndSYS.setData0x45(data); break;
            case MainIO._0x46: sndSYS.setData0x46(data); break;
            case MainIO._0x47: sndSYS.setData0x47(data); break;
            case MainIO._0x50: crtc.setData0x50(data); break;
            case MainIO._0x51: crtc.setData0x51(data); break;
            case MainIO._0x52: crtc.setData0x52(data); break;
            case MainIO._0x53: crtc.setData0x53(data); break;
            // Ports 0x54–0x5B map to indices 0–7 of the CRTC's 0x5X setter; for example, 0x58
            // gives index 4.
            case MainIO._0x54: crtc.setData0x5X(0, data); break;
            case MainIO._0x55: crtc.setData0x5X(1, data); break;
            case MainIO._0x56: crtc.setData0x5X(2, data); break;
            case MainIO._0x57: crtc.setData0x5X(3, data); break;
            case MainIO._0x58: crtc.setData0x5X(4, data); break;
            case MainIO._0x59: crtc.setData0x5X(5, data); break;
            case MainIO._0x5A: crtc.setData0x5X(6, data); break;
            case MainIO._0x5B: crtc.setData0x5X(7, data); break;
            case MainIO._0x5C:
            case MainIO._0x5D:
            // The written byte is ignored here; only the port's low two bits choose the index, so
            // 0x5C gives 0, 0x5D gives 1 and 0x5E gives 2. Memory and CRTC both get the same
            // index, memory first.
            case MainIO._0x5E: memory.setData0x5X(address & 3); crtc.setData0x5X(address & 3); break;
            // Like 0x78 below, port 0x5F acts on the write itself and discards data.
            case MainIO._0x5F: memory.setData0x5F(); crtc.setData0x5F(); break;
            case MainIO._0x64: crtc.setData0x64(data); break;
            case MainIO._0x65: crtc.setData0x65(data); break;
            case MainIO._0x66: crtc.setData0x64(data); break;
            case MainIO._0x67: crtc.setData0x65(data); break;
            case MainIO._0x68: crtc.setData0x68(data); break;
            case MainIO._0x70: memory.setData0x70(data); break;
            case MainIO._0x71: memory.setData0x71(data); break;
            case MainIO._0x78: memory.setData0x78(); break;
            // Ports 0x80–0x89, 0x90–0xAF, 0xC4–0xC7 and 0xD0–0xD4 are forwarded one to one to the
            // matching sndBUS setter with the byte unchanged.
            case MainIO._0x80: sndBUS.setData0x80(data); break;
            case MainIO._0x81: sndBUS.setData0x81(data); break;
            case MainIO._0x82: sndBUS.setData0x82(data); break;
            case MainIO._0x83: sndBUS.setData0x83(data); break;
            case MainIO._0x84: sndBUS.setData0x84(data); break;
            case MainIO._0x85: sndBUS.setData0x85(data); break;
            case MainIO._0x86: sndBUS.setData0x86(data); break;
            case MainIO._0x87: sndBUS.setData0x87(data); break;
            case MainIO._0x88: sndBUS.setData0x88(data); break;
            case MainIO._0x89: sndBUS.setData0x89(data); break;
            case MainIO._0x90: sndBUS.setData0x90(data); break;
            case MainIO._0x91: sndBUS.setData0x91(data); break;
            case MainIO._0x92: sndBUS.setData0x92(data); break;
            case MainIO._0x93: sndBUS.setData0x93(data); break;
            case MainIO._0x94: sndBUS.setData0x94(data); break;
            case MainIO._0x95: sndBUS.setData0x95(data); break;
            case MainIO._0x96: sndBUS.setData0x96(data); break;
            case MainIO._0x97: sndBUS.setData0x97(data); break;
            case MainIO._0x98: sndBUS.setData0x98(data); break;
            case MainIO._0x99: sndBUS.setData0x99(data); break;
            case MainIO._0x9A: sndBUS.setData0x9A(data); break;
            case MainIO._0x9B: sndBUS.setData0x9B(data); break;
            case MainIO._0x9C: sndBUS.setData0x9C(data); break;
            case MainIO._0x9D: sndBUS.setData0x9D(data); break;
            case MainIO._0x9E: sndBUS.setData0x9E(data); break;
            case MainIO._0x9F: sndBUS.setData0x9F(data); break;
            case MainIO._0xA0: sndBUS.setData0xA0(data); break;
            case MainIO._0xA1: sndBUS.setData0xA1(data); break;
            case MainIO._0xA2: sndBUS.setData0xA2(data); break;
            case MainIO._0xA3: sndBUS.setData0xA3(data); break;
            case MainIO._0xA4: sndBUS.setData0xA4(data); break;
            case MainIO._0xA5: sndBUS.setData0xA5(data); break;
            case MainIO._0xA6: sndBUS.setData0xA6(data); break;
            case MainIO._0xA7: sndBUS.setData0xA7(data); break;
            case MainIO._0xA8: sndBUS.setData0xA8(data); break;
            case MainIO._0xA9: sndBUS.setData0xA9(data); break;
            case MainIO._0xAA: sndBUS.setData0xAA(data); break;
            case MainIO._0xAB: sndBUS.setData0xAB(data); break;
            case MainIO._0xAC: sndBUS.setData0xAC(data); break;
            case MainIO._0xAD: sndBUS.setData0xAD(data); break;
            case MainIO._0xAE: sndBUS.setData0xAE(data); break;
            case MainIO._0xAF: sndBUS.setData0xAF(data); break;
            case MainIO._0xC4: sndBUS.setData0xC4(data); break;
            case MainIO._0xC5: sndBUS.setData0xC5(data); break;
            case MainIO._0xC6: sndBUS.setData0xC6(data); break;
            case MainIO._0xC7: sndBUS.setData0xC7(data); break;
            case MainIO._0xD0: sndBUS.setData0xD0(data); break;
            case MainIO._0xD1: sndBUS.setData0xD1(data); break;
            case MainIO._0xD2: sndBUS.setData0xD2(data); break;
            case MainIO._0xD3: sndBUS.setData0xD3(data); break;
            case MainIO._0xD4: sndBUS.setData0xD4(data); break;
            case MainIO._0xE2: memory.setData0xE2(data); break;
            case MainIO._0xE3: memory.setData0xE3(data); break;
            // A write to 0xE4 forwards its byte to the interrupt controller's setData1; the mask
            // register is set only through 0xE6.
            case MainIO._0xE4: ic.setData1(data); break;
            case MainIO._0xE6:
                // The machine object, CRTC and tape receive the raw byte before the interrupt mask
                // is derived from it.
                pc80.setData0xE6(data);
                crtc.setData0xE6(data);
                cmt.setData0xE6(data);
                // The mask keeps the upper five bits at 1 and swaps bits 0 and 2 of data while bit
                // 1 stays in place. For example, data 0x01 gives 0xF8|0x04 = 0xFC, data 0x05 gives
                // 0xF8|0x04|0x01 = 0xFD, data 0x07 gives 0xFF and data 0x00 gives 0xF8.
                ic.setMask(0xf8 | ((data & 1) << 2) | (data & 2) | (data & 4) >>> 2);
                break;
            case MainIO._0xE8: kanji.setData0xE8(data); break;
            case MainIO._0xE9: kanji.setData0xE9(data); break;
            // Ports 0xEA and 0xEB ignore data; the port alone decides whether true or false is
            // passed.
            case MainIO._0xEA: kanji.setData0xEX(true); break;
            case MainIO._0xEB: kanji.setData0xEX(false); break;
            case MainIO._0xEC: kanji.setData0xEC(data); break;
            case MainIO._0xED: kanji.setData0xED(data); break;
            case MainIO._0xFC: diskif.setDataA(DiskIF.MAIN, data); break;
            case MainIO._0xFD: diskif.setDataB(DiskIF.MAIN, data); break;
            case MainIO._0xFE: diskif.setDataC(DiskIF.MAIN, data); break;
            // Port 0xFF is write-only here: it calls setDataX with DiskIF.MAIN, unlike 0xFC–0xFE,
            // which use setters A to C.
            case MainIO._0xFF: diskif.setDataX(DiskIF.MAIN, data); break;
        }
    }
}
