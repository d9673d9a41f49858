package hal8999.j80.device.sound;

/**
 * PCG sound hardware class (8253 timer based square wave channels)
 * 
 */
public final class HAL8253 {
  /** sample rate */
  private int sampleRate;
  /** step base (about clock * 2^16 / sampleRate) */
  private int PCG_2P;
  /** fixed sampling hardware (model 1 or 3 and above) */
  private boolean isPCG8200;
  /** Sampling ON */
  private boolean PCGtype;
  /** volume1 (zero or negative) */
  private int PCGvolume1;
  /** volume3 (zero or negative) */
  private int PCGvolume3;
  /** volume (zero or negative) */
  private int[] PCGvol = new int[3];
  /** Key-ON */
  private boolean[] PCGon = new boolean[3];

  /** prescaler data */
  private int[][] PCGdata = new int[4][2];
  /** read/write lsb/msb mode */
  private int[] RLmode = new int[4];
  /** BCD mode */
  private boolean[] BCDmode = new boolean[4];

  /** prescaler count */
  private int[] PCGstep = new int[4];
  /** index (16bit phase) */
  private int[] PCGidx = new int[4];

  /** index for sampling data */
  private int PCGch1;
  
  
  /**
   * HAL8253 class constructor
   * @param clock input clock
   * @param sampleRate sample rate
   * @param volume global volume (negative: not set, 0:mute, 1-4:min to max) 
   * @param model PCG Model
   * @param flag sampling mode ( false:off, true:on )
   */
  public HAL8253(int clock, int sampleRate, int volume, int model, boolean flag) {

    // sampleRate must be set before setClock, which divides by it.
    this.sampleRate = sampleRate;
    setClock(clock);

    // model check
    isPCG8200 = (model == 1 || model >= 3);
    // sampling mode ?
    PCGtype = (isPCG8200 || flag);

		// mode = initialize
    PCGch1 = PCGtype ? 0 : 3;

    // Counters 0-2 start in latch mode 0, which ignores prescale writes until a control word sets
    // a load mode.
    for (int i = 0; i < 3;i++) {
    	// latch mode
      RLmode[i] = 0;
      // BCD mode off 
      BCDmode[i] = false;
      // prescale step off
      PCGstep[i] = 0;
    }
    // Counter 3 starts in word mode with the full 65536 count, so its step is PCG_2P / 65536.
    RLmode[3] = 3;
    BCDmode[3] = false;
    PCGstep[3] = PCG_2P / 65536;
    
    // A negative volume leaves every level at 0, silent until setVolume.
    if (volume < 0) return;
    setVolume(volume);
  }

  /**
   * set clock for Hardware
   * @param clock input clock
   */
  private void setClock(int clock) {
    // Roughly clock * 65536 / sampleRate. clock << 9 overflows int for clock 4194304 or more. E.g.
    // clock 2000000 and rate 44100 give 1024000000 / 344 = 2976744.
    PCG_2P = ((clock << 9) / (sampleRate >>> 7));
  }

  /**
   * set key on/off
   * @param data ( b3: key on(Ch1), b6: key on(Ch2), b7: key on(Ch3) )
   */
  public void setKeyON(int data) {

    // Ch1 uses volume1. Ch2 and ch3 use volume3, which is 0 while sampling is off.
    PCGvol[0] = (PCGon[0] = ((data & 0x08) == 0x08)) ? PCGvolume1 : 0;
    PCGvol[1] = (PCGon[1] = ((data & 0x40) == 0x40)) ? PCGvolume3 : 0;
    PCGvol[2] = (PCGon[2] = ((data & 0x80) == 0x80)) ? PCGvolume3 : 0;
  }

  /**
   * set Control Word
   * b7-b6: channel, b5-b4: read/load mode, b0: BCD
   * @param cw control data
   */
  public void setCtrlWord(int cw) {

    // Channel 3 in bits 7-6 matches no case and is ignored.
    int ch = cw >>> 6;
    switch (ch){
    // channel 0 also sets the sampling counter (3)
    case 0:
			// Counter 3 copies counter 0's load and BCD mode, but its data is written separately.
			RLmode[3] = RLmode[ch] = (cw >>> 4) & 0x03;
			BCDmode[3] = BCDmode[ch] = ((cw & 0x01) == 0x01);
      break;
    case 1:
    case 2:
			RLmode[ch] = (cw >>> 4) & 0x03;
			BCDmode[ch] = ((cw & 0x01) == 0x01);
      break;
    }
  }

