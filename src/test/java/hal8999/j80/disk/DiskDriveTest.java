/*
 * Builds D88 images in a temporary folder, mounts them in a two-drive DiskDrive and sends uPD765
 * commands through DiskIO. Port 0xFB carries command, data and result bytes, 0xFA gives the main
 * status, and a read of 0xF8 acts as terminal count. A written sector is absent from the file
 * until drive.pause() and present after it, so every file check follows a pause.
 */
package hal8999.j80.disk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The disk unit as the sub CPU drives it: uPD765 commands through DiskIO's ports. */
public class DiskDriveTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  private DiskDrive drive;
  private DiskIO io;

  @Before public void setUp() {
    drive=new DiskDrive(2,15);
    io=new DiskIO(drive,new DiskIF());
  }

  /** A 2D D88 with sectors 1..n of 256 bytes on cylinder 0 head 0, sector r filled with r. */
  static byte[] d88(String title,int protect,int n) {
    // The header is 688 bytes and each sector takes 16 ID bytes plus 256 data bytes, so n=2 gives
    // 688+544=1232 bytes.
    int size=688+n*272;
    byte[] b=new byte[size];
    for(int i=0;i<title.length();i++) b[i]=(byte)title.charAt(i);
    // Byte 26 is the write-protect flag; 0x10 marks an image as protected.
    b[26]=(byte)protect;
    for(int i=0;i<4;i++) b[28+i]=(byte)(size>>>(8*i));
    // Only track 0 gets an offset, 688; the other track offsets stay zero.
    b[32]=(byte)(688 & 0xff); b[33]=(byte)(688>>>8);
    for(int s=0;s<n;s++) {
      int o=688+s*272;
      // C and H stay 0, R=s+1 and N=1 (256 bytes); offset 4 is the sector count and offset 15 is
      // the high byte of the data size 0x0100.
      b[o+2]=(byte)(s+1); b[o+3]=1; b[o+4]=(byte)n; b[o+15]=1;
      Arrays.fill(b,o+16,o+272,(byte)(s+1));
    }
    return b;
  }

  private File file(String name,byte[]... disks) throws Exception {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    for(byte[] d : disks) out.write(d);
    File f=new File(tmp.getRoot(),name);
    Files.write(f.toPath(),out.toByteArray());
    return f;
  }

  private void out(int... data) { for(int d : data) io.write(0xfb,d); }

  private int[] in(int n) {
    int[] r=new int[n];
    for(int i=0;i<n;i++) r[i]=io.read(0xfb);
    return r;
  }

  @Test public void readsAndWritesSectorsAsTheDiskRomDoes() throws Exception {
    File f=file("a.d88",d88("DISK",0,2));
    assertEquals(f,drive.setDisk(f,0,-1));
    out(0x03,0xdf,0x03);                        // SPECIFY
    // 0x80 is RQM alone: ready for a new command. 0xF0 adds DIO, EXM and CB for data to read, 0xB0
    // awaits data to write, and 0xD0 is the result phase.
    assertEquals(0x80,io.read(0xfa));
    out(0x07,0x00,0x08);                        // RECALIBRATE, SENSE INTERRUPT STATUS
    // ST0 0x20 is seek end, with the present cylinder 0.
    assertArrayEquals(new int[]{ 0x20,0 },in(2));
    // 0x46 is READ DATA in MFM: drive 0, C0 H0 R1 N1, EOT 2, GPL 0x0E, DTL 0xFF.
    out(0x46,0,0,0,1,1,2,0x0e,0xff);            // READ DATA sectors 1-2
    assertEquals(0xf0,io.read(0xfa));
    int[] data=in(512);
    assertEquals(1,data[0]); assertEquals(1,data[255]); assertEquals(2,data[256]); assertEquals(2,data[511]);
    io.read(0xf8);                              // terminal count
    assertEquals(0xd0,io.read(0xfa));
    // Ending at EOT with terminal count moves to the next cylinder: C=1, H=0, R=1, N=1.
    assertArrayEquals(new int[]{ 0,0,0,1,0,1,1 },in(7));
    assertEquals(0x80,io.read(0xfa));

    out(0x45,0,0,0,2,1,2,0x0e,0xff);            // WRITE DATA sector 2
    assertEquals(0xb0,io.read(0xfa));
    for(int i=0;i<256;i++) io.write(0xfb,0xa5);
    io.read(0xf8);
    assertArrayEquals(new int[]{ 0,0,0,1,0,1,1 },in(7));
    assertEquals(2,Files.readAllBytes(f.toPath())[688+272+16]);
    drive.pause();
    byte[] b=Files.readAllBytes(f.toPath());
    // 688+544-1 is the last data byte of sector 2; sector 1 is left unchanged.
    assertEquals((byte)0xa5,b[688+272+16]); assertEquals((byte)0xa5,b[688+544-1]); assertEquals(1,b[688+16]);
  }

  @Test public void endsCommandsWithTheUpd765Status() throws Exception {
    drive.setDisk(file("a.d88",d88("A",0,1)),0,-1);
    drive.setDisk(file("p.d88",d88("P",0x10,1)),1,-1);
    out(0x08);                                  // nothing pending
    assertArrayEquals(new int[]{ 0x80 },in(1));
    out(0x1f);                                  // invalid
    assertArrayEquals(new int[]{ 0x80 },in(1));
    out(0x46,0,0,0,9,1,9,0x0e,0xff);            // no sector 9: ND
    // ST0 0x40 is abnormal termination and ST1 0x04 is No Data.
    assertArrayEquals(new int[]{ 0x40,0x04 },Arrays.copyOf(in(7),2));
    out(0x46,0,0,0,1,1,1,0x0e,0xff);            // read on past EOT without TC: EN
    in(256); io.read(0xfb);
    // Without terminal count, one byte read past EOT ends the command with ST1 0x80, End of
    // Cylinder.
    assertArrayEquals(new int[]{ 0x40,0x80 },Arrays.copyOf(in(7),2));
    out(0x45,1,0,0,1,1,1,0x0e,0xff);            // write-protected image: NW
    assertArrayEquals(new int[]{ 0x41,0x02 },Arrays.copyOf(in(7),2));
    out(0x04,1);                                // SENSE DRIVE STATUS: WP RY T0 TS
    // 0x79 is WP 0x40, RY 0x20, T0 0x10, TS 0x08 and unit 1.
    assertArrayEquals(new int[]{ 0x79 },in(1));
    drive.setDisk(null,1,-1);
    out(0x46,1,0,0,1,1,1,0x0e,0xff);            // empty drive: not ready
    // 0x49 is abnormal termination, 0x08 Not Ready, unit 1.
    assertEquals(0x49,in(7)[0]);
    out(0x0f,1,5,0x08);                         // SEEK on the empty drive
    // 0x69 adds Seek End 0x20; the present cylinder still reads 5.
    assertArrayEquals(new int[]{ 0x69,5 },in(2));
  }

  @Test public void keepsAMultiDiskFileWholeWhenOneDiskIsWritten() throws Exception {
    byte[] a=d88("A",0,1),b=d88("B",0,1),c=d88("C",0,1);
    File f=file("m.d88",a,b,c);
    // The third argument picks disk 1, "B", of the three-disk file.
    drive.setDisk(f,0,1);
    assertArrayEquals(new String[]{ "A","B","C" },drive.getDiskList(0));
    assertEquals(1,drive.getDiskIndex(0));
    assertTrue(drive.getDiskTitle(0)[1].startsWith("B - m.d88"));
    out(0x45,0,0,0,1,1,1,0x0e,0xff);
    for(int i=0;i<256;i++) io.write(0xfb,0x5a);
    io.read(0xf8); in(7);
    drive.pause();
    byte[] m=Files.readAllBytes(f.toPath());
    assertEquals(a.length*3,m.length);
    assertArrayEquals(a,Arrays.copyOfRange(m,0,a.length));
    assertArrayEquals(c,Arrays.copyOfRange(m,2*a.length,m.length));
    // Only B's sector data changed; A and C stay byte for byte and the file length is unchanged.
    assertEquals(0x5a,m[a.length+688+16]);
    drive.setDisk(f,0,9);                       // past the last disk: the last one
    assertEquals(2,drive.getDiskIndex(0));
  }

  @Test public void keepsAMultiDiskFileWhenNoBackupCanBeMade() throws Exception {
    byte[] a=d88("A",0,1),b=d88("B",0,1);
    char[] n=new char[252];
    // 252 chars plus ".bak" makes 256, one more than the usual 255-char file name limit.
    Arrays.fill(n,'m');                         // a name with no room left for ".bak"
    File f=file(new String(n),a,b);
    drive.setDisk(f,0,1);
    out(0x45,0,0,0,1,1,1,0x0e,0xff);
    for(int i=0;i<256;i++) io.write(0xfb,0x5a);
    io.read(0xf8); in(7);
    drive.pause();
    byte[] m=Files.readAllBytes(f.toPath());
    assertArrayEquals(a,Arrays.copyOfRange(m,0,a.length));
    assertArrayEquals(b,Arrays.copyOfRange(m,a.length,m.length));
  }

  @Test public void aListShorterThanTheFileKeepsTheOtherDisks() throws Exception {
    // With 1 as the second argument, getDiskList shows only the first disk of a two-disk file, yet
    // writing to it keeps disk B in the file.
    drive=new DiskDrive(2,1);
    io=new DiskIO(drive,new DiskIF());
    byte[] a=d88("A",0,1),b=d88("B",0,1);
    File f=file("m.d88",a,b);
    drive.setDisk(f,0,-1);
    assertArrayEquals(new String[]{ "A" },drive.getDiskList(0));
    out(0x45,0,0,0,1,1,1,0x0e,0xff);
    for(int i=0;i<256;i++) io.write(0xfb,0x5a);
    io.read(0xf8); in(7);
    drive.pause();
    byte[] m=Files.readAllBytes(f.toPath());
    assertEquals(0x5a,m[688+16]);
    assertArrayEquals(b,Arrays.copyOfRange(m,a.length,m.length));
  }

  @Test public void formatsABlankDisk() throws Exception {
    File f=new File(tmp.getRoot(),"new.d88");
    hal8999.lib.diskImage.Diskette.createBlankDisk(f,null,0);
    drive.setDisk(f,0,-1);
    // 0x4D is FORMAT in MFM: drive 0, N=1, 16 sectors, GPL 0x33, filler 0xE5.
    out(0x4d,0,1,16,0x33,0xe5);                 // FORMAT: 16 sectors of 256 bytes, filler E5h
    assertEquals(0xb0,io.read(0xfa));
    // Each sector ID goes in as four bytes, C, H, R and N.
    for(int r=1;r<=16;r++) out(0,0,r,1);
    assertArrayEquals(new int[]{ 0,0,0 },Arrays.copyOf(in(7),3));
    out(0x4a,0);                                // READ ID twice: the sectors in turn
    assertArrayEquals(new int[]{ 0,0,0,0,0,1,1 },in(7));
    out(0x4a,0);
    assertEquals(2,in(7)[5]);
    out(0x46,0,0,0,16,1,16,0x0e,0xff);
    assertEquals(0xe5,in(256)[255]);
    io.read(0xf8); in(7);
    drive.pause();
    // One formatted track: 688+16*272 = 5040 bytes.
    assertEquals(688+16*272,f.length());
  }

  @Test(timeout=5000) public void mountsAD88WithTrailingBytes() throws Exception {
    // Adds 16 zero bytes after a one-disk image; the timeout fails the test if mounting does not
    // return within 5 s.
    File f=file("t.d88",d88("T",0,1),new byte[16]);
    assertEquals(f,drive.setDisk(f,0,-1));
    assertEquals(1,drive.getDiskList(0).length);
    // A single-disk image reports index -1, as the -1 passed to setDisk elsewhere.
    assertEquals(-1,drive.getDiskIndex(0));
  }
}
