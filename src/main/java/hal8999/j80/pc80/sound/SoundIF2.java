/*
 * Stereo variant of the sound mixer: construction is shared, and only execute(int) differs,
 * writing a left and then a right 16-bit big-endian sample per frame, 4 bytes each, interleaved as
 * the 2-channel line format expects.
 */
package hal8999.j80.pc80.sound;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.sound.onboard.SoundSYS;

/**
 * SoundIF(サウンドハードウェア全般をエミュレートするエンジンモデル)のステレオ版.
 */
public final class SoundIF2 extends SoundIF {	// ステレオ出力をサポートする


// --------------------------------------------------------------------------------
// コンストラクタ
// --------------------------------------------------------------------------------

	protected SoundIF2(j80cfg cfg, SoundSYS sndSYS, IntCtrler80 ic, boolean is8000) {
		super(cfg, sndSYS, ic, is8000);
	}

// --------------------------------------------------------------------------------
// 初期化とデータの授受
// --------------------------------------------------------------------------------

	/**
	* 指定経過ステート分のサウンドデータをバッファへ取得する。
	* @param cycle 初期化からのステート数
	*/
	public void execute(int cycle) {

		int ssm;

		state += cycle;
		while (state >= STATE) {

			//**ステレオ処理ルーチン
			ssm = sndSYS.getPCMdataL(STATE)
					 + sndBUS.getPCMdataL(STATE)
					 + sndPRN.getPCMdataL(STATE);
			if (ssm < -32768)		ssm = 32768;
			else if (ssm > 32767)	ssm =  32767;
			copy[playIdx++] = (byte)(ssm >>> 8);
			copy[playIdx++] = (byte)(ssm &  0x00ff);
			ssm = sndSYS.getPCMdataR()
					 + sndBUS.getPCMdataR()
					 + sndPRN.getPCMdataR();
			if (ssm < -32768)		ssm = 32768;
			else if (ssm > 32767)	ssm =  32767;
			copy[playIdx++] = (byte)(ssm >>> 8);
			copy[playIdx++] = (byte)(ssm &  0x00ff);

			state -= STATE;
			STATE = FRAME[FRAMEidx];
			FRAMEidx = (FRAMEidx + 1) % FRAME.length;
		}
	}
}
