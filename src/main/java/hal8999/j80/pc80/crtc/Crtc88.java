/*
 * Emulates a CRT controller together with its graphic VRAM display, built on Crtc80. Port writes
 * (setData0x..) set the graphic mode, plane masks, palette, PCG offsets and bus-request state, and
 * each one re-derives GVRAMflag and the DMA costs it affects. execute() advances raster timing
 * line by line, charges bus-request stalls, raises the vertical interrupt and every few frames
 * calls drawScreen(). drawScreen() picks a cached buffer by text start address, fetches each text
 * row into one of two pages through getVRAM, then either repaints everything (updateScr_*) or only
 * the cells that differ from the other page (updateChr_*), mixing in graphics through the
 * drawGraphic_* routines. execDMAw marks cells touched by graphic writes with 0x800, and
 * bufferFlag holds the flag key that decides between an incremental and a full redraw.
 */
package hal8999.j80.pc80.crtc;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.util.JPanel80;
import hal8999.util.Config80;

//------------------------------------
/**
 PC-8801 CRT controller emulation class
 **/
public class
 Crtc88
 extends Crtc80
{
 //============================================================-->
    public static final
     boolean
    CFG_88VA = false;
 //-------------------------------------
    public static final
     int
    CFG_ID_CRTOUT = 0;
 //-------------------------------------
    public static final
     Config80
    getConfig88( int id )
    {
        // The id argument is not used; every call returns a new Config80 with five choices and
        // default index 0. Indices 0 to 4 correspond to the five cases that updatePalette handles
        // for CRTout.
        String[] values   = { "Color / BW : M", "BW : T", "BW : 0", "BW : 1", "BW : 2" };
        int      defvalue = 0;
        return( new Config80( values, defvalue ) );
    }
//============================================================<--






//============================================================-->
    protected
     IntCtrler80    ic;
    /**
     * Set from port E6 bit 1 and cleared by reset88; while true, every vertical blank in execute
     * calls ic.interrupt(1).
     */
    protected
     boolean        INTready;
//-------------------------------------
            /** the data of port 31 @see #setData0x31 **/
    protected
     int             sw0x31;
//-------------------------------------
            /** mode extended port40 @see #getData0x40 **/
    private
     int             sw0x40EX;
//-------------------------------------
            /** attribute flag of port 53 @see #setData0x53 **/
    protected
     int             sw0x53;
//-------------------------------------
    protected
     int[]           GVRAM;
    /**
     * Bits 1-2 come from port 31 (0, 2 or 4) and bit 0 mirrors CRT_HiRes, so the range is 0 to 5.
     * Values below 2 take the colour branch of setGVRAMflag, values from 2 take the
     * attribute-coloured branch, and 5 is the only value that DRAWmode does not pass through
     * DRAWmask.
     */
    protected
     int             GVRAMmode;
    protected
     boolean         GVRAMoff;        // port31 bit3 clear
    /**
     * Turned on by setData0x5X(port) and off by setData0x5F. While it is on, graphics are shown
     * and flash is off, setDMAcost charges bus-request clocks, and execDMAr/execDMAw return
     * graphic access waits during the display period.
     */
    protected
     boolean         GVRAMselect;
    protected
     boolean         GVRAMflash;      // port40 bit4
    /**
     * True only in modes 2 to 5 with CRTtext, where graphics are drawn as one merged plane
     * coloured by the text attribute. When no text is shown, drawScreen handles this state like
     * hidden graphics unless the mode is 4 or 5 with a positive CRTmask.
     */
    protected
     boolean         GVRAMattr;
    protected
     boolean         GVRAMhide;       // GVRAMmask0 == 0
    protected
     boolean         GVRAMtext;       // port53 bit0 clear
    /**
     * Bank number from setData0x5X(port). In mode 5, execDMAw maps bank 1 to positions 16000 and
     * up (the lower 200 rows) and marks no cell for banks 2 and above.
     */
    protected
     int             GVRAMbank;
    /**
     * Each visible plane contributes 0xFF in its byte. Every GVRAM word is ANDed with this mask
     * before its dots are decoded, so a zero mask shows no graphics.
     */
    protected
     int             GVRAMmask0;      // GRAPH plane mask
//-------------------------------------
    protected
     int             DRAWmask;
    /**
     * Selects the updateScr_/updateChr_ variant in drawScreen. For modes 0 to 4 it is GVRAMmode
     * AND DRAWmask, so with DRAWmask 0xFE the hi-res modes 1 and 3 are drawn as 0 and 2.
     */
    protected
     int             DRAWmode;
    /**
     * Clocks charged per displayed line while the bus request is active (177 from the public
     * constructor), and also the per-line budget that CRTC_Hidx counts down from.
     */
    protected
     int             BUSRQ_COST;
    /**
     * DMAstate units deducted per line while the bus request is active, using the same 7-clock to
     * 6-unit ratio that execute applies to stalls: 177 / 7 * 6 = 25 * 6 = 150 in integer
     * arithmetic.
     */
    protected
     int             BUSRQ_DMA;
    /**
     * Either BUSRQ_COST or 0, as chosen by setDMAcost. execute adds it to the clocks it returns at
     * each displayed line boundary.
     */
    protected
     int             BUSRQcost;
    /**
     * Either BUSRQ_DMA or 0, and always set together with BUSRQcost in setDMAcost.
     */
    protected
     int             BUSRQdma;
//-------------------------------------
    protected
     int             PCGbank;         // 0 or 0x400
    /**
     * Combined with PCGpanelSW and PCGsoftSW in setPCGsw to derive PCGoffset1/PCGoffset2, which
     * getVRAM applies to character codes.
     */
    protected
     int             PCGmode;         // port03 & 0x07
//-------------------------------------
    protected
     int             CRTout;
    /**
     * Set false only for CRTout 2 to 4. drawScreen then takes the no-text path, and setGVRAMflag
     * stops colouring graphics by attribute.
     */
    protected
     boolean         CRTtext;         // TEXT color output
    /**
     * Set by updatePalette: 0xFFFFFF for colour output, 0 for CRTout 1, or a single plane byte
     * (0xFF, 0xFF00 or 0xFF0000) for CRTout 2, 3 and 4.
     */
    protected
     int             CRTmask;         // GRAPH color mask
//-------------------------------------
    protected
     int[]           paletteD;
    /**
     * Background colour index from port 52 bits 0-2. It is used for color0 only by setGVRAMflag's
     * mode-2-and-up branch when CRTout is 0.
     */
    protected
     int             colorXidx;
    /**
     * Graphic dot colours for colour output. updatePalette rebuilds entries 0-7 from paletteD, and
     * setData0x5X(port, data) rewrites one entry directly.
     */
    protected
     int[]           colorTMP;
    /**
     * Indexed by the 3-bit dot value (0..7) assembled from the three planes. It refers either to
     * colorTMP or to colorBWd, so writes into those arrays take effect without reassigning this
     * field.
     */
    protected
     int[]           colorDOT;
    /**
     * Colour table for attribute-coloured graphics. Most draw routines index it by code >>> 20;
     * the graphic-only mode-5 routines use entry 7.
     */
    protected
     int[]           colorATT;
    /**
     * Monochrome table. setPalette(false) sets entry 0 from colorCRT[0], entries 1-7 from
     * colorCRT[7] and entry 8 from colorCRT[8].
     */
    protected
     int[]           colorBWd;
//-------------------------------------
    protected
     int             GVRAMflag;       // = port53 flags << 20 | GVRAMmode << 17
    /**
     * Set by execDMAw when it marks a cell. drawScreen's graphic-only path redraws only when this
     * flag or redrawAll is set, and every drawScreen call that reaches the end clears it.
     */
    protected
     boolean         GVRAMupdate;
//-------------------------------------
    protected
     int             DMAnext;
    /**
     * Clocks left in the current line's bus-request budget. After a line boundary it equals
     * BUSRQ_COST - BUSRQcost: 0 when the full cost was already charged, 177 when none was. If
     * setDMAcost switches the request on mid-line, execute charges the remainder as one stall.
     */
    protected
     int             CRTC_Hidx;
//-------------------------------------
    private
     int             sw0x66;          // low/high byte toggle for getData0x64
    /**
     * Complement of DMAmask within 16 bits, so getData0x64 drops from the high byte any bit that
     * DMAmask forces on.
     */
    private
     int             mask0x66;        // high byte mask for getData0x64
//============================================================<--











//============================================================-->
    public
     Crtc88( j80cfg cfg, int speed, JPanel80 panel, IntCtrler80 ic, int[] screen, int[] gvram )
    {
        // The protected constructor runs first, so GVRAM, DRAWmask and the palette arrays exist
        // before the reset and palette calls below use them.
        this( cfg, panel, ic, screen, gvram );
        PCGpanelSW = cfg.pcg;
        PCGsoftSW  = true;
        PCGbank    = 0;
        PCGmode    = 0;
        setPCGsw();
//-------------------------------------
        BUSRQ_COST = 177;
        // Integer division gives 177 / 7 = 25, so BUSRQ_DMA is 150.
        BUSRQ_DMA  = BUSRQ_COST / 7 * 6;
//-------------------------------------
        setN88Speed( speed );
        // setN88Speed above has already fixed CRT_HiRes, which reset88 reads for bit 0 of
        // GVRAMmode.
        CRTout = cfg.crtout.getValue();
        setDisplay( cfg.display[ 0 ], false );
        // false keeps the GVRAM contents that were passed in. reset88 does not call setGVRAMflag,
        // so the following updatePalette (which ends with setGVRAMflag) is needed before the first
        // frame.
        reset88( false );
        updatePalette();
        // Bus-request costs and the DMA step are computed last, once text, graphic and palette
        // state are final.
        setDMAcost();
        setDMAstep();
    }
    protected
     Crtc88( j80cfg cfg, JPanel80 panel, IntCtrler80 ic, int[] screen, int[] gvram )
    {
        super( cfg, panel, screen, 0x100 );
//-------------------------------------
        this.ic = ic;
//-------------------------------------
        GVRAM      = gvram;
        // cfg.vaout clears bit 0 of DRAWmask, so hi-res modes 1 and 3 draw with the mode 0 and 2
        // routines. toggle88VA flips this bit later.
        DRAWmask   = cfg.vaout ? 0xFE : 0xFF;
        paletteD   = new int[ 8 ];
        colorTMP   = new int[ 9 ];
        // Nine slots: setPalette writes index 8 of colorBWd.
        colorBWd   = new int[ 9 ];
    }
//============================================================<--




//------------------------------------
    public
     void
    reset( boolean all )
    {
        // Same sequence as the constructor: register reset, palette tables (which also re-derive
        // GVRAMflag), bus-request cost, DMA step. setRefresh(Integer.MIN_VALUE) then asks for a
        // full redraw.
        reset88( all );
        updatePalette();
        setDMAcost();
        setDMAstep();
        setRefresh( Integer.MIN_VALUE );
    }
//------------------------------------
    protected final
     void
    reset88( boolean all )
    {
        reset80();
        INTready = false;
//-----
        if( all )
        {
            // Only a full reset clears the first 0x4000 graphic words; a soft reset keeps the
            // picture data.
            for( int i = 0; i < 0x4000; i++ ) GVRAM[ i ] = 0;
        }
//-------------------------------------
        sw0x31 = 0;
        // Starts in colour mode 0, with bit 0 following CRT_HiRes.
        GVRAMmode = CRT_HiRes ? 0x01 : 0x00;
        GVRAMoff = true;
        GVRAMselect = false;
        GVRAMflash  = false;
        colorXidx = 0;
        DRAWmode = GVRAMmode & DRAWmask;
        GVRAMattr = false;
        GVRAMhide = false;
        GVRAMtext = true;
        sw0x53 = 0;
        GVRAMbank = 0;
//-----
        initPalette();
        // initPalette above only resets paletteD, not colorTMP; the callers of reset88 follow it
        // with updatePalette to rebuild the tables.
        setDMAcost();
//-----
        sw0x66 = 0;
        // sw0x66 was cleared just above, so the first getData0x64 after a reset toggles it to 1
        // and returns the high byte.
        mask0x66 = DMAmask ^ 0xFFFF;
    }
//------------------------------------------------------------
    public final
     void
    setData0x02( int data )
    {
        // Bits 0-1 become the high part of the PCG address. When bit 4 is set in the same write,
        // setPCG stores a font line straight away, using this new high part.
        PCGadd2 = data & 0x03;
        if( ( data & 0x10 ) == 0x10 ) setPCG( data );
    }
//------------------------------------
    public final
     void
    setData0x03( int data )
    {
        // Bit 4 moves PCG stores into the second 0x400-byte half, which setPCG adds to the
        // address. Bit 3 and bits 0-2 feed setPCGsw.
        PCGbank  = (  data & 0x10 ) == 0x10 ? 0x400 : 0;
        PCGsoftSW = ( data & 0x08 ) == 0x08;
        PCGmode    =  data & 0x07;
        setPCGsw();
    }
//------------------------------------
    public final
     void
    setData0x31( int data )
    {
        // Only bits 0, 3, 4 and 5 are kept. A write whose kept bits match the previous value
        // returns before anything is recomputed.
        int w0x31 = data & 0x39;
        if( w0x31 == sw0x31 ) return;

        sw0x31 = w0x31;
//----- set GVRAMmode
        GVRAMmode = ( ( w0x31 & 0x10 ) == 0x00 ) ? ( ( w0x31 & 0x01 ) == 0 ) ? 4 : 2 : 0;
        // Bit 4 set gives mode 0; otherwise bit 0 picks 2 (set) or 4 (clear). Example: data 0x08
        // in hi-res has bits 4 and 0 clear, giving 4 | 1 = 5; data 0x19 gives 0 | 1 = 1.
        GVRAMmode |= CRT_HiRes ? 0x01 : 0;
        DRAWmode = ( GVRAMmode < 5 ) ? GVRAMmode & DRAWmask : GVRAMmode;
//----- set GVRAMoff
        boolean old_GVRAMoff = GVRAMoff;
        // Bit 3 set shows graphics, and clearing it sets GVRAMoff.
        GVRAMoff = ( w0x31 & 0x08 ) == 0;
        // The flag key is refreshed on every change so that drawScreen sees a new key and repaints
        // fully. setDMAcost runs only when the on/off state flips, because that is the only input
        // to it that this port changes.
        setGVRAMflag();
        if( GVRAMoff ^ old_GVRAMoff ) setDMAcost();
    }
//------------------------------------
    public final
     void
    setData0x40( int data )
    {
        boolean f = ( data & 0x10 ) == 0x10;
        // Bit 4 is flash mode. setDMAcost is rerun only when it changes, since flash suppresses
        // the bus-request charge.
        if( GVRAMflash ^ f ) { GVRAMflash = f; setDMAcost(); }
    }
//------------------------------------
    public final
     void
    setData0x52( int data )
    {
        colorXidx = data & 0x07;
        // Only setGVRAMflag's mode-2-and-up branch reads colorXidx, so colour modes skip the
        // recompute.
        if( GVRAMmode >= 2 ) setGVRAMflag();
    }
//------------------------------------
    public final
     void
    setData0x53( int data )
    {
        // Only the low four bits are stored and compared, so repeated writes with the same low
        // nibble are ignored.
        int w0x53 = data & 0x0F;
        if( w0x53 == sw0x53 ) return;
        sw0x53 = w0x53;
        setGVRAMflag();

        // Bit 0 clear means text is visible. setCursorMode is rerun with bits 1-2 of CRTCcurMode
        // so that cursor visibility follows the new text state.
        GVRAMtext = ( (  data & 0x01 ) == 0x00 );
        setCursorMode( CRTCcurMode & 0x06 );
    }
//------------------------------------
    public
     void
    setData0x5X( int port, int data )
    {
        // port indexes paletteD and colorTMP (0..7), and the colour number is the low three bits
        // of data. An unchanged value returns before any redraw is requested.
        int ddd = data & 0x07;
        if( ddd == paletteD[ port ] ) return;
        paletteD[ port ] = ddd;
//----- set color palette
        colorTMP[ port ] = colorCRT[ ddd ];
//----- set variables and update screen
        setGVRAMflag();
        // colorTMP is updated even when CRTout is not 0, but it is visible only while colorDOT
        // refers to it. A palette change requests a full redraw.
        setRefresh( Integer.MIN_VALUE );
    }
//------------------------------------
    public
     void
    setData0x5X( int port )
    {
        // The bank is recorded on every call, but the cost is recomputed only on the first select
        // after setData0x5F.
        GVRAMbank = port;
        if( GVRAMselect ) return;
        GVRAMselect = true;
        setDMAcost();
    }
//------------------------------------
    public final
     void
    setData0x5F()
    {
        // Does nothing when no bank is selected.
        if( !GVRAMselect  ) return;
        GVRAMselect = false;
        setDMAcost();
    }
//------------------------------------
    public final
     void
    setData0xE6( int data )
    {
        // Only bit 1 is used; it enables the vertical-blank interrupt.
        INTready = ( ( data & 0x02 ) == 0x02 );
    }
//------------------------------------
    public final
     int
    getData0x40()
    {
        // sw0x40 is 32 from vertical blank until the first DMA line and 0 afterwards, and sw0x40EX
        // adds 2 outside hi-res. Example: a read during blank in 200-line mode returns 34.
        return( sw0x40 | sw0x40EX );
    }
//------------------------------------
    public final
     int
    getData0x64()
    {
        sw0x66 ^= 1;
        // The toggle happens before the test, so reads alternate high byte, low byte, high byte
        // and so on from the last reset.
        return( ( sw0x66 == 0 ) ? ( DMAadd0 & 0x00FF ) : ( ( DMAadd0 & mask0x66 ) >>> 8 ) );
    }
//------------------------------------
    protected
     void
    setDMAcost()
    {
        // Text DMA load per row in DMAstate units: with 20 attribute bytes, (40 + 20) * 12 = 720.
        // It is zero while text is off.
        DMAcost = ( TEXTon ? ( 40 + CRTCattrSize ) * 12 : 0 );
        // The bus request is charged only while a graphic bank is selected, graphics are shown,
        // and flash (port 40 bit 4) is off.
        if(    GVRAMselect
            && !GVRAMoff
            && !GVRAMflash
          )
        {
            BUSRQcost = BUSRQ_COST;
            BUSRQdma  = BUSRQ_DMA;
        }
        else
        {
            BUSRQcost = 0;
            BUSRQdma  = 0;
        }
    }
//------------------------------------
    protected final
     void
    setPCGsw()
    {
        if( PCGpanelSW && PCGsoftSW )
        {
            // Both the panel switch and port 03 bit 3 must enable PCG; otherwise both offsets are
            // 0 and codes map unchanged.
            if( PCGmode == 1 || PCGmode == 5 )
            {
                // Modes 1 and 5 are reported on standard output, then computed the same way as
                // every other mode.
                System.out.println( "PCGmode = " + PCGmode );
            }

            // offset1 is ORed into every code: bit 1 of the mode adds 0x200 and bit 0 adds 0x80.
            // offset2 is added to codes 128 and up: 0x180, plus 0x80 if bit 2 is set, minus 0x200
            // if bit 1 is set. Example mode 2: offset1 0x200, offset2 -0x80, so code 0x80 becomes
            // (0x200 | 0x80) - 0x80 = 0x200.
            PCGoffset1 = ( ( PCGmode & 0x02 ) << 8 ) | ( ( PCGmode & 0x01 ) << 7 );
            PCGoffset2 = 0x180 + ( ( PCGmode & 0x04 ) << 5 ) - ( ( PCGmode & 0x02 ) << 8 );
        }
        else
        {
            PCGoffset1 = 0;
            PCGoffset2 = 0;
        }
    }
//------------------------------------
/**
 stores one PCG font line and marks the pattern for redraw
**/
    protected final
     void
    setPCG( int data )
    {
        int    pcgIdx = (PCGadd2 << 8) + PCGadd1 + PCGbank;
        int pcgNumber = ( pcgIdx >>> 3 ) | 0x200;
        setFont( PCGdata, pcgNumber, pcgIdx & 0x07 );
//----- prepare for update
        for( int i = 0; i < bufferMax; i++ )
        {
            // Every cached buffer is flagged, because each must redraw its cells that use this
            // pattern. Min and max bound the range that drawScreen later clears.
            PCGupdate[ i ][ pcgNumber ] = true;
            if( pcgNumber > PCGupMax[ i ] ) PCGupMax[ i ] = pcgNumber;
            if( pcgNumber < PCGupMin[ i ] ) PCGupMin[ i ] = pcgNumber;
        }
    }
//------------------------------------
    protected
     void
    setCursorMode( int mode )
    {
        // The cursor shows only when the CRTC enables it and text is visible. Bit 0 of CRTCcurMode
        // mirrors that, and the low two bits pick the BLINK_CRTC entry.
        CURSORon = CRTCcursor && GVRAMtext;
        CRTCcurMode = mode | ( CURSORon ? 0x01 : 0x00 );
        blinkCRTC = BLINK_CRTC[ ( CRTCcurMode & 0x3 ) ];
    }
//------------------------------------
    protected
     void
    setGVRAMflag()
    {
        int w0x53;
        if( GVRAMmode < 2 )
        {
            // Colour modes force port 53 bits 1-3 to 0x0E in the key, so their plane bits do not
            // affect GVRAMflag; only CRTmask limits the planes.
            w0x53 = 0x0E | ( sw0x53 & 0x01 );
            GVRAMattr  = false;
            GVRAMhide  = CRTmask == 0;
            GVRAMmask0 = CRTmask;
            int colorXX = 0;
            color0 = colorTXT[ colorXX ];
            // Masking with 0xFFFE3FFF clears bits 14-16 before the background index goes in, so
            // CRTCflag changes when that index changes. Here the index is 0.
            CRTCflag = CRTCflag & 0xFFFE3FFF | ( colorXX << 14 );
        }
        else
        {
            w0x53 = sw0x53;
            if( CRTtext )
            {
                GVRAMattr  = true;
                // Each of port 53 bits 3, 2 and 1, when set, hides one plane byte. Example: 0x04
                // with CRTmask 0xFFFFFF gives 0xFF00FF.
                GVRAMmask0 = ( ( ( w0x53 & 0x08 ) == 0 ) ? 0xFF0000 : 0 )
                            |(( ( w0x53 & 0x04 ) == 0 ) ? 0x00FF00 : 0 )
                            |(( ( w0x53 & 0x02 ) == 0 ) ? 0x0000FF : 0 );
                GVRAMmask0 &= CRTmask;
                // Graphics count as hidden when all three bits are set or when the output mask
                // leaves nothing.
                GVRAMhide  = GVRAMmask0 == 0;
            }
            else
            {
                GVRAMattr = false;
                GVRAMhide = false;
                GVRAMmask0 = CRTmask;
            }
            // Only colour output honours the port 52 background index. Monochrome outputs use
            // entry 0 and leave CRTCflag bits 14-16 unchanged.
            if( CRTout == 0 )
            {
                color0 = colorTXT[ colorXidx ];
                CRTCflag = CRTCflag & 0xFFFE3FFF | ( colorXidx << 14 );
            }
            else
            {
                color0 = colorTXT[ 0 ];
            }
        }
        // Flag key: the port 53 value goes into bits 20-23 and GVRAMmode into bits 17-19. Example:
        // colour mode 1 gives 0x0E << 20 | 1 << 17 = 0xE20000. drawScreen compares this key with
        // bufferFlag to decide between an incremental and a full redraw.
        GVRAMflag = ( w0x53 << 20 ) | ( GVRAMmode << 17 );
    }
//============================================================-->
    public
     int
    execDMAr()
    {
        // Wait clocks for one access. During the display period (sw0x40 0), with a bank selected
        // and graphics shown, the cost is 2, or 8 when DMAstate holds 6 or more units (6 are
        // consumed). Otherwise the cost is 6 under the same DMAstate rule, else 0.
        if( GVRAMselect && !GVRAMoff && sw0x40 == 0 )
        {
            if( DMAstate >= 6 ) { DMAstate -= 6; return( 8 ); }
            return( 2 );
        }
        if( DMAstate >= 6 ) { DMAstate -= 6; return( 6 ); }
        return( 0 );
    }
    public
     int
    execDMAr( int cost )
    {
        // Same rules as the no-argument form, but cost is added only outside the graphic-access
        // case.
        if( GVRAMselect && !GVRAMoff && sw0x40 == 0 )
        {
            if( DMAstate >= 6 ) { DMAstate -= 6; return( 8 ); }
            return( 2 );
        }
        if( DMAstate >= 6 ) { DMAstate -= 6; return( 6 + cost ); }
        return( cost );
    }
    public
     int
    execDMAw()
    {
        // Same wait rules as execDMAr(), applied to writes.
        if( GVRAMselect && !GVRAMoff && sw0x40 == 0 )
        {
            if( DMAstate >= 6 ) { DMAstate -= 6; return( 8 ); }
            return( 2 );
        }
        if( DMAstate >= 6 ) { DMAstate -= 6; return( 6 ); }
        return( 0 );
    }
    public
     int
    execDMAw( int pos )
    {
        // pos is a graphic byte offset, and only the first 16000 (80 bytes x 200 rows) mark text
        // cells. Marking here only tags cells; the wait charged at the end is computed the same
        // way either way.
        if( pos < 16000 )
        {
            if( GVRAMmode < 5 )
            {
                // The 200-line row pos / 80 is grouped CRTCcolH200 rows per text row. Example:
                // CRTCcolH200 8 and pos 1685 give column 5, text row 1685 / 640 = 2, index 165.
                int newPos = pos % 80 + ( pos / ( CRTCcolH200 * 80 ) ) * 80;
                // 16-pixel characters use even indices only (the draw loops step by 2), so an odd
                // index rounds down.
                if( CRTCchrW == 16 ) newPos &= 0xFFFE;
                for( int i = 0; i < bufferMax; i++ )
                {
                    // Tagging the displayed page makes this entry differ from the next fetched
                    // row, so updateChr_* redraws the cell. updateChr_0() and its siblings test
                    // and clear the tag directly.
                    screen[ i ][ flipPage[ i ] ][ newPos ] |= 0x800;
                }
                GVRAMupdate = true;
            }
            else
            {
                if( GVRAMbank < 2 )
                {
                    // Mode 5 is 400 lines: bank 1 covers rows 200-399, the high-byte half that
                    // drawGraphic_A2 reads.
                    if( GVRAMbank == 1 ) pos += 16000;
                    int newPos = pos % 80 + ( pos / ( CRTCcolH400 * 80 ) ) * 80;
                    if( CRTCchrW == 16 ) newPos &= 0xFFFE;
                    for( int i = 0; i < bufferMax; i++ )
                    {
                        screen[ i ][ flipPage[ i ] ][ newPos ] |= 0x800;
                    }
                    GVRAMupdate = true;
                }
            }
        }
        // The wait here depends only on graphics being shown and the display period, not on a bank
        // being selected.
        if( !GVRAMoff && sw0x40 == 0 )
        {
            if( DMAstate >= 6 ) { DMAstate -= 6; return( 8 ); }
            return( 2 );
        }
        if( DMAstate >= 6 ) { DMAstate -= 6; return( 6 ); }
        return( 0 );
    }
//------------------------------------
// advances the CRTC timing; returns the clocks used including bus request waits
    public
     int
    execute( int clock )
    {
        CRTCcounter += clock;
        // Inside a line: CRTC_Hidx counts down. If a bus request is active and budget remains, the
        // CPU is stalled for the rest. Example: Hidx 100, clock 20 leaves 80, so DMAstate drops 80
        // / 7 * 6 = 66 and the call returns 100.
        if( CRTCcounter < CRTCnext )
        {
            CRTC_Hidx -= clock;
            if( CRTC_Hidx > 0 && BUSRQcost > 0 )
            {
                int stall = CRTC_Hidx;
                DMAstate -=  stall / 7 * 6;
                CRTCcounter += stall;
                CRTC_Hidx = 0;
                return( clock + stall );
            }
            return( clock );
        }
        else if( CRTC_Vidx < CRTC_Vdisp )
        {
          // On a DMA row, sw0x40 clears to mark the display period, DMAstate is reloaded with the
          // row cost less the bus-request share, and the next DMA row is scheduled DMAstep lines
          // later.
          if( CRTC_Vidx == DMAnext )
          {
            sw0x40 = 0;
            DMAstate = DMAcost - BUSRQdma;
            DMAnext  += DMAstep;
            // The pre-increment moves to the next line, and CRTCstate1H gives the counter value at
            // which that line ends.
            CRTCnext = CRTCstate1H[ ++CRTC_Vidx ];
            CRTCcounter += BUSRQcost;
            // After a full charge the remaining budget is 0, so no further stall happens in this
            // line.
            CRTC_Hidx = BUSRQ_COST - BUSRQcost;
            return( clock + BUSRQcost );
          }
          else
          {
            // Non-DMA lines still wear down DMAstate by the bus-request share, which reduces the
            // units execDMA* can spend on 6-clock waits.
            DMAstate -= BUSRQdma;
            CRTCnext = CRTCstate1H[ ++CRTC_Vidx ];
            CRTCcounter += BUSRQcost;
            CRTC_Hidx = BUSRQ_COST - BUSRQcost;
            return( clock + BUSRQcost );
          }
        }
        else
        {
//==== vertical blank
          sw0x40 = 32;
          // Vertical blank: getData0x40 reports 32 until the next DMA row, and the line counters
          // restart.
          if( INTready ) ic.interrupt( 1 );
          DMAnext = 0;
          CRTCnext = 0;
          CRTC_Vidx = 0;
          // Subtracting the frame length instead of zeroing keeps any overshoot clocks.
          CRTCcounter -= CRTCstate1V;
//----- set CURSORblink and BLINK
          if( ++BLKcounter >= CRTCblink ) { CRTCblkIdx = ( CRTCblkIdx + 1 ) & 0x03; BLKcounter = 0; }
//-----
          if( ( FRAMEidx += FRAMEstep ) < 6 )
          {
            // FRAMEidx gains FRAMEstep per frame and drawing waits until it reaches 6: with
            // FRAMEstep 2 every third frame is drawn, with 6 every frame.
            return( clock );
          }
          else
          {
            // CRTCblkIdx cycles 0..3 every CRTCblink frames before this point, and the blink
            // tables are indexed by it during drawing.
            drawScreen();
            FRAMEidx = 0;
            return( clock );
          }
        }
    }
//------------------------------------
    protected final
     void
    drawScreen()
    {
        int flag;
        if( TEXTon && CRTtext )
        {
//---- set buffer
            int address = ( DMAadd | DMAmask ) & 0xFFFF;
            int buffOld = -1;
            // Reuse the buffer already drawn from this address; otherwise replace buffers round
            // robin.
            for( int i = 0; i < bufferMax; i++ ) { if( bufferTable[ i ] == address ) { buffOld = i; break; } }
            if( buffOld == -1 )
            {
                if( ++bufferLast >= bufferMax ) bufferLast = 0;
                buffOld = bufferLast;
                bufferTable[ buffOld ] = address;
            }
            // scrnNo holds the codes drawn last time for this buffer. The new frame is fetched
            // into the other page (scrnOld) and compared with scrnNo, then flipPage swaps the
            // roles at the end.
            int scrnNo = flipPage[  buffOld   ];
            int scrnOld = scrnNo ^ 1;
//----
            if( !GVRAMoff && !GVRAMhide )
            {
                // A matching key allows an incremental redraw. Switching buffers or returning from
                // a blanked screen sets redrawAll, which widens the repaint area to the whole
                // screen. DRAWmode 4 shares the mode 2 routines.
                flag = CRTCflag | GVRAMflag;
                if( flag == bufferFlag[ buffOld ] )
                {
                    redrawAll = redrawAll || screenOff || buffOld != bufferPage;
                    screenOff = false;
                    bufferPage = buffOld;
                    switch( DRAWmode )
                    {
                        case 0 : updateChr_0(  buffOld, scrnOld, scrnNo, address  ); break;
                        case 1 : updateChr_1(  buffOld, scrnOld, scrnNo, address  ); break;
                        case 2 : updateChr_2(  buffOld, scrnOld, scrnNo, address  ); break;
                        case 3 : updateChr_3(  buffOld, scrnOld, scrnNo, address  ); break;
                        case 4 : updateChr_2(  buffOld, scrnOld, scrnNo, address  ); break;
                        case 5 : updateChr_5(  buffOld, scrnOld, scrnNo, address  ); break;
                    }
                }
                else
                {
                    // Mode, mask or palette differs from what this buffer shows, so repaint it
                    // fully.
                    screenOff = false;
                    bufferPage = buffOld;
                    switch( DRAWmode )
                    {
                        case 0 : updateScr_0( buffOld, scrnOld ); break;
                        case 1 : updateScr_1( buffOld, scrnOld ); break;
                        case 2 : updateScr_2( buffOld, scrnOld ); break;
                        case 3 : updateScr_3( buffOld, scrnOld ); break;
                        case 4 : updateScr_2( buffOld, scrnOld ); break;
                        case 5 : updateScr_5( buffOld, scrnOld ); break;
                    }
                }
            }
            else
            {
                // With graphics hidden only CRTCflag forms the key, and the stored key is compared
                // with bit 30 cleared. updateChr and updateScr here are the text-only versions
                // inherited from Crtc80.
                flag = CRTCflag;
                if( flag == ( bufferFlag[ buffOld ] & 0xBFFFFFFF ) )
                {
                    redrawAll = redrawAll || screenOff || buffOld != bufferPage;
                    screenOff = false;
                    bufferPage = buffOld;
                     updateChr( buffOld, scrnOld, scrnNo, address  );
                }
                else
                {
                    screenOff = false;
                    bufferPage = buffOld;
                     updateScr( buffOld, scrnOld );
                }
            }
            // Stored so that the next frame can tell whether it may draw incrementally.
            bufferFlag[ buffOld ] = flag;
            // Pattern numbers start at 0x200, so a max above 0x1FF means some PCG pattern was
            // flagged. This buffer has now redrawn those cells, so its flags in that range are
            // cleared and the range is reset to empty (max 0x1FF, min past the end).
            if( PCGupMax[ buffOld ] > 0x01FF )
            {
                for( int l = PCGupMin[ buffOld ]; l <= PCGupMax[ buffOld ]; l++ )
                {
                    PCGupdate[ buffOld ][ l ] = false;
                }
                PCGupMax[ buffOld ] = 0x01FF;
                PCGupMin[ buffOld ] = PCGupdate[ buffOld ].length;
            }
            redrawAll = false;
            GVRAMupdate = false;
            // The page just filled becomes the reference for the next frame.
            flipPage[ buffOld ] = scrnOld;
//---
            blinkA[ buffOld ] = blinkATTR[ CRTCblkIdx ];
            blinkC[ buffOld ] = blinkCRTC[ CRTCblkIdx ];
            cursor[ buffOld ] = CURSORon;
            cursorX[ buffOld ] = CRTCcursorX;
            cursorY[ buffOld ] = CRTCcursorY;
//-------------------------------------------------------------
        }
//-------------------------------------------------------------
        else
        {
            // No text: when graphics are off, hidden or attribute-only, and the mode is below 4 or
            // the mask is not positive, repaint once and set screenOff so later frames return at
            // once.
            if( ( GVRAMoff || GVRAMhide || GVRAMattr ) && ( GVRAMmode < 4 || CRTmask <= 0 ) )
            {
                if( screenOff ) return;
                screenOff = true;
                crt.paintImmediately( 0, 0, 640, 400 );
                return;
            }
            else
            {
                // Graphic-only drawing reuses bufferPage, the last text buffer. Modes 2 and 4 use
                // the colour routine for mode 0, and mode 3 uses the one for mode 1.
                flag = GVRAMflag;
                if( flag == bufferFlag[ bufferPage ] )
                {
                    // Leaving a blanked state forces a full-area pass; otherwise only cells tagged
                    // by execDMAw are drawn.
                    redrawAll |= screenOff;
                    screenOff = false;
                    if( ( GVRAMupdate || redrawAll ) )
                    {
                        switch( DRAWmode )
                        {
                            case 0 : updateChr_0(); break;
                            case 1 : updateChr_1(); break;
                            case 2 : updateChr_0(); break;
                            case 3 : updateChr_1(); break;
                            case 4 : updateChr_0(); break;
                            case 5 : updateChr_5(); break;
                        }
                     }
                }
                else
                {
                    screenOff = false;
                    switch( DRAWmode )
                    {
                        case 0: updateScr_0(); break;
                        case 1: updateScr_1(); break;
                        case 2: updateScr_0(); break;
                        case 3: updateScr_1(); break;
                        case 4: updateScr_0(); break;
                        case 5: updateScr_5(); break;
                    }
                }
            }
            // Unlike the text path, this key goes to bufferPage, which is the buffer the graphic
            // routines drew into.
            bufferFlag[ bufferPage ] = flag;
            redrawAll = false;
            GVRAMupdate = false;
        }
    }
//------------------------------------------------------------
    protected final
     void
    updateScr_0( int buffOld, int scrnNo )
    {
        // Full repaint of one buffer: the area below the text rows is filled with color0, the
        // colour graphics are drawn behind the text area, then every cell is drawn on top. A cell
        // goes through drawTeXt when its bit 0x4000 equals attrXX, and CRTCreverse flips which
        // value that is.
        int attrXX = CRTCreverse ? 0x000000 : 0x004000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int px = 0;
        int py = 0;
        // Pixel height of the text rows. Example: 25 rows of 16 give 400, so there is no fill; 20
        // rows of 16 give 320, so rows 320-399 are filled.
        int py_ = CRTCscreenH * CRTCcolH400;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        boolean blinkOn = blinkCRTC[ CRTCblkIdx ];
//----- set image
        if( py_ < 400 ) fillRect( pixel[ buffOld ], 0, py_, 640, 400 - py_, color0 );
        drawGraphic_0c( pixel[ buffOld ], 0, 0, 640, py_ );
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            // getVRAM fills this row and advances DMAadd and the carried attribute, so it must run
            // once per row, in order.
            getVRAM( buffOld, scrnNo, chr, step, py0 );
            // When the blink phase is on, the cursor cell on its row switches between drawTeXt and
            // drawText.
            boolean xx = blinkOn && py0 == CRTCcursorY;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnNo ][ chr ];
                if( ( ( code & 0x004000 ) == attrXX ) ^ ( xx && px0 == CRTCcursorX ) )
                {
                    // The text colour comes from bits 20 and up of the code, where getVRAM puts
                    // the attribute colour.
                    drawTeXt( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                }
                else
                {
                    drawText( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                }
                chr += step;
                px += CRTCchrW;
            }
            px = 0;
            py += CRTCcolH400;
        }
        // The whole frame's pixels are published before the single repaint.
        mis[ buffOld ].newPixels( 0, 0, 640, 400 );
        crt.paintImmediately( 0, 0, 640, 400 );
    }
