/*
 * Runs a sprite's command script. Each call reads commands from the ring buffer sprite.script in a
 * loop. Commands that take effect at once (trigger, speeds, turn, state, auto, free, pause,
 * continue, action) are applied, and reading continues. wait and the move commands set direction
 * and moveDistance and return, so the next command is read on a later call. "over" sets waiting,
 * which ends the loop; unknown commands are skipped. canEnter always allows the move.
 */
package unnamed;

// Drives a sprite by its command script (waits, moves, triggers, speed changes, etc.)
public final class ScriptRunner extends Mover {

    public ScriptRunner(ScriptEngine engine) {
        super(engine);
    }

    public final void onMoveEnd(GameSprite sprite) {
        while (sprite.script != null && !sprite.waiting) {
            RingBuffer script = sprite.script;
            Object cmd = script.items[script.head + script.lastIndex];
            // The read position wraps at count, so the script loops. With count 3, commands are
            // read as 0, 1, 2, 0, and so on, until "over" sets waiting.
            script.lastIndex = (script.lastIndex + 1) % script.items.length;
            if (script.lastIndex > script.count - 1) {
                script.lastIndex = 0;
            }
            String[] args = (String[]) cmd;
            if (args[0].equals("wait")) {
                int steps = Integer.parseInt(args[1]);
                // Direction 4 lies outside the 0-3 used by the move commands. The standing variant
                // is set only when the sprite is enabled.
                sprite.direction = 4;
                if (sprite.enabled) {
                    sprite.setVariant((byte) 0);
                }
                sprite.moveDistance = (byte) steps;
                return;
            }
            if (args[0].equals("xmove") || args[0].equals("xmoveto")) {
                int dist = Integer.parseInt(args[1]);
                // The moveto forms turn an absolute target into a relative distance. For example,
                // posX 5 with xmoveto 2 gives -3: direction 3 and a distance of 3.
                if (args[0].equals("xmoveto")) {
                    dist -= sprite.posX;
                }
                // Positive x moves in direction 1, and zero or negative moves in direction 3. In
                // the y case these are 2 and 0.
                if (dist > 0) {
                    sprite.direction = 1;
                } else {
                    sprite.direction = 3;
                }
                sprite.setVariant((byte) 1);
                if (sprite.enabled) {
                    sprite.setShapeType(sprite.direction);
                }
                sprite.moveDistance = (byte) Math.abs(dist);
                return;
            }
            if (args[0].equals("ymove") || args[0].equals("ymoveto")) {
                int dist = Integer.parseInt(args[1]);
                if (args[0].equals("ymoveto")) {
                    dist -= sprite.posY;
                }
                if (dist > 0) {
                    sprite.direction = 2;
                } else {
                    sprite.direction = 0;
                }
                sprite.setVariant((byte) 1);
                if (sprite.enabled) {
                    sprite.setShapeType(sprite.direction);
                }
                sprite.moveDistance = (byte) Math.abs(dist);
                return;
            }
            if (args[0].equals("trigger")) {
                game.pushValues(Assets.getEventScript(Integer.parseInt(args[1])), false);
            } else if (args[0].equals("cspeed")) {
                sprite.stepSize = Config.speedTable[Integer.parseInt(args[1])];
            } else if (args[0].equals("aspeed")) {
                sprite.shapeIndex = Config.animSpeedTable[Integer.parseInt(args[1])];
            } else if (args[0].equals("turn")) {
                sprite.setShapeType((byte) Integer.parseInt(args[1]));
            } else if (args[0].equals("state")) {
                sprite.setVariant((byte) Integer.parseInt(args[1]));
            } else if (args[0].equals("auto")) {
                // The argument is cast to byte and compared with 1, so any other value turns
                // enabled off.
                sprite.enabled = (byte) Integer.parseInt(args[1]) == 1;
            } else if (args[0].equals("free")) {
                // Any argument other than "0" lets the sprite pass through.
                sprite.passThrough = !args[1].equals("0");
            } else if (args[0].equals("pause")) {
                // pause and continue only raise and lower a shared counter on the game, so each
                // pause needs a matching continue.
                game.blackCount++;
            } else if (args[0].equals("continue")) {
                game.blackCount--;
            } else if (args[0].equals("action")) {
                sprite.setOverride(sprite.direction);
            } else if (args[0].equals("over")) {
                // Faces the sprite its current shape direction and sets waiting, which stops the
                // while loop.
                sprite.direction = sprite.shapeType;
                if (sprite.enabled) {
                    sprite.setVariant((byte) 0);
                }
                sprite.waiting = true;
            }
        }
    }

    public final boolean canEnter(GameSprite sprite, int target) {
        return true;
    }
}
