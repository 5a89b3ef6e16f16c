/*
 * Runs the game's front end on a full-screen MIDP canvas: a sound-choice intro, a blinking
 * press-any-key title with drifting gold particles, and a five-row menu whose rows start a new
 * game, load a saved one, open a web page, show options or step through a two-screen exit
 * confirmation. The constructor loads settings, shows the canvas and builds the scene; run() then
 * drives the intro, title and menu loops in that order. Each loop polls getKeyStates(), which
 * turns the last keyPressed code into a layout-mapped soft key and otherwise falls back to
 * GameCanvas states. Starting or continuing hands the canvas, graphics and cursor sprite to Game,
 * then rebuilds the title scene once play returns; screen size, offsets and colours live in public
 * static fields.
 */
package app.core;

import current.GameState;
import current.ItemTable;
import current.Party;
import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class TitleScreen extends GameCanvas implements Runnable {
    public static final byte MODE_OFF = 0;
    public static final byte MODE_ON = 1;
    /**
     * Selected menu row, 0 to 4; handleMenuKeys wraps it at both ends, and activateMenuItem and
     * updateCursor switch on it.
     */
    int menuIndex = 0;
    Sprite backgroundSprite;
    Sprite selectSprite;
    Sprite textSprite;
    /**
     * Vertical pixel distance between menu rows; updateCursor places row n at selectSprite's Y
     * plus n times this value.
     */
    int cursorSpacing = 14;
    Sprite cursorSprite;
    Sprite pushKeySprite;
    Sprite goldSprite;
    /**
     * Flipped by every updateCursor call, so the cursor alternates between one pixel right and one
     * pixel left of its row position.
     */
    boolean cursorBob;
    boolean running = true;
    /**
     * Number of gold particles; setupScene fixes it at 15 and it sizes every particle array.
     */
    int particleCount;
    /**
     * Logical layout size the title art and menu coordinates are designed for; centerScreen
     * centres this box inside the actual screen size.
     */
    public static final int BASE_WIDTH = 176;
    public static final int BASE_HEIGHT = 200;
    /**
     * Drawing area size. loadSettings replaces the defaults with 240 by 320 when its settings
     * resource exists, and it must run before setupScene, which sizes sceneData and the view
     * window from these values.
     */
    public static int screenWidth = BASE_WIDTH;
    public static int screenHeight = BASE_HEIGHT;
    /**
     * Real canvas size from getWidth and getHeight; clearLowerArea blanks the band between
     * screenHeight and canvasHeight.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    boolean smallFont;
    LayerManager layerManager;
    /**
     * Top-left of the 176 by 200 layout box inside the screen; for example, a 240 by 320 screen
     * gives offsetX 32 and offsetY 60.
     */
    public static int offsetX;
    public static int offsetY;
    Graphics graphics = getGraphics();
    /**
     * Parallel per-particle arrays, one slot per particle: frame is the gold sprite frame, speed
     * is added to Y and step to X each tick, and effect is the Sprite transform used when
     * painting.
     */
    int[] particleFrame;
    float[] particleSpeed;
    int[] particleStep;
    int[] particleX;
    int[] particleY;
    int[] particleEffect;
    /**
     * Set in initScreen: charWidth is the width of GameText.fullWidthZero in the chosen font, and
     * lineHeight is a fixed 17 pixels; showMessage and showDialog lay out text with them.
     */
    static int charWidth;
    static int lineHeight;
    public static final int COLOR_WHITE = 0xFFFFFF;
    public static final int COLOR_BLACK = 0x000000;
    /**
     * Colour scheme; loadSettings overwrites all nine values, in this order, from the settings
     * resource.
     */
    public static int colorTitle = 0x000000;
    public static int colorHighlight = 0xFFFFFF;
    public static int colorShadow = 0x000000;
    public static int colorFrame = 0xFFFFFF;
    public static int colorBorder = 0xFFFFFF;
    public static int colorFill = 0xFFFFFF;
    public static int colorAccent = 0xFFFFFF;
    public static int colorHint = 0xFFFFFF;
    public static int colorMuted = 0xFFFFFF;
    /**
     * One int per screen row, passed to Game and to the BaseWidget calls in fadeInTitle.
     */
    int[] sceneData;
    /**
     * Replaced by a fresh KeyCodeTable in initGameData; the save readers fill it, and Game
     * receives it.
     */
    public KeyCodeTable gameData;
    SaveManager saveManager;
    /**
     * Keeps runLoop going; drawIntro clears it when the intro's last phase ends.
     */
    boolean titleActive = true;
    /**
     * Intro frame count. In phase 0 it stops at 20, which is when the sound prompt appears and
     * runLoop starts reading soft keys; in phase 1 it selects which letter images are shown.
     */
    private int frameCounter = 0;
    /**
     * Offsets into letter images 5 to 7 that rotate each frame; starting at 0, 1 and 2, they
     * always form a permutation of the three.
     */
    int bounceA = 0;
    int bounceB = 1;
    int bounceC = 2;
    /**
     * Phase 0 draws the sound-choice screen, and phase 1 plays the animated logo.
     */
    private int introPhase = 0;
    /**
     * Intro images, loaded on the first drawIntro call and released when the intro ends.
     */
    Image[] letterImages = new Image[18];
    Image[] pairImages = new Image[2];
    /**
     * Images for the exit confirmation screens; runMenu loads them on entering screenState 1 or 2
     * and nulls them on leaving.
     */
    public Image dialogImage = null;
    public Image softKeyRight = null;
    public Image softKeyLeft = null;
    /**
     * Menu loop sub-screen: 0 is the menu, 1 the first exit confirmation and 2 the second;
     * activateMenuItem sets 1 for the last row.
     */
    int screenState = 0;
    /**
     * Standard soft key values that getKeyStates returns after mapping the device codes of the
     * current keyLayout; callers compare against them with ==.
     */
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_STAR = 42;
    public static final int KEY_HASH = 35;
    /**
     * Read from the settings resource; it selects which raw key codes getKeyStates maps to the
     * soft keys, from 0 to 4.
     */
    public byte keyLayout;
    /**
     * Last raw code from keyPressed or keyRepeated, consumed and zeroed by the next getKeyStates
     * call.
     */
    private int pendingKey;
    /**
     * Set by hideNotify and cleared by waitWhilePaused once a key is pressed.
     */
    public boolean paused;

    /**
     * Order matters: loadSettings sets the screen size, key layout and font choice that setupScene
     * and initScreen rely on, and the canvas is made current before the scene is built.
     */
    public TitleScreen() {
        super(false);
        setFullScreenMode(true);
        // Re-fetched after switching to full screen, because the field initializer obtained its
        // graphics object before the switch.
        graphics = getGraphics();
        loadSettings();
        Display.getDisplay(RPGMIDlet.instance).setCurrent(this);
        setupScene();
    }

    /**
     * Rebuilds all title sprites and particles; it runs from the constructor and again after each
     * game session, because clearScene drops these objects. LayerManager paints in reverse of
     * append order, so pushKeySprite is on top and backgroundSprite at the bottom.
     */
    public void setupScene() {
        initScreen();
        centerScreen();
        sceneData = new int[screenHeight];
        particleCount = 15;
        // The SaveManager is created once and survives later rebuilds.
        if (saveManager == null) {
            saveManager = new SaveManager(this, graphics);
        }

        backgroundSprite = createSprite("/images/system/title_background.png", 1, 1);
        // The background is centred on the screen, not on the 176 by 200 box.
        backgroundSprite.setPosition((screenWidth - backgroundSprite.getWidth()) / 2, (screenHeight - backgroundSprite.getHeight()) / 2);
        selectSprite = createSprite("/images/system/title_select.png", 1, 1);
        // The menu is anchored 40 pixels right of centre and 133 pixels into the layout box; on a
        // 240 by 320 screen that is (160, 193).
        selectSprite.setPosition((screenWidth / 2 + 40), 133 + offsetY);
        // Five frames, one per menu row; updateCursor picks the frame for menuIndex.
        textSprite = createSprite("/images/system/title_text.png", 5, 1);
        cursorSprite = createSprite("/images/system/title_cursor.png", 1, 1);
        pushKeySprite = createSprite("/images/system/title_pushanykey.png", 1, 1);
        // Placed at the bottom centre of the screen and hidden until runTitleScreen shows it.
        pushKeySprite.setPosition((screenWidth - pushKeySprite.getWidth()) / 2, screenHeight - pushKeySprite.getHeight());
        pushKeySprite.setVisible(false);
        // Not added to the layer manager; updateParticles paints it once per particle, with that
        // particle's frame and transform.
        goldSprite = createSprite("/images/system/title_gold.png", 5, 1);
        initParticles(particleCount);
        layerManager = new LayerManager();
        layerManager.setViewWindow(0, 0, screenWidth, screenHeight);
        layerManager.append(pushKeySprite);
        layerManager.append(cursorSprite);
        layerManager.append(textSprite);
        layerManager.append(selectSprite);
        layerManager.append(backgroundSprite);
    }

    /**
     * With skipTitle set, the title and menu are bypassed: one game runs, and the application then
     * exits.
     */
    public void run() {
        if (KeyCodeTable.skipTitle) {
            startGame();
            quitApp();
        } else {
            runIntro();
            runTitleScreen();
            runMenu();
        }
    }

    /**
     * A true smallFont flag selects the medium system font and false selects the small one; the
     * clip is reset to the whole canvas before the font is applied.
     */
    public void initScreen() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        Font font = null;
        if (smallFont) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        graphics.setFont(font);
        TitleScreen.lineHeight = 17;
        TitleScreen.charWidth = font.charWidth(GameText.fullWidthZero);
    }

    /**
     * Uses integer division; for example, a width of 240 gives (240 - 176) / 2 = 32. A screen
     * smaller than the base size gives negative offsets.
     */
    void centerScreen() {
        offsetX = (screenWidth - BASE_WIDTH) / 2;
        offsetY = (screenHeight - BASE_HEIGHT) / 2;
    }

    void runIntro() {
        runLoop();
    }

    /**
     * Draws intro frames until drawIntro clears titleActive. Keys are read only while frameCounter
     * equals 20. The left soft key starts music and the right one turns sound off; both move to
     * phase 1 with the counter reset. Phase 1 also passes frame 20, so a soft key pressed then
     * restarts the logo animation.
     */
    void runLoop() {
        while (titleActive) {
            if (frameCounter == 20) {
                int keyStates = getKeyStates();
                if (keyStates == KEY_LEFT_SOFT) {
                    OptionsMenu.soundOn = true;
                    SoundManager.playMusic("/sound/", "", 1);
                    introPhase = 1;
                    frameCounter = 0;
                } else if (keyStates == KEY_RIGHT_SOFT) {
                    OptionsMenu.soundOn = false;
                    introPhase = 1;
                    frameCounter = 0;
                }
            }
            drawIntro();
            flushGraphics();
        }
        // One-second pause between the intro and the title fade.
        sleep(1000);
    }

    public void drawIntro() {
        int textX;
        // Lazily loads images 0.png to 17.png on the first frame; a missing image leaves its slot
        // null.
        if (letterImages[0] == null) {
            for (int index = 0; index < letterImages.length; ++index) {
                try {
                    letterImages[index] = Image.createImage("" + index + ".png");
                } catch (IOException ex) {
                }
            }
        }
        textX = 32;

        // Each call draws one frame and then sleeps 50 ms, so the 55 frames of phase 1 take a
        // little under three seconds.
        switch (introPhase) {
            case 0:
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(letterImages[17], (screenWidth / 2), 10, Graphics.HCENTER | Graphics.TOP);
                graphics.drawImage(letterImages[0], (screenWidth / 2), 30 + letterImages[17].getHeight(), Graphics.HCENTER | Graphics.TOP);
                // The counter climbs for 20 frames, about one second, then freezes; from then on
                // the prompt image is drawn every frame and runLoop reads the soft keys.
                if (frameCounter == 20) {
                    graphics.drawImage(letterImages[11], (screenWidth / 2), screenHeight - letterImages[11].getHeight(), Graphics.HCENTER | Graphics.TOP);
                } else {
                    ++frameCounter;
                }
                break;
            case 1:
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(0, 0, 240, 320);
                // Frames 0 to 14 draw letters 2 to 4 beside image 1, frames 15 to 29 draw images 5
                // to 7 in rotating order, frames 30 to 54 draw letters 8 to 10, and frame 55 ends
                // the intro.
                if (frameCounter < 15) {
                    graphics.drawImage(letterImages[1], 120 - letterImages[1].getWidth() / 2 - 4, screenHeight / 2 - letterImages[1].getHeight() / 2, 0);
                    graphics.drawImage(letterImages[2], 10 + textX, screenHeight / 2 - letterImages[2].getHeight() / 2 + 11, 0);
                    graphics.drawImage(letterImages[3], 5 + (10 + letterImages[2].getWidth()) + textX, screenHeight / 2 - letterImages[2].getHeight() / 2 + 15, 0);
                    graphics.drawImage(letterImages[4], 7 + (10 + letterImages[2].getWidth() + letterImages[3].getWidth()) + textX, screenHeight / 2 - letterImages[2].getHeight() / 2 + 15, 0);
                } else if (frameCounter >= 15 && frameCounter < 30) {
                    graphics.drawImage(letterImages[1], 120 - letterImages[1].getWidth() / 2 - 4, screenHeight / 2 - letterImages[1].getHeight() / 2, 0);
                    graphics.drawImage(letterImages[bounceA + 5], 9 + textX, screenHeight / 2 - letterImages[bounceA + 5].getHeight() / 2 + 11, 0);
                    graphics.drawImage(letterImages[bounceB + 5], 5 + (8 + letterImages[bounceA + 5].getWidth()) + textX, screenHeight / 2 - letterImages[bounceA + 5].getHeight() / 2 + 15, 0);
                    graphics.drawImage(letterImages[bounceC + 5], 7 + (7 + letterImages[bounceA + 5].getWidth() + letterImages[bounceB + 5].getWidth()) + textX, screenHeight / 2 - letterImages[bounceA + 5].getHeight() / 2 + 15, 0);
                    // Rotating all three offsets by one each frame shifts which image appears in
                    // which slot: 5,6,7, then 6,7,5, then 7,5,6.
                    bounceA = (bounceA + 1) % 3;
                    bounceB = (bounceB + 1) % 3;
                    bounceC = (bounceC + 1) % 3;
                } else if (frameCounter >= 30 && frameCounter < 55) {
                    graphics.drawImage(letterImages[1], 120 - letterImages[1].getWidth() / 2 - 4, screenHeight / 2 - letterImages[1].getHeight() / 2, 0);
                    graphics.drawImage(letterImages[8], 10 + textX, screenHeight / 2 - letterImages[8].getHeight() / 2 + 11, 0);
                    graphics.drawImage(letterImages[9], 22 + letterImages[8].getWidth() + textX, screenHeight / 2 - letterImages[8].getHeight() / 2 + 8, 0);
                    graphics.drawImage(letterImages[10], 7 + (20 + letterImages[8].getWidth() + letterImages[9].getWidth()) + textX, screenHeight / 2 - letterImages[8].getHeight() / 2 + 15, 0);
                } else {
                    // Ends runLoop and frees the intro images; letterImages becomes null, so
                    // drawIntro must not run again after this.
                    titleActive = false;
                    for (int index = 0; index < letterImages.length; ++index) {
                        letterImages[index] = null;
                    }
                    letterImages = null;
                    SoundManager.fadeMusic(false, 0);
                }
                frameCounter++;
        }
        sleep(50);
    }

    /**
     * Shows the title after a fade and waits for any key. Each 200 ms frame adds 200 to
     * blinkTimer, and the prompt is hidden only on the frame where the timer reaches 1000, so it
     * shows for four frames and hides for one.
     */
    void runTitleScreen() {
        System.out.println(this.getWidth() + " " + this.getHeight());
        fadeInTitle();
        // Otherwise a key still held from the intro would end the wait loop at once.
        waitKeysReleased(this);
        SoundManager.playMusic("/sound/", "system_title.mid", -1);
        pushKeySprite.setVisible(true);
        selectSprite.setVisible(false);
        textSprite.setVisible(false);
        cursorSprite.setVisible(false);
        int blinkTimer = 0;

        // Any nonzero key state, including a mapped soft key, leaves the title for the menu.
        while (getKeyStates() == 0) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            layerManager.paint(graphics, 0, 0);
            blinkTimer += 200;

            if (blinkTimer >= 1000) {
                pushKeySprite.setVisible(false);
                blinkTimer = 0;
            } else {
                pushKeySprite.setVisible(true);
            }

            // Particles move inside the 176 by 200 box and are drawn shifted by the layout
            // offsets.
            updateParticles(0, 0, BASE_WIDTH, BASE_HEIGHT, particleCount, offsetX, offsetY);
            // Blanks the canvas band below the logical screen height after painting.
            clearLowerArea(graphics);
            if (KeyCodeTable.debugMode) {
                graphics.setColor(255, 0, 0);
                graphics.drawString("", 0, screenHeight / 2, 0);
            }

            flushGraphics();
            sleep(200);
        }
    }

    /**
     * Main menu loop, left only through quitApp. In state 0 it draws the menu at 200 ms per frame
     * and handles one key per frame; states 1 and 2 are the two exit confirmation screens, which
     * poll for soft keys without sleeping.
     */
    void runMenu() {
        waitKeysReleased(this);
        pushKeySprite.setVisible(false);
        selectSprite.setVisible(true);
        textSprite.setVisible(true);
        cursorSprite.setVisible(true);
        updateCursor();
        while (running) {
            waitWhilePaused();
            if (screenState == 0) {
                graphics.setColor(COLOR_BLACK);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                layerManager.paint(graphics, 0, 0);
                updateParticles(0, 0, BASE_WIDTH, BASE_HEIGHT, particleCount, offsetX, offsetY);
                clearLowerArea(graphics);
                if (KeyCodeTable.debugMode) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString("", 0, screenHeight / 2, 0);
                }

                flushGraphics();
                handleMenuKeys();
                sleep(200);
            } else if (screenState == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawString("", screenWidth / 2 - graphics.getFont().stringWidth("") / 2, screenHeight / 2 - graphics.getFont().getHeight() / 2, 0);
                // The images are loaded on the first frame of state 1 and kept until a soft key
                // leaves it.
                if (dialogImage == null) {
                    try {
                        dialogImage = Image.createImage("/g/12.png");
                        softKeyRight = Image.createImage("/g/13.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                graphics.drawImage(dialogImage, 0, screenHeight - dialogImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(softKeyRight, screenWidth - softKeyRight.getWidth(), screenHeight - softKeyRight.getHeight(), Graphics.TOP | Graphics.LEFT);
                flushGraphics();
                int keyStates = getKeyStates();
                // The left soft key returns to the menu; the right soft key advances to the second
                // confirmation, swapping in its three images.
                if (keyStates == KEY_LEFT_SOFT) {
                    dialogImage = null;
                    softKeyRight = null;
                    this.screenState = 0;
                } else if (keyStates == KEY_RIGHT_SOFT) {
                    dialogImage = null;
                    softKeyRight = null;
                    softKeyLeft = null;
                    this.screenState = 2;

                    try {
                        dialogImage = Image.createImage("/g/16.png");
                        softKeyRight = Image.createImage("/g/14.png");
                        softKeyLeft = Image.createImage("/g/15.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (screenState == 2) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.dialogImage, screenWidth / 2 - dialogImage.getWidth() / 2, screenHeight / 2 - dialogImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(softKeyLeft, 0, screenHeight - softKeyLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(softKeyRight, screenWidth - softKeyRight.getWidth(), screenHeight - softKeyRight.getHeight(), Graphics.TOP | Graphics.LEFT);
                flushGraphics();
                int keyStates = getKeyStates();
                // The right soft key exits directly; the left soft key opens the fixed web address
                // and then exits, ignoring any exception from opening it.
                if (keyStates == KEY_RIGHT_SOFT) {
                    quitApp();
                } else if (keyStates == KEY_LEFT_SOFT) {
                    try {
                        openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                    } catch (Exception ex) {
                    }
                    quitApp();
                }
            }
        }
    }

    /**
     * Reads one key state per menu frame. UP and DOWN move the selection with wraparound over five
     * rows (UP at row 0 goes to 4) and then wait for release, so a held key moves only one row.
     * Because the comparison uses ==, two keys held together match no branch. updateCursor runs
     * every frame, which also drives the cursor bob.
     */
    public void handleMenuKeys() {
        int keyStates = getKeyStates();

        if (keyStates == GameCanvas.UP_PRESSED) {
            --menuIndex;
            if (menuIndex < 0) {
                menuIndex = 4;
            }
            waitKeysReleased(this);
        } else if (keyStates == GameCanvas.DOWN_PRESSED) {
            ++menuIndex;
            if (menuIndex > 4) {
                menuIndex = 0;
            }
            waitKeysReleased(this);
        } else if (keyStates == GameCanvas.FIRE_PRESSED || keyStates == KEY_LEFT_SOFT) {
            activateMenuItem();
        }
        updateCursor();
    }

    /**
     * The rows map to new game, continue, web page, options and exit confirmation. startGame,
     * continueGame and openOptions come back to the menu when their screens end, while openUrl
     * calls quitApp after a successful request.
     */
    public void activateMenuItem() {
        switch (menuIndex) {
            case 0:
                startGame();
                break;
            case 1:
                continueGame();
                break;
            case 2:
                openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                break;
            case 3:
                openOptions();
                break;
            case 4:
            screenState = 1;
        }
    }

    /**
     * Places the highlight and the cursor at row menuIndex, at selectSprite's Y plus cursorSpacing
     * times the row; row 3, for example, is 42 pixels down. The cursor sits just left of the menu,
     * one pixel higher on row 0. The final move alternates between one pixel right and one pixel
     * left of that spot on successive calls, a two-pixel swing.
     */
    public void updateCursor() {
        textSprite.setVisible(true);
        switch (menuIndex) {
            case 0:
                textSprite.setFrame(menuIndex);
                textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY());
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() - 1);;
                break;
            case 1:
                textSprite.setFrame(menuIndex);
                textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + cursorSpacing);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + cursorSpacing);;
                break;
            case 2:
                textSprite.setFrame(menuIndex);
                textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + cursorSpacing * menuIndex);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + cursorSpacing * menuIndex);;
                break;
            case 3:
                textSprite.setFrame(menuIndex);
                textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + cursorSpacing * menuIndex);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + cursorSpacing * menuIndex);;
                break;
            case 4:
                textSprite.setFrame(menuIndex);
                textSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + cursorSpacing * menuIndex);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + cursorSpacing * menuIndex);
        }
        if (cursorBob) {
            cursorBob = false;
            cursorSprite.move(1, 0);
        } else {
            cursorBob = true;
            cursorSprite.move(-1, 0);
        }
    }

    /**
     * Starts a new game. ensureSaves must succeed with the initial save bytes, or the low-memory
     * message is shown and the application exits. With checkUpgrade set, an upgrade store is
     * migrated and read, or else an existing initial store is read; if neither is possible, the
     * game does not start and the menu resumes.
     */
    public void startGame() {
        initGameData();
        boolean proceed = true;
        SaveManager saves = new SaveManager(this, graphics);
        if (!saves.ensureSaves(gameData, buildSaveBytes())) {
            showDialog(null, GameText.getMemoryLowMessage());
            quitApp();
        }

        if (KeyCodeTable.checkUpgrade) {
            if (saves.needsUpgrade()) {
                if (saves.migrateStore(saves.createUpgradeStore(), false)) {
                    showDialog(null, GameText.getReadSuccessText());
                    saves.readGame(saves.openInitStore());
                } else {
                    showDialog(null, GameText.getReadFailedText());
                    proceed = false;
                }
            } else if (saves.isInitComplete(true)) {
                saves.readGame(saves.openInitStore());
            } else {
                showDialog(null, GameText.getNoPreviousRecordText());
                showDialog(null, GameText.getReadFailReasons());
                proceed = false;
            }
        }

        // The title sprites are dropped before the game is built and rebuilt by setupScene once
        // game.start() returns; Game.instance is cleared at that point.
        if (proceed) {
            clearScene();
            SoundManager.fadeMusic(false, 0);
            Game game = new Game(this, graphics, cursorSprite, sceneData, gameData);
            System.gc();
            game.start();
            Game.instance = null;
            setupScene();
            SoundManager.fadeMusic(false, 0);
            SoundManager.playMusic("/sound/", "system_title.mid", -1);
            fadeInTitle();
        }
    }

    /**
     * Loads the main save and runs the game from it, then rebuilds the title as startGame does.
     * Without a complete main save, a message is drawn until any key is pressed; keys are awaited
     * released before and after, so that press does not reach the menu.
     */
    public void continueGame() {
        initGameData();
        SaveManager saves = new SaveManager(this, graphics);
        if (saves.isMainComplete(true)) {
            clearScene();
            SoundManager.fadeMusic(false, 0);
            // readGame runs first, and loadSaveData then reads records 8 onward into the fresh
            // gameData from initGameData.
            saves.readGame(saves.openStore());
            loadSaveData(saves);
            Game game = new Game(this, graphics, cursorSprite, sceneData, gameData);
            BaseWidget.playEffect(5);
            System.gc();
            game.start();
            Game.instance = null;
            setupScene();
            SoundManager.fadeMusic(false, 0);
            SoundManager.playMusic("/sound/", "system_title.mid", -1);
            fadeInTitle();
        } else {
            waitKeysReleased(this);
            while (getKeyStates() == 0) {
                RPGMIDlet.instance.canvas.waitWhilePaused();
                graphics.setColor(255, 255, 255);
                graphics.drawString(GameText.getNoArchiveText(), 0, screenHeight / 2 - 30, Graphics.TOP | Graphics.LEFT);
                flushGraphics();
                sleep(100);
            }
            waitKeysReleased(this);
        }
    }

    /**
     * Fades music out before asking the MIDlet to exit.
     */
    public static void quitApp() {
        SoundManager.fadeMusic(false, 0);
        RPGMIDlet.instance.exitApp();
    }

    public void openOptions() {
        new OptionsMenu(cursorSprite, this, graphics).runLoop();
    }

    /**
     * A null or empty address falls back to the fixed portal address. After platformRequest
     * returns, the application exits; if an exception is thrown, it is printed and the caller
     * continues.
     */
    public static void openUrl(String url) {
        try {
            if (url == null || url.equals("")) {
                url = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
            }

            RPGMIDlet.instance.platformRequest(url);
            quitApp();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the global state, party and item tables with new objects and turns
     * CommandExecutor.interactive off; startGame and continueGame both call this before reading
     * saves.
     */
    public void initGameData() {
        CommandExecutor.interactive = false;
        RPGMIDlet.instance.state = new GameState();
        RPGMIDlet.instance.party = new Party();
        gameData = new KeyCodeTable();
        loadItemData();
    }

    /**
     * Loads item tables 1 to 5, in order, into a fresh ItemTable.
     */
    public void loadItemData() {
        RPGMIDlet.instance.itemTable = new ItemTable();
        RPGMIDlet.instance.itemTable.load(1);
        RPGMIDlet.instance.itemTable.load(2);
        RPGMIDlet.instance.itemTable.load(3);
        RPGMIDlet.instance.itemTable.load(4);
        RPGMIDlet.instance.itemTable.load(5);
    }

    /**
     * Nulls the title scene objects so they can be collected before a game starts. cursorSprite is
     * kept because Game and OptionsMenu receive it, and setupScene must run before the title is
     * drawn again.
     */
    public void clearScene() {
        layerManager = null;
        backgroundSprite = null;
        selectSprite = null;
        textSprite = null;
        pushKeySprite = null;
        goldSprite = null;
        particleFrame = null;
        particleSpeed = null;
        particleStep = null;
        particleX = null;
        particleY = null;
        particleEffect = null;
        System.gc();
    }

    /**
     * Fades in over five 200 ms steps. Step s paints the background and then calls drawCellsAt 5 -
     * s times, so the overlay is drawn 5, 4, 3, 2 and then 1 times, about one second in all.
     */
    public void fadeInTitle() {
        BaseWidget.markBlindRows(sceneData, 0);
        backgroundSprite.setPosition((screenWidth - backgroundSprite.getWidth()) / 2, (screenHeight - backgroundSprite.getHeight()) / 2);
        for (int step = 0; step < 5; step++) {
            clearLowerArea(graphics);
            backgroundSprite.paint(graphics);
            for (int k = step; k < 5; k++) {
                BaseWidget.drawCellsAt(offsetX, offsetY, graphics, sceneData);
            }
            flushGraphics();
            sleep(200);
        }
        backgroundSprite.setPosition((screenWidth - backgroundSprite.getWidth()) / 2, (screenHeight - backgroundSprite.getHeight()) / 2);
    }

    /**
     * Centres the text using charWidth times its length, an estimate based on one glyph, and draws
     * the prompt one line above it. It then spins, without sleeping, until any key state is
     * nonzero.
     */
    public void showMessage(String text) {
        waitKeysReleased(this);
        int textWidth = TitleScreen.charWidth * text.length();
        int textX = (screenWidth - textWidth) / 2;
        int textY = (screenHeight - TitleScreen.lineHeight) / 2 - TitleScreen.lineHeight;
        graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(GameText.pressAnyKeyPrompt(), textX, textY - TitleScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
        flushGraphics();
        while (getKeyStates() == 0);
    }

    /**
     * Step and speed start in 1..3, frame in 0..4 for the five gold frames, and effect in 0..7,
     * the range of Sprite transform values. Y lies in 0..199, but X is not passed through abs, so
     * it lies in -175..175 before offsetX is added.
     */
    public void initParticles(int count) {
        particleSpeed = new float[count];
        particleStep = new int[count];
        particleX = new int[count];
        particleY = new int[count];
        particleFrame = new int[count];
        particleEffect = new int[count];
        for (int i = 0; i < count; ++i) {
            particleStep[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
            particleSpeed[i] = Math.abs(Actor.random.nextInt() % 3) + 1;
            particleX[i] = Actor.random.nextInt() % BASE_WIDTH + offsetX;
            particleY[i] = Math.abs(Actor.random.nextInt() % BASE_HEIGHT);
            particleFrame[i] = Math.abs(Actor.random.nextInt() % 5);
            particleEffect[i] = Math.abs(Actor.random.nextInt() % 8);
        }
    }

    /**
     * Moves, recycles and paints count particles. A particle whose X passes spanX is respawned
     * with a new position, step, speed and frame; its Y is never bounded. Each particle then has a
     * one-in-200 chance per frame for each result 0 to 7, about 4 percent in all, of getting a new
     * transform. Results 1 to 3 also add that amount to step and speed, so particles speed up
     * until respawned.
     */
    public void updateParticles(int baseX, int baseY, int spanX, int spanY, int count, int drawX, int drawY) {
        for (int p = 0; p < count; p++) {
            // The compound assignment truncates the float speed when adding it to the int
            // position.
            particleY[p] += particleSpeed[p];
            particleX[p] += particleStep[p];
            if (particleX[p] > spanX) {
                // The remainder can be negative, so a respawned X lies in -(spanX-1)..spanX-1 plus
                // baseX, and Y likewise.
                particleX[p] = Actor.random.nextInt() % spanX + baseX;
                particleY[p] = Actor.random.nextInt() % spanY + baseY;
                particleStep[p] = Math.abs(Actor.random.nextInt() % 3) + 1;
                particleSpeed[p] = Math.abs(Actor.random.nextInt() % 3) + 1;
                particleFrame[p] = Math.abs(Actor.random.nextInt() % 5);
            }
            switch (Math.abs(Actor.random.nextInt() % 200)) {
                case 0:
                    particleEffect[p] = 0;
                    break;
                case 1:
                    particleEffect[p] = 1;
                    particleStep[p] += 1;
                    particleSpeed[p] += 1;
                    break;
                case 2:
                    particleEffect[p] = 2;
                    particleStep[p] += 2;
                    particleSpeed[p] += 2;
                    break;
                case 3:
                    particleEffect[p] = 3;
                    particleStep[p] += 3;
                    particleSpeed[p] += 3;
                    break;
                case 4:
                    particleEffect[p] = 4;
                    break;
                case 5:
                    particleEffect[p] = 5;
                    break;
                case 6:
                    particleEffect[p] = 6;
                    break;
                case 7:
                    particleEffect[p] = 7;
            }
            // The single goldSprite is reconfigured and painted once per particle.
            goldSprite.setTransform(particleEffect[p]);
            goldSprite.setPosition(particleX[p] + drawX, particleY[p] + drawY);
            goldSprite.setFrame(particleFrame[p]);
            goldSprite.paint(graphics);
        }
    }

    /**
     * Save layout read here: record 8 holds the position and music record, 9 the flags, 10 the int
     * slots, and 11 onward one record per item buffer. Each reader prints and swallows its own
     * exceptions.
     */
    public void loadSaveData(SaveManager saves) {
        RecordStore store = saves.openStore();
        int index = 8;
        readGameRecord(store, index);
        readFlags(store, index + 1);
        readIntArray(store, index + 2);
        readItemRecords(store, index + 3);
        saves.closeStore(store);
    }

    /**
     * Copies the decoded SaveRecord fields into gameData; tier goes into layer, and label becomes
     * the current music. On a RecordStore exception, gameData keeps its prior values.
     */
    public void readGameRecord(RecordStore store, int index) {
        SaveRecord saveRecord = new SaveRecord();
        try {
            saveRecord.fromBytes(store.getRecord(index));
            gameData.mapName = saveRecord.mapName;
            gameData.facing = saveRecord.facing;
            gameData.mapIndex = saveRecord.mapIndex;
            gameData.playerX = saveRecord.playerX;
            gameData.playerY = saveRecord.playerY;
            gameData.rank = saveRecord.rank;
            gameData.layer = saveRecord.tier;
            SoundManager.currentMusic = saveRecord.label;
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One byte per flag, in flagTable order: a 0 byte sets the flag true, and any other value
     * leaves it as it was. A record shorter than the table throws, and the flags not yet read keep
     * their values.
     */
    public void readFlags(RecordStore store, int index) {
        try {
            byte[] record = store.getRecord(index);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < gameData.flagTable.length; ++i) {
                byte value = dataStream.readByte();
                if (value == 0) {
                    gameData.flagTable[i] = true;
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads slotTable.length big-endian ints in order; the record needs 4 bytes per slot.
     */
    public void readIntArray(RecordStore store, int index) {
        try {
            byte[] record = store.getRecord(index);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < gameData.slotTable.length; ++i) {
                gameData.slotTable[i] = dataStream.readInt();
            }
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks bufferIds in order. Each id whose buffer is non-null takes the next consecutive
     * record, starting at index, while null buffers consume none. Each record must be at least as
     * long as its buffer, because that many bytes are copied. The first exception stops the
     * remaining copies.
     */
    public void readItemRecords(RecordStore store, int index) {
        int recordOffset = 0;
        try {
            for (int itemIndex = 0; itemIndex < gameData.bufferIds.length; ++itemIndex) {
                byte[] itemBytes = gameData.bufferForId(gameData.bufferIds[itemIndex]);
                if (itemBytes != null) {
                    byte[] record = store.getRecord(index + recordOffset);
                    for (int k = 0; k < itemBytes.length; ++k) {
                        itemBytes[k] = record[k];
                    }
                    ++recordOffset;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the lines over the image, or over black when image is null, starting 30 pixels down
     * the layout box and one lineHeight apart. It then waits for FIRE alone and for its release.
     */
    void showDialog(Image image, String[] lines) {
        waitKeysReleased(this);
        if (image != null) {
            graphics.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        graphics.setColor(COLOR_WHITE);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], offsetX, offsetY + 30 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
        }
        flushGraphics();
        waitForKey(this, GameCanvas.FIRE_PRESSED);
        waitKeysReleased(this);
    }

    /**
     * Serialises the current gameData position as a SaveRecord with an empty label; a null mapName
     * is first replaced by an empty string.
     */
    byte[] buildSaveBytes() {
        if (gameData.mapName == null) {
            gameData.mapName = "";
        }
        return new SaveRecord(gameData.mapName, gameData.mapIndex, gameData.playerX, gameData.playerY, gameData.facing, gameData.rank, gameData.layer, "").toBytes();
    }

    /**
     * Fills from screenHeight to the canvas bottom; when the canvas is no taller than
     * screenHeight, the height is zero or negative and nothing is filled.
     */
    public static void clearLowerArea(Graphics graphics) {
        graphics.setColor(COLOR_BLACK);
        graphics.fillRect(0, screenHeight, canvasWidth, canvasHeight - screenHeight);
    }

    /**
     * Returns null and prints the path if the resource cannot be read.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            System.out.println( (new StringBuffer()).append("").append(path).append("").toString());
            return null;
        }
    }

    /**
     * The frame size is the image size divided by the column and row counts. The image must load,
     * because a null from loadImage makes getWidth throw.
     */
    public static Sprite createSprite(String path, int frameCols, int frameRows) {
        Image image = loadImage(path);
        return new Sprite(image, image.getWidth() / frameCols, image.getHeight() / frameRows);
    }

    /**
     * Spins until no key state is reported; each poll also consumes any pending soft key.
     */
    public static void waitKeysReleased(GameCanvas canvas) {
        while (canvas.getKeyStates() != 0);
    }

    /**
     * First waits for release, then polls every 100 ms until the state equals key exactly, so key
     * must be a value getKeyStates can return.
     */
    public static void waitForKey(GameCanvas canvas, int key) {
        waitKeysReleased(canvas);
        while (canvas.getKeyStates() != key) {
            sleep(100);
        }
    }

    /**
     * Interruptions and other exceptions are printed, not thrown.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reads a whole PNG resource, recolours its palette with patchPngColor and decodes it. The
     * buffer size comes from available(), and any exception returns null.
     */
    public Image loadImageFixCrc(String path, int color) {
        try {
            InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            byte[] bytes = new byte[resourceAsStream.available()];
            new DataInputStream(resourceAsStream).readFully(bytes);
            resourceAsStream.close();
            patchPngColor(bytes, color);
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ex) {
            return null;
        }
    }

    // Replaces bright palette entries of the PNG's PLTE chunk with the given colour and rewrites the chunk CRC.
    public void patchPngColor(byte[] bytes, int color) {
        try {
            // The scan keeps the last matching position of the four chunk-type bytes. With no
            // match, chunkStart stays 0, so reading chunkStart - 4 throws; the catch absorbs it
            // before any byte has changed.
            int chunkStart = 0;
            // The CRC-32 register starts at all ones and is complemented at the end, as PNG chunk
            // CRCs require; it covers the four type bytes and then the chunk data.
            int crc = -1;

            for (int k = 0; k < bytes.length; ++k) {
                if (bytes[k] == 80 && bytes[k + 1] == 76 && bytes[k + 2] == 84 && bytes[k + 3] == 69) {
                    chunkStart = k;
                }
            }

            for (int k = 0; k < 4; ++k) {
                crc = crc32Update(bytes[chunkStart + k], crc);
            }

            // The big-endian data length sits in the four bytes before the type; palette entries
            // are three bytes each.
            int chunkLength = (bytes[chunkStart - 4] & 0xFF) << 24 | (bytes[chunkStart - 3] & 0xFF) << 16 | (bytes[chunkStart - 2] & 0xFF) << 8 | (bytes[chunkStart - 1] & 0xFF);
            for (int pixel = 0; pixel < chunkLength / 3; ++pixel) {
                int r = bytes[chunkStart + 4 + pixel * 3] & 0xFF;
                int g = bytes[chunkStart + 4 + pixel * 3 + 1] & 0xFF;
                int b = bytes[chunkStart + 4 + pixel * 3 + 2] & 0xFF;

                // Entries with blue above 100 are replaced by the colour's RGB: for example, (10,
                // 20, 200) becomes the target colour, while (200, 200, 50) stays. The CRC is fed
                // the bytes after any replacement.
                if (b > 100) {
                    int red = (color >> 16) & 0xFF;
                    int green = (color >> 8) & 0xFF;
                    int blue = color & 0xFF;
                    bytes[chunkStart + 4 + pixel * 3] = (byte) red;
                    bytes[chunkStart + 4 + pixel * 3 + 1] = (byte) green;
                    bytes[chunkStart + 4 + pixel * 3 + 2] = (byte) blue;
                }

                crc = crc32Update(bytes[chunkStart + 4 + pixel * 3], crc);
                crc = crc32Update(bytes[(chunkStart + 4 + pixel * 3) + 1], crc);
                crc = crc32Update(bytes[(chunkStart + 4 + pixel * 3) + 2], crc);
            }

            crc = ~crc;
            // The new CRC is written big-endian directly after the data.
            bytes[chunkStart + 4 + chunkLength] = (byte) (crc >> 24);
            bytes[chunkStart + 4 + chunkLength + 1] = (byte) (crc >> 16);
            bytes[chunkStart + 4 + chunkLength + 2] = (byte) (crc >> 8);
            bytes[chunkStart + 4 + chunkLength + 3] = (byte) crc;

        } catch (Exception ex) {
        }
    }

    /**
     * Feeds one byte into a CRC-32 register, least significant bit first, using the reflected
     * polynomial; the caller applies the initial and final inversion.
     */
    public int crc32Update(byte value, int crc) {
        int current = crc ^ (value & 255);
        for (int i = 0; i < 8; ++i) {
            if ((current & 1) != 0) {
                current = (current >>> 1) ^ 0xEDB88320;
            } else {
                current >>>= 1;
            }
        }
        return current;
    }

    /**
     * Reads the settings resource in a fixed order that its writer must match. The two leading
     * ints are read and discarded, and the screen size is set to 240 by 320 instead. Without the
     * resource the defaults stay; an IOException midway keeps the fields read so far.
     */
    private void loadSettings() {
        InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream("/text/set");
        if (stream == null) {
            return;
        }

        DataInputStream dataStream = new DataInputStream(stream);
        try {
            TitleScreen.screenWidth = 240;
            dataStream.readInt();
            TitleScreen.screenHeight = 320;
            dataStream.readInt();
            this.keyLayout = dataStream.readByte();
            KeyCodeTable.checkUpgrade = dataStream.readBoolean();
            KeyCodeTable.playAnimationsOnce = dataStream.readBoolean();
            KeyCodeTable.skipTitle = dataStream.readBoolean();
            this.smallFont = dataStream.readBoolean();
            KeyCodeTable.suiteName = dataStream.readUTF();
            KeyCodeTable.vendorName = dataStream.readUTF();
            TitleScreen.colorTitle = dataStream.readInt();
            TitleScreen.colorHighlight = dataStream.readInt();
            TitleScreen.colorShadow = dataStream.readInt();
            TitleScreen.colorFrame = dataStream.readInt();
            TitleScreen.colorBorder = dataStream.readInt();
            TitleScreen.colorFill = dataStream.readInt();
            TitleScreen.colorAccent = dataStream.readInt();
            TitleScreen.colorHint = dataStream.readInt();
            TitleScreen.colorMuted = dataStream.readInt();
            stream.close();
            dataStream.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Drops a pending raw key, so the next getKeyStates reports only GameCanvas states.
     */
    public void resetKeyState() {
        pendingKey = 0;
    }

    // Maps the device-specific soft key codes of the configured layout to the standard ones.
    public synchronized int getKeyStates() {
        // The pending code is consumed on every call, so a soft key press is seen by one poll
        // only. Layouts 1 and 2 map the same codes, and layout 3 swaps the two codes of layout 0.
        // Unlisted codes, or zero, fall through to GameCanvas key states, so those presses are
        // dropped.
        int key = pendingKey;
        pendingKey = 0;
        if (keyLayout == 0) {
            switch (key) {
                case -7:
                    return KEY_RIGHT_SOFT;
                case -6:
                    return KEY_LEFT_SOFT;
                case KEY_HASH:
                    return KEY_HASH;
                case KEY_STAR:
                    return KEY_STAR;
            }
        } else if (keyLayout == 1) {
            switch (key) {
                case -22:
                    return KEY_RIGHT_SOFT;
                case -21:
                    return KEY_LEFT_SOFT;
                case KEY_HASH:
                    return KEY_HASH;
                case KEY_STAR:
                    return KEY_STAR;
            }
        } else if (keyLayout == 2) {
            switch (key) {
                case -22:
                    return KEY_RIGHT_SOFT;
                case -21:
                    return KEY_LEFT_SOFT;
                case KEY_HASH:
                    return KEY_HASH;
                case KEY_STAR:
                    return KEY_STAR;
            }
        } else if (keyLayout == 3) {
            switch (key) {
                case -7:
                    return KEY_LEFT_SOFT;
                case -6:
                    return KEY_RIGHT_SOFT;
                case KEY_HASH:
                    return KEY_HASH;
                case KEY_STAR:
                    return KEY_STAR;
            }
        } else if (keyLayout == 4) {
            switch (key) {
                case -11:
                    return KEY_RIGHT_SOFT;
                case -10:
                    return KEY_LEFT_SOFT;
                case KEY_HASH:
                    return KEY_HASH;
                case KEY_STAR:
                    return KEY_STAR;
            }
        }

        return super.getKeyStates();
    }

    /**
     * Keeps only the latest raw code; it is synchronized with getKeyStates, so the read-and-clear
     * there sees a consistent value.
     */
    protected synchronized void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    /**
     * Repeats are treated as new presses, so holding a key keeps refilling pendingKey.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Runs on losing the display: it sets paused and stops music, and any loop that calls
     * waitWhilePaused then shows the pause screen.
     */
    public void hideNotify() {
        paused = true;
        SoundManager.stopMusic();
        flushGraphics();
    }

    public void showNotify() {
    }

    /**
     * Blocks while paused, redrawing a black screen on each pass. Any key state resumes, restarts
     * the last recorded music if there is one, and waits for release so that key does not also act
     * on the caller.
     */
    public void waitWhilePaused() {
        while (paused) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 255, 255);
            graphics.drawString("", screenWidth / 2 - graphics.getFont().stringWidth("") / 2, screenHeight / 2 - graphics.getFont().getHeight() / 2, 0);
            flushGraphics();
            int keyStates = getKeyStates();
            if (keyStates != 0) {
                paused = false;
                if (SoundManager.soundFile != null) {
                    SoundManager.playMusic(SoundManager.soundBase, SoundManager.soundFile, SoundManager.loopCount);
                }
                waitKeysReleased(this);
            }
        }
    }
}
