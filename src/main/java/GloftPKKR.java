import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it makes the one GameCanvas and runs its thread.
public final class GloftPKKR extends MIDlet {
    public static GloftPKKR instance;
    private GameCanvas canvas;

    public final void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
            new Thread(canvas).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
