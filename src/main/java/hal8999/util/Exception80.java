package hal8999.util;

/*****************************************************************************
 *  A checked error of the emulator, with a title and an optional detail.
 *****************************************************************************/
public class Exception80 extends Exception {
  public Exception80(final String className,final String title) { this(className,title,null); }

  public Exception80(final String className,final String title,final String detail) {
    super(detail==null ? title : title+"\n"+detail);
  }
}
