package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.psg.AY38910;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.util.Utilities80;

/**
 * Two AY38910 chips at $A0-$A3 plus a three-channel timer at $C4-$C7. Only channel 0 ever raises
 * an interrupt.
 */
public final class SoundBUS_N10 extends SoundBUS{
	
	private IntCtrler80 ic;
	private int INTlevel;
	private AY38910 psg1;
	private AY38910 psg2;

	/**
	 * [ch][0] is the low byte and [ch][1] the high byte. A high byte of -1 means a low-then-high
	 * load is waiting for its high byte.
	 */
	private int[][] TIMERdata=new int[3][2];
	/**
	 * Sized 4 because the mode word's channel field is two bits wide (0-3).
	 */
	private boolean[] BCDmode=new boolean[4];
	private int[] RLmode=new int[4];//read/load mode
	private int[] timer=new int[4];
	private int pcmLR;

	protected SoundBUS_N10(int SRATE,int[] vol,IntCtrler80 ctrl,boolean is8000,boolean switchedBusINT){
		ic=ctrl;
		// INTlevel is 3 when exactly one of is8000 and switchedBusINT is true, otherwise 4. It is
		// only printed, and the timer below always raises level 4.
		INTlevel=(is8000^switchedBusINT)? 3:4;

		int CLOCK=1996800;

		psg1=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,true);
		psg2=new AY38910(CLOCK,SRATE,vol[0],AY38910.TYPE_PSG,true);

		Utilities80.printMessage(PORT,"PC-8801-10 - AY-3-8910 x2 (INT"+INTlevel+")");

		init();
	}
	private void init(){
		pcmLR=0;
		// -1 means stopped: no interrupt fires until a count is loaded.
		for(int i=0;i<4;i++)
			timer[i]=-1;
		}
	@Override
	public void reset(boolean hard){
		psg1.reset();
		psg2.reset();
		init();
	}

	//	**** I/O ****	//
 
	/**
	 *	I/O $A0 : #1 register
	 *	I/O $A1 : #1 data
	 *	I/O $A2 : #2 register
	 *	I/O $A3 : #2 data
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

	/**
	 *	I/O  $C4 : timer   Channel "0"
	 */
	@Override
	public void setData0xC4(int pc80data){
		setPrescale(0,pc80data);
	}


	/**
	 *	I/O  $C5 : timer   Channel "1"
	 */
	@Override
	public void setData0xC5(int pc80data){
		setPrescale(1,pc80data);

	}

	/**
	 *	I/O  $C6 : timer   Channel "2"
	 */
	@Override
	public void setData0xC6(int pc80data){
		setPrescale(2,pc80data);
	}

	/**
	 *	I/O  $C7 : timer   mode word
	 */
	@Override
	public void setData0xC7(int pc80data){
		// Bits 6-7 select the channel, bit 0 selects BCD, and bits 4-5 select the load mode.
		int ch=pc80data>>>6;
		BCDmode[ch]=((pc80data&0x01)==0x01)? true:false;
		RLmode[ch]=((pc80data>>>4)&0x03);//01=low byte,10=high byte,11=low then high
	}

	@Override
	public int getData0xA1(){
		return psg1.getData();
	}

	@Override
	public int getData0xA3(){
		return psg2.getData();
	}

	private void setPrescale(int ch,int pc80data){
		// A pending high byte means this write completes a low-then-high load and starts the
		// counter.
		if(TIMERdata[ch][1]==-1){//TMR1
			TIMERdata[ch][1]=pc80data;
			setCounter(ch);

		}else{
			switch(RLmode[ch]){
			case 0x01:
				TIMERdata[ch][0]=pc80data;
				setCounter(ch);
				break;
			case 0x02:
				TIMERdata[ch][1]=pc80data;
				setCounter(ch);
				break;
			// Low-then-high mode stores the low byte and waits. The counter is loaded only by the
			// next write. Load mode 0 writes are ignored.
			case 0x03:
				TIMERdata[ch][0]=pc80data;
				TIMERdata[ch][1]=-1;
				break;
			default:
			}
		}
	}
	private void setCounter(int ch){
		// The BCD form takes each byte as two decimal digits. Example: 0x12 and 0x34 give 1234. In
		// binary form, 0x12 and 0x34 give 0x1234 (4660).
		int count=BCDmode[ch]?
			((TIMERdata[ch][1]>>>4)*10+(TIMERdata[ch][1]&0x0f))*100+(TIMERdata[ch][0]>>>4)*10+(TIMERdata[ch][0]&0x0f)
			:(TIMERdata[ch][1]<<8)+TIMERdata[ch][0];//BIN mode
		if(count==0)
			count=BCDmode[ch]?10000:1<<16;//0=65536 (BCD:10000)

		// The timer runs in tstates at twice the count. Example: 4660 gives 9320, and 0 (taken as
		// 65536) gives 131072.
		timer[ch]=count<<1;//*2
	}

	@Override
	public int getPCMdata(int tstates){

		//CTC CH0
		if((timer[0]>=0)&&((timer[0]-=tstates)<0))
			ic.interrupt(4);//generate INT4 only

		return psg1.getPCMdata()+psg2.getPCMdata();
	}

	@Override
	public int getPCMdataL(int tstates){

		//CTC CH0
		if((timer[0]>=0)&&((timer[0]-=tstates)<0))
			ic.interrupt(4);//generate INT4 only

		return pcmLR=psg1.getPCMdata()+psg2.getPCMdata();
	}

	@Override
	public int getPCMdataR(){
		return pcmLR;
	}

	@Override
	public void setVolume(int slot,int vol){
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
			return "PC-8801-10";
		default:
			return null;
		}
	}
}
