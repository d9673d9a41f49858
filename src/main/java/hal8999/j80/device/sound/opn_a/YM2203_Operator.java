package hal8999.j80.device.sound.opn_a;

//****************************************************************************************
// FM operator
//****************************************************************************************
/**
 * One FM operator (slot) of the OPN/OPNA. It runs at the output sample rate: the phase increment
 * and the envelope clock (fmClk/3) are scaled by fmClk/rate. Output full scale is +-2^24 at zero
 * attenuation; a modulation input of 2^24 shifts the phase by four cycles.
 */
final class YM2203_Operator
{
  static private final int SIN_BITS = 12;
  static private final int SIN[] = new int[1 << SIN_BITS];    // sine, +-32767
  static private final int EXP[] = new int[1024];             // 2^24 * 2^(-att/64)

  /**
   * Detune in 20-bit phase units per FM sample, indexed by DT&3 and the key code.
   */
  static private final int DT1[][] =
  {
    { 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0 },
    { 0,0,0,0,1,1,1,1,1,1,1,1,2,2,2,2,2,3,3,3,4,4,4,5,5,6,6,7,8,8,8,8 },
    { 1,1,1,1,2,2,2,2,2,3,3,3,4,4,4,5,5,6,6,7,8,8,9,10,11,12,13,14,16,16,16,16 },
    { 2,2,2,2,2,3,3,3,4,4,4,5,5,6,6,7,8,8,9,10,11,12,13,14,16,17,19,20,22,22,22,22 }
  };

  static
  {
    for( int i = 0; i < SIN.length; i++ ) SIN[i] = (int)Math.round( 32767 * Math.sin( 2 * Math.PI * i / SIN.length ) );
    for( int i = 0; i < EXP.length; i++ ) EXP[i] = (int)Math.round( (1 << 24) * Math.pow( 2, -i / 64.0 ) );
  }

  //--- EG states ---
  static private final int EG_ATT = 0;
  static private final int EG_DEC = 1;
  static private final int EG_SUS = 2;
  static private final int EG_REL = 3;
  static private final int EG_OFF = 4;     // also the SSG-EG hold

  private final int rate;     // output sample rate (Hz)
  private int fmClk;          // chip FM sample rate (Hz)
  private final int egStep[] = new int[64];   // EG steps per output sample, 16-bit fraction, by rate
  private final int egRate[] = new int[5];    // effective rate of each EG state

  private int DT, ML, TL, KS, AR, DR, SR, SL, RR, SSGEC;
  private boolean AMON;
  private int fnum, block, kc;

  private long inc;           // phase increment per output sample (2^32 = one cycle)
  private int phase;

  private int state;
  private int att;            // 10-bit attenuation, 0 loudest
  private int egCnt;
  private boolean ssgInv;
  private boolean key;
  private boolean csmOff;     // CSM key-on pending its automatic key-off



  //-----------------------------------------------------------------------------
  // Constructor
  //-----------------------------------------------------------------------------
  YM2203_Operator( final int rate )
  {
    //--- rate: output sample rate ---
    this.rate = rate;
    setClock( 55466 );
    reset();
  }


  void reset()
  {
    DT = ML = TL = KS = AR = DR = SR = SL = RR = SSGEC = 0;
    AMON = false;
    fnum = block = kc = 0;
    phase = 0;
    state = EG_OFF;
    att = 1023;
    egCnt = 0;
    ssgInv = key = csmOff = false;
    calcInc();
    calcRates();
  }


  /**
   * fmClk is the chip's FM sample rate; phase and envelope state are kept.
   */
  void setClock( final int fmClk )
  {
    this.fmClk = fmClk;
    for( int r = 2; r < 64; r++ )
    {
      final long steps = r >= 60 ? 8 << 14 : (long)(4 + (r&3)) << (r>>2);  // 2^14 = one step per EG tick
      egStep[r] = (int)( steps * fmClk * 4 / (3L * rate) );
    }
    calcInc();
  }


  /**
   * Returns true only for a new key-on.
   */
  boolean setKeyON( final boolean on )
  {
    csmOff = false;
    if( on == key ) return false;
    key = on;
    if( on ) keyOn(); else keyOff();
    return on;
  }


  /**
   * CSM key-on by timer A; without a register key-on the operator is keyed off again at once.
   */
  void setKeyON()
  {
    keyOn();
    if( !key ) csmOff = true;
  }


  /**
   * CSM keying arrives through setKeyON(), so the mode needs no state here.
   */
  void setMode( final boolean b )
  {
  }


  void setFnum( final int fnum, final int block )
  {
    this.fnum = fnum & 0x7ff;
    this.block = block & 7;
    final int f11 = fnum>>10 & 1, f10 = fnum>>9 & 1, f9 = fnum>>8 & 1, f8 = fnum>>7 & 1;
    kc = this.block << 2 | f11 << 1 | ( f11 & (f10|f9|f8) | (f11^1) & f10 & f9 & f8 );
    calcInc();
    calcRates();
  }


