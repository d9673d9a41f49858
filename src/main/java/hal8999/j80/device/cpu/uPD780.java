/*
 * Emulates a Z80-compatible CPU one step per execute() call. It first honours the EI delay and any
 * pending maskable interrupt, then either spends a HALT cycle or fetches an opcode and dispatches
 * it through exec, which passes CB, ED and DD/FD prefixes on to execCB, execED and execXY.
 * Registers are held as separate ints, and flags are rebuilt per instruction from the SZ53/SZ53P
 * tables. The mem.ackBUSRQ_* calls mark internal cycles so Memory can count waits, while the
 * returned value is only the base T-state count.
 */
package hal8999.j80.device.cpu;

/**
 * uPD780 (Z80) CPU.
 * execute() runs one instruction, one step of a repeating block instruction, one HALT cycle or
 * one interrupt acceptance, and returns its base T-states. The memory classes count the waits.
 */
public final class uPD780 {
  // flags
  private static final int FC= 0x01, FN= 0x02, FP= 0x04, F3= 0x08, FH= 0x10, F5= 0x20, FZ= 0x40, FS= 0x80;
  /**
   * Mask of the two undocumented flag bits, which most instructions copy from a result or operand.
   */
  private static final int F53= F3 | F5;
  /**
   * Lookup tables indexed by an 8-bit result: S, 5 and 3 copied from the value, plus Z when it is
   * zero; SZ53P also adds P for even parity.
   */
  private static final int[] SZ53= new int[0x100], SZ53P= new int[0x100];
  static{
    for(int i= 0; i<0x100; i++){
      // Example: i=0x28 has bits 5 and 3 set, giving F5|F3=0x28; i=0 gives FZ.
      SZ53[i]= (i & (FS | F53)) | (i==0 ? FZ : 0);
      // Example: 0x03 has two set bits, so its parity is even and FP is set.
      SZ53P[i]= SZ53[i] | ((Integer.bitCount(i) & 1)==0 ? FP : 0);
    }
  }

  // ----- device
  private final Memory mem;
  private final IOport io;
  private final IntCtrler ic;
  private final boolean noINT; // disk sub CPU: no interrupt controller
  // ----- register
  private int A, F, B, C, D, E, H, L, IX, IY, SP, PC;
  private int AF2, BC2, DE2, HL2;
  /**
   * Only the low 7 bits of R are used, because R is incremented without masking; R7 holds bit 7 as
   * last loaded by LD R,A.
   */
  private int I, R, R7, IM;
  private boolean IFF1, IFF2, halt, eiDelay;
  /**
   * execXY loads XY before an instruction and stores it back afterwards, so execXY1 and its
   * helpers work only on XY.
   */
  private int XY; // IX or IY while a DD/FD instruction runs

  // ***** interface *****
  /**
   * @param mem memory
   * @param io I/O ports
   * @param ic interrupt controller, null for a CPU without maskable interrupts
   */
  public uPD780(Memory mem, IOport io, IntCtrler ic){
    this.mem= mem;
    this.io= io;
    this.noINT= (ic==null);
    // A private IntCtrler is created here so that ic is never null and execute() can call isINT()
    // without a check.
    this.ic= noINT ? new IntCtrler() : ic;
    reset();
  }

  public void reset(){
    // Only PC, I, R, IM, the interrupt flags, A, F and SP are set; the other registers keep their
    // values across a reset.
    PC= I= R= R7= IM= 0;
    IFF1= IFF2= halt= eiDelay= false;
    A= F= 0xff; SP= 0xffff;
  }

  public int getSP(){ return SP; }

  /**
   * Restart an N80 program: pc is the RET at 0xFF3D, sp the stack pointer saved with it.
   */
  public void bootN80(int pc, int sp){
    PC= pc & 0xffff; SP= sp & 0xffff;
    // IFF1 and IFF2 are left unchanged; clearing eiDelay lets the next execute() accept an
    // interrupt before fetching at pc.
    halt= eiDelay= false;
  }

  public String getStatus(){
    // R is shown with its stored bit 7, the same way LD A,R reads it.
    return String.format("PC=%04X SP=%04X AF=%04X BC=%04X DE=%04X HL=%04X IX=%04X IY=%04X"+
      " AF'=%04X BC'=%04X DE'=%04X HL'=%04X I=%02X R=%02X IM=%d IFF1=%d IFF2=%d HALT=%d",
      PC, SP, (A<<8) | F, (B<<8) | C, (D<<8) | E, (H<<8) | L, IX, IY, AF2, BC2, DE2, HL2,
      I, (R & 0x7f) | R7, IM, IFF1 ? 1 : 0, IFF2 ? 1 : 0, halt ? 1 : 0);
  }

