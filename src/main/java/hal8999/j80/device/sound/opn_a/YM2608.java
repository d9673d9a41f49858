/*
 * Emulates a sound chip that extends YM2203 with six FM channels, six rhythm voices, an ADPCM
 * unit, an SSG part and one shared sine LFO. The CPU selects a register, then writes it through
 * one of two data ports. setData serves the first register bank: SSG, rhythm, LFO, timers, key-on,
 * enables and FM channels 0-2. setDataA1 serves the second bank: ADPCM and FM channels 3-5. Both
 * banks share the single OPNreg latch, and both send registers 0x30 and up to the private setData.
 * Samples are pulled one at a time with getPCMdata for mono, or with getPCMdataL followed by
 * getPCMdataR for stereo.
 */
package hal8999.j80.device.sound.opn_a;

import hal8999.j80.device.sound.psg.AY38910;

import java.io.File;

/**
 * OPNa サウンド YAMAHA YM2608
 */
public final class YM2608 extends YM2203 {

    /** リズム系音量コントロール VOL_RHYTHM */
    public final static int VOL_RHYTHM = 2;
    /** ADPCM 音量コントロール VOL_ADPCM */
    public final static int VOL_ADPCM = 3;

    /** キーオン用チャンネル番号変換   { ch1, ch2, ch3, 無, ch4, ch5, ch6, 無 } */
    private final static int[] CHidx = { 0, 1, 2, -1, 3, 4, 5, -1 };

    /** LFO テーブル位置 位相xπ+1bit位置(4bit*2) LFO_bit1pi */
    private final static int LFO_BIT1PI = 7;
    /** LFO テーブル位置 位相xπ+2bit位置(4bit*2) LFO_bit2pi */
    private final static int LFO_BIT2PI = 8;
    /** LFO Waveテーブルサイズ LFO_LENGTH */
    private final static int LFO_LENGTH = 256;
    /** LFO Waveテーブルのインデックスをシフトするbit数 LFO_SHIFTX */
    private final static int LFO_SHIFTX = LFO_BIT2PI + 1;

    /** LFO インデックス範囲(1π分)のbit数 LFO_idx1pi */
    private final static int LFO_IDX1PI = 20;
    /** LFO インデックス範囲(2π分)のbit数 LFO_idx2pi */
    private final static int LFO_IDX2PI = LFO_IDX1PI + 1;
    /** LFO 内部オフセット位置 LFO_OFFSET */
    private final static int LFO_OFFSET = LFO_BIT2PI + 1;
    /** LFO インデックス範囲マスク(2π分) LFO_mask2pi */
    private final static int LFO_MASK2PI = (1 << LFO_IDX2PI) - 1;
    /** LFO テーブルのインデックス変換 LFO_idx2tbl */
    private final static int LFO_IDX2TBL = LFO_IDX2PI - LFO_BIT2PI;

    /** LFO Waveテーブル LFO_table */
    private final static int[] LFOtable = new int[LFO_LENGTH];

    static {
        // Fills LFOtable with one full sine cycle over 256 entries at amplitude 32768, so entry 0
        // is 0, entry 64 is about 32768 and entry 192 is about -32768.
        double pi2 = Math.PI * 2;
        double dX = pi2 / LFO_LENGTH;
        int amp = 32768;
        int i;
        for (i = 0; i < LFO_LENGTH; i++) {
            LFOtable[i] = (int) (amp * Math.sin(i * dX));
        }
    }

    /** LFO 周波数ごとのステップ倍率 LFO_num */
    private final static int[] LFOnum = {
        (int)Math.round(3.98 * 37.748736),
        (int)Math.round(5.56 * 37.748736),
        (int)Math.round(6.02 * 37.748736),
        (int)Math.round(6.37 * 37.748736),
        (int)Math.round(6.88 * 37.748736),
        (int)Math.round(9.63 * 37.748736),
        (int)Math.round(48.1 * 37.748736),
        (int)Math.round(72.2 * 37.748736)
    };

