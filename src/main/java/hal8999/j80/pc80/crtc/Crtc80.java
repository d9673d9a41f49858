package hal8999.j80.pc80.crtc;

import hal8999.j80.j80cfg;
import hal8999.j80.util.Image2Png;
import hal8999.j80.util.JPanel80;
import hal8999.util.Utilities80;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PC-8001 display: the uPD3301 CRTC, channel 2 of the uPD8257 DMA controller that feeds it the
 * text VRAM, port 0x30 (40/80 columns, colour/mono) and the PCG-8100 (ports 0x00-0x02).
 * Text is drawn into 640x400 screen buffers that paintComponent shows. It is also the base of
 * the mkII, mkIISR and PC-88 display classes, which add their graphic screens.
 *
 * Cell codes in screen[][][]: bits 0-9 glyph (0x000-0x0FF CG ROM, 0x100-0x1FF semigraphics,
 * 0x200-0x3FF PCG), 0x800 graphic changed, 0x1000 secret, 0x2000 blink, 0x4000 reverse,
 * 0x10000 upper line, 0x20000 under line, bits 20-22 colour (G R B).
 */
public class Crtc80 {

  /** Cursor visibility in the 4 blink phases, by cursor mode bit 0 (on) and bit 1 (blinking). */
  protected static final boolean[][] BLINK_CRTC = {
    { false, false, false, false },
    { true,  true,  true,  true  },
    { false, false, false, false },
    { true,  false, true,  false } };
  /** Attribute blink runs at half the cursor rate. */
  private static final boolean[] BLINK_ATTR = { true, true, false, false };

  private static final String DEV_NAME = "CRTC";
  private static final String DEV_TRACE = "CRTC[TRACE]";
  private static final String DEV_DISPLAY = "CRTC[DISPLAY]";
  private static final String DEV_PHOTO = "CRTC[PHOTO]";

  /** Screen buffers: text pages cached by their VRAM start address. */
  private static final int BUFFER_MAX = 4;
  /** Photo pages 0-7; index 8 holds the mix. */
  private static final int PHOTO_MAX = 8;
  /** Built-in digital colours, index = G R B bits; entry 8 is the border. */
  private static final int[] COLOR_DEF = {
    0xff000000, 0xff0000ff, 0xffff0000, 0xffff00ff,
    0xff00ff00, 0xff00ffff, 0xffffff00, 0xffffffff, 0xff000000 };
  /** 15.98 kHz: CPU clocks (3.9936 MHz) per line and lines per frame; 24.83 kHz likewise. */
  private static final int LINE_CLK = 250, LINE_MAX = 262;
  private static final int LINE_CLK_HI = 161, LINE_MAX_HI = 448;

  //---------------- class valiable -----------------
  protected JPanel80 crt;
  protected int[] VRAM;

  // timing
  protected int CRTCcounter, CRTCnext, CRTC_Vidx, CRTC_Vdisp, CRTCstate1V;
  protected int[] CRTCstate1H;
  protected int DMAstep, DMAcost, DMAstate;
  protected int sw0x40;
  protected boolean CRT_HiRes;
  protected int FRAMEidx, FRAMEstep;
  private int dmaNext;

  // DMA channel 2: text ring [DMAadd0, DMAadd1), DMAadd = next read
  protected int DMAadd, DMAadd0, DMAadd1, DMAmask;
  private int dmaCount;
  private boolean dmaFlip, dmaOn;

  // uPD3301
  private int command = -1;
  private int paramIdx;
  private final int[] param = new int[5];
  private int chrNum, chrLines, intMask;
  private boolean displayOn;
  protected int CRTCchrW, CRTCcolH200, CRTCcolH400, CRTCscreenH;
  protected boolean CRTCreverse, CRTCskip, TEXTon;
  protected int CRTCattrMode, CRTCattrSize, CRTCattr, CRTCout, CRTCflag;

  // screen buffers
  protected int bufferMax, bufferLast, bufferPage;
  protected int[] bufferTable, bufferFlag, flipPage;
  protected int[][][] screen;
  protected int[][] pixel;
  protected MemoryImageSource[] mis;
  private Image[] image;
  protected boolean redrawAll, screenOff;
  protected int[] chrData, attData;
  protected boolean[] attFlag;
  private boolean exited;

  // colour
  protected int[] colorCRT, colorTXT;
  protected int color0;

  // font and PCG
  protected int[][] FONT;
  protected int PCGadd1, PCGadd2, PCGdata, PCGoffset1, PCGoffset2;
  protected boolean PCGpanelSW, PCGsoftSW;
  private boolean PCGdip, PCGnew;
  protected boolean[][] PCGupdate;
  protected int[] PCGupMax, PCGupMin;

  // cursor and blink
  protected boolean[] blinkCRTC, blinkATTR;
  protected int CRTCblkIdx, BLKcounter, CRTCblink, CRTCcurMode;
  protected boolean CRTCcursor, CURSORon;
  protected int CRTCcursorX, CRTCcursorY;
  protected boolean[] blinkA, blinkC, cursor;
  protected int[] cursorX, cursorY;

  // photo pages, light pen, trace
  private int[][] photo;
  private int photoMap, mixer;
  private boolean penOn, penHit;
  private int penX, penY, penRead;
  private boolean debug;