//------------------------------------
    protected final
     void
    updateScr_1( int buffOld, int scrnNo )
    {
        // Same as updateScr_0 except that the graphics come from drawGraphic_0c_400, which paints
        // odd lines with color0.
        int attrXX = CRTCreverse ? 0x000000 : 0x004000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int px = 0;
        int py = 0;
        int py_ = CRTCscreenH * CRTCcolH400;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        boolean blinkOn = blinkCRTC[ CRTCblkIdx ];
//----- set image
        if( py_ < 400 ) fillRect( pixel[ buffOld ], 0, py_, 640, 400 - py_, color0 );
        // Graphics are drawn before any text row, so text pixels overwrite them.
        drawGraphic_0c_400( pixel[ buffOld ], 0, 0, 640, py_ );
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnNo, chr, step, py0 );
            boolean xx = blinkOn && py0 == CRTCcursorY;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnNo ][ chr ];
                if( ( ( code & 0x004000 ) == attrXX ) ^ ( xx && px0 == CRTCcursorX ) )
                {
                    drawTeXt( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                }
                else
                {
                    drawText( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                }
                chr += step;
                px += CRTCchrW;
            }
            px = 0;
            py += CRTCcolH400;
        }
        mis[ buffOld ].newPixels( 0, 0, 640, 400 );
        crt.paintImmediately( 0, 0, 640, 400 );
    }
