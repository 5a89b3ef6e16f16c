package current;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The party's members, read from /data/party.
 */
public class Party {
    public Vector members = new Vector();
    public Vector cache = new Vector();

    public Party() {
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/party"));
            // The member count is a signed byte. If reading fails, the members read so far are
            // kept.
            int count = in.readByte();
            for (int i = 0; i < count; i++) {
                members.addElement(new Character(in, false));
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Kind 0 looks the member up by id; any other kind finds nobody.
     */
    public Character findCharacter(int kind, int id) {
        if (kind == 0) {
            for (int i = 0; i < members.size(); i++) {
                Character member = (Character) members.elementAt(i);
                if (member.id == id) {
                    return member;
                }
            }
        }
        return null;
    }

    // after a load the HP is refilled and the MP is brought within the loaded maximum
    public void refresh() {
        for (int i = 0; i < members.size(); i++) {
            Character member = (Character) members.elementAt(i);
            // HP is always refilled, but MP is only lowered to the maximum, never raised.
            member.setHp(member.computeMaxHp(0));
            member.setMp(Math.min(member.getMp(), member.computeMaxMp()));
        }
    }
}
