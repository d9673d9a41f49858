/*
 * Produces the machine's onboard sound as one integer per output sample, mixing a beep tone with a
 * relay/motor click. The constructor builds a looping beep table from the sample rate and loads a
 * relay sample chosen by machine type. Writes to setData0x40 switch the beep on or off, and a PB3
 * change in setData0x30 starts one half of the relay sample. Each getPCMdata or getPCMdataL call
 * advances the beep index and, while a clip plays, the motor index. getPCMdataR returns the value
 * stored by the last getPCMdataL, so it must follow that call. Subclasses add their chips' output
 * on top.
 */
package hal8999.j80.pc80.sound.onboard;

import hal8999.j80.j80cfg;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public class SoundSYS {

    public final static int SLOT = 5;

    public final static boolean CFG_MOTOR = true;
    public final static int CFG_BEEP = 0;

    public static final int VOL0 = 0;
    public static final int VOL1 = 1;
    public static final int VOL2 = 2;
    public static final int VOL3 = 3;
    public static final int VOL4 = 4;

//---work
    // beep =========================================
    private boolean beep;

    private int BEEPidx;
    private int BEEPmax;
    private int[] BEEP;

    // relay & motor ================================
    private int data0x30;
    private boolean motor;
    private boolean relay;

    private int MOTORidx;
    private int MOTORmax;
    private int[] MOTOR;
    private int MOTORstep;

//---output data
    private int pcmSYS;

//------------------------------------------------------------

    public SoundSYS(j80cfg cfg) {
        // FS is used as the output sample rate in the beep and motor math below.
        int FS = cfg.sound[1];

        //---create BEEP table ---------------------------------------------------
        this.beep = cfg.PC80type == 0;
        // data0x30 holds the last seen PB3 bit. Starting at 0x08 on type 0 means a first write
        // with PB3 set starts no clip, while clearing PB3 plays the release half.
        this.data0x30 = cfg.PC80type == 0 ? 0x08 : 0;

        int mul;
        // Finds the smallest mul for which FS*mul/2400 lies within 0.005 of a whole number, so the
        // looped table joins without a seam. Example: FS 44100 gives 18.375, 36.75, ... and
        // reaches 147.0 at mul 8. If no mul up to 32 fits, the loop leaves mul at 33.
        for (mul = 1; mul <= 32; mul++) {
            float fx = FS * mul / 2400f;
            if (Math.round((fx - Math.round(fx)) * 100) == 0) {
                // best multiplier calculated
                break;
            }
        }
        // The table holds mul full periods of the 2400 Hz tone; at FS 48000, mul is 1 and the
        // table has 20 entries.
        this.BEEPmax = Math.round(FS * mul / 2400f);
        this.BEEP = new int[BEEPmax];
        if (cfg.beep == CFG_BEEP) {
            // plain square wave
            double factor = 2 * Math.PI * mul / BEEPmax;
            for (int index = 0; index < BEEPmax; index++) {
                // Taking the sign of the sine at index+1 gives 0x7ff for the first half of each
                // period and 0 for the second half.
                BEEP[index] = Math.sin(factor * (index + 1)) > 0 ? 0x7ff : 0x000;
            }
        } else {
            // square wave built from cfg.beep odd harmonics
            double factor = 2 * Math.PI * mul / BEEPmax;
            for (int index = 0; index < BEEPmax; index++) {
                double ws0 = 0;
                for (int n = 0; n < cfg.beep; n++) {
                    int m = 2 * n + 1;
                    // Partial Fourier sum of a square wave using cfg.beep odd harmonics. The 4/pi
                    // factor brings it near +-1, and the next line scales and offsets it by 0x3ff
                    // so it spans about 0..0x7ff, like the plain table.
                    ws0 += (1.0 / m * Math.sin(factor * m * index));
                }
                BEEP[index] = (int) (4 / Math.PI * ws0 * 0x3ff + 0x3ff);
            }
        }

        //---relay & motor ---------------------------------------------------------
        this.motor = cfg.motor;

        // The first 0x200 entries play when the relay closes (PB3 set) and the last 0x200 when it
        // opens.
        MOTOR = new int[0x400];
        try {
            BufferedInputStream bitmp = new BufferedInputStream(this.getClass().getResourceAsStream("/res/motor"));
            // Each machine type has its own 0x400-byte block, so PC80type selects the sample.
            bitmp.skip(0x400 * (cfg.PC80type - 0)); // one 0x400 byte sample per machine type
            for (int index = 0; index < 0x400; index++) {
                // The byte cast makes each sample signed, so the click swings around zero; scaling
                // by 0x10 gives a range of about -2048..2032.
                MOTOR[index] = (byte) bitmp.read() * 0x10; // 16
            }
            bitmp.close();
        } catch (IOException e) {
            Utilities80.abend(e);
        }

        // Above 24000 Hz the clip advances one entry per output sample, otherwise two, which
        // shortens it at low rates.
        MOTORstep = FS > 24000 ? 1 : 2;

    }

    public void reset(boolean hard) {
        pcmSYS = 0;
    }

    //---beep control -------------------------------------
    public void setData0x40(int data) {
        // When bit 5 is clear the output is 0, but BEEPidx keeps advancing, so the tone phase
        // continues across gaps.
        beep = (data & 0x20) == 0x20; // no FF/00, high/low
    }

    //---relay control mode -------------------------------
    public final void setData0x30(int data) {

        int newdata0x30 = data & 0x08; // PB3
        // Only a change of PB3 starts a clip, so repeated writes of the same state do not restart
        // it.
        if ((data0x30 ^ newdata0x30) == 0) {
            return;
        }

        if (newdata0x30 == 0x08) {
            // relay on
            MOTORidx = 0;
            MOTORmax = 0x200;
        } else {
            MOTORidx = 0x200;
            MOTORmax = 0x400;
        }

        // A clip plays only if motor sound is enabled at the moment of the switch; toggleMode does
        // not stop a clip already running.
        relay = motor;

        data0x30 = newdata0x30;
    }

    public boolean toggleMode() {
        // Flips motor sound on or off and returns the new setting.
        return motor = !motor;
    }

    public void setType(int t) {

    }

    public void setType(boolean pc88srcex) {

    }

    public int getPCMdata(int sncyc) {
        int pcm = beep ? BEEP[BEEPidx] : 0;
        BEEPidx++;
        BEEPidx %= BEEPmax;

        if (relay) {
            pcm += MOTOR[MOTORidx];
            MOTORidx += MOTORstep;
            // MOTORidx starts at 0 or 0x200 and steps by 1 or 2 up to an even bound, so it never
            // indexes past MOTORmax-1 before the clip ends.
            relay = MOTORidx < MOTORmax;
        }

        return pcm;
    }

    public int getPCMdataL(int sncyc) {
        // Same mix as getPCMdata, but the sum is kept in pcmSYS so getPCMdataR can return the same
        // mono value for the right channel.
        pcmSYS = beep ? BEEP[BEEPidx] : 0;
        BEEPidx++;
        BEEPidx %= BEEPmax;

        if (relay) {
            pcmSYS += MOTOR[MOTORidx];
            MOTORidx += MOTORstep;
            relay = MOTORidx < MOTORmax;
        }

        return pcmSYS;
    }

    public int getPCMdataR() {
        return pcmSYS;
    }

    public void setVolume(int slot, int ratio100) {

    }

    public String getVolLabel(int slot) {
        return null;
    }

    public File loadSndRAM(File af) {
        return af;
    }

    public File saveSndRAM(File af) {
        return af;
    }

    public void setDebug(boolean d) {}
}
