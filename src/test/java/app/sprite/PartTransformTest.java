/*
 * Checks Part's transform handling against a matrix model of the eight Sprite transforms:
 * composing a part's transform with the sprite's orientation must give the transform of the matrix
 * product, the rotated transforms must be those that swap width and height, and a rotated narrow
 * part reaching past the left or top of the clip must still be drawn.
 */
package app.sprite;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.junit.Test;

import app.png.FrameHeader;
import app.png.ImageSheet;

public class PartTransformTest {
    private final Part part = new Part(new DataInputStream(new ByteArrayInputStream(new byte[3])));

    // Sprite.TRANS_* code t as the matrix {a, b, c, d}: (x, y) -> (ax + by, cx + dy), y down; codes 0 none,
    // 1 mirror rot180, 2 mirror, 3 rot180, 4 mirror rot270, 5 rot90, 6 rot270, 7 mirror rot90
    private static final int[][] MATRIX = {{1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};

    // the part's own transform first, then the sprite's orientation
    private static int compose(int orientation, int flags) {
        int[] o = MATRIX[orientation];
        int[] f = MATRIX[flags];
        // m is O times F, so a point goes through F first; compose(2, 2), mirror after mirror,
        // gives {1, 0, 0, 1}, code 0.
        int[] m = {o[0] * f[0] + o[1] * f[2], o[0] * f[1] + o[1] * f[3], o[2] * f[0] + o[3] * f[2], o[2] * f[1] + o[3] * f[3]};
        for (int t = 0; t < 8; t++) {
            if (Arrays.equals(MATRIX[t], m)) {
                return t;
            }
        }
        // The eight matrices are closed under multiplication, so this is reached only if MATRIX
        // loses one of them.
        throw new AssertionError();
    }

    @Test
    public void partTransformsComposeWithTheSpriteOrientation() {
        for (int flags = 0; flags < 8; flags++) {
            for (int orientation = 0; orientation < 8; orientation++) {
                assertEquals("flags " + flags + " on " + orientation, compose(orientation, flags),
                        part.transformFlip(flags, orientation));
            }
        }
    }

    @Test
    public void rotatedTransformsAreTheOnesThatSwapWidthAndHeight() {
        for (int t = 0; t < 8; t++) {
            // The rotated transforms, codes 4 to 7, are those with a of 0, where x and y trade
            // places.
            assertEquals("transform " + t, MATRIX[t][0] == 0, part.isRotatedTransform(t));
        }
    }

    @Test
    public void rotatedNarrowPartPastTheLeftOrTopClipEdgeIsDrawn() {
        // Zero-filled streams build an empty sprite; the eight region bytes give a 4 by 40 frame,
        // which ROT90 turns into 40 wide and 4 high.
        AnimSprite sprite = new AnimSprite(new DataInputStream(new ByteArrayInputStream(new byte[11])), "/");
        sprite.images = new ImageSheet[] {new ImageSheet()};
        FrameHeader region = new FrameHeader(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 0, 0, 4, 0, 40})));
        sprite.images[0].frames = new FrameHeader[] {region};
        final int[] drawn = new int[1];
        // Clip is the 240x320 screen, and each drawRegion call is counted instead of drawn.
        Graphics g = new Graphics() {
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 240; }
            public int getClipHeight() { return 320; }
            public void drawRegion(Image src, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
                drawn[0]++;
            }
        };
        part.paint(g, sprite, 0, 0, -20, 0, Sprite.TRANS_NONE, Sprite.TRANS_ROT90); // 40 wide: x -20 to 20
        assertEquals(1, drawn[0]);
        // Swapping the region to 40 by 4 makes the rotated part 40 high, so the second paint
        // checks the top edge the same way.
        region.sizeX = 40;
        region.sizeY = 4;
        part.paint(g, sprite, 0, 0, 0, -20, Sprite.TRANS_NONE, Sprite.TRANS_ROT90); // 40 high: y -20 to 20
        assertEquals(2, drawn[0]);
    }
}
