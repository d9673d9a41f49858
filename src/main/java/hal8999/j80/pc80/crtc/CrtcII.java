/*
 * Adds a graphics VRAM and a programmable character generator (PCG) to the Crtc80 text display,
 * and models the bus time the display takes from the CPU. Port writes update mode and switch
 * fields and recompute what depends on them: the PCG offsets, the graphic flag word and the DMA
 * and bus-request costs. Because of this, the timing and drawing code only reads precomputed
 * values. execute is given elapsed clocks and returns them plus any stall. It steps line by line
 * through CRTCstate1H, and at the end of the visible lines it raises the interrupt, advances
 * blinking and calls drawScreen every few frames. The execDMAr/execDMAw paths spend the per-line
 * DMA budget kept in DMAstate, and a GVRAM write marks affected cells with bit 0x800 so that
 * partial draws repaint only those cells.
 */
package hal8999.j80.pc80.crtc;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.util.JPanel80;

/**
 * JPanel80にCRT画面を描く
 */
public class CrtcII extends Crtc80 {

  /**
   *  コンストラクタ
   *  やること
   *  0. 親クラスを構築
   *  1. メイン設定。
   *  2. 初期ディスプレイ。
   *  3. リセット  ここでパレット更新 
   *     @param crt JPanelでCRT描写
   *     @param VRAM CRTC内部のVRAM
   *     @param VRAM_MK2 追加VRAM
   */
  public CrtcII( j80cfg cfg, JPanel80 crt, IntCtrler80 intctrl, int[] VRAM, int[] VRAM_MK2){
    // Delegates with 256 pixel buffers, then sets the PCG and timing fields before the reset calls
    // at the end. setDMAcost copies BUSRQ_COST and BUSRQ_DMA, so these must be assigned first.
    this( cfg, crt, intctrl, VRAM, VRAM_MK2, 256 );

    PCGpanelSW     = cfg.pcg;
    PCGsoftSW      = true;
    PCGbank = PCGmode = 0;
    setPCGsw();

    GVRAMtype     = 0;

    BUSRQ_COST=177;
    // 177/7 is 25 in integer division, so BUSRQ_DMA is 150: six DMA units for each seven clocks of
    // the period. execute uses the same 6-per-7 ratio when it charges a late stall.
    BUSRQ_DMA=(BUSRQ_COST/7)*6;

    // display setting
    colorTXT = colorCRT;
    // Runs after colorTXT refers to colorCRT, so updatePalette below fills colorMK2 from the same
    // colour array that text drawing uses.
    setDisplay(cfg.display[0],false);

    // Soft reset, so GVRAM keeps its contents. The mode fields return to their start values before
    // the palette and DMA cost are derived from them.
    resetII(false);
    updatePalette();
    setDMAcost();
    setDMAstep();				
  }

  /**
   * The base class receives the text VRAM and the buffer count, and GVRAM keeps the graphic VRAM
   * array by reference. colorMK2 holds four colours for GVRAMmode 0 and four for mode 1.
   */
  protected CrtcII( j80cfg cfg, JPanel80 crt, IntCtrler80 intctrl, int[] VRAM, int[] VRAM_MK2, int bufmax ) {
    super( cfg, crt, VRAM, bufmax );

    // memory
    ic = intctrl;
    GVRAM = VRAM_MK2;
    colorMK2 = new int[2][4];
  }

  /**
   * resetII resets GVRAMoff and GVRAMselect, which setDMAcost reads, so it must run first.
   * setRefresh then gets 0x80000000, the same value setData0x31 passes when graphics toggle.
   */
  public void reset(boolean hardreset){
    resetII(hardreset);
    updatePalette();
    setDMAcost();
    setDMAstep();
    setRefresh(0x80000000);
  }

  /** 
   * do update resets of CRTCII
   *  @param hardReset クリアGVRAMあり
   */
  protected final void resetII(boolean hardReset){
    // A hard reset also zeroes all 16384 GVRAM words, which covers the 16000 bytes (80 per line,
    // 200 lines) that drawGraphic reads.
    reset80();			// CRTC80
    
    // register
    INTready	= false;

    // VRAM
    if(hardReset){
      for(int i=0;i<16384;i++){
	GVRAM[i]=0x0000;
      }
    }

    // GVRAM
    sw0x31       = 0;
    // sw0x31 returns to 0, so a later nonzero port 0x31 write is not dropped by the no-change
    // check.
    GVRAMmode    = 0;
    GVRAMoff     = true;
    GVRAMselect  = false;
    colorXidx    = 0;
  }

  public final void   setData0x02(int data){
    // Only two bits are kept as the high part of the PCG write address. Bit 4 of the same write
    // stores a font line at the address already latched.
    PCGadd2 = data&3;

    // REGW
    if((data&0x10)==0x10) setPCG(data);
  }

  public final void   setData0x03(int data){
    // Bit 4 adds 0x400 to the PCG write address in setPCG. Bit 3 is the soft enable and bits 0-2
    // are the mode; setPCGsw consumes both.
    PCGbank = (data&0x10)==0x10? 0x400: 0x000;    // BANK2nd
    PCGsoftSW = (data&8)==0x8;
    PCGmode = data & 7;
    setPCGsw();
  }

  /**
   * display mode設定
   */
  public final void setData0x31(int dat){
    // Bits 0 and 1 are dropped, so writes differing only there return early. With GVRAMtype 0,
    // 0x08 gives GVRAMmode 2, 0x0C gives 3, 0x18 gives 0 and 0x1C gives 1: bit 4 clear adds 2 and
    // bit 2 adds 1.
    dat &= 0xFC;
    if(dat==sw0x31) return;		// 変化無い場合処理中止
    sw0x31 = dat;
    
    // display mode
    GVRAMmode = GVRAMtype |(2-((dat>>>3)&2))|(dat>>>2)&1;

    // GVRAM
    boolean off = GVRAMoff;
    // Bit 3 set means graphics on. The previous value is saved just above so that the DMA cost is
    // recalculated only when this bit toggles.
    GVRAMoff    = (dat&8)==0;	// GRAPH-Off
    
    // color用追加レジスタ
    colorXidx   = dat>>>5;
    // For an 8-bit port value, bits 5-7 give colour index 0-7. setGVRAMflag folds it and the new
    // mode into GVRAMflag, so drawScreen sees a changed flag and redraws in full.
    setGVRAMflag();
    
    // DMAの変化に効くので再設定。 GVRAMflag may stay the same, so redraw in full too.
    if(GVRAMoff ^ off){
      // BUSRQcost depends on GVRAMoff, so the per-line stall changes from the next line boundary
      // on.
      setDMAcost();
      setRefresh(0x80000000);
    }
  }

