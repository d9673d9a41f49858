package hal8999.j80.device.sound;

/**
 * SN76489 Hardware class
 */
public final class SN76489 {

  /** PSG Hardware:noise period */
  private static final int[] PSGnoiseT = {0x10, 0x40, 0x20};

  /** PSG Hardware:volume(Attenuate) */
  private final static int[] VOLtable = new int[16];
  static {
    // Each step of m is about 2 dB, e.g. n = 8 gives m = 1 and 16384 * 2^(-1/3) = 13004. Index 15
    // is left out and forced to 0 below, so full attenuation is silence.
    for (int i = 0; i < 15; i++) {
      // VOLtable[n] = 2^14 * 2^(-m/3), m = n with its 4 bits reversed
      VOLtable[i] = (int)((1 << 14) * Math.pow(2d,
         (double)(((i & 0x01) << 3) | ((i & 0x02) << 1) 
        | ((i & 0x04) >>> 1) | ((i & 0x08) >>> 3))/-3d ));
    }
    VOLtable[0x0f] = 0;
  };

  /** sample rate */
  private int sampleRate;
  /** step base (about clock * 2^11 / sampleRate) */
  private int PSG_32;
  /** PSG register */
  private int PSGreg;
  /** PSG Hardware:register */
  private int[] PSG_REG = new int[8];
  /** PSG Hardware:prescaler step ( PSG_32/freq ) */
  private int[] PSGstep = new int[4];
  /** PSG Hardware:prescaler index ( <<16 ) */
  private int[] PSGidx = new int[4];

  /** PSG Hardware:noise */
  private int PSG_NOISE;
  /** PSG Hardware:noise sign */
  private int PSGnoise;
  /** PSG Hardware:noise follows ch2 frequency */
  private boolean PSG_NT3;
  /** PSG Hardware:periodic noise */
  private boolean PSGnoiz;
  
  /** PSG phase mode ( false:negative, true:positive output ) */
  private boolean PSGphase;

  /** PSG Hardware:volume */
  private int[] PSGvolume = new int[16];
  /** volume */
  private int[] PSGvol = new int[4];

  /**
   * SN76489 class constructor
   * @param clock ( PSG clock )
   * @param sampleRate ( sample rate )
   * @param volume ( negative: not set, 0:mute, 1-4:min-max )
   * @param phase ( PSG phase mode ) false = negative, true = positive
   */
  public SN76489(int clock, int sampleRate, int volume, boolean phase) {

    // PSG setClock
    this.sampleRate = sampleRate;
    PSGphase = phase;
    // PSG_REG is still all 0 here, so tone steps start at PSG_32 and the noise step at PSG_32 /
    // 0x10.
    setClock(clock);
    reset();

    // A negative volume leaves PSGvolume all 0, so every channel stays silent until setVolume.
    if (volume < 0) return;
    setVolume(volume);
  }

  /**
   * reset PSG register
   */
  public void reset() {

    // Registers are cleared. The loop below then latches the odd bytes 0xf1-0xff twice over
    // registers 0-7 with top nibble 0xf. Volume registers select entry 15, tone registers get
    // 0x3c0, and noise follows ch2.
    PSG_REG[0x0] =  PSG_REG[0x1] = 0; 
    PSG_REG[0x2] = PSG_REG[0x3] = 0;
    PSG_REG[0x4] = PSG_REG[0x5] = PSG_REG[0x6] = PSG_REG[0x7] = 0;
    // attenuator off
    for (int i = 1; i < 31; i += 2)
      // set data
      setData(i | 0xf0);
    // 16bit shift 0x8000 (LFSR)
    PSG_NOISE = 1 << 15;
    // The shift register starts with a single 1 in bit 15.
    PSGnoise = 0;
  }

  /**
   * set clock for Hardware
   * @param clock input clock
   */
  private void setClock(int clock) {

    // About clock * 2048 / sampleRate. clock << 5 needs clock below 2^26. E.g. clock 4000000 and
    // rate 44100 give 128000000 / 689 = 185776.
    PSG_32 = ((clock << 5) / (sampleRate >>> 6));

    // PRESCALE(ch:2,1,0)
    setPSGstep(0, PSG_REG[0]);
    // Register 2 drives ch1 and register 1 drives ch2.
    setPSGstep(1, PSG_REG[2]);
    setPSGstep(2, PSG_REG[1]);
    // PSG NOISE(ch:3)
    setPSGstep(PSG_REG[3]);
  }

