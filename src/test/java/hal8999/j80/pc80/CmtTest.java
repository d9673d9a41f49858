package hal8999.j80.pc80;

import static org.junit.Assert.*;

import hal8999.j80.j80cfg;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tapes through Cmt's USART ports: a recording plays back, titles come from the content. */
public class CmtTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  private final j80cfg cfg=new j80cfg();

  /** BASIC "GAME" (header, program, end zeros), then machine code C000-C001. */
  private static final int[] TAPE={
    0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,0xd3,'G','A','M','E',' ',' ',
    0x0a,0x80,0x0a,0x00,0x91,0x00,0x00,0x00,0x00,0x00,0x00,
    0x3a,0xc0,0x00,0x40,0x3a,0x02,0x11,0x22,0xcb,0x3a,0x00,0x00 };

  private File tape(String name) throws Exception {
    File f=new File(tmp.getRoot(),name);
    byte[] b=new byte[TAPE.length];
    for(int i=0;i<b.length;i++) b[i]=(byte)TAPE[i];
    Files.write(f.toPath(),b);
    return f;
  }

  @Test public void aRecordingPlaysBack() {
    File f=new File(tmp.getRoot(),"rec.cmt");
    Cmt rec=new Cmt(cfg,new IntCtrler80());
    assertEquals(f,rec.setTape(f));
    rec.setData0x30(0x08);                    // motor on
    assertEquals(0x01,rec.getData0x21());     // TxRDY; the poll enables sending
    for(int d : TAPE) rec.setData0x20(d);
    rec.setData0x30(0x00);                    // motor off closes the file

    Cmt play=new Cmt(cfg,new IntCtrler80());
    assertEquals(f,play.setTape(f,1));
    assertTrue(play.getCurrentTitle(false),play.getCurrentTitle(false).matches("No.001-01 : +0% : GAME"));
    play.setData0x21(0x4e);                   // mode word
    play.setData0x21(0x14);                   // RxE
    play.setData0x30(0x08);
    assertEquals(0x02,play.getData0x21() & 0x02);
    for(int i=0;i<TAPE.length;i++) {
      assertEquals("byte "+i,TAPE[i],play.getData0x20());
      if(i==26) assertTrue(play.getCurrentTitle(false).startsWith("No.002-03"));
    }
  }

  @Test public void catalogNamesTitlesAndSkipsMoveByBlock() throws Exception {
    File f=tape("game.cmt");
    File cat=tmp.newFile("catalog.txt");
    Files.write(cat.toPath(),("\uFEFF// tape\ttitle\n\ngame.cmt\t2\tMachine game\tkeys.txt\t\tLoad with\tMON L\n").getBytes("UTF-8"));
    cfg.config=cat.getPath();
    Cmt play=new Cmt(cfg,new IntCtrler80());
    assertEquals(f,play.setTape(f,2));
    assertTrue(play.getCurrentTitle(false).matches("No.002-03 : +\\d+% : Machine game\t<Keymap>"));
    assertEquals(new File(tmp.getRoot(),"keys.txt").getAbsolutePath(),play.getKeymapName());
    assertNull(play.getPanelName());
    play.setTape(null,-1);                    // back: the BASIC program of title 1
    assertTrue(play.getCurrentTitle(false).startsWith("No.001-02"));
    assertNull(play.getKeymapName());
    play.setTape(null,-1);
    play.setTape(null,0);                     // next title
    assertTrue(play.getCurrentTitle(false).startsWith("No.002-03"));
    play.setTape(f,7);                        // no such title: the beginning
    assertTrue(play.getCurrentTitle(false).startsWith("No.001-01"));
    assertTrue(play.setTape(tmp.newFile("empty.cmt"),1).isDirectory());
    assertNull(play.getTapeName(false));
  }

  @Test public void interruptLoadingWaitsOnlyAtABlockStart() throws Exception {
    IntCtrler80 ic=new IntCtrler80();
    ic.setData1(0x08);
    Cmt play=new Cmt(cfg,ic);
    play.setTape(tape("game.cmt"),1);
    play.setData0x21(0x4e);
    play.setData0x21(0x14);
    play.setData0xE6(0x04);                   // RX interrupt on
    play.setData0x30(0x08);
    play.updateTimer(3993600);                // the lead-in before the title
    assertFalse(ic.isINT());
    play.updateTimer(66560);
    assertTrue(ic.isINT());
    ic.setMask(0);
    assertEquals(0xd3,play.getData0x20());
    play.updateTimer(66560);                  // the next byte follows without a new lead-in
    assertTrue(ic.isINT());
  }

  @Test public void autoPauseDelayAndSpeedPaceTheReading() throws Exception {
    IntCtrler80 ic=new IntCtrler80();
    ic.setData1(0x08);
    Cmt play=new Cmt(cfg,ic);
    assertTrue(play.toggleMode());            // auto-pause: a new tape starts paused
    play.setTape(tape("game.cmt"),1);
    play.setData0x21(0x4e);
    play.setData0x21(0x14);
    play.setData0x30(0x08);
    assertEquals(0,play.getData0x21() & 0x02);
    play.togglePlay();
    assertEquals(1,play.setDelay(1));         // without interrupts every second poll is ready
    for(int i=0;i<4;i++) assertEquals("poll "+i,i%2==0 ? 2 : 0,play.getData0x21() & 0x02);
    assertEquals(2,play.setTapeSpeed(2));     // twice as fast: a byte every 33280 states
    play.setData0xE6(0x04);
    play.updateTimer(3993600);
    play.updateTimer(33279);
    assertFalse(ic.isINT());
    play.updateTimer(1);
    assertTrue(ic.isINT());
  }
}