  /**
   * @return T-states (without memory wait)
   */
  public int execute(){
    // After EI, one more instruction runs before any interrupt is accepted; clearing the flag here
    // allows acceptance on the following call.
    if(eiDelay){ eiDelay= false; }
    else if(IFF1 && ic.isINT()){ return interrupt(); }
    // While halted, the opcode at PC is read again without advancing PC; an accepted interrupt
    // clears halt and pushes the address after the HALT.
    if(halt){ mem.readM1(PC); R++; return 4; }
    return exec(fetch());
  }

  // ***** internal *****
  private int interrupt(){
    halt= false;
    IFF1= IFF2= false;
    R++;
    // The vector byte from the controller is masked to 8 bits; IM 1 ignores it.
    int v= ic.accept() & 0xff;
    mem.ackBUSRQ_M1();
    switch(IM){
      // The vector table entry sits at I*256+v; for example I=0x80 and v=0x10 read the new PC from
      // 0x8010 and 0x8011.
      case 2: push(PC); PC= mem.read16((I<<8) | v); return 19;
      case 1: push(PC); PC= 0x38; return 13;
      default:
        if(v==0x00){ return 13; } // NOP on the bus
        // In IM 0, an RST opcode on the bus jumps to its target, for example 0xD7 goes to 0x10;
        // any other byte is treated as RST 38h.
        push(PC); PC= (v & 0xc7)==0xc7 ? v & 0x38 : 0x38; return 13;
    }
  }

  /**
   * Every opcode byte, prefix bytes included, increments R.
   */
  private int fetch(){ int op= mem.readM1(PC); PC= (PC+1) & 0xffff; R++; return op; }
  private int imm8(){ int n= mem.read(PC); PC= (PC+1) & 0xffff; return n; }
  private int imm16(){ int nn= mem.read16(PC); PC= (PC+2) & 0xffff; return nn; }
  /**
   * The low byte is stored at the new SP and the high byte at SP+1.
   */
  private void push(int v){ SP= (SP-2) & 0xffff; mem.write16(SP, v & 0xff, v>>>8); }
  private int pop(){ int v= mem.read16(SP); SP= (SP+2) & 0xffff; return v; }
  /**
   * The displacement is sign-extended and added to the PC after the offset byte, so 0xFE jumps
   * back to the JR itself; the JR ack covers the extra internal cycles.
   */
  private int jr(){ int d= (byte)imm8(); mem.ackBUSRQ_JR(); PC= (PC+d) & 0xffff; return 12; }

  private int HL(){ return (H<<8) | L; }
  private void setHL(int v){ H= v>>>8; L= v & 0xff; }
  /**
   * p selects BC, DE, HL or SP, matching bits 4-5 of the opcode.
   */
  private int getRP(int p){
    switch(p){
      case 0: return (B<<8) | C;
      case 1: return (D<<8) | E;
      case 2: return (H<<8) | L;
      default: return SP;
    }
  }
  private void setRP(int p, int v){
    switch(p){
      case 0: B= v>>>8; C= v & 0xff; break;
      case 1: D= v>>>8; E= v & 0xff; break;
      case 2: H= v>>>8; L= v & 0xff; break;
      default: SP= v; break;
    }
  }
  // r: 0-7 = B,C,D,E,H,L,-,A
  private int getReg(int r){
    switch(r){
      case 0: return B; case 1: return C; case 2: return D; case 3: return E;
      case 4: return H; case 5: return L; default: return A;
    }
  }
  private void setReg(int r, int v){
    switch(r){
      case 0: B= v; break; case 1: C= v; break; case 2: D= v; break; case 3: E= v; break;
      case 4: H= v; break; case 5: L= v; break; default: A= v; break;
    }
  }
  // with DD/FD: H,L = high and low byte of XY
  private int getRegXY(int r){
    return r==4 ? XY>>>8 : r==5 ? XY & 0xff : getReg(r);
  }
  private void setRegXY(int r, int v){
    if(r==4){ XY= (XY & 0xff) | (v<<8); }
    else if(r==5){ XY= (XY & 0xff00) | v; }
    else{ setReg(r, v); }
  }
  /**
   * y selects NZ, Z, NC, C, PO, PE, P or M.
   */
  private boolean cond(int y){
    switch(y){
      case 0: return (F & FZ)==0;
      case 1: return (F & FZ)!=0;
      case 2: return (F & FC)==0;
      case 3: return (F & FC)!=0;
      case 4: return (F & FP)==0;
      case 5: return (F & FP)!=0;
      case 6: return (F & FS)==0;
      default: return (F & FS)!=0;
    }
  }

