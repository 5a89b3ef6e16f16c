/*
 * The constructor gathers the strings into header and notes arrays so show can draw each group in
 * a loop. show then redraws the whole page every frame until a key is down. Each frame it waits
 * out any pause, clears the screen to black, and draws the header centred at the top. Next come
 * the filled box with as many entries as fit, the notes under the box and the footer at the
 * bottom, and then it flushes.
 */
package app.core;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen text page: the title and subtitle at the top, the lines of entries in a box of
 * width x height in the middle, the message, hint and caption under it and the footer at the
 * bottom, until a key is pressed.
 */
public class TextScreen {
    int screenW;
    int screenH;
    Vector entries;
    int width;
    int height;
    String[] header;
    String[] notes;
    String footer;

    TextScreen(int screenW, int screenH, Vector entries, int width, int height, String title, String subtitle,
            String message, String hint, String caption, String footer) {
        this.screenW = screenW;
        this.screenH = screenH;
        // A null list becomes an empty Vector, so the entry loop draws nothing instead of failing.
        this.entries = entries == null ? new Vector() : entries;
        this.width = width;
        this.height = height;
        this.header = new String[]{title, subtitle};
        this.notes = new String[]{message, hint, caption};
        this.footer = footer;
    }

    void show() {
        Graphics g = Game.instance.graphics;
        int lineH = TitleScreen.lineHeight;
        // The box is centred on the screen: with screenW 176 and width 160, boxX is 8.
        int boxX = (screenW - width) / 2;
        int boxY = (screenH - height) / 2;
        // Keys are cleared first, so only input after the page appears ends the loop.
        Game.instance.clearKeys();
        while (Game.instance.getKeyState() == 0) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            g.setColor(TitleScreen.COLOR_BLACK);
            g.fillRect(0, 0, screenW, screenH);
            g.setColor(TitleScreen.colorHighlight);
            for (int i = 0; i < header.length; i++) {
                g.drawString(header[i], screenW / 2, 4 + i * lineH, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(TitleScreen.colorFill);
            g.fillRect(boxX, boxY, width, height);
            g.setColor(TitleScreen.colorTitle);
            // An entry is drawn only if its whole line fits inside the box height. With lineH 16
            // and height 50, three lines are drawn (48 ≤ 50), and a fourth would need 64.
            for (int i = 0; i < entries.size() && (i + 1) * lineH <= height; i++) {
                g.drawString((String) entries.elementAt(i), boxX + 4, boxY + i * lineH, 0);
            }
            g.setColor(TitleScreen.colorHint);
            for (int i = 0; i < notes.length; i++) {
                // The notes start 4 pixels below the box's bottom edge, one line height apart.
                g.drawString(notes[i], screenW / 2, boxY + height + 4 + i * lineH, Graphics.TOP | Graphics.HCENTER);
            }
            // The footer's top sits one line height above the screen's bottom edge.
            g.drawString(footer, screenW / 2, screenH - lineH, Graphics.TOP | Graphics.HCENTER);
            Game.instance.flushScreen();
            // The 50 ms pause caps redrawing at about twenty frames a second.
            TitleScreen.sleep(50);
        }
        // Keys are cleared again so the press that closed the page is not seen by the next screen.
        Game.instance.clearKeys();
    }
}
