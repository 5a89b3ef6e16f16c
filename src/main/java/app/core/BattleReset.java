/*
 * Widget whose reset shows a full-screen text page built from the stored entries and strings, then
 * empties the shared image and data caches, requests garbage collection and refreshes the game.
 */
package app.core;

import current.RPGMIDlet;

import java.util.Vector;

public class BattleReset extends BaseWidget {
    String title;
    String subtitle;
    String message;
    String hint;
    String caption;
    String footer;
    Vector entries;
    int width;
    int height;

    /**
     * Only stores its arguments; nothing is shown until reset runs.
     */
    BattleReset(Vector entries, String title, String subtitle, String message, String hint, String caption, String footer, int width, int height) {
        this.entries = entries;
        this.width = width;
        this.height = height;
        this.title = title;
        this.subtitle = subtitle;
        this.message = message;
        this.hint = hint;
        this.caption = caption;
        this.footer = footer;
        // widget type used by the base class
        type = 3;
    }

    @Override  // override base widget method
    void reset() {
        // The screen is sized from TitleScreen's static screen dimensions, while the width and
        // height given here are passed along with the entries.
        TextScreen sc =
          new TextScreen(TitleScreen.screenWidth, TitleScreen.screenHeight, 
             entries, width, height, 
             title, subtitle, message, hint, caption, footer);
        sc.show();
        // Clearing the local reference makes the screen unreachable before System.gc runs.
        sc = null;
        RPGMIDlet.instance.resources.images.clear();
        RPGMIDlet.instance.resources.data.clear();
        
        System.gc();
        Game.instance.refresh();
    }
}
