package hal8999.j80.pc80;

import static org.junit.Assert.*;

import hal8999.j80.device.rtc.uPD1990;
import hal8999.j80.pc80.sound.prnport.SoundPRN;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Printer and calendar clock on ports 10h and 40h, driven as the BASIC ROM does. */
public class CalenderTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  private final Calender cal=new Calender(new uPD1990());

  /** A rising edge of port 40h bit: 0 printer strobe, 1 clock strobe, 2 clock shift. */
  private void edge(int bit) { cal.setData0x40(0); cal.setData0x40(bit); }

  @Test public void strobedBytesLandInThePaperFile() throws Exception {
    cal.setSoundPRN(SoundPRN.createSoundPRN(0,48000,new int[4]));
    assertEquals(1,cal.getData0x40() & 1);       // BUSY without paper
    File f=new File(tmp.getRoot(),"paper.txt");
    cal.setPaper(f);
    assertEquals(0,cal.getData0x40() & 1);
    for(int d : "AB\r\n".getBytes()) { cal.setData0x10(d); edge(0x01); }
    assertEquals("AB\r\n",new String(Files.readAllBytes(f.toPath())));
  }

  @Test public void aTimeWrittenReadsBack() {
    cal.setSoundPRN(SoundPRN.createSoundPRN(0,48000,new int[4]));
    long time=0xcf25123456L;                     // month 12, weekday F, day 25, 12:34:56 (BCD)
    cal.setData0x10(1); edge(0x02);              // command 1: register at bit 0
    for(int i=0;i<40;i++) { cal.setData0x10((int)(time>>>i & 1)<<3); edge(0x04); }
    cal.setData0x10(2); edge(0x02);              // command 2: set the clock
    cal.setData0x10(1); edge(0x02);
    long read=0;
    for(int i=0;i<40;i++) { read|=(long)(cal.getData0x40()>>>4 & 1)<<i; edge(0x04); }
    assertEquals(Long.toHexString(time),Long.toHexString(read));
  }
}
