package hal8999.lib.tapeImage;

import hal8999.util.Utilities80;

import java.util.ArrayList;

/**
 * A tape image: the raw byte stream of the CMT interface, as the recorder writes it. Blocks and
 * titles are found from the content: a BASIC header is D3h x10 and a 6-byte name, machine code is
 * a 3Ah record with the start address followed by 3Ah data records up to the end record 3Ah 00h 00h.
 */
public final class Cassette
{
	// getStatus bits: start of tape, new title, BASIC header, machine-code header, block reached by
	// next/prev, short break before a block, end of tape
	private static final int ST_START = 0x80;
	private static final int ST_TITLE = 0x20;
	private static final int ST_BASIC = 0x10;
	private static final int ST_MON   = 0x08;
	private static final int ST_SEEK  = 0x04;
	private static final int ST_BREAK = 0x02;
	private static final int ST_END   = 0x01;

	private final String	name;
	private final byte[]	data;
	private final int[]		blkPos, blkStat, blkTitle;
	private final String[]	blkNote, titleName;
	// per title: title, keymap, panel, memo
	private final String[][] catalog;
	private int				pos, blk, status;

	Cassette(String name, byte[] data)
	{
		this.name = name;
		this.data = data;
		ArrayList<int[]> blocks = new ArrayList<int[]>();
		ArrayList<String> notes = new ArrayList<String>(), titles = new ArrayList<String>();
		titles.add(null);
		int p = 0, q;
		while (p < data.length) {
			if (isBasic(p)) {
				String s = new String(data, p + 10, 6).trim();
				titles.add(s);
				blocks.add(new int[] { p, ST_TITLE | ST_BASIC, titles.size() - 1 });
				notes.add("BASIC \"" + s + "\"");
				// The program ends with a run of zeros (three at least).
				for (q = p += 16; q < data.length && !isBasic(q) && !(q >= p + 3 && byteAt(q - 1) == 0 && byteAt(q - 2) == 0 && byteAt(q - 3) == 0 && byteAt(q) != 0); q++);
			} else if (isMon(p)) {
				int start = byteAt(p + 1) << 8 | byteAt(p + 2), size = 0;
				for (q = p + 4; q + 1 < data.length && byteAt(q) == 0x3a && byteAt(q + 1) != 0; q += byteAt(q + 1) + 3) {
					size += byteAt(q + 1);
				}
				q = Math.min(q + (q < data.length && byteAt(q) == 0x3a ? 3 : 0), data.length);
				titles.add(null);
				blocks.add(new int[] { p, ST_TITLE | ST_MON, titles.size() - 1 });
				notes.add("MON " + Utilities80.toHex(start, 2) + "-" + Utilities80.toHex(start + size - 1, 2));
				p += 4;
			} else {
				for (q = p + 1; q < data.length && !isBasic(q) && !isMon(q); q++);
			}
			if (p < q) {
				blocks.add(new int[] { p, p == 0 ? ST_START : ST_BREAK, titles.size() - 1 });
				notes.add("data " + (q - p) + " bytes");
			}
			p = q;
		}
		blkPos   = new int[blocks.size()];
		blkStat  = new int[blocks.size()];
		blkTitle = new int[blocks.size()];
		for (int i = 0; i < blkPos.length; i++) {
			blkPos[i]   = blocks.get(i)[0];
			blkStat[i]  = blocks.get(i)[1];
			blkTitle[i] = blocks.get(i)[2];
		}
		blkNote   = notes.toArray(new String[0]);
		titleName = titles.toArray(new String[0]);
		catalog   = new String[titleName.length][];
	}

	private int byteAt(int p)
	{
		return data[p] & 0xff;
	}
	private boolean isBasic(int p)
	{
		if (p + 16 > data.length) {
			return false;
		}
		for (int i = 0; i < 10; i++) {
			if (byteAt(p + i) != 0xd3) {
				return false;
			}
		}
		return true;
	}
	private boolean isMon(int p)
	{
		return p + 4 < data.length && byteAt(p) == 0x3a && byteAt(p + 4) == 0x3a
			&& ((byteAt(p + 1) + byteAt(p + 2) + byteAt(p + 3)) & 0xff) == 0;
	}


