/*
 * Drives Keyboard the way the emulator does: host key codes go in through pressKey and releaseKey,
 * and the machine reads matrix rows with getData. In each row byte a pressed key clears its bit
 * and a released key sets it. Timed features advance through updateTimer, one call a frame, or
 * through repeated getData polls, so the tests count calls to reach a phase. Key maps and touch
 * panels are loaded from tab-separated files with setKeyMap, whose second argument is 0 for a key
 * map and 1 for a panel.
 */
package hal8999.j80.pc80;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import hal8999.j80.j80cfg;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Keys through the key map into the matrix that the keyboard ports read. */
public class KeyboardTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  /**
   * Fields such as tab2 and caps are set on this config before the Keyboard is built from it.
   */
  private final j80cfg cfg=new j80cfg();

  private File file(String name,String text) throws Exception {
    File f=tmp.newFile(name);
    Files.write(f.toPath(),text.getBytes("UTF-8"));
    return f;
  }

  @Test public void defaultKeyMapPressesTheMatrixBits() {
    Keyboard kb=new Keyboard(cfg,0x0F);
    int[][] keys={ { VK_A,2,1 },{ VK_Z,5,2 },{ VK_AT,2,0 },{ VK_0,6,0 },{ VK_9,7,1 },{ VK_SLASH,7,6 },
      { VK_ENTER,1,7 },{ VK_SPACE,9,6 },{ VK_ESCAPE,9,7 },{ VK_SHIFT,8,6 },{ VK_CONTROL,8,7 },{ VK_ALT,8,4 },
      { VK_KANA,8,5 },{ VK_UP,8,1 },{ VK_DOWN,10,1 },{ VK_F1,9,1 },{ VK_F6,12,0 },{ VK_NUMPAD5,0,5 },{ VK_DECIMAL,1,6 } };
    for(int[] k : keys) {
      kb.pressKey(k[0]);
      // Only the key's bit is cleared, so VK_A at row 2, bit 1, reads 0xff ^ 0x02 = 0xfd.
      assertEquals("key "+k[0],0xff ^ (1<<k[2]),kb.getData(k[1]));
      kb.releaseKey(k[0]);
      // Each release restores the row to 0xff, so every key is checked with no other key held.
      assertEquals(0xff,kb.getData(k[1]));
    }
  }

  @Test public void defaultKeyMapStaysWholeWhileAnotherStartCopiesIt() throws Exception {
    String dir=System.getProperty("java.io.tmpdir");
    // getDefaultKeyMap writes its file under java.io.tmpdir, so the property is pointed at the
    // temporary folder.
    System.setProperty("java.io.tmpdir",tmp.getRoot().getPath());
    try {
      File f=Keyboard.getDefaultKeyMap();
      long size=f.length();
      Thread t=new Thread(() -> { for(int i=0;i<300;i++) Keyboard.getDefaultKeyMap(); });
      t.start();
      while(t.isAlive()) assertEquals(size,Files.readAllBytes(f.toPath()).length);
      t.join();
    } finally {
      // The property is restored so that later code sees the usual temporary directory.
      System.setProperty("java.io.tmpdir",dir);
    }
  }

  @Test public void resetInRomajiModeKeepsTheLatchesReleased() {
    Keyboard kb=new Keyboard(cfg,0x0C);
    kb.toggleKana();
    kb.toggleRome();
    kb.reset(true);
    // After the reset, row 8 has every bit set, so no latched modifier reads as pressed.
    assertEquals(0xff,kb.getData(8));
    kb.pressKey(VK_K);                        // K A -> the kana KA: KANA + the T key
    kb.pressKey(VK_A);
    // 0xdf clears bit 5 of row 8, which the default map gives to VK_KANA.
    assertEquals(0xdf,kb.getData(8));
    for(int i=0;i<19;i++) kb.updateTimer();
    // After 19 frames, row 4 bit 4 (0xef) is down.
    assertEquals(0xef,kb.getData(4));
  }

  @Test public void romajiThirdKeyYIsPressedAsItself() {
    Keyboard kb=new Keyboard(cfg,0x0C);
    kb.toggleKana();
    kb.toggleRome();
    // A second Y after LY or BY is pressed as Y itself, row 5 bit 1 (0xfd).
    for(int first : new int[]{ VK_L,VK_B }) {  // LY, BY wait for a vowel; a Y is no vowel
      kb.pressKey(first);
      kb.pressKey(VK_Y);
      kb.pressKey(VK_Y);
      assertEquals(0xfd,kb.getData(5));
      // Y is released before the next first key so that each pass starts from a clean state.
      kb.releaseKey(VK_Y);
    }
  }

  @Test public void shortTab2TapReleasesCtrl() throws Exception {
    cfg.tab2=true;
    Keyboard kb=new Keyboard(cfg,0x0C);
    // 9 is the code of VK_TAB.
    kb.setKeyMap(file("tab.txt","9\t-1\t0\t-1\n"),0);
    kb.pressKey(VK_TAB);
    // During the first 5 polls a held TAB shows only bit 7 of row 8 (0x7f) down.
    for(int i=0;i<5;i++) assertEquals(0x7f,kb.getData(8));
    kb.releaseKey(VK_TAB);
    // After a short tap, 50 polls are enough for row 8 to return to 0xff.
    for(int i=0;i<50;i++) kb.getData(8);
    assertEquals(0xff,kb.getData(8));
    kb.pressKey(VK_TAB);                      // a long press gives CTRL+I
    for(int i=0;i<20;i++) kb.getData(8);
    assertEquals(0xfd,kb.getData(3));
    kb.releaseKey(VK_TAB);
    kb.getData(8);
    // One poll after the release, both row 3 and row 8 read released.
    assertEquals(0xff,kb.getData(3));
    assertEquals(0xff,kb.getData(8));
  }

  @Test public void aNewTouchPanelReplacesTheOld() throws Exception {
    Keyboard kb=new Keyboard(cfg,0x0C);
    kb.setKeyMap(file("p1.txt","100\t50\ta\tbtnA\n200\t50\tb\tbtnB\n"),1);
    kb.setKeyMap(file("p2.txt","100\t50\tc\tbtnC\n200\t50\td\tbtnD\n"),1);
    assertEquals("p2.txt",kb.getPanelName());
    // x 10 lands in the entry whose first column is 100, and x 150 in the one with 200, both from
    // the second file.
    assertEquals("btnC",kb.getPanelLabel(10,10));
    assertEquals("btnD",kb.getPanelLabel(150,10));
  }

  @Test public void aFileThatCantBeReadKeepsTheKeyMapAndPanel() throws Exception {
    Keyboard kb=new Keyboard(cfg,0x0C);
    kb.setKeyMap(file("p1.txt","100\t50\ta\tbtnA\n"),1);
    File none=new File(tmp.getRoot(),"none.txt");
    // A missing file returns a directory, for the key map and the panel alike, and leaves the
    // earlier map and panel in use.
    assertTrue(kb.setKeyMap(none,0).isDirectory());
    assertTrue(kb.setKeyMap(none,1).isDirectory());
    kb.pressKey(VK_A);
    assertEquals(0xfd,kb.getData(2));
    assertEquals("p1.txt",kb.getPanelName());
    assertEquals("btnA",kb.getPanelLabel(10,10));
  }

  @Test public void capsAutoFireStrokeTimeAndReleaseAll() throws Exception {
    cfg.caps=true;
    Keyboard kb=new Keyboard(cfg,0x0C);
    assertTrue(kb.toggleCaps());
    // Caps on shows row 10 bit 7 down (0x7f).
    assertEquals(0x7f,kb.getData(10));
    assertFalse(kb.toggleCaps());
    assertEquals(0xff,kb.getData(10));
    assertTrue(kb.setBlaster(5));             // 5 shots/s: a held SPACE flips every 61 frames
    kb.pressKey(VK_SPACE);
    for(int i=0;i<60;i++) kb.updateTimer();
    // At 5 shots a second, a held SPACE stays down for 60 frames, is released on the 61st and
    // comes back down 61 frames later.
    assertEquals(0xbf,kb.getData(9));
    kb.updateTimer();
    assertEquals(0xff,kb.getData(9));
    for(int i=0;i<61;i++) kb.updateTimer();
    assertEquals(0xbf,kb.getData(9));
    // toggleBlaster turns auto-fire off, so SPACE then stays down.
    assertFalse(kb.toggleBlaster());
    for(int i=0;i<61;i++) kb.updateTimer();
    assertEquals(0xbf,kb.getData(9));
    kb.pressKey(VK_A);
    kb.reset(true);                           // Release All Keys
    // reset(true) releases every held key, A and SPACE both.
    assertEquals(0xff,kb.getData(2));
    assertEquals(0xff,kb.getData(9));
    kb.setTimer(10);                          // a typed stroke: phases of 7 frames
    kb.setInputFile(file("a.txt","a"));
    assertEquals(0xff,kb.getData(2));
    for(int i=0;i<6;i++) kb.updateTimer();
    assertEquals(0xff,kb.getData(2));
    kb.updateTimer();
    // With setTimer(10), the typed "a" presses row 2 bit 1 only on the 7th frame.
    assertEquals(0xfd,kb.getData(2));
  }
}
