/*
 * Emulates a sound board of four AY-3-8910 PSGs driven through 8255 port latches, in two layouts.
 * On the 8081 each PSG has its own latch set; on the 8007 there are two latch sets, and each one
 * serves a pair of PSGs. Writes to the A and B ports latch a register number or a data byte.
 * Writes to a C port either latch a command from the masked bits or, when those bits are zero,
 * send the latched A or B byte to the chip that the command names. Each sample call also advances
 * a tempo counter, whose bit is read back on the C ports, and sums the four PSG outputs.
 */
package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.psg.AY38910;
import hal8999.util.Utilities80;

/**
 * PCS-8081, PCS-8007 (AY38910 x4)
 */
public final class SoundBUS_PCS extends SoundBUS {

// Constant **********************************************************

    // board type
    public static final int TYPE_PCS8081 = 0;
    public static final int TYPE_PCS8007 = 1;

    // tempo signal
    private static final int PCS_TEMPO_VR = 0;    // tempo controll VR
    private static final int PCS_TEMPO    = 804;  // tempo cycle length
    /**
     * The tempo bit is high for 536 of every 804 counted cycles, about two thirds of each cycle.
     */
    private static final int PCS_TEMPO_H  = 536;  // high part of the tempo cycle


// Instance **********************************************************

    // key state
    private boolean is8081, is8007;
    /**
     * mask picks which C-port bits count as a command. off is the shift from latch index to PSG
     * index: 0 for the 8081 and 1 for the 8007.
     */
    private int mask, off;

    // 8255 ports
    private int sw8255A[], sw8255B[], sw8255C[];
    
    // sound device
    private AY38910[] psg = new AY38910[4];
    private int PCStimer, PCStempo;
    
    // pcm
    private int pcmLR;


// Constructor *******************************************************

    /**
     * Constructor
     */
    protected SoundBUS_PCS(int sampleRate, int[] vol, int type) {

        // TypeCheck
        is8081 = type == TYPE_PCS8081;
        is8007 = !is8081;
        // The 8081 mask 0x30 can only latch 0x10, 0x20 or 0x30, so its C writes never reach the
        // B-byte cases. The 8007 mask 0xf0 can reach all four cases.
        mask = is8081 ? 0x30 : 0xf0;
        off  = is8081 ? 0 : 1;
        
        int clock = 1789772;
        if (is8081) {
            psg[0] = new AY38910(clock, sampleRate, vol[0], AY38910.TYPE_PSG, true);
            psg[1] = new AY38910(clock, sampleRate, vol[1], AY38910.TYPE_PSG, true);
            psg[2] = new AY38910(clock, sampleRate, vol[2], AY38910.TYPE_PSG, false);
            psg[3] = new AY38910(clock, sampleRate, vol[3], AY38910.TYPE_PSG, false);
            sw8255A = new int[4];
            sw8255B = new int[4];
            sw8255C = new int[4];
            Utilities80.printMessage("BUS", "PCS-8081 #1 - AY-3-8910");
            Utilities80.printMessage("   ", "PCS-8081 #2 - AY-3-8910");
            Utilities80.printMessage("   ", "PCS-8081 #3 - AY-3-8910");
            Utilities80.printMessage("   ", "PCS-8081 #4 - AY-3-8910");
        } else {
            // On the 8007 each pair of PSGs shares one volume entry, so vol needs two entries
            // here and four for the 8081.
            psg[0] = new AY38910(clock, sampleRate, vol[0], AY38910.TYPE_PSG, true);
            psg[1] = new AY38910(clock, sampleRate, vol[0], AY38910.TYPE_PSG, true);
            psg[2] = new AY38910(clock, sampleRate, vol[1], AY38910.TYPE_PSG, false);
            psg[3] = new AY38910(clock, sampleRate, vol[1], AY38910.TYPE_PSG, false);
            sw8255A = new int[2];
            sw8255B = new int[2];
            sw8255C = new int[2];
            Utilities80.printMessage("BUS", "PCS-8007 #1 - AY-3-8910 x2");
            Utilities80.printMessage("   ", "PCS-8007 #2 - AY-3-8910 x2");
        }

        // init!
        init();
    }


// Initialize ********************************************************

    private void init() {
        for (int i=0; i<sw8255A.length; i++) {
            // 255 matches no command in setDataC, so a low strobe before any command has been
            // latched does nothing.
            sw8255A[i] = sw8255B[i] = sw8255C[i] = 255;
        }
        PCStimer = PCStempo = 0;
        pcmLR = 0;
    }


// Control I/O *******************************************************

    /**
     * IOreset
     */
    public void reset(boolean power_on) {
        psg[0].reset();
        psg[1].reset();
        psg[2].reset();
        psg[3].reset();
        init();
    }


// Write I/O *********************************************************

    /**
     * Port 90
     */
    public void setData0x90(int data) {
        sw8255A[0] = data;
    }

    /**
     * Port 91 (x8081=NOP)
     */
    public void setData0x91(int data) {
        if (is8007)
            sw8255B[0] = data;
    }

    /**
     * Port 92
     */
    public void setData0x92(int data) {
        setDataC(0, data);
    }

