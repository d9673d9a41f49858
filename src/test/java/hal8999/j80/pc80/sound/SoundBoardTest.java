/*
 * Drives bus sound boards and the on-board beep and relay by writing their ports, then pulling
 * samples one at a time with getPCMdata(TACT) and checking peak-to-peak swing, edge counts or
 * interrupt counts. Each call advances the board by TACT CPU states, so 48000 calls are one second
 * and 4800 are a tenth. The volume test wraps the same board and on-board system in a SoundIF to
 * check setVolume and toggleMode.
 */
package hal8999.j80.pc80.sound;

import static org.junit.Assert.*;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.sound.extport.SoundBUS;
import hal8999.j80.pc80.sound.onboard.SoundSYS_88;

import org.junit.Test;

/**
 * Samples of the bus boards and of the on-board beep and relay, as SoundIF reads them once per
 * 48 kHz output sample (83 states).
 */
public class SoundBoardTest {

  private static final int TACT = 83;

  @Test
  public void fmBusBoardsPlayANoteAndTheNullBoardIsSilent() {
    // 3 PC-8801-11 (YM2203), 7 PC-8801-23 (YM2608), 0 Null Board.
    for (int type : new int[] {3, 7, 0}) {
      SoundBUS b = SoundBUS.createSoundBUS(type, 48000, new int[] {3, 3, 3, 3}, new IntCtrler80(), false);
      int[][] regs = {{0xb0, 7}, {0x3c, 1}, {0x4c, 0}, {0x5c, 0x1f}, {0x8c, 0x0f}, {0xa4, 0x22}, {0xa0, 0x69}, {0x28, 0x80}};
      // Each pair selects a register through port A8 and then writes its value through A9, so the
      // address write must come first.
      for (int[] r : regs) { b.setData0xA8(r[0]); b.setData0xA9(r[1]); }
      int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
      for (int i = 0; i < 4800; i++) {
        int v = b.getPCMdata(TACT);
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
      // The null board must stay at one level, while the FM boards must swing 8192 within 256 over
      // a tenth of a second.
      if (type == 0) assertEquals(0, max - min);
      else assertEquals("type " + type, 8192, max - min, 256);
    }
  }

  @Test
  public void beepIs2400HzWhilePort40Bit5IsSetAndTheRelayClicks() {
    j80cfg cfg = new j80cfg();
    cfg.PC80type = 3;
    SoundSYS_88 sys = new SoundSYS_88(cfg, cfg.dipsw);
    sys.setData0x40(0x20);
    int edges = 0, prev = 0;
    for (int i = 0; i < 48000; i++) {
      int v = sys.getPCMdata(TACT);
      // Counts transitions from zero to positive; over 48000 samples, one second, 2400 such edges
      // mean 2400 Hz.
      if (prev == 0 && v > 0) edges++;
      prev = v;
    }
    assertEquals(2400, edges);

    sys.setData0x40(0x00);
    for (int i = 0; i < 100; i++) assertEquals(0, sys.getPCMdata(TACT));

    // Relay on (port 0x30 bit 3): a click of half of /res/motor, then silence.
    sys.setData0x30(0x08);
    int peak = 0;
    for (int i = 0; i < 0x200; i++) peak = Math.max(peak, Math.abs(sys.getPCMdata(TACT)));
    assertTrue(peak > 256);
    // The click is finite: after 0x200 samples the relay output is back at zero.
    assertEquals(0, sys.getPCMdata(TACT));
  }

  @Test
  public void ioCardTimerWithTimeConstantZeroCounts256() {
    IntCtrler80 ic = new IntCtrler80();
    ic.setData1(0x08);
    SoundBUS b = SoundBUS.createSoundBUS(17, 48000, new int[] {3, 3, 3, 3}, ic, false);
    b.setData0x84(0x00);        // vector: channel 0 raises level 0
    b.setData0x84(0x87);        // interrupt on, timer, prescale 16, time constant follows
    b.setData0x84(0x00);        // 256 * 16 = 4096 states: every 50th call of 83
    int n = 0;
    for (int i = 0; i < 480; i++) {
      b.getPCMdata(TACT);
      // Each interrupt is counted once, then setMask(0) is called before the next sample. 480
      // calls of 83 states are 39840 states, which is 9.7 periods of 4096, so 9 interrupts.
      if (ic.isINT()) { n++; ic.setMask(0); }
    }
    assertEquals(9, n);
  }

  /** Highest minus lowest of n samples. */
  private static int swing(SoundBUS b, int n) {
    // Both bounds start at the opposite extreme so the first sample sets them; with n of zero the
    // subtraction overflows and returns 1.
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (int i = 0; i < n; i++) {
      int v = b.getPCMdata(TACT);
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    return max - min;
  }

  @Test
  public void volumeOfABusSlotScalesItAndTheRelayClickCanBeTurnedOff() {
    j80cfg cfg = new j80cfg();
    cfg.sound[0] = 0;
    cfg.PC80type = 3;
    SoundSYS_88 sys = new SoundSYS_88(cfg, cfg.dipsw);
    SoundIF s = SoundIF.createSoundIF(cfg, sys, new IntCtrler80(), false);
    SoundBUS b = s.setSoundBUS(3, 48000, cfg.vol[1]);
    int[][] regs = {{0xb0, 7}, {0x3c, 1}, {0x4c, 0}, {0x5c, 0x1f}, {0x8c, 0x0f}, {0xa4, 0x22}, {0xa0, 0x69}, {0x28, 0x80}};
    for (int[] r : regs) { b.setData0xA8(r[0]); b.setData0xA9(r[1]); }
    int loud = swing(b, 4800);
    s.setVolume(SoundIF.DEV_BUS, 0, 1);
    int soft = swing(b, 4800);
    assertEquals(loud / 4, soft, 64);         // two steps of 6 dB

    assertFalse(s.toggleMode(0));
    sys.setData0x30(0x08);
    for (int i = 0; i < 0x200; i++) assertEquals(0, sys.getPCMdata(TACT));
  }
}
