package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Key state shared by all panels. Raw key codes are mapped to game codes: 1 map menu (left soft
 * key), 2 up, 3 down, 4 left, 5 right, 6 fire/ok, 7 back/menu (right soft key), 8 '*', 9 '0' and
 * 10 '#'. A code stays pressed until its key is released or clear() is called; callers clear
 * after acting to make a key one-shot.
 */
public final class Input {

	/**
	 * Bit n is game code n; bit 0 stands for the raw key code reported by getKeyCode().
	 */
	private static int held;

	/**
	 * Held bits whose key is already up. They are dropped at the end of the frame in which a
	 * caller read them, or at the second frame end if none did, so a tap shorter than a frame is
	 * still seen.
	 */
	private static int released;
	/**
	 * seen holds the codes read since the last frame end; stale holds released bits that already
	 * lived through one frame end.
	 */
	private static int seen;
	private static int stale;

	/**
	 * The game code of the newest key still held, and the raw code of the last key pressed.
	 */
	private static byte key;
	private static int keyCode;

	/**
	 * The raw code a touch is holding down, 0 if none.
	 */
	private static int pointerKey;

	private Input() {
	}

	/**
	 * Maps a raw key code to its bits; the left soft key is both 1 (menu on the map) and 6 (ok in
	 * the lists, whose "okcancel" icons sit over the soft keys).
	 */
	private static int mask(int raw) {
		switch (raw) {
		case -1:
		case '2':
			return 1 << 2;
		case -2:
		case '8':
			return 1 << 3;
		case -3:
		case '4':
			return 1 << 4;
		case -4:
		case '6':
			return 1 << 5;
		case -5:
		case '5':
			return 1 << 6;
		case -6:
			return 1 << 1 | 1 << 6;
		case -7:
			return 1 << 7;
		case '*':
			return 1 << 8;
		case '0':
			return 1 << 9;
		case '#':
			return 1 << 10;
		default:
			return 0;
		}
	}

	/**
	 * Called from keyPressed and keyReleased.
	 *
	 * @param pressed true for a press.
	 * @param raw the MIDP key code.
	 */
	public static synchronized void onKey(boolean pressed, int raw) {
		int bits = mask(raw);
		if (pressed) {
			// Bit 0 marks that some raw key is down, so getKeyCode can report it even for an
			// unmapped key.
			bits |= 1;
			held |= bits;
			// A new press cancels a pending release, so a quick re-press within one frame keeps
			// the key held.
			released &= ~bits;
			stale &= ~bits;
			keyCode = raw;
			// bits == 1 means an unmapped key: only bit 0 is set and the reported game code stays
			// as it was.
			if (bits != 1) {
				// the lowest code is the one getKey reports: 1 for the left soft key
				key = lowest(bits);
			}
		} else {
			// Bit 0 goes only with the last raw key pressed; releasing an older key leaves it set.
			if (raw == keyCode) {
				bits |= 1;
			}
			// Only held bits are marked, so releasing a key that was never pressed changes
			// nothing.
			released |= bits & held;
		}
	}

	/**
	 * A touch in a bottom corner acts as that soft key, anywhere else as fire.
	 *
	 * @param x canvas x.
	 * @param y canvas y.
	 * @param pressed true when the pointer goes down.
	 */
	public static synchronized void onPointer(int x, int y, boolean pressed) {
		// Each touch ends the previous touch key first, so a touch key is never held twice.
		if (pointerKey != 0) {
			onKey(false, pointerKey);
			pointerKey = 0;
		}
		if (!pressed) {
			return;
		}
		// Canvas to game coordinates; with offset 0 and scale 2, x 100 becomes 50.
		x = (x - Config.offsetX) / Config.scale;
		y = (y - Config.offsetY) / Config.scale;
		// Corners are a fifth of the width wide and reach up an eighth of the height: on 240x320,
		// 48 wide from y 279.
		int w = Config.screenWidth / 5;
		int top = Config.screenHeight - Config.screenHeight / 8 - 1;
		if (Utils.inRect(x, y, (short) -1, (short) top, (short) w, (short) (Config.screenHeight + 1))) {
			pointerKey = -6;
		} else if (Utils.inRect(x, y, (short) (Config.screenWidth - w - 1), (short) top, (short) (Config.screenWidth + 1),
				(short) (Config.screenHeight + 1))) {
			pointerKey = -7;
		} else {
			pointerKey = -5;
		}
		onKey(true, pointerKey);
	}

	/**
	 * Draws nothing. It runs once per frame after everything else is drawn, so it also ends the
	 * input frame: released keys that were read are dropped here.
	 *
	 * @param g the canvas graphics.
	 */
	public static synchronized void paint(Graphics g) {
		// A released bit goes once it was read this frame or was already stale; the rest become
		// stale, so an unread tap lasts two frame ends.
		int drop = released & (seen | stale);
		held &= ~drop;
		released &= ~drop;
		stale = released;
		seen = 0;
		// The newest key is up: report the lowest game code still held, ignoring bit 0.
		if ((held & 1 << key) == 0) {
			key = lowest(held & ~1);
		}
		if ((held & 1) == 0) {
			keyCode = 0;
		}
	}

	/**
	 * @param code a game code.
	 * @return true while the code is held.
	 */
	public static synchronized boolean isPressed(int code) {
		// Only codes 1..30 are tracked; 0 is the raw-key bit, not a game code.
		if (code <= 0 || code > 30 || (held & 1 << code) == 0) {
			return false;
		}
		seen |= 1 << code;
		return true;
	}

	/**
	 * @return the game code of the held key, 0 if none.
	 */
	public static synchronized byte getKey() {
		if (key != 0) {
			// Reading marks the code seen, so its release is dropped at the next frame end.
			seen |= 1 << key;
		}
		return key;
	}

	/**
	 * @return the raw code of the held key for the payment library, 0 if none.
	 */
	public static synchronized byte getKeyCode() {
		if ((held & 1) == 0) {
			return 0;
		}
		seen |= 1;
		// The cast keeps the low 8 bits; negative MIDP codes such as -6 come through unchanged.
		return (byte) keyCode;
	}

	/**
	 * @return the held arrow as a sprite direction: 0 up, 1 right, 2 down, 3 left, -1 none.
	 */
	public static int getPressedDirection() {
		switch (getKey()) {
		case 2:
			return 0;
		case 5:
			return 1;
		case 3:
			return 2;
		case 4:
			return 3;
		default:
			return -1;
		}
	}

	/**
	 * Forgets every key until the next press.
	 */
	public static synchronized void clear() {
		held = 0;
		released = 0;
		seen = 0;
		stale = 0;
		key = 0;
		keyCode = 0;
	}

	private static byte lowest(int bits) {
		// Scans codes 1..30 only; returns 0 when none of them is set.
		for (byte code = 1; code < 31; code++) {
			if ((bits & 1 << code) != 0) {
				return code;
			}
		}
		return 0;
	}
}
