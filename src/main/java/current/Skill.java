package current;

import java.io.DataInputStream;

/**
 * A battle skill from /data/skills. target is 1 or 3 for an ally, 5 for an enemy, 7 for a fixed
 * unit and 8 for the user; power is the damage (negative heals), cost the MP it takes.
 */
public class Skill {
    public int id;
    public String name = "";
    public byte target;
    public int power;
    public int cost;
    public int animation;
    public int stateId = -1;
    public byte stateRate;

    /**
     * Reads every record in order until the id matches, so with no match the fields hold the last
     * record read. With an empty table they keep their defaults. A read failure is printed and
     * leaves whatever was read so far.
     */
    public Skill(int id) {
        this.id = id;
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/skills"));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                int skillId = in.readInt();
                name = in.readUTF();
                target = in.readByte();
                power = in.readInt();
                cost = in.readInt();
                animation = in.readInt();
                stateId = in.readInt();
                stateRate = in.readByte();
                // The whole record is read before the id test, so the stream always stands at the
                // start of the next record.
                if (skillId == id) {
                    break;
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
