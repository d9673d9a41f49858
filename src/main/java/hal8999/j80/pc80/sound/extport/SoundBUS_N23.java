package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.opn_a.YM2608;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.util.Utilities80;

import java.io.File;

/**
 * PC-8801-23 (YM2608)
 */
public final class SoundBUS_N23 extends SoundBUS {

// Constant ***********************************************************
    
    // device special file name
    private static final String IO_DEV_SND = "SB2@BUS";
    
    
// Instance **********************************************************

    // instance
    private IntCtrler80 ic;
    private int INTlevel;

    // sound device
    private YM2608 opna;

    // sound state
    private boolean INTpool, INTready;


// Constructor *******************************************************

    /**
     * Constructor
     */
    protected SoundBUS_N23(int samprate, int[] vol, IntCtrler80 ic, boolean is8000) {

        this.ic = ic;

        // The constructor flag alone picks the interrupt level: INT3 when is8000 is set, otherwise
        // INT4.
        INTlevel = is8000 ? 3 : 4;
        // The YM2608 clock is twice the YM2203 clock used by the other boards: 3993600 * 2 =
        // 7987200 Hz. The vol array needs four entries.
        opna = new YM2608(7987200, samprate, vol[0], vol[1], vol[2], vol[3], false);

        Utilities80.printMessage("BUS", "PC-8801-23 - YM2608 (INT"+INTlevel+")");
        init();
    }


// Initialize ********************************************************

    private void init() {
        // Interrupts start masked with nothing pending until port AA is written with bit 7 clear.
        INTpool = INTready = false;
    }


// Control I/O *******************************************************

    /**
     * IOreset
     */
    public void reset(boolean power_on) {
        opna.reset(power_on);
        init();
    }


// Write I/O *********************************************************

    /**
     * Port A8
     */
    public void setData0xA8(int data) {
        opna.setRegister(data);
    }

    /**
     * Port A9
     */
    public void setData0xA9(int data) {
        opna.setData(data);
    }

    /**
     * Port AA
     */
    public void setData0xAA(int data) {
        // Bit 7 clear enables interrupts and bit 7 set masks them. Events raised while masked wait
        // in INTpool.
        INTready = (data & 0x80) == 0;
    }

    /**
     * Port AC
     */
    public void setData0xAC(int data) {
        // Ports AC and AD reach the chip's A1 register side. Ports A8 and A9 reach the other side.
        opna.setRegisterA1(data);
    }

    /**
     * Port AD
     */
    public void setData0xAD(int data) {
        opna.setDataA1(data);
    }


// Read I/O **********************************************************

    /**
     * Port A8
     */
    public int getData0xA8() {
        return opna.getStatus();
    }

    /**
     * Port A9
     */
    public int getData0xA9() {
        return opna.getData();
    }

    /**
     * Port AA
     */
    public int getData0xAA() {
        return INTready ? 0:0x80;
    }

    /**
     * Port AC
     */
    public int getData0xAC() {
        return opna.getStatusA1();
    }

    /**
     * Port AD
     */
    public int getData0xAD() {
        return opna.getDataA1();
    }


// PCM ***************************************************************

    /**
     * Now update...
     */
    public int getPCMdata(int tact) {
        // OR holds a timer event until interrupts are unmasked, and several events become one
        // interrupt. The pending flag is cleared only after the controller is signalled.
        INTpool |= opna.updateTimer(tact);
        if (INTpool && INTready) {
            ic.interrupt(INTlevel);
            INTpool = false;
        }
        return opna.getPCMdata();
    }

    /**
     * Left and right come from the chip separately. Only this call advances the timer, so
     * getPCMdataR must follow it within the same sample.
     */
    public int getPCMdataL(int tact) {
        INTpool |= opna.updateTimer(tact);
        if (INTpool && INTready) {
            ic.interrupt(INTlevel);
            INTpool = false;
        }
        return opna.getPCMdataL();
    }

    /**
     * Does not advance the timer.
     */
    public int getPCMdataR() {
        return opna.getPCMdataR();
    }


// Sound Privision & Design ******************************************

    /**
     * Set attenuation
     */
    public void setVolume(int ch, int val) {
        // Channels 0 to 3 are FM, SSG, RHYTHM and ADPCM, matching getVolLabel. Other channels are
        // ignored.
        switch (ch) {
            case VOL0 : opna.setVolume(0, val); break;
            case VOL1 : opna.setVolume(1, val); break;
            case VOL2 : opna.setVolume(2, val); break;
            case VOL3 : opna.setVolume(3, val); break;
        }
    }

    /**
     * get volume-item label
     */
    public String getVolLabel(int ch) {
        switch (ch) {
            case VOL0 : return "PC-8801-23 : FM";
            case VOL1 : return "PC-8801-23 : SSG";
            case VOL2 : return "PC-8801-23 : RHYTHM";
            case VOL3 : return "PC-8801-23 : ADPCM";
            default: return null;
        }
    }

    /**
     * load sound-RAM
     */
    public File loadSndRAM(File dir) {
        // The sound RAM image is keyed by the device name IO_DEV_SND under dir. The returned File
        // comes from the chip.
        return opna.loadSndRAM(IO_DEV_SND, dir, 0L);
    }


    /**
     * save sound-RAM
     */
    public File saveSndRAM(File dir) {
        // Uses the same device name as loadSndRAM, so a saved image is the one that load picks up.
        return opna.saveSndRAM(IO_DEV_SND, dir, false);
    }
}
