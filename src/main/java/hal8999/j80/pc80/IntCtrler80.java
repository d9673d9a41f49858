/*
 * Keeps pending interrupts as bits in INTstack, with bit 0 as the highest priority, and reports
 * only those inside the INTlevel mask that setData1 sets and accept narrows.
 */
package hal8999.j80.pc80;

import hal8999.j80.device.cpu.IntCtrler;

public final class IntCtrler80 extends IntCtrler {


  private int INTmode;
  private int INTlevel;
  private int INTstack;

  public IntCtrler80() { reset(); }

  public void reset() { INTmode=0; INTlevel=0; INTstack=0; }

  public void setData1(final int data) {
    INTmode=(data & 0x08)==0x08 ? 8 : data & 0x07;
    INTlevel=0xff >>> (8-INTmode);
  }

  public void interrupt(final int mask) { INTstack|=(1<<mask); }

  // MASK!?
  public void setMask(final int data) { INTstack&=data; }

  // ステートフラグほしい!
  public boolean isINT() { return (INTstack & INTlevel)!=0; }

  // Mode5としてセット
  public int accept() {
    // Clears the lowest enabled pending bit l, keeps only the bits below it enabled, and returns
    // l*2, or INTmode*2 when none is pending.
    int stack=INTstack & INTlevel;
    int l; for(l=0;l<INTmode;l++) {
      if((stack & 1)==1) {
        INTstack^=1<<l; INTlevel=0xff >>> (8-l);
        break;
      }
      stack>>>=1;
    }
    return l<<1;
  }

  // 便宜的実装
  public void reti() { INTlevel=(INTlevel<<1)|0x01; }


}
