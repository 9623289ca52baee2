/*
 * Checks that take-backs, replays, hints and book markers leave the game in the expected state,
 * reading board strings and counters from the shared static MIDlet. assertAt waits for board
 * screen 2, then compares the board string, moveCount and turnSide. entryCount is the length of
 * the stored history, and it exceeds moveCount while moves are waiting to be replayed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 4 by keys: taking moves back and replaying them ('1' '3' '7' '9' and menu 2 items 14-17),
 * hint and quick advice ('*' and menu 5 item 18), opening names and book markers.
 */
public class UndoHintTest {
    private static final GameKeys g = GameKeys.boot('5');
    private static final MidletHarness h = g.h;

    /** Presses a key on the board, once the board is up again. */
    private void key(int k) {
        // Up to 8 s are allowed for screen 2 to return after the previous take-back, replay or
        // message.
        g.waitState(2, 8000);
        g.press(k);
    }

    /** Waits for the message that marks an end of the moves: 143 at the start, 140 at the last. */
    private void atEnd(int message) {
        g.waitState(11, 3000);
        assertEquals(g.text(message), h.getString("messageText"));
    }

    /** Waits for the board after a take-back or replay and checks where it stands. */
    private void assertAt(String board, int moves, int side) {
        g.waitState(2, 8000);
        assertEquals(board, g.board());
        assertEquals("moves", moves, h.getInt("moveCount"));
        assertEquals("side to move", side, h.getInt("turnSide"));
    }

    /** Against the level-1 computer: plays e2e4 and d2d4; returns the boards after 2, 3 and 4 moves. */
    private String[] twoMovesAgainstComputer() {
        g.newGame(false, false, 1);
        // The array is indexed by move count, so entries 0 and 1 stay null.
        String[] b = new String[5];
        g.play("e2e4", 2);
        b[2] = g.board();
        // One Black move from the start cannot reach ranks 4 to 1, so editing White's ranks as
        // text gives the position after d2d4 and before the computer's reply.
        b[3] = b[2].replace("/4P3/8/PPPP1PPP/", "/3PP3/8/PPP2PPP/");
        g.play("d2d4", 2);
        b[4] = g.board();
        return b;
    }

    @Test
    public void takesBackAndReplaysByKeys() {
        String[] b = twoMovesAgainstComputer();
        key('1');
        assertAt(b[3], 3, 1);
        // After the take-back it is Black's move, the computer's side; half a second with no new
        // move shows that it does not reply.
        MidletHarness.sleep(500);
        assertEquals("the computer does not play again", 3, h.getInt("moveCount"));
        key('1');
        assertAt(b[2], 2, 0);
        assertEquals("still the human's colour", 0, h.getInt("playerSide"));
        key('3');
        assertAt(b[3], 3, 1);
        key('7');
        // '7' goes back to the start and shows message 143 there; '9' goes forward to the end and
        // shows message 140.
        atEnd(143);
        assertAt(GameKeys.START, 0, 0);
        key('9');
        atEnd(140);
        assertAt(b[4], 4, 0);
    }

    @Test
    public void takesBackAndReplaysByMenu() {
        String[] b = twoMovesAgainstComputer();
        // Menu 2 items: 15 takes all moves back, 16 replays one, 17 replays all and 14 takes one
        // back.
        g.menuItem(2, 15);
        atEnd(143);
        assertAt(GameKeys.START, 0, 0);
        g.menuItem(2, 16);
        assertAt("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", 1, 1);
        g.menuItem(2, 17);
        atEnd(140);
        assertAt(b[4], 4, 0);
        g.menuItem(2, 14);
        assertAt(b[3], 3, 1);
    }

    @Test
    public void newMoveDropsTheMovesToReplay() {
        String[] b = twoMovesAgainstComputer();
        key('1');
        key('1');
        key('1');
        assertAt("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", 1, 1);
        key('1');
        assertAt(GameKeys.START, 0, 0);
        // A move played after take-backs replaces the replay tail, so the history shrinks to the
        // two new moves and '3' has nothing to replay.
        g.play("d2d4", 2);
        assertEquals("moves", 2, h.getInt("moveCount"));
        assertEquals("history", 2, h.getInt("entryCount"));
        String board = g.board();
        assertTrue(board, board.endsWith("/3P4/8/PPP1PPPP/RNBQKBNR"));
        key('3');
        atEnd(140);
        assertAt(board, 2, 0);
    }

    @Test
    public void takesBackWhileTheComputerThinks() throws InterruptedException {
        g.newGame(false, false, 9);
        g.play("h2h4", 2); // out of the opening book: the engine searches
        String board = g.board();
        // a2a3 is played on the returned thread, and menu 2 item 14 is chosen while the engine is
        // still searching its reply.
        Thread fire = g.moveUntilEngineTurn("a2a3");
        g.menuItem(2, 14); // the menu waits for the search; taking back stops it
        fire.join();
        assertAt(board, 2, 0);
        // The board goes back to two moves but a2a3 stays in the history, so entryCount is one
        // more than moveCount.
        assertEquals("the taken-back move can be replayed", 3, h.getInt("entryCount"));
    }

