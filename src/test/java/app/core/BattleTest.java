/*
 * Runs whole battles through Game.runBattle and single steps through updateBattle on a game built
 * fresh from the canvas's data for each test. The tests check the winnings, the game ending on a
 * loss and how turns advance. Sound is off during each test and restored afterwards.
 */
package app.core;

import static org.junit.Assert.*;

import actor.BattleEvents;
import current.Character;
import current.GameState;
import current.Party;
import current.RPGMIDlet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleTest extends MidpTestBase {
    private TitleScreen canvas;
    private Game game;
    private boolean soundWas;

    @Before
    public void newGame() {
        soundWas = OptionsMenu.soundOn;
        OptionsMenu.soundOn = false;
        canvas = midlet.canvas;
        // Resets the party to the data's stats before each test.
        canvas.initGameData();
        game = new Game(canvas, canvas.graphics, canvas.cursorSprite, canvas.sceneData, canvas.gameData);
    }

    @After
    public void cleanUp() {
        // Clears the static game so the next test builds its own.
        Game.instance = null;
        OptionsMenu.soundOn = soundWas;
    }

    private Character member(int index) {
        return (Character) midlet.party.members.elementAt(index);
    }

    // the battle of group, while a thumb taps FIRE for the dialog that closes it
    private void battleTappingFire(int group) throws InterruptedException {
        tappingFire(() -> game.runBattle(group));
    }

    @Test
    public void wonBattlePaysTheSlimesGoldAndExperienceAndTheGameGoesOn() throws Exception {
        GameState state = RPGMIDlet.instance.state;
        int gold = state.getCounter();
        battleTappingFire(1);
        // State 3 is a win: group 1 pays 15 gold, kept in the state's counter, and 10 experience
        // to each member, and the game keeps running.
        assertEquals(3, game.battleState);
        assertEquals(gold + 15, state.getCounter());
        assertEquals(10, member(0).getExp());
        assertEquals(10, member(1).getExp());
        assertTrue(game.running);
    }

    @Test
    public void lostBattleEndsTheGameAndANewGameStartsWithThePartyFromTheData() throws Exception {
        // any slime hit (10 + 8 - constitution / 2) kills at 1 HP; the party's 8-point hits need 5 turns for its 40 HP
        for (int i = 0; i < 2; i++) {
            member(i).setHp(1);
            member(i).setStrength(0);
        }
        battleTappingFire(1);
        // State 4 is a loss: the game stops, both members are at 0 HP and no experience was paid.
        assertEquals(4, game.battleState);
        assertFalse(game.running);
        assertEquals(0, member(0).getHp() + member(1).getHp());
        assertEquals(0, member(0).getExp());
        // A new game rebuilds the party, so its HP and strength match a Party freshly read from
        // the data.
        canvas.initGameData();
        Character fromData = (Character) new Party().members.elementAt(0);
        assertEquals(fromData.getHp(), member(0).getHp());
        assertEquals(fromData.getStrength(), member(0).getStrength());
    }

    @Test
    public void turnActsThenPassesOnIdleRepeatsAndTheBattleEndsWhenASideIsDown() throws Exception {
        actor.Actor hero = new actor.Actor();
        hero.stats = member(0);
        hero.update();
        actor.Actor slime = new actor.Actor();
        slime.stats = Game.createEnemyStats(1, slime);
        slime.update();
        game.actors = new actor.Actor[] {hero};
        game.enemies = new actor.Actor[] {slime};
        game.actorCount = game.enemyCount = 1;
        // The hero acts first, then the slime.
        game.turnOrder = new int[][] {{0, 0}, {1, 0}};
        game.events = new BattleEvents(new DataInputStream(new ByteArrayInputStream(new byte[1])));
        game.background = Game.loadSprite(null, "", "/images/battle.png", 0, 0);
        game.updateBattle(); // the hero's attack: 10 + 12 strength - 4 / 2 constitution
        // actionState 3 holds the turn after the action, which takes the slime from 40 HP to 20.
        assertEquals(3, game.actionState);
        assertEquals(0, game.turnIndex);
        assertEquals(20, slime.stats.getHp());
        // The next step ends that turn and moves on to the slime's.
        game.updateBattle();
        assertEquals(0, game.actionState);
        assertEquals(1, game.turnIndex);
        // At actionState 4 a step goes back to 0 without the slime acting or the turn moving on.
        game.actionState = 4;
        game.updateBattle();
        assertEquals(0, game.actionState);
        assertEquals(1, game.turnIndex);
        assertEquals(120, hero.stats.getHp()); // the slime did not act in those steps
        assertEquals(0, game.battleState);
        slime.stats.setHp(0);
        slime.update();
        game.updateBattle(); // the fallen slime's turn: it does not act, and its side is down
        assertEquals(120, hero.stats.getHp());
        assertEquals(3, game.battleState);
    }
}
