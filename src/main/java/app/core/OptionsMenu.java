/*
 * Draws and drives a six-row options screen: sound on or off, a volume bar, entries that open the
 * controls list, the about text and the version text, and an entry that leaves. The constructor
 * caches the labels and loads the cursor and arrow sprites. runLoop then blocks, polling keys and
 * redrawing every 100 ms, until exitMenu clears running. A text entry runs one of the viewer loops
 * below, which block on the same canvas and return to runLoop when closed. Volume and sound state
 * are static, so they are shared with the static setSound, setVolume and getVolume helpers and
 * persist between menu instances.
 */
package app.core;

import current.RPGMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class OptionsMenu {
    /**
     * Shared level, starting at 80 from the static block. It is drawn as the bar and pushed to the
     * volume control when one exists.
     */
    private static int volume;
    public static boolean soundOn;
    final int zeroIndex;
    final int oneIndex;
    final int twoIndex;
    final int threeIndex;
    final int fourIndex;
    final int fiveIndex;
    /**
     * Number of rows; moveCursorDown wraps with it.
     */
    int itemCount;
    /**
     * Selected row, 0 to 5 in drawing order: music, volume, controls, about, version, main menu.
     */
    int cursor;
    /**
     * Supplied by the caller and moved with the cursor, 20 pixels right of and 2 pixels below the
     * selector.
     */
    Sprite titleSprite;
    Sprite selectorSprite;
    Sprite iconSprite;
    Sprite arrowSprite;
    /**
     * Arrow positions are relative to TitleScreen.offsetX and offsetY. The up arrow shares y 35
     * with the first text line of the viewers.
     */
    int upArrowX;
    int upArrowY;
    int downArrowX;
    int downArrowY;
    /**
     * Cleared by exitMenu; runLoop stops at its next check.
     */
    boolean running;
    Graphics graphics;
    TitleScreen canvas;
    /**
     * Derived from cursor by updateCursorPosition on each render; it stays 0 until the first
     * render.
     */
    int cursorY;
    LayerManager layers;
    /**
     * Null when no music player existed at initMenu time; volume changes then touch only the
     * static field.
     */
    VolumeControl volumeControl;
    /**
     * Consecutive presses in one direction grow the step by 1 each time, and a press the other way
     * resets it to 0.
     */
    int decreaseStep;
    int increaseStep;
    String musicLabel;
    String volumeLabel;
    String versionLabel;
    String aboutLabel;
    String controlsLabel;
    String mainMenuLabel;

    /**
     * Row indices and arrow positions are fixed here, and the labels are fetched once. initMenu
     * runs last, after canvas and graphics are stored, because it waits on the canvas and draws
     * through the sprites.
     */
    OptionsMenu(final Sprite titleSprite, final TitleScreen canvas, final Graphics graphics) {
        this.zeroIndex = 0;
        this.oneIndex = 1;
        this.twoIndex = 2;
        this.threeIndex = 3;
        this.fourIndex = 4;
        this.fiveIndex = 5;
        this.itemCount = 6;
        this.cursor = 0;
        this.upArrowX = 163;
        this.upArrowY = 35;
        this.downArrowX = 163;
        this.downArrowY = 193;
        this.running = true;
        this.layers = new LayerManager();
        this.decreaseStep = 0;
        this.increaseStep = 0;
        this.musicLabel = GameText.getMusicLabel();
        this.volumeLabel = GameText.getVolumeLabel();
        this.versionLabel = GameText.getVersionLabel();
        this.aboutLabel = GameText.getAboutLabel();
        this.controlsLabel = GameText.getControlsLabel();
        this.mainMenuLabel = GameText.getMainMenuLabel();
        this.canvas = canvas;
        this.graphics = graphics;
        this.titleSprite = titleSprite;
        this.initMenu();
    }

    public void initMenu() {
        // The control is taken from whatever musicPlayer holds at this moment.
        if (SoundManager.musicPlayer != null) {
            this.volumeControl = (VolumeControl)((Controllable)SoundManager.musicPlayer).getControl("VolumeControl");
        }
        // Waits for all keys to be released, so a key still held from the previous screen is not
        // read by handleKeys as a menu command.
        TitleScreen.waitKeysReleased(this.canvas);
        this.loadSprites();
    }

    public void loadSprites() {
        try {
            // If any image fails to load, the trace is printed and the rest of the setup is
            // skipped. Later sprites stay null and the layers are only partly filled.
            final Image cursorImage = Image.createImage("/images/system/title_systemcursor.png");
            this.selectorSprite = new Sprite(cursorImage);
            final Image arrowImage = Image.createImage("/images/system/arrow.png");
            // Frames are 11 by 7 pixels; frame 0 is drawn as the up arrow and frame 1 as the down
            // arrow.
            this.arrowSprite = new Sprite(arrowImage, 11, 7);
            this.layers.setViewWindow(0, 0, 176, 200);
            // LayerManager paints earlier-appended layers on top, so titleSprite covers the
            // selector. The arrow is never appended; the viewers paint it directly.
            this.layers.append(this.titleSprite);
            this.layers.append(this.selectorSprite);
            ((Layer)this.selectorSprite).setPosition(0, this.cursorY);
            ((Layer)this.titleSprite).setPosition(20, this.cursorY + 2);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void runLoop() {
        // Order per frame: honour the pause, handle one key state, then redraw.
        while (this.running) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            this.handleKeys();
            this.render();
            TitleScreen.sleep(100);
        }
    }

    public void render() {
        // Must run before the sprites are placed, since both sprites follow cursorY.
        this.updateCursorPosition();
        this.graphics.setColor(TitleScreen.colorShadow);
        this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        ((Layer)this.selectorSprite).setPosition(0, this.cursorY);
        ((Layer)this.titleSprite).setPosition(20, this.cursorY + 2);
        this.layers.paint(this.graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        this.drawMenu();
        TitleScreen.clearLowerArea(this.graphics);
        ((GameCanvas)this.canvas).flushGraphics();
    }

    public void drawMenu() {
        this.graphics.setColor(TitleScreen.colorHighlight);
        this.graphics.drawString(this.musicLabel, 41 + TitleScreen.offsetX, 69 + TitleScreen.offsetY, 0);
        if (OptionsMenu.soundOn) {
            // One of two fixed strings, chosen by soundOn, is drawn beside the music label.
            this.graphics.drawString("\u5f00", 115 + TitleScreen.offsetX, 69 + TitleScreen.offsetY, 0);
        }
        else {
            this.graphics.drawString("\u5173", 115 + TitleScreen.offsetX, 69 + TitleScreen.offsetY, 0);
        }
        this.graphics.drawString(this.volumeLabel, 41 + TitleScreen.offsetX, 87 + TitleScreen.offsetY, 0);
        this.graphics.setColor(4733454);
        this.graphics.drawRect(115 + TitleScreen.offsetX, 92 + TitleScreen.offsetY, 50, 7);
        this.graphics.setColor(5639951);
        this.graphics.fillRect(115 + TitleScreen.offsetX, 92 + TitleScreen.offsetY, 50, 7);
        this.graphics.setColor(15256174);
        // The filled width scales volume to the 50-pixel bar: volume 80 fills 80 * 50 / 100 = 40
        // pixels. Integer division floors, so volume 1 fills none.
        this.graphics.fillRect(115 + TitleScreen.offsetX, 92 + TitleScreen.offsetY, OptionsMenu.volume * 50 / 100, 7);
        this.graphics.setColor(TitleScreen.colorHighlight);
        this.graphics.drawString(this.controlsLabel, 41 + TitleScreen.offsetX, 105 + TitleScreen.offsetY, 0);
        this.graphics.drawString(this.aboutLabel, 41 + TitleScreen.offsetX, 123 + TitleScreen.offsetY, 0);
        this.graphics.drawString(this.versionLabel, 41 + TitleScreen.offsetX, 141 + TitleScreen.offsetY, 0);
        this.graphics.drawString(this.mainMenuLabel, 41 + TitleScreen.offsetX, 159 + TitleScreen.offsetY, 0);
    }

    // y coordinate of the selected menu row
    public void updateCursorPosition() {
        // Rows are 18 pixels apart, starting at 69, matching the y values that drawMenu uses. A
        // cursor outside 0 to 5 leaves cursorY unchanged.
        switch (this.cursor) {
            case 0: {
                this.cursorY = 69;
                break;
            }
            case 1: {
                this.cursorY = 87;
                break;
            }
            case 2: {
                this.cursorY = 105;
                break;
            }
            case 3: {
                this.cursorY = 123;
                break;
            }
            case 4: {
                this.cursorY = 141;
                break;
            }
            case 5: {
                this.cursorY = 159;
                break;
            }
        }
    }

    // key states: 2 up, 64 down, 4 left, 32 right, 256 fire
    public void handleKeys() {
        // Matches the whole key-state bitmask, so two keys held together match no case and are
        // ignored.
        switch (this.canvas.getKeyStates()) {
            case GameCanvas.UP_PRESSED: {
                this.moveCursorUp();
                // Busy-waits until every key is released, so one press moves the cursor once
                // however long it is held.
                while (this.canvas.getKeyStates() != 0) {}
                break;
            }
            case GameCanvas.DOWN_PRESSED: {
                this.moveCursorDown();
                while (this.canvas.getKeyStates() != 0) {}
                break;
            }
            case GameCanvas.LEFT_PRESSED: {
                this.decreaseVolume();
                while (this.canvas.getKeyStates() != 0) {}
                break;
            }
            case GameCanvas.RIGHT_PRESSED: {
                this.increaseVolume();
                while (this.canvas.getKeyStates() != 0) {}
                break;
            }
            case GameCanvas.FIRE_PRESSED:
            case TitleScreen.KEY_LEFT_SOFT: {
                this.activateItem();
                while (this.canvas.getKeyStates() != 0) {}
                break;
            }
            case TitleScreen.KEY_RIGHT_SOFT:
            case TitleScreen.KEY_STAR: {
                // No release wait here; runLoop ends at its next check.
                this.exitMenu();
                break;
            }
        }
    }

    public void moveCursorUp() {
        --this.cursor;
        if (this.cursor < 0) {
            // Wraps from row 0 to the last row, just as moveCursorDown wraps 5 back to 0.
            this.cursor = 5;
        }
    }

    public void moveCursorDown() {
        this.cursor = (this.cursor + 1) % this.itemCount;
    }

    /**
     * Acts only on the volume row. Example: starting from 80, three left presses give 79, 77 and
     * 74 as the step grows 1, 2, 3.
     */
    public void decreaseVolume() {
        if (this.cursor == 1) {
            this.increaseStep = 0;
            ++this.decreaseStep;
            OptionsMenu.volume -= this.decreaseStep;
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(OptionsMenu.volume);
                // The stored value becomes the level the control reports after setLevel;
                // VolumeControl limits levels to 0 to 100.
                OptionsMenu.volume = this.volumeControl.getLevel();
            }
            // This clamp is what bounds the value when there is no control.
            if (OptionsMenu.volume < 0) {
                OptionsMenu.volume = 0;
            }
        }
    }

    public void increaseVolume() {
        if (this.cursor == 1) {
            this.decreaseStep = 0;
            ++this.increaseStep;
            OptionsMenu.volume += this.increaseStep;
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(OptionsMenu.volume);
                OptionsMenu.volume = this.volumeControl.getLevel();
            }
            if (OptionsMenu.volume > 100) {
                OptionsMenu.volume = 100;
            }
        }
    }

    /**
     * Row 1 has no fire action; its value changes with left and right instead.
     */
    public void activateItem() {
        switch (this.cursor) {
            case 0: {
                OptionsMenu.soundOn = !OptionsMenu.soundOn;
                setSound(OptionsMenu.soundOn);
                break;
            }
            case 2: {
                this.showPairedList();
                break;
            }
            case 3: {
                this.showItemList();
                break;
            }
            case 4: {
                this.showMessageList();
                break;
            }
            case 5: {
                this.exitMenu();
                break;
            }
        }
    }

    public void showPairedList() {
        this.runStringMenuWithValues(GameText.getKeyHelp(), GameText.getTextColors());
    }

    public void showItemList() {
        this.runStringMenu(GameText.getAboutInfo());
    }

    public void showMessageList() {
        this.runMessageMenu(GameText.getVersionInfo());
    }

    public void exitMenu() {
        this.running = false;
    }

    /**
     * Scrolling viewer for a Vector of strings. It shows up to 165 / lineHeight rows starting at
     * idx, and up or down moves that window by one line. With lineHeight 18 and 12 items, 9 rows
     * show and idx ranges from 0 to 3. Fire, the right soft key or star closes it.
     */
    public void runVectorMenu(final Vector items) {
        TitleScreen.waitKeysReleased(this.canvas);
        int idx = 0;
        final int lineH = TitleScreen.lineHeight;
        final int count = items.size();
        final int visible = Math.min(165 / lineH, count);
        boolean interactive = true;
        while (interactive) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            // The key is read before the redraw, so a scroll appears in the same frame.
            final int key = this.canvas.getKeyStates();
            this.graphics.setColor(TitleScreen.colorShadow);
            this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            switch (key) {
                case GameCanvas.UP_PRESSED: {
                    if (--idx < 0) {
                        idx = 0;
                        break;
                    }
                    break;
                }
                case GameCanvas.DOWN_PRESSED: {
                    ++idx;
                    // Stops scrolling once the last item is on screen.
                    if (idx + visible > count) {
                        --idx;
                        break;
                    }
                    break;
                }
                case GameCanvas.FIRE_PRESSED:
                case TitleScreen.KEY_RIGHT_SOFT:
                case TitleScreen.KEY_STAR: {
                    interactive = false;
                    break;
                }
            }
            this.graphics.setColor(TitleScreen.colorHighlight);
            int i = 0;
            int itemIndex = idx;
            while (i < visible) {
                this.graphics.drawString((String)items.elementAt(itemIndex), 88 + TitleScreen.offsetX, i * lineH + TitleScreen.offsetY + 35, Graphics.TOP | Graphics.HCENTER);
                ++i;
                ++itemIndex;
            }
            // An arrow appears only when items lie beyond the window in that direction.
            if (idx + visible < count) {
                ((Layer)this.arrowSprite).setPosition(TitleScreen.offsetX + this.downArrowX, TitleScreen.offsetY + this.downArrowY);
                this.arrowSprite.setFrame(1);
                this.arrowSprite.paint(this.graphics);
            }
            if (idx > 0) {
                ((Layer)this.arrowSprite).setPosition(TitleScreen.offsetX + this.upArrowX, TitleScreen.offsetY + this.upArrowY);
                this.arrowSprite.setFrame(0);
                this.arrowSprite.paint(this.graphics);
            }
            TitleScreen.clearLowerArea(this.graphics);
            ((GameCanvas)this.canvas).flushGraphics();
            TitleScreen.sleep(100);
        }
    }

    /**
     * Same viewer over an array, with a 200 ms frame delay. At entry it busy-waits on the key
     * state instead of calling waitKeysReleased.
     */
    public void runStringMenu(final String[] stringMenu) {
        while (this.canvas.getKeyStates() != 0) {}
        int idx = 0;
        final int lineH = TitleScreen.lineHeight;
        final int count = stringMenu.length;
        final int visible = Math.min(165 / lineH, count);
        boolean interactive = true;
        while (interactive) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            final int key = this.canvas.getKeyStates();
            this.graphics.setColor(TitleScreen.colorShadow);
            this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            switch (key) {
                case GameCanvas.UP_PRESSED: {
                    if (--idx < 0) {
                        idx = 0;
                        break;
                    }
                    break;
                }
                case GameCanvas.DOWN_PRESSED: {
                    ++idx;
                    if (idx + visible > count) {
                        --idx;
                        break;
                    }
                    break;
                }
                case GameCanvas.FIRE_PRESSED:
                case TitleScreen.KEY_RIGHT_SOFT:
                case TitleScreen.KEY_STAR: {
                    interactive = false;
                    break;
                }
            }
            this.graphics.setColor(TitleScreen.colorHighlight);
            int i = 0;
            int itemIndex = idx;
            while (i < visible) {
                this.graphics.drawString(stringMenu[itemIndex], 88 + TitleScreen.offsetX, i * lineH + TitleScreen.offsetY + 35, Graphics.TOP | Graphics.HCENTER);
                ++i;
                ++itemIndex;
            }
            if (idx + visible < count) {
                ((Layer)this.arrowSprite).setPosition(TitleScreen.offsetX + this.downArrowX, TitleScreen.offsetY + this.downArrowY);
                this.arrowSprite.setFrame(1);
                this.arrowSprite.paint(this.graphics);
            }
            if (idx > 0) {
                ((Layer)this.arrowSprite).setPosition(TitleScreen.offsetX + this.upArrowX, TitleScreen.offsetY + this.upArrowY);
                this.arrowSprite.setFrame(0);
                this.arrowSprite.paint(this.graphics);
            }
            TitleScreen.clearLowerArea(this.graphics);
            ((GameCanvas)this.canvas).flushGraphics();
            try {
                Thread.sleep(200L);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Same viewer again, except that each label is drawn in its own color.
     */
    public void runStringMenuWithValues(final String[] labels, final int[] values) {
        while (this.canvas.getKeyStates() != 0) {}
        int idx = 0;
        final int lineH = TitleScreen.lineHeight;
        final int count = labels.length;
        final int visible = Math.min(165 / lineH, count);
        boolean interactive = true;
        while (interactive) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            final int key = this.canvas.getKeyStates();
            this.graphics.setColor(TitleScreen.colorShadow);
            this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            switch (key) {
                case GameCanvas.UP_PRESSED: {
                    if (--idx < 0) {
                        idx = 0;
                        break;
                    }
                    break;
                }
                case GameCanvas.DOWN_PRESSED: {
                    ++idx;
                    if (idx + visible > count) {
                        --idx;
                        break;
                    }
                    break;
                }
                case GameCanvas.FIRE_PRESSED:
                case TitleScreen.KEY_RIGHT_SOFT:
                case TitleScreen.KEY_STAR: {
                    interactive = false;
                    break;
                }
            }
            int i = 0;
            int itemIndex = idx;
            while (i < visible) {
                // Color comes from values at the label's index, so values needs at least
                // labels.length entries.
                this.graphics.setColor(values[itemIndex]);
                this.graphics.drawString(labels[itemIndex], 88 + TitleScreen.offsetX, i * lineH + TitleScreen.offsetY + 35, Graphics.TOP | Graphics.HCENTER);
                ++i;
                ++itemIndex;
            }
            if (idx + visible < count) {
                ((Layer)this.arrowSprite).setPosition(TitleScreen.offsetX + this.downArrowX, TitleScreen.offsetY + this.downArrowY);
                this.arrowSprite.setFrame(1);
                this.arrowSprite.paint(this.graphics);
            }
            if (idx > 0) {
                ((Layer)this.arrowSprite).setPosition(TitleScreen.offsetX + this.upArrowX, TitleScreen.offsetY + this.upArrowY);
                this.arrowSprite.setFrame(0);
                this.arrowSprite.paint(this.graphics);
            }
            ((GameCanvas)this.canvas).flushGraphics();
            TitleScreen.sleep(100);
        }
    }

    /**
     * Shows every line at once, 18 pixels apart, without scrolling. Up, down, fire, the right soft
     * key or star closes it.
     */
    void runMessageMenu(final String[] versionInfo) {
        while (this.canvas.getKeyStates() != 0) {}
        boolean interactive = true;
        while (interactive) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            final int key = this.canvas.getKeyStates();
            this.graphics.setColor(TitleScreen.colorShadow);
            this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            switch (key) {
                case GameCanvas.UP_PRESSED:
                case GameCanvas.DOWN_PRESSED:
                case GameCanvas.FIRE_PRESSED:
                case TitleScreen.KEY_RIGHT_SOFT:
                case TitleScreen.KEY_STAR: {
                    interactive = false;
                    break;
                }
            }
            this.graphics.setColor(TitleScreen.colorHighlight);
            // The loop bound comes from GameText.getVersionInfo(), so versionInfo must hold at
            // least that many strings; showMessageList passes that method's result.
            for (int i = 0; i < GameText.getVersionInfo().length; ++i) {
                this.graphics.drawString(versionInfo[i], 88 + TitleScreen.offsetX, i * 18 + TitleScreen.offsetY + 35, Graphics.TOP | Graphics.HCENTER);
            }
            TitleScreen.clearLowerArea(this.graphics);
            ((GameCanvas)this.canvas).flushGraphics();
            try {
                Thread.sleep(200L);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Turning sound on starts SoundManager.currentMusic from the /sound/ folder; turning it off
     * stops the music.
     */
    public static void setSound(final boolean flag) {
        OptionsMenu.soundOn = flag;
        if (OptionsMenu.soundOn) {
            SoundManager.playMusic("/sound/", SoundManager.currentMusic, -1);
        }
        else {
            SoundManager.stopMusic();
        }
    }

    /**
     * With a player, the level passes through its VolumeControl and the reported level is kept.
     * Without one, the level is clamped to 0 to 100 here.
     */
    public static void setVolume(final Player player, final int level) {
        OptionsMenu.volume = level;
        if (player != null) {
            final VolumeControl volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            volumeControl.setLevel(OptionsMenu.volume);
            OptionsMenu.volume = volumeControl.getLevel();
        }
        else {
            if (level > 100) {
                OptionsMenu.volume = 100;
            }
            if (level < 0) {
                OptionsMenu.volume = 0;
            }
        }
    }

    public static int getVolume() {
        return OptionsMenu.volume;
    }

    static {
        // Defaults before any menu or setter runs: volume 80, sound on.
        OptionsMenu.volume = 80;
        OptionsMenu.soundOn = true;
    }
}
