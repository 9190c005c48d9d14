import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Menus, options, help, About and the link entry, driven by keys from the main menu; each test ends back there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static int[] main;

    @BeforeClass
    public static void boot() throws Exception {
        // main is read once here. The assertSame checks in onMain then show that the menu array
        // itself is current, not a copy.
        Phone.toMainMenu(true);
        main = (int[]) Phone.get("mainMenu");
    }

    /**
     * Rows come from the game's own lookup, so hidden or reordered entries don't break the tests.
     */
    static int row(int[] menu, int id) throws Exception {
        return (Integer) Phone.call("findItem", menu, id);
    }

    /**
     * The state every test starts and ends in: mode 2, the main menu, an empty menu stack (-1) and
     * the cursor on id.
     */
    static void onMain(int id) throws Exception {
        assertEquals(2, Phone.i("mode"));
        assertSame(main, Phone.get("currentMenu"));
        assertEquals(-1, Phone.i("menuStackTop"));
        assertEquals(row(main, id), Phone.i("selectedRow"));
    }

    /** Up/down skip hidden (Continue) and greyed (level select) entries and wrap; Back returns. */
    @Test
    public void a_navigatesTheMainMenuAndBackFromOptions() throws Exception {
        onMain(1);
        Phone.key(Phone.DOWN);
        // Entry 39 is the next visible, enabled entry below 1.
        assertEquals(row(main, 39), Phone.i("selectedRow"));
        Phone.key(Phone.UP, Phone.UP);
        assertEquals("up from the first entry wraps to Exit", row(main, 5), Phone.i("selectedRow"));
        // From Exit (5), down wraps to 1, then goes to 39, then to 3.
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(row(main, 3), Phone.i("selectedRow"));
        Phone.key(Phone.FIRE);
        assertSame(Phone.get("settingsMenu"), Phone.get("currentMenu"));
        // 0 means one menu was pushed above the main menu.
        assertEquals(0, Phone.i("menuStackTop"));
        Phone.draw();
        Phone.key(Phone.RSOFT);
        onMain(3);
    }

    /** Options: the sound entry turns sound off and on, its label follows, on plays the tune. */
    @Test
    public void b_optionsTurnSoundOffAndOn() throws Exception {
        onMain(3);
        Phone.key(Phone.FIRE);
        int[] options = (int[]) Phone.get("settingsMenu");
        assertEquals(row(options, 6), Phone.i("selectedRow"));
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get("soundEnabled"));
        assertArrayEquals("label 'sound off'", (byte[]) Phone.call("getStringBytes", 7), (byte[]) Phone.call("getMenuLabel", 6));
        // -2 clears the sound request, so the 6 checked below must come from turning sound on.
        Phone.set("currentSound", -2);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("soundEnabled"));
        assertArrayEquals((byte[]) Phone.call("getStringBytes", 6), (byte[]) Phone.call("getMenuLabel", 6));
        assertEquals("the menu tune is requested", 6, Phone.i("currentSound"));
        Phone.key(Phone.RSOFT);
        onMain(3);
    }

    /** Help: six pages, left/right turn them and wrap at both ends. */
    @Test
    public void c_helpTurnsItsPages() throws Exception {
        onMain(3);
        // The entry below Options opens help. Back later leaves the cursor there, on id 9.
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(23, Phone.i("mode"));
        assertEquals(6, Phone.i("menuItemCount"));
        assertEquals(0, Phone.i("menuSelection"));
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.i("menuSelection"));
        Phone.draw();
        Phone.key(Phone.LEFT, Phone.LEFT);
        assertEquals("left from the first page wraps to the last", 5, Phone.i("menuSelection"));
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.i("menuSelection"));
        Phone.draw();
        Phone.key(Phone.RSOFT);
        onMain(9);
    }

    /** The most white boxes in one pixel row of the screen: the placeholder font draws each character as one. */
    static int widestLine() throws Exception {
        // Draws first, so frameImage holds the current screen.
        Phone.draw();
        Object image = Phone.get("frameImage");
        int[] px = new int[208 * 208];
        image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
            .invoke(image, px, 0, 208, 0, 0, 208, 208);
        int most = 0;
        for (int y = 0; y < 208; y++) {
            int boxes = 0;
            for (int x = 0; x < 208; x++) {
                // A box starts at a white pixel with no white pixel to its left. Alpha is masked
                // off.
                if ((px[y * 208 + x] & 0xffffff) == 0xffffff && (x == 0 || (px[y * 208 + x - 1] & 0xffffff) != 0xffffff)) {
                    boxes++;
                }
            }
            most = Math.max(most, boxes);
        }
        return most;
    }

    /** About: the version from game.jad follows the first page's third string (440); its pages turn and wrap. */
    @Test
    public void d_aboutShowsTheVersionAndTurnsItsPages() throws Exception {
        String version = null;
        for (String line : Files.readAllLines(Paths.get("game.jad"))) {
            if (line.startsWith("MIDlet-Version:")) {
                version = line.substring(15).trim();
            }
        }
        onMain(9);
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(23, Phone.i("mode"));
        assertEquals(1, Phone.i("menuType"));
        // Each byte is one character and so one box. A 10-byte string and version "1.2.3" make a
        // widest row of 15.
        int third = ((byte[]) Phone.call("getStringBytes", 440)).length;
        assertEquals("string 440 and the version on one line", third + version.length(), widestLine());
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.i("menuSelection"));
        assertTrue("the next page has no version", widestLine() < third + version.length());
        Phone.key(Phone.LEFT, Phone.LEFT);
        // A wrap to index 7 means there are eight pages.
        assertEquals("one page more than the '*' strings (7): left from the first wraps to the eighth", 7, Phone.i("menuSelection"));
        // The pages' strings are joined by '\n': a line wider than the page after one with a space
        // stays whole, as a word that no space of its own line splits.
        byte[] text = ("1 2\n" + "3".repeat(60)).getBytes("ISO-8859-1");
        Phone.pause();
        // 190 is the wrap width in pixels.
        short[] lines = (short[]) Phone.call("wrapTextLines", Phone.get("menuFont"), text, 190);
        int[] got = {lines[0], lines[1], lines[3]};
        Phone.resume();
        // 2 lines; the first ends at the '\n' (index 3) and the last at 64, the full length, so
        // the 60 threes stay on one line.
        assertArrayEquals(new int[] {2, 3, text.length}, got);
        Phone.key(Phone.RSOFT);
        onMain(4);
    }

    /** The link entry shows string 42; back returns to the menu, the left soft key hands the link to the phone. */
    @Test
    public void e_theLinkEntryShowsTheLinkAndOpensIt() throws Exception {
        // The listener can be called on an emulator thread while this thread reads the list. A
        // copy-on-write list allows both.
        List<String> told = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, t) -> told.add(text));
        onMain(4);
        Phone.key(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(row(main, 39), Phone.i("selectedRow"));
        Phone.key(Phone.FIRE);
        assertEquals(21, Phone.i("mode"));
        byte[] link = (byte[]) Phone.call("getStringBytes", 42);
        // PromptScreen is a game class, so it must be loaded through the game's class loader to
        // reach its static url.
        Field url = Phone.game.getClassLoader().loadClass("PromptScreen").getDeclaredField("url");
        url.setAccessible(true);
        // ISO-8859-1 maps each byte to exactly one char, as the game's bytes are compared here.
        String shown = new String(link, "ISO-8859-1");
        assertEquals("the link shown", shown, url.get(null));
        Phone.key(Phone.RSOFT);
        onMain(39);
        // Back must leave without asking the phone anything.
        assertTrue("nothing asked of the phone", told.isEmpty());
        Phone.key(Phone.FIRE);
        assertEquals(21, Phone.i("mode"));
        // one press: the prompt leaves at once, and Phone.hold would press again on the menu
        Phone.call("keyPressed", Phone.LSOFT);
        // The frames let the game see the press before the release.
        Phone.frames(2);
        Phone.call("keyReleased", Phone.LSOFT);
        Phone.frames(2);
        onMain(39);
        Phone.until("the phone is asked to open the link", () -> told.stream().anyMatch(m -> m.endsWith(": " + shown)), Phone.LONG);
    }
}
