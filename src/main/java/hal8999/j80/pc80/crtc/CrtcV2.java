/*
 * Extends the Crtc88 display controller with palette entries built from separate green, red and
 * blue levels, a register at port 0x32, and bus wait timing. Palette writes through
 * setData0x5X(int, int) fill the level arrays. updatePalette then picks, by CRTout and CRTanalog,
 * the tables used as colorDOT, colorATT and colorTXT, and setGVRAMflag derives the graphics masks
 * and flags from them. The constructor and reset both run resetV2, updatePalette, setDMAcost and
 * setDMAstep in that order. The DMA methods mark touched screen cells with bit 0x800 and return
 * wait counts, spending six units of DMAstate on each long wait.
 */
package hal8999.j80.pc80.crtc;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.util.JPanel80;

public class CrtcV2 extends Crtc88 {
    /**
     * Masked to seven bits on write: bit 6 selects the ALU and bit 5 enables analog palette
     * writes.
     */
    private int sw0x32;             // @0x32
    /**
     * Bus request cost when neither V2 mode nor high speed applies; BUSRQ_DMA is then six sevenths
     * of it.
     */
    private int BUSRQ_S;
    private boolean analogMode, analogOUT, CRTanalog, ALUselect;
    /**
     * Nine-entry tables where 0 to 7 are palette entries and 8 is reached only through code 0 with
     * bit 7 set; paletteG/R/B hold each entry's 3-bit level, palette8 its 3-bit digital
     * approximation, colorG/R/B one opaque channel per level.
     */
    private int[] colorB, colorR, colorG, paletteG, paletteR, paletteB, palette8, color008;
    private int[] color512, colorDSP, colorBWa;
    private boolean V2mode, HiSpeed;
    /**
     * Protected so that CrtcX2.setCLOCK can replace them.
     */
    protected int WAIT_1, WAIT_6, WAIT_7;

    public CrtcV2(j80cfg config, int speed, JPanel80 panel, IntCtrler80 interrupt, int[] screen, int[] gvram) {
        super(config, panel, interrupt, screen, gvram);

        PCGpanelSW = config.pcg;
        PCGsoftSW = true;
        PCGmode = PCGbank = 0;
        setPCGsw();

        WAIT_1 = 1;
        WAIT_6 = 6;
        WAIT_7 = 7;
        // Must be set before setN88Speed, which copies it into BUSRQ_COST.
        BUSRQ_S = 176;

        // Fixes V2mode, HiSpeed and the bus costs that resetV2 and setDMAcost read.
        setN88Speed(speed);

        colorG = new int[9];
        colorR = new int[9];
        colorB = new int[9];
        paletteG = new int[9];
        paletteR = new int[9];
        paletteB = new int[9];
        palette8 = new int[9];
        color512 = new int[9];
        colorDSP = new int[9];
        color008 = new int[9];
        colorBWa = new int[9];

        CRTout = config.crtout.getValue();

        // The digital colors go to the superclass (false) and the analog levels to the override
        // below (true); the arrays above must already exist.
        setDisplay(config.display[0], false);
        setDisplay(config.display[1], true);

        resetV2(false);
        updatePalette();
        setDMAcost();
        setDMAstep();
    }

    @Override
    public final void reset(boolean init) {
        resetV2(init);
        updatePalette();
        setDMAcost();
        setDMAstep();
        // Unlike the constructor, reset ends with a refresh request.
        setRefresh(Integer.MIN_VALUE);
    }

    private final void resetV2(boolean init) {
        reset88(init);
        // V2 mode starts with bit 5 set, so analog palette writes are on from reset, and analog
        // output follows V2 mode.
        if (V2mode) {
            sw0x32 = 0x2f;
            analogMode = true;
        } else {
            sw0x32 = 0x1f;
            analogMode = false;
        }
        // ALU selection is cleared on every reset in both modes.
        ALUselect = false;
        analogOUT = V2mode;
    }

