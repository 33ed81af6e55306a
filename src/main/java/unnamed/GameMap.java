/*
 * A tile-map panel that loads its layers and tile animations from a stream, moves and animates its
 * sprites each tick, and paints the view through two off-screen buffers. update advances tile
 * animations, then either scrolls the view towards a target or keeps it centred on focusSprite. It
 * then steps each active sprite one cell at a time through its Mover and advances sprite frames.
 * paint draws the visible tiles and then the sprites over them. Tiles are 16 pixels square, and
 * offsetX/offsetY hold the map's top-left corner in screen pixels, kept within bounds by scrollBy.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends Panel {
	public int mapId;
	public String mapName = "";
	public int width, height;
	private int layerCount;
	/**
	 * Each layer holds width * height bytes in row-major order. In tiles, a positive value is a
	 * tile frame, zero is empty, and a negative value -n names animation slot n. overlayTiles
	 * exists only when the layer count exceeds 2.
	 */
	public byte[] tiles, overlayTiles, baseTiles;
	Vector tileAnimations = new Vector();
	/**
	 * Holds the current frame of each tile animation, indexed from 1 and rewritten on every
	 * update.
	 */
	private byte[] animationFrames;
	Object[] cellEvents;
    public short[] tileCodes;
	  byte[][] tileData;
	public int eventDelay;
	public boolean saveAllowed;
	public short[] spriteStarts;
	public Object[] startScript;
	public Vector sprites = new Vector();
	public Vector activeSprites = new Vector();
	/**
	 * The screen position of the map's top-left pixel. It is zero or negative on an axis where the
	 * map is larger than the screen, and positive where the map is centred.
	 */
	public int offsetX, offsetY;
	GameSprite focusSprite;
	boolean scrolling;
	/**
	 * The maximum number of pixels per update for a scroll towards (targetX, targetY); zero or
	 * less jumps there in one update.
	 */
	int scrollLimit;
	private Vector visibleSprites = new Vector();
	int animTick, targetX, targetY;
	private int lastTargetX, lastTargetY;
	private int firstCol, lastCol, firstRow, lastRow;
	/**
	 * The offsets before the latest scroll; paint shifts the previous buffer by the difference.
	 */
	private int prevOffsetX;
	private int prevOffsetY;
	/**
	 * When set, paint redraws every visible tile instead of shifting the previous frame.
	 */
	boolean dirty = true;
	/**
	 * Selects which of the two Utils buffers paint draws into; the other holds the previous frame.
	 */
	int bufferIndex = 0;

	public GameMap(ScriptEngine engine) {
		super(engine);
	}

	/**
	 * On activation, the next paint redraws fully instead of shifting whatever the other buffer
	 * holds, and tile animations restart from their first frame.
	 */
	public final void onActiveChanged(boolean active) {
		if (active) {
			bufferIndex = 0;
			animTick = 0;
			dirty = true;
		}
	}

	/**
	 * Reads width and height as ints, a layer-count byte, then the tile layers. Any read error
	 * ends the method with only the fields read so far filled.
	 */
	void readMap(DataInputStream p1) {
		try {
			int i = 0;
			this.width = p1.readInt();
			this.height = p1.readInt();
			this.layerCount = p1.readByte();
			i = this.width * this.height;
			this.tiles = new byte[i];
			p1.readFully(this.tiles, 0, i);
			if (this.layerCount > 2) {
				this.overlayTiles = new byte[i];
				p1.readFully(this.overlayTiles, 0, i);
			}
			this.baseTiles = new byte[i];
			p1.readFully(this.baseTiles, 0, i);
			i = p1.readByte();
			if (i > 0) {
				this.tileAnimations.removeAllElements();
				int len;
				byte[] anim;
				// Slot 0 is unused; animation i writes slot i + 1 in update, and a tile -(i + 1)
				// is drawn with that slot's frame.
				this.animationFrames = new byte[i + 1];
				for (int j = 0; j < i; j++) {
					// Each animation is a length byte n followed by n + 1 bytes: anim[0] is the
					// number of ticks each frame shows, and anim[1..n] are the frame tiles.
					anim = new byte[p1.readByte() + 1];
					for (len = 0; len < anim.length; len++) {
						anim[len] = p1.readByte();
					}
					this.tileAnimations.addElement(anim);
				}
			}
			// Closing the stream here means callers cannot read further data from it after
			// readMap.
			p1.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Each record's first field becomes a list of (x, y) cells as short pairs, and its second
	 * field is split into script tokens; both are stored as an ObjectPair. Returns null for a
	 * missing or empty string, and a non-numeric coordinate throws NumberFormatException.
	 */
	static Object[] readCellEvents(DataInputStream in) {
		String rawScript = null;
		if ((rawScript = Utils.readString(in)) != null && rawScript.length() > 0) {
			Object[] records = Utils.splitRecords(rawScript, '$', '#');
			Object[] result = new Object[records.length];
			for (int i = 0; i < records.length; i++) {
				Object[] conditions = Utils.splitRecords(((String[]) records[i])[0], '/', ',');
				Object[] parsed = new Object[conditions.length];
				for (int j = 0; j < conditions.length; j++) {
					short[] pair = new short[2];
					pair[0] = (short) Integer.parseInt(((String[]) conditions[j])[0]);
					pair[1] = (short) Integer.parseInt(((String[]) conditions[j])[1]);
					parsed[j] = pair;
				}
				Object[] targets = Utils.splitRecords(((String[]) records[i])[1], ';', ' ');
				result[i] = new ObjectPair(parsed, targets);
			}
			return result;
		}
		return null;
	}

	/** The script of the cellEvents record whose cells include (x, y), or null. */
	public final Object[] getEventAt(short x, short y) {
		if (this.cellEvents == null) {
			return null;
		}
		// Records are checked in order, so when two records share a cell the first one wins.
		for (int i = 0; i < this.cellEvents.length; i++) {
			ObjectPair record = (ObjectPair) this.cellEvents[i];
			for (int j = 0; j < record.first.length; j++) {
				short[] cell = (short[]) record.first[j];
				if (cell[0] == x && cell[1] == y) {
					return record.second;
				}
			}
		}
		return null;
	}

	public final void resetTimer() {
		this.eventDelay = Utils.randomInt(8) + 18;
	}

	public final GameSprite findSprite(int id) {
		// Only activeSprites is searched, and the first sprite with a matching id is returned.
		for (int i = 0; i < this.activeSprites.size(); i++) {
			GameSprite s = (GameSprite) this.activeSprites.elementAt(i);
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	public final void setSpritesActive(boolean active) {
		for (int i = 0; i < this.activeSprites.size(); i++) {
			((GameSprite) this.activeSprites.elementAt(i)).active = active;
		}
	}

	/**
	 * Moves the view by (dx, dy) and clamps it so nothing outside the map shows; on an axis where
	 * the map fits on screen, the map is centred and that delta is ignored. With a 240-pixel
	 * screen and a 20-tile (320-pixel) map, offsetX stays between -80 and 0; a 10-tile map is
	 * fixed at (240 - 160) / 2 = 40.
	 */
	private void scrollBy(int dx, int dy) {
		int screenW = Config.screenWidth, screenH = Config.screenHeight;
		// The offsets before this scroll are kept so paint can shift the old frame by exactly the
		// change.
		this.prevOffsetX = this.offsetX;
		this.prevOffsetY = this.offsetY;
		int mapPixelW = this.width << 4;
		if (mapPixelW <= screenW) {
			this.offsetX = (screenW - mapPixelW) / 2;
		} else {
			this.offsetX += dx;
			if (this.offsetX > 0) {
				this.offsetX = 0;
			}
			if (this.offsetX + mapPixelW < screenW) {
				this.offsetX = screenW - mapPixelW;
			}
		}
		int mapPixelH = this.height << 4;
		if (mapPixelH <= screenH) {
			this.offsetY = (screenH - mapPixelH) / 2;
		} else {
			this.offsetY += dy;
			if (this.offsetY > 0) {
				this.offsetY = 0;
			}
			if (this.offsetY + mapPixelH < screenH) {
				this.offsetY = screenH - mapPixelH;
			}
		}
	}

	void centerOnPlayer() {
		// Brings the point 8 pixels right of and 12 below the focus sprite's pixel position to the
		// screen centre. For example, a 240-pixel-wide screen with offsetX 0 and pixelX 100 gives
		// centerDx = 120 - 0 - 100 - 8 = 12.
		int centerDx = Config.screenWidth / 2 - this.offsetX - this.focusSprite.pixelX - 8;
		int centerDy = Config.screenHeight / 2 - this.offsetY - this.focusSprite.pixelY - 12;
		if (centerDx != 0 || centerDy != 0) {
			scrollBy(centerDx, centerDy);
		}
	}

	/**
	 * Draws one row (horizontal) or one column of tiles at map line line, from start up to but
	 * excluding end. Negative tiles use their animation's current frame, and zero tiles are
	 * skipped.
	 */
	private void drawTileLine(Graphics g, TileImage tiles, boolean horizontal, int start, int end, int line) {
		int lineOffset = line << 4;
		for (int i = start; i < end; i++) {
			int idx = 0,  x = 0,  y = 0;
			if (horizontal) {
				idx = line * this.width + i;
				x = this.offsetX + (i << 4);
				y = this.offsetY + lineOffset;
			} else {
				idx = i * this.width + line;
				x = this.offsetX + lineOffset;
				y = this.offsetY + (i << 4);
			}
			byte tile = this.tiles[idx];
			if (tile < 0) {
				tile = this.animationFrames[-tile];
			}
			if (tile > 0) {
				tiles.drawFrame(g, tile, x, y);
			}
		}
	}

	public final void update() {
		int dx,
		 dy;
		if (this.animationFrames != null) {
			for (int i = 0; i < this.tileAnimations.size(); i++) {
				byte[] anim = (byte[]) this.tileAnimations.elementAt(i);
				// Each frame lasts anim[0] ticks, cycling through anim[1..]. For [4, 10, 11, 12],
				// ticks 0 to 3 show 10, ticks 4 to 7 show 11, ticks 8 to 11 show 12, and tick 12
				// wraps back to 10.
				this.animationFrames[i + 1] = (byte) anim[this.animTick / anim[0] % (anim.length - 1) + 1];
				// A new frame starts on each multiple of d, and the whole view is redrawn to show it.
				if (this.animTick % anim[0] == 0) {
					this.dirty = true;
				}
			}
			this.animTick++;
		}
		if (this.scrolling) {
			boolean done = true;
			// dx2 and dy2 are how far the view must still move for (targetX, targetY) to sit at
			// the screen centre.
			int dx2 = Config.screenWidth / 2 - this.offsetX - this.targetX;
			int dy2 = Config.screenHeight / 2 - this.offsetY - this.targetY;
			if (this.scrollLimit > 0) {
				// The scroll ends once the target is reached, or once the remaining distance has
				// not changed since the last step, which happens when scrollBy's clamping holds
				// the view at a map edge.
				if (this.lastTargetX == dx2 && this.lastTargetY == dy2 || dx2 == 0 && dy2 == 0) {
					;
				} else {
					done = false;
					// step towards the target, at most scrollLimit pixels along the major axis
					if (Math.abs(dx2) >= Math.abs(dy2)) {
						dx = Math.abs(dx2) > this.scrollLimit ? Utils.signum(dx2) * this.scrollLimit : dx2;
						// The minor axis moves in proportion using integer division: dx2 = 30, dy2
						// = 10 and a limit of 8 give dx = 8 and dy = 10 * 8 / 30 = 2.
						dy = dy2 * dx / dx2;
					} else {
						dy = Math.abs(dy2) > this.scrollLimit ? Utils.signum(dy2) * this.scrollLimit : dy2;
						dx = dx2 * dy / dy2;
					}
					scrollBy(dx, dy);
					this.lastTargetX = dx2;
					this.lastTargetY = dy2;
				}
			} else {
				scrollBy(dx2, dy2);
			}
			if (done) {
				this.scrolling = false;
				// Each finished scroll decrements the owner's blackCount exactly once.
				this.owner.blackCount--;
			}
		} else if (this.focusSprite != null) {
			// With no scroll in progress, the view follows focusSprite on every update.
			centerOnPlayer();
		}
		for (int i = 0; i < this.activeSprites.size(); i++) {
			GameSprite s = (GameSprite) this.activeSprites.elementAt(i);
			// The label lets a pending override skip the rest of this tick's movement, including
			// the pixel advance.
			moverStep: if (s.active && s.behavior != null) {
				Mover mover = s.behavior;
				if (s.stepping) {
					// stepTicks counts the ticks left in the current one-cell step, and the step
					// ends when it drops below zero.
					s.stepTicks -= 1;
					if (s.stepTicks < 0) {
						s.stepping = false;
						mover.onSpriteDone(s);
					}
				}
				if (!s.stepping) {
					if (s.hasOverride) {
						// The sprite turns to overrideDirection and pushes its params to the
						// engine. The direction saved here is restored on the next tick the sprite
						// is idle.
						s.savedDirection = s.direction;
						s.setShapeType(s.overrideDirection);
						mover.game.pushValues(s.params, false);
						s.hasOverride = false;
						break moverStep;
					}
					if (s.savedDirection != -1) {
						s.setShapeType(s.savedDirection);
						s.savedDirection = -1;
					}
					s.targetY = 0;
					s.targetX = 0;
					mover.blockerId = -1;
					if (s.moveDistance <= 0) {
						mover.onMoveEnd(s);
						mover.waiting = false;
					}
					if (s.moveDistance > 0) {
						s.stepping = true;
						// With stepSize 4, stepTicks is 3, so the sprite moves 4 pixels on each of
						// 4 ticks, 16 in all, and the step ends on the fifth tick. The pixel
						// position lands exactly on the next cell only when stepSize divides 16.
						s.stepTicks = (short) (16 / s.stepSize - 1);
						// Direction 0 is up, 1 right, 2 down and 3 left; other values do not move
						// the sprite.
						switch (s.direction) {
							case 0:
								if (mover.canMove(s, s.posX, s.posY - 1)) {
									s.posY -= 1;
									s.targetY = (short) -s.stepSize;
								}
								break;
							case 1:
								if (mover.canMove(s, s.posX + 1, s.posY)) {
									s.posX += 1;
									s.targetX = (short) s.stepSize;
								}
								break;
							case 2:
								if (mover.canMove(s, s.posX, s.posY + 1)) {
									s.posY += 1;
									s.targetY = (short) s.stepSize;
								}
								break;
							case 3:
								if (mover.canMove(s, s.posX - 1, s.posY)) {
									s.posX -= 1;
									s.targetX = (short) -s.stepSize;
								}
								break;
							default:
								break;
						}
						if ((s.targetX == 0) && (s.targetY == 0)) {
							// A blocked or non-moving step still costs one unit of moveDistance
							// unless canEnter accepts the blocker. In that case the same move is
							// retried once the step's ticks run out.
							if ((s.direction >= 4) || !mover.canEnter(s, mover.blockerId)) {
								s.moveDistance -= 1;
							}
						} else {
							// release the old cell and occupy the new one
							s.mapData[s.lastY * s.gridX + s.lastX] = (byte) s.cellValue;
							// cellValue keeps what the new cell held before the sprite arrived, so
							// it can be written back when the sprite leaves.
							s.cellValue = (short) s.mapData[s.posY * s.gridX + s.posX];
							s.mapData[s.posY * s.gridX + s.posX] = (byte) (s.id + 10);
							s.lastX = s.posX;
							s.lastY = s.posY;
							s.moveDistance -= 1;
						}
					}
				}
				// waiting is set again only on a tick with no direction pressed. While it is set,
				// pressing the sprite's own direction marks the sprite hidden.
				if (mover.waiting) {
					if ((!s.hidden) && (Input.getPressedDirection() == s.direction)) {
						s.hidden = true;
					}
				} else {
					mover.waiting = Input.getPressedDirection() < 0;
				}
				if ((s.targetX != 0) || (s.targetY != 0)) {
					s.pixelX += s.targetX;
					s.pixelY += s.targetY;
				}
			}
			if (s.shape != null) {
				ShapeTable shape = s.shape;
				short[] cellData = (short[]) shape.shapes.get(s.spriteKey);
				// cellData[2] is the frame count, and the sprite's shapeIndex serves as the number
				// of ticks per frame; a sprite with one frame never advances.
				if (cellData != null && cellData[2] > 1 && ++s.frameTimer >= s.shapeIndex) {
					s.frameTimer = 0;
					s.phase += s.phaseStep;
					if (cellData[4] != 0) {
						// ping-pong animation
						if (s.phase >= cellData[2] - 1) {
							s.phase = (byte) (cellData[2] - 1);
							s.phaseStep = -1;
						}
						if (s.phase > 0) {
							continue;
						}
						s.phase = 0;
					} else if (s.phase >= cellData[2]) {
						s.phase = 0;
					}
					s.phaseStep = 1;
				}
			}
		}
	}

	/**
	 * Sprites and the menu icon are drawn straight onto g rather than into the buffer, so they
	 * never appear in the frame the next paint shifts.
	 */
	public final void paint(Graphics g) {
		int dx = Config.screenWidth;
		int dy = Config.screenHeight;
		TileImage tiles = Assets.getImage(this.mapName);
		// The other buffer holds the previous frame, which the incremental path below shifts into
		// the current one.
		int nextBuffer = (this.bufferIndex + 1) % 2;
		Graphics ig = null;
		ig = Utils.graphicsCtx[this.bufferIndex];
		ig.setClip(0, 0, dx, dy);
		ig.setColor(0);
		ig.fillRect(0, 0, dx, dy);
		int y;
		if (tiles != null) {
			this.firstCol = (0 - this.offsetX) / 16;
			if (this.firstCol < 0) {
				this.firstCol = 0;
			}
			// Shift binds looser than minus, so this is width - ((width - firstCol) * 16 - dx) /
			// 16 + 1. With width 30, firstCol 2 and a 240-pixel screen, it gives 30 - 13 + 1 = 18,
			// covering columns 2 to 17.
			this.lastCol = this.width - ((this.width - this.firstCol << 4) - dx) / 16 + 1;
			if (this.lastCol > this.width) {
				this.lastCol = this.width;
			}
			this.firstRow = (0 - this.offsetY) / 16;
			if (this.firstRow < 0) {
				this.firstRow = 0;
			}
			this.lastRow = this.height - ((this.height - this.firstRow << 4) - dy) / 16 + 1;
			if (this.lastRow > this.height) {
				this.lastRow = this.height;
			}
			// The incremental path redraws only two tile lines per edge, so a move of more than
			// one tile forces a full redraw.
			if (Math.abs(this.prevOffsetX - this.offsetX) > 16 || Math.abs(this.prevOffsetY - this.offsetY) > 16) {
				this.dirty = true;
			}
			int dxLocal,
			 dyLocal;
			if (this.dirty) {
				byte[] tilesLocal = this.tiles;
				TileImage tileImage = tiles;
				Graphics imgCtx = ig;
				GameMap map = this;
				int tileSize = 16;
				int lineStartX = map.firstCol << 4;
				y = map.offsetY + (map.firstRow << 4);
				for (int i = map.firstRow; i < map.lastRow; i++) {
					int x = map.offsetX + lineStartX;
					int rowBase = i * map.width;
					for (int j = map.firstCol; j < map.lastCol; j++) {
						byte tile = tilesLocal[rowBase + j];
						if (tile < 0) {
							tile = map.animationFrames[-tile];
						}
						if (tile > 0) {
							tileImage.drawFrame(imgCtx, tile, x, y);
						}
						x += tileSize;
					}
					y += tileSize;
				}
				this.dirty = false;
			} else {
				// reuse the previous frame shifted by the scroll delta and redraw the exposed edges
				dxLocal = this.offsetX - this.prevOffsetX;
				dyLocal = this.offsetY - this.prevOffsetY;
				// A negative change moves the map image left and exposes the right edge, so
				// lastCol - 1 and lastCol - 2 are redrawn; a positive change exposes the left
				// edge, and the row cases mirror this.
				ig.drawImage(Utils.images[nextBuffer], dxLocal, dyLocal, 0);
				if (dxLocal < 0) {
					drawTileLine(ig, tiles, false, this.firstRow, this.lastRow, this.lastCol - 1);
					drawTileLine(ig, tiles, false, this.firstRow, this.lastRow, this.lastCol - 2);
				}
				if (dxLocal > 0) {
					drawTileLine(ig, tiles, false, this.firstRow, this.lastRow, this.firstCol);
					drawTileLine(ig, tiles, false, this.firstRow, this.lastRow, this.firstCol + 1);
				}
				if (dyLocal < 0) {
					drawTileLine(ig, tiles, true, this.firstCol, this.lastCol, this.lastRow - 1);
					drawTileLine(ig, tiles, true, this.firstCol, this.lastCol, this.lastRow - 2);
				}
				if (dyLocal > 0) {
					drawTileLine(ig, tiles, true, this.firstCol, this.lastCol, this.firstRow);
					drawTileLine(ig, tiles, true, this.firstCol, this.lastCol, this.firstRow + 1);
				}
			}
			// Recording the drawn offsets means the next paint shifts only by scrolling done after
			// this point.
			this.prevOffsetX = this.offsetX;
			this.prevOffsetY = this.offsetY;
		}
		g.drawImage(Utils.images[this.bufferIndex], 0, 0, 0);
		this.visibleSprites.removeAllElements();
		for (int i = 0; i < this.activeSprites.size(); i++) {
			GameSprite sprite = (GameSprite) this.activeSprites.elementAt(i);
			TileImage spriteImg = Assets.getImage(sprite.shapeKey);
			if (spriteImg == null) {
				continue;
			}
			int w = spriteImg.getFrameWidth();
			int h = spriteImg.getFrameHeight();
			// Sprite frames are centred horizontally on their 16-pixel cell and bottom-aligned
			// with it; sprites wholly off-screen are left out.
			int screenX = this.offsetX + sprite.pixelX - (w - 16) / 2;
			int screenY = this.offsetY + sprite.pixelY - h + 16;
			if (screenX > -w && screenX < dx && screenY > -h && screenY < dy) { // insertion sort by Y
				int x = 0;
				// Sprites without passThrough sort by pixelY; passThrough sprites go after them,
				// ordered by id, so they are drawn on top.
				while (
				 x < this.visibleSprites.size()
				  && (((GameSprite) this.visibleSprites.elementAt(x)).passThrough || sprite.passThrough || ((GameSprite) this.visibleSprites.elementAt(x)).pixelY <= sprite.pixelY)
				  && (!((GameSprite) this.visibleSprites.elementAt(x)).passThrough || !sprite.passThrough || ((GameSprite) this.visibleSprites.elementAt(x)).id <= sprite.id)
				  && (!((GameSprite) this.visibleSprites.elementAt(x)).passThrough || sprite.passThrough)
				 )
				{
					x++;
				}
				this.visibleSprites.insertElementAt(sprite, x);
			}
		}
		for (int i = 0; i < this.visibleSprites.size(); i++) {
			GameSprite s = (GameSprite) this.visibleSprites.elementAt(i);
			int ofsX = this.offsetX;
			int ofsY = this.offsetY;

			if (s.alive && s.shape != null) {
				int drawOfsX = ofsX + s.pixelX;
				int drawOfsY = ofsY + s.pixelY;
				ShapeTable shape = s.shape;
				short[] cellData = (short[]) shape.shapes.get(s.spriteKey);
				TileImage img = Assets.getImage(s.shapeKey);
				if (cellData != null && img != null) {
					// For layout "1*1*1" the frame is shapeIndex - 1; otherwise it is the shape's
					// first frame, cellData[3], plus the animation phase.
					int frameIdx = shape.layoutName.equals("1*1*1")
					 ? s.shapeIndex - 1
					 : cellData[3] + s.phase;
					img.drawFrame(g, frameIdx, drawOfsX - (img.getFrameWidth() - 16) / 2, drawOfsY - img.getFrameHeight() + 16);
				}
			}
		}

		// The menu icon appears only while sprite 0 exists, is active and is player-controlled; it
		// goes in the bottom-right or bottom-left corner according to Config.menuOnRight.
		GameSprite menuIcon = findSprite(0);

		if ((menuIcon != null) && menuIcon.active && menuIcon.playerControlled) {
			TileImage menuIconImage = Assets.getImage("menuicon");
			if (Config.menuOnRight) {
				menuIconImage.drawFrame(g, 1, Config.screenWidth - menuIconImage.getFrameWidth(), Config.screenHeight - menuIconImage.getFrameHeight());
			} else {
				menuIconImage.drawFrame(g, 1, 0, Config.screenHeight - menuIconImage.getFrameHeight());
			}
		}
		g.setClip(0, 0, dx, dy);
		// Swapping last makes this frame's buffer the source for the next paint's shift.
		this.bufferIndex = nextBuffer;
	}

}
