package hal8999.j80.pc80.crtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.util.JPanel80;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text screen as the ROM drives it: uPD3301 and 8257 programmed through the ports, text
 * and attributes in VRAM at 0xF300 (120 bytes a row), frames run through execute.
 */
public class Crtc80Test {
  private static final int WHITE = 0xffffffff, BLACK = 0xff000000, RED = 0xffff0000;
  private static final int TEXT = 0xF300;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final int[] ram = new int[0x10000];
  private j80cfg cfg;

  /** CG ROM: 'A' = left half of every row, 'B' = right half, 0x80 = 0xAA in every row. */
  @Before
  public void setUp() throws Exception {
    byte[] rom = new byte[0x800];
    for(int r=0;r<8;r++) {
      rom[0x41*8+r] = (byte)0xF0;
      rom[0x42*8+r] = (byte)0x0F;
      rom[0x80*8+r] = (byte)0xAA;
    }
    File f = tmp.newFile("font.rom");
    Files.write(f.toPath(), rom);
    cfg = new j80cfg();
    cfg.rom[2] = f.getPath();
    for(int row=0;row<25;row++) {
      for(int i=0;i<80;i++) ram[TEXT+row*120+i] = 0x20;
      // first pair white from column 0, the rest unused (column 80)
      for(int k=0;k<20;k++) attr(row, k, k==0 ? 0 : 80, 0xE8);
    }
  }

  private void attr(int row, int k, int col, int a) {
    ram[TEXT+row*120+80+2*k] = col;
    ram[TEXT+row*120+81+2*k] = a;
  }

  /** N-BASIC's sequence: port 0x30, RESET with P1-P5, DMA channel 2, START DISPLAY. */
  private <T extends Crtc80> T boot(T c, int port30, int p2, int p3) {
    c.setData0x30(port30);
    c.setData0x51(0x00);
    for(int p : new int[] { 0xCE, p2, p3, 0x58, 0x53 }) c.setData0x50(p);
    int count = ((p2&0x3F)+1)*120-1;
    c.setData0x64(TEXT&0xFF);
    c.setData0x64(TEXT>>>8);
    c.setData0x65(count&0xFF);
    c.setData0x65(0x80|count>>>8);
    c.setData0x68(0xC4);
    c.setData0x51(0x20);
    frame(c);
    return c;
  }

  private Crtc80 boot80() {
    return boot(new Crtc80(cfg, new JPanel80(null), ram), 0x01, 0x18, 0x67);
  }

  /** Runs to the next vertical blank, where the frame is drawn. */
  private static void frame(Crtc80 c) {
    do c.execute(100); while((c.getData0x40()&32)!=0);
    do c.execute(100); while((c.getData0x40()&32)==0);
  }

  private static void frames(Crtc80 c, int n) {
    for(int i=0;i<n;i++) frame(c);
  }

  private static int px(Crtc80 c, int x, int y) {
    return c.pixel[c.bufferPage][x+y*640];
  }

  @Test
  public void textFromVramThroughDma() {
    ram[TEXT] = 0x41;
    ram[TEXT+120+79] = 0x42;
    ram[TEXT+24*120+1] = 0x41;
    Crtc80 c = boot80();
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(WHITE, px(c, 3, 15));
    assertEquals(BLACK, px(c, 4, 0));
    assertEquals(BLACK, px(c, 8, 0));
    assertEquals(WHITE, px(c, 79*8+4, 16));
    assertEquals(BLACK, px(c, 79*8+3, 16));
    assertEquals(WHITE, px(c, 8, 24*16+15));
    // a changed cell is drawn on the next frame
    ram[TEXT] = 0x42;
    frame(c);
    assertEquals(BLACK, px(c, 0, 0));
    assertEquals(WHITE, px(c, 4, 0));
  }

