/*
 * Drives two SN76489 chips from ports 0xAC and 0xAF and mixes them into one mono sample. Both
 * chips share one volume slot, and reset clears the chips and the cached sample.
 */
package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.SN76489;
import hal8999.util.Utilities80;

public final class SoundBUS_ADD extends SoundBUS{

	private SN76489 psg1;
	private SN76489 psg2;
	private int pcmLR;

	/*
	 * 	SN76489
	 */
	protected SoundBUS_ADD(int SRATE,int[] vol){
		int CLOCK=3993600;

		// Both chips take vol[0], so the array needs at least one element.
		psg1=new SN76489(CLOCK,SRATE,vol[0],true);
		psg2=new SN76489(CLOCK,SRATE,vol[0],true);

		Utilities80.printMessage(PORT,"Addcom Sound Unit - SN76489 x2");

		init();
	}
	
	public void init(){
		pcmLR=0;
	}
	@Override
	public void reset(boolean hard){
		psg1.reset();
		psg2.reset();
	
		init();
	}

	//	**** I/O ****	//

	/**
	 *	I/O
	 *	$ACH : write  SN76489         CHIP #2  
	 *	$AFH : write  SN76489         CHIP #1
	 */
	@Override
	public void setData0xAC(int pc80data){
		psg2.setData(pc80data);

	}
	@Override
	public void setData0xAF(int pc80data){
		psg1.setData(pc80data);
	}

	@Override
	public int getPCMdata(int tstates){
		return psg1.getPCMdata()+psg2.getPCMdata();
	}
	@Override
	public int getPCMdataL(int tstates){
		// Stores the sum so that getPCMdataR returns the same mono value for the right channel.
		return pcmLR=psg1.getPCMdata()+psg2.getPCMdata();
	}
	@Override
	public int getPCMdataR(){
		return pcmLR;
	}

	@Override
	public void setVolume(int slot,int vol){
		// Only VOL0 exists here, and it sets both chips together so they stay at the same level;
		// other slots are ignored.
		switch(slot){
		case VOL0:
			psg1.setVolume(vol);
			psg2.setVolume(vol);
			return;
		}
	}
	@Override
	public String getVolLabel(int slot){
		switch(slot){
		case VOL0:
			return "Addcom Sound Unit";
		default:
			return null;
		}
	}
}
