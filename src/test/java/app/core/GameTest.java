/*
 * Drives a loaded game through map loading, movement, event branches, saving, the ending and
 * generic commands on the headless host from MidpTestBase. Before each test the title screen
 * reloads its game data, a Game is built from the canvas's graphics, sprite, scene and game data,
 * and a SaveManager is bound to the same canvas. Calls that wait on a key screen run inside
 * tappingFire, so a second thread keeps tapping FIRE until they return. Sound is switched off
 * during a test, and afterwards the Game instance, the interactive flag, the sound flag and the
 * three record stores a test may create are reset, because all of them are static or outlive the
 * test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import current.Character;
import current.GameState;
import current.RPGMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameTest extends MidpTestBase {
    private TitleScreen canvas;
    private Game game;
    private SaveManager saves;
    /**
     * OptionsMenu.soundOn is static, so its value from before the test is kept here and written
     * back in cleanUp.
     */
    private boolean soundWas;

    @Before
    public void newGame() {
        soundWas = OptionsMenu.soundOn;
        OptionsMenu.soundOn = false;
        canvas = midlet.canvas;
        // Reloading the data puts every test at a new game's state whatever an earlier test
        // changed in the shared canvas.
        canvas.initGameData();
        game = newGameFromCanvas();
        game.running = true; // as start() does before its loop
        // The same canvas and graphics as the Game, so stores written by save() are the ones this
        // manager reads.
        saves = new SaveManager(canvas, canvas.graphics);
    }

    @After
    public void cleanUp() {
        Game.instance = null;
        CommandExecutor.interactive = false;
        OptionsMenu.soundOn = soundWas;
        // deleteRecordStore throws when the store is absent, and that case is swallowed, so one
        // list serves every test.
        for (String name : new String[] {"myRPG", "uprms", "initrms"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) { // this test did not create it
            }
        }
    }

    /**
     * Reads the canvas's data at call time, so after a continue it builds the game from whatever
     * loadSaveData put there.
     */
    private Game newGameFromCanvas() {
        return new Game(canvas, canvas.graphics, canvas.cursorSprite, canvas.sceneData, canvas.gameData);
    }

    @Test
    public void newGameReadsTheVillageAndPutsThePlayerOnItsSpawn() {
        assertEquals("Village", game.map.name);
        assertEquals(12, game.map.columns);
        assertEquals(14, game.map.rows);
        assertEquals(5, game.player.x);
        assertEquals(9, game.player.y);
        assertEquals(5, game.map.blocks.size()); // the elder, the sign, the merchant, the painter, the keeper
        // occupied is indexed [y][x]: [4][5] is the elder at (5, 4), while the sign's cell (3, 6)
        // stays 0.
        assertEquals(1, game.map.occupied[4][5]);
        assertEquals(0, game.map.occupied[6][3]); // the sign has no actor, so it does not block
        assertEquals(1, game.map.groundTiles[0][0]);
    }

    @Test
    public void stepsIntoFreeTilesAreTakenAndBlockedOnesOnlyTurnThePlayer() {
        // A blocked step still turns the player, here to facing 0 for right and, further down, 6
        // for up.
        assertFalse(game.player.tryStepRight(false)); // decoration at (6, 9)
        assertEquals(5, game.player.x);
        assertEquals(0, game.player.facing);
        // tryStepUp only starts the step; the position changes once walk(true) finishes it, which
        // is why y is read after walk.
        assertTrue(game.player.tryStepUp(false));
        game.walk(true);
        assertEquals(8, game.player.y);
        assertEquals(0, game.map.occupied[9][5]);
        assertEquals(1, game.map.occupied[8][5]);
        // enterMap takes map index, x, y and facing; this moves the player to (5, 5), just below
        // the elder.
        game.enterMap(0, 5, 5, 9);
        assertEquals(0, game.map.occupied[8][5]); // a move on the same map frees the old tile
        assertFalse(game.player.tryStepUp(false)); // the elder stands on (5, 4)
        assertEquals(5, game.player.y);
        assertEquals(6, game.player.facing);
    }

    @Test
    public void stepOntoTheExitOpensTheFieldAtItsSpawn() {
        // Puts the player at (10, 11), one tile above the exit, so the single step down lands on
        // it and walk loads map 1 at its spawn (2, 2).
        game.enterMap(0, 10, 11, 9);
        assertTrue(game.player.tryStepDown(false));
        game.walk(true);
        assertEquals("Field", game.map.name);
        assertEquals(1, game.map.mapIndex);
        assertEquals(2, game.player.x);
        assertEquals(2, game.player.y);
    }

    @Test
    public void answeringYesToTheElderSetsTheSwitchOfHisSecondPage() throws Exception {
        // Player at (5, 5) facing 6, the up facing seen in the blocked step, so the elder on (5,
        // 4) is in front.
        game.enterMap(0, 5, 5, 6);
        game.autoPlay = true;
        EventPage elder = (EventPage) game.map.blocks.elementAt(0);
        // With switch 0 still off, the elder's first page is the active one.
        assertSame(elder.branches.elementAt(0), elder.activeBranch());
        // The FIRE taps close each text and take the first choice, which is yes.
        tappingFire(() -> game.runBranches(CommandExecutor.TRIGGER_FIRE, 5, 4));
        // Switch 0 is the condition of the elder's second page, so setting it makes activeBranch
        // pick branch 1.
        assertTrue(game.saveData.flagTable[0]);
        assertSame(elder.branches.elementAt(1), elder.activeBranch());
    }

    @Test
    public void savedGameContinuesOnTheSameTileWithItsSwitchesVariablesAndGold() throws Exception {
        // Builds the stores from the fresh game data and the title screen's save bytes.
        assertTrue(saves.ensureSaves(canvas.gameData, canvas.buildSaveBytes()));
        assertFalse(saves.isMainComplete(true)); // the new-game record is not a save to continue
        game.enterMap(0, 4, 7, 3);
        game.saveData.flagTable[5] = true;
        game.saveData.slotTable[2] = 42;
        // The counter is the gold that ADD_GOLD adds to in the last test.
        RPGMIDlet.instance.state.setCounter(30);
        tappingFire(() -> game.save());
        // what the title's continue does
        canvas.initGameData();
        // initGameData has just reset the in-memory data, so every value checked below can only
        // come from the store.
        assertTrue(saves.isMainComplete(true));
        // readGame fills the manager from the main store, and loadSaveData copies that into the
        // canvas before the new Game reads it.
        saves.readGame(saves.openStore());
        canvas.loadSaveData(saves);
        Game loaded = newGameFromCanvas();
        assertEquals("Village", loaded.map.name);
        assertEquals(4, loaded.player.x);
        assertEquals(7, loaded.player.y);
        assertEquals(3, loaded.player.facing);
        assertTrue(loaded.saveData.flagTable[5]);
        assertEquals(42, loaded.saveData.slotTable[2]);
        assertEquals(30, RPGMIDlet.instance.state.getCounter());
    }

    @Test
    public void previousEpisodeRecordIsMigratedAndReadBackWithFullHp() {
        Character hero = (Character) midlet.party.members.elementAt(0);
        saves.backupSave(true, false); // the placeholder that ensureSaves makes is no clear record
        assertFalse(saves.needsUpgrade());
        hero.setStrength(99);
        hero.setMaxHp(150);
        // A first argument of false writes a clear record, which needsUpgrade then reports, unlike
        // the placeholder written with true.
        saves.backupSave(false, false);
        assertTrue(saves.needsUpgrade());
        // Copies the upgrade store into the init store; the hero is then changed so the values
        // checked can only come from that store.
        assertTrue(saves.migrateStore(saves.createUpgradeStore(), false));
        hero.setStrength(1);
        hero.setMaxHp(80);
        hero.setHp(5);
        saves.readGame(saves.openInitStore());
        assertEquals(99, hero.getStrength());
        assertEquals(150, hero.getMaxHp());
        assertEquals(150, hero.getHp()); // refresh puts HP at the loaded maximum
    }

    @Test
    public void endingOverwritesAKeptRecordOnYesAndKeepsItOnNo() throws Exception {
        Character hero = (Character) midlet.party.members.elementAt(0);
        hero.setStrength(99);
        saves.backupSave(false, false); // a clear record is kept
        hero.setStrength(50);
        endGameAnswering(false);
        assertEquals(99, keptStrength(hero));
        // endGame stops the loop even when the kept record is left alone.
        assertFalse(game.running);
        hero.setStrength(50);
        endGameAnswering(true);
        assertEquals(50, keptStrength(hero));
    }

    // the completion text, the overwrite question answered, then FIRE taps through the texts
    private void endGameAnswering(boolean yes) throws InterruptedException {
        // The thumb's own taps run before the repeated FIRE taps start; the sleeps give endGame
        // time to show each screen, and DOWN moves the question's cursor from yes to no.
        tappingFire(() -> {
            TitleScreen.sleep(300); // the completion text is up and waiting for FIRE
            tap(FIRE);
            TitleScreen.sleep(500);
            if (!yes) {
                tap(javax.microedition.lcdui.Canvas.DOWN);
                TitleScreen.sleep(300);
            }
        }, game::endGame);
    }

    /**
     * Strength is set to 1 first so the result can only come from the kept upgrade record, which
     * is migrated into the init store and read back; the hero's strength is left changed.
     */
    private int keptStrength(Character hero) {
        hero.setStrength(1);
        saves.migrateStore(saves.createUpgradeStore(), false);
        saves.readGame(saves.openInitStore());
        return hero.getStrength();
    }

    /**
     * Writes the fields in the order the command reads them: a Boolean as one byte, anything else
     * cast to Integer as four big-endian bytes, so any other type throws ClassCastException.
     */
    private static GenericCommand command(int type, Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Boolean) {
                out.writeBoolean((Boolean) field);
            } else {
                out.writeInt((Integer) field);
            }
        }
        return new GenericCommand(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), type);
    }

    @Test
    public void genericCommandsSetSwitchesAddOrSetVariablesAddGoldAndReplacePairs() throws Exception {
        GameState state = RPGMIDlet.instance.state;
        // SET_SWITCH reads the switch index, then its new value.
        command(GenericCommand.SET_SWITCH, 3, true).run();
        assertTrue(game.saveData.flagTable[3]);
        command(GenericCommand.SET_SWITCH, 3, false).run();
        assertFalse(game.saveData.flagTable[3]);
        // SET_VARIABLE reads index, an add flag and an amount: true adds, so two runs from 0 give
        // 10, and false sets, giving 7.
        GenericCommand addFive = command(GenericCommand.SET_VARIABLE, 2, true, 5);
        addFive.run();
        addFive.run();
        assertEquals(10, game.saveData.slotTable[2]);
        command(GenericCommand.SET_VARIABLE, 2, false, 7).run();
        assertEquals(7, game.saveData.slotTable[2]);
        // One command run twice adds 25 each time: 0, 25, 50.
        GenericCommand gold = command(GenericCommand.ADD_GOLD, 25);
        gold.run();
        gold.run();
        assertEquals(50, state.getCounter());
        // A second pair with the same key 9 replaces the first instead of adding an entry, so one
        // pair remains, holding 4.
        command(GenericCommand.SET_PAIR, 9, 1).run();
        command(GenericCommand.SET_PAIR, 9, 4).run();
        assertEquals(1, state.switches.size());
        assertEquals(4, ((int[]) state.switches.elementAt(0))[1]);
    }
}
