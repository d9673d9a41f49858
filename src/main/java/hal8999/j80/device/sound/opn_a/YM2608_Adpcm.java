package hal8999.j80.device.sound.opn_a;

import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simulator of the ADPCM unit on YM2608-SoundChip
 */
public final class YM2608_Adpcm {

    private static final int MODE_IDLE    = -1;
    private static final int MODE_EOS     =  0;  // end of sequence
    private static final int MODE_CPU2MEM =  1;  // record CPU data to memory
    private static final int MODE_MEM2CPU =  2;  // send memory data to CPU
    private static final int MODE_MICxMEM =  3;  // record mic. data to memory
    private static final int MODE_MEMxOUT =  4;  // speaker output of memory data
    private static final int MODE_MICxCPU =  5;  // send mic. data to CPU
    private static final int MODE_CPUxOUT =  6;  // speaker output of CPU data
    private static final int MODE_MIC2CPU =  7;  // NO USED
    private static final int MODE_CPU2OUT =  8;  // NO USED

    private static final int FLAG_TA   = 0x01; // timer-A compare flag
    private static final int FLAG_TB   = 0x02; // timer-B compare flag
    private static final int FLAG_EOS  = 0x04; // end of sequence
    private static final int FLAG_BRDY = 0x08; // buffer ready
    private static final int FLAG_ZERO = 0x10; // system zero level
    private static final int FLAG_BUSY = 0x20; // system busy

    /**
     * Step-size multipliers in 64ths, chosen by the low three bits of a nibble. Entries under 64
     * shrink delta and larger ones grow it.
     */
    private static final int[] DELTAtable = { 57, 57, 57, 57, 77, 102, 128, 153 };

    private static final int ADPCM_SHIFTX = 8;
    private static final int ADPCM_IDX2PI = (16 + ADPCM_SHIFTX);
    /**
     * ADPCMidx is a phase accumulator. It gains ADPCMstep per output sample, and each time it
     * reaches ADPCM_LENGTH (1 << 24) one nibble is consumed and the length is subtracted.
     */
    private static final int ADPCM_LENGTH = (1 << ADPCM_IDX2PI);
 

    // YM2608 clock(SAMPLERATE) and SAMPLERATE of this stream
    private int sampleRate;

    // common parameters
    private int mode;

    // memory access parameters
    private int     REG_START;
    private int     REG_STOP;
    private int     REG_LIMIT;
    private int     REG_DELTA;
    private int     start;     // Start Address
    private int     stop;      // Stop Address
    private int     limit;     // Limit Address
    private int     volume;    // Volume (Level Control)
    private boolean repeat;    // Repeat Flag
    
    private int  IRQmask;
    private int  ADPCMstatus;

    private int FLAGmask;
    private int flagEOS;
    private int flagCPU2MEM;
    private int flagMEM2CPU;

    private int[]   memory;    // simulate memory
    private int     memIdx;
    private boolean ram8bit;   // RAM true:8bit false:1bit

    // decord buffer
    private int[] buf = new int[2];
    private int   bufIdx;

    // PCM decord parameters
    private int delta;  // Δsample Value
    private int pcm;    //  near sample Value
    private int _pcm;
    private int __pcm;

    // pre_calculations used only the rate of appearance that
    private int ADPCM_fcX;         // (fc << ADPCM_SHIFTX) / SAMPLERATE
    private int ADPCMstep;         // fc / SAMPLERATE * deltaN
    private int ADPCMidx;          // index of one Sample
    private int ADPCMn;            // deltaN in the same number index

    // Left and Right channel MASK
    private int chLmask;
    private int chRmask;
    private int pcmLR;

    /**
     * constructor of YM2608_Adpcm
     */
    protected YM2608_Adpcm(int sampleRate) {

        this.sampleRate = sampleRate;

        this.memory = new int[1 << 18]; // 256K bytes
    }

