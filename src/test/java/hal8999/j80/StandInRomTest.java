package hal8999.j80;

import static org.junit.Assert.*;

import hal8999.j80.util.JPanel80;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Boots the stand-in ROMs of stubs/ (built by stubs/rom/build.sh) and reads the text screen. */
public class StandInRomTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /** Text VRAM 0xF300 after the machine ran a while, taken from an N80 image (RAM from 0x8000). */
  private String screen(final String settings) throws Exception {
    j80cfg cfg=j80cfg.load(new String[]{ settings,"sound.0=0" });
    PC8000 pc=new PC8000(cfg,new JPanel80(null));
    new Thread(pc,"PC8000").start();
    Thread.sleep(1500);
    File f=tmp.newFile();
    pc.saveN80RAM(f);
    pc.exit();
    return new String(Files.readAllBytes(f.toPath()),0x7300,120*3,StandardCharsets.ISO_8859_1);
  }

  @Test public void pc8001AndPc8801ShowTheBanner() throws Exception {
    assertTrue(screen("stubs/pc8001.properties").startsWith("STAND-IN ROM (NOT NEC'S ROM) - PC-8001 "));
    assertTrue(screen("stubs/pc8801.properties").startsWith("STAND-IN ROM (NOT NEC'S ROM) - PC-8801 "));
  }

  @Test public void theOtherModelsBootTheirRomToo() throws Exception {
    String[][] m={ { "pc8001-pcg","PC-8001 " },{ "pc8001mk2","PC-8001mkII " },{ "pc8001mk2sr","PC-8001mkIISR " },
      { "pc8801mk2sr","PC-8801 " },{ "pc88-8mhz","PC-8801 " },{ "pc88-8mhz-opna","PC-8801 " } };
    for(String[] s : m) assertTrue(s[0],screen("stubs/"+s[0]+".properties").startsWith("STAND-IN ROM (NOT NEC'S ROM) - "+s[1]));
  }
}
