/*
 * Checks KeyCodeTable's id-to-buffer lookup: each listed id has a buffer, the list fits within
 * maxCapacity, ids in the gaps between listed ones, including negative and zero, give null, and
 * the returned array is the stored one, not a copy.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyCodeTableTest {
    private final KeyCodeTable table = new KeyCodeTable();

    @Test
    public void everyListedIdHasABufferWithinCapacity() {
        for (int i = 0; i < table.bufferIds.length; i++) {
            assertNotNull("id " + table.bufferIds[i], table.bufferForId(table.bufferIds[i]));
        }
        assertTrue(table.bufferIds.length <= KeyCodeTable.maxCapacity);
    }

    @Test
    public void idsInTheGapsHaveNoBuffer() {
        int[] gaps = {-1, 0, 1, 2, 3, 4, 12, 20};
        for (int i = 0; i < gaps.length; i++) {
            assertNull("id " + gaps[i], table.bufferForId(gaps[i]));
        }
    }

    @Test
    public void bufferIsTheStoredArraySoWritesAreKept() {
        // Writing through one lookup and reading through another shows both return the same array.
        table.bufferForId(14)[3] = 7;
        assertEquals(7, table.bufferForId(14)[3]);
    }
}
