// PauseTest: the game hidden during play, as the emulator pauses a minimized MIDlet, comes back paused.
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pausing and resuming are called through MIDletBridge rather than sent as keys.
 */
public class PauseTest extends GameDriver {
    @Test
    public void hidingDuringPlayOpensThePauseMenu() throws Exception {
        newGame();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // The first sleep lets the pause take effect before the time is read; without it, a last
        // tick could fall between the two reads.
        Thread.sleep(200);
        int time = get("elapsedMillis");
        Thread.sleep(500);
        assertEquals("no play time while hidden", time, get("elapsedMillis"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Resuming must bring the pause menu, state 27 with word index 79, instead of returning
        // straight to play.
        await("state", 27);
        assertEquals(79, get("menuWordIndex"));
    }
}
