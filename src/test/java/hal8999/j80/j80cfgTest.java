/*
 * Checks three configuration helpers through their public behaviour: j80cfg loading a properties
 * file with key=value overrides and saving it back, the three Config80 kinds, and the Utilities80
 * file checks and string helpers. The first test relies on load taking the file path first, and on
 * save writing to the file that was loaded.
 */
package hal8999.j80;

import static org.junit.Assert.*;

import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class j80cfgTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  @Test public void settingsFileIsReadOverriddenAndWrittenBack() throws Exception {
    File f=tmp.newFile("a.properties");
    Files.writeString(f.toPath(),"rom.4=disk.rom\nadd.4=0x2000\nvol.1.2=5\ndipsw=0x0FFFBF\nmotor=false\nbeep=1\n");
    // The command-line beep=2 replaces the file's beep=1, and diskImage.1 is given only here.
    j80cfg c=j80cfg.load(new String[]{ f.getPath(),"beep=2","diskImage.1=b.d88" });
    assertEquals("disk.rom",c.rom[4]);
    assertEquals(0x2000,c.add[4]);
    assertEquals(5,c.vol[1][2]);
    assertEquals(0x0FFFBF,c.dipsw);
    assertFalse(c.motor);
    assertEquals(2,c.beep);
    assertEquals(new File("b.d88"),c.diskImage[1]);
    // The file has no sound key, so this 100 is a default.
    assertEquals(100,c.sound[0]);
    c.extram=0x11; c.PC80type=3;
    c.save();
    j80cfg d=j80cfg.load(new String[]{ f.getPath() });
    assertEquals(0x11,d.extram);
    // The override survives the round trip, so save writes the values in use, not the file's old
    // ones.
    assertEquals(2,d.beep);
    // The test expects a PC80type of 3 to come back as 0 after the round trip.
    assertEquals(0,d.PC80type);
    assertEquals(new File("b.d88"),d.diskImage[1]);
  }

  @Test public void config80KindsKeepTheirRules() {
    Config80 flags=new Config80(new String[]{ "a",null,"c" },new int[]{ 3,-2,5 },0x0F);
    assertFalse(flags.isSelected(0));
    assertTrue(flags.isSelected(2));
    assertEquals(0x1F,flags.setValue(0x1F));
    Config80 label=new Config80(new String[]{ "x","y","z" },2);
    // Disabling an index other than the selected one leaves the value at 2.
    label.setDisabled(1);
    assertEquals(2,label.getValue());
    // Disabling the selected index drops the value to 0.
    label.setDisabled(2);
    assertEquals(0,label.getValue());
    // A value missing from the list (-10) is still kept as given.
    Config80 number=new Config80(new int[]{ 5,10 },""," shots/sec",-10);
    assertEquals(-10,number.getValue());
    assertEquals("10 shots/sec",number.getLabel(1));
    assertTrue(number.isSelected(1));
  }

  @Test public void fileChecksAnswerADirectoryWhenNothingCanBeDone() throws Exception {
    File dir=tmp.newFolder("d");
    assertTrue(Utilities80.checkLoadFile("T",null).isDirectory());
    // A missing file yields its parent directory.
    assertEquals(dir,Utilities80.checkLoadFile("T",new File(dir,"missing.bin")));
    assertEquals(dir,Utilities80.checkSaveFile("T",dir));
    File ok=new File(dir,"new.bin");
    assertEquals(ok,Utilities80.checkSaveFile("T",ok));
    assertEquals("00FF",Utilities80.toHex(0xff,2));
    assertEquals("a.bak",Utilities80.changeSuffix("a.d88",".bak"));
  }
}
