package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TitleScreenTest extends MidpTestBase {

    @Test
    public void settingsFileGivesTheLargeScreenAndItsFlags() {
        assertEquals(240, TitleScreen.screenWidth);
        assertEquals(320, TitleScreen.screenHeight);
        assertEquals(0, midlet.canvas.keyLayout);
        assertFalse(KeyCodeTable.initialized);
        assertEquals(0x3050A0, TitleScreen.colorFrame);
        assertEquals("Vendor", KeyCodeTable.mapName);
    }

    @Test
    public void menuRowsWrapAtBothEnds() {
        TitleScreen canvas = midlet.canvas;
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
        canvas.screenState = 0;
        press(canvas, FIRE);
        release(canvas, FIRE);
        canvas.handleMenuKeys();
        assertEquals(1, canvas.screenState);
        canvas.screenState = 0;
        canvas.menuIndex = 0;
    }
}
