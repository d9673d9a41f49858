package hal8999.j80.disk;

import hal8999.lib.diskImage.Diskette;
import hal8999.util.Utilities80;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The drives of the disk unit, one Diskette each, and the uPD765 FDC of the sub CPU in polled mode:
 * 0xfa status, 0xfb data, reading 0xf8 is the terminal count, 0xf4 the drive mode (bit n set =
 * drive n in 2DD mode). Every operation finishes at once, so after the command bytes the data or
 * result phase is already current.
 */
public final class DiskDrive
{
	private static final String DEV_FDC = "FDC";

	private static final int IDLE   = 0;
	private static final int READ   = 1;
	private static final int WRITE  = 2;
	private static final int FORMAT = 3;
	private static final int RESULT = 4;

	// Parameter bytes per command code (cmd & 0x1f), -1 = invalid.
	private static final int[] PARAMS = {
		-1, -1, 8, 2, 1, 8, 8, 1, 0, 8, 1, -1, 8, 5, -1, 2,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	private final int			drives;
	private final int			maxDisk;
	private final Diskette[]	disk;
	private final File[]		file;
	private final int[]			index;
	private final String[][]	list;
	private final int[]			pcn;
	private final boolean[]		seekEnd;
	private final int[]			rotation;
	private int					modeF4;
	private boolean				debug;

	private int		phase;
	private int[]	cmd = new int[9];
	private int		cmdLen, cmdPos;
	private int[]	result = new int[7];
	private int		resLen, resPos;
	private int		us, hd, c, h, r, n;
	private int		st1, st2;
	private int[]	trk;
	private int		sector;
	private int[]	buf = new int[0x4000];
	private int		bufLen, bufPos;
	private boolean	finished, stopAfter;

	public DiskDrive(int drives, int maxDisk)
	{
		this.drives  = drives;
		this.maxDisk = maxDisk;
		disk     = new Diskette[drives];
		file     = new File[drives];
		index    = new int[drives];
		list     = new String[drives][];
		// The FDC addresses four units, present or not.
		pcn      = new int[4];
		seekEnd  = new boolean[4];
		rotation = new int[4];
		for(int i = 0; i < drives; i++)
		{
			disk[i]  = new Diskette();
			index[i] = -1;
		}
		reset();
	}

	public void reset()
	{
		phase  = IDLE;
		cmdPos = 0;
		modeF4 = 0;
		for(int i = 0; i < 4; i++) seekEnd[i] = false;
	}

	/** Writes every changed image back to its file. */
	public void pause()
	{
		for(int i = 0; i < drives; i++) disk[i].updateImage();
	}

	public void setDebug(boolean flag)
	{
		debug = flag;
	}

	/**
	 * mode is the index of the disk in a multi-disk file, negative for the first or only one.
	 * Returns the mounted file, null when ejected, or a directory when nothing could be mounted.
	 */
	public File setDisk(File file, int drv, int mode)
	{
		if(drv < 0 || drv >= drives) return file;
		String dev = "FDD[" + (drv + 1) + "]";
		boolean mounted = this.file[drv] != null;
		disk[drv].updateImage();
		disk[drv].removeImage();
		this.file[drv] = null;
		index[drv]     = -1;
		list[drv]      = null;
		if(file == null)
		{
			if(mounted) Utilities80.printMountMessage(dev, null);
			return null;
		}
		File f = Utilities80.checkLoadFile(dev, file);
		if(f.isDirectory()) return f;
		String[] l;
		try
		{
			// At least two disks are asked for, to tell a multi-disk file from a single one.
			l = Diskette.getDiskList(f, Math.max(maxDisk, 2));
		}
		catch(IOException e)
		{
			System.out.println(Utilities80.getErrMessage(dev, e));
			return Utilities80.getDirectory(f);
		}
		// A multi-disk file always keeps a disk index: index -1 would write it back as one disk.
		// Only the list is cut to maxDisk.
		boolean multi = l != null && l.length > 1;
		if(multi && l.length > maxDisk) l = Arrays.copyOf(l, maxDisk);
		int position = multi ? Math.max(Math.min(mode, l.length - 1), 0) : -1;
		disk[drv].init("Drive" + (drv + 1), f, position);
		if(disk[drv].getTitle()[0] == null)
		{
			System.out.println(Utilities80.getWarnMessage(dev, "can't read " + f.getPath()));
			return Utilities80.getDirectory(f);
		}
		this.file[drv] = f;
		index[drv]     = position;
		list[drv]      = l;
		Utilities80.printMountMessage(dev, disk[drv].getTitle(false));
		return f;
	}

	public int getDiskIndex(int drv)
	{
		if(drv < 0 || drv >= drives) return -1;
		return index[drv];
	}

	public String[] getDiskList(int drv)
	{
		if(drv < 0 || drv >= drives) return null;
		return list[drv];
	}

	public String[] getDiskTitle(int drv)
	{
		if(drv < 0 || drv >= drives) return null;
		return disk[drv].getTitle();
	}

	public String getDiskTitle(int drv, boolean highlightsDoubleTrack)
	{
		if(drv < 0 || drv >= drives) return null;
		return disk[drv].getTitle(highlightsDoubleTrack);
	}

	//==========================================================================
	// uPD765
	//==========================================================================
	/** Terminal count: ends a running read or write normally after the current sector. */
	public int getData0xF8()
	{
		if(phase == READ || phase == WRITE) end(false);
		return 0xff;
	}

	/** Main status register. */
	public int getData0xFA()
	{
		switch(phase)
		{
			case READ:   return 0xf0;
			case WRITE:
			case FORMAT: return 0xb0;
			case RESULT: return 0xd0;
			default:     return cmdPos > 0 ? 0x90 : 0x80;
		}
	}

	public int getData0xFB()
	{
		switch(phase)
		{
			case RESULT:
				int d = result[resPos++];
				if(resPos == resLen) phase = IDLE;
				return d;
			case READ:
				if(finished)
				{
					end(true);
					return 0xff;
				}
				d = buf[bufPos++];
				if(bufPos == bufLen) sectorDone();
				return d;
			default:
				return 0xff;
		}
	}

	public void setData0xF4(int data)
	{
		modeF4 = data;
	}

	public void setData0xFB(int data)
	{
		switch(phase)
		{
			case IDLE:
				if(cmdPos == 0) cmdLen = PARAMS[data & 0x1f] + 1;
				cmd[cmdPos++] = data;
				if(cmdPos >= cmdLen) execute();
				return;
			case WRITE:
				if(finished)
				{
					end(true);
					return;
				}
				buf[bufPos++] = data;
				if(bufPos == bufLen)
				{
					commit();
					sectorDone();
				}
				return;
			case FORMAT:
				buf[bufPos++] = data;
				if(bufPos == bufLen) format();
				return;
		}
	}

	private void execute()
	{
		cmdPos = 0;
		if(debug) Utilities80.printMessage(DEV_FDC, "CMD" + hex(cmd, cmdLen));
		int code = cmd[0] & 0x1f;
		us  = cmd[1] & 3;
		hd  = (cmd[1] >>> 2) & 1;
		c   = cmd[2];
		h   = cmd[3];
		r   = cmd[4];
		n   = cmd[5];
		st1 = 0;
		st2 = 0;
		switch(code)
		{
			case 0x03: // SPECIFY
				phase = IDLE;
				return;
			case 0x04: // SENSE DRIVE STATUS
				int st3 = (ready() ? 0x20 : 0) | (pcn[us] == 0 ? 0x10 : 0) | 0x08 | (cmd[1] & 7);
				if(us < drives && disk[us].isReadOnly()) st3 |= 0x40;
				result(st3);
				return;
			case 0x07: // RECALIBRATE
			case 0x0f: // SEEK
				pcn[us]     = code == 0x07 ? 0 : cmd[2];
				seekEnd[us] = true;
				phase = IDLE;
				return;
			case 0x08: // SENSE INTERRUPT STATUS
				for(int i = 0; i < 4; i++)
				{
					if(!seekEnd[i]) continue;
					seekEnd[i] = false;
					us = i;
					result((ready() ? 0x20 : 0x68) | i, pcn[i]);
					return;
				}
				result(0x80);
				return;
			case 0x02: // READ DIAGNOSTIC
			case 0x06: // READ DATA
			case 0x0c: // READ DELETED DATA
				if(!ready()) end(0x48, 0);
				else load(READ);
				return;
			case 0x05: // WRITE DATA
			case 0x09: // WRITE DELETED DATA
				if(!ready()) end(0x48, 0);
				else if(disk[us].isReadOnly()) end(0x40, 0x02);
				else load(WRITE);
				return;
			case 0x0a: // READ ID
				if(!ready())
				{
					end(0x48, 0);
					return;
				}
				trk = track();
				if(records() == 0)
				{
					end(0x40, 0x01);
					return;
				}
				sector = record(rotation[us]++ % records());
				c = trk[sector];
				h = trk[sector + 1];
				r = trk[sector + 2];
				n = trk[sector + 3];
				end(0, 0);
				return;
			case 0x0d: // FORMAT (WRITE ID)
				n = cmd[2];
				if(!ready()) end(0x48, 0);
				else if(disk[us].isReadOnly()) end(0x40, 0x02);
				else
				{
					bufLen = cmd[3] * 4;
					bufPos = 0;
					phase  = bufLen == 0 ? IDLE : FORMAT;
				}
				return;
			default:
				result(0x80);
		}
	}

	/** Finds sector c/h/r/n and starts its transfer, or ends with the error. */
	private void load(int mode)
	{
		int code = cmd[0] & 0x1f;
		for(;;)
		{
			trk = track();
			int count = records();
			if(count == 0)
			{
				end(0x40, 0x01);
				return;
			}
			sector = -1;
			for(int i = 0; i < count && sector < 0; i++)
			{
				int s = record(i);
				boolean fm = (trk[s + 6] & 0x40) != 0;
				if(code == 0x02 ? i == (r - 1) % count
					: trk[s] == c && trk[s + 1] == h && trk[s + 2] == r && trk[s + 3] == n && fm != ((cmd[0] & 0x40) != 0))
					sector = s;
				else if(trk[s + 2] == r && trk[s] != c) st2 |= trk[s] == 0xff ? 0x02 : 0x10;
			}
			if(sector < 0)
			{
				end(0x40, 0x04);
				return;
			}
			st2 &= ~0x12;
			stopAfter = false;
			if(trk[sector + 8] == 0xe0 || trk[sector + 8] == 0xf0)
			{
				st2 |= trk[sector + 8] == 0xf0 ? 0x01 : 0;
				end(0x40, 0x01);
				return;
			}
			if(code != 0x02 && mode == READ && (trk[sector + 7] == 0x10) != (code == 0x0c))
			{
				st2 |= 0x40;
				if((cmd[0] & 0x20) == 0) stopAfter = true;
				else if(!last())
				{
					next();
					continue;
				}
				else
				{
					next();
					end(0, st1);
					return;
				}
			}
			if(mode == READ && (trk[sector + 8] & 0xe0) == 0xa0)
			{
				st1 |= 0x20;
				st2 |= trk[sector + 8] == 0xb0 ? 0x20 : 0;
				stopAfter = true;
			}
			break;
		}
		bufLen = n == 0 ? cmd[8] : 128 << (n & 7);
		int size = dataSize(sector);
		for(int i = 0; i < bufLen; i++)
			buf[i] = mode == WRITE || i >= size ? 0 : trk[sector + 16 + i];
		bufPos   = 0;
		finished = false;
		phase    = mode;
	}

	/** A sector is used up: stop, load the next one, or wait for TC after the last. */
	private void sectorDone()
	{
		if(stopAfter)
		{
			next();
			end((st1 & 0x20) != 0 ? 0x40 : 0, st1);
			return;
		}
		if(last())
		{
			finished = true;
			return;
		}
		next();
		load(phase);
	}

	/** The sector is the last one of the command (EOT, and the second side with MT). */
	private boolean last()
	{
		return r == cmd[6] && ((cmd[0] & 0x80) == 0 || hd == 1);
	}

	/** Moves c/h/r to the following sector. */
	private void next()
	{
		if(r != cmd[6]) r++;
		else if((cmd[0] & 0x80) != 0 && hd == 0)
		{
			hd = 1;
			h  = 1;
			r  = 1;
		}
		else
		{
			c++;
			r = 1;
		}
	}

	private void commit()
	{
		int size = dataSize(sector);
		for(int i = 0; i < bufLen && i < size; i++) trk[sector + 16 + i] = buf[i];
		trk[sector + 7] = (cmd[0] & 0x1f) == 0x09 ? 0x10 : 0x00;
		trk[sector + 8] = 0x00;
		disk[us].update();
	}

	/** Ends a read or write: by TC (normal, after the current sector) or by running past EOT. */
	private void end(boolean overrun)
	{
		if(overrun)
		{
			end(0x40, 0x80);
			return;
		}
		if(bufPos > 0)
		{
			if(phase == WRITE && !finished) commit();
			next();
		}
		end(0, st1);
	}

	private void format()
	{
		int size = 128 << (n & 7), sc = cmd[3];
		if(pcn[us] == 0 && hd == 0 && !disk[us].isHighDensity() && disk[us].isDoubleTrack() != mode2DD())
			disk[us].setDiskType(false, mode2DD());
		trk = cylinder() ? disk[us].getTrack(mode2DD(), pcn[us], hd, sc * (16 + size)) : null;
		if(trk == null)
		{
			end(0x40, 0x01);
			return;
		}
		for(int i = 0; i < sc; i++)
		{
			int s = i * (16 + size);
			for(int j = 0; j < 4; j++) trk[s + j] = buf[i * 4 + j];
			trk[s + 4]  = sc & 0xff;
			trk[s + 5]  = sc >>> 8;
			trk[s + 6]  = (cmd[0] & 0x40) != 0 ? 0x00 : 0x40;
			trk[s + 7]  = 0;
			trk[s + 8]  = 0;
			for(int j = 9; j < 14; j++) trk[s + j] = 0;
			trk[s + 14] = size & 0xff;
			trk[s + 15] = size >>> 8;
			for(int j = 0; j < size; j++) trk[s + 16 + j] = cmd[5];
		}
		disk[us].update();
		end(0, 0);
	}

	private void end(int st0, int s1)
	{
		result(st0 | (hd << 2) | us, s1, st2, c, h, r, n);
	}

	private void result(int... data)
	{
		System.arraycopy(data, 0, result, 0, data.length);
		resLen = data.length;
		resPos = 0;
		phase  = RESULT;
		if(debug) Utilities80.printMessage(DEV_FDC, "RES" + hex(result, resLen));
	}

	private boolean ready()
	{
		return us < drives && disk[us].getTitle()[0] != null;
	}

	private boolean mode2DD()
	{
		return ((modeF4 >>> us) & 1) != 0;
	}

	/** The head's cylinder lies within the 164 track entries of the image. */
	private boolean cylinder()
	{
		return pcn[us] <= (disk[us].isDoubleTrack() && !mode2DD() ? 40 : 81);
	}

	private int[] track()
	{
		return cylinder() ? disk[us].getTrack(mode2DD(), pcn[us], hd) : null;
	}

	private int records()
	{
		return trk == null || trk.length < 16 ? 0 : trk[4] | (trk[5] << 8);
	}

	/** Offset of record i in the current track. */
	private int record(int i)
	{
		int s = 0;
		while(i-- > 0) s += 16 + dataSize(s);
		return s;
	}

	/** Data length of the record at offset s of the current track. */
	private int dataSize(int s)
	{
		return trk[s + 14] | (trk[s + 15] << 8);
	}

	private static String hex(int[] data, int len)
	{
		String s = "";
		for(int i = 0; i < len; i++) s += " " + Utilities80.toHex(data[i], 1);
		return s;
	}
}
