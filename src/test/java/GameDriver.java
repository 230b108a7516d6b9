// GameDriver: starts the game on a first run (no record stores) and drives it with the device's keys.
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.microemu.device.impl.ButtonName;

public abstract class GameDriver {
    MIDlet midlet;
    Class<?> game;
    Class<?> board;

    @Before
    public void firstRun() throws Exception {
        // a device language the game does not offer, so the first run asks for one
        Locale.setDefault(Locale.JAPANESE);
        midlet = MidpTestSupport.start();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        board = midlet.getClass().getClassLoader().loadClass("Board");
    }

    // Instance fields are read from the current screen, which the game's thread makes current:
    // asking for the Display earlier would race with it
    int get(String field) throws Exception {
        Field f = game.getField(field);
        Object canvas = Modifier.isStatic(f.getModifiers()) ? null : Display.getDisplay(midlet).getCurrent();
        return ((Number) f.get(canvas)).intValue();
    }

    // Waits (up to 20 s) for a value, then for the frame drawn with it
    void await(String field, int value) throws Exception {
        for (int i = 0; i < 400 && get(field) != value; i++) {
            Thread.sleep(50);
        }
        assertEquals(field, value, get(field));
        Thread.sleep(300);
        MidpTestSupport.flush(midlet);
    }

    // One key, after the input blackout of a new screen, until a game tick has taken it
    void key(ButtonName name) throws Exception {
        for (int i = 0; i < 100 && game.getField("flashing").getBoolean(null); i++) {
            Thread.sleep(20);
        }
        MidpTestSupport.press(midlet, name);
        for (int i = 0; i < 100 && get("keyState") != 0; i++) {
            Thread.sleep(20);
        }
    }

    // Presses until the game shows it took the key (a screen ignores keys on the tick it draws)
    void step(ButtonName name, String field, int value) throws Exception {
        for (int i = 0; i < 4 && get(field) != value; i++) {
            key(name);
            for (int j = 0; j < 20 && get(field) != value; j++) {
                Thread.sleep(50);
            }
        }
        assertEquals(field, value, get(field));
    }

    void leave(ButtonName name, int state) throws Exception {
        for (int i = 0; i < 4 && get("state") == state; i++) {
            key(name);
            Thread.sleep(300);
        }
    }

    // Moves the cursor with the arrow keys, one cell a press, to the given cell
    void moveTo(int cell) throws Exception {
        int width = board.getField("width").getInt(null);
        while (get("cursorCol") != cell % width) {
            key(get("cursorCol") < cell % width ? ButtonName.RIGHT : ButtonName.LEFT);
            await("eventCode", 1);
        }
        while (get("cursorRow") != cell / width) {
            key(get("cursorRow") < cell / width ? ButtonName.DOWN : ButtonName.UP);
            await("eventCode", 1);
        }
        assertEquals(cell, get("cursorIndex"));
    }

    // English, no sound, New game, 6X6, Easy, OK on the "get ready" message: play
    void newGame() throws Exception {
        await("state", 5);
        step(ButtonName.SELECT, "state", 8);
        leave(ButtonName.SOFT1, 8);
        await("state", 18);
        step(ButtonName.SELECT, "menuWordIndex", 17);
        step(ButtonName.SELECT, "menuWordIndex", 21);
        key(ButtonName.SELECT);
        await("state", 39);
        step(ButtonName.SELECT, "state", 21);
        await("eventCode", 1);
    }
}
