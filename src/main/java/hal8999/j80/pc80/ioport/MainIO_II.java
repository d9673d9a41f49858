/*
 * Maps I/O port numbers 0x00 to 0xFF to the devices of a second machine variant. It follows the
 * same pattern as MainIO_8e: read(port) returns one device's byte or 0xFF, and write(port, data)
 * hands the byte to one or more devices held from construction. This map adds a KanjiROM on
 * 0xE8-0xED, a readable port 0x30 answered by pc80, and ports 0x5C and 0x5F, where the access
 * itself matters and the byte is ignored. It sends the whole 0x90-0x9F range to sndBUS, and its
 * 0xE6 write updates two interrupt mask bits instead of one. No state is kept here beyond the
 * device references.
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
import hal8999.j80.pc80.crtc.CrtcII;
import hal8999.j80.pc80.memory.MemoryII;
import hal8999.j80.pc80.sound.onboard.SoundSYS_80;

/**
 * Final subclass of MainIO for this variant; as in MainIO_8e, sound-board ports go to the
 * inherited sndBUS and every other device is held in the fields below.
 */
public final class MainIO_II extends MainIO
{
    // ---------------------------------------- private : Instance
    private PC8000          pc80;
    /**
     * Written on 0xE4; on each 0xE6 write it gets a mask whose bits 1 and 2 follow data bits 1 and
     * 0.
     */
    private IntCtrler80     ic;
    /**
     * Exchanges bytes on 0xE2 and 0xE3 and takes writes on 0x31, 0x5C and 0x5F.
     */
    private MemoryII        memory;
    /**
     * Takes writes on 0x00-0x03, 0x30, 0x31, 0x50-0x51, 0x5C, 0x5F, 0x64-0x68 and 0xE6, and
     * supplies part of the port 0x40 read.
     */
    private CrtcII          crtc;

    /**
     * Onboard sound; owns writes to 0x0C-0x0F and shares the 0x02, 0x30 and 0x40 writes.
     */
    private SoundSYS_80     sndSYS;

    /**
     * Read on 0x00-0x0A, one port fewer than in MainIO_8e, so port 0x0B reads 0xFF here.
     */
    private Keyboard        keyboard;
    /**
     * Takes writes on 0x10 and 0x40 and supplies part of the port 0x40 read.
     */
    private Calender        calender;
    /**
     * Read and written on 0x20 and 0x21, and also receives every 0x30 write.
     */
    private Cmt             cmt;
    /**
     * Read on 0xE8, 0xE9, 0xEC and 0xED and written on the same four; 0xEA and 0xEB act as a
     * true/false switch.
     */
    private KanjiROM        kanji;
    /**
     * Addressed with DiskIF.MAIN in every call; read on 0xFC-0xFE, written on 0xFC-0xFF, and part
     * of the 0x40 read.
     */
    private DiskIF          diskif;

    // ---------------------------------------- public : Object
    public MainIO_II (final j80cfg cfg, final PC8000 pc80, final IntCtrler80 ic, final MemoryII memory, final CrtcII crtc,
                      final SoundSYS_80 sndSYS, final Keyboard keyboard, final Calender calender, final Cmt cmt, final KanjiROM kanji, final DiskIF diskif)
    {
        // References are stored as given without null checks, so a missing device only fails when
        // a port routed to it is used.
        this.pc80= pc80;
        this.ic= ic;
        this.memory= memory;
        this.crtc= crtc;
        this.sndSYS= sndSYS;
        this.keyboard= keyboard;
        this.calender= calender;
        this.cmt= cmt;
        this.kanji= kanji;
        this.diskif= diskif;
    }
    // ---------------------------------------- public : Methods
    @Override
    public int read (final int port)
    {
        // The port must already be in 0x00-0xFF: the cases match exact values, and any other int
        // falls to the default.
        switch (port)
        {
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
            case (0x20):
                return this.cmt.getData0x20 ();
            case (0x21):
                return this.cmt.getData0x21 ();
            // Port 0x30 is readable in this variant and answered by pc80; in MainIO_8e the same
            // read returns 0xFF.
            case (0x30):
                return this.pc80.getData0x30 ();
            case (0x40):
                // 0xC6 forces bits 1, 2, 6 and 7 high; the device values are ORed in, so with all
                // three returning 0x00 the port reads 0xC6, and any bit one device sets reads as
                // 1.
                return (0xC6 | this.diskif.getData0x40 () | this.calender.getData0x40 () | this.crtc.getData0x40 ());
            case (0x50):
                return this.crtc.getData0x50 ();
            case (0x51):
                return this.crtc.getData0x51 ();
            case (0x89):
                return this.sndBUS.getData0x89 ();
            // Reads on 0x92, 0x96, 0x9A and 0x9E come from sndBUS; the other ports in 0x90-0x9F
            // are write-only and read 0xFF.
            case (0x92):
                return this.sndBUS.getData0x92 ();
            case (0x96):
                return this.sndBUS.getData0x96 ();
            case (0x9A):
                return this.sndBUS.getData0x9A ();
            case (0x9E):
                return this.sndBUS.getData0x9E ();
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
                return this.memory.getData0xE2 ();
            case (0xE3):
                return this.memory.getData0xE3 ();
            // 0xE8/0xE9 and 0xEC/0xED each have a matching write case, while 0xEA and 0xEB have
            // write cases only.
            case (0xE8):
                return this.kanji.getData0xE8 ();
            case (0xE9):
                return this.kanji.getData0xE9 ();
            case (0xEC):
                return this.kanji.getData0xEC ();
            case (0xED):
                return this.kanji.getData0xED ();
                
            // Only 0xFC-0xFE have disk read cases; reading 0xFF returns the default.
            case (0xFC):
                return this.diskif.getDataA (DiskIF.MAIN);
            case (0xFD):
                return this.diskif.getDataB (DiskIF.MAIN);
            case (0xFE):
                return this.diskif.getDataC (DiskIF.MAIN);
            // Unmapped reads, including write-only ports such as 0x31, 0x5C or 0xE6, return 0xFF.
            default:
                return 0xFF;
        }
    }
    
