/*
 * Runs a scripted movement sequence on one map actor. The constructor reads the target event id
 * and two flags from a stream. runEvent finds the actor and hands it to executeCommands, which
 * walks the command list in order. Each command steps, turns, waits or calls moveBy, and is
 * followed by a redraw and a pause of the actor's move delay. A step has two parts: a tryStep call
 * on the actor that may start the move, then a finishStep loop here that drives it frame by frame
 * until the actor's pending flag clears.
 */
package app.core;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class CommandRunner
extends BaseWidget {
    /**
     * Compared with EventPage.id in runEvent; in executeCommands it also decides the last argument
     * passed to moveBy.
     */
    int eventId;
    boolean skipWait;
    /**
     * Passed as the wait argument of every tryStep call, both in executeCommands and in the two
     * turn helpers.
     */
    boolean waitMode;
    /**
     * The caller's list is stored by reference, and its Command objects run in list order.
     */
    Vector commands;

    /**
     * Reads exactly one int and then two booleans, in that order, so the stream must be positioned
     * at this record. If a read fails, the trace is printed and any field not yet read keeps its
     * default. A failure on the first read therefore leaves eventId at 0, not -1.
     */
    CommandRunner(Vector commands, DataInputStream dis) {
        this.type = 9;
        this.commands = commands;
        try {
            this.eventId = dis.readInt();
            this.skipWait = dis.readBoolean();
            this.waitMode = dis.readBoolean();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    // an event id of -1 targets the player
    void runEvent() {
        // The -1 check sits inside the loop, so it fires on the first pass. Otherwise only the
        // first block whose id matches is used. A matching block whose actor has no command list
        // ends the search without running anything.
        int id = this.eventId;
        Vector eventCommands = this.commands;
        int i = 0;
        while (i < Game.instance.map.blocks.size()) {
            EventPage event = (EventPage)Game.instance.map.blocks.elementAt(i);
            if (id == -1) {
                this.executeCommands(Game.instance.player, eventCommands);
                return;
            }
            if (event.id != id) {
                ++i;
                continue;
            }
            if (event.actor.commandList == null) { break; }
            this.executeCommands(event.actor, eventCommands);
            break;
        }
    }

    void executeCommands(Actor actor, Vector commands) {
        boolean wait = this.waitMode;
        // Zeroes the actor's own cell in occupied before any step, indexing by row y and then
        // column x.
        actor.map.occupied[actor.y][actor.x] = 0;
        for (int i = 0; i < commands.size(); ++i) {
            Command cmd = (Command)commands.elementAt(i);
            // A kind outside 0 to 16 does nothing, but it still costs a redraw and a moveDelay
            // pause below.
            switch (cmd.kind) {
                case 0: {
                    // The step animates only when tryStepLeft accepts it. A refused step leaves
                    // the actor in place, and the list goes on.
                    if (!actor.tryStepLeft(wait)) break;
                    this.finishStepLeft(actor);
                    break;
                }
                case 1: {
                    if (!actor.tryStepRight(wait)) break;
                    this.finishStepRight(actor);
                    break;
                }
                case 2: {
                    if (!actor.tryStepUp(wait)) break;
                    this.finishStepUp(actor);
                    break;
                }
                case 3: {
                    if (!actor.tryStepDown(wait)) break;
                    this.finishStepDown(actor);
                    break;
                }
                case 4: {
                    // nextInt() % 10 keeps the sign of nextInt, so the value lies in -9 to 9. Only
                    // 0, 3, 6 and 9 match a direction in executeTurnAction, so most draws leave
                    // the actor still; a draw of -13, for example, gives -3 and no move.
                    this.executeTurnAction(actor, Actor.random.nextInt() % 10);
                    break;
                }
                case 5: {
                    // Steps once toward the player, closing the horizontal gap first. With the
                    // player at x 2, y 5 and the actor at x 4, y 1, the actor steps left. When
                    // both x and y match, nothing moves.
                    if (!(actor instanceof NpcActor)) break;
                    if (Game.instance.player.x < actor.x) {
                        if (!actor.tryStepLeft(wait)) break;
                        this.finishStepLeft(actor);
                        break;
                    }
                    if (Game.instance.player.x > actor.x) {
                        if (!actor.tryStepRight(wait)) break;
                        this.finishStepRight(actor);
                        break;
                    }
                    if (Game.instance.player.y < actor.y) {
                        if (!actor.tryStepUp(wait)) break;
                        this.finishStepUp(actor);
                        break;
                    }
                    if (Game.instance.player.y <= actor.y || !actor.tryStepDown(wait)) break;
                    this.finishStepDown(actor);
                    break;
                }
                case 6: {
                    // Steps once away from the player, again horizontal first. In the same column,
                    // the actor steps up when player.y is at least actor.y, and down when it is
                    // smaller.
                    if (!(actor instanceof NpcActor)) break;
                    if (Game.instance.player.x > actor.x) {
                        if (!actor.tryStepLeft(wait)) break;
                        this.finishStepLeft(actor);
                        break;
                    }
                    // As in case 5, the y branches run only when the player is in the actor's
                    // column.
                    if (Game.instance.player.x < actor.x) {
                        if (!actor.tryStepRight(wait)) break;
                        this.finishStepRight(actor);
                        break;
                    }
                    if (Game.instance.player.y >= actor.y) {
                        if (!actor.tryStepUp(wait)) break;
                        this.finishStepUp(actor);
                        break;
                    }
                    if (Game.instance.player.y > actor.y || !actor.tryStepDown(wait)) break;
                    this.finishStepDown(actor);
                    break;
                }
                case 7: {
                    // facing goes through executeTurnAction here and through executeTurnActionAlt
                    // in case 8. Their mappings are reversed, so for the same facing the two cases
                    // step in opposite directions.
                    this.executeTurnAction(actor, actor.facing);
                    break;
                }
                case 8: {
                    this.executeTurnActionAlt(actor, actor.facing);
                    break;
                }
                case 9: {
                    // Only a run for eventId -1 passes true to moveBy.
                    if (this.eventId == -1) {
                        actor.moveBy(cmd.arg, cmd.value, true);
                        break;
                    }
                    actor.moveBy(cmd.arg, cmd.value, false);
                    break;
                }
                case 10: {
                    try {
                        // An interrupt only cuts the wait short; the remaining commands still run.
                        Thread.sleep(cmd.delay);
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                case 11: {
                    actor.resetPath();
                    break;
                }
                case 12: {
                    actor.rotateLeft();
                    break;
                }
                case 13: {
                    actor.rotateRight();
                    break;
                }
                case 14: {
                    actor.rotateBack();
                    break;
                }
                case 15: {
                    actor.setDirection(cmd.arg);
                    break;
                }
                case 16: {
                    actor.setFrame(cmd.arg);
                }
            }
            // Every command, even one that did nothing, is followed by a redraw and a pause of
            // actor.moveDelay, which sets the pace of the whole sequence.
            Game.instance.refresh();
            TitleScreen.sleep(actor.moveDelay);
        }
        // Called once, after the last command, with the final row and column in the same y, x
        // order used above.
        actor.placeAt(actor.y, actor.x);
    }

    /**
     * Drives a step that tryStepLeft started, one frame per pass, until leftPending is false, so
     * the loop ends only when runStepLeft clears that flag. Each pass first blocks while the game
     * is paused. The other three finish methods do the same for their own directions.
     */
    void finishStepLeft(Actor actor) {
        while (actor.leftPending) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            actor.runStepLeft();
            Game.instance.refresh();
        }
    }

    void finishStepRight(Actor actor) {
        while (actor.rightPending) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            actor.runStepRight();
            Game.instance.refresh();
        }
    }

    void finishStepUp(Actor actor) {
        while (actor.upPending) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            actor.runStepUp();
            Game.instance.refresh();
        }
    }

    void finishStepDown(Actor actor) {
        while (actor.downPending) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            actor.runStepDown();
            Game.instance.refresh();
        }
    }

    /**
     * forcedAction is set only for the duration of the step. Mapping: 9 steps down, 3 left, 6 up
     * and 0 right; any other value runs no step.
     */
    void executeTurnAction(Actor actor, int turn) {
        boolean wait = this.waitMode;
        actor.forcedAction = true;
        switch (turn) {
            case 9: {
                if (!actor.tryStepDown(wait)) break;
                this.finishStepDown(actor);
                break;
            }
            case 3: {
                if (!actor.tryStepLeft(wait)) break;
                this.finishStepLeft(actor);
                break;
            }
            case 6: {
                if (!actor.tryStepUp(wait)) break;
                this.finishStepUp(actor);
                break;
            }
            case 0: {
                if (!actor.tryStepRight(wait)) break;
                this.finishStepRight(actor);
            }
        }
        actor.forcedAction = false;
    }

    /**
     * Same shape as executeTurnAction with every direction swapped: 6 steps down, 9 up, 0 left and
     * 3 right.
     */
    void executeTurnActionAlt(Actor actor, int turn) {
        boolean wait = this.waitMode;
        actor.forcedAction = true;
        switch (turn) {
            case 6: {
                if (!actor.tryStepDown(wait)) break;
                this.finishStepDown(actor);
                break;
            }
            case 9: {
                if (!actor.tryStepUp(wait)) break;
                this.finishStepUp(actor);
                break;
            }
            case 0: {
                if (!actor.tryStepLeft(wait)) break;
                this.finishStepLeft(actor);
                break;
            }
            case 3: {
                if (!actor.tryStepRight(wait)) break;
                this.finishStepRight(actor);
            }
        }
        actor.forcedAction = false;
    }
}
