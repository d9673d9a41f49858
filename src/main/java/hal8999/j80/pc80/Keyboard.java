/*
 * Emulates a key matrix of input ports, where a 0 bit means pressed. A loaded key map turns host
 * key codes into port bits, and getData returns one port's byte. Characters can also be queued as
 * key strokes in a 512-slot ring. The ring is filled line by line from a text file, by touch-panel
 * cells, or by the romaji-to-kana state machine, and updateTimer plays each stroke out in timed
 * phases. updateTimer also auto-repeats one configurable key, and the tab2 option turns one mapped
 * key into CTRL followed later by another key. reset, setInputFile and setKeyMap all empty the
 * ring first.
 */
package hal8999.j80.pc80;

import hal8999.j80.j80cfg;
import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/*
 *　キーボードクラス。
 */

public final class Keyboard {

	public static final int CFG_ID_BUFFER  = 0;
	public static final int CFG_ID_BLASTER = 1;

/*
 * コンフィグデータ作成
 *
 */
	public static final Config80 getConfig(int id) {
		// Builds the option descriptor for the stroke timer (choices in msec) or the blaster rate
		// (shots per second); any other id returns null.
		Config80 config = null;
		switch(id) {
		case CFG_ID_BUFFER:
			config = new Config80(
				new int[] {60, 50, 40, 30, 20, 10, 5},
				"", " msec", 30
			);
			break;
		case CFG_ID_BLASTER:
			config = new Config80(
				new int[] {5, 10, 20},
				"", " shots/sec", -10
			);
			break;
		}
		return config;
	}

	/**
	 * Device labels passed to the Utilities80 message helpers.
	 */
	private static final String DEV_KEY  = "Keyboard";
	private static final String DEV_UTIL = "Keyboard[Util]";
	private static final String DEV_FIRE = "AutoBlaster";
	private static final String IO_DEV_INP = "Keyboard";
	private static final String MOUNT_DEV_MAP = "KeyMap";
	private static final String MOUNT_DEV_PNL = "TouchPanel";
	private static final String KEYMAP_RES = "/res/keymap.txt";

	/**
	 * Indexed by the romaji key code (0 to 0x1F) held in bits 16 and up of a data entry. If bits
	 * 12-15 are set, the key emits character (entry >>> 4) & 0xFF at once. Otherwise bits 4-11
	 * pick its r2kTable2 row as a first key, and bits 0-3 give its column as a second key.
	 */
	private static final int[] r2kTable1 = {
		0xFB10, 0x000F, 0x001F, 0x002F, 0xFB43, 0x003F, 0x004F, 0x0056,
		0xFB21, 0x006F, 0x007F, 0x008F, 0x009F, 0x00AF, 0xFB54, 0x00BF,
		0x00CF, 0x00DF, 0x00E8, 0x00FF, 0xFB32, 0x010F, 0x0117, 0x012F,
		0x0135, 0x014F, 0xFA1F, 0xFA2F, 0xFA3F, 0xFA4F, 0xFA5F, 0xFB0F
	};

	/**
	 * Rows of 9, chosen by first and second key; -1 means no sequence. If the top byte is 0xFF the
	 * sequence is complete; any other top byte selects a row of r2kTable3 and waits for a vowel.
	 */
	private static final int[] r2kTable2 = {
		-16720182, -16720181, -16720180, -16720179, -16720178, 33611467, -1, -1, -1,
		-16777034, -16777028, -16777032, -16777026, -16777030, 33554625, 50331841, -1, -1,
		-16720192, -16720191, -16720190, -16720189, -16720188, 33611457, 33611459, 57028, -1,
		-16734260, -16734004, -16777012, -16733492, -16733236, 33554636, -1, -1, -1,
		-16720202, -16720201, -16720200, -16720199, -16720198, 33611447, -1, -1, -1,
		-16777014, -16777013, -16777012, -16777011, -16777010, 33554635, -1, -1, -1,
		-5448004, -16720196, -5382468, -5579076, -5316932, 33611452, -1, -1, -1,
		-16777034, -16777033, -16777032, -16777031, -16777030, 33554615, -1, -1, -1,
		-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1,
		-16777009, -16777008, -16777007, -16777006, -16777005, 33554640, -1, -1, -1,
		-16777019, -16777018, -16777017, -16777016, -16777015, 33554630, -1, -1, -1,
		-16719926, -16719925, -16719924, -16719923, -16719922, 33611723, -1, -1, -1,
		-16734280, -16734024, -16777032, -16733512, -16733256, 33554616, -1, 184, -1,
		-16777001, -16777000, -16776999, -16776998, -16776997, 33554648, -1, -1, -1,
		-16777029, -16777028, -16777027, -16777026, -16777025, 33554620, 50331836, -1, -1,
		-16777024, -16777023, -16777022, -16777021, -16777020, 33554625, 33554627, 196, 16777410,
		-5775693, -5710157, -16720205, -5579085, -5513549, 33611443, -1, -1, -1,
		-16776996, -16734029, -16777037, -16733517, -16777050, 16777395, -1, -1, -1,
		-16777049, -16777048, -16777047, -16777046, -16777045, 67108864, -1, -1, -1,
		-16777004, -16777038, -16777003, -16733518, -16777002, -1, -1, -1, -1,
		-16720197, -16720196, -16720195, -16720194, -16720193, 33611452, -1, -1, -1
	};

