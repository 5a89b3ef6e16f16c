package app.core;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Shows up to three rows, each with its own command list, and runs the list that was picked. The
 * row matching selectedIndex cancels the menu.
 */
public class MenuPanel extends BaseWidget {

	public static final int MENU_SIZE = 3;
	int alignment;
	Vector[] itemLists = new Vector[MENU_SIZE];
	String[] labels;
	int[] showFlags;
	int firstIndex;
	int selectedIndex;

	/**
	 * labels and showFlags must each have at least MENU_SIZE entries, because rows 0 to 2 are
	 * indexed directly.
	 */
	MenuPanel(int alignment, Vector row0Items, Vector row1Items, Vector row2Items,
			String[] labels, int[] showFlags, int firstStringIndex, int selectedIndex) {
		this.alignment = alignment;
		this.itemLists[0] = row0Items;
		this.itemLists[1] = row1Items;
		this.itemLists[2] = row2Items;
		this.labels = labels;
		this.showFlags = showFlags;
		this.firstIndex = firstStringIndex;
		this.selectedIndex = selectedIndex;
		this.type = 19;
	}

	void runMenu(EventPage currentPage, CommandExecutor executor) {
		int[] activeRows;
		int visibleCount;
		int rowCount;
		int offsetY;
		int i, k, cursorIndex;
		int cancelIndex = 0;
		int textX;

		cancelIndex = selectedIndex;
		visibleCount = 0;
		activeRows = new int[MENU_SIZE];
		rowCount = MENU_SIZE;

		// trailing empty labels are not counted as rows
		while (true) {
			RPGMIDlet.instance.canvas.waitWhilePaused();
			if (labels[rowCount - 1].equals("")) {
				rowCount--;
			} else {
				break;
			}
		}

		// rows whose flag is not set are hidden; the cancel index moves with them
		for (i = 0; i < rowCount; i++) {
			// A flag value of n reads flagTable[n - 1], and 0 means the row is always shown. For
			// example, a flag of 3 tests flagTable[2].
			if (showFlags[i] == 0
					|| Game.instance.saveData.flagTable[showFlags[i] - 1]) {
				activeRows[visibleCount] = i;
				visibleCount++;
			} else {
				// cancelIndex is a position among the visible rows. For example, with
				// selectedIndex 2 and row 0 hidden, it becomes 1. If the cancel row itself is
				// hidden, it becomes -1 and every choice runs a command.
				if (cancelIndex == visibleCount) {
					cancelIndex = -1;
				} else if (cancelIndex > visibleCount) {
					cancelIndex--;
				}
				// This slot is not counted, so the next visible row overwrites it.
				activeRows[visibleCount] = i;
			}
		}

		// with every row hidden there is nothing to choose
		if (visibleCount == 0) {
			return;
		}

		offsetY = 0;
		// Alignment 0 puts the menu at the top, 1 centres it and 2 puts it at the bottom. For
		// example, a screen height of 320 with a panel height of 60 centred gives an offset of
		// 130.
		switch (alignment) {
		case 0:
			offsetY = 0;
			break;
		case 1:
			offsetY = (TitleScreen.screenHeight - Game.instance.panelLayer
					.getHeight()) / 2;
			break;
		case 2:
			offsetY = TitleScreen.screenHeight
					- Game.instance.panelLayer.getHeight();
			break;
		}

		int rowLines[] = new int[MENU_SIZE];
		// Rows start 5 pixels below the panel top and are one line height apart.
		rowLines[0] = offsetY + (5 + 0 * TitleScreen.lineHeight);
		rowLines[1] = offsetY + (5 + 1 * TitleScreen.lineHeight);
		rowLines[2] = offsetY + (5 + 2 * TitleScreen.lineHeight);
		cursorIndex = 0;

		// The text starts 4 pixels to the right of the cursor sprite.
		textX = 4 + Game.instance.cursorSprite.getWidth();
		for (;;) {
			int key;

			RPGMIDlet.instance.canvas.waitWhilePaused();
			Game.instance.drawBackground();

			TextBox.drawBackgroundBar(0, offsetY, TitleScreen.screenWidth);

			Game.instance.graphics.setColor(TitleScreen.colorTitle);

			key = Game.instance.getKeyState();

			for (k = 0; k < visibleCount; k++) {
				if (!labels[activeRows[k]].equals("")) {
					if (cursorIndex == k) {
						Game.instance.cursorSprite.setPosition(0,
								rowLines[k]);
						Game.instance.cursorSprite.paint(Game.instance.graphics);
					}
					Game.instance.graphics.drawString(labels[activeRows[k]],
							textX, rowLines[k], 0);
				}
			}

			switch (key) {
			case GameCanvas.UP_PRESSED:
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = visibleCount - 1;
				break;
			case GameCanvas.DOWN_PRESSED:
				cursorIndex = (cursorIndex + 1) % visibleCount;
				break;
			}

			if (key == GameCanvas.FIRE_PRESSED) {
				// The frame is closed before the commands run, so they start from a finished
				// frame.
				Game.instance.clearKeys();
				// Choosing the cancel row returns without running anything.
				if (cursorIndex != cancelIndex) {
					Vector chosen = itemLists[activeRows[cursorIndex]];
					if (chosen != null) {
						dispatchSelection(chosen, executor);
					}
				}
				return;
			}
			// This sleep caps the loop at roughly ten polls per second.
			TitleScreen.sleep(100);
			Game.instance.flushScreen();
		}
	}

	void dispatchSelection(Vector choicePage, CommandExecutor executor) {
		executor.execute(choicePage);
	}
}
