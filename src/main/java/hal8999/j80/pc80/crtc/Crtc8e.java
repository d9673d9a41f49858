/*
 * Extends the base CRTC model with a colour pattern generator and a one-entry analog palette remap
 * for the 640×400 text screen. Each FONT row holds three 8-bit planes, in bits 0-7, 8-15 and
 * 16-23. initPCG loads these planes from a file, three bytes per row, and setFont writes them
 * under the plane mask taken from port 0x92. Ports 0x91 and 0x92 are latched separately, and
 * changePalette remaps one color80e entry to a colorCRT colour only when both hold a usable value.
 * updatePalette points colorTXT at color80e while PCG mode bit 8 is on, and at colorCRT otherwise;
 * drawText reads colorTXT for character codes at or above PCGcolor.
 */
package hal8999.j80.pc80.crtc;

import hal8999.j80.j80cfg;
import hal8999.j80.util.JPanel80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

//==============================================================================================
/**
 * <BR><H2> 拡張PCG対応のCRTC モデルクラス</H2><BR>
 *
 *
 *		setData0x91(int data) ... アナログパレットアドレスの設定
 *		setData0x92(int data) ... アナログパレット[7G6R5B1][7G6R5B0]の設定
 *		setData0x93(int data) ... 未使用
 *
 *
 */
//==============================================================================================
public final class Crtc8e extends Crtc80 {

  /**
   * Latched port 0x91 value; -1 means nothing is pending, set by reset80 and after each
   * changePalette.
   */
  private int         data0x91;
  /**
   * Latched low two bits of port 0x92; only 1 or 2 are kept, and 0, 3 and the idle state are all
   * stored as -1.
   */
  private int         data0x92;

  /**
   * True while PCG mode bit 8 is on; it selects color80e as the text palette and lowers the
   * colour-character threshold.
   */
  private boolean     PCGenhanced;
  /**
   * First character code drawn as a colour PCG: 0x200 in enhanced mode, 0x300 otherwise. Lower
   * codes take the monochrome path.
   */
  private int         PCGcolor;
  /**
   * Plane write mask from port 0x92 bits 6 and up. In setFont, bit 0 adds plane 1 and bit 1 adds
   * plane 2.
   */
  private int         PCGmask;

  //------------------------------------------------------
	// 	カラーパレット関連(640×400時アナログパレット用データ)
	//------------------------------------------------------
  private int         palette80e;
	/**
	 * palette80e is the color80e index currently remapped and paletteColor is the colorCRT index
	 * it shows; setPalette reapplies this pair after copying colorCRT.
	 */
	private int         paletteColor;

  /**
   * Nine-entry palette built from colorCRT plus the remap; it serves as colorTXT in enhanced mode.
   */
  private int[]       color80e;


	//-------------------------------------------------
	// CRTC クラスコンストラクタ
	//-------------------------------------------------
	public  Crtc8e( j80cfg conf, JPanel80 screen, int[] memory) {
		super( conf, screen, memory, 128 );

    // PCGenhanced is still false here and mode has no bit 3 (8), so setPCGmode does not reach
    // updatePalette before color80e exists.
    setPCGmode( (conf.newtype?4:0) | (conf.dip?2:0) | (conf.pcg?1:0) );
    PCGsoftSW = true;
    PCGoffset1= 0;

    // Enhanced mode is switched on directly rather than through setPCGmode, so no refresh is
    // requested here; updatePalette below then points colorTXT at color80e.
    PCGenhanced= true;
		PCGcolor   = PCGenhanced?0x200:0x300;

    // Must exist before updatePalette runs: with PCGenhanced true, updatePalette reads
    // color80e[0], which would throw on a null array.
    color80e   = new int[9];

		setDisplay( conf.display[0], false );
		reset80();
    updatePalette();

		setDMAcost();
		setDMAstep();

	}


