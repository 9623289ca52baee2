import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8: menus and settings, captured pieces, Help, About, the start-of-game info, exit and
 * pause. Played by keys on the real MIDlet in one JVM; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSettingsTest {
    static final int UP = MidletHarness.UP, DOWN = MidletHarness.DOWN, LEFT = MidletHarness.LEFT,
            RIGHT = MidletHarness.RIGHT, FIRE = MidletHarness.FIRE;
    static MidletHarness h;

    @BeforeClass
    public static void startAndCloseMenu() {
        h = MidletHarness.start();
        titleKey(); // menu 0 opens over a new game
        h.softRight();
        waitBoard();
    }

    static void titleKey() {
        MidletHarness.waitFor("title", () -> h.getInt("screenState") == 1 && h.getInt("introStep") >= 202, 30000);
        h.press('5');
        MidletHarness.waitFor("board", () -> h.getInt("screenState") == 2, 10000);
    }

    static void waitBoard() {
        MidletHarness.waitFor("board without menu", () -> h.getInt("screenState") == 2 && !h.getBool("advicePending"), 15000);
    }

    /** The start-of-game info is up once it has been drawn (drawing it sets gameOver). */
    static void waitOverlay() {
        MidletHarness.waitFor("start info drawn", () -> h.getInt("screenState") == 4 && h.getBool("gameOver"), 5000);
    }

    static int menu() { return h.getInt("savedDifficulty"); }
    static int row() { return h.getInt("savedAnim"); }

    /** Walks the cursor to a square ("e2"); the board is not turned. */
    static void go(String sq) {
        int target = ('8' - sq.charAt(1)) * 8 + sq.charAt(0) - 'a';
        int pos = h.getInt("cursorPos");
        for (; pos / 8 > target / 8; pos -= 8) h.press(UP);
        for (; pos / 8 < target / 8; pos += 8) h.press(DOWN);
        for (; pos % 8 > target % 8; pos--) h.press(LEFT);
        for (; pos % 8 < target % 8; pos++) h.press(RIGHT);
    }

    /** Plays a move of the side to move (two-player games) and waits until it is on the board. */
    static void move(String from, String to) {
        int n = h.getInt("moveCount");
        go(from);
        h.fire();
        go(to);
        h.fire();
        MidletHarness.waitFor("move played", () -> h.getInt("moveCount") == n + 1, 5000);
        waitBoard();
    }

    /** The version the About page prints on its "~" line (an instance field of the canvas). */
    static Object version() {
        try {
            Object canvas = h.get("instance");
            java.lang.reflect.Field f = canvas.getClass().getDeclaredField("version");
            f.setAccessible(true);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_menuNavigation() {
        h.softRight();
        assertTrue(h.getBool("advicePending"));
        assertEquals(0, menu());
        h.press(RIGHT);
        assertEquals(2, menu());
        h.press(RIGHT);
        assertEquals(4, menu());
        h.press(RIGHT);
        assertEquals(5, menu());
        h.press(RIGHT);
        assertEquals(0, menu());
        h.press(LEFT);
        assertEquals(5, menu());
        h.press(RIGHT);
        // no saves yet: delete (row 6) is skipped
        h.press(UP);
        assertEquals(7, row());
        h.press(UP);
        assertEquals(5, row());

        // menu 4, sound: right changes the value, back restores it and closes the menu
        h.press(DOWN, DOWN, RIGHT, RIGHT, DOWN);
        assertEquals(4, menu());
        assertEquals(1, row());
        h.press(RIGHT);
        assertEquals(1, h.getInt("gridSetting"));
        h.softRight();
        assertEquals(0, h.getInt("gridSetting"));
        waitBoard();

        h.softRight();
        h.fire(); // row 0 closes
        waitBoard();
    }

    @Test
    public void b_itemFortyMarksLegalTargets() {
        h.softRight();
        h.press(LEFT, DOWN, DOWN, DOWN); // menu 5 row 3
        h.press(RIGHT);
        assertEquals(1, h.getInt("speedSetting"));
        h.softLeft(); // OK on a value row closes
        waitBoard();
        assertEquals(1, h.getInt("delayCounter"));
        go("e2");
        h.fire();
        int from = (Integer) h.call("cellToScreenY", h.getInt("key_up"));
        assertTrue("e3 marked", (Boolean) h.call("hasPair", from, 54));
        assertTrue("e4 marked", (Boolean) h.call("hasPair", from, 66));
        assertFalse("e5 not marked", (Boolean) h.call("hasPair", from, 78));
        h.fire(); // unselect
    }

    @Test
    public void c_flipBoard() {
        h.softRight();
        h.press(RIGHT, RIGHT, UP); // menu 4, last row: board turned
        h.press(RIGHT);
        h.softLeft(); // OK closes
        waitBoard();
        assertEquals(1, h.getInt("bonusSetting"));
        int pos = h.getInt("cursorPos");
        h.press(UP); // on the turned board, up goes towards rank 1
        assertEquals(pos + 8, h.getInt("cursorPos"));
        // turn it back
        h.softRight();
        h.press(RIGHT, RIGHT, UP, LEFT);
        h.softLeft();
        waitBoard();
        assertEquals(0, h.getInt("bonusSetting"));
    }

    @Test
    public void d_twoPlayersCapturedPieces() {
        h.softRight();
        h.press(DOWN, FIRE, RIGHT); // new game, two players
        h.press(DOWN, FIRE); // rows 2 and 3 are skipped: Start
        waitBoard();
        assertEquals(1, h.getInt("gameMode"));
        move("e2", "e4");
        move("d7", "d5");
        move("e4", "d5");
        h.softRight();
        h.press(RIGHT);
        byte[] moves = (byte[]) h.getArray("menuLabels", 2);
        assertEquals("offer, swap and move now off in two-player mode", 0, moves[5] + moves[6] + moves[7]);
        h.press(RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN); // menu 5 row 4
        h.fire();
        h.waitForInt("screenState", 10, 3000);
        int[] captured = h.getIntArray("pieceKinds");
        assertEquals(1, captured[1]); // one black pawn
        assertEquals(1, java.util.Arrays.stream(captured).sum());
        h.softRight();
        assertEquals(5, menu());
        assertEquals(4, row());
    }

    @Test
    public void e_helpAndAboutPages() {
        h.press(DOWN);
        h.fire();
        h.waitForInt("screenState", 40, 3000);
        h.softRight(); // next
        h.softRight();
        assertEquals(2, h.getInt("captureCount"));
        h.softLeft(); // previous
        assertEquals(1, h.getInt("captureCount"));
        h.softRight();
        h.softRight(); // past the last page
        assertEquals(2, h.getInt("screenState"));
        assertEquals(5, menu());
        assertEquals(5, row());

        h.press(DOWN);
        h.fire();
        h.waitForInt("screenState", 31, 3000);
        assertEquals(h.midlet().getAppProperty("MIDlet-Version"), version());
        h.softRight();
        h.softRight();
        h.softRight();
        assertEquals(3, h.getInt("captureCount"));
        h.softRight();
        assertEquals(5, menu());
        assertEquals(6, row());
        h.fire();
        h.waitForInt("screenState", 31, 3000);
        h.softLeft(); // back before page 0
        assertEquals(6, row());
        assertTrue(h.getBool("advicePending"));
    }

    @Test
    public void f_startInfoOverlay() {
        h.press(UP, UP, UP, UP); // row 2: start info
        assertEquals(2, row());
        h.press(RIGHT);
        assertEquals(0, h.getInt("playerSetting"));
        h.softLeft(); // OK closes, and the info shows over the game at once
        waitOverlay();
        h.softLeft();
        waitBoard();
        h.softRight();
        h.press(DOWN, FIRE, UP, FIRE); // new game; up from row 1 wraps to Start
        waitOverlay();
        h.fire();
        waitBoard();
        MidletHarness.sleep(300);
        assertEquals("shown once", 2, h.getInt("screenState"));
        // switch it off again
        h.softRight();
        h.press(LEFT, DOWN, DOWN);
        assertEquals(2, row());
        h.press(RIGHT);
        h.softLeft();
        waitBoard();
        assertEquals(1, h.getInt("playerSetting"));
    }

    @Test
    public void g_pauseAndHide() {
        int pos = h.getInt("cursorPos");
        h.pauseApp();
        MidletHarness.sleep(200);
        h.press(DOWN);
        MidletHarness.sleep(300);
        assertEquals("paused: the key waits", pos, h.getInt("cursorPos"));
        h.resumeApp();
        // showing the canvas again calls hideNotify, which opens menu 0 over the game
        MidletHarness.waitFor("menu 0 after resume", () -> h.getBool("advicePending") && menu() == 0, 3000);
        h.softRight(); // back closes menu 0
        waitBoard();
    }

    @Test
    public void h_soundKeptAndExitAutosaves() {
        h.softRight();
        h.press(RIGHT, RIGHT, DOWN); // menu 4, sound
        h.press(RIGHT, RIGHT);
        assertEquals(2, h.getInt("gridSetting"));
        h.press(UP);
        h.fire(); // row 0 closes
        waitBoard();
        move("e2", "e4");
        h.softRight();
        h.press(UP); // Exit
        h.fire();
        MidletHarness.waitFor("MIDlet destroyed", h::isDestroyed, 10000);
        h = h.restart();
        MidletHarness.waitFor("title", () -> h.getInt("screenState") == 1, 30000);
        assertEquals(2, h.getInt("gridSetting"));
        titleKey();
        waitBoard();
        assertEquals(1, h.getInt("moveCount"));
        assertEquals(1, ((byte[]) h.get("boardCells"))[66]); // white pawn on e4
    }
}
