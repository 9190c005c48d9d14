import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scripts met by walking right from the start: levels 1, 16, 22 and 24. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /** Every screen (activeScreen) the game has been seen on, in order. */
    static final List<Integer> screens = new CopyOnWriteArrayList<>();
    /** The fade level (fadeOutAlpha) on every poll during the fade-in (screen 9). */
    static final List<Integer> fades = new CopyOnWriteArrayList<>();

    /**
     * Tests a to l run in name order and each plays on from where the one before ended; levels are
     * met as 1, 2, 16, 17, 24, 22, 23.
     */
    @BeforeClass
    public static void toLevel1() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
        // Started after newGame and before toLevel(1), so the boot's screens are not listed but
        // the level's entry is.
        Thread watch = new Thread(() -> {
            while (true) {
                int s = Phone.i("activeScreen");
                if (screens.isEmpty() || screens.get(screens.size() - 1) != s) {
                    screens.add(s);
                }
                // Fades are sampled only on screen 9, the fade-in.
                if (s == 9) {
                    fades.add(Phone.i("fadeOutAlpha"));
                }
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();
        Phone.toLevel(1);
    }

    static int[] pos() {
        return (int[]) ((Object[]) Phone.get("player"))[0];
    }

    /**
     * FIRE to go on to the next line: one tap (a line that ends clears the held keys, so Phone.key,
     * which presses again a key it does not see held, would skip lines), again if nothing happened.
     */
    static void next(BooleanSupplier then) throws Exception {
        for (int tries = 0; tries < 5; tries++) {
            // FIRE is held for two frames, then each try waits up to 10 frames for the line to
            // change, at most 5 tries.
            Phone.call("keyPressed", Phone.FIRE);
            Phone.frames(2);
            Phone.call("keyReleased", Phone.FIRE);
            long end = Phone.i("animTick") + 10;
            Phone.until("the line goes on", () -> then.getAsBoolean() || Phone.i("animTick") >= end, Phone.LONG);
            // The wait also ends when the frames run out, so cond is checked again.
            if (then.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("FIRE does not go on");
    }

    /**
     * Paints play as renderGame does (its effects draw through renderGraphics, which renderGame
     * sets and Phone.draw does not), letting the painter's exceptions through.
     */
    static void draw() throws Exception {
        Phone.pause();
        try {
            // Paused so the loop does not render at the same time; renderGraphics is cleared again
            // even if the painter throws.
            Phone.set("renderGraphics", Phone.get("frameGraphics"));
            Phone.call("renderFrame", Phone.get("frameGraphics"));
        } finally {
            Phone.set("renderGraphics", null);
            Phone.resume();
        }
    }

    /** Walks right onto the exit: level p loads (a key ends the loader's wait) and runs. */
    static void exitTo(int p) throws Exception {
        // At most 80 frames of walking right.
        assertTrue("the exit", Phone.walkUntil(Phone.RIGHT, () -> Phone.i("levelIndex") == p, 80));
        Phone.endLoading();
    }

    static Object[] byId(int id) {
        Object[][] all = (Object[][]) Phone.get("allObjects");
        for (Object[] o : all) {
            // Unlike PuzzleTest.object, no live flag is checked, so a gone object is still found.
            if (o != null && ((short[]) o[3])[3] == id) {
                return o;
            }
        }
        return null;
    }

    /** Level 1: a trigger across the way runs page 1, which draws a sheet-18 animation and says 150, 151. */
    @Test
    public void a_aTriggerStartsTheCutsceneWithItsLines() throws Exception {
        assertTrue("the walk meets the cutscene", Phone.walkUntil(Phone.RIGHT, () -> Phone.i("activeScreen") == 110, 60));
        Phone.until("the first line", () -> Phone.i("currentAction") == 150, Phone.LONG);
        Object[][] anims = (Object[][]) Phone.get("animFrames");
        boolean sheet18 = false;
        for (Object[] a : anims) {
            // a[2][0] is the sheet an animation draws from.
            sheet18 |= a != null && ((byte[]) a[2])[0] == 18;
        }
        assertTrue("the page's animation of sheet 18", sheet18);
        draw();
        next(() -> Phone.i("currentAction") == 151);
        next(() -> Phone.i("activeScreen") == 0);
        // Screen 111 is the cutscene's exit, caught by the watch thread.
        assertTrue("through the cutscene's exit", screens.contains(111));
        assertEquals("the page listed objective 3", 3, ((byte[]) Phone.get("exitIds"))[0]);
    }

    /** The objective trigger adds objective 3: talk to person 20, who the pointer now marks. */
    @Test
    public void b_aTriggerAddsTheObjective() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("objectiveEntryCount") == 1, 40));
        assertEquals(3, ((byte[]) Phone.get("entryIds"))[0]);
        assertEquals("open", 1, ((byte[]) Phone.get("entryStates"))[0]);
        assertEquals("the objective step", 3, Phone.i("objectiveStep"));
        // The same record: the objective points at person 20.
        assertTrue(Phone.get("activeObject") == byId(20));
        assertTrue("the pointer is shown", (Boolean) Phone.get("cursorVisible"));
        draw();
    }

    /** Walking up to the person marked by the objective starts their conversation (links 160, 161). */
    @Test
    public void c_thePersonTalksAndTheObjectiveIsDone() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("activeScreen") == 112, 40));
        Phone.until("the first line", () -> Phone.i("currentAction") == 160, Phone.LONG);
        // linkStack[0] holds the speaker: 20 is the person, 0 the player.
        assertEquals("said by the person", 20, ((short[]) Phone.get("linkStack"))[0]);
        draw();
        next(() -> Phone.i("currentAction") == 161);
        assertEquals("said by the player", 0, ((short[]) Phone.get("linkStack"))[1]);
        next(() -> Phone.i("activeScreen") == 0);
        assertEquals("the objective is done", 2, ((byte[]) Phone.get("entryStates"))[0]);
        assertEquals("the next step", 4, Phone.i("objectiveStep"));
    }

    /** A trigger further on shows message 170 as the objective text at the top; the exit is beyond. */
    @Test
    public void d_aTriggerShowsAMessage() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("currentTextId") == 170, 40));
        // Decoded with the platform's default charset.
        assertEquals("170", new String((byte[]) Phone.get("currentTextBytes")));
        draw();
        exitTo(2);
    }

    static int viewLeft() {
        // Unary minus applies before the shift: a camera x of -216 << 8 gives a view left edge of
        // 216.
        return -((int[]) ((Object[]) Phone.get("cameraObject"))[0])[0] >> 8;
    }

    /** Level 16 is entered through its fade-in from black (screen 9) into play. */
    @Test
    public void e_level16FadesIn() throws Exception {
        screens.clear();
        Phone.toLevel(16);
        int at = screens.indexOf(9);
        assertTrue("the fade-in shows: " + screens, at >= 0);
        Phone.until("then play", () -> screens.lastIndexOf(0) > at, Phone.LONG);
        assertTrue("from dark", fades.get(0) > 128);
        assertTrue("lighter and lighter: " + fades, fades.get(fades.size() - 1) < fades.get(0));
        assertEquals("to the scene", 0, Phone.i("fadeOutAlpha"));
        draw();
    }

    /** A camera trigger holds the view on the spot ahead, where sparkles go up (strings 139..142, 135 on top). */
    @Test
    public void f_aCameraTriggerHoldsTheViewWhereSparklesGoUp() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("cameraMode") == 3, 30));
        // The view is 208 px wide, so centring on x 320 puts its left edge at 320 - 104 = 216.
        Phone.until("the view centres on the spot (320, 120)", () -> viewLeft() == 320 - 104, Phone.LONG);
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("fxState") != 0, 60));
        assertEquals("the view holds", 216, viewLeft());
        int[] chars = (int[]) Phone.get("particleChar");
        // The first 20 particles use strings 139 to 142, and the 21st (index 20) uses 135, 80 px
        // up in 8.8 fixed point.
        for (int i = 0; i < 20; i++) {
            assertTrue("style 2: " + chars[i], chars[i] >= 139 && chars[i] <= 142);
        }
        assertEquals(135, chars[20]);
        assertEquals("the top one above the ring", 80 << 8, ((int[]) Phone.get("sparkleY"))[20]);
        Phone.frames(10);
        draw();
        Phone.until("they rise and fade", () -> Phone.i("fxState") == 0, Phone.LONG);
    }

    /** A camera trigger further on gives the view back to the player, who walks on to the exit. */
    @Test
    public void g_aCameraTriggerGivesTheViewBack() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("cameraMode") == 0, 60));
        assertTrue("on the player", Phone.get("cameraFollowTarget") == Phone.get("player"));
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> pos()[0] >> 8 >= 480, 60));
        int left = viewLeft();
        int x = pos()[0] >> 8;
        // The player must be in the right half of the 208-px view.
        assertTrue("the player in view", left + 104 <= x && x <= left + 208);
        draw();
        exitTo(17);
    }

    /**
     * On level 24 a trigger blacks the screen out (185); the flashlight comes back with message 370.
     * Met after the conversation of level 1, which leaves a pending screen of 0 behind.
     */
    @Test
    public void h_aTriggerBlacksOut() throws Exception {
        Phone.toLevel(24);
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("activeScreen") == 8, 30));
        assertEquals("the torch is out", false, Phone.get("beamVisible"));
        draw();
        Phone.until("the blackout ends", () -> Phone.i("activeScreen") == 0, Phone.LONG);
        assertEquals("the torch is back", true, Phone.get("beamVisible"));
        assertEquals("370", new String((byte[]) Phone.get("alertText")));
        draw();
    }

    /** A trigger puts the flashlight out (181): the level is lit; its exit leads to the ending. */
    @Test
    public void i_aTriggerPutsTheFlashlightOut() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> !(Boolean) Phone.get("flashlightActive"), 40));
        draw();
        // Mode 100 is the ending screen.
        assertTrue("the exit beyond", Phone.walkUntil(Phone.RIGHT, () -> Phone.i("mode") == 100, 60));
    }

    /** Level 22 opens on its title card, 134, which a key passes. */
    @Test
    public void j_level22OpensOnItsTitleCard() throws Exception {
        // Cleared so only this entry's screens are listed.
        screens.clear();
        Phone.toLevel(22);
        assertTrue("the card was shown: " + screens, screens.contains(10));
        assertEquals(134, Phone.i("titleTextId"));
        assertEquals(0, Phone.i("activeScreen"));
    }

    /** In the dark of level 22 the flashlight lights the way the player faces. */
    @Test
    public void k_theFlashlightLightsTheWayAhead() throws Exception {
        assertTrue((Boolean) Phone.get("flashlightActive"));
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> pos()[0] >> 8 >= 56, 20));
        draw();
        int[] lit = (int[]) Phone.get("litRects");
        // litRects holds x0, y0, x1, y1: facing right, the beam is 128 wide (32 behind plus 96
        // ahead) and 132 tall; facing up, the two swap.
        assertEquals("from 32 px behind to 96 ahead", 128, lit[2] - lit[0]);
        assertEquals(132, lit[3] - lit[1]);
        // direction 0 is up, and 1 is down.
        assertTrue(Phone.walkUntil(Phone.UP, () -> Phone.i("direction") == 0, 10));
        Phone.frames(4);
        lit = (int[]) Phone.get("litRects");
        assertEquals("up", 128, lit[3] - lit[1]);
        assertEquals(132, lit[2] - lit[0]);
        assertTrue(Phone.walkUntil(Phone.DOWN, () -> Phone.i("direction") == 1, 10));
        // gameState 0 is at rest on the row.
        Phone.until("back on the row", () -> Phone.i("gameState") == 0, Phone.LONG);
        draw();
    }

    /** A trigger makes the flashlight flicker (command 180, 40 ticks). */
    @Test
    public void l_aTriggerMakesTheFlashlightFlicker() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("flashTimer") > 0, 40));
        draw();
        // flashTimer counts down to 0, where the flicker ends.
        Phone.until("the flicker ends", () -> Phone.i("flashTimer") == 0, Phone.LONG);
        exitTo(23);
    }
}
