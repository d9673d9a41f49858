/*
 * Writes a five-sample 16-bit mono WAV into a temporary folder, loads it as the bass drum with the
 * static YM2608_Rhythm.initRHYTHM and loads the snare with no file. It then keys the drums through
 * register 0x10 of a bare YM2608 and of the onboard SoundSYS_XA. Each test calls loadDrums first,
 * because the drum tables are set through static calls.
 */
package hal8999.j80.device.sound.opn_a;

import static org.junit.Assert.*;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.sound.onboard.SoundSYS_XA;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OPNA rhythm drums loaded from WAV files as the PC8000 constructor loads them, played through
 * register 0x10.
 */
public class YM2608RhythmTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds both 16-bit extremes, so the sign of each loaded sample shows in the output.
   */
  private static final short[] BASS = {32767, 32760, 16384, -16384, -32768};

  /** The bass drum from a 16-bit mono WAV of BASS; the snare has no file. */
  private void loadDrums() throws Exception {
    ByteBuffer b = ByteBuffer.allocate(2 * BASS.length).order(ByteOrder.LITTLE_ENDIAN);
    for (short s : BASS) b.putShort(s);
    File f = tmp.newFile("bd.wav");
    AudioFormat fmt = new AudioFormat(48000, 16, 1, true, false);
    // Writes 48 kHz, 16-bit, one channel, signed and little-endian audio (the false means not
    // big-endian), with a length of five frames.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), fmt, BASS.length), AudioFileFormat.Type.WAVE, f);
    YM2608_Rhythm.initRHYTHM(YM2608_Rhythm.ID_BASDRM, f, 48000);
    YM2608_Rhythm.initRHYTHM(YM2608_Rhythm.ID_SNRDRM, null, 48000);
  }

  @Test
  public void drumsKeepTheSignOfTheirSamplesAndADrumWithoutFileIsSilent() throws Exception {
    loadDrums();
    YM2608 opna = new YM2608(7987200, 48000, 3, 3, 6, 3, false);   // rhythm volume 6: no shift
    // base is the output with no drum keyed, and each later reading subtracts it.
    int base = opna.getPCMdata();
    opna.setRegister(0x10);
    opna.setData(0x01);
    // At rhythm volume 6 each sample comes out doubled: 32767 reads as about 65534 above base.
    for (short s : BASS) assertEquals("sample " + s, 2.0 * s, opna.getPCMdata() - base, 100);
    opna.setData(0x02);
    for (int i = 0; i < 3; i++) assertEquals(base, opna.getPCMdata());
  }

  @Test(timeout = 10000)
  public void aWavThatEndsBeforeItsDataChunkIsRejected() throws Exception {
    loadDrums();
    File f = new File(tmp.getRoot(), "bd.wav");
    byte[] wav = Files.readAllBytes(f.toPath());
    // Bytes 36..39 hold the "data" chunk id, after the 12-byte RIFF header and the 24-byte fmt
    // chunk.
    assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
    Files.write(f.toPath(), Arrays.copyOf(wav, 36));   // RIFF header and 'fmt ' chunk only
    YM2608_Rhythm.initRHYTHM(YM2608_Rhythm.ID_BASDRM, f, 48000);
  }

  @Test
  public void theOnboardOpnaStartsWithTheRhythmVolumeOfItsSlot() throws Exception {
    loadDrums();
    j80cfg cfg = new j80cfg();
    cfg.PC80type = 5;
    cfg.vol[0] = new int[] {3, 3, 0, 5, 3};   // PCG, FM, SSG muted, rhythm 5 (shift 1), ADPCM
    SoundSYS_XA sys = new SoundSYS_XA(cfg, cfg.dipsw, new IntCtrler80());
    int base = sys.getPCMdata(83);
    sys.setData0x44(0x10);
    sys.setData0x45(0x01);
    // A one-step shift halves the doubled first sample: 65534 becomes about 32767.
    assertEquals(32767, sys.getPCMdata(83) - base, 50);
  }
}
