/*
 * getColor takes colorIndex as a 1-based index into its colour table: 1 gives black, 6 gives
 * 0xFFFF00, and 7, past the last entry, gives -1.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class FrameTest {
    @Test
    public void colourIndexIsOneBasedUpToTheLastColour() {
        Frame frame = new Frame(new DataInputStream(new ByteArrayInputStream(new byte[13])));
        frame.colorIndex = 1;
        assertEquals(0x000000, frame.getColor());
        frame.colorIndex = 6;
        assertEquals(0xFFFF00, frame.getColor());
        frame.colorIndex = 7;
        assertEquals(-1, frame.getColor());
    }
}
