/*
 * Exercises SaveManager's record-store layer on the in-memory stores: writing records by id,
 * one-byte flags, the backup and init completion checks, the visibility and height records, and
 * migration into the init store. Each test gets a new manager and an open store called testStore;
 * afterwards that store is closed and it, the upgrade store and the init store are deleted,
 * ignoring any that the test did not make. The visibility and height tests also read back through
 * the title screen, so the writer's format and the title's reader must agree.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SaveManagerTest extends MidpTestBase {
    private SaveManager saves;
    private RecordStore store;

    @Before
    public void openStore() {
        saves = new SaveManager(midlet.canvas, midlet.canvas.graphics);
        store = saves.openNamedStore("testStore", false);
    }

    @After
    public void deleteStores() {
        saves.closeStore(store);
        String[] names = {"testStore", saves.upgradeStoreName, saves.initStoreName};
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
                // the test did not create this store
            }
        }
    }

    @Test
    public void writeRecordAppendsPastTheCountAndReplacesOtherwise() throws Exception {
        // An id past the record count appends: id 5 on a store of one record becomes record 2,
        // while id 1 replaces record 1 in place.
        saves.writeRecord(store, new byte[] {1}, 1);
        saves.writeRecord(store, new byte[] {2}, 5);
        assertEquals(2, store.getNumRecords());
        assertArrayEquals(new byte[] {2}, store.getRecord(2));
        saves.writeRecord(store, new byte[] {3}, 1);
        assertEquals(2, store.getNumRecords());
        assertArrayEquals(new byte[] {3}, store.getRecord(1));
    }

    @Test
    public void flagRoundTripsAndBackupCompletionReadsItNegated() {
        saves.writeFlag(store, 1, true);
        assertTrue(saves.readFlag(store, 1));
        saves.writeFlag(store, 1, false);
        assertFalse(saves.readFlag(store, 1));

        RecordStore backup = saves.openNamedStore(saves.upgradeStoreName, false);
        // Fills records 1 to 7 of the upgrade store; the completion check then depends only on the
        // settings flag.
        for (int id = 1; id <= 7; id++) {
            saves.writeRecord(backup, new byte[] {0}, id);
        }
        saves.closeStore(backup);
        // A settings flag of true gives isBackupComplete(false) true and isBackupComplete(true)
        // false, and a flag of false gives the reverse: the true argument reads the flag negated.
        assertFalse(saves.isBackupComplete(false));
        backup = saves.openNamedStore(saves.upgradeStoreName, false);
        saves.writeFlag(backup, SaveManager.RECORD_SETTINGS, true);
        saves.closeStore(backup);
        assertTrue(saves.isBackupComplete(false));
        assertFalse(saves.isBackupComplete(true));
        backup = saves.openNamedStore(saves.upgradeStoreName, false);
        saves.writeFlag(backup, SaveManager.RECORD_SETTINGS, false);
        saves.closeStore(backup);
        assertTrue(saves.isBackupComplete(true));
    }

    @Test
    public void savingFlagsIntoAStoreWithoutAFlagsRecordWritesNothing() throws Exception {
        KeyCodeTable table = new KeyCodeTable();
        table.emptyIndexTable = new int[] {0};
        // Points saveFlags at the empty store; with no flags record there, it adds nothing and the
        // count stays 0.
        saves.storeName = "testStore";
        saves.saveFlags(table);
        assertEquals(0, saves.openStore().getNumRecords());
    }

    @Test
    public void visibilityStoresTrueAsZeroAndTheTitleScreenReadsItBack() throws Exception {
        KeyCodeTable table = new KeyCodeTable();
        // One byte per flag, with true stored as 0 and false as 1; readFlags turns them back.
        table.flagTable[0] = true;
        table.flagTable[1] = false;
        saves.writeVisibility(1, store, midlet.canvas, midlet.canvas.graphics, table, false);
        byte[] stored = store.getRecord(1);
        assertEquals(table.flagTable.length, stored.length);
        assertEquals(0, stored[0]);
        assertEquals(1, stored[1]);
        // A new table on the canvas means the values read can only come from the store.
        midlet.canvas.gameData = new KeyCodeTable();
        midlet.canvas.readFlags(store, 1);
        assertTrue(midlet.canvas.gameData.flagTable[0]);
        assertFalse(midlet.canvas.gameData.flagTable[1]);
    }

    @Test
    public void heightsArePackedBigEndianAndTheTitleScreenReadsThemBack() throws Exception {
        KeyCodeTable table = new KeyCodeTable();
        // Each int takes four big-endian bytes, so the record is 44 bytes for 11 slots, and
        // 0x01020304 shows the byte order directly; -2 in the last slot checks sign handling.
        table.slotTable[0] = 0x01020304;
        table.slotTable[10] = -2;
        saves.writeHeights(1, store, midlet.canvas, midlet.canvas.graphics, table, false);
        byte[] stored = store.getRecord(1);
        assertEquals(44, stored.length);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOf(stored, 4));
        midlet.canvas.gameData = new KeyCodeTable();
        midlet.canvas.readIntArray(store, 1);
        assertEquals(0x01020304, midlet.canvas.gameData.slotTable[0]);
        assertEquals(-2, midlet.canvas.gameData.slotTable[10]);
    }

    @Test
    public void migrateCopiesTheSevenHeaderRecordsAndWritesTheInitFlag() throws Exception {
        // Writes eight records with distinct bytes so each copied one can be matched to its
        // source.
        for (int id = 1; id <= 8; id++) {
            saves.writeRecord(store, new byte[] {(byte) id}, id);
        }
        assertTrue(saves.migrateStore(store, false));
        RecordStore init = saves.openInitStore();
        assertEquals(8, init.getNumRecords());
        for (int id = 1; id <= 7; id++) {
            assertArrayEquals(new byte[] {(byte) id}, init.getRecord(id));
        }
        // Besides records 1 to 7, migration writes a settings flag that reads false, and
        // isInitComplete(true) then counts the init store as complete.
        assertFalse(saves.readFlag(init, SaveManager.RECORD_SETTINGS));
        saves.closeStore(init);
        assertTrue(saves.isInitComplete(true));
    }

    @Test
    public void migrateOfAShortStoreFailsBeforeTheInitStoreIsMade() {
        // A single record is too few for migration, which returns false before the init store is
        // created.
        saves.writeRecord(store, new byte[] {1}, 1);
        assertFalse(saves.migrateStore(store, true));
        assertFalse(saves.storeExists(saves.initStoreName));
    }
}
