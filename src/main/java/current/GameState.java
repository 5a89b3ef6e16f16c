package current;

import java.util.Vector;

/**
 * The globals that a save keeps besides the party: the gold counter and the switch and variable
 * pairs, each an int[]{key, value}.
 */
public class GameState {
    /**
     * This is the gold. Any int is stored as given, including negatives.
     */
    private int counter;
    public Vector switches = new Vector();
    public Vector variables = new Vector();

    public int getCounter() {
        return counter;
    }

    public void setCounter(int value) {
        counter = value;
    }
}
