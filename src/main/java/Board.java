/*
 * Keeps one Kakuro board in static state shared with the game. Set width and height and call init
 * first, because reset sizes every array from them and combinations reads the table init builds.
 * Boards come from generate, restoreSolution or store, each ending in buildRuns, which maps cells
 * to their across and down runs, and finish, which queues every cell for repaint. setCell applies
 * play, adjusting unsolvedCount and emptyCount by difference and rechecking only the cell's two
 * runs. The solver is a depth-first search with an explicit stack, run one node per step so that
 * advanceOne can spread it over frames.
 */
import java.util.Random;

// The Kakuro puzzle: grid, runs and clues, entry checks, flashes, the stepping solver and the generator.
public final class Board {
    private static final int flashFrames = 21;
    private static final int advanceSteps = 50;
    /**
     * Solver nodes generate may spend at one level before it drops to the next lower level.
     */
    private static final int stepBudget = 2000000;
    // row-major digits of the tutorial's 6x6 grid, 0 = clue
    private static final String tutorial = "000000002100014320021031003142000210";
    // digits tried first when a cell is changed to remove a second solution
    private static final String preferred = "192837465";
    // per level: blocks in percent of the inner cells, longest run, runs given a digit bias in percent
    private static final int[] blockPercents = {30, 25, 22};
    private static final int[] longestRuns = {4, 6, 7};
    private static final int[] biasPercents = {100, 80, 60};

