/*
 * Holds one combatant's position, state, items and sprite, and keeps them consistent each time
 * update runs. update clamps HP and MP to maxima scaled by percentage modifiers from the items,
 * applies death and weak effects, and picks a state from the HP ratio. It then loads an animation
 * when none is held. For side 0 the animation follows the state, while other sides use the idle
 * animation. buildIndexTable turns frame durations into 33 ms frame-index tables, built only while
 * standFrames or walkFrames is still null.
 */
package actor;

import app.core.KeyCodeTable;

import current.Effects;

import current.Character;

import app.sprite.AnimSprite;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public class Actor {

    /**
     * Rebuilt by update whenever it is null, and moved to x and y at the end of each update.
     */
    public AnimSprite animation;
    public int[] slots;
    public Character stats;

    public static final byte ANIM_STAND = 0;
    public static final byte ANIM_WALK = 1;
    public static final byte ANIM_ATTACK = 2;
    public static final byte ANIM_HURT = 3;
    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_HIGH = 1;
    public static final byte STATE_NORMAL = 0;
    public static final byte STATE_WEAK = 1;
    public static final byte STATE_DEAD = 2;
    public static final byte STATE_STUNNED = 4;
    public static final byte STATE_FLEEING = 3;
    public static final byte STATE_EXHAUSTED = 5;
    public int[] standFrames = null;
    public int[] walkFrames = null;
    private int x = 0;
    private int y = 0;
    private byte state;
    private boolean enabled = true;
    boolean visible = true;
    byte pendingAction = STATE_EXHAUSTED;
    int skillId;
    int targetIndex;
    public Vector items = new Vector();
    /**
     * When true, update keeps HP at 1 or more, even after a death effect has zeroed it.
     */
    boolean recovering = false;
    boolean paused = false;
    private int maxValue;
    private int index;
    private int side;
    Sprite sprite = null;

    public Vector getItems() {
        return items;
    }

    public void setItems(Vector v) {
        items = v;
    }

    /**
     * Clamps to the upper bound first and then to zero, so HP 150 with a maximum of 120 becomes
     * 120 and HP -5 becomes 0.
     */
    public void clampValues() {
        stats.setHp(Math.max(Math.min(stats.getHp(), computeMaxHp()), 0));
        stats.setMp(Math.max(Math.min(stats.getMp(), computeMaxMp()), 0));
    }

    public void update() {
        clampValues();
        // Captured before any state change so that a side-0 actor can drop its animation when the
        // state differs.
        int previousState = getState();
        if (Effects.hasDeathEffect(items)) {
            // Applied after clamping, so the HP checks below already see the zero.
            stats.setHp(0);
        }
        if (recovering && stats.getHp() <= 0) {
            stats.setHp(1);
        }
        // Integer division sets the threshold: with a maximum of 100 it is 33, so HP 34 is normal,
        // 33 is weak and 0 or less is dead.
        if (stats.getHp() > computeMaxHp() / 3) {
            setState(STATE_NORMAL);
        } else if (stats.getHp() <= 0) {
            if (side == 1) {
                animation.setVisible(false);
            }
            setState(STATE_DEAD);
            // Clearing the items drops their modifiers and effects from later maximum
            // calculations.
            items.removeAllElements();
        } else {
            setState(STATE_WEAK);
        }
        // Checked after the HP-based choice, so a weak effect takes precedence over it.
        if (Effects.hasWeakEffect(items)) {
            setState(STATE_WEAK);
        }
        // With side 0 the animation depends on the state, so it is discarded on any state
        // change to be rebuilt below.
        if (side == 0 && previousState != state) {
            animation = null;
        }
        if (animation == null) {
            if (side == 0) {
                switch (state) {
                    case STATE_NORMAL:
                        animation = AnimSprite.loadSpriteById(stats.idleAnimation);
                        // The playAnimationsOnce flag turns off looping on every animation loaded
                        // here.
                        if (KeyCodeTable.playAnimationsOnce) {
                            animation.looping = false;
                        }
                        buildIndexTable(animation, ANIM_STAND);
                        break;
                    case STATE_WEAK:
                        animation = AnimSprite.loadSpriteById(stats.weakAnimation);
                        if (KeyCodeTable.playAnimationsOnce) {
                            animation.looping = false;
                        }
                        buildIndexTable(animation, ANIM_WALK);
                        break;
                    // The dead animation gets no index table.
                    case STATE_DEAD:
                        animation = AnimSprite.loadSpriteById(stats.deadAnimation);
                        if (KeyCodeTable.playAnimationsOnce) {
                            animation.looping = false;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Non-zero sides load the idle animation only when none is held, because their
                // animation is never discarded on a state change.
                animation = AnimSprite.loadSpriteById(stats.idleAnimation);
                if (KeyCodeTable.playAnimationsOnce) {
                    animation.looping = false;
                }
                buildIndexTable(animation, ANIM_STAND);
            }
        }
        animation.setPosition(getX(), getY());
    }

    /**
     * Multiplies before dividing to keep precision: a base of 200 with a modifier of 150 gives 200
     * * 150 / 100 = 300.
     */
    public int computeMaxHp() {
        return stats.computeMaxHp(side) * Effects.getModifier(items, 0) / 100;
    }

    public int computeMaxMp() {
        return stats.computeMaxMp() * Effects.getModifier(items, 1) / 100;
    }

    /**
     * Scales agility by the item modifier of kind 4, in the same percentage form as the maxima.
     */
    public int computeExtra() {
        return stats.getAgility() * Effects.getModifier(items, 4) / 100;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setMaxValue(int i) {
        maxValue = i;
    }

    public int getIndex() {
        return index;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setSide(int i) {
        side = i;
    }

    public int getSide() {
        return side;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setState(byte b) {
        state = b;
    }

    public int getState() {
        return state;
    }

    public void setX(int i) {
        x = i;
    }

    public void setY(int i) {
        y = i;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    // Expands each frame into one table entry per 33 ms of its duration
    // (a remainder of 5 ms or more counts as one more entry).
    public void buildIndexTable(AnimSprite anim, byte type) {
        switch (type) {
            case ANIM_STAND: {
                // The table is cached, so a later call passing a different animation reuses the
                // first table.
                if (standFrames == null) {
                    int frames = anim.getFrameCount();
                    int[][] indices = new int[frames][];
                    int totalIndices = 0;
                    int duration = 0;
                    for (int i = 0; i < frames; i++) {
                        anim.setFrameIndex(i);
                        duration = anim.getCurrentDuration();
                        // A duration of 70 ms gives 70 / 33 = 2 entries with a remainder of 4, so
                        // it stays at 2. A duration of 71 ms leaves a remainder of 5 and gives 3.
                        // Any frame shorter than 5 ms gets no entries and is skipped.
                        int indexCount = duration / 33;
                        if (duration % 33 >= 5) {
                            indexCount++;
                        }
                        indices[i] = new int[indexCount];
                        for (int j = 0; j < indexCount; j++) {
                            indices[i][j] = i;
                        }
                        totalIndices += indexCount;
                    }

                    // Flattens the per-frame arrays in frame order: durations of 66 and 40 ms give
                    // [0, 0, 1, 1].
                    standFrames = new int[totalIndices];
                    int index = 0;
                    for (int i = 0; i < frames; i++) {
                        int arraySize = indices[i].length;
                        for (int j = 0; j < arraySize; j++) {
                            standFrames[index + j] = indices[i][j];
                            // index moves forward by the sub-array's length after its last
                            // element. An empty sub-array leaves it unchanged.
                            if (j == arraySize - 1) {
                                index += j + 1;
                            }
                        }
                    }
                }
                break;
            }

            // Same expansion as the stand case, used for the weak-state animation and cached in
            // walkFrames.
            case ANIM_WALK: {
                if (walkFrames == null) {
                    int frames = anim.getFrameCount();
                    int[][] indices = new int[frames][];
                    int totalIndices = 0;
                    int duration = 0;
                    for (int i = 0; i < frames; i++) {
                        anim.setFrameIndex(i);
                        duration = anim.getCurrentDuration();
                        int indexCount = duration / 33;
                        if (duration % 33 >= 5) {
                            indexCount++;
                        }
                        indices[i] = new int[indexCount];
                        for (int j = 0; j < indexCount; j++) {
                            indices[i][j] = i;
                        }
                        totalIndices += indexCount;
                    }

                    walkFrames = new int[totalIndices];
                    int index = 0;
                    for (int i = 0; i < frames; i++) {
                        int arraySize = indices[i].length;
                        for (int j = 0; j < arraySize; j++) {
                            walkFrames[index + j] = indices[i][j];
                            if (j == arraySize - 1) {
                                index += j + 1;
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
