// NewPuzzleTest: a size and level picked in the menus give a board of that size with the level's points; a locked one is refused.
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * A locked level is tried before an open one, so the test covers both the refusal and the normal
 * start from the same menu.
 */
public class NewPuzzleTest extends GameDriver {
    @Test
    public void pickedSizeAndLevelStartThatPuzzleAndLockedHardIsRefused() throws Exception {
        mainMenu();
        // New game, 10X10, Hard: on a first run the notice "Solve a Medium 10X10 puzzle to unlock this!"
        choose(3, 17);
        choose(20, 29);
        choose(32, 125);
        // The state must still be 18 after the locked level is picked, so picking it shows only
        // its notice and no puzzle begins.
        assertEquals("no game started", 18, get("state"));
        // OK goes back to the 10X10 levels, on Hard; Medium starts
        step(ButtonName.SELECT, "menuWordIndex", 29);
        // UP moves from Hard, row 2, to Medium, row 1, before SELECT starts the puzzle.
        step(ButtonName.UP, "selection", 1);
        leave(ButtonName.SELECT, 18);
        play();
        // The board's size is read from its static width and height fields, so these checks need
        // play() to have started the puzzle first.
        assertEquals(10, board.getField("width").getInt(null));
        assertEquals(10, board.getField("height").getInt(null));
        assertEquals(1, get("gameMode"));
        assertEquals("Medium's points", 20, get("score"));
    }
}