    @Test
    public void twoPlayersTakeBackHandsOverTheTurn() {
        g.newGame(true, false, 1);
        g.moves("e2e4", "e7e5");
        key('1');
        assertAt("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", 1, 1);
        // With two players, the side the human plays follows the turn back to Black.
        assertEquals("black plays now", 1, h.getInt("playerSide"));
        g.play("c7c5", 1);
        assertAt("rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR", 2, 0);
    }

    @Test
    public void takeBackAllAndReplayAllKeepCapturesEnPassantPromotionCastling() {
        g.newGame(true, false, 1);
        // The line contains a capture, the en passant capture d5c6 after c7c5, two more captures,
        // a queen promotion on a8 and Black's short castling; replaying everything must rebuild
        // each of them.
        g.moves("e2e4", "d7d5", "e4d5", "c7c5", "d5c6", "g8f6", "c6b7", "e7e6", "b7a8q", "f8c5", "g1f3", "e8g8");
        String end = "Qnbq1rk1/p4ppp/4pn2/2b5/8/5N2/PPPP1PPP/RNBQKB1R";
        assertAt(end, 12, 0);
        key('7'); // 12 moves: two frames of state 66
        atEnd(143);
        assertAt(GameKeys.START, 0, 0);
        key('9');
        atEnd(140);
        assertAt(end, 12, 0);
    }

    /** The from and to squares of the move in field f, as "e2e4". */
    private String move(String f) {
        Object m = h.get(f);
        try {
            // The public int fields from and to are read by reflection from the move object.
            return sq(m.getClass().getField("from").getInt(m)) + sq(m.getClass().getField("to").getInt(m));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String sq(int cell) {
        // Cells are numbered in rows of 12 with a1 at 26: e2 is 26 + 4 + 12 = 42, which gives
        // column 16 % 12 = 4 ('e') and row 16 / 12 = 1 ('2').
        return "" + (char) ('a' + (cell - 26) % 12) + (char) ('1' + (cell - 26) / 12);
    }

    @Test
    public void hintShowsALegalMoveAndKeepsThePosition() {
        g.newGame(false, false, 1);
        g.play("e2e4", 2);
        String before = g.board();
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                g.press('*');
            } else {
                g.menuItem(5, 18);
            }
            // Pass 0 asks with '*' and pass 1 uses menu 5 item 18; the hint is read once
            // adviceStep is odd, when the hinted piece must stand on its target.
            MidletHarness.waitFor("hint shown", () -> h.getInt("adviceStep") % 2 == 1, 10000);
            String hint = move("lastMoved");
            assertEquals("the hinted piece stands on its target", '.', g.at(hint.substring(0, 2)));
            assertTrue(hint, Character.isUpperCase(g.at(hint.substring(2, 4))));
            // When quickAdviceMode ends, the position, both counters and the human's colour must
            // be as they were before the hint.
            MidletHarness.waitFor("hint over", () -> !h.getBool("quickAdviceMode"), 10000);
            g.waitTurn(0, 5000);
            assertEquals(before, g.board());
            assertEquals("moves", 2, h.getInt("moveCount"));
            assertEquals("history", 2, h.getInt("entryCount"));
            assertEquals("the human's colour", 0, h.getInt("playerSide"));
            if (i == 1) {
                g.play(hint, 2); // the hinted move is legal
                assertEquals(4, h.getInt("moveCount"));
            }
        }
    }

    @Test
    public void bookLineShowsItsName() {
        g.newGame(true, false, 1);
        g.moves("e2e4", "e7e5");
        g.waitState(55, 3000);
        byte[][] lines = (byte[][]) h.get("bookLines");
        byte[] e4e5 = {GameKeys.cell("e2"), GameKeys.cell("e4"), GameKeys.cell("e7"), GameKeys.cell("e5")};
        boolean named = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length >= 4 && java.util.Arrays.equals(e4e5, java.util.Arrays.copyOf(lines[i], 4))) {
                // Book line i is named by text 171 + i; the check passes if any line opening e2e4
                // e7e5 has its name on screen.
                named |= g.text(171 + i).equals(h.getString("messageText"));
            }
        }
        assertTrue("name of a 1.e4 e5 line: " + h.getString("messageText"), named);
        assertAt("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", 2, 0);
    }

    @Test
    public void selectedPieceShowsItsBookMoves() {
        g.newGame(false, false, 1);
        g.cursorTo("e2");
        g.fire();
        assertEquals(GameKeys.cursorIndex("e2"), h.getInt("selectedCursorPos"));
        // The selected piece's book targets are read at even indices 0, 2, ..., 2(n-1) of
        // nextCounts.
        byte[] marks = (byte[]) h.get("nextCounts");
        int n = h.getInt("distinctNextCount");
        boolean e4 = false;
        for (int i = 0; i < n; i++) {
            e4 |= marks[2 * i] == GameKeys.cell("e4");
        }
        assertTrue("e2-e4 is marked", e4);
        g.fire(); // the same square again drops the selection
        assertEquals(-1, h.getInt("selectedCursorPos"));
        assertEquals(GameKeys.START, g.board());
    }
}
