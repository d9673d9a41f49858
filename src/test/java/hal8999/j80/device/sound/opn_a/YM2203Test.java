package hal8999.j80.device.sound.opn_a;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * FM notes written through the YM2203's registers, as a PC-8801 sound board or the OPN of a
 * mkIISR writes them (3.9936 MHz, 48 kHz output).
 */
public class YM2203Test {

  private final YM2203 opn = new YM2203(3993600, 48000, 3, 3, false);

  private void w(int reg, int data) { opn.setRegister(reg); opn.setData(data); }

  /** Channel 1: algorithm, feedback, per-slot TL (slots S1..S4), ML=1, AR=31, RR=15, F-num/block, key on all slots. */
  private void note(int alg, int fb, int[] tl, int fnum, int block) { note(0, alg, fb, tl, fnum, block); }

  private void note(int ch, int alg, int fb, int[] tl, int fnum, int block) {
    w(0xb0 + ch, fb << 3 | alg);
    for (int s = 0; s < 4; s++) {
      int off = new int[] {0, 8, 4, 12}[s] + ch;   // S1, S2, S3, S4 register offsets
      w(0x30 + off, 0x01);
      w(0x40 + off, tl[s]);
      w(0x50 + off, 0x1f);
      w(0x80 + off, 0x0f);
    }
    w(0xa4 + ch, block << 3 | fnum >> 8);
    w(0xa0 + ch, fnum & 0xff);
    w(0x28, 0xf0 | ch);
  }

  private static final int[] CARRIER = {127, 127, 127, 0};

  private int[] samples(int n) {
    int[] s = new int[n];
    for (int i = 0; i < n; i++) s[i] = opn.getPCMdata();
    return s;
  }

  private static int risingZeroCrossings(int[] s) {
    int n = 0;
    for (int i = 1; i < s.length; i++) if (s[i - 1] < 0 && s[i] >= 0) n++;
    return n;
  }

  private static int peak(int[] s) {
    int p = 0;
    for (int v : s) p = Math.max(p, Math.abs(v));
    return p;
  }

  @Test
  public void noteHasThePitchOfItsFnumAndBlockAndStopsAfterKeyOff() {
    // F-number 0x269 at block 4 is C4: 0x269 * 2^4 / 2 * 55466 / 2^20 = 261 Hz.
    note(7, 0, CARRIER, 0x269, 4);
    int[] s = samples(48000);
    assertEquals(261, risingZeroCrossings(s), 1);
    assertEquals(4096, peak(s), 64);

    w(0x28, 0x00);
    samples(480);
    assertTrue(peak(samples(480)) <= 1);

    // One block up is one octave up; prescaler 1/3 (address 0x2e only) doubles the FM clock.
    note(7, 0, CARRIER, 0x269, 5);
    assertEquals(522, risingZeroCrossings(samples(48000)), 1);
    opn.setRegister(0x2e);
    assertEquals(1044, risingZeroCrossings(samples(48000)), 2);
  }

  @Test
  public void channel3SlotFrequenciesApplyOnlyInSpecialMode() {
    // Channel 3 with S1 alone sounding; S1's own F-number (0xa9/0xad) is one octave up.
    note(2, 7, 0, new int[] {0, 127, 127, 127}, 0x269, 4);
    w(0xad, 5 << 3 | 2);
    w(0xa9, 0x69);
    assertEquals(261, risingZeroCrossings(samples(48000)), 1);
    w(0x27, 0x40);              // special mode: S1 takes its latched frequency
    assertEquals(522, risingZeroCrossings(samples(48000)), 1);
    w(0x27, 0x00);              // normal mode: the channel frequency again
    assertEquals(261, risingZeroCrossings(samples(48000)), 1);
  }

  @Test
  public void ssgToneOfPeriodZeroHoldsTheLevelOfAToneOff() {
    w(0x08, 0x0f);
    w(0x07, 0x3f);              // tone and noise off: channel A at a steady level
    opn.getPCMdata();
    int steady = opn.getPCMdata();
    assertNotEquals(0, steady);
    w(0x07, 0x3e);              // tone A on, period 0 written
    w(0x00, 0);
    assertEquals(steady, opn.getPCMdata());
  }

  @Test
  public void totalLevelAttenuates() {
    note(7, 0, CARRIER, 0x269, 4);
    int full = peak(samples(4800));
    w(0x4c, 16);                // 16 * 0.75 dB = 12 dB: a quarter
    assertEquals(full / 4.0, peak(samples(4800)), full / 50.0);
    w(0x4c, 127);
    assertTrue(peak(samples(4800)) <= 1);
  }

  @Test
  public void modulationAndFeedbackChangeTheWaveform() {
    note(7, 0, CARRIER, 0x269, 4);
    int[] plain = samples(4800);
    int plainCrossings = risingZeroCrossings(plain);
    for (int alg = 0; alg < 7; alg++) {
      opn.reset();
      note(alg, 0, new int[] {0, 0, 0, 0}, 0x269, 4);
      int[] fm = samples(4800);
      assertTrue("algorithm " + alg, risingZeroCrossings(fm) > plainCrossings);
    }
    // S1 alone as carrier: feedback 7 adds harmonics, feedback 0 is a sine like S4.
    opn.reset();
    note(7, 0, new int[] {0, 127, 127, 127}, 0x269, 4);
    assertEquals(plainCrossings, risingZeroCrossings(samples(4800)));
    opn.reset();
    note(7, 7, new int[] {0, 127, 127, 127}, 0x269, 4);
    assertTrue(risingZeroCrossings(samples(4800)) > plainCrossings);
  }
}