    public final void setData0x32(int data) {
        // Unchanged values return early without recomputing DMA cost.
        data &= 0x7f;
        if (data==sw0x32) return;
        boolean alu = (data&64)==64;
        if (alu^ALUselect) {
            ALUselect = alu;
            // Turning the ALU on clears GVRAMselect; turning it off leaves GVRAMselect as it is.
            if (alu) GVRAMselect = false;
        }
        sw0x32 = data;
        analogMode = (data&32)==32;
        // Recomputed because GVRAMselect may have changed.
        setDMAcost();
    }

    @Override
    public final void setData0x5X(int code, int data) {
        if (analogMode) {
            // Bit 6 picks the half written: clear means red in bits 5-3 and blue in bits 2-0, set
            // means green in bits 2-0, and for code 0 bit 7 redirects to entry 8 by falling
            // through. Example: code 0, data 0xC5 masks to 0xC0, so paletteG[8] = 5 and
            // palette8[8] keeps its red and blue bits and gains 4.
            switch (data&(code==0 ? 0xc0 : 0x40)) {
                case 0x80:
                    code = 8;
                case 0:
                    // Each channel bit of palette8 is set when that level is nonzero: green 4, red
                    // 2, blue 1.
                    palette8[code] =
                        palette8[code]&4 |
                        ((paletteR[code] = (data>>>3)&7)==0 ? 0 : 2) |
                        ((paletteB[code] = data&7)==0 ? 0 : 1);
                    break;
                case 0xc0:
                    code = 8;
                case 0x40:
                    palette8[code] =
                        palette8[code]&3 |
                        ((paletteG[code] = data&7)==0 ? 0 : 4);
                    break;
            }
            // The levels are stored even with analog output off, but then no colors are rebuilt
            // and setGVRAMflag and the refresh are skipped.
            if (!analogOUT) return;
            // An analog CRT ORs the three channel tables into a 512-color value, and a digital CRT
            // maps the approximation through colorCRT; entry 8 never reaches colorTMP.
            if (CRTanalog) {
                color512[code] = colorG[paletteG[code]] | colorR[paletteR[code]] | colorB[paletteB[code]];
                if (code<8) updateTMP(code, color512[code]);
            } else {
                colorDSP[code] = colorCRT[palette8[code]];
                if (code<8) updateTMP(code, colorDSP[code]);
            }
        } else {
            int d = data&7;
            // Each set bit of d becomes a full level 7, e.g. d = 5 gives green 7, red 0, blue 7.
            if (analogOUT) {
                paletteD[code] = d;
                palette8[code] = d;
                color512[code] =
                    colorG[paletteG[code] = (d&4)==0 ? 0 : 7] |
                    colorR[paletteR[code] = (d&2)==0 ? 0 : 7] |
                    colorB[paletteB[code] = (d&1)==0 ? 0 : 7];
                if (CRTanalog) {
                    updateTMP(d, color512[d]);
                } else {
                    colorDSP[code] = colorCRT[d];
                    updateTMP(d, colorDSP[d]);
                }
            } else {
                // An unchanged digital value returns at once with no refresh.
                if (d==paletteD[code]) return;
                paletteD[code] = d;
                if (CRTanalog) colorTMP[code] = color008[d];
                else colorTMP[code] = colorCRT[d];
            }
        }
        setGVRAMflag();
        setRefresh(Integer.MIN_VALUE);
    }

    // Applies color c to every attribute entry mapped to palette index d
    private void updateTMP(int d, int c) {
        for (int i=0;i<8;i++) {
            if (paletteD[i]==d) colorTMP[i] = c;
        }
    }

    @Override
    public void setData0x5X(int data) {
        // Ignored while the ALU is selected. Only the first bank write after GVRAMselect was
        // cleared recomputes DMA cost.
        if (ALUselect) return;
        GVRAMbank = data;
        if (GVRAMselect) return;
        GVRAMselect = true;
        setDMAcost();
    }

    public final int getData0x32() {
        return sw0x32;
    }

    protected void setDMAcost() {
        // Text cost is (40 + CRTCattrSize) * 12, e.g. 960 for an attribute size of 40, and zero at
        // high speed or with text off.
        DMAcost = HiSpeed ? 0 : TEXTon ? (40 + CRTCattrSize)*12 : 0;
        // Bus costs apply only while graphics RAM is selected and neither GVRAMoff nor GVRAMflash
        // holds; at high speed setN88Speed has already zeroed them.
        if (GVRAMselect && !GVRAMoff && !GVRAMflash) {
            BUSRQcost = BUSRQ_COST;
            BUSRQdma = BUSRQ_DMA;
        } else {
            BUSRQcost = 0;
            BUSRQdma = 0;
        }
    }

