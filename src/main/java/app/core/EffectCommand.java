package app.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Type 13: a screen transition of the given steps, then a sound effect, then the map again.
 */
public class EffectCommand extends BaseWidget {
    int steps;
    String sound;

    EffectCommand(DataInputStream in) throws IOException {
        type = 13;
        steps = in.readInt();
        sound = in.readUTF();
    }

    void play() {
        // The blinds finish, then the sound starts, then refresh redraws the scene.
        playEffect(steps);
        SoundManager.playSound(sound, 1);
        Game.instance.refresh();
    }
}
