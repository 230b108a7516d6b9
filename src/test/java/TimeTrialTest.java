// TimeTrialTest: a trial's clock runs out to "Time's up!"; winning the 6X6 trials gives the bronze medal and 8X8.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * One Easy trial is first left to run out of time; then three 6X6 trials are won, and the medal
 * and the unlocked 8X8 trial are checked.
 */
public class TimeTrialTest extends GameDriver {
    @Test
    public void timeRunsOutAndThreeSixBySixWinsGiveTheBronzeMedal() throws Exception {
        mainMenu();
        // Time trial: the 8X8 row only shows its lock message; OK, back to 6X6, Easy
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.SELECT, "menuWordIndex", 33);
        step(ButtonName.DOWN, "selection", 1);
        // Picking the 8X8 row shows only word 128, and SELECT returns to the trial list at word
        // 33.
        step(ButtonName.SELECT, "menuWordIndex", 128);
        step(ButtonName.SELECT, "menuWordIndex", 33);
        step(ButtonName.UP, "selection", 0);
        step(ButtonName.SELECT, "menuWordIndex", 21);
        key(ButtonName.SELECT);
        play();
        // the clock set 2 s before Easy's 2 minutes runs out
        while (game.getField("elapsedMillis").getLong(null) < 118000) {
            game.getField("elapsedMillis").setLong(null, 118000);
        }
        await("state", 42);
        assertEquals("Time's up!^^Play again?", value("messageText"));
        assertFalse(game.getField("finishedInTime").getBoolean(null));
        // The clock stops at exactly 120000 ms, the limit, and does not go past it, and the lost
        // trial adds no timed solve.
        assertEquals(120000, get("elapsedMillis"));
        assertEquals(0, ((int[]) value("timedSolves"))[0]);
        // Yes: Easy again, won; then Medium and Hard from the menus
        leave(ButtonName.SELECT, 42);
        play();
        // Level 0 is the Easy puzzle that Yes has already started; for levels 1 and 2 the menus
        // are walked again and DOWN is pressed once per level, twice for Hard.
        for (int level = 0; level < 3; level++) {
            if (level > 0) {
                step(ButtonName.DOWN, "selection", 1);
                step(ButtonName.SELECT, "menuWordIndex", 33);
                step(ButtonName.SELECT, "menuWordIndex", 21);
                for (int row = 1; row <= level; row++) {
                    step(ButtonName.DOWN, "selection", row);
                }
                leave(ButtonName.SELECT, 18);
                play();
            }
            solve();
            results();
            // The medal banner, state 48, appears only after the third win.
            if (level == 2) {
                await("state", 48);
                assertTrue((String) value("bannerText"), ((String) value("bannerText")).contains("Bronze medal"));
                leave(ButtonName.SELECT, 48);
            }
            mainMenuAfterGame();
        }
        // Of the nine timedSolves slots, only the first three, the 6X6 levels, hold one win each;
        // bit 256 of achievements must also be set.
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0, 0, 0, 0}, (int[]) value("timedSolves"));
        assertEquals(256, get("achievements") & 256);
        // Statistics, Time trial: the 6X6 medal page shows the medal
        choose(7, 68);
        choose(70, 72);
        assertEquals(0, get("selection"));
        assertFalse("medal won", game.getField("itemLocked").getBoolean(null));
        // the 8X8 trial opens its levels
        step(ButtonName.SOFT1, "menuWordIndex", 68);
        step(ButtonName.SOFT1, "menuWordIndex", 1);
        choose(4, 33);
        step(ButtonName.DOWN, "selection", 1);
        step(ButtonName.SELECT, "menuWordIndex", 25);
    }
}
