/*
 * Runs the map scene and the battles that events start. The constructor opens the saved map or the
 * first one. start then loops on keys: it opens the menu, fires the event in front of the player,
 * or walks one tile, with walk running touch events and map exits. Events reach back through
 * Game.instance for the stream, keys, drawing and battles. runBattle takes over the loop with
 * updateBattle and paintBattle until one side is down. While actors is non-null, refresh draws the
 * battle instead of the map. Clearing running, as the menu's leave option, a lost battle and
 * endGame do, ends start's loop.
 */
package app.core;

import actor.BattleEvents;
import actor.BattleRunner;
import app.animation.Overlay;
import current.Character;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game scene: the current map with the player walking on it, its events, the in-game menu,
 * and the battles that events start. Game.instance is the one running game.
 */
public class Game implements Overlay {
    public static Game instance;
    public TitleScreen canvas;
    public Graphics graphics;
    public Sprite cursorSprite;
    int[] sceneData;
    public KeyCodeTable saveData;
    public SoundManager map;
    /**
     * Open only while a SoundManager is being built; events and branches read their data from it
     * during that time.
     */
    public DataInputStream stream;
    public Actor player;
    public Sprite panelLayer;
    public Sprite dialogFrame;
    public Sprite nameFrame;
    public Image arrowImage;
    public boolean autoPlay;
    Image playerImage;
    boolean running;

    // battle scene
    public actor.Actor[] actors;
    public actor.Actor[] enemies;
    public int actorCount;
    public int enemyCount;
    /**
     * Each entry is {side, index}, where side 0 is the party and 1 the enemies; party entries come
     * first.
     */
    public int[][] turnOrder;
    public int turnIndex;
    /**
     * actionState 0 means act, 3 pass the turn on, and 4 start the same turn again. battleState
     * stays below 3 while fighting, then becomes 3 for a win or 4 for a loss.
     */
    public int actionState;
    public int battleState;
    public Sprite background;
    public Sprite dialogBox;
    public String dialogText;
    public int dialogColumns;
    public Inventory inventory;
    public boolean skipMode;
    public boolean dirty;
    public boolean redrawRequested;
    long battleStart;
    BattleEvents events;
    /**
     * Counts action steps from the battle's start; battle events compare their turn parameter
     * against it.
     */
    int turnCount;

    public Game(TitleScreen canvas, Graphics graphics, Sprite cursorSprite, int[] sceneData, KeyCodeTable saveData) {
        // Set first, because loading the map below builds events that read Game.instance.stream
        // and saveData.
        instance = this;
        this.canvas = canvas;
        this.graphics = graphics;
        this.cursorSprite = cursorSprite;
        this.sceneData = sceneData;
        this.saveData = saveData;
        inventory = new Inventory(saveData);
        dialogFrame = new Sprite(canvas.loadImageFixCrc("/images/system/dialog_frame.png", TitleScreen.colorFrame), 8, 60);
        nameFrame = new Sprite(canvas.loadImageFixCrc("/images/system/name_frame.png", TitleScreen.colorBorder), 8, 20);
        panelLayer = dialogFrame;
        arrowImage = loadImage("/images/system/speak_wait.png");
        playerImage = loadImage("/images/actor/player.png");
        running = true;
        // a new game has no map name yet; a loaded one goes back to its map, tile and facing
        if (saveData.mapName.equals("")) {
            enterMap(0, -1, -1, 9);
        } else {
            enterMap(saveData.mapIndex, saveData.playerX, saveData.playerY, saveData.facing);
        }
    }

    /**
     * Opens map index and puts the player on column, row (the map's spawn when column is -1).
     * On the same map the player only moves.
     */
    void enterMap(int index, int column, int row, int facing) {
        if (map == null || map.mapIndex != index) {
            // stream is assigned before the SoundManager is built because map loading reads
            // through Game.instance.stream; it is cleared right afterwards.
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/map/" + index));
            map = new SoundManager(index);
            stream = null;
            // A new map gets a new player sprite added to its layers.
            player = new Actor(playerImage, map, 2);
            map.addSprite(player);
            SoundManager.fadeMusic(false, 0);
            map.playBgm();
        } else {
            // Frees the player's current tile; placeAt below marks the new one.
            map.occupied[player.y][player.x] = 0;
        }
        if (column < 0) {
            column = map.spawnX;
            row = map.spawnY;
        }
        player.placeAt(row, column);
        player.setDirection(facing);
        refresh();
        // Every auto event on the map runs, wherever it stands, each time a map is entered,
        // including re-entry of the same map.
        runBranches(CommandExecutor.TRIGGER_AUTO, -1, -1);
    }

