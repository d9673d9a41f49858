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
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  private j80cfg cfg;
  private PC8000 pc;

  private File settings() { return new File(tmp.getRoot(),"j80.properties"); }

  private void start(final String... keys) throws Exception {
    String[] args=new String[keys.length+2];
    args[0]=settings().getPath();
    args[1]="sound.0=0";
    System.arraycopy(keys,0,args,2,keys.length);
    cfg=j80cfg.load(args);
    pc=new PC8000(cfg,new JPanel80(null));
    new Thread(pc,"PC8000").start();
    waitState(0x03,0x01);
  }

  private void waitState(final int mask,final int value) throws InterruptedException {
    for(int i=0; i<500 && (pc.getState() & mask)!=value; i++) Thread.sleep(10);
    assertEquals(value,pc.getState() & mask);
  }

  private void resumeAndRun() throws InterruptedException {
    pc.resume();
    waitState(0x02,0);
  }

  /** A disk unit needs a disk ROM in slot 4. */
  private String diskROM() throws Exception {
    File rom=tmp.newFile("disk.rom");
    Files.write(rom.toPath(),new byte[0x2000]);
    return "rom.4="+rom.getPath();
  }

  @After public void stop() { if(pc!=null) pc.exit(); }

  @Test public void pauseResumeAndReset() throws Exception {
    start();
    assertTrue(pc.togglePause());
    assertEquals(0x03,pc.getState() & 0x03);
    // A second call finds the machine paused and leaves it so: the caller resumes.
    assertFalse(pc.togglePause());
    assertEquals(0x02,pc.getState() & 0x02);
    resumeAndRun();
    pc.reset();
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

  @Test public void dipSwitchSetsThePortValuesAndIsWrittenBackOnQuit() throws Exception {
    start();
    assertEquals(0xFF,pc.getData0x30());
    assertTrue(pc.toggleMode(2));
    assertEquals(0xFB,pc.getData0x30());
    assertTrue(pc.toggleMode(12));
    assertEquals(0xFE,pc.getData0x31());
    assertFalse(pc.toggleMode(12));
    assertTrue(pc.toggleMode(13));
    cfg.doubler.setValue(3);
    j80GUI.store(cfg,pc);
    pc=null;
    j80cfg saved=j80cfg.load(new String[]{ settings().getPath() });
    assertEquals(0x0FDFFB,saved.dipsw);
    assertEquals(3,saved.doubler.getValue());
    assertEquals(0,saved.sound[0]);
  }

  @Test public void tapePlayAndRecordNames() throws Exception {
    start();
    File play=tmp.newFile("play.cmt"), rec=new File(tmp.getRoot(),"rec.cmt");
    Files.write(play.toPath(),new byte[]{ (byte)0xD3,(byte)0xD3,(byte)0xD3,'A',0 });
    assertEquals(play,pc.setTape(play,1));
    assertEquals("play.cmt",pc.getTapeName(false));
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
    Diskette.createBlankDisk(a,Arrays.copyOf(new int[]{ 'O','N','E' },17),0);
    Diskette.createBlankDisk(b,Arrays.copyOf(new int[]{ 'T','W','O' },17),0);
    Files.write(two.toPath(),Files.readAllBytes(a.toPath()));
    Files.write(two.toPath(),Files.readAllBytes(b.toPath()),java.nio.file.StandardOpenOption.APPEND);
    assertEquals(a,pc.setDisk(a,0,-1));
    assertTrue(pc.getImageList().contains("Drive [1] : ONE - a.d88"));
    assertEquals(two,pc.setDisk(two,1,-1));
    assertArrayEquals(new String[]{ "ONE","TWO" },pc.getDiskList(1));
    assertEquals(0,pc.getDiskIndex(1));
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
    assertEquals(0x41,saved[0xF300-0x8000]);
    assertEquals((byte)0xC9,saved[0xFF3D-0x8000]);
    resumeAndRun();
  }

  @Test public void soundDevicesChangeWhilePaused() throws Exception {
    start();
    pc.pause();
    assertTrue(pc.setSoundBUS(7));
    assertFalse(pc.setSoundBUS(7));
    assertTrue(pc.setSoundPRN(1));
    assertFalse(pc.setSoundPRN(-1));
    resumeAndRun();
  }

  @Test public void savedTraceFlagsAreAppliedAtStart() throws Exception {
    PrintStream out=System.out;
    ByteArrayOutputStream text=new ByteArrayOutputStream();
    System.setOut(new PrintStream(text,true));
    try {
      start("bugSW=29");
      assertTrue(text.toString().contains("Memory[TRACE] : ON"));
      assertFalse(pc.toggleDebug(PC8000.CFG_DEBUG_MEMORY));
      assertTrue(text.toString().contains("Memory[TRACE] : OFF"));
      // No sound here: the bit flips but the trace stays off.
      assertFalse(pc.toggleDebug(PC8000.CFG_DEBUG_SOUND));
    } finally { System.setOut(out); }
  }
}
