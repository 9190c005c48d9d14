/*
 * Boots the game through the Phone helper and checks the modes it passed through, the main menu it
 * lands on and the tune it requests; then feeds each key code the phone can send to the game's
 * mapKeyCode and compares the bits it returns. Both tests reach the game's fields and methods by
 * name through Phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Start-up: logo, sound prompt, loading, main menu; and the keys the phone sends. */
public class StartUpTest {

    @Test
    public void bootsThroughLogoPromptAndLoadingToTheMainMenu() throws Exception {
        Phone.toMainMenu(true);
        // Phone.modes holds each mode the game entered, in order, so a skipped or extra screen
        // fails here.
        assertEquals("boot, logo, sound prompt, loading, main menu", Arrays.asList(0, 101, 5, 1, 2), Phone.modes);
        assertTrue("sound on was chosen", (Boolean) Phone.get("soundEnabled"));
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
        int[] menu = (int[]) Phone.get("mainMenu");
        int cont = (Integer) Phone.call("findItem", menu, 2);
        assertNotEquals("Continue hidden without a save", 0, menu[cont] & 0x20000);
        assertEquals("the cursor is on New game", 1, Phone.i("selectedRow"));
        assertEquals("title music requested", 6, Phone.i("currentSound"));
        Phone.draw();
    }

    /** Each key code the phone sends becomes the bit the game reads (mapKeyCode). */
    @Test
    public void keyCodesMapToTheGameKeyBits() throws Exception {
        Phone.start();
        // Codes 48 to 57 are the digit keys, 42 is '*' and 35 is '#'; 99 is one the game does not
        // map.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 99};
        // The digits take one bit each, from 0x1 for '0' up to 0x200 for '9', and the unmapped 99
        // gives 0.
        int[] bits = {0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x10000, 0x8000,
            0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x40000, 0x80000, 0};
        int[] got = new int[codes.length];
        for (int k = 0; k < codes.length; k++) {
            got[k] = (Integer) Phone.call("mapKeyCode", codes[k]);
        }
        assertArrayEquals(bits, got);
    }
}
