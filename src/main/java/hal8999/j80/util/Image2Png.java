/*
 * Writes a 640x400 picture as a PNG file, and averages several same-sized pictures into one. Each
 * execute overload flattens its source into rows made of a zero filter byte followed by R, G and B
 * bytes. writePng then emits the signature, IHDR, one zlib-compressed IDAT and IEND, each with its
 * CRC32. The mixImage overloads pick source pictures from a bit mask, average each channel per
 * pixel, and map the mean through one of three brightness curves held in shared static tables.
 */
package hal8999.j80.util;

import hal8999.util.Utilities80;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class Image2Png {

	/**
	 * Each row is a curve over 0..255: row 0 is identity, row 1 multiplies by sqrt(2 - i/255) and
	 * row 2 by (2 - i/255). All keep 0 at 0 and 255 at 255 and lift mid-tones; for example 128
	 * becomes 128, 156 and 191.
	 */
	private static final int[][] tblB = new int[3][256];
	private static final int[][] tblG = new int[3][256];
	private static final int[][] tblR = new int[3][256];

	static {
		for(int i = 0;(i < 256);i++){
			tblB[0][i] = i;
			tblB[1][i] = (int)( (Math.pow(2 - (double)i/255, 0.5))*i );
			tblB[2][i] = (int)( (2 - (double)i/255)*i );

			// G and R hold the same curves pre-shifted into their packed-pixel positions, so a
			// pixel is built by OR-ing one entry from each.
			tblG[0][i] = tblB[0][i]<<8;
			tblG[1][i] = tblB[1][i]<<8;
			tblG[2][i] = tblB[2][i]<<8;

			tblR[0][i] = tblG[0][i]<<8;
			tblR[1][i] = tblG[1][i]<<8;
			tblR[2][i] = tblG[2][i]<<8;
		}
	}

	public static void execute(File png, int[] buff){
		//Int2Byte Conversion
		final int WIDTH = 640;
		final int HIGHT = 400;
		// Each row carries one leading byte for the PNG filter type, left at 0 (no filter), plus 3
		// bytes per pixel: 1921 * 400 = 768400 bytes.
		byte[] byteAry = new byte[(WIDTH * 3 + 1) * HIGHT];
		int buffptr = 0;
		int byteptr = 0;

		for(int y = 0;y < HIGHT;y++){
			byteptr++;//Dummy byte for Filter Type
			for(int x =0;x < WIDTH;x++){
				// buff is read row-major, 640 ints per row, with R, G and B in bits 23-16, 15-8
				// and 7-0; any alpha byte is dropped.
				byteAry[byteptr++] = (byte)((buff[buffptr]>>>16)&0xff);	// R
				byteAry[byteptr++] = (byte)((buff[buffptr]>>> 8)&0xff);	// G
				byteAry[byteptr++] = (byte)((buff[buffptr++])&0xff);	// B
			}
		}

		//Write PNG File
		writePng(png, byteAry);
	}

	public static void execute(File png, Image img){
		final int WIDTH = 640;
		final int HIGHT = 400;
		int[] buff = new int[WIDTH * HIGHT];
		// Grabs the top-left 640x400 area in the default RGB model, then reuses the int-buffer
		// path.
		PixelGrabber grabber = new PixelGrabber(img, 0, 0, WIDTH, HIGHT, buff, 0, WIDTH);
		try {
			grabber.grabPixels();
		}catch(InterruptedException e){
			Utilities80.abend(e);
		}
		//Write PNG
		execute(png, buff);
	}

	public static void execute(File png, BufferedImage bfImg){
		//Int2Byte Conversion
		final int WIDTH = 640;
		final int HIGHT = 400;
		byte[] byteAry = new byte[(WIDTH * 3 + 1) * HIGHT];
		int byteptr = 0;
		int pixel = 0;

		for(int y = 0;y < HIGHT;y++){
			byteptr++;//Dummy byte for Filter Type
			for(int x =0;x < WIDTH;x++){
				pixel = bfImg.getRGB(x, y);
				byteAry[byteptr++] = (byte)((pixel >>> 16) & 0xff);	// R
				byteAry[byteptr++] = (byte)((pixel >>>  8) & 0xff);	// G
				byteAry[byteptr++] = (byte)((pixel       ) & 0xff);	// B
			}
		}

		//Write PNG File
		writePng(png, byteAry);
	}

	/**
	 * Chunks must go out in the order IHDR, IDAT, IEND; an existing file is overwritten, not
	 * appended to.
	 */
	private static void writePng(File png, byte[] bin){
		CRC32            crc   = new CRC32();
		FileOutputStream fos   = null;

		try {
			fos = new FileOutputStream(png, false);
			writeIHDR(fos, crc);
			writeIDAT(fos, crc, bin);
			writeIEND(fos, crc);
			fos.close();
		}catch (Exception e) {
			Utilities80.abend(e);
		}
	}

	/**
	 * The width and height bytes must agree with WIDTH and HIGHT in execute, since IDAT carries
	 * exactly that many rows.
	 */
	private static void writeIHDR(FileOutputStream fos, CRC32 crc) throws IOException {
		final int CRC32_Offset = 12;
		final int CRC32_Length = 17;

		//----------------------------------------------------------------
		// IHDR Chunk
		//----------------------------------------------------------------
		byte[] IHDR = {
			//Signature
			(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A,
			//Chunk Length
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0D,
			//Chunk Type
			(byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52,
			//Width
			(byte)0x00, (byte)0x00, (byte)0x02, (byte)0x80,
			//Hight
			(byte)0x00, (byte)0x00, (byte)0x01, (byte)0x90,
			//Bit Depth, Color Type, Compression Method, Filter Method, Interlace Method
			(byte)0x08, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00,
			//CRC32
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		};

		// The CRC covers the chunk type and its 13 data bytes; offset 12 skips the 8-byte
		// signature and the 4-byte length, so 17 bytes are summed.
		crc.update(IHDR, CRC32_Offset, CRC32_Length);
		long crc32value = crc.getValue();
		// 8 + 4 + 17 = 29 is the first byte after the data; the CRC is stored big-endian.
		int crc32position = 8 + 4 + CRC32_Length;
		// Shifting left 32 and then unsigned right 56 isolates bits 31-24 of the CRC; the lines
		// that follow take each lower byte in turn.
		IHDR[crc32position++]  = (byte)((crc32value<<32>>>56)&0xff);
		IHDR[crc32position++]  = (byte)((crc32value<<40>>>56)&0xff);
		IHDR[crc32position++]  = (byte)((crc32value<<48>>>56)&0xff);
		IHDR[crc32position]    = (byte)((crc32value<<56>>>56)&0xff);

		fos.write(IHDR);
	}

	private static void writeIDAT(FileOutputStream fos, CRC32 crc, byte[] bin) throws IOException {

		// A DeflaterOutputStream over a default-wrapped Deflater writes a zlib stream, the form
		// PNG requires inside IDAT.
		final Deflater               dfltr = new Deflater(Deflater.BEST_COMPRESSION);
		final ByteArrayOutputStream  bos   = new ByteArrayOutputStream();
		final DeflaterOutputStream   dfos  = new DeflaterOutputStream(bos, dfltr, bin.length);

		dfltr.finish();
		dfos.write(bin, 0, bin.length);
		dfos.close();
		bin = bos.toByteArray();
		int length = bin.length;
		bos.close();

		// 12 extra bytes hold the 4-byte length, the 4-byte type and the 4-byte CRC around the
		// compressed data.
		byte[] IDAT = new byte[length + 12];

		//----------------------------------------------------------------
		// IDAT Chunk
		//----------------------------------------------------------------
		IDAT[0] = (byte)((length>>>24)&0xff);
		IDAT[1] = (byte)((length>>>16)&0xff);
		IDAT[2] = (byte)((length>>>8) &0xff);
		IDAT[3] = (byte) (length      &0xff);

		IDAT[4] = 0x49;//I
		IDAT[5] = 0x44;//D
		IDAT[6] = 0x41;//A
		IDAT[7] = 0x54;//T

		System.arraycopy(bin, 0, IDAT, 8, length);

		// The CRC object is shared with IHDR, so it must be reset before summing this chunk.
		crc.reset();
		// Starts at the type, offset 4, and covers the 4 type bytes plus length data bytes,
		// excluding the length field.
		crc.update(IDAT, 4, length + 4);
		long crc32value = crc.getValue();
		int crc32position = length + 8;
		IDAT[crc32position++]  = (byte)((crc32value<<32>>>56)&0xff);
		IDAT[crc32position++]  = (byte)((crc32value<<40>>>56)&0xff);
		IDAT[crc32position++]  = (byte)((crc32value<<48>>>56)&0xff);
		IDAT[crc32position]    = (byte)((crc32value<<56>>>56)&0xff);

		fos.write(IDAT);
	}

	private static void writeIEND(FileOutputStream fos, CRC32 crc) throws IOException {
		//----------------------------------------------------------------
		// IEND Chunk
		//----------------------------------------------------------------
		byte[] IEND = {
			//Chunk Length
			0x00, 0x00, 0x00, 0x00,
			//Chunk Type
			0x49, 0x45, 0x4E, 0x44,
			//CRC32
			0x00, 0x00, 0x00, 0x00
		};

		crc.reset();
		crc.update(IEND, 4, 4);
		long crc32value = crc.getValue();
		int crc32position = 8;
		IEND[crc32position++]  = (byte)((crc32value<<32>>>56)&0xff);
		IEND[crc32position++]  = (byte)((crc32value<<40>>>56)&0xff);
		IEND[crc32position++]  = (byte)((crc32value<<48>>>56)&0xff);
		IEND[crc32position]    = (byte)((crc32value<<56>>>56)&0xff);

		fos.write(IEND);
	}

	private Image2Png(){
	}

	/**
	 * Each img entry holds 640x400 packed pixels. Bit n of map selects img[n], and the first max
	 * set bits are used; to receives the result, and table picks the curve row.
	 */
	public static void mixImage(int[][] img, int to, int map, int max, int table, boolean interlace){
		final int WIDTH = 640;
		final int HIGHT = 400;
		int B      = 0;
		int G      = 0;
		int R      = 0;
		int mark   = 0;
		int center = 0;
		int offset = 0;
		int cmplx  = WIDTH * HIGHT;
		int ptr    = 0;
		int[] arrB = tblB[table];
		int[] arrG = tblG[table];
		int[] arrR = tblR[table];
		int[] target = new int[max];
		System.out.print("Mixing.");

		//各絵の含有対象決定
		for(int map0 = 0;map0 < max;map0++){
			while((map>>>mark&1) == 0) mark++;
			target[map0] = mark++;
		}

		//絵を合成
		System.out.print(".");

		// With interlace set, every one of the 400 rows is averaged on its own.
		if (interlace){//デュアル
			while(ptr < cmplx){
				for(int dot = 0;dot < WIDTH;dot++){
					center = ptr + dot;
					B      = 0;
					G      = 0;
					R      = 0;
					// Sources are summed two at a time, and the odd leftover is added after the
					// loop; channels stay in place within the int, so each sum is shifted down
					// before dividing.
					for(int i0 = max>>>1,z = 0;z < i0;z++){
						mark = img[target[z<<1]][center];
						R += mark & 0x00ff0000;
						G += mark & 0x0000ff00;
						B += mark & 0x000000ff;
						mark = img[target[(z<<1)+1]][center];
						R += mark & 0x00ff0000;
						G += mark & 0x0000ff00;
						B += mark & 0x000000ff;
					}
					if ((max&1) == 1){
						mark = img[target[max-1]][center];
						R += mark & 0x00ff0000;
						G += mark & 0x0000ff00;
						B += mark & 0x000000ff;
					}
					// Dividing each channel sum by max gives the mean; for example, reds 0x40 and
					// 0x80 from two sources give 0x60, which the curve table then maps, and alpha
					// is forced opaque.
					img[to][center] =
							0xff000000|
							arrR[(R>>>16)/max]|
							arrG[(G>>> 8)/max]|
							arrB[ B     /max]
					;
				}
				ptr += WIDTH;
			}
		}else{//インタレース
			while(ptr < cmplx){
				for(int dot = 0;dot < WIDTH;dot++){
					center = ptr + dot;
					// offset is the same column one row below center.
					offset = center + WIDTH;
					B      = 0;
					G      = 0;
					R      = 0;
					//偶数&奇数
					for(int z = max;z > 0;z--){
						mark = img[target[z-1]][center];
						R += mark & 0x00ff0000;
						G += mark & 0x0000ff00;
						B += mark & 0x000000ff;
					}
					mark =
							0xff000000|
							arrR[(R>>>16)/max]|
							arrG[(G>>> 8)/max]|
							arrB[ B     /max]
					;
					img[to][offset] = mark;
					img[to][center] = mark;
				}
				ptr += WIDTH;
				ptr += WIDTH;
			}
		}

		System.out.println(".DONE");
	}

	public static void mixImage(Image[] img, int to, int map, int max, int table, boolean interlace){
		final int WIDTH = 640;
		final int HIGHT = 400;
		int B      = 0;
		int G      = 0;
		int R      = 0;
		int mark   = 0;
		int center = 0;
		// Step 1 averages every row; step 2 averages even rows and paints each result over two
		// rows.
		int step   = interlace ? 1 : 2;
		int cmplx  = WIDTH * HIGHT;
		int[] arrB = tblB[table];
		int[][] arrRGB = new int[max][cmplx];
		System.out.print("Mixing.");

		//各絵の含有対象決定
		for(int map0 = 0;map0 < max;map0++){
			while((map>>>mark&1) == 0) mark++;
			// The selected pictures are copied into arrRGB in selection order, so arrRGB[z] lines
			// up with the z-th set bit of map.
			PixelGrabber grabber = new PixelGrabber(img[mark++], 0, 0, WIDTH, HIGHT, arrRGB[map0], 0, WIDTH);
			try {
				grabber.grabPixels();
			}catch(InterruptedException e){
				Utilities80.abend(e);
			}
		}

		//絵を合成
		System.out.print(".");
		// Drawing goes through the target picture's Graphics, which is released by dispose at the
		// end.
		Graphics gc = img[to].getGraphics();

		for(int y = 0;y < HIGHT;y += step){
			for(int x =0;x < WIDTH;x++){
				center = x + y*WIDTH;
				B      = 0;
				G      = 0;
				R      = 0;
				//偶数&奇数
				for(int z = max;z > 0;z--){
					mark = arrRGB[z-1][center];
					R += mark & 0x00ff0000;
					G += mark & 0x0000ff00;
					B += mark & 0x000000ff;
				}
				// Color needs plain 0..255 components, so all three channels use the unshifted
				// tblB row; every curve stays within 0..255.
				gc.setColor(new Color(arrB[(R>>>16)/max], arrB[(G>>>8)/max], arrB[B/max]));
				gc.fillRect(x, y, 1, step);
			}
		}

		gc.dispose();
		System.out.println(".DONE");
	}

	public static void mixImage(BufferedImage[] img, int to, int map, int max, int table, boolean interlace){
		final int WIDTH = 640;
		final int HIGHT = 400;
		int B      = 0;
		int G      = 0;
		int R      = 0;
		int mark   = 0;
		int[] arrB = tblB[table];
		int[] arrG = tblG[table];
		int[] arrR = tblR[table];
		int[] target = new int[max];
		System.out.print("Mixing.");

		//各絵の含有対象決定
		for(int map0 = 0;map0 < max;map0++){
			while((map>>>mark&1) == 0) mark++;
			target[map0] = mark++;
		}

		//絵を合成
		System.out.print(".");

		if (interlace){//デュアル
			for(int y = 0;y < HIGHT;y++){
				for(int x =0;x < WIDTH;x++){
					B      = 0;
					G      = 0;
					R      = 0;
					for(int z = 0;z < max;z++){
						mark = img[target[z]].getRGB(x,y);
						R += mark & 0x00ff0000;
						G += mark & 0x0000ff00;
						B += mark & 0x000000ff;
					}
					// Unlike the int[][] version, no alpha is OR-ed in, so the stored alpha
					// depends on the target image's type.
					img[to].setRGB(x, y,
							arrR[(R>>>16)/max]|
							arrG[(G>>> 8)/max]|
							arrB[ B     /max]
					);
				}
			}
		}else{//インタレース
			// Only even rows are averaged, and y + 1 is at most 399, so the second write stays
			// inside the 400 rows.
			for(int y = 0;y < HIGHT;y+=2){
				for(int x =0;x < WIDTH;x++){
					B      = 0;
					G      = 0;
					R      = 0;
					for(int z = 0;z < max;z++){
						mark = img[target[z]].getRGB(x,y);
						R += mark & 0x00ff0000;
						G += mark & 0x0000ff00;
						B += mark & 0x000000ff;
					}
					mark = arrR[(R>>>16)/max]
						 | arrG[(G>>> 8)/max]
						 | arrB[ B     /max];
					img[to].setRGB(x , y,   mark);
					img[to].setRGB(x , y+1, mark);
				}
			}
		}
		System.out.println(".DONE");
	}
}
