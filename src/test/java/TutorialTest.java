// TutorialTest: the tutorial from the main menu through its steps, a wrong digit then the right one, to free play.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class TutorialTest extends GameDriver {
    // Presses the key until the tutorial is at the step (a press may only finish typing the message)
    void advanceTo(int step, ButtonName name) throws Exception {
        // After at most 80 presses the step is asserted, so a stuck tutorial fails the test
        // instead of hanging it.
        for (int i = 0; i < 80 && get("tutorialStep") != step; i++) {
            key(name);
        }
        assertEquals(step, get("tutorialStep"));
    }

    @Test
    public void tutorialStepsThroughToFreePlay() throws Exception {
        // Tutorial is the last row of the main menu, one up from the first
        mainMenu();
        step(ButtonName.UP, "selection", 9);
        leave(ButtonName.SELECT, 18);
        await("state", 21);
        assertEquals(3, get("gameMode"));
        // the explanations, then "move the cursor to that cell" (column 3, row 5) and "enter the digit"
        advanceTo(49, ButtonName.KEY_NUM5);
        // Cell 33 is row 5, column 3 of a six-wide board: 5 × 6 + 3.
        moveTo(33);
        await("tutorialStep", 53);
        int right = ((byte[]) board.getField("solution").get(null))[33];
        // right % 9 + 1 is always another digit from 1 to 9: 9 gives 1, and 4 gives 5.
        key(digit(right % 9 + 1));
        await("tutorialStep", 55);
        // The wrong-digit message must equal text 149 of the loaded texts, so the check holds in
        // any language.
        assertEquals("Not quite", ((String[]) value("texts"))[149], value("messageText"));
        key(digit(right));
        await("tutorialStep", 57);
        assertEquals(right, ((byte[]) board.getField("values").get(null))[33]);
        // * closes the combinations panel; # opens the notes of a cell, a note, # closes them
        advanceTo(61, ButtonName.KEY_NUM5);
        advanceTo(63, ButtonName.KEY_STAR);
        advanceTo(71, ButtonName.KEY_NUM5);
        advanceTo(73, ButtonName.KEY_POUND);
        // the panel's pointer holds the keys until it has moved in
        int cell = get("cursorIndex");
        // The key 3 is pressed up to 20 times until the cell's note word is nonzero, because
        // presses are held back until the panel's pointer has moved in.
        for (int i = 0; i < 20 && ((short[]) board.getField("cellValues").get(null))[cell] == 0; i++) {
            key(ButtonName.KEY_NUM3);
        }
        advanceTo(74, ButtonName.KEY_POUND);
        assertEquals("note 3", 3, ((short[]) board.getField("cellValues").get(null))[cell]);
        // the last words, then the board slides to the centre and play is free: every control and the clock
        advanceTo(80, ButtonName.KEY_NUM5);
        await("tutorialStep", 81);
        assertEquals(1, get("eventCode"));
        // Once step 81 is reached with eventCode 1, the first six hudFlags must all be on and the
        // clock shown.
        boolean[] on = new boolean[6];
        Arrays.fill(on, true);
        assertArrayEquals(on, Arrays.copyOf((boolean[]) value("hudFlags"), 6));
        assertEquals(true, value("timerVisible"));
    }
}
