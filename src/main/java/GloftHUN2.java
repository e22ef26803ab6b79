/*
 * Connects the platform lifecycle to the static GameCanvas: construction registers this MIDlet and
 * builds the canvas, start resumes play, and pause stops music.
 */
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 */
public class GloftHUN2 extends MIDlet {

    public GloftHUN2() {
        // Assigned before the canvas is built, so the reference is already set while its
        // constructor runs.
        GameCanvas.midlet = this;
        new GameCanvas();
    }

    public void startApp() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.resumeGame();
        }
    }

    public void pauseApp() {
        if (GameCanvas.instance != null) {
            GameCanvas.stopMusic();
        }
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