//------------------------------------
    protected final
     void
    updateScr_2( int buffOld, int scrnNo )
    {
        // Attribute-coloured graphics: each cell's merged planes are drawn by drawGraphic_A0 in
        // color0 and the cell's attribute colour. The colour it returns (swapped when the cell is
        // inverted) becomes the text colour.
        int attrXX = CRTCreverse ? 0x000000 : 0x004000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int px = 0;
        int py = 0;
        int py_ = CRTCscreenH * CRTCcolH400;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        // Number of rows that fit in 400 pixels. Example: 25 rows of 20 would need 500, so only
        // 400 / 20 = 20 rows are drawn.
        int linet = (  py_ > 400 ) ? 400 / CRTCcolH400 : CRTCscreenH;
        boolean blinkOn = blinkCRTC[ CRTCblkIdx ];
//----- set image
        if( py_ < 400 ) fillRect( pixel[ buffOld ], 0, py_, 640, 400 - py_, color0 );
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnNo, chr, step, py0 );
            // Rows past the limit are still fetched so that DMAadd and the carried attribute stay
            // in step with the hardware rows.
            if( py0 >= linet ) continue;
            boolean xx = blinkOn && py0 == CRTCcursorY;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnNo ][ chr ];
                int color = colorATT[ code >>> 20 ];
                // Graphics and text of one cell are drawn together, so the inverted state selects
                // both the graphic colours and the text colour.
                drawText( pixel[ buffOld ], px, py, code, drawGraphic_A0( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400, color0, color, ( code & 0x4000 ) == attrXX ^ ( xx && px0 == CRTCcursorX )  ), attrBlink );
                chr += step;
                px += CRTCchrW;
            }
            px = 0;
            py += CRTCcolH400;
        }
        mis[ buffOld ].newPixels( 0, 0, 640, 400 );
        crt.paintImmediately( 0, 0, 640, 400 );
    }
