/*
 * Loads 16-bit mono PCM WAV files into static per-kind tables, storing each sample as a
 * logarithmic attenuation with its sign carried by whether the value is positive. Each instance
 * holds one of these shared tables and, while keyed on, steps through it one sample per getPCMdata
 * call. The call adds the total level in the log domain and turns the sum back into a linear value
 * through POWtable. initRHYTHM must fill a kind before an instance of that kind is built, or the
 * instance falls back to the silent table.
 */
package hal8999.j80.device.sound.opn_a;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Simulator of "ROM-chip" on YM2608-SoundChip
 */
public final class YM2608_Rhythm {
    
    private static final int POW_OFFSET = 16;
    private static final int POW_DIVBIT = 8;
    private static final int POW_DIVNUM = 1 << POW_DIVBIT;
    /**
     * The table spans one octave in 2048 steps, so in a log value the low 11 bits pick the step
     * within the octave and the bits above pick how many octaves (right shifts) to apply.
     */
    private static final int POW_LENGTH = 2048;
    private static final int POW_SHIFT  = 11;
    private static final int POW_MASK   = 2048-1;

    private static final int PCM_AMPBIT = 16;
    /**
     * 32768 is both the sign bit tested on raw 16-bit samples and the log value used for silence,
     * because 32768 plus any level reaches the cutoff in getPCMdata.
     */
    private static final int PCM_MUTE   = (1 << (PCM_AMPBIT - 1));
    private static final int PCM_POW2OUT = 0;

    // POWtable[i] = 65536 * 2^(-i / POW_LENGTH)
    private static final int[] POWtable;

    static {
        POWtable = new int[POW_LENGTH];
        double step = -1.0 / POW_LENGTH;
        double amp = 1 << 16;
        for(int i=0; i<POWtable.length; i++) {
            POWtable[i] = (int)(amp * Math.pow(2.0, step * i));
        }
    }


    //--------------------------------------------------------------------------
    // Rhythm Data and Attribute

    public static final int ID_BASDRM = 0; // Bass Drum
    public static final int ID_SNRDRM = 1; // Snare Drum
    public static final int ID_TOPCYM = 2; // Top Cymbal
    public static final int ID_HIHATX = 3; // Hi-Hat
    public static final int ID_TOMTOM = 4; // Tom-Tom
    public static final int ID_RIMSHT = 5; // Rim Shot
    public static final int ID_NODATA = 6; // Dummy

    public static final String[] NAME =
    {
        "BassDrum",
        "SnareDrum",
        "TopCymbal",
        "Hi-Hat",
        "TomTom",
        "Rimshot"
    };

    private static int[][] RHYTHM = new int[7][];

    static {
        RHYTHM[ID_NODATA] = new int[]{ PCM_MUTE };
    }


    /**
     * load a 16bit WAV sample and convert it to logarithmic values
     */
    public static void initRHYTHM(int kind, File file, int volume) {

        // kind indexes NAME, so only 0 to 5 are accepted here; ID_NODATA has no name.
        String className = "RHYTHM[" + NAME[kind] + "]";
        if (file == null) {
            System.out.println
            (Utilities80.getWarnMessage(className, "No Data") );
            return;
        }

        BufferedInputStream in = null;
        try {

            in = new BufferedInputStream( new FileInputStream(file) );

            // WAV format only
            int[] format = checkWAV(in, null);

            int sampleRate = format[0];
            // The 'data' size is in bytes and each mono 16-bit sample takes two, so 1000 bytes
            // give 500 samples.
            int dataSize   = format[1] >>> 1; // / 2
            // The table is published before it is filled, so instances constructed afterwards
            // share this same array.
            int[] WAV = RHYTHM[kind] = new int[dataSize];

            final int AMP = 22528;
            // 22528 / ln(1/2048) works out to 2048 / log2 units, so a value is 2048 * log2(32768 /
            // |sample|): sample 16384 gives 2048, one octave down.
            final double logU = Math.log(1.0 / POW_LENGTH);
            final double msb  = 1.0 / PCM_MUTE;

            for (int i=0; i<dataSize; i++) {
                int dat = read(in, 2);
                // Samples missing from a file shorter than its 'data' size are silent.
                if (dat == -1) dat = 0;

                if (dat == 0) {
                    WAV[i] = PCM_MUTE;

                } else if ( (dat & PCM_MUTE) == PCM_MUTE) {
                    // The sample has bit 15 set, so 0x10000 - dat is its magnitude, and negating
                    // the positive log value marks it negative.
                    WAV[i] = -(int)( (AMP * Math.log((0x10000 - dat) * msb)) / logU );

                } else {
                    // The floor of 1 keeps samples near full scale positive; 32767 would otherwise
                    // round to 0 and be read as negative on playback.
                    WAV[i] =  Math.max(1, (int)( (AMP * Math.log(dat * msb)) / logU ));
                }
            }
        }

        catch (IOException ex) {
            System.out.println( Utilities80.getWarnMessage(className, ex) );
        }

        catch (Exception80 ex) {
            System.out.println( Utilities80.getWarnMessage(className, ex) );
        }

        finally {
            if (in != null) try { in.close(); }
            catch (IOException ex) { Utilities80.abend(ex); }
        }
    }


