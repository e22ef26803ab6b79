/*
 * Plays the hunting scene through its menus and checks what the game draws and keeps: actor
 * positions on the wrapping panorama, the pause menu over the dimmed scene, its restart commands,
 * the Animator records, actor states and bounds, and the offscreen parallax buffer. The loop is
 * stopped at class start; newGame loads the main menu, picks Play and New game and draws one
 * frame, and most tests begin with it. Sprite and sky colours are probed at computed screen
 * points. Methods run in name order, so the z test, which quits the MIDlet, runs last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The play scene, its actors and records, the background buffer and the pause menu over it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * 24-bit colours of the deer, its head, the boar and the sky, which the pixel probes compare
     * against.
     */
    static final int DEER = 0x8B5A2B, DEER_HEAD = 0x6B4226, BOAR = 0x4A4A4A, SKY = 0x6A9FC8;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start(true);
    }

    static void newGame() {
        GameCanvas.loadScene(1);
        Emulator.pick("Play");
        Emulator.pick("New game");
        // One frame, so the scene is on screen before any pixel is read.
        Emulator.canvas.frame();
    }

    static Actor actor(int i) {
        return (Actor) GameCanvas.actors.elementAt(i);
    }

    @Test
    public void newGameDrawsTheAreaActorsWhereTheCameraPutsThem() {
        newGame();
        assertEquals(4, GameCanvas.currentScene);
        // New game runs as playKind 2 with four actors, and the first actor starts at the point
        // stored in area 0.
        assertEquals(2, GameCanvas.playKind);
        assertEquals(4, GameCanvas.actors.size());
        assertEquals(110, actor(0).getX());
        assertEquals(190, actor(0).getY());
        // camera x 60 at screen x 88: world 110 is screen 138
        assertEquals(DEER, Emulator.pixel(138, 175));
        // the boar at 690 on the 704 wide panorama wraps to -14: screen 14
        assertEquals(BOAR, Emulator.pixel(14, 165));
        // The top-left corner shows open sky.
        assertEquals(SKY, Emulator.pixel(5, 5));
    }

    @Test
    public void pauseMenuShowsTheSceneThroughItsBackgroundAndResumes() {
        newGame();
        Object first = actor(0);
        Emulator.press(Emulator.BACK);
        // Back during play opens pause scene 55, which repaints on every frame so the scene below
        // keeps showing, and it starts sequence 17 on record slot 1.
        assertEquals(55, GameCanvas.currentScene);
        assertTrue(GameCanvas.isGamePaused());
        assertTrue(GameCanvas.repaintAlways);
        assertEquals(17, GameCanvas.records[1].sequenceId);
        Emulator.canvas.frame();
        int dimmed = Emulator.pixel(5, 5);
        assertNotEquals(SKY, dimmed);
        // The dimmed corner differs from the sky but keeps more blue than red, with some blue
        // left.
        assertTrue((dimmed & 0xFF) > (dimmed >> 16 & 0xFF) && (dimmed & 0xFF) > 0);
        Emulator.pick("Resume");
        assertEquals(4, GameCanvas.currentScene);
        assertFalse(GameCanvas.menu.hasNodes() || GameCanvas.isGamePaused());
        // Resuming keeps the same actor objects, so the game goes on rather than restarting, and
        // the next frame shows the undimmed sky.
        assertSame(first, actor(0));
        Emulator.canvas.frame();
        assertEquals(SKY, Emulator.pixel(5, 5));
    }

    @Test
    public void restartsOfThePauseMenu() {
        newGame();
        // With the active animal cleared, Hunt again restarts as playKind 7 with five coins, no
        // active animal and four actors.
        HuntingAnimal.clearActiveAnimal((HuntingAnimal) actor(1));
        Emulator.press(Emulator.BACK);
        Emulator.pick("Hunt again");
        assertEquals(7, GameCanvas.playKind);
        assertEquals(4, GameCanvas.currentScene);
        assertNull(HuntingAnimal.activeAnimal);
        assertEquals(5, GameCanvas.coins);
        assertEquals(4, GameCanvas.actors.size());
        // A second Hunt again in the same game goes to scene 28 instead.
        Emulator.press(Emulator.BACK);
        Emulator.pick("Hunt again");
        assertEquals(28, GameCanvas.currentScene);
        GameCanvas.loadScene(1);
        Emulator.pick("Play");
        Emulator.pick("Choose area");
        Emulator.pick("Lake");
        Emulator.press(Emulator.BACK);
        // In the Lake game, Track again runs as playKind 8 in area 1 and clears record 1's
        // sequence; Practice then runs as playKind 9 with eight coins.
        Emulator.pick("Track again");
        assertEquals(8, GameCanvas.playKind);
        assertEquals(1, GameCanvas.currentArea);
        assertEquals(3, GameCanvas.actors.size());
        assertEquals(-1, GameCanvas.records[1].sequenceId);
        Emulator.press(Emulator.BACK);
        Emulator.pick("Practice");
        assertEquals(9, GameCanvas.playKind);
        assertEquals(8, GameCanvas.coins);
        assertEquals(3, GameCanvas.actors.size());
    }

    @Test
    public void animatorChainsHoldsFreesAndExpires() {
        // A pooled record with sprite 6's data: setSequenceKeep(0, 1) leads it from sequence 0 to
        // sequence 1 within six refreshes.
        Animator a = GameCanvas.allocRecord();
        a.animData = GameCanvas.getSprite(6);
        a.setSequenceKeep(0, 1);
        for (int i = 0; i < 6; i++) {
            GameCanvas.refreshRecord(a);
        }
        assertEquals(1, a.sequenceId);
        a.changeSequence(0);
        // With 0x2000 added, twelve refreshes leave it on frame 1; once the loop flag is cleared,
        // three more refreshes reach frame 0 and count one loop.
        a.addFlags(0x2000);
        for (int i = 0; i < 12; i++) {
            GameCanvas.refreshRecord(a);
        }
        assertEquals(1, a.frameIndex);
        a.clearLoopFlag(0);
        for (int i = 0; i < 3; i++) {
            GameCanvas.refreshRecord(a);
        }
        assertEquals(0, a.frameIndex);
        assertEquals(1, a.loopCount);
        // slot 5 as the pause scenes set it frees itself when its sequence ends
        GameCanvas.setSpriteState(5, 4865, -1, 17, -1);
        for (int i = 0; i < 8; i++) {
            GameCanvas.updateSprites(5);
        }
        assertEquals(-1, GameCanvas.records[5].sequenceId);
        // The freed slot 5 still holds sprite 7's data.
        assertSame(GameCanvas.getSprite(7), GameCanvas.records[5].animData);
        a.changeSequence(0);
        // With 0x4000, one refresh ends the record at sequence -1, and allocRecord hands that same
        // record out next.
        a.addFlags(0x4000);
        GameCanvas.refreshRecord(a);
        assertEquals(-1, a.sequenceId);
        assertSame(a, GameCanvas.allocRecord());
    }

    @Test
    public void animatorWrapsOnThePanoramaFollowsTheCameraAndClips() {
        newGame();
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        Animator boar = actor(3).animation;
        // With camera y 100 the wrapped boar is found at screen y 175 instead of 165.
        GameCanvas.cameraOffsetY = 100;
        boar.draw(g);
        assertEquals(BOAR, pixel(image, 14, 175));
        GameCanvas.cameraOffsetX = 700;
        GameCanvas.cameraOffsetY = 110;
        boar.draw(g);
        // camera at 700: the boar is not wrapped and stands at 690 - 612
        assertEquals(BOAR, pixel(image, 78, 165));
        Animator deer = actor(0).animation;
        // A 10 by 10 clip keeps the deer drawn at 100, 100 off the image, which stays white, and
        // flags 0x30 do not change that; once bit 0x10 is cleared, the deer shows at 100, 85.
        g.setClip(0, 0, 10, 10);
        deer.draw(g, 100, 100);
        assertEquals(0xFFFFFF, pixel(image, 100, 85));
        deer.addFlags(0x30);
        deer.draw(g, 100, 100);
        assertEquals(0xFFFFFF, pixel(image, 100, 85));
        deer.flags &= ~0x10;
        deer.draw(g, 100, 100);
        assertEquals(DEER, pixel(image, 100, 85));
        // a clip flag with no clip rect given draws as if unclipped
        deer.addFlags(0x40);
        assertTrue(deer.draw(g, 100, 100));
        // Undoes the camera changes above for the tests that follow.
        GameCanvas.resetScroll();
    }

    static int pixel(Image image, int x, int y) {
        // Reads one pixel of an image the same way Emulator.pixel reads the screen.
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void actorsReadTheirRecordsByKindAndChangeState() {
        newGame();
        Actor deer = actor(0);
        // The deer reads 4 from field 4 of its sprite record, starts on sequence 1 with flag bits
        // 1 and 2 set, and hasFlag follows playKind: flag 1 under kind 2, flag 2 under kind 6.
        assertEquals(4, deer.readSpriteField(4));
        assertEquals(1, deer.animation.sequenceId);
        assertEquals(3, deer.animation.flags & 3);
        assertTrue(deer.hasFlag(1) && !deer.hasFlag(2));
        GameCanvas.playKind = 6;
        assertTrue(deer.hasFlag(2) && !deer.hasFlag(1));
        assertTrue(deer.isStateRunning());
        // stopActors puts the deer in its idle state, and thirty updates then leave its frame
        // unchanged.
        GameCanvas.stopActors(false);
        assertTrue(deer.isStateIdle());
        int frame = deer.animation.frameIndex;
        for (int i = 0; i < 30; i++) {
            GameCanvas.updateActors();
        }
        assertEquals(frame, deer.animation.frameIndex);
        GameCanvas.startActors(false);
        // State 2 lets pruneKillables drop the deer from the list and end its animation.
        deer.setState(2);
        GameCanvas.pruneKillables();
        assertEquals(3, GameCanvas.actors.size());
        assertEquals(-1, deer.animation.sequenceId);
        Animator old = actor(0).animation;
        // Re-initializing the actor that is now first gives it a new animation record and ends the
        // old one.
        actor(0).initialize(0, 20, 0);
        assertNotEquals(old, actor(0).animation);
        assertEquals(-1, old.sequenceId);
    }

    @Test
    public void actorBoundsLieWhereTheHitBoxIsDrawn() {
        newGame();
        // the deer faces left: its frames are flipped, the hit box 30 wide at -12 mirrors to -18
        assertArrayEquals(new int[] {92, 160, 122, 180}, actor(0).getBounds());
        int left = GameCanvas.toScreenX(92);
        // The head pixel lies one in from the top-left corner of the box, 12 lower on frames other
        // than 0.
        assertEquals(DEER_HEAD, Emulator.pixel(left + 1, GameCanvas.toScreenY(160) + 1 + (actor(0).animation.frameIndex == 0 ? 0 : 12)));
        // the wrapped boar: bounds where the wrapped drawing is
        int[] box = actor(3).getBounds();
        // 690 - 704 - 10 = -24, the wrapped x less 10, and the boar colour is drawn at that corner
        // of the box.
        assertEquals(690 - 704 - 10, box[0]);
        assertEquals(BOAR, Emulator.pixel(GameCanvas.toScreenX(box[0]), GameCanvas.toScreenY(box[1])));
    }

    @Test
    public void offscreenBufferScrollsByItsParallaxAndClearsItsHistory() {
        // A buffer asked for 176 wide with arguments 1 and 0 is built 208 wide.
        OffscreenBuffer buffer = new OffscreenBuffer(176, 40, 1, 0);
        assertEquals(208, buffer.image.getWidth());
        OffscreenBuffer.setScrollDivisor(64);
        // For camera 100 the offset is -50 with divisor 64 and -67 with divisor 96.
        assertEquals(-50, buffer.scrollOffset(100));
        OffscreenBuffer.setScrollDivisor(96);
        assertEquals(-67, buffer.scrollOffset(100));
        buffer.dirty = true;
        // clearHistory clears dirty and sets the first value of each of the three history entries
        // to Integer.MIN_VALUE.
        buffer.clearHistory();
        assertFalse(buffer.dirty);
        for (int i = 0; i < 3; i++) {
            assertEquals(Integer.MIN_VALUE, buffer.history[i][0]);
        }
    }

    @Test
    public void zMainMenuFromThePauseLeavesTheGameSoQuitEndsTheMidlet() {
        // Main menu from the pause leaves the game, so Quit then ends the MIDlet; instance is
        // restored first because Emulator.start nulled it.
        newGame();
        Emulator.press(Emulator.BACK);
        Emulator.pick("Main menu");
        assertFalse(GameCanvas.isGamePaused());
        GameCanvas.instance = Emulator.canvas;
        Emulator.pick("Quit");
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
    }
}