  public final void setData0x5C(){
    // Repeated port 0x5C writes leave the cost alone. Selecting GVRAM enables the per-line stall
    // only if graphics are also on.
    if(GVRAMselect) return;
    GVRAMselect = true;
    setDMAcost();
  }

  public void setData0x5F(){
    // Deselecting zeroes BUSRQcost and BUSRQdma through setDMAcost, so lines stop paying the
    // stall.
    if(GVRAMselect==false) return;
     GVRAMselect = false;
     setDMAcost();
  }

  public final void setData0xE6(int dat){
    // Bit 1 arms the interrupt that execute raises after the last visible line; the other bits are
    // ignored.
    INTready = (dat&2)==2;
  }

  //--- draw lain features ---
  /** DMAコストを更新する。 */
  protected final void setDMAcost(){
    // The budget is 12 units for each of the 40 character bytes plus the CRTCattrSize attribute
    // bytes; CRTCattrSize 40 gives (40+40)*12 = 960. execute reloads DMAstate from it on each DMA
    // line.
    DMAcost = TEXTon? (40+CRTCattrSize)*12: 0; // Text の時、
    // DACK パルスは12clck、DREQ は1/6clock毎に発生する
    // BUSRQ = 177 ｃｌｏｃｋ毎
    
    if(GVRAMselect && GVRAMoff==false){ 
      // Stalls apply only when GVRAM is both selected by port 0x5C and shown. Otherwise both
      // values are zero and execute adds nothing per line.
      BUSRQcost = BUSRQ_COST;
      BUSRQdma  = BUSRQ_DMA;
    } else { 
      BUSRQcost=0;
      BUSRQdma=0;
    }
  }

  protected final void setPCGsw(){
    // Offsets are non-zero only when both the panel switch and the port 0x03 soft switch are on.
    // Mode 0 gives 0 and 0x180, mode 2 gives 0x200 and -0x80, and mode 4 gives 0 and 0x200. Modes
    // 1 and 5 are also printed to standard output.
    if( PCGpanelSW && PCGsoftSW ){
       if(PCGmode==1||PCGmode==5)  System.out.println( "PCGmode = " + PCGmode );
      PCGoffset1 = ((PCGmode&2)<<8) | ((PCGmode&1)<<7);
      PCGoffset2 = 0x180 +((PCGmode&4)<<5) - ((PCGmode&2)<<8);
    } else {
      PCGoffset1 = PCGoffset2 = 0;
    }
  }

  /** PCGにフォントデータを書く。bank設定あり
   *  @param dat PCGに書くデータ
   */
  protected final void setPCG(int dat){
    // Font rows 0x200 and up belong to the PCG. With PCGadd2 1, PCGadd1 0x23 and bank 0, addr is
    // 0x123, row is 0x24|0x200 = 0x224 and the scan line is 3.
    int addr = (PCGadd2<<8)+PCGadd1+PCGbank;
    int row = (addr>>>3) | 0x200;
    setFont(PCGdata,row,addr&7);

    // flag
    for(int p=0;p<bufferMax;p++){  
      // Every pixel buffer is told that the glyph changed. Its PCGupMin/PCGupMax span widens so
      // that drawScreen clears only that span after the buffer has redrawn its cells.
      PCGupdate[p][row] = true;
      if(row>PCGupMax[p]) PCGupMax[p]=row;
      if(row<PCGupMin[p]) PCGupMin[p]=row;
    }
  }

  // method for execute
  protected void setGVRAMflag(){
    // Mode sits in bits 14-15 and the colour index in bits 17-19. Slot 3 of both colorMK2 rows
    // follows colorX, so a 2-bit GVRAM value of 3 shows the port 0x31 colour.
    GVRAMflag = (colorXidx<<17)|(GVRAMmode<<14); 
    color0 = colorTXT[0];
    colorX = colorTXT[colorXidx];
    colorMK2[0][3]=colorMK2[1][3]=colorX;
  }

  /** DMA read 命令の処理
   */
  public int execDMAr(){
    // A DMA slot is taken, dropping DMAstate by 6, when at least 6 remain. While GVRAM is selected
    // and shown in the visible period (sw0x40 0) the result is 8 or 2, otherwise 6 or 0. DMAstate
    // 10 returns 8 and leaves 4; the next call returns 2.
    if( GVRAMselect && GVRAMoff==false && sw0x40==0 ){
      if(DMAstate>=6){
	DMAstate -= 6;
	return 8;
      } else {
	return 2;
      }
    } else {
      if(DMAstate>=6){
	DMAstate -= 6;
	return 6;
      } else {
	return 0;
      }
    }
  }

  /** DMA read 命令の処理
   *  @param time 最低必要な時間を引数として渡す
   */
  public int execDMAr(int time){
    // Outside the GVRAM case the minimum time is added (6+time or time); the GVRAM branch ignores
    // it.
    if( GVRAMselect && GVRAMoff==false && sw0x40==0 ){
      if(DMAstate>=6){
	DMAstate -= 6;
	return 8;
      } else {
	return 2;
      }
    } else {
      if(DMAstate>=6){
	DMAstate -= 6;
	return 6+time;
      } else {
	return time;
      }
    }
  }

  public int execDMAw(){
    // Makes the same decisions and returns the same values as execDMAr().
    if( GVRAMselect && GVRAMoff==false && sw0x40==0 ){
      if(DMAstate>=6){
	DMAstate -= 6;
	return 8;
      } else {
	return 2;
      }
    } else {
      if(DMAstate>=6){
	DMAstate -= 6;
	return 6;
      } else {
	return  0;
      }
    }
  }