    /**  サンプリングレート SampleRate */
    private int sampleRate;
    /** LFO 基本ステップ係数 LFO_fcX */
    private int LFO_fcX;

    /** 6チャンネルキーモード SCH */
    private boolean SCH;
    /** LFOオン状態 LFOon */
    private boolean LFOon;
    /** LFO step值 LFOstep */
    private int LFOstep;
    /** LFOインデックス LFOidx */
    private int LFOidx;

    /** リズムパート Rhythm */
    private YM2608_Rhythm[] dr;
    /** リズム出力レベル VolRHYTHM */
    private int volRHYTHM;

    /** ADPCMパート ADPCM */
    private YM2608_Adpcm adpcm;
    /** ADPCM出力レベル VolADPCM */
    private int volADPCM;

    /** SSG出力（左右共通）PCMLR */
    private int pcmLR;


    /**
     * コンストラクタ YM2608 ファンクションコール
     *
     * @param OPNclock YM2608 動作周波数
     * @param SampleRate サンプリングレート値 HZ
     * @param VolFM FM音量
     * @param VolSSG SSG出力倍率
     * @param VolRHYTHM リズム出力倍率
     * @param VolADPCM ADPCM出力レベル
     * @param type SSG/PSG選択フラグ
     */
    public YM2608(int OPNclock, int SampleRate,
                  int VolFM, int VolSSG, int VolRHYTHM, int VolADPCM,
                  boolean type) {
        super();

        // The SSG part runs at half the chip clock, so 8000000 gives it 4000000.
        this.OPN_fm = OPNclock / 2;

        //--- ch1,2,3 / ch4,5,6 ---
        this.ch = new YM2203_Channel[6];
        // Each FM channel gets the sample rate up front; the mixers below read all six entries, so
        // none may be left null.
        this.ch[0] = new YM2203_Channel(SampleRate);
        this.ch[1] = new YM2203_Channel(SampleRate);
        this.ch[2] = new YM2203_Channel(SampleRate);
        this.ch[3] = new YM2203_Channel(SampleRate);
        this.ch[4] = new YM2203_Channel(SampleRate);
        this.ch[5] = new YM2203_Channel(SampleRate);
        this.setVolume(VOL_FM, VolFM);       // 初期音量方法

        //--- SSG/PSG ---
        this.sampleRate = SampleRate;
        // The sample rate is stored before anything uses it, because setClock divides by it to get
        // LFO_fcX.
        this.ssg = new AY38910(this.OPN_fm, SampleRate, VolSSG, AY38910.TYPE_SSG, type);

        //--- Rhythm ---
        this.dr = new YM2608_Rhythm[6];
        // Rhythm voice indices 0-5 match the bit order of register 0x10 and the register order
        // 0x18-0x1d.
        this.dr[0] = new YM2608_Rhythm(0);
        this.dr[1] = new YM2608_Rhythm(1);
        this.dr[2] = new YM2608_Rhythm(2);
        this.dr[3] = new YM2608_Rhythm(3);
        this.dr[4] = new YM2608_Rhythm(4);
        this.dr[5] = new YM2608_Rhythm(5);
        this.setVolume(VOL_RHYTHM, VolRHYTHM);

        //--- ADPCM ---
        this.adpcm = new YM2608_Adpcm(SampleRate);
        // Volumes become right-shift counts, which the mixers apply to each group's summed output.
        this.setVolume(VOL_ADPCM, VolADPCM);

        //--- RESET ---
        this.reset(false);
    }

    /**
     * YM2608 パラメータ初期化ルチン
     * Reset OPNAregister
     */
    public void reset(boolean reg) {
        // Clearing SCH limits key-on writes to the first three channels until register 0x29 sets
        // bit 7 again.
        this.SCH = false;                           // 6チャンネルキーモード初期化
        super.reset();                              // 基底クラスの初期化

        //--- LFO function ---
        this.LFOon = false;                         // LFOオフ
        // Stops the LFO and rewinds its phase; the next LFO write to 0x22 starts again from index
        // 0.
        this.LFOstep = 0;
        this.LFOidx = 0;

        //--- RHYTHM ---
        for (int i = 0; i < this.dr.length; i++) {
            // Each rhythm voice resets itself; the reg flag is passed on only to the ADPCM unit.
            this.dr[i].reset();
        }

        //--- ADPCM ---
        this.adpcm.reset(reg);

        //--- prog.Reset ---
        this.pcmLR = 0;
    }



