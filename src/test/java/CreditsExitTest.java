// CreditsExitTest: the credits turn their pages and go back; Exit, No returns to the menu; Exit, Yes destroys the MIDlet.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

public class CreditsExitTest extends GameDriver {
    @Test
    public void creditsPagesThenExit() throws Exception {
        // Credits and Exit are rows 7 and 8 of the main menu (no game to continue), counting from 0
        mainMenu();
        // Each UP moves up one row and wraps from the first row to row 9, so three presses reach
        // Credits.
        step(ButtonName.UP, "selection", 9);
        step(ButtonName.UP, "selection", 8);
        step(ButtonName.UP, "selection", 7);
        step(ButtonName.SELECT, "menuWordIndex", 73);
        // page 0 is the title with the version, pages 1-10 strings 181-190, then page 0 again
        String[] texts = (String[]) value("texts");
        for (int page = 0; page <= 11; page++) {
            if (page > 0) {
                // Each 5 turns one page; after page 10 the pages wrap to 0.
                step(ButtonName.KEY_NUM5, "menuPage", page % 11);
            }
            await("menuPage", page % 11);
            // The title is string 180 with its # replaced by the version.
            assertEquals(page % 11 == 0 ? texts[180].replace("#", "1.0.5") : texts[180 + page], value("pageText"));
        }
        step(ButtonName.SOFT1, "menuWordIndex", 1);
        // Back returns to the main menu with Credits still selected.
        assertEquals("back on Credits", 7, get("selection"));
        // Exit, No (left soft key): the menu, on Exit
        step(ButtonName.DOWN, "selection", 8);
        step(ButtonName.SELECT, "menuWordIndex", 75);
        step(ButtonName.SOFT1, "menuWordIndex", 1);
        assertEquals(8, get("selection"));
        // State 18 is the main menu that mainMenu also waits for.
        assertEquals(18, get("state"));
        // Exit, Yes (right soft key): the game's loop ends and the MIDlet tells the emulator it is destroyed
        step(ButtonName.SELECT, "menuWordIndex", 75);
        // The MIDlet is still registered with the emulator before Yes.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        key(ButtonName.SOFT2);
        awaitEnd();
        // -1 once the game's loop has ended.
        assertEquals(-1, get("state"));
    }
}