  /** DMA write 命令の処理 
   * @param pos GVRAM address (< 16000 で更新フラグを立てる)
   */
  public int execDMAw(int pos){
    // Writes at or above 16000 lie outside the shown graphic and skip marking. With text off,
    // updateChr_1() and updateChr_3() pick up the marked cells.
    if(pos<16000){
      // GVRAM holds 80 bytes per line and 200 lines, which is why the limit is 16000. With
      // CRTCcolH200=8, pos 1000 marks cell 80+40=120.
      int add = (pos/(CRTCcolH200*80))*80 + pos%80;
      // With 16-pixel characters the cell index is rounded down to even, matching the two-cell
      // step the draw loops use.
      if(CRTCchrW==16) add &= 0xFFFE;
      for(int p=0;p<bufferMax;p++) screen[p][flipPage[p]][add] |= 0x800;
      GVRAMupdate = true;
    }
    // Unlike the read paths, this check does not require GVRAMselect.
    if( GVRAMoff==false  && sw0x40==0 ){
      if(DMAstate>=6){
	DMAstate -= 6;
	return 8;
      } else {
	return 2;
      }
    } else {
      if(DMAstate>=6){
	DMAstate -= 6;
	return 6;
      } else {
	return  0;
      }
    }
  }

  /** 
   * execute CRTC
   */
  public final  int execute(int tclock) {
    // CRTC time management
    CRTCcounter += tclock;
    // Still inside the line. CRTC_Hidx is the uncharged part of the line's bus-request period: 0
    // if stalls were on at line start, 177 if off. It is charged only if stalls turn on mid-line.
    // With Hidx 77 after 100 clocks, a 4-clock call gives extra 73, cuts DMAstate by 6*10 = 60 and
    // returns 77.
    if(CRTCcounter < CRTCnext ){
      CRTC_Hidx -= tclock ;
      if( CRTC_Hidx>0 && BUSRQcost>0){
        int extra = CRTC_Hidx;
        DMAstate -= 6*(extra/7);
        CRTCcounter += extra;
        CRTC_Hidx = 0;
        return tclock+extra;
      }
      return tclock;
    }
    // At a boundary in the visible area, the next boundary is read from CRTCstate1H for the new
    // line. BUSRQcost is added to both CRTCcounter and the returned clocks.
    if(CRTC_Vidx < CRTC_Vdisp ){
      // Every DMAstep lines a fresh budget is loaded, less the stall's share; other lines only
      // subtract BUSRQdma. sw0x40 0 marks the visible period for the DMA paths.
      if(CRTC_Vidx==DMAnext){
	sw0x40 = 0;    // Vd=0
	DMAstate = DMAcost - BUSRQdma;
	DMAnext += DMAstep;
	CRTCnext = CRTCstate1H[++CRTC_Vidx];
	CRTCcounter+=BUSRQcost;
	CRTC_Hidx = BUSRQ_COST-BUSRQcost;
	return tclock+BUSRQcost;
      } else {
	DMAstate -= BUSRQdma;
	CRTCnext = CRTCstate1H[++CRTC_Vidx];
	CRTCcounter += BUSRQcost;
	CRTC_Hidx = BUSRQ_COST - BUSRQcost;
	return tclock+BUSRQcost;
      }
    } else {
      // sw0x40 becomes 32, so the DMA paths stop taking the GVRAM branch. CRTCcounter is reduced
      // by the frame length rather than zeroed, so clocks past the boundary carry into the next
      // frame.
      sw0x40 = 32;    // Vd=1
      // CRTC Interrupt
      if(INTready) ic.interrupt(1);
      // reset CRT
      DMAnext = 0 ;	// カウンタリセット
      CRTCnext = 0;
      CRTCcounter -= CRTCstate1V;
      CRTC_Vidx = 0;
      // Blink
      BLKcounter ++;
      // CRTCblkIdx cycles through 0-3 once every CRTCblink frames and selects blinkATTR and
      // blinkCRTC when drawing.
      if(BLKcounter>=CRTCblink){
	CRTCblkIdx = (CRTCblkIdx+1) & 0x03;
	BLKcounter = 0;
      }
      // Screen Update
      FRAMEidx += FRAMEstep;
      // A frame is drawn once FRAMEidx reaches 6: FRAMEstep 2 draws every third frame and 6 draws
      // every frame. The reset to 0 drops any excess.
      if(FRAMEidx<6) return tclock;
      drawScreen();
      FRAMEidx = 0;
    }
    return tclock;
  }