    /**
     * 動作クロック変更
     * チャンネルに対して発音レート、タイマーレート、低周波発振周波数を設定。
     *
     * @param OPNclock 動作クロック値
     */
    protected int setClock(int OPNclock) {
        //--- 基底クラス ---
        OPNclock = super.setClock(OPNclock);

        //--- prog.initial ---
        this.LFO_fcX = (OPNclock << LFO_SHIFTX) / this.sampleRate;

        //--- ADPCM ---
        this.adpcm.setClock(OPNclock);

        // LFO_fcX is (clock << 9) / sampleRate; with clock 4000000 and rate 44100 it is 2048000000
        // / 44100 = 46439, and that fits in an int.
        return OPNclock;
    }



    /**
     * アドレスをセット（アドレス1）
     *
     * @param reg 指定アドレス
     */
    public void setRegisterA1(int reg) {
        // Writes the same latch that bank-0 selection uses, so the next data access goes to
        // whichever port is then used.
        this.OPNreg = reg;
    }

    /**
     * データ書き込み（データ0）
     *
     * @param data 書き込みデータ
     */
    public void setData(int data) {
        // Registers 0x30 and up are per-channel FM settings whose low two bits pick the channel; a
        // value of 3 picks no channel and the write is dropped, so 0x41 reaches channel 1 but 0x43
        // does nothing.
        if (this.OPNreg >= 0x30) {
            int CH = this.OPNreg & 3;
            if (CH < 3) {
                this.setData(this.OPNreg, CH, data);
            }
            return;
        }

        boolean bit;
        switch (this.OPNreg) {

        case 0x00: case 0x01: case 0x02: case 0x03: case 0x04: case 0x05:
        case 0x06: case 0x07: case 0x08: case 0x09: case 0x0a: case 0x0b:
        case 0x0c: case 0x0d: case 0x0e: case 0x0f:             // SSG
            this.ssg.setData(data);
            break;

        case 0x10:      // リズムON/OFF
            // Bit 7 clear keys the selected voices on and set keys them off. Bits 0-5 choose the
            // voices, and voices whose bit is 0 keep their state, so 0x03 starts bass and snare
            // and 0x81 stops only bass.
            bit = ((data & 0x80) == 0 ? true : false);
            if ((data & 0x01) == 0x01) this.dr[0].setKeyON(bit);        // Bass
            if ((data & 0x02) == 0x02) this.dr[1].setKeyON(bit);        // Snare
            if ((data & 0x04) == 0x04) this.dr[2].setKeyON(bit);        // Top
            if ((data & 0x08) == 0x08) this.dr[3].setKeyON(bit);        // Hihat
            if ((data & 0x10) == 0x10) this.dr[4].setKeyON(bit);        // Tum
            if ((data & 0x20) == 0x20) this.dr[5].setKeyON(bit);        // Rym
            break;

        case 0x11:      // リズムトータルレベル
            // The byte is inverted and cut to six bits, so 0x3f becomes 0 and 0x00 becomes 0x3f;
            // every voice gets the same value.
            data = (data ^ 0xff) & 0x3f;
            this.dr[0].setRTL(data);
            this.dr[1].setRTL(data);
            this.dr[2].setRTL(data);
            this.dr[3].setRTL(data);
            this.dr[4].setRTL(data);
            this.dr[5].setRTL(data);
            break;

        case 0x18:      // Bass    [--LR----] IL
        case 0x19:      // Snare   [--LR----] IL
        case 0x1a:      // TOM-TOM [--LR----] IL
        case 0x1b:      // Hi Hat  [--LR----] IL
        case 0x1c:      // Tap Cym [--LR----] IL
        case 0x1d:      // Rym Cym [--LR----] IL
            // OPNreg & 7 turns 0x18-0x1d into voice indices 0-5.
            this.dr[this.OPNreg & 7].setLR_IL(data);
            break;

        case 0x22:      // LFO制御 LFOon / LFOnum
            // Bit 3 enables the LFO and bits 0-2 pick a rate. The step is recomputed only on
            // enable, e.g. 46439 * 150 >>> 9 = 13605, a full cycle of 2^21 in about 154 samples.
            this.LFOon = (data & 0x08) == 8;
            if (this.LFOon) {
                this.LFOstep = (this.LFO_fcX * LFOnum[data & 7]) >>> LFO_SHIFTX;
            }
            break;

        case 0x24:
            // Timer A is ten bits wide: 0x24 supplies the upper eight and 0x25 the lower two, each
            // write keeping the other part. With OPNtimerA 0x001, writing 0x80 here gives 0x201.
            this.setTimerA((data << 2) | (this.OPNtimerA & 0x03));
            break;

        case 0x25:
            this.setTimerA((this.OPNtimerA & 0x3fc) | (data & 0x03));
            break;

        case 0x26:
            this.setTimerB(data);
            break;

        case 0x27:
            this.loadTimer(data);
            // Bits 7-6 set channel 2's mode; the whole byte also goes to loadTimer first.
            this.ch[2].setMode(data >>> 6);      // CSM/normalモードセット
            break;

        case 0x28:      // キーオン/オフ
            // Without SCH only bits 0-1 count, giving channels 0-2 or the unused slot 3. With SCH,
            // bit 2 picks the upper group: 4-6 map to channels 3-5 and 7 is unused, so 0xF5 keys
            // channel 4.
            int CH = CHidx[data & (this.SCH ? 7 : 3)];
            // Unused channel slots return early, so the write has no effect.
            if (CH == -1) return;
            this.ch[CH].setKeyON(data);
            break;

        case 0x29:      // イネーブルレジスタ
            // Bit 7 switches six-channel key mode, and bits 1 and 0 enable the timer B and timer A
            // interrupts; the whole byte also goes to the ADPCM unit.
            this.SCH = (data & 0x80) == 128;  // CHキーモード切替
            this.IRQ_TB = (data & 2) == 2;    //タイマーBオーバーフロー割り込み
            this.IRQ_TA = (data & 1) == 1;    //タイマーAオーバーフロー割り込み
            this.adpcm.setIRQmask(data);      // ADPCM割り込み制御
            break;
        }
    }