//------------------------------------
    protected final
     void
    updateScr_3( int buffOld, int scrnNo )
    {
        // Like updateScr_2, but with drawGraphic_A0_400 (single lines, odd lines in color0) and no
        // row clipping.
        int attrXX = CRTCreverse ? 0x000000 : 0x004000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int px = 0;
        int py = 0;
        int py_ = CRTCscreenH * CRTCcolH400;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        boolean blinkOn = blinkCRTC[ CRTCblkIdx ];
//----- set image
        if( py_  <  400 ) fillRect( pixel[ buffOld ], 0, py_, 640, 400 - py_, color0 );
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnNo, chr, step, py0 );
            boolean xx = blinkOn && py0 == CRTCcursorY;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnNo ][ chr ];
                int color = colorATT[ code >>> 20 ];
                // The inverted test uses bit 0x4000 against attrXX, flipped at the cursor cell
                // when the blink phase is on.
                drawText( pixel[ buffOld ], px, py, code, drawGraphic_A0_400( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400, color0, color, ( code & 0x4000 ) == attrXX ^ ( xx && px0 == CRTCcursorX )  ), attrBlink );
                chr += step;
                px += CRTCchrW;
            }
            px = 0;
            py += CRTCcolH400;
        }
        mis[ buffOld ].newPixels( 0, 0, 640, 400 );
        crt.paintImmediately( 0, 0, 640, 400 );
    }
//------------------------------------
    protected final
     void
    updateScr_5( int buffOld, int scrnNo )
    {
        // Like updateScr_2, but graphics come from the 400-line single plane through
        // drawGraphic_A2.
        int attrXX = CRTCreverse ? 0x000000 : 0x004000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int px = 0;
        int py = 0;
        int py_ = CRTCscreenH * CRTCcolH400;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        // The same 400-pixel clipping rule as updateScr_2.
        int linet = (  py_ > 400 ) ? 400 / CRTCcolH400 : CRTCscreenH;
        boolean blinkOn = blinkCRTC[ CRTCblkIdx ];
//----- set image
        if( py_ < 400 ) fillRect( pixel[ buffOld ], 0, py_, 640, 400 - py_, color0 );
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnNo, chr, step, py0 );
            // Clipped rows are still fetched to keep DMAadd moving.
            if( py0 >= linet  ) continue;
            boolean xx = blinkOn && py0 == CRTCcursorY;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnNo ][ chr ];
                int color = colorATT[ code >>> 20 ];
                // drawGraphic_A2 reads one byte per 8 pixels per image line from the low or high
                // half of GVRAM.
                drawText( pixel[ buffOld ], px, py, code, drawGraphic_A2( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400, color0, color, ( code & 0x4000 ) == attrXX ^ ( xx && px0 == CRTCcursorX )  ), attrBlink );
                chr += step;
                px += CRTCchrW;
            }
            px = 0;
            py += CRTCcolH400;
        }
        mis[ buffOld ].newPixels( 0, 0, 640, 400 );
        crt.paintImmediately( 0, 0, 640, 400 );
    }























