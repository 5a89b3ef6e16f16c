/*
 * Checks SaveRecord's byte form: every field survives toBytes and fromBytes in order, a null map
 * name gives null bytes, and a cut-off array fills only the fields read before the cut while the
 * rest keep their earlier values.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class SaveRecordTest {

    @Test
    public void bytesRoundTripKeepsEveryFieldInOrder() {
        // The four distinct bytes of 0x01020304 show any mistake in byte order.
        byte[] data = new SaveRecord("Hero", 0x01020304, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, "song.mid").toBytes();
        SaveRecord copy = new SaveRecord();
        copy.fromBytes(data);
        assertEquals("Hero", copy.mapName);
        assertEquals(0x01020304, copy.mapIndex);
        assertEquals(1, copy.playerX);
        assertEquals(2, copy.playerY);
        assertEquals(3, copy.facing);
        assertEquals(4, copy.rank);
        assertEquals(5, copy.tier);
        assertEquals("song.mid", copy.label);
    }

    @Test
    public void nullNameGivesNoBytes() {
        assertNull(new SaveRecord(null, 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1, "x").toBytes());
    }

    @Test
    public void truncatedBytesKeepOnlyTheFieldsReadBeforeTheCut() {
        byte[] full = new SaveRecord("Hero", 7, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, "song").toBytes();
        SaveRecord copy = new SaveRecord("Old", 99, (byte) 9, (byte) 9, (byte) 9, (byte) 9, (byte) 9, "old");
        // name (2 + 4 bytes), level (4 bytes), slot and mode: the cut falls before group
        copy.fromBytes(Arrays.copyOf(full, 12));
        assertEquals("Hero", copy.mapName);
        assertEquals(7, copy.mapIndex);
        assertEquals(1, copy.playerX);
        assertEquals(2, copy.playerY);
        assertEquals(9, copy.facing);
        assertEquals(9, copy.rank);
        assertEquals(9, copy.tier);
        assertEquals("old", copy.label);
    }
}
