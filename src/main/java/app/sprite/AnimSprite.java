/*
 * Loads an animated sprite from a binary resource and draws its current frame. readFrom fills in
 * the size, image sheets, parts, frames, clip flag and frame sequences. The constructor then
 * builds frameOrder, the play order that nextFrame, previousFrame and getCurrentFrame walk
 * through. Each Frame paints its Parts, and each Part draws one region of an ImageSheet. paintAt
 * can send that drawing through an off-screen buffer so the pixels can be recoloured with the
 * tint, and static helpers find the resource by id or name and step shake effects on a Graphics.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.png.ImageSheet;

public class AnimSprite {

	public short width;
	public short height;
	public ImageSheet[] images;
	public Frame[] frames;
	public Part[] parts;
	public boolean clipped;
	/**
	 * Each element is a short[frameCount][3] table read from the stream; only column 0, a frame
	 * index, is used here, by the constructor.
	 */
	Vector sequences;
	public int x;
	public int y;
	public int offsetX;
	public int offsetY;
	public int frameIndex;
	/**
	 * Frame indices in playback order; frameIndex is a position in this array, not an index into
	 * frames.
	 */
	public short[] frameOrder;
	public boolean visible;
	public boolean looping = true;
	public boolean dirty;
	public AnimSprite parent;
	public boolean bordered;
	public boolean locked;
	public boolean tinted;
	public boolean useBuffer;
	public boolean buffered;
	public byte blendMode;
	/**
	 * buffer, bufferGraphics and pixels (width*height ints) are created together by ensureBuffer.
	 */
	public Image buffer;
	public Graphics bufferGraphics;
	public int[] pixels;
	/**
	 * All bits set by default, so OR blending yields all ones, AND blending leaves a pixel
	 * unchanged, and untinted replacement gives opaque white-equivalent all-ones pixels.
	 */
	public int tint;
	public int orientation;

	public AnimSprite(DataInputStream stream, String imageFolderPath) {
		width = 100;
		height = 100;
		visible = true;
		buffered = true;
		tint = 0xFFFFFFFF;
		orientation = Sprite.TRANS_NONE;
		readFrom(stream, imageFolderPath);
		// The first sequence's column 0 gives the play order; an empty first sequence, or no
		// sequences at all, falls back to 0, 1, ..., frames.length - 1.
		if (sequences.size() > 0) {
			short[][] seq = ((short[][]) sequences.firstElement());
			frameOrder = new short[seq.length];
			for (int i = 0; i < frameOrder.length; i++) {
				frameOrder[i] = seq[i][0];
			}
			if (frameOrder.length == 0) {
				frameOrder = new short[frames.length];
				for (int i = 0; i < frameOrder.length; i++) {
					frameOrder[i] = (short) i;
				}
			}
		} else {
			frameOrder = new short[frames.length];
			for (int i = 0; i < frameOrder.length; i++) {
				frameOrder[i] = (short) i;
			}
		}
	}

	/**
	 * Shares the images, frames, parts and sequences arrays with other instead of copying them;
	 * frameOrder is left unset, so setFrameOrder must be called before frames are stepped or
	 * painted.
	 */
	public AnimSprite(AnimSprite other) {
		width = 100;
		height = 100;
		visible = true;
		buffered = true;
		tint = 0xFFFFFFFF;
		orientation = Sprite.TRANS_NONE;
		width = other.width;
		height = other.height;
		images = other.images;
		frames = other.frames;
		parts = other.parts;
		clipped = other.clipped;
		sequences = other.sequences;
	}

	/**
	 * Stream layout: width, height, a byte count of image ids, a short count of parts, a short
	 * count of frames, the clipped flag, then a byte count of sequences, each a name plus a short
	 * count of three-short rows.
	 */
	public void readFrom(DataInputStream stream, String imageFolderPath) {
		try {
			width = stream.readShort();
			height = stream.readShort();
			images = new ImageSheet[stream.readByte()];
			for (int i = 0; i < images.length; i++) {
				images[i] = ImageSheet.load(
						stream.readInt(),
						imageFolderPath + "imagecontent/");
			}
			parts = new Part[stream.readShort()];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new Part(stream);
			}
			frames = new Frame[stream.readShort()];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = new Frame(stream);
			}
			clipped = stream.readBoolean();
			sequences = new Vector();
			byte seqCount = stream.readByte();
			for (int i = 0; i < seqCount; i++) {
				// The sequence name is read only to move past it in the stream.
				stream.readUTF();
				short frameCount = stream.readShort();
				short[][] seq = new short[frameCount][3];
				for (int j = 0; j < frameCount; j++) {
					seq[j][0] = stream.readShort();
					seq[j][1] = stream.readShort();
					seq[j][2] = stream.readShort();
				}
				sequences.addElement(seq);
			}

		} catch (IOException e) {
			// On a read failure the trace is printed and every field not yet read keeps its
			// previous value.
			e.printStackTrace();
		}
	}

	/**
	 * Resets to the start because the old position may lie past the end of the new array.
	 */
	public void setFrameOrder(short[] newOrder) {
		frameOrder = newOrder;
		frameIndex = 0;
	}

	public void nextFrame() {
		// Wraps to the start: with 4 entries, index 3 becomes (3 + 1) % 4 = 0.
		frameIndex = Math.abs(frameIndex + 1) % frameOrder.length;
	}

	public void previousFrame() {
		// Adding the length keeps the operand non-negative: with 4 entries, index 0 becomes (-1 +
		// 4) % 4 = 3.
		frameIndex = Math.abs((frameIndex - 1) + frameOrder.length)
				% frameOrder.length;
	}

	public int getCurrentDuration() {
		return getCurrentFrame().duration;
	}

	public void setFrameIndex(int index) {
		frameIndex = index;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public Frame getCurrentFrame() {
		return frames[frameOrder[frameIndex]];
	}

	/**
	 * Walks the play order, adding up durations from start, and returns the frame index (not the
	 * position) whose span holds t. With durations 100 and 50 and start 0, t = 120 falls in the
	 * second span. If t is before start or past the end, it returns -1.
	 */
	public int findFrameAt(int start, long t) {
		for (int i = 0; i < frameOrder.length; i++) {
			int duration = frames[frameOrder[i]].duration;
			if (t >= start && t < start + duration) {
				return frameOrder[i];
			}
			start += duration;
		}
		return -1;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Stores p as parent and copies this sprite's position and offset onto p.
	 */
	public void attachChild(AnimSprite p) {
		parent = p;
		parent.setPosition(this.x, this.y);
		parent.setOffset(this.offsetX, this.offsetY);
	}

	public void setOffset(int ox, int oy) {
		offsetX = ox;
		offsetY = oy;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public boolean isVisible() {
		return visible;
	}

	public void paintAt(Graphics g, int x1, int y1) {
		if (visible) {
			// The caller's clip is saved so it can be put back after clipping to this sprite's
			// box.
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipWidth = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			if (clipped) {
				g.setClip(offsetX, offsetY, width, height);
			}
			Frame frame = getCurrentFrame();
			// A frame flagged needsBuffer, or useBuffer, routes drawing through the off-screen
			// image, but only while buffered is on; the same test guards each of the three stages.
			if (buffered && (frame.needsBuffer || useBuffer)) {
				ensureBuffer();
				// Clears the buffer with its Graphics' current colour, which for a new MIDP image
				// is black; that opaque black is what the pixel loop treats as empty.
				bufferGraphics.fillRect(0, 0, buffer.getWidth(),
						buffer.getHeight());
			}
			if (buffered && (frame.needsBuffer || useBuffer)) {
				frame.paintParts(bufferGraphics, this, 0, 0, orientation);
			} else {
				frame.paintParts(g, this, offsetX, offsetY, orientation);
			}
			if (buffered && (frame.needsBuffer || useBuffer)) {
				buffer.getRGB(pixels, 0, width, 0, 0, width, height);
				for (int i = 0; i < pixels.length; i++) {
					// Pixels still exactly opaque black become fully transparent, so any part
					// pixel of that exact colour is dropped too.
					if (pixels[i] == 0xFF000000) {
						pixels[i] = 0;
					} else {
						// tinted picks a bitwise blend by blendMode, and other modes leave the
						// pixel as drawn; without tinted, every drawn pixel becomes the tint
						// colour, giving a solid silhouette.
						if (tinted) {
							if (blendMode == 0) { // OR with tint
								pixels[i] |= tint;
							} else if (blendMode == 1) { // AND with tint
								pixels[i] &= tint;
							}
						} else {
							pixels[i] = tint;
						}
					}
				}
				// processAlpha is true so the zeroed pixels show through.
				g.drawRGB(pixels, 0, buffer.getWidth(), offsetX, offsetY,
						buffer.getWidth(), buffer.getHeight(), true);
			}

			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
	}

	public void draw(Graphics g) {
		paintAt(g, 0, 0);
	}

	public static void updateEffects(Graphics g, Vector shake) {
		// Iterates backwards so removing a finished effect does not skip the next one.
		for (int i = shake.size() - 1; i >= 0; i--) {
			ShakeEffect s = (ShakeEffect) shake.elementAt(i);
			s.shake(g);
			if (s.isDone()) {
				shake.removeElementAt(i);
			}
		}
	}

	/**
	 * Created once at the current width and height; later size changes do not resize it.
	 */
	void ensureBuffer() {
		if (buffer == null) {
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
			pixels = new int[width * height];
		}
	}

	public void setUseBuffer(boolean buffer) {
		useBuffer = buffer;
	}

	/**
	 * Makes the buffer ready; the tint only affects drawing on the buffered path.
	 */
	public void setTint(int argb) {
		tint = argb;
		ensureBuffer();
	}

	public int getTotalDuration() {
		int total = 0;
		for (int i = 0; i < frameOrder.length; i++) {
			// Sums in play order, so a frame listed twice in frameOrder counts twice.
			total += getDuration(frameOrder[i]);
		}
		return total;
	}

	public int getDuration(int index) {
		return frames[index].duration;
	}

	/**
	 * Sums frames by raw index from 'from' (inclusive) to 'to' (exclusive), ignoring frameOrder.
	 */
	public int getDurationRange(int from, int to) {
		int total = 0;
		for (int i = from; i < to; i++) {
			total += getDuration(i);
		}
		return total;
	}

	/**
	 * Width and height swap for the quarter-turn orientations listed in isRotated.
	 */
	public int getWidth() {
		if (isRotated()) {
			return height;
		}
		return width;
	}

	public int getHeight() {
		if (isRotated()) {
			return width;
		}
		return height;
	}

	private boolean isRotated() {
		switch (orientation) {
		case Sprite.TRANS_MIRROR_ROT270:
		case Sprite.TRANS_ROT90:
		case Sprite.TRANS_ROT270:
		case Sprite.TRANS_MIRROR_ROT90:
			return true;
		default:
			return false;
		}
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getLeft() {
		// Treats x as the centre; integer division means width 101 gives x - 50.
		return x - (width / 2);
	}

	public int getTop() {
		return y - (height / 2);
	}

	public int getFrameCount() {
		return frames.length;
	}

	public static AnimSprite loadSpriteById(int id) {
		return loadSpriteFromPath(String.valueOf(id), "/animation/newsprite/");
	}

	public static AnimSprite loadSpriteByName(String name) {
		return loadSpriteFromPath(name, "/animation/newsprite/");
	}

	public static AnimSprite loadSpriteByIdPath(int id, String rawPath) {
		return loadSpriteFromPath(String.valueOf(id), rawPath);
	}

	/**
	 * Looks up path + name as a classpath resource and reads image sheets from path +
	 * "imagecontent/". If the resource is missing, it prints the name and returns null.
	 */
	public static AnimSprite loadSpriteFromPath(String name, String path) {
		InputStream is = Runtime.getRuntime().getClass()
				.getResourceAsStream(path + name);
		if (is != null) {
			DataInputStream fis = new DataInputStream(is);
			AnimSprite sprite = new AnimSprite(fis, path);
			try {
				fis.close();
				is = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return sprite;
		}
		System.out.println("newsprite error " + name);
		return null;
	}

}
