// GameTest: the MIDlet started as the emulator starts it, played with the device's keys.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Locale;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class GameTest {
    static MIDlet midlet;
    static Class<?> game;

    static int get(String field) throws Exception {
        return game.getField(field).getInt(null);
    }

    // Waits (up to 20 s) for a screen state, then for the frame drawn in it
    static void await(int state) throws Exception {
        for (int i = 0; i < 400 && get("state") != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, get("state"));
        Thread.sleep(300);
        MidpTestSupport.flush(midlet);
    }

    static int count(int rgb) {
        BufferedImage screen = MidpTestSupport.screen();
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                n += (screen.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    // One key a game tick (66 ms): a second press before the tick would replace the first
    static void key(ButtonName name) throws Exception {
        MidpTestSupport.press(midlet, name);
        Thread.sleep(200);
    }

    @Test
    public void firstRunToMainMenuWithMusic() throws Exception {
        // a device language the game does not offer, so the first run asks for one
        Locale.setDefault(Locale.JAPANESE);
        midlet = MidpTestSupport.start();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // splash and loading pass by themselves; the first run asks for the language
        await(5);
        assertTrue("language names drawn", count(0xffffff) > 100);
        key(ButtonName.DOWN);
        key(ButtonName.SELECT);
        await(8);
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
}