    /**
     * Port 94
     */
    public void setData0x94(int data) {
        sw8255A[1] = data;
    }

    /**
     * Port 95 (x8081=NOP)
     */
    public void setData0x95(int data) {
        if (is8007)
            sw8255B[1] = data;
    }

    /**
     * Port 96
     */
    public void setData0x96(int data) {
        setDataC(1, data);
    }

    /**
     * Port 98
     */
    public void setData0x98(int data) {
        if (is8081)
            sw8255A[2] = data;
    }

    /**
     * Port 9A
     */
    public void setData0x9A(int data) {
        if (is8081)
            setDataC(2, data);
    }

    /**
     * Port 9C
     */
    public void setData0x9C(int data) {
        if (is8081)
            sw8255A[3] = data;
    }

    /**
     * Port 9E
     */
    public void setData0x9E(int data) {
        if (is8081)
            setDataC(3, data);
    }


// Read I/O **********************************************************

    /**
     * Port 92
     */
    public int getData0x92() {
        return PCStempo;
    }

    /**
     * Port 96
     */
    public int getData0x96() {
        return PCStempo;
    }

    /**
     * Port 9A
     */
    public int getData0x9A() {
        // The 8007 has only the first two latch sets, so these reads return 0xff there.
        return is8007 ? 0xff : PCStempo;
    }

    /**
     * Port 9E
     */
    public int getData0x9E() {
        return is8007 ? 0xff : PCStempo;
    }


// Port Condition ****************************************************

    /**
     * Set each data of 8255-C
     */
    private void setDataC(int port, int data) {

        // Example for the 8007, latch set 0: writing 0xc0 to port 92 stores 0xc0, and then writing
        // 0x00 sends sw8255B[0] as a register number to psg[0<<1|1] = psg[1]. On the 8081, port<<0
        // keeps the PSG index equal to the latch index.
        int bit7 = data & mask;
        if (bit7 == 0) {    // signal line (LOW)
            // The stored command stays in place, so repeated low writes repeat the same transfer
            // with whatever A or B byte is latched at that moment.
            switch (sw8255C[port]) {
                // SSG data write
                case 0x20 : psg[port<<off].setData(sw8255A[port]); break;
                // SSG register write
                case 0x30 : psg[port<<off].setRegister(sw8255A[port]); break;
                // SSG data write
                case 0x80 : psg[port<<off|1].setData(sw8255B[port]); break;
                // SSG register write
                case 0xc0 : psg[port<<off|1].setRegister(sw8255B[port]); break;
            }
        } else {    // set bit line (HIGH) inputs to 8255-C!
            sw8255C[port] = bit7;
        }
    }


// PCM ***************************************************************

    /**
     * Now update...
     */
    public int getPCMdata(int tact) {
        // The counter wraps with a single subtraction, so it stays within 0 to 803 only while each
        // tact is below 804. For example, 800 plus 10 gives 6, and the tempo bit then reads 1.
        if ((PCStimer+=tact) >= PCS_TEMPO)
            PCStimer -= PCS_TEMPO;
        PCStempo = PCStimer < PCS_TEMPO_H ? 1:0;
        return psg[0].getPCMdata()+psg[1].getPCMdata()+psg[2].getPCMdata()+psg[3].getPCMdata();
    }

    /**
     * Same tempo step as getPCMdata. The sum is kept in pcmLR so that getPCMdataR returns the same
     * mono value.
     */
    public int getPCMdataL(int tact) {
        if ((PCStimer+=tact) >= PCS_TEMPO)
            PCStimer -= PCS_TEMPO;
        PCStempo = PCStimer < PCS_TEMPO_H ? 1:0;
        pcmLR = psg[0].getPCMdata()+psg[1].getPCMdata()+psg[2].getPCMdata()+psg[3].getPCMdata();
        return pcmLR;
    }

    public int getPCMdataR() {
        return pcmLR;
    }


// Sound Privision & Design ******************************************

    /**
     * Set attenuation
     */
    public void setVolume(int ch, int val) {
        if (is8081) {
            switch (ch) {
                case VOL0 : psg[0].setVolume(val); break;
                case VOL1 : psg[1].setVolume(val); break;
                case VOL2 : psg[2].setVolume(val); break;
                case VOL3 : psg[3].setVolume(val); break;
            }
        } else {
            // On the 8007 each volume channel sets both PSGs of one latch set, which matches the
            // shared vol entries in the constructor.
            switch (ch) {
                case VOL0 : psg[0].setVolume(val); psg[1].setVolume(val); break;
                case VOL1 : psg[2].setVolume(val); psg[3].setVolume(val); break;
            }
        }
    }

    /**
     * get volume-item label
     */
    public String getVolLabel(int ch) {
        switch (ch) {
            case VOL0 : return is8081 ? "PCS-8081 : #1" : "PCS-8007 : #1";
            case VOL1 : return is8081 ? "PCS-8081 : #2" : "PCS-8007 : #2";
            // The 8007 has only two volume items, so VOL2 and VOL3 return null there, as does any
            // unknown channel.
            case VOL2 : return is8081 ? "PCS-8081 : #3" : null;
            case VOL3 : return is8081 ? "PCS-8081 : #4" : null;
            default: return null;
        }
    }

}
