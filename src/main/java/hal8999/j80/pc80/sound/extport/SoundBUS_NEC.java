package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.opn_a.YM2203;
import hal8999.j80.device.sound.psg.AY38910;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.util.Utilities80;

/**
 * PC-8801-10 (AY38910:2, YM2203)
 */
public final class SoundBUS_NEC extends SoundBUS {

// Instance **********************************************************

    // instance
    private IntCtrler80 ic;
    private int INTlevel;

    // sound device
    private AY38910 psg1, psg2;
    private YM2203 opn;

    // sound state
    private boolean INTpool, INTready;
    private int pcmLR;


// Constructor *******************************************************

    /**
     * Constructor
     */
    protected SoundBUS_NEC(int samprate, int[] vol, IntCtrler80 ic, boolean is8000, boolean intConfig) {

        // The PSGs run at half the YM2203 clock: 3993600 / 2 = 1996800 Hz.
        int clock = 3993600/2;
        psg1 = new AY38910(clock, samprate, vol[0], AY38910.TYPE_PSG, true);
        // Both PSGs receive vol[0], and the YM2203 receives vol[1] and vol[2], so the array
        // needs at least three entries.
        psg2 = new AY38910(clock, samprate, vol[0], AY38910.TYPE_PSG, true);
        Utilities80.printMessage("BUS", "PC-8801-10 - AY-3-8910 x2");

        this.ic = ic;
        // Exactly one of is8000 and intConfig set selects INT3. Otherwise INT4 is used.
        INTlevel = ( is8000 ^ intConfig ) ? 3 : 4;
        opn = new YM2203(3993600, samprate, vol[1], vol[2], false);
        Utilities80.printMessage("   ", "PC-8801-11 - YM2203 (INT"+INTlevel+")");
        init();
    }


// Initialize ********************************************************

    private void init() {
        // Interrupts start masked with nothing pending.
        INTpool = INTready = false;
        pcmLR = 0;
    }


// Control I/O *******************************************************

    /**
     * IOreset
     */
    public void reset(boolean power_on) {
        // All three chips are reset before the interrupt state is cleared, so a stale pending
        // event cannot survive a reset.
        psg1.reset();
        psg2.reset();
        opn.reset();
        init();
    }


// Write I/O *********************************************************

    /**
     * Port A0 (SSG #1 register)
     */
    public void setData0xA0(int data) {
        psg1.setRegister(data);
    }

    /**
     * Port A1 (SSG #1 data)
     */
    public void setData0xA1(int data) {
        psg1.setData(data);
    }

    /**
     * Port A2 (SSG #2 register)
     */
    public void setData0xA2(int data) {
        psg2.setRegister(data);
    }

    /**
     * Port A3 (SSG #2 data)
     */
    public void setData0xA3(int data) {
        psg2.setData(data);
    }

    /**
     * Port A8 (FM register)
     */
    public void setData0xA8(int data) {
        opn.setRegister(data);
    }

    /**
     * Port A9 (FM data)
     */
    public void setData0xA9(int data) {
        opn.setData(data);
    }

    /**
     * Port AA
     */
    public void setData0xAA(int data) {
        // Bit 7 clear enables delivery of YM2203 timer interrupts and bit 7 set masks them.
        INTready = (data & 0x80) == 0;
    }

    // ............ No such port AB for NEC  ! ! ! ! ........


// Read I/O **********************************************************

    /**
     * Port A1 (SSG #1 data)
     * Port A3 (SSG #2 data)
     */
    public int getData0xA1() {
        return psg1.getData();
    }

    /**
     * Port A3 reads the second PSG's data. Ports A0 and A2 have no read path.
     */
    public int getData0xA3() {
        return psg2.getData();
    }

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
        return INTready ? 0:0x80;
    }


// PCM ***************************************************************

    /**
     * Now update...
     */
    public int getPCMdata(int tact) {
        // Only the YM2203 has a timer here. The PSGs add sound but never raise interrupts.
        INTpool |= opn.updateTimer(tact);
        if (INTpool && INTready) {
            ic.interrupt(INTlevel);
            INTpool = false;
        }
        // Outputs of the three chips are summed without clamping.
        return psg1.getPCMdata()+psg2.getPCMdata()+opn.getPCMdata();
    }

    public int getPCMdataL(int tact) {
        INTpool |= opn.updateTimer(tact);
        if (INTpool && INTready) {
            ic.interrupt(INTlevel);
            INTpool = false;
        }
        // Cached so that getPCMdataR returns the same mixed sample. The timer advances only here.
        pcmLR = psg1.getPCMdata()+psg2.getPCMdata()+opn.getPCMdata();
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
        switch (ch) {
            // One setting drives both PSGs together, so channel 0 controls the whole PC-8801-10
            // part.
            case VOL0 : psg1.setVolume(val); psg2.setVolume(val); break;
            case VOL1 : opn.setVolume(YM2203.VOL_FM, val); break;
            case VOL2 : opn.setVolume(YM2203.VOL_SSG, val); break;
        }
    }

    /**
     * get volume-item label
     */
    public String getVolLabel(int ch) {
        switch (ch) {
            case VOL0 : return "PC-8801-10";
            case VOL1 : return "PC-8801-11 : FM";
            case VOL2 : return "PC-8801-11 : SSG";
            default: return null;
        }
    }

}