  /** 
   * 画面更新のメイン処理
   * フラグが前回と同じなら変化のあった部分だけ、違えば画面全体を書く。
   */
  protected void drawScreen(){
    // The display start address selects one of bufferMax pixel buffers, so different screens keep
    // their own pixels and diff history. An unseen address takes the next buffer round-robin and
    // replaces its previous owner.
    if(TEXTon){
      //　書き込み先Bufferのindexの取得
      int crtcscrn = (DMAadd|DMAmask)&0xFFFF;
      int graBuf = -1;
      for(int p=0;p<bufferMax;p++){
	if(bufferTable[p]==crtcscrn){
	  graBuf = p;
	  break;
	}
      }
      if(graBuf==-1){
	bufferLast++;
	if(bufferLast>=bufferMax) bufferLast = 0;
	graBuf = bufferLast;
	bufferTable[graBuf] = crtcscrn;
      }
      
      // graBuf : flipPageするPixel配列のindexをセット
      int curPage = flipPage[graBuf];
      int flag;
      
      // The frame is drawn into page curPage^1 and compared with curPage. flipPage then makes the
      // new page the reference for the next frame.
      if(GVRAMoff){
	//---------------------------------------
	// GREAPH=OFF
	//---------------------------------------
	flag = CRTCflag;
	// Bit 30 of the stored flag is ignored here. A match means only changed cells are drawn, but a
	// screen that was off or a switch of buffer still forces a full-area repaint through
	// redrawAll.
	if(flag==(bufferFlag[graBuf]&0xBFFFFFFF)){
	  redrawAll = redrawAll || screenOff || graBuf!=bufferPage;
	  screenOff = false;
	  bufferPage = graBuf;
	  updateChr(graBuf,curPage^1,curPage, crtcscrn);
	} else {
	  screenOff = false;
	  bufferPage = graBuf;
	  updateScr(graBuf,curPage^1);
	}
      } else {
	//---------------------------------------
	// GREAPH=ON
	//---------------------------------------
	flag = CRTCflag|GVRAMflag;
	// With graphics on, the graphic settings are part of the flag, so a port 0x31 mode or colour
	// change takes the full updateScr_* path.
	if(flag==bufferFlag[graBuf]){
	  redrawAll = redrawAll || screenOff || graBuf!=bufferPage;
	  screenOff = false;
	  bufferPage = graBuf;
	  // Modes 0 and 1 share the 2-bit colour renderer, mode 2 colours the graphic per text cell,
	  // and mode 3 draws 1-bit graphics in color0/colorX.
	  switch(GVRAMmode){
	  case 0:
	  case 1:
	    updateChr_1(graBuf,curPage^1,curPage, crtcscrn);
	    break;
	  case 2:
	    updateChr_2(graBuf,curPage^1,curPage, crtcscrn);
	    break;
	  case 3:
	    updateChr_3(graBuf,curPage^1,curPage, crtcscrn);
	    break;
	  }
	} else {
	  screenOff = false;
	  bufferPage = graBuf;
	  switch(GVRAMmode){
	  case 0:
	  case 1:
	    updateScr_1(graBuf,curPage^1);
	    break;
	  case 2:
	    updateScr_2(graBuf,curPage^1);
	    break;
	  case 3:
	    updateScr_3(graBuf,curPage^1);
	    break;
	  }
	}
      }//end of (GVRAMoff)
      bufferFlag[graBuf] = flag;
      
      //-----------------------------------------------
      // 最終処理 
      //-----------------------------------------------
      // 前ページのPCG update情報を消す
      if(PCGupMax[graBuf]>511){
	for(int i=PCGupMin[graBuf];i<=PCGupMax[graBuf];i++) PCGupdate[graBuf][i] = false;
	PCGupMax[graBuf] = 511;
	PCGupMin[graBuf] = PCGupdate[graBuf].length;
      }
      redrawAll = false;
      GVRAMupdate = false;
      // Saves the page, blink phases and cursor state that updateChr_* diff against on this
      // buffer's next frame.
      flipPage[graBuf] = curPage^1;
      blinkA[graBuf] = blinkATTR[CRTCblkIdx];
      blinkC[graBuf] = blinkCRTC[CRTCblkIdx];
      cursor[graBuf] = CURSORon;
      cursorX[graBuf] = CRTCcursorX;
      cursorY[graBuf] = CRTCcursorY;
    }
    else {
      //--------------------------
      // text mode "off" の処理
      // --------------------------
      if(GVRAMoff || GVRAMmode==2){
	// Graphics off, or mode 2, whose colours come from text cells, requests one repaint; screenOff
	// makes later frames return early.
	if (screenOff) return;
	// 画面を消す
	screenOff = true;
	crt.paintImmediately(0,0,640,400);
	return;
      }

      //---------------------------
      // GVRAM更新処理 (配列SWAPなし）
      //----------------------------
      int flag = GVRAMflag;
      // Draws into the current page of bufferPage with no flip. The partial path runs only if
      // execDMAw wrote something or a full repaint is due.
      if(flag==bufferFlag[bufferPage]){ 
	// フラグ変化なし: 更新された部分だけ書く
	redrawAll = redrawAll || screenOff;
	screenOff = false;
	if(GVRAMupdate||redrawAll){
	  switch(GVRAMmode){
	  case 0:
	  case 1:
	    updateChr_1();
	    break;
	  case 3:
	    updateChr_3();
	    break;
	  }
	}
      } else {
	// フラグ変化あり: 画面全体を書く
	screenOff = false;
	switch(GVRAMmode){
	case 0:
	case 1:
	  updateScr_1();
	  break;
	case 3:
	  updateScr_3();
	  break;
	}
      }
      bufferFlag[bufferPage] = flag;
      redrawAll = false;
      GVRAMupdate = false;
      return;
    }
  }

  /** 画面全体を書く (グラフィックを書いたあとテキストを重ねる) */
  protected final void updateScr_1(int graBuf, int curPage){
    // With CRTCreverse false, cells with bit 14 (0x4000) are reversed; with it true, cells without
    // it are. The cursor cell inverts this again. Colour comes from bits 20 and up of the cell
    // word.
    int reverse = CRTCreverse ? 0:16384;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int x=0, y=0, DMAlast=0;
    // Twenty rows of 16 pixels give 320, so the 80 lines below are filled with color0. increCol is
    // 1 for 8-pixel and 2 for 16-pixel characters, so 40-column mode reads every other cell.
    int screenH = CRTCscreenH * CRTCcolH400;
    int increCol = CRTCchrW>>>3;
    boolean cursorBlink = blinkCRTC[CRTCblkIdx]; 
    //---------------------------
    // GVRAM更新 
    //----------------------------
    if(screenH<400) fillRect( pixel[graBuf],0,screenH,640,400-screenH,color0);
    // The whole graphic is drawn first, then every text cell over it.
    drawGraphic(pixel[graBuf],0,0,640,screenH); 
    //------------------------
    // 各行に
    //------------------------
    for(int row=0;row<CRTCscreenH;row++){
      // 1ラインのdata読み込み
      getVRAM(graBuf,curPage,DMAlast,increCol,row) ;  
      // 各文字の表示
      boolean  curRow = cursorBlink && row==CRTCcursorY ;
      for(int col=0;col<80;col+=increCol){
    	int dat = screen[graBuf][curPage][DMAlast];
	boolean revCol = (dat&0x4000)==reverse ^ (curRow && col==CRTCcursorX);
    	if(revCol){
	  drawTeXt(pixel[graBuf],x,y,dat,colorTXT[dat>>>20],blink);
    	} else {
	  drawText(pixel[graBuf],x,y,dat,colorTXT[dat>>>20],blink);
    	}
    	DMAlast += increCol;
    	x+=CRTCchrW;
      }
      x = 0;
      y += CRTCcolH400;
    }
    // The full 640x400 area is reported to the image source and repainted immediately.
    mis[graBuf].newPixels(0,0,640,400);
    crt.paintImmediately(0,0,640,400);
  }

