package app.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Type 0: moves the player to a tile of this map or of another one, facing the given way.
 */
public class MoveCommand extends BaseWidget {
    int mapIndex;
    int column;
    int row;
    int facing;

    MoveCommand(DataInputStream in) throws IOException {
        type = 0;
        mapIndex = in.readInt();
        column = in.readInt();
        row = in.readInt();
        // Facing is a single signed byte in the record, read after three ints.
        facing = in.readByte();
    }

    void moveTo() {
        Game.instance.enterMap(mapIndex, column, row, facing);
    }
}
