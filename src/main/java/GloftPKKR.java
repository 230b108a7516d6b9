/*
 * Ties the platform's lifecycle calls to one GameCanvas: the first startApp builds it and runs it
 * on its own thread, later calls resume it, and pauseApp hides it.
 */
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it makes the one GameCanvas and runs its thread.
public final class GloftPKKR extends MIDlet {
    /**
     * Set on every startApp; GameDriver.awaitEnd waits for it to turn null once the game's loop
     * has ended.
     */
    public static GloftPKKR instance;
    private GameCanvas canvas;

    public final void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        } else {
            // Active again after pauseApp: the game comes back as a hidden canvas does
            canvas.showNotify();
        }
    }

    // A paused MIDlet must be quiescent: the game stops its music and play as when it is hidden
    public final void pauseApp() {
        canvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
    }
}