    private static final int[] checkWAV(BufferedInputStream in, String className)
    throws IOException, Exception80 {

        String ERROR_TITLE = "'RIFF' Chunk Error";

        // Tags are compared as little-endian ints, matching the byte order read() assembles.
        if ( read(in, 4) != 0x46464952) // 'RIFF'
            throw new Exception80(className, ERROR_TITLE);

        // The RIFF size is not checked; chunks are walked until 'data' is found.
        read(in, 4); // ChunkSize

        if ( read(in, 4) != 0x45564157) // 'WAVE'
            throw new Exception80(className, ERROR_TITLE);

        int[] fmtChunk = null;

        while (true) {

            int subchunk   = read(in, 4);
            int chunkSize = read(in, 4);

            // The file ended before a 'data' chunk.
            if (chunkSize == -1)
                throw new Exception80(className, "'data' Subchunk Error");

            switch(subchunk) {
                // format Subchunk
                case 0x20746d66: // 'fmt '

                    ERROR_TITLE = "'fmt ' Subchunk Error";

                    fmtChunk = new int[6];

                    // AudioFormat
                    if ( (fmtChunk[0] = read(in, 2)) == -1)
                        throw new Exception80(className, ERROR_TITLE);

                    // NumChannels (1: Mono 2:Stereo)
                    if ( (fmtChunk[1] = read(in, 2)) == -1)
                        throw new Exception80(className, ERROR_TITLE);

                    // sampleRate
                    if ( (fmtChunk[2] = read(in, 4)) == -1)
                        throw new Exception80(className, ERROR_TITLE);

                    // ByteRate
                    if ( (fmtChunk[3] = read(in, 4)) == -1)
                        throw new Exception80(className, ERROR_TITLE);

                    // BlockAtign (chunkSize)
                    if ( (fmtChunk[4] = read(in, 2)) == -1)
                        throw new Exception80(className, ERROR_TITLE);

                    // BitsPerSample
                    if ( (fmtChunk[5] = read(in, 2)) == -1)
                        throw new Exception80(className, ERROR_TITLE);

                    if ( (fmtChunk[0] != 1) || (fmtChunk[1] != 1)
                      || (fmtChunk[5] != 16) ) {

                        throw new Exception80(className, ERROR_TITLE,
                        "AudioFormat = "   + fmtChunk[0]
                        + ((fmtChunk[0] == 1)? "":" (Unsupported)")
                        + "\nNumChannels = " + fmtChunk[1]
                        + ((fmtChunk[1] == 1)? "":" (Unsupported)")
                        + "\nBitsPerSample = "+ fmtChunk[5]
                        + ((fmtChunk[5] == 16)? "":" (Unsupported)")
                        );
                    }

                    // The six fields read above cover 16 bytes, so any extension bytes of a longer
                    // 'fmt ' chunk are skipped here.
                    for (int i=16; i<chunkSize; i++) {
                        if (in.read() == -1)
                            throw new Exception80(className, ERROR_TITLE);
                    }
                    break;

                case 0x61746164: // 'data'
                    if (fmtChunk == null)
                        throw new Exception80(className, "XXX");

                    // Returns the sample rate and the 'data' size in bytes, leaving the stream at
                    // the first sample.
                    return new int[] { fmtChunk[2], chunkSize };

                // unknown subchunk of format
                default:

                    ERROR_TITLE = "'????' Subchunk Error";
                    // Unknown chunks are skipped byte by byte by their declared size.
                    for (int i=0; i<chunkSize; i++) {
                        if (in.read() == -1)
                            throw new Exception80(className, ERROR_TITLE);
                    }
            }
        }
    }


