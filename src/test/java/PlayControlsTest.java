// PlayControlsTest: the play keys: cursor, notes (#), 0 erases, combinations (*), conflicts and undo.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class PlayControlsTest extends GameDriver {
    // The panel's list for one of the cell's runs holds the digits of that run's solution
    boolean listsSolution(String runOfCell, String list, int cell) throws Exception {
        byte[] solution = (byte[]) board.getField("solution").get(null);
        int run = ((byte[]) board.getField(runOfCell).get(null))[cell];
        int mask = 0;
        for (byte member : ((byte[][]) board.getField("words").get(null))[run]) {
            mask |= 1 << solution[member];
        }
        for (short combination : (short[]) value(list)) {
            if (combination == mask) {
                return true;
            }
        }
        return false;
    }

    void arrow(ButtonName name, int cell) throws Exception {
        key(name);
        // Waiting for eventCode 1 makes sure the move has been handled before cursorIndex is read.
        await("eventCode", 1);
        assertEquals(cell, get("cursorIndex"));
    }

    @Test
    public void playKeysEditTheBoard() throws Exception {
        newGame();
        byte[] cells = (byte[]) board.getField("cells").get(null);
        byte[] values = (byte[]) board.getField("values").get(null);
        byte[] across = (byte[]) board.getField("acrossWordAt").get(null);
        // two empty entry cells side by side in one across run
        int cell = 0;
        // The search stops at the first cell where it and the next cell both have a cells byte of
        // 0 and share an across run; the board must have such a pair, or the index runs off the
        // array.
        while (cells[cell] != 0 || cells[cell + 1] != 0 || across[cell] != across[cell + 1]) {
            cell++;
        }
        int right = ((byte[]) board.getField("solution").get(null))[cell];
        moveTo(cell);
        // # and a digit make a note; # again, and the digit is an entry in place of the note
        key(ButtonName.KEY_POUND);
        key(digit(right));
        assertEquals(1, cells[cell] & 0xf);
        // A single note reads as the digit itself in cellValues; notes take four bits each, so in
        // SaveTest notes 8 then 9 read 0x98.
        assertEquals(right, ((short[]) board.getField("cellValues").get(null))[cell]);
        key(ButtonName.KEY_POUND);
        key(digit(right));
        // The second # with the same digit clears the cell byte to 0 and stores the digit in
        // values as an entry.
        assertEquals(0, cells[cell]);
        assertEquals(right, values[cell]);
        // right arrow: the same digit in the next cell puts both in conflict; undo takes it back
        arrow(ButtonName.RIGHT, cell + 1);
        key(digit(right));
        assertEquals(right, values[cell + 1]);
        // Bit 0x80 marks a conflict, and it is set on both cells because the same digit now
        // appears twice in one across run.
        assertEquals(0x80, cells[cell] & 0x80);
        assertEquals(0x80, cells[cell + 1] & 0x80);
        // SOFT1 undoes only the second entry: that cell empties and the first cell loses its
        // conflict bit.
        key(ButtonName.SOFT1);
        assertEquals(0, values[cell + 1]);
        assertEquals(0, cells[cell] & 0x80);
        // left arrow, 0 erases
        arrow(ButtonName.LEFT, cell);
        key(ButtonName.KEY_NUM0);
        assertEquals(0, values[cell]);
        // * opens the combinations of the cursor's two runs, * closes them
        step(ButtonName.KEY_STAR, "eventCode", 16);
        assertTrue(listsSolution("acrossWordAt", "acrossFlags", cell));
        assertTrue(listsSolution("downWordAt", "downFlags", cell));
        step(ButtonName.KEY_STAR, "eventCode", 1);
    }
}
