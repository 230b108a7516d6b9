// PlayTest: a new game played with the device's keys is won, and the statistics page of its size and level shows it.
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest extends GameDriver {
    @Test
    public void enteringTheSolutionWinsAndCountsInTheStatistics() throws Exception {
        newGame();
        solve();
        // An unsolvedCount of 0 shows the board is complete before the results are shown.
        assertEquals(0, board.getField("unsolvedCount").getInt(null));
        // The time is taken in whole seconds before results(), because the statistics keep a best
        // time in seconds: 83999 ms gives 83.
        int seconds = (int) (game.getField("elapsedMillis").getLong(null) / 1000);
        results();
        mainMenuAfterGame();
        // Statistics, Classic: the 6X6 Easy page
        choose(7, 68);
        choose(69, 71);
        // Index 0 of each statistics array is the 6X6 Easy page, and that page is at selection 0.
        assertEquals(0, get("selection"));
        assertEquals("played", 1, ((int[]) value("gamesPlayed"))[0]);
        assertEquals("solved", 1, ((int[]) value("gamesSolved"))[0]);
        assertEquals("best time", seconds, ((int[]) value("bestTimes"))[0]);
        assertEquals("hints", 0, ((int[]) value("lastHints"))[0]);
    }
}
