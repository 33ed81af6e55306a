package unnamed;

// Controller for the player-driven walking mode: steering by keys, side-stepping around corners, map events and random encounters
public final class WalkController extends Mover {

    public WalkController(ScriptEngine engine) {
        super(engine);
    }

    // Prepares the sprite for walking and resets the map's encounter timer
    public final boolean initSprite(GameSprite sprite) {
        sprite.backward = false;
        sprite.eventsDone = true;
        game.map.resetTimer();
        sprite.hidden = false;
        sprite.animFrame = -1;
        return super.initSprite(sprite);
    }

    /**
     * A move that ended with backward set turns the sprite around to face the opposite way
     * (direction + 2 mod 4, e.g. 1 becomes 3) and moves it back one step, then clears backward.
     */
    public final void onMoveEnd(GameSprite sprite) {
        if (sprite.backward) {
            sprite.moveDistance = 1;
            sprite.direction = (byte) ((sprite.direction + 2) % 4);
            sprite.setShapeType(sprite.direction);
            sprite.setVariant((byte) 1);
            sprite.backward = false;
        } else {
            byte keys = Input.getKey();
            byte oldDir = sprite.direction;
            sprite.moveDistance = 1;
            // Keys 7 or 1 hand control to subsystem 1 only for sprite id 0; the sprite stays put
            // this step.
            if ((keys == 7 || keys == 1) && sprite.id == 0) {
                game.switchSubsystem(1, 0);
                sprite.moveDistance = 0;
            } else if (keys == 2) {
                sprite.direction = 0;
            } else if (keys == 5) {
                sprite.direction = 1;
            } else if (keys == 3) {
                sprite.direction = 2;
            } else if (keys == 4) {
                sprite.direction = 3;
            } else if (!sprite.hidden) {
                sprite.moveDistance = 0;
            }
            // A hidden sprite that is turned straight back (opposite of its old direction) cancels
            // the side-step instead: the old direction is restored, the sprite stops and the key
            // is dropped.
            if (sprite.hidden && sprite.direction == (oldDir + 2) % 4) {
                sprite.hidden = false;
                sprite.direction = oldDir;
                sprite.moveDistance = 0;
                Input.clear();
            }
            // animFrame holds the direction saved by canEnter before a side-step; once the step is
            // done, the sprite resumes that direction for one step and the slot is reset to -1.
            if (sprite.animFrame >= 0) {
                sprite.direction = sprite.animFrame;
                sprite.moveDistance = 1;
                sprite.animFrame = -1;
            }
            // Variant 0 shows the sprite standing and variant 1 shows it walking; clearing
            // eventsDone lets onSpriteDone run map events at the new cell.
            if (sprite.moveDistance == 0) {
                sprite.setVariant((byte) 0);
            } else {
                sprite.setVariant((byte) 1);
                sprite.setShapeType(sprite.direction);
                sprite.eventsDone = false;
            }
        }
    }