    /**
     * Assembles byteLength bytes little-endian, first byte lowest; for 2-byte reads the result is
     * 0 to 65535, so -1 can only mean end of stream.
     */
    private static final int read(BufferedInputStream in, int byteLength)
    throws IOException {

        int data  = 0;

        for (int i=0; i<byteLength; i++) {
            int dat;
            if ( (dat = in.read()) == -1) return -1;
            data |= (dat << (8*i));
        }

        return data;
    }


    //--------------------------------------------------------------------------


    private boolean keyON; // Key ON flag
    private int TL;        // Total Level
    private int RTL;       // Rhythm Total Level
    private int IL;        // Instrument Level
    private int[] rhythm;
    private int PLAYidx;
    private int chLmask;
    private int chRmask;
    private int pcmLR;


    /**
     * A kind whose table was never loaded plays ID_NODATA, a single silent sample.
     */
    protected YM2608_Rhythm(int rhythmKIND) {

        if (RHYTHM[rhythmKIND] == null) rhythmKIND = ID_NODATA;
        this.rhythm  = RHYTHM[rhythmKIND];
    }


    //--------------------------------------------------------------------------


    protected void reset() {

        keyON   = false;
        PLAYidx = 0;
        IL      = 0;
        RTL     = 0;
        TL      = 0;
        chLmask = -1;
        chRmask = -1;
        pcmLR   = 0;
    }


    protected void setKeyON(boolean keyON) {

        // Keying on restarts from the first sample, while keying off only stops playback so the
        // position is kept.
        if ( (this.keyON = keyON) ) PLAYidx = 0;
    }


    protected void setRTL(int RTL) {

        // Levels are stored in log units of 256 per register step, which is one eighth of an
        // octave.
        this.RTL = RTL <<8;
        this.TL  = this.RTL + this.IL;
    }


    // kind of the bit value need think ....
    protected void setLR_IL(int data) {

        // The instrument level bits are inverted, so 0x1f gives IL 0 (loudest) and 0 gives 31 *
        // 256 = 7936 of attenuation.
        IL = (((data^0xff) & 0x1f) <<8);
        TL = RTL + IL;
        chLmask = ((data & 0x80) == 0x80) ? -1 : 0;
        chRmask = ((data & 0x40) == 0x40) ? -1 : 0;
    }


    /**
     * @return return 'S.xxx xxxx xxxx xxxx' (S:sign)
     */
    protected int getPCMdata() {

        // no key on do not do rhythm calc
        if (keyON == false) return 0;

        // After the last sample is read, playback stops by itself, so a one-sample table plays
        // exactly once.
        int rhydat = rhythm[PLAYidx++];

            // rhythm sound sample end
            if (PLAYidx == rhythm.length) keyON = false;

            if (rhydat > 0) {
                int idx = rhydat + TL;
                // The cutoff keeps the octave shift below 16; Java masks int shift counts to five
                // bits, so larger shifts would wrap instead of reaching silence.
                if (idx >= 32768) return 0;
                // Output is 65536 * 2^(-idx/2048): with TL 0, a log value of 2048 gives
                // POWtable[0] >>> 1 = 32768.
                return POWtable[idx & POW_MASK] << PCM_POW2OUT
                    >>>(idx >>> POW_SHIFT);
            }
            else {
                // Zero and negative log values take this branch and give the same magnitude with a
                // negative sign.
                int idx = - rhydat + TL;
                if (idx >= 32768) return 0;
                return -(POWtable[idx & POW_MASK] << PCM_POW2OUT
                    >>> (idx >>> POW_SHIFT) );
            }
    }


    protected int getPCMdataL() {

        // Computes the sample and keeps it in pcmLR, so each output sample must call this left
        // method before getPCMdataR.
        return ( (pcmLR = getPCMdata()) & chLmask );
    }


    protected int getPCMdataR() {

        // Reuses the value cached by getPCMdataL, so the rhythm position advances once per
        // left/right pair.
        return ( pcmLR & chRmask);
    }
}
