// GameDriver: starts the game on a first run (no record stores) and drives it with the device's keys.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

public abstract class GameDriver {
    MIDlet midlet;
    Class<?> game;
    Class<?> board;

    @Before
    public void firstRun() throws Exception {
        // a device language the game does not offer, so the first run asks for one
        Locale.setDefault(Locale.JAPANESE);
        // start() deletes the record stores first, so every test begins as a first run.
        midlet = MidpTestSupport.start();
        // Game classes come from the MIDlet's own loader; the test's loader would give other
        // copies whose statics the running game never touches.
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        board = midlet.getClass().getClassLoader().loadClass("Board");
    }

    // Instance fields are read from the current screen, which the game's thread makes current:
    // asking for the Display earlier would race with it
    Object value(String field) throws Exception {
        Field f = game.getField(field);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : Display.getDisplay(midlet).getCurrent());
    }

    int get(String field) throws Exception {
        // Any numeric field, whether byte, short or int, is widened to int.
        return ((Number) value(field)).intValue();
    }

    // Waits (up to 20 s) for a value, then for the frame drawn with it
    void await(String field, int value) throws Exception {
        // 400 polls of 50 ms make the 20 s limit; the assertion then fails with the field's name.
        for (int i = 0; i < 400 && get(field) != value; i++) {
            Thread.sleep(50);
        }
        assertEquals(field, value, get(field));
        Thread.sleep(300);
        // flush waits until the events queued on the Display so far have been handled.
        MidpTestSupport.flush(midlet);
    }

    // One key, after the input blackout of a new screen, until a game tick has taken it
    void key(ButtonName name) throws Exception {
        // flashing is static, so it is read without an instance; the wait lasts at most 2 s.
        for (int i = 0; i < 100 && game.getField("flashing").getBoolean(null); i++) {
            Thread.sleep(20);
        }
        MidpTestSupport.press(midlet, name);
        // keyState reads 0 again once a tick has consumed the press; the wait lasts at most 2 s.
        for (int i = 0; i < 100 && get("keyState") != 0; i++) {
            Thread.sleep(20);
        }
    }

    // Presses until the game shows it took the key (a screen ignores keys on the tick it draws)
    void step(ButtonName name, String field, int value) throws Exception {
        // At most four presses, each followed by up to 1 s of polling; if the value is already
        // there, no key is sent.
        for (int i = 0; i < 4 && get(field) != value; i++) {
            key(name);
            for (int j = 0; j < 20 && get(field) != value; j++) {
                Thread.sleep(50);
            }
        }
        assertEquals(field, value, get(field));
    }

    /**
     * Presses until the state changes, at most four times with 300 ms between, and asserts
     * nothing; callers await the next state themselves.
     */
    void leave(ButtonName name, int state) throws Exception {
        for (int i = 0; i < 4 && get("state") == state; i++) {
            key(name);
            Thread.sleep(300);
        }
    }

    // Waits for the game's thread to end: it tells the emulator the MIDlet is destroyed, then forgets it
    void awaitEnd() throws Exception {
        Field instance = midlet.getClass().getField("instance");
        // The wait lasts at most 5 s; instance is read by reflection because GloftPKKR lives in
        // the game's loader.
        for (int i = 0; i < 100 && instance.get(null) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(instance.get(null));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    // Moves the cursor with the arrow keys, one cell a press (a press the game misses is repeated)
    void moveTo(int cell) throws Exception {
        int width = board.getField("width").getInt(null);
        // The column is matched first, then the row, and each press is chosen from the cursor as
        // it stands, so a missed press is simply tried again. The budget is 3 * width presses:
        // from cell 0 to cell 35 on 6X6 takes 10 of the allowed 18.
        for (int i = 0; i < 3 * width && get("cursorIndex") != cell; i++) {
            boolean across = get("cursorCol") != cell % width;
            int from = across ? get("cursorCol") : get("cursorRow");
            int to = across ? cell % width : cell / width;
            key(across ? (from < to ? ButtonName.RIGHT : ButtonName.LEFT) : from < to ? ButtonName.DOWN : ButtonName.UP);
            // Then up to 2 s for eventCode 1, the value play() waits for before any key is typed.
            for (int j = 0; j < 100 && get("eventCode") != 1; j++) {
                Thread.sleep(20);
            }
        }
        assertEquals(cell, get("cursorIndex"));
    }

    ButtonName digit(int value) throws Exception {
        // Maps 0-9 to the KEY_NUM0 to KEY_NUM9 constants by name.
        return (ButtonName) ButtonName.class.getField("KEY_NUM" + value).get(null);
    }

    // The phone keys of a string: digits, * and #
    void keys(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Any other character goes through digit and fails there, because no KEY_NUM constant
            // matches it.
            key(c == '*' ? ButtonName.KEY_STAR : c == '#' ? ButtonName.KEY_POUND : digit(c - '0'));
        }
    }

    // Moves to each cell and presses its keys: "12:##15 18:*"
    void type(String cellsAndKeys) throws Exception {
        // Entries are split on single spaces, and cell from keys on the colon: 12:##15 moves to
        // cell 12 and types #, #, 1, 5.
        for (String entry : cellsAndKeys.split(" ")) {
            moveTo(Integer.parseInt(entry.split(":")[0]));
            keys(entry.split(":")[1]);
        }
    }

    // Every empty cell gets its solution digit: the puzzle is won
    void solve() throws Exception {
        byte[] cells = (byte[]) board.getField("cells").get(null);
        byte[] solution = (byte[]) board.getField("solution").get(null);
        for (int i = 0; i < cells.length; i++) {
            // Only type 0 cells get a digit, so clues, notes and checked cells are skipped.
            if ((cells[i] & 0xf) == 0) {
                moveTo(i);
                key(digit(solution[i]));
            }
        }
        // 512 is the eventCode of a won puzzle.
        await("eventCode", 512);
    }

    // The won puzzle's result screens, OK, OK
    void results() throws Exception {
        // 5 leaves the won message for the results, state 36, which SELECT then leaves.
        key(ButtonName.KEY_NUM5);
        await("state", 36);
        leave(ButtonName.SELECT, 36);
    }

    // No to "play again": the main menu
    void mainMenuAfterGame() throws Exception {
        await("state", 42);
        leave(ButtonName.SOFT1, 42);
        await("state", 18);
    }

    // Down a menu to its entry (a script index), then select it: the menu it opens
    void choose(int entry, int menu) throws Exception {
        // itemOffset + selection is the script index of the highlighted row; DOWN must wrap from
        // itemCount - 1 to 0 to reach entries above it.
        while (get("itemOffset") + get("selection") != entry) {
            step(ButtonName.DOWN, "selection", (get("selection") + 1) % get("itemCount"));
        }
        step(ButtonName.SELECT, "menuWordIndex", menu);
    }

    // English, no sound: the main menu
    void mainMenu() throws Exception {
        await("state", 5);
        // State 5 is the first run's language choice, and SELECT takes the highlighted row; at
        // state 8, SOFT1 answers no to sound.
        step(ButtonName.SELECT, "state", 8);
        leave(ButtonName.SOFT1, 8);
        await("state", 18);
    }

    // OK on the "get ready" message: play
    void play() throws Exception {
        await("state", 39);
        step(ButtonName.SELECT, "state", 21);
        await("eventCode", 1);
    }

    // The main menu, New game, 6X6, Easy: play
    void newGame() throws Exception {
        mainMenu();
        step(ButtonName.SELECT, "menuWordIndex", 17);
        step(ButtonName.SELECT, "menuWordIndex", 21);
        // A plain key here: the next screen is the get-ready message, which play() awaits.
        key(ButtonName.SELECT);
        play();
    }

    // Puzzle solver or maker, after its opening message: the grid size picker (it opens at 8X8)
    // set to the smallest grid, 6X6, then the editor
    void smallestGrid() throws Exception {
        await("state", 39);
        step(ButtonName.SELECT, "state", 45);
        for (ButtonName name : new ButtonName[] {ButtonName.DOWN, ButtonName.DOWN, ButtonName.RIGHT, ButtonName.DOWN,
                ButtonName.DOWN}) {
            key(name);
        }
        // The five presses above must leave both sides at 6 before SELECT opens the editor.
        assertEquals(6, board.getField("width").getInt(null));
        assertEquals(6, board.getField("height").getInt(null));
        key(ButtonName.SELECT);
        await("state", 21);
        await("eventCode", 1);
    }

    // The editor's check (left soft key, then yes): the answer's dialogResult, shown until the right soft key
    int check() throws Exception {
        key(ButtonName.SOFT1);
        // eventCode 64 is the yes/no question and 256 is the answer shown. dialogResult is read
        // while the answer is up: MakerTest expects 0 for one solution, -3 for none and -4 for
        // several.
        await("eventCode", 64);
        key(ButtonName.SOFT2);
        await("eventCode", 256);
        return get("dialogResult");
    }
}
