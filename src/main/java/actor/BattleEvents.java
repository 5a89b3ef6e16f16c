/*
 * Loads an enemy group's scripted battle events from a stream and fires them while the battle
 * runs. The constructor fills parallel arrays indexed by event, and read parses one action record.
 * check is called by the battle loop at each action step; it tests every event's trigger and hands
 * each action of a due event, with its code, to run. run picks the action's method by that code.
 * The fired flags make each event run at most once for a loaded group.
 */
package actor;

import app.core.Game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the battle events of an enemy group and runs them. An event is a byte for when it fires
 * (0 at the start, 1 at the turn in its int, 2 when the party's first member has less HP than its
 * int), then a short count of actions. Each action is its code and every field of BattleAction in
 * one fixed order; the code names the method it calls.
 */
public class BattleEvents {
    /**
     * Entry i of when, param, actions, codes and fired all describe event i, and codes[i][k]
     * selects what actions[i][k] does.
     */
    byte[] when;
    int[] param;
    BattleAction[][] actions;
    byte[][] codes;
    boolean[] fired;

    public BattleEvents(DataInputStream in) throws IOException {
        // The count is a signed byte, so a group holds at most 127 events. The stream must already
        // stand at this group's events, which runBattle reads right after the enemy ids.
        int count = in.readByte();
        when = new byte[count];
        param = new int[count];
        actions = new BattleAction[count][];
        codes = new byte[count][];
        fired = new boolean[count];
        for (int i = 0; i < count; i++) {
            when[i] = in.readByte();
            param[i] = in.readInt();
            actions[i] = new BattleAction[in.readShort()];
            // codes gets the same length as actions, so each action keeps its code at the same
            // index.
            codes[i] = new byte[actions[i].length];
            for (int k = 0; k < actions[i].length; k++) {
                codes[i][k] = in.readByte();
                actions[i][k] = read(in);
            }
        }
    }

    static BattleAction read(DataInputStream in) throws IOException {
        // The reads below must follow the record layout exactly. Reordering or dropping one shifts
        // every later field, action and event in the stream.
        BattleAction a = new BattleAction(0);
        a.targetId = in.readInt();
        a.amount = in.readInt();
        a.all = in.readBoolean();
        a.positive = in.readBoolean();
        a.clampToMin = in.readBoolean();
        a.selectedIndex = in.readInt();
        a.replacementId = in.readInt();
        a.ownId = in.readInt();
        a.mode = in.readByte();
        a.spriteId = in.readInt();
        a.slot = in.readInt();
        a.value = in.readInt();
        a.scope = in.readInt();
        a.fixedIndex = in.readInt();
        a.kindId = in.readInt();
        a.actionType = in.readByte();
        a.swap = in.readBoolean();
        a.text = in.readUTF();
        a.tag = in.readUTF();
        a.imagePath = in.readUTF();
        a.soundFile = in.readUTF();
        a.muted = in.readBoolean();
        a.fadeOut = in.readBoolean();
        a.fadeIn = in.readBoolean();
        a.animationName = in.readUTF();
        a.frameCount = in.readInt();
        a.cellWidth = in.readInt();
        a.cellHeight = in.readInt();
        return a;
    }

    // runs each event whose moment has come, once
    public void check(Game game, int turn) {
        for (int i = 0; i < when.length; i++) {
            // && binds tighter than ||, so there are three alternatives. Kind 0 is always due and
            // fires on the first check. Kind 1 needs an exact turn match: param 3 fires on the
            // fourth check, since the battle loop passes 0 first. Kind 2 compares the first party
            // member's HP: param 50 fires once HP drops to 49.
            boolean due = when[i] == 0 || when[i] == 1 && turn == param[i]
                    || when[i] == 2 && game.actors[0].stats.getHp() < param[i];
            if (!fired[i] && due) {
                // The flag is set before the actions run, so an event of kind 0 or 2 that stays
                // due on later checks does not repeat.
                fired[i] = true;
                for (int k = 0; k < actions[i].length; k++) {
                    run(codes[i][k], actions[i][k]);
                }
            }
        }
    }

    static void run(int code, BattleAction a) {
        // Codes outside 0 to 29 match no case and do nothing. Codes 1 to 4 and 13 use a single
        // field of the action and call static methods.
        switch (code) {
            case 0: BattleAction.markDirty(); break;
            case 1: BattleAction.hideEnemy(a.selectedIndex); break;
            case 2: BattleAction.showEnemy(a.selectedIndex); break;
            case 3: BattleAction.hideActor(a.selectedIndex); break;
            case 4: BattleAction.showActor(a.selectedIndex); break;
            case 5: a.changeActorHp(); break;
            case 6: a.changeEnemyHp(); break;
            case 7: a.changeActorMp(); break;
            case 8: a.changeEnemyMp(); break;
            case 9: a.changeActorStates(); break;
            case 10: a.changeEnemyStates(); break;
            case 11: a.resetActors(); break;
            case 12: a.resetEnemies(); break;
            case 13: BattleAction.restoreActor(a.targetId); break;
            case 14: a.updateTag(); break;
            case 15: a.playTransformAnimation(); break;
            case 16: a.reviveEnemy(); break;
            case 17: a.requestRedraw(); break;
            case 18: a.playMusic(); break;
            case 19: a.replaceLayerImage(); break;
            case 20: a.applyStatToActor(); break;
            case 21: a.applyStatToCurrent(); break;
            case 22: a.useItem(); break;
            case 23: a.showText(); break;
            case 24: a.playSpriteAnimation(); break;
            case 25: a.shakeLayer(); break;
            case 26: a.replaceActor(); break;
            case 27: a.executeAction(); break;
            case 28: a.enableSkipMode(); break;
            case 29: a.disableSkipMode(); break;
        }
    }
}
