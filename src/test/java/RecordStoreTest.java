import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game.saveRecord/loadRecord, which every save slot and setting goes through. */
public class RecordStoreTest {
    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    /** The store is name + id; save deletes and re-adds it as record 1; load reads record 1; a missing store gives null. */
    @Test
    public void savesAndLoadsRecordOne() throws Exception {
        Game.saveRecord("h7t", 2, new byte[] { 1, 2, 3 });
        assertEquals(1, GameDriver.records("h7t2"));
        RecordStore rs = RecordStore.openRecordStore("h7t2", false);
        rs.addRecord(new byte[] { 9 }, 0, 1);
        rs.closeRecordStore();
        assertArrayEquals(new byte[] { 1, 2, 3 }, Game.loadRecord("h7t", 2));
        Game.saveRecord("h7t", 2, new byte[] { 4 });
        assertEquals(1, GameDriver.records("h7t2"));
        assertArrayEquals(new byte[] { 4 }, Game.loadRecord("h7t", 2));
        assertNull(Game.loadRecord("h7t", 3));
    }
}
