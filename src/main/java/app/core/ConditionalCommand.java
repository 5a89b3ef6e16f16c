/*
 * Holds one branch test from an event script and, when evaluated, hands either its pass list or
 * its fail list to the executor. The kind byte chooses both which fields a constructor fills and
 * which test evaluateCondition runs. The tests are a key and value lookup in the state's switch
 * records, four checks on a party member picked by id, a counter comparison, and a boolean flag
 * lookup. Fields a constructor does not set for the given kind stay 0 or null.
 */
package app.core;

import current.Character;
import current.RPGMIDlet;

import java.util.Vector;

public class ConditionalCommand
extends BaseWidget {
    static final byte KIND_SWITCH_LIST = 0;
    static final byte KIND_FLAG_MATCH = 1;
    static final byte KIND_LEVEL_ABOVE = 2;
    static final byte KIND_STAT_ABOVE = 3;
    static final byte KIND_EXP_ABOVE = 4;
    static final byte KIND_GOLD_ABOVE = 5;
    static final byte KIND_ITEM_OWNED = 6;
    static final byte KIND_SWITCH_ON = 7;
    /**
     * Selects the test in evaluateCondition; the KIND_ constants above are its handled values.
     */
    byte kind;
    /**
     * Used only by KIND_SWITCH_LIST, as the first element a switch record must equal.
     */
    int recordKey;
    /**
     * Lower bound for kinds 0 and 2 to 4; the compared value must be strictly greater than it.
     */
    int threshold;
    int slotIndex;
    /**
     * Character.id searched for among the party members for kinds 1 to 4.
     */
    int objectId;
    /**
     * Counter value that KIND_GOLD_ABOVE requires; equality passes.
     */
    int amount;
    /**
     * Index into Game.instance.saveData.flagTable for KIND_SWITCH_ON. It must lie inside that
     * array, or evaluation throws ArrayIndexOutOfBoundsException.
     */
    int switchIndex;
    String labelA;
    String labelB;
    Vector passActions;
    Vector failActions;

    /**
     * Covers kinds 0 to 4. targetId becomes recordKey for kind 0 and objectId otherwise; value
     * becomes slotIndex for kind 1 and threshold otherwise. Any other kind sets no numeric field.
     */
    public ConditionalCommand(Vector passActions, Vector failActions, int targetId, int value, byte kind) {
        this.passActions = passActions;
        this.failActions = failActions;
        this.type = 37;
        this.kind = kind;
        switch (kind) {
            case KIND_SWITCH_LIST: {
                this.recordKey = targetId;
                this.threshold = value;
                break;
            }
            case KIND_FLAG_MATCH: {
                this.objectId = targetId;
                this.slotIndex = value;
                break;
            }
            case KIND_LEVEL_ABOVE: {
                this.objectId = targetId;
                this.threshold = value;
                break;
            }
            case KIND_STAT_ABOVE: {
                this.objectId = targetId;
                this.threshold = value;
                break;
            }
            case KIND_EXP_ABOVE: {
                this.objectId = targetId;
                this.threshold = value;
            }
        }
    }

    /**
     * Covers kind 5, where param is the amount, and kind 7, where it is the flag index. Other
     * kinds store nothing from param.
     */
    public ConditionalCommand(Vector passActions, Vector failActions, int param, byte kind) {
        this.passActions = passActions;
        this.failActions = failActions;
        this.type = 37;
        this.kind = kind;
        switch (kind) {
            case KIND_GOLD_ABOVE: {
                this.amount = param;
                break;
            }
            case KIND_SWITCH_ON: {
                this.switchIndex = param;
            }
        }
    }

    /**
     * Stores only the two strings and the kind; every numeric field stays 0.
     */
    public ConditionalCommand(Vector passActions, Vector failActions, String optionA, String optionB, byte kind) {
        this.passActions = passActions;
        this.failActions = failActions;
        this.labelA = optionA;
        this.labelB = optionB;
        this.type = 37;
        this.kind = kind;
    }

    /**
     * Runs exactly one of the two lists for kinds 0 to 5 and 7. KIND_ITEM_OWNED and any unlisted
     * kind run neither list.
     */
    public void evaluateCondition(CommandExecutor executor) {
        switch (this.kind) {
            case KIND_SWITCH_LIST: {
                // Example: with recordKey 3 and threshold 5, a record {3, 7} passes while {3, 5}
                // does not. The first passing record ends the scan.
                boolean matched = false;
                int count = RPGMIDlet.instance.state.switches.size();
                int[] record = null;
                for (int i = 0; i < count; ++i) {
                    record = (int[])RPGMIDlet.instance.state.switches.elementAt(i);
                    // A match needs a record with key recordKey and a value strictly greater than
                    // threshold. Every record must be an int array of length at least 2.
                    if (record[0] != this.recordKey || record[1] <= this.threshold) continue;
                    matched = true;
                    break;
                }
                if (matched) {
                    executor.execute(this.passActions);
                    break;
                }
                executor.execute(this.failActions);
                break;
            }
            case KIND_FLAG_MATCH: {
                boolean matched = false;
                // Passes when any member with id objectId reports hasItemIn(slotIndex). With no
                // such member, or an empty party, the fail list runs.
                for (int i = 0; i < RPGMIDlet.instance.party.members.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.party.members.elementAt(i);
                    if (member.id != this.objectId || !member.hasItemIn(this.slotIndex)) continue;
                    matched = true;
                    break;
                }
                if (matched) {
                    executor.execute(this.passActions);
                    break;
                }
                executor.execute(this.failActions);
                break;
            }
            case KIND_LEVEL_ABOVE: {
                boolean matched = false;
                for (int i = 0; i < RPGMIDlet.instance.party.members.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.party.members.elementAt(i);
                    // Strictly greater: with threshold 10, level 11 passes and level 10 fails.
                    if (member.id != this.objectId || member.getLevel() <= this.threshold) continue;
                    matched = true;
                    break;
                }
                if (matched) {
                    executor.execute(this.passActions);
                    break;
                }
                executor.execute(this.failActions);
                break;
            }
            case KIND_STAT_ABOVE: {
                boolean matched = false;
                for (int i = 0; i < RPGMIDlet.instance.party.members.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.party.members.elementAt(i);
                    // Same test as the level check, applied to getStrength().
                    if (member.id != this.objectId || member.getStrength() <= this.threshold) continue;
                    matched = true;
                    break;
                }
                if (matched) {
                    executor.execute(this.passActions);
                    break;
                }
                executor.execute(this.failActions);
                break;
            }
            case KIND_EXP_ABOVE: {
                boolean matched = false;
                for (int i = 0; i < RPGMIDlet.instance.party.members.size(); ++i) {
                    Character member = (Character)RPGMIDlet.instance.party.members.elementAt(i);
                    // Same test again, applied to getExp().
                    if (member.id != this.objectId || member.getExp() <= this.threshold) continue;
                    matched = true;
                    break;
                }
                if (matched) {
                    executor.execute(this.passActions);
                    break;
                }
                executor.execute(this.failActions);
                break;
            }
            case KIND_GOLD_ABOVE: {
                // Unlike the other comparisons this one is inclusive: with amount 100, a counter
                // of exactly 100 passes.
                if (RPGMIDlet.instance.state.getCounter() >= this.amount) {
                    executor.execute(this.passActions);
                    break;
                }
                executor.execute(this.failActions);
                break;
            }
            case KIND_ITEM_OWNED: {
                // No test is defined for this kind, so neither list runs.
                break;
            }
            case KIND_SWITCH_ON: {
                if (Game.instance.saveData.flagTable[this.switchIndex]) {
                    executor.execute(this.passActions);
                    break;
                }
                executor.execute(this.failActions);
            }
        }
    }
}
