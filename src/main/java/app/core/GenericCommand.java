/*
 * Reads one command's operands from a stream in the constructor, and which fields are read depends
 * on the type code. Later, run applies the command. Switches and variables go into Game's save
 * tables. Gold and the switch pairs go into the MIDlet's GameState. Battle and end-game are passed
 * on to Game.
 */
package app.core;

import current.GameState;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The commands that set what branches, menus and text tokens read (a switch, a variable, the gold,
 * a switch pair), start a battle or end the game. Other types carry nothing.
 */
public class GenericCommand extends BaseWidget {
    static final int SET_SWITCH = 4;
    static final int SET_VARIABLE = 5;
    static final int ADD_GOLD = 6;
    static final int SET_PAIR = 7;
    static final int BATTLE = 8;
    static final int END_GAME = 10;
    int index;
    int value;
    boolean add;

    GenericCommand(DataInputStream in, int type) throws IOException {
        this.type = type;
        switch (type) {
            case SET_SWITCH:
                index = in.readInt();
                // The boolean is kept as 1 or 0 in value, and run turns it back into a flag with
                // value != 0.
                value = in.readBoolean() ? 1 : 0;
                break;
            case SET_VARIABLE:
                index = in.readInt();
                // The add flag comes before the amount in the record, so these reads must stay in
                // this order.
                add = in.readBoolean();
                value = in.readInt();
                break;
            case SET_PAIR:
                index = in.readInt();
                value = in.readInt();
                break;
            // These two types carry a single int, and END_GAME reads no operands at all.
            case ADD_GOLD:
            case BATTLE:
                value = in.readInt();
                break;
        }
    }

    void run() {
        KeyCodeTable saveData = Game.instance.saveData;
        GameState state = RPGMIDlet.instance.state;
        switch (type) {
            case SET_SWITCH:
                // index must lie within flagTable, or the array store throws
                // ArrayIndexOutOfBoundsException.
                saveData.flagTable[index] = value != 0;
                break;
            case SET_VARIABLE:
                // With slot 3 holding 10 and value 5, add gives 15 and a plain set gives 5.
                saveData.slotTable[index] = add ? saveData.slotTable[index] + value : value;
                break;
            case ADD_GOLD:
                // A negative value takes gold away, and no lower bound is applied here.
                state.setCounter(state.getCounter() + value);
                break;
            case SET_PAIR:
                setPair(state, index, value);
                break;
            case BATTLE:
                Game.instance.runBattle(value);
                break;
            case END_GAME:
                Game.instance.endGame();
                break;
        }
    }

    /**
     * A linear search updates the first pair with this key, or else appends a new pair. With
     * switches [{2,0}], setPair(2,7) makes {2,7}, and setPair(5,1) then appends {5,1}.
     */
    static void setPair(GameState state, int key, int value) {
        for (int i = 0; i < state.switches.size(); i++) {
            int[] pair = (int[]) state.switches.elementAt(i);
            if (pair[0] == key) {
                pair[1] = value;
                return;
            }
        }
        state.switches.addElement(new int[]{key, value});
    }
}
