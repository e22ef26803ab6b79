/*
 * Drives the running game through its menus, one test per group of menu commands, and checks the
 * scene, visible entries and game fields that each command leaves behind. startGame launches the
 * emulator with the game loop stopped and keeps the menu animation. Before each test the main
 * menu, scene 1, is loaded, so every test begins on the same page. Tests move focus and select
 * through Emulator.pick and Emulator.press, each of which runs one frame, and they read entry
 * labels through text. Methods run in name order, so the z test, which ends the MIDlet that the
 * others need, runs last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Every menu command, picked in the menus of pack 21 as the program loads them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandTest {

    /**
     * Taken once in startGame and read by every test after later scene loads.
     */
    static Animation menu;

    @BeforeClass
    public static void startGame() throws Exception {
        // true stops the game's own loop, so a frame runs only when a test presses a key or calls
        // frame, and each step is repeatable.
        Emulator.start(true);
        menu = GameCanvas.menu;
    }

    @Before
    public void mainMenu() {
        // Scene 1 is the page whose first entry is Play; loading it here undoes whatever page or
        // scene the previous test left.
        GameCanvas.loadScene(1);
    }

    static String text(int visible) {
        // Label of the visible entry at this position: the entry's node id selects a row of table
        // 4 in pack 21, column 7 of that row holds a text id, and getFrameBytes returns that
        // text's bytes, which are decoded with the platform charset.
        return new String(GameCanvas.getFrameBytes(GameCanvas.readInt(21, 4, menu.nodeIds[menu.visibleNodes[visible]], 7)));
    }

    @Test
    public void navigationCommands1And4And8() {
        Emulator.pick("Play");
        assertEquals("New game", text(0));
        Emulator.pick("Choose area");
        assertEquals(2, menu.visibleCount);
        assertEquals("Forest", text(0));
        assertEquals("Lake", text(1));
        Emulator.press(Emulator.BACK);
        Emulator.pick("Extras");
        Emulator.pick("Equipment");
        assertEquals("Rifle", text(0));
        // command 4 replaced the page without pushing it: back leaves to the main menu
        Emulator.press(Emulator.BACK);
        assertEquals("Play", text(0));
        // Back from the replaced page left no page on the stack, so a further back would have
        // nothing to pop.
        assertTrue(menu.isStackEmpty());
    }

    @Test
    public void sceneLoadCommands6And10And22() {
        Emulator.pick("Extras");
        Emulator.pick("Help");
        // Help, Credits and Records each load a scene of their own, which the test reads through
        // currentScene.
        assertEquals(39, GameCanvas.currentScene);
        Emulator.pick("Main menu");
        assertEquals(1, GameCanvas.currentScene);
        Emulator.pick("Extras");
        Emulator.pick("Credits");
        assertEquals(17, GameCanvas.currentScene);
        // Reloads scene 1 directly, so that Records is picked from a fresh main menu.
        GameCanvas.loadScene(1);
        Emulator.pick("Extras");
        Emulator.pick("Records");
        assertEquals(28, GameCanvas.currentScene);
    }

    @Test
    public void infoScreenIsPushedBy14And21AndPoppedBy23() {
        // Track 28 is set before the info screen is pushed; it is cleared to -1 while the screen
        // shows, and Back must bring 28 back.
        GameCanvas.musicTrack = 28;
        Emulator.pick("Extras");
        Emulator.pick("Equipment");
        Emulator.pick("Shotgun");
        assertEquals(19, GameCanvas.currentScene);
        // The info screen holds two string ids: 3, and the equipment text of the second item,
        // which is the Shotgun that was picked.
        assertArrayEquals(new int[] {3, GameCanvas.equipIds[1]}, new int[] {menu.stringIds[0], menu.stringIds[1]});
        assertEquals("Wide spread, for birds", new String(GameCanvas.getFrameBytes(menu.stringIds[1])));
        GameCanvas.musicTrack = -1;
        Emulator.pick("Back");
        assertEquals(1, GameCanvas.currentScene);
        assertEquals(28, GameCanvas.musicTrack);
        Emulator.pick("Extras");
        Emulator.pick("About");
        assertEquals(19, GameCanvas.currentScene);
        assertEquals("A hunt in two areas", new String(GameCanvas.getFrameBytes(menu.stringIds[1])));
    }

    @Test
    public void soundCommand11AndThePauseOfTheMidlet() {
        // Scene 0 is the sound question; Yes sets autoPlay and isDemo together, starts track 28
        // and goes on to the main menu.
        GameCanvas.loadScene(0);
        Emulator.pick("Yes");
        assertTrue(GameCanvas.autoPlay && GameCanvas.isDemo);
        assertEquals(28, GameCanvas.musicTrack);
        assertEquals(1, GameCanvas.currentScene);
        Emulator.pick("Options");
        // Sound off clears both flags but leaves musicTrack as it was.
        Emulator.pick("Sound off");
        assertFalse(GameCanvas.autoPlay || GameCanvas.isDemo);
        assertEquals(28, GameCanvas.musicTrack);
        // After a pause and a restart of the MIDlet, the game canvas must again be the current
        // displayable.
        GameCanvas.midlet.pauseApp();
        GameCanvas.midlet.startApp();
        assertEquals(Emulator.canvas, Display.getDisplay(GameCanvas.midlet).getCurrent());
    }

    @Test
    public void savesWith3AndPlaysWith12And13() {
        // Choosing Lake starts play in scene 4 with playKind 6, netStatus 1 and three actors, and
        // it writes 1 to the last of the 69 save slots.
        Emulator.pick("Play");
        Emulator.pick("Choose area");
        Emulator.pick("Lake");
        assertEquals(4, GameCanvas.currentScene);
        assertEquals(6, GameCanvas.playKind);
        assertEquals(1, GameCanvas.netStatus);
        assertEquals(1, GameCanvas.saveData[68]);
        assertEquals(3, GameCanvas.actors.size());
        GameCanvas.loadScene(1);
        Emulator.pick("Options");
        Emulator.pick("Save game");
        assertTrue(GameCanvas.debugMode);
        // the next start reads record 1 back
        GameCanvas.saveData = new int[69];
        GameCanvas.loadRecord(1);
        GameCanvas.loadSaveData();
        assertEquals(1, GameCanvas.savedArea);
        GameCanvas.loadScene(1);
        Emulator.pick("Play");
        // Continue resumes in saved area 1 with its three actors.
        Emulator.pick("Continue");
        assertEquals(4, GameCanvas.currentScene);
        assertEquals(1, GameCanvas.currentArea);
        assertEquals(3, GameCanvas.actors.size());
    }

    @Test
    public void fullBackStackSkipsALevelAndEmptyStackPopsNothing() {
        Emulator.pick("Play");
        // Command row of the New game entry: column 13 of the entry's table-4 row gives a row
        // index into table 0.
        int[] newGame = GameCanvas.readRow(21, 0, GameCanvas.readInt(21, 4, menu.nodeIds[menu.visibleNodes[0]], 13));
        // Writes to the returned row change what the game does, so a copy is kept and copied back
        // in finally, even if a press throws.
        int[] saved = newGame.clone();
        int playRoot = menu.nodeIds[0];
        newGame[0] = 1;
        // The patched row makes each select open the Play page again, one level deeper each time.
        newGame[1] = playRoot;
        try {
            for (int i = 0; i < 11; i++) {
                Emulator.press(Emulator.SELECT);
            }
        } finally {
            System.arraycopy(saved, 0, newGame, 0, 3);
        }
        // 12 levels deep, 10 kept: ten backs reach the main menu and skip the first Play page
        for (int i = 0; i < 10; i++) {
            // Every page on the stack is the Play page, so the root is still playRoot before each
            // of the ten backs.
            assertEquals(playRoot, menu.nodeIds[0]);
            Emulator.press(Emulator.BACK);
        }
        assertEquals("Play", text(0));
        assertTrue(menu.isStackEmpty());
        // A back on an empty stack leaves the main menu as it is.
        Emulator.press(Emulator.BACK);
        assertEquals("Play", text(0));
    }

    @Test
    public void zQuit7PopsTheEmptySceneStackAndEndsTheMidlet() throws Exception {
        // Emulator.start nulled instance to stop the loop; restoring it lets the test see Quit
        // clear it again.
        GameCanvas.instance = Emulator.canvas;
        Emulator.pick("Quit");
        assertNull(GameCanvas.instance);
        // the host has let the MIDlet go
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
    }
}