  @Test
  public void dmaStallsAndVrtcFollowTheRows() {
    Crtc80 c = boot80();
    int stall = 0, blank = 0;
    while(c.execDMA()>0) continue;
    // one frame of 65500 clocks in 4-clock steps, one memory access each
    for(int t=0;t<65500;t+=4) {
      c.execute(4);
      stall += c.execDMA();
      if(c.getData0x40()==32) blank += 4;
    }
    // 25 rows of 80 characters and 20 attribute pairs, 6 clocks a byte
    assertEquals(25*120*6, stall);
    // 200 display lines of 250 clocks, the rest is vertical blank
    assertEquals(65500-200*250, blank, 250);
    // display off: no stalls
    c.setData0x51(0x00);
    for(int t=0;t<65500;t+=4) { c.execute(4); stall -= c.execDMA(); }
    assertEquals(25*120*6, stall);
  }

  @Test
  public void attributes() {
    for(int i=0;i<6;i++) ram[TEXT+i] = 0x41;
    attr(0, 0, 0, 0x48);   // red
    attr(0, 1, 1, 0x04);   // reverse, keeps red
    attr(0, 2, 2, 0x01);   // secret
    attr(0, 3, 3, 0x00);
    attr(0, 4, 4, 0x20);   // under line
    attr(0, 5, 5, 0x10);   // upper line
    Crtc80 c = boot80();
    assertEquals(RED, px(c, 0, 0));
    assertEquals(BLACK, px(c, 4, 0));
    assertEquals(BLACK, px(c, 8, 0));
    assertEquals(RED, px(c, 12, 5));
    assertEquals(BLACK, px(c, 16, 0));
    assertEquals(RED, px(c, 24, 0));
    assertEquals(BLACK, px(c, 28, 0));
    assertEquals(RED, px(c, 36, 14));
    assertEquals(BLACK, px(c, 36, 13));
    assertEquals(RED, px(c, 44, 1));
    assertEquals(BLACK, px(c, 44, 2));
    // the last attribute carries into a row without one: red
    ram[TEXT+120] = 0x41;
    attr(1, 0, 80, 0xE8);
    // monochrome (port 0x30 bit 1): colour attributes show white
    c.setData0x30(0x03);
    frame(c);
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(WHITE, px(c, 0, 16));
    c.setData0x30(0x01);
    frame(c);
    assertEquals(RED, px(c, 0, 16));
    // whole-screen reverse (START DISPLAY bit 0): plain cells reversed, reverse cells plain
    c.setData0x51(0x21);
    frame(c);
    assertEquals(BLACK, px(c, 0, 0));
    assertEquals(RED, px(c, 4, 0));
    assertEquals(RED, px(c, 8, 0));
    assertEquals(WHITE, px(c, 100, 100));
  }

  @Test
  public void semigraphicsAndBlink() {
    ram[TEXT] = 0x11;       // blocks: left top, right top
    ram[TEXT+1] = 0x41;
    attr(0, 0, 0, 0xF8);    // white semigraphics
    attr(0, 1, 1, 0xE8);
    attr(0, 2, 2, 0x02);    // blink
    ram[TEXT+2] = 0x41;
    Crtc80 c = boot80();
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(WHITE, px(c, 7, 3));
    assertEquals(BLACK, px(c, 0, 4));
    assertEquals(WHITE, px(c, 8, 0));
    assertEquals(WHITE, px(c, 16, 0));
    // P2 blink rate 0: 8 frames a phase, attribute blink off in phases 2 and 3
    frames(c, 16);
    assertEquals(BLACK, px(c, 16, 0));
    assertEquals(WHITE, px(c, 8, 0));
    frames(c, 16);
    assertEquals(WHITE, px(c, 16, 0));
  }

  @Test
  public void blinkingCursor() {
    Crtc80 c = boot80();
    c.setData0x51(0x81);
    c.setData0x50(5);
    c.setData0x50(1);
    frame(c);
    // P3 cursor mode 3: blinking block, shown in phases 0 and 2
    boolean on = px(c, 40, 16)==WHITE;
    frames(c, 8);
    assertTrue(on ^ px(c, 40, 16)==WHITE);
    frames(c, 8);
    assertEquals(on, px(c, 40, 16)==WHITE);
    // cursor off
    c.setData0x51(0x80);
    frames(c, 16);
    assertEquals(BLACK, px(c, 40, 16));
  }