  // ----- ALU
  private void alu(int y, int v){
    int r;
    switch(y){
      case 0: case 1: // ADD, ADC
        r= A+v+(y==1 ? F & FC : 0);
        // The carry is bit 8 of r, and overflow moves bit 7 down to bit 2. Example: 0x7F+1 gives
        // 0x80, with H set from (0x7F^1^0x80)&0x10 and V set.
        F= SZ53[r & 0xff] | ((A^v^r) & FH) | (((A^~v) & (A^r) & 0x80)>>>5) | (r>>>8);
        A= r & 0xff; break;
      case 2: case 3: // SUB, SBC
        r= A-v-(y==3 ? F & FC : 0);
        // A borrow makes r negative, and bit 0 of r>>>8 then becomes 1. Example: 0-1 gives r=-1,
        // so A=0xFF and C is set.
        F= SZ53[r & 0xff] | FN | ((A^v^r) & FH) | (((A^v) & (A^r) & 0x80)>>>5) | ((r>>>8) & FC);
        A= r & 0xff; break;
      case 4: A&= v; F= SZ53P[A] | FH; break;
      case 5: A^= v; F= SZ53P[A]; break;
      case 6: A|= v; F= SZ53P[A]; break;
      default: // CP: bits 3 and 5 from the operand
        r= A-v;
        F= (SZ53[r & 0xff] & (FS | FZ)) | (v & F53) | FN | ((A^v^r) & FH) |
           (((A^v) & (A^r) & 0x80)>>>5) | ((r>>>8) & FC);
        break;
    }
  }
  private int inc(int v){
    int r= (v+1) & 0xff;
    // The old carry is kept. P/V is set only when 0x7F becomes 0x80, and H only when the low
    // nibble wraps to 0.
    F= (F & FC) | SZ53[r] | (r==0x80 ? FP : 0) | ((r & 0x0f)==0 ? FH : 0);
    return r;
  }
  private int dec(int v){
    int r= (v-1) & 0xff;
    // P/V is set only when 0x80 becomes 0x7F, and H when the low nibble borrows to 0xF.
    F= (F & FC) | FN | SZ53[r] | (r==0x7f ? FP : 0) | ((r & 0x0f)==0x0f ? FH : 0);
    return r;
  }
  private int add16(int a, int b){
    int r= a+b;
    // S, Z and P are kept; 5 and 3 come from the high result byte. H is the carry out of bit 11,
    // for example 0x0FFF+1 gives FH.
    F= (F & (FS | FZ | FP)) | ((r>>>8) & F53) | (((a^b^r)>>>8) & FH) | (r>>>16);
    mem.ackBUSRQ_16();
    return r & 0xffff;
  }
  private void adc16(int v){
    int hl= HL(), r= hl+v+(F & FC);
    // Unlike add16, all flags are recomputed here. Overflow takes bit 15 and shifts it right 13
    // places to the P/V position.
    F= ((r>>>8) & (FS | F53)) | ((r & 0xffff)==0 ? FZ : 0) | (((hl^v^r)>>>8) & FH) |
       ((~(hl^v) & (hl^r) & 0x8000)>>>13) | (r>>>16);
    setHL(r & 0xffff);
    mem.ackBUSRQ_16();
  }
  private void sbc16(int v){
    int hl= HL(), r= hl-v-(F & FC);
    F= ((r>>>8) & (FS | F53)) | ((r & 0xffff)==0 ? FZ : 0) | FN | (((hl^v^r)>>>8) & FH) |
       (((hl^v) & (hl^r) & 0x8000)>>>13) | ((r>>>16) & FC);
    setHL(r & 0xffff);
    mem.ackBUSRQ_16();
  }
  private void daa(){
    int a= A, c= F & FC, h, diff= 0;
    if((F & FH)!=0 || (a & 0x0f)>9){ diff= 0x06; }
    // The correction is 0x06 when H is set or the low nibble exceeds 9, plus 0x60 when C is set or
    // A exceeds 0x99; the second case also forces carry. Example: ADD 0x15+0x27 gives 0x3C,
    // corrected to 0x42.
    if(c!=0 || a>0x99){ diff|= 0x60; c= FC; }
    // After a subtraction, H stays set only if it was set and the low nibble is below 6; after an
    // addition, H is set when the low nibble exceeds 9.
    if((F & FN)!=0){ h= ((F & FH)!=0 && (a & 0x0f)<6) ? FH : 0; a= (a-diff) & 0xff; }
    else{ h= (a & 0x0f)>9 ? FH : 0; a= (a+diff) & 0xff; }
    F= SZ53P[a] | c | h | (F & FN);
    A= a;
  }
  // RLC RRC RL RR SLA SRA SLL SRL
  private int rot(int y, int v){
    int r, c;
    switch(y){
      case 0: c= v>>>7; r= ((v<<1) | c) & 0xff; break;
      case 1: c= v & 1; r= (v>>>1) | (c<<7); break;
      case 2: c= v>>>7; r= ((v<<1) | (F & FC)) & 0xff; break;
      case 3: c= v & 1; r= (v>>>1) | ((F & FC)<<7); break;
      case 4: c= v>>>7; r= (v<<1) & 0xff; break;
      case 5: c= v & 1; r= (v>>>1) | (v & 0x80); break;
      // SLL shifts a 1 into bit 0.
      case 6: c= v>>>7; r= ((v<<1) | 1) & 0xff; break;
      default: c= v & 1; r= v>>>1; break;
    }
    F= SZ53P[r] | c;
    return r;
  }
  // x: source of bits 3 and 5
  private void bit(int y, int v, int x){
    int m= v & (1<<y);
    // Z and P are both set when the tested bit is clear; S is set only for bit 7 when that bit is
    // set.
    F= (F & FC) | FH | (x & F53) | (m==0 ? FZ | FP : 0) | (m & FS);
  }