    /**
     *  reset to initial state
     */
    protected void reset(boolean clearMemory) {

        // clear memory values
        if (clearMemory) for (int i=0; i<memory.length; i++) memory[i] = 0;

        mode         = MODE_IDLE;
        IRQmask      = (FLAG_EOS | FLAG_BRDY | FLAG_ZERO);
        ADPCMstatus  = 0;
        FLAGmask     = (FLAG_EOS | FLAG_BRDY | FLAG_ZERO) ^ 0xff;
        start        = 0;
        stop         = (1 << 18) - 1;
        limit        = (1 << 18) - 1;
        repeat       = false;
        memIdx       = 0;
        ADPCMidx     = 0;
        chLmask      = -1;
        chRmask      = -1;
        pcmLR        = 0;
    }


    protected void setClock(int clock) {

        // calculate sampling rate
        ADPCM_fcX = (clock << ADPCM_SHIFTX) / sampleRate;
        // Clears delta-N to 0, which the 2360 floor then raises, and recomputes step and ADPCMn
        // for the new clock.
        setDeltaN(0, 0);
    }


    // MAIN [contol] Control Register 1
    protected void setMode(int value) {

        // Bit 0 resets. Otherwise 0x60 selects the path, 0x80 starts it, and 0x10 sets repeat for
        // memory playback. Any combination not handled ends as MODE_IDLE.
        if ( (value & 1) == 1) {  // Control Reset
            mode = MODE_IDLE;
            return;
        }

        switch (value & 0x60) {
          case 0x00 : // CPU <---> ADPCM
              // Memory CPU Start
              if( (value & 0x80) == 0x80) {
                  mode     = MODE_CPUxOUT;
                  initDecode();
                  setFLAG(FLAG_BUSY);
                  return;
              }
              break;
          case 0x20 : // Memory REC/PLAY
              // Memory PLAY
              if( (value & 0x80) == 0x80) {
                  mode     = MODE_MEMxOUT;
                  repeat   = ((value & 0x10) == 0x10);
                  setFLAG(FLAG_BUSY);
                  // -1 makes the first nibble crossing in getPCMdata call initDecode before
                  // fetching.
                  bufIdx   = -1; // idling
              } else {
                  mode     = MODE_MEM2CPU;
                  flagMEM2CPU = FLAG_BRDY;
                  // Preloads the read pipeline, so the first two reads return 0 before any memory
                  // data.
                  buf[1] = buf[0] = 0;
              }
              return;
          case 0x60 : // MIC REC/PLAY
              // MIC REC
              if( (value & 0x80) == 0x80) {
                  mode     = MODE_MICxMEM;
                  setFLAG(FLAG_BUSY);
                  return;
              }
              mode     = MODE_CPU2MEM;
              flagCPU2MEM = FLAG_BRDY;
              return;
          case 0x40 : // MIC <---> ADPCM
              // MIC Start
              if( (value & 0x80) == 0x80) {
                  mode     = MODE_MICxCPU;
                  return;
              }
        }

        mode = MODE_IDLE; // case error
    }


    // MAIN [pan&kind] Control Register 2
    protected void setMemoryType(int value) {

        // -1 passes the channel and 0 silences it.
        chLmask = ((value & 0x80) == 0x80) ? -1 : 0;
        chRmask = ((value & 0x40) == 0x40) ? -1 : 0;

        // 1bit or 8bit RAM
        ram8bit = ((value & 0x02) == 0x02); // 1:8bit 0:1bit

        if (ram8bit) {
            // 8-bit RAM uses register units of 32 bytes within 13 bits. stop and limit extend to
            // the last byte of their block, e.g. REG_STOP 0x10 gives 0x21f. 1-bit RAM below uses
            // 4-byte units.
            start = (REG_START & 0x1fff) << 4 << 1;
            stop  = (REG_STOP  & 0x1fff) << 4 << 1 | 0x1f;
            limit = (REG_LIMIT & 0x1fff) << 4 << 1 | 0x1f;
        } else {
            start = REG_START << 2;
            stop  = REG_STOP  << 2 | 0x03;
            limit = REG_LIMIT << 2 | 0x03;
        }
    }


