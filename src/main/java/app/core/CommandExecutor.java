/*
 * Holds an event branch's trigger, switch and command list, and runs command lists by dispatching
 * on each command's type code. Branches are read from Game.instance.stream while a map loads.
 * Commands that receive this executor, such as the choice command, run their sublists back through
 * execute.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One branch of an event: how it starts (0 fire, 1 touch, 2 when the map opens), the switch it
 * needs (n means flagTable[n - 1], 0 none) and its commands.
 */
public class CommandExecutor {
    static final byte TRIGGER_FIRE = 0;
    static final byte TRIGGER_TOUCH = 1;
    static final byte TRIGGER_AUTO = 2;
    /**
     * Set by Game.runBranches only while a branch it started is running.
     */
    static boolean interactive;
    EventPage page;
    byte trigger;
    int condition;
    Vector commands = new Vector();

    CommandExecutor(EventPage page, Vector moveRoute) throws IOException {
        // Reads the trigger byte, then the condition short, from the shared map stream.
        // Game.instance.stream must therefore be open and positioned at this branch.
        this(Game.instance.stream.readByte(), Game.instance.stream.readShort());
        this.page = page;
        // The move route is handed to the page's actor. A page without an actor drops the route.
        if (moveRoute != null && page.actor != null) {
            page.actor.commandList = moveRoute;
        }
    }

    CommandExecutor(byte trigger, short condition) {
        this.trigger = trigger;
        this.condition = condition;
    }

    void execute(Vector list) {
        // A null list, such as a missing choice branch, runs nothing.
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            BaseWidget command = (BaseWidget) list.elementAt(i);
            switch (command.type) {
                case 0:
                    ((MoveCommand) command).moveTo();
                    break;
                case 1:
                    ((TextBox) command).typeText();
                    break;
                case 2:
                    ((ChoiceCommand) command).ask(this);
                    break;
                case 3:
                    command.reset();
                    break;
                case 9:
                    ((CommandRunner) command).runEvent();
                    break;
                case 11:
                    ((TextValueUpdater) command).updateMatchingText();
                    break;
                case 13:
                    ((EffectCommand) command).play();
                    break;
                case 19:
                    ((MenuPanel) command).runMenu(page, this);
                    break;
                case 37:
                    ((ConditionalCommand) command).evaluateCondition(this);
                    break;
                case 47:
                    ((ItemRefresher) command).applyToMatches();
                    break;
                case 48:
                    ((CallCommand) command).call();
                    break;
                // Any type not listed above must be a GenericCommand, or the cast throws
                // ClassCastException.
                default:
                    ((GenericCommand) command).run();
            }
        }
    }
}
