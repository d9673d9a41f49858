/*
 * Reads, creates and rewrites D88 floppy disk image files, where one file may hold several disks
 * one after another. Each disk starts with a 32-byte header (17 title bytes, 9 reserved, a protect
 * byte, a type byte and a 4-byte little-endian disk size), then a table of 164 little-endian track
 * offsets relative to the disk start, then track data. The static methods create an empty image or
 * list the disk titles in a file. An instance loads one disk through init, holds its tracks as int
 * arrays that callers fetch or replace with getTrack, and marks changes with update. updateImage
 * then rebuilds that disk's header and table and writes it back, and removeImage clears the loaded
 * state.
 */
package hal8999.lib.diskImage;

import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Diskette
{
	
//==============================================================================
// public
//==============================================================================
	/**
	 * 空のディスクイメージファイルを作成する
	*/
	public static void createBlankDisk(File file, int[] blank_title, int d88_DiskType)
	{
		// A null title becomes 17 zero bytes; a non-null array must have at least 17 elements or
		// the loop below fails.
		if (blank_title == null) {
			blank_title = new int[17];
		}
		//
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file, false));
			//
			// DISK HEADER-1: TITLE
			// D88_TITLE[17]
			for (int i = 0; i < 17; i++) {
				out.write(blank_title[i]);
			}
			//
			// DISK HEADER-2:
			// reserved[9]
			// write_protect[1]
			// D88_DiskType[1]
			// D88_DiskSize[4]
			for (int i = 17; i < 17 + 9; i++) {
				out.write(0);
			}
			out.write(0);				// not write protect
			out.write(d88_DiskType);
			// Header plus an empty offset table: 32 + 164 * 4 = 688 bytes, so the file holds one
			// disk with no tracks.
			int D88_DiskSize = DISK_HEADER_LEN + D88_TRKLEN * 4;
			out.write(D88_DiskSize & 0xff);
			out.write(D88_DiskSize >>> 8 & 0xff);
			out.write(D88_DiskSize >>> 16 & 0xff);
			out.write(D88_DiskSize >>> 24);
			//
			// D88 TRK TABLE
			for (int i = 0; i < D88_TRKLEN; i++) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(0);
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			Utilities80.abend(e);
		}
	}


	/**
	 * D88イメージファイルに含まれるディスクのリストを取得する<br>
	 * ファイルがread onlyであるとき、またはリストが長すぎるときは標準出力にWARNを表示する
	 * 
	 * @param maxDisk リストの長さ
	 * @return リスト または null (リストが長すぎる場合は先頭から上限まで)
	 * @throws IOException (WARNは出さない) 
	*/
	public static String[] getDiskList(File file, int maxDisk) throws IOException
	{
		// This is the file-system permission of the whole file, separate from the protect byte
		// inside each disk header.
		boolean writeProtected = !file.canWrite();
		String[] result = new String[maxDisk];
		int diskNo = 0, index = 0;
		//
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			//
			int[] title = new int[17];
			long fileLen = file.length();
			long diskPtr = 0L;
			long diskEnd = 0L;
			boolean multiDisk = false;
			int d;
			//
			for (;;) {
				//
				// DISK HEADER
				for (int i = 0; i < 17; i++) {
					title[i] = in.read();
				}
				for (int i = 0; i < 9 ; i++) {
					in.read();
				}
				// A protect byte of 0x10 marks this disk as write protected; the next byte, the
				// disk type, is discarded here.
				boolean isProtected = (in.read() == 0x10);
				in.read();
				// Disk sizes accumulate, so diskEnd is the absolute end of the current disk in the
				// file. Example: sizes 688 and 1000 give ends 688 and 1688. A size below the header
				// length (EOF, trailing bytes) ends the list.
				if ((d = readInt(in)) < DISK_HEADER_LEN) break;
				diskEnd += d;
				// Whether the file holds several disks is decided once, from the first disk: if
				// its end falls before the file end, more follow. Example: a 688-byte first disk
				// in a 1688-byte file.
				if (diskNo == 0) {
					// ディスクが複数ある場合のみ以下を表示する
					multiDisk = diskEnd < fileLen;
					if (multiDisk) {
						System.out.print(file.getPath());
						if (writeProtected) {
							System.out.print(D88_READONLY);
						} else if (CAT_READONLY != null) {
							System.out.print(CAT_READONLY);
						}
						System.out.print("\n");
					}
				}
				// diskPtr counts bytes consumed since the file start; the header fields read above
				// total 32 bytes.
				diskPtr += DISK_HEADER_LEN;
				//
				String str = asc2str(title, 0, 17);
				if (str.length() == 0) {
					str = "NoTitle #" + (diskNo + 1);
				}
				if (writeProtected || isProtected) {
					str += D88_READONLY;
				} else if (multiDisk && CAT_READONLY != null) {
					str += CAT_READONLY;
				}
				// Disks past maxDisk are still walked and warned about but not stored; while
				// storing, index equals diskNo.
				if (diskNo < result.length) {
					result[index++] = str;
					if (multiDisk) {
						System.out.println("\t" + str);
					}
				} else {
					System.out.println("\t" + Utilities80.getWarnMessage("Diskette", "Too Many Disks" + " (" + str + ")"));
				}
				//
				if (diskEnd >= fileLen) {
					//
					// 次のDISK HEADERは存在しない (EOF)
					break;
				}
				//
				// 次のDISK HEADERまで読み飛ばす
				while (diskPtr < diskEnd) {
					d = in.read();
					diskPtr++;
				}
				diskNo++;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
		// Nothing was found, for example with maxDisk 0 or a file shorter than one header.
		if (index == 0) {
			return null;
		}
		String[] newResult = new String[index];
		for (int i = 0; i < newResult.length; i++) {
			newResult[i] = result[i];
		}
		return newResult;
	}
	
	
	/**
	 * Turns title bytes into text: leading spaces and all control codes are dropped, spaces after
	 * the first visible byte are kept, and 127 is dropped. Example: {0x20, 'A', 0x20, 'B', 0}
	 * gives "A B".
	 */
	private static String asc2str(int[] arr, int start, int end)
	{
		byte[] buf = new byte[end - start];
		int len = 0;
		int d;
		//
		for (int i = start; i < end; i++) {
			d = arr[i];
			// Values at or below 0x20 are skipped before the first kept byte; after it only values
			// below 0x20 are skipped. A -1 from EOF is always skipped.
			if (!((d > 0x20) || (len > 0 && d >= 0x20))) {
				continue;
			}
			if (d == 127) {
				continue;
			}
			buf[len++] = (byte)d;
		}
		// The kept bytes are decoded with the platform default charset.
		return new String(buf, 0, len);
	}
	/**
	 * Little-endian 32-bit read. At EOF each read gives -1, so the sum is negative, which callers
	 * treat as a size below the header length.
	 */
	private static int readInt(BufferedInputStream in) throws IOException
	{
		return in.read() + (in.read() << 8) + (in.read() << 16) + (in.read() << 24);
	}
	/**
	 * Little-endian 32-bit write, lowest byte first.
	 */
	private static void writeInt(BufferedOutputStream out, int d) throws IOException
	{
		out.write(d & 0xff);
		out.write(d >>> 8 & 0xff);
		out.write(d >>> 16 & 0xff);
		out.write(d >>> 24 & 0xff);
	}
	
	
	/**
	 * 利用側は必ずディスクを追い出す (removeImageを呼ぶ) こと
	*/
	public void init(String drive, File file)
	{
		// Position -1 reads the first disk and marks the file as a single-disk image, so writes go
		// straight to it without a backup.
		init(drive, file, -1);
	}
	public void init(String drive, File file, int position)
	{
		// Prefix printed before the verification report header in printWarning.
		DRIVE = drive + " : ";
		try {
			// An IOException is dropped here, so fileName stays as it was before this call.
			readImage(file, position);
		} catch (IOException e) {
		}
	}
	public boolean updateImage()
	{
		return writeImage();
	}
	public boolean removeImage()
	{
		// False means no image was loaded; updated and diskIndex are left untouched.
		if (fileName == null) {
			return false;
		}
		fileName = null;
		for (int i = 0; i < D88_TITLE.length; i++) {
			D88_TITLE[i] = 0;
		}
		for (int i = 0; i < track.length; i++) {
			track[i] = null;
		}
		diskName = null;
		diskTitle = null;
		// Resets the type to 2D, clearing highDensity and doubleTrack.
		setDiskType(DISK_2D);
		readOnly = true;
		return true;
	}


	// update状態のセッター・ゲッター型メソッド
	public void update()
	{
		// Marks the tracks as changed so the next updateImage writes them out.
		updated = true;
	}


	//==============================================================================
	// アクセサ型メソッド
	//==============================================================================
	public boolean isReadOnly()
	{
		return readOnly;
	}
	public boolean isDoubleTrack()
	{
		return doubleTrack;
	}
	public boolean isHighDensity()
	{
		return highDensity;
	}
	public String[] getTitle()
	{
		// Returns {file name, title}, each with a "[2HD] " prefix for high-density disks but never
		// "[2DD] "; entries are null when no image is loaded.
		String title1 = (diskName != null ? getTitle(diskName, false) : null);
		String title2 = (diskTitle != null ? getTitle(diskTitle, false) : null);
		return new String[] { title1, title2 };
	}
	public String getTitle(boolean highlightsDoubleTrack)
	{
		return getTitle(diskTitle, highlightsDoubleTrack);
	}
	/**
	 * Example: title "GAME - a.d88" on a 2DD disk gives "[2DD] GAME - a.d88" only when
	 * highlightsDoubleTrack is true; a 2HD disk always gets "[2HD] ".
	 */
	private String getTitle(String title, boolean highlightsDoubleTrack)
	{
		if (title == null) {
			return "";
		} else if (highDensity) {
			return "[2HD] " + title;
		} else if (highlightsDoubleTrack && doubleTrack) {
			return "[2DD] " + title;
		} else {
			return title;
		}
	}
	
	
	/**
	 * 2HD/2DD/2Dにあわせ、D88 Header/density/doubleTrackをセットする
	*/
	private void setDiskType(int type)
	{
		D88_DiskType = type;
		// The raw type byte is kept in D88_DiskType even when it is neither 16 nor 32; any such
		// value is handled as 2D.
		switch (type) {
		case DISK_2DD:
			highDensity = false;
			doubleTrack = true;
			break;
		case DISK_2HD:
			highDensity = true;
			doubleTrack = true;
			break;
		default:
			highDensity = false;
			doubleTrack = false;
			break;
		}
	}
	
	
	/**
	 * High density forces double track and type 32; otherwise the type is 16 or 0 from
	 * doubleTrack.
	 */
	public void setDiskType(boolean density, boolean doubleTrack)
	{
		this.highDensity = density;
		if (density) {
			this.doubleTrack = true;
			this.D88_DiskType = DISK_2HD;
		} else {
			this.doubleTrack = doubleTrack;
			this.D88_DiskType = doubleTrack ? DISK_2DD : DISK_2D;
		}
	}
	

	/**
	 * TRACKを取得する
	 * 
	 * @return 保持しているtrack区間 存在しない場合null
	*/
	public int[] getTrack(boolean is2DD, int track, int head)
	{
		// Returns the stored array itself, so writes to it change the image; an empty slot gives
		// null.
		return this.track[getTrkIdx(is2DD, track, head)];
	}
	public int[] getTrack(boolean is2DD, int track, int head, int length)
	{
		int idx = getTrkIdx(is2DD, track, head);
		// A missing slot or one of a different length is replaced by a zero-filled array, and its
		// old contents are lost.
		if (this.track[idx] == null || this.track[idx].length != length) {
			// TRACKを新しく設定する => これまでの内容と長さが違う場合も、length長のpaddingを作成できるように
			this.track[idx] = new int[length];
		}
		return this.track[idx];
	}
	/**
	 * On a double-track disk a 2D request is double-stepped: track 3 head 1 gives 13 with is2DD
	 * false and 7 with is2DD true. Indices must stay below 164, so 2D tracks up to 40 fit this
	 * way.
	 */
	private int getTrkIdx(boolean is2DD, int track, int head)
	{
		if (doubleTrack) {
			// 2DD
			if (is2DD) {
				return (track << 1) | head;
			}
			// 2D
			return (track << 2) | head;
		}
		return (track << 1) | head;
	}
	
	
	//==============================================================================
	// private
	//==============================================================================
	//
	private static final String D88_READONLY	= " <ReadOnly>";
	private static final String CAT_READONLY		= null;
	/**
	 * Number of entries in a disk's track offset table and of slots in the track array.
	 */
	private static final int    D88_TRKLEN			= 164;
	private static final int    DISK_HEADER_LEN	= 32;
	private static final int    DISK_2D			= 0;
	private static final int    DISK_2DD			= 16;
	private static final int    DISK_2HD			= 32;
	//
	private String		fileName;	// 所属イメージファイル名 || null
	/**
	 * Disk number within the file, or -1 for a single-disk image; writeImage uses it to choose the
	 * backup path.
	 */
	private int			diskIndex;	// fileName上のdiskNo
	private int[]		D88_TITLE	= new int[17];
	private int			D88_DiskType;
	// インスタンス変数
	private String		diskName;			// filename
	private String		diskTitle;			// titleあり: title - filename (titleが存在しないときはfilename)
	private boolean		readOnly;
	private boolean		highDensity;
	private boolean		doubleTrack;
	/**
	 * Track data per table slot; null means no track in that slot.
	 */
	private int[][]		track		= new int[D88_TRKLEN][];
	/**
	 * Set by update and cleared by readImage and writeImage; writeImage does nothing while it is
	 * false.
	 */
	private boolean		updated;
	//
	private String		DRIVE;
	
	
	/** 
	 * file内のposition番目のディスクを読み込む
	*/
	private void readImage(File file, int position) throws IOException
	{
		if (file == null) {
			return;
		}
		boolean writeProtected = !file.canWrite();
		// Any position of 0 or more treats the file as a multi-disk container, which changes the
		// title and the write path.
		boolean isMultiDisk = (position > -1);
		boolean isProtected;
		//
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			//
			// 要求されているディスクまでの位置へ移動する
			if (position > 0) {
				skipDisk(in, position);
			}
			//
			boolean printCategory = true;
			int d;
			int i;
			//
			// DISK HEADER
			for (i = 0; i < D88_TITLE.length; i++) {
				D88_TITLE[i] = in.read();
			}
			for (i = 0; i < 9; i++) {
				d = in.read();
			}
			isProtected = (in.read() == 0x10);
			setDiskType(in.read());
			// The disk size includes the header and table, and bounds every track offset.
			int diskSize = readInt(in);
			//
			// TRACK TABLE (最初のTRACKの位置に達するまで読む)
			int trk_count = 0;
			int[] trkarea_begin = new int[D88_TRKLEN];
			int begin;
			int begin_min = diskSize;
			// Stops early once the table position reaches the smallest track offset seen, since
			// later slots would overlap track data.
			for (i = DISK_HEADER_LEN; i < DISK_HEADER_LEN + D88_TRKLEN * 4 && i < begin_min; i += 4) {
				//
				begin =
						  in.read()
						+(in.read() << 8)
						+(in.read() << 16)
						+(in.read() << 24);
				//
				if (begin != 0 && begin < diskSize) {
					//
					// trkarea_beginの更新
					trkarea_begin[(i - DISK_HEADER_LEN) / 4] = begin;
					//
					// 最小Track位置・Track数のカウント
					if (begin < begin_min) {
						begin_min = begin;
					}
					// trk_count is one past the highest non-empty slot, so later searches scan
					// only slots 0 to trk_count-1.
					trk_count = (i - DISK_HEADER_LEN) / 4 + 1;
				} else {
					//
					// 空のTrack
					trkarea_begin[(i - DISK_HEADER_LEN) / 4] = 0;
				}
			}
			//
			// TRACK
			int trklen, trknum;
			int headlen;
			int sector_max;
			// Tracks are read in file order: begin_min always points at the next track start and
			// moves forward by each track's length.
			while (begin_min < diskSize) {
				//
				// 現在位置にあるTRACKのtrkareaのlengthを得る
				trklen = 0;
				// The first slot whose offset matches is used; that slot number is also where the
				// track is stored in the track array.
				for (trknum = 0; trknum < trk_count; trknum++) {
					if (trkarea_begin[trknum] == begin_min) {
						break;
					}
				}
				if (trknum < trk_count) {
					// A track runs to the next larger offset, or to the disk end. Example: offsets
					// 688 and 6336 with disk size 11984 give lengths 5648 and 5648.
					int end = diskSize;
					for (int j = 0; j < trk_count; j++) {
						if (trkarea_begin[j] > begin_min && trkarea_begin[j] < end) {
							end = trkarea_begin[j];
						}
					}
					trklen = end - begin_min;
				}
				// No slot starts here, so the rest of the disk is not read.
				if (trklen == 0) {
					printCategory = printWarning(printCategory, "Track" + trknum + "\u306e\u30c7\u30fc\u30bf\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093 (\u691c\u7d22\u3092\u6253\u3061\u5207\u308a\u307e\u3059)");
					break;
				}
				//
				int[] trkarea = new int[trklen];
				// The stream must be exactly at begin_min here, as each track is read right after
				// the previous one.
				for (i = 0; i < trkarea.length; i++) {
					d = in.read();
					trkarea[i] = d;
				}
				//
				// 現在のTRACKにあるセクタの合計長を求める
				headlen = 0;
				//
				// HEADERから期待されるセクタ数を予習しておく
				sector_max = (trkarea[headlen + 4] | (trkarea[headlen + 5] << 8));
				// Each sector has a 16-byte header followed by its data; bytes 4-5 hold the
				// track's sector count and bytes 14-15 the data length. The count is taken from
				// the first sector.
				for (i = 0; i < sector_max; i++) {
					int SECTOR_MAX = (trkarea[headlen + 4] | (trkarea[headlen + 5] << 8));
					int DATALEN = (trkarea[headlen + 14] | (trkarea[headlen + 15] << 8));
					//
					if (SECTOR_MAX == 0 && DATALEN == 0) {
						// A header with zero count and zero length is taken as past the real
						// sectors, so the first i sectors are kept.
						printCategory = printWarning(printCategory, "Track" + trknum + "\u306e\u30bb\u30af\u30bf\u6570\u304c\u30d8\u30c3\u30c0\u3068\u77db\u76fe\u3059\u308b\u3088\u3046\u3067\u3059 (\u30d8\u30c3\u30c0=" + sector_max + " / \u5b9f\u6570=" + i + " ?)");
						// セクタ数強制修正
						headlen = 0;
						// Writes the real count i into each kept sector header and recomputes
						// headlen from their lengths.
						for (int j = 0; j < i; j++) {
							trkarea[headlen + 4] = i & 0xff;
							trkarea[headlen + 5] = i >>> 8;
							headlen += 16 + (trkarea[headlen + 14] | (trkarea[headlen + 15] << 8));
						}
						break;
					} else if (DATALEN == 0) {
						// A sector with no data is only warned about; parsing continues.
						printCategory = printWarning(printCategory, "Track" + trknum + "\u306e" + (i + 1) + "\u756a\u76ee\u306e\u30bb\u30af\u30bf\u306b\u306f\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u305b\u3093");
					}
					// headlen becomes the bytes used by sectors so far, header included.
					headlen += (16 + DATALEN);
				}
				// A track with no sectors is stored as null, the same as an empty slot.
				if (headlen == 0) {
					printCategory = printWarning(printCategory, "Track" + trknum + "\u306b\u306f\u30bb\u30af\u30bf\u304c\u7121\u3044\u3088\u3046\u3067\u3059 (\u672a\u4f7f\u7528\u9818\u57df=" + trkarea.length + "byte)");
					trkarea = null;
				} else if (headlen < trkarea.length) {
					// Bytes after the last sector are dropped, so writeImage saves only sector
					// data.
					printCategory = printWarning(printCategory, "Track" + trknum + "\u306b\u672a\u4f7f\u7528\u9818\u57df\u304c\u3042\u308a\u307e\u3059 (" + (trkarea.length - headlen) + "byte)");
					int[] trkarea_copy = trkarea;
					trkarea = new int[headlen];
					for (i = 0; i < headlen; i++) {
						trkarea[i] = trkarea_copy[i];
					}
				}
				//
				// TRACKの記録
				track[trknum] = trkarea;
				//
				// 次trackを読み込み
				begin_min += trklen;
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
		// Reached only if reading succeeded; on an IOException these fields keep their earlier
		// values.
		fileName = file.getPath();
		diskIndex = position;
		// CAT_READONLY is null, so this part adds nothing to readOnly.
		readOnly = writeProtected || isProtected || isMultiDisk && CAT_READONLY != null;
		updated = false;
		//
		String titleStr = asc2str(D88_TITLE, 0, D88_TITLE.length);
		diskName = file.getName();
		// Example: title "GAME" in a.d88 gives "GAME - a.d88"; no title at position 1 gives
		// "NoTitle #2 - a.d88"; no title at position -1 gives "a.d88".
		diskTitle = (titleStr.length() > 0
						? titleStr + " - " + diskName
						: isMultiDisk
							? "NoTitle #" + (diskIndex + 1) + " - " + diskName
							: diskName);
		// File permission marks both names; the disk's own protect byte marks only the title.
		if (writeProtected) {
			diskName += D88_READONLY;
			diskTitle += D88_READONLY;
		} else if (isProtected) {
			diskTitle += D88_READONLY;
		} else if (isMultiDisk && CAT_READONLY != null) {
			diskTitle += CAT_READONLY;
		}
	}
	/** 
	 * position個のディスクを読み飛ばす (position==0の時は何も読み飛ばさない)
	*/
	private long skipDisk(BufferedInputStream in, int position) throws IOException
	{
		// Walks headers like getDiskList; at EOF the negative size keeps the inner loop from
		// running, and the outer loop still ends after position passes.
		long diskPtr = 0L;
		long diskEnd = 0L;
		int i;
		int d;
		while (position > 0) {
			for (i = 0; i < 17; i++) {
				d = in.read();
			}
			for (i = 0; i < 9; i++) {
				d = in.read();
			}
			boolean isProtected = (in.read() == 0x10);
			d = in.read();
			diskEnd += readInt(in);
			diskPtr += DISK_HEADER_LEN;
			while (diskPtr < diskEnd) {
				d = in.read();
				diskPtr++;
			}
			position--;
		}
		// Bytes skipped from where the stream started.
		return diskPtr;
	}
	/**
	 * Prints the report header only on the first warning; callers pass the returned flag back in
	 * so later warnings skip it.
	 */
	private boolean printWarning(boolean printCategory, String bug)
	{
		if (printCategory) {
			System.out.println(DRIVE + "*** D88 \u691c\u8a3c\u30ec\u30dd\u30fc\u30c8 ***");
			printCategory = false;
		}
		System.out.println("\t" + bug);
		return printCategory;
	}
	
	
	/** 
	 * D88ファイルに変更点を上書きする (updated==false則ちファイルを修正する必要が無い場合はfalseを返し何もしない)
	*/
	private boolean writeImage()
	{
		// Returns true only when a write was attempted.
		if (updated == false) {
			// 内部データとdiskは完全一致の状態なので何もしない
			return false;
		}
		// Cleared before the other checks, so a refused write also drops the pending change.
		updated = false;
		if (fileName == null) {
			// イメージ無し
			return false;
		}
		if (readOnly) {
			// 読込み専用
			return false;
		}
		//
		File oldFile = new File(fileName), newFile;
		String bakFileName = null;
		BufferedInputStream in = null;
		// A file with several disks is rewritten around this one. The original is renamed to .bak,
		// then .bak(2) and so on, using the first name that does not exist yet. Disks before this
		// one are copied from the backup, this disk is written, and the rest of the backup is
		// copied after it. If the rename fails, the file is left as it was and nothing is written.
		if (diskIndex > -1) {
			int backup = 1;
			do {
				bakFileName = Utilities80.changeSuffix(fileName, ".bak" + (backup > 1 ? "(" + backup + ")" : ""));
				newFile = new File(bakFileName);
				if (!newFile.exists()) {
					System.out.println(bakFileName);
					if (!oldFile.renameTo(newFile)) {
						return false;
					}
					break;
				}
				backup++;
			} while (true);
		}
		//
		int[] track_begin = new int[track.length];
		// Tracks are laid out after the full 688-byte header and table in slot order. Example:
		// tracks of 100 and 200 bytes in slots 0 and 2 get offsets 688, 0, 788, and the disk size
		// becomes 988.
		int begin = DISK_HEADER_LEN + track_begin.length * 4;
		int i;
		for (i = 0; i < track.length; i++) {
			if (track[i] != null) {
				track_begin[i] = begin;
				begin += track[i].length;
			}
		}
		//
		BufferedOutputStream out = null;
		int[] saver;
		try {
			// For a multi-disk file the original was renamed away, so this creates a new file
			// under the old name.
			out = new BufferedOutputStream(new FileOutputStream(fileName, false));
			//
			if (bakFileName != null) {
				// 前にあるDISKをコピー
				in = new BufferedInputStream(new FileInputStream(bakFileName));
				// Copies the diskIndex disks before this one; diskIndex 0 copies nothing.
				copyDisk(out, in, diskIndex);
			}
			//
			for (i = 0; i < D88_TITLE.length; i++) {
				out.write(D88_TITLE[i]);
			}
			for (i = D88_TITLE.length; i < 17 + 9; i++) {
				out.write(0);
			}
			out.write(readOnly ? 0x10 : 0x00);			// 書込み禁止 || 許可
			out.write(D88_DiskType);
			// DISK SIZE
			out.write(begin & 0xff);
			out.write(begin >>> 8 & 0xff);
			out.write(begin >>> 16 & 0xff);
			out.write(begin >>> 24);
			// Empty slots write offset 0, matching what readImage treats as empty.
			for (i = 0; i < track_begin.length; i++) {
				out.write(track_begin[i] & 0xff);
				out.write(track_begin[i] >>> 8 & 0xff);
				out.write(track_begin[i] >>> 16 & 0xff);
				out.write(track_begin[i] >>> 24);
			}
			// Track data is written in the same slot order used to compute the offsets.
			for (i = 0; i < track.length; i++) {
				if ((saver = track[i]) != null) {
					for (int j = 0; j < saver.length; j++) {
						out.write(saver[j]);
					}
				}
			}
			// The backup's old copy of this disk is skipped, then every disk after it is copied up
			// to EOF.
			if (bakFileName != null) {
				// 後にあるDISKをコピー
				skipDisk(in, 1);
				copyDisk(out, in, -1);
				in.close();
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			Utilities80.abend(e);
		}
		return true;
	}
	/** 
	 * 先頭からdisk個のDISKをコピー (disk==-1の場合はEOFまで)
	*/
	private long copyDisk(BufferedOutputStream out, BufferedInputStream in, int disk) throws IOException
	{
		// Copies whole disks, header included, and returns the bytes copied.
		long diskPtr = 0L, diskEnd = 0L;
		int d;
		int i;
		// A count of -1 never reaches 0, so copying runs until a read at a header start returns
		// -1.
		while (disk != 0 && (d = in.read()) != -1) {
			out.write(d);
			for (i = 1; i < 17; i++) {
				d = in.read();
				out.write(d);
			}
			for (i = 0; i < 9; i++) {
				d = in.read();
				out.write(d);
			}
			d = in.read();
			out.write(d);				// WRITE PROTECT
			out.write(in.read());		// DISKタイプ
			// The size is written back unchanged and also tells how many bytes of this disk to
			// copy.
			d = readInt(in);
			writeInt(out, d);			// DISK SIZE
			diskEnd += d;
			diskPtr += DISK_HEADER_LEN;
			while (diskPtr < diskEnd) {
				d = in.read();
				out.write(d);
				diskPtr++;
			}
			disk--;
		}
		return diskPtr;
	}
}