    /**
     * データ書き込み（アドレス1）
     *
     * @param data 書き込みデータ
     */
    public void setDataA1(int data) {
        if (this.OPNreg >= 0x30) {
            // Same channel split as bank 0, offset by three: low bits 0-2 reach channels 3-5, and
            // 3 gives 6, which is dropped.
            int CH = (this.OPNreg & 3) + 3;
            if (CH < 6) {
                this.setData(this.OPNreg, CH, data);
            }
            return;
        }

        switch (this.OPNreg) {

        case 0x00:                                      // start/rec/rep/memdata/reset
            this.adpcm.setMode(data);
            break;

        case 0x01:                                      // L/- +/- SAMP/AD
            this.adpcm.setMemoryType(data);
            break;

        case 0x02:                                      // start address L
            // Each 16-bit ADPCM value is written as a low and a high byte. The byte is passed
            // already in its place, together with the mask of the other half: 0xff00 for L and
            // 0x00ff for H after the shift by 8.
            this.adpcm.setStartAddress(data, 0xff00);
            break;

        case 0x03:                                      // start address H
            this.adpcm.setStartAddress(data << 8, 0x00ff);
            break;

        case 0x04:                                      // stop address L
            this.adpcm.setStopAddress(data, 0xff00);
            break;

        case 0x05:                                      // stop address H
            this.adpcm.setStopAddress(data << 8, 0x00ff);
            break;

        case 0x06:                                      // Prescale L
            this.adpcm.setPrescale(data, 0xff00);
            break;

        case 0x07:                                      // Prescale H
            this.adpcm.setPrescale(data << 8, 0x00ff);
            break;

        case 0x08:                                      // ADPCM data
            // Passes one data byte to the ADPCM unit per write; getDataA1 reads through the same
            // unit.
            this.adpcm.setADPCMdata(data);
            break;

        case 0x09:                                      // delta-N L
            this.adpcm.setDeltaN(data, 0xff00);
            break;

        case 0x0a:                                      // delta-N H
            this.adpcm.setDeltaN(data << 8, 0x00ff);
            break;

        case 0x0b:                                      // Level control
            this.adpcm.setLevel(data);
            break;

        case 0x0c:                                      // Limit address L
            this.adpcm.setLimitAddress(data, 0xff00);
            break;

        case 0x0d:                                      // Limit address H
            this.adpcm.setLimitAddress(data << 8, 0x00ff);
            break;

        case 0x0e:                                      // ADPCM data for DAC
            this.adpcm.setDACdata(data);
            break;

        case 0x0f:                                      // PCM data
            this.adpcm.setPCMdata(data);
            break;

        case 0x10:                                      // FLAG CONTROL
            // Takes the same flag byte that getStatusA1 later combines with OPNstatus.
            this.adpcm.setFLAGmask(data);
            break;
        }
    }

