package hal8999.j80.device.cpu;

/**
 * all peripheral devices must extend this class. 
 */
public abstract class IOport {
  /**
   * I/O port read 
   * @param adrs I/O address
   * @return 8bit data
   */
  public abstract int read(int adrs);
  /**
   * I/O port write 
   * @param adrs I/O address
   * @param data 8bit data
   */
  public abstract void write(int adrs, int data);
}