  /**
   * The plain PC-8001 display.
   * @param cfg settings: rom[2] CG ROM, rom[3] PCG data, display[0] colour file, PCG switches
   * @param crt panel painted by paintComponent
   * @param VRAM main RAM, which holds the text VRAM
   */
  public Crtc80(j80cfg cfg, JPanel80 crt, int[] VRAM) {
    this(cfg, crt, VRAM, 128);
    setPCGmode((cfg.newtype?4:0)|(cfg.dip?2:0)|(cfg.pcg?1:0));
    setDisplay(cfg.display[0], false);
    reset80();
    setDMAcost();
    setDMAstep();
  }

  /**
   * Base of the display classes. Nothing here reaches the subclasses' palette or reset code,
   * whose fields do not exist yet.
   * @param n number of PCG characters from 0x200
   */
  protected Crtc80(j80cfg cfg, JPanel80 crt, int[] VRAM, int n) {
    this.crt = crt;
    this.VRAM = VRAM;

    bufferMax = BUFFER_MAX;
    bufferTable = new int[bufferMax];
    bufferFlag = new int[bufferMax];
    flipPage = new int[bufferMax];
    // 32000 cells: the graphic-write marks of the subclasses reach that far with small rows.
    screen = new int[bufferMax][2][32000];
    pixel = new int[bufferMax][640*400];
    mis = new MemoryImageSource[bufferMax];
    image = new Image[bufferMax];
    PCGupdate = new boolean[bufferMax][0x400];
    PCGupMax = new int[bufferMax];
    PCGupMin = new int[bufferMax];
    blinkA = new boolean[bufferMax];
    blinkC = new boolean[bufferMax];
    cursor = new boolean[bufferMax];
    cursorX = new int[bufferMax];
    cursorY = new int[bufferMax];
    for(int p=0;p<bufferMax;p++) {
      bufferTable[p] = -1;
      bufferFlag[p] = Integer.MIN_VALUE;
      PCGupMax[p] = 0x1FF;
      PCGupMin[p] = 0x400;
      Arrays.fill(pixel[p], 0xff000000);
      mis[p] = new MemoryImageSource(640, 400, pixel[p], 0, 640);
      mis[p].setAnimated(true);
      image[p] = crt.createImage(mis[p]);
    }
    chrData = new int[80];
    attData = new int[32];
    attFlag = new boolean[128];

    colorCRT = new int[9];
    System.arraycopy(COLOR_DEF, 0, colorCRT, 0, 9);
    colorTXT = colorCRT;
    color0 = colorTXT[0];

    // CG ROM 0x000-0x0FF, semigraphics 0x100-0x1FF, PCG from 0x200 starting as a copy of the
    // ROM's codes 0x80-0xFF (in all three planes of the colour PCG), then the PCG file if set.
    FONT = new int[0x400][8];
    loadFont(cfg.rom[2], cfg.add[2]);
    for(int c=0;c<256;c++) {
      for(int r=0;r<8;r++) {
        int b = r>>>1;
        FONT[0x100|c][r] = ((c>>>b)&1)*0xF0 | ((c>>>(b+4))&1)*0x0F;
      }
    }
    for(int c=0;c<n;c++) {
      for(int r=0;r<8;r++) FONT[0x200+c][r] = FONT[0x80|(c&0x7F)][r]*0x010101;
    }
    if(cfg.rom[3]!=null) initPCG("PCG", 0x200, n, cfg.rom[3], cfg.add[3]);
    PCGsoftSW = true;

    // 80 characters by 25 rows of 8 lines until programmed; every constructor then runs reset80,
    // which sets the column width, attribute, DMA ring and cursor blink.
    chrNum = 80;
    chrLines = 8;
    CRTCscreenH = 25;
    CRTCattrMode = 2;
    CRTCattrSize = 20;
    CRTCblink = 16;
    FRAMEstep = 6;
    blinkATTR = BLINK_ATTR;
    screenOff = true;
    setCRTC_1H();
    setCRTC_1V();

    crt.connect(this);
  }

