package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}
