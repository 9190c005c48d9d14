import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menus, options and help, driven by keys from the main menu; each test ends back there. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static int[] main;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu(true);
        main = (int[]) Phone.get("frameSprites");
    }

    static int row(int[] menu, int id) throws Exception {
        return (Integer) Phone.call("findItem", menu, id);
    }

    static void onMain(int id) throws Exception {
        assertEquals(2, Phone.i("mode"));
        assertSame(main, Phone.get("currentMenu"));
        assertEquals(-1, Phone.i("animIndex"));
        assertEquals(row(main, id), Phone.i("heroY"));
    }

    /** Up/down skip hidden (Continue) and greyed (level select) entries and wrap; Back returns. */
    @Test
    public void a_navigatesTheMainMenuAndBackFromOptions() throws Exception {
        onMain(1);
        Phone.key(Phone.DOWN);
        assertEquals(row(main, 39), Phone.i("heroY"));
        Phone.key(Phone.UP, Phone.UP);
        assertEquals("up from the first entry wraps to Exit", row(main, 5), Phone.i("heroY"));
        Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(row(main, 3), Phone.i("heroY"));
        Phone.key(Phone.FIRE);
        assertSame(Phone.get("rootMenu"), Phone.get("currentMenu"));
        assertEquals(0, Phone.i("animIndex"));
        Phone.draw();
        Phone.key(Phone.RSOFT);
        onMain(3);
    }

    /** Options: the sound entry turns sound off and on, its label follows, on plays the tune. */
    @Test
    public void b_optionsTurnSoundOffAndOn() throws Exception {
        onMain(3);
        Phone.key(Phone.FIRE);
        int[] options = (int[]) Phone.get("rootMenu");
        assertEquals(row(options, 6), Phone.i("heroY"));
        Phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get("altLayout"));
        assertArrayEquals("label 'sound off'", (byte[]) Phone.call("getStringBytes", 7), (byte[]) Phone.call("loadIcon", 6));
        Phone.set("currentSound", -2);
        Phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.get("altLayout"));
        assertArrayEquals((byte[]) Phone.call("getStringBytes", 6), (byte[]) Phone.call("loadIcon", 6));
        assertEquals("the menu tune is requested", 6, Phone.i("currentSound"));
        Phone.key(Phone.RSOFT);
        onMain(3);
    }

    /** Help: six pages, left/right turn them and wrap at both ends. */
    @Test
    public void c_helpTurnsItsPages() throws Exception {
        onMain(3);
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
    }
}
