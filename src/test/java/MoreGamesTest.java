// MoreGamesTest: More games, Visit the website, Yes: the phone is asked to open the descriptor's link and the game ends.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

/**
 * Each step below waits on a named game value before the next key, so the expected values trace
 * the menu path; changing a menu order shifts the rows and numbers this test counts.
 */
public class MoreGamesTest extends GameDriver {
    @Test
    public void visitingTheWebsiteOpensTheLinkAndEnds() throws Exception {
        // More games is row 6 of the main menu (no game to continue), counting from 0
        mainMenu();
        // Six DOWN presses take the selection from row 0 to row 6, each checked at its row, so one
        // press too many or too few would open a different entry.
        for (int row = 1; row <= 6; row++) {
            step(ButtonName.DOWN, "selection", row);
        }
        leave(ButtonName.SELECT, 18);
        await("state", 33);
        // the first game's link is URL-PSDK of the descriptor: 5 asks "Visit the website? The game will close.", Yes
        step(ButtonName.KEY_NUM5, "menuWordIndex", 65);
        // The MIDlet must still have a context before SOFT2 answers Yes, which shows the game was
        // still running when the link was asked for.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        key(ButtonName.SOFT2);
        awaitEnd();
        // The link is read from MidpTestSupport.requestedUrl only after awaitEnd, and must equal
        // the descriptor's value exactly.
        assertEquals("URL-PSDK of kakuro.jad", "http://localhost/", MidpTestSupport.requestedUrl);
        assertEquals(-1, get("state"));
    }
}
