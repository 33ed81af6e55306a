/*
 * Draws and drives a stack of nested menus up to five levels deep; each level shows one Vector
 * from lists using the layout row of the same index. handleKeys reads Input once per frame and
 * returns a code: 0 for nothing, 1 for a cursor or text-scroll move, 2 for confirm and 3 for back.
 * Confirm and back only queue a push or pop, and the list actually changes at the start of the
 * next handleKeys call. paint draws every stacked level from the bottom up, and a Panel may
 * replace whole levels or single rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListView {

	/**
	 * Selects the second colour palette for the highlight bar and frame; shared by all instances
	 * and by the static drawing helpers.
	 */
	public static boolean nightMode;

	public boolean compact;
	public boolean fixedScreen;
	public int padding = 4;

	private Vector[] lists;
	/**
	 * Per list id: [0] width in pixels, [1] visible rows, [2] description lines, [3] non-zero to
	 * reuse the last cursor, [4] non-zero to centre row text, [5] and [6] x and y, where -1
	 * centres on screen.
	 */
	private short[][] listLayouts;
	/**
	 * Cursor per list id, saved on confirm, back and setSelected; reused on entry only when layout
	 * [3] is non-zero.
	 */
	private int[] lastSelected;
	// Four ints per level: list id, cursor, scroll top, scroll end
	private int[] stack = new int[20];
	boolean[] highlighted = new boolean[20];

	public int textScroll = 0;
	/**
	 * Limit returned by drawWrappedText during the last paint; description paging wraps to 0 when
	 * it is reached.
	 */
	private int maxTextScroll = 0;

	/**
	 * depth is the index of the active stack level; pendingBack counts extra levels to pop on the
	 * next handleKeys call.
	 */
	int depth, pendingBack;
	private int pendingAction, pendingTarget;
	/**
	 * The active level's cursor and its visible window [scrollTop, scrollEnd) live here; they are
	 * copied into stack only when the level is left.
	 */
	private int cursor, scrollTop, scrollEnd, listIndex;
	private int upKeyState, upRepeat, downKeyState, downRepeat;

	private boolean busy = false;
	public int itemX, itemY, itemWidth, itemHeight, scrollBarWidth;
	private int descLines;

	public ItemListView(Vector[] listsIn, short[][] listLayoutsIn) {
		this.lists = listsIn;
		this.listLayouts = listLayoutsIn;
		this.lastSelected = new int[listsIn.length];
		this.reset();
	}

	private int getSavedIndex(int listId) {
		if (this.listLayouts[listId][3] == 0) {
			return 0;
		}
		return this.lastSelected[listId];
	}

	public final void reset() {
		this.listIndex = 0;
		this.depth = 0;
		this.stack[0] = 0;
		this.stack[1] = 0;
		this.pendingAction = 0;
		this.pendingBack = 0;
		this.cursor = this.getSavedIndex(this.listIndex);
		this.adjustWindow();
	}

	public final int getStackList(int level) {
		return this.stack[level << 2];
	}

	public final int getStackCursor(int level) {
		return this.stack[(level << 2) + 1];
	}

	/**
	 * Returns the item under the stored cursor at that level, resolving an ItemRef through Assets,
	 * or null when the list is empty.
	 */
	public final Object getStackItem(int level) {
		Vector list;
		if ((list = this.lists[this.stack[level << 2]]).size() > 0) {
			Object item;
			if ((item = list.elementAt(this.stack[(level << 2) + 1])) instanceof ItemRef) {
				return Assets.getItem(((ItemRef) item).id);
			}
			return item;
		}
		return null;
	}

	public final void setSelected(int listId, int index) {
		// Every stacked level showing this list takes the new index, so returning to it lands
		// there.
		for (int i = 0; i <= this.depth; ++i) {
			if (listId == this.stack[i << 2]) {
				this.stack[(i << 2) + 1] = index;
			}
		}
		this.lastSelected[listId] = index;
		if (this.listIndex == listId) {
			this.cursor = index;
			this.scrollTop = 0;
			this.adjustWindow();
		}
	}

	private void moveCursor(int direction) {
		// Adding the size keeps the sum non-negative: with 5 items, a step of -1 from 0 gives (0 -
		// 1 + 5) % 5 = 4. The list must not be empty; handleKeys calls this only when it is not.
		this.cursor = (this.cursor + direction + this.lists[this.listIndex].size()) % this.lists[this.listIndex].size();
		this.adjustWindow();
		this.textScroll = 0;
	}

	/**
	 * Clamps the cursor, with an out-of-range cursor going to 0. It then keeps the window exactly
	 * [1] rows tall, sliding it the least distance that still shows the cursor.
	 */
	private void adjustWindow() {
		int listSize = this.lists[this.listIndex].size();
		if (this.cursor < 0) {
			this.cursor = 0;
		}
		if (this.cursor >= listSize) {
			this.cursor = 0;
		}
		if (this.scrollTop <= 0) {
			this.scrollTop = 0;
			this.scrollEnd = this.listLayouts[this.listIndex][1];
		}
		// Pulls the window up when the list has shrunk and the window would end past its last
		// item.
		while (this.scrollTop > 0 && listSize < this.scrollEnd) {
			--this.scrollTop;
			this.scrollEnd = this.scrollTop + this.listLayouts[this.listIndex][1];
		}
		if (this.cursor < this.scrollTop) {
			this.scrollTop = this.cursor;
			this.scrollEnd = this.scrollTop + this.listLayouts[this.listIndex][1];
		}
		// The cursor becomes the last visible row: with 4 rows and cursor 6, scrollEnd becomes 7
		// and scrollTop 3.
		if (this.cursor >= this.scrollEnd) {
			this.scrollEnd = this.cursor + 1;
			this.scrollTop = this.scrollEnd - this.listLayouts[this.listIndex][1];
		}
	}

	public final int handleKeys() {
		// Each pass turns one pendingBack into a pop. With pendingBack 2 and no pendingAction, the
		// first pass only queues a pop, the next two each pop a level, and then the loop ends.
		while (this.pendingAction != 0 || this.pendingBack > 0) {
			// Push: saves this level's window, then opens pendingTarget as a new level with its
			// saved cursor. A negative target is dropped.
			if (this.pendingAction > 0 && this.pendingTarget >= 0) {
				this.stack[(this.depth << 2) + 2] = this.scrollTop;
				this.stack[(this.depth << 2) + 3] = this.scrollEnd;
				this.listIndex = this.pendingTarget;
				this.cursor = this.getSavedIndex(this.listIndex);
				this.stack[(++this.depth << 2)] = this.listIndex;
				this.stack[(this.depth << 2) + 1] = this.cursor;
				this.scrollTop = 0;
				this.adjustWindow();
			}
			// Pop: restores the previous level's list, cursor and window, so depth must be above
			// 0.
			if (this.pendingAction < 0) {
				this.highlighted[this.depth] = false;
				this.listIndex = this.stack[(--this.depth << 2)];
				this.cursor = this.stack[(this.depth << 2) + 1];
				this.scrollTop = this.stack[(this.depth << 2) + 2];
				this.scrollEnd = this.stack[(this.depth << 2) + 3];
			}
			this.pendingAction = 0;
			this.textScroll = 0;
			if (this.pendingBack > 0) {
				this.pendingAction = -1;
				--this.pendingBack;
			}
		}
		this.adjustWindow();
		this.stack[(this.depth << 2) + 1] = this.cursor;
		if (this.lists[this.listIndex].size() > 0) {
			// Held keys move once, pause, then repeat
			if (Input.isPressed(2)) {
				// A press moves at once, and the phase then stays at 2 until the repeat count
				// passes 3, about five frames. The count is not reset while the key is held, so
				// later moves come every third frame.
				if (this.upKeyState < 2 || ++this.upRepeat > 3) {
					this.upKeyState = ++this.upKeyState % 3;
				}
				if (this.upKeyState == 1) {
					this.moveCursor(-1);
					return 1;
				}
			} else {
				this.upKeyState = 0;
				this.upRepeat = 0;
			}
			if (Input.isPressed(3)) {
				if (this.downKeyState < 2 || ++this.downRepeat > 3) {
					this.downKeyState = ++this.downKeyState % 3;
				}
				if (this.downKeyState == 1) {
					this.moveCursor(1);
					return 1;
				}
			} else {
				this.downKeyState = 0;
				this.downRepeat = 0;
			}
			// Confirm: saves the cursor and queues a push of the list given by the item's
			// menuIndex. Items that are neither Hero nor IconItem must be ItemRef.
			if (Input.isPressed(6)) {
				Input.clear();
				this.pendingAction = 1;
				Object item;
				if ((item = this.lists[this.listIndex].elementAt(this.cursor)) instanceof Hero) {
					this.pendingTarget = ((Hero) item).menuIndex;
				} else if (item instanceof IconItem) {
					this.pendingTarget = ((IconItem) item).menuIndex;
				} else {
					this.pendingTarget = Assets.getItem(((ItemRef) item).id).menuIndex;
				}
				this.lastSelected[this.listIndex] = this.cursor;
				return 2;
			}
		}
		// Back works even on an empty list; at depth 0 it returns 3 but queues nothing.
		if (Input.isPressed(7)) {
			Input.clear();
			if (this.depth > 0) {
				this.pendingAction = -1;
			}
			this.lastSelected[this.listIndex] = this.cursor;
			return 3;
		}
		if (Input.isPressed(9)) {
			Input.clear();
			// Pages the description by listLayouts[depth][2], wrapping to the start once the next
			// page would reach maxTextScroll.
			if (this.textScroll + this.listLayouts[this.depth][2] < this.maxTextScroll) {
				this.textScroll += this.listLayouts[this.depth][2];
			} else {
				this.textScroll = 0;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Lower levels use their stored cursor and window, and the active level uses the live fields.
	 * The public item* fields are rewritten for each level, so Panel callbacks see the level being
	 * drawn.
	 */
	public final void paint(Panel panel, Graphics graphics) {
		int screenWidth, screenHeight;
		if (this.fixedScreen) {
			screenWidth = 176;
			screenHeight = 220;
		} else {
			screenWidth = Config.screenWidth;
			screenHeight = Config.screenHeight;
		}
		try {
			for (int i = 0;i <= this.depth;i++) {
				if (panel.accepts(i)) {
					int listId = this.stack[(i << 2)];
					int selected = (i == this.depth) ? this.cursor : this.stack[(i << 2) + 1];
					int top = (i == this.depth) ? this.scrollTop : this.stack[(i << 2) + 2];
					int bottom = (i == this.depth) ? this.scrollEnd : this.stack[(i << 2) + 3];
					Vector list = this.lists[listId];
					this.itemWidth = this.listLayouts[listId][0];
					// With 4 rows, font height 12, 2 description lines and padding 4, the box is
					// 48 + 24 + 8 = 80 pixels tall, or 72 when compact.
					this.itemHeight = this.listLayouts[listId][1] * Config.fontHeight;
					this.descLines = this.listLayouts[listId][2];
					if (this.descLines != 0) {
						if (this.compact) {
							this.itemHeight += this.descLines * Config.fontHeight;
						} else {
							this.itemHeight += this.descLines * Config.fontHeight + (this.padding << 1);
						}
					}
					this.itemX = this.listLayouts[listId][5];
					this.itemY = this.listLayouts[listId][6];
					if (this.itemX == -1) {
						this.itemX = (screenWidth - this.itemWidth) / 2;
					}
					if (this.itemY == -1) {
						this.itemY = (screenHeight - this.itemHeight) / 2;
					}
					Object selectedItem = null;
					// When paintLevel returns true, the Panel has drawn the level itself, and the
					// frame, rows and description are skipped.
					if (!panel.paintLevel(graphics, i)) {
						drawFocusFrame(graphics, this.itemX, this.itemY, this.itemWidth, this.itemHeight, this.padding);
						// Five pixels are reserved only when the list has more items than visible
						// rows; the bar itself is 3 pixels wide at the right edge.
						this.scrollBarWidth = (list.size() > this.listLayouts[listId][1]) ? 5 : 0;
						if (this.scrollBarWidth > 0) {
							int sx = this.itemX + this.itemWidth - 3;
							int trackHeight = this.listLayouts[listId][1] * Config.fontHeight;
							graphics.setColor(0x666666);
							graphics.fillRect(sx, this.itemY, 3, trackHeight);
							graphics.setColor(0xAAAAAA);
							// Example: track 48, 10 items, 4 rows and top 6 give thumbY 28 and
							// thumbH 19. Since 28 + 19 is within 2 of 48, the height is stretched
							// to 20 so it reaches the bottom.
							int thumbY = top * trackHeight / list.size();
							int thumbH = this.listLayouts[listId][1] * trackHeight / list.size();
							if (Math.abs(thumbY + thumbH - trackHeight) < 2) {
								thumbH = trackHeight - thumbY;
							}
							graphics.fillRect(sx, this.itemY + thumbY, 3, thumbH);
						}
						int j = top;
						// The bound on list.size() is needed because scrollEnd can exceed the
						// length of a short list.
						for (int k = 0; j < list.size() && j < bottom; j++, k++) {
							int iconYOffset = k * Config.fontHeight;
							int itemX = this.itemX + 3;
							int itemY = this.itemY + iconYOffset;
							Object item;
							if ((item = list.elementAt(j)) instanceof ItemRef) {
								item = Assets.getItem(((ItemRef) item).id);
							}
							if (selected == j || this.highlighted[i]) {
								if (nightMode) {
									graphics.setColor(0xA86820);
								} else {
									graphics.setColor(0x916C48);
								}
								graphics.fillRect(this.itemX, this.itemY + iconYOffset, this.listLayouts[listId][0] - this.scrollBarWidth, Config.fontHeight);
								selectedItem = item;
							}
							graphics.setColor(0xFFFFFF);
							if (!panel.paintRow(graphics, i, item, j, itemX, itemY)) {
								String itemName = (item instanceof IconItem) ? ((IconItem) item).name : ((Hero) item).name;
								short[] iconInfo = (item instanceof IconItem) ? ((IconItem) item).icon : null;
								int iconX = 0;
								if (iconInfo != null) {
									TileImage icon = Assets.getImage("itemicon");
									icon.drawFrame(graphics, iconInfo[0], itemX - 1, itemY + 1);
									graphics.setClip(0, 0, screenWidth, screenHeight);
									iconX = Config.fontWidth;
								}
								if (this.listLayouts[listId][4] == 0) {
									Utils.drawWrappedText(itemName, 999, 0, 99, graphics, itemX + iconX, itemY);
								} else {
									int centerX = (this.itemWidth - this.scrollBarWidth - Utils.getStringWidth(itemName)) / 2;
									Utils.drawWrappedText(itemName, 999, 0, 99, graphics, this.itemX + centerX + 1, itemY);
								}
							}
							panel.decorateRow(graphics, i, item, j, itemX, itemY);
						}

						// The description goes below the visible rows, and drawWrappedText's
						// return value becomes the paging limit.
						if (selectedItem != null && this.descLines > 0) {
							if (this.compact) {
								int desY = this.itemY + this.listLayouts[listId][1] * Config.fontHeight;
								String description = null;
								if (selectedItem instanceof IconItem) {
									description = ((IconItem) selectedItem).description;
								}
								if (description != null) {
									graphics.setColor(0xFFFFFF);
									this.maxTextScroll = Utils.drawWrappedText(description, this.itemWidth, this.textScroll, this.descLines, graphics, this.itemX + 3, desY);
								}
							} else {
								int desY = this.itemY + this.listLayouts[listId][1] * Config.fontHeight + this.padding;
								graphics.setColor(0x746F45);
								graphics.drawLine(this.itemX - this.padding, desY + 1, this.itemX + this.itemWidth + this.padding, desY + 1);
								String description = null;
								if (selectedItem instanceof IconItem) {
									description = ((IconItem) selectedItem).description;
								}
								if (description != null) {
									graphics.setColor(0xFFFFFF);
									this.maxTextScroll = Utils.drawWrappedText(description, this.itemWidth, this.textScroll, this.descLines, graphics, this.itemX + 3, desY + (this.padding << 1) - 1);
								}
							}
						}
						drawBorder(graphics, this.itemX, this.itemY, this.itemWidth, this.itemHeight, this.padding);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws border frames 0 to 3 at the four corners of the box grown by padding plus 2, then
	 * resets the clip to the configured screen.
	 */
	public static void drawBorder(Graphics graphics, int itemX, int itemY, int itemWidth, int itemHeight, int padding) {
		TileImage border = Assets.getImage("border");
		int border_width = border.getFrameWidth();
		int border_height = border.getFrameHeight();
		border.drawFrame(graphics, 0, itemX - padding - 2, itemY - padding - 2);
		border.drawFrame(graphics, 1, itemX + itemWidth + padding + 2 - border_width, itemY - padding - 2);
		border.drawFrame(graphics, 2, itemX - padding - 2, itemY + itemHeight + 2 + padding - border_height);
		border.drawFrame(graphics, 3, itemX + itemWidth + padding + 2 - border_width, itemY + itemHeight + 2 + padding - border_height);
		graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	}

	/**
	 * Fills the padded box, then outlines it with two rectangles one and two pixels further out.
	 */
	public static void drawFocusFrame(Graphics graphics, int itemsX, int itemsY, int listWidth, int listHeight, int listPadding) {
		int border_color1 = 0x490C23;
		int border_color2 = 0x746F45;
		int border_color3 = 0xC87039;
		if (nightMode) {
			border_color1 = 0x5C2301;
			border_color2 = 0xA86820;
			border_color3 = 0x1A0A00;
		}
		int double_padding = listPadding << 1;
		graphics.setColor(border_color1);
		graphics.fillRect(itemsX - listPadding, itemsY - listPadding, listWidth + double_padding, listHeight + double_padding);
		graphics.setColor(border_color2);
		graphics.drawRect(itemsX - listPadding - 1, itemsY - listPadding - 1, listWidth + double_padding + 1, listHeight + double_padding + 1);
		graphics.setColor(border_color3);
		graphics.drawRect(itemsX - listPadding - 2, itemsY - listPadding - 2, listWidth + double_padding + 3, listHeight + double_padding + 3);
	}
}