//------------------------------------------------------------
// redraws only the characters changed since the last frame
    protected final
     void
    updateChr_0( int buffOld, int scrnOld, int scrnNo, int address )
    {
        // Incremental redraw for colour mode 0: only cells whose code, cursor or blink state
        // changed since this buffer's last frame are repainted, and the repaint covers their
        // bounding box.
        int attrXX = CRTCreverse ? 0 : 0x4000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int py = 0;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        // moved is 1 when the cursor position differs from the one saved for this buffer.
        int moved = ( cursorX[ buffOld ] != CRTCcursorX || cursorY[ buffOld ] != CRTCcursorY ) ? 1 : 0;
        // The new cursor cell needs drawing when the cursor is on and either moved or changed
        // blink phase, or when it switched on or off.
        int cursolA = ( CURSORon && ( moved != 0 || blinkCRTC[ CRTCblkIdx ] ^ blinkC[ buffOld ] ) || CURSORon ^ cursor[ buffOld ] ) ? 1 : 0;
        // The old cursor cell needs erasing only when the cursor moved and was visible (on and in
        // its lit phase) last frame.
        int cursolD = moved == 0 || !cursor[ buffOld ] || !blinkC[ buffOld ] ? 0 : 1;
        // True when the attribute blink phase changed, so cells with bit 0x2000 must be redrawn.
        boolean blinkATTR_ = blinkATTR[CRTCblkIdx] ^ blinkA[ buffOld ];
        boolean blinkCRTC_ = blinkCRTC[ CRTCblkIdx ];
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            // With redrawAll the box starts as the full screen; otherwise it starts empty (min
            // above max) and grows as cells are drawn.
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            // Fetches into scrnOld, which becomes the shown page; scrnNo still holds last frame's
            // codes for comparison.
            getVRAM( buffOld, scrnOld, chr, step, py0 );
            // draw marks the old cursor row, curs the new cursor row, and BLINKon whether the
            // cursor cell is drawn inverted now.
            int draw = cursolD != 0 && py0 == cursorY[ buffOld ] ? 1 : 0;
            int curs = cursolA != 0 && py0 == CRTCcursorY ? 1 : 0;
            int BLINKon = blinkCRTC_ && py0 == CRTCcursorY ? 1 : 0;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnOld ][ chr ];
                // A code differs also when execDMAw tagged the old entry with 0x800, which is how
                // graphic writes reach this loop.
                if(    (code != screen[ buffOld ][ scrnNo ][ chr  ])
                    || curs != 0 && px0 == CRTCcursorX
                    || draw != 0 && px0 == cursorX[ buffOld ]
                    || blinkATTR_ && ( code & 8192 ) == 8192
                    || PCGupdate[ buffOld ][ code & 0x3FF ]
                  )
                {
                    // px0 counts 8-pixel columns, so 16-pixel characters advance it by 2 and px by
                    // 16.
                    int px = px0 * 8;
                    if( !redrawAll )
                    {
                        if( px < min_x ) min_x = px;
                        if( px > max_x ) max_x = px;
                        if( py < min_y ) min_y = py;
                                         // Rows are walked top to bottom, so the last drawn row is
                                         // the maximum.
                                         max_y = py;
                    }
                    // The graphic background under the cell is restored before the glyph is drawn.
                    drawGraphic_0c( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400 );
                    if( ( ( code & 0x004000 ) == attrXX ) ^ ( BLINKon != 0 && px0 == CRTCcursorX ) )
                    {
                        drawTeXt( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                    }
                    else
                    {
                        drawText( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                    }
                    // Each drawn cell is published on its own; the combined box is repainted once
                    // at the end.
                    mis[ buffOld ].newPixels( px, py, CRTCchrW, CRTCcolH400 );
                }
                chr += step;
            }
            py += CRTCcolH400;
        }
        // An empty box means nothing changed. Example: 8x16 cells at (40,32) and (80,48) repaint x
        // 40, y 32, width 48, height 32.
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }
//------------------------------------
    protected final
      void
     updateChr_1( int buffOld, int scrnOld, int scrnNo, int address )
    {
        // Same as updateChr_0, but the cell background comes from drawGraphic_0c_400.
        int attrXX = CRTCreverse ? 0 : 0x4000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int py = 0;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        int moved = ( cursorX[ buffOld ] != CRTCcursorX || cursorY[ buffOld ] != CRTCcursorY ) ? 1 : 0;
        int cursolA = ( CURSORon && ( moved != 0 || blinkCRTC[ CRTCblkIdx ] ^ blinkC[ buffOld ] ) || CURSORon ^ cursor[ buffOld ] ) ? 1 : 0;
        int cursolD = moved == 0 || !cursor[ buffOld ] || !blinkC[ buffOld ] ? 0 : 1;
        boolean blinkATTR_ = blinkATTR[CRTCblkIdx] ^ blinkA[ buffOld ];
        boolean blinkCRTC_ = blinkCRTC[ CRTCblkIdx ];
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnOld, chr, step, py0 );
            int draw = cursolD != 0 && py0 == cursorY[ buffOld ] ? 1 : 0;
            int curs = cursolA != 0 && py0 == CRTCcursorY ? 1 : 0;
            int BLINKon = blinkCRTC_ && py0 == CRTCcursorY ? 1 : 0;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnOld ][ chr ];
                if(    (code != screen[ buffOld ][ scrnNo ][ chr  ])
                    || curs != 0 && px0 == CRTCcursorX
                    || draw != 0 && px0 == cursorX[ buffOld ]
                    || blinkATTR_ && ( code & 8192 ) == 8192
                    || PCGupdate[ buffOld ][ code & 0x3FF ]
                  )
                {
                    int px = px0 * 8;
                    if( !redrawAll )
                    {
                        if( px < min_x ) min_x = px;
                        if( px > max_x ) max_x = px;
                        if( py < min_y ) min_y = py;
                                         max_y = py;
                    }
                    // Odd lines of the cell become color0 before the glyph is drawn.
                    drawGraphic_0c_400( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400 );
                    if( ( ( code & 0x004000 ) == attrXX ) ^ ( BLINKon != 0 && px0 == CRTCcursorX ) )
                    {
                        drawTeXt( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                    }
                    else
                    {
                        drawText( pixel[ buffOld ], px, py, code, colorTXT[ code >>> 20 ], attrBlink );
                    }
                    mis[ buffOld ].newPixels( px, py, CRTCchrW, CRTCcolH400 );
                }
                chr += step;
            }
            py += CRTCcolH400;
        }
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }
//------------------------------------
    protected final
     void
    updateChr_2( int buffOld, int scrnOld, int scrnNo, int address )
    {
        // Incremental counterpart of updateScr_2, with the same cell-change tests as updateChr_0
        // and the same 400-pixel row clipping.
        int attrXX = CRTCreverse ? 0 : 0x4000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int py = 0;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        int linet = (  CRTCscreenH * CRTCcolH400 > 400 ) ? 400 / CRTCcolH400 : CRTCscreenH;
        int moved = ( cursorX[ buffOld ] != CRTCcursorX || cursorY[ buffOld ] != CRTCcursorY ) ? 1 : 0;
        int cursolA = ( CURSORon && ( moved != 0 || blinkCRTC[ CRTCblkIdx ] ^ blinkC[ buffOld ] ) || CURSORon ^ cursor[ buffOld ] ) ? 1 : 0;
        int cursolD = moved == 0 || !cursor[ buffOld ] || !blinkC[ buffOld ] ? 0 : 1;
        boolean blinkATTR_ = blinkATTR[CRTCblkIdx] ^ blinkA[ buffOld ];
        boolean blinkCRTC_ = blinkCRTC[ CRTCblkIdx ];
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnOld, chr, step, py0 );
            // Clipped rows are still fetched to keep DMAadd in step.
            if( py0 >= linet ) continue;
            int draw = cursolD != 0 && py0 == cursorY[ buffOld ] ? 1 : 0;
            int curs = cursolA != 0 && py0 == CRTCcursorY ? 1 : 0;
            int BLINKon = blinkCRTC_ && py0 == CRTCcursorY ? 1 : 0;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnOld ][ chr ];
                if(    (code != screen[ buffOld ][ scrnNo ][ chr  ])
                    || curs != 0 && px0 == CRTCcursorX
                    || draw != 0 && px0 == cursorX[ buffOld ]
                    || blinkATTR_ && ( code & 8192 ) == 8192
                    || PCGupdate[ buffOld ][ code & 0x3FF ]
                  )
                {
                    int px = px0 * 8;
                    if( !redrawAll )
                    {
                        if( px < min_x ) min_x = px;
                        if( px > max_x ) max_x = px;
                        if( py < min_y ) min_y = py;
                                         max_y = py;
                    }
                    int color = colorATT[ code >>> 20 ];
                    // The colour returned by drawGraphic_A0 already reflects the inverted state,
                    // so text and graphics share the swapped colours.
                    drawText( pixel[ buffOld ], px, py, code, drawGraphic_A0( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400, color0, color, ( code & 0x4000 ) == attrXX ^ ( BLINKon != 0 && px0 == CRTCcursorX )  ), attrBlink );
                    mis[ buffOld ].newPixels( px, py, CRTCchrW, CRTCcolH400 );
                }
                chr += step;
            }
            py += CRTCcolH400;
        }
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }
//------------------------------------
    protected final
     void
    updateChr_3( int buffOld, int scrnOld, int scrnNo, int address )
    {
        // Incremental counterpart of updateScr_3, using drawGraphic_A0_400 without row clipping.
        int attrXX = CRTCreverse ? 0 : 0x004000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int py = 0;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        int moved = ( cursorX[ buffOld ] != CRTCcursorX || cursorY[ buffOld ] != CRTCcursorY ) ? 1 : 0;
        int cursolA = ( CURSORon && ( moved != 0 || blinkCRTC[ CRTCblkIdx ] ^ blinkC[ buffOld ] ) || CURSORon ^ cursor[ buffOld ] ) ? 1 : 0;
        int cursolD = moved == 0 || !cursor[ buffOld ] || !blinkC[ buffOld ] ? 0 : 1;
        boolean blinkATTR_ = blinkATTR[CRTCblkIdx] ^ blinkA[ buffOld ];
        boolean blinkCRTC_ = blinkCRTC[ CRTCblkIdx ];
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnOld, chr, step, py0 );
            int draw = cursolD != 0 && py0 == cursorY[ buffOld ] ? 1 : 0;
            int curs = cursolA != 0 && py0 == CRTCcursorY ? 1 : 0;
            int BLINKon = blinkCRTC_ && py0 == CRTCcursorY ? 1 : 0;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnOld ][ chr ];
                if(    (code != screen[ buffOld ][ scrnNo ][ chr  ])
                    || curs != 0 && px0 == CRTCcursorX
                    || draw != 0 && px0 == cursorX[ buffOld ]
                    || blinkATTR_ && ( code & 8192 ) == 8192
                    || PCGupdate[ buffOld ][ code & 0x3FF ]
                  )
                {
                    int px = px0 * 8;
                    if( !redrawAll )
                    {
                        if( px < min_x ) min_x = px;
                        if( px > max_x ) max_x = px;
                        if( py < min_y ) min_y = py;
                                         max_y = py;
                    }
                    // The attribute colour is passed inline; otherwise this matches updateChr_2.
                    drawText( pixel[ buffOld ], px, py, code, drawGraphic_A0_400( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400, color0, colorATT[ code >>> 20 ], ( code & 0x4000 ) == attrXX ^ ( BLINKon != 0 && px0 == CRTCcursorX )  ), attrBlink );
                    mis[ buffOld ].newPixels( px, py, CRTCchrW, CRTCcolH400 );
                }
                chr += step;
            }
            py += CRTCcolH400;
        }
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }
//------------------------------------
    protected final
     void
    updateChr_5( int buffOld, int scrnOld, int scrnNo, int address )
    {
        // Incremental counterpart of updateScr_5, reading the 400-line plane through
        // drawGraphic_A2 with row clipping.
        int attrXX = CRTCreverse ? 0 : 0x004000;
        boolean attrBlink = !blinkATTR[CRTCblkIdx];
        int py = 0;
        int chr = 0;
        int step   = CRTCchrW >>> 3;
        int linet = (  CRTCscreenH * CRTCcolH400 > 400 ) ? 400 / CRTCcolH400 : CRTCscreenH;
        int moved = ( cursorX[ buffOld ] != CRTCcursorX || cursorY[ buffOld ] != CRTCcursorY ) ? 1 : 0;
        int cursolA = ( CURSORon && ( moved != 0 || blinkCRTC[ CRTCblkIdx ] ^ blinkC[ buffOld ] ) || CURSORon ^ cursor[ buffOld ] ) ? 1 : 0;
        int cursolD = moved == 0 || !cursor[ buffOld ] || !blinkC[ buffOld ] ? 0 : 1;
        boolean blinkATTR_ = blinkATTR[CRTCblkIdx] ^ blinkA[ buffOld ];
        boolean blinkCRTC_ = blinkCRTC[ CRTCblkIdx ];
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- draw text
        for( int py0 = 0; py0 < CRTCscreenH; py0++ )
        {
            getVRAM( buffOld, scrnOld, chr, step, py0 );
            // Clipped rows are still fetched to keep DMAadd in step.
            if( py0 >= linet ) continue;
            int draw = cursolD != 0 && py0 == cursorY[ buffOld ] ? 1 : 0;
            int curs = cursolA != 0 && py0 == CRTCcursorY ? 1 : 0;
            int BLINKon = blinkCRTC_ && py0 == CRTCcursorY ? 1 : 0;
            for( int px0 = 0; px0 < 80; px0 += step )
            {
                int code = screen[ buffOld ][ scrnOld ][ chr ];
                if(    (code != screen[ buffOld ][ scrnNo ][ chr  ])
                    || curs != 0 && px0 == CRTCcursorX
                    || draw != 0 && px0 == cursorX[ buffOld ]
                    || blinkATTR_ && ( code & 8192 ) == 8192
                    || PCGupdate[ buffOld ][ code & 0x3FF ]
                  )
                {
                    int px = px0 * 8;
                    if( !redrawAll )
                    {
                        if( px < min_x ) min_x = px;
                        if( px > max_x ) max_x = px;
                        if( py < min_y ) min_y = py;
                                         max_y = py;
                    }
                    // drawGraphic_A2 returns the foreground after any swap, which becomes the text
                    // colour.
                    drawText( pixel[ buffOld ], px, py, code, drawGraphic_A2( pixel[ buffOld ], px, py, CRTCchrW, CRTCcolH400, color0, colorATT[ code >>> 20 ], ( code & 0x4000 ) == attrXX ^ ( BLINKon != 0 && px0 == CRTCcursorX )  ), attrBlink );
                    mis[ buffOld ].newPixels( px, py, CRTCchrW, CRTCcolH400 );
                }
                chr += step;
            }
            py += CRTCcolH400;
        }
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }






//============================================================<--
//------------------------------------
    protected final
      void
     updateScr_0()
    {
        // Graphic-only full repaint of the last text buffer in colour mode 0, without any text.
        int bufferPage = this.bufferPage;
        int page = flipPage[ bufferPage ];
        // Here py is a pixel height; the fill covers the lines below it with color0.
        int py = CRTCscreenH * CRTCcolH400;
        int step   = CRTCchrW >>> 3;
//----- set image
        if( py < 400 ) fillRect( pixel[ bufferPage ], 0, py, 640, 400 - py, color0 );
        drawGraphic_0c( pixel[ bufferPage ], 0, 0, 640, py );
        mis[ bufferPage ].newPixels( 0, 0, 640, 400 );
        // Clears the 0x800 tag (and bits above 23) on screen entries below index py at the cell
        // step, so the incremental pass does not repeat them.
        for( int i = 0; i < py; i += step ) screen[ bufferPage ][ page ][ i ] &= 0xFFF7FF;
        crt.paintImmediately( 0, 0, 640, 400 );
    }
