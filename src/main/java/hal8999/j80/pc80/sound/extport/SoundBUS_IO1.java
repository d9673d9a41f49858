/*
 * Pairs one AY38910 on ports 0x82 and 0x83 with a four-channel counter-timer on ports 0x84 to 0x87
 * that raises interrupts through IntCtrler80. The timers advance only when audio is pulled.
 * getPCMdata and getPCMdataL each subtract the given tstates, so a span of time must go through
 * only one of them, or the timers advance twice. Each channel's CTCreg holds its last control
 * word, and bit 0x04 in it marks that the next write is a time constant.
 */
package hal8999.j80.pc80.sound.extport;

import hal8999.j80.device.sound.psg.AY38910;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.util.Utilities80;

public final class SoundBUS_IO1 extends SoundBUS{

	private AY38910 psg;
	private IntCtrler80 ic;

	private int[] CTCreg;
	private boolean[] CTConT;
	private boolean[] CTConC;
	private boolean[] CTCint;
	private int[] CTCintLv;
	private int[] CTCpreset;
	private int[] CTCcounter;

	private int pcmLR;

	protected SoundBUS_IO1(int SRATE,int[] vol,IntCtrler80 ctrl){

		ic=ctrl;
		CTCreg=new int[4];
		CTCpreset=new int[4];
		CTCcounter=new int[4];
		CTCintLv=new int[4];
		CTConT=new boolean[4];
		CTConC=new boolean[4];
		CTCint=new boolean[4];

		psg=new AY38910(1996800,SRATE,vol[0],AY38910.TYPE_PSG,true);

		Utilities80.printMessage(PORT,"PSG Card [I/O] - AY-3-8912/8910");

		// Set here rather than in init, so the interrupt vectors survive reset.
		CTCintLv[3]=CTCintLv[2]=CTCintLv[1]=CTCintLv[0]=0;

		init();
	}
	private void init(){
		pcmLR=0;

		CTCreg[3]=CTCreg[2]=CTCreg[1]=CTCreg[0]=0;
		CTConT[3]=CTConT[2]=CTConT[1]=CTConT[0]=false;
		CTConC[3]=CTConC[2]=CTConC[1]=CTConC[0]=false;
		CTCint[3]=CTCint[2]=CTCint[1]=CTCint[0]=false;
	}

	@Override
	public void reset(boolean hard){
		psg.reset();

		init();
	}

	//	**** I/O ****	//

	/**
	 *	I/O $82 : register
	 *	I/O $83 : data
	 */
	@Override
	public void setData0x82(int pc80data){
		psg.setRegister(pc80data);
	}
	@Override
	public void setData0x83(int pc80data){
		psg.setData(pc80data);
	}

	/**
	 *	I/O $84 : CTC   Channel 0 / interrupt vector
	 */
	@Override
	public void setData0x84(int pc80data){
		// A write to channel 0 with bit 0 clear, while no time constant is pending, is taken as
		// the vector. For example, 0x48 masks to 0x48 and shifts to 0x24, so channels 0 to 3 get
		// levels 0x24 to 0x27.
		if(((CTCreg[0]&0x04)==0)&&((pc80data&0x01)==0)){
			pc80data=(pc80data&0xf8)>>>1;
			CTCintLv[0]=pc80data;
			CTCintLv[1]=pc80data|0x01;
			CTCintLv[2]=pc80data|0x02;
			CTCintLv[3]=pc80data|0x03;

		}else{
			setCTC(0,pc80data);
		}
	}

	/**
	 *	I/O  $85
	 */
	@Override
	public void setData0x85(int pc80data){
		setCTC(1,pc80data);
	}

	/**
	 *	I/O  $86
	 */
	@Override
	public void setData0x86(int pc80data){
		setCTC(2,pc80data);
	}

	/**
	 *	I/O  $87
	 */
	@Override
	public void setData0x87(int pc80data){
		setCTC(3,pc80data);
	}

