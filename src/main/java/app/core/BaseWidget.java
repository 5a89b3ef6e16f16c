package app.core;

import current.RPGMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * The base of every event command: its type code, and the screen transitions that the commands
 * and the title share.
 */
public class BaseWidget {
    public static StringBuffer pathBuffer = new StringBuffer();
    int type;

    void reset() {
    }

    /**
     * Closes the screen in steps blinds: each step blacks out one more row of every five.
     */
    public static void playEffect(int steps) {
        TitleScreen canvas = RPGMIDlet.instance.canvas;
        int[] rows = new int[TitleScreen.screenHeight];
        markBlindRows(rows, 0);
        // With rows rotating by one per call, five steps black out every row. Fewer steps leave
        // stripes.
        for (int k = 0; k < steps; k++) {
            drawCellsAt(0, 0, canvas.graphics, rows);
            canvas.flushGraphics();
            TitleScreen.sleep(100);
        }
    }

    /**
     * Marks one row of every five, starting at row phase, as the rows the next drawCellsAt covers.
     */
    public static void markBlindRows(int[] rows, int phase) {
        for (int r = 0; r < rows.length; r++) {
            rows[r] = (r + phase) % 5 == 0 ? 1 : 0;
        }
    }

    /**
     * Blacks out the marked rows inside the area x, y from the screen's edges, then moves the marks
     * down one row, so that five calls in a row cover the whole area.
     */
    public static void drawCellsAt(int x, int y, Graphics g, int[] rows) {
        g.setColor(TitleScreen.COLOR_BLACK);
        // Rows closer than y to the top or bottom stay untouched. x is kept as a margin on both
        // sides.
        for (int r = y; r < rows.length - y; r++) {
            if (rows[r] != 0) {
                g.fillRect(x, r, TitleScreen.screenWidth - 2 * x, 1);
            }
        }
        int last = rows[rows.length - 1];
        // arraycopy within one array copies as if through a temporary, so the overlapping shift is
        // exact.
        System.arraycopy(rows, 0, rows, 1, rows.length - 1);
        rows[0] = last;
    }
}
