/*
 * Jolts a Graphics origin back and forth for a shake effect. Each shake call first resets the
 * translation to zero, then applies an offset chosen by mode and by whether step is even or odd.
 * isDone reports completion whenever step is a multiple of four.
 */
package app.sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ShakeEffect {
	/**
	 * Shared by every effect instance.
	 */
	static Random random = new Random();

	byte mode;
	short step;
	short offsetX;
	short offsetY;

	public ShakeEffect(byte mode) {
		this.mode = mode;
	}

	public void shake(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		// Modes 1 to 3 shift vertically by 1, 3 or 5 pixels and modes 4 to 6 horizontally; even
		// steps go negative and odd steps positive. Any other mode draws nothing and leaves step
		// at 0.
		switch (mode) {
		case 1: {
			if ((step % 2) == 0) {
				g.translate(0, -1);
			} else {
				g.translate(0, 1);
			}
			step++;
			break;
		}
		case 2: {
			if ((step % 2) == 0) {
				g.translate(0, -3);
			} else {
				g.translate(0, 3);
			}
			step++;
			break;
		}
		case 3: {
			if ((step % 2) == 0) {
				g.translate(0, -5);
			} else {
				g.translate(0, 5);
			}
			step++;
			break;
		}
		case 4: {
			if ((step % 2) == 0) {
				g.translate(-1, 0);
			} else {
				g.translate(1, 0);
			}
			step++;
			break;
		}
		case 5: {
			if ((step % 2) == 0) {
				g.translate(-3, 0);
			} else {
				g.translate(3, 0);
			}
			step++;
			break;
		}
		case 6: {
			if ((step % 2) == 0) {
				g.translate(-5, 0);
			} else {
				g.translate(5, 0);
			}
			step++;
			break;
		}
		case 7: {
			if ((step % 2) == 0) {
				// Java's % keeps the sign of nextInt, so each offset falls in -1..1 here, -3..3 in
				// mode 8 and -5..5 in mode 9; the following odd step applies the negation of the
				// same pair.
				offsetX = (short) (random.nextInt() % 2);
				offsetY = (short) (random.nextInt() % 2);
				g.translate(offsetX, offsetY);
			} else {
				g.translate(-offsetX, -offsetY);
			}
			step++;
			break;
		}
		case 8: {
			if ((step % 2) == 0) {
				offsetX = (short) (random.nextInt() % 4);
				offsetY = (short) (random.nextInt() % 4);
				g.translate(offsetX, offsetY);
			} else {
				g.translate(-offsetX, -offsetY);
			}
			step++;
			break;
		}
		case 9: {
			if ((step % 2) == 0) {
				offsetX = (short) (random.nextInt() % 6);
				offsetY = (short) (random.nextInt() % 6);
				g.translate(offsetX, offsetY);
			} else {
				g.translate(-offsetX, -offsetY);
			}
			step++;
			break;
		}
		}
	}

	public boolean isDone() {
		// Returns true after four calls, when step is 4; a mode outside 1..9 never advances step,
		// so it reports done at once.
		if ((step % 4) == 0) {
			return true;
		}
		return false;
	}
}
