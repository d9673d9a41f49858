/*
 * Callback told of each write to the generator's port registers, reported as port 0 or 1.
 */
package hal8999.j80.device.sound.psg;

public interface PortListener
{
	public abstract void portReceived(int id, int port, int data);
}
