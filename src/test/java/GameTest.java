// GameTest: the MIDlet started as the emulator starts it, played with the device's keys.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Locale;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class GameTest {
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

    int get(String field) throws Exception {
        return game.getField(field).getInt(null);
    }

    // Waits (up to 20 s) for a screen state, then for the frame drawn in it
    void await(String field, int value) throws Exception {
        for (int i = 0; i < 400 && get(field) != value; i++) {
            Thread.sleep(50);
        }
        assertEquals(field, value, get(field));
        Thread.sleep(300);
        MidpTestSupport.flush(midlet);
    }

    int count(int rgb) {
        BufferedImage screen = MidpTestSupport.screen();
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                n += (screen.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    // One key a game tick (66 ms), after the input blackout of a new screen
    void key(ButtonName name) throws Exception {
        for (int i = 0; i < 100 && game.getField("flashing").getBoolean(null); i++) {
            Thread.sleep(20);
        }
        MidpTestSupport.press(midlet, name);
        Thread.sleep(200);
    }

    @Test
    public void firstRunToMainMenuWithMusic() throws Exception {
        // splash and loading pass by themselves; the first run asks for the language
        await("state", 5);
        assertTrue("language names drawn", count(0xffffff) > 100);
        key(ButtonName.DOWN);
        key(ButtonName.SELECT);
        await("state", 8);
        assertEquals(1, game.getField("language").getByte(Display.getDisplay(midlet).getCurrent()));
        // sound on, then the menu loading screen and the main menu with its music
        key(ButtonName.SOFT2);
        for (int i = 0; i < 400 && get("currentTrack") != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(18, get("state"));
        assertEquals(2, get("currentTrack"));
        for (int i = 0; i < 200 && get("currentTrack") != -1; i++) {
            Thread.sleep(10);
        }
        assertEquals("the track's end resets it", -1, get("currentTrack"));
    }

    @Test
    public void enteringTheSolutionWinsTheGame() throws Exception {
        await("state", 5);
        key(ButtonName.SELECT);
        await("state", 8);
        key(ButtonName.SOFT1);
        await("state", 18);
        // New game, 6X6, Easy, then the "get ready" message
        key(ButtonName.SELECT);
        key(ButtonName.SELECT);
        key(ButtonName.SELECT);
        await("state", 39);
        key(ButtonName.SELECT);
        await("eventCode", 1);
        byte[] cells = (byte[]) board.getField("cells").get(null);
        byte[] solution = (byte[]) board.getField("solution").get(null);
        int width = board.getField("width").getInt(null);
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i] & 0xf) == 0) {
                game.getField("cursorCol").setInt(null, i % width);
                game.getField("cursorRow").setInt(null, i / width);
                game.getField("cursorIndex").setInt(null, i);
                key((ButtonName) ButtonName.class.getField("KEY_NUM" + solution[i]).get(null));
            }
        }
        assertEquals(0, board.getField("errors").getInt(null));
        await("eventCode", 512);
        key(ButtonName.KEY_NUM5);
        await("state", 36);
        assertEquals(1, ((int[]) game.getField("gamesSolved").get(Display.getDisplay(midlet).getCurrent()))[0]);
    }
}
