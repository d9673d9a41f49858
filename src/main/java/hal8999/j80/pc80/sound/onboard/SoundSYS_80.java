/*
 * Adds a PCG unit, modelled by HAL8253 and clocked at 3993600 Hz, to the base beep and relay mix.
 * Writes to ports 0x02 and 0x0C-0x0F go straight to the unit. getPCMdataL reads the unit once and
 * caches the value, so getPCMdataR adds the same sample to the base right value. Only volume slot
 * VOL0 is handled.
 */
package hal8999.j80.pc80.sound.onboard;

import hal8999.j80.device.sound.HAL8253;
import hal8999.j80.j80cfg;

public final class SoundSYS_80 extends SoundSYS {

//---peripheral
    private HAL8253 pcg;

//---option
    private boolean is8100;

//------------------------------------------------------------
    /*
volume
0ch:PCG
     */
//------------------------------------------------------------
    public SoundSYS_80(j80cfg cfg) {
        super(cfg);

        int FS = cfg.sound[1];
        int[] vol = cfg.vol[0];

        //---SUB SYSTEM ----------------------------------------------------------
        is8100 = cfg.PC80type == 0;

        //---create PCG --------------------------------------------------------
        pcg = new HAL8253(3993600, FS, vol[VOL0], cfg.PC80type, cfg.newtype);

    }

    private void init() {
        pcmPCG = 0;
    }

    @Override
    public void reset(boolean hard) {
        super.reset(hard);
        this.init();
    }

    public void setData0x02(int data) { // PCG KEY
        pcg.setKeyON(data);
    }

    public void setData0x0C(int data) { // PCG CH0,3
        // A write to port 0x0C loads the same prescale into channels 0 and 3.
        pcg.setPrescale(0, data);
        pcg.setPrescale(3, data);
    }

    public void setData0x0D(int data) { // PCG CH1
        pcg.setPrescale(1, data);
    }

    public void setData0x0E(int data) { // PCG CH2
        pcg.setPrescale(2, data);
    }

    public void setData0x0F(int data) { // PCG CTRL
        pcg.setCtrlWord(data);
    }

//---output data
    private int pcmPCG;

    @Override
    public int getPCMdata(int sncyc) {
        return super.getPCMdata(sncyc) + pcg.getPCMdata();
    }

    @Override
    public int getPCMdataL(int sncyc) {
        // The PCG is sampled once per stereo pair; calling it again for the right channel would
        // advance it twice.
        pcmPCG = pcg.getPCMdata();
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

    public String getVolLabel(int slot) {
        switch (slot) {
            case VOL0:
                // The label follows the machine type: type 0 gives "PCG8100", any other type gives
                // "PCG8200".
                return is8100 ? "PCG8100" : "PCG8200";
            default:
                return null;
        }
    }

    @Override
    public void setType(boolean flag) {
        // Passes the flag to the PCG type; in the base class this is a no-op.
        pcg.setPCGtype(flag);
    }

}
