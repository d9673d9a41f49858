/*
 * Draws a text screen combined with one of eight graphic modes into per-page pixel buffers. Writes
 * through setData0x33, setData0x53 and the indexed setData0x5X change mode bits, plane masks and
 * the dot palette, and call setGVRAMflag when a relevant bit changes. setGVRAMflag packs those
 * settings into GVRAMflag and bits 14-16 of CRTCflag. drawScreen compares the flags with the ones
 * stored for the buffer page to choose a full redraw (updateScr_*) or a cell-by-cell one
 * (updateChr_*). getVRAM decodes each text row into the page's back copy of screen, and execDMAw
 * sets bit 0x800 in cells under written graphic bytes so the incremental passes find them.
 */
package hal8999.j80.pc80.crtc;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.util.JPanel80;
import hal8999.util.Utilities80;

/**
 * GVRAMmode is GVRAMtype (0 or 4, taken from bit 7 of the 0x33 value) ORed with its own low two
 * bits, so it ranges over 0-7. The mode 4 to 7 drawing methods and their plane state are declared
 * in this class.
 */
public final class CrtcSR extends CrtcII {
  /**
   * Last setData0x33 value masked with 0xdc. Bits 7, 4, 3 and 2 are acted on; bit 6 only takes
   * part in change detection and in what getData0x33 returns.
   */
  private int sw0x33;
  /**
   * Last setData0x53 value masked to seven bits. setGVRAMflag uses only as many low bits as the
   * current mode reads: 2 in mode 4, 3 in mode 5, 4 in mode 6 and 7 in mode 7.
   */
  private int sw0x53;
  /**
   * True in modes 2, 6 and 7, where graphic bits pick between background and character color
   * inside text cells. With text off, drawScreen then takes the screenOff branch instead of
   * drawing graphics.
   */
  private boolean GVRAMattr;
  /**
   * Set by setGVRAMflag when all of the mode's 0x53 hide bits are set: bit 1 in mode 4, bits 1-2
   * in mode 5, bits 1-3 in mode 6, bits 1-6 in mode 7. drawScreen then treats graphics as if
   * GVRAMoff were set.
   */
  private boolean GVRAMhide;
  /**
   * Cleared when bit 0 of the 0x53 value is set. While false, getVRAM feeds zero character codes
   * and drops decoration bits, and setCursorMode keeps the cursor off.
   */
  private boolean GVRAMtext;
  /**
   * 24-bit masks ANDed with GVRAM words, where each byte keeps or removes one color byte. mask0
   * and mask1 belong to the planes at offset 0 and 0x2000; maskF and maskB are the same masks
   * assigned to the mode 5 front and back planes.
   */
  private int GVRAMmask0;
  private int GVRAMmaskF;
  private int GVRAMmask1;
  private int GVRAMmaskB;
  /**
   * Word offsets (0x0000 or 0x2000) of the mode 5 front and back planes. Bit 2 of the 0x33 value
   * swaps them.
   */
  private int GVRAMoffsetF;
  private int GVRAMoffsetB;
  /**
   * True when bit 3 of the 0x33 value is clear. Modes 4 and 5 then draw every graphic dot first
   * and the text afterwards; when false they fill with color0, draw the text, and lay nonzero
   * graphic dots over it.
   */
  private boolean GVRAMoffsetT;
  /**
   * BUSRQ_S is fixed at 0xb0 by the constructor. BUSRQ_N80 is either that value or 0, depending on
   * bit 8 of the version word.
   */
  private int BUSRQ_S;
  private int BUSRQ_N80;
  /**
   * paletteD maps each of the 8 dot codes to a colorCRT index set by setData0x5X. colorDOT caches
   * the resulting colors and is rebuilt by updatePalette.
   */
  private int[] paletteD;
  private int[] colorDOT;

  public CrtcSR(final j80cfg config,
                final int version,
                final JPanel80 panel,
                final IntCtrler80 intCtrler,
                final int[] vram,
                final int[] gvram) {
    super ( config, panel, intCtrler, vram, gvram, 256 );
    PCGoffset1 = 0x000;
    BUSRQ_S = 0xb0;
    // Must come before resetSR below, because its setWAIT call reads BUSRQ_N80, which this sets.
    setN80Speed ( version );
    paletteD = new int[8];
    colorDOT = new int[8];
    // colorTXT is the same array object as colorCRT, so text colors follow every palette change
    // without a copy.
    colorTXT = colorCRT;
    setDisplay ( config.display[0], false );
    // Puts text on, graphic type 0 and an identity palette in place before colorDOT and the DMA
    // figures are derived from that state. paletteD and colorDOT must already be allocated, as
    // they are two lines above.
    resetSR ( false );
    updatePalette();
    setDMAcost();
    setDMAstep();
  }

  /**
   * Runs the constructor's derivation steps again after the register reset. Integer.MIN_VALUE then
   * requests a full redraw so every page is drawn whole.
   */
  public void reset ( final boolean force ) {
    resetSR ( force );
    updatePalette();
    setDMAcost();
    setDMAstep();
    setRefresh ( Integer.MIN_VALUE );
  }

  /**
   * After resetII, clears this class's register copies, then recomputes the wait figures. setWAIT
   * runs last because BUSRQ_COST depends on the GVRAMtype set here.
   */
  private void resetSR ( final boolean force ) {
    resetII ( force );
    GVRAMtype   = 0;
    GVRAMattr   = false;
    GVRAMhide   = false;
    GVRAMtext   = true;
    sw0x31   = 0;
    colorXidx   = 0;
    // With both copies at 0, a later write that masks to 0 counts as no change and recalculates
    // nothing.
    sw0x33 = 0;
    sw0x53 = 0;
    initPalette();
    setWAIT();
  }

  /**
   * Example: value 0x9c stays 0x9c after masking. It sets PCGoffset1 to 0x200, GVRAMtype to 4 and
   * DMAmask to 0x8000, and leaves GVRAMoffsetT false because bit 3 is set.
   */
  public void setData0x33 ( final int value ) {
    final int sw33 = value & 0xdc;
    // Writes that differ only in the ignored bits 0, 1 and 5 return here without any effect.
    if ( sw33 == sw0x33 ) { return; }
    // Done before the next check, so a change in bit 4 alone still switches PCGoffset1. getVRAM
    // ORs PCGoffset1 into the cell attributes.
    PCGoffset1 = ( sw33 & 0x10 ) == 0 ? 0 : 0x200;
    // If bits 7, 3 and 2 are unchanged, mode, wait and flag state do not depend on this write, so
    // only the stored copy is updated.
    if ( ( sw0x33 & 0x8c ) == ( sw33 & 0x8c ) ) {
      sw0x33 = sw33;
      return;
    }
    sw0x33 = sw33;
    // Moves bit 7 down to bit 2: 0x80 >>> 5 = 4, so the type is always 0 or 4.
    GVRAMtype = ( sw33 & 0x80 ) >>> 5;
    // DMAmask is ORed into every VRAM address getVRAM reads. 0xc000 confines text reads to
    // 0xc000-0xffff for type 0; 0x8000 confines them to 0x8000-0xffff for type 4.
    DMAmask = ( GVRAMtype == 0 ) ? 0xc000 : 0x8000;
    // Keeps the low two mode bits and replaces bit 2. For example, mode 2 becomes mode 6 when the
    // type turns to 4.
    GVRAMmode = GVRAMtype | ( GVRAMmode & 0x3 );
    // setWAIT and setDMAcost need the new GVRAMtype. setGVRAMflag needs the new GVRAMmode and
    // sw0x33, so all three follow the assignments above.
    setWAIT();
    setDMAcost();
    setGVRAMflag();
    // Set after setGVRAMflag, which does not read it. Only the mode 4 and 5 drawing paths use it.
    GVRAMoffsetT = ( sw33 & 0x08 ) == 0;
    // Modes 0-3 and 4-7 encode GVRAMflag differently and can give equal flags: redraw in full.
    setRefresh ( Integer.MIN_VALUE );
  }

  /**
   * Prints the value in hex to standard output and changes no state.
   */
  public void setData0x52 ( final int value ) {
    System.out.println ( "0x52 : 0x" + Utilities80.toHex ( value, 1 ) );
    return;
  }

  /**
   * Order matters: sw0x53 must hold the new bits before setGVRAMflag reads it, and GVRAMtext must
   * be updated before setCursorMode derives CURSORon from it.
   */
  public void setData0x53 ( final int value ) {
    final int sw53 = value & 0x7f;
    if ( sw53 == sw0x53 ) { return; }
    sw0x53 = sw53;
    // In modes 4-7 the new bits enter GVRAMflag. The next drawScreen therefore sees a flag
    // mismatch and redraws fully without an explicit setRefresh.
    setGVRAMflag();
    // Tested on the unmasked value; bit 0 is the same either way.
    GVRAMtext = ( value & 1 ) == 0;
    // Passes only mode bits 1-2. setCursorMode recomputes bit 0 from the new GVRAMtext.
    setCursorMode ( ( CRTCcurMode & 0x6 ) );
    return;
  }

  /**
   * index picks one of the 8 palette entries, and any index outside 0-7 throws. value & 7 is the
   * colorCRT index it maps to. setGVRAMflag follows because modes 4 and 5 take the background
   * color0 from paletteD[0].
   */
  public void setData0x5X ( final int index, final int value ) {
    final int colorNo = value & 7;
    if ( colorNo == paletteD[index] ) { return; }
    paletteD[index] = colorNo;
    colorDOT[index] = colorCRT[colorNo];
    setGVRAMflag();
    // Palette entries are not part of the flags drawScreen compares, so a full redraw must be
    // requested explicitly.
    setRefresh ( Integer.MIN_VALUE );
    return;
  }

  /**
   * Sets GVRAMselect and recomputes the DMA cost only when the value actually changes; repeated
   * calls return at once.
   */
  public void setData0x5X() {
    if ( GVRAMselect ) { return; }
    GVRAMselect = true;
    setDMAcost();
    return;
  }

  /**
   * Counterpart of the no-argument setData0x5X: clears GVRAMselect and recomputes the DMA cost
   * only on a change.
   */
  public void setData0x5F() {
    if ( !GVRAMselect ) { return; }
    GVRAMselect = false;
    setDMAcost();
    return;
  }

  /**
   * Returns the stored value, which is the last accepted write masked with 0xdc, not the raw byte.
   */
  public int getData0x33() {
    return sw0x33;
  }

  /**
   * Bit 0 of CRTCcurMode is derived here rather than taken from mode: the cursor shows only when
   * CRTCcursor is set and text is enabled. Example: mode 2 with both true gives CRTCcurMode 3 and
   * BLINK_CRTC[3]; with text off it gives 2 and BLINK_CRTC[2].
   */
  protected void setCursorMode ( final int mode ) {
    CURSORon = CRTCcursor && GVRAMtext;
    CRTCcurMode = mode | ( CURSORon ? 1 : 0 );
    blinkCRTC = BLINK_CRTC [ CRTCcurMode & 3 ];
    return;
  }

