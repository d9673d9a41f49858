/*
 * Provides a 64K memory map: BIOS ROM at 0x0000-0x1fff, 0xff at 0x2000-0x3fff, writable RAM at
 * 0x4000-0x7fff, and never-written 0xff above that. When initROM returns true the array is dropped
 * and isEnabled reports false. Each opcode fetch and each read below 0x4000 counts a wait, which
 * getWait returns and clears.
 */
package hal8999.j80.disk;

import hal8999.j80.device.cpu.Memory;
import hal8999.j80.j80cfg;
import hal8999.util.Utilities80;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DiskMemory extends Memory
{
	private static final String IO_DEV_DISK = "DiskRAM";

	private int[]	MEM = new int[0x10000];
	private int		wait;

	public DiskMemory(j80cfg cfg)
	{
		if(initROM("BIOS[DISK]", MEM, 0x0000, 0x2000, cfg.rom[4], cfg.add[4]))
		{
			MEM = null;
			return;
		}

		for(int i = 0x2000; i < 0x4000; i++)
			MEM[i] = 0xff;

		reset(true);
	}

	public void reset(boolean resetRAM)
	{
		if(resetRAM)
			for(int i = 0x4000; i < MEM.length; i ++)
				MEM[i] = 0xff;

		wait = 0;
	}

	public boolean isEnabled()
	{
		return MEM != null;
	}

	public int getWait()
	{
		int w = wait;

		wait = 0;
		return w;
	}

	public File saveRAM(File file)
	{
		file = Utilities80.checkSaveFile(IO_DEV_DISK, file);
		// When checkSaveFile yields a directory, nothing is written and the directory is returned.
		if(file.isDirectory()) return file;

		Utilities80.printSaveMessage(IO_DEV_DISK, file, false);

		BufferedOutputStream out = null;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(file, false));

			// Pads the file with 0x4000 zero bytes so that file offsets match addresses; only the
			// RAM at 0x4000-0x7fff is saved.
			for(int i = 0x0000; i < 0x4000; i++) out.write(0x00);
			for(int i = 0x4000; i < 0x8000; i++) out.write(MEM[i]);
		}
		catch(IOException e)
		{
			System.out.println(Utilities80.getWarnMessage(IO_DEV_DISK, e));
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.flush();
					out.close();
				}
				catch(IOException e)
				{
					Utilities80.abend(e);
				}
			}
		}

		return file;
	}

	public int readM1(int addr)
	{
		wait++;
		return MEM[addr];
	}

	public int read(int addr)
	{
		if(addr < 0x4000) wait++;

		return MEM[addr];
	}

	public int read16(int addr)
	{
		// Little-endian, and the address wraps from 0xffff to 0x0000.
		return read(addr) | (read((addr + 1) & 0xffff) << 8);
	}

	public void write(int addr, int data)
	{
		if(addr < 0x4000 || addr > 0x7fff) return;

		MEM[addr] = data;
	}

	public void write16(int addr, int dataL, int dataH)
	{
		write(addr, dataL);
		write((addr + 1) & 0xffff, dataH);
	}

	public void ackBUSRQ_M1() {}

	public void ackBUSRQ_JR() {}

	public void ackBUSRQ_16() {}

	public void ackBUSRQ_IO()
	{}
}
