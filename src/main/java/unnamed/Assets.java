package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static registry of everything loaded at run time: images by key, battle effects, shapes,
 * behaviours, the event table, the actor property table and the item table, plus the save form of
 * the event flags and the inventory.
 *
 * Image keys name their file through Utils.openResource(path, Utils.parseSuffixInt(key)):
 * "mappic_3" from "/mappic.bin" opens /mappic/3.png, a key without '_' opens path as written.
 * Loaders skip a key that is already loaded, and neither loaders nor table readers throw; a
 * missing or broken resource simply leaves the key unloaded (getImage returns null).
 *
 * Tables (all big-endian; str = Utils.readString form):
 * /event.bin: int n, then n script texts (Utils.readStringArray); event ids 0..n-1.
 * /property.bin: int n, then per actor id 0..n-1: str name, str imageName, byte portrait,
 * byte typeIndex, Utils.readIntArray base (column 0 of the 19 stat rows), Utils.readShortArray
 * skills, Utils.readShortArray drops (item id, percent pairs).
 * /item.bin: int n, then n records: short id, byte kind, str name, str description, short price,
 * Utils.readShortArray stats, Utils.readShortArray icon (see IconItem).
 * /effect.bin: int imageCount, per image str path, short frameW, short frameH (key "fx"+i);
 * int effectCount, per effect byte side, byte anchor, byte steps, per step short value,
 * byte recordCount, recordCount*5 bytes (image, frame, dx, dy, layer).
 * Saves: flags as int n + n booleans; inventory as int n + per id byte count, byte reservedCount.
 */
public final class Assets {
	private static Hashtable images = new Hashtable();
	private static Hashtable shapes = new Hashtable();
	private static Hashtable behaviors = new Hashtable();

	private static Object[] eventScripts;
	private static boolean[] eventFlags;

	private static Object[][] properties;

	/** Items indexed by id; null where no item has that id. */
	private static IconItem[] items;
	/** Returned for id 0 ("none") and unknown ids, so callers never get null. */
	private static IconItem noItem = new IconItem(0, (byte) 0, "", "", (short) 0, new short[8], null);

	private static int effectImageCount;
	private static byte[] effectSides;
	private static byte[] effectAnchors;
	private static short[][] effectValues;
	private static byte[][][] effectRecords;

	private Assets() {
	}

	/** Returns the image loaded under key, or null (also for a null key). */
	public static TileImage getImage(String key) {
		if (key == null) return null;
		return (TileImage) images.get(key);
	}

	/** Loads an untiled image. */
	public static void loadImage(String path, String key) {
		load(path, key, 0, 0, 0);
	}

	/** Loads a grid sheet of w x h frames. */
	public static void loadFrames(String path, String key, int w, int h) {
		load(path, key, 1, w, h);
	}

	/** Loads a horizontal strip of cols frames. */
	public static void loadStrip(String path, String key, int cols) {
		load(path, key, 2, cols, 0);
	}

	private static void load(String path, String key, int form, int a, int b) {
		// A null key or path, or a key already loaded, does nothing, so repeated loads never
		// reread a file.
		if (key == null || path == null || images.containsKey(key)) return;
		try {
			// The number after the key's '_' picks the file: key "mappic_3" with path
			// "/mappic.bin" opens /mappic/3.png.
			Utils.openResource(path, Utils.parseSuffixInt(key));
			TileImage img;
			if (form == 1) {
				img = new TileImage(Utils.dataStream, 0, a, b);
			} else if (form == 2) {
				img = new TileImage(Utils.dataStream, 0, a);
			} else {
				img = new TileImage(Utils.dataStream, 0);
			}
			images.put(key, img);
		} catch (Exception e) {
			// A missing resource ends in IllegalArgumentException from Image.createImage.
		}
		// This runs whether or not the image was built, so the stream is released even after a
		// failed load.
		try {
			Utils.closeStream();
		} catch (Exception e) {
			// Closing a stream over a missing resource throws NullPointerException.
			Utils.dataStream = null;
		}
	}

