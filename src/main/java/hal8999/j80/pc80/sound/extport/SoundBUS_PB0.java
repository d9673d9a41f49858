/*
 * Emulates a one-bit sound output. A write to port D1 sets the output level from bit 0, and each
 * sample call passes that level through a table-driven low-pass filter and then a right shift for
 * volume. getPCMdataL stores the mono result so that getPCMdataR can return the same value for the
 * right channel. setVolume fills both controls: channel 1 builds the filter table and channel 0
 * sets the shift amount.
 */
package hal8999.j80.pc80.sound.extport;

import hal8999.j80.pc80.sound.SoundIF;
import hal8999.util.Utilities80;

/**
 * 1bit PCM SoundDevice
 */
public final class SoundBUS_PB0 extends SoundBUS {

// Instance *********************************************************

    // sound device
    private int pcm;
    private int vol;
    private int sampleRate;

    // LPF
    private int[] LPFtable;
    private int LPFmax   = 256;
    private int LPFscale = 7;
    private int LPFout;

    // PCM
    private int pcmLR;


// Constructor *******************************************************

    /**
     * Constructor
     */
    protected SoundBUS_PB0(int samprate, int[] vol) {

        this.sampleRate = samprate;
        // The table must exist before the setVolume calls below, because channel 1 fills it
        // through SoundIF.setLPF.
        LPFtable = new int[LPFmax];
        Utilities80.printMessage("BUS", "1bit PCM (PB0)");

        // set volume
        setVolume(0, vol[0]);
        setVolume(1, vol[1]);
    }


// Initialize ********************************************************

    private void init() {
        pcm = 0;
        pcmLR = 0;
    }


// Control I/O *******************************************************

    /**
     * IOreset
     */
    public void reset(boolean power_on) {
        init();
    }


// Write IO **********************************************************

    /**
     * Port D0 (dummy)
     */
    public void setData0xD0(int data) {
        // NOP
    }

    /**
     * Port D1 (pcm)
     */
    public void setData0xD1(int data) {
        // Full level is 0xff shifted up by LPFscale, 255 << 7 = 32640, so the filter works on
        // scaled values rather than a bare 0 or 1.
        pcm = ( data & 0x01 ) == 0 ? 0x00 : (0xff << LPFscale);
    }

    /**
     * PortD2 (dummy)
     */
    public void setData0xD2(int data) {
        // NOP
    }


// Read IO ***********************************************************

    // ............ NO READ PORT !!!! ! ! ! ..................


// PCM ***************************************************************

    /**
     * Now update...
     */
    public int getPCMdata(int tact) {
        LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm);
        return LPFout>>>vol;
    }

    public int getPCMdataL(int tact) {
        LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm);
        pcmLR = LPFout>>>vol;
        return pcmLR;
    }

    public int getPCMdataR() {
        return pcmLR;
    }


// Sound Provision & Design *******************************************

    /**
     * Set attenuation
     */
    public void setVolume(int ch, int val) {
        switch (ch) {
            // Setting 0 gives a shift of 7 + 8 = 15, which takes the full level 32640 down to 0.
            // Settings 1 to 5 give shifts of 4 down to 0, so 5 is the loudest.
            case VOL0 : vol = val==0 ? LPFscale+8 : 5-val; break;
            case VOL1 :
                double cutoff = 0;
                // Settings outside 1 to 5 leave the cutoff at 0 when the table is rebuilt.
                switch (val) {
                    case 1 : cutoff = 0.0000625; break;
                    case 2 : cutoff = 0.000125; break;
                    case 3 : cutoff = 0.00025; break;
                    case 4 : cutoff = 0.0005; break;
                    case 5 : cutoff = 0.001; break;
                }
                SoundIF.setLPF(LPFtable, LPFscale, sampleRate, cutoff);
                break;
        }
    }

    /**
     * get volume-item label
     */
    public String getVolLabel(int ch) {
        switch (ch) {
            case VOL0 : return "1bit PCM : Volume";
            case VOL1 : return "1bit PCM : LPF";
            default: return null;
        }
    }
}
