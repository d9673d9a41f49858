package hal8999.j80.device.sound.opn_a;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The OPNA's LFO (register 0x22) acting on a C4 note: pitch by PMS, level by AMS only with AM-ON.
 */
public class YM2608Test {

  /** Longest over shortest period between rising zero crossings, and highest over lowest 5 ms peak, over one second. */
  private static double[] swing(int lrLfo, int amOn) {
    YM2608 opna = new YM2608(7987200, 48000, 3, 3, 3, 3, false);
    int[][] regs = {{0x22, 0x0f}, {0xb0, 7}, {0x3c, 1}, {0x4c, 0}, {0x5c, 0x1f}, {0x6c, amOn}, {0x8c, 0x0f},
                    {0xb4, lrLfo}, {0xa4, 0x22}, {0xa0, 0x69}, {0x28, 0x80}};
    for (int[] r : regs) { opna.setRegister(r[0]); opna.setData(r[1]); }
    int prev = 0, last = -1, minP = 1 << 30, maxP = 0, minPeak = 1 << 30, maxPeak = 0, peak = 0;
    for (int i = 0; i < 48000; i++) {
      int v = opna.getPCMdata();
      if (prev < 0 && v >= 0) {
        if (last >= 0) { minP = Math.min(minP, i - last); maxP = Math.max(maxP, i - last); }
        last = i;
      }
      prev = v;
      peak = Math.max(peak, Math.abs(v));
      if (i % 240 == 239) { minPeak = Math.min(minPeak, peak); maxPeak = Math.max(maxPeak, peak); peak = 0; }
    }
    return new double[] {(double) maxP / minP, (double) maxPeak / minPeak};
  }

  @Test
  public void lfoModulatesPitchByPmsAndLevelByAmsWithAmOn() {
    // PMS 7 is +-80 cents: periods of 183.6 samples swing by about 9 %.
    assertTrue(swing(0xc7, 0)[0] > 1.07);
    assertTrue(swing(0xc0, 0)[0] < 1.01);
    // AMS 3 is up to 11.8 dB.
    assertTrue(swing(0xf0, 0x80)[1] > 2.5);
    assertEquals(1.0, swing(0xf0, 0)[1], 0.01);
  }

  @Test
  public void adpcmFromTheCpuPlaysTheHighNibbleFirst() {
    YM2608 opna = new YM2608(7987200, 48000, 3, 3, 3, 5, false);
    int[][] regs = {{0x01, 0xc0}, {0x09, 0xdd}, {0x0a, 0x24}, {0x0b, 0xff}, {0x00, 0x80}, {0x08, 0x7f}};
    for (int[] r : regs) { opna.setRegisterA1(r[0]); opna.setDataA1(r[1]); }
    // Nibble 7 then 0xF: up to +238, then down to -330 (about 8 kHz, six samples a nibble).
    int high = 0, v;
    for (int i = 0; (v = opna.getPCMdata()) >= 0 && i < 40; i++) high = Math.max(high, v);
    assertTrue("peak " + high + " before " + v, high > 200 && v < 0);
  }
}
