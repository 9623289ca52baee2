import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: classic games (menu 0 item 56), played by keys on the second game of the list, the
 * scholar's mate (e4 e5 Qh5 Nc6 Bc4 Nf6 Qxf7#, comments after Qh5, Bc4 and Qxf7). The tests run
 * in name order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicGamesTest {
    /** Engine board squares (12x12, a1 = 26). */
    private static final int D1 = 29, E2 = 42, E4 = 66, E5 = 78, H5 = 81, E7 = 102;
    private static final int WHITE_PAWN = 1, BLACK_PAWN = 2, WHITE_QUEEN = 9, EMPTY = 13;

    private static MidletHarness h;

    @BeforeClass
    public static void openList() {
        h = MidletHarness.start();
        state(1, 30000);
        MidletHarness.waitFor("title load steps", () -> h.getInt("introStep") >= 202, 10000);
        key(MidletHarness.FIRE); // title -> menu 0 over the board
        state(2, 10000);
        key(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE); // row 3
        state(15, 5000);
    }

    /** Presses keys one at a time, each once the game has taken the one before (it keeps only the latest unhandled key). */
    private static void key(int... codes) {
        for (int c : codes) {
            h.press(c);
            MidletHarness.waitFor("key " + c + " handled", () -> !h.getBool("keyPending"), 2000);
        }
    }

    /** Waits for a screen state, then one more frame so the soft keys carry the new screen's commands. */
    private static void state(int s, long ms) {
        h.waitForInt("screenState", s, ms);
        MidletHarness.sleep(150);
    }

    private static String text(String field) {
        return (String) h.call("bytesToString", h.get(field));
    }

    private static int square(int sq) {
        return ((byte[]) h.get("boardCells"))[sq];
    }

    /** '3' or '1' on the board; waits until the move count has changed. */
    private static void step(char k, int moveCount) { // "open game" may show after move 2: wait for the board
        state(2, 5000);
        key(k);
        h.waitForInt("moveCount", moveCount, 3000);
    }

    @Test
    public void a_secondGameOpensItsInfoCard() {
        assertEquals(2, h.getInt("pendingDepth"));
        key(MidletHarness.DOWN);
        key(MidletHarness.SOFT_LEFT); // OK
        state(50, 5000);
        assertEquals(1, h.getInt("currentIndex"));
        assertEquals("LESSON TWO", text("stageData"));
        assertEquals("CHESS CLUB", text("authorBytes"));
        assertEquals("2024", text("stageDataThree"));
        assertEquals("2", text("descBytes"));
        assertEquals("TUTOR", h.call("bytesToString", h.getArray("blockOne", 1)));
        assertEquals("PUPIL", h.call("bytesToString", h.getArray("blockTwo", 1)));
        assertEquals("1-0", h.call("bytesToString", h.getArray("blockThree", 1)));
    }

    @Test
    public void b_introPagesPageBackToTheCardThenOnToTheBoard() {
        key(MidletHarness.SOFT_RIGHT); // next
        state(51, 3000);
        assertEquals(0, h.getInt("roundCount"));
        key(MidletHarness.SOFT_RIGHT);
        MidletHarness.waitFor("page 1", () -> h.getInt("roundCount") == 1, 3000);
        key(MidletHarness.SOFT_LEFT); // previous
        MidletHarness.waitFor("page 0", () -> h.getInt("roundCount") == 0, 3000);
        key(MidletHarness.SOFT_LEFT);
        state(50, 3000);
        key(MidletHarness.SOFT_RIGHT);
        state(51, 3000);
        key(MidletHarness.SOFT_RIGHT);
        key(MidletHarness.SOFT_RIGHT); // past the last of the 2 pages: a note, then the board
        state(55, 3000);
        state(2, 5000);
        assertTrue(h.getBool("savePromptDisabled"));
        assertEquals(0, h.getInt("moveCount"));
        assertEquals(7, h.getInt("entryCount"));
        assertEquals(WHITE_PAWN, square(E2));
    }

    @Test
    public void c_commentedMoveShowsItsComment() {
        step('3', 1);
        step('3', 2);
        step('3', 3); // Qh5, comment id 2
        state(53, 3000);
        state(52, 3000);
        assertEquals(WHITE_QUEEN, square(H5));
        key(MidletHarness.SOFT_RIGHT); // past the comment's only page
        state(2, 3000);
        key('*');
        state(52, 3000);
    }

    @Test
    public void d_stepBackRestoresTheBoard() {
        key(MidletHarness.SOFT_LEFT); // back from the comment's page 0 takes Qh5 back
        state(2, 3000);
        assertEquals(2, h.getInt("moveCount"));
        assertEquals(WHITE_QUEEN, square(D1));
        assertEquals(EMPTY, square(H5));
        assertEquals(BLACK_PAWN, square(E5));
        step('1', 1);
        assertEquals(BLACK_PAWN, square(E7));
        assertEquals(EMPTY, square(E5));
        assertEquals(WHITE_PAWN, square(E4));
        key(MidletHarness.SOFT_RIGHT); // menu 0, then menu 2 row 3: replay one move
        key(MidletHarness.RIGHT);
        while (h.getInt("savedAnim") != 3) {
            key(MidletHarness.DOWN);
        }
        key(MidletHarness.FIRE);
        h.waitForInt("moveCount", 2, 3000);
        assertEquals(BLACK_PAWN, square(E5));
    }

    @Test
    public void e_leavingTheListReturnsToMenu0() {
        state(2, 5000);
        key(MidletHarness.SOFT_RIGHT);
        key(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE);
        state(15, 5000);
        key(MidletHarness.SOFT_RIGHT); // back
        state(2, 3000);
        assertTrue(h.getBool("advicePending"));
        assertEquals(0, h.getInt("savedDifficulty"));
        assertEquals(3, h.getInt("savedAnim"));
        assertNotNull("search tables built again", h.get("highScores"));
    }
}
