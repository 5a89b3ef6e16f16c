package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Fixed binary layout: UTF name, int level, five bytes, UTF label. toBytes and fromBytes must list
 * the fields in the same order.
 */
public class SaveRecord {
    String playerName;
    int level;
    byte slot;
    byte mode;
    byte group;
    byte rank;
    byte tier;
    String label;

    public SaveRecord() {
    }

    public SaveRecord(String name, int lvl, byte s, byte m, byte g, byte r, byte t, String l) {
        playerName = name;
        level = lvl;
        slot = s;
        mode = m;
        group = g;
        rank = r;
        tier = t;
        label = l;
    }

    /**
     * Returns null if writing fails. This also happens when playerName or label is null, because
     * writeUTF throws and the catch swallows it.
     */
    public byte[] toBytes() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(playerName);
            dos.writeInt(level);
            dos.writeByte(slot);
            dos.writeByte(mode);
            dos.writeByte(group);
            dos.writeByte(rank);
            dos.writeByte(tier);
            dos.writeUTF(label);
            dos.flush();
            data = bos.toByteArray();
            dos.close();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * A short or corrupt array stops partway. Fields read before the failure are overwritten, and
     * the rest keep their previous values.
     */
    public void fromBytes(byte[] data) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(bis);
            playerName = reader.readUTF();
            level = reader.readInt();
            slot = reader.readByte();
            mode = reader.readByte();
            group = reader.readByte();
            rank = reader.readByte();
            tier = reader.readByte();
            label = reader.readUTF();
            reader.close();
            bis.close();
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }
}
