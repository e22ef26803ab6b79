import javax.microedition.lcdui.Graphics;

/**
 * Animator — sprite/animation record.
 *
 * <p>Manages the rendering state of a single sprite instance: position, frame
 * animation, sequence playback, and optional effects (alpha, movement,
 * timed lifetime).</p>
 *
 * <h3>Flags bit layout:</h3>
 * <ul>
 *   <li>bit 0 (0x1) — X position is converted from world to screen space</li>
 *   <li>bit 1 (0x2) — Y position is converted from world to screen space</li>
 *   <li>bits 6-7 (0xC0) — clip to the clip rectangle when one is set (bit 6: world rect)</li>
 *   <li>bit 5 (0x20) — clip to the screen unless bit 4 (0x10) is set</li>
 *   <li>bit 12 (0x1000) — free slot when sequence ends</li>
 *   <li>bit 13 (0x2000) — hold last frame when sequence ends</li>
 *   <li>bit 14 (0x4000) — has lifetime (auto-free after {@link #lifeTicks} ticks)</li>
 *   <li>bit 24 (0x1000000) — not drawn</li>
 * </ul>
 *
 * @see Sprite
 */
public final class Animator {
    /** Flag bits controlling drawing and playback. */
    int flags;

    /** Sprite definition that is drawn. */
    Sprite animData;

    /** Current sequence ID being played. -1 = no sequence.
     * Accessible via {@link #getSequence()}. */
    int sequenceId;

    /** Sequence to switch to when the current one ends; -1 = none. */
    private int nextSequence;

    /** Current frame within sequence.
     * @see #changeSequence(int) */
    int frameIndex;

    /** Animation tick counter within current frame. */
    int tickCounter;

    /** Sequence loop counter — incremented each loop-back. */
    int loopCount;

    private byte[] rawData;

    /** X position. */
    int offsetX;

    /** Y position. */
    int offsetY;

    private Actor parent;

    /** Effect timer counter. */
    private int timeElapsed;

    /** Layer value passed to the sprite when drawing. */
    int layer;

    private int pauseTimer;

    private int fadeTimer;

    private int fadeStep;

    /** Lifetime in ticks when the 0x4000 flag is set — decremented every tick, auto-free at 0. */
    private int lifeTicks;

    /** Render key passed to the sprite before drawing. */
    int renderKey;

    int eventId;

    /** Remaining slide interpolation frames toward the origin. */
    private int slideFrames;

    /** Clip rectangle [x, y, w, h]. */
    private short[] clipRect;

    /** Set when clipping to the clip rectangle during the last draw. */
    private boolean clipped;

    /** The record's slot in the GameCanvas pool; {@link GameCanvas#freeRecordSlot(int)} frees it. */
    int slot;

    /** Alpha value 0-255; 0 skips drawing. */
    private int alpha;

    private short[] rectBuffer;

    private Animator chained = null;

    public Animator() {
        initDefaults();
        chained = null;
    }

    final void reset() {
        animData       = null;
        clipRect  = null;
        rawData   = null;
        sequenceId     = -1;
        initDefaults();
        flags     = 16;
        parent    = null;
        rectBuffer = null;
        chained   = null;
    }

    final boolean changeSequence(int sequence) {
        if (sequence != sequenceId) {
            sequenceId = sequence;
            frameIndex = 0;
            tickCounter = 0;
            loopCount = 0;
            nextSequence = -1;
            return true;
        }
        return false;
    }

    /**
     * Get the current sequence ID.
     *
     * @return Current sequence ID, or -1 if no sequence is active
     */
    public final int getSequence() {
        return sequenceId;
    }

    private void initDefaults() {
        layer         = 0;
        flags     = 0;
        sequenceId         = -1;
        nextSequence       = -1;
        frameIndex    = 0;
        tickCounter       = 0;
        loopCount         = 0;
        eventId     = -1;
        slideFrames     = 0;
        alpha              = 255;
        timeElapsed         = 0;
        pauseTimer           = 0;
        fadeStep         = 0;
        fadeTimer         = 0;
    }

    final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Set the next sequence to play after current sequence completes.
     * If the sequence is already playing, only sets the next sequence.
     * Otherwise, starts the new sequence immediately.
     *
     * @param sequence New sequence ID to play
     * @param next Next sequence to play after current completes
     * @return true if new sequence was started, false if already playing
     */
    final boolean setSequenceKeep(int sequence, int next) {
        if (sequence != sequenceId) {
            changeSequence(sequence);
            nextSequence = next;
            return true;
        }
        nextSequence = next;
        return false;
    }

