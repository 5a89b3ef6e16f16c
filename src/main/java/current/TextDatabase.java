/*
 * Loads every script string from the /data/text resource into a list whose positions are the text
 * indices, and looks character names up in the running game's party rather than in that list.
 */
package current;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The script texts, read from /data/text; a character's name comes from the party data.
 */
public class TextDatabase {
    Vector texts = new Vector();

    public TextDatabase() {
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/text"));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                texts.addElement(in.readUTF());
            }
            in.close();
        } catch (Exception ex) {
            // A failed read is only printed, and the strings read before it stay in the list.
            ex.printStackTrace();
        }
    }

    public String getText(int index) {
        return (String) texts.elementAt(index);
    }

    public String getCharacter(int id) {
        Character character = RPGMIDlet.instance.party.findCharacter(0, id);
        return character == null ? "" : character.getName();
    }
}