	/** Catalog entry of a title (1-based). */
	void setCatalog(int title, String... entry)
	{
		if (title > 0 && title < catalog.length) {
			catalog[title] = entry;
		}
	}

	/** Positions the tape at the start of title mode (1 = the beginning of the tape). */
	void seek(int mode)
	{
		if (mode > titleName.length - 1 && mode > 1) {
			System.out.println(Utilities80.getWarnMessage("CMT", name + " has no title #" + mode));
		}
		pos = 0;
		for (int i = 0; mode > 1 && i < blkPos.length; i++) {
			if (blkTitle[i] == mode && (blkStat[i] & ST_TITLE) != 0) {
				pos = blkPos[i];
			}
		}
		move(pos == 0 ? ST_START : 0);
	}

	/** Sets blk for pos and reports its block with the extra status bits. */
	private void move(int extra)
	{
		for (blk = 0; blk + 1 < blkPos.length && blkPos[blk + 1] <= pos; blk++);
		status = pos >= data.length ? ST_END : blkStat[blk] | extra;
	}


	public int read()
	{
		if (pos >= data.length) {
			return 0;
		}
		int d = byteAt(pos++);
		if (pos == data.length) {
			status = ST_END;
		} else if (blk + 1 < blkPos.length && blkPos[blk + 1] == pos) {
			status = blkStat[++blk];
		}
		return d;
	}

	/**
	 * Motor off: skips to the next block boundary. Returns the bytes skipped, 0 on a boundary, or
	 * -(position in %) at the end of the tape.
	 */
	public int stop()
	{
		if (pos >= data.length) {
			return -100;
		}
		if (pos == blkPos[blk]) {
			return 0;
		}
		int p = pos;
		pos = blk + 1 < blkPos.length ? blkPos[blk + 1] : data.length;
		move(0);
		return pos - p;
	}

	/** Forward to the next block whose status has a bit of mask. */
	public void next(int mask)
	{
		int i = blk + 1;
		while (i < blkPos.length && (blkStat[i] & mask) == 0) {
			i++;
		}
		pos = i < blkPos.length ? blkPos[i] : data.length;
		move(ST_SEEK);
	}

	/** Back to the start of the current block, or of the previous one when already there. */
	public void prev()
	{
		pos = blkPos[pos == blkPos[blk] && blk > 0 ? blk - 1 : blk];
		move(ST_SEEK | (pos == 0 ? ST_START : 0));
	}

	public String getINDEX(int n)
	{
		String s = "";
		for (int i = 0; i < blkPos.length; i++) {
			if ((blkStat[i] & ST_TITLE) != 0) {
				String t = catalog[blkTitle[i]] != null && catalog[blkTitle[i]][0] != null ? " : " + catalog[blkTitle[i]][0] : "";
				s += "\t#" + blkTitle[i] + "\t" + Utilities80.fillZero(i + 1, 4) + " " + blkNote[i] + t + "\n";
			}
		}
		return s.length() > 0 ? s : "\t" + name + " : no title (" + data.length + " bytes)\n";
	}

	/** Non-zero once, when a new block, title or the end is reached. */
	public int getStatus()
	{
		int s = status;
		status = 0;
		return s;
	}

	public int readCOUNTER()
	{
		return (int)(pos * 100L / data.length);
	}
	public int readTITLEidx()
	{
		return blkTitle[blk];
	}
	public String readTITLE()
	{
		String t = entry(0);
		if (t != null) {
			return t;
		}
		String s = titleName[blkTitle[blk]];
		return s != null && s.length() > 0 ? s : name;
	}
	public String readKEYMAP()
	{
		return entry(1);
	}
	public String readPNLMAP()
	{
		return entry(2);
	}
	public String readMEMO()
	{
		return entry(3);
	}
	private String entry(int i)
	{
		String[] c = catalog[blkTitle[blk]];
		return c == null ? null : c[i];
	}
	public int readBLOCKidx()
	{
		return blk + 1;
	}
	public String readNOTE()
	{
		return pos >= data.length ? "END" : blkNote[blk];
	}
}
