// GameTest: the MIDlet started as the emulator starts it, through splash and loading to the menus.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class GameTest extends GameDriver {
    int count(int rgb) {
        // Counts pixels of one RGB colour on the emulator's screen, with alpha masked off.
        BufferedImage screen = MidpTestSupport.screen();
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                n += (screen.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void firstRunToMainMenuWithMusic() throws Exception {
        // splash and loading pass by themselves; the first run asks for the language
        await("state", 5);
        // More than 100 white pixels are taken as the language names being drawn.
        assertTrue("language names drawn", count(0xffffff) > 100);
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.SELECT, "state", 8);
        // The second row sets language 1.
        assertEquals(1, get("language"));
        // sound on, then the menu loading screen and the main menu with its music
        leave(ButtonName.SOFT2, 8);
        // Up to 4 s for the main menu's track 2 to start.
        for (int i = 0; i < 400 && get("currentTrack") != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(18, get("state"));
        assertEquals(2, get("currentTrack"));
        // Then up to 2 s for the track to end.
        for (int i = 0; i < 200 && get("currentTrack") != -1; i++) {
            Thread.sleep(10);
        }
        assertEquals("the track's end resets it", -1, get("currentTrack"));
    }
}
