/*
 * Maps I/O port numbers 0x00 to 0xFF to the devices of one machine variant. read(port) returns a
 * byte from the device that owns the port, and write(port, data) hands the byte to one or more
 * devices. The device references come in once through the constructor and are kept for the life of
 * the object. No other state is kept here, so reads and writes may come in any order and each call
 * acts only through the devices it reaches. Several ports fan out to more than one device on write
 * (0x02, 0x30, 0x40, 0xE6), and a read of 0x40 merges bits from three devices. Sound-board ports
 * go to the inherited sndBUS rather than to the sndSYS passed in.
 */
package hal8999.j80.pc80.ioport;

import hal8999.j80.PC8000;
import hal8999.j80.disk.DiskIF;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.Calender;
import hal8999.j80.pc80.Cmt;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.Keyboard;
import hal8999.j80.pc80.crtc.Crtc8e;
import hal8999.j80.pc80.memory.Memory80;
import hal8999.j80.pc80.sound.onboard.SoundSYS_80;

/**
 * Final subclass of MainIO that supplies this variant's port map; sound-board ports are served by
 * sndBUS, a field it inherits, while every other device is held in the fields below.
 */
public final class MainIO_8e extends MainIO
{
    // ---------------------------------------- private : Instance
    private PC8000          pc80;
    /**
     * Interrupt controller; takes writes on 0xE4 and gets a recomputed mask on each write to 0xE6.
     */
    private IntCtrler80     ic;
    /**
     * Exchanges bytes on ports 0xE2 and 0xE3 and takes writes on 0x31.
     */
    private Memory80        memory;
    /**
     * Display controller; takes writes on 0x00-0x02, 0x30, 0x50-0x51, 0x64-0x68 and 0x91-0x93, is
     * read on 0x50-0x51, and supplies part of the port 0x40 read.
     */
    private Crtc8e          crtc;

    /**
     * Onboard sound; owns writes to 0x0C-0x0F and shares the 0x02, 0x30 and 0x40 writes with other
     * devices. It is a separate object from the inherited sndBUS.
     */
    private SoundSYS_80     sndSYS;

    /**
     * Read on ports 0x00-0x0B; each case passes its own port number to getData, so the port number
     * selects what is returned.
     */
    private Keyboard        keyboard;
    /**
     * Takes writes on 0x10 and 0x40 and supplies part of the port 0x40 read.
     */
    private Calender        calender;
    /**
     * Read and written on 0x20 and 0x21, and also receives every port 0x30 write.
     */
    private Cmt             cmt;
    /**
     * Addressed with DiskIF.MAIN in every call here; 0xFC-0xFE map to its A, B and C accessors,
     * 0xFF is written through setDataX, and it supplies part of the port 0x40 read.
     */
    private DiskIF          diskif;

