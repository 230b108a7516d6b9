// BoardRulesTest: Board's entry rules (digits, notes, checked digits, clue marks), its counts, hint and layout check.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BoardRulesTest {
    // A 3x3 puzzle: clues on row 0 and column 0; entry cells 4, 5, 7, 8 solve to 1, 2, 3, 1,
    // so row 1 sums 3 {1,2}, row 2 sums 4 {1,3}, column 1 sums 4 {1,3}, column 2 sums 3 {1,2}
    @Before
    public void puzzle() {
        // Width and height are set before reset, as BoardTest.small does; restoreSolution then
        // takes one digit per cell, with 0 at the clue cells.
        Board.init();
        Board.width = 3;
        Board.height = 3;
        Board.reset();
        Board.restoreSolution(new byte[] {0, 0, 0, 0, 1, 2, 0, 3, 1});
    }

    @Test
    public void digitsMarkRepeatsAndMisfitsAndCount() {
        Board.setCell(1, 1, 1, 2);
        assertEquals(0, Board.cells[4]);
        // The right digit leaves the cell plain (0), so cells 5, 7 and 8 are still empty and
        // unsolved.
        assertCounts(3, 3);
        // a repeat in row 1 marks both cells; clearing one unmarks the other
        Board.setCell(2, 1, 1, 2);
        // 0x80 is the mark bit alone, since a plain digit's type is 0.
        assertEquals((byte) 0x80, Board.cells[4]);
        assertEquals((byte) 0x80, Board.cells[5]);
        // Cell 5's 1 is wrong, so it stays unsolved while one fewer cell is empty.
        assertCounts(3, 2);
        Board.setCell(2, 1, 0, 2);
        assertEquals(0, Board.cells[4]);
        assertEquals(0, Board.cells[5]);
        assertCounts(3, 3);
        // 3 fits no combination across (3 = 1+2), 2 none down (4 = 1+3)
        Board.setCell(1, 1, 3, 2);
        assertEquals((byte) 0x80, Board.cells[4]);
        Board.setCell(1, 1, 2, 2);
        assertEquals((byte) 0x80, Board.cells[4]);
        // clues take no digits
        Board.setCell(0, 1, 5, 2);
        // Cell 3 keeps its clue type 2.
        assertEquals(2, Board.cells[3]);
        Board.setCell(1, 1, 1, 2);
        Board.setCell(2, 1, 2, 2);
        Board.setCell(1, 2, 3, 2);
        Board.setCell(2, 2, 1, 2);
        // Entering all four solution digits brings both counts to 0.
        assertCounts(0, 0);
        assertEquals(0, Board.progress);
    }

    @Test
    public void notesReplaceTheDigit() {
        Board.setCell(1, 1, 1, 2);
        // Mode 1 puts the note bits in cellValues, sets type 1 and drops the digit from values, so
        // cell 4 counts as empty and unsolved again.
        Board.setCell(1, 1, 0x12, 1);
        assertEquals(1, Board.cells[4]);
        assertEquals(0x12, Board.cellValues[4]);
        assertEquals(0, Board.values[4]);
        assertCounts(4, 4);
        // Clearing the notes with 0 returns the cell to type 0.
        Board.setCell(1, 1, 0, 1);
        assertEquals(0, Board.cells[4]);
    }

    @Test
    public void checkedDigitsAreRightOrWrong() {
        Board.setCell(1, 1, 1, 3);
        // Mode 3 gives a right digit type 3.
        assertEquals(3, Board.cells[4]);
        Board.setCell(2, 1, 1, 3);
        // A wrong digit gets type 4 and is kept in values.
        assertEquals(4, Board.cells[5]);
        assertEquals(1, Board.values[5]);
        assertCounts(3, 2);
        // -1 checks the digit already there; an empty cell stays as it is
        Board.setCell(1, 2, 3, 2);
        Board.setCell(1, 2, -1, 3);
        assertEquals(3, Board.cells[7]);
        assertEquals(3, Board.values[7]);
        Board.setCell(2, 2, -1, 3);
        assertEquals(0, Board.cells[8]);
        // Cell 7 is now right, cell 5 is wrong and cell 8 is empty, so 2 are unsolved and 1 is
        // empty.
        assertCounts(2, 1);
    }

    @Test
    public void badSumsMarkTheClueUntilItIsSetAgain() {
        // Mode 4 on a column clue adds 0x20 to its type 2; mode 5 on a row clue adds 0x40.
        Board.setCell(1, 0, 0, 4);
        assertEquals(0x22, Board.cells[1]);
        Board.setCell(0, 1, 0, 5);
        assertEquals(0x42, Board.cells[3]);
        // Mode 0 writes the sums back, across in the high byte (3 << 8 is row 1's own 3), and the
        // mark bit is cleared with it.
        Board.setCell(0, 1, 3 << 8, 0);
        assertEquals(2, Board.cells[3]);
        assertEquals(3 << 8, Board.cellValues[3]);
        assertCounts(4, 4);
    }

    // the first empty cell that is the last empty one of its across or down run
    @Test
    public void hintIsTheLastEmptyCellOfARun() {
        // The result is 0, a clue cell, while every run still has two empty cells.
        assertEquals(0, Board.hintCell);
        Board.setCell(1, 1, 1, 2);
        // Row 1 has only cell 5 left empty.
        assertEquals(5, Board.hintCell);
        Board.setCell(2, 1, 2, 2);
        // Column 1 has only cell 7 left empty; cell 8 also qualifies, but 7 comes first.
        assertEquals(7, Board.hintCell);
        Board.setCell(1, 2, 3, 2);
        Board.setCell(2, 2, 1, 2);
        assertEquals(0, Board.hintCell);
    }

    // the maker's clues, stored as the maker stores them: row 1 and 2 sums, then column 1 and 2 sums
    @Test
    public void layoutCheckRejectsImpossibleClues() {
        assertTrue(layout(4, 3, 3, 4));
        // 18 is out of reach of two cells
        assertFalse(layout(4, 3, 18, 4));
        // 17 = 8+9 across, 3 = 1+2 down: no digit fits a crossing cell
        assertFalse(layout(3, 3, 17, 17));
    }

    private static boolean layout(int down1, int down2, int across1, int across2) {
        // Flags mark the clue cells 0, 1, 2, 3 and 6. The bytes follow the order BoardTest.solve
        // packs them, each clue's down sum before its across sum, so the arguments land on columns
        // 1 and 2, then rows 1 and 2. The call (4, 3, 3, 4) rebuilds the puzzle set up before each
        // test.
        Board.store(new byte[] {1, 1, 1, 1, 0, 0, 1, 0, 0},
                new byte[] {(byte) down1, (byte) down2, (byte) across1, (byte) across2});
        return Board.hasValidLayout();
    }

    // unsolvedCount: entry cells not yet right; emptyCount: entry cells still empty
    private static void assertCounts(int unsolved, int empty) {
        assertEquals("unsolved", unsolved, Board.unsolvedCount);
        assertEquals("empty", empty, Board.emptyCount);
    }
}
