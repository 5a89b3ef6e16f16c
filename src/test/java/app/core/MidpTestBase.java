/*
 * Starts one headless emulator for the whole JVM and gives subclasses the MIDlet, its title screen
 * and key helpers. startHost sets up the emulator context, in-memory record stores and a 240x320
 * device, and only then creates the MIDlet and its canvas. Keys reach the canvas through the
 * bridge's game-canvas key access, where a press stays latched for getKeyStates until read.
 * tappingFire runs an action on the calling thread while a daemon thread taps FIRE until the
 * action returns.
 */
package app.core;

import current.RPGMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The headless MicroEmulator host of the tests: a 240x320 device, record stores in memory, and the
 * MIDlet with its title screen, created as the phone creates them.
 */
public abstract class MidpTestBase {
    static Common common;
    static RPGMIDlet midlet;

    @BeforeClass
    public static void startHost() throws Exception {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final org.microemu.DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the test classpath, relative to this class when the name has no
            // leading slash.
            public InputStream getResourceAsStream(String name) { return MidpTestBase.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        // Stores live only in JVM memory and survive between tests, so each test deletes the
        // stores it makes.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        J2SEDevice device = new J2SEDevice();
        device.init(context, DeviceImpl.RESIZABLE_LOCATION);
        ((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
        common.setDevice(device);
        // The MIDlet's text database and title screen are set directly, as the phone's start would
        // create them.
        midlet = new RPGMIDlet();
        midlet.database = new current.TextDatabase();
        midlet.canvas = new TitleScreen();
    }

    /**
     * The game action is recorded as the key, as though the device had mapped it.
     */
    static void press(GameCanvas canvas, int gameAction) {
        MIDletBridge.getGameCanvasKeyAccess(canvas).recordKeyPressed(canvas, gameAction);
    }

    static void release(GameCanvas canvas, int gameAction) {
        MIDletBridge.getGameCanvasKeyAccess(canvas).recordKeyReleased(canvas, gameAction);
    }

    static final int FIRE = Canvas.FIRE;

    /**
     * Written by the test thread and read by the thumb's loop, so volatile makes the stop visible.
     */
    private static volatile boolean tapping;

    /**
     * Holds the key 40 ms so that a screen polling key states sees the press before the release.
     */
    static void tap(int gameAction) {
        GameCanvas canvas = midlet.canvas;
        press(canvas, gameAction);
        TitleScreen.sleep(40);
        release(canvas, gameAction);
    }

    // runs action while a thumb taps FIRE again and again, for the screens that wait for a key
    static void tappingFire(Runnable action) throws InterruptedException {
        tappingFire(null, action);
    }

    // the same, with the thumb's own taps first (thumbFirst may be null)
    static void tappingFire(Runnable thumbFirst, Runnable action) throws InterruptedException {
        // Set before the thread starts so the thumb's loop runs at least once.
        tapping = true;
        Thread thumb = new Thread(() -> {
            if (thumbFirst != null) {
                thumbFirst.run();
            }
            while (tapping) {
                tap(FIRE);
                TitleScreen.sleep(120);
            }
        });
        // A daemon thread cannot keep the JVM alive if the join below is interrupted.
        thumb.setDaemon(true);
        thumb.start();
        try {
            action.run();
        } finally {
            tapping = false;
            thumb.join();
            release(midlet.canvas, FIRE);
            midlet.canvas.getKeyStates(); // drops the latched press: later tests start with no key
            midlet.canvas.getKeyStates();
        }
    }
}
