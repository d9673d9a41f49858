/*
 * Drives an SN76489-compatible generator from printer-port writes: each byte is bit-reversed
 * before it reaches the chip, and samples come straight from the chip with the same value on both
 * channels.
 */
package hal8999.j80.pc80.sound.prnport;

import hal8999.j80.device.sound.SN76489;
import hal8999.util.Utilities80;

	public final class SoundPRN_ASC extends SoundPRN {

		//========== INSTANCE
		private SN76489  psg;		//SN76489互換音源(PCM)

		private int      pcmLR;		//PCM L/RDATA(8bit)  sign:+=ff->00 ,-=00->ff

		/*------------------------------------------------------------
			constructer
		------------------------------------------------------------*/
		protected SoundPRN_ASC(int freq, int[] vol){
			psg    = new SN76489(3579545, freq, vol[0], true);

			Utilities80.printMessage(PORT, "Music Adapter [ASCII] - SN76489");

			init();
		}

		private void init(){
			pcmLR   = 0;
		}

		/*------------------------------------------------------------
			Overrides
		------------------------------------------------------------*/
		@Override
		public void reset(boolean hard){
			psg.reset();
			init();
		}

		@Override
		public void setDataPRN(int data){
			// Reverses the bit order, data bit 7 to bit 0, bit 6 to bit 1 and so on; for example
			// 0x01 becomes 0x80 and 0xC0 becomes 0x03.
			psg.setData((data >>> 7)
						|((data&0x40)>>>5)
						|((data&0x20)>>>3)
						|((data&0x10)>>>1)
						|((data& 0x8)<<1)
						|((data& 0x4)<<3)
						|((data& 0x2)<<5)
						|((data& 0x1)<<7)
					   );
		}

		@Override
		public boolean usePRN(){
			return true;
		}

		@Override
		public boolean useSTB(){
			return true;
		}

		@Override
		public int getPCMdata(int clock){
			return psg.getPCMdata();
		}

		@Override
		public int getPCMdataL(int clock){
			// Caches the sample so getPCMdataR returns the same value for this step, giving mono
			// output.
			return pcmLR = psg.getPCMdata();
		}

		@Override
		public int getPCMdataR(){
			return pcmLR;
		}

		@Override
		public void setVolume(int ch, int vol){
			// Only channel VOL0 exists; any other channel is ignored.
			switch (ch) {
				case VOL0 : psg.setVolume(vol); break;//CH-0 -  SN76489互換音源(PCM)
			}
		}

		@Override
		public String getVolLabel(int ch){
			switch (ch) {
				case VOL0 : return "Music Adapter [ASCII]"; //SN76489互換音源(PCM)
			}
			return null;
		}
	}
