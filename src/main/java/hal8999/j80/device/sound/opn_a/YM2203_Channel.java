/*
 * Produces the samples of one FM channel from four operators. Frequencies are latched in Fnum and
 * Block: slot 3 holds the channel's own value and slots 0-2 hold per-operator values used in
 * special mode; setFnum2 only latches, and setFnum1 or setMode push the values into the operators.
 * Each sample runs op[0] with optional self-feedback from its last two outputs, then combines
 * op[1]-op[3] with it according to algorithm CT. The LFO variant adds phase and amplitude offsets
 * scaled by PMS and AMS. getPCMdataL computes and latches the sample, and getPCMdataR masks that
 * same latched value.
 */
package hal8999.j80.device.sound.opn_a;

//****************************************************************************************
// FM音源制御
//****************************************************************************************
public final class YM2203_Channel
{
	protected static final int  PMS_TBL2CNT = 9;
  /**
   * Indexed by bits 0-2 of setLRLFO; used as the multiplier in pmValue2 = lfo_output*PMS >> 8.
   */
  static private final int PMS_TBL[] =
  {
    0,1,2,4,6,12,24,48
  };
  protected static final int PMS_SHIFT0= 7;
  static private final int PMS_OFFSET  = 8;

  //****************************************************************************************
  // FM音源制御テーブル
  //****************************************************************************************
  static private final int AMS_TBL[] =
  {
    17, 7, 5, 4
  };

  /**
   * Added before the AMS shift, e.g. lfo_output 0 gives 32768>>17 = 0 with AMS 17 and 32768>>7 =
   * 256 with AMS 7.
   */
  static private final int AMS_OFFSET  = 32768;



  /**
   * 0 is normal, nonzero gives per-operator frequencies, and 2 also enables the no-argument
   * setKeyON.
   */
  private int mode;

  private int Fnum[];
  private int Block[];
  /**
   * Right shift applied to the feedback sum, computed as 9 minus the 3-bit field, so 9 means
   * feedback off and field 7 gives 2.
   */
  private int FB;
  private int CT;

  /**
   * Previous op[0] output, paired with buf0 to form the feedback input.
   */
  private int _buf0;  //バッファ
  private int buf0;   //FB時のoperator1-2間バッファ
  private YM2203_Operator op[];

  private int PMS;
  private int AMS;

  /**
   * -1 lets the sample through and 0 mutes that side, applied with a bitwise AND.
   */
  private int chLmask;
  private int chRmask;

  /**
   * Sample latched by getPCMdataL for getPCMdataR to reuse.
   */
  private int pcmLR;



  //-----------------------------------------------------------------------------
  // コンストラクタ
  //-----------------------------------------------------------------------------
  protected YM2203_Channel( int rate )
  {
    //--- 入力:rate：サンプリング周波数 ---
    Fnum  = new int[4];
    Block = new int[4];
    //--- operatorを生成
    op = new YM2203_Operator[]{
      new YM2203_Operator( rate ),
      new YM2203_Operator( rate ),
      new YM2203_Operator( rate ),
      new YM2203_Operator( rate )
    };
  }



  protected void reset()
  {
    mode = 0;
    for( int i=0; i<4; i++ ){ op[i].reset(); Fnum[i]=0; Block[i]=0; }
    // 9 makes getPCMdata take the path with no feedback.
    FB  = 9;        //FBなし
    CT  = 0;
    buf0  = _buf0   = 0;
    AMS = AMS_TBL[0]; PMS = PMS_TBL[0];
    chLmask = chRmask = -1;
    pcmLR = 0;
  }


  protected void setClock( int MulCH )
  {
    for( int i = 0; i < 4; i++ ) op[i].setClock( MulCH );
  }


  /**
   * Bits 4-7 key op[0]-op[3]; when op[0] returns true, the feedback history is cleared.
   */
  protected void setKeyON( int d )
  {
    //--- 出力:dat：key on/off ---
    if( op[0].setKeyON( (d&0x10) == 0x10 ) )
    {
      //--- 経過クロック値同期 ---
      buf0 = _buf0 = 0;
    }
    op[1].setKeyON( (d&0x20) == 0x20 );
    op[2].setKeyON( (d&0x40) == 0x40 );
    op[3].setKeyON( (d&0x80) == 0x80 );
  }




  /**
   * Timer-driven key-on that keys all four operators without a key-off.
   */
  protected void setKeyON()
  {
    //ch3-specialのみ
    if( mode < 2 ) return;

    op[0].setKeyON();
    op[1].setKeyON();
    op[2].setKeyON();
    op[3].setKeyON();


    //--- 経過クロック値同期 ---
    buf0 = _buf0 = 0;
  }



