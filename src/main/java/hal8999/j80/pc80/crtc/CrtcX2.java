/*
 * Runs the V2 controller under alternative clock settings: setCLOCK swaps in different DMA wait
 * counts, and for any nonzero clock value execute passes on half the incoming state count,
 * carrying an odd remainder into the next call.
 */
package hal8999.j80.pc80.crtc;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.util.JPanel80;

public final class CrtcX2 extends CrtcV2 {
    private boolean clk8m;
    private int carry;

    public CrtcX2(j80cfg config, int speed, JPanel80 panel, IntCtrler80 interrupt, int[] screen, int[] gvram) {
        super(config, speed, panel, interrupt, screen, gvram);
        setCLOCK(config.clock.getValue());
    }

    @Override
    public int execute(int t) {
        if (clk8m) {
            // Example: two calls with 5 pass 2 and then 3, since the first leaves a carry of 1.
            t += carry;
            carry = t & 1;
            return super.execute(t >>> 1);
        } else {
            return super.execute(t);
        }
    }

    public void setCLOCK(int clk) {
        // Other values keep the previous waits, but still set clk8m when positive and clear the
        // carry.
        switch (clk) {
            case 0:
                WAIT_1 = 1;
                WAIT_6 = 6;
                WAIT_7 = 7;
                break;
            case 1:
                WAIT_1 = 12;
                WAIT_6 = 12;
                WAIT_7 = 24;
                break;
            case 2:
                WAIT_1 = 2;
                WAIT_6 = 12;
                WAIT_7 = 14;
                break;
        }
        clk8m = clk>0;
        carry = 0;
    }

}
