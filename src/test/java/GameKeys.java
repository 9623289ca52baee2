import static org.junit.Assert.*;

/**
 * Key-driven steps shared by the game tests: boot to the board, start a game through the menus,
 * move the cursor and play moves such as "e2e4". Everything is done by key presses; state is only
 * read, to steer the cursor and to check results.
 */
final class GameKeys {
    final MidletHarness h;

    GameKeys(MidletHarness h) { this.h = h; }

    /** Starts the MIDlet and presses a key on the title, up to the board with menu 0 open. */
    static GameKeys boot(int titleKey) {
        GameKeys g = new GameKeys(MidletHarness.start());
        g.titleKey(titleKey);
        // the first start opens menu 0 over the board; its soft keys work once drawn
        MidletHarness.waitFor("menu 0 soft keys", () -> g.h.getInt("rightCommandIndex") == 3, 5000);
        return g;
    }

    /** Ends this MIDlet (if it still runs) and starts a new one; record stores are kept. */
    GameKeys restart() { return new GameKeys(h.restart()); }

    /** Waits for the title with its load steps done, presses a key there and waits for the board. */
    void titleKey(int key) {
        // Steps from 202 on mean loading is done. A key pressed earlier may be lost, and loading
        // can take up to 40 s.
        MidletHarness.waitFor("title", () -> h.getInt("screenState") == 1 && h.getInt("introStep") >= 202, 40000);
        h.press(key);
        waitState(2, 10000);
    }

    /**
     * Presses keys one by one; each is handled by the game before the next (it keeps only the
     * latest unhandled key). A queued key is taken in the frame running at the press or the next,
     * so the press is over once the frame after the press is drawn whole. (While the engine
     * searches, keys are handled at once.)
     */
    void press(int... keys) {
        for (int k : keys) {
            // The frame count is read before the press, so frame + 1 is a frame that started no
            // earlier than the press.
            long frame = h.getLong("frames");
            h.press(k);
            // keyPending clears once the game has taken the key, and only one unhandled key is
            // kept. Pressing on before this could replace it.
            MidletHarness.waitFor("key " + k + " taken", () -> !h.getBool("keyPending"), 3000);
            drawn(frame + 1);
        }
    }

    /** Waits until frame f is drawn whole (the counter has passed it), or the engine searches. */
    private void drawn(long f) {
        // Frames may not advance while the engine searches, so a busy engine also ends the wait.
        MidletHarness.waitFor("frame " + f + " drawn", () -> h.getLong("frames") > f || h.getBool("engineBusy"), 3000);
    }

    void fire() { press(MidletHarness.FIRE); }

    /**
     * A soft key gives the command of the labels last drawn, and a new screen draws its labels
     * one frame after it opens: the key is pressed once a whole frame has been drawn since now.
     */
    void softLeft() { drawn(h.getLong("frames") + 1); press(MidletHarness.SOFT_LEFT); }
    void softRight() { drawn(h.getLong("frames") + 1); press(MidletHarness.SOFT_RIGHT); }

    void waitState(int state, long ms) { h.waitForInt("screenState", state, ms); }

    /** Waits for the board (state 2) with no menu open. */
    void waitBoard() {
        MidletHarness.waitFor("board without menu", () -> h.getInt("screenState") == 2 && !h.getBool("menuShown"), 15000);
    }

    /** Waits for the board (state 2) with the given UI side to move (0 = white). */
    void waitTurn(int side, long ms) {
        MidletHarness.waitFor("state 2, side " + side + " to move (state " + h.get("screenState") + ")",
                () -> h.getInt("screenState") == 2 && h.getInt("turnSide") == side && !h.getBool("engineBusy"), ms);
    }

    /** Text of a string id, as the game shows it. */
    String text(int id) { return (String) h.call("getString", id); }

    /** Entry i of the open list of saved games (load, delete). */
    String listName(int i) { return (String) h.call("bytesToString", h.getArray("itemNames", i)); }

    /** Opens the menu with the right soft key (unless open) and walks the ring 0, 2, 4, 5 to menu m. */
    void openMenu(int m) {
        waitState(2, 10000);
        if (!h.getBool("menuShown")) {
            // the board's right soft key is "menu" once the board has drawn it
            MidletHarness.waitFor("menu soft key", () -> h.getInt("rightCommandIndex") == 7, 2000);
            press(MidletHarness.SOFT_RIGHT);
        }
        // The ring has four menus, so at most 4 presses reach any of them. The assert fails for a
        // menu outside the ring.
        for (int i = 0; i < 4 && h.getInt("currentMenu") != m; i++) {
            press(MidletHarness.RIGHT);
        }
        assertEquals(m, h.getInt("currentMenu"));
    }

    /** Moves the menu cursor down to the item with this id (the user reads the labels). */
    void selectItem(int id) {
        // This gives up after 9 rows, and the assert then names the missing item.
        for (int i = 0; i < 9 && itemId() != id; i++) {
            press(MidletHarness.DOWN);
        }
        assertEquals("menu item", id, itemId());
    }

    int itemId() {
        byte[][] ids = (byte[][]) h.get("menuItemIds");
        // menuItemIds is indexed by menu, then by row.
        return ids[h.getInt("currentMenu")][h.getInt("menuCursor")];
    }

    /** Opens menu m and fires item id. */
    void menuItem(int m, int id) {
        openMenu(m);
        selectItem(id);
        fire();
    }

