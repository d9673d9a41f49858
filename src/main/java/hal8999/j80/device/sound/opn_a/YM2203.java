/*
 * Emulates a sound chip made of three four-operator FM channels (ch) plus an SSG part handed off
 * to ssg. The host first latches a register index with setRegister, then writes or reads it with
 * setData or getData, which dispatch on the latched OPNreg. Indices below 0x10 go to ssg. Operator
 * registers take the channel from the low two bits and the operator from bits 2-3. Prescaler
 * indices 0x2d-0x2f change the timer scales and the channel clock through setClock. updateTimer
 * counts the two timers down by elapsed clocks and sets status bits, and getPCMdata adds the ssg
 * sample to the three FM channel samples shifted right by volFM.
 */
package hal8999.j80.device.sound.opn_a;

import hal8999.j80.device.sound.psg.AY38910;
import hal8999.j80.device.sound.psg.PortListener;

public class YM2203
{
	public static final int VOL_FM  = 0;
	public static final int VOL_SSG = 1;


  /**
   * Indexed by bits 2-3 of an operator register, e.g. 0x34 gives (0x34>>>2)&3 = 1, and SLOTidx[1]
   * = 2 selects op[2].
   */
  protected static final int SLOTidx[]    = {0, 2, 1, 3};  //OP1,OP2,OP3,OP4→OP1,OP3,OP2,OP4変換
  /**
   * Indexed by the low two bits of 0xa8-0xae, e.g. 0xa9 gives 1, so the write lands in Fnum slot 0
   * of ch[2].
   */
  protected static final int CH3SLOTidx[] = {2, 0, 1};     //OP2,OP3,OP4→OP3,OP1,OP2変換

  /**
   * Input clock, handed to ssg and divided in setClock to give the channel clock.
   */
  protected int OPN_fm;
  /**
   * Clocks per timer A step, set by setClock; setTimerA multiplies it by the remaining count.
   */
  private int OPN_12;
  private int OPN_192;

  /**
   * Register index latched by setRegister and read by setData and getData.
   */
  protected int OPNreg;
  /**
   * Bit 0 is the timer A flag and bit 1 the timer B flag; updateTimer sets them and loadTimer bits
   * 4 and 5 clear them.
   */
  protected int OPNstatus;

  /**
   * The *sw flags mean the counter is running (load bit), while the *on flags only allow the
   * status flag to be set.
   */
  private boolean OPNtimerAsw;
  private boolean OPNtimerBsw;
  private boolean OPNtimerAon;
  private boolean OPNtimerBon;
  /**
   * The raw timer value is kept so that split high and low writes can be merged and setClock can
   * rebuild the preset.
   */
  protected int OPNtimerA;
  protected int OPNtimerB;
  private int OPNpresetA;
  private int OPNpresetB;
  /**
   * Counts down in clocks from the preset; a value of zero or less means the timer has expired.
   */
  private int OPNcounterA;
  private int OPNcounterB;

  protected int volFM;

  protected YM2203_Channel ch[];
  protected AY38910 ssg;

  /**
   * Returned by updateTimer when a flag is newly raised; reset sets both to true.
   */
  protected boolean IRQ_TB;
    protected boolean IRQ_TA;



  /**
   * Leaves ch and ssg unassigned, and both are dereferenced by reset, setRegister and setData.
   */
  protected YM2203(){}

  public YM2203( int fm_clock, int rate, int volGain, int ssgVolGain, boolean m88Mode )
  {
    //--- 入力:fm_clock=FM音源クロック周波数 rate=サウンドサンプリング周波数 volGain=FM音源ボリューム補正 ---
    OPN_fm = fm_clock;

    //--- 内部ワーク初期化 ---
    ch = new YM2203_Channel[]{
      new YM2203_Channel( rate ),
      new YM2203_Channel( rate ),
      new YM2203_Channel( rate )
    };

    // Done before ssg is built, which works because VOL_FM only touches volFM; VOL_SSG at this
    // point would dereference a null ssg.
    setVolume( VOL_FM, volGain );
    ssg = new AY38910( OPN_fm, rate, ssgVolGain, AY38910.TYPE_SSG, m88Mode );

    // Last step, because reset calls ssg.reset and setRegister(0x2d), and both need ssg and ch to
    // exist.
    reset();
  }




