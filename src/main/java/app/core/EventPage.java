package app.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A map event: its id, its tile, its actor (none when the layer is 0) and its branches, of which
 * the last whose switch is on runs.
 */
public class EventPage {
    int id;
    int x;
    int y;
    NpcActor actor;
    Vector branches = new Vector();

    EventPage(SoundManager map) throws IOException {
        DataInputStream in = Game.instance.stream;
        id = in.readInt();
        x = in.readInt();
        y = in.readInt();
        // For a layer of 0 or less, the stream holds no image name and no facing.
        int layer = in.readByte();
        if (layer > 0) {
            actor = new NpcActor(this, Game.instance.loadImage("/images/actor/" + in.readUTF()), map, layer);
            actor.homeX = x;
            actor.homeY = y;
            // placeAt marks the tile occupied, so an event with an actor blocks walking.
            actor.placeAt(y, x);
            actor.setDirection(in.readByte());
            map.addSprite(actor);
        }
    }

    int column() {
        // An event with an actor follows the actor's current tile.
        return actor == null ? x : actor.x;
    }

    int row() {
        return actor == null ? y : actor.y;
    }

    CommandExecutor activeBranch() {
        // Scanning from the end makes the last branch whose switch is on win. The result is null
        // when none is on.
        for (int i = branches.size() - 1; i >= 0; i--) {
            CommandExecutor branch = (CommandExecutor) branches.elementAt(i);
            if (branch.condition == 0 || Game.instance.saveData.flagTable[branch.condition - 1]) {
                return branch;
            }
        }
        return null;
    }
}
