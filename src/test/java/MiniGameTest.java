import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game mini-games: radio tuning (screen 2) and code entry (screen 5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

    @BeforeClass
    public static void toLevel5() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
        Phone.pause();
        Phone.call("enterScreen", 5, 40, 120, 3); // the radio's level, as the exit of level 4 enters it
        Phone.resume();
        Phone.until("level 5 loads", () -> Phone.i("bossPhase") == 5 && Phone.i("mode") == 4, Phone.LONG);
        if (Phone.i("lastKey2") == 10) {
            Phone.until("the title card takes keys", () -> Phone.i("offsetX2") == 1 && Phone.i("targetY") == 0, Phone.LONG);
            Phone.key(Phone.FIRE);
        }
        Phone.until("play starts", () -> Phone.i("lastKey2") == 0, Phone.LONG);
    }

    /** Script command: the game runs it as a level's script would. */
    static void command(int n) throws Exception {
        Phone.pause();
        Phone.call("startEffect", n, 0, 0);
        Phone.resume();
    }

    /** A tap (pressed and released within a frame) moves the needle by one pixel. */
    @Test
    public void c_radioTuningIsWonByKeys() throws Exception {
        assertTrue("level 5 was entered without progress", Phone.i("bestProgress") < 4);
        command(150);
        Phone.until("the radio opens", () -> Phone.i("lastKey2") == 2, Phone.LONG);
        Phone.draw();
        for (int n = 0; n < 600 && Phone.i("roundIndex") == 0; n++) {
            int d = Phone.i("sliderTarget") - Phone.i("sliderX");
            if (d != 0) {
                int code = d > 0 ? Phone.RIGHT : Phone.LEFT;
                Phone.call("keyPressed", code);
                Phone.call("keyReleased", code);
            }
            Phone.frames(3);
        }
        assertEquals("the needle held on the target ends a round", 1, Phone.i("roundIndex"));
        Phone.until("the last round ends the game", () -> Phone.i("lastKey2") != 2, Phone.LONG);
        assertEquals("finishing the radio of level 5 raises the progress", 4, Phone.i("bestProgress"));
    }

    static void type(int... digits) throws Exception {
        for (int d : digits) {
            Phone.key(48 + d);
        }
    }

    static void openCodeEntry() throws Exception {
        command(170);
        command(171);
        Phone.until("code entry opens", () -> Phone.i("lastKey2") == 5, Phone.LONG);
    }

    @Test
    public void a_theCodeOpensTheDoor() throws Exception {
        Phone.until("play", () -> Phone.i("lastKey2") == 0, Phone.LONG);
        openCodeEntry();
        Phone.draw();
        type(4, 8, 1, 5, 1, 6, 2, 3, 4, 2);
        assertArrayEquals(new byte[] {4, 8, 15, 16, 23, 42}, (byte[]) Phone.get("codeExpected"));
        Phone.key(Phone.LSOFT);
        Phone.until("back to play after the code", () -> Phone.i("lastKey2") == 0, Phone.LONG);
        assertEquals("the code is used up", false, Phone.get("hasSave"));
    }

    /** A wrong code clears the entry; the right soft key deletes, and leaves when empty. */
    @Test
    public void b_aWrongCodeClearsAndTheRightSoftKeyDeletesThenLeaves() throws Exception {
        openCodeEntry();
        type(4, 8, 1, 5, 1, 6, 2, 3, 4, 1);
        Phone.key(Phone.LSOFT);
        assertEquals(5, Phone.i("lastKey2"));
        assertEquals(0, Phone.i("menuStyle"));
        assertArrayEquals(new byte[6], (byte[]) Phone.get("codeExpected"));
        type(4, 8, 1, 5);
        Phone.key(Phone.RSOFT);
        assertEquals("15 turns back into a pending 1", 2, Phone.i("menuStyle"));
        assertEquals(1, ((byte[]) Phone.get("codeExpected"))[2]);
        Phone.key(Phone.RSOFT, Phone.RSOFT, Phone.RSOFT);
        assertEquals(0, Phone.i("menuStyle"));
        Phone.key(Phone.RSOFT);
        assertEquals("empty: the right soft key leaves", 0, Phone.i("lastKey2"));
        assertNull(Phone.get("codeExpected"));
    }
}
