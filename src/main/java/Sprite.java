import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite — one sprite definition read from pack 1 (one table a sprite).
 *
 * <p>Modules are coloured rectangles (the art is a blank placeholder); frames place modules as
 * parts; animation frames pick a frame with a delay, flip flags and an offset; sequences are runs
 * of animation frames. A font sprite draws text in the device font, in the colour of its palette.
 * Flip flags: 1 mirrors X, 2 mirrors Y.</p>
 */
public final class Sprite {

    // Modules
    short[] partWidths;
    short[] partHeights;
    int[] cellColors;
    private byte[] cellTypes;

    // Frames and their parts
    int[] partStarts;
    int[] partCounts;
    private byte[] partModules;
    byte[] partFlags;
    short[] partX;
    short[] partY;

    // Animation frames and sequences (sequenceStarts has one entry past the last sequence)
    int[] sequenceStarts;
    byte[] partOffsets;
    private byte[] frameDelays;
    byte[] frameFlags;
    short[] frameOffsetX;
    short[] frameOffsetY;

    /** Alpha 0-255 the next draw uses (255 opaque). */
    short alpha = 255;

    /** Palette 0 is cellColors; palette k > 0 is row 4 + k of the sprite's table. */
    private int[][] palettes;
    private int palette;

    private static final byte[][] imageSlots = new byte[10][];
    private static final int[] stringSlots = new int[10];

    /** Reads sprite table {@code table} of pack 1: modules, parts, frames, animation frames, sequences, palettes. */
    Sprite(int table) {
        int[] row = GameCanvas.readRow(1, table, 0);
        int n = row.length / 4;
        cellTypes = new byte[n];
        partWidths = new short[n];
        partHeights = new short[n];
        cellColors = new int[n];
        for (int m = 0; m < n; m++) {
            cellTypes[m] = (byte) row[m * 4];
            partWidths[m] = (short) row[m * 4 + 1];
            partHeights[m] = (short) row[m * 4 + 2];
            cellColors[m] = row[m * 4 + 3];
        }
        row = GameCanvas.readRow(1, table, 1);
        n = row.length / 4;
        partModules = new byte[n];
        partFlags = new byte[n];
        partX = new short[n];
        partY = new short[n];
        for (int p = 0; p < n; p++) {
            partModules[p] = (byte) row[p * 4];
            partFlags[p] = (byte) (row[p * 4 + 1] | (row[p * 4] >> 2 & 0xC0));
            partX[p] = (short) row[p * 4 + 2];
            partY[p] = (short) row[p * 4 + 3];
        }
        partCounts = GameCanvas.readRow(1, table, 2);
        partStarts = startsOf(partCounts);
        row = GameCanvas.readRow(1, table, 3);
        n = row.length / 5;
        partOffsets = new byte[n];
        frameDelays = new byte[n];
        frameFlags = new byte[n];
        frameOffsetX = new short[n];
        frameOffsetY = new short[n];
        for (int f = 0; f < n; f++) {
            partOffsets[f] = (byte) row[f * 5];
            frameDelays[f] = (byte) row[f * 5 + 1];
            frameFlags[f] = (byte) row[f * 5 + 2];
            frameOffsetX[f] = (short) row[f * 5 + 3];
            frameOffsetY[f] = (short) row[f * 5 + 4];
        }
        sequenceStarts = startsOf(GameCanvas.readRow(1, table, 4));
        palettes = new int[GameCanvas.rowCount(1, table) - 4][];
        palettes[0] = cellColors;
        for (int k = 1; k < palettes.length; k++) {
            palettes[k] = GameCanvas.readRow(1, table, 4 + k);
        }
    }

    /** Running sums: entry i is the sum of counts before i; one entry more than counts. */
    private static int[] startsOf(int[] counts) {
        int[] starts = new int[counts.length + 1];
        for (int i = 0; i < counts.length; i++) {
            starts[i + 1] = starts[i] + counts[i];
        }
        return starts;
    }

    final int getCellType(int m) {
        return cellTypes[m];
    }

    /** Module of part i of the frame, low 8 bits; bits 0xC0 of the part flags give bits 8-9. */
    final int getPartIndex(int frame, int i) {
        return partModules[partStarts[frame] + i] & 0xFF;
    }

    final int getFrameDelay(int seq, int i) {
        return frameDelays[sequenceStarts[seq] + i];
    }

    final int getSequenceLength(int seq) {
        return sequenceStarts[seq + 1] - sequenceStarts[seq];
    }

    final int getOffsetX(int m) {
        return partWidths[m];
    }

    final int getOffsetY(int m) {
        return partHeights[m];
    }

    final void setRenderKey(int key) {
        palette = key;
    }

    final void setPalette(int p) {
        palette = p;
    }

    /** Draws animation frame i of the sequence at x, y; the frame's flip flags are or-ed with flags. */
    final void drawSequence(Graphics g, int seq, int i, int x, int y, int flags) {
        int af = sequenceStarts[seq] + i;
        int fl = (frameFlags[af] & 0xFF) | flags;
        int frame = partOffsets[af] & 0xFF;
        for (int k = 0; k < partCounts[frame]; k++) {
            int p = partStarts[frame] + k;
            int m = getPartIndex(frame, k) | ((partFlags[p] & 0xC0) << 2);
            int dx = (fl & 1) != 0 ? x - frameOffsetX[af] - partX[p] - partWidths[m] : x + frameOffsetX[af] + partX[p];
            int dy = (fl & 2) != 0 ? y - frameOffsetY[af] - partY[p] - partHeights[m] : y + frameOffsetY[af] + partY[p];
            drawPart(g, m, dx, dy, partFlags[p]);
        }
    }

    /** Draws module m with its top left at x, y; hit-box modules (the special colour) are not drawn. */
    final void drawPart(Graphics g, int m, int x, int y, int flags) {
        int color = palettes[palette][m];
        if (GameCanvas.isSpecialColor(cellColors[m])) {
            return;
        }
        if (cellTypes[m] == 1) {
            g.setColor(color);
            g.drawRect(x, y, partWidths[m] - 1, partHeights[m] - 1);
        } else if (alpha < 255) {
            GameCanvas.fillAlphaRect(g, x, y, partWidths[m], partHeights[m], color, 255 - alpha);
        } else {
            g.setColor(color);
            g.fillRect(x, y, partWidths[m], partHeights[m]);
        }
    }

    // ==================== Text ====================

    /** Fills image slot k, which text refers to as ^k. */
    static void loadFrame(byte[] frame, int k) {
        imageSlots[k] = frame;
    }

    /** Fills string slot k with a text entry id, which text refers to as %k. */
    static void setStringId(int id, int k) {
        stringSlots[k] = id;
    }

    /** The text with its slot escapes replaced by what the slots hold. */
    private static String expand(byte[] text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length; i++) {
            int c = text[i];
            if ((c == '%' || c == '^') && i + 1 < text.length) {
                int k = text[++i] - '0';
                sb.append(expand(c == '%' ? GameCanvas.getFrameBytes(stringSlots[k]) : imageSlots[k]));
            } else {
                sb.append((char) (c & 0xFF));
            }
        }
        return sb.toString();
    }

    private static Font font() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    final int getLayoutSize(byte[] text, int maxWidth, int color, int a, int b) {
        return font().stringWidth(expand(text));
    }

    final int getLayoutHeight(byte[] text, int width) {
        return font().getHeight();
    }

    final void drawLayout(Graphics g, byte[] text, int x, int y, int maxWidth, int width, int a, int b) {
        g.setFont(font());
        g.setColor(palettes[palette][0]);
        g.drawString(expand(text), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