  @Test
  public void columnsAndRows() {
    ram[TEXT+2] = 0x41;
    ram[TEXT+3] = 0x42;
    // 40 columns: the even bytes, 16 pixels a cell
    Crtc80 c = boot(new Crtc80(cfg, new JPanel80(null), ram), 0x00, 0x18, 0x67);
    assertEquals(WHITE, px(c, 16, 0));
    assertEquals(WHITE, px(c, 23, 0));
    assertEquals(BLACK, px(c, 24, 0));
    assertEquals(BLACK, px(c, 28, 0));
    c.setData0x30(0x01);
    frame(c);
    assertEquals(WHITE, px(c, 16, 0));
    assertEquals(BLACK, px(c, 20, 0));
    assertEquals(WHITE, px(c, 28, 0));
    // 20 rows of 10 lines: rows 20 pixels high
    ram[TEXT+120] = 0x41;
    boot(c, 0x01, 0x13, 0x69);
    assertEquals(WHITE, px(c, 0, 20));
    assertEquals(BLACK, px(c, 0, 19));
    assertEquals(BLACK, px(c, 0, 36));
  }

  @Test
  public void skipRowsAreBlankAndNotFetched() {
    ram[TEXT] = 0x41;
    ram[TEXT+120] = 0x42;
    // P3 bit 7: odd rows blank; the DMA reads only the 13 even rows
    Crtc80 c = boot80();
    boot(c, 0x01, 0x18, 0xE7);
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(BLACK, px(c, 4, 16));
    assertEquals(BLACK, px(c, 0, 32));
    assertEquals(WHITE, px(c, 4, 32));
  }

  @Test
  public void textPagesSwitchWithTheDmaAddress() {
    ram[TEXT] = 0x41;
    for(int i=0;i<25*120;i++) ram[0xC000+i] = ram[TEXT+i];
    ram[0xC000] = 0x42;
    Crtc80 c = boot80();
    c.setData0x64(0x00);
    c.setData0x64(0xC0);
    frame(c);
    assertEquals(BLACK, px(c, 0, 0));
    assertEquals(WHITE, px(c, 4, 0));
    // back to the first page, changed meanwhile
    ram[TEXT+1] = 0x41;
    c.setData0x64(TEXT&0xFF);
    c.setData0x64(TEXT>>>8);
    frame(c);
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(WHITE, px(c, 8, 0));
    assertEquals(BLACK, px(c, 4, 0));
  }

  @Test
  public void pcgThroughPorts() {
    cfg.pcg = true;
    ram[TEXT] = 0x80;
    ram[TEXT+1] = 0x00;
    Crtc80 c = boot80();
    // PCG starts as a copy of the CG ROM
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(BLACK, px(c, 1, 0));
    // character 0x80 = PCG 0: rows 0-7 0x01
    for(int r=0;r<8;r++) {
      c.setData0x00(0x01);
      c.setData0x01(r);
      c.setData0x02(0x00);
      c.setData0x02(0x10);
      c.setData0x02(0x00);
    }
    frame(c);
    assertEquals(BLACK, px(c, 0, 0));
    assertEquals(WHITE, px(c, 7, 15));
    // bit 1: PCG for codes 0x00-0x7F too
    assertEquals(3, c.setPCGmode(3));
    frame(c);
    assertEquals(WHITE, px(c, 15, 0));
    // PCG off: the CG ROM again
    assertEquals(0, c.setPCGmode(0));
    frame(c);
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(BLACK, px(c, 15, 0));
  }