  void setDT_ML( final int d )
  {
    DT = d>>4 & 7;
    ML = d & 15;
    calcInc();
  }


  void setTL( final int d )
  {
    TL = d & 0x7f;
  }


  void setKS_AR( final int d )
  {
    KS = d>>6 & 3;
    AR = d & 31;
    calcRates();
  }


  void setDR( final int d )
  {
    DR = d & 31;
    AMON = ( d&0x80 ) == 0x80;
    calcRates();
  }


  void setSR( final int d )
  {
    SR = d & 31;
    calcRates();
  }


  void setSL_RR( final int d )
  {
    SL = d>>4 & 15;
    RR = d & 15;
    calcRates();
  }


  void setSSGEC( final int d )
  {
    SSGEC = d & 15;
  }


  //****************************************************************************************
  // Output
  //****************************************************************************************
  int updatePG()
  {
    return update( 0, 0, 0 );
  }


  int updatePG( final int in )
  {
    return update( in, 0, 0 );
  }


  int updatePG( final int pm, final int am )
  {
    return update( 0, pm, am );
  }


  int updatePG( final int in, final int pm, final int am )
  {
    return update( in, pm, am );
  }


  //-----------------------------------------------------------------------------
  /**
   * in: phase modulation (2^24 = four cycles), pm: LFO pitch (increment * (1 + pm/2^17)),
   * am: LFO attenuation in 1/32 EG steps, used only with AM-ON.
   */
  private int update( final int in, final int pm, final int am )
  {
    if( csmOff ) { csmOff = false; keyOff(); }
    updateEG();
    int a = ( ssgInv ? (0x200 - att) & 0x3ff : att ) + ( TL << 3 );
    if( AMON ) a += am >> 5;
    final int out = a >= 1024 ? 0 : (int)( (long)SIN[ (phase + (in << 10)) >>> (32 - SIN_BITS) ] * EXP[a] >> 15 );
    phase += (int)( inc + (inc * pm >> 17) );
    return out;
  }


  private void updateEG()
  {
    egCnt += egStep[ egRate[state] ];
    final int n = egCnt >> 16;
    egCnt &= 0xffff;
    if( n == 0 ) return;
    final boolean ssg = ( SSGEC&8 ) == 8;
    switch( state )
    {
      case EG_ATT:
        att += ( ~att * n ) >> 4;
        if( att <= 0 ) { att = 0; state = EG_DEC; }
        break;
      case EG_DEC:
      case EG_SUS:
        att = Math.min( 1023, att + ( ssg ? n << 2 : n ) );
        if( state == EG_DEC && att >= ( SL == 15 ? 31 : SL ) << 5 ) state = EG_SUS;
        //--- SSG-EG: one cycle ends at 0x200 ---
        if( ssg && att >= 0x200 )
        {
          if( ( SSGEC&2 ) == 2 ) ssgInv = !ssgInv;
          if( ( SSGEC&1 ) == 1 ) { att = ssgInv ? 0x200 : 0x3ff; state = EG_OFF; }
          else attack();
        }
        break;
      case EG_REL:
        if( ( att += n ) >= 1023 ) { att = 1023; state = EG_OFF; }
        break;
    }
  }


  private void keyOn()
  {
    phase = 0;
    ssgInv = ( SSGEC&12 ) == 12;
    attack();
  }


  private void attack()
  {
    if( egRate[EG_ATT] >= 62 ) { att = 0; state = EG_DEC; }
    else state = EG_ATT;
  }


  private void keyOff()
  {
    if( ssgInv ) { att = (0x200 - att) & 0x3ff; ssgInv = false; }
    state = EG_REL;
  }


  private void calcInc()
  {
    final int dt = DT1[ DT&3 ][ kc ];
    final int b = ( (fnum << block) >> 1 ) + ( (DT&4) == 4 ? -dt : dt ) & 0x1ffff;
    final long inc20 = ML == 0 ? b >> 1 : b * ML;
    inc = ( inc20 << 12 ) * fmClk / rate;
  }


  private void calcRates()
  {
    final int ksr = kc >> ( 3 - KS );
    egRate[EG_ATT] = AR == 0 ? 0 : Math.min( 63, 2*AR + ksr );
    egRate[EG_DEC] = DR == 0 ? 0 : Math.min( 63, 2*DR + ksr );
    egRate[EG_SUS] = SR == 0 ? 0 : Math.min( 63, 2*SR + ksr );
    egRate[EG_REL] = Math.min( 63, 2*(2*RR + 1) + ksr );
  }

}
