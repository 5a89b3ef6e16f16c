/*
 * Reads one typed rectangle from the stream and tests two rectangles for overlap.
 */
package app.sprite;

import java.io.DataInputStream;

public class Hitbox {

	public byte type;
	public short x;
	public short y;
	public short width;
	public short height;

	public Hitbox(DataInputStream stream) {
		read(stream);
	}

	public void read(DataInputStream stream) {
		try {
			type = stream.readByte();
			x = stream.readShort();
			y = stream.readShort();
			width = stream.readShort();
			height = stream.readShort();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2,
			int w2, int h2) {
		boolean result = false;
		// Edges count as touching: a box at x 0 with width 10 and one at x 10 overlap, because 10
		// >= 10.
		if (x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1) {
			result = true;
		}
		return result;
	}

}