    // MAIN [ start address ] Start Address
    protected void setStartAddress(int bits, int mask) {

        // mask keeps the bits of the other register byte, and bits holds the byte being written,
        // already in place.
        REG_START = (REG_START & mask) | bits;
        // Writing the start address also rewinds the memory pointer, but changing the RAM type
        // does not.
        start     = ram8bit ? (REG_START & 0x1fff) << 4 << 1 : REG_START << 2;
        memIdx    = start;
    }


    // MAIN [ stop address ] Stop Address
    protected void setStopAddress(int bits, int mask) {

        REG_STOP = (REG_STOP & mask) | bits;
        stop     = ram8bit ? (REG_STOP & 0x1fff) << 4 << 1 | 0x1f : REG_STOP << 2 | 0x03;
    }


    // ADPCM [ limit address ] Limit Address
    protected void setLimitAddress(int bits, int mask) {

        REG_LIMIT = (REG_LIMIT & mask) | bits;
        limit     = ram8bit ? (REG_LIMIT & 0x1fff) << 4 << 1 | 0x1f : REG_LIMIT << 2 | 0x03;
    }


    // ADPCM [ delta-N ]
    protected void setDeltaN(int bits, int mask) {

        REG_DELTA = (REG_DELTA & mask) | bits;
        // delta-N below 2360 is raised to 2360. setClock must run first, because while ADPCM_fcX
        // is 0 the step is 0 and the division below throws ArithmeticException. The product must
        // fit in an int.
        ADPCMstep = ADPCM_fcX * ( (REG_DELTA < 2360) ? 2360 : REG_DELTA );
        // deltaN value per sample
        ADPCMn = ( 1 << (ADPCM_IDX2PI + 2) ) / ADPCMstep;
        if (ADPCMn == 0) ADPCMn = 1;
    }


    // NOT USED
    protected void setPrescale(int value, int mask) {
    }


    // NOT USED
    protected void setPCMdata(int value) {
    }


    // ADPCM [ direct level  ] Level
    protected void setLevel(int level) {

        // Output is multiplied by volume and shifted right by 8, so level 255 gives full scale and
        // level 0 gives 1/256.
        volume = level + 1;
    }


    // ADPCM [ ADPCM-data    ] ADPCM data register
    protected void setADPCMdata(int value) {

        switch (mode) {
          case MODE_CPUxOUT: // CPU ---> SPEAKER
              bufIdx = 0;
              // One write carries two nibbles, high nibble first. Each is decoded from the
              // previous result, starting from the current output sample. The output heads
              // toward the high nibble now and toward the low one from the next crossing.
              buf[1] = decode( buf[0] = decode(pcm, value >>> 4), value & 0xf );
              __pcm = (buf[0] - pcm << 6) / ADPCMn;
              setFLAG(FLAG_BUSY);
              break;
          case MODE_CPU2MEM: // CPU ---> MEMORY
              memory[memIdx] = value;
              if (memIdx == stop) {
                  mode = MODE_EOS;
                  flagEOS = FLAG_EOS | FLAG_BRDY;
              } else {
                  // The byte at stop is the last one written. EOS and BRDY are then latched for
                  // the next status read.
                  memIdx = (memIdx == limit) ? 0 : (++memIdx & 0x3ffff);
                  flagCPU2MEM = FLAG_BRDY;
              }
              break;
          case MODE_MICxMEM: // MIC ---> MEMORY
          case MODE_EOS :      // end of sequence
          case MODE_IDLE :     // idling
          case MODE_MEM2CPU:   // MEMORY ---> CPU
          case MODE_MICxCPU:   // MIC ---> CPU
          case MODE_MEMxOUT:   // MEMORY ---> SPEAKER
          case MODE_MIC2CPU:   // NOT USEED
          case MODE_CPU2OUT:   // NOT USEED
          default:
              break;
        }
    }


