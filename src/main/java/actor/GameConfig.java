package actor;

import java.util.Random;

/**
 * Battle screen layout: layout[4], [5] are the dialog text's x, y and [6], [7] the wait arrow's.
 */
public class GameConfig {
    public static int defaultY = 100;
    /**
     * layout[0] to [3] are the x, y, width and height of the fill that Game.paintDialog draws.
     */
    public static int[] layout = {0, 250, 240, 70, 10, 262, 225, 305};
    public static Random random = new Random();
}
