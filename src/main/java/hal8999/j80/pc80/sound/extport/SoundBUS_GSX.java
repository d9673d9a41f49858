package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.psg.AY38910;
import hal8999.util.Utilities80;

/**
 * Two boards of two AY38910 chips each. Each board has its own vol entry and its own
 * volume slot.
 */
public final class SoundBUS_GSX extends SoundBUS{

	//general sound board
	private AY38910 psg1;
	private AY38910 psg2;
	private AY38910 psg3;
	private AY38910 psg4;
	private int pcmLR;

	protected SoundBUS_GSX(int SRATE,int[] vol){
		int CLOCK=1996800;

		psg1=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,true);
		psg2=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,true);
		Utilities80.printMessage(PORT,"GSX8801 #1 - AY38910 x2");

		// Board #2 reads vol[1], so the array needs at least two elements or the
		// constructor throws ArrayIndexOutOfBoundsException.
		psg3=new AY38910(CLOCK,SRATE,vol[1],AY38910.TYPE_PSG,false);
		psg4=new AY38910(CLOCK,SRATE,vol[1],AY38910.TYPE_PSG,false);
		// NULL is blank padding as wide as PORT, so this log line lines up under the first one.
		Utilities80.printMessage(NULL,"GSX8801 #2 - AY38910 x2");

		init();
	}

	private void init(){
		pcmLR=0;
	}
	@Override
	public void reset(boolean hard){
		psg1.reset();
		psg2.reset();
		psg3.reset();
		psg4.reset();

		init();
	}

	//	**** I/O ****	//

	/**
	 *	I/O $A0 : CHIP #1 register
	 *	I/O $A1 : CHIP #1 data
	 *	I/O $A2 : CHIP #2 register
	 *	I/O $A3 : CHIP #2 data
	 *	I/O $A4 : CHIP #3 register
	 *	I/O $A5 : CHIP #3 data
	 *	I/O $A6 : CHIP #4 register
	 * 	I/O $A7 : CHIP #4 data
	 */
	@Override
	public void setData0xA0(int pc80data){
		psg1.setRegister(pc80data);
	}
	@Override
	public void setData0xA1(int pc80data){
		psg1.setData(pc80data);
	}
	@Override
	public void setData0xA2(int pc80data){
		psg2.setRegister(pc80data);
	}
	@Override
	public void setData0xA3(int pc80data){
		psg2.setData(pc80data);
	}
	@Override
	public void setData0xA4(int pc80data){
		psg3.setRegister(pc80data);
	}
	@Override
	public void setData0xA5(int pc80data){
		psg3.setData(pc80data);
	}
	@Override
	public void setData0xA6(int pc80data){
		psg4.setRegister(pc80data);
	}
	@Override
	public void setData0xA7(int pc80data){
		psg4.setData(pc80data);
	}

	/**
	 * Only the data ports are readable. The register ports $A0/$A2/$A4/$A6 read 0xFF from the base
	 * class.
	 */
	@Override
	public int getData0xA1(){
		return psg1.getData();
	}

	@Override
	public int getData0xA3(){
		return psg2.getData();
	}
	@Override
	public int getData0xA5(){
		return psg3.getData();
	}
	@Override
	public int getData0xA7(){
		return psg4.getData();
	}

	@Override
	public int getPCMdata(int tstates){
		return psg1.getPCMdata()+psg2.getPCMdata()
			+psg3.getPCMdata()+psg4.getPCMdata();
	}
	@Override
	public int getPCMdataL(int tstates){
		return pcmLR=psg1.getPCMdata()+psg2.getPCMdata()
			+psg3.getPCMdata()+psg4.getPCMdata();
	}
	@Override
	public int getPCMdataR(){
		return pcmLR;
	}

	@Override
	public void setVolume(int slot,int vol){
		// VOL0 sets board #1 (psg1 and psg2) and VOL1 sets board #2 (psg3 and psg4).
		switch(slot){
		case VOL0:
			psg1.setVolume(vol);
			psg2.setVolume(vol);
			return;
		case VOL1:
			psg3.setVolume(vol);
			psg4.setVolume(vol);
			return;
		}
	}
	@Override
	public String getVolLabel(int slot){
		switch(slot){
		case VOL0:
			return "GSX8800 : #1";
		case VOL1:
			return "GSX8800 : #2";
		default:
			return null;
		}
	}
}
