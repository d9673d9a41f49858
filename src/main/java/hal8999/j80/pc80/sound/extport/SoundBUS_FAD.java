/*
 * Drives four AY38910 chips through two latches. Port 0x84 holds a data byte, and port 0x85 either
 * stores a select byte or, when written zero, strobes the held byte into the chips. The select
 * byte gives each chip a two-bit field, with chip p at bits 2p and 2p+1, so one strobe can reach
 * several chips at once. The four chips are summed into one mono sample under a single volume
 * slot.
 */
package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.psg.AY38910;
import hal8999.util.Utilities80;

/**************************************************************************************************
* I/O 84H	JS2data
* I/O 85H	UPD8255A
*
*	AY38910[0]=CH1-CH3
*	AY38910[1]=CH4-CH6
*	AY38910[2]=CH7-CH9
*	AY38910[3]=CH10-CH12
*/

public final class SoundBUS_FAD extends SoundBUS{

	//	1.9968 MHz
	private int sw8255A;//8255aout
	private int sw8255B;//8255bout
	private AY38910[] psg=new AY38910[4];
	private int pcmLR;

	protected SoundBUS_FAD(int SRATE,int[] vol){
		int CLOCK=1996800;

		// All four chips share vol[0].
		psg[0]=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,true);
		psg[1]=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,true);
		psg[2]=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,false);
		psg[3]=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,false);

		Utilities80.printMessage(PORT,"12ch Synthesizer [Oh!PC] - AY38910 x4");

		init();
	}

	private void init(){
		// 0xFF sets every chip's field to 3, so a strobe right after reset sends a register number
		// to all four chips.
		sw8255A=0xFF;
		sw8255B=0xFF;
		pcmLR=0;
	}
	@Override
	public void reset(boolean hard){
		psg[0].reset();
		psg[1].reset();
		psg[2].reset();
		psg[3].reset();

		init();
	}

	//	**** I/O ****	//

	/**
	 *	I/O  $84
	 */
	@Override
	public void setData0x84(int pc80data){
		sw8255A=pc80data;//8255aout
	}

	/**
	 *	I/O  $85
	 */
	@Override
	public void setData0x85(int pc80data){
		// Because zero means strobe, zero can never be stored as the select byte. For example,
		// with sw8255B=0x0F a strobe sends sw8255A as a register number to chips 0 and 1, while
		// chips 2 and 3, whose fields are 0, are left alone.
		if(pc80data==0x00){//セットも兼ねる
			for(int p=0;p<4;p++){
				switch((sw8255B>>>(p<<1))&0x03){//sw8255B STEREO_PORTSEL
					case 0x02://write
						psg[p].setData(sw8255A);//8255aout
						break;
					case 0x03://address
						psg[p].setRegister(sw8255A);//8255aout
						break;
				}
			}
		}else{
			sw8255B=pc80data;//8255bout
		}
	}

	@Override
	public int getPCMdata(int tstates){
		return psg[0].getPCMdata()+psg[1].getPCMdata()
			+psg[2].getPCMdata()+psg[3].getPCMdata();
	}

	@Override
	public int getPCMdataL(int tstates){
		return pcmLR=psg[0].getPCMdata()+psg[1].getPCMdata()
			+psg[2].getPCMdata()+psg[3].getPCMdata();
	}

	@Override
	public int getPCMdataR(){
		return pcmLR;
	}

	@Override
	public void setVolume(int slot,int vol){
		switch(slot){
		case VOL0:
			psg[0].setVolume(vol);
			psg[1].setVolume(vol);
			psg[2].setVolume(vol);
			psg[3].setVolume(vol);
			return;
		}
	}
	@Override
	public String getVolLabel(int slot){
		switch(slot){
		case VOL0:
			return "12ch Synthesizer [Oh!PC]";
		default:
			return null;
		}
	}
}
