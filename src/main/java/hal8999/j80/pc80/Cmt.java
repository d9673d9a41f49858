/*
 * Emulates the cassette interface: it reads bytes from a mounted Cassette image, appends written
 * bytes to a record file, and paces playback with interrupts through IntCtrler80. setData0x30
 * switches the motor, setData0x21 stores the command word and setData0xE6 enables interrupts;
 * while the motor runs and playback is not paused, updateTimer raises interrupt 0 every INTwait
 * ticks and the program reads the byte through getData0x20. dataReady is the shared status that
 * getData0x21 reports: bit 0 means a record file is mounted, bit 1 that playback is running. The
 * tape status after each read drives the title display, lead-in pauses and console progress icons.
 */
package hal8999.j80.pc80;

import hal8999.j80.j80cfg;
import hal8999.lib.tapeImage.Cassette;
import hal8999.lib.tapeImage.CassetteUtil;
import hal8999.util.Config80;
import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/*****************************************************************************
 *  PC-80 カセットテープ・インターフェース
 *****************************************************************************/
public final class Cmt  {
  public static final int CFG_CASIDX=1;

  public static final boolean CFG_PLAY=false;


  private static final String MOUNT_DEV_PLAY="CMT[PLAYER]";
  private static final String MOUNT_DEV_REC="CMT[RECORDER]";
  private static final String TITLE_PLAY="PLAY[> ";
  private static final String TITLE_STOP="PLAY[] ";
  private static final String TITLE_SP=" : ";
  private static final String TITLE_REC="*REC[> ****";
  private static final String[] ICON_PLAY={ "[*___*] ","[* __*] ","[*_ _*] ","[*__ *] " };
  private static final String[] ICON_REC={ "[*___*] *REC\r","[* __*] *REC\r","[*_ _*] *REC\r","[*__ *] *REC\r" };
  private static final String NullCounter="    \r";
  private static final String clearLine="            \r";


  /*******************************************************
   *  I/Oコンフィグ
   ***************************************************/
  public static final Config80 getConfig(final int id) {
    Config80 c=null;
    switch(id) {
      case CFG_ID_BAUD:
        c=new Config80(new int[]{ 1,2,4,6,8 },"x","",CFG_CASIDX); break;
      case CFG_ID_DELAY:
        c=new Config80(new int[]{ 0,1,2,3,4 },"","",2); break;
    }
    return c;
  }

  public static final int CFG_ID_BAUD=0;
  public static final int CFG_ID_DELAY=2;
  /***************************************************/

  private IntCtrler80 ic;
  private boolean INTready;
  private int INTstate;
  /**
   * Ticks between interrupts at speed 1; setTapeSpeed divides this by the speed, and by 2 more
   * when sw0x30 is set.
   */
  private final int INT_DELAY=66560;
  private int tapeSpeed,INTwait,leadTime;
  /**
   * sw0x20 counts status polls since the last close and must be nonzero for setData0x20 to record;
   * sw0x21 stays 0 until the first setData0x21 write after a reset.
   */
  private int sw0x20,sw0x21,sw0x30;
  private int USARTcommand,USARTdelay;
  private int dataReady;
  private String loadImgName;
  private Cassette tape;
  private boolean pauseMode;
  private boolean pauseFL;
  /**
   * Lead-in delays in ticks that checkTitle applies before interrupts resume: the full blank for
   * seek marks, half of it for a short break.
   */
  private final int WAIT_BLANK=3993600,WAIT_MARK=WAIT_BLANK / 2;
  private boolean motor;
  /**
   * Selects status bits 2 to 5 and bit 7 as seek marks; because it includes 0x20, a new title also
   * gets the blank lead-in.
   */
  private int searchMask=0xbc;
  private String saveCmtName;
  private RandomAccessFile recf;
  private String lastCounter,lastTitle;
  /**
   * counter counts bytes modulo 256, so progress is printed once per 256 bytes; aniIdx cycles 0 to
   * 3 through the icon frames.
   */
  private int counter,aniIdx;
  private String config;



