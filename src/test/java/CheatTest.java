// CheatTest: the three cheat key sequences, typed as a player types them, and what each does.
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest extends GameDriver {
    @Test
    public void cheatSequencesGiveHintPointsTheWinAndEveryAward() throws Exception {
        newGame();
        // Easy starts with 40 hint points.
        assertEquals(40, get("score"));
        // # 5 5 5 6 6 6: 1000 more hint points
        keys("#555666");
        assertEquals(1040, get("score"));
        // # 1 3 3 3 3 in play: no unsolved cells left, so the puzzle is won as it stands
        await("eventCode", 1);
        keys("#13333");
        await("eventCode", 512);
        results();
        assertEquals(1, ((int[]) value("gamesSolved"))[0]);
        // at the main menu # 9 9 7 sets every award and unlock bit
        mainMenuAfterGame();
        // 0 on a first run; 65535 has all 16 bits set.
        assertEquals(0, get("achievements"));
        keys("#997");
        assertEquals(65535, get("achievements"));
    }
}
