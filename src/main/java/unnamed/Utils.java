/*
 * Static helpers shared across the game: two off-screen drawing buffers and parsing of the
 * length-prefixed text that resource files carry, split by semicolons and spaces. They also draw
 * bitmap numbers and wrapped text, store values in single-record record stores, and encode arrays
 * in binary. initGraphics must run first, because readString reads into the buffer it allocates.
 * splitRecords reuses two shared index stacks and the number drawers share one digit array, so
 * calls to them must not interleave. openResource sets the shared dataStream, which callers read
 * and closeStream releases.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Utils {
  /**
   * Two screen-sized off-screen images; graphicsCtx holds the Graphics of each at the same index,
   * and initGraphics sets up both.
   */
  public static Image[] images;
  public static Graphics[] graphicsCtx;
  /**
   * Scratch bytes for readString, null until initGraphics allocates Config.stringBufferSize bytes.
   * A longer string makes readFully throw, and readString then returns null.
   */
  public static byte[] buffer;
  public static DataInputStream dataStream;
  public static int streamIndex;
  static {
    images = new Image[2];
    graphicsCtx = new Graphics[2];
    buffer = null;
  }
  private static Random random;
  /**
   * Delimiter-position stacks filled by indexDelimiters: rowIndex for record separators, colIndex
   * for the fields within one record.
   */
  private static IntStack rowIndex;
  private static IntStack colIndex;
  /**
   * Digit scratch for the number drawers, filled least significant digit first.
   */
  private static byte[] digits;
  private static int frameCounter;
  private static long startMillis;
  private static long offsetMillis;
  private static boolean[] alphanumeric;
  static {
    random = new Random(System.currentTimeMillis());
    rowIndex = new IntStack(256);
    colIndex = new IntStack(256);
    digits = new byte[9];
    frameCounter = 0;
    alphanumeric = new boolean[256];
    for (int i = 'a'; i <= 'z'; i++) {
      alphanumeric[i] = true;
    }
    for (int i = 'A'; i <= 'Z'; i++) {
      alphanumeric[i] = true;
    }
    for (int i = '0'; i <= '9'; i++) {
      alphanumeric[i] = true;
    }
  }

  private Utils() {
  }

  /**
   * Must run before readString or any drawing into graphicsCtx.
   */
  public static void initGraphics(){
    buffer=new byte[Config.stringBufferSize];
    images[0]=Image.createImage(Config.screenWidth,Config.screenHeight);
    images[1]=Image.createImage(Config.screenWidth,Config.screenHeight);
    graphicsCtx[0] = images[0].getGraphics();
    graphicsCtx[1] = images[1].getGraphics();
    graphicsCtx[0].setFont(Config.font);
    graphicsCtx[1].setFont(Config.font);
  }
  /**
   * Folds a random int into 0..range-1 using the absolute value and the remainder; a range of 0
   * throws ArithmeticException.
   */
  public static int randomInt(int range) {
    return Math.abs(random.nextInt()) % range;
  }
  /**
   * Pushes startIndex-1, then each delimiter position, then endIndex, so entries k and k+1 enclose
   * segment k. When splitting on a space, spaces between double quotes are skipped. The result is
   * one more than the number of delimiters found, which is the segment count.
   */
  private static int indexDelimiters(String dataString, char splitChar, int startIndex, int endIndex, IntStack stack) {
    boolean outsideQuotes = true;
    stack.top = 0;
    stack.push(startIndex - 1);
    for (int pos = startIndex; pos < endIndex; pos++) {
      char curChar = dataString.charAt(pos);
      if (splitChar == ' ' && curChar == '"') {
        outsideQuotes = !outsideQuotes;
      }
      if (outsideQuotes && curChar == splitChar) {
        stack.push(pos);
      }
    }
    stack.push(endIndex);
    return stack.top - 1;
  }

  public static Object[] splitRecords(String dataString, char recordSep, char fieldSep) {
    // There is one record per separator, so each record must end with ';'. For "1 2;3;",
    // separators at 3 and 5 give the stack -1,3,5,6 and two records, "1 2" and "3"; the empty tail
    // after the last ';' is dropped.
    int recordCount = indexDelimiters(dataString, recordSep, 0, dataString.length(), rowIndex) - 1;
    Object[] result = new Object[recordCount];
    for (int i = 0; i < result.length; i++) {
      // Record i runs from one past row entry i up to entry i+1; with a space separator, "1 2"
      // gives the fields "1" and "2".
      int fieldCount = indexDelimiters(dataString, fieldSep, rowIndex.get(i) + 1, rowIndex.get(i + 1), colIndex);
      String[] fieldArr = new String[fieldCount];
      for (int j = 0; j < fieldArr.length; j++) {
        int startCol = colIndex.get(j) + 1;
        // A double quote at either end of a field is cut off, so a quoted phrase that
        // indexDelimiters kept whole comes out without its quotes.
        boolean quotedStart = dataString.charAt(startCol) == '"';
        int endCol = colIndex.get(j + 1);
        boolean quotedEnd = dataString.charAt(endCol - 1) == '"';
        fieldArr[j] = dataString.substring(startCol + (quotedStart ? 1 : 0), endCol - (quotedEnd ? 1 : 0));
      }
      result[i] = fieldArr;
    }
    return result;
  }
  public static String readString(DataInputStream in) {
    try {
      int strLen = in.readUnsignedByte();
      // A zero length byte marks an absent string and yields null.
      if (strLen <= 0) return null;
      // 0xFF escapes to a two-byte length, which strings of 255 bytes or more need.
      if (strLen == 0xFF) {
        strLen = in.readUnsignedShort();
        strLen = (strLen & 0xFF) << 8 | (strLen >> 8); // stored little-endian
      }
      in.readFully(buffer, 0, strLen);
      return new String(buffer, 0, strLen, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }
  public static Object[] readStringArray(DataInputStream in) {
    String str = readString(in);
    // Returns one String[] row per ';'-terminated record, or null when the string is absent or
    // empty.
    if (str == null || str.length() <= 0) return null;
    else return splitRecords(str, ';', ' ');
  }
  /**
   * The parsed records fill the queue, so it starts full with the first record at its head.
   */
  public static RingBuffer readQueue(DataInputStream in) {
    String str = readString(in);
    if (str == null || str.length() <= 0) return null;
    else return new RingBuffer(splitRecords(str, ';', ' '));
  }
  public static short[] readShortArrayText(DataInputStream in) {
    Object[] strArray = readStringArray(in);
    if (strArray != null) {
      // Only the first record is read. Its fields are parsed as decimal and cast to short, so
      // 70000 would become 4464.
      String[] strArr = (String[]) strArray[0];
      short[] result = new short[strArr.length];
      for (int i = 0; i < strArr.length; i++) {
        result[i] = (short) Integer.parseInt(strArr[i]);
      }
      return result;
    } else {
      return null;
    }
  }
  public static int[] readIntArrayText(DataInputStream in) {
    Object[] strArray = readStringArray(in);
    if (strArray != null) {
      // Keeps full int values; a non-numeric field throws NumberFormatException out of the method.
      String[] strArr = (String[]) strArray[0];
      int[] result = new int[strArr.length];
      for (int i = 0; i < strArr.length; i++) {
        result[i] = Integer.parseInt(strArr[i]);
      }
      return result;
    } else {
      return null;
    }
  }
  public static void openResource(String resId, int subId) {
    if (subId == -1) {
      // getResourceAsStream is called on this class, so the path must be absolute to resolve
      // from the archive root.
      dataStream = new DataInputStream(Utils.class.getResourceAsStream(resId));
      streamIndex = -1;
      return;
    }
    StringBuffer sb = new StringBuffer(79);
    // Otherwise the path is resId up to its first dot, then a slash and the subId, then an
    // extension picked from the name. "/mapdata.bin" with 3 gives "/mapdata/3.map", a name
    // containing "scene" gets ".sce", and any other name gets ".png". resId must contain a dot, or
    // substring throws.
    sb.append(resId.substring(0, resId.indexOf("."))).append('/').append(subId);
    if (resId.indexOf("mapdata") > -1) {
      sb.append(".map");
    } else if (resId.indexOf("scene") > -1) {
      sb.append(".sce");
    } else {
      sb.append(".png");
    }
    dataStream = new DataInputStream(Utils.class.getResourceAsStream(sb.toString()));
    streamIndex = -1;
  }
  public static void closeStream() {
    if (dataStream != null) {
      try {
        dataStream.close();
        // dataStream is cleared only when close succeeds.
        dataStream = null;
      } catch (IOException ioex) {
        ioex.printStackTrace();
      }
    }
  }
  /**
   * After an optional leading minus, the digits in [start, end) are read right to left, each
   * multiplied by a growing power of ten. For example, "lv_-12" from 3 to 6 gives -12. Characters
   * are not checked, so the range must hold only digits.
   */
  public static int parseIntRange(String str, int start, int end) {
    int sign = 1;
    if (str.charAt(start) == '-') {
      sign = -1;
      start++;
    }
    int result = 0;
    int multiplier = 1;
    while (end-- > start) {
      result += (str.charAt(end) - '0') * multiplier;
      multiplier *= 10;
    }
    return result * sign;
  }
  private static int charWidth(char c) {
    // Characters above code 256 count at full font size, the rest at the narrow ASCII width.
    return c > 256 ? Config.fontSize : Config.asciiWidth;
  }
  public static int getStringWidth(String str) {
    if (str == null) return 0;
    int totalWidth = 0;
    for (int i = 0; i < str.length(); i++) {
      char curChar = str.charAt(i);
      // '|', '(' and ')' are markup that drawWrappedText consumes without drawing, so they take no
      // width.
      if (curChar == '|' || curChar == ')' || curChar == '(') continue;
      totalWidth += charWidth(curChar);
    }
    return totalWidth;
  }
  public static void drawNumberAscii(int number, boolean padZero, int align, Graphics g, int x, int y) {
    TileImage img = Assets.getImage("ascii");
    if (img == null) return;
    int absNum = Math.abs(number);
    int digitCount = 0;
    // Zero still yields one digit. The sign is dropped, so a negative number draws as its
    // magnitude.
    if (absNum == 0) {
      digits[digitCount++] = 0;
    } else {
      while (absNum > 0) {
        digits[digitCount++] = (byte) (absNum % 10);
        absNum /= 10;
      }
    }
    int startX = x;
    // align 1 centres on x and 2 right-aligns to x; for 305 with a width of 6 and align 2, drawing
    // starts at x-18.
    if (align == 1) startX -= Config.asciiWidth * digitCount / 2;
    else if (align == 2) startX -= Config.asciiWidth * digitCount;
    for (int i = digitCount - 1; i >= 0; i--) {
      // Digit d sits at frame d+15 of the "ascii" sheet, the same frame drawWrappedText reaches
      // for the character '0'+d through c-33.
      img.drawFrame(g, digits[i] + 15, startX, y + 1);
      startX += Config.asciiWidth;
    }
    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
  }

  public static void drawNumber(int number, int align, TileImage img, Graphics g, int x, int y) {
    int absNum = Math.abs(number);
    int digitCount = 0;
    if (absNum == 0) {
      digits[digitCount++] = 0;
    } else {
      while (absNum > 0) {
        digits[digitCount++] = (byte) (absNum % 10);
        absNum /= 10;
      }
    }
    // Here frames 0 to 9 are the digits themselves, and the spacing is the frame width of the
    // given image.
    int charWidth = img.getFrameWidth();
    int startX = x;
    if (align == 1) startX -= charWidth * digitCount / 2;
    else if (align == 2) startX -= charWidth * digitCount;
    for (int i = digitCount - 1; i >= 0; i--) {
      img.drawFrame(g, digits[i], startX, y);
      startX += charWidth;
    }
    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
  }

  public static int drawWrappedText(String text, int width, int startLine, int lineCount, Graphics g, int x, int y) {
    TileImage img = Assets.getImage("ascii");
    int currentLine = 0;
    int curX = x;
    // A width or line count of 0 means no limit and is taken as 999.
    if (width == 0) width = 999;
    if (lineCount == 0) lineCount = 999;
    g.setColor(0xffffff);
    for (int i = 0; i < text.length(); i++) {
      switch (text.charAt(i)) {
        case '(':
          // '(' switches to a highlight colour and ')' switches back to white; neither is drawn.
          g.setColor(16773250);
          break;
        case ')':
          g.setColor(16777215);
          break;
        case '|':
          curX = x;
          // '|' forces a new line. Lines before startLine are counted but do not move y, so the
          // first visible line lands at the given y.
          if (currentLine >= startLine) y += Config.lineHeight;
          currentLine++;
          break;
        default:
          int charWidth = charWidth(text.charAt(i));
          // Wrapping is per character, not per word: a glyph that would cross x+width starts the
          // next line.
          if (curX + charWidth > x + width) {
            curX = x;
            if (currentLine >= startLine) y += Config.lineHeight;
            currentLine++;
          }
          if (currentLine >= startLine && currentLine <= startLine + lineCount - 1) {
            char c = text.charAt(i);
            if (c != ' ') {
              // Codes above 255 are drawn with the font and the rest come from the "ascii" sheet,
              // where frame c-33 puts '!' at 0. Spaces only advance.
              if (c > 255) {
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                g.drawChar(c, curX, y, 0);
              } else {
                img.drawFrame(g, c - 33, curX, y + 1);
              }
            }
          }
          curX += charWidth;
          break;
      }
    }
    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    // Returns the total number of lines the text spans, drawn or not.
    return currentLine + 1;
  }
  public static void fillItems(Vector target, String[] names, String[] descriptions, int[] types) {
    // Adds one item per name. descriptions and types may be null, giving empty descriptions and a
    // menuIndex of -1; when present, they need at least names.length entries.
    target.removeAllElements();
    for (int i = 0; i < names.length; i++) {
      IconItem item = new IconItem(0, (byte) 0, names[i], descriptions == null ? "" : descriptions[i], (short) 0, null, null);
      item.menuIndex = (byte) (types == null ? -1 : types[i]);
      target.addElement(item);
    }
  }
  public static int signum(int value) {
    if (value > 0) {
      return 1;
    } else if (value < 0) {
      return -1;
    } else {
      return 0;
    }
  }
  public static int parseSuffixInt(String str) {
    int underscoreIndex;
    // Without an underscore the result is -1; otherwise the text after the first underscore is
    // parsed, so "other_2" gives 2.
    if ((underscoreIndex = str.indexOf('_', 0)) < 0) {
      return -1;
    }
    return parseIntRange(str, underscoreIndex + 1, str.length());
  }
  public static long getElapsedTime() {
    // Returns the time since the last setTimeBase plus the base it was given: after
    // setTimeBase(5000), two seconds later this returns 7000.
    return System.currentTimeMillis() - startMillis + offsetMillis;
  }
  public static int expToNextLevel(int level) {
    // The experience needed for the next level, rising with the level: for example level 2 gives
    // 2*12*30+30 = 750.
    return level * 12 * (level + 28) + 30;
  }
  /**
   * Limits value to 0..max; a negative value gives 0 before max is checked.
   */
  public static int clamp(int value, int max) {
    if (value < 0) {
      return 0;
    } else {
      if (value > max) {
        return max;
      } else {
        return value;
      }
    }
  }
  public static void drawStatBars(Hero hero, boolean isEnemy, boolean showNumbers, boolean showLabel, Graphics g, int x, int y, int width, int height) {
    int current;
    int maximum;
    int barColor;
    int bgColor;
    // The flag picks which pair of stats and colours is shown. The whole bar is filled in
    // barColor, then the share current/maximum is painted over it in bgColor.
    if (isEnemy) {
      current = hero.getStat(3, 0);
      maximum = hero.getStat(2, 3);
      barColor = 0xff0000;
      bgColor = 0xffffad;
    } else {
      current = hero.getStat(5, 0);
      maximum = hero.getStat(4, 3);
      barColor = 0x4545ae;
      bgColor = 0x28c6d1;
    }
    int offsetY = 0;
    // With numbers on, a flag frame, the current value, frame 10 of "statenum" and the maximum are
    // drawn in a row, and the bar moves 7 pixels down.
    if (showNumbers) {
      TileImage numberImg = Assets.getImage("statenum");
      TileImage labelImg = Assets.getImage("flag");
      if (isEnemy) {
        labelImg.drawFrame(g, 2, x - 2, y);
      } else {
        labelImg.drawFrame(g, 3, x - 2, y);
      }
      drawNumber(current, 0, numberImg, g, x + 8, y);
      numberImg.drawFrame(g, 10, x + 29, y);
      drawNumber(maximum, 0, numberImg, g, x + 33, y);
      offsetY += 7;
    }
    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    g.setColor(3606022);
    g.drawRect(x - 1, y + offsetY, width + 1, 3);
    g.setColor(barColor);
    g.fillRect(x, y + offsetY + 1, width, 2);
    g.setColor(bgColor);
    int filledWidth = 0;
    if (hero != null) {
      // The filled width is current*width/maximum, raised to 1 when current is non-zero: 5 of 200
      // over 30 pixels gives 0, which becomes 1.
      if ((filledWidth = current * width / maximum) < 1 && current != 0) {
        filledWidth = 1;
      }
    }
    g.fillRect(x, y + offsetY + 1, filledWidth, 2);
  }
  /**
   * The edges stop one pixel short of each corner, leaving the corner pixels unset, and the
   * interior is filled in the same colour.
   */
  public static void drawBox(Graphics g, int x, int y, int width, int height) {
    int right = x + width;
    int bottom = y + height;
    g.drawLine(x + 1, y, right - 1, y);
    g.drawLine(x + 1, bottom, right - 1, bottom);
    g.drawLine(x, y + 1, x, bottom - 1);
    g.drawLine(right, y + 1, right, bottom - 1);
    g.fillRect(x + 1, y + 1, width - 1, height - 1);
  }
  public static void drawStars(IconItem item, Graphics g, int x, int y) {
    byte type = item.kind;
    // Only items of kind 10 to 19 show stars.
    if (type >= 10 && type < 20) {
      short packed = item.stats[2];
      TileImage starImg = Assets.getImage("star");
      int starWidth = starImg.getFrameWidth();
      // stats[2] packs the star count in its units digit and the frame index in the rest; 23
      // draws 3 stars of frame 2, right to left from x.
      int starCount = packed % 10;
      for (int i = 1; i <= starCount; i++) {
        starImg.drawFrame(g, packed / 10, x - i * (starWidth + 2), y + 3);
      }
      g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }
  }
  private static boolean deleteStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  /** Closes a store left open by a failed call; a store that never opened (null) is passed over. */
  private static void closeStore(RecordStore store) {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }
  public static boolean saveRecord(String name, byte[] data, int length) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      // Each store holds one record: the first save adds it and later saves overwrite record 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, length);
      } else {
        store.setRecord(1, data, 0, length);
      }
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      closeStore(store);
      return false;
    }
  }
  public static boolean overwriteRecord(String name, byte[] data, int length, boolean override) {
    // The old store is deleted first, whether or not it exists, so the new store holds only this
    // record.
    deleteStore(name);
    RecordStore store = null;
    try {
      // Authorization mode 1 (AUTHMODE_ANY) with writable false lets other suites open the store
      // read-only, as loadSharedRecord does.
      store = RecordStore.openRecordStore(name, true, 1, false);
      store.addRecord(data, 0, length);
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      closeStore(store);
      return false;
    }
  }
  public static byte[] loadRecord(String name) {
    RecordStore store = null;
    try {
      // Opening without create makes a missing store fail, so the result is null.
      store = RecordStore.openRecordStore(name, false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      return record;
    } catch (Exception e) {
      closeStore(store);
      return null;
    }
  }
  public static byte[] loadSharedRecord(String name, String vendorName, String suiteName) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, vendorName, suiteName);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      return record;
    } catch (Exception e) {
      closeStore(store);
      return null;
    }
  }
  public static void setTimeBase(long base) {
    offsetMillis = base;
    startMillis = System.currentTimeMillis();
  }
  public static void writeShortArray(DataOutputStream out, short[] array) throws IOException {
    if (array == null) {
      // A length of -1 stands for null, and readShortArray turns it back into null.
      out.writeInt(-1);
      return;
    }
    out.writeInt(array.length);
    for (int i = 0; i < array.length; i++) {
      out.writeShort(array[i]);
    }
  }
  public static short[] readShortArray(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0) return null;
    short[] result = new short[length];
    for (int i = 0; i < result.length; i++) {
      result[i] = in.readShort();
    }
    return result;
  }
  public static void writeIntArray(DataOutputStream out, int[] array) throws IOException {
    if (array == null) {
      // Uses the same -1 null marker as writeShortArray; readIntArray reads it back.
      out.writeInt(-1);
      return;
    }
    out.writeInt(array.length);
    for (int i = 0; i < array.length; i++) {
      out.writeInt(array[i]);
    }
  }
  public static int[] readIntArray(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0) return null;
    int[] result = new int[length];
    for (int i = 0; i < result.length; i++) {
      result[i] = in.readInt();
    }
    return result;
  }
  public static void saveUTF(String name, String value) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // writeUTF stores a two-byte length followed by modified UTF-8.
      dos.writeUTF(value);
    } catch (Exception e) {
    }
    byte[] data = baos.toByteArray();
    saveRecord(name, data, data.length);
  }
  public static String loadUTF(String name) {
    byte[] raw = loadRecord(name);
    try {
      // A missing store gives null raw data, which throws here, so the result is "".
      ByteArrayInputStream bais = new ByteArrayInputStream(raw);
      DataInputStream dis = new DataInputStream(bais);
      return dis.readUTF();
    } catch (Exception e) {
      return "";
    }
  }
  public static void saveInt(String name, int value) {
    saveUTF(name, String.valueOf(value));
  }
  public static int loadInt(String name) {
    String str = loadUTF(name);
    // With nothing stored the result is 0; a stored non-numeric string throws
    // NumberFormatException.
    return !str.equals("") ? Integer.parseInt(str) : 0;
  }
  public static boolean canMove(GameSprite sprite, int x, int y) {
    // The cell must lie inside the sprite's gridX by gridY map. Cells are row-major, so (3,2) on a
    // 10-wide grid is index 23, and values of 7 or more block movement.
    if (x >= 0 && x <= sprite.gridX - 1 && y >= 0 && y <= sprite.gridY - 1) {
      int idx = y * sprite.gridX + x;
      if (idx < 0 && idx >= sprite.mapData.length || sprite.mapData[idx] >= 7) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }
  public static void drawStripes(Graphics g, int offsetY) {
    for (int i = 0; i < 15; i++) {
      // Each band is full screen height but starts 26 pixels below the one before it, so later
      // bands cover all but the top 26 pixels of earlier ones.
      g.setColor(i % 2 == 0 ? 2759680 : 4469006);
      g.fillRect(0, i * 26 + offsetY, Config.screenWidth, Config.screenHeight);
    }
  }
  public static boolean inRect(int pointX, int pointY, short left, short top, short right, short bottom) {
    // Strict comparisons leave points on the border outside.
    return pointX > left && pointX < right && pointY > top && pointY < bottom;
  }
}
