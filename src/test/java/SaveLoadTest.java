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
    static final int DOWN = MidletHarness.DOWN, LEFT = MidletHarness.LEFT, FIRE = MidletHarness.FIRE;
    /**
     * Not final: the last test replaces both after restarting the MIDlet.
     */
    static GameKeys g = GameKeys.boot('5');
    static MidletHarness h = g.h;

    @BeforeClass
    public static void startAtLevelOne() {
        // Menu 0 is open: new game -> level submenu -> level 4 down to 1 (random mover) -> Start.
        g.press(DOWN, FIRE, DOWN, DOWN, FIRE, LEFT, LEFT, LEFT, DOWN, DOWN, FIRE);
        g.waitBoard();
        assertEquals(1, h.getInt("levelNumber"));
    }

    /** Waits for a message on its screen: 11 the timed message, 14 after a delete. */
    static void waitMessage(int id, int state) {
        String text = g.text(id);
        MidletHarness.waitFor("message " + id, () -> h.getInt("screenState") == state && text.equals(h.getString("messageText")), 5000);
    }

    /** Save screen: OK starts editing the name, right soft key deletes, digits multi-tap, OK saves. */
    static void saveAs(int deletes, String typed) {
        g.menuItem(0, 11);
        g.waitState(18, 5000);
        g.softLeft();
        // Each right soft key deletes one character from the end of the offered name.
        for (int i = 0; i < deletes; i++) g.softRight();
        typed.chars().forEach(g::press);
        MidletHarness.sleep(1200); // a pause ends the multi-tap character
        g.softLeft();
    }

    /** Load list (newest first, autosave last). */
    static void openLoadList() {
        g.menuItem(0, 10);
        g.waitState(15, 5000);
    }

    /** Picks entry i of the open load list and waits for the loaded game. */
    static void pick(int i) {
        for (int k = 0; k < i; k++) g.press(DOWN);
        g.softLeft();
        waitMessage(67, 11);
        g.waitBoard();
    }

    @Test
    public void a_saveTwoGamesAndLoadTheFirst() {
        g.play("e2e4", 2);
        // No edits, so the offered name GAME.1 is kept.
        saveAs(0, "");
        waitMessage(66, 11);
        g.waitBoard();
        byte[] game1 = g.cells();
        // The time recorded for the second half-move, which the loaded game must resume from.
        int clock1 = h.getIntArray("moveTimes")[1];
        g.play("d2d4", 2);
        saveAs(1, "22"); // GAME.2 -> GAME.b
        waitMessage(66, 11);
        g.waitBoard();

        long clock = h.getLong("clockTime");
        openLoadList();
        // Two saves plus the autosave.
        assertEquals(3, h.getInt("listSize"));
        assertEquals("GAME.b", g.listName(0));
        assertEquals("GAME.1", g.listName(1));
        assertEquals("the autosave made at the first start", g.text(88), g.listName(2));
        g.softRight(); // back: menu 0 on the load row
        // Back returns to menu 0 with the cursor on row 5, load.
        MidletHarness.waitFor("menu 0", () -> h.getInt("screenState") == 2 && h.getInt("menuCursor") == 5, 3000);
        assertTrue("the clock is not set back", h.getLong("clockTime") >= clock);
        g.fire();
        g.waitState(15, 5000);
        pick(1);
        assertArrayEquals(game1, g.cells());
        // e2e4 and the computer's reply.
        assertEquals(2, h.getInt("entryCount"));
        assertEquals("white to move", 0, h.getInt("turnSide"));
        assertEquals("the clock goes on from the saved time", clock1, h.getLong("bankedTime"));
        // GAME.1 loaded, now 4 half-moves. The next test saves over GAME.1 with this game.
        g.play("d2d4", 2); // the game goes on
    }

    @Test
    public void b_usedNameAsksBeforeOverwriting() {
        g.menuItem(0, 11);
        g.waitState(18, 5000);
        // GAME.2 is free because the second save was renamed GAME.b.
        assertEquals("next free name", "GAME.2", h.getString("inputText"));
        g.softLeft();
        g.softRight(); // delete "2"
        g.press('1');
        MidletHarness.sleep(1200);
        g.softLeft();
        g.waitState(19, 3000);
        g.softLeft(); // cancel, the choice offered first
        g.waitState(18, 3000);

        g.softLeft();
        g.softLeft(); // "GAME.1" again
        g.waitState(19, 3000);
        g.press(DOWN);
        g.softLeft(); // overwrite
        waitMessage(66, 11);
        g.waitBoard();

        openLoadList();
        // Overwriting replaces the entry in place.
        assertEquals("nothing added", 3, h.getInt("listSize"));
        pick(1); // GAME.1, now with four moves
        assertEquals(4, h.getInt("entryCount"));
    }

    @Test
    public void c_deleteOneSaveKeepsTheOther() {
        g.menuItem(0, 22);
        g.waitState(22, 5000);
        assertEquals("the autosave is not offered", 2, h.getInt("listSize"));
        g.softLeft(); // GAME.b
        g.waitState(23, 3000);
        g.softLeft(); // cancel keeps it
        g.waitState(22, 3000);
        assertEquals(2, h.getInt("listSize"));
        g.softLeft();
        g.waitState(23, 3000);
        g.press(DOWN);
        g.softLeft(); // delete
        waitMessage(68, 14);
        g.waitState(22, 5000);
        assertEquals(1, h.getInt("listSize"));
        assertEquals("GAME.1", g.listName(0));

        g.softLeft(); // the last one: menu 0 opens without the item
        g.waitState(23, 3000);
        g.press(DOWN);
        g.softLeft();
        MidletHarness.waitFor("menu 0", () -> h.getInt("screenState") == 2 && h.getBool("menuShown"), 5000);
        // Row 6 of menu 0, delete, is disabled once no saves are left.
        assertEquals("delete disabled", 0, ((byte[]) h.getArray("menuEnabled", 0))[6]);
    }

    @Test
    public void d_destroyAutosavesAndNextStartResumes() {
        g.press(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE); // new game
        g.waitBoard();
        g.play("e2e4", 2);
        byte[] played = g.cells();
        h.destroy(10000); // the phone ends the MIDlet: destroyApp
        // The static fields are reassigned so that later code talks to the new MIDlet.
        g = g.restart();
        h = g.h;
        g.titleKey('5');
        g.waitBoard();
        assertArrayEquals(played, g.cells());
        // The autosave from destroyApp brings back both half-moves.
        assertEquals(2, h.getInt("entryCount"));
    }
}
