// OptionsTest: Head start turned off in Options gives a next puzzle with no digits filled in, and it and the language survive a restart.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * Settings are changed in one run and checked in a second run after a restart, so both the running
 * game and its saved settings are tested.
 */
public class OptionsTest extends GameDriver {
    @Test
    public void headStartOffActsInTheNextPuzzleAndSurvivesARestart() throws Exception {
        // Deutsch, no sound
        await("state", 5);
        // DOWN and SELECT on the language list pick row 1; after the restart the language must
        // still be 1.
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.SELECT, "state", 8);
        leave(ButtonName.SOFT1, 8);
        await("state", 18);
        // Options, Head start, Off
        choose(8, 34);
        choose(38, 52);
        // RIGHT moves Head start from its first value to the second, selection 1, which is Off;
        // SELECT applies it and the Options menu returns at word index 34.
        step(ButtonName.RIGHT, "selection", 1);
        key(ButtonName.SELECT);
        await("menuWordIndex", 34);
        // back, New game, 6X6, Easy: a first puzzle would start with 5 digits filled in
        step(ButtonName.SOFT1, "menuWordIndex", 1);
        choose(3, 17);
        choose(18, 21);
        leave(ButtonName.SELECT, 18);
        play();
        int filledIn = 0;
        // A cell counts as given when its low four bits equal 3, so with Head start off no cell
        // may match, where a first puzzle with it on would give 5.
        for (byte cell : (byte[]) board.getField("cells").get(null)) {
            filledIn += (cell & 0xf) == 3 ? 1 : 0;
        }
        assertEquals("digits given at the start", 0, filledIn);
        // pause menu, Exit, Yes: the game saves and ends
        step(ButtonName.SOFT2, "state", 27);
        // UP from the first row lands on row 6, Exit; its confirmation shows word index 106, and
        // SELECT answers Yes.
        step(ButtonName.UP, "selection", 6);
        step(ButtonName.SELECT, "menuWordIndex", 106);
        key(ButtonName.SELECT);
        awaitEnd();
        // The restarted MIDlet is a new object, so game is reloaded through its class loader; the
        // fields read next then belong to the new run.
        midlet = MidpTestSupport.restart();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // no language list this time: straight to the sound question
        await("state", 8);
        // Both values can come only from what the first run saved, because this run skipped the
        // language list and never opened Options.
        assertEquals(1, get("language"));
        assertFalse(game.getField("startHints").getBoolean(null));
    }
}
