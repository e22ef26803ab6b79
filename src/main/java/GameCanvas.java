import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * GameCanvas — joins the MIDlet, the menu (Animation), the sprite records (Animator), the actors
 * and the background buffer: the game loop, keys, the data packs, the sprite cache and record
 * pool, the scenes and their stack, saves, sound and the play scene.
 *
 * <p>Packs are text resources /packN.txt: a line starting with '=' begins the next table, a line
 * starting with '#' is a comment, every other line is one row of decimal ints. Pack 1 holds the
 * sprites, pack 2 the areas, pack 21 the menus; /text.txt holds one text entry a line.</p>
 */
final class GameCanvas extends Canvas implements Runnable {

    static GloftHUN2 midlet;
    static GameCanvas instance;

    // ==================== Drawing state ====================

    /** The next menu paint is a full one. */
    static boolean repaintAll;
    /** Every menu paint is full while a record slot animates behind the menu. */
    static boolean repaintAlways;
    static int fullRepaintsLeft;
    static int spriteSet;
    static int[] nodeClip = new int[4];
    static int[] drawRect = new int[4];
    static int[] metrics = new int[4];
    static int viewX = 0;
    static int viewY = 0;
    static int screenWidth = 176;
    static int screenHeight = 220;
    static Image screen;
    private static Graphics screenGraphics;
    private static int[] savedClip = new int[4];

    // ==================== Scenes, menu and game state ====================

    static int currentScene = -1;
    static int playKind = 2;
    static int currentArea;
    static boolean autoPlay;
    static boolean isDemo;
    static boolean debugMode;
    static boolean cheatEnabled;
    static boolean cheatUnlocked;
    static boolean blankScreen;
    static boolean cutsceneEnded;
    static int netStatus;
    static int coins;
    static int savedArea;
    /** The pause menu is over the play scene. */
    static boolean gamePaused;
    static int infoTitleId;
    static int infoTextId;
    static int savedMusicTrack;
    static int musicTrack = -1;
    static int[] equipIds;
    /** The RMS save; entry 68 is the area that Continue starts. */
    static int[] saveData = new int[69];
    static Animation menu = new Animation();
    private static int[] sceneStack = new int[16];
    private static int sceneDepth;
    private static int keys;

    // ==================== Play scene ====================

    static int cameraOffsetX;
    static int cameraOffsetY;
    static int centerX = 88;
    static int centerY = 110;
    /** Panorama width of the area in play; -1 none. */
    static int fullCircle = -1;
    static Vector actors = new Vector();
    private static OffscreenBuffer background;
    private static int nextArea;

    // ==================== Data, sprites and records ====================

    private static int[][][][] packs = new int[22][][][];
    private static byte[][] texts;
    private static byte[][] areaData = new byte[8][];
    static Sprite[] sprites;
    static Sprite[][] spriteSets;
    private static Sprite[] spriteCache = new Sprite[64];
    private static boolean[] spriteMarked = new boolean[64];
    static Animator[] records = new Animator[128];
    private static boolean[] recordUsed = new boolean[128];
    /** Slots below this are fixed record slots (1 and 5 animate behind the menu). */
    private static final int FIXED_SLOTS = 8;

    private static Player player;
    private static boolean musicStopped;

    GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        screen = Image.createImage(176, 220);
        screenGraphics = screen.getGraphics();
        for (int i = 0; i < records.length; i++) {
            records[i] = new Animator();
            records[i].slot = i;
        }
        int[] fonts = readRow(1, 0, 0);
        sprites = new Sprite[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            sprites[i] = getSprite(fonts[i]);
        }
        spriteSets = new Sprite[rowCount(1, 0) - 2][];
        for (int d = 0; d < spriteSets.length; d++) {
            int[] ids = readRow(1, 0, 2 + d);
            spriteSets[d] = new Sprite[ids.length];
            for (int i = 0; i < ids.length; i++) {
                spriteSets[d][i] = ids[i] > 0 ? getSprite(ids[i]) : null;
            }
        }
        int[] slots = readRow(1, 0, 1);
        for (int i = 0; i < slots.length; i += 4) {
            records[slots[i]].animData = getSprite(slots[i + 1]);
            records[slots[i]].setOffset(slots[i + 2], slots[i + 3]);
        }
        initTables();
        loadRecord(1);
        loadSaveData();
        loadScene(0);
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    // ==================== Life cycle ====================