    // ADPCM [ DAC           ] DAC data register
    protected void setDACdata(int value) {

        switch (mode) {
          case MODE_CPU2OUT: // CPU ---> SPEAKER
              break;
          case MODE_EOS :      // end of sequence
          case MODE_IDLE :     // idling
          case MODE_MICxMEM:   // MIC ---> MEMORY
          case MODE_MEM2CPU:   // MEMORY ---> CPU
          case MODE_CPU2MEM:   // CPU ---> MEMORY
          case MODE_MICxCPU:   // MIC ---> CPU
          case MODE_MEMxOUT:   // MEMORY ---> SPEAKER
          case MODE_MIC2CPU:   // NOT USEED
          case MODE_CPUxOUT:   // NOT USEED
          default:
              break;
        }
    }


    // NOT USED
    protected void setPreScale(int value, int mask) {
    }


    // BOTH [ flag mask      ] Flag Mask
    protected void setFLAGmask(int value) {

        // Clears every latched flag but leaves the mask unchanged.
        if ((value & 0x80) == 0x80) { // All Flag Reset
            ADPCMstatus = 0;
            return;
        }

        // Bits set in value are masked: they are cleared from the status now, and setFLAG will not
        // raise them. Only the low five flags can be masked, so BUSY always passes.
        FLAGmask = (value & 0x1f) ^ 0xff;
        ADPCMstatus &= FLAGmask;
    }


    // BOTH [ irq mask       ] IRQ Mask
    protected void setIRQmask(int value) {

        IRQmask = value & (FLAG_EOS | FLAG_BRDY | FLAG_ZERO);
    }


    //--------------------------------------------------------------------------


    // ADPCM [ ADPCM-data    ] ADPCM data register (read)
    protected int getADPCMdata() {

        int data;

        switch (mode) {

          case MODE_MEM2CPU: {

              // Two-entry pipeline: each read returns the value fetched two reads earlier. Once
              // memIdx reaches stop, -1 is queued instead of a fetch, and when it moves into
              // buf[0] the mode becomes EOS. The -1 itself is never returned.
              data   = buf[0];
              buf[0] = buf[1];
              if (memIdx == stop) {
                  if (buf[0] == -1) {
                      // end of sequence after this
                      mode    = MODE_EOS;
                      flagEOS = FLAG_EOS | FLAG_BRDY;
                  } else {
                      // end of sequence for next
                      buf[1]      = -1;
                      flagMEM2CPU = FLAG_BRDY;
                  }
              } else {
                  // update next value
                  buf[1] = memory[memIdx];
                  // update to next address
                  memIdx      = (memIdx == limit) ? 0 : (++memIdx & 0x3ffff);
                  flagMEM2CPU = FLAG_BRDY;
              }
              break;
          }

          case MODE_CPU2MEM :   // CPU ---------> MEMORY
              data = 0xff;
              break;

          case MODE_MIC2CPU :   // MIC --(REC)-->
              data = 0xff;
              break;

          case MODE_MICxCPU :
              data = 0xff;
              break;

          case MODE_EOS :      // end of sequence
          case MODE_MICxMEM :   // MIC ---> MEMORY
          case MODE_MEMxOUT :   // MIC <--(PLAY)---> SPEAKER
          case MODE_CPU2OUT :   // NOT USED
          case MODE_CPUxOUT :   // NOT USED
          case MODE_IDLE :     // idling
          default:
              data = 0xff;
              break;
        }
        return data;
    }


    // BOTH [ status         ] status
    protected int getStatus(int value) {

        // Transfer modes latch their pending flags only when status is read.
        switch (mode) {
          case MODE_EOS :   // end of sequence
              setFLAG(flagEOS);
              break;
          case MODE_CPU2MEM : // CPU ---> MEMORY
              setFLAG(flagCPU2MEM);
              break;
          case MODE_MEM2CPU : // MEMORY ~~~~~> CPU
              setFLAG(flagMEM2CPU);
              break;
          case MODE_MICxMEM : // MIC --> MEMORY
              break;
          case MODE_MICxCPU : // MIC ~~~~~> CPU
              break;
          case MODE_MEMxOUT : // PLAY
              break;
          case MODE_IDLE :    // idling
              break;
          case MODE_CPUxOUT : // push DAC data
          case MODE_MIC2CPU : // rec to CPU
          case MODE_CPU2OUT : // push into speaker
              break;
        }

        // The caller's bits, such as timer flags, pass through the same mask before the ADPCM
        // flags are merged in.
        return (value & FLAGmask) | ADPCMstatus;
    }


