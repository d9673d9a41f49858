package hal8999.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/*****************************************************************************
 *  Messages and file checks shared by every part of the emulator.
 *  A message is one line "tag : message". The file checks never return null:
 *  a directory means that nothing could be done and is the next place to look.
 *****************************************************************************/
public final class Utilities80 {
  private static final String SP=" : ";
  private static final String WARN="WARN";
  private static final String ERROR="ERROR";

  private Utilities80() {}

  /** A fault that should never happen: report it and end the program. */
  public static void abend(final Throwable t) {
    System.out.println(getErrMessage("ABEND",t));
    t.printStackTrace();
    System.exit(1);
  }

  public static void printMessage(final String tag,final String msg) { System.out.println(tag+SP+msg); }

  public static void printMessage(final String tag,final boolean flag) { printMessage(tag,flag ? "ON" : "OFF"); }

  public static String getWarnMessage(final String tag,final String msg) { return WARN+SP+tag+SP+msg; }

  public static String getWarnMessage(final String tag,final Throwable e) { return getWarnMessage(tag,describe(e)); }

  public static String getErrMessage(final Throwable e) { return ERROR+SP+describe(e); }

  public static String getErrMessage(final String tag,final Throwable e) { return ERROR+SP+tag+SP+describe(e); }

  private static String describe(final Throwable e) {
    String msg=e.getMessage();
    if(msg==null) return e.getClass().getSimpleName();
    if(!(e instanceof Exception80)) msg=e.getClass().getSimpleName()+SP+msg;
    int i=msg.indexOf('\n');
    return i<0 ? msg : msg.substring(0,i)+"\n"+blockquote(msg.substring(i+1),"\t");
  }

  /** f when it is a readable file, else a directory to look in next. */
  public static File checkLoadFile(final String tag,final File f) {
    if(f==null) return getDirectory(null);
    if(f.isFile() && f.canRead()) return f;
    if(!f.isDirectory()) System.out.println(getWarnMessage(tag,"can't read "+f.getPath()));
    return getDirectory(f);
  }

  /** f when it can be written, else a directory to look in next. */
  public static File checkSaveFile(final String tag,final File f) {
    if(f==null) return getDirectory(null);
    File parent=f.getAbsoluteFile().getParentFile();
    if(!f.isDirectory() && parent!=null && parent.isDirectory() && (!f.exists() || f.canWrite())) return f;
    if(!f.isDirectory()) System.out.println(getWarnMessage(tag,"can't write "+f.getPath()));
    return getDirectory(f);
  }

  public static void printLoadMessage(final String tag,final File f,final boolean full) {
    printMessage(tag,"load <- "+(full ? f.getAbsolutePath() : f.getName()));
  }

  public static void printSaveMessage(final String tag,final File f,final boolean full) {
    printMessage(tag,"save -> "+(full ? f.getAbsolutePath() : f.getName()));
  }

  /** name null = unmounted. */
  public static void printMountMessage(final String tag,final String name) {
    printMessage(tag,name==null ? "unmount" : "mount "+name);
  }

  public static void printMountMessage(final String tag,final File f,final boolean full) {
    printMountMessage(tag,f==null ? null : full ? f.getAbsolutePath() : f.getName());
  }

  public static String fillSpace(final int v,final int width) { return String.format("%"+width+"d",v); }

  public static String fillZero(final int v,final int width) { return String.format("%0"+width+"d",v); }

  public static String toHex(final int v,final int bytes) {
    String s=Integer.toHexString(v).toUpperCase();
    int n=bytes*2;
    if(s.length()>n) return s.substring(s.length()-n);
    return "0".repeat(n-s.length())+s;
  }

  /** f when it is a directory, else its nearest existing parent, else the working folder. */
  public static File getDirectory(final File f) {
    for(File d=f==null ? null : f.getAbsoluteFile(); d!=null; d=d.getParentFile()) {
      if(d.isDirectory()) return d;
    }
    return new File(System.getProperty("user.dir"));
  }

  /** "UTF-8" when the file decodes as UTF-8, else "MS932". */
  public static String getEncoding(final File f) throws IOException {
    try(InputStream in=new FileInputStream(f)) {
      StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(in.readAllBytes()));
      return "UTF-8";
    } catch(CharacterCodingException e) { return "MS932"; }
  }

  /** The last element's extension replaced by suffix, or suffix appended. */
  public static String changeSuffix(final String path,final String suffix) {
    int dot=path.lastIndexOf('.');
    return (dot>path.lastIndexOf(File.separatorChar) ? path.substring(0,dot) : path)+suffix;
  }

  public static String blockquote(final String text,final String prefix) {
    return prefix+text.replace("\n","\n"+prefix);
  }
}
