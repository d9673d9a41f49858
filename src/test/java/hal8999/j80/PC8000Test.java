/*
 * Tests drive PC8000 from outside, the way the window does: start builds a j80cfg from a settings
 * file in a temporary folder plus extra keys, runs the machine on its own thread and polls
 * getState until it runs. State bit 01h stands for a started machine and bit 02h for a paused one,
 * and most jobs leave the machine paused, so each test calls resumeAndRun before it goes on.
 * Programs reach RAM as N80 images from n80, and results are read back through saved images (ram,
 * screen, frames). The @After method ends the machine each test started.
 */
package hal8999.j80;

import static org.junit.Assert.*;

import hal8999.j80.util.JPanel80;
import hal8999.lib.diskImage.Diskette;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the window through PC8000, built and started as j80GUI does (no ROMs, no sound). */
public class PC8000Test {
  /**
   * A fresh folder for each test, so settings, tapes and images never leak between tests.
   */
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  private j80cfg cfg;
  private PC8000 pc;

  /**
   * Settings file that start loads and dipSwitchSetsThePortValuesAndIsWrittenBackOnQuit reloads
   * after j80GUI.store.
   */
  private File settings() { return new File(tmp.getRoot(),"j80.properties"); }

  /**
   * args[0] is the settings path and "sound.0=0" comes next, so keys passed in follow it and may
   * override it.
   */
  private void start(final String... keys) throws Exception {
    String[] args=new String[keys.length+2];
    args[0]=settings().getPath();
    args[1]="sound.0=0";
    System.arraycopy(keys,0,args,2,keys.length);
    cfg=j80cfg.load(args);
    pc=new PC8000(cfg,new JPanel80(null));
    new Thread(pc,"PC8000").start();
    // Waits for bit 01h set and bit 02h clear: the machine's thread is up and running.
    waitState(0x03,0x01);
  }

