package app.core;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A walking sprite on the map: 24x32 frames, three per facing in the rows right, left, up, down,
 * so facing (0 right, 3 left, 6 up, 9 down) is also the first frame of its row. A step is started
 * by a try call, which claims the next tile when it is free, and moved on by its run call until its
 * pending flag clears.
 */
public class Actor extends Sprite {
    public static Random random = new Random();
    /**
     * A step moves at most this many pixels on each axis per runStep call.
     */
    static final int STEP_PIXELS = 4;
    int type;
    int x;
    int y;
    int homeX;
    int homeY;
    SoundManager map;
    Vector commandList;
    int moveDelay = 100;
    int facing = 9;
    boolean forcedAction;
    boolean leftPending;
    boolean rightPending;
    boolean upPending;
    boolean downPending;
    int targetX;
    int targetY;

    Actor(Image image, SoundManager map, int type) {
        super(image, 24, 32);
        this.map = map;
        this.type = type;
    }

    boolean isFree(int column, int row) {
        // The bounds are tested first so the array lookups never go out of range. Any nonzero
        // ground or occupied value blocks the tile.
        return column >= 0 && row >= 0 && column < map.columns && row < map.rows
                && map.groundTiles[row][column] == 0 && map.occupied[row][column] == 0;
    }

    // turns (unless forced) and claims the next tile; with wait it keeps trying for a second
    boolean tryStep(int dx, int dy, int facing, boolean wait) {
        if (!forcedAction) {
            setDirection(facing);
        }
        // With wait, there are 30 tries with 33 ms sleeps between them (29 × 33 = 957 ms). There
        // is no sleep after the last try.
        for (int tries = wait ? 30 : 1; tries > 0; tries--) {
            if (isFree(x + dx, y + dy)) {
                targetX = x + dx;
                targetY = y + dy;
                // The target is claimed at once, and the old tile is freed only when the step
                // ends, so a walker holds both tiles mid-step.
                map.occupied[targetY][targetX] = 1;
                return true;
            }
            if (tries > 1) {
                TitleScreen.sleep(33);
            }
        }
        return false;
    }

    // moves the sprite toward the claimed tile; returns false once it stands on it
    boolean runStep() {
        int goalX = targetX * SoundManager.TILE_W;
        // This puts the frame's feet on the tile's bottom edge. With 16-pixel tiles, row 3 gives
        // 48 + 16 - 32 = 32.
        int goalY = targetY * SoundManager.TILE_H + SoundManager.TILE_H - getHeight();
        // The clamp never overshoots: the last move covers whatever is left, so the equality test
        // below is reached.
        int dx = Math.max(-STEP_PIXELS, Math.min(STEP_PIXELS, goalX - getX()));
        int dy = Math.max(-STEP_PIXELS, Math.min(STEP_PIXELS, goalY - getY()));
        move(dx, dy);
        // The walking frames alternate between facing + 1 and facing + 2 every 8 pixels of x + y.
        setFrame(facing + 1 + (Math.abs(getX() + getY()) / 8) % 2);
        if (getX() == goalX && getY() == goalY) {
            map.occupied[y][x] = 0;
            x = targetX;
            y = targetY;
            setFrame(facing);
            return false;
        }
        return true;
    }

    boolean tryStepLeft(boolean wait) {
        // The assignment both records the pending step and returns the result.
        return leftPending = tryStep(-1, 0, 3, wait);
    }

    void runStepLeft() {
        leftPending = runStep();
    }

    boolean tryStepRight(boolean wait) {
        return rightPending = tryStep(1, 0, 0, wait);
    }

    void runStepRight() {
        rightPending = runStep();
    }

    boolean tryStepUp(boolean wait) {
        return upPending = tryStep(0, -1, 6, wait);
    }

    void runStepUp() {
        upPending = runStep();
    }

    boolean tryStepDown(boolean wait) {
        return downPending = tryStep(0, 1, 9, wait);
    }

    void runStepDown() {
        downPending = runStep();
    }

    // jumps by dx, dy tiles when that tile is inside the map
    void moveBy(int dx, int dy, boolean isPlayer) {
        // Only the map bounds are checked; walls and occupied tiles don't stop the jump.
        if (x + dx >= 0 && y + dy >= 0 && x + dx < map.columns && y + dy < map.rows) {
            map.occupied[y][x] = 0;
            placeAt(y + dy, x + dx);
        }
    }

    // back to the tile where the map placed it
    void resetPath() {
        map.occupied[y][x] = 0;
        placeAt(homeY, homeX);
    }

    void rotateLeft() {
        // The turn runs right, up, left, down and back to right. Any other value becomes right.
        setDirection(facing == 0 ? 6 : facing == 6 ? 3 : facing == 3 ? 9 : 0);
    }

    void rotateRight() {
        // The turn runs right, down, left, up and back to right.
        setDirection(facing == 0 ? 9 : facing == 9 ? 3 : facing == 3 ? 6 : 0);
    }

    void rotateBack() {
        // Down, and any value besides 0, 3 and 6, becomes up.
        setDirection(facing == 0 ? 3 : facing == 3 ? 0 : facing == 6 ? 9 : 6);
    }

    void setDirection(int facing) {
        this.facing = facing;
        setFrame(facing);
    }

    void placeAt(int row, int column) {
        y = row;
        x = column;
        // The old tile is not freed here, so callers clear it first.
        map.occupied[row][column] = 1;
        setPosition(column * SoundManager.TILE_W, row * SoundManager.TILE_H + SoundManager.TILE_H - getHeight());
    }
}
