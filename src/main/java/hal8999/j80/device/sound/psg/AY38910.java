/*
 * Emulates a three-channel tone, noise and envelope sound generator and returns one mixed sample
 * per getPCMdata call. setRegister picks a register, and setData decodes the value into per-sample
 * counter steps and a 64-step volume row for each channel; getPCMdata reads those rows and
 * advances the counters. The constructor runs setClock before reset so the step divisors exist
 * when reset writes the periods. It fills the volume table only when vol is not negative.
 */
package hal8999.j80.device.sound.psg;

public final class AY38910
{
	public static final int	TYPE_PSG = 0x01;
	public static final int	TYPE_SSG = 0x02;

	/**
	 * Indexed by envelope shape 16-31 and added when the envelope counter passes step 64. A value
	 * of 0x200000 keeps the position in steps 32-63, which holds the final level, while 0 lets
	 * repeating shapes restart at step 0.
	 */
	private static final int[]	PSG_EPkeep =
	{
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
		0x200000, 0x200000, 0x200000, 0x200000, 0x200000, 0x200000, 0x200000, 0x200000,
		0x000000, 0x200000, 0x000000, 0x200000, 0x000000, 0x200000, 0x000000, 0x200000
	};

	private static final int[]	VOLtable32 = new int[32];
	private static final int[]	VOLtable16 = new int[32];

	private int					sampleRate;
	private boolean				isSSG = false;

	/** master clock to counter clock */
	private int		PSG_16;
	/** master clock to envelop clock */
	private int		PSG_256;

	private int		PSGreg;
	private int[]	PSG_REG = new int[16];

	private int[]	PSG_TP = new int[3];	//TONE PERIOD(0-4095)
	private int		PSG_NP;					//NOISE PERIOD(1-31)
	/** 0:有音 1:沈黙 PSG_R7[3-5]はノイズ、PSG_R7[0-2]はトーン */
	private int[]	PSG_R7 = new int[6];
	/** 音量 */
	private int[]	PSG_L = new int[3];

	private int		PSG_EP;					//ENVELOPE PERIOD(1-65536)
	/** エンベロープの形状(16-31、音量テーブルのインデックスに使用) */
	private int		PSG_Etype;

	/** トーンの周波数 */
	private int[]	PSG_TPtone = new int[3];
	/** トーンのカウンタの増分 */
	private int[]	PSG_TPstep = new int[3];
	/** トーンのカウンタ */
	private int[]	PSG_TPidx  = new int[3];
	/** ノイズの周波数 */
	private int		PSG_NPstep;
	/** ノイズのカウンタ */
	private int		PSG_NPidx;
	/** ノイズのパターン */
	private int		PSG_NOISE;
	/** ノイズの出力とミキサーの設定を合わせたもの、音量の計算に使用 */
	private int[]	PSGnoise = new int[3];
	/** エンベロープの周波数 */
	private int		PSG_EPstep;
	/** エンベロープのカウンタ */
	private int		PSG_EPidx;
	/** 出力の位相(falseで反転) */
	private boolean	PSGphase;

	/**
	 * Rows 0-15 are fixed levels and rows 16-31 are envelope shapes. PSGvol shares these rows, and
	 * setVolume rewrites them in place, so a new volume reaches channels that are already playing.
	 */
	private int[][]	PSGvolume = new int[32][64];
	private int[][]	PSGvol = new int[3][64];

	private int			id;
	private PortListener	listener;

	/**
	 * A level of 0 shifts every entry right by 15, which silences it, and levels 1-5 shift by 4
	 * down to 0. A phase of false negates all values.
	 */
	private static void setVolume(int[][] volume, int level, boolean isSSG, boolean phase)
	{
		int s1 = level == 0x0000 ? 15 : (5 - level);
		int s2 = phase ? 1 : -1;

		for(int i = 0; i < 16; i++)
		{
			int n = s2 * (VOLtable16[i << 1] >>> s1);

			for(int j = 0; j < 64; j++)
				volume[i][j] = n;
		}

		int cont,att,alt, dir, hold;
		int a = 0, p = 0, s = 0;
		int[] v = isSSG ? VOLtable32 : VOLtable16;

		for(int i = 0x10; i < 0x20; i++)
		{
			cont = (i & 8) == 8 ? 1 : 0;
			att = (i & 4) == 4 ? 1 : 0;
			alt = (i & 2) == 2 ? 1 : 0;
			hold = (i & 1) == 1 ? 1 : 0;

			dir = att == 1 ? 1 : -1;
			a  = dir == 1 ? 0 : 0x1f;

			for(int j = 0; j < 32; j++)
			{
				p = j * dir;
				volume[i][j] = s2 * (v[a + p] >>> s1);
			}

			// After the first ramp p is 31 or -31, so a + p is the last level reached. Hold keeps
			// one level, alternate alone ramps back, and neither bit repeats the ramp; for
			// example, shape 0x1e plays v[0..31] and then v[31..0].
			if(cont != 0)
			{
				a = hold != 0 ? (alt != 0 ? a : a + p) : (alt != 0 ? a + p : a);
				s = hold != 0 ? 0 : (alt != 0 ? -dir : dir);

				for(int j = 0; j < 32; j++)
				{
					volume[i][j + 32] = s2 * (v[a + s * j] >>> s1);
				}
			}
			else
				for(int j = 0; j < 32; j++)
					volume[i][j + 32] = 0x0000;
		}
	}

