/*
 * Mixes the PCM output of three emulated sound sources (onboard SoundSYS, bus SoundBUS,
 * printer-port SoundPRN) into 16-bit big-endian samples and feeds them to a Java Sound
 * SourceDataLine. The caller advances emulated CPU states with execute(int), which fills the copy
 * block one sample per FRAME entry, then flushes it with execute(). When output is skipped,
 * _execute(int) advances the sources and counts states, and _execute(boolean) paces the thread
 * with 1 ms sleeps whose spacing is retuned every STEP calls. sndBUS and sndPRN must be installed
 * through setSoundBUS and setSoundPRN before reset or execute use them.
 */
package hal8999.j80.pc80.sound;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.sound.extport.SoundBUS;
import hal8999.j80.pc80.sound.onboard.SoundSYS;
import hal8999.j80.pc80.sound.prnport.SoundPRN;
import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * SoundIF(サウンドハードウェア全般をエミュレートするエンジンモデル).
 */
public class SoundIF {

	// Configuration data.
	// ----------------
	public static final int CFG_BUFFER  = 100;			// 遅延バッファ時間
	public static final int CFG_SAMPLE  = 48000;		// サンプリングレート
	public static final int CFG_CHANNEL = 1;			// チャンネル[1:モノラル/2:ステレオ]

	public static final int CFG_ID_VOLUME = 0;			// ボリューム, [0-5]
	public static final int CFG_ID_SMOOTH = 1;			// パッチ度,   [0-5]

	// ボリューム選択肢のラベル
	private static String[] VOLUME = { "0 :", "1 : #", "2 : ##", "3 : ###", "4 : ####", "5 : #####" };

	// デバイス定数
	// ----------------
	public static final int DEV_SYS = 0;				// SoundSYS
	public static final int DEV_BUS = 1;				// SoundBUS
	public static final int DEV_PRN = 2;				// SoundPRN

	// サウンドエンジンの枠組み
	// ----------------
	public static final int BASECLOCK = 3993600;		// ベースクロック (3.9936MHz)
	/**
	 * Number of _execute(boolean) calls between adjustments of the sleep spacing SLEEP.
	 */
	private static final int STEP     = 30;				// タイミング補正を行う周期（回数）
	private static final int STEPmsec = 50;				// 1ステップの時間(msec)
	/**
	 * States in one 50 ms step: 3993600 × 50 / 1000 = 199680.
	 */
	private static final int STEPstate = 199680;		// 1ステップのステート数

	private int  sampleRate;
	protected int  STATE;
	/**
	 * Per-sample state counts, cycled so their average equals BASECLOCK / sampleRate even when
	 * that ratio is fractional.
	 */
	protected int[] FRAME = new int[10];
	/**
	 * Starts at 1 because the constructor already loads FRAME[0] into STATE for the first sample.
	 */
	protected int  FRAMEidx = 1;						// FRAME[1]から使用

	// サウンドエンジンの実体
	// ----------------
	private SourceDataLine line;
	/**
	 * bfSize is the line buffer in bytes; bfLimit is the free-space threshold below which
	 * execute() sleeps before writing.
	 */
	private int     bfSize, bfLimit;
	private boolean waitON;

	// Work data.
	// ----------------
	protected byte[] copy;								// サウンドバッファ払い出し用
	/**
	 * state holds leftover states not yet turned into a sample; playIdx is the next free byte in
	 * copy, which holds 2 × bytes × rate / 600 bytes (mono at 48000 Hz: 320 bytes, 160 samples),
	 * so execute() must drain it before more accumulates.
	 */
	protected int    state,  playIdx;					// ステート時間

	// インターフェース
	protected SoundSYS     sndSYS;						// 本体のハードウェアメイン音源
	protected SoundBUS     sndBUS;						// BUSのハードウェアオプション音源
	protected SoundPRN     sndPRN;						// PRNのハードウェアオプション音源
	protected IntCtrler80  ic;

	// タイマー処理
	private boolean is8000;
	/**
	 * _state counts states since the last timing sleep; SLEEP is how many states pass per 1 ms
	 * sleep; time0 and wait form a five-slot ring of timestamps and planned sleep totals indexed
	 * by index.
	 */
	private int  _state, sleep1,  sleep, SLEEP, counter, index;
	private long[] time0 = new long[5];
	private int [] wait  = new int[5];
	private long time1;

