import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The creatures, met by walking from a level's start: the guard of level 6, the lurkers' alarm and
 * the chaser of level 13, the beasts and the push contest of level 15, the chain creatures of level
 * 17; the failures they bring and the retry from the checkpoint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreatureTest {

    /**
     * Tests run in name order (a_, b_, ...) and share one game, so each starts where the one
     * before left the player.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
    }

    static int[] pos() {
        return (int[]) ((Object[]) Phone.get("player"))[0];
    }

    static int px() {
        // Positions are fixed point with 8 fraction bits: 0x2800 >> 8 is pixel 40.
        return pos()[0] >> 8;
    }

    static int py() {
        return pos()[1] >> 8;
    }

    /** The object the level script placed with this id (its record's extra). */
    static Object[] object(int id) {
        // Slots below entityCount may be null and are skipped. The first object with a matching id
        // wins.
        Object[][] list = (Object[][]) Phone.get("entities");
        for (int i = 0; i < Phone.i("entityCount"); i++) {
            if (list[i] != null && ((short[]) list[i][3])[3] == id) {
                return list[i];
            }
        }
        return null;
    }

    /** Every object of that type in the level, in list order. */
    static List<Object[]> all(int type) {
        List<Object[]> found = new ArrayList<>();
        Object[][] list = (Object[][]) Phone.get("entities");
        for (int i = 0; i < Phone.i("entityCount"); i++) {
            // The type is byte 3 of the record's element 2.
            if (list[i] != null && ((byte[]) list[i][2])[3] == type) {
                found.add(list[i]);
            }
        }
        return found;
    }

    static int x(Object[] o) {
        return ((int[]) o[0])[0] >> 8;
    }

    static int y(Object[] o) {
        return ((int[]) o[0])[1] >> 8;
    }

    static int state(Object[] o) {
        return ((int[]) o[5])[0];
    }

    static int type(Object[] o) {
        return ((byte[]) o[2])[3];
    }

    /** Holds a key until the condition holds (or about 15 s pass), with watch run every frame. */
    static void walk(int code, BooleanSupplier until, Runnable watch) throws Exception {
        Phone.press(code);
        // Gives up after 200 frames, so the assert below fails instead of waiting forever.
        for (int n = 0; n < 200 && !until.getAsBoolean(); n++) {
            if (watch != null) {
                watch.run();
            }
            if (n % 10 == 9) {
                Phone.press(code); // a hit or a contest may have dropped the held key
            }
            Phone.frames(1);
        }
        // The key is let go, and three more frames let the player settle before the final check.
        Phone.call("keyReleased", code);
        Phone.frames(3);
        assertTrue("walking got there", until.getAsBoolean());
    }

    static void walk(int code, BooleanSupplier until) throws Exception {
        walk(code, until, null);
    }

    /** The failure screen (11) with the failure's text; a key there retries from the checkpoint. */
    static void failsWith(int text) throws Exception {
        // The failure screen counts only while mode is 4.
        Phone.until("the failure screen", () -> Phone.i("activeScreen") == 11 && Phone.i("mode") == 4, Phone.LONG);
        assertEquals("the failure's text", text, Phone.i("failureTextId"));
        Phone.draw();
    }

    static void retry(int level) throws Exception {
        Phone.retry();
        assertEquals(level, Phone.i("levelIndex"));
        // A retry puts the player back on pixel (40, 120) and clears the alarm.
        assertEquals("back on the start", 40, px());
        assertEquals(120, py());
        assertEquals("health as at the checkpoint", checkpointHealth, Phone.i("health"));
        assertEquals(false, Phone.get("alarmActive"));
    }

    static int checkpointHealth;

    /** Enters level p as the exit before it does; its start is the checkpoint a retry goes back to. */
    static void enter(int p) throws Exception {
        Phone.toLevel(p);
        // Read right after entering, so retry() can compare health with the level's start.
        checkpointHealth = Phone.i("health");
    }

    /** The colour the player sees at (x, y) of the screen, after the painter has drawn it. */
    static int pixel(int x, int y) throws Exception {
        Object image = Phone.get("frameImage");
        int[] rgb = new int[1];
        try {
            // getRGB is looked up on the frame image's run-time class. Exceptions and Errors pass
            // through as they are; any other throwable is wrapped.
            MethodHandles.publicLookup().findVirtual(image.getClass(), "getRGB",
                MethodType.methodType(void.class, int[].class, int.class, int.class, int.class, int.class, int.class, int.class))
                .invoke(image, rgb, 0, 1, x, y, 1, 1);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        // The alpha byte is dropped, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The type of the map tile under the pixel (x, y). */
    static int tile(int x, int y) {
        // Tiles are 16 pixels, and the type is the attribute byte's high nibble. Pixel (40, 120)
        // is column 2, row 7, index 2 + 7 * mapWidth.
        return ((byte[]) Phone.get("tileAttrs"))[x / 16 + y / 16 * Phone.i("mapWidth")] >> 4 & 15;
    }

    static int red(int rgb) {
        // 0xA000A0 gives red 0xA0 and green 0x00.
        return rgb >> 16 & 255;
    }

    static int green(int rgb) {
        return rgb >> 8 & 255;
    }

    /** Screen position of an object, as the painters place it. */
    static int[] onScreen(Object[] o) {
        int[] camera = (int[]) ((Object[]) Phone.get("camera"))[0];
        int[] p = (int[]) o[0];
        // + binds tighter than >>, so the camera offset is added and the anchor (elements 4 and 5)
        // subtracted in fixed point before the shift to pixels.
        return new int[] {(p[0] + camera[0] - p[4] >> 8) + Phone.i("screenOffsetX"), (p[1] + camera[1] - p[5] >> 8) + Phone.i("viewOriginY")};
    }

    /** Pauses the game at a frame where the condition holds, and paints that frame. */
    static void drawWhen(String what, BooleanSupplier cond) throws Exception {
        // Each check is made while paused, so the painted frame is the one the condition held on.
        // Between checks the game runs until Phone.LONG ms have passed.
        long end = System.currentTimeMillis() + Phone.LONG;
        while (true) {
            Phone.pause();
            if (cond.getAsBoolean()) {
                Phone.draw();
                return;
            }
            Phone.resume();
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
        }
    }

    // Level 6: the guard (type 5) walks its route of two points along the start row, waiting 40
    // ticks at each facing on, its cone ahead of it.

    @Test
    public void a_theGuardWalksItsRouteSpotsThePlayerChasesAndKills() throws Exception {
        enter(6);
        Object[] guard = object(61);
        // x 280 is the far end of the route, and state 6 is the wait there.
        Phone.until("the guard walks to the far end of its route", () -> x(guard) == 280 && state(guard) == 6, Phone.LONG);
        // Element 2 of guard[5] is the facing; 2 faces left, toward the player. x <= 200 keeps the
        // guard on screen.
        drawWhen("it walks back into view, facing the player", () -> state(guard) == 5 && ((int[]) guard[5])[2] == 2 && x(guard) <= 200);
        int[] at = onScreen(guard);
        // 20 pixels left of the guard is inside the cone ahead of it.
        int cone = pixel(at[0] - 20, at[1]);
        Phone.resume();
        assertTrue("its cone is green ahead of it: " + Integer.toHexString(cone), green(cone) > red(cone));
        Phone.press(Phone.RIGHT);
        drawWhen("it spots the player", () -> state(guard) == 8);
        at = onScreen(guard);
        cone = pixel(at[0] - 20, at[1]);
        Phone.resume();
        assertTrue("alerted, its cone turns red: " + Integer.toHexString(cone), red(cone) > green(cone));
        int[] seen = new int[30];
        // Every state the guard passes through is counted (states must stay below 30). The walk
        // stops on the failure screen or at gameState 19.
        walk(Phone.RIGHT, () -> Phone.i("activeScreen") == 11 || Phone.i("gameState") == 19, () -> seen[state(guard)]++);
        assertTrue("it chased", seen[7] > 0);
        // The last frame's state is not counted, so the current state is checked as well.
        assertTrue("and hit", seen[14] > 0 || state(guard) == 14);
        assertEquals("the hit killed the player", 0, Phone.i("health"));
        failsWith(40);
    }

    @Test
    public void b_aKeyRetriesTheLevelFromItsCheckpoint() throws Exception {
        // This relies on a_ having ended on the failure screen.
        retry(6);
        Object[] guard = object(61);
        assertEquals("the guard is back on its route", 152, x(guard));
        assertEquals(120, y(guard));
    }

    @Test
    public void c_theGuardIsKnockedOutFromBehindAndThePlayerGoesOn() throws Exception {
        Object[] guard = object(61);
        // Facing 3 (right) and past its start at x 152, it is walking away, and the player can
        // follow unseen.
        Phone.until("the guard walks away, its back to the player", () -> state(guard) == 5 && ((int[]) guard[5])[2] == 3 && x(guard) > 152, Phone.LONG);
        walk(Phone.RIGHT, () -> px() >= 248);
        assertEquals("the guard waits at the end of its route, still facing on", 6, state(guard));
        assertTrue("close behind it", x(guard) - px() <= 24);
        // Fire close behind the guard knocks it out (state 15).
        Phone.key(Phone.FIRE);
        assertEquals("knocked out", 15, state(guard));
        walk(Phone.RIGHT, () -> Phone.i("levelIndex") == 7);
    }

    // Level 13: two lurkers (type 8) in the grass across the start row, bound to its area; a chaser
    // (type 7) in the pen above the row beyond, placed above the wall across the pen.

    @Test
    public void d_aLurkersBiteRaisesTheAlarmWhichDrainsHealthToFailure() throws Exception {
        enter(13);
        walk(Phone.RIGHT, () -> px() >= 120);
        // A bite may take a while, so this waits twice as long.
        Phone.until("a lurker bites", () -> Phone.get("alarmActive") == Boolean.TRUE, 2 * Phone.LONG);
        assertTrue("the bite cost health", Phone.i("health") <= 90);
        drawWhen("the health bar shows the health", () -> Phone.i("shownHealth") == Phone.i("health"));
        // Pixel (46, 205) lies in the health bar. It is read only once the shown health has caught
        // up.
        int bar = pixel(46, 205);
        Phone.resume();
        assertEquals("the health bar turns purple", 0xA000A0, bar);
        Phone.until("more bites", () -> Phone.i("health") <= 20, 2 * Phone.LONG);
        walk(Phone.RIGHT, () -> px() >= 184); // out of the grass, away from the lurkers
        int left = Phone.i("health");
        assertTrue("still alive", left > 0);
        long start = Phone.i("animTick");
        Phone.until("the alarm drains the rest", () -> Phone.i("activeScreen") == 11, 2 * Phone.LONG);
        // 20 points left must take at least 30 * 19 = 570 ticks.
        assertTrue("one point each 30 ticks", Phone.i("animTick") - start >= 30 * (left - 1));
        failsWith(52);
        retry(13);
    }

    @Test
    public void e_theChaserCrossesTheWallOfItsPenAndCatches() throws Exception {
        Object[] chaser = object(63);
        walk(Phone.RIGHT, () -> px() >= 264);
        // Below y 90 and within 12 pixels of the player in x means it has left the pen.
        Phone.until("the chaser comes down to the player, through the wall", () -> y(chaser) > 90 && Math.abs(x(chaser) - px()) < 12, Phone.LONG);
        // Tile type 4 at y 56 above the chaser is the wall it crossed.
        assertEquals("the wall it was placed behind", 4, tile(x(chaser), 56));
        assertEquals("the start row is out of its reach", 0, Phone.i("gameState"));
        // UP steps toward the pen, and gameState 50 is the catch.
        Phone.key(Phone.UP);
        Phone.until("caught", () -> Phone.i("gameState") == 50, Phone.LONG);
        failsWith(61);
        retry(13);
        walk(Phone.RIGHT, () -> Phone.i("levelIndex") == 14);
    }

    // Level 15: a beast (type 6) in the arena on the start row; the push contest beyond it.

    @Test
    public void f_theBeastChargesThePlayerCrossingItsArena() throws Exception {
        enter(15);
        Object[] beast = object(65);
        boolean[] charged = {false};
        boolean[] hit = {false};
        // The charge (state 4 or 5) and the knock-down (gameState 60) are gathered during the walk
        // and the wait after it, since either may come first.
        walk(Phone.RIGHT, () -> px() >= 232, () -> {
            charged[0] |= state(beast) == 4 || state(beast) == 5;
            hit[0] |= Phone.i("gameState") == 60;
        });
        Phone.until("the beast charges", () -> {
            charged[0] |= state(beast) == 4 || state(beast) == 5;
            hit[0] |= Phone.i("gameState") == 60;
            return charged[0] && hit[0];
        }, Phone.LONG);
    }

    @Test
    public void g_thePushContestIsWonByMashingFireAndTheBlockFillsThePit() throws Exception {
        walk(Phone.UP, () -> py() <= 72);
        walk(Phone.RIGHT, () -> px() >= 296);
        walk(Phone.DOWN, () -> Phone.i("gameState") == 111);
        Object[] beast = object(67);
        assertEquals("the penned beast is engaged", 7, state(beast));
        assertEquals(true, Phone.get("isMoving"));
        Phone.draw();
        // At most 100 presses, two frames apart. Pressing stops as soon as isMoving clears.
        for (int n = 0; n < 100 && Phone.get("isMoving") == Boolean.TRUE; n++) {
            Phone.call("keyPressed", Phone.FIRE);
            Phone.call("keyReleased", Phone.FIRE);
            Phone.frames(2);
        }
        assertEquals("the contest is over", false, Phone.get("isMoving"));
        Phone.until("the beast is gone", () -> type(beast) == 0, Phone.LONG);
        // A removed object reads type 0 but keeps its last position, which here is on the pit tile
        // (13).
        assertEquals("into the pit", 13, tile(x(beast), y(beast)));
        Phone.until("the contest ends", () -> Phone.i("gameState") == 0, Phone.LONG);
        Object[] block = object(68);
        assertTrue("the block went on", x(block) >= 344);
        // State 10 is the block sinking.
        walk(Phone.RIGHT, () -> state(block) == 10); // pushed on, the block sinks into the pit
        walk(Phone.RIGHT, () -> Phone.i("levelIndex") == 16);
    }

    // Level 17: two chain creatures (type 16) on the post in the hall; the boss.

    @Test
    public void h_theBossWakesAndTheChainCatchesThePlayerOnTheStartRow() throws Exception {
        enter(17);
        assertNull(Phone.get("activeBoss"));
        walk(Phone.RIGHT, () -> px() >= 104);
        // all() keeps list order, so the first chain creature is the one that becomes the boss.
        Object[] boss = all(16).get(0);
        assertSame("the first chain is the boss", boss, Phone.get("activeBoss"));
        assertEquals(3, state(boss));
        Object[] captive = object(75);
        assertSame("it holds the captive", captive, Phone.get("heldEntity"));
        assertEquals(2, state(captive));
        // Two frames let the captive follow the boss's head.
        Phone.frames(2);
        assertEquals("carried at its head", x(boss), x(captive));
        assertEquals("the hint with the boss's bar", 94, Phone.i("currentTextId"));
        Phone.draw();
        // Pixel (200, 5) is in the boss's bar, pure red while full.
        assertEquals("the bar, full", 0xFF0000, pixel(200, 5));
        walk(Phone.RIGHT, () -> Phone.i("gameState") == 50);
        failsWith(61);
        retry(17);
        assertNull("the boss sleeps again", Phone.get("activeBoss"));
    }

    /** A bomb lying ready that the level script did not place. */
    static Object[] newBomb() {
        for (Object[] bomb : all(9)) {
            // Id -1 marks an object the level script did not place, and state 0 is lying ready.
            if (((short[]) bomb[3])[3] == -1 && state(bomb) == 0) {
                return bomb;
            }
        }
        return null;
    }

    @Test
    public void i_aBombsBlastLeavesANewBombByThePostAndTheBottomRowLeadsOut() throws Exception {
        walk(Phone.DOWN, () -> py() >= 168);
        walk(Phone.RIGHT, () -> px() >= 104); // over the bomb, into the hall: the boss wakes
        assertEquals("the bomb picked up is the item", 3, Phone.i("activeTab"));
        assertNotNull(Phone.get("activeBoss"));
        Phone.key(Phone.FIRE);
        // The bomb just set is the last type 9 object in the list.
        Object[] bomb = all(9).get(all(9).size() - 1);
        assertEquals("the bomb is set", 2, state(bomb));
        walk(Phone.LEFT, () -> px() <= 40);
        Phone.until("the bomb blows", () -> type(bomb) == 0, Phone.LONG);
        Phone.until("a new bomb lies ready", () -> newBomb() != null, Phone.LONG);
        int dx = x(newBomb()) - 232;
        int dy = y(newBomb()) - 136;
        // Squared distances are compared. For example, dx 60 and dy 80 give 10000, within 104 *
        // 104 = 10816.
        assertTrue("around the post", dx * dx + dy * dy <= 104 * 104);
        walk(Phone.DOWN, () -> py() >= 264);
        walk(Phone.RIGHT, () -> px() >= 432);
        walk(Phone.UP, () -> Phone.i("levelIndex") == 18);
    }
}
