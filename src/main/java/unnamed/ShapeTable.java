/*
 * Builds a table of eight five-value shape records for a named layout, one for each shape type 0–3
 * in variants 0 and 1. Each record is keyed by an ItemRef whose id is type * 100 + variant, the id
 * GameSprite keeps in spriteKey. An unknown layout name leaves the table empty. GameSprite also
 * reads layoutName to decide whether its step and slot numbers are used directly.
 */
package unnamed;

import java.util.Hashtable;

public final class ShapeTable {
	/**
	 * Maps ItemRef keys to short[5] records, whose [0] and [1] are the type and variant that make
	 * up the key.
	 */
	Hashtable shapes;
	public String layoutName;

	public ShapeTable(String layout) {
		this.shapes = new Hashtable();
		this.layoutName = layout;
		if (layout.equals("1*1*1")) {
			this.addShape(new short[] { 0, 0, 1, 0, 0 });
			this.addShape(new short[] { 1, 0, 1, 0, 0 });
			this.addShape(new short[] { 2, 0, 1, 0, 0 });
			this.addShape(new short[] { 3, 0, 1, 0, 0 });
			this.addShape(new short[] { 0, 1, 1, 0, 0 });
			this.addShape(new short[] { 1, 1, 1, 0, 0 });
			this.addShape(new short[] { 2, 1, 1, 0, 0 });
			this.addShape(new short[] { 3, 1, 1, 0, 0 });
			return;
		}
		if (layout.equals("1*1*2")) {
			this.addShape(new short[] { 0, 0, 2, 0, 0 });
			this.addShape(new short[] { 1, 0, 2, 0, 0 });
			this.addShape(new short[] { 2, 0, 2, 0, 0 });
			this.addShape(new short[] { 3, 0, 2, 0, 0 });
			this.addShape(new short[] { 0, 1, 2, 0, 0 });
			this.addShape(new short[] { 1, 1, 2, 0, 0 });
			this.addShape(new short[] { 2, 1, 2, 0, 0 });
			this.addShape(new short[] { 3, 1, 2, 0, 0 });
			return;
		}
		// In this layout [3] equals the shape type. In "4*2*2" it is twice the type, and in
		// "4*2*3" it is three times the type, plus one for variant 0.
		if (layout.equals("4*1*1")) {
			this.addShape(new short[] { 0, 0, 1, 0, 0 });
			this.addShape(new short[] { 1, 0, 1, 1, 0 });
			this.addShape(new short[] { 2, 0, 1, 2, 0 });
			this.addShape(new short[] { 3, 0, 1, 3, 0 });
			this.addShape(new short[] { 0, 1, 1, 0, 0 });
			this.addShape(new short[] { 1, 1, 1, 1, 0 });
			this.addShape(new short[] { 2, 1, 1, 2, 0 });
			this.addShape(new short[] { 3, 1, 1, 3, 0 });
			return;
		}
		if (layout.equals("4*2*2")) {
			this.addShape(new short[] { 0, 0, 2, 0, 0 });
			this.addShape(new short[] { 1, 0, 2, 2, 0 });
			this.addShape(new short[] { 2, 0, 2, 4, 0 });
			this.addShape(new short[] { 3, 0, 2, 6, 0 });
			this.addShape(new short[] { 0, 1, 2, 0, 0 });
			this.addShape(new short[] { 1, 1, 2, 2, 0 });
			this.addShape(new short[] { 2, 1, 2, 4, 0 });
			this.addShape(new short[] { 3, 1, 2, 6, 0 });
			return;
		}
		if (layout.equals("4*2*3")) {
			this.addShape(new short[] { 0, 0, 1, 1, 0 });
			this.addShape(new short[] { 1, 0, 1, 4, 0 });
			this.addShape(new short[] { 2, 0, 1, 7, 0 });
			this.addShape(new short[] { 3, 0, 1, 10, 0 });
			this.addShape(new short[] { 0, 1, 3, 0, 1 });
			this.addShape(new short[] { 1, 1, 3, 3, 1 });
			this.addShape(new short[] { 2, 1, 3, 6, 1 });
			this.addShape(new short[] { 3, 1, 3, 9, 1 });
		}
	}

	private void addShape(short[] data) {
		// For example, {2, 1, ...} is stored under id 201.
		ItemRef key = new ItemRef(data[0] * 100 + data[1]);
		this.shapes.put(key, data);
	}
}
