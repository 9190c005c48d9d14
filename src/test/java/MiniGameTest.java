import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game mini-games of level 5, met by walking right from the start: the radio (screen 2),
 * a checkpoint, the timer and the code entry (screen 5), the failure when the time runs out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

    @BeforeClass
    public static void toLevel5() throws Exception {
        // Runs once. The tests run in name order and each continues from the previous one's
        // screen, timer and position.
        Phone.toMainMenu(false);
        Phone.newGame();
        Phone.toLevel(5);
    }

    static int[] pos() {
        return (int[]) ((Object[]) Phone.get("player"))[0];
    }

    static void type(int... digits) throws Exception {
        for (int d : digits) {
            // 48 + d is the character code of digit d, the phone's number keys, so 4 gives 52.
            Phone.key(48 + d);
        }
    }

    /** A trigger opens the radio; a tap (pressed and released within a frame) moves the needle by one pixel. */
    @Test
    public void a_aTriggerOpensTheRadioWhichIsWonByKeys() throws Exception {
        assertTrue("level 5 was entered without progress", Phone.i("bestProgress") < 4);
        assertTrue("the walk meets the radio", Phone.walkUntil(Phone.RIGHT, () -> Phone.i("activeScreen") == 2, 40));
        Phone.draw();
        // Each tap moves the needle one pixel toward the target. The 600-pass bound keeps a stuck
        // round from hanging the test.
        for (int n = 0; n < 600 && Phone.i("roundIndex") == 0; n++) {
            int d = Phone.i("sliderTarget") - Phone.i("sliderX");
            if (d != 0) {
                int code = d > 0 ? Phone.RIGHT : Phone.LEFT;
                Phone.call("keyPressed", code);
                Phone.call("keyReleased", code);
            }
            // Three frames let the move register before sliderX is read again.
            Phone.frames(3);
        }
        assertEquals("the needle held on the target ends a round", 1, Phone.i("roundIndex"));
        Phone.until("the last round ends the game", () -> Phone.i("activeScreen") != 2, Phone.LONG);
        assertEquals("on the title card", 10, Phone.i("activeScreen"));
        assertEquals(131, Phone.i("titleTextId"));
        assertEquals("finishing the radio of level 5 raises the progress", 4, Phone.i("bestProgress"));
        Phone.until("the title card takes keys", () -> Phone.i("titlePhase") == 1 && Phone.i("titleDelay") == 0, Phone.LONG);
        Phone.key(Phone.FIRE);
        Phone.until("play", () -> Phone.i("activeScreen") == 0, Phone.LONG);
    }

    /**
     * Past a checkpoint, a trigger starts the 900-tick timer and the next opens the code entry. A
     * wrong code clears the entry; the right soft key deletes, and leaves when empty.
     */
    @Test
    public void b_aWrongCodeClearsAndTheRightSoftKeyDeletesThenLeaves() throws Exception {
        assertTrue("the walk meets the code entry", Phone.walkUntil(Phone.RIGHT, () -> Phone.i("activeScreen") == 5, 60));
        assertEquals("the checkpoint on the way said so", "44", new String((byte[]) Phone.get("alertText")));
        assertTrue("the timer runs", (Boolean) Phone.get("codeTimerRunning"));
        // Started at 900 ticks, so only a little has run.
        assertTrue(Phone.i("countdownTicks") > 800);
        Phone.draw();
        // Ten digits fill the six slots as 4 8 15 16 23 41; numbers above 9 take two key presses.
        type(4, 8, 1, 5, 1, 6, 2, 3, 4, 1);
        Phone.key(Phone.LSOFT);
        assertEquals(5, Phone.i("activeScreen"));
        assertEquals(0, Phone.i("codeEntryIndex"));
        // Six zero bytes: the wrong code cleared every slot.
        assertArrayEquals(new byte[6], (byte[]) Phone.get("enteredCode"));
        type(4, 8, 1, 5);
        Phone.key(Phone.RSOFT);
        assertEquals("15 turns back into a pending 1", 2, Phone.i("codeEntryIndex"));
        assertEquals(1, ((byte[]) Phone.get("enteredCode"))[2]);
        // Three more deletes empty the entry.
        Phone.key(Phone.RSOFT, Phone.RSOFT, Phone.RSOFT);
        assertEquals(0, Phone.i("codeEntryIndex"));
        Phone.key(Phone.RSOFT);
        assertEquals("empty: the right soft key leaves", 0, Phone.i("activeScreen"));
        assertNull(Phone.get("enteredCode"));
        // Leaving the entry does not stop the timer, which is why test c can wait for it to run
        // out.
        assertTrue("the timer still runs", (Boolean) Phone.get("codeTimerRunning"));
    }

    /** The timer runs out: the failure screen (40); a key plays on from the checkpoint. */
    @Test
    public void c_theTimeRunsOutAndAKeyRetriesFromTheCheckpoint() throws Exception {
        // The timer started in test b keeps running until this point.
        Phone.until("the time runs out", () -> Phone.i("activeScreen") == 11, Phone.LONG);
        assertEquals(40, Phone.i("failureTextId"));
        Phone.draw();
        Phone.retry();
        assertEquals("no timer", false, Phone.get("codeTimerRunning"));
        // Converts fixed point to pixels.
        int x = pos()[0] >> 8;
        assertTrue("on the checkpoint (144..160): " + x, x >= 144 && x <= 160);
    }

    /** Timer and code entry again: the code opens the way (page 0 says 180), and the exit leads on. */
    @Test
    public void d_theCodeStopsTheTimer() throws Exception {
        assertTrue(Phone.walkUntil(Phone.RIGHT, () -> Phone.i("activeScreen") == 5, 40));
        // The last digit, 2, makes the sixth number 42.
        type(4, 8, 1, 5, 1, 6, 2, 3, 4, 2);
        assertArrayEquals(new byte[] {4, 8, 15, 16, 23, 42}, (byte[]) Phone.get("enteredCode"));
        Phone.key(Phone.LSOFT);
        Phone.until("the page after the code", () -> Phone.i("activeScreen") == 110 && Phone.i("currentAction") == 180, Phone.LONG);
        Phone.key(Phone.FIRE);
        Phone.until("back to play after the code", () -> Phone.i("activeScreen") == 0, Phone.LONG);
        assertEquals("the code is used up", false, Phone.get("codeTimerRunning"));
        assertTrue("the exit", Phone.walkUntil(Phone.RIGHT, () -> Phone.i("levelIndex") == 6, 60));
        assertEquals("level 6 counts as progress", 5, Phone.i("bestProgress"));
    }
}
