package current;

import app.core.TitleScreen;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it holds the game's shared data and runs the title screen on
 * its own thread.
 */
public class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
    public TitleScreen canvas;
    public GameState state = new GameState();
    public Party party;
    public ItemTable itemTable;
    public TextDatabase database;
    public ResourceCache resources = new ResourceCache();

    public RPGMIDlet() {
        // Set in the constructor so other classes reach the shared data through
        // RPGMIDlet.instance.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a resume, and this check keeps a second title thread from
        // starting.
        if (canvas == null) {
            database = new TextDatabase();
            canvas = new TitleScreen();
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