    /**
     * New game by menu 0 "new game": mode (two players or not), colour (black or not) and level 1..9
     * with the first time column, then Start.
     */
    void newGame(boolean twoPlayers, boolean black, int level) {
        menuItem(0, 0);
        assertEquals(1, h.getInt("currentMenu"));
        // Fires only when the setting differs, so the mode ends as asked whatever it was before.
        if ((h.getInt("modeSetting") == 1) != twoPlayers) {
            fire(); // item 26 toggles the mode
        }
        if (!twoPlayers) {
            selectItem(23);
            if ((h.getInt("sideSetting") == 1) != black) {
                fire();
            }
            selectItem(34);
            fire(); // menu 3
            assertEquals(3, h.getInt("currentMenu"));
            // This loop has no limit. The level must be one the setting can reach by LEFT.
            while (h.getInt("levelSetting") != level) {
                press(MidletHarness.LEFT);
            }
        }
        selectItem(25);
        fire();
        waitState(2, 5000);
        if (!black) {
            // The start position is checked only when playing white.
            assertEquals(START, board());
        }
    }

    static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR";

    /** Board cursor index (0 = a8, 63 = h1) of a square such as "e2". */
    static int cursorIndex(String sq) { return ('8' - sq.charAt(1)) * 8 + (sq.charAt(0) - 'a'); }

    /** Moves the board cursor to a square with the arrow keys (board not turned). */
    void cursorTo(String sq) {
        int target = cursorIndex(sq);
        int c = h.getInt("cursorPos");
        // Ranks first, then files. c is counted here, so each press must move the cursor by
        // exactly one square. The assert catches any that did not.
        for (; c / 8 > target / 8; c -= 8) press(MidletHarness.UP);
        for (; c / 8 < target / 8; c += 8) press(MidletHarness.DOWN);
        for (; c % 8 > target % 8; c--) press(MidletHarness.LEFT);
        for (; c % 8 < target % 8; c++) press(MidletHarness.RIGHT);
        assertEquals("cursor on " + sq, target, h.getInt("cursorPos"));
    }

    /** Selects the piece on the first square and fires on the second, as in "e2e4"; "e7e8n" promotes. */
    void move(String m) {
        cursorTo(m.substring(0, 2));
        fire();
        cursorTo(m.substring(2, 4));
        fire();
        if (m.length() > 4) { // the promotion chooser lists queen, rook, bishop, knight
            waitState(9, 2000);
            // The index in "qrbn" is the number of DOWN presses: "n" gives 3.
            for (int i = "qrbn".indexOf(m.charAt(4)); i > 0; i--) {
                press(MidletHarness.DOWN);
            }
            fire();
        }
    }

    /**
     * Plays a move against the computer and returns at the start of the engine's turn, before its
     * search (a few ms on a PC) is over: a key pressed now reaches the search. The last fire is
     * pressed on a thread of its own so the turn is seen at once.
     */
    Thread moveUntilEngineTurn(String m) {
        cursorTo(m.substring(0, 2));
        fire();
        cursorTo(m.substring(2, 4));
        // h.press holds the caller for a flush and 80 ms. Pressing on another thread lets this
        // loop see the engine's turn before the search ends.
        Thread t = new Thread(() -> h.press(MidletHarness.FIRE));
        t.start();
        long end = System.currentTimeMillis() + 5000;
        // The engine is to move when the side to move is not the player's side. This polls without
        // sleeping so the short turn is not missed.
        while (h.getInt("screenState") != 2 || h.getInt("turnSide") == h.getInt("playerSide")) {
            assertTrue("engine's turn", System.currentTimeMillis() < end);
        }
        // The pressing thread is returned so the caller can join it.
        return t;
    }

    /** Plays a move and waits for the board with it and, for plies 2, the computer's answer played. */
    void play(String m, int plies) {
        // Each ply flips the side to move. From white (0), plies 1 expects side 1, and plies 2
        // expects side 0 again.
        int n = h.getInt("moveCount"), side = h.getInt("turnSide") ^ (plies & 1);
        move(m);
        MidletHarness.waitFor("move played", () -> h.getInt("moveCount") == n + plies && h.getInt("turnSide") == side && !h.getBool("engineBusy"), 15000);
        waitBoard();
    }

    /** Plays moves for whoever is to move, waiting for the board between them (two players). */
    void moves(String... ms) {
        for (String m : ms) {
            waitTurn(h.getInt("turnSide"), 5000);
            move(m);
        }
    }

    /** The live engine board as a FEN-like piece placement, rank 8 first. */
    String board() {
        byte[] b = (byte[]) h.get("boardCells");
        String p = ".PpNnKkRrQqBb";
        StringBuilder s = new StringBuilder();
        for (int r = 8; r >= 1; r--) {
            int empty = 0;
            for (int f = 0; f < 8; f++) {
                // The board is 12 by 12 with a border two cells wide, so a1 = 2 * 12 + 2 = 26, and
                // a8 = 26 + 84 = 110.
                int v = b[26 + (r - 1) * 12 + f];
                // Code 13 is an empty square. Codes 1..12 index the letters in p.
                if (v == 13) {
                    empty++;
                    continue;
                }
                if (empty > 0) s.append(empty);
                empty = 0;
                s.append(p.charAt(v));
            }
            if (empty > 0) s.append(empty);
            if (r > 1) s.append('/');
        }
        return s.toString();
    }

    /** The engine's 12x12 board index of a square such as "e2" (a1 = 26). */
    static byte cell(String sq) { return (byte) (26 + (sq.charAt(1) - '1') * 12 + sq.charAt(0) - 'a'); }

    /** The piece letter on a square ('.' when empty). */
    char at(String sq) { return "?PpNnKkRrQqBb.".charAt(cells()[cell(sq)]); }

    /** A copy of the engine board, border included. */
    byte[] cells() { return ((byte[]) h.get("boardCells")).clone(); }
}
