package unnamed;

/**
 * A mutable int key. As a list element it points to the shared IconItem of that id (see
 * Assets.getItem); as a Hashtable key it names a ShapeTable entry (direction*100 + variant), so
 * equality and hash follow the id and not the instance.
 */
public final class ItemRef {
	public int id;

	public ItemRef() {
	}

	public ItemRef(int id) {
		this.id = id;
	}

	public boolean equals(Object other) {
		return other instanceof ItemRef && ((ItemRef) other).id == this.id;
	}

	/**
	 * Equal ids give equal hashes, as Hashtable needs; changing id while the key is stored loses
	 * the entry.
	 */
	public int hashCode() {
		return this.id;
	}
}