  /** 
   * 画面全体を書く (文字ごとにグラフィックを背景として書き、その上に文字を書く)
   */
  protected final void updateScr_2(int graBuf, int curPage){
    int reverse = CRTCreverse ? 0:16384;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int x=0, y=0, DMAlast=0;
    int screenH = CRTCscreenH * CRTCcolH400;
    int incre = CRTCchrW>>>3;
    boolean cursorBlink = blinkCRTC[CRTCblkIdx]; 
    //------------------------
    // 各行に
    //------------------------
    if(screenH < 400){
      fillRect(pixel[graBuf],0,screenH,640,400-screenH,color0);
    }
    for(int row=0;row<CRTCscreenH;row++){
      getVRAM(graBuf,curPage,DMAlast,incre,row) ;
      // 各文字の表示
      boolean  curRow = cursorBlink && row==CRTCcursorY ;
      for(int col=0;col<80;col+=incre){
	int dat = screen[graBuf][curPage][DMAlast];
        boolean revCol = (dat&0x4000)==reverse ^  (curRow && col==CRTCcursorX) ;
        // 0 bits get colorX and 1 bits get the cell's text colour, swapped for reversed cells. The
        // returned colour becomes the text colour.
        dat = drawGraphic(pixel[graBuf],x,y,CRTCchrW,CRTCcolH400,colorX,colorTXT[dat>>>20],revCol);
        // drawText is used because reversal is already done by swapping the graphic colours.
        drawText(pixel[graBuf],x,y,screen[graBuf][curPage][DMAlast],dat,blink);
	DMAlast += incre;
	x+=CRTCchrW;
      }
      x = 0;
      y += CRTCcolH400;
    }
    mis[graBuf].newPixels(0,0,640,400);
    crt.paintImmediately(0,0,640,400);
  }

  /** 
   * 画面全体を書く (単色グラフィックを書いたあとテキストを重ねる)
   */
  protected final void updateScr_3(int graBuf, int curPage){
    int reverse = CRTCreverse ? 0:16384;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int x=0, y=0, DMAlast=0;
    int screenH = CRTCscreenH * CRTCcolH400;
    int increCol = CRTCchrW>>>3;
    boolean cursorBlink = blinkCRTC[CRTCblkIdx]; 
    //---------------------------
    // GVRAM更新 
    //----------------------------
    if(screenH<400) fillRect( pixel[graBuf],0,screenH,640,400-screenH,color0 );
    // 0 bits are drawn in color0 and 1 bits in colorX, never inverted.
    drawGraphic(pixel[graBuf],0,0,640,screenH,color0,colorX,false); 
    //------------------------
    // 各行に
    //------------------------
    for(int row=0;row<CRTCscreenH;row++){
      // 1ラインのdata読み込み
      getVRAM(graBuf,curPage,DMAlast,increCol,row) ;  
      // 各文字の表示
      boolean  curRow = cursorBlink && row==CRTCcursorY ;
      for(int col=0;col<80;col+=increCol){
    	int dat = screen[graBuf][curPage][DMAlast];
	boolean revCol = (dat&0x4000)==reverse ^ (curRow && col==CRTCcursorX);
    	if(revCol){
	  drawTeXt(pixel[graBuf],x,y,dat,colorTXT[dat>>>20],blink);
    	} else {
	  drawText(pixel[graBuf],x,y,dat,colorTXT[dat>>>20],blink);
    	}
    	DMAlast += increCol;
    	x+=CRTCchrW;
      }
      x = 0;
      y += CRTCcolH400;
    }
    mis[graBuf].newPixels(0,0,640,400);
    crt.paintImmediately(0,0,640,400);
  }
  
  /** 変化のあった文字だけ書き込む
   *  前ページとの差分、カーソル、点滅、PCG更新を見て描画する。
   */
  protected final void updateChr_1(int graBuf, int curPage,int lastPage, int crtcscrn){
    int reverse = CRTCreverse ? 0:16384;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int x=0, y=0, DMAlast=0;
    int incre = CRTCchrW>>>3;
    // カーソルの移動があったかどうか?
    int  crsPos = cursorX[graBuf]==CRTCcursorX && cursorY[graBuf]==CRTCcursorY ? 0 : 1;
    // カーソル処理を行う必要があるか
    int  crsFlg = (CURSORon && ((crsPos!=0) || blinkCRTC[CRTCblkIdx]^blinkC[graBuf]))
      || (CURSORon ^ cursor[graBuf]) ? 1:0;
    // 移動したカーソルで前の位置がonか
    int  crsLast = (crsPos!=0 && cursor[graBuf] && blinkC[graBuf])?1:0;
    // 色が変る
    boolean  blkFlg  = blinkATTR[CRTCblkIdx]^blinkA[graBuf];
    // カーソルの点滅
    boolean  cursorBlink = blinkCRTC[CRTCblkIdx]; 
    // The dirty box starts inverted (x0 640, x1 0), so x1<x0 at the end means nothing was drawn
    // and no repaint is needed. With redrawAll it starts as the whole 640x400 screen, repainting
    // all of this buffer although only changed cells are redrawn.
    int x0, x1,y0,y1;
    if(redrawAll){
      x0 = 0; x1 = 640-CRTCchrW;
      y0 = 0; y1 = 400-CRTCcolH400;
    } else {
      x0=640; x1=     0;
      y0=400; y1=     0;
    }
    for(int row=0;row<CRTCscreenH;row++){
      getVRAM(graBuf,curPage,DMAlast,incre,row) ;
      boolean crsLastRow = crsLast!=0 && row==cursorY[graBuf] ;
      boolean crsRow     = crsFlg!=0  && row==CRTCcursorY ;
      boolean blkRow     = cursorBlink && row==CRTCcursorY ;
      for(int col=0;col<80;col+=incre){
	int dat = screen[graBuf][curPage][DMAlast];
        // A cell is redrawn if its word differs from the previous page, or it is the cursor cell
        // needing an update, or it held the cursor before a move. It is also redrawn if it has
        // blink bit 13 while the phase flipped, or its glyph (low 10 bits) was rewritten.
        if(dat!=screen[graBuf][lastPage][DMAlast]
	   || (crsRow && col==CRTCcursorX) || (crsLastRow && col==cursorX[graBuf])
	   || (blkFlg && (dat&8192)==8192)
	   || PCGupdate[graBuf][dat&1023]
	   ){
	  // Rows go top to bottom, so y1 only needs the latest y.
	  int xx = col*8;
	  if(!redrawAll){
	    if(xx<x0) x0=xx; 
	    if(xx>x1) x1=xx;
	    if(y<y0) y0=y; 
	    y1=y;
	  }
	  // 背景を書く
	  drawGraphic(pixel[graBuf],xx,y,CRTCchrW,CRTCcolH400); 
	  // 文字を書く
	  boolean revCol = (dat&0x4000)==reverse ^ (blkRow && col==CRTCcursorX) ;
	  if(revCol){
	    drawTeXt(pixel[graBuf],xx,y,dat,colorTXT[dat>>>20],blink);
	  } else {
	    drawText(pixel[graBuf],xx,y,dat,colorTXT[dat>>>20],blink);
	  }  
	  // 書き込まれた領域を報告
	  mis[graBuf].newPixels(xx,y,CRTCchrW,CRTCcolH400);
	}
	DMAlast += incre;
      }
      y += CRTCcolH400;
    }
    if(x1<x0) return;
    crt.paintImmediately(x0,y0,x1+CRTCchrW-x0,y1+CRTCcolH400-y0);
  }