  public final void reset()
  {
    OPNreg = 0x00;      //送出したアドレス
    OPNstatus = 0x00;

    OPNtimerBsw  = OPNtimerAsw  = false;
    OPNtimerBon  = OPNtimerAon  = false;
    OPNtimerA = 0;
    OPNtimerB = 0;

    // Applies the default prescaler: setClock(6) gives OPN_12 = 72 and OPN_192 = 1152, and with
    // the timers just zeroed the A preset becomes 72*1024 = 73728 clocks.
    setRegister(0x2d);

    //-- ch初期化 --
    for( var i = 0; i < ch.length; i++ ) ch[i].reset();

    //-- ssg初期化 --
    ssg.reset();

    // After reset, both timers report an interrupt when their flag is raised.
    IRQ_TA = IRQ_TB = true;
  }




  /**
   * MulFM is the prescale factor; e.g. a 3993600 clock with MulFM 6 gives FM_clk = 3993600/72 =
   * 55466, which is returned and passed to every channel.
   */
  protected int setClock( int MulFM )
  {
    OPN_12    = 12 * MulFM;     //TimerA
    OPN_192   = 192 * MulFM;    //TimerB
    // Recomputed here because the presets depend on OPN_12 and OPN_192, so a prescaler change
    // rescales running timers.
    setTimerA( OPNtimerA );     //timer可変対応
    setTimerB( OPNtimerB );     //timer可変対応
    //--- chControl::NOTE_PITCH()のためのY2203用fNum補正 ---
    var FM_clk = OPN_fm/(2*6*MulFM); //ssg参照分周分+OPNclock(1/6)+OPN内部参照分周分
    for( var i = 0; i < ch.length; i++ ) ch[i].setClock( FM_clk );
    return FM_clk;
  }



    /**
     * The prescaler registers act on the index write alone, without any setData.
     */
    public final void setRegister( int reg )
  {
    //--- 出力:reg：レジスタ・インデックス ---

    //--- レジスタ番号を保存 ---
    OPNreg = reg;
    //--- SSG解析用の値を保存 ---
    if( reg < 0x10 )
    {
      // Forwards the index so that the next setData or getData is interpreted by ssg.
      ssg.setRegister( reg );
    }
    else switch( reg )
    {
      case 0x2d:    //Prescaler selector：6/6/6
        ssg.setClock( OPN_fm, 2 );
        setClock( 3 * 2 );
        break;
      case 0x2e:    //Prescaler selector：3/3/3
        ssg.setClock( OPN_fm, 1 );
        setClock( 3 );
        break;
      case 0x2f:    //Prescaler selector：2/2/2
        ssg.setClock( OPN_fm, 0 );
        setClock( 2 );
        break;
    }
  }


  //-----------------------------------------------------------------------------