  // ----- block instructions (d: +1 or -1)
  private void ldx(int d){
    // BC is decremented before the copy; P/V then reports whether it is non-zero, which is what
    // the LDIR/LDDR repeat test reads.
    int hl= HL(), de= (D<<8) | E, bc= (((B<<8) | C)-1) & 0xffff;
    int v= mem.read(hl);
    mem.write(de, v);
    setHL((hl+d) & 0xffff);
    de= (de+d) & 0xffff; D= de>>>8; E= de & 0xff;
    B= bc>>>8; C= bc & 0xff;
    int n= v+A;
    // The undocumented bits come from v+A, with bit 3 going to F3 and bit 1 to F5. Example: 0x0A
    // sets both.
    F= (F & (FS | FZ | FC)) | (bc!=0 ? FP : 0) | (n & F3) | ((n<<4) & F5);
  }
  private void cpx(int d){
    int hl= HL(), bc= (((B<<8) | C)-1) & 0xffff;
    int v= mem.read(hl), r= (A-v) & 0xff;
    setHL((hl+d) & 0xffff);
    B= bc>>>8; C= bc & 0xff;
    // n is the result minus the half-borrow, and it feeds the undocumented bits 3 and 5 in the
    // same way as in ldx.
    int h= (A^v^r) & FH, n= r-(h>>>4);
    F= (F & FC) | FN | (SZ53[r] & (FS | FZ)) | h | (bc!=0 ? FP : 0) | (n & F3) | ((n<<4) & F5);
  }
  private void inx(int d){
    int hl= HL();
    int v= io.read(C) & 0xff;
    mem.ackBUSRQ_IO();
    mem.write(hl, v);
    setHL((hl+d) & 0xffff);
    B= (B-1) & 0xff;
    // k adds the byte to C stepped by d; a sum over 0xFF sets both H and C, and P is the parity of
    // (k&7) XOR B.
    int k= v+((C+d) & 0xff);
    F= SZ53[B] | ((v>>>6) & FN) | (k>0xff ? FH | FC : 0) | (SZ53P[(k & 7)^B] & FP);
  }
  private void outx(int d){
    int hl= HL();
    int v= mem.read(hl);
    B= (B-1) & 0xff;
    io.write(C, v);
    mem.ackBUSRQ_IO();
    setHL((hl+d) & 0xffff);
    // For output, k uses L after HL has already been stepped.
    int k= v+L;
    F= SZ53[B] | ((v>>>6) & FN) | (k>0xff ? FH | FC : 0) | (SZ53P[(k & 7)^B] & FP);
  }
  // a repeating block instruction runs again while cond holds
  private int repeat(boolean cond){
    if(!cond){ return 16; }
    // Moving PC back over the two-byte ED instruction makes the next execute() repeat it, so
    // interrupts can be taken between steps.
    PC= (PC-2) & 0xffff;
    mem.ackBUSRQ_16();
    return 21;
  }

