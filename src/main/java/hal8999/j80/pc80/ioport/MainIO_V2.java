/*
 * Decodes I/O port numbers and routes each access to the component that models the port: Keyboard,
 * Cmt, Calender, CrtcV2, MemoryV2, SoundSYS_V2, IntCtrler80, KanjiROM, DiskIF, PC8000, and the
 * sndBUS field inherited through MainIO. read returns one component's value, or ORs several on
 * shared ports, and gives 0xff for ports without a case. write forwards the byte and drops
 * unlisted ports. Writes on ports such as 0x02, 0x30, 0x32, 0x40 and 0xe6 go to several components
 * in a fixed order. Ports 0x5c to 0x5f, 0x78, 0xea and 0xeb pass an index or flag, or nothing,
 * instead of the data byte.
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
import hal8999.j80.pc80.crtc.CrtcV2;
import hal8999.j80.pc80.memory.MemoryV2;
import hal8999.j80.pc80.sound.onboard.SoundSYS_V2;

/**
 * A port without a read case reads 0xff even if it has a write case, so new ports usually need
 * entries in both switches.
 */
public final class MainIO_V2 extends MainIO {
    /**
     * Assigned only in the constructor, so all port traffic for the life of this object goes to
     * these instances.
     */
    private PC8000 pc80;
    private IntCtrler80 ic;
    private MemoryV2 memory;
    private CrtcV2 crtc;
    private SoundSYS_V2 sndSYS;
    private Keyboard keyboard;
    private Calender calender;
    private Cmt cmt;
    private KanjiROM kanji;
    private DiskIF diskif;

