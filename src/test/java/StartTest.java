/*
 * Starts the MIDlet without GameKeys.boot, waits up to 30 s for title screen 1, presses '5' and
 * checks three pieces and both turn fields on the new board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start job: splash, title, a key, then a new game's board. */
public class StartTest {
    @Test
    public void startsAndOpensBoardOnKey() {
        GameKeys g = new GameKeys(MidletHarness.start());
        MidletHarness h = g.h;
        h.waitFor("title screen", () -> h.getInt("screenState") == 1, 30000);
        g.titleKey('5');
        assertEquals('R', g.at("a1"));
        assertEquals('K', g.at("e1"));
        assertEquals('k', g.at("e8"));
        assertEquals(0, h.getInt("turnSide"));
        assertEquals(1, h.getInt("turnColor"));
    }
}
