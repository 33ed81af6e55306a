/*
 * Alternates a sprite between an idle spell in direction 4 and a walk in a random direction,
 * keeping each walk within speed of the start position.
 */
package unnamed;

public final class WanderBehavior extends Mover {
	public WanderBehavior(ScriptEngine engine) {
		super(engine);
	}

	public final void onMoveEnd(GameSprite sprite) {
		// Alternate between idling (direction 4) and walking a random direction
		sprite.direction = (byte) ((sprite.direction == 4) ? Utils.randomInt(4) : 4);
		sprite.stepping = true;
		sprite.moveDistance = (byte) (Utils.randomInt(4) + 1);
		if (sprite.direction == 4) {
			// The idle count is doubled, so a draw of 3 idles for 6.
			sprite.moveDistance <<= 1;
			sprite.setVariant((byte) 0);
		}
		else {
			sprite.setShapeType(sprite.direction);
			int spare = 0;
			if (sprite.direction == 1 || sprite.direction == 3) {
				int direction;
				if (sprite.direction == 1) {
					direction = 1;
				}
				else {
					direction = -1;
				}
				// Direction 1 moves +x, 3 moves −x, 0 moves −y and 2 moves +y. spare is how far
				// the planned end lies inside the allowed range.
				spare = sprite.speed - Math.abs(sprite.posX + direction * sprite.moveDistance - sprite.startX);
			}
			else {
				int direction;
				if (sprite.direction == 0) {
					direction = -1;
				}
				else {
					direction = 1;
				}
				spare = sprite.speed - Math.abs(sprite.posY + direction * sprite.moveDistance - sprite.startY);
			}
			// Keep the walk within the allowed range from the start tile
			if (spare < 0) {
				// Example: speed 3, startX 5, posX 6, direction 1 and distance 4 give an end of 10
				// and spare 3 − 5 = −2, so the walk shortens to 2.
				sprite.moveDistance += spare;
			}
			sprite.setVariant((byte) 1);
		}
	}
}