  public Cmt(final j80cfg c,final IntCtrler80 ic) {
    config=c.config;
    pauseMode=c.play;
    setDelay(c.delay.getValue());
    motor=false;
    this.ic=ic;
    setTapeSpeed(c.baud.getValue());
  }

  public void reset() {
    // When reset hits a running tape, the current position is reprinted before the motor is
    // stopped.
    if(motor && tape!=null) { System.out.print("\r"); printLoadTitle(); System.out.print(">>"); }
    close(); sw0x20=0; sw0x21=0; sw0x30=0; setTapeSpeed(tapeSpeed); motor=false;
  }

  public void exit() { close(); }

  public void setData0x20(final int data) {
    // Nothing is recorded until getData0x21 has been polled since the last close, since only that
    // poll makes sw0x20 nonzero.
    if(sw0x20==0) return;
    try {
      // The record file is opened on the first byte and positioned at its end, so each motor run
      // appends to earlier output.
      if(recf==null) { recf=new RandomAccessFile(saveCmtName,"rw"); recf.seek(recf.length()); }
      recf.write(data);
      if(counter==0) { System.out.print(ICON_REC[aniIdx]); aniIdx=(aniIdx+1) & 0x03; }
      counter=(counter+1) & 0xff;
    } catch(IOException e) { Utilities80.abend(e); }
  }

  public void setData0x21(final int data) {
    // The first write after a reset, or after a bit-6 write, only arms sw0x21 and is not stored as
    // a command.
    if(sw0x21==0) { sw0x21=1; return; }
    // Bit 6 returns to that initial state and also stops recording by clearing sw0x20.
    if((data & 0x40)==0x40) { sw0x20=0; sw0x21=0; }
    USARTcommand=data;
  }

  public void setData0x30(final int data) {
    boolean lastMotor=motor; motor=(data & 0x08)==0x08;
    if(motor) {
      // Only the icon depends on the motor edge; counter and aniIdx are reset on every write with
      // bit 3 set.
      if(!lastMotor) System.out.print(ICON_PLAY[0]+NullCounter); counter=0; aniIdx=0;
    } else {
      if(lastMotor) System.out.print(clearLine); sw0x20=0;
      if(lastMotor && tape!=null) {
        // stop() reports a positive count as skipped bytes, 0 as nothing extra, and a negative
        // value as the negated progress percentage.
        final int b=tape.stop();
        if(b>0) { printLoadTitle(lastCounter,"<skip:"+b+"byte>"); checkTitle(); }
        else if(b==0) { checkTitle(); }
        else if(b<0) printLoadTitle(-b);
      }
      close();
    }
    // Bit 4 doubles the divisor, so at speed 2 INTwait goes from 33280 to 16640; the speed is
    // recomputed on every write.
    sw0x30=(data & 0x10)>>>4;
    setTapeSpeed(tapeSpeed);
  }

  // マスク?
  public void setData0xE6(final int data) { INTready=(data & 0x04)==0x04; }
  /***************************************************
   *    データ転送
   ***************************************************/
  public int getData0x20() { // テープ読む
    if(tape==null) return 0xff;
    if((USARTcommand & 0x04)==0) return 0xff;
    // Without interrupts enabled, reading only works once the status has been polled.
    if(!INTready) { if(sw0x20==0) return 0xff; }
    final int data=tape.read();
    if(counter==0) {
      System.out.print(ICON_PLAY[aniIdx]); System.out.print(Utilities80.fillSpace(tape.readCOUNTER(),3)+'%'+'\r');
      aniIdx=(aniIdx+1) & 0x03;
    }
    counter=(counter+1) & 0xff;
    checkTitle();
    return data;
  }

