import static org.junit.Assert.*;

import org.junit.Test;

/** Start job: splash, title, a key, then a new game's board. */
public class StartTest {
    @Test
    public void startsAndOpensBoardOnKey() throws Exception {
        MidletHarness h = MidletHarness.start();
        h.waitFor("title screen", () -> h.getInt("screenState") == 1, 30000);
        MidletHarness.saveScreenshot("title");
        h.waitFor("title load steps", () -> h.getInt("introStep") >= 202, 10000);
        h.press('5');
        h.waitFor("board", () -> h.getInt("screenState") == 2, 10000);
        MidletHarness.sleep(500);
        MidletHarness.saveScreenshot("board");
        byte[] board = (byte[]) h.get("boardCells");
        assertEquals(7, board[26]);
        assertEquals(5, board[30]);
        assertEquals(6, board[114]);
        assertEquals(0, h.getInt("turnColor2"));
        assertEquals(1, h.getInt("turnColor"));
    }
}
