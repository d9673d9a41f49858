/*
 * Emulates a 64K memory map. Reads of 0x0000-0x7FFF come from a 32K ROM or, in RAM mode, from main
 * RAM or a selected extended-RAM bank; 0x8000-0xFFFF always uses main RAM. The setters for ports
 * 0x31, 0xE2 and 0xE3 update the shared switches RAMmodeR/RAMmodeW and the arrays RAMr/RAMw, which
 * read and write then consult. Every access adds wait cycles, including whatever crtc.execDMA
 * returns, to a counter that getWait drains. The extended-RAM layout is built once from a packed
 * config into dat2bnk/dat2idx, and the bank selector and the extended-RAM file routines all look
 * values up there.
 */
package hal8999.j80.pc80.memory;

import hal8999.j80.device.cpu.Memory;
import hal8999.j80.j80cfg;
import hal8999.j80.pc80.crtc.Crtc80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Memory80 extends Memory{
  /* public const */ protected static final String IO_DEV_MAIN="MainRAM";
  /* pro const */ private static final String IO_DEV_N80="RAM+CPU";
  /* pro const */ private static final String IO_DEV_E88="Ext.RAM";
  /* pro const */ private static final String DEBUG_DEV_TRACE="Memory[TRACE]";

  // ===== instance variable
  // ----- device
  // main memory
  private Crtc80 crtc;
  /**
   * ROM holds 0x8000 entries for 0x0000-0x7FFF. RAM is the caller's array, and reset and the
   * upper-half paths index it up to 0xFFFF, so it needs at least 0x10000 entries.
   */
  protected int[] ROM, RAM; 
  protected boolean sw0x31; // true:RAMmode
  /**
   * Value returned for a read of port 0xE2, rebuilt on every setData0xE2.
   */
  protected int data0xE2; // S/W ROM/RAM setting
  protected boolean sw0xE2r, sw0xE2w;
  // N88Ext.BASIC RAM
  protected int[][] RAMs;
  /**
   * Arrays behind 0x0000-0x7FFF in RAM mode: either main RAM or RAMs[RAMbank].
   */
  protected int[] RAMr, RAMw;
  // E88ExtRAM
  private int data0xE3;
  /**
   * Index into RAMs of the bank chosen through port 0xE3, or -1 when none is fitted for that
   * value.
   */
  protected int RAMbank;
  /**
   * Both are indexed by a port 0xE3 value. dat2bnk gives the bank number read back, where a mirror
   * gives its base bank. dat2idx gives the RAMs index. Both hold -1 where nothing is fitted.
   */
  private int[] dat2bnk, dat2idx;
  // internal
  protected boolean RAMmodeR,RAMmodeW;
  
  // ----- setting(public)
  protected int waitM1, waitR1, waitROM, wait;
  protected boolean debug;

  // ***** interface *****
  public Memory80(j80cfg cfg, int waitRC, int[] ram, Crtc80 crtc){
    // ROM must exist before init fills it. reset(true) then puts RAM and every port into its
    // power-on state.
    this(ram, cfg.extram, crtc);
    ROM= new int[0x8000];
    init(cfg, ROM);// load ROMs
    setWAIT(waitRC);
    reset(true);
  }

  protected Memory80(int[] ram, int cfg, Crtc80 crtc0){
    RAM= ram;
    crtc= crtc0;

    dat2bnk= new int[0x100];
    dat2idx= new int[0x100];
    // cfg packs three 4-bit masks in bits 0-3, 4-7 and 8-11.
    int exRAM1= cfg & 0x00f;
    int exRAM2= (cfg >>> 4) & 0x00f;
    int exRAM3= (cfg >>> 8) & 0x00f;
    // exRAM1 bits 0-1 cover values with bit 3 clear and bits 2-3 those with bit 3 set. A second or
    // third mask therefore takes its half away from exRAM1, so the two never claim the same value.
    if(exRAM2!=0){ exRAM1&= 0x0c; }
    if(exRAM3!=0){ exRAM1&= 0x03; }
    int idx= 0;
    for(int i= 0; i<0x100; i++){
      // Bit 3 of the value picks the mask and bits 7-6 pick one of its bits. A hit makes the value
      // its own bank with a fresh index.
      int exRAM= (i & 0x08)==0x08 ? exRAM3 : exRAM2;
      if(exRAM!=0 && ((exRAM>>>(i>>>6))&0x01)==0x01){
        dat2bnk[i]= i;
        dat2idx[i]= idx++;
      }
      else if(exRAM1!=0 && ((exRAM1>>>((i>>>2)&0x03))&0x01)==0x01){
        // Otherwise bits 3-2 pick an exRAM1 bit. Only values up to 0x0F get a fresh index; higher
        // ones mirror their low nibble. Example: cfg=0x001 gives values 0x00-0x03 indices 0-3, and
        // 0x10 maps to bank 0x00, index 0.
        dat2bnk[i]= i & 0x0f;
        dat2idx[i]= i> 0x0f ? dat2idx[i&0x0f] : idx++;
      }
      else{ dat2bnk[i]= dat2idx[i]= -1; }
    }
    if(idx>0){
      // One 0x8000-entry (32K) array per distinct index; mirrors share one.
      RAMs= new int[idx][0x8000];
      printExtRAM();
      // 拡張RAM統計表示
      System.out.println("拡張RAM :");
      if(exRAM1!=0){
        int nkb= 0;
        // Each exRAM1 bit covers four values below 0x10, hence 4 banks per bit; each exRAM2/exRAM3
        // bit covers 32 values.
        for(int i= 0; i<4; i++){ nkb+= 4*((exRAM1>>>i)&0x01); }
        System.out.println(
          "  PC-8801-02N系     : "+Utilities80.fillSpace(nkb*32,4)+
          "KB ("+Utilities80.fillSpace(nkb,3)+"bank)");
      }
      if(exRAM2!=0){
        int nkb= 0;
        for(int i= 0; i<4; i++){ nkb+= 32*((exRAM2>>>i)&0x01); }
        System.out.println(
          "  PIO-8234系(CS1=0) : "+(nkb*32)+
          "KB ("+Utilities80.fillSpace(nkb,3)+"bank)");
      }
      if(exRAM3!=0){
        int nkb= 0;
        for(int i= 0; i<4; i++){ nkb+= 32*((exRAM3>>>i)&0x01); }
        System.out.println(
          "  PIO-8234系(CS1=1) : "+(nkb*32)+
          "KB ("+Utilities80.fillSpace(nkb,3)+"bank)");
      }
      System.out.println(
        "               合計 : "+Utilities80.fillSpace(idx*32,4)+
        "KB ("+Utilities80.fillSpace(idx,3)+"bank)");
    }
  }
  /**
   * Prints one row per 16 values, with bit-3-clear values in the left group, showing each RAMs
   * index or "--".
   */
  private final void printExtRAM(){
    if(RAMs==null){ return; }
    System.out.println("PC-8801-02N タイプ拡張RAM 実装状態＆j80内部MAP :");
    System.out.println("       |          CS1=0          |          CS1=1          ");
    System.out.println("       | 00 01 02 03 04 05 06 07 | 08 09 0A 0B 0C 0D 0E 0F ");
    System.out.println("-------+-------------------------+-------------------------");
    for(int i= 0; i<0x100; i+=0x10){
      System.out.print(" "+Utilities80.toHex(i,1)); System.out.print("-"); System.out.print(Utilities80.toHex(i+15,1));
      for(int ii= i; ii<i+0x10; ii+=0x08){
        System.out.print(" |");
        for(int j= ii; j<ii+8; j++){
          if(dat2idx[j]==-1){ System.out.print(" --"); } // no mem
          else{ System.out.print(" "+Utilities80.toHex(dat2idx[j],1)); }
        }
      }
    System.out.print("\n");
    }
    // 拡張RAM統計表示に続く
  }
  protected final void init(j80cfg cfg, int[] rom){
    // The two images fill 0x6000 plus 0x2000 entries, the whole 0x8000 ROM.
    initROM("BIOS[R_80]", rom, 0x0000, 0x6000, cfg.rom[0], cfg.add[0]);
    initROM("BIOS[USR0]", rom, 0x6000, 0x2000, cfg.rom[1], cfg.add[1]);
  }
  public void reset(boolean clear){
    if(clear){ // clear RAM
      // Fills 0x0000-0xFFFF with alternating 64-entry runs of 0xFF and 0x00, starting with 0xFF.
      for(int l= 0xff, idx=0; idx<0x10000; idx+=64){
        for(int j= idx; j<idx+64; j++){ RAM[j]= l; }
        l^= 0xff;
      }
      clearExtRAM();
    }
    // sw0x31 is cleared directly, so setData0xE2 has to follow to recompute RAMmodeR/RAMmodeW.
    // setData0xE3(0) then selects the bank for value 0 or falls back to main RAM.
    sw0x31= false;
    setData0xE2(0);
    setData0xE3(0);
    wait= 0;
  }
  protected final void clearExtRAM(){
    if(RAMs!=null){
      for(int i= 0; i<RAMs.length; i++){
        int[] ram= RAMs[i];
        for(int j= 0; j<0x8000; j++){ ram[j]= 0; } // clear extRAM
      }
    }
  }
  public void setWAIT(int rc){
    // rc bit 6 set gives 0 extra cycles and clear gives 1; waitR1 ends up equal to both.
    waitM1= waitROM= 1-((rc>>>6)&0x01);
    waitR1= waitM1 | waitROM;
  }
  public void setCLOCK(int rc){}
  /**
   * Returns the cycles gathered since the last call and zeroes the counter.
   */
  public final int getWait(){ int wt= wait; wait= 0; return wt; }
  public void setData0x31(int data){
    // Bit 1 turns on RAM mode for both reads and writes; the 0xE2 read and write flags can still
    // switch each direction on by themselves.
    sw0x31= (data&0x02)==0x02;
    RAMmodeR= sw0x31 || sw0xE2r;
    RAMmodeW= sw0x31 || sw0xE2w;
  }
  public void setData0xE2(int data){
    if(RAMbank>-1){ // eRAM
      // The readback inverts bits 0 and 4 and sets all others, so data 0x01 reads back as 0xFE.
      // Bit 0 maps the bank for reads, bit 4 for writes.
      data0xE2= (data^0x11) | 0xee;
      RAMr= (sw0xE2r= ((data&0x01)==0x01)) ? RAMs[RAMbank] : RAM;
      RAMw= (sw0xE2w= ((data&0x10)==0x10)) ? RAMs[RAMbank] : RAM;
      RAMmodeR= sw0x31 || sw0xE2r;
      RAMmodeW= sw0x31 || sw0xE2w;
    }
    else{ // no eRAM
      // Without a bank the flags still switch RAM mode, but both directions use main RAM.
      data0xE2= 0xff;
      sw0xE2r= ((data&0x01)!=0);
      sw0xE2w= ((data&0x10)!=0);
      RAMmodeR= sw0x31 || sw0xE2r;
      RAMmodeW= sw0x31 || sw0xE2w;
      RAMr= RAMw= RAM;
     }
  }
  public final void setData0xE3(int data){
    // data must be 0x00-0xFF to index the table. A mirror such as 0x10 reads back as its base bank
    // 0x00.
    int banks= dat2bnk[data];
    if(banks>-1){ // RAM設定
      RAMbank= dat2idx[data];
      data0xE3= banks;
      RAMr= sw0xE2r ? RAMs[RAMbank] : RAM;
      RAMw= sw0xE2w ? RAMs[RAMbank] : RAM;
    }
    else{ RAMbank= -1; data0xE3= 0xff; RAMr= RAMw= RAM; }
  }
  public final int getData0xE2(){ return data0xE2; }
  public final int getData0xE3(){ return data0xE3; }

  // j80独自拡張
  public final void setDebug(boolean debug0){
    Utilities80.printMessage(DEBUG_DEV_TRACE, debug0);
    debug= debug0;
  }
  /* override DeviceManager */
  public File saveMainRAM(File fl0){
    // chk path
    fl0= Utilities80.checkSaveFile(IO_DEV_MAIN, fl0);
    // A directory result means nothing is written and the path is returned unchanged.
    if(fl0.isDirectory()){ return fl0; }
    else{ Utilities80.printSaveMessage(IO_DEV_MAIN, fl0, false); }
    // write
    BufferedOutputStream bfos= null;
    try{
      // out
      bfos= new BufferedOutputStream(new FileOutputStream(fl0, false));
      // Each entry is written as one byte; OutputStream.write keeps only the low 8 bits.
      for(int i= 0; i<RAM.length; i++){ bfos.write(RAM[i]); }
    }
    catch(IOException e){ System.out.println(Utilities80.getWarnMessage(IO_DEV_MAIN, e)); }
    finally{
      if(bfos!=null){
        try{ bfos.flush(); bfos.close(); } // assert fos!=null
        catch(IOException nothing){ Utilities80.abend(nothing); } // not occurred
      }
    }
    return fl0;
  }

  /* override DebugManager */
  public File saveGVRAM(File fl0, int mode){ return fl0; } // dummy
  public File saveTVRAM(File fl0){ return fl0; } // dummy
  public int loadN80RAM(File fl0){
    // chk path
    fl0= Utilities80.checkLoadFile(IO_DEV_N80, fl0);
    // -1 means no SP to use, the same result as a read error.
    if(fl0.isDirectory()){ return -1; }
    else{ Utilities80.printLoadMessage(IO_DEV_N80, fl0, false); }
    // read
    int sp= -1;
    BufferedInputStream bfis= null;
    try{
      // in
      bfis= new BufferedInputStream(new FileInputStream(fl0));
      sp= loadN80RAM(bfis);
    }
    catch(IOException e){
      System.out.println(Utilities80.getWarnMessage(IO_DEV_N80, e)); sp= -1;
    }
    finally{
      if(bfis!=null){
        try{ bfis.close(); } // assert fis!=null
        catch(IOException e1){ Utilities80.abend(e1); } // not occurred
      }
    }
    return sp;
  }
  protected int loadN80RAM(BufferedInputStream bfis) throws IOException{
    // This reads 0x8000-0xFF3F, which is 0x7F40 bytes. The last two bytes are the little-endian SP
    // that saveN80RAM stores. A short file returns -1: nothing to boot.
    int d= 0;
    // At end of file read gives -1, so missing bytes become 0xFF. Only the final read decides the
    // result.
    for(int i= 0x8000; i<0xff40; i++){ RAM[i]= (d= bfis.read()) & 0xff; }
    return d<0 ? -1 : RAM[0xff3e] | (RAM[0xff3f]<<8);
  }
  public File saveN80RAM(File fl0, int sp){
    // chk path
    fl0= Utilities80.checkSaveFile(IO_DEV_N80, fl0);
    if(fl0.isDirectory()){ return fl0; }
    else{ Utilities80.printSaveMessage(IO_DEV_N80, fl0, false); }
    // write
    BufferedOutputStream bfos= null;
    try{
      // out
      bfos= new BufferedOutputStream(new FileOutputStream(fl0, false));
      saveN80RAM(bfos, sp);
    }
    catch(IOException e){
      System.out.println(Utilities80.getWarnMessage(IO_DEV_N80, e));
    }
    finally{
      if(bfos!=null){
        try{ bfos.flush(); bfos.close(); } // assert fos!=null
        catch(IOException e1){ Utilities80.abend(e1); } // not occurred
      }
    }
    return fl0;
  }
  /**
   * Writes 0x7F3D bytes of RAM plus three more, 0x7F40 in total, the exact range loadN80RAM reads
   * back.
   */
  protected void saveN80RAM(BufferedOutputStream bfos, int sp) throws IOException{
    // UR_RAM
    for(int i= 0x8000; i<0xff3d; i++){ bfos.write(RAM[i]); }
    // RET goes at 0xFF3D and the SP follows at 0xFF3E/0xFF3F. For sp=0x1234 the bytes are 0x34,
    // 0x12.
    bfos.write(0xc9);// RET
    bfos.write(sp & 0xff);
    bfos.write((sp>>>8) & 0xff);
  }
  public File loadExtRAM(File fl0){
    if(RAMs==null){ return fl0; }
    // chk path
    fl0= Utilities80.checkLoadFile(IO_DEV_E88, fl0);
    if(fl0.isDirectory()){ return fl0; }
    else{ Utilities80.printLoadMessage(IO_DEV_E88, fl0, false); }
    // read
    BufferedInputStream bfis= null;
    try{
      // in
      bfis= new BufferedInputStream(new FileInputStream(fl0));
      // read header: one bit per bank
      boolean[] act= new boolean[0x100];
      // The header is 32 bytes, one bit per 0xE3 value, least significant bit first.
      for(int i= 0; i<256; i+=8){
        int dat= bfis.read();
        for(int j=0; j<8; j++){ act[i+j]= (dat&0x01)==0x01; dat= dat>>>1; }
      }
      // read RAM
      for(int i= 0; i<0x100; i++){
        if(!act[i]){ continue; }
        else if(dat2bnk[i]!=i){
          if(dat2bnk[i]==-1){
            System.out.println(Utilities80.getWarnMessage(IO_DEV_E88, "Skip Blank Bank (0x"+Utilities80.toHex(i,1)+")"));
          }
          else{
            System.out.println(Utilities80.getWarnMessage(IO_DEV_E88, "Skip Mirror Bank (0x"+Utilities80.toHex(i,1)+")"));
          }
          for(int ii= 0; ii<0x8000; ii++){ bfis.read(); } // skip bank data
          continue; // メモリ未実装 読み捨て
        }
        int j= dat2idx[i]; // bank番号
        int[] ram= RAMs[j];
        // Bytes past end of file become 0xFF.
        for(int ii= 0; ii<0x8000; ii++){ ram[ii]= bfis.read() & 0xff; }
      }
    }
    catch(IOException e){ System.out.println(Utilities80.getWarnMessage(IO_DEV_E88, e)); }
    finally{
      if(bfis!=null){
        try{ bfis.close(); } //assert fis!=null
        catch(IOException e1){ Utilities80.abend(e1); } // not occurred
      }
    }
    return fl0;
  }
  public File saveExtRAM(File fl0){
    if(RAMs==null){ return fl0; }
    // chk path
    fl0= Utilities80.checkSaveFile(IO_DEV_E88, fl0);
    if(fl0.isDirectory()){ return fl0; }
    else{ Utilities80.printSaveMessage(IO_DEV_E88, fl0, false); }
    // write
    BufferedOutputStream bfos= null;
    try{
      // out
      bfos= new BufferedOutputStream(new FileOutputStream(fl0, false));
      // write header: one bit per bank
      for(int i= 0; i<256; i+=8){
        int dat= 0;
        // j counts down while dat shifts left, so value i lands in bit 0, matching the loader.
        // With only bank 0x03 fitted, the first byte is 0x08.
        for(int j=7; j>=0; j--){
          int ii= i + j;
          dat<<= 1;
          if(dat2bnk[ii]==ii){ dat|= 0x01; }
        }
        bfos.write(dat);
      }
      // write RAM
      for(int i= 0; i<0x100; i++){
        // Mirrors are skipped, so each physical bank is stored once, in ascending value order.
        if(dat2bnk[i]!=i){ continue; }
        int j= dat2idx[i]; // bank番号
        int[] ram= RAMs[j];
        for(int ii= 0; ii<0x8000; ii++){ bfos.write(ram[ii]); }
      }
    }
    catch(IOException e){ System.out.println(Utilities80.getWarnMessage(IO_DEV_E88, e)); }
    finally{
      if(bfos!=null){
        try{ bfos.flush(); bfos.close(); } // assert fos!=null
        catch(IOException e1){ Utilities80.abend(e1); } // not occurred
      }
    }
    return fl0;
  }

  /* public override Memory */

  // read
  // CPU内蔵 WAIT無し
  public int readM1(int add){
    if(add < 0x8000){ // ROM
      // Opcode fetches from ROM add waitR1 and from RAM add waitM1; setWAIT makes the two equal.
      if(RAMmodeR){ wait+= waitM1+crtc.execDMA(); return RAMr[add]; } // RAM mode
      else        { wait+= waitR1+crtc.execDMA(); return ROM[add]; } // ROM mode
    }
    else{ wait+= waitM1+crtc.execDMA(); return RAM[add]; } // > 0x8000
  }
  public int read(int add){
    if(add < 0x8000){ // ROM
      // Data reads add only the DMA cycles for RAM, plus waitROM for ROM.
      if(RAMmodeR){ wait+= crtc.execDMA(); return RAMr[add]; } // RAM mode
      else        { wait+= waitROM+crtc.execDMA(); return ROM[add]; } // ROM mode
    }
    else{ wait+= crtc.execDMA(); return RAM[add]; } // > 0x8000
  }
  public int read16(int add){
    // Little-endian; the second address wraps, so 0xFFFF pairs with 0x0000.
    return read(add) | (read((add+1)&0xffff)<<8);
  }

  // write
  // CPU内蔵 WAIT無し DMA処理のみ
  public void write(int add, int data){
    wait+= crtc.execDMA();
    // Writes below 0x8000 are dropped unless RAMmodeW is set, while DMA cycles are counted
    // regardless.
    if(add< 0x8000){
      if(RAMmodeW){ RAMw[add]= data; }
    }
    else{ RAM[add]= data; }
  }
  public final void write16(int add, int w0, int w1){
    // The high byte's address wraps past 0xFFFF to 0x0000.
    write(add, w0); write((add+1)&0xffff, w1);
  }

  // busrq process
  public void ackBUSRQ_M1(){ wait+= crtc.execDMA(); } //1+1
  public final void ackBUSRQ_JR(){ wait+= crtc.execDMA(); } //1+1
  /**
   * Calls execDMA twice and adds both results.
   */
  public final void ackBUSRQ_16(){ wait+= crtc.execDMA() + crtc.execDMA(); } //1+1+2+1+1+2
  public final void ackBUSRQ_IO(){ wait+= crtc.execDMA(); } //1+1+1+2
}
