/*
 * Plays levels 0, 4, 11 and 21 through the Phone harness to check people and the objects the
 * player works by hand. The tests run in name order on one game, so each picks up the level and
 * position the last one left. The helpers read the game's object arrays directly: element 0 holds
 * the position (x and y in 1/256 pixel, flags at index 6), element 3 holds short fields with the
 * id at index 3, and element 5 holds the state words. Every press first waits for inputLock to
 * clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * People and what the player works by hand, on the levels that hold them: level 0 (a person to
 * talk to, one who follows), 4 (lever and block, plate and door, the switch's hole and a guard
 * dragged into it), 11 (the person to carry to the delivery zone, left behind), 21 (save spot, the
 * companion's death, the grab). Each level is walked from its start to its exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeopleTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
    }

    static int[] pos(Object[] o) {
        return (int[]) o[0];
    }

    static int x(Object[] o) {
        // Drops the eight fraction bits, so a stored 30720 gives pixel 120.
        return pos(o)[0] >> 8;
    }

    static int y(Object[] o) {
        return pos(o)[1] >> 8;
    }

    static Object[] player() {
        return (Object[]) Phone.get("player");
    }

    static Object[] byId(int id) {
        // Null slots are skipped and the first object with a matching id wins. A missing id fails
        // the test instead of returning null.
        for (Object[] o : (Object[][]) Phone.get("allObjects")) {
            if (o != null && ((short[]) o[3])[3] == id) {
                return o;
            }
        }
        throw new AssertionError("no object " + id);
    }

    static int state(Object[] o) {
        return ((int[]) o[5])[0];
    }

    static int tileType(int px, int py) throws Exception {
        // tileTypeAt takes fixed-point coordinates, hence the shifts. The result is read through
        // Number so that any boxed integral type works.
        return ((Number) Phone.call("tileTypeAt", px << 8, py << 8)).intValue();
    }

    /**
     * Holds an arrow key until the player has passed the tile centre before target (a pixel
     * coordinate on that axis), so that the step under way ends on target, then lets go.
     */
    static void walk(int code, int target) throws Exception {
        // Left and right move along x (index 0), up and down along y (index 1).
        int axis = code == Phone.LEFT || code == Phone.RIGHT ? 0 : 1;
        // Right and down grow the coordinate, so the sign lets one comparison below serve all four
        // keys.
        int sign = code == Phone.RIGHT || code == Phone.DOWN ? 1 : -1;
        Phone.until("keys are taken", () -> Phone.i("inputLock") == 0, Phone.LONG);
        Phone.call("keyPressed", code);
        // Lets go once the player is less than 16 px short of the target. Walking right to 104
        // releases as x passes 88; walking up to 120 releases once y drops below 136.
        Phone.until("the player walks near " + target, () -> sign * ((pos(player())[axis] >> 8) - target) > -16, Phone.LONG);
        Phone.call("keyReleased", code);
        // Gives the step under way time to finish, so the next check sees the player on the
        // target.
        Phone.frames(8);
    }

    /** A press and its release within one frame, as a quick thumb gives it. */
    static void tap(int code) throws Exception {
        Phone.until("keys are taken", () -> Phone.i("inputLock") == 0, Phone.LONG);
        Phone.call("keyPressed", code);
        Phone.call("keyReleased", code);
        Phone.frames(3);
    }

    static void waitPlay(int level) throws Exception {
        Phone.until("level " + level + " loads", () -> Phone.i("levelIndex") == level && Phone.i("mode") == 4, Phone.LONG);
    }

    /** The failure screen (11) with its text; a key after it has waited rebuilds the checkpoint. */
    static void failsAndRetries(int text) throws Exception {
        Phone.until("the level fails", () -> Phone.i("activeScreen") == 11, Phone.LONG);
        assertEquals("the failure's text", text, Phone.i("failureTextId"));
        Phone.draw();
        // Waits until screenTimer passes 6 so that the FIRE press comes after the failure screen
        // has waited, which is what rebuilds the checkpoint.
        Phone.until("the failure takes keys", () -> Phone.i("screenTimer") > 6, Phone.LONG);
        tap(Phone.FIRE);
        // The checkpoint is rebuilt here, so callers look objects up again with byId instead of
        // keeping the old arrays.
        Phone.until("play again", () -> Phone.i("mode") == 4 && Phone.i("activeScreen") == 0, Phone.LONG);
    }

    @Test
    public void a_firePressedBesideThePersonStartsTheirConversation() throws Exception {
        Object[] person = byId(10);
        walk(Phone.RIGHT, 104);
        Phone.draw();
        assertEquals("the talk marker shows over the person", 1, ((int[]) person[5])[10]);
        tap(Phone.FIRE);
        Phone.until("the conversation opens", () -> Phone.i("activeScreen") == 112, Phone.LONG);
        assertEquals("their line, string 300 (links layer 4)", 300, Phone.i("currentAction"));
        // The bottom of linkStack holds the speaker's id.
        assertEquals("spoken by them", 10, ((short[]) Phone.get("linkStack"))[0]);
        Phone.draw();
        tap(Phone.FIRE);
        Phone.until("fire ends the conversation", () -> Phone.i("activeScreen") == 0, Phone.LONG);
    }

    @Test
    public void b_theFollowerWalksAfterThePlayerToTheExit() throws Exception {
        Object[] follower = byId(11);
        assertTrue("they have left their tile (56, 168)", x(follower) > 56);
        walk(Phone.RIGHT, 184);
        Phone.frames(10);
        // The follower must end within 48 px of the player's stop at (184,120) on both axes.
        assertTrue("they keep up", Math.abs(x(follower) - 184) <= 48 && Math.abs(y(follower) - 120) <= 48);
        walk(Phone.RIGHT, 216);
        waitPlay(1);
    }

    @Test
    public void c_theLeverSlidesTheBlockOutOfTheWay() throws Exception {
        Phone.toLevel(4);
        Object[] block = byId(41);
        // Tile type 4 is wall. After the block slides away, the same tile reads 0, which is floor.
        assertEquals("the block walls row 7", 4, tileType(104, 120));
        walk(Phone.RIGHT, 72);
        tap(Phone.FIRE);
        Phone.until("the block slides into its alcove", () -> y(block) == 104 && state(block) == 0, Phone.LONG);
        assertEquals("the lever is thrown", 2, state(byId(42)));
        assertEquals("its tile is floor again", 0, tileType(104, 120));
        walk(Phone.RIGHT, 120);
        assertEquals("the player passes", 120, x(player()));
    }

    @Test
    public void d_thePlateHitsTheDoorOpenAndArmsTheExit() throws Exception {
        Object[] door = byId(43);
        assertEquals("shut", 0, state(door));
        // Bit 0x1000 in the flags word of the exit (id 1) marks it as armed.
        assertEquals("it disarms the exit", 0, pos(byId(1))[6] & 0x1000);
        walk(Phone.RIGHT, 152);
        // Walking to 152 crosses the plate, and state 4 is the door after its four hits.
        assertEquals("four hits open it", 4, state(door));
        assertEquals("its tiles are floor", 0, tileType(184, 104));
        assertTrue("the exit is armed", (pos(byId(1))[6] & 0x1000) != 0);
        walk(Phone.RIGHT, 264);
        assertEquals("the player passes", 264, x(player()));
    }

    @Test
    public void e_theDragPullsTheSleepingGuardIntoTheSwitchesHole() throws Exception {
        Object[] guard = byId(46);
        assertEquals("the switch makes a hole of its tile", 13, tileType(232, 152));
        Phone.until("keys are taken", () -> Phone.i("inputLock") == 0, Phone.LONG);
        Phone.call("keyPressed", Phone.DOWN);
        // DOWN is held only until the drag starts (gameState 123) and is then released, so the
        // drag is worked by FIRE taps alone.
        Phone.until("the drag starts on (16, 9)", () -> Phone.i("gameState") == 123, Phone.LONG);
        Phone.call("keyReleased", Phone.DOWN);
        assertSame("the guard is held", guard, Phone.get("attachedEntity"));
        // The loop stops as soon as the drag ends, and the assertion below catches a drag that
        // outlasts all 60 taps.
        for (int n = 0; n < 60 && Phone.i("gameState") == 123; n++) {
            tap(Phone.FIRE);
        }
        assertEquals("the drag ends", 0, Phone.i("gameState"));
        Phone.until("the guard sinks out of play", () -> state(guard) == 4, Phone.LONG);
        assertEquals("in the hole", 232, x(guard));
        assertEquals(152, y(guard));
        // Routes around the hole to the exit: right to 264, up to 120, then right to 344, which
        // loads level 5.
        walk(Phone.RIGHT, 264);
        walk(Phone.UP, 120);
        walk(Phone.RIGHT, 344);
        waitPlay(5);
    }

    @Test
    public void f_leavingThePersonToCarryBehindFailsTheLevel() throws Exception {
        Phone.toLevel(11);
        Object[] person = byId(51);
        assertSame("the start tile puts the cursor on them", person, Phone.get("activeObject"));
        // Walking on without the person fails the level with text 51.
        walk(Phone.RIGHT, 520);
        failsAndRetries(51);
        person = byId(51);
        assertEquals("back on the start", 40, x(player()));
        assertEquals("they wait where they were", 88, x(person));
        assertSame(person, Phone.get("activeObject"));
    }

    @Test
    public void g_thePersonIsCarriedIntoTheDeliveryZone() throws Exception {
        Object[] person = byId(51);
        Object[] zone = byId(52);
        // Bit 0x40000 hides the zone until the person is lifted and hides it again once the zone
        // is used.
        assertTrue("the zone is hidden", (pos(zone)[6] & 0x40000) != 0);
        walk(Phone.RIGHT, 56);
        tap(Phone.FIRE);
        Phone.until("lifted and held", () -> Phone.i("gameState") == 22, Phone.LONG);
        assertEquals("carried", 8, state(person));
        assertEquals("the zone shows", 0, pos(zone)[6] & 0x40000);
        assertSame("under the cursor", zone, Phone.get("activeObject"));
        Phone.until("keys are taken", () -> Phone.i("inputLock") == 0, Phone.LONG);
        // RIGHT stays held through the carry (gameState 21, person state 7) and the put-down (23).
        // It is released only afterwards, when the player lets go (0) and the person is in state
        // 10.
        Phone.call("keyPressed", Phone.RIGHT);
        Phone.until("carried along", () -> Phone.i("gameState") == 21 && state(person) == 7, Phone.LONG);
        Phone.until("put down in the zone", () -> Phone.i("gameState") == 23, Phone.LONG);
        Phone.call("keyReleased", Phone.RIGHT);
        Phone.until("the player lets go", () -> Phone.i("gameState") == 0, Phone.LONG);
        assertEquals("delivered", 10, state(person));
        assertTrue("the zone is used up", (pos(zone)[6] & 0x40000) != 0);
        walk(Phone.RIGHT, 600);
        waitPlay(12);
    }

    @Test
    public void h_theSaveSpotSavesTheCheckpoint() throws Exception {
        Phone.toLevel(21);
        walk(Phone.RIGHT, 136);
        tap(Phone.FIRE);
        assertEquals("the saved message, string 44", "44", new String((byte[]) Phone.get("alertText")));
    }

    @Test
    public void i_theCompanionsDeathFailsTheLevelAndTheRetryIsOnTheSaveSpot() throws Exception {
        Object[] companion = byId(60);
        walk(Phone.RIGHT, 200);
        // The step down springs the trap on the companion, setting state 11, which fails the
        // level.
        walk(Phone.DOWN, 152);
        assertEquals("the trap hits the companion", 11, state(companion));
        failsAndRetries(51);
        // The retry starts from the save spot at (136,120) and rebuilds the companion alive in
        // state 5.
        assertEquals("back on the save spot", 136, x(player()));
        assertEquals(120, y(player()));
        assertEquals("the companion is alive", 5, state(byId(60)));
    }

    @Test
    public void j_fireInTheGrabBreaksFree() throws Exception {
        Phone.until("keys are taken", () -> Phone.i("inputLock") == 0, Phone.LONG);
        Phone.call("keyPressed", Phone.RIGHT);
        // Walking right into tile (16,7) starts the grab by person 64, setting gameState 120.
        Phone.until("grabbed on (16, 7)", () -> Phone.i("gameState") == 120, Phone.LONG);
        Phone.call("keyReleased", Phone.RIGHT);
        assertSame("by the person 64", byId(64), Phone.get("attachedEntity"));
        tap(Phone.FIRE);
        Phone.until("the grab ends", () -> Phone.i("gameState") != 120, Phone.LONG);
        // The state read just after the grab may be 121 while the player breaks free, or already
        // 0. State 122 would mean being held to death.
        assertTrue("breaks free, not held to death (122)", Phone.i("gameState") == 121 || Phone.i("gameState") == 0);
        Phone.until("and stands", () -> Phone.i("gameState") == 0, Phone.LONG);
        assertTrue("alive", Phone.i("health") > 0);
        walk(Phone.RIGHT, 344);
        waitPlay(22);
    }
}
