/*
 * Reads a script number and runs the commands of the executor that loadScript returns for it, but
 * only when that executor's condition is 0 or its flag is set.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Type 48: runs the common event /text/ce&lt;n&gt; when its switch allows.
 */
public class CallCommand extends BaseWidget {
    int scriptNum;

    CallCommand(DataInputStream in) throws IOException {
        type = 48;
        scriptNum = in.readInt();
    }

    void call() {
        CommandExecutor executor = SoundManager.loadScript(scriptNum);
        if (executor != null && (executor.condition == 0 || Game.instance.saveData.flagTable[executor.condition - 1])) {
            executor.execute(executor.commands);
        }
    }
}
