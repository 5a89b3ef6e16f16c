package app.core;

import javax.microedition.lcdui.Image;

/**
 * The actor of an event, standing on the event's tile.
 */
public class NpcActor extends Actor {
    EventPage page;

    /**
     * The page is kept as given, and the rest goes to Actor.
     */
    NpcActor(EventPage page, Image image, SoundManager map, int layer) {
        super(image, map, layer);
        this.page = page;
    }
}