    // ---------------------------------------- public : Object
    public MainIO_8e (final j80cfg cfg, final PC8000 pc80, final IntCtrler80 ic, final Memory80 memory, final Crtc8e crtc,
                      final SoundSYS_80 sndSYS, final Keyboard keyboard, final Calender calender, final Cmt cmt, final DiskIF diskif)
    {
        // References are stored as given and none is checked for null, so a null device only fails
        // when a port routed to it is first used.
        this.pc80= pc80;
        this.ic= ic;
        this.memory= memory;
        this.crtc= crtc;
        this.sndSYS= sndSYS;
        this.keyboard= keyboard;
        this.calender= calender;
        this.cmt= cmt;
        this.diskif= diskif;
    }
    // ---------------------------------------- public : Methods
    @Override
    public int read (final int port)
    {
        // The switch matches the port exactly, so callers must pass the port already reduced to
        // 0x00-0xFF; a value such as 0x140 falls to the default instead of reaching port 0x40.
        switch (port)
        {
            // Ports 0x00-0x0B pass the port number unchanged to the keyboard; anything past 0x0B
            // has no keyboard case and reads 0xFF.
            case (0x00):
                return this.keyboard.getData (0x00);
            case (0x01):
                return this.keyboard.getData (0x01);
            case (0x02):
                return this.keyboard.getData (0x02);
            case (0x03):
                return this.keyboard.getData (0x03);
            case (0x04):
                return this.keyboard.getData (0x04);
            case (0x05):
                return this.keyboard.getData (0x05);
            case (0x06):
                return this.keyboard.getData (0x06);
            case (0x07):
                return this.keyboard.getData (0x07);
            case (0x08):
                return this.keyboard.getData (0x08);
            case (0x09):
                return this.keyboard.getData (0x09);
            case (0x0A):
                return this.keyboard.getData (0x0A);
            case (0x0B):
                return this.keyboard.getData (0x0B);
            case (0x20):
                return this.cmt.getData0x20 ();
            case (0x21):
                return this.cmt.getData0x21 ();
            case (0x40):
                // 0xC6 is binary 1100 0110, so bits 1, 2, 6 and 7 read as 1 whatever the devices
                // return. The three device values are ORed into the same byte, so a bit set by any
                // one of them reads as 1; if all three return 0x00 the result is 0xC6.
                return (0xC6 | this.diskif.getData0x40 () | this.calender.getData0x40 () | this.crtc.getData0x40 ());
            case (0x50):
                return this.crtc.getData0x50 ();
            case (0x51):
                return this.crtc.getData0x51 ();
            case (0x89):
                // Port 0x89 and ports 0xA0-0xAF are read from the inherited sndBUS, and the same
                // ports are also routed to it on write.
                return this.sndBUS.getData0x89 ();
            case (0xA0):
                return this.sndBUS.getData0xA0 ();
            case (0xA1):
                return this.sndBUS.getData0xA1 ();
            case (0xA2):
                return this.sndBUS.getData0xA2 ();
            case (0xA3):
                return this.sndBUS.getData0xA3 ();
            case (0xA4):
                return this.sndBUS.getData0xA4 ();
            case (0xA5):
                return this.sndBUS.getData0xA5 ();
            case (0xA6):
                return this.sndBUS.getData0xA6 ();
            case (0xA7):
                return this.sndBUS.getData0xA7 ();
            case (0xA8):
                return this.sndBUS.getData0xA8 ();
            case (0xA9):
                return this.sndBUS.getData0xA9 ();
            case (0xAA):
                return this.sndBUS.getData0xAA ();
            case (0xAB):
                return this.sndBUS.getData0xAB ();
            case (0xAC):
                return this.sndBUS.getData0xAC ();
            case (0xAD):
                return this.sndBUS.getData0xAD ();
            case (0xAE):
                return this.sndBUS.getData0xAE ();
            case (0xAF):
                return this.sndBUS.getData0xAF ();
            case (0xE2):
                // 0xE2 and 0xE3 read back from memory; the same two ports are writable in write().
                return this.memory.getData0xE2 ();
            case (0xE3):
                return this.memory.getData0xE3 ();
            case (0xFC):
                // Only 0xFC-0xFE have disk read cases; a read of 0xFF falls to the default and
                // returns 0xFF.
                return this.diskif.getDataA (DiskIF.MAIN);
            case (0xFD):
                return this.diskif.getDataB (DiskIF.MAIN);
            case (0xFE):
                return this.diskif.getDataC (DiskIF.MAIN);
            // Any port without a case, including write-only ports such as 0x10, 0x30 or 0xE6,
            // reads as 0xFF.
            default:
                return 0xFF;
        }
    }
    