  /**
   * set PSG Hardware data
   * @param data set register
   */
  public void setData(int data) {

    // Bit 0 set marks a latch byte. Bits 1-3 pick the register; bits 4-7 become tone bits 6-9 or
    // the level.
    if ((data & 0x01) == 0x01) {
      PSGreg = (data >>> 1) & 0x07;

      switch (PSGreg) {
        case 0x00:
          // Tone ch0  Save Register data
	          PSG_REG[0] = (PSG_REG[0] & 0x03f) | ((data & 0xf0) << 2);
	          // Prescale setup
            setPSGstep(0, PSG_REG[0]);
            break;
        case 0x01:
          // Tone ch2  Save Register data
            PSG_REG[1] = (PSG_REG[1] & 0x03f) | ((data & 0xf0) << 2);
            // Prescale setup
            setPSGstep(2, PSG_REG[1]);
            // When noise follows ch2, its step is kept equal to ch2's.
            if (PSG_NT3) PSGstep[3] = PSGstep[2];
            break;
        case 0x02:
          // Tone ch1  Save Register data
            PSG_REG[2] = (PSG_REG[2] & 0x03f) | ((data & 0xf0) << 2);
            // Prescale setup
            setPSGstep(1, PSG_REG[2]);
            break;
        case 0x03:
          // Noise ch3  Save Register data
            PSG_REG[3] = (data >>> 5);
            setPSGstep(PSG_REG[3]);
            break;
          // Volume
        case 0x04:
            // Level index is 0-15. Register 4 is ch0, 5 is ch2, 6 is ch1 and 7 is noise.
            PSG_REG[4] = data >>> 4;
            PSGvol[0] = PSGvolume[PSG_REG[4]];
            break;
        case 0x05:
          PSG_REG[5] = data >>> 4;
          PSGvol[2] = PSGvolume[PSG_REG[5]];
          break;
        case 0x06:
          PSG_REG[6] = data >>> 4;
          PSGvol[1] = PSGvolume[PSG_REG[6]];
          break;
        case 0x07:
          PSG_REG[7] = data >>> 4;
          PSGvol[3] = PSGvolume[PSG_REG[7]];
          break;
      }
    } else {
      // DATA
      switch (PSGreg) {
        case 0x00:
        case 0x01:
        case 0x02:
            // ch x register 10bits
            int r = PSG_REG[PSGreg];
            // Data byte bits 2-7 become the low 6 tone bits. After a volume or noise latch the
            // byte is ignored.
            r = (r & 0x3c0) | ((data & 0xfc) >>> 2);
            PSG_REG[PSGreg] = r;
            // Prescale setup (register 1 -> ch2, register 2 -> ch1)
            setPSGstep(PSGreg == 0 ? 0 : 3 - PSGreg, r);
            if (PSGreg == 1 && PSG_NT3)
              PSGstep[3] = PSGstep[2];
            break;
      }
    }
  }

  /**
   * set PSG Hardware prescaler steps
   * @param ch channel
   * @param prescale prescale data
   */
  private void setPSGstep(int ch, int prescale) {
    // 10bit data reverse
    int r = ((prescale & 0x001) << 9)
      | ((prescale & 0x002) << 7)
      | ((prescale & 0x004) << 5)
      | ((prescale & 0x008) << 3)
      | ((prescale & 0x010) << 1)
      | ((prescale & 0x020) >>> 1)
      | ((prescale & 0x040) >>> 3)
      | ((prescale & 0x080) >>> 5)
      | ((prescale & 0x100) >>> 7)
      | ((prescale & 0x200) >>> 9);
    // Period 0 counts as 1 to avoid dividing by zero.
    if (r == 0) r = 1;
    // Output frequency is about clock / (32 * period). Clock 4000000 and period 256 give step 725,
    // near 488 Hz at rate 44100.
    PSGstep[ch] = PSG_32 / r;
  }

  /**
   * set PSG Hardware noise prescaler steps
   * @param data noise control data
   */
  private void setPSGstep(int data) {

    // Bit 0 clear selects periodic noise. Bits 1-2 pick the rate, and value 3 means follow ch2.
    PSGnoiz = ((data & 0x01) == 0);
    data >>>= 1;
    
    PSG_NT3 = (data == 0x03);
    if (PSG_NT3)
      PSGstep[3] = PSGstep[2];
    else
      PSGstep[3] = PSG_32 / PSGnoiseT[data];
  }

  /**
   * get sampled data: square wave oscillators + noise + volume
   * @return PSG Data
   */
  public int getPCMdata() {
    // Bit 15 of each tone phase is its square wave, and noise adds the register's bit 0. Output is
    // taken before stepping.
    int data = ( ( (PSGidx[0] >>> 15) * PSGvol[0])
      + ( (PSGidx[1] >>> 15) * PSGvol[1])
      + ( (PSGidx[2] >>> 15) * PSGvol[2])
      + ( PSGnoise * PSGvol[3]));

    PSGidx[0] = (PSGidx[0] + PSGstep[0]) & 0xffff;
    PSGidx[1] = (PSGidx[1] + PSGstep[1]) & 0xffff;
    PSGidx[2] = (PSGidx[2] + PSGstep[2]) & 0xffff;
    // The noise phase is masked only after passing 65536, and each overflow shifts the register
    // once. Periodic mode feeds bit 0 back into bit 15; white mode feeds bit 3 XOR bit 15.
    PSGidx[3] += PSGstep[3];
    // NOISE(LFSR:type1,2)
    if (PSGidx[3] >= (1 << 16)) {

      // Linear Feedback Shift Register(LFSR:type1,2 16bit)
      PSG_NOISE = (PSG_NOISE >>> 1) | (PSGnoiz ? (PSG_NOISE << 15) : ((PSG_NOISE << 12)  ^ PSG_NOISE) & 0x8000);
      PSGnoise = PSG_NOISE & 0x01;
      PSGidx[3] &= 0xffff;
    }

    return data;
  }

  /**
   * set PSG Hardware volume
   * @param vol 0(mute),1(min),2,3,4(max)
   */
  public void setVolume(int vol) {

    // Phase false gives negative levels.
    int p = (PSGphase == false) ? -1 : 1;
    // vol 4 shifts by 1 for a maximum of 8192, and vol 1 shifts by 4 for 1024. Vol 0 shifts by 15,
    // leaving every entry 0.
    int vol2 = (vol == 0) ? 15 : 5 - vol;
    for (int i = 0; i < 16; i++)
      PSGvolume[i] = p * (VOLtable[i] >>> vol2);

    // Reapplies levels to the latched attenuations, using the same register-to-channel mapping as
    // setData.
    PSGvol[0] = PSGvolume[PSG_REG[4]];
    PSGvol[1] = PSGvolume[PSG_REG[6]];
    PSGvol[2] = PSGvolume[PSG_REG[5]];
    PSGvol[3] = PSGvolume[PSG_REG[7]];
  }
}
