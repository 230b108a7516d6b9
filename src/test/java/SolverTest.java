// SolverTest: the puzzle solver answers typed-in 6X6 grids: impossible clues, one solution (shown), several.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class SolverTest extends GameDriver {
    @Test
    public void typedGridsGetTheirAnswers() throws Exception {
        // Main menu: Puzzle solver is the third row
        mainMenu();
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.DOWN, "selection", 2);
        step(ButtonName.SELECT, "gameMode", 4);
        // Each grid is typed on the smallest size and then sent to check(), which returns -1, 0 or
        // 1 for impossible, one solution or several.
        smallestGrid();
        // The new grid is all white with clues 35. Rows 3 to 5 blocked and their clue cleared,
        // row 2's clue 15: the columns' clues, 35 over two cells, are impossible and marked
        type("12:##15 18:* 19:* 20:* 21:* 22:* 23:* 29:* 28:* 27:* 26:* 25:* 24:* 30:* 31:* 32:* 33:* 34:* 35:*");
        assertEquals("some clues are impossible", -1, check());
        byte[] cells = (byte[]) board.getField("cells").get(null);
        // Cells 1 to 5 are the clue cells of the top row and hold 0x22, while the plain clue cells
        // 0 and 6 hold 2, so bit 0x20 is the impossible mark.
        assertArrayEquals(new byte[] {2, 0x22, 0x22, 0x22, 0x22, 0x22, 2}, Arrays.copyOf(cells, 7));
        key(ButtonName.SOFT2);
        // SOFT2 closes the report, and eventCode 1 shows it has closed before the next grid is
        // typed.
        await("eventCode", 1);
        // Column clues 6, 8, 10, 12, 14: one solution, which the solver then shows
        type("5:#14# 4:#12# 3:#10# 2:#8## 1:#6##");
        assertEquals("exactly one solution", 0, check());
        key(ButtonName.SOFT2);
        await("eventCode", 512);
        byte[] values = (byte[]) board.getField("values").get(null);
        // Cells 7 to 11 hold 5 to 9, which make row 1's 35; cell 12 is a clue cell with 0; cells
        // 13 to 17 hold 1 to 5, which make 15. Each column adds up to its clue: 5 + 1 = 6, up to 9
        // + 5 = 14.
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5}, Arrays.copyOfRange(values, 7, 18));
        // "Solve another puzzle?" Yes: the new grid as it is has several solutions, one is shown
        key(ButtonName.KEY_NUM5);
        // The "Solve another puzzle?" question is answered with 5 and SOFT2, and smallestGrid then
        // makes a new grid.
        await("state", 42);
        key(ButtonName.SOFT2);
        smallestGrid();
        assertEquals("more than one solution", 1, check());
        key(ButtonName.SOFT2);
        await("eventCode", 512);
        values = (byte[]) board.getField("values").get(null);
        for (int line = 1; line < 6; line++) {
            int row = 0;
            int column = 0;
            for (int k = 1; k < 6; k++) {
                row |= 1 << values[line * 6 + k];
                column |= 1 << values[k * 6 + line];
            }
            assertEquals("5 to 9 in each row", 0x3e0, row);
            assertEquals("5 to 9 in each column", 0x3e0, column);
        }
    }
}
