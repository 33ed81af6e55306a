package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Screen layout and handset settings for a 240x320 phone. The text metrics are layout values:
 * text is drawn one character at a time at these fixed advances, so they need not match the real
 * font, and the panels are sized to fit them.
 */
public final class Config {

	/**
	 * The logical screen every panel draws on.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;

	/**
	 * When true, the logical screen is drawn to a back buffer and copied with every pixel doubled;
	 * scale must then be 2.
	 */
	public static boolean doubleScale = false;
	/**
	 * init multiplies the screen size by scale to find the edges, so scale must be set first.
	 */
	public static int scale = 1;

	/**
	 * The real canvas size, and the offset of the game area on it.
	 */
	public static int canvasWidth = 240;
	public static int canvasHeight = 320;
	/**
	 * Both offsets must be set before init, which derives the edges and letterbox from them.
	 */
	public static int offsetX;
	public static int offsetY;

	/**
	 * Where the game area ends on the canvas; letterbox is true when black bars must fill the
	 * rest. All three are set by init().
	 */
	public static int rightEdge = 240;
	public static int bottomEdge = 320;
	public static boolean letterbox;

	/**
	 * The system font, which draws all characters above 255.
	 */
	public static Font font;

	/**
	 * Height of a highlighted row and of a text line in a box.
	 */
	public static int fontHeight = 16;

	/**
	 * Advance between wrapped text lines; rowHeight is the same advance for the help pages.
	 */
	public static int lineHeight = 18;
	public static int rowHeight = 18;

	/**
	 * Advance of a full-width (CJK) character; fontSize is the same width for string measuring.
	 */
	public static int charWidth = 16;
	public static int fontSize = 16;

	/**
	 * Advance of a character from the "ascii" sheet (8x16 frames), and of a digit.
	 */
	public static int asciiWidth = 8;
	public static int digitWidth = 8;

	/**
	 * The font width handed to the payment library, also the text offset after a 16-px item
	 * icon.
	 */
	public static int fontWidth = 16;

	/**
	 * Height of the one-line banner at the bottom of the battle screen.
	 */
	public static int bannerHeight = 18;

	/**
	 * Size of the shared read buffer; it must hold the longest string and the largest image.
	 */
	public static int stringBufferSize = 0x10000;

	/**
	 * A garbage collection is forced about every gcInterval seconds.
	 */
	public static int gcInterval = 10;

	/**
	 * Handset type passed to the payment library.
	 */
	public static int deviceType = 0;

	/**
	 * Handset layout: the corner of the map menu icon, and whether the ok/cancel icons swap.
	 */
	public static boolean menuOnRight = false;
	public static boolean mirrored = false;

	/**
	 * Pixel step per tick, by sprite speed; each entry divides the 16-px tile.
	 */
	public static byte[] stepSizes = { 1, 2, 4, 8 };

	/**
	 * Ticks per animation frame, by sprite animation speed.
	 */
	public static byte[] shapeIndexMap = { 1, 2, 4, 8 };

	/**
	 * The same steps as stepSizes, for the script command "cspeed".
	 */
	public static byte[] speedTable = { 1, 2, 4, 8 };

	/**
	 * The same delays as shapeIndexMap, for the script command "aspeed".
	 */
	public static byte[] animSpeedTable = { 1, 2, 4, 8 };

	private Config() {
	}

	/**
	 * Picks the font and works out the edges of the game area; must run before
	 * Utils.initGraphics().
	 */
	public static void init() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// Example: offsetX 8, screenWidth 240 and scale 1 give rightEdge 248; offset 0 with scale
		// 2 gives 480.
		rightEdge = offsetX + screenWidth * scale;
		bottomEdge = offsetY + screenHeight * scale;
		// letterbox depends only on the offsets, not on the canvas size.
		letterbox = offsetX != 0 || offsetY != 0;
	}
}
