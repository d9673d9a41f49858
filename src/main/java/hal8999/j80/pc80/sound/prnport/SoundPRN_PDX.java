/*
 * Turns one chosen bit of each printer-port byte into a two-level signal, 0 or full scale, and
 * passes it through a table-driven low-pass filter. Volume is a right shift applied after
 * filtering, and the left sample is cached for the right channel.
 */
package hal8999.j80.pc80.sound.prnport;

import hal8999.j80.pc80.sound.SoundIF;
import hal8999.util.Utilities80;

	public final class SoundPRN_PDX extends SoundPRN {

		//========== INSTANCE
		private int      vol;		//Volume
		private int      pcm;		//PCMdata(8bit)  sign:+=80->00 ,-=7f->ff
		private int      PRNbit;	//Bit pointer for 1bitPCM
		private int      PRNmask;	//Bit mask for 1bitPCM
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
		protected SoundPRN_PDX(int freq, int[] vol, int bit){
			PRNbit     = bit;
			// PRNbit 7 gives mask 0x80; createSoundPRN passes 0 or 7.
			PRNmask    = 1 << PRNbit;
			sampleRate = freq;
			LPFtable   = new int[LPFmax];
			Utilities80.printMessage(PORT, "1bit PCM (PD"+ PRNbit +")");

			// These calls rely on sampleRate and LPFtable being set above to build the filter
			// table.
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
			// A set bit gives 0xff<<7 = 32640 in filter fixed point; a clear bit gives 0.
			pcm = (data & PRNmask) == 0 ? 0 : 0xff<<LPFscale;
		}

		@Override
		public boolean usePRN(){
			return true;
		}

		@Override
		public int getPCMdata(int clock){
			// LPFout carries the filter state between calls and is not cleared by reset.
			return (LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm)) >>> vol;
		}

		@Override
		public int getPCMdataL(int clock){
			return pcmLR = (LPFout = SoundIF.execLPF(LPFtable, LPFscale, LPFout, pcm)) >>> vol;
		}

		@Override
		public int getPCMdataR(){
			return pcmLR;
		}

		@Override
		public void setVolume(int ch, int vol){
			switch (ch) {
				// Level 0 shifts by 15, so an unfiltered 32640 becomes 0; level 5 shifts by 0 and
				// passes it whole.
				case VOL0 : this.vol = vol==0 ? LPFscale+8 : 5 - vol; break;	//CH-0 - Volume
				case VOL1 :												//CH-1 - LPF
					double rate = 0;
					// Levels 1 to 5 double the rate at each step; any other level passes 0.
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
				case VOL0 : return "1bit PCM" + " (PD"+ PRNbit +") : Volume";
				case VOL1 : return "1bit PCM" + " (PD"+ PRNbit +") : LPF";
			}
			return null;
		}
	}
