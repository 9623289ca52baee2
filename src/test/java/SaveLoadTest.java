import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: save, load and delete games; autosave and resume. Played by keys on the real MIDlet,
 * in one JVM whose record store is new for this class. The tests run in name order and build on
 * each other's saves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static final int UP = MidletHarness.UP, DOWN = MidletHarness.DOWN, LEFT = MidletHarness.LEFT,
            RIGHT = MidletHarness.RIGHT, FIRE = MidletHarness.FIRE;
    static MidletHarness h;

    @BeforeClass
    public static void startAtLevelOne() {
        h = MidletHarness.start();
        titleKey();
        // Menu 0 is open: new game -> level submenu -> level 4 down to 1 (random mover) -> Start.
        h.press(DOWN, FIRE, DOWN, DOWN, FIRE, LEFT, LEFT, LEFT, DOWN, DOWN, FIRE);
        waitBoard();
        assertEquals(1, h.getInt("levelNumber"));
    }

    static void titleKey() {
        MidletHarness.waitFor("title", () -> h.getInt("screenState") == 1 && h.getInt("introStep") >= 202, 30000);
        h.press('5');
        MidletHarness.waitFor("board", () -> h.getInt("screenState") == 2, 10000);
    }

    static void waitBoard() {
        MidletHarness.waitFor("board without menu", () -> h.getInt("screenState") == 2 && !h.getBool("advicePending"), 15000);
    }

    /** Walks the cursor to a square ("e2") as the player does, watching where it stands. */
    static void go(String sq) {
        int target = ('8' - sq.charAt(1)) * 8 + sq.charAt(0) - 'a';
        int pos = h.getInt("cursorPos");
        for (; pos / 8 > target / 8; pos -= 8) h.press(UP);
        for (; pos / 8 < target / 8; pos += 8) h.press(DOWN);
        for (; pos % 8 > target % 8; pos--) h.press(LEFT);
        for (; pos % 8 < target % 8; pos++) h.press(RIGHT);
    }

    /** Plays a white move and waits for the computer's answer. */
    static void move(String from, String to) {
        int n = h.getInt("moveCount");
        go(from);
        h.fire();
        go(to);
        h.fire();
        MidletHarness.waitFor("reply", () -> h.getInt("moveCount") == n + 2 && h.getInt("turnColor2") == 0, 15000);
        waitBoard();
    }

    /** Opens menu 0 and goes down to a row: 4 save, 5 load, 6 delete (while enabled). */
    static void menuRow(int row) {
        h.softRight();
        for (int i = 0; i < row; i++) h.press(DOWN);
        h.fire();
    }

    static byte[] board() {
        return ((byte[]) h.get("boardCells")).clone();
    }

    static String listName(int i) {
        return (String) h.call("bytesToString", h.getArray("itemNames", i));
    }

    /** Waits for a message on its screen: 11 the timed message, 14 after a delete. */
    static void waitMessage(int id, int state) {
        Object text = h.call("getString", id);
        MidletHarness.waitFor("message " + id, () -> h.getInt("screenState") == state && text.equals(h.getString("messageText")), 5000);
    }

    /** Save screen: OK starts editing the name, right soft key deletes, digits multi-tap, OK saves. */
    static void saveAs(int deletes, String typed) {
        menuRow(4);
        h.waitForInt("screenState", 18, 5000);
        h.softLeft();
        for (int i = 0; i < deletes; i++) h.softRight();
        h.type(typed);
        MidletHarness.sleep(1200); // a pause ends the multi-tap character
        h.softLeft();
    }

    /** Load list (newest first, autosave last). */
    static void openLoadList() {
        menuRow(5);
        h.waitForInt("screenState", 15, 5000);
    }

    /** Picks entry i of the open load list and waits for the loaded game. */
    static void pick(int i) {
        for (int k = 0; k < i; k++) h.press(DOWN);
        h.softLeft();
        waitMessage(67, 11);
        waitBoard();
    }

    @Test
    public void a_saveTwoGamesAndLoadTheFirst() {
        move("e2", "e4");
        saveAs(0, "");
        waitMessage(66, 11);
        waitBoard();
        byte[] game1 = board();
        int clock1 = h.getIntArray("evalHistory")[1];
        move("d2", "d4");
        saveAs(1, "22"); // GAME.2 -> GAME.b
        waitMessage(66, 11);
        waitBoard();

        long clock = h.getLong("elapsedTime2");
        openLoadList();
        assertEquals(3, h.getInt("pendingDepth"));
        assertEquals("GAME.b", listName(0));
        assertEquals("GAME.1", listName(1));
        assertEquals("the autosave made at the first start", h.call("getString", 88), listName(2));
        h.softRight(); // back: menu 0 on the load row
        MidletHarness.waitFor("menu 0", () -> h.getInt("screenState") == 2 && h.getInt("savedAnim") == 5, 3000);
        assertTrue("the clock is not set back", h.getLong("elapsedTime2") >= clock);
        h.fire();
        h.waitForInt("screenState", 15, 5000);
        pick(1);
        assertArrayEquals(game1, board());
        assertEquals(2, h.getInt("entryCount"));
        assertEquals("white to move", 0, h.getInt("turnColor2"));
        assertEquals("the clock goes on from the saved time", clock1, h.getLong("lastScore"));
        move("d2", "d4"); // the game goes on
    }

    @Test
    public void b_usedNameAsksBeforeOverwriting() {
        menuRow(4);
        h.waitForInt("screenState", 18, 5000);
        assertEquals("next free name", "GAME.2", h.getString("inputText"));
        h.softLeft();
        h.softRight(); // delete "2"
        h.type("1");
        MidletHarness.sleep(1200);
        h.softLeft();
        h.waitForInt("screenState", 19, 3000);
        h.softLeft(); // cancel, the choice offered first
        h.waitForInt("screenState", 18, 3000);

        h.softLeft();
        h.softLeft(); // "GAME.1" again
        h.waitForInt("screenState", 19, 3000);
        h.press(DOWN);
        h.softLeft(); // overwrite
        waitMessage(66, 11);
        waitBoard();

        openLoadList();
        assertEquals("nothing added", 3, h.getInt("pendingDepth"));
        pick(1); // GAME.1, now with four moves
        assertEquals(4, h.getInt("entryCount"));
    }

    @Test
    public void c_deleteOneSaveKeepsTheOther() {
        menuRow(6);
        h.waitForInt("screenState", 22, 5000);
        assertEquals("the autosave is not offered", 2, h.getInt("pendingDepth"));
        h.softLeft(); // GAME.b
        h.waitForInt("screenState", 23, 3000);
        h.softLeft(); // cancel keeps it
        h.waitForInt("screenState", 22, 3000);
        assertEquals(2, h.getInt("pendingDepth"));
        h.softLeft();
        h.waitForInt("screenState", 23, 3000);
        h.press(DOWN);
        h.softLeft(); // delete
        waitMessage(68, 14);
        h.waitForInt("screenState", 22, 5000);
        assertEquals(1, h.getInt("pendingDepth"));
        assertEquals("GAME.1", listName(0));

        h.softLeft(); // the last one: menu 0 opens without the item
        h.waitForInt("screenState", 23, 3000);
        h.press(DOWN);
        h.softLeft();
        MidletHarness.waitFor("menu 0", () -> h.getInt("screenState") == 2 && h.getBool("advicePending"), 5000);
        assertEquals("delete disabled", 0, ((byte[]) h.getArray("menuLabels", 0))[6]);
    }

    @Test
    public void d_destroyAutosavesAndNextStartResumes() {
        h.press(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE); // new game
        waitBoard();
        move("e2", "e4");
        byte[] played = board();
        h.destroy(10000); // the phone ends the MIDlet: destroyApp
        h = h.restart();
        titleKey();
        waitBoard();
        assertArrayEquals(played, board());
        assertEquals(2, h.getInt("entryCount"));
    }
}
