import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host, then lets a test run its frames. */
final class Emulator {

    static final int UP = 50, DOWN = 56, SELECT = 53, BACK = -7;
    static GameCanvas canvas;

    /** Starts GloftHUN2 and waits until its loop has drawn scene 0; with stopLoop the test runs the frames. */
    static void start(boolean stopLoop) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GloftHUN2"});
        for (int i = 0; i < 100 && (GameCanvas.instance == null || GameCanvas.currentScene != 0); i++) {
            Thread.sleep(100);
        }
        canvas = GameCanvas.instance;
        Thread.sleep(500);
        if (stopLoop) {
            GameCanvas.instance = null;
            Thread.sleep(200);
        }
    }

    /** Presses a key and runs one frame. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.frame();
    }

    /** Moves the focus down to the visible entry with this text and selects it. */
    static void pick(String label) {
        Animation menu = GameCanvas.menu;
        for (int i = 0; i < menu.visibleCount; i++) {
            int text = GameCanvas.readInt(21, 4, menu.nodeIds[menu.visibleNodes[i]], 7);
            if (label.equals(new String(GameCanvas.getFrameBytes(text)))) {
                while (menu.selected != i) {
                    press(DOWN);
                }
                press(SELECT);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        GameCanvas.screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }
}
