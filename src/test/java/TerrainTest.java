import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 2, the terrain, walked from the start along the corridor (rows 6-8) as a player does:
 * grass and hiding in it from the guard, mud, spikes, the tiles that stop the player, quicksand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TerrainTest {

    @BeforeClass
    public static void toLevel2() throws Exception {
        // Sound off (false) for this class.
        Phone.toMainMenu(false);
        Phone.newGame();
        Phone.toLevel(2);
    }

    static int[] pos() {
        return (int[]) ((Object[]) Phone.get("player"))[0];
    }

    /** Tile column and row of the player. */
    static int col() {
        // Positions carry 8 fraction bits and tiles are 16 px: x 40 << 8 is 40 px, column 2.
        return (pos()[0] >> 8) / 16;
    }

    static int row() {
        return (pos()[1] >> 8) / 16;
    }

    /** The type of a map tile, as the game reads it (upper nibble of its attributes). */
    static int tile(int x, int y) {
        // Rows of mapWidth bytes each. The & 255 reads the byte unsigned, so a high nibble of 8 or
        // more gives a type of 8-15, not a negative one.
        return (((byte[]) Phone.get("tileAttrs"))[x + y * Phone.i("mapWidth")] & 255) >> 4;
    }

    static int under() {
        return tile(col(), row());
    }

    /** The first object of the given type in the object list. */
    static Object[] find(int type) {
        Object[][] all = (Object[][]) Phone.get("entities");
        for (int i = 0; i < Phone.i("entityCount"); i++) {
            // An object's type is byte 3 of the byte array at index 2; empty slots are skipped.
            if (all[i] != null && ((byte[]) all[i][2])[3] == type) {
                return all[i];
            }
        }
        return null;
    }

    static int state(Object[] obj) {
        // An object's state is the first int of its array at index 5.
        return ((int[]) obj[5])[0];
    }

    /**
     * Holds a key until the condition holds (checked each frame, with the check also run as a
     * watch), at most max frames, then lets go and waits until the player stands.
     */
    static void walk(int code, BooleanSupplier until, int max, Runnable watch) throws Exception {
        // This is the bit the game sets for the key; it shows whether the game still holds it.
        int bit = (Integer) Phone.call("mapKeyCode", code);
        Phone.call("keyPressed", code);
        for (int n = 0; n < max && !until.getAsBoolean(); n++) {
            Phone.frames(1);
            watch.run();
            // If the game has cleared the key from inputMask, it is pressed again so the hold goes
            // on.
            if ((Phone.i("inputMask") & bit) == 0) {
                Phone.call("keyPressed", code);
            }
        }
        Phone.call("keyReleased", code);
        // activeScreen other than 0 also ends the wait, as when the level fails in e_.
        Phone.until("the player stands", () -> Phone.i("gameState") == 0 || Phone.i("activeScreen") != 0, Phone.LONG);
        Phone.frames(2);
    }

    static void walk(int code, BooleanSupplier until, int max) throws Exception {
        walk(code, until, max, () -> { });
    }

    /**
     * Grass (6 over its edge 7): the player walks through it at 4 px a tick (state 7) and, standing
     * still in it, is not seen by the guard that comes down from its lookout to look at that spot.
     */
    @Test
    public void a_grassSlowsThePlayerWhoHidesInItFromTheGuard() throws Exception {
        Object[] guard = find(5);
        int[] at = (int[]) guard[0];
        assertEquals("the guard waits at its lookout", 40 << 8, at[1]);
        boolean[] seenIn7 = {false};
        // Set if any frame of the walk shows state 7.
        walk(Phone.RIGHT, () -> col() >= 7, 60, () -> seenIn7[0] |= Phone.i("gameState") == 7);
        assertTrue("walks slowly in the grass", seenIn7[0]);
        assertEquals(6, under());
        assertEquals(7, tile(7, 8));
        assertEquals("out of sight still", 40 << 8, at[1]);
        int health = Phone.i("health");
        int lowest = 0;
        Phone.until("the guard comes down", () -> at[1] > 40 << 8, Phone.LONG);
        while (at[1] > 40 << 8) {
            // States 7 and 8 of the guard are the ones that count as seeing the player.
            assertTrue("the guard does not see the player", state(guard) != 8 && state(guard) != 7);
            lowest = Math.max(lowest, at[1]);
            Phone.frames(1);
        }
        // The guard's lowest point is y 88 px.
        assertEquals("it came down to look at the grass", 88 << 8, lowest);
        assertEquals(health, Phone.i("health"));
        Phone.draw();
    }

    /**
     * Mud (11) between deep mud (10): in it the player is slowed (sinkDepth from the mud around,
     * at least 768, the trail's threshold) and cannot step up into the deep mud.
     */
    @Test
    public void b_mudSlowsThePlayerAndDeepMudStopsIt() throws Exception {
        int[] most = {0, 99};
        int[] last = {pos()[0]};
        walk(Phone.RIGHT, () -> col() >= 12, 80, () -> {
            if (under() == 11) {
                // most[0] is the deepest sinkDepth, most[1] the fewest whole pixels moved per
                // frame on mud, starting from 99.
                most[0] = Math.max(most[0], Phone.i("sinkDepth"));
                // The - binds tighter than >>, so this is (x - last) >> 8: a step of 5 << 8 gives
                // 5.
                most[1] = Math.min(most[1], pos()[0] - last[0] >> 8);
            }
            last[0] = pos()[0];
        });
        assertTrue("the mud drags", most[0] >= 768);
        assertTrue("slower than a walk", most[1] < 6);
        assertEquals(11, under());
        assertEquals(10, tile(col(), 6));
        int x = col();
        boolean[] deep = {false};
        // Holds up until the column or row changes, at most 20 frames.
        walk(Phone.UP, () -> col() != x || row() != 7, 20, () -> deep[0] |= under() == 10);
        assertFalse("deep mud stops the player", deep[0]);
        assertEquals("who slides along it instead", 7, row());
        // Mud and deep mud block a guard's sight of the player (isPathClear) down a column as
        // along a row.
        Object[] above = {new int[] {pos()[0], 88 << 8}};
        Object[] beside = {new int[] {pos()[0] - (32 << 8), pos()[1]}};
        assertFalse("from row 5, over the deep mud", (Boolean) Phone.call("isPathClear", above, 1));
        assertFalse("from two tiles left, over the mud", (Boolean) Phone.call("isPathClear", beside, 1));
    }

    /** Spikes (12): walking into them costs a point of health and pushes the player back (86). */
    @Test
    public void c_spikesHurtAndPushBack() throws Exception {
        int health = Phone.i("health");
        // back[0] is the first x seen in the recoil, back[1] the least x during it.
        int[] back = {0, Integer.MAX_VALUE};
        // Stops once the recoil has come and gone, or past column 15 if it never came.
        walk(Phone.RIGHT, () -> back[0] > 0 && Phone.i("gameState") != 86 || col() > 15, 40, () -> {
            if (Phone.i("gameState") == 86) {
                back[0] = back[0] == 0 ? pos()[0] : back[0];
                back[1] = Math.min(back[1], pos()[0]);
            }
        });
        assertTrue("recoil", back[0] > 0);
        assertTrue("pushed back", back[1] < back[0]);
        assertEquals(health - 1, Phone.i("health"));
        assertEquals(15, col());
        Phone.draw();
    }

    /**
     * The sinking tile (13), a hole (1) and a wall (4) stand in the corridor: holding right, the
     * player never steps on them and slides round them, on to the last columns.
     */
    @Test
    public void d_theSinkingTileAHoleAndAWallStopThePlayerWhoWalksRound() throws Exception {
        // Steps up to row 6, right to column 17, then down to row 7, in front of the blocking
        // tiles.
        walk(Phone.UP, () -> row() == 6, 20);
        walk(Phone.RIGHT, () -> col() >= 17, 20);
        walk(Phone.DOWN, () -> row() == 7, 20);
        assertEquals(13, tile(19, 7));
        assertEquals(1, tile(21, 8));
        assertEquals(4, tile(23, 7));
        boolean[] on = {false};
        walk(Phone.RIGHT, () -> col() >= 24, 200, () -> on[0] |= under() == 13 || under() == 1 || under() == 4);
        assertFalse(on[0]);
        assertTrue("on to the quicksand pit's columns", col() >= 24 && col() <= 26);
    }

    /** Quicksand (15): a player who steps in sinks (sinkDepth past 24 << 8) and the level fails. */
    @Test
    public void e_quicksandSwallowsThePlayer() throws Exception {
        assertEquals(2, Phone.i("levelIndex"));
        int[] most = {0};
        // activeScreen 11 is the failure screen; most[0] keeps the deepest sinkDepth on the way.
        walk(Phone.DOWN, () -> Phone.i("activeScreen") == 11, 200, () -> most[0] = Math.max(most[0], Phone.i("sinkDepth")));
        assertEquals(15, under());
        assertTrue(most[0] > 20 << 8);
        assertEquals("the failure screen", 11, Phone.i("activeScreen"));
        assertEquals(40, Phone.i("failureTextId"));
        Phone.draw();
    }
}
