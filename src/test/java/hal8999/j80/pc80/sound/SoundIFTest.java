package hal8999.j80.pc80.sound;

import static org.junit.Assert.*;

import hal8999.j80.j80cfg;
import hal8999.j80.pc80.IntCtrler80;
import hal8999.j80.pc80.sound.extport.SoundBUS;
import hal8999.j80.pc80.sound.onboard.SoundSYS_88;

import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.AudioSystem;

import org.junit.Assume;
import org.junit.Test;

/**
 * The sound interface as PC8000 makes it: on a machine where no audio line can be opened, or with
 * a buffer of 0 ms, sound is off and the emulator runs its unsynchronised loops.
 */
public class SoundIFTest {

  private static final int FRAME = 6656;   // states of one 1/600 s frame

  /** Built as in the PC8000 constructor; the bus board is a PC-8801-11 (YM2203). */
  private static SoundIF make(j80cfg cfg) {
    cfg.PC80type = 3;
    SoundIF s = SoundIF.createSoundIF(cfg, new SoundSYS_88(cfg, cfg.dipsw), new IntCtrler80(), false);
    s.setSoundBUS(3, cfg.sound[1], cfg.vol[1]);
    s.setSoundPRN(0, cfg.sound[1], cfg.vol[2]);
    s.reset(true);
    return s;
  }

  @Test(timeout = 10000)
  public void withoutAnAudioLineSoundIsOffAndTheLoopsRun() throws Exception {
    Assume.assumeFalse(AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class)));
    for (int channels = 1; channels <= 2; channels++) {
      j80cfg cfg = new j80cfg();
      cfg.sound[2] = channels;
      SoundIF s = make(cfg);
      assertFalse(s.isEnabled());
      s.initTimer(false);
      s._execute(FRAME);
      s._execute(true);
      s.resume();
      s.pause();
      s.exit();
    }
  }

  @Test(timeout = 10000)
  public void bufferZeroTurnsSoundOffAndStillStepsTheBoards() {
    j80cfg cfg = new j80cfg();
    cfg.sound[0] = 0;
    SoundIF s = make(cfg);
    assertFalse(s.isEnabled());
    SoundBUS bus = s.setSoundBUS(3, cfg.sound[1], cfg.vol[1]);
    // Timer A of the board's YM2203 at 1023: one period of 72 states, flagged in the status.
    bus.setData0xA8(0x24);
    bus.setData0xA9(0xff);
    bus.setData0xA8(0x25);
    bus.setData0xA9(0x03);
    bus.setData0xA8(0x27);
    bus.setData0xA9(0x05);
    s.initTimer(false);
    s._execute(FRAME);
    assertEquals(1, bus.getData0xA8() & 1);
  }
}