  /**
   * 外部ファイルからパターンジェネレータを初期化
   *
   * @param name      警告表示用の名前
   * @param offset    書き込み開始キャラクタコード
   * @param size      読み込むキャラクタ数
   * @param argv      ファイル名
   * @param skipbytes 先頭の読み飛ばしバイト数
   */
  @Override
  protected void initPCG( String name, int offset, int size, String argv, long skipbytes){
    // close_f is the exclusive end character code; skip_f counts header bytes consumed.
    int     close_f;
    long    skip_f;

    close_f= offset + size;
    BufferedInputStream bis= null;
    try{
      bis= new BufferedInputStream( new FileInputStream( argv));
      skip_f= 0;
      while( skip_f < skipbytes ){
        bis.read();
        ++skip_f;
      }
      // Each character takes 24 bytes: 8 rows of three bytes, the first going to plane 0, the
      // second to plane 1 and the third to plane 2. Example: bytes 0x81, 0x00, 0xFF give the row
      // value 0xFF0081.
      for( ; offset < close_f; ++offset){
        for( int j= 0; j < 8; ++j ){
          FONT[offset][j]= (bis.read()& 0xFF) | ((bis.read()& 0xFF)<< 8) | ((bis.read()& 0xFF)<< 16);
        }
      }
    }catch( IOException e){
      // An open or read failure only prints a warning; rows stored before the failure stay in
      // FONT.
      System.out.println( Utilities80.getWarnMessage( "CRTC["+name+"]", e));
    }finally{
      if(bis != null)
        try {
          bis.close();
        } catch (IOException ex) {
          // Unlike read errors, a failure to close the stream is passed to Utilities80.abend.
          Utilities80.abend(ex);
        }
    }

  }



  //-------------------------------------------------------
  //	ＣＲＴＣ の 初期化
  //-------------------------------------------------------
  public  void  reset( boolean option ){

    // Clears the port latches and remap, rebuilds colorTXT, recomputes the DMA settings and issues
    // the same refresh request that palette and mode changes use; option is not read.
    reset80();
    updatePalette();

    setDMAcost();
    setDMAstep();

    setRefresh(0x80000000);
  }


  //-------------------------------------------
  protected void  reset80(){

		super.reset80();

    // -1 marks both ports as unwritten, so a later write to only one of them cannot trigger
    // changePalette.
    data0x92  = -1;
    data0x91  = -1;

    // Mask 3 makes setFont write all three planes until port 0x92 sets another mask.
    PCGmask = 3;

    // EnhancedModeカラーパレット初期値
    paletteColor = 0;
    // The pair 0/0 maps entry 0 to colorCRT[0], the identity, so a later setPalette reproduces
    // colorCRT unchanged; color80e itself is not rebuilt here.
    palette80e = 0;

  }


  //-------------------------------------------
  /**
   * 0x91 アナログパレットアドレス
   */
  //-------------------------------------------
  public void setData0x91(int param){
    data0x91= param;
    // The address waits until a usable 0x92 value is latched; a second 0x91 write before that
    // replaces it.
    if(data0x92 == -1)return;
    changePalette();
  }


  //-------------------------------------------
  /**
   * 0x92 パレット7G6R5B1
   * @param param
   */
  //-------------------------------------------
  public void setData0x92(int param){
    // The mask is updated on every write, even when the palette part is discarded. For an 8-bit
    // value it is 0-3. Example: 0x81 gives mask 2 and palette select 1.
    PCGmask= param >> 6;
    data0x92= param & 3;
    // Selects 0 and 3 are discarded: the latch returns to -1, so no palette change can follow from
    // them.
    if( data0x92 == 0 || data0x92 == 3 ) {
      data0x92= -1;
      return;
    }
    if(data0x91 == -1) return;
    changePalette();
  }


  //-------------------------------------------
  /**
   *  0x93は未使用
   * @param param
   */
  //-------------------------------------------
  public void setData0x93(int param){
  }


  //-------------------------------------------
  /**
   * 0x91/0x92 の値からパレットを変更する
   */
  //-------------------------------------------
  private void  changePalette(){

    // Select 1 gives entries 4-7 and select 2 gives entries 0-3. The low two bits of 0x91 pick the
    // entry and bits 2-4 pick the colorCRT colour. Example: select 1 with 0x91=0x16 gives
    // paletteNum (2-1)<<2 | 2 = 6 and paletteCol 22>>>2 = 5.
    int paletteNum= (2 - data0x92)<< 2 | (data0x91 & 3);
    int paletteCol= (data0x91 & 31) >>> 2;

    // Both latches are cleared, so the next change again needs a write to each port.
    data0x92 = -1;
    data0x91 = -1;

    //エミュレータ画面上に色を反映させる
    color80e[palette80e]= colorCRT[palette80e];
    // The previous line returns the entry remapped by the last change to its colorCRT value, so
    // earlier remaps do not accumulate. Example: after entry 6 was mapped to colour 5, remapping
    // entry 2 restores entry 6 to colorCRT[6].
    color80e[paletteNum]= colorCRT[paletteCol];

    palette80e = paletteNum;
    paletteColor= paletteCol;

    // Outside enhanced mode colorTXT is colorCRT, so the remap is stored in color80e but is not
    // shown until setPCGmode switches colorTXT over.
    if(PCGenhanced){
      color0= colorTXT[0];
      setRefresh(0x80000000);
    }

  }

