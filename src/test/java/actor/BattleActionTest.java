/*
 * Builds a two-against-two battle by hand, the party's first two members against enemies 1 and 2,
 * then drives BattleEvents.run with an event code and a BattleAction filled in per test. Each test
 * checks the HP, MP, states, tags, stats, items, turn order, music volume or layer position that
 * the event leaves. Sound is off during each test, and cleanUp restores it and clears
 * Game.instance.
 */
package actor;

import static org.junit.Assert.*;

import app.core.Game;
import app.core.MidpTestBase;
import app.core.OptionsMenu;
import app.core.SoundManager;
import app.core.TitleScreen;
import current.Character;
import current.RPGMIDlet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleActionTest extends MidpTestBase {
    private Game game;
    private Actor hero, mia, slime, bat;
    private boolean soundWas;

    @Before
    public void battle() throws Exception {
        soundWas = OptionsMenu.soundOn;
        OptionsMenu.soundOn = false;
        TitleScreen canvas = RPGMIDlet.instance.canvas;
        // Resets the party from the data, so HP and stats changed by an earlier test do not carry
        // over.
        canvas.initGameData();
        // graphics is package-private in app.core, so it is read through reflection.
        game = new Game(canvas, (Graphics) hidden(TitleScreen.class, "graphics").get(canvas), null, null, canvas.gameData);
        game.background = Game.loadSprite(null, "", "/images/battle.png", 0, 0);
        // unit() links each Actor to its Character and lets update derive its state and frame
        // tables.
        game.actors = new Actor[] {hero = unit(new Actor(), member(0)), mia = unit(new Actor(), member(1))};
        game.enemies = new Actor[] {slime = enemy(1), bat = enemy(2)};
        game.actorCount = game.enemyCount = 2;
        // Each entry is {side, index}, with side 0 for the party and 1 for the enemies, so entry 2
        // is the slime.
        game.turnOrder = new int[][] {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        game.dialogText = "";
    }

    @After
    public void cleanUp() {
        Game.instance = null;
        OptionsMenu.soundOn = soundWas;
    }

    // a package-private field of app.core
    private static Field hidden(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Character member(int index) {
        return (Character) RPGMIDlet.instance.party.members.elementAt(index);
    }

    private static Actor unit(Actor unit, Character stats) {
        unit.stats = stats;
        unit.update();
        return unit;
    }

    private static Actor enemy(int id) {
        Actor unit = new Actor();
        return unit(unit, Game.createEnemyStats(id, unit)); // which makes it an enemy unit
    }

    /**
     * In the party events targetId 1 is the hero and 2 is Mia; all covers the whole side, and
     * positive chooses adding or healing over taking.
     */
    private static BattleAction action(int targetId, int amount, boolean all, boolean positive) {
        BattleAction a = new BattleAction(0);
        a.targetId = targetId;
        a.amount = amount;
        a.all = all;
        a.positive = positive;
        return a;
    }

    @Test
    public void hpChangesStopAtOneUnlessClampedAndPassOverTheFallen() {
        // Event 5 changes HP: 50 off the hero's 120 leaves 70, and Mia keeps her 90.
        BattleEvents.run(5, action(1, 50, false, false));
        assertEquals(70, hero.stats.getHp());
        assertEquals(90, mia.stats.getHp());
        // 100 off everyone would take both below 0, yet each stops at 1.
        BattleEvents.run(5, action(0, 100, true, false));
        assertEquals(1, hero.stats.getHp());
        assertEquals(1, mia.stats.getHp());
        BattleAction lethal = action(1, 100, false, false);
        // With clampToMin the hero's 1 HP can fall to 0, which makes him dead.
        lethal.clampToMin = true;
        BattleEvents.run(5, lethal);
        assertEquals(Actor.STATE_DEAD, hero.getState());
        // Healing all passes over the dead hero and lifts Mia from 1 to 51.
        BattleEvents.run(5, action(0, 50, true, true));
        assertEquals(0, hero.stats.getHp()); // no revival
        assertEquals(51, mia.stats.getHp());
    }

    @Test
    public void mpChangesAreKeptBetweenZeroAndTheMaximum() {
        // Event 7 changes MP and never goes below 0: the hero falls to 0 while Mia's 60 drops to
        // 10.
        BattleEvents.run(7, action(0, 50, true, false));
        assertEquals(0, hero.stats.getMp());
        assertEquals(10, mia.stats.getMp());
        // Adding 100 to Mia's 10 stops at her maximum of 60.
        BattleEvents.run(7, action(2, 100, false, true));
        assertEquals(60, mia.stats.getMp());
        assertEquals(0, hero.stats.getMp());
    }

    @Test
    public void statesAreAddedToAllAndRemovedFromOne() {
        BattleAction strong = action(0, 0, true, true);
        strong.ownId = 3;
        // Event 9 with all adds state 3 to each member, which raises the hero's max HP by half,
        // from 120 to 180.
        BattleEvents.run(9, strong);
        assertEquals(Arrays.asList(3), mia.items);
        assertEquals(180, hero.computeMaxHp());
        strong.all = strong.positive = false;
        strong.targetId = 1;
        // Negative and aimed at the hero alone, it removes the state from him only.
        BattleEvents.run(9, strong);
        assertTrue(hero.items.isEmpty());
        assertEquals(Arrays.asList(3), mia.items);
    }

    @Test
    public void restoresRefillUnitsAndMembersAndShowFallenEnemies() {
        hero.stats.setHp(5);
        hero.items.addElement(3);
        mia.stats.setHp(5);
        // Event 11 restores the hero: his states are cleared and his HP goes to the full 120,
        // while Mia is untouched.
        BattleEvents.run(11, action(1, 0, false, true));
        assertTrue(hero.items.isEmpty());
        assertEquals(120, hero.stats.getHp());
        assertEquals(5, mia.stats.getHp());
        slime.stats.setHp(0);
        slime.update();
        // Event 12 restores all enemies, bringing a fallen slime back at 40 HP and showing it
        // again.
        BattleEvents.run(12, action(0, 0, true, true));
        assertEquals(40, slime.stats.getHp());
        assertTrue(slime.animation.isVisible());
        BattleEvents.run(13, action(2, 0, false, true)); // restoreActor: the party member by id
        assertEquals(90, mia.stats.getHp());
    }

    @Test
    public void tagsAreAddedOnceAndRemoved() {
        // Event 14 adds a tag to the target's names or, when not positive, removes it; a second
        // add changes nothing.
        BattleAction brave = action(1, 0, false, true);
        brave.tag = "Brave";
        BattleEvents.run(14, brave);
        BattleEvents.run(14, brave);
        assertEquals(Arrays.asList("Hero", "Brave"), hero.stats.getNames());
        brave.positive = false;
        BattleEvents.run(14, brave);
        assertEquals(Arrays.asList("Hero"), hero.stats.getNames());
    }

    @Test
    public void statChangesStayWithinOneAndTheirCaps() {
        BattleAction a = action(1, 99999, false, true);
        BattleEvents.run(20, a); // mode 0: max HP
        // Adding 99999 is held at the party's cap of 9999.
        assertEquals(9999, hero.stats.getMaxHp());
        a.mode = 3;
        a.positive = false;
        // Mode 3 is constitution; a huge cut leaves it at 1.
        BattleEvents.run(20, a);
        assertEquals(1, hero.stats.getConstitution());
        BattleAction e = action(0, 2, false, true);
        e.mode = 4;
        e.selectedIndex = 1;
        // Event 21 changes the stat of the enemy picked by selectedIndex: mode 4 raises the bat's
        // agility by 2, from 12 to 14.
        BattleEvents.run(21, e);
        assertEquals(14, bat.stats.getAgility());
        e.mode = 0;
        e.amount = 200000;
        BattleEvents.run(21, e);
        assertEquals(99999, bat.stats.getMaxHp());
    }

    @Test
    public void useItemPutsTheReplacedItemIntoTheInventory() {
        BattleAction a = action(1, 0, false, true);
        a.value = 7;
        // Event 22 puts the item value into the hero's first item slot, and any item it replaces
        // is counted in the inventory.
        BattleEvents.run(22, a);
        assertEquals(0, game.saveData.bufferForId(7)[0]); // the slot was empty
        a.value = 9;
        // Replacing item 7 with 9 adds one 7 to the inventory.
        BattleEvents.run(22, a);
        assertEquals(9, hero.stats.getItems()[0]);
        assertEquals(1, game.saveData.bufferForId(7)[0]);
    }

    @Test
    public void executeActionLetsTheUnitActOnceAtOnceAndRestoresTheTurnOrder() throws Exception {
        // Gives the game an events object read from a single zero byte, set through reflection
        // from this package.
        hidden(Game.class, "events").set(game, new BattleEvents(new DataInputStream(new ByteArrayInputStream(new byte[1]))));
        game.turnIndex = 2; // the slime's turn
        BattleAction a = action(1, 0, false, true);
        a.fixedIndex = 1;
        a.swap = true;
        // Event 27 has the hero act at once during the slime's turn.
        BattleEvents.run(27, a);
        assertEquals(9, bat.stats.getHp()); // the hero's attack: 10 + 12 - 3 / 2 of 30
        assertEquals(40, slime.stats.getHp());
        assertEquals(210, hero.stats.getHp() + mia.stats.getHp());
        // After the extra action the turn order and index are as they were before it.
        assertArrayEquals(new int[][] {{0, 0}, {0, 1}, {1, 0}, {1, 1}}, game.turnOrder);
        assertEquals(2, game.turnIndex);
        assertEquals(4, game.actionState);
        assertEquals(Actor.STATE_EXHAUSTED, hero.pendingAction);
    }

    @Test
    public void musicChangeFadesOutThePlayingTrackAndLeavesItsControlAfterwards() throws Exception {
        Vector levels = new Vector(); // what the playing track's volume is set to
        // In the volume proxy, setLevel records each level and returns it, getLevel returns the
        // last level set, and any other call answers false.
        Object control = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VolumeControl.class},
                (proxy, m, args) -> m.getName().equals("setLevel") ? levels.add(args[0]) ? args[0] : 0
                        : m.getName().equals("getLevel") ? levels.lastElement() : Boolean.FALSE);
        // The player always reports STARTED and hands out that control, so the event sees music
        // playing.
        SoundManager.musicPlayer = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
                (proxy, m, args) -> m.getName().equals("getState") ? Player.STARTED
                        : m.getName().equals("getControl") ? control : null);
        int volumeWas = OptionsMenu.getVolume();
        OptionsMenu.setVolume(null, 10);
        OptionsMenu.soundOn = true;
        BattleAction a = new BattleAction(0);
        a.soundFile = "field.mid";
        a.fadeOut = true;
        try {
            BattleEvents.run(18, a);
            assertEquals(Arrays.asList(0), levels); // one step of 10 down; the new track's level goes to its own control
        } finally {
            SoundManager.musicPlayer.close();
            SoundManager.musicPlayer = null;
            OptionsMenu.setVolume(null, volumeWas);
        }
    }

    @Test
    public void shakeLayerPutsTheBackgroundBack() {
        game.background.setPosition(3, 4);
        BattleEvents.run(25, new BattleAction(0)); // 5 ticks: it ends 5 pixels off before the reset
        // The shake ends with the background back at the position it had.
        assertEquals(3, game.background.getX());
        assertEquals(4, game.background.getY());
    }

    @Test
    public void updateDerivesTheStateFromHpAndStates() {
        hero.stats.setHp(41); // over a third of 120
        hero.update();
        assertEquals(Actor.STATE_NORMAL, hero.getState());
        hero.stats.setHp(40);
        hero.update();
        // Exactly a third, 40 of 120, already counts as weak.
        assertEquals(Actor.STATE_WEAK, hero.getState());
        hero.stats.setHp(500);
        hero.items.addElement(3); // strong: 150% HP
        hero.update();
        // With the strong state the max HP is 180, and the 500 set above is cut down to it.
        assertEquals(180, hero.stats.getHp());
        hero.items.addElement(2); // weak whatever the HP
        hero.update();
        assertEquals(Actor.STATE_WEAK, hero.getState());
        hero.items.addElement(1); // death
        // The death state sets HP to 0, marks the hero dead and clears all his states.
        hero.update();
        assertEquals(0, hero.stats.getHp());
        assertEquals(Actor.STATE_DEAD, hero.getState());
        assertTrue(hero.items.isEmpty());
        assertTrue(hero.animation.isVisible()); // a member shows its dead sprite
        slime.stats.setHp(0);
        slime.update();
        assertFalse(slime.animation.isVisible());
    }

    @Test
    public void indexTablesHoldAnEntryPer33MsOfEachFrame() {
        // standing: three 100 ms frames, 100 / 33 = 3 with 1 left over, too little for one more
        assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2}, hero.standFrames);
        hero.stats.setHp(10);
        hero.update(); // weak: two 150 ms frames, 4 with 18 left over, which counts as one more
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, hero.walkFrames);
    }
}