	public AY38910(int clock, int rate, int vol, int type, boolean phase)
	{
		sampleRate = rate;
		isSSG      = type == TYPE_SSG;
		PSGphase   = phase;

		setClock(clock, 1);
		reset();

		if(vol < 0) return;

		setVolume(vol);
	}

	/**
	 * Every four steps halve the level, so index 31 is 0x4000 and index 27 is 0x2000. VOLtable16
	 * gives each pair i, i+1 the value of entry i | 1.
	 */
	static
	{
		VOLtable32[0x00] = 0x0000;
		VOLtable16[0x01] = 0x0000;
		VOLtable16[0x00] = 0x0000;

		for(int i = 0x01; i < 0x20; i++)
		{
			VOLtable32[i] = (int)(0x4000 * Math.pow(2.0, -0.25 * (0x1f - i)));
		}

		for(int i = 0x02; i < 0x20; i++)
		{
			VOLtable16[i] = VOLtable32[i | 1];
		}
	}

	/**
	 * Writing 0 to registers 0-13 enables every tone and noise source. The two port writes reach
	 * the listener if one is set.
	 */
	public void reset()
	{
		for(int i = 0x00; i < 14; i ++)
		{
			setRegister(i);
			setData(0x00);
		}
		for(int i = 0x0e; i < 16; i ++)
		{
			setRegister(i);
			setData(0xff);
		}

		PSG_NOISE = 0x3ffff;
	}

	/**
	 * With rate 1, bit 15 of a tone counter makes a square wave of clock / (16 * period). For
	 * example, clock 2000000 at 48000 Hz gives PSG_16 = 170666, and period 100 then gives a step
	 * of 1706, about 1250 Hz.
	 */
	public void setClock(int clock, int rate)
	{
		PSG_16  = (clock << (9 - rate)) / (sampleRate >>> 4);
		PSG_256 = (clock << (9 - rate)) / (sampleRate >>> 5);

		setTP(0, PSG_TP[0]);
		setTP(1, PSG_TP[1]);
		setTP(2, PSG_TP[2]);
		setNP(PSG_NP);
		setEP(PSG_EP);
	}

	public void setRegister(int reg)
	{
		PSGreg = reg & 0x0f;
	}

	public void setData(int data)
	{
		PSG_REG[PSGreg] = data;

		switch(PSGreg)
		{
			case 0x00:
			case 0x02:
			case 0x04:
				int idx = PSGreg >>> 1;
				setTP(idx, (PSG_TP[idx] & 0xf00) | data);
				break;
			case 0x01:
			case 0x03:
			case 0x05:
				idx = PSGreg >>> 1;
				setTP(idx, (PSG_TP[idx] & 0x0ff) | ((data & 0x0f) << 8));
				break;
			case 0x06:
				setNP(data & 0x1f);
				break;
			case 0x07:
				// A set bit disables its source. The noise bits take effect only at the next noise
				// tick, when PSGnoise is recomputed.
				setKeyON(0, (PSG_R7[0] = data        & 0x01) == 0);
				setKeyON(1, (PSG_R7[1] = (data >>> 1) & 0x01) == 0);
				setKeyON(2, (PSG_R7[2] = (data >>> 2) & 0x01) == 0);
				PSG_R7[3] = (data >>> 3) & 0x01;
				PSG_R7[4] = (data >>> 4) & 0x01;
				PSG_R7[5] = (data >>> 5) & 0x01;
				break;
			case 0x08:
			case 0x09:
			case 0x0a:
				idx = PSGreg & 0x03;
				PSG_L[idx] = (data & 0x10) == 0x00 ? (data & 0x0f) : PSG_Etype;
				PSGvol[idx] = PSGvolume[PSG_L[idx]];
				break;
			case 0x0b:
				setEP((PSG_EP & 0xff00) | data);
				break;
			case 0x0c:
				setEP((PSG_EP & 0xff) | (data << 8));
				break;
			case 0x0d:
				// Only channels in envelope mode, that is with a level above 15, follow the new
				// shape, and the envelope restarts from step 0.
				PSG_Etype = (data & 0x0f) | 0x10;
				if(PSG_L[0] > 15)
				{
					PSG_L[0] = PSG_Etype;
					PSGvol[0] = PSGvolume[PSG_Etype];
				}
				if(PSG_L[1] > 15)
				{
					PSG_L[1] = PSG_Etype;
					PSGvol[1] = PSGvolume[PSG_Etype];
				}
				if(PSG_L[2] > 15)
				{
					PSG_L[2] = PSG_Etype;
					PSGvol[2] = PSGvolume[PSG_Etype];
				}
				PSG_EPidx = 0;
				break;
			case 0x0e:
			case 0x0f:
				if(listener != null) listener.portReceived(id, PSGreg & 0x01, data);
				break;
		}
	}

