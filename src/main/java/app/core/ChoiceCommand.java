/*
 * Asks a two-way question and runs one of three command lists depending on the answer. ask passes
 * the prompt's first text id to choose. choose redraws the map, the question and a cursor over two
 * rows in a loop until fire or the right soft key is pressed, then returns the row or -1. Because
 * choose is static, it also serves questions that have no command behind them.
 */
package app.core;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Type 2: a yes/no question from the text database. Fire runs the list of the chosen row, the
 * right soft key the cancel list.
 */
public class ChoiceCommand extends BaseWidget {
    int[] prompt;
    Vector yesList;
    Vector noList;
    Vector cancelList;

    ChoiceCommand(int[] prompt, Vector yesList, Vector noList, Vector cancelList) {
        type = 2;
        this.prompt = prompt;
        this.yesList = yesList;
        this.noList = noList;
        this.cancelList = cancelList;
    }

    void ask(CommandExecutor executor) {
        // Only prompt[0] is shown. choose yields 0, 1 or -1, and anything other than 0 or 1 runs
        // the cancel list.
        switch (choose(new String[]{RPGMIDlet.instance.database.getText(prompt[0])})) {
            case 0:
                executor.execute(yesList);
                break;
            case 1:
                executor.execute(noList);
                break;
            default:
                executor.execute(cancelList);
        }
    }

    /**
     * Shows the question lines over the map with a yes and a no row; gives 0 for yes, 1 for no
     * and -1 for the right soft key.
     */
    static int choose(String[] question) {
        String[] rows = {GameText.yesLabel(), GameText.noLabel()};
        int cursor = 0;
        // The last question line sits at top + 5, with the yes and no rows one and two line
        // heights below it. With two question lines and a lineHeight of 16, the first line lands
        // at top - 11.
        int top = TitleScreen.screenHeight - Game.instance.dialogFrame.getHeight();
        int textX = 4 + Game.instance.cursorSprite.getWidth();
        Game.instance.clearKeys();
        while (true) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            Game.instance.drawBackground();
            // The bar is raised one line height for each extra question line, so it begins at the
            // first question line.
            TextBox.drawBackgroundBar(0, top - (question.length - 1) * TitleScreen.lineHeight, TitleScreen.screenWidth);
            Game.instance.graphics.setColor(TitleScreen.colorTitle);
            for (int i = 0; i < question.length; i++) {
                Game.instance.graphics.drawString(question[i], textX, top + 5 + (i + 1 - question.length) * TitleScreen.lineHeight, 0);
            }
            for (int i = 0; i < rows.length; i++) {
                int rowY = top + 5 + (i + 1) * TitleScreen.lineHeight;
                if (i == cursor) {
                    Game.instance.cursorSprite.setPosition(0, rowY);
                    Game.instance.cursorSprite.paint(Game.instance.graphics);
                }
                Game.instance.graphics.drawString(rows[i], textX, rowY, 0);
            }
            Game.instance.flushScreen();
            int key = Game.instance.getKeyState();
            if (key == GameCanvas.UP_PRESSED || key == GameCanvas.DOWN_PRESSED) {
                // Keys are compared for equality, so a combination of keys matches nothing. With
                // two rows, 1 - cursor toggles the cursor. clearKeys waits for release, so a held
                // key moves the cursor only once.
                cursor = 1 - cursor;
                Game.instance.clearKeys();
            } else if (key == GameCanvas.FIRE_PRESSED || key == TitleScreen.KEY_RIGHT_SOFT) {
                Game.instance.clearKeys();
                return key == GameCanvas.FIRE_PRESSED ? cursor : -1;
            }
            TitleScreen.sleep(50);
        }
    }
}
