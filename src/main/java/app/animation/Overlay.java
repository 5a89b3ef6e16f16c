package app.animation;

import javax.microedition.lcdui.Graphics;

/**
 * The scene that an animation plays over: drawn behind and in front of its sprites.
 */
public interface Overlay {
    /**
     * Game draws the battle background and units here, and the HUD in front.
     */
    void drawBackground(Graphics g);

    void drawForeground(Graphics g);
}
