/*
 * Moves sprites on the cell grid held in their mapData. initSprite places a sprite from its pixel
 * position and marks its cell, and canMove tests a target cell. The remaining methods are hooks
 * GameMap.update calls when steps and moves end, for subclasses to override.
 */
package unnamed;

public class Mover {
	public ScriptEngine game;
	int blockerId;
	boolean waiting;

	public Mover(ScriptEngine engine) {
		this.game = engine;
	}

	public boolean initSprite(GameSprite s) {
		s.startX = (short) (s.pixelX / 16);
		s.startY = (short) (s.pixelY / 16);
		s.posX = s.startX;
		s.posY = s.startY;
		s.lastX = s.startX;
		s.lastY = s.startY;
		s.stepping = false;
		s.savedDirection = -1;
		// remember the cell's value and mark it as occupied by this sprite
		s.cellValue = (short) s.mapData[s.posY * s.gridX + s.posX];
		s.mapData[s.posY * s.gridX + s.posX] = (byte) (s.id + 10);
		return false;
	}

	public final boolean canMove(GameSprite s, int x, int y) {
		if ((x < 0) || (x >= s.gridX) || (y < 0) || (y >= s.gridY)) {
			return false;
		}
		if (s.passThrough) {
			return true;
		}
		int idx = y * s.gridX + x;
		// Cell values of 7 or more block the move; an occupied cell holds the occupant's id + 10,
		// so blockerId recovers that id.
		if (s.mapData[idx] >= 7) {
			this.blockerId = s.mapData[idx] - 10;
			return false;
		}
		return true;
	}

	public void onMoveEnd(GameSprite s) {
	}

	public boolean canEnter(GameSprite s, int blockerId) {
		return false;
	}

	public void onSpriteDone(GameSprite s) {
	}
}
