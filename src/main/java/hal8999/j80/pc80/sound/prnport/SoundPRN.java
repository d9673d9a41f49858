/*
 * Models a sound device attached to the printer port, and also serves as the plain printer choice,
 * where every hook does nothing. createSoundPRN picks the device from a configuration index. The
 * caller then feeds port writes to setDataPRN and pulls samples through the getPCMdata methods,
 * which subclasses override.
 */
package hal8999.j80.pc80.sound.prnport;

import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.File;

public class SoundPRN {

	public static final int CFG_ID_LIST = 0;

	protected static final String PORT = "PRN";
	protected static final String NULL = "   ";

	public static final String LABEL_NC =     PORT +" : == NC ==";



	public static final int  SLOT = 4;

	public static final int  VOL0 = 0;
	public static final int  VOL1 = 1;
	public static final int  VOL2 = 2;
	public static final int  VOL3 = 3;

	/**
	 * The positions in this list match the cases of createSoundPRN, so both must change together.
	 */
	public static final Config80 getConfig(int cfgId){
		return new Config80(
			new String[]{
				"Printer"
				,"Music Adapter [ASCII]"
				,"1bit PCM (PD0)"
				,"1bit PCM (PD7)"
				,"JAST Sound"
				,"Voice Box"
			},CFG_ID_LIST
		);
	}


	/**
	 * Index 0 or any unlisted index falls back to the silent printer; indexes 2 and 3 share one
	 * class and differ only in which data bit they sample.
	 */
	public static final SoundPRN createSoundPRN(int cfgId, int freq, int[] vol){
		SoundPRN dev = null;
		switch (cfgId) {
			case    1 : dev = new SoundPRN_ASC(freq, vol); break;
			case    2 : dev = new SoundPRN_PDX(freq, vol, 0); break;
			case    3 : dev = new SoundPRN_PDX(freq, vol, 7); break;
			case    4 : dev = new SoundPRN_JST(freq, vol); break;
			case    5 : dev = new SoundPRN_LOG(freq, vol); break;
			default   : dev = new SoundPRN(false); break;
		}
		return dev;
	}



	//============================================================ Instance
	protected SoundPRN(){
	}

	protected SoundPRN(boolean verbose){
		Utilities80.printMessage("PRN", "== PRINTER ==");
	}

	//---------------------------------------------------------------- Methods
	public void reset(boolean hard){
	}

	public void setDataPRN(int data){
	}

	public int getBusy(int clock){
		return clock;
	}

	public boolean usePRN(){
		return false;
	}

	public boolean useSTB(){
		return false;
	}

	public int getPCMdata(int clock){
		return 0;
	}

	/**
	 * Subclasses cache the left sample here so getPCMdataR can return it, so call this before
	 * getPCMdataR at each step.
	 */
	public int getPCMdataL(int clock){
		return 0;
	}

	public int getPCMdataR(){
		return 0;
	}

	public void setVolume(int ch, int vol){
	}

	public String getVolLabel(int ch){
		return null;
	}

	public File loadSndRAM(File sndRAM){
		return sndRAM;
	}

	public File saveSndRAM(File sndRAM){
		return sndRAM;
	}
}
