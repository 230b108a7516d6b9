/*
 * Checks Board's puzzle maker and solver. Every generated size and level, and mode 3, must keep
 * the run rules and have exactly one solution, which the solver must find again from the clues
 * alone. solve() rebuilds store's input from the live board, and run() drives hasValidLayout, then
 * advanceOne until it reports done, reading result as the number of solutions. small() does the
 * same for hand-made 3x3 clues.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {
    @BeforeClass
    public static void setUp() {
        Board.init();
    }

    @Test
    public void generatedPuzzlesAreValidAndUnique() {
        for (int size = 0; size < 3; size++) {
            for (int level = 0; level < 3; level++) {
                // gameMode sets the level and boardSize the size: sizes 0, 1 and 2 give 6, 8 and
                // 10 cells a side.
                GameCanvas.gameMode = level;
                GameCanvas.boardSize = size;
                Board.generate();
                assertEquals(6 + 2 * size, Board.width);
                assertEquals(6 + 2 * size, Board.height);
                assertValid();
                // A fresh puzzle has nothing entered, so every entry cell is both empty and
                // unsolved.
                assertEquals(Board.emptyCount, Board.unsolvedCount);
                assertEquals(1, solve());
            }
        }
        // boardSize is still 2 from the loop, yet mode 3 gives a 6-wide board.
        GameCanvas.gameMode = 3;
        Board.generate();
        assertEquals(6, Board.width);
        assertValid();
        assertEquals(1, solve());
    }

    @Test
    public void solverCountsSolutions() {
        assertEquals(1, small(4, 3, 3, 4));
        // The single solution is 1, 2 over 3, 1.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 0, 3, 1}, Board.solution);
        Board.restoreSolution(Board.solution);
        assertEquals(4, Board.emptyCount);
        // With 3 in every run, both 1, 2 over 2, 1 and 2, 1 over 1, 2 fit.
        assertEquals(2, small(3, 3, 3, 3));
        // The columns need 4 + 4 = 8, but the rows only allow 3 + 3 = 6.
        assertEquals(0, small(4, 4, 3, 3));
        assertEquals(0, small(3, 3, 17, 17));
    }

    // a 3x3 board: clues on row 0 and column 0 around four entry cells
    private static int small(int down1, int down2, int across1, int across2) {
        Board.width = 3;
        Board.height = 3;
        Board.reset();
        Board.store(new byte[] {1, 1, 1, 1, 0, 0, 1, 0, 0},
                new byte[] {(byte) down1, (byte) down2, (byte) across1, (byte) across2});
        return run();
    }

    // Board's own stepping solver on the current clues, driven as the puzzle maker drives it
    private static int solve() {
        int n = Board.cellCount;
        byte[] flags = new byte[n];
        byte[] packed = new byte[n];
        int q = 0;
        for (int i = 0; i < n; i++) {
            int v = Board.cellValues[i];
            // Flag 1 marks the clue cells, whose low nibble is type 2.
            flags[i] = (byte) ((Board.cells[i] & 15) == 2 ? 1 : 0);
            // Each clue's nonzero down sum (low byte) is packed before its across sum (high byte);
            // a zero sum takes no byte.
            if ((v & 0xff) != 0) {
                packed[q++] = (byte) v;
            }
            if ((v >> 8 & 0xff) != 0) {
                packed[q++] = (byte) (v >> 8);
            }
        }
        // The generated digits are kept because the solver's own solution must match them exactly.
        byte[] digits = (byte[]) Board.solution.clone();
        Board.store(flags, packed);
        int result = run();
        assertArrayEquals(digits, Board.solution);
        return result;
    }

    private static int run() {
        if (Board.hasValidLayout()) {
            // advanceOne runs one step of the search and returns true when it is done; an invalid
            // layout runs no search.
            while (!Board.advanceOne()) {
            }
        }
        return Board.result;
    }

    // every run has 2-9 distinct digits making its clue; every entry cell is in one run each way
    private static void assertValid() {
        int w = Board.width;
        int n = Board.cellCount;
        int[] cover = new int[n];
        for (int c = 0; c < n; c++) {
            if ((Board.cells[c] & 15) != 2) {
                continue;
            }
            assertEquals(0, Board.solution[c]);
            // A step of 1 walks a clue's across run; a step of w walks its down run.
            int[] steps = {1, w};
            for (int k = 0; k < 2; k++) {
                int step = steps[k];
                int sum = k == 0 ? Board.cellValues[c] >> 8 & 0xff : Board.cellValues[c] & 0xff;
                int s = 0;
                int len = 0;
                int seen = 0;
                // A run ends at the next clue or the grid's edge; on the across walk, x % w == 0
                // means it wrapped to the next row.
                for (int x = c + step; x < n && (step > 1 || x % w > 0) && (Board.cells[x] & 15) != 2; x += step) {
                    int d = Board.solution[x];
                    assertTrue(d >= 1 && d <= 9 && (seen >> d & 1) == 0);
                    seen |= 1 << d;
                    s += d;
                    len++;
                    cover[x]++;
                }
                // A clue with no run this way has s == 0, so its sum must be 0 as well.
                assertTrue(len == 0 || len >= 2 && len <= 9);
                assertEquals(sum, s);
            }
        }
        for (int c = 0; c < n; c++) {
            // Every entry cell is walked exactly once across and once down, and a clue cell never.
            assertEquals((Board.cells[c] & 15) == 2 ? 0 : 2, cover[c]);
        }
    }
}
