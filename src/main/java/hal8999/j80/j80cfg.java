package hal8999.j80;

import hal8999.j80.pc80.Cmt;
import hal8999.j80.pc80.Keyboard;
import hal8999.j80.pc80.crtc.Crtc88;
import hal8999.j80.pc80.sound.SoundIF;
import hal8999.j80.pc80.sound.extport.SoundBUS;
import hal8999.j80.pc80.sound.prnport.SoundPRN;
import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/*****************************************************************************
 *  Settings of the emulator, read from a plain settings file.
 *  Every public field that is not transient is a key of the file: its name
 *  (rom.4, vol.1.2, bus, ...). Transient fields are set by the machine itself.
 *****************************************************************************/
public final class j80cfg {
  public static final String CFG_FILE="j80.properties";
  private static final String DEV_CFG="CONFIG";

  /** ROM files by slot and the bytes skipped at the start of each file. */
  public String[] rom=new String[22];
  public long[] add=new long[22];
  /** Audio buffer ms (0 = no sound), sample rate Hz, channels. */
  public int[] sound={ 100,48000,1 };
  /** Volume 0..5 per slot of the system, bus and printer-port devices. */
  public int[][] vol={ { 3,3,3,3,3 },{ 3,3,3,3 },{ 3,3,3,3 } };
  public File[] rhythm=new File[6];
  public File[] display=new File[2];
  /** [0] defaults to the key map shipped with the program. */
  public File[] keymap={ Keyboard.getDefaultKeyMap(),null };
  /** Images mounted at start, one per drive. */
  public File[] diskImage=new File[2];
  /** Its length is the most disks listed from one multi-disk D88 file. */
  public String d88list="123456789ABCDEF";
  /** Key stroke time ms, auto-fire shots/s (sign = on/off), tape speed, USART poll divisor. */
  public Config80 kbf=Keyboard.getConfig(Keyboard.CFG_ID_BUFFER);
  public Config80 spc=Keyboard.getConfig(Keyboard.CFG_ID_BLASTER);
  public Config80 baud=Cmt.getConfig(Cmt.CFG_ID_BAUD);
  public Config80 delay=Cmt.getConfig(Cmt.CFG_ID_DELAY);
  public int extram;
  public int enhance;
  public int dipsw=PC8000.CFG_DIPSW;
  public int beep;
  /** Refresh interval of the screen in ms. */
  public int fps=16;
  /** Tape catalog file. */
  public String config;
  public boolean clear;
  public boolean boost;
  public boolean powdsk=true;
  public boolean pcg;
  public boolean newtype;
  public boolean dip;
  public boolean vaout;
  public boolean motor=true;
  public boolean play;
  /** Bus sound board, printer-port sound device and latency smoothing: indices of their labels. */
  public Config80 bus=SoundBUS.getConfig(SoundBUS.CFG_ID_LIST);
  public Config80 prn=SoundPRN.getConfig(SoundPRN.CFG_ID_LIST);
  public Config80 smooth=SoundIF.getConfig(SoundIF.CFG_ID_SMOOTH);
  /** CPU speed (shift 0..4), CPU clock of the 8 MHz models, trace switches (bit clear = on). */
  public Config80 doubler=PC8000.getConfig(PC8000.CFG_ID_DOUBLER);
  public Config80 clock=PC8000.getConfig(PC8000.CFG_ID_CLOCK);
  public Config80 bugSW=PC8000.getConfig(PC8000.CFG_ID_DEBUG);
  /** Monitor of the PC-88 family: index of its label. */
  public Config80 crtout=Crtc88.getConfig88(Crtc88.CFG_ID_CRTOUT);

  /** Set by the machine. */
  public transient Config80 dipSW;
  public transient int PC80type;
  public transient String PC80name,PCGname,DIPname;
  public transient boolean caps,tab2;
  /** BASIC mode of the PC-8801mkIISR and the 8 MHz models, from the DIP switches. */
  public transient Config80 basic=PC8000.getConfig(PC8000.CFG_ID_BASIC);

  private transient File file;

  /**
   * The settings of the file named by the first argument (default j80.properties), each
   * "key=value" argument overriding one key.
   */
  public static j80cfg load(final String[] args) {
    j80cfg c=new j80cfg();
    int first=(args.length>0 && args[0].indexOf('=')<0) ? 1 : 0;
    c.file=new File(first==1 ? args[0] : CFG_FILE);
    Properties p=new Properties();
    if(c.file.isFile()) {
      try(Reader r=new InputStreamReader(new FileInputStream(c.file),StandardCharsets.UTF_8)) { p.load(r); }
      catch(IOException e) { System.out.println(Utilities80.getWarnMessage(DEV_CFG,e)); }
    }
    for(int i=first; i<args.length; i++) {
      int eq=args[i].indexOf('=');
      if(eq>0) p.setProperty(args[i].substring(0,eq).trim(),args[i].substring(eq+1).trim());
    }
    try {
      for(Field f : fields()) {
        Object v=f.get(c);
        if(v!=null && v.getClass().isArray()) { getArray(p,f.getName(),v); continue; }
        String s=p.getProperty(f.getName());
        if(s==null) continue;
        if(v instanceof Config80) ((Config80)v).setValue(Integer.decode(s));
        else f.set(c,parse(f.getType(),s));
      }
    } catch(IllegalAccessException | NumberFormatException e) { System.out.println(Utilities80.getErrMessage(DEV_CFG,e)); }
    return c;
  }

  /** Writes the settings back to the file they were read from. */
  public void save() {
    Properties p=new Properties();
    try {
      for(Field f : fields()) putValue(p,f.getName(),f.get(this));
    } catch(IllegalAccessException e) { Utilities80.abend(e); }
    try(Writer w=new OutputStreamWriter(new FileOutputStream(file),StandardCharsets.UTF_8)) { p.store(w,"j80 settings"); }
    catch(IOException e) { System.out.println(Utilities80.getWarnMessage(DEV_CFG,e)); }
  }

  private static Field[] fields() {
    return java.util.Arrays.stream(j80cfg.class.getFields())
      .filter(f -> (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT))==0).toArray(Field[]::new);
  }

  private static void getArray(final Properties p,final String key,final Object array) {
    for(int i=0; i<Array.getLength(array); i++) {
      Object v=Array.get(array,i);
      String k=key+"."+i;
      if(v!=null && v.getClass().isArray()) { getArray(p,k,v); continue; }
      String s=p.getProperty(k);
      if(s!=null) Array.set(array,i,parse(array.getClass().getComponentType(),s));
    }
  }

  private static void putValue(final Properties p,final String key,final Object v) {
    if(v==null) return;
    if(v.getClass().isArray()) {
      for(int i=0; i<Array.getLength(v); i++) putValue(p,key+"."+i,Array.get(v,i));
    } else if(v instanceof Config80) p.setProperty(key,Integer.toString(((Config80)v).getValue()));
    else p.setProperty(key,v.toString());
  }

  private static Object parse(final Class<?> type,final String s) {
    if(type==int.class) return Integer.decode(s);
    if(type==long.class) return Long.decode(s);
    if(type==boolean.class) return Boolean.valueOf(s);
    if(type==File.class) return s.isEmpty() ? null : new File(s);
    return s.isEmpty() ? null : s;
  }
}
