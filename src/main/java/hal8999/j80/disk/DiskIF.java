/*
 * Models two cross-wired parallel ports, MAIN as side 0 and DISK as side 1. A write by one side to
 * port A or B appears on the other side's B or A, and the upper nibble of its port C appears as
 * the other side's lower nibble. The disabled reset state fills every port with 0xff and reports
 * 0x08 from getData0x40.
 */
package hal8999.j80.disk;

public final class DiskIF
{
	public static final int	MAIN = 0;
	public static final int	DISK = 1;
	
	private int state;
	private int[][] ppi = new int[2][3];
	
	public DiskIF()
	{
		reset();
	}

	public void reset()
	{
		setEnable(false);
	}

	public int getData0x40()
	{
		return state;
	}

	public void setDataA(int id, int data)
	{
		ppi[id][0] = data;
		ppi[id ^ 1][1] = data;
	}

	public void setDataB(int id, int data)
	{
		ppi[id][1] = data;
		ppi[id ^ 1][0] = data;
	}

	public void setDataC(int id, int data)
	{
		ppi[id][2] = (data & 0xf0) | (ppi[id][2] & 0x0f);
		ppi[id ^ 1][2] = (ppi[id ^ 1][2] & 0xf0) | (data >>> 4);
	}

	/**
	 * With bit 7 clear, the word sets or resets one C bit and mirrors it to bit k xor 4 on the
	 * other side, so bit 1 maps to bit 5. With bit 7 set, it clears the other side's A, B and
	 * lower C.
	 */
	public void setDataX(int id, int data)
	{
		int bit;
		if((data & 0x80) == 0)
		{
			bit = (data >>> 1) & 7;
			if((data & 1) == 0)
			{
				ppi[id][2]     &= 0xff7f >>> (0x7 - bit);
				ppi[id ^ 1][2] &= 0xff7f >>> (0x3 + (bit & 0x4) - (bit & 0x3));
			}
			else
			{
				ppi[id][2]     |= 0x0080 >>> (0x7 - bit);
				ppi[id ^ 1][2] |= 0x0080 >>> (0x3 + (bit & 0x4) - (bit & 0x3));
			}
		}
		else
		{
			ppi[id ^ 1][1] = 0;
			ppi[id ^ 1][0] = 0;
			ppi[id ^ 1][2] = ppi[id ^ 1][2] & 0xf0;
		}
	}

	public int getDataA(int id)
	{
		return ppi[id][0];
	}

	public int getDataB(int id)
	{
		return ppi[id][1];
	}

	public int getDataC(int id)
	{
		return ppi[id][2];
	}

	public void setEnable(boolean enable)
	{
		if(enable)
		{
			ppi[1][0] = ppi[1][1] = ppi[1][2] = 0x00;
			ppi[0][0] = ppi[0][1] = ppi[0][2] = 0x00;
			state     = 0x00;
		}
		else
		{
			ppi[1][0] = ppi[1][1] = ppi[1][2] = 0xff;
			ppi[0][0] = ppi[0][1] = ppi[0][2] = 0xff;
			state     = 0x08;
		}
	}
}
