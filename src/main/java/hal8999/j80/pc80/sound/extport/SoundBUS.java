/*
 * Models a sound board on the expansion bus and, as itself, the empty "Null Board": it ignores
 * every port write, reads 0xFF from its readable ports and outputs silence. createSoundBUS maps a
 * board type number to a subclass, and getConfig lists the board names in the same index order, so
 * position 9, "GSX8800 x2", matches case 9. Subclasses override only the port hooks, mixers and
 * volume slots their board uses. For stereo, a caller takes getPCMdataL first; the boards here
 * cache that sample so getPCMdataR can return it without touching the chips.
 */
package hal8999.j80.pc80.sound.extport;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.File;

public class SoundBUS {
	public static final int CFG_ID_LIST=0;

	protected static final String PORT="BUS";
	/**
	 * Three spaces, as wide as PORT, used as the message prefix on a board's later lines so they
	 * line up under "BUS".
	 */
	protected static final String NULL="   ";
	public static final String LABEL_NC=PORT+" : "+"== NC ==";

	public static final int SLOT=4;
	public static final int VOL0=0;
	public static final int VOL1=1;
	public static final int VOL2=2;
	public static final int VOL3=3;

	/**
	 * Null entries mark type numbers with no board. createSoundBUS sends those, like any number
	 * outside its switch, to the default null board.
	 */
	public static final Config80 getConfig(int id){
		return new Config80(new String[]{
			"== Null Board ==",
			"PC-8801-10 (JP:88)","PC-8801-10 (JP:80)",
			"PC-8801-11 (JP1:88)","PC-8801-11 (JP1:80)",
			"PC-8801-10+11 (JP1:88)","PC-8801-10+11 (JP1:80)",
			"PC-8801-23",
			null,
			"GSX8800 x2",
			null,null,
			"PCS-8081 x4","PCS-8007 x2",null,null,
			"Addcom Sound Unit","PSG Card [I/O]",
			"12ch Synthesizer [Oh!PC]","PPI + 1bit PCM [Oh!PC]",
		},0);
	}

	public static final void setDisabled(j80cfg cfg){
		// Only this pairing of PC80type 0 and enhance 1 disables entries 12 and 13, the two PCS
		// board types; any other setting leaves the list unchanged.
		if(cfg.PC80type==0&&cfg.enhance==1){
			cfg.bus.setDisabled(12);
			cfg.bus.setDisabled(13);
		}
	}
	/**
	 * Paired types build the same class: the odd type passes false and the even type passes true
	 * as the last argument, matching the "JP:88" and "JP:80" labels. For example, type 2 builds
	 * SoundBUS_N10 with switchedBusINT true. Types 0, 8, 10, 11, 14 and 15, and any other
	 * unmatched number, fall to default.
	 */
	public static final SoundBUS createSoundBUS(int type,int SRATE,int[] vol,IntCtrler80 ctrl,boolean is8000){

		switch(type){
		case 1:
			return new SoundBUS_N10(SRATE,vol,ctrl,is8000,false);
		case 2:
			return new SoundBUS_N10(SRATE,vol,ctrl,is8000,true);
		case 3:
			return new SoundBUS_N11(SRATE,vol,ctrl,is8000,false);
		case 4:
			return new SoundBUS_N11(SRATE,vol,ctrl,is8000,true);
		case 5:
			return new SoundBUS_NEC(SRATE,vol,ctrl,is8000,false);
		case 6:
			return new SoundBUS_NEC(SRATE,vol,ctrl,is8000,true);
		case 7:
			return new SoundBUS_N23(SRATE,vol,ctrl,is8000);
		case 9:
			return new SoundBUS_GSX(SRATE,vol);
		case 12:
			return new SoundBUS_PCS(SRATE,vol,0);
		case 13:
			return new SoundBUS_PCS(SRATE,vol,1);

		case 16:
			return new SoundBUS_ADD(SRATE,vol);
		case 17:
			return new SoundBUS_IO1(SRATE,vol,ctrl);//IO
		case 18:
			return new SoundBUS_FAD(SRATE,vol);//Oh!PC
		case 19:
			return new SoundBUS_PB0(SRATE,vol);//1 Bit


		default:
			return new SoundBUS(false);
		}
	}

	/**
	 * Subclass constructors call this one implicitly, so building a real board does not print the
	 * null-board message.
	 */
	protected SoundBUS(){
	}
	/**
	 * verbose is not used here. The constructor only logs the board name.
	 */
	protected SoundBUS(boolean verbose){
		Utilities80.printMessage(PORT,"== Null Board ==");
	}
	public void reset(boolean hard){
	}

