/*
 * Plays one quiz series of ten rounds on a single MIDlet, moving pieces by keys and reading round,
 * score and total through the harness. Each test begins on the screen the test before it left, so
 * renaming a method changes the run order and breaks the chain. quiz() turns the current quizId
 * into an index for the move and title tables.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: the quiz (menu 0 item 50), played by keys. The tests run in name order on one MIDlet:
 * each picks up the series where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuizTest {
    /** Per quiz position (quiz.bin record i holds position i mod 6): the mate, and a legal move that is not it. */
    private static final String[] SOLUTION = {"a1a8", "g5f7", "b7h7", "e2a6", "d1d8", "g6g7"};
    /**
     * Each WRONG move is legal in its position but is not the mate, so playing it leads to screen
     * 27 instead of 26.
     */
    private static final String[] WRONG = {"g1h1", "b1a1", "g1h1", "g1h1", "g1h1", "a2a3"};
    /**
     * These are prefixes of the question text for each position, including the trailing %, and
     * they are checked with startsWith.
     */
    private static final String[] TITLE = {"BACK RANK%", "SMOTHERED%", "ROOK AND KNIGHT%", "TWO BISHOPS%", "QUEEN MATE%", "PAWN MATE%"};

    private static final GameKeys g = GameKeys.boot(MidletHarness.FIRE); // title -> menu 0 over the board
    private static final MidletHarness h = g.h;

    @BeforeClass
    public static void startQuiz() {
        g.press(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE); // row 2: quiz
        g.waitState(56, 5000); // series intro with the record
        g.fire();
    }

    /** From the question (25): OK, then the board. */
    private static void toBoard() {
        // OK is pressed only after screen 25 has shown at least two frames.
        MidletHarness.waitFor("question shown", () -> h.getInt("screenState") == 25 && h.getInt("questionFrames") >= 2, 10000);
        g.softLeft();
        g.waitState(2, 5000);
    }

    private static int quiz() {
        // quizId mod 6 picks the entry in SOLUTION, WRONG and TITLE; quizId 8, for example, uses
        // index 2.
        return h.getInt("quizId") % 6;
    }

    @Test
    public void a_rightMoveScoresTheRound() {
        assertTrue(h.getString("messageText").startsWith(TITLE[quiz()]));
        toBoard();
        assertEquals(1, h.getInt("quizRound"));
        g.move(SOLUTION[quiz()]);
        g.waitState(26, 3000);
        long score = h.getLong("questionScore");
        // A fast answer with no retry scores above 900 and at most 1000, and because this is round
        // 1 the total equals that score.
        assertTrue("fast answer, no retry: " + score, score > 900 && score <= 1000);
        assertEquals(score, h.getLong("quizTotal"));
    }

    @Test
    public void b_starShowsQuestionAgain_wrongMoveThenTryAgain() {
        long total = h.getLong("quizTotal");
        // From result screen 26, the left soft key goes on to the next puzzle.
        g.softLeft(); // next puzzle
        toBoard();
        assertEquals(2, h.getInt("quizRound"));
        g.press('*');
        g.waitState(25, 3000);
        assertTrue(h.getString("messageText").startsWith(TITLE[quiz()]));
        toBoard();
        byte[] before = g.cells();
        g.move(WRONG[quiz()]);
        g.waitState(27, 3000);
        // The wrong move stays visible on the board while screen 27 offers the choices.
        assertFalse(Arrays.equals(before, g.cells()));
        g.softLeft(); // row 0: try again
        g.waitState(2, 3000);
        assertArrayEquals("the wrong move is taken back", before, g.cells());
        g.move(SOLUTION[quiz()]);
        g.waitState(26, 3000);
        long score = h.getLong("questionScore");
        // On the same puzzle after one retry, the range drops by 300 to 600-700, and the score
        // adds to the earlier total.
        assertTrue("one retry costs 300: " + score, score > 600 && score <= 700);
        assertEquals(total + score, h.getLong("quizTotal"));
    }

    @Test
    public void c_savedQuizLoadsAgain() {
        g.softLeft();
        toBoard();
        int id = h.getInt("quizId");
        long total = h.getLong("quizTotal");
        g.menuItem(0, 11); // row 4: save
        g.waitState(18, 5000);
        // The save screen proposes QUIZ.1 as the first name, and editing then confirming keeps
        // that name.
        assertEquals("QUIZ.1", h.getString("inputText"));
        g.softLeft(); // edit the name
        g.softLeft(); // save it
        g.waitState(2, 10000);
        g.move(SOLUTION[quiz()]);
        g.waitState(26, 3000);
        g.softLeft();
        toBoard();
        assertEquals(4, h.getInt("quizRound"));
        g.menuItem(0, 10); // row 5: load
        g.waitState(15, 5000);
        assertEquals("QUIZ.1", g.listName(0));
        g.softLeft();
        g.waitState(56, 5000);
        // Loading returns to the saved round 3 with its quiz id and total, by way of series intro
        // 56; the fire press leaves that intro for the next test.
        assertEquals(3, h.getInt("quizRound"));
        assertEquals(id, h.getInt("quizId"));
        assertEquals(total, h.getLong("quizTotal"));
        g.fire();
    }

    @Test
    public void d_solutionBlinksThenResult() {
        long total = h.getLong("quizTotal");
        toBoard();
        byte[] before = g.cells();
        String sol = SOLUTION[quiz()];
        char piece = g.at(sol.substring(0, 2));
        g.move(WRONG[quiz()]);
        g.waitState(27, 3000);
        g.press(MidletHarness.DOWN); // row 1: show the solution
        g.softLeft();
        g.waitState(28, 3000);
        // The piece on the mate's from square is read before the wrong move; during screen 28 it
        // appears on the target square, and by screen 32 the board is restored and no score is
        // given.
        MidletHarness.waitFor("the solution on the board", () -> g.at(sol.substring(2)) == piece, 3000);
        g.waitState(32, 15000);
        assertArrayEquals(before, g.cells());
        assertEquals(0, h.getLong("questionScore"));
        assertEquals(total, h.getLong("quizTotal"));
    }

    @Test
    public void e_tenRoundsStoreTheRecord() throws Exception {
        g.softLeft();
        // Round 3 was reached again by loading, so rounds 4 to 10 complete the series of ten.
        for (int round = 4; round <= 10; round++) {
            toBoard();
            assertEquals(round, h.getInt("quizRound"));
            g.move(SOLUTION[quiz()]);
            g.waitState(26, 3000);
            g.softLeft();
        }
        g.waitState(29, 3000); // new record: the first series beats the default 100
        long total = h.getLong("quizTotal");
        g.softLeft();
        g.waitState(2, 3000);
        assertTrue("menu 0 opens", h.getBool("menuShown"));
        assertEquals(0, h.getInt("currentMenu"));
        RecordStore rs = RecordStore.openRecordStore("CM_Settings", false);
        byte[] settings = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        // The settings record stores the series total in two bytes, low byte at 9 and high byte at
        // 10; a total of 1900 (0x076C) reads as 108 | 7 << 8.
        assertEquals(total, (settings[9] & 255) | (settings[10] & 255) << 8);
    }
}