  //----------------------------------------------------
  /**
   * オーバーライド
   * パターンジェネレータのセット
   */
  //----------------------------------------------------
  protected void setFont(int value, int char_code, int row){

    // value is one 8-bit row pattern. For masks 0-3 plane 0 receives it, mask bit 0 adds plane 1
    // and bit 1 adds plane 2, while unselected planes keep their bits. Example: mask 2 with 0x3C
    // keeps bits 8-15 and stores 0x3C in planes 0 and 2. Masks above 3 write nothing.
    switch(PCGmask){
    case 0:
      FONT[char_code][row]= (FONT[char_code][row] & 0x00FFFF00) | value;
      break;
    case 1:
      FONT[char_code][row]= (FONT[char_code][row] & 0x00FF0000) | (value << 8) | value;
      break;
    case 2:
      FONT[char_code][row]= (FONT[char_code][row] & 0x0000FF00) | (value << 16) | value;
      break;
    case 3:
      FONT[char_code][row]= (value << 16) | (value << 8) | value;
      break;
    default:;
    }
  }


  /**
   * パターンジェネレータの一行コピー
   * @param src_char_code
   * @param dst_char_code
   * @param row
   */
  private void copyFont(int src_char_code, int dst_char_code, int row){
    setFont(FONT[src_char_code][row], dst_char_code, row);
  }