  /** Reads the 2 KiB CG ROM; what the file lacks reads as 0xFF. */
  private void loadFont(String path, long skip) {
    int pos = 0;
    if(path!=null) {
      try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(path))) {
        for(long i=0;i<skip;i++) in.read();
        for(;pos<0x800;pos++) FONT[pos>>>3][pos&7] = in.read()&0xFF;
      } catch(IOException e) {
        System.out.println(Utilities80.getWarnMessage("CRTC[FONT]", e));
      }
    }
    for(;pos<0x800;pos++) FONT[pos>>>3][pos&7] = 0xFF;
  }

  /**
   * Reads PCG patterns from a file, one byte per row.
   * @param name name for the warning
   * @param offset first character code
   * @param size number of characters
   * @param file file name, not null
   * @param skip bytes skipped at the start
   */
  protected void initPCG(String name, int offset, int size, String file, long skip) {
    try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
      for(long i=0;i<skip;i++) in.read();
      for(int c=offset;c<offset+size;c++) {
        for(int r=0;r<8;r++) FONT[c][r] = in.read()&0xFF;
      }
    } catch(IOException e) {
      System.out.println(Utilities80.getWarnMessage("CRTC["+name+"]", e));
    }
  }

  //--- life cycle ---
  public void reset(boolean hard) {
    reset80();
    setDMAcost();
    setDMAstep();
    setRefresh(Integer.MIN_VALUE);
  }

  /** Resets the CRTC, DMA and port 0x30 state. The PCG switches and offsets are kept. */
  protected void reset80() {
    CRTCcounter = CRTCnext = CRTC_Vidx = 0;
    dmaNext = DMAstate = sw0x40 = 0;
    FRAMEidx = BLKcounter = CRTCblkIdx = 0;
    command = -1;
    paramIdx = 0;
    intMask = 0;
    displayOn = dmaOn = TEXTon = false;
    dmaFlip = false;
    DMAadd = DMAadd0 = dmaCount = 0;
    DMAadd1 = 1;
    DMAmask = 0xC000;
    CRTCreverse = false;
    CRTCattr = 0x700000;
    // port 0x30 = 0: 40 columns, colour
    CRTCchrW = 16;
    CRTCout = 0;
    CRTCcursor = false;
    CRTCcursorX = CRTCcursorY = 0;
    CURSORon = false;
    CRTCcurMode &= 6;
    blinkCRTC = BLINK_CRTC[CRTCcurMode & 3];
    penRead = 0;
    setGeometry();
  }

  /** A full repaint on the next frame. */
  public void resume() {
    setRefresh(Integer.MIN_VALUE);
  }

  /** Stops drawing and releases the photo pages. */
  public void exit() {
    exited = true;
    photo = null;
    photoMap = 0;
  }

  /** Every buffer is drawn in full next time. */
  protected void setRefresh(int f) {
    for(int p=0;p<bufferMax;p++) bufferFlag[p] |= f;
  }

  //--- switches the PC-8001 does not have ---
  public void setCLOCK(int level) {}
  public void setWAIT(int dipSW) {}
  public void setCRTmode(int mode) {}
  public boolean toggle88VA() { return false; }

  //--- I/O ports ---
  /** PCG-8100 data */
  public void setData0x00(int d) {
    PCGdata = d;
  }

  /** PCG-8100 address bits 0-7 */
  public void setData0x01(int d) {
    PCGadd1 = d;
  }

  /** PCG-8100 address bits 8-9 (bits 0-1), write (bit 4), copy the CG ROM row (bit 5). */
  public void setData0x02(int d) {
    PCGadd2 = d&3;
    int addr = (PCGadd2<<8)+PCGadd1;
    int row = (addr>>>3) | 0x200;
    if((d&0x10)==0x10) setFont(PCGdata, row, addr&7);
    else if((d&0x20)==0x20) setFont(FONT[0x80|(addr>>>3)][addr&7]&0xFF, row, addr&7);
    else return;
    for(int p=0;p<bufferMax;p++) {
      PCGupdate[p][row] = true;
      if(row>PCGupMax[p]) PCGupMax[p] = row;
      if(row<PCGupMin[p]) PCGupMin[p] = row;
    }
  }

  protected void setFont(int value, int code, int row) {
    FONT[code][row] = value;
  }

  /** bit 0: 80 columns; bit 1: monochrome (every colour attribute shows white) */
  public void setData0x30(int d) {
    CRTCchrW = (d&1)==1 ? 8 : 16;
    CRTCout = (d&2)==2 ? 0x700000 : 0;
    setFlag();
  }

  /** VRTC in bit 5 */
  public int getData0x40() {
    return sw0x40;
  }

  /** uPD3301 parameters of the last command */
  public void setData0x50(int d) {
    if(debug) trace("0x50", d);
    switch(command) {
    case 0x00:
      if(paramIdx>=5) return;
      param[paramIdx++] = d;
      if(paramIdx==5) setParameters();
      break;
    case 0x80:
      if(paramIdx==0) CRTCcursorX = d&0x7F;
      else if(paramIdx==1) CRTCcursorY = d&0x3F;
      else return;
      paramIdx++;
      setCursorMode(CRTCcurMode & 6);
      break;
    }
  }

  /** uPD3301 commands */
  public void setData0x51(int d) {
    if(debug) trace("0x51", d);
    switch(d&0xE0) {
    case 0x00:  // RESET, 5 parameters follow
      command = 0;
      paramIdx = 0;
      displayOn = false;
      setTEXTon();
      break;
    case 0x20:  // START DISPLAY, bit 0 = reverse
      CRTCreverse = (d&1)==1;
      displayOn = true;
      setFlag();
      setTEXTon();
      break;
    case 0x40:  // SET INTERRUPT MASK
      intMask = d&3;
      break;
    case 0x60:  // READ LIGHT PEN
      command = 0x60;
      penRead = 2;
      break;
    case 0x80:  // LOAD CURSOR, X and Y follow
      command = 0x80;
      paramIdx = 0;
      CRTCcursor = (d&1)==1;
      setCursorMode(CRTCcurMode & 6);
      break;
    default:    // 0xA0 RESET INTERRUPT, 0xC0 RESET COUNTERS
      break;
    }
  }

  /** Light pen column, then row, after READ LIGHT PEN. */
  public int getData0x50() {
    if(penRead==2) { penRead = 1; return penX; }
    if(penRead==1) { penRead = 0; return penY; }
    return 0xFF;
  }

  /** status: b0 light pen, b1 end of screen, b3 DMA underrun, b4 video enable */
  public int getData0x51() {
    return (penHit?1:0) | (sw0x40!=0?2:0) | (displayOn && !dmaOn?8:0) | (displayOn?16:0);
  }

  /** 8257 channel 2 address, low byte then high byte */
  public void setData0x64(int d) {
    if(debug) trace("0x64", d);
    DMAadd0 = dmaFlip ? (DMAadd0&0xFF)|(d<<8) : (DMAadd0&0xFF00)|d;
    dmaFlip = !dmaFlip;
    DMAadd = DMAadd0;
    DMAadd1 = DMAadd0+dmaCount+1;
  }

  /** 8257 channel 2 terminal count (14 bits; the top 2 are the transfer mode) */
  public void setData0x65(int d) {
    if(debug) trace("0x65", d);
    dmaCount = dmaFlip ? (dmaCount&0xFF)|((d&0x3F)<<8) : (dmaCount&0x3F00)|d;
    dmaFlip = !dmaFlip;
    DMAadd1 = DMAadd0+dmaCount+1;
  }

  /** 8257 mode set: bit 2 enables channel 2 */
  public void setData0x68(int d) {
    if(debug) trace("0x68", d);
    dmaFlip = false;
    dmaOn = (d&4)==4;
    setTEXTon();
  }

  private void trace(String port, int d) {
    Utilities80.printMessage(DEV_TRACE, port+" <- "+Utilities80.toHex(d, 1));
  }

  private void setTEXTon() {
    boolean on = displayOn && dmaOn;
    if(on==TEXTon) return;
    TEXTon = on;
    setDMAcost();
  }

  /** RESET parameters P1-P5 */
  private void setParameters() {
    chrNum = (param[0]&0x7F)+2;
    CRTCblink = ((param[1]>>>6)+1)*8;
    CRTCscreenH = (param[1]&0x3F)+1;
    CRTCskip = (param[2]&0x80)==0x80;
    chrLines = (param[2]&0x1F)+1;
    CRTCattrMode = param[4]>>>5;
    // Mode 001 transfers no attributes.
    CRTCattrSize = CRTCattrMode==1 ? 0 : (param[4]&0x1F)+1;
    setGeometry();
    setCursorMode((param[2]>>>4)&6);
    setDMAcost();
    setDMAstep();
  }

  /** Row heights from the lines per character: 200-line units, and pixels of the 400-line image. */
  private void setGeometry() {
    if(CRT_HiRes) {
      CRTCcolH200 = Math.max(1, chrLines>>>1);
      CRTCcolH400 = chrLines;
    } else {
      CRTCcolH200 = chrLines;
      CRTCcolH400 = chrLines<<1;
    }
    // Rows never reach below pixel 400, and a font row takes two lines.
    if(CRTCscreenH*CRTCcolH400>400) CRTCcolH400 = 400/CRTCscreenH;
    CRTCcolH400 = Math.max(2, CRTCcolH400&~1);
    setFlag();
  }

  /** bits 0-13: settings that change every cell; 14-16 belong to the subclasses */
  private void setFlag() {
    CRTCflag = (CRTCflag & 0x1C000) | (CRTCchrW==16?1:0) | (CRTCreverse?2:0)
      | ((CRTCscreenH-1)&0x3F)<<2 | ((CRTCcolH400>>>1)&0x3F)<<8;
  }

  protected void setCursorMode(int mode) {
    CURSORon = CRTCcursor;
    CRTCcurMode = mode | (CURSORon?1:0);
    blinkCRTC = BLINK_CRTC[CRTCcurMode & 3];
  }

  //--- timing ---
  /** DMA budget of a text row: 80 characters and the attribute pairs, 6 clocks a byte. */
  protected void setDMAcost() {
    DMAcost = TEXTon ? (40+CRTCattrSize)*12 : 0;
  }

  protected void setDMAstep() {
    DMAstep = chrLines;
    int lines = CRT_HiRes ? LINE_MAX_HI : LINE_MAX;
    CRTC_Vdisp = Math.min(CRTCscreenH*chrLines, lines-2);
  }

  /** Clock at which each line ends, for 15 or 24 kHz. */
  protected void setCRTC_1H() {
    if(CRTCstate1H==null) CRTCstate1H = new int[LINE_MAX_HI+1];
    int clk = CRT_HiRes ? LINE_CLK_HI : LINE_CLK;
    for(int i=0;i<CRTCstate1H.length;i++) CRTCstate1H[i] = i*clk;
  }

  /** Clocks per frame; the row geometry follows the line rate. */
  protected void setCRTC_1V() {
    CRTCstate1V = CRT_HiRes ? LINE_CLK_HI*LINE_MAX_HI : LINE_CLK*LINE_MAX;
    setGeometry();
    setDMAstep();
  }

  /**
   * Advances the CRTC by the CPU clocks given.
   * @return the clocks used
   */
  public int execute(int clock) {
    CRTCcounter += clock;
    if(CRTCcounter<CRTCnext) return clock;
    if(CRTC_Vidx<CRTC_Vdisp) {
      if(CRTC_Vidx==dmaNext) {
        sw0x40 = 0;
        DMAstate = DMAcost;
        dmaNext += DMAstep;
      }
      CRTCnext = CRTCstate1H[++CRTC_Vidx];
      return clock;
    }
    // vertical blank
    sw0x40 = 32;
    dmaNext = 0;
    CRTCnext = 0;
    CRTCcounter -= CRTCstate1V;
    CRTC_Vidx = 0;
    if(++BLKcounter>=CRTCblink) {
      CRTCblkIdx = (CRTCblkIdx+1)&3;
      BLKcounter = 0;
    }
    if((FRAMEidx += FRAMEstep)<6) return clock;
    drawScreen();
    FRAMEidx = 0;
    return clock;
  }

  /** The CPU's memory access waits 6 clocks while the text DMA of the row is due. */
  public int execDMA() {
    if(DMAstate>=6) {
      DMAstate -= 6;
      return 6;
    }
    return 0;
  }

  //--- drawing ---
  /** Draws the text frame into the buffer of its VRAM address, in full or the changed cells. */
  protected void drawScreen() {
    if(exited) return;
    if(!TEXTon) {
      if(screenOff) return;
      screenOff = true;
      crt.repaint(0, 0, 640, 400);
      return;
    }
    // Each frame starts at the channel's address with the colour attribute reset.
    DMAadd = DMAadd0;
    CRTCattr = 0x700000;
    int crtcscrn = (DMAadd|DMAmask)&0xFFFF;
    int graBuf = -1;
    for(int p=0;p<bufferMax;p++) {
      if(bufferTable[p]==crtcscrn) { graBuf = p; break; }
    }
    if(graBuf==-1) {
      if(++bufferLast>=bufferMax) bufferLast = 0;
      graBuf = bufferLast;
      bufferTable[graBuf] = crtcscrn;
    }
    int curPage = flipPage[graBuf];
    if(CRTCflag==bufferFlag[graBuf]) {
      redrawAll = redrawAll || screenOff || graBuf!=bufferPage;
      screenOff = false;
      bufferPage = graBuf;
      updateChr(graBuf, curPage^1, curPage, crtcscrn);
    } else {
      screenOff = false;
      bufferPage = graBuf;
      updateScr(graBuf, curPage^1);
    }
    bufferFlag[graBuf] = CRTCflag;
    if(PCGupMax[graBuf]>0x1FF) {
      for(int i=PCGupMin[graBuf];i<=PCGupMax[graBuf];i++) PCGupdate[graBuf][i] = false;
      PCGupMax[graBuf] = 0x1FF;
      PCGupMin[graBuf] = PCGupdate[graBuf].length;
    }
    redrawAll = false;
    flipPage[graBuf] = curPage^1;
    blinkA[graBuf] = blinkATTR[CRTCblkIdx];
    blinkC[graBuf] = blinkCRTC[CRTCblkIdx];
    cursor[graBuf] = CURSORon;
    cursorX[graBuf] = CRTCcursorX;
    cursorY[graBuf] = CRTCcursorY;
  }

  /** Draws every cell of the page. Rows below pixel 400 are read but not drawn. */
  protected void updateScr(int graBuf, int curPage) {
    int reverse = CRTCreverse ? 0 : 0x4000;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int y = 0, DMAlast = 0;
    int incre = CRTCchrW>>>3;
    boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    fillRect(pixel[graBuf], 0, 0, 640, 400, color0);
    for(int row=0;row<CRTCscreenH;row++) {
      getVRAM(graBuf, curPage, DMAlast, incre, row);
      if(y+CRTCcolH400>400) { DMAlast += 80; continue; }
      boolean curRow = cursorBlink && row==CRTCcursorY;
      for(int col=0;col<80;col+=incre) {
        int dat = screen[graBuf][curPage][DMAlast];
        boolean revCol = (dat&0x4000)==reverse ^ (curRow && col==CRTCcursorX);
        if(revCol) drawTeXt(pixel[graBuf], col*8, y, dat, colorTXT[dat>>>20], blink);
        else drawText(pixel[graBuf], col*8, y, dat, colorTXT[dat>>>20], blink);
        DMAlast += incre;
      }
      y += CRTCcolH400;
    }
    mis[graBuf].newPixels(0, 0, 640, 400);
    crt.repaint(0, 0, 640, 400);
  }

  /**
   * Draws the cells that differ from the last page, the old and new cursor cells, blinking cells
   * after a phase change and cells whose PCG glyph was rewritten.
   */
  protected void updateChr(int graBuf, int curPage, int lastPage, int address) {
    int reverse = CRTCreverse ? 0 : 0x4000;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int y = 0, DMAlast = 0;
    int incre = CRTCchrW>>>3;
    boolean crsPos = cursorX[graBuf]!=CRTCcursorX || cursorY[graBuf]!=CRTCcursorY;
    boolean crsFlg = (CURSORon && (crsPos || blinkCRTC[CRTCblkIdx]^blinkC[graBuf]))
      || (CURSORon ^ cursor[graBuf]);
    boolean crsLast = crsPos && cursor[graBuf] && blinkC[graBuf];
    boolean blkFlg = blinkATTR[CRTCblkIdx]^blinkA[graBuf];
    boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    int x0, x1, y0, y1;
    if(redrawAll) {
      x0 = 0; x1 = 640-CRTCchrW;
      y0 = 0; y1 = 400-CRTCcolH400;
    } else {
      x0 = 640; x1 = 0;
      y0 = 400; y1 = 0;
    }
    for(int row=0;row<CRTCscreenH;row++) {
      getVRAM(graBuf, curPage, DMAlast, incre, row);
      if(y+CRTCcolH400>400) { DMAlast += 80; continue; }
      boolean crsLastRow = crsLast && row==cursorY[graBuf];
      boolean crsRow = crsFlg && row==CRTCcursorY;
      boolean blkRow = cursorBlink && row==CRTCcursorY;
      for(int col=0;col<80;col+=incre) {
        int dat = screen[graBuf][curPage][DMAlast];
        if(dat!=screen[graBuf][lastPage][DMAlast]
           || (crsRow && col==CRTCcursorX) || (crsLastRow && col==cursorX[graBuf])
           || (blkFlg && (dat&0x2000)==0x2000)
           || PCGupdate[graBuf][dat&0x3FF]) {
          int xx = col*8;
          if(!redrawAll) {
            if(xx<x0) x0 = xx;
            if(xx>x1) x1 = xx;
            if(y<y0) y0 = y;
            y1 = y;
          }
          fillRect(pixel[graBuf], xx, y, CRTCchrW, CRTCcolH400, color0);
          boolean revCol = (dat&0x4000)==reverse ^ (blkRow && col==CRTCcursorX);
          if(revCol) drawTeXt(pixel[graBuf], xx, y, dat, colorTXT[dat>>>20], blink);
          else drawText(pixel[graBuf], xx, y, dat, colorTXT[dat>>>20], blink);
          mis[graBuf].newPixels(xx, y, CRTCchrW, CRTCcolH400);
        }
        DMAlast += incre;
      }
      y += CRTCcolH400;
    }
    if(x1<x0) return;
    crt.repaint(x0, y0, x1+CRTCchrW-x0, y1+CRTCcolH400-y0);
  }

  /** get Text-VRAM  1行分をscreen配列にコピー
       属性、PCGも処理
   */
  protected  void getVRAM(int graBuf, int curPage, int scrIdx, int increCol, int row) {
    // When CRTCskip is set, odd rows are filled with 0x1000 and no VRAM is read, so DMAadd does
    // not advance for them.
    if(CRTCskip && (row&1)==1){
      // 奇数行は空白で埋める
      for(int i = 0;i<80;i++) screen[graBuf][curPage][scrIdx + i]  = 0x1000;
      return;
    }

    // 文字データの読み込み
    int DMAlast = DMAadd;
    for(int i=0;i<80;i+=increCol){
      chrData[i] = VRAM[(DMAlast|DMAmask)&0xFFFF];
      DMAlast += increCol;
      // Text reads wrap from DMAadd1 back to DMAadd0, and the overshoot is kept. The attribute
      // loop below wraps on equality only, since it steps by one.
      if(DMAlast>=DMAadd1) DMAlast = DMAadd0+(DMAlast-DMAadd1);
    }
    if(CRTCattrSize>0){
      // 属性データの読み込み (位置, 属性) の組
      for(int i=0;i<CRTCattrSize;i++){
	attFlag[VRAM[(DMAlast|DMAmask)&0xFFFF]&0x7F] = true;
	DMAlast ++ ;
	if(DMAlast==DMAadd1) DMAlast = DMAadd0;
	attData[i] = VRAM[(DMAlast|DMAmask)&0xFFFF];
	DMAlast ++ ;
	if(DMAlast==DMAadd1) DMAlast = DMAadd0;
      }
      int p0;
      int p1;
      if((CRTCattr&256)==0){
	p0 = CRTCattr|PCGoffset1;
	p1 = PCGoffset2;
      } else {
	p0 = CRTCattr ;
	p1 = 0;
      }
      int aIdx = 0;
      if(CRTCattrMode==2){
	for(int i=0;i<80;i++){
	  if(attFlag[i]){
	    int in = attData[aIdx++];
	    if((in&8)==0){
	      p0 = (p0&0x780380) | ((in&0x37)<<12);
	    } else if((in&0x10)==0){
	      p0 = (p0&0x037000)|((in&0xE0)<<15)|CRTCout|PCGoffset1;
	      p1=PCGoffset2;
	    } else {
	      p0 = (p0&0x037000)|((in&0xE0)<<15)|CRTCout|256;
	      p1=0;
	    }
	    attFlag[i] = false;
	  }
	  // Codes 128 and above also get p1 added. In PCG mode 0 this moves code 0x80 to glyph 0x200,
	  // the first row setPCG writes.
	  if(chrData[i]<128) screen[graBuf][curPage][scrIdx+i]= p0 | chrData[i];
	  else              screen[graBuf][curPage][scrIdx+i]= (p0 | chrData[i])+p1;
	}
      } else {
	for(int i=0;i<80;i++){
	  if(attFlag[i]){
	    int in = attData[aIdx++];
	    if((in&0x80)==0){
	      p0 = ((in&0x37)<<12)|0x700000|PCGoffset1;
	      p1=PCGoffset2;
	    } else {
	      p0 = ((in&0x37)<<12)|0x700100;
	      p1=0;
	    }
	    attFlag[i] = false;
	  }
	  if(chrData[i]<128) screen[graBuf][curPage][scrIdx+i]= p0 | chrData[i];
	  else              screen[graBuf][curPage][scrIdx+i]= (p0 | chrData[i])+p1;
	}
      }
      // Carry the last attribute into the next row, because a row without attributes continues
      // with it.
      CRTCattr = p0 & 0x705100;
    } else {
      int p0 = 0x700000|PCGoffset1;
      for(int i=0;i<80;i++){
	if(chrData[i]<128) screen[graBuf][curPage][scrIdx+i]= p0 | chrData[i];
	else              screen[graBuf][curPage][scrIdx+i]= (p0 | chrData[i])+PCGoffset2;
      }
    }
    // Leave DMAadd at the start of the next row, because callers read rows in order from the top.
    DMAadd = DMAlast;
  }

  /**
   * Draws the set pixels of the glyph, each font row on two lines, 8 or 16 pixels wide, with
   * the upper and under lines. Secret cells, and blinking cells while blinkOff, draw nothing.
   */
  protected void drawText(int[] video, int x, int y, int code, int color, boolean blinkOff) {
    if((code&0x1000)==0x1000 || (blinkOff && (code&0x2000)==0x2000)) return;
    int[] font = FONT[code&0x3FF];
    int h = CRTCcolH400>16 ? 16 : CRTCcolH400;
    int w = CRTCchrW>>>3;
    for(int l=0;l<h;l++) {
      int bits = font[l>>>1];
      int p = x+(y+l)*640;
      for(int b=0x80;b!=0;b>>>=1,p+=w) {
        if((bits&b)!=0) { video[p] = color; video[p+w-1] = color; }
      }
    }
    if((code&0x10000)!=0) fillRect(video, x, y, CRTCchrW, 2, color);
    if((code&0x20000)!=0) fillRect(video, x, y+CRTCcolH400-2, CRTCchrW, 2, color);
  }

  /** Reverse: paints the clear pixels of the cell, and the lines below the glyph, with color. */
  protected void drawTeXt(int[] video, int x, int y, int code, int color, boolean blinkOff) {
    boolean hide = (code&0x1000)==0x1000 || (blinkOff && (code&0x2000)==0x2000);
    int[] font = FONT[code&0x3FF];
    int w = CRTCchrW>>>3;
    for(int l=0;l<CRTCcolH400;l++) {
      int bits = hide || l>=16 ? 0 : font[l>>>1];
      if(!hide && ((l<2 && (code&0x10000)!=0) || (l>=CRTCcolH400-2 && (code&0x20000)!=0))) bits = 0xFF;
      int p = x+(y+l)*640;
      for(int b=0x80;b!=0;b>>>=1,p+=w) {
        if((bits&b)==0) { video[p] = color; video[p+w-1] = color; }
      }
    }
  }

  protected final void fillRect(int[] v, int x, int y, int w, int h, int c) {
    for(int p=x+y*640, e=p+h*640;p<e;p+=640) Arrays.fill(v, p, p+w, c);
  }

  /** Paints the buffer shown, or black while the display is off. */
  public void paintComponent(Graphics g) {
    if(screenOff) {
      g.setColor(Color.BLACK);
      g.fillRect(0, 0, 640, 400);
      return;
    }
    g.drawImage(image[bufferPage], 0, 0, null);
  }

  //--- colour ---
  /**
   * Loads a colour file: TAB-separated lines "index R G B" (index 0-8, values 0-255), "//"
   * comments. Digital: index = colour number (G R B bits), 8 = border. Analog: index = level.
   * @return the file loaded, null for the built-in colours, a directory when it failed
   */
  public File setDisplay(File f, boolean analog) {
    if(f==null) {
      setBuiltin(analog);
      return null;
    }
    f = Utilities80.checkLoadFile(DEV_DISPLAY, f);
    if(f.isDirectory()) {
      setBuiltin(analog);
      return f;
    }
    List<int[]> entries = new ArrayList<>();
    try {
      String text = new String(Files.readAllBytes(f.toPath()), Charset.forName(Utilities80.getEncoding(f)));
      if(text.startsWith("\uFEFF")) text = text.substring(1);
      int n = 0;
      for(String line : text.split("\r?\n|\r")) {
        n++;
        if(line.trim().isEmpty() || line.startsWith("//")) continue;
        String[] s = line.split("\t");
        if(s.length!=4) throw new IOException("line "+n+": 4 fields expected");
        int[] e = new int[4];
        for(int i=0;i<4;i++) {
          e[i] = Integer.parseInt(s[i].trim());
          if(e[i]<0 || e[i]>(i==0 ? 8 : 255)) throw new IOException("line "+n+": "+s[i]+" out of range");
        }
        entries.add(e);
      }
    } catch(IOException | NumberFormatException e) {
      System.out.println(Utilities80.getWarnMessage(DEV_DISPLAY, e));
      setBuiltin(analog);
      return Utilities80.getDirectory(f);
    }
    setDisplay(0, analog);
    for(int[] e : entries) setDisplay(e[0], e[2], e[1], e[3], analog);
    setDisplay(9, analog);
    setPalette(analog);
    setRefresh(Integer.MIN_VALUE);
    Utilities80.printMountMessage(DEV_DISPLAY, f, false);
    return f;
  }

  /** The built-in colours, also when a file fails: the subclasses build their tables from them. */
  private void setBuiltin(boolean analog) {
    setDisplay(0, analog);
    setPalette(analog);
    setRefresh(Integer.MIN_VALUE);
  }

  /** One digital colour (note the G R B order); the base has no analog levels. */
  protected void setDisplay(int no, int G, int R, int B, boolean analog) {
    if(!analog) colorCRT[no] = 0xff000000 | R<<16 | G<<8 | B;
  }

  /** Built-in colours for entries no-7, and entry 8 when no < 9. */
  protected void setDisplay(int no, boolean analog) {
    if(analog) return;
    for(int i=no;i<8;i++) colorCRT[i] = COLOR_DEF[i];
    if(no<9) colorCRT[8] = COLOR_DEF[8];
  }

  protected void setPalette(boolean analog) {
    colorTXT = colorCRT;
    color0 = colorTXT[0];
    setRefresh(Integer.MIN_VALUE);
  }

  //--- PCG switches ---
  /**
   * @param mode 1 = PCG on, 2 = PCG also for codes 0x00-0x7F, 4 = new-type PCG-8100 sound
   * @return the mode set
   */
  public int setPCGmode(int mode) {
    PCGpanelSW = (mode&1)==1;
    PCGdip = (mode&2)==2;
    PCGnew = (mode&4)==4;
    if(PCGpanelSW && PCGsoftSW) {
      // codes 0x80-0xFF show PCG 0x200-0x27F; with bit 1 the codes 0x00-0x7F do too
      PCGoffset1 = PCGdip ? 0x200 : 0;
      PCGoffset2 = PCGdip ? -0x80 : 0x180;
    } else {
      PCGoffset1 = PCGoffset2 = 0;
    }
    return getPCGmode();
  }

  public int getPCGmode() {
    return (PCGnew?4:0) | (PCGdip?2:0) | (PCGpanelSW?1:0);
  }

  //--- display jobs ---
  /** Refresh interval in ms: a frame is drawn every 6 / FRAMEstep frames. */
  public void setFPS(int msec) {
    FRAMEstep = msec<=0 ? 6 : Math.max(1, Math.min(6, 100/msec));
  }

  /** The picture shown, black while the display is off. */
  private int[] getPicture() {
    if(!screenOff) return pixel[bufferPage];
    int[] black = new int[640*400];
    Arrays.fill(black, 0xff000000);
    return black;
  }

  /** Stores the picture shown in photo page 0-7. */
  public boolean takePhoto(int pageID) {
    if(pageID<0 || pageID>=PHOTO_MAX) return false;
    if(photo==null) photo = new int[PHOTO_MAX+1][];
    photo[pageID] = getPicture().clone();
    photoMap |= 1<<pageID;
    return true;
  }

  /** 0 = off (the pages are cleared), 1-3 = mix the pages with brightness table 0-2. */
  public void setMixer(int mode) {
    mixer = mode>=1 && mode<=3 ? mode : 0;
    if(mixer==0) photoMap = 0;
  }

  /** Writes the picture shown, or the mix of the stored pages, as a PNG file. */
  public void takePhoto(File f) {
    File g = Utilities80.checkSaveFile(DEV_PHOTO, f);
    if(!g.equals(f)) return;
    if(mixer==0 || photoMap==0) {
      Image2Png.execute(f, getPicture());
    } else {
      photo[PHOTO_MAX] = new int[640*400];
      Image2Png.mixImage(photo, PHOTO_MAX, photoMap, Integer.bitCount(photoMap), mixer-1, CRT_HiRes);
      Image2Png.execute(f, photo[PHOTO_MAX]);
    }
    Utilities80.printSaveMessage(DEV_PHOTO, f, false);
  }

  /** Mouse as light pen on/off; off releases the pen. */
  public boolean toggleLightPen() {
    penOn = !penOn;
    if(!penOn) inputPen();
    return penOn;
  }

  /** Latches the pen at panel pixel (x, y). */
  public void inputPen(int x, int y) {
    if(!penOn) return;
    penX = Math.max(0, Math.min(chrNum-1, x/8));
    penY = Math.max(0, Math.min(CRTCscreenH-1, y/CRTCcolH400));
    penHit = true;
  }

  /** Releases the pen. */
  public void inputPen() {
    penHit = false;
  }

  public void setDebug(boolean on) {
    Utilities80.printMessage(DEV_TRACE, on);
    debug = on;
  }

  /** Prints the CRTC and DMA state. */
  public void printBank() {
    StringBuilder b = new StringBuilder("buffers");
    for(int p=0;p<bufferMax;p++) b.append(' ').append(bufferTable[p]<0 ? "----" : Utilities80.toHex(bufferTable[p], 2));
    Utilities80.printMessage(DEV_NAME, b+" shown "+bufferPage+" page "+flipPage[bufferPage]);
    Utilities80.printMessage(DEV_NAME, "DMA ch2 "+Utilities80.toHex(DMAadd0, 2)+"-"+Utilities80.toHex(DMAadd1, 2)
      +" mask "+Utilities80.toHex(DMAmask, 2)+(dmaOn ? " on" : " off"));
    Utilities80.printMessage(DEV_NAME, (CRTCchrW==8 ? 80 : 40)+" columns ("+chrNum+" chars) x "+CRTCscreenH+" rows, "
      +chrLines+" lines ("+CRTCcolH200+"/"+CRTCcolH400+")"+(CRTCskip ? " skip" : "")
      +", attribute mode "+CRTCattrMode+" pairs "+CRTCattrSize+(CRTCout!=0 ? ", mono" : ", colour"));
    Utilities80.printMessage(DEV_NAME, "display "+(TEXTon ? "on" : "off")+(screenOff ? " (blank)" : "")
      +(CRTCreverse ? " reverse" : "")+", cursor "+CRTCcursorX+","+CRTCcursorY+" mode "+CRTCcurMode
      +", interrupt mask "+intMask);
  }
}
