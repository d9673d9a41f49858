/*
 * Combines the PCG and sing sound from the superclass with a YM2608 clocked at 7987200 Hz. Ports
 * 0x44/0x45 reach its first register bank and ports 0x46/0x47 the A1 bank. The chip supplies
 * separate left and right samples, so getPCMdataL and getPCMdataR read channel-specific values
 * instead of caching one. Timer interrupts use the same pooled scheme, with the mask in bit 7 of
 * port 0x32. Five volume slots are handled, and sound RAM load and save go to the chip under the
 * name IO_DEV_SND.
 */
package hal8999.j80.pc80.sound.onboard;

import hal8999.j80.device.sound.opn_a.YM2608;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;

import java.io.File;

public final class SoundSYS_XA extends SoundSYS_88 {

    /**
     * This device name is passed to the chip's sound RAM load and save.
     */
    private static final String IO_DEV_SND = "SB2@SYS";

//---work
    private boolean INTpool;

//---option
    private IntCtrler80 ic;
    private boolean INTready;

//---peripheral
// HAL optimized YM2608
    private YM2608 opna;

//------------------------------------------------------------
    /*
volume
0ch:PCG 1:FM 2:SSG 3:RHYTHM 4:ADPCM
     */
//------------------------------------------------------------
    public SoundSYS_XA(j80cfg cfg, int type, IntCtrler80 ic) {
        super(cfg, type);

        int FS = cfg.sound[1];
        int[] vol = cfg.vol[0];

        //---SUB SYSTEM ----------------------------------------------------------
        this.ic = ic;

        //---create YM2608 --------------------------------------------------------
        opna = new YM2608(7987200, FS, vol[VOL1], vol[VOL2], vol[VOL3], vol[VOL4], false);

        this.init();
    }

    private void init() {
        INTpool = false;
        // Interrupts start masked; unlike the OPN variants, there is no cached sample to clear.
        INTready = false;
    }

    @Override
    public void reset(boolean hard) {
        super.reset(hard);
        // Passes the hard flag to the chip, so the chip decides what a hard reset clears.
        opna.reset(hard);
        this.init();
    }

    public void setData0x32(int data) { // bit7
        /*
         bit 7, MASK INT  B Interrupt disable
         */
        INTready = (data & 0x00000080) == 0x00000000;
    }

    public void setData0x44(int data) {
        opna.setRegister(data);
    }

    public void setData0x45(int data) {
        opna.setData(data);
    }

    public void setData0x46(int data) {
        // Ports 0x46 and 0x47 select and write registers in the chip's A1 bank.
        opna.setRegisterA1(data);
    }

    public void setData0x47(int data) {
        opna.setDataA1(data);
    }

    public int getData0x32() {
        return INTready ? 0x00 : 0x80; // bit7 : INT mask
    }

    public int getData0x44() {
        return opna.getStatus();
    }

    public int getData0x45() {
        return opna.getData();
    }

    public int getData0x46() {
        return opna.getStatusA1();
    }

    public int getData0x47() {
        return opna.getDataA1();
    }

//---output data
    @Override
    public int getPCMdata(int sncyc) {
        // Events gather in INTpool and become interrupt level 4 once bit 7 of port 0x32 is clear.
        INTpool |= opna.updateTimer(sncyc);
        if (INTpool && INTready) {
            ic.interrupt(4); // SYSTEM IRQ 4
            INTpool = false;
        }

        // The mono path uses the chip's combined sample, while the stereo path uses its separate L
        // and R outputs.
        return super.getPCMdata(sncyc) + opna.getPCMdata();
    }

    @Override
    public int getPCMdataL(int sncyc) {
        INTpool |= opna.updateTimer(sncyc);
        if (INTpool && INTready) {
            ic.interrupt(4); // SYSTEM IRQ 4
            INTpool = false;
        }

        // The left value is the base left plus the chip's left sample.
        return super.getPCMdataL(sncyc) + opna.getPCMdataL();
    }

    @Override
    public int getPCMdataR() {
        // The base part is the value stored by the preceding getPCMdataL, so this call must follow
        // it.
        return super.getPCMdataR() + opna.getPCMdataR();
    }

    @Override
    public void setVolume(int slot, int ratio100) {
        // VOL0 goes to the superclass PCG, and VOL1-VOL4 map to chip volume indexes 0-3: FM, SSG,
        // rhythm and ADPCM.
        switch (slot) {
            case VOL0:// PCG
                super.setVolume(slot, ratio100);
                break;
            case VOL1:// FM
                opna.setVolume(0, ratio100);
                break;
            case VOL2:// SSG
                opna.setVolume(1, ratio100);
                break;
            case VOL3:// RHYTHM
                opna.setVolume(2, ratio100);
                break;
            case VOL4:// ADPCM
                opna.setVolume(3, ratio100);
                break;
        }
    }

    @Override
    public String getVolLabel(int slot) {
        switch (slot) {
            case VOL0:
                return super.getVolLabel(slot);
            case VOL1:
                return "Onboard OPNA : FM";
            case VOL2:
                return "Onboard OPNA : SSG";
            case VOL3:
                return "Onboard OPNA : RHYTHM";
            case VOL4:
                return "Onboard OPNA : ADPCM";
            default:
                return null;
        }
    }

    @Override
    public File loadSndRAM(File dir) {
        // Loads the chip's sound RAM from dir under IO_DEV_SND, starting at offset 0, and returns
        // the File the chip reports.
        return opna.loadSndRAM(IO_DEV_SND, dir, 0L);
    }

    @Override
    public File saveSndRAM(File dir) {
        return opna.saveSndRAM(IO_DEV_SND, dir, false);
    }

}