  // ----- unprefixed
  private int exec(int op){
    int v, w;
    switch(op){
      case 0x00: return 4; // NOP
      // op>>>4 is 0 to 3 here, selecting BC, DE, HL or SP.
      case 0x01: case 0x11: case 0x21: case 0x31: setRP(op>>>4, imm16()); return 10;
      case 0x02: mem.write((B<<8) | C, A); return 7;
      case 0x12: mem.write((D<<8) | E, A); return 7;
      case 0x03: case 0x13: case 0x23: case 0x33: // INC rr
        w= op>>>4; setRP(w, (getRP(w)+1) & 0xffff); mem.ackBUSRQ_M1(); return 6;
      case 0x0b: case 0x1b: case 0x2b: case 0x3b: // DEC rr
        w= op>>>4; setRP(w, (getRP(w)-1) & 0xffff); mem.ackBUSRQ_M1(); return 6;
      case 0x04: B= inc(B); return 4;
      case 0x0c: C= inc(C); return 4;
      case 0x14: D= inc(D); return 4;
      case 0x1c: E= inc(E); return 4;
      case 0x24: H= inc(H); return 4;
      case 0x2c: L= inc(L); return 4;
      case 0x3c: A= inc(A); return 4;
      case 0x05: B= dec(B); return 4;
      case 0x0d: C= dec(C); return 4;
      case 0x15: D= dec(D); return 4;
      case 0x1d: E= dec(E); return 4;
      case 0x25: H= dec(H); return 4;
      case 0x2d: L= dec(L); return 4;
      case 0x3d: A= dec(A); return 4;
      case 0x34: w= HL(); mem.write(w, inc(mem.read(w))); return 11;
      case 0x35: w= HL(); mem.write(w, dec(mem.read(w))); return 11;
      case 0x06: B= imm8(); return 7;
      case 0x0e: C= imm8(); return 7;
      case 0x16: D= imm8(); return 7;
      case 0x1e: E= imm8(); return 7;
      case 0x26: H= imm8(); return 7;
      case 0x2e: L= imm8(); return 7;
      case 0x3e: A= imm8(); return 7;
      case 0x36: mem.write(HL(), imm8()); return 10;
      case 0x07: // RLCA
        A= ((A<<1) | (A>>>7)) & 0xff; F= (F & (FS | FZ | FP)) | (A & (F53 | FC)); return 4;
      case 0x0f: // RRCA
        v= A & 1; A= (A>>>1) | (v<<7); F= (F & (FS | FZ | FP)) | (A & F53) | v; return 4;
      case 0x17: // RLA
        v= A>>>7; A= ((A<<1) | (F & FC)) & 0xff; F= (F & (FS | FZ | FP)) | (A & F53) | v; return 4;
      case 0x1f: // RRA
        v= A & 1; A= (A>>>1) | ((F & FC)<<7); F= (F & (FS | FZ | FP)) | (A & F53) | v; return 4;
      case 0x08: w= (A<<8) | F; A= AF2>>>8; F= AF2 & 0xff; AF2= w; return 4;
      case 0x09: case 0x19: case 0x29: case 0x39: setHL(add16(HL(), getRP(op>>>4))); return 11;
      case 0x0a: A= mem.read((B<<8) | C); return 7;
      case 0x1a: A= mem.read((D<<8) | E); return 7;
      case 0x10: // DJNZ
        mem.ackBUSRQ_M1();
        B= (B-1) & 0xff;
        // DJNZ takes 13 T-states when it jumps and 8 otherwise; imm8() skips the unused offset.
        if(B!=0){ return jr()+1; }
        imm8(); return 8;
      case 0x18: return jr();
      case 0x20: case 0x28: case 0x30: case 0x38: // JR cc
        if(cond((op>>>3) & 3)){ return jr(); }
        imm8(); return 7;
      case 0x22: w= imm16(); mem.write16(w, L, H); return 16;
      case 0x2a: setHL(mem.read16(imm16())); return 16;
      case 0x32: mem.write(imm16(), A); return 13;
      case 0x3a: A= mem.read(imm16()); return 13;
      case 0x27: daa(); return 4;
      case 0x2f: A^= 0xff; F= (F & (FS | FZ | FP | FC)) | FH | FN | (A & F53); return 4;
      case 0x37: F= (F & (FS | FZ | FP)) | FC | (A & F53); return 4;
      // The old carry is copied into H, then the XOR flips C.
      case 0x3f: F= ((F & (FS | FZ | FP | FC)) | ((F & FC)<<4) | (A & F53))^FC; return 4;
      case 0x76: // HALT
        if(noINT){ IFF1= IFF2= false; return 4; } // nothing can wake it: go on as if an interrupt ran NOP
        halt= true; return 4;
      case 0xc0: case 0xc8: case 0xd0: case 0xd8: case 0xe0: case 0xe8: case 0xf0: case 0xf8: // RET cc
        mem.ackBUSRQ_M1();
        // RET cc takes 11 T-states when taken and 5 when not.
        if(cond((op>>>3) & 7)){ PC= pop(); return 11; }
        return 5;
      case 0xc9: PC= pop(); return 10;
      // (op>>>4)&3 gives 0 to 2 here, so POP AF is handled separately below.
      case 0xc1: case 0xd1: case 0xe1: setRP((op>>>4) & 3, pop()); return 10;
      case 0xf1: w= pop(); A= w>>>8; F= w & 0xff; return 10;
      case 0xc5: case 0xd5: case 0xe5: mem.ackBUSRQ_M1(); push(getRP((op>>>4) & 3)); return 11;
      case 0xf5: mem.ackBUSRQ_M1(); push((A<<8) | F); return 11;
      case 0xc2: case 0xca: case 0xd2: case 0xda: case 0xe2: case 0xea: case 0xf2: case 0xfa: // JP cc
        w= imm16();
        // The address is always read, so the cost is 10 T-states whether or not the jump happens.
        if(cond((op>>>3) & 7)){ PC= w; }
        return 10;
      case 0xc3: PC= imm16(); return 10;
      case 0xc4: case 0xcc: case 0xd4: case 0xdc: case 0xe4: case 0xec: case 0xf4: case 0xfc: // CALL cc
        w= imm16();
        if(cond((op>>>3) & 7)){ push(PC); PC= w; return 17; }
        return 10;
      case 0xcd: w= imm16(); push(PC); PC= w; return 17;
      case 0xc6: case 0xce: case 0xd6: case 0xde: case 0xe6: case 0xee: case 0xf6: case 0xfe:
        // Bits 3-5 pick the ALU operation: ADD, ADC, SUB, SBC, AND, XOR, OR or CP.
        alu((op>>>3) & 7, imm8()); return 7;
      case 0xc7: case 0xcf: case 0xd7: case 0xdf: case 0xe7: case 0xef: case 0xf7: case 0xff: // RST
        mem.ackBUSRQ_M1(); push(PC); PC= op & 0x38; return 11;
      case 0xcb: return execCB();
      case 0xed: return execED();
      case 0xdd: case 0xfd: return execXY(op);
      // Only the immediate byte is passed as the port number.
      case 0xd3: v= imm8(); io.write(v, A); mem.ackBUSRQ_IO(); return 11;
      case 0xdb: v= imm8(); A= io.read(v) & 0xff; mem.ackBUSRQ_IO(); return 11;
      case 0xd9: // EXX
        w= (B<<8) | C; B= BC2>>>8; C= BC2 & 0xff; BC2= w;
        w= (D<<8) | E; D= DE2>>>8; E= DE2 & 0xff; DE2= w;
        w= (H<<8) | L; H= HL2>>>8; L= HL2 & 0xff; HL2= w;
        return 4;
      case 0xe3: w= mem.read16(SP); mem.write16(SP, L, H); setHL(w); return 19;
      case 0xe9: PC= HL(); return 4;
      case 0xeb: w= H; H= D; D= w; w= L; L= E; E= w; return 4;
      case 0xf3: IFF1= IFF2= false; return 4;
      // Both flip-flops are set at once; eiDelay postpones acceptance by one instruction.
      case 0xfb: IFF1= IFF2= true; eiDelay= true; return 4;
      case 0xf9: SP= HL(); mem.ackBUSRQ_M1(); return 6;
      default:
        if(op<0x80){ // LD r,r'
          int src= op & 7, dst= (op>>>3) & 7;
          // Register index 6 means (HL); 0x76 never reaches here because HALT has its own case.
          if(src==6){ setReg(dst, mem.read(HL())); return 7; }
          if(dst==6){ mem.write(HL(), getReg(src)); return 7; }
          setReg(dst, getReg(src)); return 4;
        }
        if((op & 7)==6){ alu((op>>>3) & 7, mem.read(HL())); return 7; }
        alu((op>>>3) & 7, getReg(op & 7)); return 4;
    }
  }