  /**
   * Recomputes derived display state from GVRAMmode, sw0x33, sw0x53, paletteD and colorXidx. It
   * encodes every input that affects drawing into GVRAMflag and CRTCflag bits 14-16, so drawScreen
   * redraws everything whenever one of them changes.
   */
  protected void setGVRAMflag() {
    if ( GVRAMmode < 4 ) {
      GVRAMattr = GVRAMmode == 2;
      // In modes 0-3 the mode sits in bits 14-16 and colorXidx from bit 17. Example: mode 3 with
      // colorXidx 5 gives 0xc000 | 0xa0000 = 0xac000.
      GVRAMflag = colorXidx << 17 | GVRAMmode << 14;
      // The background index of modes 4-7 in CRTCflag bits 14-16 would overlap GVRAMmode.
      CRTCflag &= 0xfffe3fff;
      // In modes 0-3 the background is always colorCRT[0], and colorX also fills column 3 of both
      // colorMK2 rows.
      color0 = colorCRT[0];
      colorX = colorCRT[colorXidx];
      colorMK2[0][3] = colorX;
      colorMK2[1][3] = colorX;
      return;
    }
    // Modes 4-7: each case keeps only the 0x33 and 0x53 bits the mode reads in sw33 and sw53, so
    // other bits cannot force redraws, and it chooses the background index bgIdx.
    int bgIdx = 0;
    int sw33 = 0;
    int sw53 = 0;
    switch ( GVRAMmode ) {
      // Mode 4 hides graphics with 0x53 bit 1. The background is palette entry 0 unless graphics
      // are off or hidden, in which case it is colorCRT[0].
      case 4:
        sw33 = sw0x33 & 0x0c;
        sw53 = sw0x53 & 0x03;
        GVRAMattr = false;
        GVRAMhide = ( sw53 & 0x02 ) == 0x02;
        bgIdx = GVRAMoff || GVRAMhide ? 0 : paletteD[0];
        break;
      // Mode 5: 0x53 bits 1 and 2 blank plane 0 and plane 1 through zero masks, both set hides
      // graphics, and 0x33 bit 2 decides which plane is in front. Example: sw53 0x04 with 0x33 bit
      // 2 clear gives front plane 0 at offset 0 with mask 0xffffff, and back plane 1 at 0x2000
      // with mask 0.
      case 5:
        sw33 = sw0x33 & 0x0c;
        sw53 = sw0x53 & 0x07;
        GVRAMattr = false;
        GVRAMhide = ( sw53 & 0x06 ) == 0x06;
        GVRAMmask1 = ( sw53 & 0x04 ) == 0 ? 0xffffff : 0;
        GVRAMmask0 = ( sw53 & 0x02 ) == 0 ? 0xffffff : 0;
        if ( ( sw33 & 0x04 ) == 0x04 ) {
          GVRAMmaskF = GVRAMmask1;
          GVRAMmaskB = GVRAMmask0;
          GVRAMoffsetF = 0x2000;
          GVRAMoffsetB = 0x0000;
        } else {
          GVRAMmaskF = GVRAMmask0;
          GVRAMmaskB = GVRAMmask1;
          GVRAMoffsetF = 0x0000;
          GVRAMoffsetB = 0x2000;
        }
        bgIdx = GVRAMoff || GVRAMhide ? 0 : paletteD[0];
        break;
      // Mode 6: 0x53 bits 3, 2 and 1 remove GVRAM bytes 2, 1 and 0 through GVRAMmask0, and all
      // three set hides graphics. Example: sw53 0x05 keeps bytes 2 and 0, mask 0xff00ff. 0x33 bits
      // are left out of the flags and the background follows colorXidx.
      case 6:
        sw33 = 0;
        sw53 = sw0x53 & 0x0f;
        GVRAMattr = true;
        GVRAMhide = ( sw53 & 0x0e ) == 0x0e;
        GVRAMmask0 = ( ( ( sw53 & 0x08 ) == 0 ) ? 0xff0000 : 0 ) |
                     ( ( ( sw53 & 0x04 ) == 0 ) ? 0x00ff00 : 0 ) |
                     ( ( ( sw53 & 0x02 ) == 0 ) ? 0x0000ff : 0 );
        bgIdx = colorXidx;
        break;
      // Mode 7 uses the same per-byte masks: bits 6-4 for the plane at 0x2000 (mask1) and bits 3-1
      // for the plane at 0 (mask0). Graphics are hidden only when all six bits are set.
      default:
        sw33 = 0;
        sw53 = sw0x53 & 0x7f;
        GVRAMattr = true;
        GVRAMhide = ( sw53 & 0x7e ) == 0x7e;
        GVRAMmask1 = ( ( ( sw53 & 0x40 ) == 0 ) ? 0xff0000 : 0 ) |
                     ( ( ( sw53 & 0x20 ) == 0 ) ? 0x00ff00 : 0 ) |
                     ( ( ( sw53 & 0x10 ) == 0 ) ? 0x0000ff : 0 );
        GVRAMmask0 = ( ( ( sw53 & 0x08 ) == 0 ) ? 0xff0000 : 0 ) |
                     ( ( ( sw53 & 0x04 ) == 0 ) ? 0x00ff00 : 0 ) |
                     ( ( ( sw53 & 0x02 ) == 0 ) ? 0x0000ff : 0 );
        bgIdx = colorXidx;
        break;
    }
    // In modes 4-7, CRTCflag bits 14-16 carry the background index. The mask 0xfffe3fff clears
    // exactly those three bits first.
    CRTCflag = ( CRTCflag & 0xfffe3fff ) | bgIdx << 14;
    // Layout: mode in bits 17-19, sw53 from bit 20, sw33 from bit 25. Example: mode 5, sw53 0x04
    // and sw33 0x04 give 0x8000000 | 0x400000 | 0xa0000 = 0x84a0000.
    GVRAMflag = sw33 << 25 | sw53 << 20 | GVRAMmode << 17;
    // color0 is the background passed to fillRect and to the mode 6 and 7 helpers.
    color0 = colorCRT[bgIdx];
    return;
  }

  /**
   * Returns the cost of one read access and takes 6 units from DMAstate when at least 6 are
   * pending. Example with graphics on: DMAstate 14 returns 9 (8 left), then 9 (2 left), then 3
   * while 2 remain.
   */
  public int execDMAr() {
    // With graphics off the base cost is 0 and a pending step costs 6. With graphics on, the base
    // is 3 and a pending step costs 9.
    if ( GVRAMoff ) {
      if ( DMAstate >= 6 ) {
        DMAstate -= 6;
        return 6;
      }
      return 0;
    }
    if ( DMAstate >= 6 ) {
      DMAstate -= 6;
      return 9;
    }
    return 3;
  }

  /**
   * Same accounting as the version above, except that with graphics off the caller's cost is
   * added. With graphics on the cost argument is ignored and the fixed 3 or 9 is returned.
   */
  public int execDMAr ( final int cost ) {
    if ( GVRAMoff ) {
      if ( DMAstate >= 6 ) {
        DMAstate -= 6;
        return 6 + cost;
      }
      return cost;
    }
    if ( DMAstate >= 6 ) {
      DMAstate -= 6;
      return 9;
    }
    return 3;
  }

  /**
   * Besides returning a cost, marks the text cell under the written GVRAM word with bit 0x800 in
   * the copy of every page that flipPage points to, which is the copy drawn last. The text paths
   * compare fresh getVRAM output, which lacks 0x800, against that copy; the graphic-only paths
   * scan it for the bit. Either way the cell is redrawn.
   */
  public int execDMAw ( final int address ) {
    int offset;
    switch ( GVRAMmode ) {
      // Modes 5 and 7 keep 40 words per graphic row in two planes 0x2000 words apart. Masking with
      // 0x1fff maps a write to either plane onto the same cell.
      case 0x5:
      case 0x7:
        offset = address & 0x1fff;
        // 8000 is 200 graphic rows of 40 words, the most the 400-line drawing loops read; higher
        // offsets mark nothing.
        if ( offset >= 8000 ) { break; }
        // offset / (CRTCcolH200 * 40) selects the text row of 80 cells, and each 16-dot word
        // covers two 8-dot cells. Example: CRTCcolH200 10 and offset 1234 give 1234 / 400 = 3, so
        // 240, plus (1234 % 40) * 2 = 68, which is cell 308.
        offset = ( offset / ( CRTCcolH200 * 40 ) ) * 80 + ( offset % 40 ) * 2;
        for ( int page = 0; page < bufferMax; page++ ) {
          screen[page][flipPage[page]][offset] |= 0x0000800;
        }
        GVRAMupdate = true;
        break;
      default:
        // The other modes use 80 words per graphic row, so 16000 covers 200 rows. The address is
        // used here without masking.
        if ( address >= 16000 ) { break; }
        // Example: CRTCcolH200 8 and address 700 give 700 / 640 = 1, so 80, plus 700 % 80 = 60,
        // which is cell 140.
        offset = ( address / ( CRTCcolH200 * 80 ) ) * 80 + address % 80;
        // A 16-dot character occupies two cells, and the drawing loops read only the even one, so
        // the mark goes there.
        if ( CRTCchrW == 16 ) {
          offset = offset & 0xfffe;
        }
        for ( int page = 0; page < bufferMax; page++ ) {
          screen[page][flipPage[page]][offset] |= 0x0000800;
        }
        GVRAMupdate = true;
        break;
    }
    // Same cost scheme as execDMAr, with 5 and 11 instead of 3 and 9 while graphics are on.
    if ( GVRAMoff ) {
      if ( DMAstate >= 6 ) {
        DMAstate -= 6;
        return 6;
      }
      return 0;
    }
    if ( DMAstate >= 6 ) {
      DMAstate -= 6;
      return 11;
    }
    return 5;
  }

