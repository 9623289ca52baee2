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
    private static final GameKeys g = GameKeys.boot(MidletHarness.FIRE); // title -> menu 0 over the board
    private static final MidletHarness h = g.h;

    @BeforeClass
    public static void openList() {
        // Row 3 of menu 0 is item 56. The list opens in state 15, and every test below starts from
        // this list.
        g.press(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE); // row 3
        g.waitState(15, 5000);
    }

    private static String text(String field) {
        // These fields hold bytes, so they are read through the game's own bytesToString to
        // compare with what the game shows.
        return (String) h.call("bytesToString", h.get(field));
    }

    /** '3' or '1' on the board; waits until the move count has changed. */
    private static void step(char k, int moveCount) { // "open game" may show after move 2: wait for the board
        g.waitState(2, 5000);
        g.press(k);
        // The count to wait for is the count after the key: from 0, step('3', 1) plays one move.
        h.waitForInt("moveCount", moveCount, 3000);
    }

    @Test
    public void a_secondGameOpensItsInfoCard() {
        assertEquals(2, h.getInt("listSize"));
        g.press(MidletHarness.DOWN);
        g.softLeft(); // OK
        g.waitState(50, 5000);
        assertEquals(1, h.getInt("classicIndex"));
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
        g.softRight(); // next
        g.waitState(51, 3000);
        assertEquals(0, h.getInt("textPage"));
        g.softRight();
        MidletHarness.waitFor("page 1", () -> h.getInt("textPage") == 1, 3000);
        g.softLeft(); // previous
        MidletHarness.waitFor("page 0", () -> h.getInt("textPage") == 0, 3000);
        g.softLeft();
        g.waitState(50, 3000);
        g.softRight();
        g.waitState(51, 3000);
        g.softRight();
        // The first press leaves page 1. The second leads through state 55 to the board.
        g.softRight(); // past the last of the 2 pages: a note, then the board
        g.waitState(55, 3000);
        g.waitState(2, 5000);
        assertTrue(h.getBool("classicReplay"));
        assertEquals(0, h.getInt("moveCount"));
        assertEquals(7, h.getInt("entryCount"));
        assertEquals('P', g.at("e2"));
    }

    @Test
    public void c_commentedMoveShowsItsComment() {
        step('3', 1);
        step('3', 2);
        step('3', 3); // Qh5, comment id 2
        // The comment passes through state 53 before its page is up in state 52.
        g.waitState(53, 3000);
        g.waitState(52, 3000);
        assertEquals('Q', g.at("h5"));
        g.softRight(); // past the comment's only page
        g.waitState(2, 3000);
        // Pressing '*' on the board brings back state 52 for the move just played. Test d starts
        // from this page.
        g.press('*');
        g.waitState(52, 3000);
    }

    @Test
    public void d_stepBackRestoresTheBoard() {
        // This relies on test c leaving the comment on page 0. Left on page 0 steps back one move
        // rather than a page.
        g.softLeft(); // back from the comment's page 0 takes Qh5 back
        g.waitState(2, 3000);
        assertEquals(2, h.getInt("moveCount"));
        assertEquals('Q', g.at("d1"));
        assertEquals('.', g.at("h5"));
        assertEquals('p', g.at("e5"));
        step('1', 1);
        assertEquals('p', g.at("e7"));
        assertEquals('.', g.at("e5"));
        assertEquals('P', g.at("e4"));
        g.menuItem(2, 16); // menu 0, then menu 2 row 3: replay one move
        h.waitForInt("moveCount", 2, 3000);
        assertEquals('p', g.at("e5"));
    }

    @Test
    public void e_leavingTheListReturnsToMenu0() {
        g.menuItem(0, 56);
        g.waitState(15, 5000);
        g.softRight(); // back
        g.waitState(2, 3000);
        assertTrue(h.getBool("menuShown"));
        assertEquals(0, h.getInt("currentMenu"));
        // The cursor comes back on row 3, the item that opened the list.
        assertEquals(3, h.getInt("menuCursor"));
        assertNotNull("search tables built again", h.get("hashTableKeys"));
    }

    /** Intro and comment texts are broken into lines in their own bytes: a line feed must not shift the breaks. */
    @Test
    public void f_lineBreaksLandOnSpacesAfterALineFeed() {
        // The text is 13 bytes before the repeats plus 12 * 19 = 241 bytes, well over one line, so
        // it must be broken several times.
        byte[] text = ("A\nLINE FEED, " + "THEN WORDS TO WRAP ".repeat(12)).getBytes();
        // paginate works in the array it is given. The clone keeps the untouched text to compare
        // with.
        byte[] paged = text.clone();
        h.call("ChessHelper.paginate", paged, 115, 103, false);
        assertFalse("broken into lines", java.util.Arrays.equals(text, paged));
        for (int i = 0; i < text.length; i++) {
            if (paged[i] != text[i]) {
                // Any byte the breaks changed must have been a space. A break one byte off after
                // the line feed would land inside a word.
                assertEquals("break at " + i, ' ', text[i]);
            }
        }
    }
}
