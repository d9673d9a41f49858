/*
 * Checks Memory80 against a uPD780 CPU that shares one int array as 64 KB of RAM. In the first
 * test, a small program runs until it has pushed a return address. The RAM is then saved as an N80
 * file with the stack pointer, cleared, reloaded and resumed through a RET at FF3D. The second
 * test checks what port E2 reads back with and without extended RAM.
 */
package hal8999.j80.pc80.memory;

import static org.junit.Assert.*;

import hal8999.j80.device.cpu.IOport;
import hal8999.j80.device.cpu.uPD780;
import hal8999.j80.device.cpu.uPD780Test;
import hal8999.j80.j80cfg;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Memory80Test {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Port stub that reads 0xFF from every port and drops every write, so the CPU sees no devices.
   */
  static final IOport NOIO=new IOport() {
    public int read(int p) { return 0xff; }
    public void write(int p, int d) {}
  };

  @Test public void n80SaveAndLoadRestartTheProgramWithItsStack() throws Exception {
    int[] ram=new int[0x10000];
    Memory80 m80=new Memory80(new j80cfg(),0,ram,null);
    // 8000: LD SP,F000; CALL 8010; LD A,42; LD (9000),A; JR $   8010: HALT
    int[] code={ 0x31,0x00,0xF0,0xCD,0x10,0x80,0x3E,0x42,0x32,0x00,0x90,0x18,0xFE };
    for(int i=0; i<code.length; i++) ram[0x8000+i]=code[i];
    ram[0x8010]=0x76;
    uPD780 cpu=new uPD780(new uPD780Test.RAM(ram),NOIO,null);
    cpu.bootN80(0x8000,0);
    // Runs LD SP,F000 and then CALL 8010; the call pushes the return address 8006, leaving SP at
    // F000-2 = EFFE.
    cpu.execute(); cpu.execute();
    assertEquals(0xEFFE,cpu.getSP());
    File f=tmp.newFile("a.n80");
    m80.saveN80RAM(f,cpu.getSP());
    assertEquals(0x7F40,f.length());

    // Zeroes RAM and builds a fresh CPU, so the later checks can only pass from what the load
    // restores.
    java.util.Arrays.fill(ram,0);
    cpu=new uPD780(new uPD780Test.RAM(ram),NOIO,null);
    int sp=m80.loadN80RAM(f);
    assertEquals(0xEFFE,sp);
    cpu.bootN80(0xFF3D,sp);
    assertEquals(10,cpu.execute()); // the RET at FF3D returns into the program
    assertEquals(0xF000,cpu.getSP());
    cpu.execute(); cpu.execute();
    assertEquals(0x42,ram[0x9000]);

    // a short file loads only bytes and gives nothing to boot
    File s=tmp.newFile("short.n80");
    Files.write(s.toPath(),java.util.Arrays.copyOf(Files.readAllBytes(f.toPath()),0x100));
    assertEquals(-1,m80.loadN80RAM(s));
    assertEquals(0x31,ram[0x8000]);
    assertEquals(0xFF,ram[0xFF3E]);
  }

  @Test public void portE2ReadsBackOnlyWithExtendedRam() {
    j80cfg cfg=new j80cfg();
    Memory80 plain=new Memory80(cfg,0,new int[0x10000],null);
    plain.setData0xE2(0x11);
    assertEquals(0xFF,plain.getData0xE2());
    cfg.extram=0x001;
    Memory80 ext=new Memory80(cfg,0,new int[0x10000],null);
    ext.setData0xE2(0x11);
    // With extended RAM the port reads back the complement of what was written: 0x11 gives 0xEE,
    // and 0x00 gives 0xFF.
    assertEquals(0xEE,ext.getData0xE2());
    ext.setData0xE2(0x00);
    assertEquals(0xFF,ext.getData0xE2());
  }
}
