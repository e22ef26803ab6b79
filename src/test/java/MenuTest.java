/*
 * Checks the menus that the game builds from pack 21: the scene 0 sound question and the main
 * menu, entry layout and painting on the 176 by 220 screen, focus moves and back, and the readers
 * that GameCanvas uses on pack tables. The game loop is stopped at class start, so each test steps
 * frames itself; before each test the main menu is loaded and one frame is drawn. Positions come
 * from nodeRects through rect, and colours are probed pixel by pixel against the bar and panel
 * colours. Tests that patch pack rows to force a layout or an attribute restore them in finally,
 * since the patched arrays affect every later load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the menus of pack 21, their layout and repaint, and the pack readers. */
public class MenuTest {

    /**
     * Key codes taken from Emulator, so presses here match the ones pick sends.
     */
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, SELECT = Emulator.SELECT, BACK = Emulator.BACK;
    /**
     * 24-bit colours of the focus bar in its two shades and of the panel behind unfocused entries,
     * compared with pixels masked to 24 bits.
     */
    static final int BAR = 0x30508C, BAR_LIT = 0x4068B0, PANEL = 0x283C28;
    static Animation menu;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start(true);
        menu = GameCanvas.menu;
    }

    @Before
    public void mainMenu() {
        GameCanvas.loadScene(1);
        // One frame, so the screen holds the painted menu before any pixel is read.
        Emulator.canvas.frame();
    }

    static int[] rect(int visible) {
        // Rectangle of a visible entry as x, y, width and height; rectangles are indexed by node,
        // so the position goes through visibleNodes first.
        return menu.nodeRects[menu.visibleNodes[visible]];
    }

    static boolean isBar(int rgb) {
        return rgb == BAR || rgb == BAR_LIT;
    }

    @Test
    public void startShowsTheSoundQuestionFullScreen() throws Exception {
        GameCanvas.loadScene(0);
        Emulator.canvas.frame();
        assertEquals(Emulator.canvas, Display.getDisplay(GameCanvas.midlet).getCurrent());
        assertEquals(176, Emulator.canvas.getWidth());
        assertEquals(220, Emulator.canvas.getHeight());
        assertEquals(2, menu.visibleCount);
        // Probing 4 across and 2 down inside each rectangle: Yes, which has focus, shows the bar
        // and No shows the panel.
        int[] yes = rect(0);
        int[] no = rect(1);
        assertTrue(isBar(Emulator.pixel(yes[0] + 4, yes[1] + 2)));
        assertEquals(PANEL, Emulator.pixel(no[0] + 4, no[1] + 2));
    }

    @Test
    public void focusWrapsAndBackReturnsToTheSameEntry() {
        GameCanvas.loadScene(0);
        Emulator.press(DOWN);
        assertEquals(1, menu.selected);
        // With two entries, down from entry 1 wraps to entry 0, and up from entry 0 wraps back to
        // entry 1.
        Emulator.press(DOWN);
        assertEquals(0, menu.selected);
        Emulator.press(UP);
        assertEquals(1, menu.selected);
        int[] no = rect(1);
        assertTrue(isBar(Emulator.pixel(no[0] + 4, no[1] + 2)));
        // Selecting No opens the main menu with autoPlay off.
        Emulator.press(SELECT);
        assertEquals(1, GameCanvas.currentScene);
        assertFalse(GameCanvas.autoPlay);
        int mainRoot = menu.nodeIds[0];
        Emulator.press(DOWN);
        // The second main menu entry opens a subpage and pushes the main page; back pops it and
        // puts the focus back on entry 1.
        Emulator.press(SELECT);
        assertNotEquals(mainRoot, menu.nodeIds[0]);
        assertFalse(menu.isStackEmpty());
        Emulator.press(BACK);
        assertEquals(mainRoot, menu.nodeIds[0]);
        assertEquals(1, menu.selected);
        assertTrue(menu.isStackEmpty());
    }

    @Test
    public void layoutFlowsPadsAlignsAndCollapsesHiddenNodes() {
        int[] title = menu.nodeRects[1];
        int[] panel = menu.nodeRects[2];
        // padding 6 on both sides of the 100 wide panel, centred in the 176 wide screen
        assertEquals(112, panel[2]);
        assertEquals(32, panel[0]);
        // The title and the panel are centred as a pair: the title's y is half of the height they
        // leave free, halved by the shift.
        assertEquals((220 - title[3] - panel[3]) >> 1, title[1]);
        for (int i = 1; i < menu.visibleCount; i++) {
            // Entries stack without gaps, each starting where the previous one ends, inset 6 from
            // the panel edge and 100 wide.
            assertEquals(rect(i - 1)[1] + rect(i - 1)[3], rect(i)[1]);
            assertEquals(panel[0] + 6, rect(i)[0]);
            assertEquals(100, rect(i)[2]);
        }
        // Clearing attribute 32 on the second entry and laying out again collapses it to height 0,
        // so the third entry starts at the same y.
        menu.setFlag(menu.visibleNodes[1], 32, false);
        menu.relayout();
        assertEquals(0, rect(1)[3]);
        assertEquals(rect(1)[1], rect(2)[1]);
        // the panel flowing horizontally puts its entries side by side
        int[] panelRow = GameCanvas.readRow(21, 4, menu.nodeIds[2]);
        // Bit 4096 in column 6 of the panel's row changes its flow, and the load below builds the
        // layout from the patched row.
        panelRow[6] |= 4096;
        try {
            GameCanvas.loadScene(1);
            for (int i = 1; i < menu.visibleCount; i++) {
                assertTrue(rect(i)[0] > rect(i - 1)[0]);
                assertEquals(rect(0)[1], rect(i)[1]);
            }
        } finally {
            panelRow[6] &= ~4096;
        }
    }

    @Test
    public void partialRepaintDrawsOnlyChangedNodes() {
        Graphics g = GameCanvas.screen.getGraphics();
        int[] entry = rect(2);
        g.setColor(0xFF0000);
        g.fillRect(entry[0] + 4, entry[1] + 2, 2, 2);
        g.fillRect(2, 2, 2, 2);
        // A red dot is placed inside the third entry and another in the corner; with only that
        // entry marked by flag 1, paint redraws the entry over its dot and leaves the corner dot.
        menu.nodeFlags[menu.visibleNodes[2]] |= 1;
        menu.paint(g);
        assertEquals(PANEL, Emulator.pixel(entry[0] + 4, entry[1] + 2));
        assertEquals(0xFF0000, Emulator.pixel(2, 2));
        // repaintAll forces a full redraw on the next frame, which covers the corner dot with the
        // background.
        GameCanvas.repaintAll = true;
        Emulator.canvas.frame();
        assertEquals(0x183018, Emulator.pixel(2, 2));
    }

    @Test
    public void blinkingTextIsErasedAndRedrawn() {
        GameCanvas.loadScene(0);
        int[] title = menu.nodeRects[1];
        boolean sawOff = false;
        // Over thirteen frames the title sets flag 16 at least once, and while the flag is set
        // none of its pixels has the text colour.
        for (int i = 0; i < 13; i++) {
            Emulator.canvas.frame();
            boolean off = (menu.nodeFlags[1] & 16) != 0;
            sawOff |= off;
            assertEquals(off, !hasTextColour(title, 0xE0C060));
        }
        assertTrue(sawOff);
    }

    static boolean hasTextColour(int[] r, int rgb) {
        // Scans the rectangle column by column and returns at the first pixel of the colour.
        for (int x = r[0]; x < r[0] + r[2]; x++) {
            for (int y = r[1]; y < r[1] + r[3]; y++) {
                if (Emulator.pixel(x, y) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void attributesAreReadByNodeIdNotByPosition() {
        // The rows patched here are found by node id, so the checks below pass only if the game
        // also reads attributes by node id.
        int[] spriteRow = GameCanvas.readRow(21, 2, 0);
        int[] play = GameCanvas.readRow(21, 4, menu.nodeIds[3]);
        int[] panel = GameCanvas.readRow(21, 4, menu.nodeIds[2]);
        // unfocused active entries play the sprite row's active sequence: 1, the bar
        spriteRow[2] = 1;
        // the selected entry (attribute 32) marks its ancestors with attribute 8 active
        play[6] |= 32;
        panel[6] |= 8;
        try {
            GameCanvas.loadScene(1);
            Emulator.canvas.frame();
            // The panel, marked with attribute 8, gets flag 4 as an ancestor of the selected
            // entry.
            assertEquals(4, menu.nodeFlags[2] & 4);
            int[] quit = rect(3);
            // The fourth visible entry is unfocused but active, so it now draws the bar through
            // the patched sprite row.
            assertTrue(isBar(Emulator.pixel(quit[0] + 4, quit[1] + 2)));
        } finally {
            // Puts back the three patched values, so later loads see the pack unchanged.
            spriteRow[2] = -1;
            play[6] &= ~32;
            panel[6] &= ~8;
        }
    }

    @Test
    public void packReadersReadTheTextTables() {
        // Table 5 of pack 21 has seven rows, and a list id of -1 has no children.
        assertEquals(7, GameCanvas.rowCount(21, 5));
        assertEquals(0, GameCanvas.countChildren(21, -1));
        // Column 14 of the panel's row names a child list of four entries, whose first element is
        // the node id of the first entry.
        int panelList = GameCanvas.readInt(21, 4, menu.nodeIds[2], 14);
        assertEquals(4, GameCanvas.countChildren(21, panelList));
        assertEquals(menu.nodeIds[3], GameCanvas.readRootInt(21, panelList, 0));
        assertEquals(-1, GameCanvas.readByte(21, 4, 0, 11));
        // readShort gives only the low 16 bits of the value that readInt returns whole from the
        // same cell.
        assertEquals((short) 2636840, GameCanvas.readShort(21, 4, 2, 10));
        assertEquals(2636840, GameCanvas.readInt(21, 4, 2, 10));
        assertEquals("Enable sound?", new String(GameCanvas.getFrameBytes(1)));
        // Area 0 is 80 bytes long, with 16-bit little-endian values 110 and 190 at offsets 4 and
        // 6, the start point of the first actor of a new game.
        byte[] area = GameCanvas.getAreaData(0);
        assertEquals(110, area[4] & 0xFF | area[5] << 8);
        assertEquals(190, area[6] & 0xFF | area[7] << 8);
        assertEquals(80, area.length);
    }

    @Test
    public void publicCallsNoMenuUses() {
        // a window of two entries from entry 1 on: entries 1 and 2 stay
        int[] entries = {menu.visibleNodes[1], menu.visibleNodes[2]};
        menu.scrollTo(1, 2);
        assertEquals(2, menu.visibleCount);
        assertArrayEquals(entries, new int[] {menu.visibleNodes[0], menu.visibleNodes[1]});
        GameCanvas.loadScene(1);
        // indexOfNode searches the node ids from a start index: from 0 it finds the id at index 3,
        // and from 4 it returns -1.
        assertEquals(3, menu.indexOfNode(0, menu.nodeIds[3]));
        assertEquals(-1, menu.indexOfNode(4, menu.nodeIds[3]));
        // visibleIndexOf maps a node index to its position among the visible entries and gives -1
        // for the title node.
        assertEquals(0, menu.visibleIndexOf(3));
        assertEquals(-1, menu.visibleIndexOf(1));
        // reselect moves the focus to entry 2, rebuild keeps it there, and after a full repaint
        // the bar is drawn at that entry.
        menu.reselect(2);
        assertEquals(2, menu.selected);
        menu.rebuild();
        GameCanvas.repaintAll = true;
        Emulator.canvas.frame();
        int[] focused = rect(2);
        assertTrue(isBar(Emulator.pixel(focused[0] + 4, focused[1] + 2)));
        // With false, setSubtreeFlag leaves bit 32 set on the panel's first child; with true, it
        // clears the bit.
        menu.setSubtreeFlag(2, 32, false);
        assertEquals(32, menu.nodeFlags[3] & 32);
        menu.setSubtreeFlag(2, 32, true);
        assertEquals(0, menu.nodeFlags[3] & 32);
        // markChildren sets bit 8 on nodes 3 to 6, the panel's children, and leaves the title at
        // node 1 untouched.
        menu.markChildren(2, 8, false);
        for (int i = 3; i < 7; i++) {
            assertEquals(8, menu.nodeFlags[i] & 8);
        }
        assertEquals(0, menu.nodeFlags[1] & 8);
    }
}
