/*
 * Checks the game's save record through the same RecordStore API the MIDlet uses, in the store
 * held in memory for this JVM. Test a reads the record written by the sound choice, plays onto
 * level 1's exit so the level change writes progress, then clears the loaded fields and expects
 * syncRecordStore(false) to restore them from the record. Test b rewrites the version byte and
 * expects the same call to leave the fields alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving: the record store "Lost" (version 2, progress, flag, 128 seen pages, level, 4 blobs). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * The level byte follows the version, progress and flag bytes (0 to 2) and 128 seen pages of
     * two bytes each: 3 + 256 = 259.
     */
    static final int LEVEL_AT = 3 + 256;

    @BeforeClass
    public static void boot() throws Exception {
        // With sound, so the prompt's choice is what writes the first record.
        Phone.toMainMenu(true);
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Lost", false);
        try {
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            // Reads the first record in the enumeration; the store is closed in finally even when
            // the read fails.
            return rs.getRecord(e.nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }

    static void rewrite(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Lost", false);
        try {
            rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_progressIsWrittenOnLevelChangeAndReadBack() throws Exception {
        byte[] r = record();
        assertEquals("the sound choice writes a first record", 2, r[0]);
        assertEquals("no game to continue yet", -1, r[LEVEL_AT]);
        Phone.newGame();
        Phone.pause();
        ((short[]) Phone.get("visitedPageKeys"))[5] = 77; // a page seen
        int[] pos = (int[]) ((Object[]) Phone.get("player"))[0];
        // The position is 8.8 fixed point, so 216 << 8 puts the player at x 216 px, which the test
        // takes as level 0's exit.
        pos[0] = 216 << 8; // onto the exit
        pos[1] = 120 << 8;
        Phone.resume();
        Phone.until("level 1 loads", () -> Phone.i("levelIndex") == 1 && Phone.i("mode") == 4, Phone.LONG);
        r = record();
        assertEquals(2, r[0]);
        assertEquals("the progress", Phone.i("bestProgress"), r[1]);
        assertNotEquals("a level to continue is saved", -1, r[LEVEL_AT]);
        // More bytes than the level byte and 8 more, so the blobs were written after it.
        assertTrue("with its blobs", r.length > LEVEL_AT + 1 + 8);

        Phone.pause();
        Phone.set("bestProgress", 9);
        // Every field the record holds is cleared or changed first, so each assertion after the
        // sync shows a value read back.
        Phone.set("checkpointLevel", (byte) -1);
        ((short[]) Phone.get("visitedPageKeys"))[5] = 0;
        String[] blobs = {"checkpointObjects", "checkpointInventory", "checkpointLevelState", "checkpointTiles"};
        for (String b : blobs) {
            Phone.set(b, null);
        }
        Phone.call("syncRecordStore", false);
        assertEquals(r[1], Phone.i("bestProgress"));
        assertEquals(r[LEVEL_AT], Phone.i("checkpointLevel"));
        assertEquals(77, ((short[]) Phone.get("visitedPageKeys"))[5]);
        for (String b : blobs) {
            assertNotNull(b, Phone.get(b));
        }
        Phone.resume();
    }

    @Test
    public void b_aRecordOfAnotherVersionIsIgnored() throws Exception {
        byte[] r = record();
        // Any version byte but 2 is expected to be ignored by the reader.
        r[0] = 1;
        rewrite(r);
        Phone.pause();
        Phone.set("bestProgress", 7);
        Phone.call("syncRecordStore", false);
        // The value set before the sync survives, so nothing was read from the rewritten record.
        assertEquals(7, Phone.i("bestProgress"));
        Phone.resume();
    }
}
