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
    private static final String[] WRONG = {"g1h1", "b1a1", "g1h1", "g1h1", "g1h1", "a2a3"};
    private static final String[] TITLE = {"BACK RANK%", "SMOTHERED%", "ROOK AND KNIGHT%", "TWO BISHOPS%", "QUEEN MATE%", "PAWN MATE%"};

    private static MidletHarness h;

    @BeforeClass
    public static void startQuiz() {
        h = MidletHarness.start();
        state(1, 30000);
        MidletHarness.waitFor("title load steps", () -> h.getInt("introStep") >= 202, 10000);
        key(MidletHarness.FIRE); // title -> menu 0 over the board
        state(2, 10000);
        key(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE); // row 2: quiz
        state(56, 5000); // series intro with the record
        key(MidletHarness.FIRE);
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

    /** From the question (25): OK, then the board. */
    private static void toBoard() {
        MidletHarness.waitFor("question shown", () -> h.getInt("screenState") == 25 && h.getInt("hintLevel") >= 2, 10000);
        key(MidletHarness.SOFT_LEFT);
        state(2, 5000);
    }

    /** Plays a move such as "g5f7" with the cursor keys and fire. */
    private static void play(String move) {
        for (int i = 0; i < 4; i += 2) {
            int target = ('8' - move.charAt(i + 1)) * 8 + move.charAt(i) - 'a';
            int cur = h.getInt("cursorPos");
            for (; cur / 8 > target / 8; cur -= 8) key(MidletHarness.UP);
            for (; cur / 8 < target / 8; cur += 8) key(MidletHarness.DOWN);
            for (; cur % 8 > target % 8; cur--) key(MidletHarness.LEFT);
            for (; cur % 8 < target % 8; cur++) key(MidletHarness.RIGHT);
            key(MidletHarness.FIRE);
        }
    }

    /** The engine board index (12x12, a1 = 26) of a square such as "g5". */
    private static int square(String sq) {
        return 26 + (sq.charAt(1) - '1') * 12 + sq.charAt(0) - 'a';
    }

    private static int quiz() {
        return h.getInt("undoCount") % 6;
    }

    @Test
    public void a_rightMoveScoresTheRound() {
        assertTrue(h.getString("messageText").startsWith(TITLE[quiz()]));
        toBoard();
        assertEquals(1, h.getInt("continueCount"));
        play(SOLUTION[quiz()]);
        state(26, 3000);
        long score = h.getLong("lastMoveTime");
        assertTrue("fast answer, no retry: " + score, score > 900 && score <= 1000);
        assertEquals(score, h.getLong("moveStartTime"));
    }

    @Test
    public void b_starShowsQuestionAgain_wrongMoveThenTryAgain() {
        long total = h.getLong("moveStartTime");
        key(MidletHarness.SOFT_LEFT); // next puzzle
        toBoard();
        assertEquals(2, h.getInt("continueCount"));
        key('*');
        state(25, 3000);
        assertTrue(h.getString("messageText").startsWith(TITLE[quiz()]));
        toBoard();
        byte[] before = ((byte[]) h.get("boardCells")).clone();
        play(WRONG[quiz()]);
        state(27, 3000);
        assertFalse(Arrays.equals(before, (byte[]) h.get("boardCells")));
        key(MidletHarness.SOFT_LEFT); // row 0: try again
        state(2, 3000);
        assertArrayEquals("the wrong move is taken back", before, (byte[]) h.get("boardCells"));
        play(SOLUTION[quiz()]);
        state(26, 3000);
        long score = h.getLong("lastMoveTime");
        assertTrue("one retry costs 300: " + score, score > 600 && score <= 700);
        assertEquals(total + score, h.getLong("moveStartTime"));
    }

    @Test
    public void c_savedQuizLoadsAgain() {
        key(MidletHarness.SOFT_LEFT);
        toBoard();
        int id = h.getInt("undoCount");
        long total = h.getLong("moveStartTime");
        key(MidletHarness.SOFT_RIGHT); // menu 0
        key(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE); // row 4: save
        state(18, 5000);
        assertEquals("QUIZ.1", h.getString("inputText"));
        key(MidletHarness.SOFT_LEFT); // edit the name
        key(MidletHarness.SOFT_LEFT); // save it
        state(2, 10000);
        play(SOLUTION[quiz()]);
        state(26, 3000);
        key(MidletHarness.SOFT_LEFT);
        toBoard();
        assertEquals(4, h.getInt("continueCount"));
        key(MidletHarness.SOFT_RIGHT);
        key(MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE); // row 5: load
        state(15, 5000);
        assertEquals("QUIZ.1", h.call("bytesToString", h.getArray("itemNames", 0)));
        key(MidletHarness.SOFT_LEFT);
        state(56, 5000);
        assertEquals(3, h.getInt("continueCount"));
        assertEquals(id, h.getInt("undoCount"));
        assertEquals(total, h.getLong("moveStartTime"));
        key(MidletHarness.FIRE);
    }

    @Test
    public void d_solutionBlinksThenResult() {
        long total = h.getLong("moveStartTime");
        toBoard();
        byte[] before = ((byte[]) h.get("boardCells")).clone();
        play(WRONG[quiz()]);
        state(27, 3000);
        key(MidletHarness.DOWN); // row 1: show the solution
        key(MidletHarness.SOFT_LEFT);
        state(28, 3000);
        String sol = SOLUTION[quiz()];
        int from = square(sol.substring(0, 2)), to = square(sol.substring(2));
        MidletHarness.waitFor("the solution on the board", () -> ((byte[]) h.get("boardCells"))[to] == before[from], 3000);
        state(32, 15000);
        assertArrayEquals(before, (byte[]) h.get("boardCells"));
        assertEquals(0, h.getLong("lastMoveTime"));
        assertEquals(total, h.getLong("moveStartTime"));
    }

    @Test
    public void e_tenRoundsStoreTheRecord() throws Exception {
        key(MidletHarness.SOFT_LEFT);
        for (int round = 4; round <= 10; round++) {
            toBoard();
            assertEquals(round, h.getInt("continueCount"));
            play(SOLUTION[quiz()]);
            state(26, 3000);
            key(MidletHarness.SOFT_LEFT);
        }
        state(29, 3000); // new record: the first series beats the default 100
        long total = h.getLong("moveStartTime");
        key(MidletHarness.SOFT_LEFT);
        state(2, 3000);
        assertTrue("menu 0 opens", h.getBool("advicePending"));
        assertEquals(0, h.getInt("savedDifficulty"));
        RecordStore rs = RecordStore.openRecordStore("CM_Settings", false);
        byte[] settings = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        assertEquals(total, (settings[9] & 255) | (settings[10] & 255) << 8);
    }
}
