// SaveTest: "save and quit" from the pause menu, then Continue, brings the game back with its notes.
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * The game is saved from the pause menu and then continued, and its notes and time are compared
 * with the values from before saving.
 */
public class SaveTest extends GameDriver {
    @Test
    public void saveAndQuitThenContinueRestoresTheGame() throws Exception {
        newGame();
        // notes 8 and 9 in the first empty cell (bytes over 0x7f in the record)
        byte[] cells = (byte[]) board.getField("cells").get(null);
        int cell = 0;
        // The search stops at the first cell whose low four bits are 0; it has no bound, so the
        // board must have such a cell.
        while ((cells[cell] & 0xf) != 0) {
            cell++;
        }
        moveTo(cell);
        key(ButtonName.KEY_POUND);
        key(ButtonName.KEY_NUM8);
        key(ButtonName.KEY_NUM9);
        short notes = ((short[]) board.getField("cellValues").get(null))[cell];
        // The first note, 8, takes the lowest four bits and 9 the next four, giving 0x98; both are
        // over 7, so the saved bytes go over 0x7f.
        assertEquals(0x98, notes & 0xff);
        // Seconds, not milliseconds, are compared, because the clock can still tick between this
        // read and the pause.
        long time = game.getField("elapsedMillis").getLong(null) / 1000;
        // pause menu, Main menu, Yes
        step(ButtonName.SOFT2, "state", 27);
        // Five DOWN presses take the selection from row 0 to row 5, Main menu; its confirmation
        // shows word index 102, and SELECT answers Yes.
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.DOWN, "selection", 2);
        step(ButtonName.DOWN, "selection", 3);
        step(ButtonName.DOWN, "selection", 4);
        step(ButtonName.DOWN, "selection", 5);
        step(ButtonName.SELECT, "menuWordIndex", 102);
        key(ButtonName.SELECT);
        await("state", 18);
        // Continue is the first row now
        key(ButtonName.SELECT);
        // Continue passes through state 39, and SELECT from there returns to play in state 21 with
        // the saved note and seconds restored.
        await("state", 39);
        step(ButtonName.SELECT, "state", 21);
        assertEquals(notes, ((short[]) board.getField("cellValues").get(null))[cell]);
        assertEquals(time, game.getField("elapsedMillis").getLong(null) / 1000);
    }
}
