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
        for (int i = 0; i < table.keyCodes.length; i++) {
            assertNotNull("id " + table.keyCodes[i], table.bufferForCode(table.keyCodes[i]));
        }
        assertTrue(table.keyCodes.length <= KeyCodeTable.maxCapacity);
    }

    @Test
    public void idsInTheGapsHaveNoBuffer() {
        int[] gaps = {-1, 0, 1, 2, 3, 4, 12, 20};
        for (int i = 0; i < gaps.length; i++) {
            assertNull("id " + gaps[i], table.bufferForCode(gaps[i]));
        }
    }

    @Test
    public void bufferIsTheStoredArraySoWritesAreKept() {
        table.bufferForCode(14)[3] = 7;
        assertEquals(7, table.bufferForCode(14)[3]);
    }
}