  /**
   * Only d == 2 sets the operators' mode flag; d == 1 still switches the frequency source.
   */
  protected void setMode( int d )
  {
    //--- ch3モード・・・0 or 1 or 2 ---
    var mode3 = d==2;
    op[0].setMode( mode3 );
    op[1].setMode( mode3 );
    op[2].setMode( mode3 );
    op[3].setMode( mode3 );

    // Leaving special mode gives every operator the channel's Fnum and Block; entering it reloads
    // each operator from its own latched Fnum and Block.
    if( d == 0 )    //mode=1/2->mode=0
    {
      if( mode > 0 )
      {
        //--- 以下、4Ooperatorとも3Slotと同じ設定とする ---
        op[0].setFnum( Fnum[3], Block[3] );
        op[1].setFnum( Fnum[3], Block[3] );
        op[2].setFnum( Fnum[3], Block[3] );
        op[3].setFnum( Fnum[3], Block[3] );
      }
    }
    else            //mode=0 -> mode=1/2
    {
      // Guarded on the old mode, so switching between 1 and 2 keeps the operators' current
      // frequencies.
      if( mode == 0 )
      {
        op[0].setFnum( Fnum[0], Block[0] );
        op[1].setFnum( Fnum[1], Block[1] );
        op[2].setFnum( Fnum[2], Block[2] );
        op[3].setFnum( Fnum[3], Block[3] );
      }
    }
    // Stored last, because both branches above test the previous mode.
    mode = d;
  }



  //---------------------------------------------------------------------------------------
  protected void setFnum2( int d )
  {
    //--- 出力:dat：FnumMSB  Oct ---
    Fnum[3] = Fnum[3] & 0xff | ( d&7) << 8;
    // Only latches the value; the operators see it on the next setFnum1, e.g. d 0x25 gives high
    // bits 5 and Block 4.
    Block[3] = (d>>>3) & 7;
  }

  //-----------------------------------------------------------------------------
  protected void setFnum2( int ch, int d )
  {
    //--- 3スロットspecial用 ---
    Fnum[ch] = Fnum[ch] & 0xff | ( d&7) << 8;
    Block[ch] = (d>>>3) & 7;
  }


  //-----------------------------------------------------------------------------
  protected void setFnum1( int d )
  {
    //--- 出力:dat:FnumLSB ---
    var tempFnum = Fnum[3] = Fnum[3] & 0xff00 | d;  //未演算テンポラリ変数
    // op[3] always follows the channel frequency; the other operators follow it only in normal
    // mode.
    op[3].setFnum( tempFnum, Block[3] );
    if( mode>0 ) return;  //mode=0:normal
    op[2].setFnum( tempFnum, Block[3] );
    op[1].setFnum( tempFnum, Block[3] );
    op[0].setFnum( tempFnum, Block[3] );
  }


  //-----------------------------------------------------------------------------
  protected void setFnum1( int ch, int d )
  {
    //--- ３スロットSpecial用 ---
    var tempFnum = Fnum[ch] = Fnum[ch] & 0xff00 | d;  //未演算テンポラリ変数
    // In normal mode the value is only latched, and setMode applies it when special mode is
    // entered.
    if( mode == 0 ) return;  //mode=0:normal
    op[ch].setFnum( tempFnum, Block[ch] );
  }


  //-----------------------------------------------------------------------------
  protected void setFB_CT( int d )
  {
    //--- 出力:dat:FB/CT ---
    FB = 9 - ((d>>>3) & 7 );
    // Algorithm 0-7, chosen in the switch in getPCMdata.
    CT = d&7;
    // Clears feedback history so that old op[0] outputs do not feed the new setting.
    buf0 = _buf0 = 0;
  }

  //-----------------------------------------------------------------------------
  protected void setDT_ML( int chNo, int d )
  {
    //--- ch:OP1～OP4 d:データ ---
    op[chNo].setDT_ML( d );
  }


  //-----------------------------------------------------------------------------
  protected void setTL( int chNo, int d )
  {
    //--- chNo:OP1～OP4 d:データ ---
    op[chNo].setTL( d );
  }


  //-----------------------------------------------------------------------------
  protected void setKS_AR( int chNo, int d )
  {
    //--- chNo:OP1～OP4 d:データ ---
    op[chNo].setKS_AR( d );
  }


  //-----------------------------------------------------------------------------
  protected void setDR( int chNo, int d )
  {
    //--- chNo:OP1～OP4 d:データ ---
    op[chNo].setDR( d );
  }


  //-----------------------------------------------------------------------------
  protected void setSR( int chNo, int d )
  {
    //--- chNo:OP1～OP4 d:データ ---
    op[chNo].setSR( d );
  }


  //-----------------------------------------------------------------------------
  protected void setSL_RR( int chNo, int d )
  {
    //--- chNo:OP1～OP4 d:データ ---
    op[chNo].setSL_RR( d );
  }



  //-----------------------------------------------------------------------------
  protected void setSSGEC( int chNo, int d )
  {
    //--- chNo:OP1～OP4 d:データ ---
    op[chNo].setSSGEC( d );
  }


  /**
   * Bit 7 enables left, bit 6 right, bits 4-5 pick AMS and bits 0-2 pick PMS; e.g. 0xc0 gives both
   * sides on, AMS 17 and PMS 0.
   */
  protected void setLRLFO( int d )
  {
    //--- 出力:dat：PanL+PanR+AMS+PMS ---

    chLmask = ( d&0x80 ) == 0x80 ? -1 : 0;
    chRmask = ( d&0x40 ) == 0x40 ? -1 : 0;
    PMS = PMS_TBL[ d&7 ];
    AMS = AMS_TBL[ (d>>>4) & 3 ];
  }



