package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Loads an image sheet and computes frame coordinates for tiled drawing
public final class TileImage {

    private Image image;
    private boolean tiled;
    private int frameWidth;
    private int frameHeight;
    private short[] offsetX;
    private short[] offsetY;

    // Builds the frame offset tables for grid-layout spritesheets
    private void computeFrames() {
        // Leftover pixels beyond whole frames are ignored. Frames are numbered row by row from the
        // top left.
        int cols = image.getWidth() / frameWidth;
        int rows = image.getHeight() / frameHeight;
        offsetX = new short[cols * rows];
        offsetY = new short[cols * rows];
        int idx = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                offsetX[idx] = (short) (c * frameWidth);
                offsetY[idx] = (short) (r * frameHeight);
                idx++;
            }
        }
    }

    // Loads a single image without tiling
    public TileImage(DataInputStream in, int sizeHint) {
        image = readImage(in, sizeHint);
    }

    // Loads a tiled spritesheet with explicit frame dimensions
    public TileImage(DataInputStream in, int sizeHint, int frameW, int frameH) {
        tiled = true;
        frameWidth = frameW;
        frameHeight = frameH;
        image = readImage(in, sizeHint);
        computeFrames();
    }

    // Loads a spritesheet that packs columnCount frames horizontally
    public TileImage(DataInputStream in, int sizeHint, int columnCount) {
        tiled = true;
        image = readImage(in, sizeHint);
        // Any remainder from integer division is dropped, so odd widths lose their rightmost
        // columns.
        frameWidth = image.getWidth() / columnCount;
        frameHeight = image.getHeight();
        computeFrames();
    }

    /**
     * The image is decoded from a shared buffer. sizeHint > 0 reads exactly that many bytes, and
     * otherwise reads go on until the end of the stream or the buffer length. A failed read leaves
     * len at 0.
     */
    private static Image readImage(DataInputStream in, int sizeHint) {
        int len = 0;
        try {
            if (sizeHint > 0) {
                in.readFully(Utils.buffer, 0, sizeHint);
                len = sizeHint;
            } else {
                int n;
                while (len < Utils.buffer.length && (n = in.read(Utils.buffer, len, Utils.buffer.length - len)) > 0) {
                    len += n;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            len = 0;
        }
        return Image.createImage(Utils.buffer, 0, len);
    }

    public final int getFrameWidth() {
        if (tiled) {
            return frameWidth;
        }
        return image.getWidth();
    }

    public final int getFrameHeight() {
        if (tiled) {
            return frameHeight;
        }
        return image.getHeight();
    }

    public final void draw(Graphics gfx, int x, int y) {
        gfx.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        gfx.drawImage(image, x, y, 0);
    }

    public final void drawFrame(Graphics gfx, int frameIdx, int x, int y) {
        // The clip limits drawing to one frame, and the sheet is shifted so the chosen frame sits
        // at x, y. This needs a tiled sheet, because offsetX is null otherwise.
        gfx.setClip(x, y, frameWidth, frameHeight);
        gfx.drawImage(image, x - offsetX[frameIdx], y - offsetY[frameIdx], 0);
    }
}