  public void setData( int dat )
  {
    //--- OP選択はレジスタ番号に織り込む ---

    //--- 出力:dat：データ ---
    switch( OPNreg )
    {
      //--- SSG ---
      case 0x00:  case 0x01:  case 0x02:  case 0x03:
      case 0x04:  case 0x05:  case 0x06:  case 0x07:
      case 0x08:  case 0x09:  case 0x0a:  case 0x0b:
      case 0x0c:  case 0x0d:  case 0x0e:  case 0x0f:
        ssg.setData(dat);
        break;
      //--- TimerA ---
      case 0x24:    //タイマーセット(上位bit)
        // Replaces the upper 8 bits of the 10-bit value and keeps the low two, e.g. dat 0xff with
        // old low bits 1 gives 0x3fd; dat is taken to be 0-255.
        setTimerA(dat<<2 | OPNtimerA&3);
        break;
      case 0x25:    //タイマーセット(下位bit)
        // Replaces only the low two bits.
        setTimerA(OPNtimerA&0x3fc | dat&3);
        break;
      //--- TimerB ---
      case 0x26:    //タイマーセット
        setTimerB(dat);
        break;
      //--- Load,IRQ enable ---
      case 0x27:
        loadTimer(dat);
        // Bits 7-6 select the mode of ch[2]: 0 for normal and nonzero for per-operator
        // frequencies, where 2 also lets timer A key it on.
        ch[2].setMode(dat>>>6);
        break;
      //--- key on/off ---
      case 0x28:    //キーオン・オフ
        var chNo = dat&3;
        // A channel field of 3 addresses no channel, so the write is dropped.
        if( chNo == 3 ) return;
        ch[chNo].setKeyON(dat);
        break;
      //--- Detune/Multiple ---
      case 0x30:  case 0x31:  case 0x32:
      case 0x34:  case 0x35:  case 0x36:
      case 0x38:  case 0x39:  case 0x3a:
      case 0x3c:  case 0x3d:  case 0x3e:
        // Case lists skip indices ending in 3, so OPNreg&3 always picks one of the three channels.
        ch[OPNreg&3].setDT_ML( SLOTidx[OPNreg>>>2&3], dat );
        break;
      //--- TL ---
      case 0x40:  case 0x41:  case 0x42:
      case 0x44:  case 0x45:  case 0x46:
      case 0x48:  case 0x49:  case 0x4a:
      case 0x4c:  case 0x4d:  case 0x4e:
        ch[OPNreg&3].setTL( SLOTidx[OPNreg>>>2&3], dat );
        break;
      //--- KS/AR ---
      case 0x50:  case 0x51:  case 0x52:
      case 0x54:  case 0x55:  case 0x56:
      case 0x58:  case 0x59:  case 0x5a:
      case 0x5c:  case 0x5d:  case 0x5e:
        ch[OPNreg&3].setKS_AR( SLOTidx[OPNreg>>>2&3], dat );
        break;
      //--- DR ---
      case 0x60:  case 0x61:  case 0x62:
      case 0x64:  case 0x65:  case 0x66:
      case 0x68:  case 0x69:  case 0x6a:
      case 0x6c:  case 0x6d:  case 0x6e:
        ch[OPNreg&3].setDR( SLOTidx[OPNreg>>>2&3], dat );
        break;
      //--- SR ---
      case 0x70:  case 0x71:  case 0x72:
      case 0x74:  case 0x75:  case 0x76:
      case 0x78:  case 0x79:  case 0x7a:
      case 0x7c:  case 0x7d:  case 0x7e:
        ch[OPNreg&3].setSR( SLOTidx[OPNreg>>>2&3], dat );
        break;
      //--- SL/RR ---
      case 0x80:  case 0x81:  case 0x82:
      case 0x84:  case 0x85:  case 0x86:
      case 0x88:  case 0x89:  case 0x8a:
      case 0x8c:  case 0x8d:  case 0x8e:
        ch[OPNreg&3].setSL_RR( SLOTidx[OPNreg>>>2&3], dat );
        break;
      //---SSG-EC ---
      case 0x90:  case 0x91:  case 0x92:
      case 0x94:  case 0x95:  case 0x96:
      case 0x98:  case 0x99:  case 0x9a:
      case 0x9c:  case 0x9d:  case 0x9e:
        ch[OPNreg&3].setSSGEC( SLOTidx[OPNreg>>>2&3], dat );
        break;
      //---------------------------
      case 0xa0:  case 0xa1:  case 0xa2:  //F-Num1
        ch[OPNreg&3].setFnum1(dat);
        break;
      case 0xa4:  case 0xa5:  case 0xa6:  //F-Num2
        ch[OPNreg&3].setFnum2(dat);
        break;
      case 0xa8:  case 0xa9:  case 0xaa:  //CH3スペシャル
        // Per-operator frequency writes always target ch[2], whatever the low bits.
        ch[2].setFnum1(CH3SLOTidx[OPNreg&3],dat);
        break;
      case 0xac:  case 0xad:  case 0xae:  //CH3スペシャル
        ch[2].setFnum2(CH3SLOTidx[OPNreg&3],dat);
        break;
      //---------------------------
      case 0xb0:  case 0xb1:  case 0xb2:  //FB/CT
        ch[OPNreg&3].setFB_CT(dat);
        break;
    }
  }


  //-----------------------------------------------------------------------------
  protected final void setTimerA( int data )
  {
    //--- 出力:data：timer-Aセット値(0～1023) ---

    OPNpresetA   = OPN_12 * (1024-(OPNtimerA=data));    //省略形
  }


  //-----------------------------------------------------------------------------
  protected final void setTimerB( int data )
  {
    //--- 出力:data：timer-Bセット値(0～255) ---

    OPNpresetB   = OPN_192 * (256-(OPNtimerB=data));    //省略形
  }