    public static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192,
            16384, 32768};
    /**
     * cellCount is width * height; clear compares the two to tell when the arrays must be
     * reallocated.
     */
    public static int width;
    public static int height;
    public static int cellCount;
    // low nibble: 0 entry, 1 notes, 2 clue, 3 fixed digit, 4 fixed wrong digit; 0x20/0x40 bad clue sum, 0x80 conflict
    public static byte[] cells;
    // clue cells: down sum | across sum << 8; notes cells: four notes, one per nibble
    public static short[] cellValues;
    /**
     * Digit shown in each cell, 0 if none; the solver also places its trial digits here.
     */
    public static byte[] values;
    /**
     * Expected digit per cell; it is 0 for clues and for every cell of a board loaded by store,
     * where no solution is known.
     */
    public static byte[] solution;
    /**
     * Entry cells whose value is 0 or differs from solution; emptyCount counts only those with
     * value 0.
     */
    public static int unsolvedCount;
    public static int emptyCount;
    /**
     * words[r] lists the cells of run r in order after its clue. acrossWordAt and downWordAt give
     * each cell's run index, where 0 means none, and a clue cell maps to the run it heads.
     */
    public static byte[][] words;
    public static byte[] acrossWordAt;
    public static byte[] downWordAt;
    public static int[] runSums;
    /**
     * runStart[r] is the clue cell of run r, which is repainted when the run's completion changes.
     */
    public static int[] runStart;
    public static boolean[] runComplete;
    /**
     * Cells waiting for repaint, each queued at most once, so cellCount slots are enough.
     */
    public static int[] dirtyCells;
    public static int dirtyCount;
    // flash pairs: cell, frames left
    public static int[] flashes;
    public static int flashCount;
    /**
     * 0 means no hint; generated and tutorial boards always have a clue at cell 0.
     */
    public static int hintCell;
    public static int progress;
    public static int puzzleNumber;
    /**
     * Number of solutions the solver has found, counted up to 2.
     */
    public static int result;

    // digit masks (bit d = digit d) of every combination, indexed by length * 46 + sum
    private static short[][] combos;
    /**
     * Runs built so far, plus the dummy run 0.
     */
    private static int runCount;
    /**
     * entries is the number of cells to fill and depth is the stack height. order[k] is the cell
     * placed at depth k and tried[k] holds its untried digits; used[r] and allowed[r] hold run r's
     * placed digits and the digits it can still take.
     */
    private static int entries;
    private static int depth;
    /**
     * Calls fillFrom may still make before it gives up.
     */
    private static int steps;
    private static int[] used;
    private static int[] allowed;
    private static int[] order;
    private static int[] tried;

    /**
     * Enumerates every digit set as a mask m with bits 1-9 (even m from 2 to 1022) and files it
     * under its length and sum at once. Each digit d adds 46 + d, which is one to the length and d
     * to the sum. Example: m = 0b110 holds 1 and 2, so k = 47 + 48 = 95 = 2 * 46 + 3. Masks are
     * appended in ascending order, and the empty set is never filed, so length 0 has no
     * combinations.
     */
    public static final void init() {
        combos = new short[460][];
        for (int k = 0; k < combos.length; k++) {
            combos[k] = new short[0];
        }
        for (int m = 2; m < 1024; m += 2) {
            int k = 0;
            for (int d = 1; d < 10; d++) {
                if ((m >> d & 1) != 0) {
                    k += 46 + d;
                }
            }
            short[] a = new short[combos[k].length + 1];
            System.arraycopy(combos[k], 0, a, 0, a.length - 1);
            a[a.length - 1] = (short) m;
            combos[k] = a;
        }
    }

    /**
     * Allocates every per-cell array at width * height and zeroes all counters, so width and
     * height must be set first. flashes has room for one (cell, frames) pair per cell.
     */
    public static final void reset() {
        cellCount = width * height;
        cells = new byte[cellCount];
        cellValues = new short[cellCount];
        values = new byte[cellCount];
        solution = new byte[cellCount];
        acrossWordAt = new byte[cellCount];
        downWordAt = new byte[cellCount];
        dirtyCells = new int[cellCount];
        flashes = new int[2 * cellCount];
        buildRuns();
        unsolvedCount = emptyCount = flashCount = dirtyCount = hintCell = progress = result = puzzleNumber = 0;
    }

    /**
     * Blank board: with no clues, buildRuns leaves only the dummy run, and every cell counts as
     * unsolved and empty.
     */
    public static final void clear() {
        // Reallocates only when the board size has changed since the last reset.
        if (cellCount != width * height) {
            reset();
        }
        for (int i = 0; i < cellCount; i++) {
            cells[i] = values[i] = solution[i] = 0;
            cellValues[i] = 0;
        }
        buildRuns();
        unsolvedCount = emptyCount = cellCount;
        flashCount = 0;
        finish();
    }

    /**
     * Builds a puzzle with a unique solution. Mode 3 is the fixed 6x6 tutorial; otherwise the side
     * is 6 + 2 * boardSize. A random puzzleNumber seeds the generator, which then draws a block
     * pattern, fills it with digits, derives clues and solves. A second solution triggers repair
     * of one digit and a retry with the changed clues, at most 12 times per fill and 10 fills per
     * pattern; a search that reaches 5000 nodes drops that fill.
     */
    public static final void generate() {
        int lvl = GameCanvas.gameMode;
        width = height = lvl == 3 ? 6 : 6 + 2 * GameCanvas.boardSize;
        reset();
        if (lvl == 3) {
            byte[] t = new byte[36];
            for (int i = 0; i < t.length; i++) {
                t[i] = (byte) (tutorial.charAt(i) - '0');
            }
            restoreSolution(t);
            return;
        }
        // The >>> 1 keeps the number non-negative.
        puzzleNumber = new Random().nextInt() >>> 1;
        Random r = new Random(puzzleNumber);
        byte[] f = new byte[cellCount];
        int budget = stepBudget;
        while (true) {
            pattern(r, lvl);
            for (int t = 0; t < 10 && fill(r, lvl, f); t++) {
                for (int k = 0; k < 12; k++) {
                    restoreSolution(f);
                    // Resets the solver's stacks and candidate masks for the clues restoreSolution
                    // just derived.
                    hasValidLayout();
                    int n = 0;
                    while (!step() && ++n < 5000) {
                    }
                    budget -= n;
                    if (n == 5000) {
                        break;
                    }
                    // After an exhaustive search every trial digit has been taken back out, and
                    // solution holds the single solution, so the board is ready for play.
                    if (result == 1) {
                        return;
                    }
                    // result is 2 here, and values still holds the second solution, which repair
                    // compares with the first one in solution.
                    if (!repair(r, f)) {
                        break;
                    }
                }
                // Checked after each fill attempt; at level 0 the search goes on and the budget no
                // longer matters.
                if (budget < 0 && lvl > 0) {
                    lvl--;
                    budget = stepBudget;
                }
            }
        }
    }

    /**
     * Recomputes both counts, every conflict mark and every run's completion from scratch, using
     * the current values.
     */
    public static final void recheck() {
        unsolvedCount = emptyCount = 0;
        for (int i = 0; i < cellCount; i++) {
            unsolvedCount += unsolved(i);
            emptyCount += empty(i);
            mark(i);
        }
        for (int r = 1; r < runCount; r++) {
            runComplete[r] = complete(r);
        }
        flashCount = 0;
        finish();
    }

    // mode 0 clue, 1 notes, 2 digit, 3 fixed digit (-1 keeps the digit), 4/5 bad down/across sum
    public static final void setCell(int x, int y, int value, int mode) {
        int i = y * width + x;
        queueRedraw(i);
        if (mode == 0) {
            cells[i] = 2;
            // The clue value is down sum | across sum << 8; runs are not rebuilt here.
            cellValues[i] = (short) value;
            values[i] = 0;
            return;
        }
        if (mode > 3) {
            // The flags are ORed onto the clue byte, keeping its low nibble at 2.
            cells[i] |= mode == 4 ? 0x20 : 0x40;
            return;
        }
        // Any later mode leaves a clue untouched; the nibble mask ignores the flag bits.
        if ((cells[i] & 15) == 2) {
            return;
        }
        // Taken before the change so the totals can be adjusted by the difference.
        int unsolvedBefore = unsolved(i);
        int emptyBefore = empty(i);
        int across = acrossWordAt[i];
        int down = downWordAt[i];
        if (mode == 3) {
            if (value < 0) {
                value = values[i];
            }
            if (value == 0) {
                return;
            }
            // 3 when the digit matches or no solution is known, 4 when it differs. Writing the
            // whole byte drops the 0x80 conflict bit, which check below sets again through mark.
            cells[i] = (byte) (solution[i] == 0 || value == solution[i] ? 3 : 4);
        } else {
            // A notes cell whose notes are all cleared goes back to a plain entry.
            cells[i] = (byte) (mode == 1 && value != 0 ? 1 : 0);
        }
        values[i] = (byte) (mode == 1 ? 0 : value);
        cellValues[i] = (short) (mode == 1 ? value : 0);
        // Only a typed digit flashes the same digit elsewhere in its runs; clearing a cell or
        // setting notes does not.
        if (mode == 2 && value != 0) {
            flash(across, i, value);
            flash(down, i, value);
        }
        unsolvedCount += unsolved(i) - unsolvedBefore;
        emptyCount += empty(i) - emptyBefore;
        check(across);
        check(down);
        hintCell = findHint();
        progress = unsolvedCount > 0 ? 1 : 0;
    }

    // queues a cell to be repainted
    public static final void queueRedraw(int cell) {
        // The linear search keeps each cell queued at most once.
        for (int k = 0; k < dirtyCount; k++) {
            if (dirtyCells[k] == cell) {
                return;
            }
        }
        dirtyCells[dirtyCount++] = cell;
    }

    // ends flash i on the next frame, or removes it once its frames have run out
    public static final void endFlash(int i) {
        if (i >= flashCount) {
            return;
        }
        if (flashes[2 * i + 1] > 0) {
            flashes[2 * i + 1] = 1;
        } else {
            // The last pair moves into slot i, so the order of flashes changes.
            flashCount--;
            flashes[2 * i] = flashes[2 * flashCount];
            flashes[2 * i + 1] = flashes[2 * flashCount + 1];
        }
    }

    public static final short[] combinations(int sum, int len) {
        // Out-of-range input gets an empty array instead of an index error; length 0 also maps to
        // an empty entry.
        return sum < 0 || sum > 45 || len < 0 || len > 9 ? new short[0] : combos[len * 46 + sum];
    }

    public static final int combinationCount(int sum, int len) {
        return combinations(sum, len).length;
    }

    // flags: 1 marks a clue; packed: each clue's non-zero down sum, then its non-zero across sum
    public static final void store(byte[] flags, byte[] packed) {
        // Only clues are known, so solution is zeroed.
        for (int i = 0; i < cellCount; i++) {
            cells[i] = (byte) (flags[i] == 1 ? 2 : 0);
            solution[i] = 0;
        }
        int q = 0;
        for (int c = 0; c < cellCount; c++) {
            if (cells[c] == 2) {
                // A byte is read only for a direction in which the clue has a run: down before
                // across, in cell order. Example: a clue with only an across run reads one byte
                // into the high byte of cellValues.
                int down = runLength(c, width) > 0 ? packed[q++] & 0xff : 0;
                cellValues[c] = (short) ((runLength(c, 1) > 0 ? packed[q++] & 0xff : 0) << 8 | down);
            }
        }
        start();
        result = 0;
    }

    /**
     * Prepares the solver and rejects clue sets that cannot work: a run whose sum has no
     * combination for its length, or an entry cell that no digit fits in both of its runs. A cell
     * outside a run in either direction also fails, since allowed[0] stays 0. Returns false as
     * well when there is nothing to fill.
     */
    public static final boolean hasValidLayout() {
        result = depth = entries = 0;
        used = new int[runCount];
        allowed = new int[runCount];
        for (int r = 1; r < runCount; r++) {
            update(r);
            if (allowed[r] == 0) {
                return false;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            if (cells[i] != 2) {
                values[i] = 0;
                entries++;
                if ((allowed[acrossWordAt[i]] & allowed[downWordAt[i]]) == 0) {
                    return false;
                }
            }
        }
        order = new int[entries];
        tried = new int[entries];
        return entries > 0;
    }

    // a few solver steps; true when done, with result = solutions found (at most 2)
    public static final boolean advanceOne() {
        // Runs up to advanceSteps nodes per call so the search can spread over frames; call again
        // while it returns false.
        for (int n = 0; n < advanceSteps; n++) {
            if (step()) {
                // Takes the solver's trial digits off the board; the first solution found stays in
                // solution.
                for (int i = 0; i < cellCount; i++) {
                    values[i] = 0;
                }
                return true;
            }
        }
        return false;
    }

    // a new puzzle from its solution digits (0 = clue); all zero gives a blank board
    public static final void restoreSolution(byte[] digits) {
        // Skips the copy when called with solution itself.
        if (digits != solution) {
            System.arraycopy(digits, 0, solution, 0, cellCount);
        }
        int n = 0;
        for (int i = 0; i < cellCount; i++) {
            cells[i] = (byte) (solution[i] == 0 ? 2 : 0);
            n += solution[i];
        }
        // All-zero digits mean there are no clues at all, which is handled as a blank board.
        if (n == 0) {
            clear();
            return;
        }
        for (int c = 0; c < cellCount; c++) {
            if (cells[c] == 2) {
                // The across sum goes in the high byte and the down sum in the low byte. Example:
                // a clue with 3 and 5 to its right and only 9 below it gets 8 << 8 | 9.
                cellValues[c] = (short) (sum(c, 1) << 8 | sum(c, width));
            }
        }
        start();
    }

    // fresh play state for the clues in cells and cellValues
    private static final void start() {
        buildRuns();
        unsolvedCount = 0;
        for (int i = 0; i < cellCount; i++) {
            values[i] = 0;
            if (cells[i] != 2) {
                // Notes are cleared along with the digits.
                cellValues[i] = 0;
                unsolvedCount++;
            }
        }
        emptyCount = unsolvedCount;
        flashCount = 0;
        finish();
    }

    // hint and progress from the counts, and every cell queued for repainting
    private static final void finish() {
        hintCell = findHint();
        progress = unsolvedCount > 0 ? 1 : 0;
        for (int i = 0; i < cellCount; i++) {
            dirtyCells[i] = i;
        }
        dirtyCount = cellCount;
    }

    // the runs of the clues in cells, with their sums from cellValues; run 0 is a dummy
    private static final void buildRuns() {
        // Each clue heads at most one across and one down run, and with the dummy this bounds the
        // count at 2 * cellCount + 1.
        int n = 2 * cellCount + 1;
        words = new byte[n][];
        runSums = new int[n];
        runStart = new int[n];
        runComplete = new boolean[n];
        // Run 0 has no cells, so loops over a cell's run 0 do nothing.
        words[0] = new byte[0];
        runCount = 1;
        for (int c = 0; c < cellCount; c++) {
            acrossWordAt[c] = downWordAt[c] = 0;
        }
        for (int c = 0; c < cellCount; c++) {
            // Masking the low nibble still treats flagged clues (0x20, 0x40) as clues.
            if ((cells[c] & 15) == 2) {
                addRun(c, 1, acrossWordAt, cellValues[c] >> 8 & 0xff);
                addRun(c, width, downWordAt, cellValues[c] & 0xff);
            }
        }
    }

    private static final void addRun(int c, int step, byte[] map, int sum) {
        int len = runLength(c, step);
        if (len > 0) {
            byte[] w = new byte[len];
            // The clue cell is mapped to the run it heads, as well as the run's own cells.
            map[c] = (byte) runCount;
            for (int k = 0; k < len; k++) {
                w[k] = (byte) (c + (k + 1) * step);
                map[w[k]] = (byte) runCount;
            }
            words[runCount] = w;
            runSums[runCount] = sum;
            runStart[runCount++] = c;
        }
    }

    // number of non-clue cells after cell c going right (step 1) or down (step width)
    private static final int runLength(int c, int step) {
        int n = 0;
        // For step 1, the c % width test stops at the end of the row: with width 6, starting at
        // cell 3 visits 4 and 5, then 6 begins a new row. Going down, the end of the board stops
        // it.
        while ((c += step) < cellCount && (step > 1 || c % width > 0) && (cells[c] & 15) != 2) {
            n++;
        }
        return n;
    }

    private static final int sum(int c, int step) {
        int s = 0;
        for (int k = runLength(c, step); k > 0; k--) {
            s += solution[c + k * step];
        }
        return s;
    }

    private static final int unsolved(int i) {
        // With no solution known (0), any entry counts as unsolved.
        return (cells[i] & 15) != 2 && (values[i] == 0 || values[i] != solution[i]) ? 1 : 0;
    }

    private static final int empty(int i) {
        return (cells[i] & 15) != 2 && values[i] == 0 ? 1 : 0;
    }

    /**
     * Updates run r's completion, queuing its clue cell when that changes, then re-marks every
     * cell of the run; run 0 is skipped.
     */
    private static final void check(int r) {
        if (r > 0) {
            boolean done = complete(r);
            if (done != runComplete[r]) {
                runComplete[r] = done;
                queueRedraw(runStart[r]);
            }
            for (int k = 0; k < words[r].length; k++) {
                mark(words[r][k]);
            }
        }
    }

    // sets 0x80 on an entry whose digit repeats in one of its runs or fits none of its combinations
    private static final void mark(int c) {
        if ((cells[c] & 15) == 0) {
            // Set when the digit's bit is on in bad() of either run; a run-0 side flags every
            // digit, since it has no combinations.
            int bit = values[c] != 0 && ((bad(acrossWordAt[c]) | bad(downWordAt[c])) >> values[c] & 1) != 0 ? 0x80 : 0;
            byte b = (byte) (cells[c] & 0x7f | bit);
            if (b != cells[c]) {
                cells[c] = b;
                queueRedraw(c);
            }
        }
    }

    /**
     * Returns a digit mask made of the bits of digits seen twice in run r plus the digits found in
     * no combination of its sum and length. Example: sum 3 over two cells allows only {1, 2}, so a
     * 5 there is flagged. Empty cells set bit 0, which mark never tests.
     */
    private static final int bad(int r) {
        int seen = 0;
        int dup = 0;
        int any = 0;
        for (int k = 0; k < words[r].length; k++) {
            int b = 1 << values[words[r][k]];
            dup |= seen & b;
            seen |= b;
        }
        short[] m = combinations(runSums[r], words[r].length);
        for (int k = 0; k < m.length; k++) {
            any |= m[k];
        }
        return dup | ~any;
    }

    // all cells filled with distinct digits that make the sum
    private static final boolean complete(int r) {
        int seen = 0;
        int s = 0;
        for (int k = 0; k < words[r].length; k++) {
            int v = values[words[r][k]];
            if (v == 0 || (seen >> v & 1) != 0) {
                return false;
            }
            seen |= 1 << v;
            s += v;
        }
        return s == runSums[r];
    }

    // the first empty cell that is the last empty one of a run, else 0
    private static final int findHint() {
        for (int i = 0; i < cellCount; i++) {
            // Only a cell that is the single empty cell of one of its runs qualifies.
            if (empty(i) > 0 && (empties(acrossWordAt[i]) == 1 || empties(downWordAt[i]) == 1)) {
                return i;
            }
        }
        return 0;
    }

    private static final int empties(int r) {
        int n = 0;
        for (int k = 0; k < words[r].length; k++) {
            n += empty(words[r][k]);
        }
        return n;
    }

    // (re)starts a flash on every other cell of run r holding digit v
    private static final void flash(int r, int i, int v) {
        for (int j = 0; j < words[r].length; j++) {
            int c = words[r][j];
            if (c != i && values[c] == v) {
                int k = 0;
                // Reuses the cell's pair if it is already flashing, otherwise appends one; each
                // cell appears once, so at most cellCount pairs exist.
                while (k < flashCount && flashes[2 * k] != c) {
                    k++;
                }
                flashes[2 * k] = c;
                flashes[2 * k + 1] = flashFrames;
                if (k == flashCount) {
                    flashCount++;
                }
            }
        }
    }

    // allowed[r]: digits still free in run r that some combination holding its placed digits has
    private static final void update(int r) {
        // Example: sum 4 over two cells has only {1, 3}; with 1 placed, allowed is just 3.
        int u = used[r];
        int a = 0;
        short[] m = combinations(runSums[r], words[r].length);
        for (int k = 0; k < m.length; k++) {
            if ((m[k] & u) == u) {
                a |= m[k];
            }
        }
        allowed[r] = a & ~u;
    }

    // puts digit d into cell c (on) or takes it out again
    private static final void put(int c, int d, boolean on) {
        values[c] = (byte) (on ? d : 0);
        int across = acrossWordAt[c];
        int down = downWordAt[c];
        // XOR toggles the digit's bit, so every put that places a digit has to be undone by a put
        // that removes the same digit.
        used[across] ^= 1 << d;
        used[down] ^= 1 << d;
        update(across);
        update(down);
    }

    // one node of the depth-first search; true when it has ended
    private static final boolean step() {
        // All entries are placed: the first solution is copied to solution, and a second one ends
        // the search with values still holding it.
        if (depth == entries) {
            if (++result == 1) {
                System.arraycopy(values, 0, solution, 0, cellCount);
            }
            if (result > 1) {
                return true;
            }
        } else {
            // the open cell with the fewest candidates
            int best = 99;
            // Stops early once a cell with one candidate or none is found. A cell with none is
            // pushed with mask 0 and popped at once below, which forces a backtrack.
            for (int i = 0; i < cellCount && best > 1; i++) {
                if (cells[i] != 2 && values[i] == 0) {
                    int m = allowed[acrossWordAt[i]] & allowed[downWordAt[i]];
                    int n = bits(m);
                    if (n < best) {
                        best = n;
                        order[depth] = i;
                        tried[depth] = m;
                    }
                }
            }
            depth++;
        }
        // Backtracks from the top: takes out the cell's current digit, then places its lowest
        // untried candidate and clears that bit in tried. When no level has candidates left the
        // search is over; result is then 0 or 1 and every digit has been removed.
        while (--depth >= 0) {
            int c = order[depth];
            int m = tried[depth];
            if (values[c] != 0) {
                put(c, values[c], false);
            }
            if (m != 0) {
                int d = 1;
                while ((m >> d & 1) == 0) {
                    d++;
                }
                tried[depth] = m & (m - 1);
                put(c, d, true);
                depth++;
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the lowest set bit each round, so it loops once per set bit.
     */
    private static final int bits(int m) {
        int n = 0;
        for (; m != 0; m &= m - 1) {
            n++;
        }
        return n;
    }

    // a random symmetric block pattern for the level, clues on row 0 and column 0
    private static final void pattern(Random r, int lvl) {
        // inner leaves out the clue row and the clue column.
        int inner = (width - 1) * (height - 1);
        do {
            int blocks = 0;
            for (int i = 0; i < cellCount; i++) {
                cells[i] = (byte) (i < width || i % width == 0 ? 2 : 0);
            }
            for (int t = 0; t < 20 * inner; t++) {
                // Picks from every cell after the first clue row and cell width; column-0 cells
                // are already clues and fail the test below.
                int c = width + 1 + r.nextInt(cellCount - width - 1);
                // Blocks while the count is below the level's density, or whenever the cell sits
                // in an over-long run, to break that run up.
                if (cells[c] == 0 && (blocks * 100 < blockPercents[lvl] * inner || span(c, 1) > longestRuns[lvl]
                        || span(c, width) > longestRuns[lvl])) {
                    blocks += block(c);
                }
            }
        } while (longest() > longestRuns[lvl]);
    }

    // blocks cell c and its mirror unless that leaves a one-cell run; returns the blocks added
    private static final int block(int c) {
        // Mirrors through the centre of the inner grid, which needs a square board. With width 6,
        // cell 7 (column 1, row 1) maps to 35 (column 5, row 5), and cell 21 maps to itself.
        int m = cellCount + width - c;
        cells[c] = cells[m] = 2;
        if (longest() >= 0) {
            return c == m ? 1 : 2;
        }
        cells[c] = cells[m] = 0;
        return 0;
    }

    // the longest run, or -1 if a run has one cell
    private static final int longest() {
        int max = 0;
        for (int c = 0; c < cellCount; c++) {
            if (cells[c] == 2) {
                int a = runLength(c, 1);
                int b = runLength(c, width);
                if (a == 1 || b == 1) {
                    return -1;
                }
                max = Math.max(max, Math.max(a, b));
            }
        }
        return max;
    }

    // length of the run through cell c
    private static final int span(int c, int step) {
        // Walks back to the run's clue; row 0 and column 0 are clues, so the walk always stops on
        // the board.
        while (cells[c] != 2) {
            c -= step;
        }
        return runLength(c, step);
    }

    // random digits for the pattern, distinct in every run; runs with a bias lean to small or large digits
    private static final boolean fill(Random r, int lvl, byte[] f) {
        // Runs must be rebuilt for the new pattern before digits can be checked against them.
        buildRuns();
        int[] bias = new int[runCount];
        for (int k = 1; k < runCount; k++) {
            // Gives each run a bias of -1, 0 or +1.
            bias[k] = r.nextInt(100) < biasPercents[lvl] ? 2 * r.nextInt(2) - 1 : 0;
        }
        for (int i = 0; i < cellCount; i++) {
            f[i] = 0;
        }
        steps = 5000;
        return fillFrom(0, r, bias, f);
    }

    private static final boolean fillFrom(int i, Random r, int[] bias, byte[] f) {
        while (i < cellCount && cells[i] == 2) {
            i++;
        }
        if (i == cellCount) {
            return true;
        }
        if (--steps < 0) {
            return false;
        }
        int p = bias[acrossWordAt[i]] + bias[downWordAt[i]];
        int u = digits(acrossWordAt[i], f) | digits(downWordAt[i], f);
        int[] key = new int[10];
        for (int d = 1; d < 10; d++) {
            // p, in -2..2, is the sum of the two runs' biases, and lower keys are tried first.
            // With p = 2, digit 9 scores -18 and digit 1 scores -2, each plus noise 0..4, so large
            // digits lead; with p = 0 the order is random.
            key[d] = -p * d + r.nextInt(5);
        }
        while (true) {
            int best = 0;
            for (int d = 1; d < 10; d++) {
                // Skips digits already in either run, including those tried and failed here.
                if ((u >> d & 1) == 0 && (best == 0 || key[d] < key[best])) {
                    best = d;
                }
            }
            // All nine have been tried, so the cell is cleared and later digits() calls ignore it.
            if (best == 0) {
                f[i] = 0;
                return false;
            }
            u |= 1 << best;
            f[i] = (byte) best;
            if (fillFrom(i + 1, r, bias, f)) {
                return true;
            }
        }
    }

    private static final int digits(int r, byte[] f) {
        int u = 0;
        for (int k = 0; k < words[r].length; k++) {
            // Empty cells add bit 0, which callers never test.
            u |= 1 << f[words[r][k]];
        }
        return u;
    }

    // changes the digit of a random cell where the two solutions found differ; false if no digit fits
    private static final boolean repair(Random r, byte[] f) {
        // Counts the cells where the second solution in values differs from the first in solution.
        int n = 0;
        for (int i = 0; i < cellCount; i++) {
            if (values[i] != solution[i]) {
                n++;
            }
        }
        int c = 0;
        // Advances c to the k-th differing cell, counting from 0.
        for (int k = r.nextInt(n); k > 0 || values[c] == solution[c]; c++) {
            if (values[c] != solution[c]) {
                k--;
            }
        }
        // Includes f[c]'s own digit, so the new digit always differs from the old one.
        int u = digits(acrossWordAt[c], f) | digits(downWordAt[c], f);
        for (int k = 0; k < 9; k++) {
            int d = preferred.charAt(k) - '0';
            if ((u >> d & 1) == 0) {
                f[c] = (byte) d;
                return true;
            }
        }
        return false;
    }
}