    //--------------------------------------------------------------------------


    private void setFLAG(int flag) {

        ADPCMstatus |= flag & FLAGmask;
    }


    //--------------------------------------------------------------------------


    // return sound data (16bit)
    protected int getPCMdata() {

        switch (mode) {

          case MODE_EOS :         // end of sequence
          case MODE_IDLE :        // idling
              return 0;

          case MODE_CPUxOUT :     // CPU --(REC/PLAY)--> SPEAKER

              if ( (ADPCMidx += ADPCMstep) < ADPCM_LENGTH ) {
                  // Linear interpolation. __pcm is the nibble-to-nibble difference << 6 divided by
                  // ADPCMn, so >> 4 adds difference / samples-per-nibble each output sample. E.g.
                  // a difference of 160 over 4 samples gives ADPCMn 16, __pcm 640, and 40 added
                  // per sample.
                  return ( ((pcm + ((_pcm += __pcm) >> 4)) * volume) >> 8);
              }

            // Each pass consumes one nibble and keeps the remainder of ADPCMidx. A step above
            // ADPCM_LENGTH therefore skips nibbles rather than slowing playback.
            do {

              pcm  = buf[bufIdx];// point has advanced
              _pcm = 0;
              __pcm =
              (((bufIdx = 1 - bufIdx) == 0 ? buf[0] : buf[1]) - pcm << 6) / ADPCMn;

              // buffer ready for next data
              if (bufIdx == 0) setFLAG(FLAG_BRDY);
            } while ( (ADPCMidx -= ADPCM_LENGTH) >= ADPCM_LENGTH );

              return (pcm * volume) >> 8;


          case MODE_MEMxOUT : {   // MEMORY <--(REC/PLAY)--> SPEAKER

              int data;

              // increase/decrease value
              if ( (ADPCMidx += ADPCMstep) < ADPCM_LENGTH )
                  return ( ((pcm + ((_pcm += __pcm) >> 4)) * volume) >> 8);

              // calculate next value when sampleRate
              do {

                  // pcm is current value,  pcm1 is next value now,
                  // buf[1] is used as pcm0 next time

                  if (bufIdx != 0) {

                      // -1 marks a freshly started or repeated sequence, so the decoder restarts
                      // before the first byte is fetched.
                      if (bufIdx == -1) {
                          initDecode(); // index = 1
                      }

                      // A new byte decodes both nibbles at once, high nibble first, and the output
                      // heads toward buf[0].
                      data = memory[memIdx];
                      pcm  = buf[bufIdx];
                      buf[1] = decode( buf[0] = decode(pcm, data >>> 4), data & 0xf );
                      _pcm = 0;
                      __pcm = (buf[bufIdx = 0] - pcm << 6) / ADPCMn;

                  } else { // buf[0] --> buf[1] copy and advanced

                      // This is the second nibble of the byte, heading toward buf[1]. memIdx
                      // advances only here, after both nibbles of the current byte are scheduled.
                      pcm  = buf[bufIdx];
                      _pcm = 0;
                      __pcm = (buf[bufIdx = 1] - pcm << 6) / ADPCMn;

                      // change to next address
                      if (memIdx == stop) {
                          // Repeat wraps to start, restarts the decoder and raises EOS, and
                          // playback continues.
                          if (repeat) {
                              memIdx = start;
                              bufIdx = -1;
                              setFLAG(FLAG_EOS);
                          } else { // end of sequence after this
                              mode    = MODE_EOS;
                              flagEOS = FLAG_EOS | FLAG_BRDY;
                              // Leaves the loop without reducing ADPCMidx. The current sample is
                              // still returned, and later calls return 0 in MODE_EOS.
                              break;
                          }
                      } else {
                          // Past limit the address wraps to 0, and the 0x3ffff mask keeps it
                          // inside the 256K memory.
                          memIdx = (memIdx == limit) ? 0 : (++memIdx & 0x3ffff);
                      }
            
                  }

              } while ( (ADPCMidx -= ADPCM_LENGTH) >= ADPCM_LENGTH );

              return (pcm * volume) >> 8;
          }

          case MODE_MICxMEM :     // MIC --(REC/PLAY)--> SPEAKER
              return 0;

          case MODE_MEM2CPU :     // not used (DATA TRANCE)
          case MODE_MIC2CPU :     //
          case MODE_CPU2OUT :     //
          default:
              return 0;
        }
    }