	/**
	 * Each port write hook does nothing here. A board overrides only the ports it decodes, so a
	 * write to any other port is dropped.
	 */
	public void setData0x80(int pc80data){
	}
	public void setData0x81(int pc80data){
	}
	public void setData0x82(int pc80data){
	}
	public void setData0x83(int pc80data){
	}
	public void setData0x84(int pc80data){
	}
	public void setData0x85(int pc80data){
	}
	public void setData0x86(int pc80data){
	}
	public void setData0x87(int pc80data){
	}
	public void setData0x88(int pc80data){
	}
	public void setData0x89(int pc80data){
	}
	public void setData0x90(int pc80data){
	}
	public void setData0x91(int pc80data){
	}
	public void setData0x92(int pc80data){
	}
	public void setData0x93(int pc80data){
	}
	public void setData0x94(int pc80data){
	}
	public void setData0x95(int pc80data){
	}
	public void setData0x96(int pc80data){
	}
	public void setData0x97(int pc80data){
	}
	public void setData0x98(int pc80data){
	}
	public void setData0x99(int pc80data){
	}
	public void setData0x9A(int pc80data){
	}
	public void setData0x9B(int pc80data){
	}
	public void setData0x9C(int pc80data){
	}
	public void setData0x9D(int pc80data){
	}
	public void setData0x9E(int pc80data){
	}
	public void setData0x9F(int pc80data){
	}
	public void setData0xA0(int pc80data){
	}
	public void setData0xA1(int pc80data){
	}
	public void setData0xA2(int pc80data){
	}
	public void setData0xA3(int pc80data){
	}
	public void setData0xA4(int pc80data){
	}
	public void setData0xA5(int pc80data){
	}
	public void setData0xA6(int pc80data){
	}
	public void setData0xA7(int pc80data){
	}
	public void setData0xA8(int pc80data){
	}
	public void setData0xA9(int pc80data){
	}
	public void setData0xAA(int pc80data){
	}
	public void setData0xAB(int pc80data){
	}
	public void setData0xAC(int pc80data){
	}
	public void setData0xAD(int pc80data){
	}
	public void setData0xAE(int pc80data){
	}
	public void setData0xAF(int pc80data){
	}
	public void setData0xC4(int pc80data){
	}
	public void setData0xC5(int pc80data){
	}
	public void setData0xC6(int pc80data){
	}
	public void setData0xC7(int pc80data){
	}
	public void setData0xD0(int pc80data){
	}
	public void setData0xD1(int pc80data){
	}
	public void setData0xD2(int pc80data){
	}
	public void setData0xD3(int pc80data){
	}
	public void setData0xD4(int pc80data){
	}

	/**
	 * A read from a port the board does not drive returns 0xFF, with all bits high.
	 */
	public int getData0x89(){
		return 0xFF;
	}
	public int getData0x92(){
		return 0xFF;
	}
	public int getData0x96(){
		return 0xFF;
	}
	public int getData0x9A(){
		return 0xFF;
	}
	public int getData0x9E(){
		return 0xFF;
	}

	public int getData0xA0(){
		return 0xFF;
	}
	public int getData0xA1(){
		return 0xFF;
	}
	public int getData0xA2(){
		return 0xFF;
	}
	public int getData0xA3(){
		return 0xFF;
	}
	public int getData0xA4(){
		return 0xFF;
	}
	public int getData0xA5(){
		return 0xFF;
	}
	public int getData0xA6(){
		return 0xFF;
	}
	public int getData0xA7(){
		return 0xFF;
	}
	public int getData0xA8(){
		return 0xFF;
	}
	public int getData0xA9(){
		return 0xFF;
	}
	public int getData0xAA(){
		return 0xFF;
	}
	public int getData0xAB(){
		return 0xFF;
	}
	public int getData0xAC(){
		return 0xFF;
	}
	public int getData0xAD(){
		return 0xFF;
	}
	public int getData0xAE(){
		return 0xFF;
	}
	public int getData0xAF(){
		return 0xFF;
	}

	/**
	 * Returns silence. Boards that keep timers use tstates to advance them, so these calls also
	 * drive interrupt timing.
	 */
	public int getPCMdata(int tstates){
		return 0;
	}
	public int getPCMdataL(int tstates){
		return 0;
	}
	/**
	 * Takes no tstates: the boards return the value cached by the preceding getPCMdataL, so it
	 * must be called after that method for each sample.
	 */
	public int getPCMdataR(){
		return 0;
	}

	public void setVolume(int slot,int vol){
	}
	public String getVolLabel(int slot){
		return null;
	}

	/**
	 * With no sound RAM, loading and saving do nothing and hand back the same file.
	 */
	public File loadSndRAM(File file){
		return file;
	}

	public File saveSndRAM(File file){
		return file;
	}
}