  // ----- CB
  private int execCB(){
    int op= fetch(), r= op & 7, y= (op>>>3) & 7;
    // (HL) is read once, and the value is shared by the rotate, BIT, RES and SET groups.
    int v= (r==6) ? mem.read(HL()) : getReg(r);
    switch(op>>>6){
      case 0: v= rot(y, v); break;
      // BIT b,r takes bits 3 and 5 from the tested value itself.
      case 1: bit(y, v, v); return r==6 ? 12 : 8;
      case 2: v&= ~(1<<y); break;
      default: v|= 1<<y; break;
    }
    if(r==6){ mem.write(HL(), v); return 15; }
    setReg(r, v); return 8;
  }

  // ----- ED
  private int execED(){
    int op= fetch(), v, w;
    switch(op){
      case 0x40: case 0x48: case 0x50: case 0x58: case 0x60: case 0x68: case 0x70: case 0x78: // IN r,(C)
        v= io.read(C) & 0xff; mem.ackBUSRQ_IO();
        // IN r,(C) keeps the carry and sets S, Z, 5, 3 and parity from the input; opcode 0x70 only
        // sets the flags.
        F= (F & FC) | SZ53P[v];
        if(op!=0x70){ setReg((op>>>3) & 7, v); }
        return 12;
      case 0x41: case 0x49: case 0x51: case 0x59: case 0x61: case 0x69: case 0x71: case 0x79: // OUT (C),r
        // Opcode 0x71 outputs 0.
        io.write(C, op==0x71 ? 0 : getReg((op>>>3) & 7)); mem.ackBUSRQ_IO(); return 12;
      case 0x42: case 0x52: case 0x62: case 0x72: sbc16(getRP((op>>>4) & 3)); return 15;
      case 0x4a: case 0x5a: case 0x6a: case 0x7a: adc16(getRP((op>>>4) & 3)); return 15;
      case 0x43: case 0x53: case 0x63: case 0x73: // LD (nn),rr
        w= imm16(); v= getRP((op>>>4) & 3); mem.write16(w, v & 0xff, v>>>8); return 20;
      case 0x4b: case 0x5b: case 0x6b: case 0x7b: setRP((op>>>4) & 3, mem.read16(imm16())); return 20;
      case 0x44: case 0x4c: case 0x54: case 0x5c: case 0x64: case 0x6c: case 0x74: case 0x7c: // NEG
        // A is cleared and the old A is subtracted, giving 0-v with SUB flags; for example, v=1
        // gives A=0xFF with C set.
        v= A; A= 0; alu(2, v); return 8;
      // Unlike RETN, RETI also notifies the interrupt controller.
      case 0x4d: PC= pop(); IFF1= IFF2; ic.reti(); return 14; // RETI
      case 0x45: case 0x55: case 0x5d: case 0x65: case 0x6d: case 0x75: case 0x7d: // RETN
        PC= pop(); IFF1= IFF2; return 14;
      case 0x46: case 0x4e: case 0x66: case 0x6e: IM= 0; return 8;
      case 0x56: case 0x76: IM= 1; return 8;
      case 0x5e: case 0x7e: IM= 2; return 8;
      case 0x47: mem.ackBUSRQ_M1(); I= A; return 9;
      case 0x4f: mem.ackBUSRQ_M1(); R= A; R7= A & 0x80; return 9;
      case 0x57: mem.ackBUSRQ_M1(); A= I; F= (F & FC) | SZ53[A] | (IFF2 ? FP : 0); return 9;
      case 0x5f: mem.ackBUSRQ_M1(); A= (R & 0x7f) | R7; F= (F & FC) | SZ53[A] | (IFF2 ? FP : 0); return 9;
      case 0x67: // RRD
        w= HL(); v= mem.read(w);
        // Example: A=0x12 and (HL)=0x34 give (HL)=0x23 and A=0x14.
        mem.write(w, ((A<<4) | (v>>>4)) & 0xff); A= (A & 0xf0) | (v & 0x0f);
        F= (F & FC) | SZ53P[A]; return 18;
      case 0x6f: // RLD
        w= HL(); v= mem.read(w);
        // Example: A=0x12 and (HL)=0x34 give (HL)=0x42 and A=0x13.
        mem.write(w, ((v<<4) | (A & 0x0f)) & 0xff); A= (A & 0xf0) | (v>>>4);
        F= (F & FC) | SZ53P[A]; return 18;
      case 0xa0: ldx(1); return 16;
      case 0xa8: ldx(-1); return 16;
      case 0xa1: cpx(1); return 16;
      case 0xa9: cpx(-1); return 16;
      case 0xa2: inx(1); return 16;
      case 0xaa: inx(-1); return 16;
      case 0xa3: outx(1); return 16;
      case 0xab: outx(-1); return 16;
      case 0xb0: ldx(1); return repeat((F & FP)!=0);
      case 0xb8: ldx(-1); return repeat((F & FP)!=0);
      // The compare repeats only while BC is non-zero (P set) and no match was found (Z clear).
      case 0xb1: cpx(1); return repeat((F & (FP | FZ))==FP);
      case 0xb9: cpx(-1); return repeat((F & (FP | FZ))==FP);
      case 0xb2: inx(1); return repeat(B!=0);
      case 0xba: inx(-1); return repeat(B!=0);
      case 0xb3: outx(1); return repeat(B!=0);
      case 0xbb: outx(-1); return repeat(B!=0);
      // Any other opcode, including an unlisted ED code, just costs 8 T-states.
      default: return 8; // undefined: NOP
    }
  }

