package current;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * The items of the five item files, by id: each an int[]{hp, mp} that using the item restores.
 */
public class ItemTable {
    public Hashtable items = new Hashtable();

    public void load(int file) {
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/item" + file));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Integer id = new Integer(in.readInt());
                in.readUTF();
                // Array initialisers evaluate left to right, so the first int is hp.
                items.put(id, new int[]{in.readInt(), in.readInt()});
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
