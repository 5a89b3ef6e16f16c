package app.core;

import static org.junit.Assert.*;

import current.Character;
import current.RPGMIDlet;
import java.io.*;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The event commands, each run through CommandExecutor.execute as the scripts run them. */
public class CommandTest extends MidpTestBase {
    private static final int PASS = 20, FAIL = 21, CANCEL = 22; // flagTable indices the lists set
    private TitleScreen canvas;
    private Game game;
    private boolean soundWas;
    private volatile boolean done, stillShowing;
    private boolean[] flags;

    @Before
    public void newGame() {
        soundWas = OptionsMenu.soundOn;
        OptionsMenu.soundOn = false;
        (canvas = midlet.canvas).initGameData();
        game = new Game(canvas, canvas.graphics, canvas.cursorSprite, canvas.sceneData, canvas.gameData);
        // autoPlay lets text boxes return without waiting for a key.
        game.running = game.autoPlay = true;
        game.enterMap(0, 5, 7, 9); // every neighbour of (5, 7) is free
        flags = game.saveData.flagTable;
    }

    @After
    public void cleanUp() {
        Game.instance = null;
        CommandExecutor.interactive = false;
        OptionsMenu.soundOn = soundWas;
        canvas.resetKeyState(); // drops a pending or latched press: later tests start with no key
        canvas.getKeyStates();
    }