  /**
   * Chooses among three paths. With text on, per-page buffers are keyed by the text start address.
   * With text off and nothing drawable, the screenOff state applies. Otherwise only graphics are
   * drawn. In each drawing path, a flag mismatch with the stored flags means a full redraw, and a
   * match means an incremental update.
   */
  protected void drawScreen() {
    if ( TEXTon ) {
      // The text start address identifies the buffer page, so screens at different addresses keep
      // separate images.
      final int address = ( DMAadd | DMAmask ) & 0xffff;
      int page = -1;
      // Linear search of bufferTable. A miss takes the next page in round-robin order and replaces
      // whatever address that page held.
      for ( int i = 0; i < bufferMax; i++ ) {
        if ( bufferTable[i] == address ) {
          page = i;
          break;
        }
      }
      if ( page == -1 ) {
        if ( ++bufferLast >= bufferMax ) {
          bufferLast = 0;
        }
        page = bufferLast;
        bufferTable[page] = address;
      }
      // screen[page] holds two copies. flip is the one drawn last; back is filled by getVRAM now
      // and becomes flip at the end of this call.
      final int flip = flipPage[page];
      final int back = flip ^ 1;
      int flags;
      // Graphics visible: the combined CRTCflag | GVRAMflag must equal the stored flags for an
      // incremental update.
      if ( !GVRAMoff && !GVRAMhide ) {
        flags  = CRTCflag | GVRAMflag;
        if ( flags == bufferFlag[page] ) {
          // After a page switch or a return from screenOff, pixel[page] holds this page's last
          // image but another image was shown. Only changed cells are re-rendered, but the whole
          // area is repainted.
          redrawAll = redrawAll || screenOff || page != bufferPage;
          screenOff = false;
          bufferPage = page;
          // Modes 0 and 1 share updateChr_1; every other mode has its own method.
          switch ( GVRAMmode ) {
            case 0x0:
              updateChr_1 ( page, back, flip, address );
              break;
            case 0x1:
              updateChr_1 ( page, back, flip, address );
              break;
            case 0x2:
              updateChr_2 ( page, back, flip, address );
              break;
            case 0x3:
              updateChr_3 ( page, back, flip, address );
              break;
            case 0x4:
              updateChr_4 ( page, back, flip, address );
              break;
            case 0x5:
              updateChr_5 ( page, back, flip, address );
              break;
            case 0x6:
              updateChr_6 ( page, back, flip, address );
              break;
            case 0x7:
              updateChr_7 ( page, back, flip, address );
              break;
          }
        } else {
          screenOff = false;
          bufferPage = page;
          switch ( GVRAMmode ) {
            case 0x0:
              updateScr_1 ( page, back );
              break;
            case 0x1:
              updateScr_1 ( page, back );
              break;
            case 0x2:
              updateScr_2 ( page, back );
              break;
            case 0x3:
              updateScr_3 ( page, back );
              break;
            case 0x4:
              updateScr_4 ( page, back );
              break;
            case 0x5:
              updateScr_5 ( page, back );
              break;
            case 0x6:
              updateScr_6 ( page, back );
              break;
            case 0x7:
              updateScr_7 ( page, back );
              break;
          }
        }
      } else {
        // Graphics off or hidden: only CRTCflag counts, and bit 30 of the stored flags is left out
        // of the comparison.
        flags  = CRTCflag;
        if ( flags == ( bufferFlag[page] & 0xbfffffff ) ) {
          redrawAll = redrawAll || screenOff || page != bufferPage;
          screenOff = false;
          bufferPage = page;
          updateChr ( page, back, flip, address );
        } else {
          screenOff = false;
          bufferPage = page;
          updateScr ( page, back );
        }
      }
      // Records what this frame used so the next call can compare: the flags, the swapped copy,
      // the blink phases and the cursor state that the updateChr methods read.
      bufferFlag[page] = flags;
      redrawAll = false;
      GVRAMupdate = false;
      flipPage[page] = back;
      blinkA[page]   = blinkATTR[CRTCblkIdx];
      blinkC[page]   = blinkCRTC[CRTCblkIdx];
      cursor[page]   = CURSORon;
      cursorX[page]  = CRTCcursorX;
      cursorY[page]  = CRTCcursorY;
    } else if ( GVRAMoff || GVRAMhide || GVRAMattr ) {
      if ( screenOff ) { return; }
      screenOff = true;
      crt.paintImmediately ( 0, 0, 640, 400 );
    } else {
      // Graphics only: works on the last page, bufferPage, and compares GVRAMflag alone.
      // setGVRAMflag sets GVRAMattr in modes 2, 6 and 7, which therefore take the branch above
      // instead.
      final int flags = GVRAMflag;
      if ( flags == bufferFlag[bufferPage] ) {
        redrawAll = redrawAll || screenOff;
        screenOff = false;
        // Redraws only when execDMAw reported a write or the whole image must be repainted.
        if ( GVRAMupdate || redrawAll ) {
          switch ( GVRAMmode ) {
            case 0x0:
              updateChr_1();
              break;
            case 0x1:
              updateChr_1();
              break;
            case 0x3:
              updateChr_3();
              break;
            case 0x4:
              updateChr_4();
              break;
            case 0x5:
              updateChr_5();
              break;
          }
        }
      } else {
        screenOff = false;
        switch ( GVRAMmode ) {
          case 0x0:
            updateScr_1();
            break;
          case 0x1:
            updateScr_1();
            break;
          case 0x3:
            updateScr_3();
            break;
          case 0x4:
            updateScr_4();
            break;
          case 0x5:
            updateScr_5();
            break;
        }
      }
      // The page is not flipped here, because the graphic-only methods work in the copy flipPage
      // already points to.
      bufferFlag[bufferPage] = flags;
      redrawAll = false;
      GVRAMupdate = false;
    }
    return;
  }