//------------------------------------
    protected final
      void
     updateScr_1()
    {
        // Same as updateScr_0() with single-line graphics and color0 odd lines.
        int bufferPage = this.bufferPage;
        int page = flipPage[ bufferPage ];
        int py = CRTCscreenH * CRTCcolH400;
        int step   = CRTCchrW >>> 3;
//----- set image
        if( py < 400 ) fillRect( pixel[ bufferPage ], 0, py, 640, 400 - py, color0 );
        drawGraphic_0c_400( pixel[ bufferPage ], 0, 0, 640, py );
        mis[ bufferPage ].newPixels( 0, 0, 640, 400 );
        for( int i = 0; i < py; i += step ) screen[ bufferPage ][ page ][ i ] &= 0xFFF7FF;
        crt.paintImmediately( 0, 0, 640, 400 );
    }
//------------------------------------
    protected final
      void
     updateScr_5()
    {
        // Graphic-only full repaint of the 400-line plane.
        int bufferPage = this.bufferPage;
        int page = flipPage[ bufferPage ];
        int py = CRTCscreenH * CRTCcolH400;
        int step   = CRTCchrW >>> 3;
//----- set image
        if( py < 400 ) fillRect( pixel[ bufferPage ], 0, py, 640, 400 - py, color0 );
        // No attribute is available here, so the foreground is fixed at colorATT[7] and nothing is
        // inverted.
        drawGraphic_A2( pixel[ bufferPage ], 0, 0, 640, py, color0, colorATT[7], false );
        mis[ bufferPage ].newPixels( 0, 0, 640, 400 );
        for( int i = 0; i < py; i += step ) screen[ bufferPage ][ page ][ i ] &= 0xFFF7FF;
        crt.paintImmediately( 0, 0, 640, 400 );
    }
//------------------------------------------------------------
// redraws only the graphic blocks marked as written
    protected final
      void
     updateChr_0()
    {
        // Graphic-only incremental redraw: it walks cells in the index order that execDMAw uses
        // (80 entries per text row) and draws only those tagged with 0x800.
        int bufferPage = this.bufferPage;
        int page = flipPage[ bufferPage ];
        int pos = 0;
        int py = CRTCscreenH * CRTCcolH400;
        int step   = CRTCchrW >>> 3;
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- set image
        for( int py0 = 0; py0 < py; py0 += CRTCcolH400 )
        {
            for( int px0 = 0; px0 < 640; px0 += CRTCchrW )
            {
                // Only the tag set by execDMAw triggers a redraw; text codes are not compared
                // here.
                if( ( screen[ bufferPage ][ page ][ pos ] & 0x000800 ) == 0x000800 )
                {
                    if( !redrawAll )
                    {
                        if( px0 < min_x ) min_x = px0;
                        if( px0 > max_x ) max_x = px0;
                        if( py0 < min_y ) min_y = py0;
                                          max_y = py0;
                    }
                    drawGraphic_0c( pixel[ bufferPage ], px0, py0, CRTCchrW, CRTCcolH400 );
                    mis[ bufferPage ].newPixels( px0, py0, CRTCchrW, CRTCcolH400 );
                    // Clearing the tag prevents the same cell from being redrawn next frame.
                    screen[ bufferPage ][ page ][ pos ] &= 0xFFF7FF;
                }
                // pos advances with the character width, so 16-pixel cells use indices 0, 2, ...
                // 78, matching execDMAw's even rounding.
                pos += step;
            }
        }
        // No tagged cell means no repaint.
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }
//------------------------------------
    protected final
      void
     updateChr_1()
    {
        // Same walk as updateChr_0(), drawing with drawGraphic_0c_400.
        int bufferPage = this.bufferPage;
        int page = flipPage[ bufferPage ];
        int pos = 0;
        int py = CRTCscreenH * CRTCcolH400;
        int step   = CRTCchrW >>> 3;
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- set image
        for( int py0 = 0; py0 < py; py0 += CRTCcolH400 )
        {
            for( int px0 = 0; px0 < 640; px0 += CRTCchrW )
            {
                if( ( screen[ bufferPage ][ page ][ pos ] & 0x000800 ) == 0x000800 )
                {
                    if( !redrawAll )
                    {
                        if( px0 < min_x ) min_x = px0;
                        if( px0 > max_x ) max_x = px0;
                        if( py0 < min_y ) min_y = py0;
                                          max_y = py0;
                    }
                    // The redrawn cell's odd lines become color0.
                    drawGraphic_0c_400( pixel[ bufferPage ], px0, py0, CRTCchrW, CRTCcolH400 );
                    mis[ bufferPage ].newPixels( px0, py0, CRTCchrW, CRTCcolH400 );
                    screen[ bufferPage ][ page ][ pos ] &= 0xFFF7FF;
                }
                pos += step;
            }
        }
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }
//------------------------------------
    protected final
      void
     updateChr_5()
    {
        // Same walk as updateChr_0(), drawing from the 400-line plane.
        int bufferPage = this.bufferPage;
        int page = flipPage[ bufferPage ];
        int pos = 0;
        int py = CRTCscreenH * CRTCcolH400;
        int step   = CRTCchrW >>> 3;
        int min_x, max_x, min_y, max_y;
//----- set redraw range
        if( redrawAll )
        {
            max_x = 640 - CRTCchrW;
            min_x = 0;
            max_y = 400 - CRTCcolH400;
            min_y = 0;
        }
        else
        {
            max_x = 0;
            min_x = 640;
            max_y = 0;
            min_y = 400;
        }
//----- set image
        for( int py0 = 0; py0 < py; py0 += CRTCcolH400 )
        {
            for( int px0 = 0; px0 < 640; px0 += CRTCchrW )
            {
                if( ( screen[ bufferPage ][ page ][ pos ] & 0x000800 ) == 0x000800 )
                {
                    if( !redrawAll )
                    {
                        if( px0 < min_x ) min_x = px0;
                        if( px0 > max_x ) max_x = px0;
                        if( py0 < min_y ) min_y = py0;
                                          max_y = py0;
                    }
                    // Foreground fixed at colorATT[7], as in updateScr_5().
                    drawGraphic_A2( pixel[ bufferPage ], px0, py0, CRTCchrW, CRTCcolH400, color0, colorATT[7], false );
                    mis[ bufferPage ].newPixels( px0, py0, CRTCchrW, CRTCcolH400 );
                    screen[ bufferPage ][ page ][ pos ] &= 0xFFF7FF;
                }
                pos += step;
            }
        }
        if( max_x < min_x ) return;
        crt.paintImmediately( min_x, min_y, max_x + CRTCchrW - min_x, max_y + CRTCcolH400 - min_y );
    }
//------------------------------------------------------------
    protected final
     void
    drawGraphic_0( int[] image, int sx, int sy, int wide, int hig )
    {
        // Draws 200-line colour planes doubled to two image lines, skipping dots whose value is 0.
        // For even sy, sy * 40 equals (sy / 2) * 80. Example: sx 24, sy 16 gives GVRAM index 643,
        // which is row 8, byte 3.
        int graphpos = sy * 40 + ( sx >>> 3 );
        // posm skips the rest of the GVRAM row; posp skips the second image line already written
        // plus the rest of the row. Example: wide 16 gives 78 and 1264.
        int posm = 80 - ( wide >>> 3 );
        int posp = 1280 - wide;
        int pt = sx + sy * 640;
        int end    = pt + 640 * hig;
        while( pt < end )
        {
            int pt_end = pt + wide;
            while( pt < pt_end )
            {
                int bits = GVRAM[ graphpos++ ] & GVRAMmask0;
                // Bit n of each plane byte forms one dot, and bit 7 is the leftmost pixel.
                // Example: 0x010100 gives dot 2 | 4 = 6 at pt + 7.
                int dot = ( bits & 1 ) | ( ( bits >>> 7 ) & 2 ) | ( ( bits >>> 14 ) & 4 );
                // Zero dots leave the pixels underneath untouched.
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 647 ] = color;
                    image[ pt +   7 ] = color;
                }
                dot = ( ( bits >>> 1 ) & 1 ) | ( ( bits >>> 8 ) & 2 ) | ( ( bits >>> 15 ) & 4 );
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 646 ] = color;
                    image[ pt +   6 ] = color;
                }
                dot = ( ( bits >>> 2 ) & 1 ) | ( ( bits >>> 9 ) & 2 ) | ( ( bits >>> 16 ) & 4 );
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 645 ] = color;
                    image[ pt +   5 ] = color;
                }
                dot = ( ( bits >>> 3 ) & 1 ) | ( ( bits >>> 10 ) & 2 ) | ( ( bits >>> 17 ) & 4 );
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 644 ] = color;
                    image[ pt +   4 ] = color;
                }
                dot = ( ( bits >>> 4 ) & 1 ) | ( ( bits >>> 11 ) & 2 ) | ( ( bits >>> 18 ) & 4 );
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 643 ] = color;
                    image[ pt +   3 ] = color;
                }
                dot = ( ( bits >>> 5 ) & 1 ) | ( ( bits >>> 12 ) & 2 ) | ( ( bits >>> 19 ) & 4 );
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 642 ] = color;
                    image[ pt +   2 ] = color;
                }
                dot = ( ( bits >>> 6 ) & 1 ) | ( ( bits >>> 13 ) & 2 ) | ( ( bits >>> 20 ) & 4 );
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 641 ] = color;
                    image[ pt +   1 ] = color;
                }
                dot = ( ( bits >>> 7 ) & 1 ) | ( ( bits >>> 14 ) & 2 ) | ( ( bits >>> 21 ) & 4 );
                if( dot > 0 )
                {
                    int color = colorDOT[ dot ];
                    image[ pt + 640 ] = color;
                    image[ pt ]       = color;
                }
                pt += 8;
            }
            graphpos += posm;
            pt += posp;
        }
    }
//------------------------------------
    protected final
     void
    drawGraphic_0_400( int[] image, int sx, int sy, int wide, int hig )
    {
        // Like drawGraphic_0 but writes only the even image line, leaving odd lines as they were.
        int graphpos = sy * 40 + ( sx >>> 3 );
        int posm = 80 - ( wide >>> 3 );
        int posp = 1280 - wide;
        int pt = sx + sy * 640;
        int end    = pt + 640 * hig;
        while( pt < end )
        {
            int pt_end = pt + wide;
            while( pt < pt_end )
            {
                int bits = GVRAM[ graphpos++ ] & GVRAMmask0;
                int dot = ( bits & 1 ) | ( ( bits >>> 7 ) & 2 ) | ( ( bits >>> 14 ) & 4 );
                // Zero dots are skipped here as well.
                if( dot > 0 ) image[ pt + 7 ] = colorDOT[ dot ];
                dot = ( ( bits >>> 1 ) & 1 ) | ( ( bits >>> 8 ) & 2 ) | ( ( bits >>> 15 ) & 4 );
                if( dot > 0 ) image[ pt + 6 ] = colorDOT[ dot ];
                dot = ( ( bits >>> 2 ) & 1 ) | ( ( bits >>> 9 ) & 2 ) | ( ( bits >>> 16 ) & 4 );
                if( dot > 0 ) image[ pt + 5 ] = colorDOT[ dot ];
                dot = ( ( bits >>> 3 ) & 1 ) | ( ( bits >>> 10 ) & 2 ) | ( ( bits >>> 17 ) & 4 );
                if( dot > 0 ) image[ pt + 4 ] = colorDOT[ dot ];
                dot = ( ( bits >>> 4 ) & 1 ) | ( ( bits >>> 11 ) & 2 ) | ( ( bits >>> 18 ) & 4 );
                if( dot > 0 ) image[ pt + 3 ] = colorDOT[ dot ];
                dot = ( ( bits >>> 5 ) & 1 ) | ( ( bits >>> 12 ) & 2 ) | ( ( bits >>> 19 ) & 4 );
                if( dot > 0 ) image[ pt + 2 ] = colorDOT[ dot ];
                dot = ( ( bits >>> 6 ) & 1 ) | ( ( bits >>> 13 ) & 2 ) | ( ( bits >>> 20 ) & 4 );
                if( dot > 0 ) image[ pt + 1 ] = colorDOT[ dot ];
                dot = ( ( bits >>> 7 ) & 1 ) | ( ( bits >>> 14 ) & 2 ) | ( ( bits >>> 21 ) & 4 );
                if( dot > 0 ) image[ pt ]     = colorDOT[ dot ];
                pt += 8;
            }
            graphpos += posm;
            pt += posp;
        }
    }