    /**
     * データ書き込み
     */
    private void setData(int adr, int CH, int data) {
        // Clearing the two channel bits lets one case serve all channels, and (adr >>> 2) & 3
        // picks the operator through SLOTidx. For example, 0x48 gives 18 & 3 = 2.
        switch (adr & 0xfc) {
        case 0x30:      // DT / ML
        case 0x34:
        case 0x38:
        case 0x3c:
            this.ch[CH].setDT_ML(SLOTidx[(adr >>> 2) & 3], data);
            break;

        case 0x40:      // TL
        case 0x44:
        case 0x48:
        case 0x4c:
            this.ch[CH].setTL(SLOTidx[(adr >>> 2) & 3], data);
            break;

        case 0x50:      // KS / AR
        case 0x54:
        case 0x58:
        case 0x5c:
            this.ch[CH].setKS_AR(SLOTidx[(adr >>> 2) & 3], data);
            break;

        case 0x60:      // DR / AMON
        case 0x64:
        case 0x68:
        case 0x6c:
            this.ch[CH].setDR(SLOTidx[(adr >>> 2) & 3], data);
            break;

        case 0x70:      // SR
        case 0x74:
        case 0x78:
        case 0x7c:
            this.ch[CH].setSR(SLOTidx[(adr >>> 2) & 3], data);
            break;

        case 0x80:      // SL / RR
        case 0x84:
        case 0x88:
        case 0x8c:
            this.ch[CH].setSL_RR(SLOTidx[(adr >>> 2) & 3], data);
            break;

        case 0x90:      // SSGEC
        case 0x94:
        case 0x98:
        case 0x9c:
            this.ch[CH].setSSGEC(SLOTidx[(adr >>> 2) & 3], data);
            break;

        case 0xa0:      // F-Number 1L
            this.ch[CH].setFnum1(data);
            break;

        case 0xa4:      // F-Number 2H / Block
            this.ch[CH].setFnum2(data);
            break;

        case 0xa8:      // CH3項目用 F-Number 1L
            // These per-operator frequency registers belong only to channel 2. Bank 1 passes CH
            // 3-5, which returns, and bank 0 uses CH 0-2 as the CH3SLOTidx index.
            if (CH >= 3) return;
            this.ch[2].setFnum1(CH3SLOTidx[CH], data);
            break;

        case 0xac:      // CH3項目用 F-Number 2H / Block
            if (CH >= 3) return;
            this.ch[2].setFnum2(CH3SLOTidx[CH], data);
            break;

        case 0xb0:      // FB / CONNECT
            this.ch[CH].setFB_CT(data);
            break;

        case 0xb4:      // PAN / LFO
        case 0xb5:
        case 0xb6:
            this.ch[CH].setLRLFO(data);
            break;
        }
    }