	/** Removes the key; a key that is not loaded is ignored. */
	public static void unloadImage(String key) {
		if (key != null) images.remove(key);
	}

	/** Drops images, effects, shapes, behaviours, events, properties and items; init reloads them. */
	public static void clear() {
		images.clear();
		unloadEffects();
		shapes.clear();
		behaviors.clear();
		eventScripts = null;
		eventFlags = null;
		properties = null;
		items = null;
	}

	public static void putShape(String key, ShapeTable shape) {
		shapes.put(key, shape);
	}

	public static ShapeTable getShape(String key) {
		if (key == null) return null;
		return (ShapeTable) shapes.get(key);
	}

	public static void putBehavior(String key, Mover behavior) {
		behaviors.put(key, behavior);
	}

	public static Mover getBehavior(String key) {
		if (key == null) return null;
		return (Mover) behaviors.get(key);
	}

	/** Reads the event scripts; every flag starts off. */
	public static void loadEvents(DataInputStream in) {
		try {
			int n = in.readInt();
			// The arrays are replaced before the scripts are read, so a read that fails part way
			// keeps the scripts read so far and leaves the later ids null.
			eventScripts = new Object[n];
			eventFlags = new boolean[n];
			for (int i = 0; i < n; i++) {
				eventScripts[i] = Utils.readStringArray(in);
			}
		} catch (Exception e) {
		}
	}

	/** Marks event id as happened and returns its script (null for unknown or empty events). */
	public static Object[] getEventScript(int id) {
		if (eventScripts == null || id < 0 || id >= eventScripts.length) return null;
		// Fetching a script has a side effect: it switches the event's flag on, even when the
		// script itself is null.
		eventFlags[id] = true;
		return (Object[]) eventScripts[id];
	}

	public static boolean isEventOn(int id) {
		return eventFlags != null && id >= 0 && id < eventFlags.length && eventFlags[id];
	}

	/** Reads one property record per actor id (see the class comment). */
	public static void loadProperties(DataInputStream in) {
		try {
			int n = in.readInt();
			// A read that fails part way keeps the records already read; later ids stay null, so
			// getProperty returns null for them.
			properties = new Object[n][];
			for (int i = 0; i < n; i++) {
				String name = Utils.readString(in);
				String imageName = Utils.readString(in);
				// readByte is signed, so a stored value above 127 arrives negative in portrait and
				// typeIndex.
				short portrait = in.readByte();
				short typeIndex = in.readByte();
				int[] base = Utils.readIntArray(in);
				short[] skills = Utils.readShortArray(in);
				short[] drops = Utils.readShortArray(in);
				properties[i] = new Object[] { name, imageName, new short[] { portrait, typeIndex }, base, skills, drops };
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns {String name, String imageName, short[] {portrait, typeIndex}, int[] base, short[]
	 * skills, short[] drops} for actor id, or null. The arrays are shared: copy before changing.
	 */
	public static Object[] getProperty(int id) {
		if (properties == null || id < 0 || id >= properties.length) return null;
		return properties[id];
	}

	/** Reads the item table; counts start at 0 and menuIndex at -1. */
	public static void loadItems(DataInputStream in) {
		try {
			int n = in.readInt();
			IconItem[] read = new IconItem[n];
			// maxId starts at 0, so the table always has slot 0 and holds at least one entry.
			// Example: ids 3 and 7 give a table of length 8 whose other slots are null.
			int maxId = 0;
			for (int i = 0; i < n; i++) {
				short id = in.readShort();
				byte kind = in.readByte();
				String name = Utils.readString(in);
				String description = Utils.readString(in);
				short price = in.readShort();
				short[] stats = Utils.readShortArray(in);
				short[] icon = Utils.readShortArray(in);
				read[i] = new IconItem(id, kind, name == null ? "" : name, description == null ? "" : description, price, stats, icon);
				if (id > maxId) maxId = id;
			}
			// The table is assigned only after every record has been read, so a broken file keeps
			// the previous table.
			IconItem[] table = new IconItem[maxId + 1];
			for (int i = 0; i < n; i++) {
				// Records with a negative id are left out of the table.
				if (read[i].id >= 0) table[read[i].id] = read[i];
			}
			items = table;
		} catch (Exception e) {
		}
	}

	/** Returns the shared item of that id; id 0 and unknown ids give a harmless empty item. */
	public static IconItem getItem(int id) {
		// Slot 0 is never returned, even when a record with id 0 is stored there.
		if (items == null || id <= 0 || id >= items.length || items[id] == null) return noItem;
		return items[id];
	}

	public static boolean hasItem(int id, int n) {
		return getItem(id).count >= n;
	}

	/** Adds n (may be negative) to the count, never below 0. Callers keep the cap of 9. */
	public static void addItem(int id, int n) {
		IconItem item = getItem(id);
		// noItem is shared by every unknown id and must never be changed.
		if (item == noItem) return;
		int count = item.count + n;
		// The byte cast relies on the cap of 9; a sum above 127 would wrap.
		item.count = (byte) (count < 0 ? 0 : count);
	}

	/**
	 * Clears list and adds an ItemRef for every id above 0, in array order, giving each item
	 * menuIndex.
	 */
	public static void fillList(short[] ids, Vector list, int menuIndex) {
		list.removeAllElements();
		if (ids == null) return;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] > 0) {
				list.addElement(new ItemRef(ids[i]));
				getItem(ids[i]).menuIndex = (byte) menuIndex;
			}
		}
	}