    protected final void setGVRAMflag() {
        int cmask;
        if (GVRAMmode<2) {
            // Modes below 2 use only bit 0 of sw0x53 and force bits 1 to 3 on.
            cmask = 0xe|(sw0x53&1);
            GVRAMattr = false;
            GVRAMhide = (CRTmask==0);
            GVRAMmask0 = CRTmask;
            color0 = colorTXT[0];
            // Shifting 0 by 14 clears the three-bit field at bits 14 to 16.
            CRTCflag = (CRTCflag&~0x1c000) | 0<<14;
        } else {
            cmask = sw0x53;
            if (CRTtext) {
                GVRAMattr = true;
                // A clear bit 3, 2 or 1 keeps bits 16-23, 8-15 or 0-7 respectively, trimmed by
                // CRTmask; e.g. cmask 4 with a full CRTmask gives 0xff00ff, and an empty mask
                // hides the graphics.
                GVRAMmask0 = (((cmask&8)==0 ? 0xff<<16 : 0) |
                              ((cmask&4)==0 ? 0xff<<8 : 0) |
                              ((cmask&2)==0 ? 0xff : 0)) & CRTmask;
                GVRAMhide = (GVRAMmask0==0) ;
            } else {
                GVRAMattr = false;
                GVRAMhide = false;
                GVRAMmask0 = CRTmask;
            }
            if (analogOUT) {
                if (CRTout==0) {
                    color0 = colorDOT[8];
                    // Clearing and then XOR-ing the field sets all three bits, the value 7.
                    CRTCflag = (CRTCflag&~0x1c000) ^ 0x1c000;
                } else {
                    color0 = colorTXT[0];
                }
            } else {
                if (CRTout==0) {
                    color0 = colorTXT[colorXidx];
                    CRTCflag = (CRTCflag&~0x1c000) | colorXidx<<14;
                } else {
                    color0 = colorTXT[0];
                }
            }
        }
        // Packs cmask from bit 20 and GVRAMmode from bit 17.
        GVRAMflag = cmask<<20 | GVRAMmode<<17;
    }

    @Override
    public int execDMAr() {
        // Once DMAstate reaches six, six is spent and the long wait returned (WAIT_6 with graphics
        // off, WAIT_7 with them on), otherwise zero or WAIT_1. E.g. DMAstate 8 with graphics on
        // returns 7 and leaves 2.
        if (GVRAMoff) {
            if (DMAstate>=6) {
                DMAstate -= 6;
                return WAIT_6;
            } else {
                return 0;
            }
        }
        if (DMAstate>=6) {
            DMAstate -= 6;
            return WAIT_7;
        } else {
            return WAIT_1;
        }
    }

    @Override
    public int execDMAr(int base) {
        // base is added only on the graphics-off paths.
        if (GVRAMoff) {
            if (DMAstate>=6) {
                DMAstate -= 6;
                return WAIT_6 + base;
            } else {
                return base;
            }
        }
        if (DMAstate>=6) {
            DMAstate -= 6;
            return WAIT_7;
        } else {
            return WAIT_1;
        }
    }

    public int execDMAw(int pos) {
        // Offsets of 16000 and above mark nothing. The cell index is (pos / (CRTCcolH200 * 80)) *
        // 80 + pos % 80; with CRTCcolH200 of 8, pos 1300 gives 1300 / 640 = 2, and 2 * 80 + 20 =
        // 180.
        if (pos<16000) {
            int p0;
            if (GVRAMmode<5) {
                p0 = pos / (CRTCcolH200 * 80) * 80 + pos % 80;
                // With 16-pixel characters the cell index is rounded down to even.
                if (CRTCchrW==16) p0 &= 0xfffe;
                // Marks the cell in the page flipPage selects for each buffer.
                for (int p=0; p<bufferMax; ++p)
                    screen[p][flipPage[p]][p0] |= 0x800;
                GVRAMupdate = true;
            } else if (GVRAMbank < 2) {
                if (GVRAMbank == 1) pos += 16000;
                p0 = pos / (CRTCcolH400 * 80) * 80 + pos % 80;
                if (CRTCchrW==16) p0 &= 0xfffe;
                for (int p=0; p<bufferMax; ++p)
                    screen[p][flipPage[p]][p0] |= 0x800;
                GVRAMupdate = true;
            }
        }
        if (GVRAMoff) {
            if (DMAstate>=6) {
                DMAstate -= 6;
                return WAIT_6;
            } else {
                return 0;
            }
        }
        if (DMAstate>=6) {
            DMAstate -= 6;
            return WAIT_7;
        } else {
            return WAIT_1;
        }
    }

