/*
 * Holds the position, movement and appearance state of one map sprite. A Mover drives it through
 * initSprite and through fields such as direction, stepping and moveDistance. Tile coordinates
 * become pixels at 16 per tile, so tile 3 is pixel 48. Shape type and variant combine into
 * spriteKey.id as type * 100 + variant, the key ShapeTable uses, and changing either restarts the
 * animation. setCell must run before writeCell or moveTo, because it supplies the map array and
 * its row width.
 */
package unnamed;

public final class GameSprite {
	public boolean alive;
	public int pixelX, pixelY;
	public int gridX, gridY;
	public byte mapData[];
	public Object params[];
	public boolean playerControlled;
	public int id;
	public String name;
	public byte stepSize;
	public boolean passThrough;
	Mover behavior;
	public RingBuffer script;
	public byte speed;
	public boolean waiting;
	public boolean enabled;
	public boolean backward;
	public short startX, startY;
	public short lastX, lastY;
	public short posX, posY, targetX, targetY;
	public boolean stepping;
	public boolean hidden;
	public byte animFrame;
	public short stepTicks;
	public short cellValue;
	public byte moveDistance;
	public byte direction;
	public boolean hasOverride;
	public byte overrideDirection;
	public byte savedDirection;
	public boolean eventsDone;
	public boolean active;
	ShapeTable shape;
	public String shapeKey;
	byte shapeType;
	private byte variant;
	public byte shapeIndex;
	public byte phase, frameTimer, phaseStep;
	public ItemRef spriteKey;

	/**
	 * The type and variant are set before the table, and setShape recomputes the key afterwards.
	 * So the key is right even when both are 0 and neither setter changes anything; direction 2
	 * with variant 1 gives key 201.
	 */
	public GameSprite(int id, String name, int tileCol, int tileRow, byte direction, byte variant, byte step, byte shapeSlot, ShapeTable table, String shapeKey, Mover mover, RingBuffer script, byte speed, Object[] params) {
		this.playerControlled = false;
		this.enabled = true;
		this.active = true;
		this.phaseStep = 1;
		this.spriteKey = new ItemRef();
		this.alive = true;
		this.id = id;
		this.name = name;
		this.pixelX = tileCol << 4;
		this.pixelY = tileRow << 4;
		this.direction = direction;
		this.setShapeType(direction);
		this.setVariant(variant);
		this.setShape(table);
		// The "1*1*1" layout uses the step and slot numbers directly; other layouts remap them
		// through the Config tables.
		if (table.layoutName.equals("1*1*1")) {
			this.stepSize = step;
			this.shapeIndex = shapeSlot;
		} else {
			// Here step and shapeSlot are indices into Config.stepSizes and Config.shapeIndexMap,
			// so they must lie within those arrays.
			this.stepSize = Config.stepSizes[step];
			this.shapeIndex = Config.shapeIndexMap[shapeSlot];
		}
		this.shapeKey = shapeKey;
		// Must come after the pixel assignment, since setBehavior derives startX and startY from
		// pixelX and pixelY.
		this.setBehavior(mover);
		this.setScript(script);
		this.speed = speed;
		this.params = params;
		this.behavior = mover;
	}

	public final void setCell(int cellX, int cellY, byte[] map) {
		this.gridX = cellX;
		this.gridY = cellY;
		this.mapData = map;
		this.behavior.initSprite(this);
	}

	public final void setBehavior(Mover mover) {
		this.behavior = mover;
		this.startX = (short) (this.pixelX / 16);
		this.startY = (short) (this.pixelY / 16);
		this.moveDistance = 0;
	}

	public final void setScript(RingBuffer script) {
		this.script = script;
		this.waiting = false;
	}

	public final void setShape(ShapeTable table) {
		this.shape = table;
		this.updateKey();
	}

	public final void setOverride(int facing) {
		this.hasOverride = true;
		this.overrideDirection = (byte) facing;
		this.savedDirection = this.direction;
	}

	public final void writeCell() {
		// gridX serves as the row width here: with gridX 20, posX 3 and posY 2 the byte goes to
		// mapData[43].
		this.mapData[this.posY * this.gridX + this.posX] = (byte) this.cellValue;
	}

	public final void moveTo(int targetX, int targetY, byte dir) {
		// The stored cell value goes back into the map at the current posX/posY before the pixel
		// position changes.
		this.writeCell();
		this.pixelX = targetX << 4;
		this.pixelY = targetY << 4;
		this.behavior.initSprite(this);
		this.direction = dir;
		this.setShapeType(dir);
	}

	/**
	 * Any change of shape restarts the animation at phase 0, running forwards.
	 */
	private void updateKey() {
		this.spriteKey.id = this.shapeType * 100 + this.variant;
		this.phase = 0;
		this.phaseStep = 1;
	}

	public final void setShapeType(byte type) {
		// Values outside 0..3 are ignored, and so is the current type, so setting the same
		// direction again does not restart the animation.
		if (type != this.shapeType && type >= 0 && type < 4) {
			this.shapeType = type;
			this.updateKey();
		}
	}

	public final void setVariant(byte variant) {
		if (variant != this.variant && variant >= 0 && variant < 2) {
			this.variant = variant;
			this.updateKey();
		}
	}
}