  public int getData0x21() {
    if(dataReady==0) return 0;
    // With interrupts enabled every poll reports ready; otherwise only every USARTdelay-th poll
    // does, e.g. with USARTdelay 3 the counts 0, 3 and 6 return dataReady and the others return 0.
    if(INTready) { sw0x20++; return dataReady; } // INTをポーリングするとINTactiveになる。
    return (sw0x20++ % USARTdelay)==0 ? dataReady : 0;
  }
  /***************************************************
   *    INTタイマー
   ***************************************************/
  public void updateTimer(final int tick) {
    if(!INTready || !motor || (dataReady & 0x02)==0) return;
    // leadTime is used up first and may go negative; only after that do ticks accumulate toward
    // INTwait.
    if(leadTime>0) { leadTime-=tick; return; } else
    if((INTstate+=tick)<INTwait) return;
    // Subtracting instead of zeroing keeps the overshoot: INTwait 33280 and INTstate 33300 leave
    // 20 toward the next interrupt.
    ic.interrupt(0); INTstate-=INTwait;
  }
  /***************************************************
   *    テープ読込
   ***************************************************/
  public File setTape(final File file,final int mode) {
    final boolean isFile=loadImgName!=null;
    close();

    // A mode below 1 only moves within the mounted image (0 skips forward to the next searchMask
    // mark, a negative mode skips back); a mode of 1 or more remounts.
    if(mode<1) {
      if(tape==null) return file;
      if(mode==0) tape.next(searchMask); // 次へスキップ
      else tape.prev(); // 前へスキップ
      setPlay(pauseFL);
      checkTitle();
      return file;
    }

    // The old image is dropped and bit 1 cleared before any checks, so a failed mount leaves
    // nothing playing.
    tape=null; loadImgName=null; dataReady=dataReady & 0xfd;

    if(file==null) {
      if(isFile) Utilities80.printMountMessage(MOUNT_DEV_PLAY,null);
      return null;
    }

    final File f=Utilities80.checkLoadFile(MOUNT_DEV_PLAY,file);
    // A directory, from checkLoadFile or from a failed load below, is returned with no tape
    // mounted.
    if(f.isDirectory()) return f;

    try { tape=CassetteUtil.getCassette(f,mode,config); }
    catch(Exception80 e) {
      tape=null; System.out.println(Utilities80.getErrMessage(MOUNT_DEV_PLAY,e)); return Utilities80.getDirectory(f);
    }
    loadImgName=f.getName();
    Utilities80.printMountMessage(MOUNT_DEV_PLAY,loadImgName);

    if(pauseMode) pauseFL=true;
    setPlay(pauseFL);
    System.out.print(tape.getINDEX(-1));
    checkTitle();
    return f;
  }

  public void togglePlay() {
    if(tape==null) return;
    setPlay(!pauseFL); // !
    printLoadTitle();
  }

  private void setPlay(final boolean b) {
    pauseFL=b;
    if(b) dataReady=dataReady & 0xfd;
    else dataReady=dataReady | 0x02;
  }

  private void checkTitle() { // Cassetteであること。
    final int stat=tape.getStatus();
    if(stat==0) return;
    // タイトルをチェック
    if((stat & 0x20)>0) {
      if(pauseMode) pauseFL=true;
      setPlay(pauseFL);
      String s="#"+tape.readTITLEidx();
      // Pads the title index to four characters, e.g. index 7 gives "#7  ".
      final int e=4-s.length();
      for(int i=0;i<e;i++) s+=" ";
      printLoadTitle(s,tape.readTITLE());
      String sub=tape.readKEYMAP();
      if(sub!=null) System.out.println("\tRecommend Keymap : "+sub);
      sub=tape.readPNLMAP();
      if(sub!=null) System.out.println("\tTouch Panel : "+sub);
      sub=tape.readMEMO();
      if(sub!=null) System.out.println(Utilities80.blockquote(sub,"\t"));
    }
    // リードイン＆スキップ状態
    final int seek=stat & searchMask;
    // A seek mark pauses playback in pause mode and delays the next interrupt by the blank
    // lead-in.
    if(seek>0) {
      if(pauseMode) pauseFL=true;
      setPlay(pauseFL);
      leadTime=WAIT_BLANK;
    } else if((stat & 0x02)>0) leadTime=WAIT_MARK; // 短いブレーク
    printLoadTitle(Utilities80.fillZero(tape.readBLOCKidx(),4),tape.readNOTE());
    // Restarting counter makes the next read print progress right away.
    counter=0;
  }

  private void printLoadTitle(final String idx,final String note) {
    lastCounter=idx; lastTitle=note;
    // The label shows PLAY or STOP according to bit 1 of dataReady.
    if((dataReady & 0x02)==0x02) Utilities80.printMessage(TITLE_PLAY+idx,note);
    else Utilities80.printMessage(TITLE_STOP+idx,note);
  }

