/*
 * Plays puzzle levels through Phone's reflective access to one running game, booted once in boot()
 * and carried through the tests in name order, so each test starts where the one before left the
 * player, blocks and levels. Level objects are read as Object[] records: an int[] position at 0, a
 * byte[] whose element 3 marks the object present, a short[] whose element 3 is its id, and an
 * int[] whose element 0 is its state. The key helpers feed the canvas's keyPressed and keyReleased
 * and count frames by animTick, so checks on tiles, states and health are made between frames the
 * game has run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The puzzle levels played by keys: blocks, hole, pit, plate and gate (12); sliding blocks and
 * push-back (14); darkness (18); pump and swing (23). Tiles are 16 px, positions 8.8 fixed point.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    @BeforeClass
    public static void boot() throws Exception {
        // No sound, so the boot takes the right soft key at the sound prompt.
        Phone.toMainMenu(false);
        Phone.newGame();
    }

    static Object[] player() {
        return (Object[]) Phone.get("player");
    }

    /** The level object with that id (the record's extra), or null once it is gone. */
    static Object[] object(int id) {
        for (Object o : (Object[]) Phone.get("allObjects")) {
            Object[] r = (Object[]) o;
            // A record stays in allObjects after it leaves play; only the flag byte tells, so a
            // filled hole (test b) returns null here.
            if (r != null && ((short[]) r[3])[3] == id && ((byte[]) r[2])[3] != 0) {
                return r;
            }
        }
        return null;
    }

    static int tx(Object[] o) {
        // A shift of 12 drops the 8 fraction bits and divides by 16 px: x = 40 px is 10240, and
        // 10240 >> 12 = 2, the start column test f expects.
        return ((int[]) o[0])[0] >> 12;
    }

    static int ty(Object[] o) {
        return ((int[]) o[0])[1] >> 12;
    }

    static int state(Object[] o) {
        return ((int[]) o[5])[0];
    }

    static int tileType(int x, int y) {
        // The attribute byte is indexed row by row; & 255 keeps a byte above 127 from
        // sign-extending, so its upper nibble stays 0 to 15 (a hole's 12 instead of a negative
        // number).
        return (((byte[]) Phone.get("tileAttrs"))[x + y * Phone.i("mapWidth")] & 255) >> 4;
    }

    static int playerState() {
        return Phone.i("gameState");
    }

    /** Holds a key (pressing it again while the game drops presses) until cond holds, then lets go. */
    static void holdUntil(String what, int code, BooleanSupplier cond) throws Exception {
        int bit = (Integer) Phone.call("mapKeyCode", code);
        long end = System.currentTimeMillis() + Phone.LONG;
        // The condition is checked before each frame, so a condition already true presses nothing
        // and only releases.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The key is released before the throw so a failed test does not leave it held for
                // the tests after it.
                Phone.call("keyReleased", code);
                // Positions are shown in pixels (>> 8), not tiles, to show how far off the player
                // stopped.
                throw new AssertionError("timed out holding the key until " + what + " (player at " + (((int[]) player()[0])[0] >> 8)
                    + ", " + (((int[]) player()[0])[1] >> 8) + ", state " + playerState() + ", screen " + Phone.i("activeScreen") + ")");
            }
            // Pressed again only while its bit is clear in inputMask, that is, while the game has
            // dropped or cleared the press.
            if ((Phone.i("inputMask") & bit) == 0) {
                Phone.call("keyPressed", code);
            }
            Phone.frames(1);
        }
        Phone.call("keyReleased", code);
        Phone.frames(2);
    }

    /** Walks with one key until the player stands on that column (or row), at rest. */
    static void walkTo(int code, int tile) throws Exception {
        // LEFT and RIGHT compare the column, UP and DOWN the row.
        boolean x = code == Phone.LEFT || code == Phone.RIGHT;
        holdUntil("the player reaches tile " + tile, code, () -> (x ? tx(player()) : ty(player())) == tile);
        // Reaching the tile is not enough: state 0 means the step has finished, so the next walk
        // starts from rest.
        Phone.until("the player stops", () -> playerState() == 0, Phone.LONG);
    }

    /** A tap: pressed and released within one frame, as a quick thumb does. */
    static void tap(int code) throws Exception {
        // No frame runs between the two calls, unlike Phone.key, which holds the key for frames;
        // test a expects this short touch to grab the block (state 110).
        Phone.call("keyPressed", code);
        Phone.call("keyReleased", code);
        Phone.frames(2);
    }

    /** FIRE beside a lever, again if the first press is lost. */
    static void throwLever(int id) throws Exception {
        // At most three presses while the lever's state stays 0; it does not fail by itself, and
        // the callers assert the effect.
        for (int n = 0; n < 3 && state(object(id)) == 0; n++) {
            Phone.key(Phone.FIRE);
        }
    }

    /** The brightest colour channel in the view (rows 12 to 175) of the last frame the game painted. */
    static int brightestInView() throws Throwable {
        // Paused so the game thread does not paint frameImage while its pixels are read.
        Phone.pause();
        Object image = Phone.get("frameImage");
        int[] px = new int[208 * 164];
        MethodHandles.publicLookup().findVirtual(image.getClass(), "getRGB", MethodType.methodType(void.class, int[].class,
            int.class, int.class, int.class, int.class, int.class, int.class)).invoke(image, px, 0, 208, 0, 12, 208, 164);
        Phone.resume();
        int most = 0;
        for (int c : px) {
            // Each channel of the packed RGB is taken alone; the result ranges from 0 (all black)
            // to 255.
            most = Math.max(most, Math.max(c >> 16 & 255, Math.max(c >> 8 & 255, c & 255)));
        }
        return most;
    }

    static void waitPlay() throws Exception {
        // Mode 4 alone is not enough: a plate's page (screen 110) also runs in mode 4.
        Phone.until("play", () -> Phone.i("mode") == 4 && Phone.i("activeScreen") == 0, Phone.LONG);
    }

    @Test
    public void a_theBlockIsGrabbedPushedAndPulled() throws Exception {
        Phone.toLevel(12);
        Object[] block = object(121);
        assertEquals("the block stands on (5, 7) as a solid tile", 5, tileType(5, 7));
        // Held until the block's column changes, as walking on into it grabs and pushes it from 5
        // to 6.
        holdUntil("the block moves on", Phone.RIGHT, () -> tx(block) == 6);
        assertEquals("walking into it grabbed it and pushed it a tile", 5, tileType(6, 7));
        // The tile the block left is floor (0) again, so the solid type moves with the block.
        assertEquals(0, tileType(5, 7));
        assertEquals("the player follows it", 5, tx(player()));
        Phone.until("the player lets go", () -> playerState() == 0, Phone.LONG);
        tap(Phone.RIGHT);
        assertEquals("a tap grabs it", 110, playerState());
        // Starts in the grab left by the tap; holding the opposite key pulls instead of walking
        // away.
        holdUntil("the block comes back", Phone.LEFT, () -> tx(block) == 5);
        Phone.until("the pull ends, the block still held", () -> playerState() == 113, Phone.LONG);
        assertEquals("pulled back a tile, the player stepping back with it", 4, tx(player()));
        assertEquals(5, tileType(5, 7));
        assertEquals(0, tileType(6, 7));
        Phone.draw();
    }

    @Test
    public void b_theBlockFillsTheHoleAndSinksIntoThePit() throws Exception {
        assertEquals("a hole (type 89) at (8, 7)", 12, tileType(8, 7));
        // Uses object(121) each time rather than a kept record, since the later assertions need
        // the null that object() gives once a record is gone.
        holdUntil("the block moves onto the hole", Phone.RIGHT, () -> tx(object(121)) == 8);
        Phone.until("the player lets go", () -> playerState() == 0, Phone.LONG);
        assertNull("the hole is filled", object(122));
        assertEquals("the block stands on it", 5, tileType(8, 7));
        // Still pushing right after the hole is filled moves the block on until its state reaches
        // 9.
        holdUntil("the block sinks", Phone.RIGHT, () -> state(object(121)) >= 9);
        assertEquals("the hole's tile is floor again", 0, tileType(8, 7));
        assertEquals("the block sank into the pit at (11, 7)", 11, tx(object(121)));
        Phone.until("it is down", () -> state(object(121)) == 10, Phone.LONG);
        assertEquals("the pit is floor", 0, tileType(11, 7));
        walkTo(Phone.RIGHT, 13);
        Phone.draw();
    }

    @Test
    public void c_theBlockOnThePlateLowersTheGateInItsArea() throws Exception {
        assertEquals("the gate at (19, 7) is solid", 4, tileType(19, 7));
        walkTo(Phone.UP, 6);
        walkTo(Phone.RIGHT, 15);
        // The page starting on screen 110 is the sign that the push down has put the block on the
        // plate.
        holdUntil("the plate starts its page", Phone.DOWN, () -> Phone.i("activeScreen") == 110);
        assertEquals("the block was pushed onto the plate at (15, 11)", 11, ty(object(123)));
        // Object 125 is the gate; state 3 is taken as lowered, which the tile check below
        // confirms.
        Phone.until("the gate lowers", () -> state(object(125)) == 3, Phone.LONG);
        Phone.draw();
        assertEquals("its tile is floor", 0, tileType(19, 7));
        // The page must end before walking, else the key is taken by the page.
        waitPlay();
        walkTo(Phone.UP, 7);
        // Walking onto the exit loads the next level; levelIndex changes before the loading ends.
        holdUntil("the exit", Phone.RIGHT, () -> Phone.i("levelIndex") == 13);
    }

    @Test
    public void d_theSlidingBlockCarriesThePlayer() throws Exception {
        Phone.toLevel(14);
        walkTo(Phone.RIGHT, 8);
        throwLever(142);
        Object[] block = object(141);
        assertEquals("the lever sends the block in its area sliding", 8, state(block));
        // Both the row and state 0 are awaited, so the shove has ended before the next walk.
        Phone.until("the block shoves the player two tiles down the lane", () -> ty(player()) == 9 && playerState() == 0, Phone.LONG);
        assertEquals("pushed along, not hurt", 100, Phone.i("health"));
        Phone.draw();
        walkTo(Phone.RIGHT, 9);
        // The block record is the one kept from before, as it stays present while it slides.
        Phone.until("the block comes to rest at the lane's end", () -> state(block) == 0, Phone.LONG);
        assertEquals(13, ty(block));
        assertEquals("a solid tile there", 4, tileType(8, 13));
        assertEquals(100, Phone.i("health"));
    }

    @Test
    public void e_theTriggerPushesThePlayerBack() throws Exception {
        walkTo(Phone.UP, 7);
        holdUntil("the push-back", Phone.RIGHT, () -> Phone.i("health") < 100);
        assertEquals("it costs 10", 90, Phone.i("health"));
        assertEquals("and throws the player back", 86, playerState());
        // Column 13 is the gap the trigger guards; the recoil (state 86) must leave the player
        // short of it.
        assertTrue("the player is kept out of the gap", tx(player()) < 13);
        Phone.until("the recoil ends", () -> playerState() == 0, Phone.LONG);
        // Row 6 is taken around the trigger, and the health check after shows it cost nothing.
        walkTo(Phone.UP, 6);
        walkTo(Phone.RIGHT, 18);
        assertEquals("round it by row 6", 90, Phone.i("health"));
    }

    @Test
    public void f_theSlidingBlockCrushesThePlayer() throws Exception {
        walkTo(Phone.DOWN, 11);
        throwLever(145);
        assertEquals(8, state(object(144)));
        Phone.until("the block shoves the player into the wall", () -> Phone.i("health") <= 0, Phone.LONG);
        assertEquals("crushed at the wall", 22, tx(player()));
        Phone.until("the failure screen", () -> Phone.i("activeScreen") == 11, Phone.LONG);
        Phone.until("it takes keys", () -> Phone.i("screenTimer") > 6, Phone.LONG);
        // The mode list size before the key marks where to look, so a mode 10 from an earlier load
        // is not counted.
        int seen = Phone.modes.size();
        Phone.key(Phone.FIRE);
        Phone.until("the level restarts", () -> Phone.modes.subList(seen, Phone.modes.size()).contains(10), Phone.LONG);
        waitPlay();
        // The retry restarts the level with health, player and block reset, not from where the
        // player died.
        assertEquals("from the start", 2, tx(player()));
        assertEquals(100, Phone.i("health"));
        assertEquals("the block is back", 15, tx(object(144)));
    }

    @Test
    public void g_theDarknessFallsAndLiftsOnThePlates() throws Throwable {
        Phone.toLevel(18);
        assertEquals(false, Phone.get("darknessActive"));
        // The lit brightness is measured first, as the dark and relit checks compare against it.
        int lit = brightestInView();
        holdUntil("the first plate", Phone.RIGHT, () -> Phone.i("activeScreen") == 110);
        waitPlay();
        assertEquals("the dark is drawn", true, Phone.get("darknessActive"));
        // Waits for fadeAlpha to reach this value before measuring the dark.
        Phone.until("it falls", () -> Phone.i("fadeAlpha") == 0xE00000, Phone.LONG);
        Phone.frames(2);
        // Darker than a quarter of the lit level; brightestInView runs twice here, once for the
        // message and once for the check.
        assertTrue("the view goes dark: " + lit + " to " + brightestInView(), brightestInView() < lit / 4);
        assertEquals("holes across the corridor", 12, tileType(12, 7));
        holdUntil("the second plate", Phone.RIGHT, () -> Phone.i("activeScreen") == 110);
        waitPlay();
        assertEquals("the light is back", false, Phone.get("darknessActive"));
        Phone.frames(2);
        // The relit check is looser than the dark one, at half of the lit level.
        assertTrue("the view is lit again", brightestInView() > lit / 2);
        assertEquals("the holes in area 703 closed", 0, tileType(12, 7));
        assertEquals(0, tileType(13, 7));
        holdUntil("the exit", Phone.RIGHT, () -> Phone.i("levelIndex") == 19);
    }

    @Test
    public void h_thePumpIsWorkedWithFire() throws Exception {
        Phone.toLevel(23);
        walkTo(Phone.RIGHT, 6);
        // Holding right for 10 frames at column 6 must not move the player, as the pump blocks the
        // way.
        Phone.hold(Phone.RIGHT, 10);
        assertEquals("the pump stands in the way", 6, tx(player()));
        Phone.key(Phone.FIRE);
        int stage = playerState();
        assertTrue("at the pump", stage == 30 || stage == 31);
        int most = 0;
        // Runs while the player stays at the pump (states 30 to 33 or 127), at most 300 taps;
        // stage is read anew after each tap.
        for (int n = 0; n < 300 && (stage >= 30 && stage <= 33 || stage == 127); n++, stage = playerState()) {
            tap(Phone.FIRE);
            // Only the highest charge seen is kept, since the gauge may drop between taps.
            most = Math.max(most, Phone.i("pumpCharge"));
            if (stage == 32) {
                Phone.draw();
            }
        }
        assertEquals("mashing fire fills the gauge through its stages", 20, most);
        Phone.until("done", () -> playerState() == 0, Phone.LONG);
        // The pump record's short at index 0 is compared, not its state.
        assertEquals("the pump is worked", 6, ((short[]) object(231)[3])[0]);
        walkTo(Phone.RIGHT, 9);
    }

    @Test
    public void i_theSwingIsChargedReleasedAndRidden() throws Exception {
        walkTo(Phone.RIGHT, 12);
        Object[] swing = object(232);
        Phone.key(Phone.FIRE);
        assertEquals("the player takes the swing", 101, playerState());
        // Taps FIRE until the game reports full charge, at most 100 taps; the swing letting go is
        // checked after.
        for (int n = 0; n < 100 && !(Boolean) Phone.get("spinFullyCharged"); n++) {
            tap(Phone.FIRE);
        }
        Phone.draw();
        Phone.until("the swing lets go", () -> state(swing) == 4, Phone.LONG);
        assertEquals(0, playerState());
        holdUntil("the rope takes the player", Phone.RIGHT, () -> playerState() == 102);
        // Without a key, the balance is left to drift until the player falls (103) and is put back
        // on the rope (102).
        Phone.until("left alone, the player falls off", () -> playerState() == 103, Phone.LONG);
        Phone.until("and gets back on", () -> playerState() == 102, Phone.LONG);
        assertEquals("the fall costs 10", 90, Phone.i("health"));
        Phone.draw();
        int held = 0;
        while (playerState() == 102) {
            // The lean adds the drift, weighted by 8, to the position: position 600 and drift 60
            // give 1080.
            int lean = Phone.i("balancePosition") + 8 * Phone.i("balanceDrift");
            // Past 1000 either way the opposite key is held, so 1080 holds LEFT; between -1000 and
            // 1000 nothing is held.
            int want = lean > 1000 ? Phone.LEFT : lean < -1000 ? Phone.RIGHT : 0;
            // Keys change only when the wanted key differs, the old one released first so two are
            // never held.
            if (want != held) {
                if (held != 0) {
                    Phone.call("keyReleased", held);
                }
                if (want != 0) {
                    Phone.call("keyPressed", want);
                }
                held = want;
            }
            Phone.frames(1);
        }
        // The loop ends with the key it last wanted still down, so it is released here.
        if (held != 0) {
            Phone.call("keyReleased", held);
        }
        assertEquals("balanced to the end of the rope", 90, Phone.i("health"));
        Phone.until("off the rope", () -> playerState() == 0, Phone.LONG);
        assertTrue("over the chasm", tx(player()) > 20);
        holdUntil("the exit", Phone.RIGHT, () -> Phone.i("levelIndex") == 24);
    }
}
