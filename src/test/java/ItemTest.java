import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 3, walked from the start along the corridor (rows 6-8): the pickups, the items chosen
 * with '*' and used with fire (gun, slash, bomb), the lurkers, fire over grass, failure in a fire
 * and the retry from the checkpoint; then level 10's collectibles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemTest {
    /**
     * Key code 42 is '*', which turns to the next item tab.
     */
    static final int STAR = 42;

    @BeforeClass
    public static void toLevel3() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
        Phone.toLevel(3);
    }

    static int[] counts() {
        return (int[]) Phone.get("itemCounts");
    }

    /** The objects of a type, in list order. */
    static Object[] find(int type, int n) {
        Object[][] all = (Object[][]) Phone.get("entities");
        for (int i = 0; i < Phone.i("entityCount"); i++) {
            // n counts down over the matches of the type, so the n-th one (from 0) is returned.
            if (all[i] != null && ((byte[]) all[i][2])[3] == type && n-- == 0) {
                return all[i];
            }
        }
        return null;
    }

    static int count(int type) {
        int n = 0;
        // Each find scans the list from the start again.
        while (find(type, n) != null) {
            n++;
        }
        return n;
    }

    static int col(Object[] obj) {
        // Pixel x over 16 gives the tile column.
        return (((int[]) obj[0])[0] >> 8) / 16;
    }

    /** The pickups of tabs 1, 2 and 3 and the bomb on the floor are taken by walking over them. */
    @Test
    public void a_thePlayerPicksUpTheGunTheSlashAndBombs() throws Exception {
        // The level starts with no gun, slash or bomb.
        assertEquals(0, counts()[1] + counts()[2] + counts()[3]);
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 8, 40);
        assertEquals("the gun", 1, counts()[1]);
        assertEquals("the slash", 1, counts()[2]);
        assertEquals("two bombs", 2, counts()[3]);
        assertEquals("the last one taken is in hand", 3, Phone.i("activeTab"));
        Phone.draw();
    }

    /** '*' turns to the gun; fire draws it, locked on the lurker in its hole; fire again shoots it. */
    @Test
    public void b_theGunLocksOntoTheLurkerAndShootsIt() throws Exception {
        Object[] lurker = find(8, 0);
        assertEquals(11, col(lurker));
        assertEquals("its hole", 1, TerrainTest.tile(11, 6));
        Phone.key(STAR);
        assertEquals(1, Phone.i("activeTab"));
        Phone.key(Phone.FIRE);
        Phone.until("the gun is drawn on the lurker", () -> Phone.get("aimTarget") == lurker, Phone.LONG);
        // gameState 5 is the gun drawn and aimed.
        assertEquals(5, Phone.i("gameState"));
        Phone.draw();
        Phone.key(Phone.FIRE);
        // A lurker state of 4 or more means it has been shot.
        Phone.until("the shot takes it", () -> TerrainTest.state(lurker) >= 4, Phone.LONG);
        Phone.until("the player lowers the gun", () -> Phone.i("gameState") == 0, Phone.LONG);
        assertEquals("no more threat", null, Phone.get("aimTarget"));
    }

    /**
     * '*' turns to the slash, which cuts the grass in front (6, and the edge 7 under it, to 0 with
     * the /d12 patterns) and so bares a bomb that the grass hid.
     */
    @Test
    public void c_theSlashCutsTheGrassAndBaresABomb() throws Exception {
        Phone.key(STAR);
        assertEquals(2, Phone.i("activeTab"));
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 13, 40);
        assertEquals(6, TerrainTest.tile(14, 6));
        assertEquals("hidden in the grass", 2, counts()[3]);
        // Grass is counted on columns 14-15 before the cut, and the cut must remove at least 3 of
        // those tiles.
        int grass = grass(14, 15);
        Phone.key(Phone.FIRE);
        Phone.until("the slash ends", () -> Phone.i("gameState") == 0, Phone.LONG);
        assertEquals("cut", 0, TerrainTest.tile(14, 6));
        assertTrue(grass(14, 15) <= grass - 3);
        for (int x = 14; x <= 15; x++) {
            // If row 7 is cleared, row 8 beneath it must be clear too.
            assertTrue("no edge is left under cut grass", TerrainTest.tile(x, 7) != 0 || TerrainTest.tile(x, 8) == 0);
        }
        // Up to row 6, where the bared bomb lies, then back down to row 7 of the corridor.
        TerrainTest.walk(Phone.UP, () -> TerrainTest.row() == 6, 20);
        TerrainTest.walk(Phone.RIGHT, () -> counts()[3] == 3, 20);
        assertEquals("the bared bomb is taken", 3, counts()[3]);
        TerrainTest.walk(Phone.DOWN, () -> TerrainTest.row() == 7, 20);
    }

    /** Grass tiles (6 and 7) of the columns from x0 to x1 on the corridor's rows. */
    static int grass(int x0, int x1) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = 6; y <= 8; y++) {
                n += TerrainTest.tile(x, y) == 6 || TerrainTest.tile(x, y) == 7 ? 1 : 0;
            }
        }
        return n;
    }

    /** The lurker (type 8) of the grass field comes at a player standing in its field and bites. */
    @Test
    public void d_theLurkerInTheGrassBitesAPlayerInItsField() throws Exception {
        int health = Phone.i("health");
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 19, 40);
        assertEquals(6, TerrainTest.under());
        Phone.until("the lurker bites", () -> Phone.i("health") < health, Phone.LONG);
        // A bite costs 8.
        assertEquals(health - 8, Phone.i("health"));
        Phone.draw();
        TerrainTest.walk(Phone.LEFT, () -> TerrainTest.col() <= 17, 40);
    }

    /**
     * A bomb (type 9) put down with fire counts down, blasts and sets the grass in reach on fire
     * (type 12); the fire spreads over the field beyond the blast and burns it down to the floor.
     */
    @Test
    public void e_aBombSetsTheGrassOnFireWhichSpreadsOverIt() throws Exception {
        assertEquals(3, Phone.i("activeTab"));
        int at = TerrainTest.col();
        Phone.key(Phone.FIRE);
        Object[] bomb = find(9, 0);
        // The bomb lies on the player's column, and putting it down leaves 2 in hand.
        assertEquals(at, col(bomb));
        assertEquals(2, counts()[3]);
        // Four columns back, out of the blast.
        TerrainTest.walk(Phone.LEFT, () -> TerrainTest.col() <= at - 4, 40);
        Phone.draw();
        Phone.until("the bomb blasts", () -> TerrainTest.state(bomb) == 4, Phone.LONG);
        Phone.until("the grass in reach burns", () -> count(12) > 0, Phone.LONG);
        Phone.draw();
        Phone.until("the fire spreads to the grass beyond the blast", () -> {
            for (int n = 0; find(12, n) != null; n++) {
                // Fire more than 3 columns past the bomb lies beyond the blast, so it came from
                // spreading.
                if (col(find(12, n)) > at + 3) {
                    return true;
                }
            }
            return false;
        }, Phone.LONG);
        Phone.until("the fire dies out", () -> count(12) == 0, Phone.LONG);
        // Columns 19-21 are the lurker's field.
        assertEquals("the field is burnt down", 0, grass(19, 21));
        Phone.draw();
    }

    /**
     * Past the checkpoint (trigger 31, command 200: saved, message 44), the trap (trigger 31, -2)
     * sets the grass strip on fire as the player steps in; a player who stays burns (40 a time) to
     * death and the level fails (string 40). A key retries from the checkpoint: the player stands
     * there with the health and items it had, the grass and the trap as they were.
     */
    @Test
    public void f_fireKillsAPlayerWhoStaysInItAndTheLevelIsRetriedFromTheCheckpoint() throws Exception {
        Object saved = Phone.get("checkpointObjects");
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 23, 60);
        // A new saved object list shows the checkpoint saved.
        assertNotSame("the checkpoint saves", saved, Phone.get("checkpointObjects"));
        assertEquals("44", new String((byte[]) Phone.get("alertText")));
        int health = Phone.i("health");
        int bombs = counts()[3];
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 25, 20);
        // The trap sets three fire objects on the strip.
        assertEquals(3, count(12));
        Phone.draw();
        Phone.until("the player burns to death", () -> Phone.i("activeScreen") == 11, Phone.LONG);
        assertEquals(0, Phone.i("health"));
        assertEquals("the failure screen", 40, Phone.i("failureTextId"));
        Phone.draw();
        Phone.retry();
        // The checkpoint is column 23, row 7.
        assertEquals("back at the checkpoint", 23, TerrainTest.col());
        assertEquals(7, TerrainTest.row());
        assertEquals(health, Phone.i("health"));
        assertEquals(bombs, counts()[3]);
        assertEquals(0, count(12));
        assertEquals("the grass is back", 6, TerrainTest.tile(25, 7));
        Phone.draw();
    }

    /**
     * The trap fires again; the player stays in the fire until it is burnt down to 50 or less,
     * walks on, takes health (+50) and full health (to 100), and leaves by the exit.
     */
    @Test
    public void g_healthPickupsHealThePlayer() throws Exception {
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 25, 20);
        assertEquals(3, count(12));
        Phone.until("burnt", () -> Phone.i("health") <= 50, Phone.LONG);
        int health = Phone.i("health");
        assertTrue(health > 0);
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 29, 40);
        // With health at 50 or less, +50 stays under the cap of 100.
        assertEquals("+50", health + 50, Phone.i("health"));
        TerrainTest.walk(Phone.RIGHT, () -> TerrainTest.col() >= 32, 20);
        assertEquals("full", 100, Phone.i("health"));
        TerrainTest.walk(Phone.RIGHT, () -> Phone.i("levelIndex") == 4, 40);
        Phone.until("the exit leads to level 4", () -> Phone.i("mode") == 4 && Phone.i("activeScreen") == 0, Phone.LONG);
    }

    /**
     * Level 10: each collectible (tab 5) taken shows string 57 with n/3 (the HUD counts it under
     * string 68); the third opens page 0 of the level's page script, which ends back in play, and
     * RIGHT, held from the start across the collectibles and the page as a player does, leads on
     * by the exit.
     */
    @Test
    public void h_theCollectiblesOfLevel10AreCountedAndTheThirdOpensAPage() throws Exception {
        Phone.toLevel(10);
        assertEquals(0, counts()[5]);
        String[] shown = new String[4];
        boolean[] paged = {false};
        // Each count's text is recorded on the first frame it appears (slots 1-3; slot 0 stays
        // unused).
        TerrainTest.walk(Phone.RIGHT, () -> Phone.i("levelIndex") == 11, 900, () -> {
            int n = counts()[5];
            if (n > 0 && shown[n] == null) {
                shown[n] = new String((byte[]) Phone.get("dialogText"));
                try {
                    Phone.draw();
                } catch (Exception e) {
                    // Draw failures are wrapped as unchecked, as the watch callback cannot throw
                    // checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
            // Screen 110 is the page screen.
            paged[0] |= Phone.i("activeScreen") == 110;
        });
        for (int n = 1; n <= 3; n++) {
            assertEquals("57 " + n + "/3", shown[n]);
        }
        assertTrue("the third opened page 0", paged[0]);
        assertEquals("the exit leads to level 11", 11, Phone.i("levelIndex"));
        Phone.until("level 11 plays", () -> Phone.i("mode") == 4 && Phone.i("activeScreen") == 0, Phone.LONG);
    }
}
