/*
 * Plays printer-port bytes as 8-bit PCM centred on 0x80, smoothing each sample through a
 * table-driven low-pass filter before a volume shift. Both channels carry the same value, cached
 * by getPCMdataL.
 */
package hal8999.j80.pc80.sound.prnport;

import hal8999.j80.pc80.sound.SoundIF;
import hal8999.util.Utilities80;

	public final class SoundPRN_JST extends SoundPRN {

		//========== INSTANCE
		private int      vol;		//Volume
		private int      pcm;		//PCMdata(8bit)  sign:+=80->00 ,-=7f->ff
		private int      sampleRate;
		//LPF
		private int[]    LPFtable;
		private int      LPFmax    = 256;
		private int      LPFscale  = 8;
		private int      LPFout;
		private int      pcmLR;		//PCM L/RDATA(8bit)  sign:+=ff->00 ,-=00->ff

		/*------------------------------------------------------------
			constructer
		------------------------------------------------------------*/
		protected SoundPRN_JST(int freq, int[] vol){
			// sampleRate and LPFtable must be set before the setVolume calls below, which build
			// the filter table from them.
			sampleRate = freq;
			LPFtable   = new int[LPFmax];
			Utilities80.printMessage(PORT, "JAST Sound");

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
			// Turns the byte into a signed value scaled by the filter's 8 fractional bits; 0x90
			// gives 16<<8 = 4096 and 0x70 gives -4096.
			pcm = (data - 0x80)<<LPFscale;
		}

		@Override
		public boolean usePRN(){
			return true;
		}

		@Override
		public int getPCMdata(int clock){
			// LPFout is both the previous filter output fed back in and the new result; the signed
			// shift keeps negative samples negative.
			return ( LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm) ) >> vol;
		}

		@Override
		public int getPCMdataL(int clock){
			return pcmLR = (LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm)) >> vol;
		}

		@Override
		public int getPCMdataR(){
			return pcmLR;
		}

		@Override
		public void setVolume(int ch, int vol){
			switch (ch) {
				// Level 0 gives a shift of 16, which leaves only 0 or -1 from the ±32768 input
				// range; levels 1 to 5 give shifts 4 down to 0.
				case VOL0 : this.vol = vol==0 ? LPFscale+8 : 5 - vol; break;	//CH-0 - Volume
				case VOL1 :												//CH-1 - LPF
					double rate = 0;
					// Any level outside 1 to 5 passes a rate of 0 to setLPF.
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
				case VOL0 : return "JAST Sound : Volume";
				case VOL1 : return "JAST Sound : LPF";
			}
			return null;
		}
	}
