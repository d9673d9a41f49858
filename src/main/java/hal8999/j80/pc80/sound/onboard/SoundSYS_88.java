/*
 * Adds the same PCG unit forwarding, with HAL8253 built in its new mode, plus a "sing" level. When
 * enabled by the type flags, bit 7 of port 0x40 adds a constant 0x7ff to each sample. The
 * constructor calls setType before creating the PCG, and port 0x0C sets only channel 0.
 * getPCMdataL caches the sing and PCG sum so that getPCMdataR adds the same value.
 */
package hal8999.j80.pc80.sound.onboard;

import hal8999.j80.device.sound.HAL8253;
import hal8999.j80.j80cfg;
import hal8999.util.Utilities80;

public class SoundSYS_88 extends SoundSYS {

//---option
    private boolean cmdSing;

//---work
    private boolean sing;

//---peripheral
    private HAL8253 pcg;

//------------------------------------------------------------
    /*
     volume
     0ch:PCG
     */
//------------------------------------------------------------
    public SoundSYS_88(j80cfg cfg, int type) {
        super(cfg);

        int FS = cfg.sound[1];
        int[] vol = cfg.vol[0];

        //---SUB SYSTEM ----------------------------------------------------------
        setType(type);

        //---create PCG --------------------------------------------------------
        pcg = new HAL8253(3993600, FS, vol[VOL0], cfg.PC80type, true);

    }

    private void init() {
        pcmPCG = 0;
    }

    @Override
    public void reset(boolean hard) {
        super.reset(hard);
        this.init();
    }

    public final void setData0x02(int data) {
        pcg.setKeyON(data);
    } // PCG KEY

    public final void setData0x0C(int data) {
        pcg.setPrescale(0, data);
    } // PCG CH0

    public final void setData0x0D(int data) {
        pcg.setPrescale(1, data);
    } // PCG CH1

    public final void setData0x0E(int data) {
        pcg.setPrescale(2, data);
    } // PCG CH2

    public final void setData0x0F(int data) {
        pcg.setCtrlWord(data);
    } // PCG CTRL

    // ---beep control -------------------------------------
    @Override
    public final void setData0x40(int data) {
        super.setData0x40(data);
        // Sing needs both the type flag and bit 7; bit 5 of the same write still drives the base
        // beep through super.
        sing = cmdSing && ((data & 0x80) == 0x80);
    } // no FF/00, high/low

//---output data
    private int pcmPCG;

    @Override
    public int getPCMdata(int sncyc) {
        // Sing is a steady 0x7ff while bit 7 stays set, so only writes that flip the bit change
        // the level over time.
        return super.getPCMdata(sncyc) + (sing ? 0x7ff : 0) + pcg.getPCMdata();
    }

    @Override
    public int getPCMdataL(int sncyc) {
        // Sing and the PCG are summed into pcmPCG so the right channel gets both without sampling
        // the PCG again.
        pcmPCG = (sing ? 0x7ff : 0) + pcg.getPCMdata();
        return super.getPCMdataL(sncyc) + pcmPCG;
    }

    @Override
    public int getPCMdataR() {
        return super.getPCMdataR() + pcmPCG;
    }

    @Override
    public void setVolume(int slot, int ratio100) {
        switch (slot) {
            case VOL0:// PCG
                pcg.setVolume(ratio100);
                break;
        }
    }

    @Override
    public String getVolLabel(int slot) {
        switch (slot) {
            case VOL0:
                return "PCG8800";
            default:
                return null;
        }
    }

    @Override
    public void setType(int type) {
        // Bit 11 (0x800) of type enables sing, and the setting is reported through printMessage.
        this.cmdSing = (type & 0x800) == 0x800; // SING via port 0x40 bit7 enabled
        Utilities80.printMessage("CMD SING", cmdSing);
    }

}
