package hal8999.j80.device.rtc;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * uPD4990 class
 * 
 */
public final class uPD4990 extends uPD1990 {

	// command set by setCommand, used by control command 7
	private int RTCmode;
	/**
	 * Two-digit year, 0-99.
	 */
	private int RTCyear;
	
	/**
	 * initialize mask and current date
	 */
	protected void init() {
	  // uPD4990
	  RTCmask = 0xffff000f00000000L;

	  // The mask above presets bits 32-35 and 48-63 to 1; month (36-39) and year (40-47) start
	  // clear.
	  Calendar cal = new GregorianCalendar();

		RTCsec = cal.get(Calendar.SECOND);
		RTCmin = cal.get(Calendar.MINUTE);
		RTChour = cal.get(Calendar.HOUR_OF_DAY);
		RTCdate = cal.get(Calendar.DATE);
		RTCmonth = cal.get(Calendar.MONTH);
		// Only the year modulo 100 is kept.
		RTCyear = cal.get(Calendar.YEAR) % 100;
	}

	/**
	 * reset register index
	 * @return -1
	 */
	public int reset() {
		RTCmode = 0;
		return super.reset();
	}

	/**
	 * set control command
	 * @param mode C0-C2 bit
	 * @return next index (0: read date, -1: shift)
	 */
	public int setMode(int mode) {
		switch (mode & 0x07) {
		case 1:
			RTCindex = 0;
			break;
		case 2:
			setCalender();
			break;
		// Mode 7 repeats the command saved by setCommand. The 0x20 and 0x30 left after a full
		// transfer fall to default, index -1.
		case 7:
			// use saved command
			switch (RTCmode) {
			case 1:
				RTCindex = 0;
				break;
			case 2:
				setCalender();
				// Unlike plain mode 2, a saved load also ends shifting with index -1.
				RTCindex = -1;
				break;
			default:
				RTCindex = -1;
				break;
			}
			break;
		default:
			RTCindex = -1;
			break;
		}
		return RTCindex;
	}
	
	public boolean setCommand(int com) {
		// save command
		RTCmode = com;
		return true;
	}

  /**
   * write control bit to register and advance index
   * @param bit control bit
   * @return next index (-1 after the 48th bit)
   */
	public int setCalender(boolean bit) {
		if (RTCindex == 0) RTCdata = RTCmask;
		if (bit) RTCdata |= 1L << RTCindex;

		// 48 bits cover seconds through year. After that the saved command becomes 0x20 and
		// shifting stops at -1.
		if (++RTCindex == 48) {
			// (date)data loading complete
			RTCmode = 0x20;
			RTCindex = -1;
		}

		return RTCindex;
	}

	/**
	 * set date to RTC register
	 */
	private void setCalender() {
		// data (BCD) = second, minute, hour, day in bits 0-31,
		// month in bits 36-39, year in bits 40-47

		RTCsec = (int)(((RTCdata >>> 4) & 0x0f) * 10 + (RTCdata & 0x0f));
		RTCmin = (int)(((RTCdata >>> 12) & 0x0f) * 10 + ((RTCdata >>> 8) & 0x0f));
		RTChour = (int)(((RTCdata >>> 20) & 0x0f) * 10 + ((RTCdata >>> 16) & 0x0f));
		RTCdate = (int)(((RTCdata >>> 28) & 0x0f) * 10 + ((RTCdata >>> 24) & 0x0f));
		RTCmonth = (int)((RTCdata >>> 36) & 0x0f) - 1;
		RTCyear = (int)(((RTCdata >>> 44) & 0x0f) * 10 + ((RTCdata >>> 40) & 0x0f));

		if (RTCmonth == -1) {
			RTCmonth = 11;
			// Month 0 is December of the year before, so year 0 becomes 99.
			RTCyear = (RTCyear + 99) % 100;
		}
		
		// Date 0 takes the length of the preceding month, with the leap rule applied to the
		// current year.
		if (RTCdate == 0) RTCdate = getDays(RTCyear, (RTCmonth + 11) % 12);

		RTChour  += (RTCmin += RTCsec / 60) / 60;
		RTCdate  += RTChour / 24;
		// A month nibble of 13-15 becomes 12-14 and carries one year, e.g. 14 gives year + 1 and
		// month 2.
		RTCyear  = (RTCyear + RTCmonth / 12) % 100;
		RTCmonth %= 12;
		RTChour  %= 24;
		RTCmin   %= 60;
		RTCsec   %= 60;

		// Excess days roll forward month by month. December wraps to January of the next year, and
		// year 99 wraps to 0.
		for (int maxday = getDays(RTCyear, RTCmonth); 
		   RTCdate > maxday; maxday = getDays(RTCyear, RTCmonth)) {
			RTCdate -= maxday;
			if (++RTCmonth == 12) {
				RTCmonth = 0;
				if (++RTCyear == 100) RTCyear = 0;
			}
		}

		RTCcounter = 0;
	}

  /**
   * shift to next index
   * @return next index (-1 after the 48th bit)
   */
	public int incCounter() {

		// read mode
		if (++RTCindex == 48) {
			// (date)data output complete
			RTCmode = 0x30;
			// After 48 output bits the saved command becomes 0x30, and D0 returns to the seconds
			// LSB.
			RTCindex = -1;
		}

		return RTCindex;
	}

	/**
	 * read D0 bit from register
	 * @return D0 bit
	 */
	public int getCalender() {
		if (RTCindex == -1) {
			return RTCsec & 1;
		} else if (RTCindex == 0) {
			// Index 0 snapshots the time as BCD, with the year in bits 40-47.
			RTCdata = RTCmask
			  | ((long)((RTCyear / 10) << 4 | (RTCyear % 10)) << 40)
			  | ((long)(RTCmonth + 1) << 36)
			  | ((long)((RTCdate / 10) << 4 | (RTCdate % 10)) << 24)
			  | ((long)((RTChour / 10) << 4 | (RTChour % 10)) << 16)
			  | ((long)((RTCmin / 10) << 4 | (RTCmin % 10)) << 8)
			  | ((RTCsec / 10) << 4 | (RTCsec % 10));
		}
		return (int) ((RTCdata >> RTCindex) & 1);
	}

	/**
	 * time keeping (one second every 600 calls)
	 */
	public void updateTimer() {

		// 600 calls make one second, as in uPD1990.
		if (++RTCcounter < 600) return;
		RTCcounter = 0;

		if (++RTCsec == 60) {
			RTCsec = 0;
			if (++RTCmin == 60) {
				RTCmin = 0;
				if (++RTChour == 24) {
					RTChour = 0;
					// February gets 29 days when getDays treats the year as a leap year.
					if (++RTCdate > getDays(RTCyear, RTCmonth)) {
						RTCdate = 1;
						if (++RTCmonth == 12) {
							RTCmonth = 0;
							if (++RTCyear == 100)
								RTCyear = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * get days of month
	 * @param year 0-99
	 * @param month 0-11
	 * @return days of the month
	 */
	private int getDays(int year, int month) {
		// year 0 is not treated as a leap year
		return (month == 1 && year % 4 == 0 && year != 0) ? days[month] + 1 : days[month];
	}
}