  /** 変化のあった文字だけ書き込む (グラフィックを文字の背景色で書く)
   */
  protected final void updateChr_2(int graBuf, int curPage,int lastPage, int crtcscrn){
    int reverse = CRTCreverse ? 0:16384;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int x=0, y=0, DMAlast=0;
    int incre = CRTCchrW>>>3;
    // カーソルの移動があったかどうか?
    int  crsPos = cursorX[graBuf]==CRTCcursorX && cursorY[graBuf]==CRTCcursorY ? 0 : 1;
    // カーソル処理を行う必要があるか
    int  crsFlg = (CURSORon && ((crsPos!=0) || blinkCRTC[CRTCblkIdx]^blinkC[graBuf]))
      || (CURSORon ^ cursor[graBuf]) ? 1:0;
    // 移動したカーソルで前の位置がonか
    int  crsLast = (crsPos!=0 && cursor[graBuf] && blinkC[graBuf])?1:0;
    // 色が変る
    boolean  blkFlg  = blinkATTR[CRTCblkIdx]^blinkA[graBuf];
    // カーソルの点滅
    boolean  cursorBlink = blinkCRTC[CRTCblkIdx]; 
    int x0, x1,y0,y1;
    if(redrawAll){
      x0 = 0; x1 = 640-CRTCchrW;
      y0 = 0; y1 = 400-CRTCcolH400;
    } else {
      x0=640; x1=     0;
      y0=400; y1=     0;
    }
    for(int row=0;row<CRTCscreenH;row++){
      getVRAM(graBuf,curPage,DMAlast,incre,row) ;
      boolean crsLastRow = crsLast!=0 && row==cursorY[graBuf] ;
      boolean crsRow     = crsFlg!=0  && row==CRTCcursorY ;
      boolean blkRow     = cursorBlink && row==CRTCcursorY ;
      for(int col=0;col<80;col+=incre){
	int dat = screen[graBuf][curPage][DMAlast];
        if(dat!=screen[graBuf][lastPage][DMAlast]
	   || (crsRow && col==CRTCcursorX) || (crsLastRow && col==cursorX[graBuf])
	   || (blkFlg && (dat&8192)==8192)
	   || PCGupdate[graBuf][dat&1023]
	   ){
	  int xx = col*8;
	  if(!redrawAll){
	    if(xx<x0) x0=xx; 
	    if(xx>x1) x1=xx;
	    if(y<y0) y0=y; 
	    y1=y;
	  }
	                        // 背景を書く
          dat = drawGraphic(pixel[graBuf],xx,y,CRTCchrW,CRTCcolH400,colorX,colorTXT[dat>>>20],
                            (dat&0x4000)==reverse ^ (blkRow && col==CRTCcursorX) );
          // Uses the original cell word, because dat now holds the colour returned by drawGraphic.
          drawText(pixel[graBuf],xx,y, screen[graBuf][curPage][DMAlast],dat,blink);
	  // 書き込まれた領域を報告
	  mis[graBuf].newPixels(xx,y,CRTCchrW,CRTCcolH400);
	}
	DMAlast += incre;
      }
      y += CRTCcolH400;
    }
    if(x1<x0) return;
    crt.paintImmediately(x0,y0,x1+CRTCchrW-x0,y1+CRTCcolH400-y0);
  }

  /** 変化のあった文字だけ書き込む (単色グラフィック)
   */
  protected final void updateChr_3(int graBuf, int curPage,int lastPage, int crtcscrn){
    int reverse = CRTCreverse ? 0:16384;
    boolean blink = !blinkATTR[CRTCblkIdx];
    int x=0, y=0, DMAlast=0;
    int incre = CRTCchrW>>>3;
    // カーソルの移動があったかどうか?
    int  crsPos = cursorX[graBuf]==CRTCcursorX && cursorY[graBuf]==CRTCcursorY ? 0 : 1;
    // カーソル処理を行う必要があるか
    int  crsFlg = (CURSORon && ((crsPos!=0) || blinkCRTC[CRTCblkIdx]^blinkC[graBuf]))
      || (CURSORon ^ cursor[graBuf]) ? 1:0;
    // 移動したカーソルで前の位置がonか
    int  crsLast = (crsPos!=0 && cursor[graBuf] && blinkC[graBuf])?1:0;
    // 色が変る
    boolean  blkFlg  = blinkATTR[CRTCblkIdx]^blinkA[graBuf];
    // カーソルの点滅
    boolean  cursorBlink = blinkCRTC[CRTCblkIdx]; 
    int x0, x1,y0,y1;
    if(redrawAll){
      x0 = 0; x1 = 640-CRTCchrW;
      y0 = 0; y1 = 400-CRTCcolH400;
    } else {
      x0=640; x1=     0;
      y0=400; y1=     0;
    }
    for(int row=0;row<CRTCscreenH;row++){
      getVRAM(graBuf,curPage,DMAlast,incre,row) ;
      boolean crsLastRow = crsLast!=0 && row==cursorY[graBuf] ;
      boolean crsRow     = crsFlg!=0  && row==CRTCcursorY ;
      boolean blkRow     = cursorBlink && row==CRTCcursorY ;
      for(int col=0;col<80;col+=incre){
	// Same redraw rules as updateChr_1; only the 1-bit color0/colorX background differs.
	int dat = screen[graBuf][curPage][DMAlast];
        if(dat!=screen[graBuf][lastPage][DMAlast]
	   || (crsRow && col==CRTCcursorX) || (crsLastRow && col==cursorX[graBuf])
	   || (blkFlg && (dat&8192)==8192)
	   || PCGupdate[graBuf][dat&1023]
	   ){
	  int xx = col*8;
	  if(!redrawAll){
	    if(xx<x0) x0=xx; 
	    if(xx>x1) x1=xx;
	    if(y<y0) y0=y; 
	    y1=y;
	  }
	  // 背景を書く
	  drawGraphic(pixel[graBuf],xx,y,CRTCchrW,CRTCcolH400,color0,colorX,false); 
	  // 文字を書く
	  boolean revCol = (dat&0x4000)==reverse ^ (blkRow && col==CRTCcursorX) ;
	  if(revCol){
	    drawTeXt(pixel[graBuf],xx,y,dat,colorTXT[dat>>>20],blink);
	  } else {
	    drawText(pixel[graBuf],xx,y,dat,colorTXT[dat>>>20],blink);
	  }  
	  // 書き込まれた領域を報告
	  mis[graBuf].newPixels(xx,y,CRTCchrW,CRTCcolH400);
	}
	DMAlast += incre;
      }
      y += CRTCcolH400;
    }
    if(x1<x0) return;
    crt.paintImmediately(x0,y0,x1+CRTCchrW-x0,y1+CRTCcolH400-y0);
  }