	private void setCTC(int ch,int pc80data){

		// Bit 0x80 enables the interrupt. Bit 0x02 stops the channel, which restarts only when a
		// new time constant is written.
		if((CTCreg[ch]&0x04)==0){//NORMAL MODE
			CTCreg[ch]=pc80data;
			CTCint[ch]=((CTCreg[ch]&0x80)==0x80)? true:false;//INT enable
			if(((CTCreg[ch]&0x02)==0x02)){//コマンド
				CTConT[ch]=false;
				CTConC[ch]=false;
			}
		}else{//データ
			// A time constant of 0 counts 256.
			if(pc80data==0)pc80data=256;
			// With bit 0x40 clear, the channel times tstates scaled by 16, or by 256 when bit 0x20
			// is set; a constant of 0x80 gives 128<<4 = 2048. Otherwise it counts events, and only
			// channel 3 receives them, from channel 2.
			if((CTCreg[ch]&0x40)==0){//Timerセット
				CTCpreset[ch]=pc80data<<(((CTCreg[ch]&0x20)==0)?4:8);
				CTConT[ch]=true;
				CTConC[ch]=false;
			}else{//Counterセット
				CTCpreset[ch]=pc80data;
				CTConC[ch]=true;
				CTConT[ch]=false;
			}
			// Only a stopped channel reloads at once. A running channel keeps its count and takes
			// the new preset at its next reload.
			if((CTCreg[ch]&0x02)==0x02){
				CTCcounter[ch]=CTCpreset[ch];
			}
			// Clears the pending flag so the next write is a control word again.
			CTCreg[ch]&=0xfb;
		}
	}

	@Override
	public int getPCMdata(int tstates){

//For CTC Timer counter reflesh
		//CTC CH0
		if(CTConT[0]){
			CTCcounter[0]-=tstates;

			// Reloading to the preset rather than adding it drops any overshoot, so one call gives
			// at most one interrupt per channel.
			if(CTCcounter[0]<=0){
				if(CTCint[0])ic.interrupt(CTCintLv[0]);//intr
				CTCcounter[0]=CTCpreset[0];
			}
		}

		//CTC CH1
		if(CTConT[1]){
			CTCcounter[1]-=tstates;

			if(CTCcounter[1]<=0){
				if(CTCint[1])ic.interrupt(CTCintLv[1]);
				CTCcounter[1]=CTCpreset[1];
			}
		}

		//CTC CH2
		if(CTConT[2]){
			CTCcounter[2]-=tstates;

			if(CTCcounter[2]<=0){
				// Each channel 2 period counts channel 3 down by one when channel 3 is in counter
				// mode.
				if(CTConC[3]){//CH2 timer clocks CH3 counter
					if((--CTCcounter[3])<=0){
						if(CTCint[3])ic.interrupt(CTCintLv[3]);//intr
						CTCcounter[3]=CTCpreset[3];
					}
				}
				CTCcounter[2]=CTCpreset[2];
			}
		}

		//CTC CH3
		if(CTConT[3]){//time2count
			CTCcounter[3]-=tstates;

			if(CTCcounter[3]<=0){
				if(CTCint[3])ic.interrupt(CTCintLv[3]);//intr
				CTCcounter[3]=CTCpreset[3];
			}

		}
		return psg.getPCMdata();
	}

	@Override
	public int getPCMdataL(int tstates){

//For CTC Timer counter reflesh
		//CTC CH0
		if(CTConT[0]){
			CTCcounter[0]-=tstates;

			if(CTCcounter[0]<=0){
				if(CTCint[0])ic.interrupt(CTCintLv[0]);//intr
				CTCcounter[0]=CTCpreset[0];
			}
		}

		//CTC CH1
		if(CTConT[1]){
			CTCcounter[1]-=tstates;

			if(CTCcounter[1]<=0){
				if(CTCint[1])ic.interrupt(CTCintLv[1]);
				CTCcounter[1]=CTCpreset[1];
			}
		}

		//CTC CH2
		if(CTConT[2]){
			CTCcounter[2]-=tstates;

			if(CTCcounter[2]<=0){
				if(CTConC[3]){//CH2 timer clocks CH3 counter
					if((--CTCcounter[3])<=0){
						if(CTCint[3])ic.interrupt(CTCintLv[3]);//intr
						CTCcounter[3]=CTCpreset[3];
					}
				}
				CTCcounter[2]=CTCpreset[2];
			}
		}

		//CTC CH3
		if(CTConT[3]){//time2count
			CTCcounter[3]-=tstates;

			if(CTCcounter[3]<=0){
				if(CTCint[3])ic.interrupt(CTCintLv[3]);//intr
				CTCcounter[3]=CTCpreset[3];
			}
		}

		// Cached for getPCMdataR, which returns the same mono sample.
		return pcmLR=psg.getPCMdata();
	}

	@Override
	public int getPCMdataR(){
		return pcmLR;
	}


	@Override
	public void setVolume(int slot,int vol){
		switch(slot){
		case VOL0:
			psg.setVolume(vol);
			return;
		}
	}
	@Override
	public String getVolLabel(int slot){
		switch(slot){
		case VOL0:
			return "PSG Card [I/O]";
		default:
			return null;
		}
	}
}
