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
    static GameKeys g = GameKeys.boot('5'); // menu 0 opens over a new game
    static MidletHarness h = g.h;

    @BeforeClass
    public static void startAndCloseMenu() {
        // Closing menu 0 gives every test a board with no menu open.
        g.softRight();
        g.waitBoard();
    }

    /** The start-of-game info is up once it has been drawn (drawing it sets startInfoShown). */
    static void waitOverlay() {
        // Both are checked: the flag is set only once the info has been drawn, and state 4 alone
        // may come first.
        MidletHarness.waitFor("start info drawn", () -> h.getInt("screenState") == 4 && h.getBool("startInfoShown"), 5000);
    }

    static int menu() { return h.getInt("currentMenu"); }
    static int row() { return h.getInt("menuCursor"); }

    /** The version the About page prints on its "~" line (an instance field of the canvas). */
    static Object version() {
        try {
            // get reads only static fields. version is an instance field, so it is read from the
            // canvas held in "instance".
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
        g.softRight();
        assertTrue(h.getBool("menuShown"));
        assertEquals(0, menu());
        // Right walks the ring 0, 2, 4, 5 and wraps back to 0. Left wraps the other way.
        for (int m : new int[] {2, 4, 5, 0}) {
            g.press(RIGHT);
            assertEquals(m, menu());
        }
        g.press(LEFT);
        assertEquals(5, menu());
        g.press(RIGHT);
        // no saves yet: delete (row 6) is skipped
        g.press(UP);
        assertEquals(7, row());
        g.press(UP);
        assertEquals(5, row());

        // menu 4, sound: right changes the value, back restores it and closes the menu
        g.press(DOWN, DOWN, RIGHT, RIGHT, DOWN);
        assertEquals(4, menu());
        assertEquals(1, row());
        g.press(RIGHT);
        assertEquals(1, h.getInt("soundSetting"));
        // Back restores the value as it was before the menu opened.
        g.softRight();
        assertEquals(0, h.getInt("soundSetting"));
        g.waitBoard();

        g.softRight();
        g.fire(); // row 0 closes
        g.waitBoard();
    }

    @Test
    public void b_itemFortyMarksLegalTargets() {
        g.softRight();
        g.press(LEFT, DOWN, DOWN, DOWN); // menu 5 row 3
        g.press(RIGHT);
        assertEquals(1, h.getInt("highlightSetting"));
        g.softLeft(); // OK on a value row closes
        g.waitBoard();
        assertEquals(1, h.getInt("highlightMode"));
        g.cursorTo("e2");
        g.fire();
        int from = (Integer) h.call("cursorToSquare", h.getInt("selectedCursorPos"));
        // These are engine cells: e3 = 26 + 24 + 4 = 54, e4 = 66 and e5 = 78.
        assertTrue("e3 marked", (Boolean) h.call("isLegalTarget", from, 54));
        assertTrue("e4 marked", (Boolean) h.call("isLegalTarget", from, 66));
        assertFalse("e5 not marked", (Boolean) h.call("isLegalTarget", from, 78));
        g.fire(); // unselect
    }

    @Test
    public void c_flipBoard() {
        g.softRight();
        g.press(RIGHT, RIGHT, UP); // menu 4, last row: board turned
        g.press(RIGHT);
        g.softLeft(); // OK closes
        g.waitBoard();
        assertEquals(1, h.getInt("flipSetting"));
        int pos = h.getInt("cursorPos");
        g.press(UP); // on the turned board, up goes towards rank 1
        // Turned, up adds 8 to the cursor index, towards rank 1.
        assertEquals(pos + 8, h.getInt("cursorPos"));
        // turn it back
        g.softRight();
        g.press(RIGHT, RIGHT, UP, LEFT);
        g.softLeft();
        g.waitBoard();
        assertEquals(0, h.getInt("flipSetting"));
    }

    @Test
    public void d_twoPlayersCapturedPieces() {
        g.softRight();
        g.press(DOWN, FIRE, RIGHT); // new game, two players
        g.press(DOWN, FIRE); // rows 2 and 3 are skipped: Start
        g.waitBoard();
        assertEquals(1, h.getInt("gameMode"));
        g.play("e2e4", 1);
        g.play("d7d5", 1);
        g.play("e4d5", 1);
        g.softRight();
        g.press(RIGHT);
        byte[] moves = (byte[]) h.getArray("menuEnabled", 2);
        // Rows 5, 6 and 7 of menu 2 must all be off, so their flags add up to 0.
        assertEquals("offer, swap and move now off in two-player mode", 0, moves[5] + moves[6] + moves[7]);
        g.press(RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN); // menu 5 row 4
        g.fire();
        g.waitState(10, 3000);
        int[] captured = h.getIntArray("capturedPieceCounts");
        assertEquals(1, captured[1]); // one black pawn
        // The sum shows the pawn taken on d5 is the only capture counted.
        assertEquals(1, java.util.Arrays.stream(captured).sum());
        g.softRight();
        // Back from the captured pieces screen returns to menu 5 on the row that opened it.
        assertEquals(5, menu());
        assertEquals(4, row());
    }

    @Test
    public void e_helpAndAboutPages() {
        g.press(DOWN);
        g.fire();
        g.waitState(40, 3000);
        g.softRight(); // next
        g.softRight();
        assertEquals(2, h.getInt("infoPage"));
        g.softLeft(); // previous
        assertEquals(1, h.getInt("infoPage"));
        g.softRight();
        g.softRight(); // past the last page
        assertEquals(2, h.getInt("screenState"));
        assertEquals(5, menu());
        assertEquals(5, row());

        g.press(DOWN);
        g.fire();
        g.waitState(31, 3000);
        // The About page must show the MIDlet-Version attribute that the harness passes from the
        // manifest.
        assertEquals(h.midlet().getAppProperty("MIDlet-Version"), version());
        g.softRight();
        g.softRight();
        g.softRight();
        assertEquals(3, h.getInt("infoPage"));
        g.softRight();
        assertEquals(5, menu());
        assertEquals(6, row());
        g.fire();
        g.waitState(31, 3000);
        // Left on page 0 returns to the menu with its row kept.
        g.softLeft(); // back before page 0
        assertEquals(6, row());
        assertTrue(h.getBool("menuShown"));
    }

    @Test
    public void f_startInfoOverlay() {
        g.press(UP, UP, UP, UP); // row 2: start info
        assertEquals(2, row());
        g.press(RIGHT);
        assertEquals(0, h.getInt("startInfoSetting"));
        g.softLeft(); // OK closes, and the info shows over the game at once
        waitOverlay();
        g.softLeft();
        g.waitBoard();
        g.softRight();
        g.press(DOWN, FIRE, UP, FIRE); // new game; up from row 1 wraps to Start
        waitOverlay();
        g.fire();
        g.waitBoard();
        // The info must not come back by itself, so the board is checked again after 300 ms.
        MidletHarness.sleep(300);
        assertEquals("shown once", 2, h.getInt("screenState"));
        // switch it off again
        g.softRight();
        g.press(LEFT, DOWN, DOWN);
        assertEquals(2, row());
        g.press(RIGHT);
        g.softLeft();
        g.waitBoard();
        assertEquals(1, h.getInt("startInfoSetting"));
    }

    @Test
    public void g_pauseAndHide() {
        int pos = h.getInt("cursorPos");
        h.pauseApp();
        MidletHarness.sleep(200);
        h.press(DOWN); // stays pending while paused: no frame to wait for
        MidletHarness.sleep(300);
        assertEquals("paused: the key waits", pos, h.getInt("cursorPos"));
        h.resumeApp();
        // showing the canvas again calls hideNotify, which opens menu 0 over the game
        MidletHarness.waitFor("menu 0 after resume", () -> h.getBool("menuShown") && menu() == 0, 3000);
        g.softRight(); // back closes menu 0
        g.waitBoard();
    }

    @Test
    public void h_soundKeptAndExitAutosaves() {
        g.softRight();
        g.press(RIGHT, RIGHT, DOWN); // menu 4, sound
        g.press(RIGHT, RIGHT);
        assertEquals(2, h.getInt("soundSetting"));
        g.press(UP);
        g.fire(); // row 0 closes
        g.waitBoard();
        g.play("e2e4", 1);
        g.softRight();
        g.press(UP); // Exit
        // Not g.fire: that waits for a frame, and the loop ends with Exit.
        h.fire(); // the game loop ends: no frame to wait for
        MidletHarness.waitFor("MIDlet destroyed", h::isDestroyed, 10000);
        // g and h are static, so later tests play on the new MIDlet.
        g = g.restart();
        h = g.h;
        MidletHarness.waitFor("title", () -> h.getInt("screenState") == 1, 30000);
        // The sound setting outlives the restart in the record stores, which the restart keeps.
        assertEquals(2, h.getInt("soundSetting"));
        g.titleKey('5');
        g.waitBoard();
        // The game autosaved on Exit comes back with e2e4 played.
        assertEquals(1, h.getInt("moveCount"));
        assertEquals('P', g.at("e4"));
    }

    @Test
    public void i_cancelledNewGameMenuKeepsTheLevel() {
        g.newGame(false, false, 2); // level set in menu 3
        g.menuItem(0, 0); // new game menu, left at once
        g.softRight();
        assertEquals(0, menu());
        assertEquals("level kept", 2, h.getInt("levelSetting"));
    }
}
