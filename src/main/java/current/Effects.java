/*
 * Reads the state table lazily into four parallel static arrays that share one row index. indexOf
 * maps an Integer state id to its row by linear search and triggers the load. The death and weak
 * checks ask whether any of a unit's states has that flag set. getModifier compounds percentages,
 * and changeStates rolls a chance for each removal and addition on the unit's Vector.
 */
package current;

import actor.Actor;
import actor.GameConfig;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The battle states, read from /data/states. A unit holds the ids of its states as Integers in
 * actor.Actor.items.
 */
public class Effects {
    static int[] ids;
    static boolean[] deaths;
    static boolean[] weaks;
    static short[][] modifiers;

    static void load() {
        // Once ids is set, later calls return at once, so the file is read only on first use.
        if (ids != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/states"));
            // The count is a signed byte, so the table holds at most 127 states.
            int count = in.readByte();
            ids = new int[count];
            deaths = new boolean[count];
            weaks = new boolean[count];
            // Each state has five percent modifiers, selected by the stat index in getModifier.
            modifiers = new short[count][5];
            for (int i = 0; i < count; i++) {
                ids[i] = in.readInt();
                deaths[i] = in.readBoolean();
                weaks[i] = in.readBoolean();
                for (int k = 0; k < 5; k++) {
                    modifiers[i][k] = in.readShort();
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static int indexOf(Object state) {
        load();
        for (int i = 0; i < ids.length; i++) {
            // Every element of a unit's Vector must be an Integer, or this cast throws
            // ClassCastException.
            if (ids[i] == ((Integer) state).intValue()) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasDeathEffect(Vector states) {
        load();
        return anyState(states, deaths);
    }

    public static boolean hasWeakEffect(Vector states) {
        load();
        return anyState(states, weaks);
    }

    static boolean anyState(Vector states, boolean[] kind) {
        for (int i = 0; i < states.size(); i++) {
            int k = indexOf(states.elementAt(i));
            // Ids missing from the table give -1 and are skipped.
            if (k >= 0 && kind[k]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The percent that the states scale a stat by, each state's modifier applied in turn: 150 and
     * 50 give 75. With no state it is 100.
     */
    public static int getModifier(Vector states, int stat) {
        int percent = 100;
        for (int i = 0; i < states.size(); i++) {
            int k = indexOf(states.elementAt(i));
            if (k >= 0) {
                // Integer division truncates at each step, so 150 then 33 gives 150 and then 49.
                percent = percent * modifiers[k][stat] / 100;
            }
        }
        return percent;
    }

    /**
     * Removes, then adds, each listed state with its percent chance; a rate list shorter than its
     * id list uses its last rate.
     */
    public static void changeStates(Actor unit, int[] removeIds, byte[] removeRates, int[] addIds, byte[] addRates) {
        if (removeIds != null) {
            for (int i = 0; i < removeIds.length; i++) {
                if (roll(removeRates, i)) {
                    // removeElement drops only the first equal Integer, which is enough because
                    // additions below never store an id twice.
                    unit.items.removeElement(new Integer(removeIds[i]));
                }
            }
        }
        if (addIds != null) {
            for (int i = 0; i < addIds.length; i++) {
                Integer state = new Integer(addIds[i]);
                // A state the unit already holds is not added again, even when the roll succeeds.
                if (roll(addRates, i) && !unit.items.contains(state)) {
                    unit.items.addElement(state);
                }
            }
        }
    }

    static boolean roll(byte[] rates, int i) {
        // The index clamps to the last rate, so rates {50, 20} over three ids give 50, 20 and 20.
        int rate = rates[Math.min(i, rates.length - 1)];
        // The shift makes the random int non-negative, and % 100 yields 0 to 99. A rate of 30
        // therefore passes on 0 to 29, a rate of 0 never passes, and 100 or more always passes.
        return (GameConfig.random.nextInt() >>> 1) % 100 < rate;
    }
}
