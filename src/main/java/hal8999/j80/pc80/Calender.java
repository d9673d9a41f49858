/*
 * Emulates a uPD1990 calendar clock and a printer that share two ports: a byte latched by
 * setData0x10 is consumed by rising edges seen in setData0x40, which pass it to the clock through
 * setMode, setCalender or setCommand, or strobe it out to the printer. Printer bytes go to the
 * SoundPRN device or, when that device is not used as the printer, are appended to a paper file
 * one line at a time. setSoundPRN must run before setData0x10 or getData0x40, which use sndPRN
 * without a null check.
 */
package hal8999.j80.pc80;

import hal8999.j80.device.rtc.uPD1990;
import hal8999.j80.pc80.sound.prnport.SoundPRN;
import hal8999.util.Utilities80;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Calender  {
protected Calender() { }

  private static final String DEV_PRINTER="PRINTER";
  private static final String MOUNT_DEV_PRN=DEV_PRINTER+"[Paper]";
  private boolean sw0x10;
  /**
   * Last result from the clock; while it is nonnegative, a bit-2 edge goes to setCalender and
   * never reaches setCommand or the printer.
   */
  private int sw0x40;
  private int data0x10=0xff;
  /**
   * Complement of the last setData0x40 write; starting at 0 makes the first write report no edges.
   */
  private int data0x40=0;
  private uPD1990 rtc;
  private int prnReady=1;
  private String paperName;
  private BufferedOutputStream prn;
  private int line;
  private int crlf=0xff;
  private SoundPRN sndPRN;
  /**
   * 0 sends each latched byte straight to sndPRN, 1 sends it on a bit-0 edge, and 2 writes it to
   * the paper file.
   */
  private int PRNout;


  public Calender(final uPD1990 rtc) {
    this.rtc=rtc;
    reset();
  }

  public void reset() { sw0x40=rtc.reset(); close(); }

  public void exit() { close(); }

  public void setData0x10(final int data) {
    data0x10=data; sw0x10=true;
    if(PRNout==0) sndPRN.setDataPRN(data0x10);
  }

  public void setData0x40(final int data) {
    // Keeps bits that were 0 last time and are 1 now: after 0x00, writing 0x04 gives 0xff & 0x04 =
    // 0x04; writing 0x04 again gives 0xfb & 0x04 = 0.
    final int changes=data0x40 & data; data0x40=0xff ^ data;

    if(sw0x10) {
      if((changes & 0x02)==0x02) { sw0x40=rtc.setMode(data0x10); sw0x10=false; return; }

      if(sw0x40>-1) {
        if((changes & 0x04)==0x04) { sw0x40=rtc.setCalender((data0x10 & 0x08)==0x08); sw0x10=false; }
        return;
      }

      if((changes & 0x04)==0x04 && rtc.setCommand(data0x10)) { sw0x10=false; return; }

      // With PRNout 0 no case matches, so the byte stays latched.
      if((changes & 0x01)==0x01)
        switch(PRNout) {
          case 2:
            if(paperName==null) {
              if(line==0) { System.out.println(Utilities80.getWarnMessage(DEV_PRINTER,"No Paper")); line=1; }
            } else {
              try {
                if(prn==null) {
                  prn=new BufferedOutputStream(new FileOutputStream(paperName,true));
                  System.out.print("Print Line : "+(line++)+'\r');
                }
                prn.write(data0x10);
                // A CR followed by an LF closes the stream, so the next byte reopens the file in
                // append mode and advances the line count.
                if(crlf==0x0d && data0x10==0x0a) close();
                crlf=data0x10;
              } catch(IOException e2) { setPaper(null); }
            }
            sw0x10=false; return;
          case 1:
            sndPRN.setDataPRN(data0x10); sw0x10=false; return;
        }
      return;
    }

    if((changes & 0x04)==0x04) sw0x40=rtc.incCounter();
  }

  private void close() {
    try { if(prn!=null) { prn.flush(); prn.close(); prn=null; System.out.print("                                        \r"); } }
        catch(IOException e) { Utilities80.abend(e); }
  }

  public int getData0x40() { return (rtc.getCalender()<<4) | sndPRN.getBusy(prnReady); }

  public void updateTimer() { rtc.updateTimer(); }

  public File setPaper(final File file) {
    close(); line=0; prnReady=1;
    if(file==null) {
      if(paperName!=null) { Utilities80.printMountMessage(MOUNT_DEV_PRN,null); paperName=null; }
      return null;
    }
    paperName=null;
    final File f=Utilities80.checkSaveFile(MOUNT_DEV_PRN,file);
    // A directory from checkSaveFile is returned with no paper mounted and prnReady left at 1.
    if(f.isDirectory()) return f;
    paperName=f.getPath();
    Utilities80.printMountMessage(MOUNT_DEV_PRN,paperName);
    prnReady=0;
    return f;
  }

  public boolean isPRNmode() { return PRNout>=2; }

  public String getPaperName() {
    if(paperName==null) return null;
    return new File(paperName).getName();
  }

  public void setSoundPRN(final SoundPRN prn) {
    sndPRN=prn;
    if(sndPRN.usePRN()) PRNout=sndPRN.useSTB() ? 1 : 0; else PRNout=2;
  }


}
