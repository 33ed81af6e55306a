/*
 * Holds the game's static configuration and text tables, filled from binary streams. load reads
 * /exdata.bin, decrypts it in memory with xorBytes, and reads a title and an index table from it.
 * readTables and readHeader each parse a DataInputStream passed in by the caller. readTables must
 * run before readHeader whenever the header carries replacement strings, because readHeader
 * rewrites messageTexts and mapNames in place. All state is held in static fields shared by the
 * whole program.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {

	public static String versionName, authorName;
	public static byte headerByte;
	/**
	 * dialogKeys, dialogValues, dialogIds and dialogFlags are parallel arrays of headerByte
	 * entries filled by readHeader. They stay unassigned when headerByte is zero or negative.
	 */
	public static String[] dialogKeys;
	public static String[] dialogValues;
	public static int[] dialogIds;
	public static boolean[] dialogFlags;
	public static boolean soundEnabled, vibrateEnabled;
	public static String startMap;
	public static int screenWidthHint, screenHeightHint;
	public static int fontSize;
	public static String gameName, gameUrl, gameVersion;

	public static String[] mapNames;
	public static String[] messageTexts;
	public static boolean loopMusic, debugMode;
	public static int musicVolume, musicTrack, sfxTrack;
	public static String title;

	// resource directory
	public static String[] entryNames;
	/**
	 * These are parallel to entryNames: entry i has offset entryOffsets[i] and length
	 * entryLengths[i], as read by readTables.
	 */
	public static int[] entryOffsets, entryLengths;

	/**
	 * Each sprite frame is a raw short array with its own length.
	 */
	public static short[][] spriteFrames;

	/**
	 * Slot 0 is always the empty string, and the strings read from the stream start at slot 1.
	 */
	public static String[] stringTable;
	/**
	 * Each entry is one int array flattened from several length-prefixed segments in readTables.
	 */
	private static int[][] tileFrames;

    private static int[] indexTable;
	public static int indexCount;

	static void load() throws IOException {

		// decrypt /exdata.bin with a repeating XOR key
		byte[] key = "EXDATA_KEY".getBytes();
		// Utils.openResource must leave Utils.dataStream open on the resource. The resource starts
		// with an int byte count followed by that many encrypted bytes.
		Utils.openResource("/exdata.bin", -1);
		int len = Utils.dataStream.readInt();
		byte[] data = new byte[len];
		Utils.dataStream.read(data);
		Utils.dataStream.close();
		// The bytes are decrypted in place, and the rest of the method parses them through a
		// stream over the same array.
		xorBytes(data, key);
		DataInputStream se1 = null;
        se1 = new DataInputStream(new ByteArrayInputStream(data));
		int count = 0;
		title = se1.readUTF();
		// The table length is a signed byte and each entry an unsigned byte, so entries range from
		// 0 to 255.
		count = se1.readByte();
		indexTable = new int[count];
		for (int i = 0; i < count; i++) {
			indexTable[i] = se1.readUnsignedByte();
		}
		// indexCount is read separately after the table and is not derived from the table's
		// length.
		indexCount = se1.readUnsignedByte();
	}

	/**
	 * Reads the header fields in a fixed order that must match the stream layout exactly; a field
	 * read out of order shifts every later value.
	 */
	static void readHeader(DataInputStream se) throws IOException {
		int count = 0;
		versionName = se.readUTF();
		gameUrl = se.readUTF();
		gameVersion = se.readUTF();
		headerByte = se.readByte();
		// headerByte is signed, so at most 127 dialog entries can be declared.
		if (headerByte > 0) {
			dialogKeys = new String[headerByte];
			dialogValues = new String[headerByte];
			dialogIds = new int[headerByte];
			dialogFlags = new boolean[headerByte];
			for (int i = 0; i < headerByte; i++) {
				dialogKeys[i] = se.readUTF();
				dialogValues[i] = se.readUTF();
				dialogIds[i] = se.readInt();
				dialogFlags[i] = se.readBoolean();
			}
		}
		loopMusic = se.readBoolean();
		musicVolume = se.readInt();
		soundEnabled = se.readBoolean();
		startMap = se.readUTF();
		vibrateEnabled = se.readBoolean();
		screenWidthHint = se.readInt();
		screenHeightHint = se.readInt();
		fontSize = se.readInt();
		authorName = se.readUTF();
		gameName = se.readUTF();
		// count is a signed byte giving the number of replacement strings; replacement k fills the
		// placeholder numbered k + 1.
		count = se.readByte();
		if (count > 0) {
			// replace "$[n]" placeholders in the text tables
			String[] replacements = new String[count];
			for (int i = 0; i < count; i++) {
				replacements[i] = se.readUTF();
			}
			// messageTexts and mapNames must already be filled here. For each string, placeholders
			// $[1] to $[count] are tried in order, and only the first occurrence of each is
			// replaced.
			int textCount = messageTexts.length;
			for (int i = 0; i < textCount; i++) {
				String text = messageTexts[i];
				for (int j = 1; j <= count; j++) {
					if ((text == null)
							|| (text.indexOf(new StringBuffer().append("$[").append(j).append("]")
									.toString()) < 0)) {
					} else {
						int idx = text.indexOf(new StringBuffer().append("$[").append(j).append("]")
								.toString());
						// The placeholder is "$[", the number and "]": four characters for "$[3]",
						// five for "$[12]".
						String suffix = text.substring(idx + 3 + String.valueOf(j).length());
						String prefix = text.substring(0, idx);
						text = new StringBuffer().append(prefix).append(replacements[j - 1]).append(suffix)
								.toString();
					}
				}
				messageTexts[i] = text;
			}
			int mapCount = mapNames.length;
			for (int i = 0; i < mapCount; i++) {
				String name = mapNames[i];
				for (int j = 1; j <= count; j++) {
					if ((name == null)
							|| (name.indexOf(new StringBuffer().append("$[").append(j).append("]")
									.toString()) < 0)) {
					} else {
						int idx2 = name.indexOf(new StringBuffer().append("$[").append(j).append("]")
								.toString());
						String suffix = name.substring(idx2 + 3 + String.valueOf(j).length());
						String prefix = name.substring(0, idx2);
						name = new StringBuffer().append(prefix).append(replacements[j - 1]).append(suffix).toString();
					}
				}
				mapNames[i] = name;
			}
		}
		debugMode = se.readBoolean();
		musicTrack = se.readInt();
		sfxTrack = se.readInt();
	}

	/**
	 * Reads every table in stream order: message texts, map names, the resource directory, sprite
	 * frames, the string table and tile frames. Each table is preceded by an int count.
	 */
	static void readTables(DataInputStream se) throws IOException {
		int frameCount = 0;
		int tileFrameCount = 0;
		messageTexts = new String[se.readInt()];
		for (int i = 0; i < messageTexts.length; i++) {
			messageTexts[i] = se.readUTF();
		}
		mapNames = new String[se.readInt()];
		for (int i = 0; i < mapNames.length; i++) {
			mapNames[i] = se.readUTF();
		}
		entryNames = new String[se.readInt()];
		entryOffsets = new int[entryNames.length];
		entryLengths = new int[entryNames.length];
		for (int i = 0; i < entryNames.length; i++) {
			entryNames[i] = se.readUTF();
			entryOffsets[i] = se.readInt();
			entryLengths[i] = se.readInt();
		}
		// One is added to the count read so frames are addressed from 1 and slot 0 stays null; a
		// count of 5 gives an array of 6.
		frameCount = se.readInt() + 1;
		spriteFrames = new short[frameCount][];
		for (int i = 1; i < spriteFrames.length; i++) {
			short[] frame = new short[se.readInt()];
			for (int j = 0; j < frame.length; j++) {
				frame[j] = se.readShort();
			}
			spriteFrames[i] = frame;
		}
		stringTable = new String[se.readInt() + 1];
		stringTable[0] = "";
		for (int i = 1; i < stringTable.length; i++) {
			stringTable[i] = se.readUTF();
		}
		tileFrameCount = se.readInt();
		tileFrames = new int[tileFrameCount][];
		for (int i = 0; i < tileFrameCount; i++) {
			// Segments are kept in separate arrays first because the frame's total length is only
			// known once all of them are read.
			int[][] segments = new int[se.readInt()][];
			int totalLen = 0;
			for (int j = 0; j < segments.length; j++) {
				int[] segment;
				int firstValue = 0;
				// the first segment is prefixed by one extra value
				if (j == 0) {
					firstValue = se.readInt();
					segment = new int[se.readInt() + 1];
					segment[0] = firstValue;
					// firstValue now serves as the loop's start index, so the value already placed
					// in slot 0 is not overwritten.
					firstValue = 1;
				} else {
					segment = new int[se.readInt()];
				}
				for (int k = firstValue; k < segment.length; k++) {
					segment[k] = se.readInt();
				}
				segments[j] = segment;
				totalLen += segment.length;
			}
			// Suppose the first segment reads 5, then length 2, then a and b, and the second reads
			// length 1, then c. The frame becomes [5, a, b, c].
			int[] ints = new int[totalLen];
			int index = 0;
			for (int seg = 0; seg < segments.length; seg++) {
				for (int j = 0; j < segments[seg].length; j++) {
					ints[(index++)] = segments[seg][j];
				}
			}
			tileFrames[i] = ints;
		}
	}

	/**
	 * XORs bytes in place with key, restarting at the key's first byte after its last one;
	 * applying it twice with the same key restores the input. key must be non-empty whenever bytes
	 * is non-empty.
	 */
	static void xorBytes(byte[] bytes, byte[] key) {
		int dataLen = bytes.length;
		int keyLen = key.length;
		int keyIdx = 0;
		for (int i = 0; i < dataLen; i++) {
			bytes[i] = (byte) (bytes[i] ^ key[keyIdx]);
			keyIdx++;
			if (keyIdx == keyLen) {
				keyIdx = 0;
			}
		}
	}
}
