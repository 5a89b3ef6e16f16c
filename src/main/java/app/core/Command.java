package app.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One step of a move route: kind, its two arguments and a wait in milliseconds.
 */
public class Command {
    int kind;
    int arg;
    int value;
    int delay;

    Command(DataInputStream in) throws IOException {
        // The field order is the file format: a signed byte, then three ints.
        kind = in.readByte();
        arg = in.readInt();
        value = in.readInt();
        delay = in.readInt();
    }
}
