/*
 * Plays whole games by keys on one booted MIDlet and checks each outcome through fields the
 * harness reads by name. The GameKeys and harness instances are static, so all tests share one
 * MIDlet and its record store. Positions are compared as board strings that list rank 8 first and
 * rank 1 last, alongside screen states and message texts looked up by id.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 3, playing a game by keys: against the computer, two players, promotion, game end, move
 * now, the computer taking the side to move, and an offer to the engine. Every test starts its own
 * game through menu 0 "new game".
 */
public class PlayTest {
    private static final GameKeys g = GameKeys.boot('5');
    private static final MidletHarness h = g.h;

    /**
     * Screen state 2 is the state every turn check here expects; side 0 is White and 1 is Black,
     * as the assertions below use them.
     */
    private void assertTurn(int side, int moves) {
        assertEquals("screen", 2, h.getInt("screenState"));
        assertEquals("side to move", side, h.getInt("turnSide"));
        assertEquals("moves played", moves, h.getInt("moveCount"));
    }

    @Test
    public void playsAgainstTheComputer() {
        g.newGame(false, false, 1);
        g.play("e2e4", 2);
        assertTurn(0, 2);
        // The string ends with ranks 4 to 1, and one Black move from the start cannot reach those
        // ranks, so this suffix shows the pawn on e4 and the rest of White's side unchanged.
        assertTrue("white played e2e4: " + g.board(), g.board().endsWith("/4P3/8/PPPP1PPP/RNBQKBNR"));
        // This is the position after e2e4 alone, so any difference means Black has answered.
        assertNotEquals("black answered", "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", g.board());
    }

    @Test
    public void computerOpensWhenTheHumanPlaysBlack() {
        g.newGame(false, true, 2);
        g.waitTurn(1, 10000);
        assertTurn(1, 1);
        // The last 17 characters are ranks 2 and 1, so any first White move, pawn or knight,
        // changes them.
        assertNotEquals("white has moved", "PPPPPPPP/RNBQKBNR", g.board().substring(g.board().length() - 17));
        g.play("b8c6", 2);
        assertTurn(1, 3);
        assertEquals('n', g.at("c6"));
    }

    @Test
    public void refusesAnIllegalMove() {
        g.newGame(false, false, 1);
        // e2 to e5 is a three-square pawn step, so it is refused: screen 11 shows message 86, the
        // position stays at START and the selection is cleared.
        g.move("e2e5");
        assertEquals(11, h.getInt("screenState"));
        assertEquals(g.text(86), h.getString("messageText"));
        assertEquals(GameKeys.START, g.board());
        assertEquals("selection dropped", -1, h.getInt("selectedCursorPos"));
        // The message screen goes back to state 2 without a key press.
        g.waitState(2, 5000);
        assertTurn(0, 0);
        g.play("e2e4", 2); // the same piece can still move
        assertEquals('P', g.at("e4"));
    }

    @Test
    public void twoPlayersTakeTurns() {
        g.newGame(true, false, 1);
        g.moves("e2e4", "e7e5", "g1f3");
        g.waitTurn(1, 5000);
        assertTurn(1, 3);
        assertEquals("the human side follows the turn", 1, h.getInt("playerSide"));
        // Half a second is allowed for a computer reply; with two players the count must stay at
        // 3.
        MidletHarness.sleep(500);
        assertEquals("no computer move", 3, h.getInt("moveCount"));
        g.play("b8c6", 1);
        assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R", g.board());
    }

    @Test
    public void promotesToTheChosenPiece() {
        g.newGame(true, false, 1);
        // White's a-pawn captures its way to b7 and then promotes by capturing on a8; the fifth
        // character of b7a8n asks for a knight.
        g.moves("a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6b7", "b8c6", "b7a8n");
        g.waitTurn(1, 5000);
        assertTurn(1, 9);
        assertEquals("a knight, not a queen", 'N', g.at("a8"));
        assertEquals('.', g.at("b7"));
    }

