/*
 * Routes I/O ports 0xf4, 0xf8, 0xfa and 0xfb to the drive and ports 0xfc-0xfe to the DISK side of
 * the shared interface. A write to 0xff is the interface's control word.
 */
package hal8999.j80.disk;

import hal8999.j80.device.cpu.IOport;

public final class DiskIO extends IOport
{
	private DiskDrive drive;

	private DiskIF diskif;

	public DiskIO(DiskDrive disk, DiskIF diskif)
	{
		drive        = disk;
		this.diskif  = diskif;
	}

	public int read(int port)
	{
		switch(port)
		{
			case 0xf8:
				return drive.getData0xF8();
			case 0xfa:
				return drive.getData0xFA();
			case 0xfb:
				return drive.getData0xFB();
			case 0xfc:
				return diskif.getDataA(DiskIF.DISK);
			case 0xfd:
				return diskif.getDataB(DiskIF.DISK);
			case 0xfe:
				return diskif.getDataC(DiskIF.DISK);
			// Unmapped reads, including reads of 0xff, return 0xff; unmapped writes are ignored.
			default:
				return 0xff;
		}
	}

	public void write(int port, int data)
	{
		switch(port)
		{
			case 0xf4:
				drive.setData0xF4(data);
				return;
			case 0xfb:
				drive.setData0xFB(data);
				return;
			case 0xfc:
				diskif.setDataA(DiskIF.DISK, data);
				return;
			case 0xfd:
				diskif.setDataB(DiskIF.DISK, data);
				return;
			case 0xfe:
				diskif.setDataC(DiskIF.DISK, data);
				return;
			case 0xff:
				diskif.setDataX(DiskIF.DISK, data);
				return;
		}
	}
}