    /**
     * No argument is checked. A null component fails with NullPointerException only when one of
     * its ports is accessed.
     */
    public MainIO_V2(j80cfg cfg, PC8000 pc80, IntCtrler80 ic, MemoryV2 memory, CrtcV2 crtc, SoundSYS_V2 sndSYS, Keyboard keyboard, Calender calender, Cmt cmt, KanjiROM kanji, DiskIF diskif) {

        // References are stored as passed.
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
     * The result comes straight from the getters or their OR, with no masking here; only the
     * default 0xff is fixed by this method.
     */
    public int read(int adr) {

        switch (adr) {
// port 00-0b : KEYBOARD 
            case 0x00:
                // The port number is passed as the argument, so port 0x07 calls getData(0x07).
                // Writes to 0x00 to 0x03 go to CrtcV2 instead, so these ports are not symmetric.
                return keyboard.getData(0x00);
            case 0x01:
                return keyboard.getData(0x01);
            case 0x02:
                return keyboard.getData(0x02);
            case 0x03:
                return keyboard.getData(0x03);
            case 0x04:
                return keyboard.getData(0x04);
            case 0x05:
                return keyboard.getData(0x05);
            case 0x06:
                return keyboard.getData(0x06);
            case 0x07:
                return keyboard.getData(0x07);
            case 0x08:
                return keyboard.getData(0x08);
            case 0x09:
                return keyboard.getData(0x09);
            case 0x0a:
                return keyboard.getData(0x0a);
            case 0x0b:
                return keyboard.getData(0x0b);

            case 0x20: // CMT port 0x20
                return cmt.getData0x20();
            case 0x21: // CMT port 0x21 
                return cmt.getData0x21();

            case 0x30:
                // The read side of 0x30 and 0x31 comes from PC8000, while writes to them go to
                // Cmt, CrtcV2, SoundSYS_V2 and MemoryV2. A read therefore need not return what was
                // written.
                return pc80.getData0x30();
            case 0x31:
                return pc80.getData0x31();
            case 0x32:
                // OR merges both devices, so each getter must leave other devices' bits at zero.
                return (crtc.getData0x32() | sndSYS.getData0x32());
            case 0x40:
                // 0xc4 (binary 1100 0100) forces bits 2, 6 and 7 high, leaving bit 1 to the
                // devices. With all getters at 0x00 the port reads 0xc4; if the calendar alone
                // returns 0x02 it reads 0xc6.
                return (diskif.getData0x40() | 0xc4 | calender.getData0x40() | crtc.getData0x40());
            case 0x44:
                return sndSYS.getData0x44();
            case 0x45:
                return sndSYS.getData0x45();
            case 0x50:
                return crtc.getData0x50(); // MODEREG 50
            case 0x51:
                return crtc.getData0x51(); // STATUSREG

            case 0x5c: // BANK in
                return memory.getData0x5C();
            case 0x66: // read back through the 0x64 register
                // Ports 0x64, 0x65 and 0x67 have no read case and give 0xff.
                return crtc.getData0x64();
            case 0x70: // bankmem getting 
                // Both 0x70 and 0x71 are readable and writable through MemoryV2.
                return memory.getData0x70();
            case 0x71:
                return memory.getData0x71();
            case 0x89: // status
                // sndBUS comes from the superclass. Only these status ports and 0xA0 to 0xAF are
                // readable, although far more sndBUS ports accept writes.
                return sndBUS.getData0x89();
            case 0x92: // status
                return sndBUS.getData0x92();
            case 0x96:
                return sndBUS.getData0x96();
            case 0x9a:
                return sndBUS.getData0x9A();
            case 0x9e:
                return sndBUS.getData0x9E();
// port a0-af : mzfm
            case 0xA0:
                // One getter per port, matching the sixteen write cases for the same range.
                return sndBUS.getData0xA0();
            case 0xA1:
                return sndBUS.getData0xA1();
            case 0xA2:
                return sndBUS.getData0xA2();
            case 0xA3:
                return sndBUS.getData0xA3();
            case 0xA4:
                return sndBUS.getData0xA4();
            case 0xA5:
                return sndBUS.getData0xA5();
            case 0xA6:
                return sndBUS.getData0xA6();
            case 0xA7:
                return sndBUS.getData0xA7();
            case 0xA8:
                return sndBUS.getData0xA8();
            case 0xA9:
                return sndBUS.getData0xA9();
            case 0xAA:
                return sndBUS.getData0xAA();
            case 0xAB:
                return sndBUS.getData0xAB();
            case 0xAC:
                return sndBUS.getData0xAC();
            case 0xAD:
                return sndBUS.getData0xAD();
            case 0xAE:
                return sndBUS.getData0xAE();
            case 0xAF:
                return sndBUS.getData0xAF();

            case 0xe2:
                // 0xe2 and 0xe3 are read and written through MemoryV2.
                return memory.getData0xE2();
            case 0xe3:
                return memory.getData0xE3();

// port e8/e9 : KANJI ROM
            case 0xe8:
                return kanji.getData0xE8();
            case 0xe9:
                return kanji.getData0xE9();

            case 0xec:
                return kanji.getData0xEC();
            case 0xed:
                return kanji.getData0xED();

            case 0xfc:
                // Reads of 0xfc to 0xfe pass the DiskIF.MAIN selector; 0xff has no read case and
                // yields 0xff.
                return diskif.getDataA(DiskIF.MAIN);
            case 0xfd:
                return diskif.getDataB(DiskIF.MAIN);
            case 0xfe:
                return diskif.getDataC(DiskIF.MAIN);
        }

        // Reached by any unlisted port, for example 0x10, 0x52 or 0x78.
        return 0xff;
    }

    /**
     * The byte is forwarded unmasked. Unlisted ports are ignored, and some cases discard the byte.
     */
    public void write(int adr, int data) {
        switch (adr) {

            case 0x00:
                // Ports 0x00 to 0x03 are write targets for CrtcV2; 0x02 also goes to SoundSYS_V2,
                // CRTC first.
                crtc.setData0x00(data);
                break;
            case 0x01:
                crtc.setData0x01(data);
                break;
            case 0x02:
                crtc.setData0x02(data);
                sndSYS.setData0x02(data);
                break;
            case 0x03:
                crtc.setData0x03(data);
                break;
            case 0x0c:
                // Ports 0x0c to 0x0f each call their own SoundSYS_V2 setter and have no read case.
                sndSYS.setData0x0C(data);
                break;
            case 0x0d:
                sndSYS.setData0x0D(data);
                break;
            case 0x0e:
                sndSYS.setData0x0E(data);
                break;
            case 0x0f:
                sndSYS.setData0x0F(data);
                break;

            case 0x10:
                // Write-only; a read of 0x10 gives 0xff.
                calender.setData0x10(data);
                break;

            case 0x20: // CMT port 0x20
                cmt.setData0x20(data);
                break;
            case 0x21: // CMT port 0x21 
                cmt.setData0x21(data);
                break;

            case 0x30:
                // The same byte goes to Cmt, then CrtcV2, then SoundSYS_V2.
                cmt.setData0x30(data);
                crtc.setData0x30(data);
                sndSYS.setData0x30(data);
                break;
            case 0x31:
                memory.setData0x31(data);
                crtc.setData0x31(data);
                break;
            case 0x32:
                // The order here is sound, CRTC, memory, while the 0x32 read merges only CRTC and
                // sound.
                sndSYS.setData0x32(data);
                crtc.setData0x32(data);
                memory.setData0x32(data);
                break;

            case 0x34:
                memory.setData0x34(data);
                break;
            case 0x35:
                memory.setData0x35(data);
                break;

            case 0x40:
                // Calender, CrtcV2 and SoundSYS_V2 all see writes to 0x40; DiskIF feeds reads of
                // it but gets no write.
                calender.setData0x40(data);
                crtc.setData0x40(data);
                sndSYS.setData0x40(data);
                break;
            case 0x44:
                sndSYS.setData0x44(data); // opn reg
                break;
            case 0x45:
                sndSYS.setData0x45(data); // opn data
                break;

            case 0x50:
                crtc.setData0x50(data);
                break; // width 
            case 0x51:
                crtc.setData0x51(data);
                break; // control
            case 0x52:
                // Port 0x52 is write-only and goes only to CrtcV2.
                crtc.setData0x52(data);
                break; // reverse attribute
            case 0x53:
                crtc.setData0x53(data);
                break; // cursor

            case 0x54:
                // The palette index is the port minus 0x54, so 0x5b passes index 7.
                crtc.setData0x5X(0, data);
                break;  // palette 0
            case 0x55:
                crtc.setData0x5X(1, data);
                break;
            case 0x56:
                crtc.setData0x5X(2, data);
                break;
            case 0x57:
                crtc.setData0x5X(3, data);
                break;
            case 0x58:
                crtc.setData0x5X(4, data);
                break; // palette 4  
            case 0x59:
                crtc.setData0x5X(5, data);
                break;
            case 0x5a:
                crtc.setData0x5X(6, data);
                break;
            case 0x5b:
                crtc.setData0x5X(7, data);
                break;
            case 0x5c:
            case 0x5d:
            case 0x5e:
                // The data byte is not used. adr & 0x03 turns 0x5c, 0x5d and 0x5e into 0, 1 and 2,
                // and the same index goes to memory first and then to CrtcV2.
                memory.setData0x5X(adr & 0x03);
                crtc.setData0x5X(adr & 0x03);
                break;
            case 0x5f:
                // No argument is passed, so the value written to 0x5f does not matter.
                memory.setData0x5F();
                crtc.setData0x5F();
                break;

            case 0x64:
                crtc.setData0x64(data);
                break;     // attr params 
            case 0x65:
                crtc.setData0x65(data);
                break;     // attr params 
            case 0x66:
                // Ports 0x66 and 0x67 reuse the 0x64 and 0x65 setters, so writing either port of a
                // pair has the same effect.
                crtc.setData0x64(data);
                break; // mirror of 64
            case 0x67:
                crtc.setData0x65(data);
                break; // mirror of 65
            case 0x68:
                crtc.setData0x68(data);
                break; // graphics selection
            case 0x70:
                memory.setData0x70(data);
                break;
            case 0x71:
                memory.setData0x71(data);
                break;

            case 0x78:
                // The data byte is ignored; only the act of writing 0x78 reaches MemoryV2.
                memory.setData0x78();
                break;
// port 80-89 : opn FM 
            case 0x80:
                // Ports 0x80 to 0x89, 0x90 to 0x9f, 0xA0 to 0xAF, 0xC4 to 0xC7 and 0xD0 to 0xD4
                // each map to one sndBUS setter. Gaps such as 0x8a to 0x8f are dropped.
                sndBUS.setData0x80(data);
                break;
            case 0x81:
                sndBUS.setData0x81(data);
                break;
            case 0x82:
                sndBUS.setData0x82(data);
                break;
            case 0x83:
                sndBUS.setData0x83(data);
                break;
            case 0x84:
                sndBUS.setData0x84(data);
                break;
            case 0x85:
                sndBUS.setData0x85(data);
                break;
            case 0x86:
                sndBUS.setData0x86(data);
                break;
            case 0x87:
                sndBUS.setData0x87(data);
                break;
            case 0x88:
                sndBUS.setData0x88(data);
                break;
            case 0x89:
                sndBUS.setData0x89(data);
                break;
            case 0x90:
                sndBUS.setData0x90(data);
                break;
            case 0x91:
                sndBUS.setData0x91(data);
                break;
            case 0x92:
                sndBUS.setData0x92(data);
                break;
            case 0x93:
                sndBUS.setData0x93(data);
                break;
            case 0x94:
                sndBUS.setData0x94(data);
                break;
            case 0x95:
                sndBUS.setData0x95(data);
                break;
            case 0x96:
                sndBUS.setData0x96(data);
                break;
            case 0x97:
                sndBUS.setData0x97(data);
                break;
            case 0x98:
                sndBUS.setData0x98(data);
                break;
            case 0x99:
                sndBUS.setData0x99(data);
                break;
            case 0x9a:
                sndBUS.setData0x9A(data);
                break;
            case 0x9b:
                sndBUS.setData0x9B(data);
                break;
            case 0x9c:
                sndBUS.setData0x9C(data);
                break;
            case 0x9d:
                sndBUS.setData0x9D(data);
                break;
            case 0x9e:
                sndBUS.setData0x9E(data);
                break;
            case 0x9f:
                sndBUS.setData0x9F(data);
                break;
// port a0-af : mzfm
            case 0xA0:
                sndBUS.setData0xA0(data);
                break;
            case 0xA1:
                sndBUS.setData0xA1(data);
                break;
            case 0xA2:
                sndBUS.setData0xA2(data);
                break;
            case 0xA3:
                sndBUS.setData0xA3(data);
                break;
            case 0xA4:
                sndBUS.setData0xA4(data);
                break;
            case 0xA5:
                sndBUS.setData0xA5(data);
                break;
            case 0xA6:
                sndBUS.setData0xA6(data);
                break;
            case 0xA7:
                sndBUS.setData0xA7(data);
                break;
            case 0xA8:
                sndBUS.setData0xA8(data);
                break;
            case 0xA9:
                sndBUS.setData0xA9(data);
                break;
            case 0xAA:
                sndBUS.setData0xAA(data);
                break;
            case 0xAB:
                sndBUS.setData0xAB(data);
                break;
            case 0xAC:
                sndBUS.setData0xAC(data);
                break;
            case 0xAD:
                sndBUS.setData0xAD(data);
                break;
            case 0xAE:
                sndBUS.setData0xAE(data);
                break;
            case 0xAF:
                sndBUS.setData0xAF(data);
                break;
            case 0xC4:
                sndBUS.setData0xC4(data);
                break;
            case 0xC5:
                sndBUS.setData0xC5(data);
                break;
            case 0xC6:
                sndBUS.setData0xC6(data);
                break;
            case 0xC7:
                sndBUS.setData0xC7(data);
                break;
// port d0-d4 : mk2 FM
            case 0xD0:
                sndBUS.setData0xD0(data);
                break;
            case 0xD1:
                sndBUS.setData0xD1(data);
                break;
            case 0xD2:
                sndBUS.setData0xD2(data);
                break;
            case 0xD3:
                sndBUS.setData0xD3(data);
                break;
            case 0xD4:
                sndBUS.setData0xD4(data);
                break;

            case 0xe2:
                memory.setData0xE2(data);
                break;
            case 0xe3:
                memory.setData0xE3(data);
                break;

            case 0xe4:
                // Port 0xe4 is write-only; the byte reaches setData1 unchanged.
                ic.setData1(data);
                break;

            case 0xe6:
                // After PC8000, CrtcV2 and Cmt get the byte, a mask is built: bits 3 to 7 are
                // always 1, data bit 0 moves to bit 2, bit 1 stays, and data bit 2 moves to bit 0.
                // For example, data 0x00 gives 0xf8, 0x01 gives 0xfc, 0x04 gives 0xf9 and 0x07
                // gives 0xff. Data bits 3 to 7 do not reach the mask.
                pc80.setData0xE6(data);
                crtc.setData0xE6(data);
                cmt.setData0xE6(data);
                ic.setMask(0xf8 | ((data & 1) << 2) | (data & 2) | ((data & 4) >>> 2));
                break;

// port e8/e9 : KANJI ROM
            case 0xe8:
                kanji.setData0xE8(data);
                break;
            case 0xe9:
                kanji.setData0xE9(data);
                break;
            case 0xea:
                // The data byte is ignored; writing 0xea passes true and 0xeb passes false to the
                // same setter.
                kanji.setData0xEX(true);
                break;
            case 0xeb:
                kanji.setData0xEX(false);
                break;
            case 0xec:
                kanji.setData0xEC(data);
                break;
            case 0xed:
                kanji.setData0xED(data);
                break;

            case 0xfc:
                // Each of 0xfc to 0xff passes DiskIF.MAIN with the raw byte. Only 0xff, via
                // setDataX, has no read case.
                diskif.setDataA(DiskIF.MAIN, data);
                break;
            case 0xfd:
                diskif.setDataB(DiskIF.MAIN, data);
                break;
            case 0xfe:
                diskif.setDataC(DiskIF.MAIN, data);
                break;
            case 0xff:
                diskif.setDataX(DiskIF.MAIN, data);
                break;

        }
    }
}