  private void waitState(final int mask,final int value) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about 5 seconds, then asserts so a stuck state fails the
    // test.
    for(int i=0; i<500 && (pc.getState() & mask)!=value; i++) Thread.sleep(10);
    assertEquals(value,pc.getState() & mask);
  }

  private void resumeAndRun() throws InterruptedException {
    pc.resume();
    // Only bit 02h is checked: a paused machine counts as resumed once that bit clears.
    waitState(0x02,0);
  }

  /** A disk unit needs a disk ROM in slot 4. */
  private String diskROM() throws Exception {
    File rom=tmp.newFile("disk.rom");
    // 2000h zero bytes (8 KiB) fill the slot, and the test needs only that a disk ROM is present.
    Files.write(rom.toPath(),new byte[0x2000]);
    return "rom.4="+rom.getPath();
  }

  @After public void stop() { if(pc!=null) pc.exit(); }

  /** The stand-in main ROM and font of stubs/rom: a PC-8001, or with X2 a PC-88 8 MHz. */
  private static final String[] ROM80={ "rom.0=stubs/rom/main80.bin","rom.2=stubs/rom/font.bin" };
  private static final String[] X2={ "rom.0=stubs/rom/main88.bin","rom.10=stubs/rom/main88.bin",
    "rom.19=stubs/rom/main88.bin","add.19=24576","enhance=2","rom.2=stubs/rom/font.bin" };

  /**
   * Appends extra keys to a preset without changing it.
   */
  private static String[] with(final String[] a,final String... b) {
    String[] r=Arrays.copyOf(a,a.length+b.length);
    System.arraycopy(b,0,r,a.length,b.length);
    return r;
  }

  /** An N80 image of code at 9000h (past the PC-88's text window), started by the RET at FF3Dh. */
  private File n80(final int... code) throws Exception {
    // 7F40h bytes cover 8000h-FF3Fh, so address A is at index A-8000h and the code at index 1000h
    // lands at 9000h.
    byte[] ram=new byte[0x7F40];
    for(int i=0; i<code.length; i++) ram[0x1000+i]=(byte)code[i];
    // FF01h = 90h with FF00h left 0 puts the word 9000h at FF00h, and FF3Eh-FF3Fh = 00h FFh give
    // SP FF00h, so the RET at FF3Dh pops 9000h and jumps to the code.
    ram[0xFF01-0x8000]=(byte)0x90;
    ram[0xFF3D-0x8000]=(byte)0xC9;
    ram[0xFF3F-0x8000]=(byte)0xFF;
    File f=tmp.newFile();
    Files.write(f.toPath(),ram);
    return f;
  }

  /** RAM 8000h-FF3Fh, read as the N80 image the machine saves; the machine runs on. */
  private byte[] ram() throws Exception {
    File f=tmp.newFile();
    // Saving leaves the machine paused, hence the resume that follows.
    pc.saveN80RAM(f);
    resumeAndRun();
    return Files.readAllBytes(f.toPath());
  }

  /** The text screen (VRAM F300h, 25 rows of 120 bytes) once it shows the text, or what it shows. */
  private String screen(final String text) throws Exception {
    String s="";
    // Up to 50 snapshots 100 ms apart; after about 5 seconds the last snapshot is returned even
    // without the text, so callers assert on it and print it.
    for(int i=0; i<50 && !s.contains(text); i++) {
      Thread.sleep(100);
      // Index 7300h is F300h-8000h and 120*25 = 3000 bytes; ISO-8859-1 turns each byte into one
      // char.
      s=new String(ram(),0x7300,120*25,java.nio.charset.StandardCharsets.ISO_8859_1);
    }
    return s;
  }

  /**
   * Counts loop turns while VRTC (port 40h bit 5) is low into A000h and frames into A002h, for ms;
   * returns { turns of one frame, frames }.
   */
  private int[] frames(final int ms) throws Exception {
    pc.loadN80RAM(n80(0x21,0,0, 0xDB,0x40,0xE6,0x20,0x20,0xFA, 0x23,0xDB,0x40,0xE6,0x20,0x28,0xF9,
      0x22,0x00,0xA0, 0x2A,0x02,0xA0,0x23,0x22,0x02,0xA0, 0x18,0xE4));
    resumeAndRun();
    Thread.sleep(ms);
    byte[] b=ram();
    // The words at A000h and A002h are little-endian at image indexes 2000h and 2002h.
    return new int[]{ b[0x2000] & 0xFF | (b[0x2001] & 0xFF)<<8,b[0x2002] & 0xFF | (b[0x2003] & 0xFF)<<8 };
  }

  @Test public void pauseResumeAndReset() throws Exception {
    start();
    assertTrue(pc.togglePause());
    assertEquals(0x03,pc.getState() & 0x03);
    // A second call finds the machine paused and leaves it so: the caller resumes.
    assertFalse(pc.togglePause());
    assertEquals(0x02,pc.getState() & 0x02);
    resumeAndRun();
    pc.reset();
    // reset leaves the machine paused just as the setters do.
    assertEquals(0x02,pc.getState() & 0x02);
    resumeAndRun();
  }

  @Test public void settersLeaveTheMachinePausedUntilResume() throws Exception {
    start();
    assertEquals(2,pc.setDoubler(2));
    assertEquals(0x02,pc.getState() & 0x02);
    resumeAndRun();
    assertTrue(pc.toggleBoost());
    assertEquals(0x02,pc.getState() & 0x02);
    resumeAndRun();
    assertTrue(pc.takePhoto(0));
    assertFalse(pc.takePhoto(8));
    resumeAndRun();
  }

  @Test public void cpuSpeedClockAndBoostChangeTheWorkPerFrame() throws Exception {
    start(ROM80);
    int[] base=frames(500);
    pc.toggleBoost();
    int[] boost=frames(500);
    pc.toggleBoost();
    pc.setDoubler(2);
    int[] x4=frames(500);
    // Boost must more than triple the frames counted in the same 500 ms.
    assertTrue(boost[1]>3*base[1]);
    // Doubler 2 is expected to give four times the loop turns per frame, within 10%.
    assertEquals(4.0,(double)x4[0]/base[0],0.4);
    pc.exit();
    start(X2);
    base=frames(300);
    // On the PC-88 preset the clock is changed on a paused machine.
    pc.pause();
    assertEquals(2,pc.setClock(2));
    int[] mhz8=frames(300);
    assertEquals(2.0,(double)mhz8[0]/base[0],0.3);
  }

  @Test public void ramIsKeptOverAResetUnlessClearIsOn() throws Exception {
    start(ROM80);
    // JR $ (18h FEh) at 9000h; after a reset without clear the 18h byte must still be at image
    // index 1000h.
    pc.loadN80RAM(n80(0x18,0xFE));
    pc.reset();
    resumeAndRun();
    assertEquals(0x18,ram()[0x1000]);
    assertTrue(pc.toggleClear());
    pc.reset();
    resumeAndRun();
    // With clear on, the reset fills RAM so the byte reads FFh.
    assertEquals((byte)0xFF,ram()[0x1000]);
  }

  @Test public void typedTextFileReachesTheDiskUnitOnlyOnline() throws Exception {
    // powdsk=false keeps the disk unit out until setDiskOnline(true), so the same typed "D" first
    // gets NO DISK UNIT and then a status line.
    start(with(ROM80,"rom.4=stubs/rom/disk.bin","powdsk=false"));
    File text=tmp.newFile("in.txt");
    Files.write(text.toPath(),"D\n".getBytes());
    screen("> ");
    pc.setInputFile(text);
    resumeAndRun();
    String s=screen("NO DISK UNIT");
    assertTrue(s,s.contains("> D ") && s.contains("NO DISK UNIT"));
    assertTrue(pc.setDiskOnline(true));
    pc.setInputFile(text);
    resumeAndRun();
    s=screen("ST 48 00 00");
    assertTrue(s,s.contains("ST 48 00 00"));
  }

  @Test public void theTapesRecommendedKeyMapMovesAKey() throws Exception {
    File cat=tmp.newFile("catalog.txt"), tape=tmp.newFile("t.cmt");
    // Catalog line in the order readCatalog splits: tape file name, title 1, title, key map
    // resolved against the catalog's folder.
    Files.write(cat.toPath(),"t.cmt\t1\tGame\tkeys.txt\n".getBytes());
    Files.write(tmp.newFile("keys.txt").toPath(),"65\t5\t2\t-1\n".getBytes());  // A -> the Z key
    // 10 D3h bytes and the 6-byte name make a BASIC header that Cassette counts as title 1; the 3
    // trailing zeros end the program and keep the image at least 16 bytes long.
    byte[] game=new byte[19];
    Arrays.fill(game,0,10,(byte)0xD3);
    System.arraycopy("GAME  ".getBytes(),0,game,10,6);
    Files.write(tape.toPath(),game);
    start(with(ROM80,"config="+cat.getPath()));
    pc.setTape(tape,1);
    // The key map comes from the catalog entry of the tape's current title, so the tape and config
    // must be set first.
    pc.setRecommendKeyMap();
    screen("> ");
    pc.pressKey(java.awt.event.KeyEvent.VK_A);
    Thread.sleep(100);
    pc.releaseKey(java.awt.event.KeyEvent.VK_A);
    String s=screen("> z");
    assertTrue(s,s.contains("> z"));
  }

  /** The number of colours in a screenshot. */
  private int colours(final File png) throws Exception {
    pc.takePhoto(png);
    BufferedImage image=ImageIO.read(png);
    // Counts distinct RGB values over the whole 640x400 image.
    return (int)Arrays.stream(image.getRGB(0,0,640,400,null,0,640)).distinct().count();
  }

  @Test public void graphicsShowInColourAndOnAMonochromeMonitor() throws Exception {
    start(X2);
    File text=tmp.newFile("g.txt"), png=new File(tmp.getRoot(),"g.png");
    Files.write(text.toPath(),"G\n".getBytes());
    screen("> ");
    pc.setInputFile(text);
    resumeAndRun();
    screen("OK");
    assertEquals(8,colours(png));             // the ROM's 8-colour pattern
    // CRT mode 1 renders the same screen in 2 colours.
    pc.setCRTmode(1);
    resumeAndRun();
    Thread.sleep(200);
    assertEquals(2,colours(png));
    resumeAndRun();
  }

  @Test public void soundAndExtendedRamFilesLoadAndSaveOnTheOpnaModel() throws Exception {
    start(with(X2,"enhance=3","extram=1"));
    // 40000h bytes (256 KiB) of sound RAM, and an extended RAM file of a 32-byte header plus four
    // 8000h banks; patterned data makes any shifted or dropped byte break the round trip.
    byte[] snd=new byte[0x40000], ext=new byte[32+4*0x8000];
    for(int i=0; i<snd.length; i++) snd[i]=(byte)(i*7+(i>>>9));
    ext[0]=0x0F;
    for(int i=32; i<ext.length; i++) ext[i]=(byte)(i*5+(i>>>8));
    File in=tmp.newFile(), out=tmp.newFile();
    Files.write(in.toPath(),snd);
    pc.loadSndRAM(in,0);
    pc.saveSndRAM(out,0);
    assertArrayEquals(snd,Files.readAllBytes(out.toPath()));
    Files.write(in.toPath(),ext);
    pc.loadExtRAM(in);
    pc.saveExtRAM(out);
    assertArrayEquals(ext,Files.readAllBytes(out.toPath()));
    resumeAndRun();
  }

  @Test public void dipSwitchSetsThePortValuesAndIsWrittenBackOnQuit() throws Exception {
    start();
    assertEquals(0xFF,pc.getData0x30());
    assertTrue(pc.toggleMode(2));
    // Mode 2 clears bit 2 of port 30h: FFh becomes FBh.
    assertEquals(0xFB,pc.getData0x30());
    assertTrue(pc.toggleMode(12));
    assertEquals(0xFE,pc.getData0x31());
    // A second toggle of the same mode sets the bit back and returns false.
    assertFalse(pc.toggleMode(12));
    assertTrue(pc.toggleMode(13));
    cfg.doubler.setValue(3);
    j80GUI.store(cfg,pc);
    pc=null;
    j80cfg saved=j80cfg.load(new String[]{ settings().getPath() });
    // Bits 2 and 13 cleared and bit 12 restored give 0FDFFBh.
    assertEquals(0x0FDFFB,saved.dipsw);
    assertEquals(3,saved.doubler.getValue());
    // Keeps the "sound.0=0" that start passed on the command line.
    assertEquals(0,saved.sound[0]);
  }

  @Test public void tapePlayAndRecordNames() throws Exception {
    start();
    File play=tmp.newFile("play.cmt"), rec=new File(tmp.getRoot(),"rec.cmt");
    // Only 3 D3h bytes and 5 bytes in all, too short for a BASIC header, so the tape is a single
    // data block.
    Files.write(play.toPath(),new byte[]{ (byte)0xD3,(byte)0xD3,(byte)0xD3,'A',0 });
    assertEquals(play,pc.setTape(play,1));
    assertEquals("play.cmt",pc.getTapeName(false));
    // Mode -2 mounts the file on the recorder, which getTapeName(true) then reports; the file need
    // not exist yet.
    assertEquals(rec,pc.setTape(rec,-2));
    assertEquals("rec.cmt",pc.getTapeName(true));
    assertTrue(pc.getImageList().contains("Recorder : rec.cmt"));
    pc.setTape(null,-2);
    assertNull(pc.getTapeName(true));
    pc.setTape(null,1);
    assertNull(pc.getTapeName(false));
    resumeAndRun();
  }

  @Test public void diskMountListAndImageList() throws Exception {
    start(diskROM());
    assertEquals(0x04,pc.getState() & 0x04);
    File a=tmp.newFile("a.d88"), b=tmp.newFile("b.d88"), two=new File(tmp.getRoot(),"two.d88");
    // Names padded with zeros to 17 ints.
    Diskette.createBlankDisk(a,Arrays.copyOf(new int[]{ 'O','N','E' },17),0);
    Diskette.createBlankDisk(b,Arrays.copyOf(new int[]{ 'T','W','O' },17),0);
    Files.write(two.toPath(),Files.readAllBytes(a.toPath()));
    // Appending the second image makes two.d88 hold two disks, listed by getDiskList in file
    // order.
    Files.write(two.toPath(),Files.readAllBytes(b.toPath()),java.nio.file.StandardOpenOption.APPEND);
    assertEquals(a,pc.setDisk(a,0,-1));
    // Drive index 0 is shown as "Drive [1]".
    assertTrue(pc.getImageList().contains("Drive [1] : ONE - a.d88"));
    assertEquals(two,pc.setDisk(two,1,-1));
    assertArrayEquals(new String[]{ "ONE","TWO" },pc.getDiskList(1));
    assertEquals(0,pc.getDiskIndex(1));
    // The last argument picks the disk within the image, and -1 leaves the first one.
    pc.setDisk(two,1,1);
    assertEquals(1,pc.getDiskIndex(1));
    assertTrue(pc.getImageList().contains("Drive [2] : TWO - two.d88"));
    pc.setDisk(null,0,-1);
    assertTrue(pc.getImageList().contains("Drive [1] :   == empty =="));
    assertFalse(pc.setDiskOnline(false));
    assertTrue(pc.getImageList().contains("( offline )"));
    resumeAndRun();
  }

  @Test public void paperTakesThePrinterOutput() throws Exception {
    start();
    File paper=new File(tmp.getRoot(),"paper.txt");
    assertEquals(paper,pc.setPaper(paper));
    assertNotNull(pc.getPaperName());
    assertTrue(pc.getImageList().contains("Paper : "+pc.getPaperName()));
    pc.setPaper(null);
    assertNull(pc.getPaperName());
    resumeAndRun();
  }

  @Test public void screenshotAndDumpFiles() throws Exception {
    start();
    File png=new File(tmp.getRoot(),"s.png");
    pc.takePhoto(png);
    BufferedImage image=ImageIO.read(png);
    assertEquals(640,image.getWidth());
    assertEquals(400,image.getHeight());
    File[] dump=j80GUI.dumpFiles(new File(tmp.getRoot(),"d.x"));
    pc.dump(dump);
    assertEquals("d.jr",dump[1].getName());
    // The dump holds 10000h bytes (64 KiB) in d.jr and 7F40h bytes, the size of an N80 image, in
    // the third file.
    assertEquals(0x10000,dump[1].length());
    assertEquals(0x7F40,dump[2].length());
    resumeAndRun();
  }

  @Test public void n80ImageBootsItsProgramAndIsSavedBack() throws Exception {
    start();
    byte[] ram=new byte[0x7F40];
    // LD A,41h; LD (0F300h),A; JR $ at 8000h; the stack at FF00h holds 8000h; FF3Eh = SP.
    byte[] code={ 0x3E,0x41,0x32,0x00,(byte)0xF3,0x18,(byte)0xFE };
    System.arraycopy(code,0,ram,0,code.length);
    // With code at index 0, the word at FF00h is 8000h, so the RET jumps to 8000h.
    ram[0xFF01-0x8000]=(byte)0x80;
    ram[0xFF3D-0x8000]=(byte)0xC9;
    ram[0xFF3F-0x8000]=(byte)0xFF;
    File n80=tmp.newFile("p.n80"), out=new File(tmp.getRoot(),"q.n80");
    Files.write(n80.toPath(),ram);
    assertEquals(n80,pc.loadN80RAM(n80));
    resumeAndRun();
    Thread.sleep(100);
    assertEquals(out,pc.saveN80RAM(out));
    byte[] saved=Files.readAllBytes(out.toPath());
    // The program's 41h at F300h is in the saved image at index 7300h.
    assertEquals(0x41,saved[0xF300-0x8000]);
    assertEquals((byte)0xC9,saved[0xFF3D-0x8000]);
    resumeAndRun();
  }

  @Test public void soundDevicesChangeWhilePaused() throws Exception {
    start();
    pc.pause();
    assertTrue(pc.setSoundBUS(7));
    // Setting the same board again returns false.
    assertFalse(pc.setSoundBUS(7));
    assertTrue(pc.setSoundPRN(1));
    assertFalse(pc.setSoundPRN(-1));
    assertTrue(pc.getImageList().contains("Printer  ( offline )"));   // the device holds the port
    // IN A,(0A8h): the machine reads the new board's status (the Null Board answers FFh).
    pc.loadN80RAM(n80(0xDB,0xA8,0x32,0x00,0xA0,0x18,0xFE));
    resumeAndRun();
    Thread.sleep(100);
    // The stored byte at A000h is read at image index 2000h.
    assertEquals(0,ram()[0x2000]);
  }

  @Test public void savedTraceFlagsAreAppliedAtStart() throws Exception {
    PrintStream out=System.out;
    ByteArrayOutputStream text=new ByteArrayOutputStream();
    // Captures console output to check the trace messages, and restores the console in finally
    // even when an assertion fails.
    System.setOut(new PrintStream(text,true));
    try {
      start("bugSW=29");
      assertTrue(text.toString().contains("Memory[TRACE] : ON"));
      // The saved flag started the memory trace ON, so this toggle turns it off and returns false.
      assertFalse(pc.toggleDebug(PC8000.CFG_DEBUG_MEMORY));
      assertTrue(text.toString().contains("Memory[TRACE] : OFF"));
      // No sound here: the bit flips but the trace stays off.
      assertFalse(pc.toggleDebug(PC8000.CFG_DEBUG_SOUND));
    } finally { System.setOut(out); }
  }
}
