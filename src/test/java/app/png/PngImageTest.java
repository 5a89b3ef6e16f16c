/*
 * Loading and patching a resource that does not exist leaves the image with no pixels.
 */
package app.png;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PngImageTest {
    @Test
    public void missingResourceLeavesTheImageEmpty() {
        PngImage png = new PngImage();
        png.loadResource("/images/no_such.png");
        png.patchResource("/images/no_such.png", 0, new byte[] {1});
        assertEquals(0, png.getPixelCount());
    }
}