	/**
	 * Rows of 5, one entry per vowel column; the entry is ORed into r2kData, so its bits 16-23
	 * become the third emitted character.
	 */
	private static final int[] r2kTable3 = {
		0x00A70000, 0x00A80000, 0x00A90000, 0x00AA0000, 0x00AB0000, 0x00A70000, 0x00A80000, 0x00000000, 0x00AA0000,
		0x00AB0000, 0x00AC0000, 0x00A80000, 0x00AD0000, 0x00AA0000, 0x00AE0000, 0x00AC0000, 0x00000000, 0x00AD0000,
		0x00AA0000, 0x00AE0000, 0x00AC0000, 0x00000000, 0x00AD0000, 0x00000000, 0x00AE0000
	};

	/**
	 * getKeyStroke takes one half. A stroke packs port-8 bits in bits 12-15, the port in bits 8-11
	 * and the pressed mask in bits 0-7, as readBuffer unpacks it.
	 */
	private static final int[] chr2key = { // entry = (upper stroke)<<16 | (lower stroke)
		0, 0, -2113633788, 0, 0, 0, 0, -2105507200, 0, -2096987390, 0, -2096609279,
		-2096101375, 25166208, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 134481924, 1208240132, 134350850,
		1208109058, 155191616, 1174554114, 1174685188, 1174947336, 1175471632, 1176520224, 1178617408, 1182811776,
		1191266049, 1191331586, 17057540, 17319688, 18876176, 92276096, 20971840, 121636672, 67073, 132610, 263684,
		525832, 1050128, 2098720, 4195904, 8390272, 16844545, 16910082, 117704452, 117966600, 1192249104,
		1166034304, 1193297696, 1195394880, 33620481, 1107444226, 1107575300, 1107837448, 1108361744, 1109410336,
		1111507520, 1115701888, 1124156161, 1124221698, 1124352772, 1124614920, 1125139216, 1126187808, 1128284992,
		1132479360, 1140933633, 1140999170, 1141130244, 1141392392, 1141916688, 1142965280, 1145062464, 1149256832,
		1157711105, 1157776642, 1157907716, 84411656, 84935952, 85984544, 88081728, 1199589248, 0, 33686018,
		33817092, 34079240, 34603536, 35652128, 37749312, 41943680, 50397953, 50463490, 50594564, 50856712,
		51381008, 52429600, 54526784, 58721152, 67175425, 67240962, 67372036, 67634184, 68158480, 69207072,
		71304256, 75498624, 83952897, 84018434, 84149508, 1158169864, 0, 1159742752, 0, 0, 352589060, 352392449,
		302518792, 339743808, 302256644, 322966336, 320869152, 386930448, 387979040, 386406152, 302060033,
		356521280, 360715648, 335614977, 319820560, 268701700, 287314208, 285282561, 268963848, 268570626,
		386144004, 285479172, 286265616, 390076224, 276828288, 285348098, 268505089, 289411392, 335680514,
		343938176, 302125570, 336073736, 0, 1730176800, 1695048968, 1696621856, 1729128208, 1732273984, 1711367681,
		1711826440, 1646289440, 1712350736, 1713399328, 1715496512, 1719690880, 1728145153, 1728210690, 1694786820,
		621815056, 638068232, 572531232, 638592528, 639641120, 641738304, 605037584, 578822784, 587277057,
		654583556, 570696196, 620832001, 571482640, 604251140, 604054529, 570958344, 604120066, 570565122,
		621028612, 612377728, 604513288, 606086176, 587342594, 637675010, 655370000, 587735816, 574628416,
		608183360, 637806084, 624960832, 629155200, 587473668, 591405888, 622863648, 658515776, 589308704,
		645932672, 654386945, 654452482, 595600256, 588260112, 656418592, 654845704, 662710144, 637609473,
		620897538, 570499585, 621290760, 285741320, 269488144, 270536736, 272633920, 304091680, 335811588,
		303043088, 306188864, 318903042, 327160704, 319034116, 319296264, 310383232, 318837505, 336598032,
		352457986, 337646624, 353375504, 371201568, 373298752, 377493120, 385947393, 386012930, 369169921, 0, 0, 0,
		0, 0, 0, 0, 0
	};

