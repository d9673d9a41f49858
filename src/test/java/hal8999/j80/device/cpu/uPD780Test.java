package hal8999.j80.device.cpu;

import static org.junit.Assert.*;

import hal8999.j80.disk.DiskMemory;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class uPD780Test {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /** Flat 64 KiB RAM that counts opcode fetches; Memory80Test runs the CPU on Memory80's array. */
  public static final class RAM extends Memory {
    final int[] m;
    RAM() { this(new int[0x10000]); }
    public RAM(int[] m) { this.m=m; }
    int m1, ack16, ackIO;
    public int readM1(int a) { m1++; return m[a]; }
    public int read(int a) { return m[a]; }
    public int read16(int a) { return m[a] | (m[(a+1) & 0xffff]<<8); }
    public void write(int a, int d) { m[a]=d; }
    public void write16(int a, int lo, int hi) { m[a]=lo; m[(a+1) & 0xffff]=hi; }
    public void ackBUSRQ_M1() {}
    public void ackBUSRQ_JR() {}
    public void ackBUSRQ_16() { ack16++; }
    public void ackBUSRQ_IO() { ackIO++; }
  }
  /** Port p reads p ^ 0x5A; the last write is kept. */
  static final class IO extends IOport {
    int port=-1, data=-1;
    public int read(int p) { return p ^ 0x5a; }
    public void write(int p, int d) { port=p; data=d; }
  }

  RAM mem=new RAM();
  IO io=new IO();
  uPD780 cpu;
  int states;

  static int[] hex(String s) {
    String[] t=s.trim().split("\\s+");
    int[] b=new int[t.length];
    for(int i=0; i<t.length; i++) b[i]=Integer.parseInt(t[i],16);
    return b;
  }
  void load(int adrs, String code) { for(int b : hex(code)) mem.m[adrs++]=b; }
  int reg(String name) {
    Matcher m=Pattern.compile("(^| )"+Pattern.quote(name)+"=([0-9A-F]+)").matcher(cpu.getStatus());
    assertTrue(name,m.find());
    return Integer.parseInt(m.group(2),16);
  }
  /** Runs code placed at 0 until PC leaves it at its end; returns the number of steps. */
  int run(String code, IntCtrler ic) {
    load(0,code);
    int end=hex(code).length, n=0;
    cpu=new uPD780(mem,io,ic);
    for(states=0; reg("PC")!=end; n++) {
      assertTrue("runaway",n<10000);
      states+=cpu.execute();
    }
    return n;
  }
  int run(String code) { return run(code,new IntCtrler()); }
  int F() { return reg("AF") & 0xff; }
  int A() { return reg("AF")>>>8; }

  // ----- a program from the disk unit's ROM file, through DiskMemory
  @Test public void romProgramRunsThroughDiskMemory() throws Exception {
    int[] rom=new int[0x40];
    int i=0;
    for(int b : hex("31 00 80 21 20 00 11 00 40 01 04 00 ED B0 CD 30 00 32 10 40 18 FE")) rom[i++]=b;
    rom[0x20]=1; rom[0x21]=2; rom[0x22]=3; rom[0x23]=4;
    i=0x30;
    for(int b : hex("21 00 40 06 04 AF 86 23 10 FC C9")) rom[i++]=b;
    File f=tmp.newFile("disk.rom");
    byte[] bytes=new byte[rom.length];
    for(i=0; i<rom.length; i++) bytes[i]=(byte)rom[i];
    Files.write(f.toPath(),bytes);
    j80cfg cfg=new j80cfg();
    cfg.rom[4]=f.getPath();
    DiskMemory dm=new DiskMemory(cfg);
    cpu=new uPD780(dm,io,null);
    int t=0;
    for(i=0; i<26; i++) t+=cpu.execute();
    assertEquals(279,t);
    assertTrue(cpu.getStatus().startsWith("PC=0014 SP=8000"));
    for(i=0; i<4; i++) assertEquals(i+1,dm.read(0x4000+i));
    assertEquals(10,dm.read(0x4010));
    assertEquals(0x11,dm.read(0x7ffe));
    assertEquals(0x00,dm.read(0x7fff));
    assertEquals(12,cpu.execute()); // JR $
  }

  // ----- 8-bit and 16-bit arithmetic flags
  @Test public void arithmeticFlags8() {
    run("3E 7F C6 01"); // ADD: 7F+1 overflows into the sign
    assertEquals(0x80,A()); assertEquals(0x94,F());
    run("3E FF C6 01"); // carry out, zero, half carry
    assertEquals(0x00,A()); assertEquals(0x51,F());
    run("37 3E 0F CE 00"); // ADC adds the carry
    assertEquals(0x10,A()); assertEquals(0x10,F());
    run("3E 80 D6 01"); // SUB: overflow, bits 3 and 5 from the result
    assertEquals(0x7F,A()); assertEquals(0x3E,F());
    run("37 3E 00 DE 00"); // SBC borrows
    assertEquals(0xFF,A()); assertEquals(0xBB,F());
    run("3E 00 FE 28"); // CP: A kept, bits 3 and 5 from the operand
    assertEquals(0x00,A()); assertEquals(0xBB,F());
    run("37 3E 7F 3C"); // INC keeps the carry
    assertEquals(0x95,F());
    run("3E 80 3D"); // DEC keeps the carry left by reset
    assertEquals(0x3F,F());
    run("3E F0 E6 0F"); // AND sets H and parity
    assertEquals(0x54,F());
    run("3E 01 ED 44"); // NEG
    assertEquals(0xFF,A()); assertEquals(0xBB,F());
    run("3E 96 B7 2F 3F"); // OR, CPL, CCF
    assertEquals(0x69,A()); assertEquals(0x29,F() & 0x3B); // H <- old C (0), C set, 3/5 from A
  }

  @Test public void arithmeticFlags16() {
    run("21 00 80 11 00 80 19"); // ADD HL,DE: carry, Z/S untouched
    assertEquals(0x0000,reg("HL")); assertEquals(0xC1,F() & 0xC3);
    run("21 00 0F 01 00 01 09"); // half carry from bit 11
    assertEquals(0x1000,reg("HL")); assertEquals(0x10,F() & 0x13);
    run("37 21 FF 7F 11 00 00 ED 5A"); // ADC HL,DE: overflow
    assertEquals(0x8000,reg("HL")); assertEquals(0x94,F());
    run("B7 21 00 80 11 01 00 ED 52"); // SBC HL,DE: overflow, half borrow
    assertEquals(0x7FFF,reg("HL")); assertEquals(0x3E,F());
    run("37 21 01 00 11 00 00 ED 52"); // zero
    assertEquals(0x0000,reg("HL")); assertEquals(0x42,F());
    assertEquals(10+10+4+15,states);
  }

  @Test public void daa() {
    run("3E 15 C6 27 27"); // 15+27=3C -> 42
    assertEquals(0x42,A()); assertEquals(0x14,F() & 0xD7);
    run("3E 99 C6 01 27"); // 99+01 -> 00, carry
    assertEquals(0x00,A()); assertEquals(0x55,F() & 0xD7);
    run("3E 42 D6 15 27"); // 42-15=2D -> 27
    assertEquals(0x27,A()); assertEquals(0x06,F() & 0xD7);
    run("3E 10 D6 20 27"); // 10-20=F0 borrow -> 90
    assertEquals(0x90,A()); assertEquals(0x87,F() & 0xD7);
  }

  // ----- rotates and shifts
  @Test public void rotatesAndShifts() {
    run("3E 81 07"); // RLCA keeps S, Z, P/V
    assertEquals(0x03,A()); assertEquals(0x01,F() & 0x3B);
    run("37 3E 01 1F"); // RRA: carry in, bit 0 out
    assertEquals(0x80,A()); assertEquals(0x01,F() & 0x13);
    run("06 81 CB 28"); // SRA B
    assertEquals(0xC0,reg("BC")>>>8); assertEquals(0x85,F());
    run("0E 80 CB 31"); // SLL C
    assertEquals(0x01,reg("BC") & 0xff); assertEquals(0x01,F());
    load(0x8000,"81");
    run("21 00 80 B7 CB 16"); // RL (HL)
    assertEquals(0x02,mem.m[0x8000]); assertEquals(0x01,F());
    load(0x8000,"34");
    run("21 00 80 3E 12 ED 6F"); // RLD
    assertEquals(0x13,A()); assertEquals(0x42,mem.m[0x8000]);
    load(0x8000,"34");
    run("21 00 80 3E 12 ED 67"); // RRD
    assertEquals(0x14,A()); assertEquals(0x23,mem.m[0x8000]); assertEquals(0x04,F() & 0xC4);
    run("06 80 CB 78 CB 40"); // BIT 7,B then BIT 0,B
    assertEquals(0x54,F() & 0xD4);
  }

  // ----- block moves and searches
  @Test public void blockMovesAndSearches() {
    load(0x8000,"11 22 33");
    int steps=run("21 00 80 11 00 90 01 03 00 ED B0");
    assertEquals(3+3,steps); // one step per byte
    assertEquals(30+21+21+16,states);
    assertEquals(2,mem.ack16); // the bus is free in each repeat cycle
    assertEquals(0x33,mem.m[0x9002]); assertEquals(0x9003,reg("DE")); assertEquals(0,reg("BC"));
    assertEquals(0x00,F() & FP);
    load(0x8000,"AA BB CC");
    run("21 02 80 11 02 90 01 02 00 ED B8"); // LDDR stops after BC bytes
    assertEquals(0xCC,mem.m[0x9002]); assertEquals(0xBB,mem.m[0x9001]); assertEquals(0x11,mem.m[0x9000]);
    assertEquals(0x8000,reg("HL"));
    load(0x8000,"01 02 03 04");
    run("21 00 80 01 04 00 3E 02 ED B1"); // CPIR stops on the match
    assertEquals(0x8002,reg("HL")); assertEquals(2,reg("BC"));
    assertEquals(FZ | FP | FN,F() & (FZ | FP | FN));
    run("21 00 80 01 04 00 3E 09 ED B1"); // not found: BC runs out
    assertEquals(0x8004,reg("HL")); assertEquals(0,reg("BC"));
    assertEquals(FN,F() & (FZ | FP | FN));
    load(0x8000,"07");
    run("21 00 80 01 01 00 3E 07 ED A9"); // CPD, single step
    assertEquals(0x7FFF,reg("HL")); assertEquals(FZ | FN,F() & (FZ | FP | FN));
  }

  @Test public void blockIOUsesThe8BitPortAndCountsB() {
    load(0x8000,"12 34");
    run("21 00 80 01 E8 02 ED B3"); // OTIR, B=2, C=E8
    assertEquals(0xE8,io.port); assertEquals(0x34,io.data); assertEquals(0,reg("BC")>>>8);
    assertEquals(FZ,F() & FZ);
    assertEquals(2,mem.ackIO);
    run("21 00 90 01 F4 01 ED A2"); // INI
    assertEquals(0xF4 ^ 0x5A,mem.m[0x9000]); assertEquals(0x9001,reg("HL"));
    run("01 31 12 ED 78 ED 79"); // IN A,(C) / OUT (C),A
    assertEquals(0x31 ^ 0x5A,A()); assertEquals(0x31,io.port);
    run("3E 77 D3 C1 DB 40");
    assertEquals(0xC1,io.port); assertEquals(0x40 ^ 0x5A,A());
  }

  // ----- conditional jumps and calls
  @Test public void conditionalJumpsAndCalls() {
    // Z clear: JR Z not taken (7), JR NZ taken (12) over a HALT
    run("3E 01 B7 28 02 20 01 76");
    assertEquals(7+4+7+12,states);
    // carry set: CALL NC not taken (10), CALL C taken (17) to a RET C (11)
    run("31 00 00 37 D4 00 10 DC 0D 00 C3 0F 00 D8 00");
    assertEquals(10+4+10+17+11+10,states);
    assertEquals(0x000A,mem.m[0xfffe] | (mem.m[0xffff]<<8));
    // parity even: JP PO not taken, JP PE taken; sign: RET P not taken (5)
    run("3E 03 B7 E2 00 00 EA 0A 00 76 F8");
    assertEquals(7+4+10+10+5,states);
    run("06 03 AF 3C 10 FD"); // DJNZ: 13 taken, 8 on the last
    assertEquals(3,A()); assertEquals(7+4+3*4+2*13+8,states);
  }

  // ----- IX/IY with displacement
  @Test public void indexRegistersWithDisplacement() {
    run("DD 21 10 80 DD 36 FE 55 FD 21 00 80 FD 34 05 DD 7E FE");
    assertEquals(0x55,mem.m[0x800E]); assertEquals(0x01,mem.m[0x8005]); assertEquals(0x55,A());
    assertEquals(14+19+14+23+19,states);
    mem.m1=0;
    run("DD 21 10 80 DD CB F0 FE DD CB F0 46 DD CB F0 06");
    assertEquals(0x01,mem.m[0x8000]); // SET 7 then RLC: 80 -> 01
    assertEquals(2+2+2+2,mem.m1); // DD and CB are fetches, d and opcode are not
    assertEquals(14+23+20+23,states);
    run("DD 21 34 12 DD 7C DD 85 DD 67 DD 29"); // LD A,IXH; ADD A,IXL; LD IXH,A; ADD IX,IX
    assertEquals(0x46,A()); assertEquals(0x8C68,reg("IX"));
    run("21 00 00 DD 21 03 00 DD 66 00"); // LD H,(IX+0) loads H, not IXH
    assertEquals(0x0003,reg("IX")); assertEquals(0xDD,reg("HL")>>>8);
    run("31 00 90 FD 21 CD AB FD E5 DD E1 DD E3 FD F9"); // PUSH IY, POP IX, EX (SP),IX, LD SP,IY
    assertEquals(0x0000,reg("IX")); assertEquals(0xCD,mem.m[0x9000]); assertEquals(0xABCD,reg("SP"));
    run("DD DD FD 21 01 00 DD ED 44"); // redundant prefixes
    assertEquals(4+4+14+4+8,states); assertEquals(1,reg("IY"));
  }

  // ----- interrupts
  @Test public void im2ThroughIntCtrler80WithEIDelay() {
    IntCtrler80 ic=new IntCtrler80();
    ic.setData1(0x08);
    load(0x3004,"00 50"); // vector 4 = level 2
    load(0x5000,"3C FB ED 4D");
    cpu=new uPD780(mem,io,ic);
    load(0,"31 00 F0 3E 30 ED 47 ED 5E FB 00 00 00");
    for(int i=0; i<5; i++) cpu.execute(); // up to EI
    ic.interrupt(2);
    assertEquals(4,cpu.execute()); // the NOP after EI still runs
    assertEquals(0x000B,reg("PC"));
    assertEquals(19,cpu.execute()); // level 2 accepted
    assertEquals(0x5000,reg("PC")); assertEquals(0,reg("IFF1"));
    assertEquals(0x0B,mem.m[0xEFFE]); assertEquals(0x00,mem.m[0xEFFF]);
    ic.interrupt(2);
    assertFalse(ic.isINT()); // masked until RETI
    cpu.execute(); cpu.execute();
    assertEquals(14,cpu.execute()); // RETI right after EI
    assertEquals(0x000B,reg("PC")); assertEquals(0x31,A());
    assertTrue(ic.isINT());
    assertEquals(19,cpu.execute());
    assertEquals(0x5000,reg("PC"));
  }

  @Test public void haltIsLeftByAnInterrupt() {
    IntCtrler80 ic=new IntCtrler80();
    ic.setData1(0x08);
    cpu=new uPD780(mem,io,ic);
    load(0,"31 00 F0 ED 56 FB 76 3C");
    for(int i=0; i<4; i++) cpu.execute();
    mem.m1=0;
    for(int i=0; i<3; i++) assertEquals(4,cpu.execute());
    assertEquals(3,mem.m1); // each HALT cycle is an opcode fetch
    assertEquals(0x0007,reg("PC")); assertEquals(1,reg("HALT"));
    ic.interrupt(1);
    assertEquals(13,cpu.execute()); // IM 1
    assertEquals(0x0038,reg("PC")); assertEquals(0,reg("HALT"));
    assertEquals(0x07,mem.m[0xEFFE]);
    // without an interrupt controller HALT just goes on
    run("FB 76 3C",null);
    assertEquals(0,reg("IFF1"));
  }

  @Test public void rstFromAnEmptyRomAndTheRRegister() {
    for(int i=0; i<0x10000; i++) mem.m[i]=0xff;
    cpu=new uPD780(mem,io,null);
    assertEquals(11,cpu.execute());
    assertEquals(11,cpu.execute());
    assertEquals(0x0038,reg("PC")); assertEquals(0xFFFB,reg("SP"));
    assertEquals(0x39,mem.m[0xFFFB]); assertEquals(0x01,mem.m[0xFFFD]);
    run("3E 7F ED 4F 00 00 ED 5F"); // R counts 7 bits per fetch
    assertEquals(0x03,A());
    run("3E FF ED 4F ED 5F"); // bit 7 is kept
    assertEquals(0x81,A());
  }

  static final int FZ=0x40, FP=0x04, FN=0x02;
}