    @Override
    public void write (final int port, final int data)
    {
        // Each case returns right after handing data on, and data is passed unmasked, so any
        // limiting of its range is left to the receiving device.
        switch (port)
        {
            case (0x00):
                this.crtc.setData0x00 (data);
                return;
                
            case (0x01):
                this.crtc.setData0x01 (data);
                return;
    
            // Port 0x02 is shared: the same byte goes first to crtc and then to sndSYS.
            case (0x02):
                this.crtc.setData0x02 (data);
                this.sndSYS.setData0x02 (data);
                return;
            // 0x0C-0x0F are written to the onboard sndSYS, not to sndBUS.
            case (0x0C):
                this.sndSYS.setData0x0C (data);
                return;
            case (0x0D):
                this.sndSYS.setData0x0D (data);
                return;
            case (0x0E):
                this.sndSYS.setData0x0E (data);
                return;
            case (0x0F):
                this.sndSYS.setData0x0F (data);
                return;
            case (0x10):
                this.calender.setData0x10 (data);
                return;
                
            case (0x20):
                this.cmt.setData0x20 (data);
                return;
            case (0x21):
                this.cmt.setData0x21 (data);
                return;
            // Port 0x30 fans out to three devices in the order cmt, crtc, sndSYS, each getting the
            // full byte.
            case (0x30):
                this.cmt.setData0x30 (data);
                this.crtc.setData0x30 (data);
                this.sndSYS.setData0x30 (data);
                return;
            // Here 0x31 reaches memory alone; MainIO_II also passes it to its display controller.
            case (0x31):
                this.memory.setData0x31 (data);
                return;
            // A write to 0x40 goes to calender and sndSYS, while a read of 0x40 combines diskif,
            // calender and crtc, so the two directions of this port reach different devices.
            case (0x40):
                this.calender.setData0x40 (data);
                this.sndSYS.setData0x40 (data);
                return;
            case (0x50):
                this.crtc.setData0x50 (data);
                return;
            case (0x51):
                this.crtc.setData0x51 (data);
                return;
            case (0x64):
                this.crtc.setData0x64 (data);
                return;
            case (0x65):
                this.crtc.setData0x65 (data);
                return;
            // 0x66 / 0x67 mirror 0x64 / 0x65
            case (0x66):
                this.crtc.setData0x64 (data);
                return;
            case (0x67):
                this.crtc.setData0x65 (data);
                return;
            case (0x68):
                this.crtc.setData0x68 (data);
                return;
                
            // 0x80-0x89, 0xA0-0xAF, 0xC4-0xC7 and 0xD0-0xD4 are handed to the inherited sndBUS;
            // 0x8A-0x90 and 0x94-0x9F have no case in this variant and are ignored.
            case (0x80):
                this.sndBUS.setData0x80 (data);
                return;
            case (0x81):
                this.sndBUS.setData0x81 (data);
                return;
            case (0x82):
                this.sndBUS.setData0x82 (data);
                return;
            case (0x83):
                this.sndBUS.setData0x83 (data);
                return;
            case (0x84):
                this.sndBUS.setData0x84 (data);
                return;
            case (0x85):
                this.sndBUS.setData0x85 (data);
                return;
            case (0x86):
                this.sndBUS.setData0x86 (data);
                return;
            case (0x87):
                this.sndBUS.setData0x87 (data);
                return;
            case (0x88):
                this.sndBUS.setData0x88 (data);
                return;
            case (0x89):
                this.sndBUS.setData0x89 (data);
                return;
            // In this variant 0x91-0x93 belong to the display controller; MainIO_II sends the same
            // ports to sndBUS.
            case (0x91):
                this.crtc.setData0x91 (data);
                return;
            case (0x92):
                this.crtc.setData0x92 (data);
                return;
            case (0x93):
                this.crtc.setData0x93 (data);
                return;
                
            case (0xA0):
                this.sndBUS.setData0xA0 (data);
                return;
            case (0xA1):
                this.sndBUS.setData0xA1 (data);
                return;
            case (0xA2):
                this.sndBUS.setData0xA2 (data);
                return;
            case (0xA3):
                this.sndBUS.setData0xA3 (data);
                return;
            case (0xA4):
                this.sndBUS.setData0xA4 (data);
                return;
            case (0xA5):
                this.sndBUS.setData0xA5 (data);
                return;
            case (0xA6):
                this.sndBUS.setData0xA6 (data);
                return;
            case (0xA7):
                this.sndBUS.setData0xA7 (data);
                return;
            case (0xA8):
                this.sndBUS.setData0xA8 (data);
                return;
            case (0xA9):
                this.sndBUS.setData0xA9 (data);
                return;
            case (0xAA):
                this.sndBUS.setData0xAA (data);
                return;
            case (0xAB):
                this.sndBUS.setData0xAB (data);
                return;
            case (0xAC):
                this.sndBUS.setData0xAC (data);
                return;
            case (0xAD):
                this.sndBUS.setData0xAD (data);
                return;
            case (0xAE):
                this.sndBUS.setData0xAE (data);
                return;
            case (0xAF):
                this.sndBUS.setData0xAF (data);
                return;

            case (0xC4):
                this.sndBUS.setData0xC4 (data);
                return;
            case (0xC5):
                this.sndBUS.setData0xC5 (data);
                return;
            case (0xC6):
                this.sndBUS.setData0xC6 (data);
                return;
            case (0xC7):
                this.sndBUS.setData0xC7 (data);
                return;
                
            case (0xD0):
                this.sndBUS.setData0xD0 (data);
                return;
            case (0xD1):
                this.sndBUS.setData0xD1 (data);
                return;
            case (0xD2):
                this.sndBUS.setData0xD2 (data);
                return;
            case (0xD3):
                this.sndBUS.setData0xD3 (data);
                return;
            case (0xD4):
                this.sndBUS.setData0xD4 (data);
                return;
                
            case (0xE2):
                this.memory.setData0xE2 (data);
                return;
            case (0xE3):
                this.memory.setData0xE3 (data);
                return;
            case (0xE4):
                // 0xE4 is write-only: there is no read case for it.
                this.ic.setData1 (data);
                return;
            case (0xE6):
                // pc80 gets the byte first and the mask is set after it returns. The mask keeps
                // every bit but bit 2 set: data 0x01 gives 0xFB | 0x04 = 0xFF, while data 0x00 or
                // 0xFE gives 0xFB.
                this.pc80.setData0xE6 (data);
                // bit 0 of the data enables interrupt mask bit 2
                this.ic.setMask (0xFB | ((data & 0x01) << 2));
                
                return;
                
            // 0xFF has a write case here but no read case.
            case (0xFC):
                this.diskif.setDataA (DiskIF.MAIN, data);
                return;
            case (0xFD):
                this.diskif.setDataB (DiskIF.MAIN, data);
                return;
            case (0xFE):
                this.diskif.setDataC (DiskIF.MAIN, data);
                return;
            case (0xFF):
                this.diskif.setDataX (DiskIF.MAIN, data);
                return;
            // Writes to a port without a case are dropped with no effect.
            default:
                return;
        }
    }
}