	/**
	 * Clears list and adds an ItemRef for every owned item (count above 0) of each kind, kinds in
	 * the given order and ids ascending, giving each item menuIndex.
	 */
	public static void collectItems(short[] kinds, Vector list, int menuIndex) {
		list.removeAllElements();
		if (kinds == null || items == null) return;
		for (int k = 0; k < kinds.length; k++) {
			// id starts at 1, so slot 0 never enters a list.
			for (int id = 1; id < items.length; id++) {
				IconItem item = items[id];
				if (item != null && item.kind == kinds[k] && item.count > 0) {
					list.addElement(new ItemRef(id));
					item.menuIndex = (byte) menuIndex;
				}
			}
		}
	}

	/** Reads the effect table and loads its sheets; does nothing while a table is loaded. */
	public static void loadEffects(DataInputStream in) {
		// effectValues marks a loaded table; unloadEffects must run before a different table can
		// be read.
		if (effectValues != null) return;
		String[] paths;
		short[] widths;
		short[] heights;
		try {
			int imageCount = in.readInt();
			paths = new String[imageCount];
			widths = new short[imageCount];
			heights = new short[imageCount];
			for (int i = 0; i < imageCount; i++) {
				paths[i] = Utils.readString(in);
				widths[i] = in.readShort();
				heights[i] = in.readShort();
			}
			int n = in.readInt();
			byte[] sides = new byte[n];
			byte[] anchors = new byte[n];
			short[][] values = new short[n][];
			byte[][][] records = new byte[n][][];
			for (int i = 0; i < n; i++) {
				sides[i] = in.readByte();
				anchors[i] = in.readByte();
				// Steps and record counts are read unsigned, 0 to 255.
				int steps = in.readUnsignedByte();
				values[i] = new short[steps];
				records[i] = new byte[steps][];
				for (int s = 0; s < steps; s++) {
					values[i][s] = in.readShort();
					int recordCount = in.readUnsignedByte();
					// A step without records leaves its entry null, and getEffectData returns null
					// for it.
					if (recordCount > 0) {
						records[i][s] = new byte[recordCount * 5];
						in.readFully(records[i][s]);
					}
				}
			}
			// The fields are assigned only after the whole table has parsed, so a broken table
			// leaves nothing loaded and loads no sheets.
			effectSides = sides;
			effectAnchors = anchors;
			effectValues = values;
			effectRecords = records;
		} catch (Exception e) {
			return;
		}
		// Loading an image replaces Utils.dataStream, which is usually the caller's stream, so it
		// is put back for the caller's closeStream.
		DataInputStream outer = Utils.dataStream;
		for (int i = 0; i < paths.length; i++) {
			// Sheet i is loaded under "fx"+i; a key that is already loaded is kept as it is.
			loadFrames(paths[i], "fx" + i, widths[i], heights[i]);
		}
		// Set even when some sheets failed, so unloadEffects removes every "fx" key up to the
		// count; keys that never loaded are ignored.
		effectImageCount = paths.length;
		Utils.dataStream = outer;
	}