    public void start() {
        running = true;
        while (running) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            int key = getKeyState();
            // The soft key is compared exactly, while fire and directions are tested as bits. With
            // several held, fire wins, then left, right, up and down.
            if (key == TitleScreen.KEY_RIGHT_SOFT) {
                runMenu();
            } else if ((key & GameCanvas.FIRE_PRESSED) != 0) {
                int[] front = frontTile();
                runBranches(CommandExecutor.TRIGGER_FIRE, front[0], front[1]);
            } else if ((key & GameCanvas.LEFT_PRESSED) != 0) {
                walk(player.tryStepLeft(false));
            } else if ((key & GameCanvas.RIGHT_PRESSED) != 0) {
                walk(player.tryStepRight(false));
            } else if ((key & GameCanvas.UP_PRESSED) != 0) {
                walk(player.tryStepUp(false));
            } else if ((key & GameCanvas.DOWN_PRESSED) != 0) {
                walk(player.tryStepDown(false));
            }
            // The menu's leave option clears running; skipping the refresh lets the loop end
            // without drawing the map again.
            if (running) {
                refresh();
            }
            TitleScreen.sleep(33);
        }
        SoundManager.fadeMusic(false, 0);
    }

    // finishes a started step, then runs the touch events and map exits of the new tile
    void walk(boolean started) {
        if (!started) {
            return;
        }
        // Redraws every 20 ms until runStep reports that the sprite stands on the claimed tile.
        while (player.runStep()) {
            refresh();
            TitleScreen.sleep(20);
        }
        player.leftPending = player.rightPending = player.upPending = player.downPending = false;
        // drops the press latched while the step ran, so one tap is one step and a held key walks on
        getKeyState();
        // Touch events on the new tile run before the exit check.
        runBranches(CommandExecutor.TRIGGER_TOUCH, player.x, player.y);
        for (int i = 0; map.triggerIds != null && i < map.triggerIds.length; i++) {
            if (map.triggerX[i] == player.x && map.triggerY[i] == player.y) {
                // An exit places the player on the target map's spawn and keeps the current
                // facing.
                enterMap(map.triggerIds[i], -1, -1, player.facing);
                return;
            }
        }
    }

    int[] frontTile() {
        // Facing codes follow Actor: 0 right, 3 left, 6 up. Any other value, including 9, counts
        // as down.
        switch (player.facing) {
            case 0:
                return new int[]{player.x + 1, player.y};
            case 3:
                return new int[]{player.x - 1, player.y};
            case 6:
                return new int[]{player.x, player.y - 1};
            default:
                return new int[]{player.x, player.y + 1};
        }
    }

    // runs the active branch of each event on column, row (every event for -1) that starts so
    void runBranches(byte trigger, int column, int row) {
        // The current map is captured so the loop stops once a branch switches maps or clears
        // running.
        SoundManager current = map;
        for (int i = 0; i < current.blocks.size() && map == current && running; i++) {
            EventPage page = (EventPage) current.blocks.elementAt(i);
            CommandExecutor branch = page.activeBranch();
            // Only each event's active branch is tested. The position check uses column and row,
            // which follow the event's actor when it has one.
            if (branch != null && branch.trigger == trigger
                    && (column == -1 || page.column() == column && page.row() == row)) {
                // interactive is true only while the branch runs. clearKeys afterwards keeps a key
                // used inside the event from reaching the map loop.
                CommandExecutor.interactive = true;
                branch.execute(branch.commands);
                CommandExecutor.interactive = false;
                clearKeys();
            }
        }
    }

    public Image loadImage(String path) {
        // Images are cached by path in the shared resource table. A failed load is not cached, so
        // it is tried again next time.
        Image image = (Image) RPGMIDlet.instance.resources.images.get(path);
        if (image == null) {
            image = TitleScreen.loadImage(path);
            if (image != null) {
                RPGMIDlet.instance.resources.images.put(path, image);
            }
        }
        return image;
    }

    // the map with the view kept on the player
    public void drawBackground() {
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        graphics.setColor(TitleScreen.COLOR_BLACK);
        graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        int viewX = center(player.getX() + player.getWidth() / 2, TitleScreen.screenWidth, map.pixelWidth);
        int viewY = center(player.getY() + player.getHeight() / 2, TitleScreen.screenHeight, map.pixelHeight);
        map.paint2(graphics, 0, 0, -viewX, -viewY);
        graphics.setColor(TitleScreen.colorTitle);
    }

    static int center(int focus, int view, int size) {
        // A map narrower than the view gets a negative origin that centres it: size 200 on a 240
        // view gives -20, drawing the map 20 pixels in. A wider map is clamped: with size 480,
        // focus 100 gives 0 and focus 400 gives min(280, 240) = 240.
        if (size <= view) {
            return (size - view) / 2;
        }
        return Math.max(0, Math.min(focus - view / 2, size - view));
    }

    public void flushScreen() {
        canvas.flushGraphics();
    }

    // the scene that is up: the battle while one runs, else the map
    public void refresh() {
        // actors is set only during runBattle, so commands that refresh mid-battle draw the
        // battle.
        if (actors != null) {
            paintBattle();
        } else {
            drawBackground();
        }
        flushScreen();
    }

    public void clearKeys() {
        // Waits until every key is released, then drops any latched key state.
        TitleScreen.waitKeysReleased(canvas);
        canvas.resetKeyState();
    }

    public int getKeyState() {
        return canvas.getKeyStates();
    }

    /**
     * The menu of the right soft key: music, volume, controls, about and version as the options
     * screen does them, save, and leave to the title.
     */
    void runMenu() {
        // options.cursor is copied from this menu's cursor on each pass, so options acts on the
        // row highlighted here.
        OptionsMenu options = new OptionsMenu(cursorSprite, canvas, graphics);
        String[] rows = GameText.getMenuItems();
        int cursor = 0;
        int textX = 4 + cursorSprite.getWidth();
        while (true) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            drawBackground();
            graphics.setColor(TitleScreen.colorFill);
            graphics.fillRect(0, 0, TitleScreen.screenWidth, rows.length * TitleScreen.lineHeight + 8);
            for (int i = 0; i < rows.length; i++) {
                int rowY = 4 + i * TitleScreen.lineHeight;
                if (i == cursor) {
                    cursorSprite.setPosition(0, rowY);
                    cursorSprite.paint(graphics);
                }
                graphics.setColor(TitleScreen.colorHighlight);
                graphics.drawString(rows[i], textX, rowY, 0);
            }
            int valueX = TitleScreen.screenWidth / 2 + 20;
            // Row 0's value shows the sound state. Row 1 shows a 50-pixel volume bar: a volume of
            // 60 fills 30 pixels.
            graphics.drawString(OptionsMenu.soundOn ? "\u5f00" : "\u5173", valueX, 4, 0);
            graphics.drawRect(valueX, 4 + TitleScreen.lineHeight + 5, 50, 7);
            graphics.fillRect(valueX, 4 + TitleScreen.lineHeight + 5, OptionsMenu.getVolume() * 50 / 100, 7);
            flushScreen();
            int key = getKeyState();
            options.cursor = cursor;
            if (key == GameCanvas.UP_PRESSED) {
                cursor = (cursor + rows.length - 1) % rows.length;
            } else if (key == GameCanvas.DOWN_PRESSED) {
                cursor = (cursor + 1) % rows.length;
            } else if (key == GameCanvas.LEFT_PRESSED) {
                options.decreaseVolume();
            } else if (key == GameCanvas.RIGHT_PRESSED) {
                options.increaseVolume();
            } else if (key == GameCanvas.FIRE_PRESSED) {
                // Row 5 saves and row 6 leaves by clearing running. Row 1, the volume bar, ignores
                // fire and changes only with left and right. Every other row goes to options.
                if (cursor == 5) {
                    save();
                } else if (cursor == 6) {
                    clearKeys();
                    running = false;
                    return;
                } else if (cursor != 1) {
                    options.activateItem();
                }
            } else if (key == TitleScreen.KEY_RIGHT_SOFT) {
                clearKeys();
                return;
            }
            // Waiting for release after any key makes one press one move.
            if (key != 0) {
                clearKeys();
            }
            TitleScreen.sleep(50);
        }
    }

    // the map, tile and facing travel in the KeyCodeTable fields that buildSaveBytes packs
    void save() {
        // The map, tile and facing are stored so that loading can call enterMap with them.
        saveData.mapName = map.name;
        saveData.mapIndex = map.mapIndex;
        saveData.playerX = (byte) player.x;
        saveData.playerY = (byte) player.y;
        saveData.facing = (byte) player.facing;
        new SaveManager(canvas, graphics).saveGame(saveData, canvas.buildSaveBytes(), false, true);
        clearKeys();
        // Holds until any key is pressed before returning to the menu.
        while (getKeyState() == 0) {
            TitleScreen.sleep(50);
        }
    }

    /**
     * A battle with enemy group id from /data/groups (int id, UTF background, UTF music, byte
     * count, the enemy ids): the party against the group, turn by turn, until one side is down.
     */
    void runBattle(int group) {
        String music = null;
        int[] enemyIds = null;
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/groups"));
            // Records are read in file order until the id matches. Each record's events are parsed
            // even when its id differs, because the next record starts after them. background and
            // events are overwritten per record, so those of the matching group are the ones kept.
            for (int count = in.readShort(); count > 0 && enemyIds == null; count--) {
                int id = in.readInt();
                background = loadSprite(null, "", in.readUTF(), 0, 0);
                music = in.readUTF();
                int[] ids = new int[in.readByte()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = in.readInt();
                }
                events = new BattleEvents(in);
                enemyIds = id == group ? ids : null;
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        Vector members = RPGMIDlet.instance.party.members;
        actorCount = members.size();
        enemyCount = enemyIds.length;
        actors = new actor.Actor[actorCount];
        enemies = new actor.Actor[enemyCount];
        turnOrder = new int[actorCount + enemyCount][];
        for (int i = 0; i < actorCount + enemyCount; i++) {
            boolean party = i < actorCount;
            int index = party ? i : i - actorCount;
            // Units are laid out in rows: party member 2 stands at x 190, y 200, and enemy 1 at x
            // 120, y 90.
            actor.Actor unit = new actor.Actor();
            unit.setSide(party ? 0 : 1);
            unit.stats = party ? (Character) members.elementAt(index) : createEnemyStats(enemyIds[index], unit);
            unit.setX(party ? 50 + 70 * index : 60 + 60 * index);
            unit.setY(party ? 200 : 90);
            unit.update();
            (party ? actors : enemies)[index] = unit;
            turnOrder[i] = new int[]{party ? 0 : 1, index};
        }
        turnIndex = actionState = battleState = turnCount = 0;
        dialogColumns = TitleScreen.screenWidth / TitleScreen.charWidth;
        dialogText = "";
        SoundManager.fadeMusic(false, 0);
        SoundManager.playMusic("/sound/", music, -1);
        battleStart = System.currentTimeMillis();
        // Each pass makes one step, so a unit acts on one pass and the turn moves on at the next.
        while (battleState < 3) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            updateBattle();
            paintBattle();
            flushScreen();
            TitleScreen.sleep(33);
        }
        // Every member gets the full experience sum, not a share: two enemies worth 10 and 15 give
        // each member 25.
        if (battleState == 3) {
            int exp = 0;
            int gold = 0;
            for (int i = 0; i < enemyCount; i++) {
                exp += enemies[i].stats.getExp();
                gold += enemies[i].stats.getGp();
            }
            for (int i = 0; i < actorCount; i++) {
                actors[i].stats.setExp(actors[i].stats.getExp() + exp);
            }
            RPGMIDlet.instance.state.setCounter(RPGMIDlet.instance.state.getCounter() + gold);
            canvas.showDialog(null, new String[]{GameText.getBattleVictoryText(), GameText.getObtainedLabel(),
                    GameText.getExperienceLabel() + exp, GameText.getGoldLabel() + gold});
            SoundManager.fadeMusic(false, 0);
            map.playBgm();
        } else {
            canvas.showDialog(null, new String[]{GameText.getAllDestroyedText()});
            // A loss clears running, so start's loop ends.
            running = false;
        }
        // Clearing actors makes refresh draw the map again.
        actors = enemies = null;
        clearKeys();
    }

    /**
     * One step of the turns: action state 0 lets the unit of turnOrder[turnIndex] act, 3 (done)
     * passes the turn on, 4 (idle) starts the same turn again; a side that is down ends the
     * battle (3 won, 4 lost).
     */
    public void updateBattle() {
        if (actionState == 0) {
            // Events are checked at every action step, before the unit acts, with turnCount
            // starting at 0.
            events.check(this, turnCount++);
            int[] turn = turnOrder[turnIndex];
            actor.Actor unit = (turn[0] == 0 ? actors : enemies)[turn[1]];
            // A unit that cannot act still uses up its turn, because actionState moves to 3
            // regardless.
            if (BattleRunner.canAct(unit)) {
                BattleRunner.act(unit, this);
            }
            actionState = 3;
        } else if (actionState == 3) {
            turnIndex = (turnIndex + 1) % turnOrder.length;
            actionState = 0;
        } else if (actionState == 4) {
            actionState = 0;
        }
        // The enemies are tested first, so a step that downs both sides counts as a win.
        if (BattleRunner.allDead(enemies)) {
            battleState = 3;
        } else if (BattleRunner.allDead(actors)) {
            battleState = 4;
        }
    }

    public void paintBattle() {
        paintBackground(graphics);
        paintUnits();
        paintEffects();
        paintHud();
    }

    public void paintBackground(Graphics g) {
        g.setColor(TitleScreen.COLOR_BLACK);
        g.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        background.paint(g);
    }

    public void paintUnits() {
        long elapsed = System.currentTimeMillis() - battleStart;
        BattleRunner.paint(enemies, graphics, elapsed);
        BattleRunner.paint(actors, graphics, elapsed);
    }

    // the last action's name and amount
    public void paintEffects() {
        graphics.setColor(TitleScreen.colorAccent);
        graphics.drawString(dialogText, TitleScreen.screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
    }

    public void paintHud() {
        graphics.setColor(TitleScreen.colorHighlight);
        for (int i = 0; i < actorCount; i++) {
            Character member = actors[i].stats;
            // Members are drawn two per line: x is 4 + 120 * (i % 2), members 0 and 1 go two line
            // heights above the bottom, and 2 and 3 one line height above. Member 3, for example,
            // is at x 124.
            graphics.drawString(member.getName() + " " + member.getHp() + "/" + member.getMp(), 4 + 120 * (i % 2),
                    TitleScreen.screenHeight - TitleScreen.lineHeight * (2 - i / 2), 0);
        }
    }

    public void paintDialog(Graphics g, Sprite box) {
        g.setColor(TitleScreen.colorFill);
        // Fills the rectangle given by layout[0] to layout[3] as x, y, width and height.
        g.fillRect(actor.GameConfig.layout[0], actor.GameConfig.layout[1], actor.GameConfig.layout[2], actor.GameConfig.layout[3]);
    }

    /**
     * Used as an animation's Overlay: the backdrop and units go behind its sprites and the HUD in
     * front. paintUnits and paintHud draw to the graphics field, not to g.
     */
    public void drawBackground(Graphics g) {
        paintBackground(g);
        paintUnits();
    }

    public void drawForeground(Graphics g) {
        paintHud();
    }

    public static Sprite loadSprite(Sprite old, String folder, String name, int width, int height) {
        Image image = instance.loadImage(folder + name);
        // A width of 0 makes the whole image one frame; otherwise the image is cut into frames of
        // width by height.
        return width == 0 ? new Sprite(image) : new Sprite(image, width, height);
    }

    // the stats of enemy id from /data/enemies, for a unit of the enemy side
    public static Character createEnemyStats(int id, actor.Actor unit) {
        unit.setSide(1);
        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/enemies"));
            // Enemies are read in order until the id matches, each as a full Character record. No
            // match returns null.
            for (int count = in.readByte(); count > 0; count--) {
                Character enemy = new Character(in, true);
                if (enemy.id == id) {
                    in.close();
                    return enemy;
                }
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The end of the game: the completion text, then the clear record that the next episode reads
     * (asking first when one is already kept), the notice, and back to the title.
     */
    void endGame() {
        SaveManager saves = new SaveManager(canvas, graphics);
        canvas.showDialog(null, GameText.getCompletionText());
        // a kept clear record has its flag false; the placeholder that ensureSaves makes has it true
        if (!saves.isBackupComplete(true) || ChoiceCommand.choose(GameText.getOverwriteWarning()) == 0) {
            saves.backupSave(false, true);
            canvas.showDialog(null, GameText.getSaveSuccessText());
        } else {
            canvas.showDialog(null, GameText.getSaveKeepText());
        }
        canvas.showDialog(null, GameText.getNoticeText());
        canvas.showMessage(GameText.getPressKeyExitText());
        clearKeys();
        // Clearing running ends start's loop after this returns.
        running = false;
    }
}
