/*
 * Combines the PCG and sing sound from the superclass with a YM2203 clocked at 3993600 Hz. It uses
 * the same pooled timer interrupt as the SR variant, but the mask is bit 7 of port 0x32 and
 * interrupts start masked. Each sample call steps the timers, may raise interrupt level 4, and
 * then adds the OPN sample to the superclass mix of beep, relay, sing and PCG. Slot VOL0 goes to
 * the superclass PCG, VOL1 to FM and VOL2 to SSG.
 */
package hal8999.j80.pc80.sound.onboard;

import hal8999.j80.device.sound.opn_a.YM2203;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;

public final class SoundSYS_V2 extends SoundSYS_88 {

//---work
    private boolean INTpool;

//---option
    private IntCtrler80 ic;
    private boolean INTready;

//---peripheral
// HAL optimized YM2203
    private YM2203 opn;

//------------------------------------------------------------
    /*
volume
0ch:PCG 1:FM 2:SSG
     */
//------------------------------------------------------------
    public SoundSYS_V2(j80cfg cfg, int type, IntCtrler80 ic) {
        super(cfg, type);

        int FS = cfg.sound[1];
        int[] vol = cfg.vol[0];

        //---SUB SYSTEM ----------------------------------------------------------
        this.ic = ic;

        //---create YM2203 --------------------------------------------------------
        opn = new YM2203(3993600, FS, vol[VOL1], vol[VOL2], false);

        this.init();
    }

    private void init() {
        INTpool = false;
        // Starts masked, so no interrupt is raised until port 0x32 is written with bit 7 clear.
        INTready = false;
        pcmOPN = 0;
    }

    @Override
    public void reset(boolean hard) {
        // The superclass reset clears the PCG and base values, then the OPN is reset, and init
        // masks interrupts again and drops any pending event.
        super.reset(hard);
        opn.reset();
        this.init();
    }

    /**
     * Bit 7 set masks the timer interrupt; clear means ready.
     */
    public void setData0x32(int data) { // bit7
        /*
         bit 7, MASK INT  B Interrupt disable
         */
        INTready = (data & 0x00000080) == 0x00000000;
    }

    public void setData0x44(int data) {
        opn.setRegister(data);
    }

    public void setData0x45(int data) {
        opn.setData(data);
    }

    public int getData0x32() {
        /*
         bit 7, MASK INT  B Interrupt disable
         */
        return INTready ? 0x00 : 0x80;
    }

    public int getData0x44() {
        return opn.getStatus();
    }

    public int getData0x45() {
        return opn.getData();
    }

//---output data
    private int pcmOPN;

    @Override
    public int getPCMdata(int sncyc) {
        // Timer events gather in INTpool while masked and are delivered once bit 7 is cleared.
        INTpool |= opn.updateTimer(sncyc);
        if (INTpool && INTready) {
            ic.interrupt(4); // SYSTEM IRQ 4
            INTpool = false;
        }

        return super.getPCMdata(sncyc) + opn.getPCMdata();
    }

    @Override
    public int getPCMdataL(int sncyc) {
        INTpool |= opn.updateTimer(sncyc);
        if (INTpool && INTready) {
            ic.interrupt(4); // SYSTEM IRQ 4
            INTpool = false;
        }

        // The OPN sample is cached so that getPCMdataR adds the same value on top of the
        // superclass right value.
        pcmOPN = opn.getPCMdata();
        return super.getPCMdataL(sncyc) + pcmOPN;
    }

    @Override
    public int getPCMdataR() {
        return super.getPCMdataR() + pcmOPN;
    }

    @Override
    public void setVolume(int slot, int ratio100) {
        switch (slot) {
            case VOL0:// PCG
                // VOL0 goes to the superclass, which sets the PCG volume.
                super.setVolume(slot, ratio100);
                break;
            case VOL1:// FM
                opn.setVolume(0, ratio100);
                break;
            case VOL2:// SSG
                opn.setVolume(1, ratio100);
                break;
        }
    }

    @Override
    public String getVolLabel(int slot) {
        switch (slot) {
            case VOL0:
                // VOL0 returns the superclass PCG label.
                return super.getVolLabel(slot);
            case VOL1:
                return "Onboard OPN : FM";
            case VOL2:
                return "Onboard OPN : SSG";
            default:
                return null;
        }
    }

}