	public int getData()
	{
		return PSG_REG[PSGreg];
	}

	/**
	 * A silenced tone holds bit 15 high with step 0, so the channel plays its volume gated only by
	 * noise.
	 */
	private void setKeyON(int idx, boolean on)
	{
		if(on)
		{
			if(PSG_TPtone[idx] == 0) PSG_TPidx[idx] |= 0x8000;
			PSG_TPstep[idx] = PSG_TPtone[idx];
		}
		else
		{
			PSG_TPidx[idx] |= 0x8000;
			PSG_TPstep[idx] = 0;
		}
	}

	private void setTP(int idx, int val)
	{
		PSG_TP[idx] = val;

		// A step over 0x8000 would toggle more than once per sample, so it is handled like period
		// 0, with no tone: the tone bit is held high as for a channel whose tone is off.
		if(val == 0 || (PSG_TPtone[idx] = PSG_16 / val) > 0x8000)
		{
			PSG_TPtone[idx] = 0;
			PSG_TPstep[idx] = 0;
			if(PSG_R7[idx] == 0) PSG_TPidx[idx] |= 0x8000;
		}
		else
		{
			if(PSG_R7[idx] == 0) PSG_TPstep[idx] = PSG_TPtone[idx];
		}
	}

	private void setNP(int val)
	{
		if(val == 0) val = 1;

		PSG_NP = val;
		PSG_NPstep = PSG_16 / val;
	}

	private void setEP(int val)
	{
		val = (val == 0) ? 0x10000 : val;

		PSG_EP = val;
		PSG_EPstep = PSG_256 / val;
	}

	/**
	 * Each channel adds its row value at envelope step n only when its tone bit and its noise gate
	 * are both 1. The noise shifter moves at most once per call.
	 */
	public int getPCMdata()
	{
		int a;
		int n = PSG_EPidx >>> 16;

		a  = ((PSG_TPidx[0] >>> 15) & PSGnoise[0]) * PSGvol[0][n];
		a += ((PSG_TPidx[1] >>> 15) & PSGnoise[1]) * PSGvol[1][n];
		a += ((PSG_TPidx[2] >>> 15) & PSGnoise[2]) * PSGvol[2][n];
		
		PSG_TPidx[0] = (PSG_TPidx[0] + PSG_TPstep[0]) & 0xffff;
		PSG_TPidx[1] = (PSG_TPidx[1] + PSG_TPstep[1]) & 0xffff;
		PSG_TPidx[2] = (PSG_TPidx[2] + PSG_TPstep[2]) & 0xffff;

		PSG_EPidx += PSG_EPstep;
		if(PSG_EPidx >= 0x400000) PSG_EPidx = (PSG_EPidx & 0x1fffff) | PSG_EPkeep[PSG_Etype];

		PSG_NPidx += PSG_NPstep;
		if(PSG_NPidx >= 0x10000)
		{
			PSG_NOISE = ((PSG_NOISE << 1) & 0x3fffe) | (((PSG_NOISE >>> 16) ^ (PSG_NOISE >>> 13)) & 1);

			n = PSG_NOISE & 1;

			// Disabled noise gives a gate of 1. PSGnoise starts at 0, so output stays silent until
			// the first noise tick.
			PSGnoise[0] = PSG_R7[3] | n;
			PSGnoise[1] = PSG_R7[4] | n;
			PSGnoise[2] = PSG_R7[5] | n;
			PSG_NPidx &= 0xffff;
		}

		return a;
	}

	public void setPortA(int val)
	{
		PSG_REG[14] = val;
	}

	public void setPortB(int val)
	{
		PSG_REG[15] = val;
	}

	public void setPortListener(PortListener pl, int id)
	{
		this.id = id;
		listener = pl;
	}

	public void setVolume(int vol)
	{
		setVolume(PSGvolume, vol, isSSG, PSGphase);
	}
}