    /** Leaves the pause that pauseApp made: shows the canvas and plays the stopped music again. */
    final void resumeGame() {
        Display.getDisplay(midlet).setCurrent(this);
        if (musicStopped) {
            playMusic(musicTrack);
        }
    }

    public final void run() {
        while (instance == this) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame: input and update of the menu or the play scene, then the frame into the screen image. */
    final synchronized void frame() {
        if (menu.hasNodes()) {
            menu.update();
        } else if (currentScene == 4) {
            if (hasAction(2048)) {
                pushSceneAndLoad(55);
            } else {
                updateActors();
            }
            clearKeys();
        }
        repaintAlways = slotActive(1) || slotActive(5);
        Graphics g = screenGraphics;
        if (menu.hasNodes()) {
            for (int s = 1; s <= 5; s += 4) {
                if (slotActive(s)) {
                    updateSprites(s);
                }
            }
            if (repaintAll || repaintAlways) {
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                if (isGamePaused()) {
                    drawBackground();
                    drawActors();
                }
                for (int s = 1; s <= 5; s += 4) {
                    if (slotActive(s)) {
                        records[s].draw(g);
                    }
                }
            }
            menu.paint(g);
            repaintAll = false;
        } else if (currentScene == 4) {
            g.setClip(0, 0, 176, 220);
            drawBackground();
            drawActors();
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ==================== Keys ====================

    protected final synchronized void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == KEY_NUM5) {
            keys |= 512;
        } else if (keyCode == -7) {
            keys |= 2048;
        } else if (keyCode == KEY_NUM2) {
            keys |= 131072;
        } else if (keyCode == KEY_NUM8) {
            keys |= 262144;
        } else {
            int action = getGameAction(keyCode);
            if (action == FIRE) {
                keys |= 512;
            } else if (action == UP) {
                keys |= 131072;
            } else if (action == DOWN) {
                keys |= 262144;
            }
        }
    }

    static boolean hasAction(int mask) {
        return (keys & mask) != 0;
    }

    static void clearKeys() {
        keys = 0;
    }

    // ==================== Data packs ====================

    private static int[][][] pack(int pack) {
        if (packs[pack] == null) {
            Vector tables = new Vector();
            Vector rows = null;
            byte[][] lines = readLines("/pack" + pack + ".txt");
            for (int l = 0; l < lines.length; l++) {
                String line = new String(lines[l]).trim();
                if (line.startsWith("=")) {
                    rows = new Vector();
                    tables.addElement(rows);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    rows.addElement(parseRow(line));
                }
            }
            packs[pack] = new int[tables.size()][][];
            for (int t = 0; t < packs[pack].length; t++) {
                rows = (Vector) tables.elementAt(t);
                packs[pack][t] = new int[rows.size()][];
                rows.copyInto(packs[pack][t]);
            }
        }
        return packs[pack];
    }

    private static int[] parseRow(String line) {
        Vector values = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean inToken = i < line.length() && line.charAt(i) > ' ';
            if (inToken && start < 0) {
                start = i;
            } else if (!inToken && start >= 0) {
                values.addElement(line.substring(start, i));
                start = -1;
            }
        }
        int[] row = new int[values.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return row;
    }

    /** The lines of a resource, without their line ends. */
    private static byte[][] readLines(String name) {
        Vector lines = new Vector();
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c == '\n') {
                    lines.addElement(line.toByteArray());
                    line.reset();
                } else if (c != '\r') {
                    line.write(c);
                }
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(name + ": " + e);
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    static int[] readRow(int pack, int table, int row) {
        return pack(pack)[table][row];
    }

    static int rowCount(int pack, int table) {
        return pack(pack)[table].length;
    }

    static int readInt(int pack, int table, int row, int col) {
        return pack(pack)[table][row][col];
    }

    static short readShort(int pack, int table, int row, int col) {
        return (short) readInt(pack, table, row, col);
    }

    static byte readByte(int pack, int table, int row, int col) {
        return (byte) readInt(pack, table, row, col);
    }

    /** Entries of list {@code list} (a row of table 1); list -1 has none. */
    static int countChildren(int pack, int list) {
        return list < 0 ? 0 : pack(pack)[1][list].length;
    }

    static int readRootInt(int pack, int list, int k) {
        return pack(pack)[1][list][k];
    }

    static byte[] getFrameBytes(int id) {
        if (texts == null) {
            texts = readLines("/text.txt");
        }
        return texts[id];
    }

    /** The actor records of an area (table area + 1 of pack 2) as 16-bit little-endian values. */
    static byte[] getAreaData(int dataIndex) {
        if (areaData[dataIndex] == null) {
            int[][] rows = pack(2)[dataIndex + 1];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length; c++) {
                    out.write(rows[r][c]);
                    out.write(rows[r][c] >> 8);
                }
            }
            areaData[dataIndex] = out.toByteArray();
        }
        return areaData[dataIndex];
    }

    // ==================== Sprites and records ====================

    static Sprite getSprite(int id) {
        if (spriteCache[id] == null) {
            spriteCache[id] = new Sprite(id);
        }
        return spriteCache[id];
    }

    static void markSprite(int id) {
        spriteMarked[id] = true;
    }

    /** Loads every marked sprite in one pass; no sprite in use is dropped. */
    static void updateAllSprites() {
        for (int id = 0; id < spriteMarked.length; id++) {
            if (spriteMarked[id]) {
                getSprite(id);
                spriteMarked[id] = false;
            }
        }
    }

    /** Puts x, y, width and height of the sequence's frame (-1: all its frames) into metrics. */
    static void getBounds(Sprite s, int seq, int frame, int flags) {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        int first = frame < 0 ? 0 : frame;
        int last = frame < 0 ? s.getSequenceLength(seq) - 1 : frame;
        for (int i = first; i <= last; i++) {
            int af = s.sequenceStarts[seq] + i;
            int f = s.partOffsets[af] & 0xFF;
            for (int k = 0; k < s.partCounts[f]; k++) {
                int p = s.partStarts[f] + k;
                int m = s.getPartIndex(f, k) | ((s.partFlags[p] & 0xC0) << 2);
                int x = s.frameOffsetX[af] + s.partX[p];
                int y = s.frameOffsetY[af] + s.partY[p];
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x + s.partWidths[m]);
                y1 = Math.max(y1, y + s.partHeights[m]);
            }
        }
        if (x0 > x1) {
            x0 = x1 = y0 = y1 = 0;
        }
        metrics[0] = x0;
        metrics[1] = y0;
        metrics[2] = x1 - x0;
        metrics[3] = y1 - y0;
    }

    /** A free record from the pool, reset, its slot set. */
    static Animator allocRecord() {
        for (int i = FIXED_SLOTS; i < records.length; i++) {
            if (!recordUsed[i]) {
                recordUsed[i] = true;
                records[i].reset();
                records[i].slot = i;
                return records[i];
            }
        }
        throw new RuntimeException("record pool full");
    }

    static void releaseRecord(Animator a) {
        if (a != null) {
            freeRecordSlot(a.slot);
        }
    }

    /** Frees the slot: its record stops playing; a fixed slot keeps its sprite. */
    static void freeRecordSlot(int slot) {
        recordUsed[slot] = false;
        records[slot].changeSequence(-1);
    }

    /** One tick of a record that plays a sequence. */
    static void refreshRecord(Animator a) {
        if (a.animData != null && a.sequenceId != -1) {
            a.tick();
        }
    }

    static void setSpriteState(int slot, int flags, int sprite, int sequence, int next) {
        Animator a = records[slot];
        a.flags = flags;
        if (sprite != -1) {
            a.animData = getSprite(sprite);
        }
        a.setSequenceKeep(sequence, next);
    }

    static void updateSprites(int slot) {
        refreshRecord(records[slot]);
    }

    private static boolean slotActive(int slot) {
        return records[slot].animData != null && records[slot].sequenceId != -1;
    }

    // ==================== Drawing helpers ====================

    /** A game is under the menu: the pause menu over the play scene. */
    static boolean isGamePaused() {
        return gamePaused;
    }

    /** Draws the play scene's background into the screen image under the current clip. */
    static void drawBackground() {
        int x = background.scrollOffset(getCameraX()) % 208;
        if (x > 0) {
            x -= 208;
        }
        background.blit(screenGraphics, x, 0);
        background.blit(screenGraphics, x + 208, 0);
    }

    /** Draws the play scene's actors into the screen image under the current clip. */
    static void drawActors() {
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).paint(screenGraphics);
        }
    }

    static void saveClip(Graphics g) {
        saveClipTo(g, savedClip);
    }

    static void restoreClip(Graphics g) {
        restoreClipFrom(g, savedClip);
    }

    static void saveClipTo(Graphics g, int[] rect) {
        rect[0] = g.getClipX();
        rect[1] = g.getClipY();
        rect[2] = g.getClipWidth();
        rect[3] = g.getClipHeight();
    }

    static void restoreClipFrom(Graphics g, int[] rect) {
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
    }

    static boolean rectsOverlap(int[] a, int[] b) {
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /** The overlap of x, y, w, h rects a and b into out (which may be a); empty: width or height 0. */
    static void intersectRects(int[] a, int[] b, int[] out) {
        int x = Math.max(a[0], b[0]);
        int y = Math.max(a[1], b[1]);
        int w = Math.min(a[0] + a[2], b[0] + b[2]) - x;
        int h = Math.min(a[1] + a[3], b[1] + b[3]) - y;
        out[0] = x;
        out[1] = y;
        out[2] = w > 0 ? w : 0;
        out[3] = h > 0 ? h : 0;
    }

    /** Fills the rect with rgb; alpha as the menu's colour top byte: 0 opaque, 255 nothing. */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int argb = (255 - alpha) << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    static int wrapIndex(int i, int lo, int hi) {
        return i < lo ? hi : i > hi ? lo : i;
    }

    static int clampIndex(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static int scaleValue(int v, int shift) {
        return v << shift;
    }

    // ==================== Scenes ====================

    /** Shows scene n: its menu root from table 5 of pack 21, or no menu for the play scene 4. */
    static void loadScene(int n) {
        currentScene = n;
        gamePaused = n == 55;
        repaintAll = true;
        if (n == 1) {
            // the main menu is the bottom of the scene stack
            resetHistory();
        }
        menu.clearAll();
        for (int r = 0; r < rowCount(21, 5); r++) {
            if (readInt(21, 5, r, 0) == n) {
                menu.stringIds[0] = infoTitleId;
                menu.stringIds[1] = infoTextId;
                menu.setup(readInt(21, 5, r, 1), -1);
            }
        }
    }

    static void pushSceneAndLoad(int n) {
        sceneStack[sceneDepth++] = currentScene;
        loadScene(n);
    }

    /** Goes back to the scene under this one; with none the MIDlet ends. */
    static void popScene() {
        if (sceneDepth == 0) {
            instance = null;
            midlet.destroyApp(true);
        } else {
            loadScene(sceneStack[--sceneDepth]);
        }
    }

    static void resetHistory() {
        sceneDepth = 0;
    }

    /** Which area and kind of play screen the next play scene has. */
    static void showScreen(int area, int kind) {
        nextArea = area;
        playKind = kind;
    }

    static void startNewGame() {
        showScreen(0, 2);
        enterScene(4);
    }

    /** Loads the area given to showScreen (actors, sprites, camera, background) and shows the play scene. */
    static void enterScene(int n) {
        int area = nextArea;
        resetBattle();
        byte[] data = getAreaData(area);
        for (int offset = 0; offset < data.length; offset += 20) {
            HuntingAnimal a = new HuntingAnimal();
            a.initialize(area, offset, actors.size());
            a.start(0);
            actors.addElement(a);
        }
        currentArea = area;
        saveData[68] = area;
        resetScroll();
        fullCircle = readInt(2, 0, area, 2);
        background = new OffscreenBuffer(176, 220, readInt(2, 0, area, 3), 0);
        OffscreenBuffer.setScrollDivisor(readInt(2, 0, area, 4));
        background.clearHistory();
        Graphics g = background.bufferGraphics;
        int[] bands = readRow(2, 0, area);
        for (int i = 5; i + 4 < bands.length; i += 5) {
            g.setColor(bands[i + 4]);
            g.fillRect(bands[i], bands[i + 1], bands[i + 2], bands[i + 3]);
        }
        loadScene(n);
    }

    // ==================== Actors ====================

    static void stopActors(boolean all) {
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).setState(0);
        }
    }

    static void startActors(boolean all) {
        for (int i = 0; i < actors.size(); i++) {
            ((Actor) actors.elementAt(i)).start(0);
        }
    }

    /** Updates every actor once; running ones play their animation. */
    static void updateActors() {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            a.update();
            if (a.isStateRunning()) {
                refreshRecord(a.animation);
            }
        }
    }

    /** Drops the actors that are done. */
    static void pruneKillables() {
        for (int i = actors.size() - 1; i >= 0; i--) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.isStateDone()) {
                releaseRecord(a.animation);
                actors.removeElementAt(i);
            }
        }
    }

    // ==================== Camera and bounds ====================

    static int getCameraX() {
        return cameraOffsetX;
    }

    static int toScreenX(int x) {
        return x - (cameraOffsetX - centerX) + viewX;
    }

    static int toScreenY(int y) {
        return y - (cameraOffsetY - centerY) + viewY;
    }

    /** The panorama laps that Animator.draw shifts the actor by. */
    static int panoramaLaps(Actor a) {
        int x = a.getX();
        if (fullCircle == -1 || x < 0 || x >= fullCircle) {
            return 0;
        }
        int shifted = getCameraX() + (x < fullCircle >> 1 ? 88 : -176);
        return shifted / fullCircle - (shifted < 0 ? 1 : 0);
    }

    /** x moved by laps - 1 panorama widths. */
    static int wrapCoordinate(int laps, int x) {
        return x + (laps - 1) * fullCircle;
    }

    static boolean isSpecialColor(int color) {
        return color == 0xFF00FF;
    }

    /** The part's rect at x + offX, y + offY as left, right, top, bottom. */
    static int[] makeBounds(int partFlags, int x, int y, int offX, int offY, int w, int h) {
        return new int[] {x + offX, x + offX + w, y + offY, y + offY + h};
    }

    /** The part's rect moved by the animation frame's offset, mirrored as the flip flags say. */
    static int[] adjustBounds(int flags, int[] rect, int offX, int offY, int frameOffX, int frameOffY, int w, int h) {
        int x = (flags & 1) != 0 ? rect[0] - offX - frameOffX - offX - w : rect[0] + frameOffX;
        int y = (flags & 2) != 0 ? rect[2] - offY - frameOffY - offY - h : rect[2] + frameOffY;
        rect[0] = x;
        rect[1] = x + w;
        rect[2] = y;
        rect[3] = y + h;
        return rect;
    }

    // ==================== Saves ====================

    /** Writes saveData as record {@code slot} of the save store. */
    static void saveAll(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < saveData.length; i++) {
                out.writeInt(saveData[i]);
            }
            byte[] b = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            while (rs.getNextRecordID() <= slot) {
                rs.addRecord(b, 0, b.length);
            }
            rs.setRecord(slot, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException("save: " + e);
        }
    }

    /** Reads record {@code slot} of the save store into saveData; no such record keeps saveData. */
    static void loadRecord(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            if (slot < rs.getNextRecordID()) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(slot)));
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = in.readInt();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException("load: " + e);
        }
    }

    static void loadSaveData() {
        savedArea = saveData[68];
    }

    static void resetAndSave() {
        saveData = new int[saveData.length];
        saveAll(2);
    }

    /** Fills the tables the menus read: equipIds, the order of the equipment list. */
    static void initTables() {
        equipIds = readRow(21, 6, 0);
    }

    /** The game to continue starts again from area 0. */
    static void resetGame() {
        saveData[68] = 0;
    }

    // ==================== Resets of commands 17 and 18 ====================

    /** The menu: its nodes and back stack. */
    static void resetMenu() {
        menu.clearAll();
    }

    /** The selected animal. */
    static void resetSelection() {
        HuntingAnimal.clearActiveAnimal(null);
    }

    /** The camera scroll: back to the area's start. */
    static void resetScroll() {
        cameraOffsetX = readInt(2, 0, nextArea, 0);
        cameraOffsetY = readInt(2, 0, nextArea, 1);
    }

    /** The panel behind the pause menu: record slots 1 and 5. */
    static void resetPanel() {
        freeRecordSlot(1);
        freeRecordSlot(5);
    }

    /** The combo count. */
    static void resetCombo() {
        coins = 0;
    }

    /** The hunt: every actor and its record. */
    static void resetBattle() {
        for (int i = 0; i < actors.size(); i++) {
            releaseRecord(((Actor) actors.elementAt(i)).animation);
        }
        actors.removeAllElements();
    }

    // ==================== Sound ====================

    /** Plays sound n (/n.wav) in a loop as the music; a player that cannot start is skipped. */
    static void playMusic(int n) {
        handleSoundEvent(n);
        try {
            player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/" + n + ".wav"), "audio/x-wav");
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    /** Takes sound n as the music without playing it. */
    static void handleSoundEvent(int n) {
        stopMusic();
        musicStopped = false;
        musicTrack = n;
    }

    static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
                // closed already
            }
            player = null;
            musicStopped = true;
        }
    }
}
