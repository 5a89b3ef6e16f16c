/*
 * Exercises OptionsMenu's cursor wrap, volume steps and limits, the music toggle, the leave row,
 * the right soft key, and a sound effect played before any music. Each test gets a new menu on the
 * shared canvas with SoundManager's player and current music cleared, and afterwards the static
 * volume and sound flag go back to 80 and on.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OptionsMenuTest extends MidpTestBase {
    private OptionsMenu menu;

    @Before
    public void openMenu() {
        // Static player state from other tests could make the menu act on music that this test
        // never started.
        SoundManager.musicPlayer = null;
        SoundManager.currentMusic = "";
        menu = new OptionsMenu(midlet.canvas.cursorSprite, midlet.canvas, midlet.canvas.graphics);
    }

    @After
    public void restoreDefaults() {
        // Volume and the sound flag are static, so later tests see these values.
        OptionsMenu.setVolume(null, 80);
        OptionsMenu.soundOn = true;
    }

    @Test
    public void cursorWrapsAtBothEnds() {
        // The menu has six rows, 0 to 5; up from 0 wraps to 5 and down from 5 back to 0.
        menu.moveCursorUp();
        assertEquals(5, menu.cursor);
        menu.moveCursorDown();
        assertEquals(0, menu.cursor);
    }

    @Test
    public void volumeRampsIsHeldAtItsLimitsAndOnlyChangesOnTheVolumeRow() {
        // No player has started, so the menu has no volume control yet.
        assertNull(menu.volumeControl);
        // Row 1 is the volume row, the only one where increase and decrease act.
        menu.cursor = 1;
        // Two increases from 50 give 53 and one decrease gives 52, so steps are not of a fixed
        // size; twenty steps either way then stop at 100 and at 0.
        OptionsMenu.setVolume(null, 50);
        menu.increaseVolume();
        menu.increaseVolume();
        assertEquals(53, OptionsMenu.getVolume());
        menu.decreaseVolume();
        assertEquals(52, OptionsMenu.getVolume());
        for (int i = 0; i < 20; i++) {
            menu.increaseVolume();
        }
        assertEquals(100, OptionsMenu.getVolume());
        for (int i = 0; i < 20; i++) {
            menu.decreaseVolume();
        }
        assertEquals(0, OptionsMenu.getVolume());
        menu.cursor = 2;
        menu.increaseVolume();
        assertEquals(0, OptionsMenu.getVolume());
    }

    @Test
    public void firstRowTogglesMusicAndLastRowLeaves() {
        boolean before = OptionsMenu.soundOn;
        menu.activateItem();
        assertEquals(!before, OptionsMenu.soundOn);
        menu.activateItem();
        assertEquals(before, OptionsMenu.soundOn);
        assertTrue(menu.running);
        // Row 5 is the leave row, which ends the menu's loop.
        menu.cursor = 5;
        menu.activateItem();
        assertFalse(menu.running);
    }

    @Test
    public void aSoundEffectBeforeAnyMusicResumesNoMusic() throws Exception {
        // a SoundManager of its own, with its fields as a fresh start leaves them: no music yet
        ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(SoundManager.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = Files.readAllBytes(Paths.get(getResource("app/core/SoundManager.class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        OptionsMenu.soundOn = false;
        Class<?> sound = fresh.loadClass(SoundManager.class.getName());
        // Reflection is needed because the fresh class is not the one this code was compiled
        // against.
        sound.getMethod("playSound", String.class, int.class).invoke(null, "door.mid", 1);
        assertNull(sound.getField("musicPlayer").get(null));
    }

    @Test
    public void rightSoftKeyLeavesTheMenu() {
        // handleKeys reads the press that keyPressed recorded on the shared canvas.
        midlet.canvas.keyPressed(-7);
        menu.handleKeys();
        assertFalse(menu.running);
    }
}
