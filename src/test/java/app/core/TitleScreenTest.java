/*
 * Checks the title screen on the headless host: the settings read at start, menu wrap, the leave
 * row's exit dialog, the continue message when no save exists, and palette recolouring of a PNG
 * chunk. All tests share the one canvas from MidpTestBase, so each test puts its menu index and
 * screen state back to 0 where it changes them. The continue test runs the blocking key handler on
 * its own thread and follows its progress with isAlive.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleScreenTest extends MidpTestBase {

    @Test
    public void settingsFileGivesTheLargeScreenAndItsFlags() {
        // The screen size comes from the host's 240x320 display rectangle.
        assertEquals(240, TitleScreen.screenWidth);
        assertEquals(320, TitleScreen.screenHeight);
        assertEquals(0, midlet.canvas.keyLayout);
        assertFalse(KeyCodeTable.checkUpgrade);
        assertEquals(0x3050A0, TitleScreen.colorFrame);
        assertEquals("Vendor", KeyCodeTable.vendorName);
    }

    @Test
    public void menuRowsWrapAtBothEnds() {
        TitleScreen canvas = midlet.canvas;
        // The menu has five rows, 0 to 4, and UP from the first row wraps to the last.
        canvas.menuIndex = 0;
        press(canvas, Canvas.UP);
        release(canvas, Canvas.UP);
        canvas.handleMenuKeys();
        assertEquals(4, canvas.menuIndex);
        press(canvas, Canvas.DOWN);
        release(canvas, Canvas.DOWN);
        canvas.handleMenuKeys();
        assertEquals(0, canvas.menuIndex);
    }

    @Test
    public void fireOnTheLeaveRowOpensTheExitDialog() {
        TitleScreen canvas = midlet.canvas;
        canvas.menuIndex = 4;
        // Screen state 0 is the menu and 1 the exit dialog.
        canvas.screenState = 0;
        press(canvas, FIRE);
        release(canvas, FIRE);
        canvas.handleMenuKeys();
        assertEquals(1, canvas.screenState);
        canvas.screenState = 0;
        canvas.menuIndex = 0;
    }

    @Test
    public void continueWithNoSaveKeepsItsMessageUntilANewKeyAndUsesThatKeyUp() throws Exception {
        TitleScreen canvas = midlet.canvas;
        canvas.menuIndex = 1;
        press(canvas, FIRE); // held from the menu's choice
        // handleMenuKeys blocks while the message is up, so it runs on its own thread and the test
        // watches isAlive.
        Thread menu = new Thread(canvas::handleMenuKeys);
        menu.start();
        TitleScreen.sleep(300);
        release(canvas, FIRE);
        TitleScreen.sleep(300);
        assertTrue(menu.isAlive()); // the choosing press, held and let go, does not end the message
        press(canvas, FIRE);
        TitleScreen.sleep(300);
        assertTrue(menu.isAlive()); // the new press ends it only when let go
        release(canvas, FIRE);
        menu.join(2000);
        assertFalse(menu.isAlive());
        // The key-up that ended the message was consumed, so no key state is left for the next
        // screen.
        assertEquals(0, canvas.getKeyStates());
        assertEquals(1, canvas.menuIndex);
        canvas.menuIndex = 0;
    }

    @Test
    public void recolouringPatchesAPaletteOfMoreThan255BytesAndItsCrc() {
        // A chunk is a 4-byte big-endian length, the type, the data and a CRC; 768 is 0x0300, so
        // byte 2 holds 3, and a length over 255 needs more than its low byte read.
        byte[] png = new byte[4 + 4 + 768 + 4]; // length, "PLTE", 256 entries, CRC
        png[2] = 3; // length 768
        System.arraycopy("PLTE".getBytes(), 0, png, 4, 4);
        Arrays.fill(png, 8, 8 + 768, (byte) 200); // every entry bright
        midlet.canvas.patchPngColor(png, 0x123456);
        // The last of the 256 entries has its blue byte set to the colour's low byte, 0x56.
        assertEquals(0x56, png[8 + 767]); // the last entry's blue
        CRC32 crc = new CRC32();
        // The CRC covers type and data, 772 bytes from offset 4, and sits big-endian after the
        // data; the mask makes the stored int unsigned for the compare.
        crc.update(png, 4, 4 + 768);
        assertEquals(crc.getValue(), ByteBuffer.wrap(png).getInt(8 + 768) & 0xFFFFFFFFL);
    }
}