    /**
     * ステータス読み込み（アドレス0）
     */
    public int getStatus() {
        // Only bits 7, 1 and 0 of the shared status are exposed on this port.
        return (this.OPNstatus & 0x83);
    }

    /**
     * データ読み込み（アドレス0）
     */
    public int getData() {
        // Registers below 0x10 read back from the SSG, 0xff returns the fixed ID value 1, and all
        // other registers read as 0.
        if (this.OPNreg < 0x10) return this.ssg.getData();
        if (this.OPNreg == 0xff) return 1;      // ID-code (YM2608)
        return 0;
    }

    /**
     * ステータス読み込み（アドレス1）
     */
    public int getStatusA1() {
        // The ADPCM unit builds the bank-1 status from the shared OPNstatus.
        return this.adpcm.getStatus(this.OPNstatus);
    }

    /**
     * データ読み込み（アドレス1）
     */
    public int getDataA1() {
        // Reads go to the ADPCM unit whatever register OPNreg holds.
        return this.adpcm.getADPCMdata();
    }

    /**
     * PCMデータ取得
     */
    public int getPCMdata() {
        // Each call moves the LFO one step. The 21-bit phase is shifted right by 13, so it lands
        // on a table index from 0 to 255, and that value is given to all six FM channels.
        if (this.LFOon) {
            this.LFOidx = (this.LFOidx + this.LFOstep) & LFO_MASK2PI;
            int lfo = LFOtable[this.LFOidx >>> LFO_IDX2TBL];
            // The SSG is added unscaled, and each other group's sum is shifted right by its volume
            // count.
            return (this.ssg.getPCMdata() +
                    ((this.ch[0].getPCMdata(lfo) + this.ch[1].getPCMdata(lfo) + this.ch[2].getPCMdata(lfo) +
                     this.ch[3].getPCMdata(lfo) + this.ch[4].getPCMdata(lfo) + this.ch[5].getPCMdata(lfo)) >> this.volFM) +
                    ((this.dr[0].getPCMdata() + this.dr[1].getPCMdata() + this.dr[2].getPCMdata() +
                     this.dr[3].getPCMdata() + this.dr[4].getPCMdata() + this.dr[5].getPCMdata()) >> this.volRHYTHM) +
                    (this.adpcm.getPCMdata() >> this.volADPCM));
        } else {
            return (this.ssg.getPCMdata() +
                    ((this.ch[0].getPCMdata() + this.ch[1].getPCMdata() + this.ch[2].getPCMdata() +
                     this.ch[3].getPCMdata() + this.ch[4].getPCMdata() + this.ch[5].getPCMdata()) >> this.volFM) +
                    ((this.dr[0].getPCMdata() + this.dr[1].getPCMdata() + this.dr[2].getPCMdata() +
                     this.dr[3].getPCMdata() + this.dr[4].getPCMdata() + this.dr[5].getPCMdata()) >> this.volRHYTHM) +
                    (this.adpcm.getPCMdata() >> this.volADPCM));
        }
    }