  /**
   * Full graphic redraw used when text is off, drawn into the current page of bufferPage.
   */
  protected final void updateScr_1(){
    int graBuf = bufferPage;
    int curPage = flipPage[graBuf];
    int screenH = CRTCscreenH * CRTCcolH400;
    int incre   = CRTCchrW>>>3;
    // GVRAM更新 
    if(screenH<400) fillRect(pixel[graBuf],0,screenH,640,400-screenH,color0);
    drawGraphic(pixel[graBuf],0,0,640,screenH); 
    for(int p=0;p<screenH;p+=incre) screen[graBuf][curPage][p] &= 0xFFF7FF;

    // report
    mis[graBuf].newPixels(0,0,640,400);
    crt.paintImmediately(0,0,640,400);
  }

  protected final void updateScr_3(){
    int graBuf = bufferPage;
    int curPage = flipPage[graBuf];
    int screenH = CRTCscreenH * CRTCcolH400;
    int incre   = CRTCchrW>>>3;
    // GVRAM更新 
    if(screenH<400) fillRect(pixel[graBuf],0,screenH,640,400-screenH,color0);
    drawGraphic(pixel[graBuf],0,0,640,screenH,color0,colorX,false); 
    for(int p=0;p<screenH;p+=incre) screen[graBuf][curPage][p] &= 0xFFF7FF;

    // report
    mis[graBuf].newPixels(0,0,640,400);
    crt.paintImmediately(0,0,640,400);
  }

  protected final void updateChr_1(){
    int graBuf = bufferPage;

    int curPage = flipPage[graBuf];
    int DMAlast = 0;
    int screenH = CRTCscreenH * CRTCcolH400;
    int incre   = CRTCchrW>>>3;
    int x0,x1,y0,y1;
    if(redrawAll){
      x0=0; x1 = 640-CRTCchrW;
      y0=0; y1 = 400-CRTCcolH400;
    } else {
      x0=640; x1 = 0;
      y0=400; y1 = 0;
    }

    for(int y=0; y<screenH; y+=CRTCcolH400){
      for(int x=0; x<640; x+=CRTCchrW){
        // Only cells marked 0x800 by execDMAw are redrawn, and clearing the mark stops the same
        // write being drawn twice. The index moves incre per cell, so one cell row spans 80 words
        // in both 80- and 40-column modes.
        if((screen[graBuf][curPage][DMAlast]&2048)==2048){ 
          if(!redrawAll){
            if(x<x0) x0=x; if(x>x1) x1=x;
            if(y<y0) y0=y; y1=y;
          }

          //GVRAM更新 
          drawGraphic(pixel[graBuf],x,y,CRTCchrW,CRTCcolH400); 
          // report
          mis[graBuf].newPixels(x,y,CRTCchrW,CRTCcolH400);
          // 書き込み完了
          screen[graBuf][curPage][DMAlast] &= 0xFFF7FF;
        }
	DMAlast += incre;
      }
    }
    if(x1<x0) return;
    crt.paintImmediately(x0,y0,x1+CRTCchrW-x0,y1+CRTCcolH400-y0);
  }

  protected final void updateChr_3(){
    int graBuf = bufferPage;
    // Same walk as updateChr_1(), but drawing 1-bit graphics in color0/colorX.
    int[] p = pixel[graBuf];

    int curPage = flipPage[graBuf];
    int DMAlast = 0;
    int screenH = CRTCscreenH * CRTCcolH400;
    int incre   = CRTCchrW>>>3;
    int x0,x1,y0,y1;
    if(redrawAll){
      x0=0; x1 = 640-CRTCchrW;
      y0=0; y1 = 400-CRTCcolH400;
    } else {
      x0=640; x1 = 0;
      y0=400; y1 = 0;
    }

    for(int y=0; y<screenH; y+=CRTCcolH400){
      for(int x=0; x<640; x+=CRTCchrW){
        if((screen[graBuf][curPage][DMAlast]&0x800)==0x800){ 
          if(!redrawAll){
            if(x<x0) x0=x; if(x>x1) x1=x;
            if(y<y0) y0=y; y1=y;
          }
          //GVRAM更新 
          drawGraphic(p,x,y,CRTCchrW,CRTCcolH400,color0,colorX,false); 
          // report
          mis[graBuf].newPixels(x,y,CRTCchrW,CRTCcolH400);
          // 書き込み完了
          screen[graBuf][curPage][DMAlast] &= 0xFFF7FF;
        }
	DMAlast += incre;
      }
    }
    if(x1<x0) return;
    crt.paintImmediately(x0,y0,x1+CRTCchrW-x0,y1+CRTCcolH400-y0);
  }