    private static void applyClip(Graphics g, short[] rect) {
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Draw this animation at the given position.
     *
     * <p>Handles clip modes based on flag bits 4-7.</p>
     *
     * @param g   Graphics to render to
     * @param drawX Draw X position
     * @param drawY Draw Y position
     * @return true if drawing was performed, false if skipped
     */
    final boolean draw(Graphics g, int drawX, int drawY) {
        if (sequenceId == -1 || animData == null || alpha == 0 || (flags & 0x1000000) != 0) {
            return false;
        }

        animData.setRenderKey(renderKey);

        // Apply clip mode before drawing
        clipped = false;
        if ((flags & 0xC0) != 0 && clipRect != null) {
            clipped = true;
            if ((flags & 0x40) != 0) {
                // World rect converted to screen space
                short[] screenRect = new short[4];
                screenRect[0] = (short) GameCanvas.toScreenX(clipRect[0]);
                screenRect[1] = (short) GameCanvas.toScreenY(clipRect[1]);
                screenRect[2] = clipRect[2];
                screenRect[3] = clipRect[3];

                // Shrink the width by how far the converted X passes the camera-relative X
                if (screenRect[0] > clipRect[0] - (GameCanvas.cameraOffsetX - GameCanvas.centerX) + GameCanvas.viewX) {
                    int shift = screenRect[0] - (clipRect[0] - (GameCanvas.cameraOffsetX - GameCanvas.centerX) + GameCanvas.viewX);
                    screenRect[2] -= shift;
                    if (screenRect[2] < 0) {
                        screenRect[2] = 0;
                    }
                }
                applyClip(g, screenRect);
            } else {
                applyClip(g, clipRect);
            }
        } else if ((flags & 0x10) == 0 && (flags & 0x20) != 0) {
            g.setClip(0, 0, 176, 220);
        }

        // Sync alpha to sprite data before drawing
        animData.alpha = (short) alpha;
        animData.drawSequence(g, sequenceId, frameIndex, drawX, drawY, layer);

        return true;
    }

    /**
     * Draw this animation using world coordinates with coordinate transforms.
     *
     * <p>Applies wrap-around, BIT0 camera transform, and BIT1 camera transform
     * before delegating to {@link #draw(Graphics, int, int)}.</p>
     *
     * @param g Graphics to render to
     * @return true if drawing was performed, false if skipped
     */
    final boolean draw(Graphics g) {
        int drawX = offsetX;
        int drawY = offsetY;

        // Wrap-around: shift X by whole wraps relative to the camera
        if ((flags & 3) != 0 && GameCanvas.fullCircle != -1 && drawX >= 0 && drawX < GameCanvas.fullCircle) {
            int half = -176;
            if (drawX < GameCanvas.fullCircle >> 1) {
                half = 88;
            }
            int wraps = (GameCanvas.getCameraX() + half) / GameCanvas.fullCircle;
            if (GameCanvas.getCameraX() + half < 0) {
                --wraps;
            }
            drawX += wraps * GameCanvas.fullCircle;
        }

        // BIT0: convert X from world to screen space
        if ((flags & 1) != 0) {
            drawX = drawX - (GameCanvas.cameraOffsetX - GameCanvas.centerX) + GameCanvas.viewX;
        }

        // BIT1: convert Y from world to screen space
        if ((flags & 2) != 0) {
            drawY = drawY - (GameCanvas.cameraOffsetY - GameCanvas.centerY) + GameCanvas.viewY;
        }

        return draw(g, drawX, drawY);
    }

    /**
     * Update this animation — advance frame, handle loop/end logic, apply effects.
     */
    final void tick() {
        // Timed alpha effect
        if (timeElapsed++ < 0) {
            int value = 0 + 0 * timeElapsed / 0;
            alpha = GameCanvas.clampIndex(value, 0, 255);
        }

        // Slide interpolation toward the origin
        if (slideFrames != 0) {
            offsetX += (0 - offsetX) / slideFrames;
            offsetY += (0 - offsetY) / slideFrames;
            slideFrames--;
        }

        // BIT14: lifetime auto-free
        if ((flags & 0x4000) != 0) {
            if (lifeTicks > 0) {
                --lifeTicks;
            }
            if (lifeTicks <= 0) {
                GameCanvas.freeRecordSlot(slot);
                return;
            }
        }

        // Scaled frame delay
        int frameDelay = ((animData.getFrameDelay(sequenceId, frameIndex) * 15 << 8) / 15) >> 8;
        ++tickCounter;
        if (tickCounter >= frameDelay) {
            tickCounter = 0;
            ++frameIndex;

            // Check if sequence complete
            if (frameIndex >= animData.getSequenceLength(sequenceId)) {
                // Chain sequence if a next one is set
                if (nextSequence >= 0) {
                    changeSequence(nextSequence);
                    return;
                }

                // BIT12: free slot at the end
                if ((flags & 0x1000) != 0) {
                    GameCanvas.freeRecordSlot(slot);
                    return;
                }

                // BIT13: hold last frame
                if ((flags & 0x2000) != 0) {
                    frameIndex = animData.getSequenceLength(sequenceId) - 1;
                    return;
                }

                // Loop back
                frameIndex = 0;
                ++loopCount;
            }
        }
    }

    /**
     * Shift the Y position of this animation.
     */
    final void shiftY(int dy) {
        offsetY += dy;
    }

    /**
     * Set flag bits.
     */
    final void addFlags(int bits) {
        flags |= bits;
    }

    /**
     * Clear BIT13 flag (hold last frame).
     */
    final void clearLoopFlag(int flag) {
        flags &= ~0x2000;
    }

    /**
     * @return always false
     */
    final boolean isHidden() {
        return false;
    }

    public static int getZeroOffset() {
        return 0;
    }

    public static int getZeroIndex() {
        return 0;
    }

}
