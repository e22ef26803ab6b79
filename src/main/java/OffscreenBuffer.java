import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * OffscreenBuffer — off-screen render buffer.
 *
 * <p>Implements a 208-pixel-wide off-screen image buffer with clip history
 * and a scroll offset helper.</p>
 */
final class OffscreenBuffer {

    // ==================== Instance Fields ====================

    /** Off-screen image buffer. */
    Image image;

    /** Graphics context for the image buffer. */
    Graphics bufferGraphics;

    /** Buffer width in pixels — always 208. */
    int bufferWidth;

    /** Buffer height in pixels. */
    int bufferHeight;

    /** Origin X position. */
    int originX;

    /** Origin Y position. */
    int originY;

    /** Clip region {x, y, width, height}. */
    int[] clipBounds;

    /** Whether the buffer has any content drawn. */
    boolean dirty;

    /** Clip history array (3 entries, each 4 elements: x, y, w, h). */
    int[][] history;

    /** Divisor of the scroll offset calculation, shared by all buffers. */
    private static int scrollDivisor = 0;

    // ==================== Constructor ====================

    /**
     * Constructs an off-screen buffer.
     *
     * @param width   unused; the buffer is always 208 pixels wide
     * @param height  Buffer height in pixels
     * @param originX Origin X
     * @param originY Origin Y
     */
    OffscreenBuffer(int width, int height, int originX, int originY) {
        if (this.image == null) {
            this.image = Image.createImage(208, height);
        }
        if (this.bufferGraphics == null) {
            this.bufferGraphics = this.image.getGraphics();
        }
        this.bufferWidth = 208;
        this.bufferHeight = height;
        this.originX = originX;
        this.originY = originY;
        this.clipBounds = new int[4];
        this.dirty = false;
        this.history = new int[3][4];
    }

    // ==================== Methods ====================

    /**
     * Draws the off-screen buffer image to a destination at the specified offset.
     *
     * @param graphics Target graphics context
     * @param x       X position on the target surface
     * @param y       Y position on the target surface
     */
    public final void blit(Graphics graphics, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the history tracking array and the dirty flag.
     */
    public final void clearHistory() {
        for (int i = 0; i < history.length; i++) {
            history[i][0] = Integer.MIN_VALUE;
        }
        dirty = false;
    }

    /**
     * Calculates the scroll offset for a position using the origin X and the scroll divisor.
     *
     * @return offset value
     */
    public final int scrollOffset(int i) {
        return -(i - i * GameCanvas.scaleValue(this.originX, 5) / scrollDivisor);
    }

    /**
     * Setter for the scroll divisor.
     *
     * @return The new value
     */
    static int setScrollDivisor(int value) {
        return scrollDivisor = value;
    }

    /**
     * Getter for the scroll divisor.
     */
    static int getScrollDivisor() {
        return scrollDivisor;
    }
}
