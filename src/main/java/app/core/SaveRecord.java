package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Fixed binary layout: UTF map name, int map index, five bytes, UTF label. toBytes and fromBytes must list
 * the fields in the same order.
 */
public class SaveRecord {
    String mapName;
    int mapIndex;
    byte playerX;
    byte playerY;
    byte facing;
    byte rank;
    byte tier;
    String label;

    public SaveRecord() {
    }

    public SaveRecord(String mapName, int mapIndex, byte playerX, byte playerY, byte facing, byte rank, byte tier, String label) {
        this.mapName = mapName;
        this.mapIndex = mapIndex;
        this.playerX = playerX;
        this.playerY = playerY;
        this.facing = facing;
        this.rank = rank;
        this.tier = tier;
        this.label = label;
    }

    /**
     * Returns null if writing fails. This also happens when mapName or label is null, because
     * writeUTF throws and the catch swallows it.
     */
    public byte[] toBytes() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(mapName);
            dos.writeInt(mapIndex);
            dos.writeByte(playerX);
            dos.writeByte(playerY);
            dos.writeByte(facing);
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
            mapName = reader.readUTF();
            mapIndex = reader.readInt();
            playerX = reader.readByte();
            playerY = reader.readByte();
            facing = reader.readByte();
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