  /**
   * 640*400用のPCG文字表示メソッド
   * @param offsetX
   * @param offsetY
   * @param pcg_code
   * @param color
   * @param uscl
   */
  protected  void drawText(int[] video, int offsetX, int offsetY, int pcg_code, int color, boolean uscl ){

    // Attribute bit 0x1000, or 0x2000 when uscl is set, blanks the whole cell with colorCRT[0]
    // instead of drawing the character.
    if( ((pcg_code & 0x1000) == 0x1000) || (uscl && ((pcg_code & 0x2000) == 0x2000)) ){
      fillRect(video, offsetX, offsetY, CRTCchrW, CRTCcolH400, colorCRT[0]);
      return;
    }

    // Only the low 10 bits are the character code, 0-1023; the higher bits carry attributes.
    int char_code= pcg_code & 0x3FF;

    if(char_code >= PCGcolor){

      //------------------------------
      // カラーPCG描画ルーチン
      //------------------------------

      int savecolor= colorTXT[7];
      // colorTXT is the palette array itself, so the attribute colour is written into slot 7 while
      // drawing and restored before returning.
      colorTXT[7]= color;

      int i= 0;
      int j= 0;
      int c0, c1, c2, c3, c4, c5, c6, c7;

      // Each font row fills two 640-pixel screen lines, so the loop steps by 1280 and stops at 16
      // lines. Example: a 20-line cell still draws only rows 0-7.
      int adrsLast= offsetX + (offsetY + (CRTCcolH400>16 ? 16 : CRTCcolH400))*640;
      int adrsBase= offsetX + offsetY*640;
      if(CRTCchrW == 8){
        for(int y= adrsBase; y < adrsLast; y+= 1280){
          i= FONT[char_code][j++];
          // The palette index takes bit k of plane 0 as bit 0, bit k+8 as bit 1 and bit k+16 as
          // bit 2, and bit 7 is the leftmost pixel. Index 0 is transparent and leaves the pixel
          // unchanged. Example: row 0x010001 gives index 1|4 = 5 at the rightmost pixel.
          if((c0= (i  ) & 1 | (i >>  7) & 2 | (i >> 14) & 4) > 0) video[7+y+640]= video[7+y]= c0= colorTXT[c0];
          if((c1= (i>>1) & 1 | (i >>  8) & 2 | (i >> 15) & 4) > 0) video[6+y+640]= video[6+y]= c1= colorTXT[c1];
          if((c2= (i>>2) & 1 | (i >>  9) & 2 | (i >> 16) & 4) > 0) video[5+y+640]= video[5+y]= c2= colorTXT[c2];
          if((c3= (i>>3) & 1 | (i >> 10) & 2 | (i >> 17) & 4) > 0) video[4+y+640]= video[4+y]= c3= colorTXT[c3];
          if((c4= (i>>4) & 1 | (i >> 11) & 2 | (i >> 18) & 4) > 0) video[3+y+640]= video[3+y]= c4= colorTXT[c4];
          if((c5= (i>>5) & 1 | (i >> 12) & 2 | (i >> 19) & 4) > 0) video[2+y+640]= video[2+y]= c5= colorTXT[c5];
          if((c6= (i>>6) & 1 | (i >> 13) & 2 | (i >> 20) & 4) > 0) video[1+y+640]= video[1+y]= c6= colorTXT[c6];
          if((c7= (i>>7) & 1 | (i >> 14) & 2 | (i >> 21) & 4) > 0) video[  y+640]= video[  y]= c7= colorTXT[c7];
        }
        colorTXT[7]= savecolor;
      }else{
        //------------------- DOUBLE WIDTH
        for(int y= adrsBase; y < adrsLast; y+= 1280){
          i= FONT[char_code][j++];
          // Same decoding, with each pixel widened to a 2×2 block for 16-pixel cells.
          if((c0= (i  ) & 1 | (i >>  7) & 2 | (i >> 14) & 4) > 0) video[15+y+640]= video[15+y]= video[14+y+640]= video[14+y]= c0= colorTXT[c0];
          if((c1= (i>>1) & 1 | (i >>  8) & 2 | (i >> 15) & 4) > 0) video[13+y+640]= video[13+y]= video[12+y+640]= video[12+y]= c1= colorTXT[c1];
          if((c2= (i>>2) & 1 | (i >>  9) & 2 | (i >> 16) & 4) > 0) video[11+y+640]= video[11+y]= video[10+y+640]= video[10+y]= c2= colorTXT[c2];
          if((c3= (i>>3) & 1 | (i >> 10) & 2 | (i >> 17) & 4) > 0) video[ 9+y+640]= video[ 9+y]= video[ 8+y+640]= video[ 8+y]= c3= colorTXT[c3];
          if((c4= (i>>4) & 1 | (i >> 11) & 2 | (i >> 18) & 4) > 0) video[ 7+y+640]= video[ 7+y]= video[ 6+y+640]= video[ 6+y]= c4= colorTXT[c4];
          if((c5= (i>>5) & 1 | (i >> 12) & 2 | (i >> 19) & 4) > 0) video[ 5+y+640]= video[ 5+y]= video[ 4+y+640]= video[ 4+y]= c5= colorTXT[c5];
          if((c6= (i>>6) & 1 | (i >> 13) & 2 | (i >> 20) & 4) > 0) video[ 3+y+640]= video[ 3+y]= video[ 2+y+640]= video[ 2+y]= c6= colorTXT[c6];
          if((c7= (i>>7) & 1 | (i >> 14) & 2 | (i >> 21) & 4) > 0) video[ 1+y+640]= video[ 1+y]= video[  y+640]= video[  y]= c7= colorTXT[c7];
        }
        colorTXT[7]= savecolor;
      }
      return;
    }
    //------------------------------------
    // 従来のモノクロ８ドット１６行ＰＣＧ
    //------------------------------------
    int str_line  = 0;
    int end_line  = 0;
    int col_height= CRTCcolH400;

    // Bits 0x10000 and 0x20000 draw 2-line bars in the attribute colour at the top and bottom of
    // the cell. str_line then skips font row 0, and end_line trims two screen lines, so the glyph
    // does not cover the bars.
    switch( pcg_code & 0x30000 ){
      case 0x10000:
        fillRect( video, offsetX, offsetY, CRTCchrW, 2, color);
        str_line = 1;
        break;
      case 0x20000:
        fillRect( video, offsetX, offsetY + col_height-2, CRTCchrW, 2, color);
        end_line = 2;
        break;
      case 0x30000:
        fillRect( video, offsetX,                offsetY , CRTCchrW, 2, color);
        fillRect( video, offsetX, offsetY + col_height-2, CRTCchrW, 2, color);
        str_line = 1;
        end_line = 2;
        break;
      default:{}
    }

    int adrsLast= offsetX + (offsetY + (col_height>16 ? 16 : col_height-end_line ))*640;
    int adrsBase= offsetX + (offsetY +(str_line<< 1))*640;
    int j= str_line;

    if(CRTCchrW == 8){
      for(int y= adrsBase; y < adrsLast; y+= 1280){
        int i= FONT[char_code][j++];
        // Monochrome glyphs use only plane 0. Set bits are painted in the attribute colour and
        // clear bits are left unchanged.
        if(((i>>7) & 1) == 1){video[  y+640]= video[  y]= color;}
        if(((i>>6) & 1) == 1){video[1+y+640]= video[1+y]= color;}
        if(((i>>5) & 1) == 1){video[2+y+640]= video[2+y]= color;}
        if(((i>>4) & 1) == 1){video[3+y+640]= video[3+y]= color;}
        if(((i>>3) & 1) == 1){video[4+y+640]= video[4+y]= color;}
        if(((i>>2) & 1) == 1){video[5+y+640]= video[5+y]= color;}
        if(((i>>1) & 1) == 1){video[6+y+640]= video[6+y]= color;}
        if(( i     & 1) == 1){video[7+y+640]= video[7+y]= color;}
      }
    //------------------- DOUBLE WIDTH
    }else{
      for(int y= adrsBase; y < adrsLast; y+= 1280){
        int i= FONT[char_code][j++];
        if(((i>>7) & 1) == 1){video[ 1+y+640]= video[ 1+y]= video[   y+640]= video[y]= color;}
        if(((i>>6) & 1) == 1){video[ 3+y+640]= video[ 3+y]= video[ 2+y+640]= video[2+y]= color;}
        if(((i>>5) & 1) == 1){video[ 5+y+640]= video[ 5+y]= video[ 4+y+640]= video[4+y]= color;}
        if(((i>>4) & 1) == 1){video[ 7+y+640]= video[ 7+y]= video[ 6+y+640]= video[6+y]= color;}
        if(((i>>3) & 1) == 1){video[ 9+y+640]= video[ 9+y]= video[ 8+y+640]= video[8+y]= color;}
        if(((i>>2) & 1) == 1){video[11+y+640]= video[11+y]= video[10+y+640]= video[10+y]= color;}
        if(((i>>1) & 1) == 1){video[13+y+640]= video[13+y]= video[12+y+640]= video[12+y]= color;}
        if(( i     & 1) == 1){video[15+y+640]= video[15+y]= video[14+y+640]= video[14+y]= color;}
      }
    }
  }