    // the fields as a DataOutputStream writes them: Byte, Integer, Boolean, String
    private static DataInputStream in(Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object f : fields) {
            if (f instanceof Byte) out.writeByte((Byte) f);
            else if (f instanceof Boolean) out.writeBoolean((Boolean) f);
            else if (f instanceof String) out.writeUTF((String) f);
            else out.writeInt((Integer) f);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static String at(Actor a) { return a.x + "," + a.y + "," + a.facing; } // column, row, facing

    private static Vector list(Object... items) {
        return new Vector(Arrays.asList(items));
    }

    private static Vector setSwitch(int index) throws Exception {
        // A one-command list that sets flagTable[index] to true.
        return list(new GenericCommand(in(index, true), GenericCommand.SET_SWITCH));
    }

    private static CommandRunner route(int eventId, int kind, int arg, int value) throws Exception {
        // A route of a single step of the given kind; event id -1 moves the player.
        return new CommandRunner(list(new Command(in((byte) kind, arg, value, 0))), in(eventId, false, false));
    }

    private static void run(BaseWidget command) {
        new CommandExecutor((byte) 0, (short) 0).execute(list(command));
    }

    // ranges {colour, start, end}; the text is typed with its tokens expanded and no delay
    private static TextBox textBox(String text, int[]... ranges) throws Exception {
        Vector f = list((byte) ranges.length);
        for (int[] r : ranges) f.addAll(list(r[0], r[1], r[2]));
        f.addAll(list(text, 0, true, true, 2, 0, false));
        return new TextBox(in(f.toArray()));
    }

    // runs command while a thumb presses the keys one after another, 300 ms apart
    private void withKeys(BaseWidget command, int... keys) throws Exception {
        // The thumb thread reads these, hence volatile; stillShowing records whether the command
        // was still running before each key.
        done = stillShowing = false;
        Thread thumb = new Thread(() -> {
            for (int key : keys) {
                TitleScreen.sleep(300);
                stillShowing = !done;
                if (key == TitleScreen.KEY_RIGHT_SOFT) canvas.keyPressed(key); // -7, read once
                else { press(canvas, key); release(canvas, key); } // a tap: its latched press is read once
            }
        });
        thumb.start();
        run(command);
        done = true;
        thumb.join();
    }

    @Test
    public void textBoxTypesItsTextWithTokensExpandedAndReturnsInAutoPlay() throws Exception {
        game.saveData.slotTable[3] = 42;
        TextBox box = textBox("Gold #3# left");
        run(box); // returns: autoPlay waits for no key
        assertEquals("Gold 42 left", box.wrappedText);
        TextBox second = textBox("a#3#"); // a token at index 1
        run(second);
        assertEquals("a42", second.wrappedText);
    }

    @Test
    public void textBoxDrawsEveryCharacterAndWaitsItsDelayBetweenThem() throws Exception {
        TextBox.lastLineChar = 'w'; // as before any text with a line break was drawn
        TextBox box = textBox("\nab\ncd"); // a break as the first character, and one after "b"
        run(box);
        String bs = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
        assertTrue(box.drawLines(bs, game.graphics, 0, 0, bs.length(), 19)); // the b's fill every row
        TextBox slow = new TextBox(in((byte) 0, "abc", 150, false, true, 2, 0, false));
        long start = System.currentTimeMillis();
        run(slow);
        assertTrue(System.currentTimeMillis() - start >= 300); // two waits of 150 ms
    }

    @Test
    public void expandedTokensShiftTheColourRangesBeforeContainingAndAfterThem() throws Exception {
        game.saveData.slotTable[2] = 12345; // "#2#" grows by 2
        game.saveData.slotTable[10] = 7;    // "#10#" shrinks by 3
        // "Gold #2# and #10# ok": "Gold" 0-4, "#2#" 5-8, "#10#" 13-17, "ok" 18-20
        TextBox box = textBox("Gold #2# and #10# ok", new int[] {1, 0, 4}, new int[] {2, 5, 8},
                new int[] {3, 13, 17}, new int[] {4, 18, 20});
        // "#2#" at 5 to 8 becomes "12345", so its range ends at 10 and later ranges move by 2.
        // "#10#" moves to 15 to 19 and then loses 3, ending at 16. "ok" moves by 2 - 3 and becomes
        // 17 to 19.
        box.expandTokens();
        assertEquals("Gold 12345 and 7 ok", box.wrappedText);
        assertArrayEquals(new int[] {1, 0, 4}, box.colorRanges[0]);   // before: unchanged
        assertArrayEquals(new int[] {2, 5, 10}, box.colorRanges[1]);  // holds the growing token
        assertArrayEquals(new int[] {3, 15, 16}, box.colorRanges[2]); // moved, then shrunk
        assertArrayEquals(new int[] {4, 17, 19}, box.colorRanges[3]); // after both: moved
    }

    @Test
    public void routeStepsMoveThePlayerOneTileEachWayAndTurnsFaceHim() throws Exception {
        // Kinds 0 to 3 step left, right, up and down; the old tile is freed and the new one
        // marked.
        int[][] steps = {{0, -1, 0, 3}, {1, 1, 0, 0}, {2, 0, -1, 6}, {3, 0, 1, 9}}; // kind, dx, dy, facing
        for (int[] s : steps) {
            // Re-entering the map makes every step start from (5, 7) again.
            game.enterMap(0, 5, 7, 9);
            run(route(-1, s[0], 0, 0));
            assertEquals((5 + s[1]) + "," + (7 + s[2]) + "," + s[3], at(game.player));
            assertEquals(0, game.map.occupied[7][5]);
            assertEquals(1, game.map.occupied[game.player.y][game.player.x]);
        }
        // From (5, 8), left there by the last step down, a jump of 2, -1 lands on (7, 7) and keeps
        // facing 9.
        run(route(-1, 9, 2, -1)); // moveBy jumps dx, dy
        assertEquals("7,7,9", at(game.player));
        run(route(-1, 9, 100, 0)); // outside the map: stays
        assertEquals("7,7,9", at(game.player));
        // Kinds 12 to 15 only turn; kind 15 takes the facing from its argument.
        int[][] turns = {{15, 0, 0}, {12, 0, 6}, {13, 0, 0}, {14, 0, 3}, {15, 9, 9}}; // kind, arg, facing
        for (int[] t : turns) {
            run(route(-1, t[0], t[1], 0));
            assertEquals("kind " + t[0], "7,7," + t[2], at(game.player)); // turns only
        }
    }

    @Test
    public void routeOfAnEventRunsOnlyWhenItsActorHasACommandList() throws Exception {
        EventPage elder = (EventPage) game.map.blocks.elementAt(0);    // has the route of its second branch
        EventPage merchant = (EventPage) game.map.blocks.elementAt(2); // has none
        run(route(1, 3, 0, 0)); // a step down
        assertEquals("5,5,9", at(elder.actor));
        run(route(1, 6, 0, 0)); // a step away from the player, who is below in the same column
        assertEquals("5,4,6", at(elder.actor));
        run(route(3, 0, 0, 0));
        // An event with no command list and an unknown event id both leave every actor where it
        // was.
        run(route(99, 0, 0, 0)); // no such event
        assertEquals("8,6,3", at(merchant.actor));
        assertEquals("5,7,9", at(game.player));
    }

    @Test
    public void conditionRunsItsPassOrFailListByKind() throws Exception {
        ((Character) midlet.party.members.elementAt(0)).setItem(2, 7); // id 1: level 1, strength 12, exp 0
        GenericCommand.setPair(RPGMIDlet.instance.state, 3, 5);
        RPGMIDlet.instance.state.setCounter(10);
        flags[5] = true;
        // kind, first, second, list that runs (1 pass, 0 fail, -1 none); kinds 5 and 7 use only first
        int[][] cases = {{0, 3, 4, 1}, {0, 3, 5, 0}, {1, 1, 2, 1}, {1, 1, 3, 0}, {2, 1, 0, 1}, {2, 1, 1, 0},
                {3, 1, 11, 1}, {3, 1, 12, 0}, {4, 1, -1, 1}, {4, 1, 0, 0}, {5, 10, 0, 1}, {5, 11, 0, 0},
                {6, 0, 0, -1}, {7, 5, 0, 1}, {7, 6, 0, 0}};
        for (int[] c : cases) {
            // Both flags are cleared so each case sees only the list it ran.
            flags[PASS] = flags[FAIL] = false;
            Vector pass = setSwitch(PASS), fail = setSwitch(FAIL);
            byte kind = (byte) c[0];
            // Kind 6 compares two strings, kinds 5 and 7 take one number, and the rest take two.
            run(kind == 6 ? new ConditionalCommand(pass, fail, "a", "b", kind)
                    : kind >= 5 ? new ConditionalCommand(pass, fail, c[1], kind)
                    : new ConditionalCommand(pass, fail, c[1], c[2], kind));
            String name = "kind " + c[0] + " with " + c[1] + ", " + c[2];
            assertEquals(name, c[3] == 1, flags[PASS]);
            assertEquals(name, c[3] == 0, flags[FAIL]);
        }
    }

    private MenuPanel menu(int firstFlag) throws Exception {
        // Row flag 0 always shows the row; the last row, index 2, is the cancel row.
        return new MenuPanel(1, setSwitch(PASS), setSwitch(FAIL), setSwitch(CANCEL),
                new String[] {"Gold", "Walk", "Leave"}, new int[] {firstFlag, 0, 0}, 0, 2);
    }

    @Test
    public void menuRunsTheListOfTheChosenRowAndNothingForTheCancelRow() throws Exception {
        // Down then FIRE picks "Walk", so the second list runs.
        withKeys(menu(0), Canvas.DOWN, FIRE);
        assertTrue(flags[FAIL] && !flags[PASS]);
        flags[4] = true; // the row's flag 5 reads flagTable[4]
        withKeys(menu(5), FIRE);
        assertTrue(flags[PASS]);
        flags[PASS] = flags[FAIL] = false;
        withKeys(menu(0), Canvas.UP, FIRE); // up from the first row wraps to the cancel row
        assertFalse(flags[PASS] || flags[FAIL] || flags[CANCEL]);
    }

    @Test
    public void rowWithItsFlagOffIsHiddenAndTheCancelIndexMovesUp() throws Exception {
        withKeys(menu(5), FIRE); // the first visible row is "Walk"
        assertTrue(flags[FAIL] && !flags[PASS]);
        flags[FAIL] = false;
        withKeys(menu(5), Canvas.DOWN, FIRE); // "Leave", now second, still cancels
        assertFalse(flags[PASS] || flags[FAIL] || flags[CANCEL]);
        withKeys(new MenuPanel(1, setSwitch(PASS), setSwitch(FAIL), setSwitch(CANCEL),
                new String[] {"Gold", "Walk", "Leave"}, new int[] {5, 5, 5}, 0, 2), Canvas.DOWN, FIRE);
        assertFalse(flags[PASS] || flags[FAIL] || flags[CANCEL]); // every row hidden: nothing to choose
    }

    @Test
    public void choiceRunsTheYesNoOrCancelList() throws Exception {
        // FIRE answers yes, down then FIRE answers no, and the right soft key cancels.
        Object[][] answers = {{new int[] {FIRE}, PASS}, {new int[] {Canvas.DOWN, FIRE}, FAIL},
                {new int[] {TitleScreen.KEY_RIGHT_SOFT}, CANCEL}};
        for (Object[] a : answers) {
            flags[PASS] = flags[FAIL] = flags[CANCEL] = false;
            withKeys(new ChoiceCommand(new int[] {1}, setSwitch(PASS), setSwitch(FAIL), setSwitch(CANCEL)), (int[]) a[0]);
            for (int f : new int[] {PASS, FAIL, CANCEL}) assertEquals("flag " + f, f == (Integer) a[1], flags[f]);
        }
    }

    @Test
    public void itemRefresherUsesTheItemOnMembersWithTheIdUpToTheirMaximum() {
        Character hero = (Character) midlet.party.members.elementAt(0); // id 1, max HP 120
        Character mia = (Character) midlet.party.members.elementAt(1);  // id 2
        hero.setHp(100);
        mia.setHp(10);
        run(new ItemRefresher(1, 1)); // item 1 "Potion" restores 50 HP
        // 100 + 50 stops at the maximum of 120; Mia, id 2, is not the target.
        assertEquals("120 10", hero.getHp() + " " + mia.getHp());
    }

    @Test
    public void callRunsTheCommonEventWithItsOneTextBox() throws Exception {
        CommandExecutor common = SoundManager.loadScript(1);
        assertTrue(common.commands.size() == 1 && common.commands.elementAt(0) instanceof TextBox);
        run(new CallCommand(in(1))); // returns: the text box does not wait in autoPlay
    }

    @Test
    public void moveTakesThePlayerToATileOfThisMapOrOfAnother() throws Exception {
        // Map, column, row and facing; map 0 is the current village, map 1 loads the field.
        run(new MoveCommand(in(0, 4, 10, (byte) 3)));
        assertEquals("Village 4,10,3", game.map.name + " " + at(game.player));
        run(new MoveCommand(in(1, 3, 4, (byte) 0)));
        assertEquals("Field 3,4,0", game.map.name + " " + at(game.player));
    }

    @Test
    public void textScreenStaysUntilAKeyThenTheCachesAreCleared() throws Exception {
        assertFalse(RPGMIDlet.instance.resources.images.isEmpty());
        withKeys(new BattleReset(list("Hero", "Mia"), "The End", "", "Thank you", "", "", "Press a key", 200, 80), FIRE);
        // The screen was still up when FIRE came, so it waited for the key before clearing the
        // caches.
        assertTrue(stillShowing);
        assertTrue(RPGMIDlet.instance.resources.images.isEmpty() && RPGMIDlet.instance.resources.data.isEmpty());
    }
}