  //-----------------------------------------------------------------------------
  // ★★★YM2203 TimerLoad
  // value
  //fedcba98
  //      1   TimerA Load
  //      2   TimerB Load
  //      4   TimerA ON
  //      8   TimerB ON
  //     16   TimerA Flag Clear
  //     32   TimerB Flag Clear
  protected final void loadTimer( int value )
  {
    //--- 出力:value：指定値 ---
    if( (value&0x01) == 0x01 )   //Timer A Load?
    {
      // The counter is reloaded only on a change from stopped to started, so rewriting 0x27 with
      // load still set does not restart the count.
      if( !OPNtimerAsw )       //Timer A start sw
      {
        OPNtimerAsw  = true;
        OPNcounterA = OPNpresetA;
      }
    }
    else OPNtimerAsw = false;   //Timer A stop

    if( (value&0x02) == 0x02 )   //Timer B Load?
    {
      if( !OPNtimerBsw )       //Timer B start sw
      {
        OPNtimerBsw  = true;
        OPNcounterB = OPNpresetB;
      }
    }
    else OPNtimerBsw = false;   //Timer B stop

    // These bits only gate the status flag; counting depends on the load bits alone.
    OPNtimerAon = ( value&0x04 ) == 0x04 ? true : false;  //Timer A on sw
    OPNtimerBon = ( value&0x08 ) == 0x08 ? true : false;  //Timer B on sw

    if(( value&0x10) == 0x10 ) OPNstatus &= 0xfe;     //Flag clear Timer A
    if(( value&0x20) == 0x20 ) OPNstatus &= 0xfd;     //Flag clear Timer B
  }


  //-----------------------------------------------------------------------------
  public int getStatus()
  {
    //--- 出力:dat：読み出しデータ ---
    //--- TimerIRQ=bit0/1 ---
    return OPNstatus;
  }


  //-----------------------------------------------------------------------------
  public int getData()
  {
    //--- 出力:dat：読み出しデータ ---
    return OPNreg<0x10 ? ssg.getData() : 0;    //SSGReg>=0x10==0
  }



  //-----------------------------------------------------------------------------
  public boolean updateTimer( int count )
  {
    //--- 入力:count=所要クロック数 ---

    var ret = false;
    if( OPNtimerAsw )   //Timer A start sw?
    {
      // On expiry, Timer A also keys ch[2] on (ignored unless its mode is 2). The do-while then
      // adds the preset until the counter is positive, e.g. preset 100, counter 10, count 250
      // gives -240, then -140, -40 and 60.
      if( (OPNcounterA -= count) <= 0 )    //カウントアップ？
      {
        //--- CSMモードのキーオン ---
        ch[2].setKeyON();

        //--- カウントアップ→フラグ ---
        if( OPNtimerAon && (OPNstatus&0x01) == 0 )
        {
          OPNstatus |= 0x01;
          // The flag is set only if it was clear, so an interrupt is reported once per overflow
          // until loadTimer clears it.
          ret = IRQ_TA;
        }
        //--- カウンター再セット ---
        do{}
          while( (OPNcounterA += OPNpresetA) <= 0 );
      }
    }
    if( OPNtimerBsw )
    {
      if( (OPNcounterB -= count) <= 0 )
      {
        if( OPNtimerBon && (OPNstatus&0x02) == 0 )
        {
          OPNstatus |= 0x02;
          ret |= IRQ_TB;
        }
        // Only one preset is added, so a count larger than a period leaves the counter at zero or
        // below and it expires again on the next call.
        OPNcounterB += OPNpresetB;
      }
    }
    // True if either timer raised its flag in this call and its IRQ_* value is true.
    return ret;
  }



  //-----------------------------------------------------------------------------
  public int getPCMdata()
  {
    //--- 出力:サウンドサンプリング一発分のバッファ値 ---
    return ssg.getPCMdata() + ( ch[0].getPCMdata() + ch[1].getPCMdata() + ch[2].getPCMdata() >> volFM );
  }


  //-----------------------------------------------------------------------------
  public final void setPortA( int p )
  {
    ssg.setPortA(p);
  }


          //-----------------------------------------------------------------------------
          public final void setPortB( int p )
          {
            ssg.setPortB(p);
          }


          //-----------------------------------------------------------------------------
          public final void setPortListener( PortListener p, int device )
          {
            ssg.setPortListener( p, device );
          }


          //-----------------------------------------------------------------------------
          public void setVolume( int mode, int volGain )
          {
            //--- 入力:mode：音量が規定されるデバイスを指定 volGain：音量補正(0:規定値) ---
            switch( mode )
            {
              case VOL_FM:
                if( volGain == 0 )
                {
                  // The default gain gives a shift of 29.
                  volFM = 16 + 13;
                }
                else
                {
                  // A larger gain gives a smaller shift and a louder FM part, e.g. volGain 3 gives
                  // 12.
                  volFM = 12 - volGain + 3;
                }
                break;

                //--- SSG ---
              case VOL_SSG:
                // SSG volume is set entirely by ssg.
                ssg.setVolume( volGain );
                break;
            }
          }




}
