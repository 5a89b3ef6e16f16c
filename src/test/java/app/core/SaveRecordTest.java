package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class SaveRecordTest {

    @Test
    public void bytesRoundTripKeepsEveryFieldInOrder() {
        byte[] data = new SaveRecord("Hero", 0x01020304, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, "song.mid").toBytes();
        SaveRecord copy = new SaveRecord();
        copy.fromBytes(data);
        assertEquals("Hero", copy.playerName);
        assertEquals(0x01020304, copy.level);
        assertEquals(1, copy.slot);
        assertEquals(2, copy.mode);
        assertEquals(3, copy.group);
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
        assertEquals("Hero", copy.playerName);
        assertEquals(7, copy.level);
        assertEquals(1, copy.slot);
        assertEquals(2, copy.mode);
        assertEquals(9, copy.group);
        assertEquals(9, copy.rank);
        assertEquals(9, copy.tier);
        assertEquals("old", copy.label);
    }
}
