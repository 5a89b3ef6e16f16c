/*
 * Reads one animation frame from the stream and holds its duration, flags, hitboxes and a list of
 * placed parts. paintParts draws those parts through the owning AnimSprite, and collides tests an
 * object rectangle against the hitboxes.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Frame {

	public short duration;
	public boolean needsBuffer;
	public int moveId;
	public byte shakeMode;
	public byte colorIndex;
	public Hitbox[] hitboxes;
	public short[] partIndices;
	public short[] offsetsX;
	public short[] offsetsY;
	public byte[] partFlags;

	public static int[] COLORS = new int[] { 0x00000000, 0x00FFFFFF, 0x00FF0000,
			0x000000FF, 0x0000FF00, 0x00FFFF00 };

	public Frame(DataInputStream stream) {
		read(stream);
	}

	public void read(DataInputStream stream) {
		try {
			duration = stream.readShort();
			needsBuffer = stream.readBoolean();
			moveId = stream.readInt();
			shakeMode = stream.readByte();
			colorIndex = stream.readByte();
			hitboxes = new Hitbox[stream.readShort()];
			for (int i = 0; i < hitboxes.length; i++) {
				hitboxes[i] = new Hitbox(stream);
			}
			// The four part arrays share one length, so position i in each describes the same
			// placed part: its index into the sprite's parts, its x and y offset, and its
			// transform flag byte.
			partIndices = new short[stream.readShort()];
			offsetsX = new short[partIndices.length];
			offsetsY = new short[partIndices.length];
			partFlags = new byte[partIndices.length];
			for (int i = 0; i < partIndices.length; i++) {
				partIndices[i] = stream.readShort();
				offsetsX[i] = stream.readShort();
				offsetsY[i] = stream.readShort();
				partFlags[i] = stream.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void paintParts(Graphics g, AnimSprite s, int x, int y, int orientation) {
		// Walks backwards so the first listed part is drawn last and ends up on top.
		for (int i = partIndices.length - 1; i >= 0; i--) {
			Part part = s.parts[partIndices[i]];
			part.paint(g, s, x, y, offsetsX[i], offsetsY[i],
					orientation, partFlags[i]);
		}
	}

	public int getColor() {
		// colorIndex 1 to 6 selects COLORS[0] to COLORS[5]; 0, negatives and larger values give
		// -1.
		if (colorIndex > 0 && colorIndex <= COLORS.length) {
			return COLORS[colorIndex - 1];
		}
		return -1;
	}

	public boolean collides(int origX, int origY, int objWidth, int objHeight,
			int viewX, int viewY) {

		// Each hitbox is shifted by viewX/viewY before the test, and the first overlap found
		// returns true.
		for (int i = 0; i < hitboxes.length; i++) {
			if (hitboxes[i].overlaps(origX, origY, objWidth, objHeight,
					hitboxes[i].x + viewX, hitboxes[i].y + viewY,
					hitboxes[i].width, hitboxes[i].height)) {
				return true;
			}
		}
		return false;
	}
}