    /**
     * With blockerId < 0 the sprite is blocked by terrain and may slip sideways around a corner;
     * with blockerId >= 0 it hit sprite blockerId, which is then notified.
     */
    public final boolean canEnter(GameSprite sprite, int blockerId) {
        byte sideDir = -1;
        if (blockerId < 0) {
            GameSprite walkSprite = sprite;
            short px = walkSprite.posX;
            short py = walkSprite.posY;
            int canUp = -1, canDown = -1;
            // Each side is open only if both the side cell and its diagonal ahead are free, so the
            // sprite can pass the corner in one step.
            switch (walkSprite.direction) {
                case 0:
                    if (Utils.canMove(walkSprite, px - 1, py) && Utils.canMove(walkSprite, px - 1, py - 1)) {
                        canUp = 3;
                    }
                    if (Utils.canMove(walkSprite, px + 1, py) && Utils.canMove(walkSprite, px + 1, py - 1)) {
                        canDown = 1;
                    }
                    break;
                case 1:
                    if (Utils.canMove(walkSprite, px, py - 1) && Utils.canMove(walkSprite, px + 1, py - 1)) {
                        canUp = 0;
                    }
                    if (Utils.canMove(walkSprite, px, py + 1) && Utils.canMove(walkSprite, px + 1, py + 1)) {
                        canDown = 2;
                    }
                    break;
                case 2:
                    if (Utils.canMove(walkSprite, px + 1, py) && Utils.canMove(walkSprite, px + 1, py + 1)) {
                        canUp = 1;
                    }
                    if (Utils.canMove(walkSprite, px - 1, py) && Utils.canMove(walkSprite, px - 1, py + 1)) {
                        canDown = 3;
                    }
                    break;
                case 3:
                    if (Utils.canMove(walkSprite, px, py + 1) && Utils.canMove(walkSprite, px - 1, py + 1)) {
                        canUp = 2;
                    }
                    if (Utils.canMove(walkSprite, px, py - 1) && Utils.canMove(walkSprite, px - 1, py - 1)) {
                        canDown = 0;
                    }
                    break;
            }
            // If both sides are open the choice is ambiguous, so no side-step is taken. Otherwise
            // the larger value picks the one open side, or -1 if neither is.
            if (!(canUp < 0 || canDown < 0)) {
                sideDir = -1;
            } else {
                sideDir = (byte) Math.max(canUp, canDown);
            }
            if (sideDir >= 0) {
                // Saves the original heading so that onMoveEnd can turn back to it after the
                // side-step.
                sprite.animFrame = sprite.direction;
                sprite.direction = sideDir;
                sprite.stepping = false;
                sprite.setShapeType(sideDir);
                return true;
            }
        }
        // When the move fails, the sprite stops and eventsDone is set so that no map event fires.
        if (blockerId >= 0 || sideDir < 0) {
            sprite.hidden = false;
            sprite.eventsDone = true;
            sprite.setVariant((byte) 0);
        }
        if (blockerId >= 0) {
            // The hit sprite is told the direction that faces back toward this sprite.
            game.notifyAttacked(blockerId, (byte) ((sprite.direction + 2) % 4));
        }
        return false;
    }

    public final void onSpriteDone(GameSprite sprite) {
        // eventsDone works as a one-shot guard: events run once per step, and a step made by
        // onMoveEnd clears it again.
        if (!sprite.eventsDone) {
            sprite.eventsDone = true;
            game.pushValues(game.map.getEventAt(sprite.posX, sprite.posY), false);
            game.commandRan = false;
            game.runScript();
            // commandRan set by the script means the map event took over, so the sprite stops and
            // no encounter is rolled this step.
            if (game.commandRan) {
                sprite.hidden = false;
                sprite.animFrame = -1;
                Input.clear();
            } else {
                GameMap map = game.map;
                // Encounters happen only on maps with tileCodes. The post-decrement counts
                // eventDelay down one per step until it drops below 0, after which the timer is
                // reset.
                if (map.tileCodes != null && map.eventDelay-- < 0) {
                    map.resetTimer();
                    int ran = Utils.randomInt(100);
                    // Group size by a 0-99 roll: 0-28 gives 1, 29-68 gives 2, 69-99 gives 3.
                    int groupSize = 1;
                    if (ran >= 29) {
                        groupSize = 2;
                    }
                    if (ran >= 69) {
                        groupSize = 3;
                    }
                    // Layout: fight, 1, 1, background, count, then one entry per group member.
                    String[] evt = new String[5 + groupSize];
                    evt[0] = "fight";
                    evt[1] = "1";
                    evt[2] = "1";
                    short val = map.owner.map.findSprite(0).cellValue;
                    // If sprite 0 has no cell value, tileCodes[0] is used instead.
                    if (val == 0) {
                        evt[3] = String.valueOf(map.tileCodes[0]);
                    } else {
                        evt[3] = String.valueOf(val);
                    }
                    evt[4] = String.valueOf(groupSize);
                    // tileData[groupSize-1] holds the weight table for this group size. Each member
                    // takes the first entry whose running sum reaches a 0-99 roll. Candidate codes
                    // sit every 4th slot from 1; for example, entry 2 reads tileCodes[9].
                    byte[] probs = map.tileData[groupSize - 1];
                    for (int k = 0; k < groupSize; k++) {
                        int memberRoll = Utils.randomInt(100);
                        int acc = 0;
                        for (int p = 0; p < probs.length; p++) {
                            acc += probs[p];
                            // If the weights sum to less than the roll, the member slot stays
                            // null.
                            if (memberRoll <= acc) {
                                evt[k + 5] = String.valueOf(map.tileCodes[(p << 2) + 1]);
                                break;
                            }
                        }
                    }
                    Input.clear();
                    map.owner.pushValues(evt, false);
                }
            }
        }
    }
}