//------------------------------------
    protected final
     void
    drawGraphic_0c( int[] image, int sx, int sy, int wide, int hig )
    {
        // Like drawGraphic_0, but every dot is written, so value 0 paints colorDOT[0] instead of
        // leaving the pixel.
        int graphpos = sy * 40 + ( sx >>> 3 );
        int posm = 80 - ( wide >>> 3 );
        int posp = 1280 - wide;
        int pt = sx + sy * 640;
        int end    = pt + 640 * hig;
        while( pt < end )
        {
            int pt_end = pt + wide;
            while( pt < pt_end )
            {
                int bits = GVRAM[ graphpos++ ] & GVRAMmask0;
                // Index 0 selects colorDOT[0], which acts as the graphic background colour.
                int color = colorDOT[ ( bits & 1 ) | ( ( bits >>> 7 ) & 2 ) | ( ( bits >>> 14 ) & 4 ) ];
                image[ pt + 647 ] = color;
                image[ pt +   7 ] = color;

                color = colorDOT[ ( ( bits >>> 1 ) & 1 ) | ( ( bits >>> 8 ) & 2 ) | ( ( bits >>> 15 ) & 4 ) ];
                image[ pt + 646 ] = color;
                image[ pt +   6 ] = color;

                color = colorDOT[ ( ( bits >>> 2 ) & 1 ) | ( ( bits >>> 9 ) & 2 ) | ( ( bits >>> 16 ) & 4 ) ];
                image[ pt + 645 ] = color;
                image[ pt +   5 ] = color;

                color = colorDOT[ ( ( bits >>> 3 ) & 1 ) | ( ( bits >>> 10 ) & 2 ) | ( ( bits >>> 17 ) & 4 ) ];
                image[ pt + 644 ] = color;
                image[ pt +   4 ] = color;

                color = colorDOT[ ( ( bits >>> 4 ) & 1 ) | ( ( bits >>> 11 ) & 2 ) | ( ( bits >>> 18 ) & 4 ) ];
                image[ pt + 643 ] = color;
                image[ pt +   3 ] = color;

                color = colorDOT[ ( ( bits >>> 5 ) & 1 ) | ( ( bits >>> 12 ) & 2 ) | ( ( bits >>> 19 ) & 4 ) ];
                image[ pt + 642 ] = color;
                image[ pt +   2 ] = color;

                color = colorDOT[ ( ( bits >>> 6 ) & 1 ) | ( ( bits >>> 13 ) & 2 ) | ( ( bits >>> 20 ) & 4 ) ];
                image[ pt + 641 ] = color;
                image[ pt +   1 ] = color;

                color = colorDOT[ ( ( bits >>> 7 ) & 1 ) | ( ( bits >>> 14 ) & 2 ) | ( ( bits >>> 21 ) & 4 ) ];
                image[ pt + 640 ] = color;
                image[ pt ]       = color;

                pt += 8;
            }
            graphpos += posm;
            pt += posp;
        }
    }
//------------------------------------
    protected final
     void
    drawGraphic_0c_400( int[] image, int sx, int sy, int wide, int hig )
    {
        // Single-line version of drawGraphic_0c.
        int graphpos = sy * 40 + ( sx >>> 3 );
        int posm = 80 - ( wide >>> 3 );
        int posp = 1280 - wide;
        int pt = sx + sy * 640;
        int end    = pt + 640 * hig;
        while( pt < end )
        {
            int pt_end = pt + wide;
            while( pt < pt_end )
            {
                int bits = GVRAM[ graphpos++ ] & GVRAMmask0;
                // Bit 0 of each plane byte maps to the rightmost pixel, as in the other routines.
                image[ pt +   7 ] = colorDOT[ ( bits & 1 ) | ( ( bits >>> 7 ) & 2 ) | ( ( bits >>> 14 ) & 4 ) ];
                image[ pt +   6 ] = colorDOT[ ( ( bits >>> 1 ) & 1 ) | ( ( bits >>> 8 ) & 2 ) | ( ( bits >>> 15 ) & 4 ) ];
                image[ pt +   5 ] = colorDOT[ ( ( bits >>> 2 ) & 1 ) | ( ( bits >>> 9 ) & 2 ) | ( ( bits >>> 16 ) & 4 ) ];
                image[ pt +   4 ] = colorDOT[ ( ( bits >>> 3 ) & 1 ) | ( ( bits >>> 10 ) & 2 ) | ( ( bits >>> 17 ) & 4 ) ];
                image[ pt +   3 ] = colorDOT[ ( ( bits >>> 4 ) & 1 ) | ( ( bits >>> 11 ) & 2 ) | ( ( bits >>> 18 ) & 4 ) ];
                image[ pt +   2 ] = colorDOT[ ( ( bits >>> 5 ) & 1 ) | ( ( bits >>> 12 ) & 2 ) | ( ( bits >>> 19 ) & 4 ) ];
                image[ pt +   1 ] = colorDOT[ ( ( bits >>> 6 ) & 1 ) | ( ( bits >>> 13 ) & 2 ) | ( ( bits >>> 20 ) & 4 ) ];
                image[ pt ]       = colorDOT[ ( ( bits >>> 7 ) & 1 ) | ( ( bits >>> 14 ) & 2 ) | ( ( bits >>> 21 ) & 4 ) ];
//----- odd line is background
                image[ pt + 640 ] = color0;
                image[ pt + 641 ] = color0;
                image[ pt + 642 ] = color0;
                image[ pt + 643 ] = color0;
                image[ pt + 644 ] = color0;
                image[ pt + 645 ] = color0;
                image[ pt + 646 ] = color0;
                image[ pt + 647 ] = color0;
                pt += 8;
            }
            graphpos += posm;
            pt += posp;
        }
    }
//============================================================-->
//------------------------------------
    protected final
     int
    drawGraphic_A0( int[] image, int sx, int sy, int wide, int hig, int color0, int color1, boolean rev )
    {
        // rev swaps foreground and background for this area only; the caller's colours stay
        // unchanged.
        if( rev )
        {
            int tmp = color1; color1 = color0; color0 = tmp;
        }
        // Same addressing as drawGraphic_0: 200-line rows, each doubled.
        int graphpos = sy * 40 + ( sx >>> 3 );
        int posm = 80 - ( wide >>> 3 );
        int posp = 1280 - wide;
        int pt = sx + sy * 640;
        int end    = pt + 640 * hig;
        while( pt < end )
        {
            int pt_end = pt + wide;
            while( pt < pt_end )
            {
                int bitsXXX = GVRAM[ graphpos++ ] & GVRAMmask0;
                // The masked planes are ORed, so a bit set in any visible plane shows color1.
                // Example: 0x000180 gives 0x81, lighting the leftmost and rightmost pixels.
                int bits0 = ( bitsXXX >>> 16 | bitsXXX >>> 8 | bitsXXX ) & 0x00FF;
                int color = ( 0x80 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 640 ] = color;
                     image[ pt       ] = color;
                color = ( 0x40 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 641 ] = color;
                     image[ pt +   1 ] = color;
                color = ( 0x20 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 642 ] = color;
                     image[ pt +   2 ] = color;
                color = ( 0x10 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 643 ] = color;
                     image[ pt +   3 ] = color;
                color = ( 0x08 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 644 ] = color;
                     image[ pt +   4 ] = color;
                color = ( 0x04 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 645 ] = color;
                     image[ pt +   5 ] = color;
                color = ( 0x02 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 646 ] = color;
                     image[ pt +   6 ] = color;
                color = ( 0x01 & bits0 ) == 0 ? color0 : color1;
                     image[ pt + 647 ] = color;
                     image[ pt +   7 ] = color;
                pt += 8;
           }
            graphpos += posm;
            pt += posp;
        }
        // Returns the foreground after any swap, so the caller can draw text in the matching
        // colour.
        return( color1 );
    }
    protected final
     int
    drawGraphic_A0_400( int[] image, int sx, int sy, int wide, int hig, int color0, int color1, boolean rev )
    {
        // Same as drawGraphic_A0, but writes each GVRAM row to one image line and fills the odd
        // line below with color0.
        if( rev )
        {
            int tmp = color1; color1 = color0; color0 = tmp;
        }
        int graphpos = sy * 40 + ( sx >>> 3 );
        int posm = 80 - ( wide >>> 3 );
        int posp = 1280 - wide;
        int pt = sx + sy * 640;
        int end    = pt + 640 * hig;
        while( pt < end )
        {
            int pt_end = pt + wide;
            while( pt < pt_end )
            {
                int bits0 = GVRAM[ graphpos++ ] & GVRAMmask0;
                // The planes are merged in place; the result keeps only the low 8 bits.
                bits0 = ( bits0 >>> 16 | bits0 >>> 8 | bits0 ) & 0x00FF;
                int color = ( 0x80 & bits0 ) == 0 ? color0 : color1;
                     image[ pt       ] = color;
                color = ( 0x40 & bits0 ) == 0 ? color0 : color1;
                     image[ pt +   1 ] = color;
                color = ( 0x20 & bits0 ) == 0 ? color0 : color1;
                     image[ pt +   2 ] = color;
                color = ( 0x10 & bits0 ) == 0 ? color0 : color1;
                     image[ pt +   3 ] = color;
                color = ( 0x08 & bits0 ) == 0 ? color0 : color1;
                     image[ pt +   4 ] = color;
                color = ( 0x04 & bits0 ) == 0 ? color0 : color1;
                     image[ pt +   5 ] = color;
                color = ( 0x02 & bits0 ) == 0 ? color0 : color1;
                     image[ pt +   6 ] = color;
                color = ( 0x01 & bits0 ) == 0 ? color0 : color1;
                     image[ pt +   7 ] = color;
                     // The background colour here is also the swapped one when rev is true.
                     image[ pt + 647 ] = color0;
                     image[ pt + 646 ] = color0;
                     image[ pt + 645 ] = color0;
                     image[ pt + 644 ] = color0;
                     image[ pt + 643 ] = color0;
                     image[ pt + 642 ] = color0;
                     image[ pt + 641 ] = color0;
                     image[ pt + 640 ] = color0;
                pt += 8;
           }
            graphpos += posm;
            pt += posp;
        }
        return( color1 );
    }
//------------------------------------
    protected final
     int
    drawGraphic_A2( int[] image, int sx, int sy, int wide, int hig, int color0, int color1, boolean rev )
    {
        // Draws a 400-line, one-plane image: each image line reads 80 consecutive positions.
        // GVRAMmask0 is not applied.
        if( rev )
        {
            int tmp = color1; color1 = color0; color0 = tmp;
        }
        // Example: sx 16, sy 250 gives position 20002, which maps to GVRAM[4002] high byte.
        int graphpos = sy * 80 + ( sx >>> 3 );
        int posm = 80 - ( wide >>> 3 );
        // Each image line is written once, so posp only skips the rest of the row.
        int posp = 640 - wide;
        int pt = sx + sy * 640;
        int end  = pt + 640 * hig;
        while( pt < end )
        {
            int pt_end = pt + wide;
            while( pt < pt_end )
            {
                int buf0;
//----- upper half in low byte, lower half in high byte
                if( graphpos < 16000 )
                {
                    buf0 = ( GVRAM[ graphpos++ ] ) & 0x00FF;
                }
                else
                {
                    // Positions 16000 and up reuse the same words' high byte: 16000 maps to
                    // GVRAM[0] bits 8-15.
                    buf0 = ( GVRAM[ graphpos++ - 16000 ] & 0xFF00 ) >>> 8;
                }
                int color = ( 0x80 & buf0 ) == 0 ? color0 : color1;
                     image[ pt       ] = color;
                color = ( 0x40 & buf0 ) == 0 ? color0 : color1;
                     image[ pt +   1 ] = color;
                color = ( 0x20 & buf0 ) == 0 ? color0 : color1;
                     image[ pt +   2 ] = color;
                color = ( 0x10 & buf0 ) == 0 ? color0 : color1;
                     image[ pt +   3 ] = color;
                color = ( 0x08 & buf0 ) == 0 ? color0 : color1;
                     image[ pt +   4 ] = color;
                color = ( 0x04 & buf0 ) == 0 ? color0 : color1;
                     image[ pt +   5 ] = color;
                color = ( 0x02 & buf0 ) == 0 ? color0 : color1;
                     image[ pt +   6 ] = color;
                color = ( 0x01 & buf0 ) == 0 ? color0 : color1;
                     image[ pt +   7 ] = color;
                pt += 8;
           }
            graphpos += posm;
            pt += posp;
        }
        return( color1 );
    }
