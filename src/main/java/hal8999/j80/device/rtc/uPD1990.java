package hal8999.j80.device.rtc;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * uPD1990 class
 * 
 */
public class uPD1990 {

	/**
	 * Month lengths indexed 0-11; February is always 28 here, with no leap years.
	 */
	protected static final int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	// control command (C0-C2)
	//  1: start reading the register
	//  2: set date from the register
	//  other: shift mode
	// register bits (BCD)
	//  D0-D7   second
	//  D8-D15  minute
	//  D16-D23 hour
	//  D24-D31 day
	//  D36-D39 month
	protected long RTCdata;     // 64bit 
	protected int RTCindex;
	protected int RTCcounter;

	protected int RTCsec;
	protected int RTCmin;
	protected int RTChour;
	protected int RTCdate;
	protected int RTCmonth;
	protected long RTCmask;

	/**
	 * uPD1990 class constructor
	 */
	public uPD1990() {
		init();
	}

	/**
	 * The mask presets bits 32-35 and 40-63 to 1 and leaves the month nibble, bits 36-39, clear.
	 */
	protected void init() {
	  // uPD1990
	  RTCmask = 0xffffff0f00000000L;
	  
		Calendar cal = new GregorianCalendar();

		RTCsec = cal.get(Calendar.SECOND);
		RTCmin = cal.get(Calendar.MINUTE);
		RTChour = cal.get(Calendar.HOUR_OF_DAY);
		RTCdate = cal.get(Calendar.DATE);
		RTCmonth = cal.get(Calendar.MONTH);
	}

	/**
	 * reset register index
	 * @return -1
	 */
  public int reset() {
		RTCcounter = 0;
		RTCindex = -1;
		return RTCindex;
	}

	/**
	 * set control command
	 * @param mode C0-C2 bit
	 * @return next index (0: read date, -1: shift)
	 */
	public int setMode(int mode) {
		// Only C0-C2 count. Mode 2 loads the shifted-in register into the clock and leaves the
		// index unchanged.
		switch (mode & 0x07) {
		case 1:
			RTCindex = 0;
			break;
		case 2:
			setCalender();
			break;
		default:
			RTCindex = -1;
			break;
		}
		return RTCindex;
	}
	
	public boolean setCommand(int com) {
    // only uPD4990
    return false;
	}

	/**
	 * write control bit to register and advance index
	 * @param bit control bit
	 * @return next index (1-63: shift)
	 */
	public int setCalender(boolean bit) {
		// Index 0 starts a new load from the mask. Bits are only ORed in, so a 0 bit keeps the
		// preset value.
		if (RTCindex == 0) RTCdata = RTCmask;
		if (bit) RTCdata |= 1L << RTCindex;
		return ++RTCindex;
	}

	/**
	 * set date to RTC register
	 */
	private void setCalender() {
		// data (BCD) = second, minute, hour, day in bits 0-31, month in bits 36-39

		RTCsec = (int)(((RTCdata >>> 4) & 0x0f) * 10 + (RTCdata & 0x0f));
		RTCmin = (int)(((RTCdata >>> 12) & 0x0f) * 10 + ((RTCdata >>> 8) & 0x0f));
		RTChour = (int)(((RTCdata >>> 20) & 0x0f) * 10 + ((RTCdata >>> 16) & 0x0f));
		RTCdate = (int)(((RTCdata >>> 28) & 0x0f) * 10 + ((RTCdata >>> 24) & 0x0f));
		// BCD month 1-12 becomes 0-11; month 0 falls to -1 and is taken as December.
		RTCmonth = (int)((RTCdata >>> 36) & 0x0f) - 1;

		if (RTCmonth == -1) RTCmonth = 11;
		// Date 0 takes the length of the preceding month, e.g. month 2 gives days[1] = 28.
		if (RTCdate == 0) RTCdate = days[(RTCmonth + 11) % 12];

		// Nibbles may exceed 9, so values are carried: second 75 gives minute + 1 and second 15.
		RTChour += (RTCmin += (RTCsec / 60)) / 60;
		RTCdate += (RTChour / 24);
		RTCsec %= 60;
		RTCmin %= 60;
		RTChour %= 24;
		// A month nibble of 15 becomes 14, and 14 % 12 = 2.
		RTCmonth %= 12;
		
		// Excess days roll into the following months, wrapping December to January.
		for (int maxday = days[RTCmonth]; RTCdate > maxday; 
		   maxday = days[RTCmonth]) {
			RTCdate -= maxday;
			if (++RTCmonth == 12) RTCmonth = 0;
		}

		// Restarts the 600-call count so the loaded time begins a full second.
		RTCcounter = 0;
	}

	/**
	 * shift to next index
	 * @return next index
   */
	public int incCounter() {
		return ++RTCindex;
	}

	/**
	 * read D0 bit from register
	 * @return D0 bit
	 */
	public int getCalender() {
		if (RTCindex == -1) {
			// Outside a read, D0 shows the seconds LSB, which toggles once a second.
			return RTCsec & 1;
		} else if (RTCindex == 0) {
			// Index 0 snapshots the current time into the register in BCD, with the month as 1-12.
			RTCdata = RTCmask
			  | ((long)(RTCmonth + 1) << 36)
			  | ((long)((RTCdate / 10) << 4 | (RTCdate % 10)) << 24)
			  | ((long)((RTChour / 10) << 4 | (RTChour % 10)) << 16)
			  | ((long)((RTCmin / 10) << 4 | (RTCmin % 10)) << 8)
			  | (((RTCsec / 10) << 4) | (RTCsec % 10));
		}
		return (int) ((RTCdata >> RTCindex) & 1);
	}

	/**
	 * time keeping (one second every 600 calls)
	 */
	public void updateTimer() {

		// 600 calls make one second.
		if (++RTCcounter < 600) return;
		RTCcounter = 0;

		if (++RTCsec == 60) {
			RTCsec = 0;
			if (++RTCmin == 60) {
				RTCmin = 0;
				if (++RTChour == 24) {
					RTChour = 0;
					if (++RTCdate > days[RTCmonth]) {
						RTCdate = 1;
						if (++RTCmonth == 12) {
							RTCmonth = 0;
						}
					}
				}
			}
		}
	}
}