  /**
   * set Prescale
   * @param ch ( 0-2: channel, 3: sampling )
   * @param word byte data
   */
  public void setPrescale(int ch, int word) {
    // Word mode 3 takes the low byte, then waits in mode 4 for the high byte. Mode 0 ignores data.
    switch (RLmode[ch]) {
      case 3: //word mode
        // wait high
        PCGdata[ch][0] = word ;
        RLmode[ch] = 4;
        break;
      case 4:
        // done high
        PCGdata[ch][1] = word ;
        RLmode[ch] = 3;
        setCounter(ch);
        break;
      // Byte modes reload at once and keep the other byte from earlier writes.
      case 1: //lsb
        PCGdata[ch][0] = word ;
        setCounter(ch);
        break;
      case 2: //msb
        PCGdata[ch][1] = word ;
        setCounter(ch);
        break;
    }
  }

  /**
   * set Prescale count
   */
  private void setCounter(int ch) {
    // In BCD mode each byte is taken modulo 100, giving 0-9999.
    int cntdata = BCDmode[ch]
      ? (((PCGdata[ch][1] % 100) * 100) + PCGdata[ch][0] % 100)
      : ((PCGdata[ch][1] << 8) | PCGdata[ch][0] );
    
    // Count 0 means 65536.
    if (cntdata == 0) cntdata = 0x10000;
    
    // counts below this are muted
    int UNDER = 320;
    // Counts below 320 freeze the phase and silence the channel. Otherwise, e.g., count 1000 gives
    // step 2976, a wrap about every 22 samples.
    if (cntdata < UNDER) {
      // mute
      PCGstep[ch] = 0;
    } else {
      // set step counter
      PCGstep[ch] = PCG_2P / cntdata;
    }
  }

  /**
   * get sampled data: square wave oscillators + volume
   * @return PCG Data (zero or negative)
   */
  public int getPCMdata() {

    // Bit 15 of the phase is the square wave, 0 or 1, times a level at or below 0. Ch1 reads
    // counter 0 when sampling and counter 3 otherwise. Output is taken before advancing.
    int data = (((PCGidx[PCGch1] >>> 15)  * PCGvol[0])       // ch1(sampling)
       + ((PCGidx[1] >>> 15) * PCGvol[1])
       + ((PCGidx[2] >>> 15) * PCGvol[2]));

    PCGidx[0] = (PCGidx[0] + PCGstep[0]) & 0xffff;
    PCGidx[1] = (PCGidx[1] + PCGstep[1]) & 0xffff;
    PCGidx[2] = (PCGidx[2] + PCGstep[2]) & 0xffff;
    PCGidx[3] = (PCGidx[3] + PCGstep[3]) & 0xffff;

    return data;
  }

  /**
   * set global volume ( volume register )
   * @param vol 0(mute),1(min),2,3,4(max)
   */ 
  public void setVolume(int vol) {

    // vol 4 gives -(16384 >>> 1) = -8192 and vol 1 gives -1024; the valid range is 0-4.
    PCGvolume1 = (vol == 0) ? 0 : - ((1 << 14) >>> (5 - vol));
    setVolume();
  }

  /**
   * set channel volumes from the global volume
   */
  private void setVolume() {

    // Without sampling, ch2 and ch3 stay silent.
    PCGvolume3 = PCGtype ? PCGvolume1 : 0;
    PCGvol[0] = PCGon[0] ? PCGvolume1 : 0;
    PCGvol[1] = PCGon[1] ? PCGvolume3 : 0;
    PCGvol[2] = PCGon[2] ? PCGvolume3 : 0;
  }
  
  /**
   * set PCG Sampling ON/OFF (ignored when sampling is fixed by the model)
   * @param flag (false=off, true=on)
   */
  public void setPCGtype(boolean flag) {

    // Models with fixed sampling ignore the switch.
    if (isPCG8200) return;

    // set PCGtype
    PCGtype = flag;
    // Mode
    PCGch1 = PCGtype ? 0 : 3;

    // reset volume
    setVolume();
  }
}