    public int execDMAw_ALU(int pos) {
        if (pos<16000) {
            int p00, p10, p11;
            if (GVRAMmode<5) {
                p00 = pos / (CRTCcolH200 * 80) * 80 + pos % 80;
                if (CRTCchrW==16) p00 &= 0xfffe;
                for (int p=0; p<bufferMax; ++p)
                    screen[p][flipPage[p]][p00] |= 0x800;
                GVRAMupdate = true;
            } else {
                // Unlike execDMAw, the cells for both pos and pos + 16000 are marked whatever
                // GVRAMbank holds.
                p10 = pos / (CRTCcolH400 * 80) * 80 + pos % 80;
                pos += 16000;
                p11 = pos / (CRTCcolH400 * 80) * 80 + pos % 80;
                if (CRTCchrW==16) {
                    p10 &= 0xfffe;
                    p11 &= 0xfffe;
                }
                for (int p=0; p<bufferMax; ++p) {
                    screen[p][flipPage[p]][p10] |= 0x800;
                    screen[p][flipPage[p]][p11] |= 0x800;
                }
                GVRAMupdate = true;
            }
        }
        if (GVRAMoff) {
            if (DMAstate>=6) {
                DMAstate -= 6;
                return WAIT_6;
            } else {
                return 0;
            }
        }
        if (DMAstate>=6) {
            DMAstate -= 6;
            return WAIT_7;
        } else {
            return WAIT_1;
        }
    }

    @Override
    protected final void setN88Speed(int mode) {
        super.setN88Speed(mode);
        // Bit 19 clear means V2 mode; high speed holds in V2 mode or when bit 18 is set.
        V2mode = (mode&0x80000)==0;
        HiSpeed = V2mode||(mode&0x40000)==0x40000;
        if (HiSpeed) {
            BUSRQ_COST = 0;
            BUSRQ_DMA = 0;
        } else {
            BUSRQ_COST = BUSRQ_S;
            // 176 / 7 * 6 gives 150 with integer division.
            BUSRQ_DMA = BUSRQ_COST/7*6;
        }
    }

    @Override
    protected final void setDisplay(int no, int G, int R, int B, boolean a) {
        if (!a) {
            super.setDisplay(no, G, R, B, a);
        } else {
            if (no==8) {
                // Entry 8 sets only the composed color008[8]; entries 0 to 7 set one level in each
                // channel table.
                color008[8] = 0xff000000 | R<<16 | G<<8 | B;
            } else {
                colorR[no] = 0xff000000 | R<<16;
                colorG[no] = 0xff000000 | G<<8;
                colorB[no] = 0xff000000 | B;
            }
        }
    }

    @Override
    protected final void setDisplay(int no, boolean a) {
        if (!a) {
            super.setDisplay(no, a);
        } else {
            int R, G, B;
            if (no<9) color008[8] = 0xff404040;
            // Levels from no up to 7 get a linear ramp, i * 255 / 7, e.g. level 3 gives 109.
            for (int i=no; i<8; i++) {
                R = G = B = i * 255 / 7;
                colorR[i] = 0xff000000 | R<<16;
                colorG[i] = 0xff000000 | G<<8;
                colorB[i] = 0xff000000 | B;
            }
            int r0, g0, b0, r7, g7, b7;
            r0 = colorR[0]; g0 = colorG[0]; b0 = colorB[0];
            r7 = colorR[7]; g7 = colorG[7]; b7 = colorB[7];
            // The eight digital colors are rebuilt from levels 0 and 7 of each channel, so they
            // follow any level change.
            for (int i=0; i<8; i++) {
                color008[i] = 0xff000000 |
                    ((i&4)==0 ? g0 : g7) |
                    ((i&2)==0 ? r0 : r7) |
                    ((i&1)==0 ? b0 : b7);
            }
        }
    }