    /**
   * 640*400用のPCG文字表示メソッド
   * @param offsetX
   * @param offsetY
   * @param pcg_code
   * @param color
   * @param uscl
   */
  protected  void drawTeXt(int[] video, int offsetX, int offsetY, int pcg_code, int color, boolean uscl){

    // Uses the same blanking attributes and code split as drawText, but paints the pixels drawText
    // leaves: clear bits in the monochrome path, and every pixel whose index is below 7 in the
    // colour path.
    if( ((pcg_code & 0x1000) == 0x1000) || (uscl && ((pcg_code & 0x2000) == 0x2000)) ){
      fillRect(video, offsetX, offsetY, CRTCchrW, CRTCcolH400, colorCRT[0]);
      return;
    }

    int char_code= pcg_code & 0x3FF;

    if(char_code >= PCGcolor){

      //------------------------------
      // カラーPCG描画ルーチン
      //------------------------------
      int i= 0;
      int j= 0;

      // Colour cells are backed with colorCRT[0] whatever the enhanced mode, and lines past 16 are
      // filled solid.
      int lastcolor= colorCRT[0];

      //16行を超える部分を塗りつぶす
      if(CRTCcolH400 > 16){
        fillRect(video, offsetX, offsetY + 16, CRTCchrW, CRTCcolH400 - 16, lastcolor);
      }

      int adrsLast= offsetX + (offsetY + (CRTCcolH400>16 ? 16 : CRTCcolH400))*640;
      int adrsBase= offsetX + offsetY*640;
      if(CRTCchrW == 8){
        for(int y= adrsBase; y < adrsLast; y+= 1280){
          i= FONT[char_code][j++];
          // Pixels with all three planes set (index 7) are skipped; every other index, 0 included,
          // gets lastcolor.
          if((i &  1 | (i >>  7) & 2 | (i >> 14) & 4) < 7) video[7+y+640]= video[7+y]= lastcolor;
          if((i>>1 & 1 | (i >>  8) & 2 | (i >> 15) & 4) < 7) video[6+y+640]= video[6+y]= lastcolor;
          if((i>>2 & 1 | (i >>  9) & 2 | (i >> 16) & 4) < 7) video[5+y+640]= video[5+y]= lastcolor;
          if((i>>3 & 1 | (i >> 10) & 2 | (i >> 17) & 4) < 7) video[4+y+640]= video[4+y]= lastcolor;
          if((i>>4 & 1 | (i >> 11) & 2 | (i >> 18) & 4) < 7) video[3+y+640]= video[3+y]= lastcolor;
          if((i>>5 & 1 | (i >> 12) & 2 | (i >> 19) & 4) < 7) video[2+y+640]= video[2+y]= lastcolor;
          if((i>>6 & 1 | (i >> 13) & 2 | (i >> 20) & 4) < 7) video[1+y+640]= video[1+y]= lastcolor;
          if((i>>7 & 1 | (i >> 14) & 2 | (i >> 21) & 4) < 7) video[  y+640]= video[  y]= lastcolor;
        }
      }else{
        //------------------- DOUBLE WIDTH
        for(int y= adrsBase; y < adrsLast; y+= 1280){
          i= FONT[char_code][j++];
          if((i &  1 | (i >>  7) & 2 | (i >> 14) & 4) < 7) video[15 + y+640]= video[15 + y]= video[14+y+640]= video[14+y]= lastcolor;
          if((i>>1 & 1 | (i >>  8) & 2 | (i >> 15) & 4) < 7) video[13 + y+640]= video[13 + y]= video[12+y+640]= video[12+y]= lastcolor;
          if((i>>2 & 1 | (i >>  9) & 2 | (i >> 16) & 4) < 7) video[11 + y+640]= video[11 + y]= video[10+y+640]= video[10+y]= lastcolor;
          if((i>>3 & 1 | (i >> 10) & 2 | (i >> 17) & 4) < 7) video[ 9 + y+640]= video[ 9 + y]= video[8+y+640]= video[8+y]= lastcolor;
          if((i>>4 & 1 | (i >> 11) & 2 | (i >> 18) & 4) < 7) video[ 7 + y+640]= video[ 7 + y]= video[6+y+640]= video[6+y]= lastcolor;
          if((i>>5 & 1 | (i >> 12) & 2 | (i >> 19) & 4) < 7) video[ 5 + y+640]= video[ 5 + y]= video[4+y+640]= video[4+y]= lastcolor;
          if((i>>6 & 1 | (i >> 13) & 2 | (i >> 20) & 4) < 7) video[ 3 + y+640]= video[ 3 + y]= video[2+y+640]= video[2+y]= lastcolor;
          if((i>>7 & 1 | (i >> 14) & 2 | (i >> 21) & 4) < 7) video[ 1 + y+640]= video[ 1 + y]= video[  y+640]= video[  y]= lastcolor;
        }
      }
      return;
    }
    //------------------------------------
    // 従来のモノクロ８ドット１６行ＰＣＧ
    //------------------------------------
    int str_line  = (pcg_code & 0x10000)>>> 16;
    int end_line  = (pcg_code & 0x20000)>>> 16;
    int col_height= CRTCcolH400>16 ? 16 : CRTCcolH400-end_line;
    int col_space = CRTCcolH400 - col_height - end_line;

    //16行を超える部分を塗りつぶす
    if(col_space > 0){
      fillRect(video, offsetX, offsetY + col_height, CRTCchrW, col_space, color);
    }

    int adrsLast= offsetX + (offsetY + col_height)*640;
    int adrsBase= offsetX + (offsetY+(str_line<<1))*640;
    int j= str_line;

    if(CRTCchrW == 8){
      for(int y= adrsBase; y < adrsLast; y+= 1280){
        int i= FONT[char_code][j++];
        // Clear bits are painted in color and set bits are left unchanged, the reverse of
        // drawText.
        if(((i>>7) & 1) == 0){video[  y+640]= video[  y]= color;}
        if(((i>>6) & 1) == 0){video[1+y+640]= video[1+y]= color;}
        if(((i>>5) & 1) == 0){video[2+y+640]= video[2+y]= color;}
        if(((i>>4) & 1) == 0){video[3+y+640]= video[3+y]= color;}
        if(((i>>3) & 1) == 0){video[4+y+640]= video[4+y]= color;}
        if(((i>>2) & 1) == 0){video[5+y+640]= video[5+y]= color;}
        if(((i>>1) & 1) == 0){video[6+y+640]= video[6+y]= color;}
        if(( i     & 1) == 0){video[7+y+640]= video[7+y]= color;}
      }
    //------------------- DOUBLE WIDTH
    }else{
      for(int y= adrsBase; y < adrsLast; y+= 1280){
        int i= FONT[char_code][j++];
        if(((i>>7) & 1) == 0){video[ 1+y+640]= video[ 1+y]= video[   y+640]= video[y]= color;}
        if(((i>>6) & 1) == 0){video[ 3+y+640]= video[ 3+y]= video[ 2+y+640]= video[2+y]= color;}
        if(((i>>5) & 1) == 0){video[ 5+y+640]= video[ 5+y]= video[ 4+y+640]= video[4+y]= color;}
        if(((i>>4) & 1) == 0){video[ 7+y+640]= video[ 7+y]= video[ 6+y+640]= video[6+y]= color;}
        if(((i>>3) & 1) == 0){video[ 9+y+640]= video[ 9+y]= video[ 8+y+640]= video[8+y]= color;}
        if(((i>>2) & 1) == 0){video[11+y+640]= video[11+y]= video[10+y+640]= video[10+y]= color;}
        if(((i>>1) & 1) == 0){video[13+y+640]= video[13+y]= video[12+y+640]= video[12+y]= color;}
        if(( i     & 1) == 0){video[15+y+640]= video[15+y]= video[14+y+640]= video[14+y]= color;}
      }
    }

  }