	/**
	 * Per host key code: romaji code << 16 | port << 8 | bit mask, or -1 when unmapped. Port -1
	 * gives 0xFF00 | mask, and of those only 0xFF01 is used, as the Tab switch.
	 */
	private int[] data = new int[8 * 128];

	/**
	 * Live matrix, one byte per port, reset to 0xFF (all released).
	 */
	private int[] map;
	/**
	 * Kana latch (port 8 bit 5) and caps latch (port 10 bit 7), 0 when engaged; romaji mode holds
	 * both bits released in map.
	 */
	private int KanaSW   = 0x20; // (+x'8)
	private int CapsSW   = 0x80; // (+x'a)
	/**
	 * Counts getData calls while the Tab switch is held, stopping at 16.
	 */
	private int TabTimer;
	private boolean BlastSW;
	/**
	 * Blaster ticks between toggles, 300 / rate.
	 */
	private int interval;
	private int blState;
	/**
	 * Port and bit mask of the repeated key; 9 and 64 unless the key map's -1 line sets them.
	 */
	private int blPort;
	private int blKey;
	/**
	 * Characters pending from a romaji sequence, with its r2kTable3 row in the top byte.
	 */
	private int r2kData;
	/**
	 * Romaji state: 0 waiting for a first key, 1 after a first key, 2 waiting for a vowel.
	 */
	private int r2kIdx;
	private int key1;
	private boolean RomeSW;
	private boolean TABmask;
	private boolean TabSW;
	private int CAPSmask;
	private boolean blastON;
	private BufferedInputStream inputFile;
	/**
	 * Set once a CR is read from the input file, so later LF bytes stop ending lines.
	 */
	private boolean crlf;

	/**
	 * crt low 12 bits hold each cell's right x bound. For k below pnlLnkMax, crt[k] also holds row
	 * k's first cell index in bits 24-31 and its y bound in bits 12-23. pnl packs four strokes per
	 * cell, and tip holds its label.
	 */
	private int[] crt = new int[256];
	private long[] pnl = new long[256];
	private String[] tip = new String[256];
	private int pnlIdxMax;
	private int pnlLnkMax;
	private String pnlName;

	/**
	 * Indexed with & 511; -1 marks a free slot. Writers append at bfRecPos, and playback consumes
	 * at bfPlayPos.
	 */
	private int[] bfDATA = new int[8 * 64];  //inner buffer of key-stroke codes
	private int bfRecPos;
	private int bfPlayPos;
	/**
	 * Port image served while a buffered stroke plays.
	 */
	private int[] buf;
	/**
	 * Port 8 value of the playing stroke, served alone in phase 0.
	 */
	private int sw0x08;
	private int bfTimer;
	private boolean timerON;
	/**
	 * 0 shows port 8 only, 1-2 the full stroke, 3 all released; the stroke ends when phase reaches
	 * 4.
	 */
	private int phase;
	private int bfState;
	private static String PNL_NULL = "<undefined>";