  // ----- DD/FD
  private int execXY(int pre){
    int t= 0, op;
    for(;;){ // a repeated prefix only costs 4
      // XY is reloaded on every pass, so the last of several prefixes decides whether IX or IY is
      // used.
      XY= (pre==0xdd) ? IX : IY;
      op= fetch();
      if(op!=0xdd && op!=0xfd){ break; }
      // Each extra prefix adds 4 T-states, and fetch() has already counted it in R.
      pre= op; t+= 4;
    }
    t+= execXY1(op);
    // Changes made to XY land in IX or IY, chosen by the last prefix.
    if(pre==0xdd){ IX= XY; } else{ IY= XY; }
    return t;
  }
  // address XY+d, with the 5 T-states of the addition
  private int disp(){
    int d= (byte)imm8();
    mem.ackBUSRQ_JR();
    return (XY+d) & 0xffff;
  }
  private int execXY1(int op){
    int v, w;
    switch(op){
      case 0x09: case 0x19: case 0x39: XY= add16(XY, getRP(op>>>4)); return 15;
      // This has its own case because getRP(2) would return HL, not XY.
      case 0x29: XY= add16(XY, XY); return 15;
      case 0x21: XY= imm16(); return 14;
      case 0x22: w= imm16(); mem.write16(w, XY & 0xff, XY>>>8); return 20;
      case 0x2a: XY= mem.read16(imm16()); return 20;
      case 0x23: XY= (XY+1) & 0xffff; mem.ackBUSRQ_M1(); return 10;
      case 0x2b: XY= (XY-1) & 0xffff; mem.ackBUSRQ_M1(); return 10;
      case 0x24: XY= (XY & 0xff) | (inc(XY>>>8)<<8); return 8;
      case 0x25: XY= (XY & 0xff) | (dec(XY>>>8)<<8); return 8;
      case 0x2c: XY= (XY & 0xff00) | inc(XY & 0xff); return 8;
      case 0x2d: XY= (XY & 0xff00) | dec(XY & 0xff); return 8;
      case 0x26: XY= (XY & 0xff) | (imm8()<<8); return 11;
      case 0x2e: XY= (XY & 0xff00) | imm8(); return 11;
      case 0x34: w= disp(); mem.write(w, inc(mem.read(w))); return 23;
      case 0x35: w= disp(); mem.write(w, dec(mem.read(w))); return 23;
      case 0x36: w= disp(); mem.write(w, imm8()); return 19;
      case 0xcb: return execXYCB();
      case 0xe1: XY= pop(); return 14;
      case 0xe3: w= mem.read16(SP); mem.write16(SP, XY & 0xff, XY>>>8); XY= w; return 23;
      case 0xe5: mem.ackBUSRQ_M1(); push(XY); return 15;
      case 0xe9: PC= XY; return 8;
      case 0xf9: SP= XY; mem.ackBUSRQ_M1(); return 10;
      default:
        // When (IX+d) or (IY+d) is an operand, the other operand uses the plain H and L; only
        // register-to-register forms map H and L to the halves of XY.
        if(op>=0x40 && op<0xc0 && op!=0x76){
          int src= op & 7, y= (op>>>3) & 7;
          if(op<0x80){ // LD
            if(src==6){ setReg(y, mem.read(disp())); return 19; }
            if(y==6){ v= disp(); mem.write(v, getReg(src)); return 19; }
            setRegXY(y, getRegXY(src)); return 8;
          }
          if(src==6){ alu(y, mem.read(disp())); return 19; }
          alu(y, getRegXY(src)); return 8;
        }
        // The prefixed opcode runs unprefixed, so any H, L or (HL) it uses refers to the plain
        // registers; only the prefix's 4 T-states are added.
        return 4+exec(op); // the prefix has no effect
    }
  }
  // DDCB/FDCB: d and the opcode are plain reads
  private int execXYCB(){
    // The displacement comes before the opcode byte and both are plain reads, so R counts only the
    // two prefix bytes.
    int w= disp(), op= imm8(), y= (op>>>3) & 7;
    int v= mem.read(w);
    switch(op>>>6){
      case 0: v= rot(y, v); break;
      // BIT here takes bits 3 and 5 from the high byte of the address.
      case 1: bit(y, v, w>>>8); return 20;
      case 2: v&= ~(1<<y); break;
      default: v|= 1<<y; break;
    }
    mem.write(w, v);
    // Register index 6 is the memory-only form; the other indexes also store the result in that
    // register.
    if((op & 7)!=6){ setReg(op & 7, v); } // undocumented copy to a register
    return 23;
  }
}
