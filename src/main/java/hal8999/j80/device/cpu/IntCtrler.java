/*
 * Interrupt controller that never signals an interrupt; accept returns 0 and reti does nothing.
 */
package hal8999.j80.device.cpu;

public class IntCtrler {
    public boolean isINT() {
        return false;
    }
    public int accept() {
        return 0;
    }
    public void reti() {
    }
}