	/**
	 * The key map shipped with the program, copied from the class path to the temporary folder
	 * (the same name on every start) so that setKeyMap reads it as a file; null if that fails.
	 */
	public static File getDefaultKeyMap() {
		File file = new File(System.getProperty("java.io.tmpdir"), "j80keymap.txt");
		try (InputStream in = Keyboard.class.getResourceAsStream(KEYMAP_RES)) {
			// Copied beside it, then moved onto the name in one step: a reader never sees a part.
			Path tmp = Files.createTempFile(file.getParentFile().toPath(), "j80keymap", ".tmp");
			Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
			Files.move(tmp, file.toPath(), StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			System.out.println(Utilities80.getWarnMessage(MOUNT_DEV_MAP, e));
			return null;
		}
		return file;
	}

	public Keyboard(j80cfg cfg, int size) {
		// A negative blaster setting keeps its magnitude as the rate but starts with the blaster
		// off: -10 gives interval 30 and blastON false.
		map = new int[size];
		buf = new int[size];
		CAPSmask = cfg.caps ? CapsSW : 0;
		TABmask = cfg.tab2;
		int spc = cfg.spc.getValue();
		setBlaster(Math.abs(spc), spc > 0);
		setTimer(cfg.kbf.getValue());
		setKeyMap(cfg.keymap[0], 0);
	}

	public void reset(boolean force) {
		// The key matrix is released only when forced or while a buffered stroke is playing; the
		// kana and caps latches are restored afterwards, released in romaji mode.
		boolean resetMap = force | timerON;
		// Closes any input file and empties the ring, dropping pending strokes and any half-typed
		// romaji sequence.
		close();
		r2kIdx = 0;
		for (int i=0; i<bfDATA.length; ++i) {
			bfDATA[i] = -1;
		}
		bfRecPos = 0;
		bfPlayPos = 0;
		timerON = false;
		phase = 0;
		if (resetMap) {
		  for (int i=0; i<map.length; ++i) {
			map[i] = 0xff; //Release All (Active Lo)
		  }
		  map[8]  = map[8]  & 0xdf | (RomeSW ? 0x20 : KanaSW);
		  map[10] = map[10] & 0x7f | (RomeSW ? 0x80 : CapsSW);
		  Utilities80.printMessage(DEV_KEY, "RESET");
		}
	}

	public int getData(int addr) {
		// While a slot is pending, live keys are not read at all. An open input file refills an
		// empty ring one line at a time.
		if (bfDATA[bfPlayPos] == -1) {
			if (inputFile == null) {
				// TAB2 mapping
				if (TabSW) {
					// While held, CTRL goes down on the first call and port 3 bit 1 after 16 more
					// calls; release lifts both.
					if (TabTimer == 0) {
						map[8] &= 0x7F; // CTRL
					}
					if (TabTimer == 16) {
						map[3] &= 0xFD;
					} else if (TabTimer < 16) {
						TabTimer++;
					}
				} else {
					if (TabTimer != 0) {
						map[3] |= 0x02;
						map[8] |= 0x80; // CTRL
						TabTimer = 0;
					}
				}
				// A port sharing a pressed bit with wd adds all its pressed bits, repeated until
				// stable. E.g. map[addr] 0xFE and map[0] 0xFC give 0xFC; a port 0xF5 shares bit 1,
				// so wd becomes 0xF4. For ports 8 and 10, bits in 0xF0 and 0xA0 never count as
				// shared.
				int wd = map[addr], wd2 = 0;
				while (wd != wd2) {
					wd2 = wd;
					if ((wd | map[ 0]) != 0xff) wd &= map[ 0];
					if ((wd | map[ 1]) != 0xff) wd &= map[ 1];
					if ((wd | map[ 2]) != 0xff) wd &= map[ 2];
					if ((wd | map[ 3]) != 0xff) wd &= map[ 3];
					if ((wd | map[ 4]) != 0xff) wd &= map[ 4];
					if ((wd | map[ 5]) != 0xff) wd &= map[ 5];
					if ((wd | map[ 6]) != 0xff) wd &= map[ 6];
					if ((wd | map[ 7]) != 0xff) wd &= map[ 7];
					if ((wd | map[ 8] | 0xf0) != 0xff) wd &= map[ 8];
					if ((wd | map[ 9]) != 0xff) wd &= map[ 9];
					if ((wd | map[10] | 0xa0) != 0xff) wd &= map[10];
					if ((wd | map[11]) != 0xff) wd &= map[11];
				}
				return wd;
			} else {
				getNextLine();
			}
		}
		return readBuffer(addr);
	}

	private int readBuffer(int addr) {
		// A stroke is unpacked when it starts: bits 12-15 clear port 8 bits 4-7, and bits 8-11
		// choose the port whose bits 0-7 are cleared. E.g. 0x1208 gives buf[8] 0xEF and buf[2]
		// 0xF7.
		if (!timerON) {
			timerON = true;
			phase = 0;
			bfState = 0;
			buf[11] = buf[10] = buf[9] = buf[7] = buf[6] = buf[5] = 0xff;
			buf[4] = buf[3] = buf[2] = buf[1] = buf[0] = 0xff;
			if (map.length > 12) {
				// ポート12～14もクリア
				buf[14] = buf[13] = buf[12] = 0xff;
			}
			int inData = bfDATA[bfPlayPos];
			sw0x08 = 0xff ^ ((inData & 0xf000) >>> 8);
			buf[8] = sw0x08; //SHFT & CTRL(high)
			buf[(inData & 0x0f00) >>> 8] ^= (inData & 0xff);
		}

		// In phase 3, and for ports other than 8 in phase 0, the port reads as all released.
		switch (phase) {
		case 1:
		case 2: return buf[addr];
		case 0: if (addr == 8) {
				return sw0x08;
			}
			break;
		}
		return 0xff;
	}

	public void updateTimer() {
		if (timerON) {
			// Each phase lasts bfTimer + 1 calls. After the fourth, the slot returns to -1 for
			// writers, and the next slot starts on a later getData.
			if (++bfState > bfTimer) {
				bfState = 0;
				if (++phase == 4) {
					bfDATA[bfPlayPos] = -1;
					bfPlayPos = ++bfPlayPos & 511;
					timerON = false;
				}
			}
		}
		// While the blaster key is held, its bit flips every interval + 1 calls, so the key
		// alternates pressed and released.
		if (blastON && BlastSW) {
			if (++blState > interval) {
				map[blPort] ^= blKey;
				blState = 0;
			}
		}
	}

	private void press(int i) {
		// Values from 0xFF00 up are not matrix keys. 0xFF01 sets the Tab switch only with tab2 on,
		// and 0xFFFF from an unmapped key does nothing.
		int wd = data[i] & 0xFFFF;
		if (wd < 0xFF00) {
			int k = wd >>> 8, w = wd & 0xFF;
			// Holding the blaster key arms the repeat in updateTimer.
			if (blastON && (k == blPort) && (w == blKey)) {
				BlastSW = true;
			}
			map[k] &= 0xFF^w; //ACTIVE Lo
		} else if (wd == 0xFF01) {
			TabSW = TABmask;
		}
	}

	private void release(int i) {
		int wd = data[i] & 0xFFFF;
		if (wd < 0xFF00) {
			int k = wd >>> 8, w = wd & 0xFF;
			if (blastON && (k == blPort) && (w == blKey)) {
				BlastSW = false;
			}
			// Setting the bits leaves the key released whatever the last blaster toggle was.
			map[k] |= w;
		} else if (wd == 0xFF01) {
			TabSW = false;
		}
	}

	private void rome2kana(int i) {
		// Conversion runs only while port 8 bits 4-7 read released; otherwise the key is pressed
		// as is and any sequence is dropped.
		if ((map[8] & 0xF0) == 0xF0) {
			switch (r2kIdx) {
			case 0:
				// Codes above 0x1F, such as 0xFF for no romaji code or 0xFFFF from an unmapped
				// key, bypass conversion.
				key1 = data[i] >>> 16;
				if (key1 > 0x1F) {
					press(i);
					r2kIdx = 0;
					break;
				}
				int wd = r2kTable1[key1];
				// A key that starts a sequence is not pressed itself.
				if ((wd & 0xF000) != 0) {
					setBuffer((wd >>> 4) & 0xFF);
				} else {
					r2kIdx = 1;
				}
				break;
			case 1:
				int key2 = data[i] >>> 16;
				int ind;
				// The same key twice emits 0xAF and keeps the sequence open; key 13 twice emits
				// 0xDD and ends it.
				if (key1 == key2) {
					if (key2 == 13) {
						setBuffer(0xDD);
						r2kIdx = 0;
					} else {
						setBuffer(0xAF);
					}
					break;
				}
				// The first key gives the row and the second the column: row 5, column 6 reads
				// r2kTable2[51].
				int j = (r2kTable1[key1] >>> 4) & 0xFF;
				if (key2 <= 0x1F) {
					ind = r2kTable1[key2] & 0xF;
					if (ind <= 8 && (r2kData = r2kTable2[j * 9 + ind]) != -1) {
						if ((r2kData & 0xFF000000) == 0xFF000000) {
							setBuffer();
						} else {
							r2kIdx = 2;
						}
						break;
					}
				}
				// A key fitting no sequence ends it, with nothing emitted for the first key, and
				// is pressed normally.
				press(i);
				r2kIdx = 0;
				break;
			case 2:
				key2 = data[i] >>> 16;
				if (key2 <= 0x1F) {
					ind = r2kTable1[key2] & 0xF;
					// Only a vowel (column 0-4) completes the sequence; the rows have 5 entries.
					if (ind < 5) {
						// The top byte of r2kData is the row: row 2 and vowel 3 read
						// r2kTable3[13].
						r2kData |= r2kTable3[(r2kData >>> 24) * 5 + ind];
						setBuffer();
						break;
					}
				}
				press(i);
				r2kIdx = 0;
			}
		} else {
			press(i);
			r2kIdx = 0;
		}
	}

	public void pressPanel(int x, int y) {
		// Ignored while a stroke is pending, so a tap only queues when the ring is idle.
		if (bfDATA[bfPlayPos] > -1) return;
		int ix = getPanelIndex(x, y);
		if (ix > -1) {
			// Unused strokes of a cell are 0 and play as strokes that press nothing.
			setBuffer(pnl[ix]);
		}
	}

	private void getNextLine() {
		try {
			int b;
			// A lone LF becomes CR and ends the line. After a CR has been seen, LF becomes 0, a
			// silent stroke, so CR LF lines end at the CR. At end of file the stream closes and a
			// 0 stroke is queued.
			do {
				b = inputFile.read();
				if (b == -1) {
					close();
					setBuffer(0);
					break;
				}
				if (b == 10) {
					b = crlf ? 0 : 13;
				} else if (b == 13) {
					crlf = true;
				}
				setBuffer(b);
			} while (b != 13);
		} catch (IOException e) {
			Utilities80.abend(e);
		}
	}

	private void setBuffer(int wd) {
		// When the slot at bfRecPos is still pending, the ring is full and the character is
		// dropped with a warning.
		if (bfDATA[bfRecPos] == -1) {
			bfDATA[bfRecPos] = getKeyStroke(wd, false);
			bfRecPos = ++bfRecPos & 511;
		} else {
			System.out.println(Utilities80.getWarnMessage(DEV_UTIL, "InnerBuffer FULL"));
		}
	}

	private void setBuffer(long data) {
		// Fills four consecutive slots, low 16 bits first.
		for (int i=0; i<4; i++) {
			bfDATA[bfRecPos] = (int) (data & 0xFFFF);
			bfRecPos = ++bfRecPos & 511;
			data >>>= 16;
		}
	}

	private void setBuffer() {
		int wd;
		// Emits the low three bytes of r2kData low byte first, skipping zeros, then ends the
		// sequence.
		for (int i=0; i<3; ++i) {
			wd = r2kData & 255;
			if (wd != 0) {
				setBuffer(wd);
			}
			r2kData >>>= 8;
		}
		r2kIdx = 0;
	}

	private int getKeyStroke(int i, boolean flg) {
		// A nonzero character with no entry is reported and yields stroke 0; character 0 yields 0
		// silently.
		int j = chr2key[i];
		if (i != 0 && j == 0) {
			System.out.println(Utilities80.getWarnMessage(DEV_UTIL,
				"SKIP chr$(&h" + Utilities80.toHex(i,1) + ")"));
		}
		return flg ? j >>> 16 : j & 0xFFFF;
	}

	/*
	 * Key-In
	 *
	 */
	public void pressKey(int i) {
		if (i >= data.length) return;
		// Codes at or beyond the key table size are ignored by both entry points.
		if (RomeSW) {
			rome2kana(i);
		} else {
			press(i);
		}
	}

	public void releaseKey(int i) {
		if (i >= data.length) return;
		release(i);
	}

	public boolean toggleKana() {
		// Returns true when engaged. In romaji mode only the latch changes, and toggleRome applies
		// it when the mode ends.
		KanaSW ^= 0x20;
		if (!RomeSW) {
			map[8] = map[8] & 0xDF | KanaSW;
		}
		return KanaSW == 0;
	}

	public boolean toggleCaps() {
		// With the caps option off, CAPSmask is 0, so the latch never changes and this returns
		// false.
		CapsSW ^= CAPSmask;
		if (!RomeSW) {
			map[10] = map[10] & 0x7F | CapsSW;
		}
		return CapsSW == 0;
	}

	public boolean toggleRome() {
		RomeSW = !RomeSW;
		// Holding the kana bit released also keeps port 8's high nibble clear for the check in
		// rome2kana.
		if (RomeSW) {
			map[8]  = map[8] & 0xDF | 0x20;
			map[10] = map[10] & 0x7F | 0x80;
		} else {
			map[8]  = map[8] & 0xDF | KanaSW;
			map[10] = map[10] & 0x7F | CapsSW;
		}
		return RomeSW;
	}

	/*
	 * INPUT FILE
	 *
	 */
	public File setInputFile(File file) {
		// A previous file is closed and the ring emptied first; null does only that.
		reset(true);
		if (file == null) return null;
		file = Utilities80.checkLoadFile(DEV_KEY, file);
		// A directory is returned unopened; if opening fails, the file's directory is returned.
		if (file.isDirectory()) return file;
		Utilities80.printLoadMessage(DEV_KEY, file, false);
		try {
			inputFile = new BufferedInputStream(new FileInputStream(file));
			crlf = false;
		} catch (IOException e) {
			System.out.println(Utilities80.getErrMessage(e));
			file = Utilities80.getDirectory(file);
		}
		return file;
	}

	private void close() {
		if (inputFile != null) {
			try {
				inputFile.close();
				inputFile = null;
			} catch (IOException e) {
				Utilities80.abend(e);
			}
		}
	}

	public void setTimer(int msec) {
		// 30 msec gives 18, so each playback phase spans 19 updateTimer calls.
		bfTimer = 6 * msec / 10;
	}


	/*
	 * Auto blaster
	 *
	 */
	public boolean toggleBlaster() {
		return setBlaster(!blastON);
	}

	private boolean setBlaster(boolean flag) {
		Utilities80.printMessage(DEV_FIRE, flag);
		this.blastON = flag;
		return this.blastON;
	}

	public boolean setBlaster(int val) {
		return setBlaster(val, true);
	}

	private boolean setBlaster(int val, boolean flg) {
		// The rate is stored even when flg is false, leaving blastON unchanged; rates 5, 10 and 20
		// give 60, 30 and 15.
		interval = 300 / val;
		if (flg) {
			return setBlaster(true);
		}
		return blastON;
	}

	/*
	 * mode = 0: KEYMAP
	 * mode = 1: PANEL  (File(null): close)
	 *
	 */
	public File setKeyMap(File file, int mode) {
		// Every call resets with the whole matrix released.
		reset(true);
		String DEV_MOUNT = (mode == 0) ? MOUNT_DEV_MAP : MOUNT_DEV_PNL;
		// Mode 1 with null unmounts the panel, printing only if one was mounted.
		if (mode != 0 && file == null) {
			if (pnlName != null) {
				Utilities80.printMountMessage(DEV_MOUNT, null);
				pnlIdxMax = 0;
				pnlLnkMax = 0;
				pnlName = null;
			}
			return null;
		}
		// A file that can't be read leaves the current key map and panel as they were.
		file = Utilities80.checkLoadFile(DEV_MOUNT, file);
		if (file.isDirectory()) return file;
		// A key map starts from blaster port 9, mask 64 and every code unmapped; a panel drops its
		// old cells.
		if (mode == 0) {
			blPort = 9;
			blKey = 64;
			for (int i=0; i<data.length; ++i) {
				data[i] = -1;
			}
		} else {
			pnlIdxMax = 0;
			pnlLnkMax = 0;
		}
		Utilities80.printMountMessage(DEV_MOUNT, file, false);
		String encode, line, param;
		BufferedReader bf = null;
		try {
			encode = Utilities80.getEncoding(file);
			bf = new BufferedReader(new InputStreamReader(new FileInputStream(file), encode));
			// Fields are tab-separated. Empty and // lines are skipped, and ## lines echo their
			// second field.
			int old_y = -1, id, x, y, key, li, ld, bi;
			while ((line = bf.readLine()) != null) {
				if (line.length() == 0) continue;
				StringTokenizer stk = new StringTokenizer(line, "\t");
				if (stk.hasMoreTokens() == false) continue;
				param = stk.nextToken();
				if (param.startsWith("//")) continue;
				if (param.startsWith("##")) {
					if (stk.hasMoreTokens()) {
						System.out.print(stk.nextToken());
					}
					System.out.print("\n");
					continue;
				}
				if (mode == 0) {
					// Key map line: code, port, bit, romaji code; code -1 instead sets the blaster
					// port and bit number.
					id = Integer.parseInt(param);
					if (id == -1) {
						blPort = Integer.parseInt(stk.nextToken());
						y = Integer.parseInt(stk.nextToken());
						blKey = 1 << y;
						continue;
					}
					if (id >= data.length) {
						Utilities80.printMessage(DEV_MOUNT, "unknown code = " + line);
						continue;
					}
					y = Integer.parseInt(stk.nextToken());
					x = Integer.parseInt(stk.nextToken());
					key = Integer.parseInt(stk.nextToken());
					// Ports outside -1 to map.length-1 or bits outside 0-7 drop the line. A romaji
					// code outside r2kTable1 becomes 0xFF. Code 65, port 2, bit 3, key 4 stores
					// 0x40208.
					if (y < -1 || y >= map.length || x < 0 || x > 7) continue;
					if (key < 0 || key >= r2kTable1.length) key = 0xFF;
					data[id] = (key << 16) | ((y & 0xFF) << 8) | (1 << x);
				} else {
					// Panel line: right x bound, row y bound, key string, optional label. At most
					// 256 cells are kept. A y bound above the previous one opens a row in the next
					// link slot.
					if (pnlIdxMax == 256) break;
					id = Integer.parseInt(param);
					x = Integer.parseInt(stk.nextToken());
					crt[pnlIdxMax] =  id & 0xFFF;
					pnl[pnlIdxMax] = 0;
					if (x > old_y) {
						crt[pnlLnkMax++] |= (pnlIdxMax << 24) | ((x & 0xFFF) << 12);
						old_y = x;
					}
					param = stk.nextToken();
					li = bi = 0;
					// Characters give lower strokes. \xHH and \XHH give the lower or upper stroke
					// of code HH. \pMPB builds modifier nibble M, port P and bit B, so \p123 gives
					// 0x1208. A backslash before another character gives its upper stroke. Strokes
					// past the fourth are ignored.
					while (bi < param.length()) {
						id = param.charAt(bi++);
						if (id == 92) { //backslash
							int esc = param.charAt(bi++);
							switch (esc) {
							case 'x': //下位コード
								id = Integer.parseInt(param.substring(bi, bi +=2), 16);
								key = getKeyStroke(id, false);
								break;
							case 'p': //ポート/ビット指定
								id = Integer.parseInt(param.substring(bi, bi +=3), 16);
								y = (id & 0xF00);
								ld = (id & 0xF0) << 4;
								x = (1 << (id & 7));
								key = (y << 4) | ld | x;
								break;
							case 'X': //上位コード
								id = Integer.parseInt(param.substring(bi, bi +=2), 16);
								key = getKeyStroke(id, true);
								break;
							default:
								key = getKeyStroke(esc, true);
							}
						} else {
							key = getKeyStroke(id, false);
						}
						pnl[pnlIdxMax] |= (((long) key) << li);
						li += 16;
						if (li == 64) break;
					}
					// Without a label field the key string becomes the label.
					if (stk.hasMoreTokens()) {
						param = stk.nextToken();
					}
					tip[pnlIdxMax++] = param;
				}
			}
		} catch (IOException e) {
			// A parse error stops reading at that line; earlier entries stay loaded and a panel
			// still gets its name.
			System.out.println(Utilities80.getErrMessage(DEV_MOUNT, e));
		} catch (NoSuchElementException e) {
			System.out.println(Utilities80.getErrMessage(DEV_MOUNT, e));
		} catch (IndexOutOfBoundsException e) {
			System.out.println(Utilities80.getErrMessage(DEV_MOUNT, e));
		} catch (NumberFormatException e) {
			System.out.println(Utilities80.getErrMessage(DEV_MOUNT, e));
		} finally {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					Utilities80.abend(e);
				}
			}
		}
		if (mode == 1) pnlName = file.getName();
		return file;
	}

	public String getPanelName() {
		return pnlName;
	}

	private int getPanelIndex(int x, int y) {
		// Scans rows for the first y bound above y, then cells from that row's first index for the
		// first x bound above x. The cell scan is not limited to that row, so bounds must rise
		// through the file. With rows bounded at 20 and 40, y = 25 picks the second row.
		int w = (y << 12);
		for (int ilink=0; ilink<pnlLnkMax; ilink++) {
			int wd = crt[ilink];
			if (w < (wd & 0xFFF000)) {
				for (int i=(wd>>>24); i<pnlIdxMax; i++) {
					if (x < (crt[i] & 0xFFF)) {
						return i;
					}
				}
				break;
			}
		}
		return -1;
	}

	public String getPanelLabel(int x, int y) {
		int ix = getPanelIndex(x, y);
		// Outside every cell the label is <undefined>.
		if (ix == -1) return PNL_NULL;
		return tip[ix];
	}

}
