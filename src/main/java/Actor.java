/*
 * Places one game object from a record in area data: 16-bit fields at dataOffset give its
 * position, sprite and starting sequence, and an Animator record from the GameCanvas pool draws
 * it. initialize must run first; update then copies the position into the Animator and paint draws
 * it. getBounds merges the sprite parts of the current frame into one box, and hasFlag tests a bit
 * of a flag field chosen by the play kind.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

    protected int[] position;
    private int groupIndex;
    private int dataIndex;
    private int dataOffset;
    /**
     * 0 means idle, 1 running and 2 done, as the isState methods test; the constructor sets 0 and
     * start sets 1.
     */
    private int state;
    public int anchorX;
    public int anchorY;

    protected Animator animation;

    public Actor() {
        position = new int[2];
        state = 0;
    }

    protected final void setState(int newState) {
        state = newState;
    }

    /**
     * Read a 16-bit little-endian value from the area data (GameCanvas.getAreaData).
     * Formula: GameCanvas.getAreaData(dataIndex)[dataOffset + (index << 1)] | (next << 8)
     */
    private int readShortAt(int index) {
        // Field index i sits at byte dataOffset + 2i; the (short) cast sign-extends, so bytes
        // 0x34, 0xFF give -204, not 65332.
        byte[] data = GameCanvas.getAreaData(dataIndex);
        int pos = dataOffset + (index << 1);
        return (short) ((data[pos++] & 0xFF) | ((data[pos] & 0xFF) << 8));
    }

    protected final void initialize(int dataIndex, int dataOffset, int groupIndex) {
        this.groupIndex = groupIndex;
        this.dataIndex = dataIndex;
        this.dataOffset = dataOffset;

        // Fields 2 and 3 hold X and Y; with dataOffset 10, X comes from bytes 14 and 15.
        position[0] = readShortAt(2);
        position[1] = readShortAt(3);

        // A record from an earlier initialize goes back through releaseRecord first, so
        // re-initializing keeps one record per actor.
        if (animation != null) {
            GameCanvas.releaseRecord(animation);
            animation = null;
        }

        animation = GameCanvas.allocRecord();
        // Flags 3 make the Animator convert both X and Y from world to screen space when it draws.
        animation.addFlags(3);
        animation.animData = GameCanvas.getSprite(readShortAt(4));

        int seq = readShortAt(5);
        animation.changeSequence(seq);
    }

    final void update() {
        applyPosition();
    }

    protected final void applyPosition() {
        // Requires initialize to have run; before that animation is null and this call would
        // throw.
        animation.setOffset(position[0], position[1]);
    }

    public final void move(int unused1, int dy, boolean unused2) {
        // Only the stored Y changes; the Animator sees it on the next applyPosition.
        position[1] = position[1] + dy;
    }

    final void paint(Graphics graphics) {
        if (animation != null) {
            animation.draw(graphics);
        }
    }

    public static int doubleValue(int value) {
        return value << 1;
    }

    public static int getFixedOffset(int unused) {
        return 7 << 1;
    }

    public final int readSpriteField(int index) {
        return readShortAt(index);
    }

    public final int readFieldD(int index) {
        return readShortAt(7);
    }

    public final int readFieldE(int index) {
        return readShortAt(index);
    }

    public final int readFieldF(int index) {
        return readShortAt(index);
    }

    public final int getGroupIndex() {
        return groupIndex;
    }

    public final int getDataIndex() {
        return dataIndex;
    }

    public final int getDataOffset() {
        return dataOffset;
    }

    public final int getX() {
        return position[0];
    }

    public final void setX(int x) {
        position[0] = x;
    }

    public final int getY() {
        return position[1];
    }

    public final boolean isStateIdle() {
        return state == 0;
    }

    public final boolean isStateRunning() {
        return state == 1;
    }

    public final boolean isStateDone() {
        return state == 2;
    }

    public final boolean hasFlag(int flag) {
        // Play kind 6 reads the flag bits from field 9, every other kind from field 7; a field
        // value of 5 with flag 4 gives true.
        if (GameCanvas.playKind == 6) {
            return (readShortAt(9) & flag) != 0;
        }
        return (readShortAt(7) & flag) != 0;
    }

    public final void start(int unused) {
        state = 1;
    }

    public final void setFrame(int frame) {
        if (animation != null) {
            animation.changeSequence(frame);
        }
    }

    /**
     * Compute bounding box from sprite parts and return as [left, top, right, bottom].
     * Filters to only special-colored parts of cell type 1 or 2.
     */
    public final int[] getBounds() {
        int[] result = new int[4];
        Sprite sprite = animation.animData;
        int seqId = animation.sequenceId;
        // With no sequence, and likewise when no part passes the filters below, the box stays all
        // zeros.
        if (seqId == -1) return result;

        // frameIndex counts within the sequence, so adding the sequence's start gives the frame's
        // index across the whole sprite.
        int frameIdx = animation.frameIndex + sprite.sequenceStarts[seqId];
        int layer = animation.layer;
        int flags = sprite.frameFlags[frameIdx] & 0xFF;
        int eventId = layer | flags;

        short frameOffX = sprite.frameOffsetX[frameIdx];
        short frameOffY = sprite.frameOffsetY[frameIdx];

        int partStart = sprite.partOffsets[frameIdx] & 0xFF;
        int startPart = sprite.partStarts[partStart];
        int count = sprite.partCounts[partStart];

        boolean first = true;

        for (int i = 0; i < count; i++) {
            int pi = startPart + i;
            int partFlags = sprite.partFlags[pi] & 0xFF;
            short offsetX = sprite.partX[pi];
            short offsetY = sprite.partY[pi];

            int cellRef = sprite.getPartIndex(partStart, i);
            // Bits 6 and 7 of the part flags become bits 8 and 9 of the cell index: ref 5 with
            // flags 0x40 gives 261.
            int cellIdx = cellRef | ((partFlags & 0xC0) << 2);
            int cellType = sprite.getCellType(cellIdx);

            // Only parts whose cell type is 1 or 2 and whose cell color is special count toward
            // the box.
            if (cellType != 1 && cellType != 2) continue;
            if (!GameCanvas.isSpecialColor(sprite.cellColors[cellIdx])) continue;

            int laps = GameCanvas.panoramaLaps(this);
            int wrappedX = GameCanvas.wrapCoordinate(laps + 1, position[0]);
            int animY = animation.offsetY;
            int[] rect = GameCanvas.makeBounds(partFlags, wrappedX, animY,
                                                        offsetX, offsetY,
                                                        sprite.partWidths[cellIdx], sprite.partHeights[cellIdx]);
            int width = rect[1] - rect[0];
            int height = rect[3] - rect[2];
            int[] adjusted = GameCanvas.adjustBounds(eventId, rect,
                                                               offsetX, offsetY,
                                                               frameOffX, frameOffY,
                                                               width, height);
            // adjusted[0] and adjusted[2] are kept as minimums in result[0] and result[1],
            // adjusted[1] and adjusted[3] as maximums in result[2] and result[3]; parts
            // [0,10,5,20] and [-4,6,8,30] give [-4,5,10,30].
            if (first) {
                // First matching part initializes the bounds
                result[0] = adjusted[0];
                result[2] = adjusted[1];
                result[1] = adjusted[2];
                result[3] = adjusted[3];
                first = false;
            } else {
                // Later parts widen the bounds
                if (result[0] > adjusted[0]) result[0] = adjusted[0];
                if (result[2] < adjusted[1]) result[2] = adjusted[1];
                if (result[1] > adjusted[2]) result[1] = adjusted[2];
                if (result[3] < adjusted[3]) result[3] = adjusted[3];
            }
        }

        return result;
    }
}
