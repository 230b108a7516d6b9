// MakerTest: the puzzle maker rejects 6X6 grids with several or no solutions and plays one with one solution.
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class MakerTest extends GameDriver {
    @Test
    public void builtGridWithOneSolutionIsPlayedAndWon() throws Exception {
        // Main menu: Puzzle maker is the fourth row, then New puzzle
        mainMenu();
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.DOWN, "selection", 2);
        step(ButtonName.DOWN, "selection", 3);
        step(ButtonName.SELECT, "menuWordIndex", 117);
        step(ButtonName.SELECT, "gameMode", 5);
        smallestGrid();
        // The new grid, all white with clues 35, has several solutions
        assertEquals("more than one solution", -4, check());
        // SOFT2 closes the answer and returns to editing (eventCode 1).
        key(ButtonName.SOFT2);
        await("eventCode", 1);
        // Rows 3 to 5 blocked and their clues cleared, column clues 6, 8, 10, 12, 14: no
        // solution while row 2 keeps 35
        type("18:* 19:* 20:* 21:* 22:* 23:* 29:* 28:* 27:* 26:* 25:* 24:* 30:* 31:* 32:* 33:* 34:* 35:*"
                + " 5:#14# 4:#12# 3:#10# 2:#8## 1:#6##");
        assertEquals("no solution", -3, check());
        key(ButtonName.SOFT2);
        await("eventCode", 1);
        // Row 2's clue 15: one solution, 56789 over 12345, played as a made puzzle (mode 6) and won
        type("12:##15");
        assertEquals("exactly one solution", 0, check());
        key(ButtonName.SOFT2);
        await("eventCode", 1);
        assertEquals(6, get("gameMode"));
        // The solution: row 1 takes 5 to 9 (35), and row 2, typed from cell 17 down to 13, takes 5
        // to 1 (15). Each column pairs to its clue: 5 + 1 = 6 up to 9 + 5 = 14.
        type("7:5 8:6 9:7 10:8 11:9 17:5 16:4 15:3 14:2 13:1");
        await("eventCode", 512);
        // 5 leaves the won message for the results, state 36.
        key(ButtonName.KEY_NUM5);
        await("state", 36);
    }
}
