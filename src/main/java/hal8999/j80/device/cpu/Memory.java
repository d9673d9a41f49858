package hal8999.j80.device.cpu;

import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Memory abstract class
 * 
 */
public abstract class Memory {
  /**
   * read m1(instruction fetch) memory data 
   * @param adrs 16bit address
   * @return 8bit read data
   */
  public abstract int readM1(int adrs);
  /**
   * read memory data 
   * @param adrs 16bit address
   * @return 8bit read data
   */
  public abstract int read(int adrs);
  /**
   * read 16bit memory data 
   * @param adrs 16bit address
   * @return 16bit read data
   */
  public abstract int read16(int adrs);
  /**
   * write memory data 
   * @param adrs 16bit address
   * @param data 8bit write data
   */
  public abstract void write(int adrs, int data);
  /**
   * write 16bit memory data 
   * @param adrs 16bit address
   * @param low8 lower 8bit write data
   * @param high8 higher 8bit write data
   */
  public abstract void write16(int adrs, int low8, int high8);

  /** Bus Request Acknowledge in M1 */
  public abstract void ackBUSRQ_M1();
  /** Bus Request Acknowledge in JR */
  public abstract void ackBUSRQ_JR();
  /** Bus Request Acknowledge in RD16, WR16(LDRR) */
  public abstract void ackBUSRQ_16();
  /** Bus Request Acknowledge in IO */
  public abstract void ackBUSRQ_IO();

  /**
   * initialize ROM; memory not filled from the file is set to 0xff
   * @param tag name used in the warning message
   * @param buf memory buffer
   * @param offset memory offset
   * @param size memory size
   * @param path file path
   * @param tagAdrs number of bytes skipped at the start of the file
   * @return true on read error
   */
  protected static final boolean initROM(String tag, int[] buf, int offset, int size, String path, long tagAdrs) {
    // Returns false when path is null; the finally block then fills the whole range with 0xff.
    boolean result = false;
    int pos = offset;

    // Exclusive end: entries offset to offset + size - 1 are filled.
    int memory_end = offset + size;

    BufferedInputStream fs = null;

    try {
      if (path != null) {
        fs = new BufferedInputStream(new FileInputStream(path));
        
        // Skipped bytes are discarded. At end of file read returns -1 without an error, so a file
        // shorter than tagAdrs is passed over.
        for (long i = 0; i < tagAdrs; i++) fs.read();

        // Past end of file read returns -1, and -1 & 0xff is 0xff, so a short file pads the rest
        // with 0xff.
        for (; pos < memory_end; pos++)
          buf[pos] = fs.read() & 0x00ff;
      }
    } catch (IOException e) {
      System.out.println(Utilities80.getWarnMessage(tag, e));
      result = true;

    } finally {
      if (fs != null) {
        try { fs.close(); } catch (IOException e) { Utilities80.abend(e); }
      }
      // Runs on every path. With a null path pos is still offset; after an exception it is the
      // failed entry. Everything not loaded becomes 0xff.
      for (; pos < memory_end; pos++)
        buf[pos] = 0x00ff;
    }
    return result;
  }
  
  /**
   * initialize ROM 
   * @param tag name used in the warning message
   * @param buf memory buffer
   * @param path file path
   * @param tagAdrs number of bytes skipped at the start of the file
   * @return true on read error
   */
  protected static final boolean initROM(String tag, int[] buf, String path, long tagAdrs) {
    return initROM(tag, buf, 0, buf.length, path, tagAdrs);
  }
}