    /**
     * PCMデータ取得（左）
     */
    public int getPCMdataL() {
        // Call this before getPCMdataR for each sample: it advances the LFO and takes the SSG
        // sample, and the right side reuses that sample.
        int lfo;
        if (this.LFOon) {
            this.LFOidx = (this.LFOidx + this.LFOstep) & LFO_MASK2PI;
            lfo = LFOtable[this.LFOidx >>> LFO_IDX2TBL];
            // The SSG is sampled once per stereo pair and stored so both sides carry the same
            // value.
            this.pcmLR = this.ssg.getPCMdata();
            return (this.pcmLR +
                    ((this.ch[0].getPCMdataL(lfo) + this.ch[1].getPCMdataL(lfo) + this.ch[2].getPCMdataL(lfo) +
                     this.ch[3].getPCMdataL(lfo) + this.ch[4].getPCMdataL(lfo) + this.ch[5].getPCMdataL(lfo)) >> this.volFM) +
                    ((this.dr[0].getPCMdataL() + this.dr[1].getPCMdataL() + this.dr[2].getPCMdataL() +
                     this.dr[3].getPCMdataL() + this.dr[4].getPCMdataL() + this.dr[5].getPCMdataL()) >> this.volRHYTHM) +
                    (this.adpcm.getPCMdataL() >> this.volADPCM));
        } else {
            this.pcmLR = this.ssg.getPCMdata();
            return (this.pcmLR +
                    ((this.ch[0].getPCMdataL() + this.ch[1].getPCMdataL() + this.ch[2].getPCMdataL() +
                     this.ch[3].getPCMdataL() + this.ch[4].getPCMdataL() + this.ch[5].getPCMdataL()) >> this.volFM) +
                    ((this.dr[0].getPCMdataL() + this.dr[1].getPCMdataL() + this.dr[2].getPCMdataL() +
                     this.dr[3].getPCMdataL() + this.dr[4].getPCMdataL() + this.dr[5].getPCMdataL()) >> this.volRHYTHM) +
                    (this.adpcm.getPCMdataL() >> this.volADPCM));
        }
    }

    /**
     * PCMデータ取得（右）
     */
    public int getPCMdataR() {
        // Reuses the SSG value left by the preceding getPCMdataL call and does not move the LFO.
        return (this.pcmLR +
                ((this.ch[0].getPCMdataR() + this.ch[1].getPCMdataR() + this.ch[2].getPCMdataR() +
                 this.ch[3].getPCMdataR() + this.ch[4].getPCMdataR() + this.ch[5].getPCMdataR()) >> this.volFM) +
                ((this.dr[0].getPCMdataR() + this.dr[1].getPCMdataR() + this.dr[2].getPCMdataR() +
                 this.dr[3].getPCMdataR() + this.dr[4].getPCMdataR() + this.dr[5].getPCMdataR()) >> this.volRHYTHM) +
                (this.adpcm.getPCMdataR() >> this.volADPCM));
    }



    /**
     * 音量変更
     * FM、SSG音量バランス、リズム、ADPCM個別変更用
     *
     * @param adr 音量設定アドレス
     * @param value 設定値
     */
    public void setVolume(int adr, int value) {
        switch (adr) {
        case VOL_FM:        // No.0 トータル音量
        case VOL_SSG:       // No.1 FM/SSGバランス
            // FM and SSG levels are handled by YM2203.
            super.setVolume(adr, value);
            break;

        case VOL_RHYTHM:    // No.2 リズム音量倍率
            // Value 0 gives a shift of 20, which silences the rhythm voices; values 1-6 give
            // shifts 5 down to 0, so higher values are louder.
            if (value == 0) {
                this.volRHYTHM = 8 + 8 + 4;
            } else {
                this.volRHYTHM = 6 - value;
            }
            break;

        case VOL_ADPCM:     // No.3 ADPCM出力レベル
            if (value == 0) {
                // Value 0 gives a shift of 16; values 1-5 give shifts 4 down to 0, so 5 passes
                // ADPCM output unshifted.
                this.volADPCM = 8 + 8;
            } else {
                this.volADPCM = 5 - value;
            }
            break;
        }
    }



    /**
     * サウンドRAM読み込み
     * メモリイメージファイルからサンプリング値を読み込みます。
     *
     * @param className メッセージ用の名前
     * @param file ファイル
     * @param offset 読み飛ばすバイト数
     */
    public File loadSndRAM(String className, File file, long offset) {
        // Hands the load to the ADPCM unit, which owns the sound RAM, and returns whatever File it
        // reports.
        return this.adpcm.loadSndRAM(className, file, offset);
    }

    /**
     * サウンドRAM書き込み
     * サンプリング値をメモリイメージファイルに書き込みます。
     *
     * @param className メッセージ用の名前
     * @param file ファイル
     * @param append 追記
     */
    public File saveSndRAM(String className, File file, boolean append) {
        // Saving goes through the same ADPCM unit, with append passed on unchanged.
        return this.adpcm.saveSndRAM(className, file, append);
    }
}