    @Override
    protected final void initPalette() {
        // Entries 0 to 7 reset to full-level colors matching their index bits; entry 8 is left as
        // it was.
        super.initPalette();
        for (int i=0;i<8;i++) {
            paletteG[i] = (i&4)==0 ? 0 : 7;
            paletteR[i] = (i&2)==0 ? 0 : 7;
            paletteB[i] = (i&1)==0 ? 0 : 7;
            palette8[i] = i;
        }
    }

    @Override
    protected final void setPalette(boolean CRTa) {
        CRTanalog = CRTa;
        if (CRTa) {
            // The monochrome analog table keeps color 0 at entry 0, gives entries 1 to 7 color 7,
            // and copies entry 8.
            int c7 = color008[7];
            colorBWa[0] = color008[0];
            for (int i=1;i<8;i++) colorBWa[i] = c7;
            colorBWa[8] = color008[8];
        }
        super.setPalette(CRTa);
    }

    @Override
    protected final void updatePalette() {
        // CRTout 0 is color output; colorTMP maps each attribute entry through paletteD to the
        // current color of its palette index.
        switch (CRTout) {
            case 0:
                if (analogOUT) {
                    if (CRTanalog) {
                        for (int i=0;i<9;i++) {
                            color512[i] = colorG[paletteG[i]] | colorR[paletteR[i]] | colorB[paletteB[i]];
                        }
                        for (int i=0;i<8;i++) {
                            colorTMP[i] = color512[paletteD[i]];
                        }
                        colorDOT = color512;
                        colorATT = colorTMP;
                        colorTXT = color008;
                    } else {
                        for (int i=0;i<9;i++) {
                            colorDSP[i] = colorCRT[palette8[i]];
                        }
                        for (int i=0;i<8;i++) {
                            colorTMP[i] = colorDSP[paletteD[i]];
                        }
                        colorDOT = colorDSP;
                        colorATT = colorTMP;
                        colorTXT = colorCRT;
                    }
                } else {
                    if (CRTanalog) {
                        for (int i=0;i<8;i++) {
                            colorTMP[i] = color008[paletteD[i]];
                        }
                        colorDOT = colorTMP;
                        colorATT = color008;
                        colorTXT = color008;
                    } else {
                        for (int i=0;i<8;i++) {
                            colorTMP[i] = colorCRT[paletteD[i]];
                        }
                        colorDOT = colorTMP;
                        colorATT = colorCRT;
                        colorTXT = colorCRT;
                    }
                }
                CRTtext = true;
                CRTmask = 0xffffff;
                break;
            // Case 1 falls through with text on and mask 0; cases 2 to 4 turn text off and keep
            // one byte of the mask: 0xff, 0xff00, 0xff0000.
            case 1:
                CRTtext = true;
                CRTmask = 0;
            case 3:
            case 4:
            case 2:
                if (CRTanalog) {
                    colorDOT = colorBWa;
                    colorATT = colorBWa;
                    colorTXT = colorBWa;
                } else {
                    colorDOT = colorBWd;
                    colorATT = colorBWd;
                    colorTXT = colorBWd;
                }
                if (CRTout!=1) {
                    CRTtext = false;
                    CRTmask = 0xff << (CRTout - 2) * 8;
                }
                break;
        }
        // Runs for every CRTout, including values the switch ignores.
        setGVRAMflag();
    }

    @Override
    public final void setCRTmode(int mode) {
        // -1 and -2 choose a digital or analog CRT; any other value becomes CRTout.
        switch (mode) {
            case -1:
                CRTanalog = false;
                break;
            case -2:
                CRTanalog = true;
                break;
            default:
                CRTout = mode;
                break;
        }
        updatePalette();
        setRefresh(Integer.MIN_VALUE);
    }

}