	/** Frees the effect table and its sheets; safe when nothing is loaded. */
	public static void unloadEffects() {
		for (int i = 0; i < effectImageCount; i++) {
			unloadImage("fx" + i);
		}
		effectImageCount = 0;
		effectSides = null;
		effectAnchors = null;
		effectValues = null;
		effectRecords = null;
	}

	private static boolean hasEffect(int id) {
		return effectValues != null && id >= 0 && id < effectValues.length;
	}

	/** Number of steps of effect id, 0 for an unknown effect. */
	public static int getEffectCount(int id) {
		return hasEffect(id) ? effectValues[id].length : 0;
	}

	/** 0 places the records relative to the first target, otherwise relative to the screen. */
	public static int getEffectSide(int id) {
		return hasEffect(id) ? effectSides[id] : 0;
	}

	/** 0 centres the records vertically on the target sprite or the lower area. */
	public static int getEffectAnchor(int id) {
		return hasEffect(id) ? effectAnchors[id] : 0;
	}

	/** The 5-byte records (image, frame, dx, dy, layer) of one step, or null. */
	public static byte[] getEffectData(int id, int step) {
		if (!hasEffect(id) || step < 0 || step >= effectRecords[id].length) return null;
		return effectRecords[id][step];
	}

	/** Above 0 a screen phase for BattleScene, below 0 the animation -value on the targets. */
	public static int getEffectValue(int id, int step) {
		if (!hasEffect(id) || step < 0 || step >= effectValues[id].length) return 0;
		return effectValues[id][step];
	}

	public static TileImage getEffectImage(byte index) {
		// A negative index gives a key such as "fx-1", which is never loaded, so the result is
		// null.
		return getImage("fx" + index);
	}

	/** The boolean (another suite's stream) does not change the format. */
	public static void writeFlags(DataOutputStream out, boolean external) throws IOException {
		// Without a loaded event table this writes a count of 0.
		int n = eventFlags == null ? 0 : eventFlags.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			out.writeBoolean(eventFlags[i]);
		}
	}

	/** Reads what writeFlags wrote; flags beyond the loaded event table are skipped. */
	public static void readFlags(DataInputStream in, boolean external) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			boolean on = in.readBoolean();
			// Flags that the save does not cover keep their current value.
			if (eventFlags != null && i < eventFlags.length) eventFlags[i] = on;
		}
	}

	public static void writeInventory(DataOutputStream out) throws IOException {
		int n = items == null ? 0 : items.length;
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			IconItem item = items[i];
			// Empty slots are written as 0, 0 so that a record's position in the save equals its
			// item id.
			out.writeByte(item == null ? 0 : item.count);
			out.writeByte(item == null ? 0 : item.reservedCount);
		}
	}

	/**
	 * Replaces the whole inventory with what writeInventory wrote; the boolean (the previous
	 * part's record) does not change the format.
	 */
	public static void readInventory(DataInputStream in, boolean external) throws IOException {
		// Every count is cleared first, so items missing from the save end at 0.
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					items[i].count = 0;
					items[i].reservedCount = 0;
				}
			}
		}
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			// Both bytes are read even for ids outside the table, which keeps the stream aligned.
			byte count = in.readByte();
			byte reserved = in.readByte();
			if (items != null && i < items.length && items[i] != null) {
				items[i].count = count;
				items[i].reservedCount = reserved;
			}
		}
	}

	/** Called after every slot save; nothing needs doing. */
	public static void onSaved() {
	}
}
