/*
 * Loads two ROM images of 65536 two-byte entries into one int table, with the first image in the
 * low 16 bits and the second in the high 16 bits of each entry. setData0xE8/E9 build a 16-bit
 * address into the first image and setData0xEC/ED build one into the second. The matching getters
 * return the low and high byte of the addressed entry's half.
 */
package hal8999.j80.pc80;

import hal8999.j80.j80cfg;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class KanjiROM  {
public KanjiROM(final j80cfg cfg) {
    initROM(1,cfg.rom[6],cfg.add[6]);
    initROM(2,cfg.rom[7],cfg.add[7]);
    reset();
  }

  /**
   * The initializer runs before the constructor body, so the table exists when initROM fills it.
   */
  private int[] KANJI=new int[65536];

  private void initROM(final int kanji,final String filename,final long pos) {
    int l=0; BufferedInputStream kan=null;
    try {
      if(filename!=null) {
        kan=new BufferedInputStream(new FileInputStream(filename));
        // 先頭のオフセット分を読み飛ばす
        for(long temp=0;temp<pos;temp++) kan.read();
        // 前詰めか、後詰めか
        if(kanji==1) {
          // Each entry takes two bytes, the first in the higher position; read() returns -1 at end
          // of file, which masks to 0xff, so a short file yields 0xff bytes.
          for(;l<65536;l++) KANJI[l]=(KANJI[l]&0xffff0000)|((kan.read() & 0xff)<<8)|(kan.read() & 0xff);
        } else {
          for(;l<65536;l++) KANJI[l]=(KANJI[l]&0x0000ffff)|((kan.read() & 0xff)<<24)|((kan.read() & 0xff)<<16);
        }
      }
    } catch(IOException e) {
      System.out.println(Utilities80.getWarnMessage("KanjiROM[JIS"+kanji+"]",e)); return;
    } finally {
      if(kan!=null) try { kan.close(); } catch(IOException e) {  Utilities80.abend(e); }
      // The finally block also runs for a null filename or a read error, setting this image's half
      // of every entry not yet loaded to all ones.
      final int temp2=kanji==1 ? 0x0000ffff : 0xffff0000;
      for(;l<65536;l++) KANJI[l]|=temp2;
    }
  }

  private int address1,address2;

  public void reset() { address1=0; address2=0; }

  /**
   * With byte-wide data the address stays within 0 to 65535, the bounds of KANJI.
   */
  public void setData0xE8(final int data) { address1=(address1 & 0xff00) | data; }

  public void setData0xE9(final int data) { address1=(address1 & 0x00ff) | (data<<8); }

  // Jも拒否ONフラグ
  public void setData0xEX(final boolean hiraflag) { return; }

  public void setData0xEC(final int data) { address2=(address2 & 0xff00) | data; }

  public void setData0xED(final int data) { address2=(address2 & 0x00ff) | (data<<8); }

  public int getData0xE8() { return KANJI[address1] & 0xff; }

  public int getData0xE9() { return (KANJI[address1] >>>  8) & 0xff; }

  public int getData0xEC() { return (KANJI[address2] >>> 16) & 0xff; }

  public int getData0xED() { return (KANJI[address2] >>> 24) & 0xff; }


}