  @Test
  public void photoPagesAndMixer() throws Exception {
    ram[TEXT] = 0x41;
    Crtc80 c = boot80();
    File png = tmp.newFile("a.png");
    c.takePhoto(png);
    BufferedImage img = ImageIO.read(png);
    assertEquals(WHITE, img.getRGB(0, 0));
    assertEquals(BLACK, img.getRGB(4, 0));
    assertTrue(c.takePhoto(0));
    ram[TEXT] = 0x42;
    frame(c);
    assertTrue(c.takePhoto(1));
    assertFalse(c.takePhoto(8));
    c.setMixer(1);
    c.takePhoto(png);
    img = ImageIO.read(png);
    assertEquals(0xff7f7f7f, img.getRGB(0, 0));
    assertEquals(0xff7f7f7f, img.getRGB(4, 1));
    assertEquals(BLACK, img.getRGB(8, 0));
    // mixer off clears the pages: the screen again
    c.setMixer(0);
    c.setMixer(1);
    c.takePhoto(png);
    assertEquals(WHITE, ImageIO.read(png).getRGB(4, 0));
    // display off after reset: black
    c.reset(false);
    frame(c);
    c.takePhoto(png);
    assertEquals(BLACK, ImageIO.read(png).getRGB(4, 0));
  }

  @Test
  public void colourFile() throws Exception {
    ram[TEXT] = 0x41;
    File f = tmp.newFile("colour.txt");
    Files.write(f.toPath(), "// white shows blue\n\n7\t0\t0\t255\n".getBytes(StandardCharsets.UTF_8));
    Crtc80 c = boot80();
    assertEquals(f, c.setDisplay(f, false));
    frame(c);
    assertEquals(0xff0000ff, px(c, 0, 0));
    // a bad file: nothing of it is applied, the built-in colours, a directory returned
    File bad = tmp.newFile("bad.txt");
    Files.write(bad.toPath(), "1\t0\t0\t0\n7\t255\t255\t256\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(c.setDisplay(bad, false).isDirectory());
    frame(c);
    assertEquals(WHITE, px(c, 0, 0));
    assertEquals(0xff0000ff, c.colorTXT[1]);
  }

  @Test
  public void lightPen() {
    Crtc80 c = boot80();
    c.inputPen(100, 40);
    assertEquals(0, c.getData0x51()&1);
    assertTrue(c.toggleLightPen());
    c.inputPen(100, 40);
    assertEquals(1, c.getData0x51()&1);
    c.setData0x51(0x60);
    assertEquals(12, c.getData0x50());
    assertEquals(2, c.getData0x50());
    c.inputPen();
    assertEquals(0, c.getData0x51()&1);
  }

  @Test
  public void frameRateAndMissingFont() {
    cfg.rom[2] = new File(tmp.getRoot(), "none.rom").getPath();
    Crtc80 c = boot80();
    // no CG ROM: every glyph is a full block
    assertEquals(WHITE, px(c, 5, 5));
    attr(0, 0, 0, 0x01);    // secret
    // 50 ms: every third frame
    c.setFPS(50);
    frames(c, 2);
    assertEquals(WHITE, px(c, 0, 0));
    frame(c);
    assertEquals(BLACK, px(c, 0, 0));
  }

  @Test
  public void traceAndStatus() {
    Crtc80 c = boot80();
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      c.setDebug(true);
      c.setData0x51(0x80);
      c.setDebug(false);
      c.setData0x51(0x81);
      c.printBank();
    } finally {
      System.setOut(out);
    }
    String s = buf.toString();
    assertTrue(s.contains("0x51 <- 80"));
    assertFalse(s.contains("0x51 <- 81"));
    assertTrue(s.contains("F300-FEB8"));
    assertTrue(s.contains("25 rows"));
  }

  @Test
  public void crtc88ShowsTextTheSameWay() {
    ram[TEXT] = 0x41;
    attr(0, 0, 0, 0x48);
    Crtc88 c = boot(new Crtc88(cfg, 0x400, new JPanel80(null), new IntCtrler80(), ram, new int[0x4000]), 0x01, 0x18, 0x67);
    assertEquals(RED, px(c, 0, 0));
    assertEquals(BLACK, px(c, 4, 0));
  }

  @Test
  public void crtc8eSemigraphicsKeepAttributeColourAfterEnhancedToggle() {
    cfg.pcg = true;
    ram[TEXT] = 0xFF;
    attr(0, 0, 0, 0x58);   // red semigraphics
    Crtc8e c = boot(new Crtc8e(cfg, new JPanel80(null), ram), 0x01, 0x18, 0x67);
    int mode = c.getPCGmode();
    c.setPCGmode(mode^8);
    c.setPCGmode(mode);
    frame(c);
    assertEquals(RED, px(c, 0, 0));
  }

