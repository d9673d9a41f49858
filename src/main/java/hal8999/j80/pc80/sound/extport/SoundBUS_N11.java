package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.opn_a.YM2203;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.util.Utilities80;

/**
 * PC-8801-11 (YM2203)
 */
public final class SoundBUS_N11 extends SoundBUS {

// Instance **********************************************************

    // instance
    private IntCtrler80 ic;
    private int INTlevel;

    // sound device
    private YM2203 opn;

    // sound state
    private boolean INTpool, INTready;
    private int pcmLR;


// Constructor *******************************************************

    /**
     * Constructor
     */
    protected SoundBUS_N11(int samprate, int[] vol, IntCtrler80 ic, boolean is8000, boolean intConfig) {

        this.ic = ic;

        // Exactly one of is8000 and intConfig set selects INT3; both set or both clear selects
        // INT4.
        INTlevel = ( is8000 ^ intConfig ) ? 3 : 4;
        // The YM2203 runs at 3993600 Hz. vol[0] and vol[1] pass straight to the chip.
        opn = new YM2203(3993600, samprate, vol[0], vol[1], false);

        Utilities80.printMessage("BUS", "PC-8801-11 - YM2203 (INT"+INTlevel+")");
        init();
    }


// Initialize ********************************************************

    private void init() {
        // Interrupts start masked and nothing is pending, so no interrupt is raised until port AA
        // is written with bit 7 clear.
        INTpool = INTready = false;
        pcmLR = 0;
    }


// Control I/O *******************************************************

    /**
     * IOreset
     */
    public void reset(boolean power_on) {
        opn.reset();
        init();
    }


// Write I/O *********************************************************

    /**
     * Port A8
     */
    public void setData0xA8(int data) {
        opn.setRegister(data);
    }

    /**
     * Port A9
     */
    public void setData0xA9(int data) {
        opn.setData(data);
    }

    /**
     * Port AA
     */
    public void setData0xAA(int data) {
        // Bit 7 clear enables interrupt delivery and bit 7 set masks it. Timer events that arrive
        // while masked stay in INTpool and are raised on the first sample after unmasking.
        INTready = (data & 0x80) == 0;
    }


// Read I/O **********************************************************

    /**
     * Port A8
     */
    public int getData0xA8() {
        return opn.getStatus();
    }

    /**
     * Port A9
     */
    public int getData0xA9() {
        return opn.getData();
    }

    /**
     * Port AA
     */
    public int getData0xAA() {
        // Reads back the same bit 7 convention as the write: 0x80 when masked.
        return INTready ? 0x00 : 0x80;
    }


// PCM ***************************************************************

    /**
     * Now update...
     */
    public int getPCMdata(int tact) {
        // OR keeps a pending event across samples while masked. Several timer events before
        // delivery collapse into one interrupt.
        INTpool |= opn.updateTimer(tact);
        if (INTpool && INTready) {
            ic.interrupt(INTlevel);
            INTpool = false;
        }
        return opn.getPCMdata();
    }

    /**
     * Caches the mono sample so that getPCMdataR gives the same value. The timer only advances
     * here, so call this once per stereo sample, before getPCMdataR.
     */
    public int getPCMdataL(int tact) {
        INTpool |= opn.updateTimer(tact);
        if (INTpool && INTready) {
            ic.interrupt(INTlevel);
            INTpool = false;
        }
        pcmLR = opn.getPCMdata();
        return pcmLR;
    }

    /**
     * Returns the sample from the last getPCMdataL call, or 0 after reset.
     */
    public int getPCMdataR() {
        return pcmLR;
    }


// Sound Privision & Design ******************************************

    /**
     * Set attenuation
     */
    public void setVolume(int ch, int val) {
        // Channel 0 is FM and channel 1 is SSG. Any other channel is ignored.
        switch (ch) {
            case VOL0 : opn.setVolume(YM2203.VOL_FM, val); break;
            case VOL1 : opn.setVolume(YM2203.VOL_SSG, val); break;
        }
    }

    /**
     * get volume-item label
     */
    public String getVolLabel(int ch) {
        switch (ch) {
            case VOL0 : return "PC-8801-11 : FM";
            case VOL1 : return "PC-8801-11 : SSG";
            default: return null;
        }
    }
}