//============================================================<--



//============================================================-->
//------------------------------------
// fetches one text row from VRAM by DMA and builds the screen codes with attributes
    protected final
     void
    getVRAM( int buffNo, int page, int chrPos, int step, int py0 )
    {
        // With CRTCskip, odd rows become 0x1000 entries with no character bits, and neither VRAM
        // nor DMAadd is touched.
        if( CRTCskip && ( py0 & 1 ) == 1 )
        {
            for( int i = 0; i < 80; i++ ) screen[ buffNo ][ page ][ chrPos + i ] = 4096;
            return;
        }
        // DMAadd is the running fetch position shared across the rows of a frame; it is written
        // back at the end.
        int address = DMAadd;
        int offset0;
        int offset1;
        int    mask;
        // With text hidden while graphics are output, characters become 0 and mask 0 drops
        // attribute bits 12-17. The address still moves over the character bytes so that
        // attributes are read from the right place.
        if( !GVRAMtext && CRTmask != 0 )
        {
            offset0 = 0;
            offset1 = 0;
            for( int i = 0; i < 80; i += step )
            {
                chrData[ i ] = 0;
                // Wraps inside the DMA ring: an address one below DMAadd1 plus step 2 becomes
                // DMAadd0 + 1.
                if( ( address += step ) >= DMAadd1 ) address = DMAadd0 + ( address - DMAadd1 );
            }
            mask = 0;
        }
        else
        {
            // Visible text gets the PCG offsets and the full 0x37 attribute mask.
            offset0 = PCGoffset1;
            offset1 = PCGoffset2;
            for( int i = 0; i < 80; i += step )
            {
                // DMAmask forces its bits into each VRAM index, and the result is limited to 16
                // bits.
                chrData[ i ] = VRAM[ ( address | DMAmask ) & 0xFFFF ];
                if( ( address += step ) >= DMAadd1 ) address = DMAadd0 + ( address - DMAadd1 );
            }
            mask = 0x37;
        }
        // Attribute bytes follow the characters as pairs: a column (low 7 bits) and an attribute.
        if( CRTCattrSize > 0 )
        {
            for( int i = 0; i < CRTCattrSize; i++ )
            {
                // Each pair flags the column where its attribute takes effect. These reads step by
                // one, so an equality check is enough to wrap.
                attFlag[ VRAM[ ( address++ | DMAmask ) & 0xFFFF ] & 0x7F ] = true;
                if( address == DMAadd1 ) address = DMAadd0;
                attData[ i ] = VRAM[ ( address++ | DMAmask ) & 0xFFFF ];
                if( address == DMAadd1 ) address = DMAadd0;
            }
            int value;
            int add;
            // value starts from CRTCattr, carried over from the previous row, so an attribute
            // persists across rows until replaced. Bit 0x100 carried in drops the PCG offsets.
            if( ( CRTCattr & 0x100 ) == 0 )
            {
                value = CRTCattr | offset0;
                add   = offset1;
            }
            else
            {
                value = CRTCattr;
                add   = 0;
            }
            int attrIdx = 0;
            // In mode 2, attribute bit 3 selects between a bits byte and a colour byte.
            if( CRTCattrMode == 2 )
            {
                for( int i = 0; i < 80; i++ )
                {
                    if( attFlag[ i ] )
                    {
                        // Attributes are consumed one per flagged column, from left to right.
                        int buffVRAM = attData[ attrIdx++ ];
                        if( ( buffVRAM & 8 ) == 0 )
                        {
                            // Bits byte: the colour (bits 19-22) and bits 7-9 are kept, and the
                            // masked attribute bits go to bits 12-17.
                            value = ( value & 0x780380 ) | ( ( buffVRAM & mask ) << 12 );
                        }
                        else if( ( buffVRAM & 0x10 ) == 0 )
                        {
                            // Colour byte with bit 4 clear: the attribute bits 0x37000 are kept,
                            // bits 5-7 become colour bits 20-22, and PCG offsets apply. Example:
                            // 0xE8 gives colour 7 at 0x700000.
                            value = ( value & 0x37000 ) | ( ( buffVRAM & 0xE0 ) << 15 ) | CRTCout | offset0;
                            add   = offset1;
                        }
                        else
                        {
                            // Colour byte with bit 4 set: 0x100 is set and no code offset is
                            // added.
                            value = ( value & 0x37000 ) | ( ( buffVRAM & 0xE0 ) << 15 ) | CRTCout | 0x100;
                            add   = 0;
                        }
                        // Clearing the flag leaves the column table ready for the next row.
                        attFlag[ i ] = false;
                    }
                    // Codes below 128 get only the ORed offset; codes 128 and up also get add.
                    if( chrData[ i ] < 128 )
                    {
                        screen[ buffNo ][ page ][ chrPos + i ] = ( value | chrData[ i ] );
                    }
                    else
                    {
                        screen[ buffNo ][ page ][ chrPos + i ] = ( ( value | chrData[ i ] ) + add );
                    }
                }
            }
            else
            {
                for( int i = 0; i < 80; i++ )
                {
                    if( attFlag[ i ] )
                    {
                        int buffVRAM = attData[ attrIdx++ ];
                        // In other attribute modes the colour is fixed at 7 and bit 7 selects
                        // 0x100 instead of the PCG offsets.
                        if( ( buffVRAM & 0x80 ) == 0 )
                        {
                            value = ( ( buffVRAM & mask ) << 12 ) | 0x700000 | offset0;
                            add  = offset1;
                        }
                        else
                        {
                            value = ( ( buffVRAM & mask ) << 12 ) | 0x700100;
                            add  = 0;
                        }
                        attFlag[ i ] = false;
                    }
                    if( chrData[ i ] < 128 )
                    {
                        screen[ buffNo ][ page ][ chrPos + i ] = ( value | chrData[ i ] );
                    }
                    else
                    {
                        screen[ buffNo ][ page ][ chrPos + i ] = ( ( value | chrData[ i ] ) + add );
                    }
                }
            }
            // Only the colour, 0x100 and bits 12 and 14 carry into the next row.
            CRTCattr = value & 0x705100;
        }
        else
        {
            // Without attribute bytes every cell uses colour 7 and the PCG offsets.
            int value = 0x700000 | offset0;
            for( int i = 0; i < 80; i++ )
            {
                if( chrData[ i ] < 128 )
                {
                    screen[ buffNo ][ page ][ chrPos + i ] = ( value | chrData[ i ] );
                }
                else
                {
                    screen[ buffNo ][ page ][ chrPos + i ] = ( ( value | chrData[ i ] ) + offset1 );
                }
            }
        }
        // The next row continues from where this row's character and attribute bytes ended.
        DMAadd = address;
    }
    public
     void
    setWAIT( int mode )
    {
        // Hi-res state before the speed change, used to detect a change.
        boolean hi = CRT_HiRes;
        setN88Speed( mode );
        if( hi ^ CRT_HiRes )
        {
            // Keeps the port 31 mode bits (1-2) and refreshes bit 0, then rebuilds DRAWmode and
            // the flag key so the next frame repaints fully.
            GVRAMmode = GVRAMmode & 6 | ( CRT_HiRes ? 0x01 : 0x00 );
            DRAWmode = ( GVRAMmode < 5 ) ? GVRAMmode & DRAWmask : GVRAMmode;
            setGVRAMflag();
        }
        // Costs are rerun for every mode value passed in.
        setDMAcost();
    }
//------------------------------------
    protected
     void
    setN88Speed( int mode )
    {
        // Bit 10 clear selects hi-res.
        CRT_HiRes = ( mode & 0x400 ) == 0;
        // getData0x40 reports this 2 outside hi-res.
        sw0x40EX = ( CRT_HiRes ? 0 : 2 );
        setCRTC_1H();
        setCRTC_1V();
    }
//------------------------------------------------------------
    protected
     void
    initPalette()
    {
        // Identity palette: entry i shows colour i.
        for( int i = 0; i < 8; i++ ) paletteD[ i ] = i;
    }
//------------------------------------
    protected
     void
    setPalette( boolean color )
    {
        // Only the monochrome table is rebuilt; the colour path draws from colorCRT and paletteD.
        if( !color )
        {
            colorBWd[ 0  ] = colorCRT[ 0 ];
            int c = colorCRT[ 7 ];
            for( int i = 1; i < 8; i++ ) colorBWd[ i ] = c;
            colorBWd[ 8  ] = colorCRT[ 8 ];
        }
        // Re-selects the tables so the new colours and the flag key take effect.
        updatePalette();
    }
//------------------------------------
    protected
     void
    updatePalette()
    {
      switch( CRTout )
      {
            // Colour output keeps all planes and shows text.
            case 0 : for( int i = 0; i < 8; i++ ) colorTMP[ i ] = colorCRT[ paletteD[ i ] ];
                     colorDOT = colorTMP;
                     colorATT = colorCRT;
                     colorTXT = colorCRT;
                     CRTtext  = true;
                     CRTmask  = 0xFFFFFF;
                     break;
            // CRTout 1 shows text in monochrome with CRTmask 0, which hides all graphics.
            case 1 : colorDOT = colorBWd;
                     colorATT = colorBWd;
                     colorTXT = colorBWd;
                     CRTtext  = true;
                     CRTmask  = 0;
                     break;
            case 2:
            case 3:
            case 4 : colorDOT = colorBWd;
                     colorATT = colorBWd;
                     colorTXT = colorBWd;
                     CRTtext  = false;
                     // One plane only. Example: CRTout 3 gives 0xFF << 8 = 0xFF00.
                     CRTmask  = 0xFF << ( ( CRTout - 2 ) * 8 );
                     break;
      }
      // Must come last, because setGVRAMflag reads CRTtext, CRTmask and colorTXT.
      setGVRAMflag();
    }
//------------------------------------
    public
     void
    setCRTmode( int value )
    {
      // The new output mode takes effect through updatePalette, and a full redraw is requested.
      CRTout = value;
      updatePalette();
      setRefresh( Integer.MIN_VALUE );
    }
//------------------------------------
/**
 toggle VA mode
 @return current VAmode(true)/8801mode(false)
**/
    public final
     boolean
    toggle88VA()
    {
        // Flips DRAWmask between 0xFF and 0xFE.
        DRAWmask ^= 1;
        // Only hi-res modes (bit 0 set) are affected by the mask. Example: mode 3 draws as 2 under
        // 0xFE and as 3 under 0xFF.
        if( ( GVRAMmode & 1 ) == 1 )
        {
            DRAWmode = ( GVRAMmode < 5 ) ? GVRAMmode & DRAWmask : GVRAMmode;
            setRefresh( Integer.MIN_VALUE );
        }
        // true means the 0xFE mask is active.
        return( DRAWmask == 0xFE );
    }
//------------------------------------
    public final
     int
    setPCGmode( final int value )
    {
      // Only bit 0 matters, and offsets are recomputed at once.
      PCGpanelSW = (( value & 0x01 ) == 0x01);
      setPCGsw();
      return( getPCGmode() );
    }
//------------------------------------
    public final
     int
    getPCGmode()
    {
      // Reports only the panel switch, not port 03's soft switch.
      return( ( PCGpanelSW ) ? 1 : 0 );
    }
}