  @Test
  public void crtcSRBlinksOneCellOfAGraphicPair() {
    ram[TEXT] = 0x41;
    ram[TEXT+1] = 0x41;
    attr(0, 0, 0, 0x02);   // blink, white carried
    attr(0, 1, 1, 0x00);
    CrtcSR c = new CrtcSR(cfg, 0, new JPanel80(null), new IntCtrler80(), ram, new int[0x4000]);
    c.setData0x33(0x80);   // graphic type 4
    c.setData0x31(0x1C);   // mode 5, graphics on
    boot(c, 0x01, 0x18, 0x67);
    assertEquals(WHITE, px(c, 0, 0));
    frames(c, 16);
    assertEquals(BLACK, px(c, 0, 0));
    assertEquals(WHITE, px(c, 8, 0));
  }

  @Test
  public void crtcIIGraphicsOffRedrawsInFull() {
    int[] gvram = new int[0x4000];
    for(int i=0;i<gvram.length;i++) gvram[i] = (i*0x10307)&0xFFFFFF;
    CrtcII c = new CrtcII(cfg, new JPanel80(null), new IntCtrler80(), ram, gvram);
    c.setData0x31(0x18);   // 4-colour mode 0, colour index 0, graphics on
    boot(c, 0x01, 0x18, 0x67);
    CrtcII d = boot(new CrtcII(cfg, new JPanel80(null), new IntCtrler80(), ram, gvram), 0x01, 0x18, 0x67);
    assertFalse(Arrays.equals(d.pixel[d.bufferPage], c.pixel[c.bufferPage]));
    // graphics off gives the same flags as mode 0 with colour index 0
    c.setData0x31(0x00);
    frame(c);
    assertArrayEquals(d.pixel[d.bufferPage], c.pixel[c.bufferPage]);
  }

  @Test
  public void crtcSRRedrawsWhenTheGraphicTypeChanges() {
    int[] gvram = new int[0x4000];
    for(int i=0;i<gvram.length;i++) gvram[i] = (i*0x10307)&0xFFFFFF;
    // mode 0 with background colour 4 gives the same flags as mode 4
    CrtcSR c = new CrtcSR(cfg, 0, new JPanel80(null), new IntCtrler80(), ram, gvram);
    c.setData0x31(0x98);
    boot(c, 0x01, 0x18, 0x67);
    c.setData0x33(0x80);
    frame(c);
    CrtcSR d = new CrtcSR(cfg, 0, new JPanel80(null), new IntCtrler80(), ram, gvram);
    d.setData0x33(0x80);
    d.setData0x31(0x98);
    boot(d, 0x01, 0x18, 0x67);
    assertArrayEquals(d.pixel[d.bufferPage], c.pixel[c.bufferPage]);
    // back to type 0 after an odd palette entry 0 (background 1), then mode 0 -> 1
    c.setData0x5X(0, 1);
    c.setData0x33(0x00);
    frame(c);
    c.setData0x31(0x9C);
    frame(c);
    d = new CrtcSR(cfg, 0, new JPanel80(null), new IntCtrler80(), ram, gvram);
    d.setData0x31(0x9C);
    boot(d, 0x01, 0x18, 0x67);
    assertArrayEquals(d.pixel[d.bufferPage], c.pixel[c.bufferPage]);
  }

  @Test
  public void crtcV2ResetInV2ModeTakesAnalogPaletteWrites() {
    CrtcV2 c = new CrtcV2(cfg, 0, new JPanel80(null), new IntCtrler80(), ram, new int[0x4000]);
    c.setCRTmode(0);
    c.setCRTmode(-2);
    c.setData0x32(c.getData0x32());   // bit 5 set from reset, same value
    c.setData0x5X(0, 0x38);           // analog R=7, B=0
    assertEquals(RED, c.colorTMP[0]);
  }
}