  private void printLoadTitle() {
    final int idx=tape.readCOUNTER();
    // A positive counter shows the percentage; otherwise the last stored index and note are shown
    // again.
    if(idx>0) printLoadTitle(idx); else printLoadTitle(lastCounter,lastTitle);
  }

  private void printLoadTitle(final int temp) {
    printLoadTitle(Utilities80.fillSpace(temp,3)+'%',tape.readNOTE());
  }



  /*****************************************************
   *  テープ書き込み(汎用化するか?)
   ***************************************************/
  public File setTape(final File file) {
    final boolean isFile=saveCmtName!=null;
    // Unmounting or remounting clears bit 0 first, so a directory result leaves no record file
    // mounted.
    close(); saveCmtName=null; dataReady=dataReady & 0xfe;

    if(file==null) {
      if(isFile) Utilities80.printMountMessage(MOUNT_DEV_REC,null);
      return null;
    }

    final File f=Utilities80.checkSaveFile(MOUNT_DEV_REC,file);
    if(f.isDirectory()) return f;

    saveCmtName=f.getPath(); dataReady=dataReady | 0x01;
    Utilities80.printMountMessage(MOUNT_DEV_REC,saveCmtName);
    printSaveTitle();
    return f;
  }

  private void printSaveTitle() {
    if((dataReady & 0x01)==0x01) Utilities80.printMessage(TITLE_REC,saveCmtName); else Utilities80.printMessage(TITLE_REC,saveCmtName);
  }

  private void close() {
    sw0x20=0;
    // sw0x20 is cleared even when nothing is recorded, so recording always needs a fresh status
    // poll after a close.
    if(recf==null) return;
    try { recf.close(); recf=null; printSaveTitle(); } catch(IOException e) { Utilities80.abend(e); }
  }

  public boolean toggleMode() { pauseMode=!pauseMode; counter=0; return pauseMode; }

  /**
   * Stored plus one so the modulo in getData0x21 never divides by zero for delays 0 and up; delay
   * 0 reports ready on every poll.
   */
  public int setDelay(final int temp) { USARTdelay=temp+1; return temp; }

  public int setTapeSpeed(final int speed) {
    // Example: speed 2 with sw0x30 0 gives 66560 / 2 = 33280; speed 8 with sw0x30 1 gives 66560 /
    // 16 = 4160.
    tapeSpeed=speed; INTwait=INT_DELAY / (tapeSpeed * (sw0x30+1));
    return tapeSpeed;
  }

  public String getTapeName(final boolean rec) {
    if(rec) {
      if(saveCmtName==null) return null;
      return new File(saveCmtName).getName();
    }

    if(tape==null) return null;
    return new File(loadImgName).getName();
  }

  public String getCurrentTitle(final boolean rec) {
    if(rec) {
      if(saveCmtName==null) return null;
      return new File(saveCmtName).getName();
    }

    if(tape==null) return null;
    String temp="";
    final String key=tape.readKEYMAP();
    final String pnl=tape.readPNLMAP();

    if(key!=null) {
      temp="<Keymap";
      if(pnl!=null) temp+=":Panel";
      temp+='>';
    } else if(pnl!=null) {
      temp+="<Panel>";
    }

    if(!temp.equals("")) temp='\t'+temp;
    // Produces for example "No.003-01 :  42% : title", with a tab and "<Keymap:Panel>", "<Keymap>"
    // or "<Panel>" appended when a map is present.
    return "No."+Utilities80.fillZero(tape.readTITLEidx(),3)+'-'+Utilities80.fillZero(tape.readBLOCKidx(),2)+TITLE_SP+
           Utilities80.fillSpace(tape.readCOUNTER(),3)+'%'+TITLE_SP+tape.readTITLE()+temp;
  }

  public String getKeymapName() {
    if(tape==null) return null;
    return tape.readKEYMAP();
  }

  public String getPanelName() {
    if(tape==null) return null;
    return tape.readPNLMAP();
  }


}