	/**
	* 設定項目の選択肢を取得する。
	*
	* @param id CFG_ID_VOLUME / CFG_ID_SMOOTH
	*/
	public static final Config80 getConfig(int id) {
		// Any id other than the two constants returns null.
		Config80 config = null;
		switch (id) {
			case CFG_ID_VOLUME:
				config = new Config80(VOLUME, 3);
				break;
			case CFG_ID_SMOOTH:
				config = new Config80(new String[] { "none", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5" }, 0);
				break;
		}
		return config;
	}

// --------------------------------------------------------------------------------
// コンストラクタ
// --------------------------------------------------------------------------------

	/**
	* サウンドエミュレータを生成する。
	*
	* @param cfg サウンドコンフィギュレーションデータ
	* @param sys SoundSYSへのリンク
	* @param ic 割り込みコントローラ
	* @param is8000 8000モードを指示
	*/
	public static SoundIF createSoundIF(j80cfg cfg, SoundSYS sys, IntCtrler80 ic, boolean is8000) {

		// cfg.sound[2] is the channel count and is rewritten in place, so callers see the
		// corrected value; 1 builds this class, 2 builds the stereo SoundIF2.
		if (cfg.sound[2] != 1 && cfg.sound[2] != 2) cfg.sound[2] = 1;		// 入力ミスは強制的にMONOに変更

		System.out.print("Sound IF : "+ cfg.sound[1] +"Hz / ");
		if (cfg.sound[2] == 1) {
			System.out.println("MONO");
			return new SoundIF(cfg, sys, ic, is8000);
		} else {
			System.out.println("STEREO");
			return new SoundIF2(cfg, sys, ic, is8000);
		}
	}

	/**
	* サウンドエミュレータを生成する。
	*
	* @param cfg サウンドコンフィギュレーションデータ
	* @param sndSYS SoundSYSへのリンク
	* @param ic 割り込みコントローラ
	* @param is8000 8000モードを指示
	*/
	protected SoundIF(j80cfg cfg, SoundSYS sndSYS, IntCtrler80 ic, boolean is8000) {

		float  delta, fate;
		int    total;
		int    bytes;
		int    l, i;

		// メンバオブジェクトの取得
		this.sndSYS = sndSYS;
		this.ic = ic;
		this.is8000 = is8000;

		// サンプリングレートの取得
		sampleRate = cfg.sound[1];

		// オーディオストリームのフレーム周期（ステート数）を取得する
		delta = BASECLOCK / (float)sampleRate;
		fate  = 0.0F;

		// Each entry is the integer step between successive floored multiples of delta. At 48000
		// Hz delta is 83.2, so the entries are mostly 83 with an 84 whenever the fraction carries,
		// averaging 83.2 states per sample.
		for (l = 0, i = 0; l < FRAME.length; l++) {
			fate += delta;
			FRAME[l] = (int)(fate - i);
			i = (int)fate;
		}

		// フレーム周期の合計（未使用）
		for (total = 0, i = 0; i < FRAME.length; i++) total += FRAME[i];

		// 初回ステート数を設定
		STATE = FRAME[0];

		// バッファ時間が0の場合はサウンド無効
		if (cfg.sound[0] == 0) return;

		// バッファサイズ算定（チャンネル数×2byte×サンプリングレート×msec）
		bytes = cfg.sound[2]*2;
		// cfg.sound[0] is the buffer time in msec; mono at 48000 Hz with 100 ms gives 2 × 48000 ×
		// 100 / 1000 = 9600 bytes.
		bfSize   = bytes * sampleRate * cfg.sound[0] / 1000;

		// 遅延時間の設定
		setPatch(cfg.smooth.getValue());

		// For Java.
		AudioFormat format;
		// Signed 16-bit big-endian, which is why execute(int) writes the high byte first. On
		// failure line stays null and copy is never allocated, so isEnabled reports false.
		try {
			format = new AudioFormat(sampleRate, 16, cfg.sound[2], true, true);
			line   = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
			line.open(format, bfSize);
			// The line may grant a different size than requested; the earlier setPatch call used
			// the requested size, so bfLimit only reflects this value after setPatch runs again.
			bfSize = line.getBufferSize();

		} catch (LineUnavailableException | IllegalArgumentException e) {
			// 使用できるラインがない場合
			System.out.println(Utilities80.getWarnMessage("SoundIF",e));
			line = null;
			return;
		}

		// サウンドデータ用カレントブロック
		copy    = new byte[2 * bytes * sampleRate / 600];
	}

// --------------------------------------------------------------------------------
// 初期化とデータの授受
// --------------------------------------------------------------------------------

	/**
	* サウンドエンジンのリセット(カウンタクリア)を実行する。<br>
	*
	* @param hard ハードリセットの場合 true
	*/
	public final void reset(boolean hard) {

		// 音源機能リセット処理
		sndSYS.reset(hard);
		// Sources are reset even when no line exists, so emulated sound state stays consistent
		// when output is disabled.
		sndBUS.reset(hard);
		sndPRN.reset(hard);

		if (line == null)  return;

		// Flushing and clearing playIdx discard both queued line data and the unsent block; state
		// is kept.
		line.flush();

		playIdx = 0;
	}

	/**
	* サウンドインターフェースを終了する。<br>
	*
	*/
	public final void exit() {
		if (line == null)  return;
		line.stop();
		line.flush();
		line.close();
	}

	/**
	* サウンド出力を一時中断する。<br>
	*
	*/
	public final void pause() {
		if (line == null)  return;
		line.stop();
	}

	/**
	* サウンド出力を再開開始する。<br>
	*
	*/
	public final void resume() {
		if (line == null)  return;
		line.start();
	}

	/**
	* 指定経過ステート分のサウンドデータをバッファへ取得する。
	*
	* @param cycle 初期化からのステート数
	*/
	public void execute(int cycle) {

		int ssm;

		state += cycle;
		// Each pass consumes one FRAME entry's worth of states and produces one sample; leftover
		// states carry into the next call.
		while (state >= STATE) {

			ssm = sndSYS.getPCMdata(STATE)
				 + sndBUS.getPCMdata(STATE)
				 + sndPRN.getPCMdata(STATE);
			if (ssm < -32768)
				ssm = 32768;
			else if (ssm > 32767)
				ssm =  32767;

			// >>> 8 then the byte cast keeps bits 8 to 15, the high byte, so negative values are
			// encoded correctly in two's complement.
			copy[playIdx++] = (byte)(ssm >>> 8);
			copy[playIdx++] = (byte)(ssm &  0x00ff);

			state -= STATE;
			// STATE is loaded before FRAMEidx advances, so the index always points one entry ahead
			// of the frame in use.
			STATE = FRAME[FRAMEidx];
			FRAMEidx = (FRAMEidx + 1) % FRAME.length;
		}
	}

	/**
	* 累積されたサウンドデータを出力に転送する。
	*/
	public final void execute() throws InterruptedException {
		// ラインの空きが少ない場合は少し待つ
		if (waitON && line.available() <= bfLimit)  Thread.sleep(2);

		// 必要な部分だけラインに送る。
		line.write(copy, 0, playIdx);
		// Requires an open line and an allocated copy, which exist only when isEnabled returns
		// true.
		playIdx = 0;
	}

	/**
	* バッファリングの開始位置を初期化（開始時間クリア）する。<br>
	*
	* @param zero 初期にバッファリングを開始する場合
	*/
	public final void initTimer(boolean zero) {

		// A zero start drops any buffered audio and partial sample so output begins from an empty
		// buffer; the timing tables are left untouched.
		if (zero) {
			if (line != null) line.flush();
			state = playIdx = 0;
			return;
		}

		// 時間同期用スリープ値を算出
		sleep1 = getSleep1();
		// sleep is the measured real length of Thread.sleep(1) in msec times the states per step,
		// later divided to give SLEEP.
		sleep  = sleep1 * STEPstate;
		// Starting spacing: one 1 ms sleep per 399360 states, i.e. per two 50 ms steps.
		SLEEP  = 2 * STEPstate;

		// アダプティブ基準用時間テーブルを初期化
		time1 = System.currentTimeMillis();
		time0[4] = time1;
		// Seeds the ring with timestamps 50 ms apart ending now, so the first adjustment compares
		// against a time 200 ms back.
		for (int i = 4; i > 0; i--) time0[i-1] = time0[i] - STEPmsec;

		// システムステートをリセット
		_state = counter = index = 0;
	}

	/**
	* 出力せずに指定ステート分の音源処理を進める。<br>
	*
	* @param clock ステート加算値
	*/
	public final void _execute(int clock) {

		state += clock;
		while (state >= STATE) {
			sndSYS.getPCMdata(STATE);
			sndPRN.getPCMdata(STATE);
			sndBUS.getPCMdata(STATE);
			state -= STATE;
			STATE = FRAME[FRAMEidx];
			FRAMEidx = (FRAMEidx + 1) % FRAME.length;
		}
		// Counts every state, including those left over in state, for the pacing done by
		// _execute(boolean).
		_state += clock;
	}

	/**
	* 累積ステートに応じてタイミングスリープを発生させる。<br>
	* @param skip 時間同期スリープをスキップする場合
	*/
	public final void _execute(boolean skip) throws InterruptedException {

		if (skip)  return;

		// One 1 ms sleep for each full SLEEP states accumulated; the remainder stays in _state.
		for (; _state >= SLEEP; _state -= SLEEP)  Thread.sleep(1);

		if (++counter == STEP) {
			time1 = System.currentTimeMillis();
			// time0[index] was stored five adjustments earlier; elapsed time minus the sleep total
			// recorded in wait[index], divided by 5, is compared with the 50 ms target to give l.
			int l = STEPmsec - ((int)(time1 - time0[index] - wait[index]) / 5);
			time0[index] = time1;  wait[index] = 0;
			index = (index + 1) % 5;
			if (l >= sleep1) {
				// Example: sleep1 = 1 and l = 10 give SLEEP = 199680 / 10 = 19968 states per 1 ms
				// sleep, so more sleeps are inserted.
				SLEEP = sleep / l;
				// Adds the planned sleep to every slot so later measurements subtract it from
				// elapsed time.
				for (int i = 0; i < 5; i++) wait[i] += l;
			} else {
				// When l falls below the measured sleep length, spacing returns to its initial
				// value of one sleep per two steps.
				SLEEP = 2 * STEPstate;
			}
			counter = 0;
		}
	}

// --------------------------------------------------------------------------------
// サウンドエンジンパラメータの設定
// --------------------------------------------------------------------------------

	/**
	* サウンドが有効な場合 true を返す。
	*/
	public final boolean isEnabled() {
		// Also false when the buffer time was 0, since the constructor then returns before opening
		// a line.
		return (line != null);
	}

	/**
	* 遅延処理パッチ度を設定する。
	* @param patch パッチ度
	*/
	public final void setPatch(int patch) {
		// patch is 0 to 5, so bfLimit is 0 to half of bfSize; with 9600 bytes and patch 3
		// execute() sleeps 2 ms when 2880 bytes or fewer are free.
		bfLimit = bfSize * patch / 10;
		waitON = patch > 0;
	}

	/**
	* サウンドの音量を設定する。
	* @param device デバイス: DEV_SYS/DEV_BUS/DEV_PRN
	* @param target 対象
	* @param volume 音量
	*/
	public final void setVolume(int device, int target, int volume) {
		switch (device) {
			case SoundIF.DEV_SYS:
				sndSYS.setVolume(target, volume);  break;
			case SoundIF.DEV_BUS:
				sndBUS.setVolume(target, volume);  break;
			case SoundIF.DEV_PRN:
				sndPRN.setVolume(target, volume);  break;
		}
	}

	/**
	* アッテネータ設定状態表示用のラベルを取得する。
	* @param device デバイス: DEV_SYS/DEV_BUS/DEV_PRN
	* @param target 対象
	*/
	public final String getVolLabel(int device, int target) {
		switch (device) {
			case SoundIF.DEV_SYS:
				return sndSYS.getVolLabel(target);
			case SoundIF.DEV_BUS:
				return sndBUS.getVolLabel(target);
			case SoundIF.DEV_PRN:
				return sndPRN.getVolLabel(target);
		}
		return null;
	}

	/**
	* 本体音源のモードを切り替える。
	*/
	public final boolean toggleMode(int device) {
		// The device argument is ignored; this method and both setType overloads always act on
		// sndSYS.
		return sndSYS.toggleMode();
	}

	/**
	* 本体音源のタイプを設定する。
	*/
	public final void setType(int device, boolean flag) {
		sndSYS.setType(flag);
	}

	/**
	* 本体音源のタイプを設定する。
	*
	* @param option タイプ
	*/
	public final void setType(int device, int option) {
		sndSYS.setType(option);
	}

	/**
	* 拡張バス音源を生成して設定する。
	*/
	public final SoundBUS setSoundBUS(int bus, int rate, int[] vol) {

		sndBUS = null;
		// Replaces any previous bus source; the interrupt controller and 8000 mode flag are passed
		// through from construction.
		sndBUS = SoundBUS.createSoundBUS(bus, rate, vol, this.ic, this.is8000);
		return sndBUS;
	}

	public final SoundPRN setSoundPRN(int prn, int rate, int[] vol) {

		sndPRN = null;
		sndPRN = SoundPRN.createSoundPRN(prn, rate, vol);
		return sndPRN;
	}

	public final void setDebug(boolean flag) {
		sndSYS.setDebug(flag);
	}


	// 音源RAMのロード/セーブ
	public final File loadSndRAM(File file, int device) {
		// Unknown device numbers return the given file unchanged, as does saveSndRAM.
		switch (device) {
			case SoundIF.DEV_SYS:
				return sndSYS.loadSndRAM(file);
			case SoundIF.DEV_BUS:
				return sndBUS.loadSndRAM(file);
			case SoundIF.DEV_PRN:
				return sndPRN.loadSndRAM(file);
		}
		return file;
	}
	public final File saveSndRAM(File file, int device) {
		switch (device) {
			case SoundIF.DEV_SYS:
				return sndSYS.saveSndRAM(file);
			case SoundIF.DEV_BUS:
				return sndBUS.saveSndRAM(file);
			case SoundIF.DEV_PRN:
				return sndPRN.saveSndRAM(file);
		}
		return file;
	}


// --------------------------------------------------------------------------------
// ローパスフィルタの共通サービス
// --------------------------------------------------------------------------------

	/**
	* LPFコンテントテーブルを作成する。<br>
	*
	* @param lpf LPFコンテントテーブル
	* @param bdbm LPFダイナミック（デルタサンプル-[-bdbm] 〜 [+bdbm]）
	* @param rate サンプリング周波数
	* @param RC LPFフィルタリング時定数
	*/
	public static final void setLPF(int[] lpf, int bdbm, int rate, double RC) {
		double cf;
		// RC of 0 makes the step equal to a full 2^bdbm unit, so execLPF reaches the target at
		// once, with no filtering.
		if (RC == 0.0) {
			cf = 1 << bdbm;
		} else {
			cf = (1 - Math.exp(-1.0 / (RC * rate))) * (1 << bdbm);
		}
		// Entry i is the step for a delta of i units of 2^bdbm; the table must be longer than the
		// largest |delta| >> bdbm plus one.
		for (int i = 0; i < lpf.length; i++)  lpf[i] = (int) (cf * i);
	}

	/**
	* LPFコンテントテーブルより、現在のLPF値をLPFパラメータを参照して取得する。<br>
	*
	* @param lpf LPFコンテントテーブル
	* @param bdbm LPFダイナミック（デルタサンプル-[-bdbm] 〜 [+bdbm]）
	* @param curSample  現在のLPF値
	* @param nextSample 新規サンプル値
	*/
	public static final int execLPF(int[] lpf, int bdbm, int curSample, int nextSample) {
		int newSample;

		// Moves curSample toward nextSample by the table step for ceil(|delta| / 2^bdbm) units and
		// never past nextSample.
		int delta = nextSample - curSample;
		if (delta < 0) {
			delta = (-delta) >>> bdbm;
			// Rounds the shifted delta up: with bdbm = 4 and delta 35, 35 >>> 4 = 2, 2 << 4 = 32 ≠
			// 35, so index 3 is used.
			if ((delta) << bdbm != (-nextSample + curSample)) delta++;
			newSample = curSample - lpf[delta];
			if (newSample < nextSample)  newSample = nextSample;
		} else {
			delta = (delta) >>> bdbm;
			if ((delta) << bdbm != (nextSample - curSample)) delta++;
			newSample = curSample + lpf[delta];
			if (newSample > nextSample)  newSample = nextSample;
		}
		return newSample;
	}

// --------------------------------------------------------------------------------
// 個別パラメータ&ユーティリティ
// --------------------------------------------------------------------------------

	/**
	* 同期スレッドウェイトに使用する1msec間隔を実測する。<br>
	*
	*/
	private final int getSleep1() {

		long s, e;
		float f = 0;

		// Returns the average real duration of Thread.sleep(1) in whole msec, at least 1.
		try {
			float d = 10;

			// 1msスリープを10回行い経過時間を測る。100ms未満なら50回で測り直す
			s = System.currentTimeMillis();
			Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
			Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
			e = System.currentTimeMillis();
			// If ten sleeps took under 100 ms, fifty are timed instead for a finer average; e.g.
			// 100 ms over 50 sleeps gives 2.
			if (e - s < 100) {
				d = 50;
				s = System.currentTimeMillis();
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1); Thread.sleep(1);
				e = System.currentTimeMillis();
			}
			f = (e - s) / d;
		} catch (InterruptedException ex) {
			Utilities80.abend(ex);
		}
		// Guards the division in _execute(boolean) and the l >= sleep1 test against a zero value.
		if (f < 1) f = 1;
		return (int)f;
	}
}