  //****************************************************************************************
  // 吐き出し
  //****************************************************************************************
  protected int getPCMdata()
  {
    if( FB == 9 )
    {
      //--- FB=9ならoperator0のFBはなし ---
            buf0 = op[0].updatePG();
    }
    else
    {
      //--- operator0のFB（直前2サンプルの平均） ---
      final int fbValue = buf0 + _buf0 >> FB;

      //--- 経過クロック値同期 ---
      _buf0 = buf0;
      // Feedback input is (buf0+_buf0)>>FB, e.g. 100 and 60 with FB 2 give 40; the history shifts
      // before op[0] writes the new buf0.
      buf0 = op[0].updatePG( fbValue );
    }

    // Algorithm 0 chains op[0] through op[1], op[2] and op[3]; the higher numbers send more
    // operators straight to the output sum, up to 7 where all four are added.
    switch( CT )
    {
      //--- operator順次呼び出し加算 ---
      case 0: //default
        return op[3].updatePG( op[2].updatePG( op[1].updatePG( buf0 ) ) );

      case 1:
        return op[3].updatePG( op[2].updatePG( op[1].updatePG() + buf0 ) );

      case 2:
        return op[3].updatePG( op[2].updatePG( op[1].updatePG() ) + buf0 );

      case 3:
        return op[3].updatePG( op[2].updatePG() + op[1].updatePG( buf0 ) );

      case 4:
        return op[3].updatePG( op[2].updatePG() ) + op[1].updatePG( buf0 );

      case 5:
        // op[0] modulates the other three, which are evaluated in parallel and summed.
        return op[3].updatePG( buf0 ) + op[2].updatePG( buf0 ) + op[1].updatePG( buf0 );

      case 6:
        return op[3].updatePG()+ op[2].updatePG() + op[1].updatePG( buf0 );

      default:
        return op[3].updatePG()+ op[2].updatePG() + op[1].updatePG() + buf0;
    }
  }


  //-----------------------------------------------------------------------------
  protected int getPCMdata( int lfo_output )
  {
    //--- LFO対応版 ---
    //***** LFO処理　*****
    final int pmValue2 = lfo_output * PMS >> 8;
    // Both offsets are computed once and shared by all four operators in this sample.
    final int amValue2 = lfo_output +AMS_OFFSET >> AMS;


    if( FB == 9 )
    {
      buf0 = op[0].updatePG( pmValue2, amValue2 );
    }
    else
    {
      final int fbValue = buf0 + _buf0 >> FB;

      //--- 経過クロック値同期 ---
      _buf0 = buf0;
      buf0 = op[0].updatePG( fbValue, pmValue2, amValue2 );
    }

    switch( CT )
    {
      case 0:
        return op[3].updatePG( op[2].updatePG( op[1].updatePG( buf0, pmValue2, amValue2 ), pmValue2, amValue2 ), pmValue2, amValue2 );
      case 1:
        return op[3].updatePG( op[2].updatePG( op[1].updatePG( pmValue2, amValue2 ) + buf0, pmValue2, amValue2 ), pmValue2, amValue2 );
      case 2:
        return op[3].updatePG( op[2].updatePG( op[1].updatePG( pmValue2, amValue2 ), pmValue2, amValue2 ) + buf0, pmValue2, amValue2 );
      case 3:
        return op[3].updatePG( op[2].updatePG( pmValue2, amValue2 ) + op[1].updatePG( buf0, pmValue2, amValue2 ), pmValue2, amValue2 );
      case 4:
        return op[3].updatePG( op[2].updatePG( pmValue2, amValue2 ), pmValue2, amValue2 ) + op[1].updatePG( buf0, pmValue2, amValue2 );
      case 5:
        return op[3].updatePG( buf0, pmValue2, amValue2 ) + op[2].updatePG( buf0, pmValue2, amValue2 ) + op[1].updatePG( buf0, pmValue2, amValue2 );
      case 6:
        return op[3].updatePG( pmValue2, amValue2 ) + op[2].updatePG( pmValue2, amValue2 ) + op[1].updatePG( buf0, pmValue2, amValue2 );
      default:
        return op[3].updatePG( pmValue2, amValue2 ) + op[2].updatePG( pmValue2, amValue2 ) + op[1].updatePG( pmValue2, amValue2 ) + buf0;
    }
  }


  protected int getPCMdataL()
  {
    // Advances the operators and latches the result, so it must come before getPCMdataR for each
    // sample.
    return ( pcmLR = getPCMdata() ) & chLmask;
  }


  protected int getPCMdataL( int lfo_output )
  {
    //LFO対応版
    return ( pcmLR = getPCMdata( lfo_output ) ) & chLmask;    //PAN-LR
  }


  protected int getPCMdataR()
  {
    // Reuses the latched sample without advancing the operators.
    return pcmLR & chRmask;    //PAN-LR
  }

}
