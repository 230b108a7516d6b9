// HintTest: the pause menu's hints cost points and are refused when too few are left; Clear all empties the board.
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class HintTest extends GameDriver {
    // Pause menu, Hint, Reveal a cell (choice 0) or Check all (1), OK, until the field shows it was taken
    void hint(int choice, String field, int value) throws Exception {
        // State 27 is the pause menu, and Hint is its second row.
        step(ButtonName.SOFT2, "state", 27);
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.SELECT, "eventCode", 32);
        if (choice == 1) {
            step(ButtonName.DOWN, "choiceIndex", 1);
        }
        step(ButtonName.SELECT, field, value);
    }

    @Test
    public void hintsSpendPointsAndClearAllEmptiesTheCells() throws Exception {
        newGame();
        byte[] cells = (byte[]) board.getField("cells").get(null);
        byte[] values = (byte[]) board.getField("values").get(null);
        byte[] solution = (byte[]) board.getField("solution").get(null);
        // a right digit in the first empty cell, a wrong one in the next
        int right = 0;
        // A cell byte of 0 is an empty entry cell with no marks; clue cells have type 2.
        while (cells[right] != 0) {
            right++;
        }
        int wrong = right + 1;
        while (cells[wrong] != 0) {
            wrong++;
        }
        moveTo(right);
        key(digit(solution[right]));
        moveTo(wrong);
        // solution % 9 + 1 is always a different digit from 1 to 9: 9 becomes 1 and 4 becomes 5.
        key(digit(solution[wrong] % 9 + 1));
        assertEquals("Easy starts with", 40, get("score"));
        // Reveal a cell: 4 points, an empty cell gets its solution digit, fixed, with the cursor on it
        byte[] before = values.clone();
        hint(0, "score", 36);
        await("eventCode", 1);
        int revealed = get("cursorIndex");
        assertEquals(0, before[revealed]);
        assertEquals(solution[revealed], values[revealed]);
        // The revealed digit gets type 3, the same as a checked right digit.
        assertEquals(3, cells[revealed] & 0xf);
        // Check all: 10 points, the entered digits marked right (3) and wrong (4)
        hint(1, "score", 26);
        await("eventCode", 1);
        assertEquals(3, cells[right] & 0xf);
        assertEquals(4, cells[wrong] & 0xf);
        // two more leave 6 points, too few for a third
        hint(1, "score", 16);
        await("eventCode", 1);
        hint(1, "score", 6);
        await("eventCode", 1);
        // With only 6 points left the hint is refused: dialogResult becomes -1, the score stays
        // the same and the hint dialog stays open.
        hint(1, "dialogResult", -1);
        assertEquals(6, get("score"));
        assertEquals(32, get("eventCode"));
        // back to the pause menu, Clear all, Yes: every cell but the clues is empty
        step(ButtonName.SOFT1, "state", 27);
        step(ButtonName.DOWN, "selection", 2);
        // Clear all is the third row; SELECT on its question answers yes.
        step(ButtonName.SELECT, "menuWordIndex", 110);
        key(ButtonName.SELECT);
        await("state", 21);
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i] & 0xf) != 2) {
                // values | cells is 0 only when the digit, the type and the marks are all 0.
                assertEquals("cell " + i, 0, values[i] | cells[i]);
            }
        }
    }
}
