/*
 * Plays printer-port writes as 4-bit samples. A byte is accepted only when its marker bits are
 * set; its low nibble is then spread across the sample, filtered through a table-driven low-pass
 * filter and scaled by a volume shift. Every sample fetch also counts down a timer that toggles a
 * busy flag, which is read through getBusy.
 */
package hal8999.j80.pc80.sound.prnport;

import hal8999.j80.pc80.sound.SoundIF;
import hal8999.util.Utilities80;

/**
 * 音声ワードボックス(Voice Box)
 */
public final class SoundPRN_LOG extends SoundPRN {

	//========== INSTANCE
	private int      vol;		//Volume
	private int      pcm;		//PCMdata(8bit)  sign:+=80->00 ,-=7f->ff
	private int      busy;		//BUSY信号
	private int      timer;		//BUSY管理Timer
	private int      preset;	//BUSY管理Timer
	private int      sampleRate;
	//LPF
	private int[]    LPFtable;
	private int      LPFmax    = 256;
	private int      LPFscale  = 7;
	private int      LPFout;
	private int      pcmLR;		//PCM L/RDATA(8bit)  sign:+=ff->00 ,-=00->ff

	/*------------------------------------------------------------
		constructer
	------------------------------------------------------------*/
	protected SoundPRN_LOG(int freq, int[] vol){
		// Clock units the busy flag holds each state before toggling.
		preset     = 181;
		sampleRate = freq;
		LPFtable   = new int[LPFmax];
		Utilities80.printMessage(PORT, "Voice Box");

		// These calls rely on sampleRate and LPFtable being set above, since the LPF channel
		// builds the filter table from them.
		setVolume(0, vol[0]);
		setVolume(1, vol[1]);

	}

	private void init(){
		pcm    = 0;
		pcmLR  = 0;
	}

	/*------------------------------------------------------------
		Overrides
	------------------------------------------------------------*/
	@Override
	public void reset(boolean hard){
		init();
	}

	@Override
	public void setDataPRN(int data){
		// Ignores the byte unless bits 7, 6 and 4 (mask 0xd0) are all set.
		if ((~data & 0xd0) != 0){
			return;
		}else {
			// Moves data bits 3, 2, 1, 0 to sample bits 1, 3, 5, 7; low nibble 0xF gives 0xAA,
			// which is then scaled by the 7 filter bits.
			pcm = ((data&0x8)>>>2|(data&0x4)<<1|(data&0x2)<<4|(data&0x1)<<7)<<LPFscale;
		}
	}

	@Override
	public int getBusy(int clock){
		return busy;
	}

	@Override
	public boolean usePRN(){
		return true;
	}

	@Override
	public int getPCMdata(int clock){
		//Toggle BUSY
		if ((timer -= clock) <= 0){
			busy ^= 0x01;
			timer = preset;
		}
		return (LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm)) >>> vol;
	}

	@Override
	public int getPCMdataL(int clock){
		//Toggle BUSY
		if ((timer -= clock) <= 0){
			busy ^= 0x01;
			timer = preset;
		}
		return pcmLR = (LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm)) >>> vol;
	}

	@Override
	public int getPCMdataR(){
		return pcmLR;
	}

	@Override
	public void setVolume(int ch, int vol){
		switch (ch) {
			// Level 0 gives a shift of 15, the 8 sample bits plus the 7 filter bits; levels 1 to 5
			// give shifts 4 down to 0.
			case VOL0 : this.vol = vol==0 ? LPFscale+8 : 5 - vol; break;	//CH-0 - Volume
			case VOL1 :												//CH-1 - LPF
				double rate = 0;
				switch (vol) {
					case  1 : rate = (double)625/10000000; break;	//fc=1/16000
					case  2 : rate = (double)125/1000000;  break;	//fc=1/8000
					case  3 : rate = (double)25/100000;    break;	//fc=1/4000
					case  4 : rate = (double)5/10000;      break;	//fc=1/2000
					case  5 : rate = (double)1/1000;       break;	//fc=1/1000
				}
				SoundIF.setLPF(LPFtable, LPFscale, sampleRate, rate);
				break;
		}
	}

	@Override
	public String getVolLabel(int ch){
		switch (ch) {
			case VOL0 : return "Voice Box : Volume";
			case VOL1 : return "Voice Box : LPF";
		}
		return null;
	}
}
