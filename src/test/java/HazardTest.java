import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hazards of levels 7, 8, 9, 19 and 20 as a player meets them on the way from the start to
 * the exit: the launch trap, the ram, the fountain (7); the swooper, the barrel dispenser (8); the
 * critter spawner and the critter (9); the beast doors (19); the room sign and the camera point (20).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
    }

    static Object[] player() {
        return (Object[]) Phone.get("player");
    }

    static int x(Object[] o) {
        return ((int[]) o[0])[0] >> 8;
    }

    static int y(Object[] o) {
        return ((int[]) o[0])[1] >> 8;
    }

    static int type(Object[] o) {
        return ((byte[]) o[2])[3];
    }

    static int state(Object[] o) {
        return ((int[]) o[5])[0];
    }

    static int id(Object[] o) {
        return ((short[]) o[3])[3];
    }

    /** The level object of that type and id (-2: any id), or null. */
    static Object[] find(int type, int id) {
        Object[][] all = (Object[][]) Phone.get("entities");
        for (int i = 0; i < Phone.i("entityCount"); i++) {
            if (all[i] != null && type(all[i]) == type && (id == -2 || id(all[i]) == id)) {
                return all[i];
            }
        }
        return null;
    }

    static int health() {
        return Phone.i("health");
    }

    /** Walks tile by tile with the arrow key until the player's x (or y) passes the target. */
    static void walkTo(int key, int target) throws Exception {
        // At most 40 one-step holds, then the walk fails and reports where the player stopped.
        for (int n = 0; n < 40; n++) {
            int at = key == Phone.LEFT || key == Phone.RIGHT ? x(player()) : y(player());
            // RIGHT and DOWN must reach at least the target; LEFT and UP at most.
            if (key == Phone.RIGHT || key == Phone.DOWN ? at >= target : at <= target) {
                return;
            }
            Phone.hold(key, 1);
        }
        throw new AssertionError("the player does not reach " + target + " (at " + x(player()) + "," + y(player()) + ")");
    }

    /** Waits until the level the exit leads to has loaded and play goes on. */
    static void waitPlay(int level) throws Exception {
        // Mode 4 alone is not enough; play starts only when activeScreen returns to 0.
        Phone.until("level " + level + " loads", () -> Phone.i("levelIndex") == level && Phone.i("mode") == 4, Phone.LONG);
        Phone.until("play starts", () -> Phone.i("activeScreen") == 0, Phone.LONG);
    }

    /** The colour of the pixel (x, y) of the frame just painted. */
    static int pixel(int px, int py) throws Throwable {
        Object image = Phone.get("frameImage");
        int[] rgb = new int[1];
        MethodHandles.publicLookup().findVirtual(image.getClass(), "getRGB",
            MethodType.methodType(void.class, int[].class, int.class, int.class, int.class, int.class, int.class, int.class))
            .invoke(image, rgb, 0, 1, px, py, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The placeholder colour of a sprite sheet's first palette (make_res.py, colour). */
    static int sheetColour(int sheet) {
        // Each channel is (sheet * k + c) % 192 + 48, so it lies in 48-239. For sheet 6: red 646 %
        // 192 + 48 = 118, green 470 % 192 + 48 = 134, blue 938 % 192 + 48 = 218, giving 0x7686DA.
        return ((sheet * 97 + 64) % 192 + 48) << 16 | ((sheet * 57 + 128) % 192 + 48) << 8 | (sheet * 151 + 32) % 192 + 48;
    }

    // Level 7: the launch trap (5,7) fires right 6 ticks after the player steps on it.
    @Test
    public void a_theLaunchTrapFiresAfterAStepOnItAndHitsFromBehind() throws Exception {
        Phone.toLevel(7);
        Phone.draw();
        Object[] trap = find(29, 701);
        assertEquals("the trap lies still", 0, state(trap));
        // Holding RIGHT walks the player over the trap, which fires 6 ticks later from behind.
        Phone.hold(Phone.RIGHT, 20);
        Phone.until("it catches the player up", () -> health() < 100, Phone.LONG);
        // 100 - 15 = 85.
        assertEquals("and hits for 15", 85, health());
        Phone.until("the trap flies on to the far wall", () -> state(trap) == 4, Phone.LONG);
        assertEquals(296, x(trap));
        Phone.draw();
    }

    // The ram runs along row 10 from wall to wall; the exit lies beyond it.
    @Test
    public void b_theRamChargesAlongItsLaneAndHitsThePlayerInIt() throws Exception {
        walkTo(Phone.DOWN, 168);
        Object[] ram = find(26, 702);
        Phone.until("the ram meets the player", () -> health() < 85, Phone.LONG);
        // 85 - 10 = 75.
        assertEquals("a hit costs 10", 75, health());
        assertEquals("it was charging", 2, state(ram));
        // The ram's y is one pixel above the player's 168.
        assertEquals(168 - 1, y(ram));
        Phone.draw();
    }

    // The fountain (cell entry of sheet 8, frame 60) on (14,13), below the way to the exit.
    @Test
    public void c_theFountainHealsThePlayerWhoDrinksAtIt() throws Exception {
        walkTo(Phone.DOWN, 200);
        walkTo(Phone.RIGHT, 232);
        Phone.draw();
        Phone.key(Phone.FIRE);
        // Health was 75, so a drink of 50 is capped at 100.
        assertEquals("a drink heals 50, up to 100", 100, health());
        walkTo(Phone.RIGHT, 272);
        waitPlay(8);
    }

    // Level 8: the swooper area (4,5)-(7,9).
    @Test
    public void d_theSwooperDivesAtAPlayerWhoStandsStill() throws Exception {
        walkTo(Phone.RIGHT, 72);
        Phone.until("a swooper comes", () -> find(15, -2) != null, Phone.LONG);
        Object[] swooper = find(15, -2);
        Phone.draw();
        Phone.until("it dives", () -> state(swooper) == 1, Phone.LONG);
        Phone.until("it hits", () -> health() < 100, Phone.LONG);
        // A swoop costs 10: 100 to 90.
        assertEquals(90, health());
        Phone.until("it is gone", () -> find(15, -2) == null, Phone.LONG);
    }

    // The dispenser area (11,5)-(11,9) rolls a barrel from (18,7) to the left.
    @Test
    public void e_theDispenserRollsABarrelAtThePlayer() throws Exception {
        walkTo(Phone.RIGHT, 184);
        Phone.until("a barrel comes", () -> find(28, -2) != null, Phone.LONG);
        Object[] barrel = find(28, -2);
        // Barrels roll along row 7, whose centre is y 7 * 16 + 8 = 120.
        assertEquals(120, y(barrel));
        Phone.draw();
        Phone.until("it hits", () -> health() < 90, Phone.LONG);
        // A barrel costs 10: 90 to 80.
        assertEquals(80, health());
        assertEquals("it breaks on the player", 1, state(barrel));
        Phone.until("and is gone", () -> find(28, -2) == null, Phone.LONG);
        walkTo(Phone.RIGHT, 272);
        waitPlay(9);
    }

    // Level 9: the spawner on (7,5) drops a critter when the player walks into (4,6)-(5,9).
    @Test
    public void f_theSpawnerDropsACritterThatLandsAndWanders() throws Exception {
        walkTo(Phone.RIGHT, 72);
        Phone.until("a critter drops", () -> dropped() != null, Phone.LONG);
        Object[] critter = dropped();
        assertEquals("it falls", 2, state(critter));
        // 88 is the centre of row 5, the spawner's row.
        assertTrue(y(critter) < 88);
        Phone.draw();
        Phone.until("it lands", () -> state(critter) != 2, Phone.LONG);
        assertEquals("on row 7, two tiles below the spawner", 7, y(critter) / 16);
        // Any step that changes x + y counts as walking.
        int landed = x(critter) + y(critter);
        Phone.until("it walks", () -> x(critter) + y(critter) != landed, Phone.LONG);
    }

    /** The critter the spawner dropped (not the level's own, id 903). */
    static Object[] dropped() {
        Object[][] all = (Object[][]) Phone.get("entities");
        for (int i = 0; i < Phone.i("entityCount"); i++) {
            if (all[i] != null && type(all[i]) == 13 && id(all[i]) != 903) {
                return all[i];
            }
        }
        return null;
    }

    // The slash (picked up on (4,7)) kills a critter one tile ahead of the player.
    @Test
    public void g_theSlashKillsACritter() throws Exception {
        assertEquals("the slash is in hand", 2, Phone.i("activeTab"));
        Object[] critter = find(13, 903);
        // At most 60 rounds. The loop ends once the critter is struck (state 3) or removed (type
        // 0).
        for (int n = 0; n < 60 && type(critter) == 13 && state(critter) != 3; n++) {
            int dx = x(critter) - x(player());
            int dy = y(critter) - y(player());
            int facing = Phone.i("direction");
            // Slash when the critter is less than 12 pixels off vertically and 4 to 28 pixels
            // ahead in the facing (3 right, 2 left).
            if (Math.abs(dy) < 12 && (facing == 3 && dx >= 4 && dx <= 28 || facing == 2 && dx <= -4 && dx >= -28)) {
                Phone.key(Phone.FIRE);
            } else if (Math.abs(dy) >= 12) {
                Phone.hold(dy > 0 ? Phone.DOWN : Phone.UP, 1);
            } else if (Math.abs(dx) > 28 || dx > 0 != (facing == 3)) {
                Phone.hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, 1);
            } else {
                Phone.frames(1);
            }
        }
        assertTrue("the critter is struck", type(critter) == 0 || state(critter) == 3);
        Phone.until("and gone", () -> find(13, 903) == null, Phone.LONG);
        walkTo(Phone.RIGHT, 272);
        waitPlay(10);
    }

    // Level 19: a gun on (4,7); the door (10,3) of the room above sends a beast when the player
    // walks into (7,5)-(13,9).
    @Test
    public void h_theTopDoorSendsABeastThatTheGunStops() throws Exception {
        Phone.toLevel(19);
        walkTo(Phone.RIGHT, 72);
        assertEquals("the gun is in hand", 1, Phone.i("activeTab"));
        walkTo(Phone.RIGHT, 136);
        Object[] door = find(90, 1901);
        Phone.until("a beast comes through the door", () -> find(6, -2) != null, Phone.LONG);
        Object[] beast = find(6, -2);
        // Element 7 of the door's state holds the id of the beast it sent.
        assertEquals("the door's beast", ((int[]) door[5])[7], id(beast));
        assertEquals("it walks in", 8, state(beast));
        // Still above y 56, it is coming through the door.
        assertTrue(y(beast) < 56);
        Phone.draw();
        Phone.until("it is in the room", () -> state(beast) != 8, Phone.LONG);
        assertTrue(y(beast) > 56);
        // At most 30 shots; state 13 or above means it is down.
        for (int n = 0; n < 30 && state(beast) < 13; n++) {
            Phone.key(Phone.FIRE);
        }
        assertTrue("shot down", state(beast) >= 13);
    }

    // The door (3,11) in the wall on the left sends a beast along row 11 when the player walks into (7,10)-(14,12).
    @Test
    public void i_theLeftDoorSendsABeastAcrossTheWayDown() throws Exception {
        // The key is let go as the step onto row 11, the beast's way, begins; let go late, it takes
        // the player on to row 12, and UP brings them back.
        assertTrue(Phone.walkUntil(Phone.DOWN, () -> y(player()) > 168, 40));
        // Steps end on a tile centre (y % 16 == 8), and row 11 is y 184.
        Phone.until("the step ends", () -> y(player()) % 16 == 8, Phone.LONG);
        if (y(player()) > 184) {
            assertTrue(Phone.walkUntil(Phone.UP, () -> y(player()) < 200, 10));
            Phone.until("the step ends", () -> y(player()) % 16 == 8, Phone.LONG);
        }
        assertEquals("on row 11", 184, y(player()));
        Object[] door = find(90, 1902);
        // -1 means the door has not sent a beast yet.
        Phone.until("a beast comes", () -> ((int[]) door[5])[7] != -1 && find(6, ((int[]) door[5])[7]) != null, Phone.LONG);
        Object[] beast = find(6, ((int[]) door[5])[7]);
        Phone.until("it runs across", () -> state(beast) == 10, Phone.LONG);
        boolean[] knocked = {false};
        Phone.until("it runs on and leaves by the right wall", () -> {
            // Knocked over means gameState 60 while the beast is within 32 pixels of the player.
            knocked[0] |= Phone.i("gameState") == 60 && Math.abs(x(beast) - x(player())) < 32;
            return type(beast) == 0;
        }, Phone.LONG);
        assertTrue("on its way it knocked the player over", knocked[0]);
        walkTo(Phone.RIGHT, 272);
        waitPlay(20);
    }

    // Level 20: the sign (type 21) on (8,5) of the room (6,4)-(10,10) shows only while the player
    // is in the room.
    @Test
    public void j_theRoomsSignShowsOnlyWhileThePlayerIsInside() throws Throwable {
        Object[] sign = find(21, 2001);
        int[] camera = (int[]) ((Object[]) Phone.get("cameraObject"))[0];
        Phone.draw();
        // The sign's fixed-point position plus the camera offset, shifted to pixels, plus the view
        // origin.
        int sx = (((int[]) sign[0])[0] + camera[0] >> 8) + Phone.i("viewOriginX");
        int sy = (((int[]) sign[0])[1] + camera[1] >> 8) + Phone.i("viewOriginY");
        // Outside the room, the sign's pixel must not show sheet 6's colour.
        assertTrue("outside: not drawn", pixel(sx, sy) != sheetColour(6));
        walkTo(Phone.RIGHT, 104);
        Phone.draw();
        // Recomputed after the walk, as the view may have scrolled.
        sx = (((int[]) sign[0])[0] + camera[0] >> 8) + Phone.i("viewOriginX");
        sy = (((int[]) sign[0])[1] + camera[1] >> 8) + Phone.i("viewOriginY");
        assertEquals("inside: drawn", sheetColour(6), pixel(sx, sy));
    }

    // A camera trigger on (14,6)-(14,8) centres the view on the point (type 60) on (20,2); the
    // one on (17,6)-(17,8) gives it back to the player.
    @Test
    public void k_aCameraTriggerShowsAFarPointAndAnotherBringsTheViewBack() throws Exception {
        Object[] point = find(60, 2002);
        walkTo(Phone.RIGHT, 232);
        assertTrue("the camera looks at the point", Phone.get("cameraFollowTarget") == point);
        Phone.frames(10);
        int[] camera = (int[]) ((Object[]) Phone.get("cameraObject"))[0];
        // The point on column 20 is at x 328, so centring puts the camera at 104 - 328 = -224.
        assertEquals("centred on it", 104 - x(point), camera[0] >> 8);
        Phone.draw();
        // The cell entry there (sheet 45) takes a companion entry first: with one of the 368
        // slots left, the companion takes it and the entry itself is dropped.
        Phone.pause();
        int count = Phone.i("cellEntryCount");
        Phone.set("cellEntryCount", 367);
        try {
            Phone.call("addCellEntry", 0, 45, 0, 360, 40);
            // Exactly one slot is filled, by the companion.
            assertEquals(368, Phone.i("cellEntryCount"));
        } finally {
            Phone.set("cellEntryCount", count);
            Phone.resume();
        }
        walkTo(Phone.RIGHT, 280);
        assertTrue("back on the player", Phone.get("cameraFollowTarget") == player());
        walkTo(Phone.RIGHT, 432);
        waitPlay(21);
    }
}
