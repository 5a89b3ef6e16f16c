package app.core;

/**
 * The items the party carries: each item's count is the first byte of the save buffer of its id.
 */
public class Inventory {
    KeyCodeTable saveData;

    Inventory(KeyCodeTable saveData) {
        this.saveData = saveData;
    }

    /**
     * The count is a byte, so it wraps: 127 plus 1 gives -128. An id with no buffer is ignored.
     */
    public void add(int id, int count) {
        byte[] buffer = saveData.bufferForId(id);
        if (buffer != null) {
            buffer[0] += count;
        }
    }
}