  /**
   * グラフィックVRAMの2bit毎の色情報をPixel情報にする。
   * 1ドットを2x2にコピー。*/
  protected final void drawGraphic(int[] pix, final int X0, final int Y0,
	      final int W, final int H){
    // GVRAM has 80 bytes per row, and each byte fills two pixel rows, so even pixel row Y0 starts
    // at byte Y0/2*80 = Y0*40. Each byte covers 8 pixels, hence X0/8; X0 16 and Y0 40 give byte
    // 1602.
    int vIdx = Y0*40+(X0>>>3);
    // After W/8 bytes the source skips to the next GVRAM row. The output skips 1280 pixels minus
    // W, because each byte writes rows p and p+640. An 8x20 cell reads 10 bytes.
    int padW = 80-(W>>>3);
    int padP = 1280-W;
    int p = X0+640*Y0;
    int pH = p+640*H;

    while(p<pH){
      int pW = p + W;
      while(p<pW){
	// 2x2 copy
	int data = GVRAM[vIdx++];
	// Four 2-bit dots per byte, highest pair first, each shown as a 2x2 block. Value 3 is colorX
	// and 0-2 come from updatePalette. GVRAMmode must be 0 or 1, the only rows colorMK2 has.
	int col = colorMK2[GVRAMmode][(data>>>6)&3];
	pix[p+641] = col;
	pix[p+640] = col;
	pix[p+1] = col;
	pix[p]   = col;
	p+=2;
	col = colorMK2[GVRAMmode][(data>>>4)&3];
	pix[p+641] = col;
	pix[p+640] = col;
	pix[p+1] = col;
	pix[p]   = col;
	p+=2;
	col = colorMK2[GVRAMmode][(data>>>2)&3];
	pix[p+641] = col;
	pix[p+640] = col;
	pix[p+1] = col;
	pix[p]   = col;
	p+=2;
	col = colorMK2[GVRAMmode][data&3];
	pix[p+641] = col;
	pix[p+640] = col;
	pix[p+1] = col;
	pix[p]   = col;
	p+=2;
      }
      vIdx+=padW;
      p+=padP;
    }
  }

  /**
   * グラフィックvramのbit情報を2色のPixel情報にする。
   * 縦2ドットにコピー。inv時は色を入れ替え、前景色を返す。
   *   */
  protected final int drawGraphic(
				  int[] pix, final int X0, final int Y0,
				  final int W, final int H, int col0, int col1, boolean inv){
    // For reversed cells the swap makes 0 bits col1 and 1 bits col0. The returned col1 is the
    // swapped value, which the mode 2 paths use as the text colour.
    if(inv){
      int tmp = col0;
      col0 = col1;
      col1 = tmp;
    }
    int vIdx = Y0*40+(X0>>>3);
    int padW = 80-(W>>>3);
    int padP = 1280-W;
    int p = X0+640*Y0;
    int pH = p+640*H;

    while(p<pH){
      int pW = p + W;
      while(p<pW){
	int data = GVRAM[vIdx++];
	// One bit per dot, most significant first, doubled vertically. With the same 80-byte stride,
	// 640 pixels cover one GVRAM row.
	pix[p+640] = pix[p] = ((data&0x80)==0 ? col0:col1);
	p++;
	pix[p+640] = pix[p] = ((data&0x40)==0 ? col0:col1);
	p++;
	pix[p+640] = pix[p] = ((data&0x20)==0 ? col0:col1);
	p++;
	pix[p+640] = pix[p] = ((data&0x10)==0 ? col0:col1);
	p++;
	pix[p+640] = pix[p] = ((data&0x08)==0 ? col0:col1);
	p++;
	pix[p+640] = pix[p] = ((data&0x04)==0 ? col0:col1);
	p++;
	pix[p+640] = pix[p] = ((data&0x02)==0 ? col0:col1);
	p++;
	pix[p+640] = pix[p] = ((data&0x01)==0 ? col0:col1);
	p++;
      }
      vIdx+=padW;
      p+=padP;
    }
    return col1;
  }


  /** パレットを設定し、GVRAM用の色も更新する */
  protected void setPalette(boolean Dark) {
    // updatePalette must follow, because colorMK2, color0 and colorX hold values copied from
    // colorTXT.
    super.setPalette(Dark);
    updatePalette();
  }

  /** GVRAM用の色をテキストの色から設定 */
  protected void updatePalette(){
    // Mode 0 takes text colours 0, 2 and 4, and mode 1 takes 1, 3 and 5. setGVRAMflag then sets
    // slot 3 of both to colorX.
    colorMK2[0][0] = colorTXT[0];
    colorMK2[0][1] = colorTXT[2];
    colorMK2[0][2] = colorTXT[4];
    colorMK2[1][0] = colorTXT[1];
    colorMK2[1][1] = colorTXT[3];
    colorMK2[1][2] = colorTXT[5];
    setGVRAMflag();
  }

  public final int setPCGmode(int sw){
    // The panel switch takes effect only with the port 0x03 soft switch on, since setPCGsw needs
    // both. Returns the new switch state as 1 or 0.
    PCGpanelSW = (sw&1)==1; 
    setPCGsw();
    return getPCGmode();
  }

  public final int getPCGmode(){
    return PCGpanelSW ? 1: 0;
  }

  //---------------- class valiable -----------------
  // external class
  protected IntCtrler80  ic;

  // register / internal register
  protected boolean INTready;

  // GVRAM port
  protected int sw0x31;

  /** GVRAM */
  protected int[] GVRAM;
  /**
   * ORed into GVRAMmode by setData0x31; the public constructor sets it to 0.
   */
  protected int GVRAMtype;
  /** GVRAM 表示モード (0-3) */
  protected int GVRAMmode;
  /**
   * GVRAMoff hides the graphic and removes the stall. Port 0x5C sets GVRAMselect and port 0x5F
   * clears it.
   */
  protected boolean GVRAMoff, GVRAMselect;
  /**
   * Clocks in one line's bus-request period, 177.
   */
  protected int BUSRQ_COST;
  /**
   * DMA units one full bus-request period consumes.
   */
  protected int BUSRQ_DMA;
  /**
   * Copies of the two above made by setDMAcost, or zero unless GVRAM is selected and shown.
   * execute charges them on each visible line.
   */
  protected int BUSRQcost;
  protected int BUSRQdma;


  /**
   * Either 0 or 0x400, added to the PCG write address.
   */
  private int PCGbank;
  /**
   * Port 0x03 bits 0-2, turned into PCGoffset1/PCGoffset2 by setPCGsw.
   */
  private int PCGmode;

  protected int colorXidx;      // port 0x31 の上位3bit
  /**
   * Text colour chosen by colorXidx. It is used for 1 bits in mode 3 and for value 3 in modes 0
   * and 1.
   */
  protected int colorX;

  protected int colorMK2[][];   // GVRAMmode 別の色

  protected int GVRAMflag;    // GVRAM表示設定による描画要否判断
  /**
   * Set by execDMAw for writes below 16000 and cleared by each drawScreen. It lets the text-off
   * partial path skip frames with no GVRAM writes.
   */
  protected boolean GVRAMupdate;

  /** 
   * 次にDMAを行う行
   */
  protected int DMAnext;

  /**
   * Uncharged clocks of the current line's bus-request period.
   */
  protected int CRTC_Hidx; // BUSRQcost遅延処理

}
