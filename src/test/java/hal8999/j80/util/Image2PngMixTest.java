package hal8999.j80.util;

import static org.junit.Assert.*;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class Image2PngMixTest {
  /** Without interlace each even row's mix fills the odd row below it, as the other overloads do. */
  @Test public void mixWithoutInterlaceDoublesEvenRows() {
    BufferedImage img=new BufferedImage(640,400,BufferedImage.TYPE_INT_RGB);
    for(int x=0;x<640;x++) img.setRGB(x,1,0xffffff);
    Image2Png.mixImage(new Image[]{ img },0,1,1,0,false);
    assertEquals(0,img.getRGB(5,1) & 0xffffff);
  }
}
