package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

public final class CassetteUtil
{
	private static final String DEV_CMT = "CMT";

	private CassetteUtil()
	{
	}

	/**
	 * The tape in file f, positioned at title mode (1 = the beginning). config names an optional
	 * catalog, one line per title: tape file name, title number, title, key map, panel, memo
	 * (TAB-separated; key map and panel relative to the catalog's folder).
	 */
	public static Cassette getCassette(File f, int mode, String config) throws Exception80
	{
		byte[] data;
		try {
			data = Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new Exception80(DEV_CMT, "can't read " + f.getPath());
		}
		if (data.length == 0) {
			throw new Exception80(DEV_CMT, "no data in " + f.getPath());
		}
		Cassette tape = new Cassette(f.getName(), data);
		if (config != null && config.length() > 0) {
			readCatalog(tape, f.getName(), new File(config));
		}
		tape.seek(mode);
		return tape;
	}

	private static void readCatalog(Cassette tape, String name, File catalog)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(catalog), Utilities80.getEncoding(catalog)))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				String[] s = line.split("\t", 6);
				if (s.length < 2 || !s[0].equals(name) || line.startsWith("//")) {
					continue;
				}
				tape.setCatalog(Integer.parseInt(s[1].trim()), field(s, 2, null), field(s, 3, catalog), field(s, 4, catalog), field(s, 5, null));
			}
		} catch (IOException | NumberFormatException e) {
			System.out.println(Utilities80.getWarnMessage(DEV_CMT, e));
		}
	}

	/** Field i, null when missing or empty; a path relative to the catalog's folder made absolute. */
	private static String field(String[] s, int i, File catalog)
	{
		if (i >= s.length || s[i].length() == 0) {
			return null;
		}
		if (catalog == null) {
			return s[i];
		}
		File f = new File(s[i]);
		return (f.isAbsolute() ? f : new File(catalog.getAbsoluteFile().getParentFile(), s[i])).getAbsolutePath();
	}
}
