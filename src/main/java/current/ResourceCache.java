package current;

import java.util.Hashtable;

/**
 * Loaded images and data, kept by path until a screen clears them.
 */
public class ResourceCache {
    /**
     * Both tables are keyed by path, and the value types are up to the callers.
     */
    public Hashtable images = new Hashtable();
    public Hashtable data = new Hashtable();
}
