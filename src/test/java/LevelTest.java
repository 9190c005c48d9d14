/*
 * Plays levels through the Phone harness. The three tests run in name order on one game, so each
 * starts where the last stopped: a new game on level 0, its exit to level 1, then a jump to level
 * 24, whose exit leads to the ending and back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing: a new game loads the first level; a level's exit leads on; the last one to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu(false);
    }

    static int[] pos() {
        // The player's first element is its position array: index 0 is x and index 1 is y, both in
        // 1/256 pixel, so pixel 216 is stored as 216 << 8.
        return (int[]) ((Object[]) Phone.get("player"))[0];
    }

    /** The levels' exit: a type-30 area at (208,96) 16x48 px, on the start row. */
    static void stepOnTheExit() throws Exception {
        // The game is held while both coordinates change, so no frame sees x moved but y not. The
        // point (216,120) lies inside the exit's 208..224 by 96..144 area.
        Phone.pause();
        pos()[0] = 216 << 8;
        pos()[1] = 120 << 8;
        Phone.resume();
    }

    static void waitPlay(int level) throws Exception {
        Phone.until("level " + level + " loads", () -> Phone.i("levelIndex") == level && Phone.i("mode") == 4, Phone.LONG);
        // Screen 10 is a title card, and FIRE is pressed only once its phase and delay show that
        // it takes keys.
        if (Phone.i("activeScreen") == 10) {
            Phone.until("the title card takes keys", () -> Phone.i("titlePhase") == 1 && Phone.i("titleDelay") == 0, Phone.LONG);
            Phone.key(Phone.FIRE);
        }
        Phone.until("play starts", () -> Phone.i("activeScreen") == 0, Phone.LONG);
    }

    @Test
    public void a_newGameLoadsTheFirstLevelAndPlays() throws Exception {
        Phone.newGame();
        assertTrue("through the level loader", Phone.modes.contains(10));
        assertEquals(0, Phone.i("levelIndex"));
        assertEquals("the player stands on the start", 40 << 8, pos()[0]);
        assertEquals(120 << 8, pos()[1]);
        Phone.draw();
    }

    @Test
    public void b_thePlayerWalksToTheExitWhichLeadsOnAndAWallStopsIt() throws Exception {
        Phone.hold(Phone.RIGHT, 40);
        waitPlay(1);
        assertEquals("arrives on the exit's arrival point", 40 << 8, pos()[0]);
        assertEquals(120 << 8, pos()[1]);
        Phone.hold(Phone.LEFT, 20);
        assertEquals("the border wall stops the player in the first tile", 24 << 8, pos()[0]);
        Phone.draw();
    }

    @Test
    public void c_theLastLevelLeadsToTheEndingAndTheMenu() throws Exception {
        Phone.pause();
        // Jumps straight to level 24 at (40,120), without playing through levels 1 to 23.
        Phone.call("enterScreen", 24, 40, 120, 3); // as the exit of level 23 calls it
        Phone.resume();
        waitPlay(24);
        stepOnTheExit();
        Phone.waitMode(100);
        assertEquals("no game to continue", -1, Phone.i("checkpointLevel"));
        Phone.draw();
        // Each ending page waits until screenTimer reaches 30, and only then does a FIRE press
        // turn it.
        Phone.until("the ending takes keys", () -> Phone.i("screenTimer") >= 30, Phone.LONG);
        Phone.key(Phone.FIRE);
        Phone.until("the second page takes keys", () -> Phone.i("screenTimer") >= 30, Phone.LONG);
        Phone.key(Phone.FIRE);
        Phone.until("the ending ends", () -> Phone.i("mode") != 100, Phone.LONG);
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
    }
}
