/*
 * Draws one image-sheet region for a frame. A Part names an ImageSheet in the sprite and a region
 * of that sheet. paint takes the frame's per-part offset and flag byte, mirrors or rotates the
 * offset inside the sprite's box to match the sprite's orientation, and merges the flag byte with
 * that orientation into one Sprite transform. It then draws the region with Graphics.drawRegion if
 * the result reaches the clip.
 */
package app.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.png.FrameHeader;
import app.png.ImageSheet;

public class Part {

	/**
	 * Indexes the owning sprite's images array; regionIndex then indexes that sheet's frames
	 * array.
	 */
	public byte imageIndex;
	public short regionIndex;

	public Part(DataInputStream stream) {
		read(stream);
	}

	public void read(DataInputStream stream) {
		try {
			imageIndex = stream.readByte();
			regionIndex = stream.readShort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * flags is a Sprite transform constant for the part itself; x1/y1 are where the sprite's box
	 * starts on g, and offsetX/offsetY place the part inside that box before orientation.
	 */
	public void paint(Graphics g, AnimSprite s, int x1, int y1, int offsetX,
			int offsetY, int orientation, int flags) {

		int offsetX1 = offsetX;
		int offsetY1 = offsetY;
		ImageSheet sourceImage = s.images[imageIndex];
		FrameHeader frameHeader = sourceImage.frames[regionIndex];

		if (orientation == Sprite.TRANS_MIRROR ) {
		// Under TRANS_MIRROR the part's left edge is reflected across the sprite's width. With
		// width 100, offsetX 10 and sizeX 20 this gives 100 - 10 - 20 = 70. When flags themselves
		// turn the part a quarter, its drawn width is sizeY, so sizeY is subtracted instead.
		if(isRotatedTransform(flags)){
			offsetX1 = s.getWidth() - offsetX - frameHeader.sizeY;
			offsetY1 = offsetY;
		}
		else{
			offsetX1 = s.getWidth() - offsetX - frameHeader.sizeX;
			offsetY1 = offsetY;
		}
		} else if (orientation == Sprite.TRANS_ROT90) {
			// Under TRANS_ROT90 the axes swap: x is measured back from the right edge using
			// offsetY, and y takes offsetX; the extent subtracted is sizeX when flags turn the
			// part and sizeY otherwise.
			if(isRotatedTransform(flags)){
			offsetX1 = s.getWidth() - offsetY - frameHeader.sizeX;
			offsetY1 = offsetX;
			}
			else{
				offsetX1 = s.getWidth() - offsetY - frameHeader.sizeY;
				offsetY1 = offsetX;
			}
		} else if (orientation == Sprite.TRANS_ROT180) {
			// Under TRANS_ROT180 both axes are reflected; s.getWidth and s.getHeight already
			// follow the sprite's orientation, so no swap is needed here.
			if (isRotatedTransform(flags)) {
				offsetX1 = s.getWidth() - offsetX - frameHeader.sizeY;
				offsetY1 = s.getHeight() - offsetY - frameHeader.sizeX;	
			}
			else{
				offsetX1 = s.getWidth() - offsetX - frameHeader.sizeX;
				offsetY1 = s.getHeight() - offsetY - frameHeader.sizeY;	
			}
			
		} else if (orientation == Sprite.TRANS_ROT270) {
			// Under TRANS_ROT270, x takes offsetY and y is measured up from the bottom using
			// offsetX, with the swapped extent chosen by whether flags turn the part.
			if(isRotatedTransform(flags)){
			offsetX1 = offsetY;
			offsetY1 = s.getHeight() - frameHeader.sizeY - offsetX;
			}
			else{
				offsetX1 = offsetY;
				offsetY1 = s.getHeight() - frameHeader.sizeX - offsetX;
			}
		}else if (orientation == Sprite.TRANS_MIRROR_ROT90) {
			// Under TRANS_MIRROR_ROT90 both coordinates come from the far edges: x from offsetY
			// and y from offsetX.
			if(isRotatedTransform(flags)){
			offsetX1 = s.getWidth() - offsetY - frameHeader.sizeX;
			offsetY1 = s.getHeight() - offsetX - frameHeader.sizeY;
			}
			else{
			offsetX1 = s.getWidth() - offsetY - frameHeader.sizeY;
			offsetY1 = s.getHeight() - offsetX - frameHeader.sizeX;
			}
		} else if (orientation == Sprite.TRANS_MIRROR_ROT180) {
			 // Under TRANS_MIRROR_ROT180, x is kept and y is reflected from the bottom.
			 if(isRotatedTransform(flags)){
			offsetX1 = offsetX;
			offsetY1 = s.getHeight() - offsetY - frameHeader.sizeX;
			 }
			 else{
					offsetX1 = offsetX;
					offsetY1 = s.getHeight() - offsetY - frameHeader.sizeY;	 
				 
			 }
		} else if (orientation == Sprite.TRANS_MIRROR_ROT270) {
			 if(isRotatedTransform(flags)){
			// Under TRANS_MIRROR_ROT270, x and y simply swap and no size is subtracted, so both
			// flag cases give the same result.
			offsetX1 = offsetY;
			offsetY1 = offsetX;
			 }
			 else{
					offsetX1 = offsetY;
					offsetY1 = offsetX;				 
				 
			 }
		} else {
			// TRANS_NONE and any value not listed keep the offset as given.
			offsetX1 = offsetX;
			offsetY1 = offsetY;
		}

		 // The merged transform decides both how drawRegion turns the region and, when it swaps
		 // axes, which size is used as width and height in the clip test.
		 int transform = transformFlip(flags, orientation);
		int drawX = offsetX1 + x1;
		int drawY = offsetY1 + y1;
		boolean rotated = isRotatedTransform(transform);
		if (isInClip(g, drawX, drawY, rotated ? frameHeader.sizeY : frameHeader.sizeX,
				rotated ? frameHeader.sizeX : frameHeader.sizeY)) {
			// Anchor 0 is taken by drawRegion as top-left, so drawX and drawY are the corner of
			// the region after the transform.
			g.drawRegion(sourceImage.getImage(), frameHeader.offsetX,
					frameHeader.offsetY, frameHeader.sizeX, frameHeader.sizeY,
					transform, drawX, drawY, 0);
		}

	}

	boolean isInClip(Graphics g, int x, int y, int w, int h) {
		// Coarse cull on the drawn size. With clipX 0 and w 20, any x from -20 up to
		// clipWidth − 1 passes.
		if (x >= g.getClipX() - w && x < g.getClipX() + g.getClipWidth()) {
			if (y >= g.getClipY() - h && y < g.getClipY() + g.getClipHeight()) {
				return true;
			}
		}
		return false;
	}
	

	// True for transforms that swap width and height.
	boolean isRotatedTransform(int transform){
		switch(transform){
		case Sprite.TRANS_MIRROR_ROT270:
		case Sprite.TRANS_ROT90:
		case Sprite.TRANS_ROT270:
		case Sprite.TRANS_MIRROR_ROT90:
			return true;
			default:
				return false;
		}
	}
	
	// Combines a part's own transform with the sprite's orientation.
	int transformFlip(int flipType, int currentTransform) {
		// A flag of TRANS_NONE passes the orientation through unchanged; any flag or orientation
		// not listed gives TRANS_NONE. For example, a TRANS_MIRROR part on a TRANS_MIRROR sprite
		// gives TRANS_NONE, since the two mirrors cancel.
		switch (flipType) {
		case Sprite.TRANS_NONE:
			return currentTransform;
		case Sprite.TRANS_MIRROR_ROT180:
			switch (currentTransform) {
			case Sprite.TRANS_NONE:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR;
			default:
				return Sprite.TRANS_NONE;
			}
		case Sprite.TRANS_MIRROR:
			switch (currentTransform) {
			case Sprite.TRANS_NONE:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR_ROT180;
			default:
				return Sprite.TRANS_NONE;
			}
		case Sprite.TRANS_ROT180:
			switch (currentTransform) {
			case Sprite.TRANS_NONE:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_NONE;
			default:
				return Sprite.TRANS_NONE;
			}
		case Sprite.TRANS_MIRROR_ROT270:
			switch (currentTransform) {
			case Sprite.TRANS_NONE:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR_ROT90;
			default:
				return Sprite.TRANS_NONE;
			}
		case Sprite.TRANS_ROT90:
			switch (currentTransform) {
			case Sprite.TRANS_NONE:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_ROT270;
			default:
				return Sprite.TRANS_NONE;
			}
		case Sprite.TRANS_ROT270:
			switch (currentTransform) {
			case Sprite.TRANS_NONE:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_MIRROR_ROT270;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_ROT90;
			default:
				return Sprite.TRANS_NONE;
			}
		case Sprite.TRANS_MIRROR_ROT90:
			switch (currentTransform) {
			case Sprite.TRANS_NONE:
				return Sprite.TRANS_MIRROR_ROT90;
			case Sprite.TRANS_MIRROR:
				return Sprite.TRANS_ROT270;
			case Sprite.TRANS_ROT90:
				return Sprite.TRANS_MIRROR_ROT180;
			case Sprite.TRANS_ROT270:
				return Sprite.TRANS_MIRROR;
			case Sprite.TRANS_MIRROR_ROT180:
				return Sprite.TRANS_ROT90;
			case Sprite.TRANS_MIRROR_ROT90:
				return Sprite.TRANS_NONE;
			case Sprite.TRANS_MIRROR_ROT270:
				return Sprite.TRANS_ROT180;
			case Sprite.TRANS_ROT180:
				return Sprite.TRANS_MIRROR_ROT270;
			default:
				return Sprite.TRANS_NONE;
			}
		default:
			return Sprite.TRANS_NONE;
		}
	}

}
