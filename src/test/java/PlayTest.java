// PlayTest: a new game played with the device's keys.
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class PlayTest extends GameDriver {
    @Test
    public void enteringTheSolutionWinsTheGame() throws Exception {
        newGame();
        byte[] cells = (byte[]) board.getField("cells").get(null);
        byte[] solution = (byte[]) board.getField("solution").get(null);
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i] & 0xf) == 0) {
                moveTo(i);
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