    protected int getPCMdataL() {

        // Must be called before getPCMdataR for each sample, since it advances the generator and
        // caches the value R returns.
        return ( (pcmLR = getPCMdata()) & chLmask);
    }


    protected int getPCMdataR() {

        return ( pcmLR & chRmask);
    }


    //--------------------------------------------------------------------------


    // not used
    private void initEncode() {
    }


    // not used
    private int encode(int PCM) {
         return 0;
    }


    /**
     * Restarts from silence with the minimum step. bufIdx 1 makes the next crossing decode a new
     * byte.
     */
    private void initDecode() {

        bufIdx = 1;
        buf[1] = 0;
        pcm   = 0;
        delta = 127;
    }


    private int decode(int pcm, int data) {

        // The magnitude is (2*d+1)*delta/8 from the low three bits. Bit 3 chooses whether it is
        // added or subtracted, and the result is clamped to 16 bits. E.g. delta 127 with nibble 7
        // adds 15*127 >> 3 = 238, and delta becomes 127*153 >> 6 = 303.
        int sgn = data&8;  // sign  0/8
        data &=  7;      // data  0- 7
        int idx = data;  // index into DELTAtable
            data <<= 1;  // data  0-14
            data++;          // data  1-15
            data *= delta;   //
            data >>>= 3;     // data >> 3 : (0-32768)/8

        // SmpOut -32768 - +32767
        if (sgn == 0) {
            pcm +=  data;
            pcm =  ( pcm>32767)?  32767:pcm;
        } else {
            pcm -= data;
            pcm =  (-32768>pcm)? -32768:pcm;
        }

         // limit <delta> : (127...24576)
        data = delta * DELTAtable[idx];
        delta = data >>> 6;
        // Nibbles 0 to 3 shrink delta by 57/64, but never below 127. E.g. 127*57 >> 6 = 113 is
        // raised back to 127.
        delta = (delta < 127)? 127: ((delta > 24576)? 24576: delta);

        return pcm;
    }


    //--------------------------------------------------------------------------
    // save/load files (256KB)
    //

    protected File loadSndRAM(String className, File file, long offset) {

        file = Utilities80.checkLoadFile(className, file);
        // A directory from the check means nothing is loaded.
        if (file.isDirectory()) return file;

        Utilities80.printLoadMessage(className, file, false);

        BufferedInputStream in = null;
        try {

            in = new BufferedInputStream( new FileInputStream(file) );

            // skip
            for (long i=0; i<offset; i++) in.read();

            // At end of file read returns -1, so memory beyond the data is filled with 0xff. An
            // offset past the end leaves all of memory 0xff.
            int i = 0;
            while (i < memory.length) memory[i++] = in.read() & 0xff;
        }
        catch (IOException ex) {
            System.out.println( Utilities80.getWarnMessage(className, ex) );
        }
        finally {
            if (in != null) try { in.close(); }
            catch (IOException ex) { Utilities80.abend(ex); }
        }

        return file;
    }


    protected File saveSndRAM(String className, File file, boolean append) {

        file = Utilities80.checkSaveFile(className, file);
        if (file.isDirectory()) return file;

        Utilities80.printSaveMessage(className, file, false);

        BufferedOutputStream out = null;
        try {

            out = new BufferedOutputStream( new FileOutputStream(file, append) );
            int i = 0;
            while (i < memory.length) out.write(memory[i++]);
        }
        catch (IOException ex) {
            System.out.println( Utilities80.getWarnMessage(className, ex) );
        }
        finally {
            if (out != null) try {
                out.flush();
                out.close();
            } catch (IOException ex) { Utilities80.abend(ex); }
        }

        return file;
    }
}