  //----------------------------------------
  /**
   * アナログ８色設定処理
   * @param scrn_only
   */
  //----------------------------------------
  protected void setPalette(boolean scrn_only){
    // Rebuilds color80e from the first nine colorCRT entries, so colorCRT needs at least nine,
    // then reapplies the remap held in palette80e/paletteColor; scrn_only is not read.
    for(int i= 0; i < 9; ++i) color80e[i]= colorCRT[i];
    color80e[palette80e]= colorCRT[paletteColor];
    updatePalette();
  }

  private void updatePalette(){
    // colorTXT is swapped by reference, so later changes to color80e show at once in enhanced
    // mode. color0 caches entry 0 of the chosen palette.
    colorTXT= PCGenhanced?color80e:colorCRT;
    color0  = colorTXT[0];
  }


  //-------------------------------------------------
  /**
   *  動作モード設定
   *
   * @param mode :
   *
   * @return : 設定後の動作モードを返す
   */
  //-------------------------------------------------
  public int  setPCGmode( int mode){

    // The whole mode value also goes to the base class; bit 8 is handled here.
    super.setPCGmode(mode);

    boolean enhanced = ((mode & 8) == 8);
    // Only an actual change of bit 8 swaps the palette and threshold and requests a refresh;
    // repeating the same mode does nothing more.
    if( enhanced ^ PCGenhanced ) {
      PCGenhanced = enhanced;
      PCGcolor = enhanced ? 0x200 : 0x300;
      updatePalette();
      setRefresh(0x80000000);
    }
    return getPCGmode();
  }

  //----------------------------------------
  /**
   * 動作モード取得
   */
  //----------------------------------------
  public int  getPCGmode(){

    // Bit 8 comes from PCGenhanced, so it reflects the mode even when the flag is set directly, as
    // the constructor does. Example: after setPCGmode(0x0B) the result is 8 OR'd with what the
    // base class reports.
    return (PCGenhanced?8:0) | super.getPCGmode();

  }

}