  /**
   * Full redraw for mode 4 with text. It fills the area below the text rows with color0, layers
   * graphic and text in the order GVRAMoffsetT gives, converts every row through getVRAM into
   * screen[page][back], and then pushes and paints the whole 640x400 image.
   */
  private void updateScr_4 ( final int page, final int back ) {
    // A cell goes to drawTeXt when its 0x4000 bit equals revMask, XOR whether it is the cursor
    // cell in a visible blink phase. CRTCreverse flips which bit value that is.
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int px = 0;
    int py = 0;
    int offset = 0;
    // Pixel height of the text rows. For example, 25 rows of 16 lines give 400, and nothing is
    // filled below.
    final int screenH = CRTCscreenH * CRTCcolH400;
    // stepX is 1 for 8-dot characters and 2 for 16-dot ones. offset then skips the odd cells, so
    // each row always spans 80 slots.
    final int stepX   = CRTCchrW >>> 3;
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    if ( screenH < 400 ) {
      fillRect ( pixel[page], 0, screenH, 640, 400 - screenH, color0 );
    }
    // GVRAMoffsetT true: every graphic dot is drawn first and the text over it. False: color0 goes
    // below, then the text, then the nonzero graphic dots after the loop.
    if ( GVRAMoffsetT ) {
      drawGraphic_0c ( pixel[page], 0, 0, 640, screenH );
    } else {
      fillRect ( pixel[page], 0, 0, 640, screenH, color0 );
    }
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, stepX, row );
      final boolean curRow = cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += stepX ) {
        final int chrData = screen[page][back][offset];
        if ( ( ( ( chrData & 0x00004000 ) == revMask ) ^ 
               ( curRow && ( col == CRTCcursorX ) ) ) ) {
          // Bits 20 and up of the cell word index colorTXT; getVRAM places the color in bits
          // 20-22.
          drawTeXt ( pixel[page], px, py,
                     chrData, colorTXT[chrData >>> 20], blinkT );
        } else {
          drawText ( pixel[page], px, py,
                     chrData, colorTXT[chrData >>> 20], blinkT );
        }
        offset += stepX;
        px += CRTCchrW;
      }
      px  = 0;
      py += CRTCcolH400;
    }
    if ( !GVRAMoffsetT ) {
      drawGraphic_0 ( pixel[page], 0, 0, 640, screenH );
    }
    mis[page].newPixels ( 0, 0, 640, 400 );
    crt.paintImmediately ( 0, 0, 640, 400 );
  }

  /**
   * Mode 5 version of updateScr_4. A graphic word spans 16 pixels, so with 8-dot characters each
   * step handles two cells, the left at px and the right at px + 8, from a row fetched with stepX
   * 1. 16-dot characters take one cell per step with stepX 2.
   */
  private void updateScr_5 ( final int page, final int back ) {
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int px = 0;
    int py = 0;
    int offset = 0;
    final int screenH = CRTCscreenH * CRTCcolH400;
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    if ( screenH < 400 ) {
      fillRect ( pixel[page], 0, screenH, 640, 400 - screenH, color0 );
    }
    if ( GVRAMoffsetT ) {
      drawGraphic_1c ( pixel[page], 0, 0, 640, screenH );
    } else {
      fillRect ( pixel[page], 0, 0, 640, screenH, color0 );
    }
    if ( CRTCchrW == 8 ) {
      for ( int row = 0; row < CRTCscreenH; row++ ) {
        getVRAM ( page, back, offset, 1, row );
        final boolean curRow = cursorBlink && ( row == CRTCcursorY );
        for ( int col = 0; col < 80; col += 2 ) {
          // col1dt is the right cell of the pair, used for its cursor test.
          final int col1dt = col + 1;
          int chrData = screen[page][back][offset++];
          if ( ( ( ( chrData & 0x00004000 ) == revMask ) ^
                 ( curRow && ( col == CRTCcursorX ) ) ) ) {
            drawTeXt ( pixel[page], px, py,
                       chrData, colorTXT[chrData >>> 20], blinkT );
          } else {
            drawText ( pixel[page], px, py,
                       chrData, colorTXT[chrData >>> 20], blinkT );
          }
          chrData = screen[page][back][offset++];
          if ( ( ( ( chrData & 0x00004000 ) == revMask ) ^
                 ( curRow && ( col1dt == CRTCcursorX ) ) ) ) {
            drawTeXt ( pixel[page], px+8, py,
                       chrData, colorTXT[chrData >>> 20], blinkT );
          } else {
            drawText ( pixel[page], px+8, py,
                       chrData, colorTXT[chrData >>> 20], blinkT );
          }
          px += 16;
        }
        px = 0;
        py += CRTCcolH400;
      }
      if ( !GVRAMoffsetT ) {
        drawGraphic_1 ( pixel[page], 0, 0, 640, screenH );
      }
      mis[page].newPixels ( 0, 0, 640, 400 );
      crt.paintImmediately ( 0, 0, 640, 400 );
      return;
    }
    // 16-dot characters: one cell per 16 pixels, with odd offsets skipped.
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, 2, row );
      final boolean curRow = cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += 2 ) {
        final int chrData = screen[page][back][offset];
        if ( ( ( ( chrData & 0x00004000 ) == revMask ) ^
               ( curRow && ( col == CRTCcursorX ) ) ) ) {
          drawTeXt ( pixel[page], px, py,
                     chrData, colorTXT[chrData >>> 20], blinkT );
        } else {
          drawText ( pixel[page], px, py,
                     chrData, colorTXT[chrData >>> 20], blinkT );
        }
        offset += 2;
        px += 16;
      }
      px = 0;
      py += CRTCcolH400;
    }
    if ( !GVRAMoffsetT ) {
      drawGraphic_1 ( pixel[page], 0, 0, 640, screenH );
    }
    mis[page].newPixels ( 0, 0, 640, 400 );
    crt.paintImmediately ( 0, 0, 640, 400 );
  }

  /**
   * Mode 6 has no separate graphic layer. drawGraphic_A0 paints each cell from GVRAM in color0 or
   * the character's color, swapped when reversed or at the visible cursor, and returns the color
   * drawText then uses.
   */
  private void updateScr_6 ( final int page, final int back ) {
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int px = 0;
    int py = 0;
    int offset = 0;
    final int screenH = CRTCscreenH * CRTCcolH400;
    final int stepX   = CRTCchrW >>> 3;
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    if ( screenH < 400 ) {
      fillRect ( pixel[page], 0, screenH, 640, 400 - screenH, color0 );
    }
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, stepX, row );
      final boolean curRow = cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += stepX ) {
        final int chrData = screen[page][back][offset];
        // The graphic fill is an argument, so it runs before drawText draws over the same cell.
        drawText (
          pixel[page], px, py,
          chrData,
          drawGraphic_A0 (
            pixel[page], px, py, CRTCchrW, CRTCcolH400,
            color0, colorTXT[chrData >>> 20],
            ( ( chrData & 0x00004000 ) == revMask ) ^
            ( curRow && ( col == CRTCcursorX ) ) ),
          blinkT );
        offset += stepX;
        px += CRTCchrW;
      }
      px  = 0;
      py += CRTCcolH400;
    }
    mis[page].newPixels ( 0, 0, 640, 400 );
    crt.paintImmediately ( 0, 0, 640, 400 );
  }

  /**
   * Mode 7: with 8-dot characters each 16-pixel graphic word is split by drawGraphic_A1. bitPos 4
   * gives the left cell the high nibble and bitPos 0 gives the right cell the low nibble; 16-dot
   * characters use the whole byte.
   */
  private void updateScr_7 ( final int page, final int back ) {
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int px = 0;
    int py = 0;
    int offset = 0;
    final int screenH = CRTCscreenH * CRTCcolH400;
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    if ( screenH < 400 ) {
      fillRect ( pixel[page], 0, screenH, 640, 400 - screenH, color0 );
    }
    if ( CRTCchrW == 8 ) {
      for ( int row = 0; row < CRTCscreenH; row++ ) {
        getVRAM ( page, back, offset, 1, row );
        final boolean curRow = cursorBlink && ( row == CRTCcursorY );
        for ( int col = 0; col < 80; col += 2 ) {
          final int col1dt = col + 1;
          int chrData = screen[page][back][offset++];
          drawText (
            pixel[page], px, py,
            chrData,
            drawGraphic_A1 (
              pixel[page], px, py, CRTCcolH400,
              color0, colorTXT[chrData >>> 20],
              ( ( chrData & 0x00004000 ) == revMask ) ^
              ( curRow && ( col == CRTCcursorX ) ), 4 ),
            blinkT );
          chrData = screen[page][back][offset++];
          // px rather than px + 8 is passed, because drawGraphic_A1 adds the 8 itself when bitPos
          // is 0.
          drawText (
            pixel[page], px+8, py,
            chrData,
            drawGraphic_A1 (
              pixel[page], px, py, CRTCcolH400,
              color0, colorTXT[chrData >>> 20],
              ( ( chrData & 0x00004000 ) == revMask ) ^
              ( curRow && ( col1dt == CRTCcursorX ) ), 0 ),
            blinkT );
          px += 16;
        }
        px = 0;
        py += CRTCcolH400;
      }
      mis[page].newPixels ( 0, 0, 640, 400 );
      crt.paintImmediately ( 0, 0, 640, 400 );
      return;
    }
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, 2, row );
      final boolean curRow = cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += 2 ) {
        final int chrData = screen[page][back][offset];
        drawText (
          pixel[page], px, py,
          chrData,
          drawGraphic_A1 (
            pixel[page], px, py, CRTCcolH400,
            color0, colorTXT[chrData >>> 20],
            ( ( chrData & 0x00004000 ) == revMask ) ^
            ( curRow && ( col == CRTCcursorX ) ) ),
          blinkT );
        offset += 2;
        px += 16;
      }
      px = 0;
      py += CRTCcolH400;
    }
    mis[page].newPixels ( 0, 0, 640, 400 );
    crt.paintImmediately ( 0, 0, 640, 400 );
  }

  /**
   * Incremental mode 4 update. It redraws cells whose new word differs from the last drawn copy
   * (including cells execDMAw marked), the old and new cursor cells, and cells with bit 0x2000
   * when the blink phase changed. It then paints the bounding box of the redrawn cells.
   */
  private void updateChr_4 ( final int page, final int back,
                             final int flip, final int address ) {
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int py = 0;
    int offset = 0;
    final int stepX   = CRTCchrW >>> 3;
    // crsPos: the cursor moved since this page was last drawn.
    final boolean crsPos =
      cursorX[page] != CRTCcursorX ||
      cursorY[page] != CRTCcursorY;
    // crsFlg: the cursor cell needs redrawing, either because the cursor is on and moved or
    // changed blink phase, or because it was switched on or off.
    final boolean crsFlg =
      ( CURSORon && ( crsPos || ( blinkCRTC[CRTCblkIdx] ^ blinkC[page] ) ) ) ||
      ( CURSORon ^ cursor[page] );
    // crsLast: the old cursor cell showed the cursor and must be redrawn without it after a move.
    final boolean crsLast =
      ( crsPos && cursor[page] && blinkC[page] );
    // blkFlg: the attribute blink phase changed, so every cell with bit 0x2000 is redrawn.
    final boolean blkFlg = blinkATTR[CRTCblkIdx] ^ blinkA[page];
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    int minX, maxX, minY, maxY;
    // With redrawAll the box is the whole screen (maxX + CRTCchrW = 640). Otherwise it starts
    // inverted, so maxX < minX at the end means nothing changed. Example: changed 8x16 cells at
    // (16, 32) and (40, 64) paint 32 x 48 pixels at (16, 32).
    if ( redrawAll ) {
      minX = 0;      maxX = 640 - CRTCchrW;
      minY = 0;      maxY = 400 - CRTCcolH400;
    } else {
      minX = 640;    maxX = 0;
      minY = 400;    maxY = 0;
    }
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, stepX, row );
      final boolean crsLastRow =
        crsLast && ( row == cursorY[page] );
      final boolean crsRow =
        crsFlg && ( row == CRTCcursorY );
      final boolean blkRow =
        cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += stepX ) {
        final int chrData = screen[page][back][offset];
        if ( ( chrData != screen[page][flip][offset] ) ||
             ( crsRow && ( col == CRTCcursorX ) ) ||
             ( crsLastRow && ( col == cursorX[page] ) ) ||
             ( blkFlg && ( chrData & 0x00002000 ) == 0x2000 ) ) {
          // col counts 8-dot columns for both character widths, so the pixel x is col * 8.
          final int pX = col << 3;
          if ( !redrawAll ) {
            if ( pX < minX ) { minX = pX      ; };
            if ( pX > maxX ) { maxX = pX      ; };
            if ( py < minY ) { minY = py      ; };
            if ( py > maxY ) { maxY = py      ; };
          }
          if ( GVRAMoffsetT ) {
            drawGraphic_0c ( pixel[page], pX, py, CRTCchrW, CRTCcolH400 );
          } else {
            fillRect ( pixel[page], pX, py, CRTCchrW, CRTCcolH400, color0 );
          }
          if ( ( ( ( chrData & 0x00004000 ) == revMask ) ^
                 ( blkRow && ( col == CRTCcursorX ) ) ) ) {
            drawTeXt (
              pixel[page], pX, py,
              chrData, colorTXT[chrData >>> 20], blinkT );
          } else {
            drawText (
              pixel[page], pX, py,
              chrData, colorTXT[chrData >>> 20], blinkT );
          }
          if ( !GVRAMoffsetT ) {
            drawGraphic_0 ( pixel[page], pX, py, CRTCchrW, CRTCcolH400 );
          }
          mis[page].newPixels ( pX, py, CRTCchrW, CRTCcolH400 );
        }
        offset += stepX;
      }
      py += CRTCcolH400;
    }
    if ( maxX < minX ) { return; }
    crt.paintImmediately ( minX, minY,
                           maxX + CRTCchrW   - minX,
                           maxY + CRTCcolH400 - minY );
  }

  /**
   * Mode 5 incremental update. The graphic word under a cell pair is 16 pixels wide, so with 8-dot
   * characters the pair is redrawn together when either cell qualifies.
   */
  private void updateChr_5 ( final int page, final int back,
                             final int flip, final int address ) {
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int py = 0;
    int offset = 0;
    final boolean crsPos =
      cursorX[page] != CRTCcursorX ||
      cursorY[page] != CRTCcursorY;
    final boolean crsFlg =
      ( CURSORon && ( crsPos || ( blinkCRTC[CRTCblkIdx] ^ blinkC[page] ) ) ) ||
      ( CURSORon ^ cursor[page] );
    final boolean crsLast =
      ( crsPos && cursor[page] && blinkC[page] );
    final boolean blkFlg = blinkATTR[CRTCblkIdx] ^ blinkA[page];
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    int minX, maxX, minY, maxY;
    if ( redrawAll ) {
      // 624 = 640 - 16, the x of the last 16-pixel step.
      minX = 0;      maxX = 624;
      minY = 0;      maxY = 400 - CRTCcolH400;
    } else {
      minX = 640;    maxX = 0;
      minY = 400;    maxY = 0;
    }
    // 8-dot characters: the pair test combines both cells' words, cursor positions and blink bits.
    if ( CRTCchrW == 8 ) {
      for ( int row = 0; row < CRTCscreenH; row++ ) {
        getVRAM ( page, back, offset, 1, row );
        final boolean crsLastRow =
          crsLast && ( row == cursorY[page] );
        final boolean crsRow =
          crsFlg && ( row == CRTCcursorY );
        final boolean blkRow =
          cursorBlink && ( row == CRTCcursorY );
        for ( int col = 0; col < 80; col += 2 ) {
          final int col1dt = col + 1;
          final int chrData0 = screen[page][back][offset];
          final int chrData1 = screen[page][back][offset+1];
          if ( ( chrData0 != screen[page][flip][offset] ) ||
               ( chrData1 != screen[page][flip][offset+1] ) ||
               ( crsRow && ( ( col == CRTCcursorX ) ||
                              ( col1dt == CRTCcursorX ) ) ) ||
               ( crsLastRow && ( ( col == cursorX[page] ) ||
                              ( col1dt == cursorX[page] ) ) ) ||
               ( blkFlg && ( ( ( chrData0 & 0x00002000 ) == 0x2000 ) ||
                             ( ( chrData1 & 0x00002000 ) == 0x2000 ) ) ) ) {
            final int pX = col << 3;
            if ( !redrawAll ) {
              if ( pX < minX ) { minX = pX      ; };
              if ( pX > maxX ) { maxX = pX      ; };
              if ( py < minY ) { minY = py      ; };
              if ( py > maxY ) { maxY = py      ; };
            }
            if ( GVRAMoffsetT ) {
              drawGraphic_1c ( pixel[page], pX, py, 16, CRTCcolH400 );
            } else {
              fillRect ( pixel[page], pX, py, 16, CRTCcolH400, color0 );
            }
            if ( ( ( ( chrData0 & 0x00004000 ) == revMask ) ^
                   ( blkRow && ( col == CRTCcursorX ) ) ) ) {
              drawTeXt ( pixel[page], pX, py,
                         chrData0, colorTXT[chrData0 >>> 20], blinkT );
            } else {
              drawText ( pixel[page], pX, py,
                         chrData0, colorTXT[chrData0 >>> 20], blinkT );
            }
            if ( ( ( ( chrData1 & 0x00004000 ) == revMask ) ^
                   ( blkRow && ( col1dt == CRTCcursorX ) ) ) ) {
              drawTeXt ( pixel[page], pX+8, py,
                         chrData1, colorTXT[chrData1 >>> 20], blinkT );
            } else {
              drawText ( pixel[page], pX+8, py,
                         chrData1, colorTXT[chrData1 >>> 20], blinkT );
            }
            if ( !GVRAMoffsetT ) {
              drawGraphic_1 ( pixel[page], pX, py, 16, CRTCcolH400 );
            }
            mis[page].newPixels ( pX, py, 16, CRTCcolH400 );
          }
          offset += 2;
        }
        py += CRTCcolH400;
      }
      if ( maxX < minX ) { return; }
      crt.paintImmediately ( minX, minY, 
                             maxX + 16    - minX,
                             maxY + CRTCcolH400 - minY );
      return;
    }
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, 2, row );
      final boolean crsLastRow =
        crsLast && ( row == cursorY[page] );
      final boolean crsRow =
        crsFlg && ( row == CRTCcursorY );
      final boolean blkRow =
        cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += 2 ) {
        final int chrData = screen[page][back][offset];
        if ( ( chrData != screen[page][flip][offset] ) ||
             ( crsRow && ( col == CRTCcursorX ) ) ||
             ( crsLastRow && ( col == cursorX[page] ) ) ||
             ( blkFlg && ( chrData & 0x00002000 ) == 0x2000 ) ) {
          final int pX = col << 3;
          if ( !redrawAll ) {
            if ( pX < minX ) { minX = pX      ; };
            if ( pX > maxX ) { maxX = pX      ; };
            if ( py < minY ) { minY = py      ; };
            if ( py > maxY ) { maxY = py      ; };
          }
          if ( GVRAMoffsetT ) {
            drawGraphic_1c ( pixel[page], pX, py, 16, CRTCcolH400 );
          } else {
            fillRect ( pixel[page], pX, py, 16, CRTCcolH400, color0 );
          }
          if ( ( ( ( chrData & 0x00004000 ) == revMask ) ^
                 ( blkRow && ( col == CRTCcursorX ) ) ) ) {
            drawTeXt( pixel[page], pX, py,
                      chrData, colorTXT[chrData >>> 20], blinkT );
          } else {
            drawText( pixel[page], pX, py,
                      chrData, colorTXT[chrData >>> 20], blinkT );
          }
          if ( !GVRAMoffsetT ) {
            drawGraphic_1 ( pixel[page], pX, py, 16, CRTCcolH400 );
          }
          mis[page].newPixels ( pX, py, 16, CRTCcolH400 );
        }
        offset += 2;
      }
      py += CRTCcolH400;
    }
    if ( maxX < minX ) { return; }
    crt.paintImmediately ( minX, minY, 
                           maxX + 16    - minX,
                           maxY + CRTCcolH400 - minY );
  }

  /**
   * Incremental form of updateScr_6, using the same change tests as updateChr_4.
   */
  private void updateChr_6 ( final int page, final int back,
                             final int flip, final int address ) {
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int py = 0;
    int offset = 0;
    final int stepX   = CRTCchrW >>> 3;
    final boolean crsPos =
      cursorX[page] != CRTCcursorX ||
      cursorY[page] != CRTCcursorY;
    final boolean crsFlg =
      ( CURSORon && ( crsPos || ( blinkCRTC[CRTCblkIdx] ^ blinkC[page] ) ) ) ||
      ( CURSORon ^ cursor[page] );
    final boolean crsLast =
      ( crsPos && cursor[page] && blinkC[page] );
    final boolean blkFlg = blinkATTR[CRTCblkIdx] ^ blinkA[page];
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    int minX, maxX, minY, maxY;
    if ( redrawAll ) {
      minX = 0;      maxX = 640 - CRTCchrW;
      minY = 0;      maxY = 400 - CRTCcolH400;
    } else {
      minX = 640;    maxX = 0;
      minY = 400;    maxY = 0;
    }
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, stepX, row );
      final boolean crsLastRow =
        crsLast && ( row == cursorY[page] );
      final boolean crsRow =
        crsFlg && ( row == CRTCcursorY );
      final boolean blkRow =
        cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += stepX ) {
        final int chrData = screen[page][back][offset];
        if ( ( chrData != screen[page][flip][offset] ) ||
             ( crsRow && ( col == CRTCcursorX ) ) ||
             ( crsLastRow && ( col == cursorX[page] ) ) ||
             ( blkFlg && ( chrData & 0x00002000 ) == 0x2000 ) ) {
          final int pX = col << 3;
          if ( !redrawAll ) {
            if ( pX < minX ) { minX = pX      ; };
            if ( pX > maxX ) { maxX = pX      ; };
            if ( py < minY ) { minY = py      ; };
            if ( py > maxY ) { maxY = py      ; };
          }
          drawText (
            pixel[page], pX, py,
            chrData,
            drawGraphic_A0 (
              pixel[page], pX, py, CRTCchrW, CRTCcolH400,
              color0, colorTXT[chrData >>> 20],
              ( ( chrData & 0x00004000 ) == revMask ) ^
              ( blkRow && ( col == CRTCcursorX ) ) ),
            blinkT );
          mis[page].newPixels ( pX, py, CRTCchrW, CRTCcolH400 );
        }
        offset += stepX;
      }
      py += CRTCcolH400;
    }
    if ( maxX < minX ) { return; }
    crt.paintImmediately ( minX, minY,
                           maxX + CRTCchrW   - minX,
                           maxY + CRTCcolH400 - minY );
  }

  /**
   * Incremental form of updateScr_7, with the same pair handling as updateChr_5.
   */
  private void updateChr_7 ( final int page, final int back,
                             final int flip, final int address ) {
    final int revMask  = CRTCreverse ? 0 : 0x00004000;
    final boolean blinkT = !blinkATTR[CRTCblkIdx];
    int px = 0;
    int py = 0;
    int offset = 0;
    final boolean crsPos =
      cursorX[page] != CRTCcursorX ||
      cursorY[page] != CRTCcursorY;
    final boolean crsFlg =
      ( CURSORon && ( crsPos || ( blinkCRTC[CRTCblkIdx] ^ blinkC[page] ) ) ) ||
      ( CURSORon ^ cursor[page] );
    final boolean crsLast =
      ( crsPos && cursor[page] && blinkC[page] );
    final boolean blkFlg = blinkATTR[CRTCblkIdx] ^ blinkA[page];
    final boolean cursorBlink = blinkCRTC[CRTCblkIdx];
    int minX, maxX, minY, maxY;
    if ( redrawAll ) {
      minX = 0;      maxX = 640 - CRTCchrW;
      minY = 0;      maxY = 400 - CRTCcolH400;
    } else {
      minX = 640;    maxX = 0;
      minY = 400;    maxY = 0;
    }
    if ( CRTCchrW == 8 ) {
      for ( int row = 0; row < CRTCscreenH; row++ ) {
        getVRAM ( page, back, offset, 1, row );
        final boolean crsLastRow =
          crsLast && ( row == cursorY[page] );
        final boolean crsRow =
          crsFlg && ( row == CRTCcursorY );
        final boolean blkRow =
          cursorBlink && ( row == CRTCcursorY );
        for ( int col = 0; col < 80; col += 2 ) {
          final int col1dt = col + 1;
          final int chrData0 = screen[page][back][offset];
          final int chrData1 = screen[page][back][offset+1];
          if ( ( chrData0 != screen[page][flip][offset] ) ||
               ( chrData1 != screen[page][flip][offset+1] ) ||
               ( crsRow && ( ( col == CRTCcursorX ) ||
                              ( col1dt == CRTCcursorX ) ) ) ||
               ( crsLastRow && ( ( col == cursorX[page] ) ||
                              ( col1dt == cursorX[page] ) ) ) ||
               ( blkFlg && ( ( ( chrData0 & 0x00002000 ) == 0x2000 ) ||
                             ( ( chrData1 & 0x00002000 ) == 0x2000 ) ) ) ) {
            px = col << 3;
            if ( !redrawAll ) {
              if ( px < minX ) { minX = px               ; };
              if ( px > maxX ) { maxX = px               ; };
              if ( py < minY ) { minY = py               ; };
              if ( py > maxY ) { maxY = py               ; };
            }
            drawText (
              pixel[page], px, py,
              chrData0,
              drawGraphic_A1 (
                pixel[page], px, py, CRTCcolH400,
                color0, colorTXT[chrData0 >>> 20],
                ( ( chrData0 & 0x00004000 ) == revMask ) ^
                ( blkRow && ( col == CRTCcursorX ) ), 4 ),
              blinkT );
            drawText (
              pixel[page], px+8, py,
              chrData1,
              drawGraphic_A1 (
                pixel[page], px, py, CRTCcolH400,
                color0, colorTXT[chrData1 >>> 20],
                ( ( chrData1 & 0x00004000 ) == revMask ) ^
                ( blkRow && ( col1dt == CRTCcursorX ) ), 0 ),
              blinkT );
            mis[page].newPixels ( px, py, 16, CRTCcolH400 );
          }
          offset += 2;
          px += 16;
        }
        px = 0;
        py += CRTCcolH400;
      }
      if ( maxX < minX ) { return; }
      crt.paintImmediately ( minX, minY, 
                             maxX + 16               - minX,
                             maxY + CRTCcolH400 - minY );
      return;
    }
    for ( int row = 0; row < CRTCscreenH; row++ ) {
      getVRAM ( page, back, offset, 2, row );
      final boolean crsLastRow =
        crsLast && ( row == cursorY[page] );
      final boolean crsRow =
        crsFlg && ( row == CRTCcursorY );
      final boolean blkRow =
        cursorBlink && ( row == CRTCcursorY );
      for ( int col = 0; col < 80; col += 2 ) {
        final int chrData = screen[page][back][offset];
        if ( ( chrData != screen[page][flip][offset] ) ||
             ( crsRow && ( col == CRTCcursorX ) ) ||
             ( crsLastRow && ( col == cursorX[page] ) ) ||
             ( blkFlg && ( chrData & 0x00002000 ) == 0x2000 ) ) {
          px = col << 3;
          if ( !redrawAll ) {
            if ( px < minX ) { minX = px               ; };
            if ( px > maxX ) { maxX = px               ; };
            if ( py < minY ) { minY = py               ; };
            if ( py > maxY ) { maxY = py               ; };
          }
          drawText (
            pixel[page], px, py,
            chrData,
            drawGraphic_A1 (
              pixel[page], px, py, CRTCcolH400,
              color0, colorTXT[chrData >>> 20],
              ( ( chrData & 0x00004000 ) == revMask ) ^
              ( blkRow && ( col == CRTCcursorX ) ) ),
              blinkT );
          mis[page].newPixels ( px, py, 16, CRTCcolH400 );
        }
        offset += 2;
        px += 16;
      }
      px = 0;
      py += CRTCcolH400;
    }
    if ( maxX < minX ) { return; }
    crt.paintImmediately ( minX, minY,
                           maxX + 16               - minX,
                           maxY + CRTCcolH400 - minY );
  }

  /**
   * Graphic-only full redraw for mode 4. Every dot is drawn, the area below the text height is
   * filled with color0, and the 0x800 mark is cleared in cells of the last drawn copy, stepping by
   * stepX.
   */
  private void updateScr_4() {
    final int page = bufferPage;
    final int back = flipPage[page];
    final int screenH = CRTCscreenH * CRTCcolH400;
    final int stepX   = CRTCchrW >>> 3;
    if ( screenH < 400 ) {
      fillRect ( pixel[page], 0, screenH, 640, 400 - screenH, color0 );
    }
    drawGraphic_0c ( pixel[page], 0, 0, 640, screenH );
    mis[page].newPixels ( 0, 0, 640, 400 );
    for ( int offset = 0; offset < screenH; offset += stepX ) {
      // 0x00fff7ff removes bit 0x800 and also clears bits 24-31.
      screen[page][back][offset] &= 0x00fff7ff;
    }
    crt.paintImmediately ( 0, 0, 640, 400 );
  }

  /**
   * Same as updateScr_4() for mode 5, stepping by 2 because execDMAw marks only even cells in this
   * mode.
   */
  private void updateScr_5() {
    final int page = bufferPage;
    final int back = flipPage[page];
    final int screenH = CRTCscreenH * CRTCcolH400;
    if ( screenH < 400 ) {
      fillRect ( pixel[page], 0, screenH, 640, 400 - screenH, color0 );
    }
    drawGraphic_1c ( pixel[page], 0, 0, 640, screenH );
    mis[page].newPixels ( 0, 0, 640, 400 );
    for ( int offset = 0; offset < screenH; offset += 2 ) {
      screen[page][back][offset] &= 0x00fff7ff;
    }
    crt.paintImmediately ( 0, 0, 640, 400 );
  }

  /**
   * Graphic-only incremental update for mode 4. It walks the cell grid in pixel steps, redraws the
   * graphic under each cell carrying the execDMAw mark, clears the mark, and paints the box of
   * redrawn cells.
   */
  private void updateChr_4() {
    final int page = bufferPage;
    final int back = flipPage[page];
    int offset = 0;
    final int screenH = CRTCscreenH * CRTCcolH400;
    final int stepX   = CRTCchrW >>> 3;
    int minX, maxX, minY, maxY;
    if ( redrawAll ) {
      minX = 0;      maxX = 640 - CRTCchrW;
      minY = 0;      maxY = 400 - CRTCcolH400;
    } else {
      minX = 640;    maxX = 0;
      minY = 400;    maxY = 0;
    }
    // offset advances by stepX per cell, so each text row spans 80 slots, the layout getVRAM and
    // execDMAw use.
    for ( int py = 0; py < screenH; py += CRTCcolH400 ) {
      for ( int pX = 0; pX < 640; pX += CRTCchrW ) {
        if ( ( screen[page][back][offset] & 0x00000800 ) == 0x0800 ) {
          if ( !redrawAll ) {
            if ( pX < minX ) { minX = pX      ; };
            if ( pX > maxX ) { maxX = pX      ; };
            if ( py < minY ) { minY = py      ; };
            if ( py > maxY ) { maxY = py      ; };
          }
          drawGraphic_0c ( pixel[page], pX, py, CRTCchrW, CRTCcolH400 );
          mis[page].newPixels ( pX, py, CRTCchrW, CRTCcolH400 );
          screen[page][back][offset] &= 0x00fff7ff;
        }
        offset += stepX;
      }
    }
    if ( maxX < minX ) { return; }
    crt.paintImmediately ( minX, minY,
                           maxX + CRTCchrW   - minX,
                           maxY + CRTCcolH400 - minY );
  }

  /**
   * Graphic-only incremental update for mode 5, in 16-pixel steps that match the even cells
   * execDMAw marks.
   */
  private void updateChr_5() {
    final int page = bufferPage;
    final int back = flipPage[page];
    int offset = 0;
    final int screenH = CRTCscreenH * CRTCcolH400;
    int minX, maxX, minY, maxY;
    if ( redrawAll ) {
      minX = 0;      maxX = 624;
      minY = 0;      maxY = 400 - CRTCcolH400;
    } else {
      minX = 640;    maxX = 0;
      minY = 400;    maxY = 0;
    }
    for ( int py = 0; py < screenH; py += CRTCcolH400 ) {
      for ( int pX = 0; pX < 640; pX += 16 ) {
        if ( ( screen[page][back][offset] & 0x00000800 ) == 0x0800 ) {
          if ( !redrawAll ) {
            if ( pX < minX ) { minX = pX      ; };
            if ( pX > maxX ) { maxX = pX      ; };
            if ( py < minY ) { minY = py      ; };
            if ( py > maxY ) { maxY = py      ; };
          }
          drawGraphic_1c ( pixel[page], pX, py, 16, CRTCcolH400 );
          mis[page].newPixels ( pX, py, 16, CRTCcolH400 );
          screen[page][back][offset] &= 0x00fff7ff;
        }
        offset += 2;
      }
    }
    if ( maxX < minX ) { return; }
    crt.paintImmediately ( minX, minY,
                           maxX + 16    - minX,
                           maxY + CRTCcolH400 - minY );
  }

  // GVRAM mode 4 graphic drawn over the text; dots of color 0 are left as they are
  private void drawGraphic_0 ( final int[] p, final int x0, final int y0,
                               final int width, final int height ) {
    // Each word holds 8 dots of one graphic row, and a row becomes two 640-pixel lines. So y0 / 2
    // rows of 80 words give y0 * 40, plus x0 / 8. y0 and height must be even, and x0 and width
    // multiples of 8.
    int offset = ( y0 * 40 + ( x0 >>> 3 ) );
    // y8 skips the rest of the graphic row after width / 8 words. y9 moves pp from the end of the
    // drawn span to the start of the line pair below, since 1280 is two lines.
    final int y8 = 80 - ( width >>> 3 );
    final int y9 = 1280   - width;
    int pp  = x0 + ( y0 * 640 );
    final int endY = pp + ( height * 640 );
    while ( pp < endY ) {
      final int endX = pp + width;
      while ( pp < endX ) {
        final int data = GVRAM[offset++];
        // A dot's color code takes bit k of each of the three low bytes: byte 0 gives code bit 0,
        // byte 1 code bit 1 and byte 2 code bit 2, with bit 7 the leftmost dot. Example: data
        // 0x010080 gives dot7 = 1 for pixel 0 and dot0 = 4 for pixel 7.
        int dot0 = ( data       & 0x01 ) |
                   ( data >>>  7 & 0x02 ) |
                   ( data >>> 14 & 0x04 );
        if ( dot0 > 0 ) {
          // Each dot is written to pp and pp + 640, doubling the graphic row into the 400-line
          // image.
          p[pp+647] = colorDOT[dot0];
          p[pp+  7] = colorDOT[dot0];
        }
        int dot1 = ( data >>>  1 & 0x01 ) |
                   ( data >>>  8 & 0x02 ) |
                   ( data >>> 15 & 0x04 );
        if ( dot1 > 0 ) {
          p[pp+646] = colorDOT[dot1];
          p[pp+  6] = colorDOT[dot1];
        }
        int dot2 = ( data >>>  2 & 0x01 ) |
                   ( data >>>  9 & 0x02 ) |
                   ( data >>> 16 & 0x04 );
        if ( dot2 > 0 ) {
          p[pp+645] = colorDOT[dot2];
          p[pp+  5] = colorDOT[dot2];
        }
        int dot3 = ( data >>>  3 & 0x01 ) |
                   ( data >>> 10 & 0x02 ) |
                   ( data >>> 17 & 0x04 );
        if ( dot3 > 0 ) {
          p[pp+644] = colorDOT[dot3];
          p[pp+  4] = colorDOT[dot3];
        }
        int dot4 = ( data >>>  4 & 0x01 ) |
                   ( data >>> 11 & 0x02 ) |
                   ( data >>> 18 & 0x04 );
        if ( dot4 > 0 ) {
          p[pp+643] = colorDOT[dot4];
          p[pp+  3] = colorDOT[dot4];
        }
        int dot5 = ( data >>>  5 & 0x01 ) |
                   ( data >>> 12 & 0x02 ) |
                   ( data >>> 19 & 0x04 );
        if ( dot5 > 0 ) {
          p[pp+642] = colorDOT[dot5];
          p[pp+  2] = colorDOT[dot5];
        }
        int dot6 = ( data >>>  6 & 0x01 ) |
                   ( data >>> 13 & 0x02 ) |
                   ( data >>> 20 & 0x04 );
        if ( dot6 > 0 ) {
          p[pp+641] = colorDOT[dot6];
          p[pp+  1] = colorDOT[dot6];
        }
        int dot7 = ( data >>>  7 & 0x01 ) |
                   ( data >>> 14 & 0x02 ) |
                   ( data >>> 21 & 0x04 );
        if ( dot7 > 0 ) {
          p[pp+640] = colorDOT[dot7];
          p[pp   ] = colorDOT[dot7];
        }
        pp += 8;
      }
      offset += y8;
      pp += y9;
    }
  }

  // GVRAM mode 4 graphic, every dot drawn
  private void drawGraphic_0c ( final int[] p, final int x0, final int y0,
                                final int width, final int height ) {
    int offset = ( y0 * 40 + ( x0 >>> 3 ) );
    final int y8 = 80 - ( width >>> 3 );
    final int y9 = 1280   - width;
    int pp  = x0 + ( y0 * 640 );
    final int endY = pp + ( height * 640 );
    while ( pp < endY ) {
      final int endX = pp + width;
      while ( pp < endX ) {
        final int data = GVRAM[offset++];
        int dot   = ( data       & 0x01 ) |
                    ( data >>>  7 & 0x02 ) |
                    ( data >>> 14 & 0x04 );
        // Code 0 is drawn as well, in colorDOT[0], so the area is fully overwritten.
        int color = colorDOT[dot];
        p[pp+647] = color;
        p[pp+  7] = color;
        dot   = ( data >>>  1 & 0x01 ) |
                ( data >>>  8 & 0x02 ) |
                ( data >>> 15 & 0x04 );
        color = colorDOT[dot];
        p[pp+646] = color;
        p[pp+  6] = color;
        dot   = ( data >>>  2 & 0x01 ) |
                ( data >>>  9 & 0x02 ) |
                ( data >>> 16 & 0x04 );
        color = colorDOT[dot];
        p[pp+645] = color;
        p[pp+  5] = color;
        dot   = ( data >>>  3 & 0x01 ) |
                ( data >>> 10 & 0x02 ) |
                ( data >>> 17 & 0x04 );
        color = colorDOT[dot];
        p[pp+644] = color;
        p[pp+  4] = color;
        dot   = ( data >>>  4 & 0x01 ) |
                ( data >>> 11 & 0x02 ) |
                ( data >>> 18 & 0x04 );
        color = colorDOT[dot];
        p[pp+643] = color;
        p[pp+  3] = color;
        dot   = ( data >>>  5 & 0x01 ) |
                ( data >>> 12 & 0x02 ) |
                ( data >>> 19 & 0x04 );
        color = colorDOT[dot];
        p[pp+642] = color;
        p[pp+  2] = color;
        dot   = ( data >>>  6 & 0x01 ) |
                ( data >>> 13 & 0x02 ) |
                ( data >>> 20 & 0x04 );
        color = colorDOT[dot];
        p[pp+641] = color;
        p[pp+  1] = color;
        dot   = ( data >>>  7 & 0x01 ) |
                ( data >>> 14 & 0x02 ) |
                ( data >>> 21 & 0x04 );
        color = colorDOT[dot];
        p[pp+640] = color;
        p[pp   ] = color;
        pp += 8;
      }
      offset += y8;
      pp += y9;
    }
  }

  // GVRAM mode 5 graphic drawn over the text; front plane first, back plane where it is 0
  private void drawGraphic_1 ( final int[] p, final int x0, final int y0,
                               final int width, final int height ) {
    // Mode 5 words hold 8 dots, each 2 pixels wide, so a graphic row is 40 words: y0 * 20 plus x0
    // / 16. The front and back planes are read GVRAMoffsetF and GVRAMoffsetB words further on.
    int offset  = ( y0 * 20 + ( x0 >>> 4 ) );
    int offsetB = offset + GVRAMoffsetB;
    int offsetF = offset + GVRAMoffsetF;
    final int y8 = 40 - ( width >>> 4 );
    final int y9 = 1280   - width;
    int pp = x0 + ( y0 * 640 );
    final int endY = pp + ( height * 640 );
    while ( pp < endY ) {
      final int endX = pp + width;
      while ( pp < endX ) {
        // A zero maskF or maskB turns its whole plane into code 0.
        final int dataF = GVRAM[offsetF++] & GVRAMmaskF;
        final int dataB = GVRAM[offsetB++] & GVRAMmaskB;
        int dot0 = ( dataF       & 0x01 ) |
                   ( dataF >>>  7 & 0x02 ) |
                   ( dataF >>> 14 & 0x04 );
        // The assignment inside the condition replaces a zero front code with the back code. If
        // both are zero, the four pixels keep what is already there.
        if ( dot0 > 0 || ( dot0 = ( dataB       & 0x01 ) |
                                  ( dataB >>>  7 & 0x02 ) |
                                  ( dataB >>> 14 & 0x04 ) ) > 0 ) {
          // Each dot fills 2 x 2 pixels; bit 0 is the rightmost pair at pp + 14 and pp + 15.
          p[pp+655] = colorDOT[dot0];
          p[pp+654] = colorDOT[dot0];
          p[pp+ 15] = colorDOT[dot0];
          p[pp+ 14] = colorDOT[dot0];
        }
        int dot1 = ( dataF >>>  1 & 0x01 ) |
                   ( dataF >>>  8 & 0x02 ) |
                   ( dataF >>> 15 & 0x04 );
        if ( dot1 > 0 || ( dot1 = ( dataB >>>  1 & 0x01 ) |
                                  ( dataB >>>  8 & 0x02 ) |
                                  ( dataB >>> 15 & 0x04 ) ) > 0 ) {
          p[pp+653] = colorDOT[dot1];
          p[pp+652] = colorDOT[dot1];
          p[pp+ 13] = colorDOT[dot1];
          p[pp+ 12] = colorDOT[dot1];
        }
        int dot2 = ( dataF >>>  2 & 0x01 ) |
                   ( dataF >>>  9 & 0x02 ) |
                   ( dataF >>> 16 & 0x04 );
        if ( dot2 > 0 || ( dot2 = ( dataB >>>  2 & 0x01 ) |
                                  ( dataB >>>  9 & 0x02 ) |
                                  ( dataB >>> 16 & 0x04 ) ) > 0 ) {
          p[pp+651] = colorDOT[dot2];
          p[pp+650] = colorDOT[dot2];
          p[pp+ 11] = colorDOT[dot2];
          p[pp+ 10] = colorDOT[dot2];
        }
        int dot3 = ( dataF >>>  3 & 0x01 ) |
                   ( dataF >>> 10 & 0x02 ) |
                   ( dataF >>> 17 & 0x04 );
        if ( dot3 > 0 || ( dot3 = ( dataB >>>  3 & 0x01 ) |
                                  ( dataB >>> 10 & 0x02 ) |
                                  ( dataB >>> 17 & 0x04 ) ) > 0 ) {
          p[pp+649] = colorDOT[dot3];
          p[pp+648] = colorDOT[dot3];
          p[pp+  9] = colorDOT[dot3];
          p[pp+  8] = colorDOT[dot3];
        }
        int dot4 = ( dataF >>>  4 & 0x01 ) |
                   ( dataF >>> 11 & 0x02 ) |
                   ( dataF >>> 18 & 0x04 );
        if ( dot4 > 0 || ( dot4 = ( dataB >>>  4 & 0x01 ) |
                                  ( dataB >>> 11 & 0x02 ) |
                                  ( dataB >>> 18 & 0x04 ) ) > 0 ) {
          p[pp+647] = colorDOT[dot4];
          p[pp+646] = colorDOT[dot4];
          p[pp+  7] = colorDOT[dot4];
          p[pp+  6] = colorDOT[dot4];
        }
        int dot5 = ( dataF >>>  5 & 0x01 ) |
                   ( dataF >>> 12 & 0x02 ) |
                   ( dataF >>> 19 & 0x04 );
        if ( dot5 > 0 || ( dot5 = ( dataB >>>  5 & 0x01 ) |
                                  ( dataB >>> 12 & 0x02 ) |
                                  ( dataB >>> 19 & 0x04 ) ) > 0 ) {
          p[pp+645] = colorDOT[dot5];
          p[pp+644] = colorDOT[dot5];
          p[pp+  5] = colorDOT[dot5];
          p[pp+  4] = colorDOT[dot5];
        }
        int dot6 = ( dataF >>>  6 & 0x01 ) |
                   ( dataF >>> 13 & 0x02 ) |
                   ( dataF >>> 20 & 0x04 );
        if ( dot6 > 0 || ( dot6 = ( dataB >>>  6 & 0x01 ) |
                                  ( dataB >>> 13 & 0x02 ) |
                                  ( dataB >>> 20 & 0x04 ) ) > 0 ) {
          p[pp+643] = colorDOT[dot6];
          p[pp+642] = colorDOT[dot6];
          p[pp+  3] = colorDOT[dot6];
          p[pp+  2] = colorDOT[dot6];
        }
        int dot7 = ( dataF >>>  7 & 0x01 ) |
                   ( dataF >>> 14 & 0x02 ) |
                   ( dataF >>> 21 & 0x04 );
        if ( dot7 > 0 || ( dot7 = ( dataB >>>  7 & 0x01 ) |
                                  ( dataB >>> 14 & 0x02 ) |
                                  ( dataB >>> 21 & 0x04 ) ) > 0 ) {
          p[pp+641] = colorDOT[dot7];
          p[pp+640] = colorDOT[dot7];
          p[pp+  1] = colorDOT[dot7];
          p[pp   ] = colorDOT[dot7];
        }
        pp += 16;
      }
      offsetF += y8;
      offsetB += y8;
      pp += y9;
    }
  }

  // GVRAM mode 5 graphic, every dot drawn
  private void drawGraphic_1c ( final int[] p, final int x0, final int y0,
                                final int width, final int height ) {
    int offset  = ( y0 * 20 + ( x0 >>> 4 ) );
    int offsetB = offset + GVRAMoffsetB;
    int offsetF = offset + GVRAMoffsetF;
    final int y8 = 40 - ( width >>> 4 );
    final int y9 = 1280   - width;
    int pp = x0 + ( y0 * 640 );
    final int endY = pp + ( height * 640 );
    while ( pp < endY ) {
      final int endX = pp + width;
      while ( pp < endX ) {
        final int dataF = GVRAM[offsetF++] & GVRAMmaskF;
        final int dataB = GVRAM[offsetB++] & GVRAMmaskB;
        int color;
        int dot0 = ( dataF       & 0x01 ) |
                   ( dataF >>>  7 & 0x02 ) |
                   ( dataF >>> 14 & 0x04 );
        if ( dot0 == 0 ) {
          dot0 = ( dataB       & 0x01 ) |
                 ( dataB >>>  7 & 0x02 ) |
                 ( dataB >>> 14 & 0x04 );
        }
        // When both planes are zero, colorDOT[0] is written, so every pixel is set.
        color = colorDOT[dot0];
        p[pp+655] = color;
        p[pp+654] = color;
        p[pp+ 15] = color;
        p[pp+ 14] = color;
        int dot1 = ( dataF >>>  1 & 0x01 ) |
                   ( dataF >>>  8 & 0x02 ) |
                   ( dataF >>> 15 & 0x04 );
        if ( dot1 == 0 ) {
          dot1 = ( dataB >>>  1 & 0x01 ) |
                 ( dataB >>>  8 & 0x02 ) |
                 ( dataB >>> 15 & 0x04 );
        }
        color = colorDOT[dot1];
        p[pp+653] = color;
        p[pp+652] = color;
        p[pp+ 13] = color;
        p[pp+ 12] = color;
        int dot2 = ( dataF >>>  2 & 0x01 ) |
                   ( dataF >>>  9 & 0x02 ) |
                   ( dataF >>> 16 & 0x04 );
        if ( dot2 == 0 ) {
          dot2 = ( dataB >>>  2 & 0x01 ) |
                 ( dataB >>>  9 & 0x02 ) |
                 ( dataB >>> 16 & 0x04 );
        }
        color = colorDOT[dot2];
        p[pp+651] = color;
        p[pp+650] = color;
        p[pp+ 11] = color;
        p[pp+ 10] = color;
        int dot3 = ( dataF >>>  3 & 0x01 ) |
                   ( dataF >>> 10 & 0x02 ) |
                   ( dataF >>> 17 & 0x04 );
        if ( dot3 == 0 ) {
          dot3 = ( dataB >>>  3 & 0x01 ) |
                 ( dataB >>> 10 & 0x02 ) |
                 ( dataB >>> 17 & 0x04 );
        }
        color = colorDOT[dot3];
        p[pp+649] = color;
        p[pp+648] = color;
        p[pp+  9] = color;
        p[pp+  8] = color;
        int dot4 = ( dataF >>>  4 & 0x01 ) |
                   ( dataF >>> 11 & 0x02 ) |
                   ( dataF >>> 18 & 0x04 );
        if ( dot4 == 0 ) {
          dot4 = ( dataB >>>  4 & 0x01 ) |
                 ( dataB >>> 11 & 0x02 ) |
                 ( dataB >>> 18 & 0x04 );
        }
        color = colorDOT[dot4];
        p[pp+647] = color;
        p[pp+646] = color;
        p[pp+  7] = color;
        p[pp+  6] = color;
        int dot5 = ( dataF >>>  5 & 0x01 ) |
                   ( dataF >>> 12 & 0x02 ) |
                   ( dataF >>> 19 & 0x04 );
        if ( dot5 == 0 ) {
          dot5 = ( dataB >>>  5 & 0x01 ) |
                 ( dataB >>> 12 & 0x02 ) |
                 ( dataB >>> 19 & 0x04 );
        }
        color = colorDOT[dot5];
        p[pp+645] = color;
        p[pp+644] = color;
        p[pp+  5] = color;
        p[pp+  4] = color;
        int dot6 = ( dataF >>>  6 & 0x01 ) |
                   ( dataF >>> 13 & 0x02 ) |
                   ( dataF >>> 20 & 0x04 );
        if ( dot6 == 0 ) {
          dot6 = ( dataB >>>  6 & 0x01 ) |
                 ( dataB >>> 13 & 0x02 ) |
                 ( dataB >>> 20 & 0x04 );
        }
        color = colorDOT[dot6];
        p[pp+643] = color;
        p[pp+642] = color;
        p[pp+  3] = color;
        p[pp+  2] = color;
        int dot7 = ( dataF >>>  7 & 0x01 ) |
                   ( dataF >>> 14 & 0x02 ) |
                   ( dataF >>> 21 & 0x04 );
        if ( dot7 == 0 ) {
          dot7 = ( dataB >>>  7 & 0x01 ) |
                 ( dataB >>> 14 & 0x02 ) |
                 ( dataB >>> 21 & 0x04 );
        }
        color = colorDOT[dot7];
        p[pp+641] = color;
        p[pp+640] = color;
        p[pp+  1] = color;
        p[pp   ] = color;
        pp += 16;
      }
      offsetF += y8;
      offsetB += y8;
      pp += y9;
    }
  }

  // GVRAM mode 6: set graphic bits take the character color; returns the text color to use
  private int drawGraphic_A0 ( final int[] p, final int x0, final int y0,
                               final int width, final int height,
                               int colorA, int colorB, final boolean reverse ) {
    // Reversal swaps the two colors, so set bits then take color0 and the returned text color is
    // color0.
    if ( reverse ) {
      final int w = colorA;
      colorA = colorB;
      colorB = w;
    }
    // Same addressing as drawGraphic_0; a 16-dot cell reads two words per line pair.
    int offsetA = ( y0 * 40 + ( x0 >>> 3 ) );
    final int y8 = 80 - ( width >>> 3 );
    final int y9 = 1280   - width;
    int pp = x0 + ( y0 * 640 );
    final int endY = pp + ( height * 640 );
    while ( pp < endY ) {
      final int endX = pp + width;
      while ( pp < endX ) {
        final int data = GVRAM[offsetA++] & GVRAMmask0;
        // A dot counts as set when any unmasked color byte has that bit, so GVRAMmask0 decides
        // which bytes contribute. Example: data 0x000180 gives attr 0x81, coloring the leftmost
        // and rightmost dots with colorB.
        final int attr = ( data >>> 16 | data >>> 8 | data ) & 0x000000ff;
        int color = ( attr & 0x80 ) == 0 ? colorA : colorB;
        p[pp+640] = color;
        p[pp]     = color;
        color = ( attr & 0x40 ) == 0 ? colorA : colorB;
        p[pp+641] = color;
        p[pp+  1] = color;
        color = ( attr & 0x20 ) == 0 ? colorA : colorB;
        p[pp+642] = color;
        p[pp+  2] = color;
        color = ( attr & 0x10 ) == 0 ? colorA : colorB;
        p[pp+643] = color;
        p[pp+  3] = color;
        color = ( attr & 0x08 ) == 0 ? colorA : colorB;
        p[pp+644] = color;
        p[pp+  4] = color;
        color = ( attr & 0x04 ) == 0 ? colorA : colorB;
        p[pp+645] = color;
        p[pp+  5] = color;
        color = ( attr & 0x02 ) == 0 ? colorA : colorB;
        p[pp+646] = color;
        p[pp+  6] = color;
        color = ( attr & 0x01 ) == 0 ? colorA : colorB;
        p[pp+647] = color;
        p[pp+  7] = color;
        pp += 8;
      }
      offsetA += y8;
      pp += y9;
    }
    return colorB;
  }

  // GVRAM mode 7, 8 dot wide characters: draws one nibble of each graphic byte
  private int drawGraphic_A1 ( final int[] p, final int x0, final int y0,
                               final int height, int colorA, int colorB,
                               final boolean reverse, final int bitPos ) {
    int offsetA, offsetB, y8, pp, endY;
    int color;
    if ( reverse ) {
      color = colorB;
      colorB = colorA;
      colorA = color;
    }
    // Mode 7 words are 16 pixels wide, 40 per graphic row. offsetB is the second plane, 8192
    // (0x2000) words on, and is combined through mask1 with offsetA's word through mask0.
    offsetA = ( y0 * 20 + ( x0 >>> 4 ) );
    offsetB = offsetA + 8192;
    y8 = 39;
    // bitPos 4 puts the high nibble in the left 8 pixels; bitPos 0 puts the low nibble in the
    // right 8, hence the + 8.
    pp = ( bitPos == 0 ) ? ( x0 + 8 + ( y0 * 640 ) ) : ( x0 + ( y0 * 640 ) );
    endY = pp + ( height * 640 );
    while ( pp < endY ) {
      final int data = ( GVRAM[offsetA++] & GVRAMmask0 ) | ( GVRAM[offsetB++] & GVRAMmask1 );
      // Not masked to 8 bits; only bits 3-0 of the shifted value are tested.
      final int attr = ( data >>> 16 | data >>> 8 | data ) >>> bitPos;
      color = ( attr & 0x08 ) == 0 ? colorA : colorB;
      p[pp+641] = color;
      p[pp+640] = color;
      p[pp+  1] = color;
      p[pp]     = color;
      color = ( attr & 0x04 ) == 0 ? colorA : colorB;
      p[pp+643] = color;
      p[pp+642] = color;
      p[pp+  3] = color;
      p[pp+  2] = color;
      color = ( attr & 0x02 ) == 0 ? colorA : colorB;
      p[pp+645] = color;
      p[pp+644] = color;
      p[pp+  5] = color;
      p[pp+  4] = color;
      color = ( attr & 0x01 ) == 0 ? colorA : colorB;
      p[pp+647] = color;
      p[pp+646] = color;
      p[pp+  7] = color;
      p[pp+  6] = color;
      // One word per line pair, so each offset moves 40 in all: the ++ above plus y8 = 39.
      pp += 1280;
      offsetA += y8;
      offsetB += y8;
    }
    return colorB;
  }

  // GVRAM mode 7, 16 dot wide characters
  private int drawGraphic_A1 ( final int[] p, final int x0, final int y0,
                               final int height, int colorA, int colorB,
                               final boolean reverse ) {
    int offsetA, offsetB, y8, pp, endY;
    int color;
    if ( reverse ) {
      color = colorB;
      colorB = colorA;
      colorA = color;
    }
    offsetA = ( y0 * 20 + ( x0 >>> 4 ) );
    offsetB = offsetA + 8192;
    y8 = 39;
    pp = x0 + ( y0 * 640 );
    endY = pp + ( height * 640 );
    while ( pp < endY ) {
      final int data = ( GVRAM[offsetA++] & GVRAMmask0 ) | ( GVRAM[offsetB++] & GVRAMmask1 );
      // All 8 bits are used, each dot covering 2 x 2 pixels across the 16-pixel cell.
      final int attr = ( data >>> 16 | data >>> 8 | data ) & 0x000000ff;
      color = ( attr & 0x80 ) == 0 ? colorA : colorB;
      p[pp+641] = color;
      p[pp+640] = color;
      p[pp+  1] = color;
      p[pp]     = color;
      color = ( attr & 0x40 ) == 0 ? colorA : colorB;
      p[pp+643] = color;
      p[pp+642] = color;
      p[pp+  3] = color;
      p[pp+  2] = color;
      color = ( attr & 0x20 ) == 0 ? colorA : colorB;
      p[pp+645] = color;
      p[pp+644] = color;
      p[pp+  5] = color;
      p[pp+  4] = color;
      color = ( attr & 0x10 ) == 0 ? colorA : colorB;
      p[pp+647] = color;
      p[pp+646] = color;
      p[pp+  7] = color;
      p[pp+  6] = color;
      color = ( attr & 0x08 ) == 0 ? colorA : colorB;
      p[pp+649] = color;
      p[pp+648] = color;
      p[pp+  9] = color;
      p[pp+  8] = color;
      color = ( attr & 0x04 ) == 0 ? colorA : colorB;
      p[pp+651] = color;
      p[pp+650] = color;
      p[pp+ 11] = color;
      p[pp+ 10] = color;
      color = ( attr & 0x02 ) == 0 ? colorA : colorB;
      p[pp+653] = color;
      p[pp+652] = color;
      p[pp+ 13] = color;
      p[pp+ 12] = color;
      color = ( attr & 0x01 ) == 0 ? colorA : colorB;
      p[pp+655] = color;
      p[pp+654] = color;
      p[pp+ 15] = color;
      p[pp+ 14] = color;
      pp += 1280;
      offsetA += y8;
      offsetB += y8;
    }
    return colorB;
  }

  /**
   * Builds the 80 cell words of one text row into screen[page][back] from offset. It reads
   * character codes from VRAM starting at DMAadd, then the row's attribute pairs, and leaves
   * DMAadd at the next row. VRAM is read as a ring from DMAadd0 up to DMAadd1.
   */
  protected void getVRAM ( final int page, final int back, 
                           final int offset, final int stepX, final int row ) {
    // With CRTCskip, odd rows become the fixed word 0x1000 and consume no VRAM, so DMAadd stays
    // put for the next row.
    if ( CRTCskip && ( ( row & 1 ) == 1 ) ) {
      for ( int col = 0; col < 80; col++ ) {
        screen[page][back][offset + col] = 0x00001000;
      }
      return;
    }
    int address = DMAadd;
    int mask = 0;
    if ( GVRAMtext ) {
      for ( int col = 0; col < 80; col += stepX ) {
        chrData[col] = VRAM[( address | DMAmask ) & 0xffff];
        // Wraps within the ring. Example: DMAadd0 0x100, DMAadd1 0x200, and address 0x1ff + 2 =
        // 0x201 becomes 0x101.
        if ( ( address += stepX ) >= DMAadd1 ) {
          address = DMAadd0 + ( address - DMAadd1 );
        }
      }
      // 0x37 lets data bits 0-2, 4 and 5 through into the decoration bits. With text disabled,
      // mask stays 0 and those bits are dropped.
      mask = 0x37;
    } else {
      // Text disabled: the codes are zero, but the address still advances so the attribute bytes
      // are read from the same place.
      for ( int col = 0; col < 80; col += stepX ) {
        chrData[col] = 0;
        if ( ( address += stepX ) >= DMAadd1 ) {
          address = DMAadd0 + ( address - DMAadd1 );
        }
      }
    }
    // Each of the CRTCattrSize pairs is a column byte (low 7 bits) that flags where an attribute
    // starts, followed by the attribute data byte.
    if ( CRTCattrSize > 0 ) {
      for ( int col = 0; col < CRTCattrSize; col++ ) {
        attFlag[VRAM[( address++ | DMAmask ) & 0xffff] & 0x7f] = true;
        if ( address == DMAadd1 ) {
          address = DMAadd0;
        }
        attData[col] = VRAM[( address++ | DMAmask ) & 0xffff];
        if ( address == DMAadd1 ) {
          address = DMAadd0;
        }
      }
      // The row starts with the attribute carried from the previous row, with PCGoffset1 added
      // unless bit 0x100 is set.
      int attr = ( ( CRTCattr & 0x100 ) == 0x000 ) ?
                 ( CRTCattr | PCGoffset1 ) : CRTCattr;
      int curr = 0;
      // Flagged columns are taken in ascending order, and each consumes the next data byte, so the
      // k-th flagged column gets the k-th stored data byte. A column listed twice is flagged once
      // and takes one byte.
      if ( CRTCattrMode == 2 ) {
        for ( int col = 0; col < 80; col++ ) {
          if ( attFlag[col] ) {
            final int data = attData[curr++];
            // Bit 3 clear: the masked data goes to bits 12-17, while bits 19-22 and 0x100 are
            // kept. Example: data 0x05 adds 0x5000, setting the 0x4000 bit that the draw loops
            // compare with revMask.
            if ( ( data & 0x08 ) == 0 ) {
              attr = ( attr & 0x00780100 ) | ( ( data & mask ) << 12 );
            } else {
              // Bit 3 set: bits 5-7 become the color in bits 20-22, bits 12-17 are kept, and bit 4
              // chooses PCGoffset1 or 0x100 alongside CRTCout. Example: data 0xa8 gives (0xa0 <<
              // 15) = 0x500000, color 5.
              if ( ( data & 0x10 ) == 0 ) {
                attr = ( attr & 0x00037000 ) | ((data & 0x00e0 ) << 15 ) |
                       CRTCout | PCGoffset1;
              } else {
                attr = ( attr & 0x00037000 ) | ((data & 0x00e0 ) << 15 ) |
                       CRTCout | 0x100;
              }
            }
            attFlag[col] = false;
          }
          screen[page][back][offset+col] = attr | chrData[col];
        }
      } else {
        for ( int col = 0; col < 80; col++ ) {
          if ( attFlag[col] ) {
            final int data = attData[curr++];
            // Other attribute modes fix the color at 7 (0x00700000); bit 7 of the data selects
            // 0x100 instead of PCGoffset1.
            if ( ( data & 0x80 ) == 0 ) {
              attr = ( ( data & mask ) << 12 ) | 0x00700000 | PCGoffset1;
            } else {
              attr = ( ( data & mask ) << 12 ) | 0x00700100;
            }
            attFlag[col] = false;
          }
          screen[page][back][offset+col] = attr | chrData[col];
        }
      }
      // Only bits 0x00705100 carry into the next row: the color, 0x4000, 0x1000 and 0x100.
      // PCGoffset1 is dropped and re-added at the next row's start.
      CRTCattr = attr & 0x00705100;
    } else {
      // No attribute bytes: every cell gets color 7 and PCGoffset1.
      final int attr = 0x00700000 | PCGoffset1;
      for ( int col = 0; col < 80; col++ ) {
        screen[page][back][offset+col] = attr | chrData[col];
      }
    }
    // The next getVRAM call continues from here.
    DMAadd = address;
    return;
  }

  /**
   * Recomputes the bus costs for a new version word. N80 speed comes first because setWAIT reads
   * BUSRQ_N80, and setDMAcost then uses the new figures.
   */
  public void setWAIT ( final int version ){
    setN80Speed ( version );
    setWAIT();
    setDMAcost();
  }

  /**
   * Only graphic type 0 carries the bus cost. BUSRQ_DMA is six sevenths of it in integer steps;
   * for example, 0xb0 = 176 gives 176 / 7 = 25, times 6 = 150.
   */
  private void setWAIT() {
    BUSRQ_COST = ( GVRAMtype == 0 ? BUSRQ_N80 : 0 );
    BUSRQ_DMA  = ( BUSRQ_COST == 0 ? 0 : ( BUSRQ_COST / 7 ) * 6 );
    return;
  }

  private void setN80Speed ( final int version ) {
    // Bit 8 of version set gives 0. For example, 0x0100 gives 0 and 0x0000 gives BUSRQ_S.
    BUSRQ_N80 = ( version >>> 8 & 1 ) == 0 ? BUSRQ_S : 0;
    return;
  }

  /**
   * Identity map: dot code i shows colorCRT[i].
   */
  protected void initPalette() {
    for ( int i = 0; i < 8; i++  ) {
      paletteD[i] = i;
    }
  }

  /**
   * colorDOT is derived from colorCRT, so it is rebuilt after the superclass palette changes.
   */
  protected void setPalette ( final boolean reverse ) {
    super.setPalette ( reverse );
    updatePalette();
  }

  /**
   * Must run after any change to colorCRT or paletteD; setData0x5X updates its single entry
   * itself.
   */
  protected void updatePalette() {
    for ( int i = 0; i < 8; i++  ) {
      colorDOT[i] = colorCRT[paletteD[i]];
    }
    super.updatePalette();
    return;
  }
}
