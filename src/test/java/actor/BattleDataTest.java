/*
 * Checks two pieces of battle data: state modifiers in percent multiply per state, and reading
 * every group record of /data/groups through BattleEvents uses up the resource exactly.
 */
package actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.MidpTestBase;

import current.Effects;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

public class BattleDataTest extends MidpTestBase {

    @Test
    public void stateModifiersMultiplyAndDeathStateIsSeen() {
        Vector states = new Vector();
        // With no states the modifier is 100 percent, and two of state 3 give 150 * 150 / 100 =
        // 225.
        assertEquals(100, Effects.getModifier(states, 0));
        states.addElement(new Integer(3));
        assertEquals(150, Effects.getModifier(states, 0));
        states.addElement(new Integer(3));
        assertEquals(225, Effects.getModifier(states, 0));
        states.addElement(new Integer(1));
        assertTrue(Effects.hasDeathEffect(states));
    }

    @Test
    public void groupEventsReadEveryRecordToTheEnd() throws Exception {
        DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/groups"));
        int groups = in.readShort();
        BattleEvents events = null;
        // Each group record is an id, two strings and a byte-counted list of ints, followed by its
        // battle events.
        for (int g = 0; g < groups; g++) {
            in.readInt();
            in.readUTF();
            in.readUTF();
            for (int n = in.readByte(); n > 0; n--) {
                in.readInt();
            }
            events = new BattleEvents(in);
        }
        // Nothing is left after the last group, so BattleEvents read exactly its own bytes.
        assertEquals(-1, in.read());
        assertEquals(4, events.actions.length);
        assertEquals("A bat swoops down from the dark!", events.actions[0][0].text);
        assertTrue(events.actions[0][5].swap);
    }
}
