package hal8999.j80.pc80.ioport;

import hal8999.j80.device.cpu.IOport;
import hal8999.j80.pc80.sound.extport.SoundBUS;

abstract public class MainIO extends IOport {
	protected SoundBUS sndBUS;

	/**
	 * Call before any port access in 0x80-0xD4; sndBUS starts null.
	 */
	public final void setSoundBUS(SoundBUS sndBUS) {
		this.sndBUS = sndBUS;
	}
}
