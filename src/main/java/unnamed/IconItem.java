package unnamed;

/**
 * One entry of the item table (/item.bin), also used as a plain menu entry. Goods, equipment,
 * skills and key items share one id space; Assets keeps a single shared instance per id, so the
 * runtime fields (count, reservedCount, menuIndex) are written on that instance.
 *
 * kind and the stats layout:
 * 0-7 goods, stats {hpChange, 0, mpChange}: 0/1 heal the living, 2/3 revive the dead, above 3 hurt
 * the other side; an odd kind affects the whole side.
 * 10-14 equipment for Hero.equipSlots[kind-10], stats {0, requiredClass (0 = any), stars (units
 * digit = count, the rest = frame), patk, matk, pdef, mdef, speed bonus}.
 * 20-27 skills, the goods targeting scheme on kind-20, stats {power, effectId, mpCost}.
 * 30 key items; stats may be null.
 * icon[0] is the frame in the "itemicon" sheet; a null icon draws none.
 */
public final class IconItem {
	public int id;
	/**
	 * Picks both the stats layout and the use: 0-7, 10-14, 20-27 or 30.
	 */
	public byte kind;
	public String name;
	public String description;
	/** Units owned, 0..9. */
	public byte count;
	/** Units currently equipped by heroes, and so not free to equip again or sell. */
	public byte reservedCount;
	/** Buy price; the shop sells back at 60 percent. */
	public short price;
	/**
	 * Read by index according to kind, as laid out in the class comment; may be null for kind 30,
	 * so check before indexing.
	 */
	public short[] stats;
	public short[] icon;
	/** The list ItemListView opens when this entry is confirmed, -1 for none. */
	public byte menuIndex;

	/**
	 * menuIndex starts at -1 so a fresh entry opens no list; count and reservedCount start at 0,
	 * the Java default.
	 */
	public IconItem(int id, byte kind, String name, String description, short price, short[] stats, short[] icon) {
		this.id = id;
		this.kind = kind;
		this.name = name;
		this.description = description;
		this.price = price;
		this.stats = stats;
		this.icon = icon;
		this.menuIndex = -1;
	}
}