    @Test
    public void checkIsAnnounced() {
        g.newGame(true, false, 1);
        // After f7f5 the diagonal h5-g6-f7-e8 is open, so d1h5 gives check but not mate.
        g.moves("e2e4", "f7f5", "d1h5");
        assertEquals(11, h.getInt("screenState"));
        assertEquals(g.text(85), h.getString("messageText"));
        g.waitTurn(1, 5000);
        assertFalse(h.getBool("gameEnded"));
    }

    @Test
    public void checkmateEndsTheGame() {
        g.newGame(true, false, 1);
        // After f3 and g4, Qh4 is mate, so the game ends at move 4 with screen 8 and message 108.
        g.moves("f2f3", "e7e5", "g2g4", "d8h4");
        assertEquals(8, h.getInt("screenState"));
        assertTrue(h.getBool("gameEnded"));
        assertEquals(g.text(108), h.getString("messageText"));
        g.waitState(44, 5000);
        g.waitState(2, 8000);
        g.press(MidletHarness.FIRE); // no more moves after the end
        MidletHarness.sleep(200);
        assertEquals(-1, h.getInt("selectedCursorPos"));
        assertEquals(4, h.getInt("moveCount"));
    }

    @Test
    public void repetitionEndsTheGame() {
        g.newGame(true, false, 1);
        // The knights go out and back twice: after seven plies the start position has occurred
        // only twice, and the eighth ply brings it back a third time with White to move.
        g.moves("g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
        assertFalse(h.getBool("gameEnded"));
        g.moves("f6g8");
        assertEquals(8, h.getInt("screenState"));
        assertEquals(g.text(107), h.getString("messageText"));
        g.waitState(44, 5000);
    }

    @Test
    public void moveNowStopsTheSearch() throws InterruptedException {
        g.newGame(false, false, 9);
        g.play("h2h4", 2); // out of the opening book: the engine searches to depth 4
        // A search that runs to completion leaves iterDepth at skillLevel + 1; after each
        // interruption below it must be skillLevel or lower.
        assertEquals("a full search", h.getInt("skillLevel") + 1, h.getInt("iterDepth"));
        for (int i = 0; i < 2; i++) {
            // Pass 0 interrupts with the '#' key and pass 1 with menu 2 item 20; the thread
            // moveUntilEngineTurn returns is joined before the checks.
            Thread fire = g.moveUntilEngineTurn(i == 0 ? "a2a3" : "b2b3");
            if (i == 0) {
                h.press('#');
            } else {
                g.menuItem(2, 20);
            }
            fire.join();
            g.waitTurn(0, 10000);
            // Pass 0 expects 4 moves (h2h4, reply, a2a3, reply) and pass 1 expects 6.
            assertTurn(0, 2 * i + 4);
            assertTrue("stopped before depth " + h.getInt("skillLevel"), h.getInt("iterDepth") <= h.getInt("skillLevel"));
        }
    }

    @Test
    public void computerTakesTheSideToMove() {
        g.newGame(false, false, 1);
        // Menu 2 item 19 at move 0 gives White to the computer, so it moves and the human plays
        // Black.
        g.menuItem(2, 19);
        g.waitTurn(1, 10000);
        assertTurn(1, 1);
        assertEquals("the human now plays black", 1, h.getInt("playerSide"));
        assertNotEquals(GameKeys.START, g.board());
    }

    @Test
    public void offerIsDeclinedOrAccepted() {
        g.newGame(false, false, 2);
        g.play("e2e4", 2);
        String board = g.board();
        // Menu 2 item 21 makes the offer; level 2 refuses it with message 145 on screen 11, and
        // the position stays as it was.
        g.menuItem(2, 21);
        g.waitState(11, 5000);
        assertEquals(g.text(145), h.getString("messageText"));
        g.waitTurn(0, 5000);
        assertFalse(h.getBool("gameEnded"));
        assertEquals(board, g.board());

        g.newGame(false, false, 1); // the random mover takes any offer
        g.play("e2e4", 2);
        g.menuItem(2, 21);
        // An accepted offer ends the game: screen 8 shows message 144, then screen 44 follows.
        g.waitState(8, 5000);
        assertEquals(g.text(144), h.getString("messageText"));
        assertTrue(h.getBool("gameEnded"));
        g.waitState(44, 5000);
    }
}