    @Override
    public void write (final int port, final int data)
    {
        // Each case forwards data unmasked and returns; any range limiting is up to the receiving
        // device.
        switch (port)
        {
            case (0x00):
                this.crtc.setData0x00 (data);
                return;
                
            case (0x01):
                this.crtc.setData0x01 (data);
                return;
    
            // The same byte goes first to crtc and then to sndSYS.
            case (0x02):
                this.crtc.setData0x02 (data);
                this.sndSYS.setData0x02 (data);
                return;
            // 0x03 has a write case only in this variant and reaches crtc alone.
            case (0x03):
                this.crtc.setData0x03 (data);
                return;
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
            // Fans out to cmt, crtc and sndSYS in that order, each getting the full byte.
            case (0x30):
                this.cmt.setData0x30 (data);
                this.crtc.setData0x30 (data);
                this.sndSYS.setData0x30 (data);
                return;
            // Memory is updated first and then crtc with the same byte; MainIO_8e sends 0x31 to
            // memory alone.
            case (0x31):
                this.memory.setData0x31 (data);
                this.crtc.setData0x31 (data);
                return;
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
            // data is not passed on: the write itself triggers memory and then crtc, so any value
            // written to 0x5C has the same effect.
            case (0x5C):
                this.memory.setData0x5C ();
                this.crtc.setData0x5C ();
                return;
            // Same pattern as 0x5C, with memory handled before crtc and the byte discarded.
            case (0x5F):
                this.memory.setData0x5F ();
                this.crtc.setData0x5F ();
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
                
            // 0x80-0x89 and 0x90-0x9F go to sndBUS; 0x8A-0x8F have no case and are ignored.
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
            // The whole 0x90-0x9F range, including 0x91-0x93 that MainIO_8e gives to its display
            // controller, is written to sndBUS here.
            case (0x90):
                this.sndBUS.setData0x90 (data);
                return;
            case (0x91):
                this.sndBUS.setData0x91 (data);
                return;
            case (0x92):
                this.sndBUS.setData0x92 (data);
                return;
            case (0x93):
                this.sndBUS.setData0x93 (data);
                return;
            case (0x94):
                this.sndBUS.setData0x94 (data);
                return;
            case (0x95):
                this.sndBUS.setData0x95 (data);
                return;
            case (0x96):
                this.sndBUS.setData0x96 (data);
                return;
            case (0x97):
                this.sndBUS.setData0x97 (data);
                return;
            case (0x98):
                this.sndBUS.setData0x98 (data);
                return;
            case (0x99):
                this.sndBUS.setData0x99 (data);
                return;
            case (0x9A):
                this.sndBUS.setData0x9A (data);
                return;
            case (0x9B):
                this.sndBUS.setData0x9B (data);
                return;
            case (0x9C):
                this.sndBUS.setData0x9C (data);
                return;
            case (0x9D):
                this.sndBUS.setData0x9D (data);
                return;
            case (0x9E):
                this.sndBUS.setData0x9E (data);
                return;
            case (0x9F):
                this.sndBUS.setData0x9F (data);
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
            // 0xE4 is write-only and goes to the interrupt controller.
            case (0xE4):
                this.ic.setData1 (data);
                return;
            case (0xE6):
                // pc80 and then crtc get the byte before the mask is set. 0xF9 is 1111 1001, so
                // bits 1 and 2 stay cleared unless data sets them: 0x03 gives 0xF9 | 0x04 | 0x02 =
                // 0xFF, 0x01 gives 0xFD, 0x02 gives 0xFB, and 0x00 gives 0xF9. data & 0x02 needs
                // no shift because data bit 1 lands on mask bit 1.
                this.pc80.setData0xE6 (data);
                this.crtc.setData0xE6 (data);
                // bit 0 of the data enables interrupt mask bit 2, bit 1 enables mask bit 1
                this.ic.setMask (0xF9 | ((data & 0x01) << 2) | (data & 0x02));
                
                return;
            case (0xE8):
                this.kanji.setData0xE8 (data);
                return;
            case (0xE9):
                this.kanji.setData0xE9 (data);
                return;
            // 0xEA and 0xEB discard data and call setData0xEX with true and false respectively, so
            // the port number alone carries the value.
            case (0xEA):
                this.kanji.setData0xEX (true);
                return;
            case (0xEB):
                this.kanji.setData0xEX (false);
                return;
            // 0xEC and 0xED pair with the 0xEC/0xED read cases, as 0xE8/0xE9 do.
            case (0xEC):
                this.kanji.setData0xEC (data);
                return;
            case (0xED):
                this.kanji.setData0xED (data);
                return;
                
            // Disk writes cover 0xFC-0xFF, one port more than disk reads.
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
