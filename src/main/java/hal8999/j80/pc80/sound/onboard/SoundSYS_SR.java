/*
 * Adds a YM2203, clocked at 3993600 Hz, to the base beep and relay mix and passes its timer events
 * to the interrupt controller as level 4. Ports 0x44 and 0x45 select a register and access its
 * data or the status, and bit 1 of port 0x33 masks the interrupt. Each sample call first steps the
 * chip's timers by sncyc. An event seen while masked is kept in INTpool and delivered on the first
 * sample call after the mask is cleared. Volume slots are VOL1 for FM and VOL2 for SSG.
 */
package hal8999.j80.pc80.sound.onboard;

import hal8999.j80.device.sound.opn_a.YM2203;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;

public final class SoundSYS_SR extends SoundSYS {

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
1ch:FM 2:SSG
     */
//------------------------------------------------------------
    public SoundSYS_SR(j80cfg cfg, IntCtrler80 ic) {
        super(cfg);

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
        // Interrupts start unmasked here after construction and after each reset.
        INTready = true;
        pcmOPN = 0;
    }

    @Override
    public void reset(boolean hard) {
        super.reset(hard);
        opn.reset();
        this.init();
    }

    public void setData0x33(int data) { // bit1 : INT mask
        // Bit 1 set masks the interrupt; clear means ready.
        INTready = (data & 0x00000002) == 0x00000000;
    }

    public void setData0x44(int data) {
        opn.setRegister(data);
    }

    public void setData0x45(int data) {
        opn.setData(data);
    }

    public int getData0x33() {
        // Reads back the mask bit in the same position it was written.
        return INTready ? 0x00 : 0x02; // bit1 : INT mask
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
        // ORing keeps a pending event until it can be delivered, so an event raised while masked
        // is not lost.
        INTpool |= opn.updateTimer(sncyc);
        if (INTpool && INTready) {
            ic.interrupt(4); // SYSTEM IRQ 4
            // The pool is cleared only after delivery, so one interrupt is raised for any number
            // of events gathered while masked.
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

        // The OPN sample is cached so that getPCMdataR adds the same value without sampling the
        // chip again.
        pcmOPN = opn.getPCMdata();
        return super.getPCMdataL(sncyc) + pcmOPN;
    }

    @Override
    public int getPCMdataR() {
        return super.getPCMdataR() + pcmOPN;
    }

    @Override
    public void setVolume(int slot, int ratio100) {
        // Slots other than VOL1 and VOL2 are ignored.
        switch (slot) {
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
            case VOL1:
                return "Onboard OPN : FM";
            case VOL2:
                return "Onboard OPN : SSG";
            default:
                return null;
        }
    }
}
