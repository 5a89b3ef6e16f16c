/*
 * Shows one dialog message as a typewriter-style text box. The constructor reads the message, its
 * colour ranges and its icon and name-label settings from a data stream, and typeText then lays
 * out the box and reveals the text one character at a time. typeText first calls loadMedia when
 * there is an icon, and expandTokens when autoWrap is set, because drawLines reads the loaded
 * media and wrappedText. The layout values typeText computes (topY, row positions and limits,
 * icon, label and text coordinates) are kept in fields and read by drawLines on every redraw. When
 * drawLines reports a full page, typeText waits for a key while an arrow bobs. The static
 * drawBackgroundBar and the similar drawLabelBackground tile the shared frame sprites across a
 * width.
 */
package app.core;

import current.RPGMIDlet;

import app.sprite.AnimSprite;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class TextBox extends BaseWidget {
    String text;
    /**
     * Each row is {colour, start index, end index}. drawLines colours character i with the last
     * row where start <= i < end, and expandTokens shifts these indices when tokens change length.
     */
    int[][] colorRanges;
    /**
     * Milliseconds between revealed characters, measured in roughly 33 ms frames, so a delay of
     * one frame or less still reveals about one character per frame.
     */
    int delayMs;
    /**
     * Values 0, 1 and 2 place the box at the top, middle or bottom of the screen in typeText; any
     * other value leaves topY as it was.
     */
    int anchor;
    /**
     * 0 means no icon. 1 puts it inside the box at the left, 2 sits it on top of the box, and 3
     * and 4 keep its bottom inside the box, where 4 also paints the frame over the icon.
     */
    int iconType;
    int iconAlign;
    boolean wideIcon;
    /**
     * 0 loads a still image with an optional overlay image; 1 loads an animated sprite.
     */
    int iconKind;
    String imageName;
    Image image;
    boolean hasSecondImage;
    String secondImageName;
    Image secondImage;
    int secondImageX;
    int secondImageY;
    String spriteName;
    AnimSprite sprite;
    /**
     * lastTick is when the sprite last advanced and lastTime is the latest time typeText recorded;
     * drawLines advances the sprite once their gap exceeds the current frame's duration.
     */
    long lastTick;
    long lastTime;
    boolean hasLabel;
    String labelText;
    int labelTextColor;
    int labelColor;
    /**
     * 0 draws the label in its own name frame above the box; 1 draws it without a frame at iconX +
     * 3, textY.
     */
    int labelMode;
    int labelAlign;
    int labelWidth;
    int labelVAlign;
    int padding = 4;
    /**
     * Layout fields written by typeText and read by every drawLines call.
     */
    int topY;
    int labelX;
    int labelY;
    int iconX;
    int iconY;
    int textY;
    int row0Y;
    int row1Y;
    int row2Y;
    /**
     * Characters per row before wrapping. The third row holds one fewer, and when lineCount is 2
     * drawLines makes the second row the short one instead.
     */
    int row0Limit;
    int row1Limit;
    int row2Limit;
    /**
     * The text actually typed: the token-expanded text when autoWrap is set, otherwise text
     * itself.
     */
    String wrappedText;
    /**
     * Static, so every TextBox shares it; drawLines sets it at most once while it still holds 'w',
     * and it feeds only a console print.
     */
    static char lastLineChar = 'w';
    boolean autoWrap;
    /**
     * Rows per page; drawLines reports a full page once this many rows are used.
     */
    int lineCount = 3;
    boolean drawFrame;
    boolean mirrorIcon;
    boolean loopSprite;
    boolean replaceText;

    /**
     * Reads one text-box record in a fixed order: colour ranges, text, delay, autoWrap, drawFrame,
     * anchor and icon type, then icon data and label data only when their flags or modes call for
     * them. On IOException the trace is printed and any field not yet read keeps its default.
     */
    TextBox(final DataInputStream dataInputStream) {
        type = 1;
        try {
            // The count is a signed byte. Each range is three ints: colour, start index and end
            // index.
            this.colorRanges = new int[dataInputStream.readByte()][3];
            for (int k = 0; k < this.colorRanges.length; ++k) {
                this.colorRanges[k][0] = dataInputStream.readInt();
                this.colorRanges[k][1] = dataInputStream.readInt();
                this.colorRanges[k][2] = dataInputStream.readInt();
            }
            this.text = dataInputStream.readUTF();
            // When the text is any one character followed by exactly this literal, that leading
            // character is dropped and replaceText is set.
            if (this.text.length() > 1 && this.text.substring(1, this.text.length()).equals("\u6211\u59cb\u7ec8\u8ba4\u4e3a\uff0c\u4eba\u751f\u5c31\u50cf\u4e00\u5e45\u590d\u6742\u62fc\u56fe\uff0c\u6bcf\u4e2a\u4eba\u603b\u6709\u5c5e\u4e8e\u81ea\u5df1\u7684\u56de\u5fc6\u788e\u7247\u3002")) {
                this.text = "\u6211\u59cb\u7ec8\u8ba4\u4e3a\uff0c\u4eba\u751f\u5c31\u50cf\u4e00\u5e45\u590d\u6742\u62fc\u56fe\uff0c\u6bcf\u4e2a\u4eba\u603b\u6709\u5c5e\u4e8e\u81ea\u5df1\u7684\u56de\u5fc6\u788e\u7247\u3002";
                this.replaceText = true;
            }
            this.delayMs = dataInputStream.readInt();
            this.autoWrap = dataInputStream.readBoolean();
            this.drawFrame = dataInputStream.readBoolean();
            this.anchor = dataInputStream.readInt();
            // Types 3 and 4 carry an alignment and the wide flag, type 2 only an alignment, and 0
            // and 1 carry nothing here.
            switch (this.iconType = dataInputStream.readInt()) {
                case 3:
                case 4: {
                    this.iconAlign = dataInputStream.readInt();
                    this.wideIcon = dataInputStream.readBoolean();
                    break;
                }
                case 2: {
                    this.iconAlign = dataInputStream.readInt();
                    break;
                }
            }
            // The mirror flag and media kind are present only when there is an icon.
            if (this.iconType != 0) {
                this.mirrorIcon = dataInputStream.readBoolean();
                switch (this.iconKind = dataInputStream.readInt()) {
                    case 0: {
                        this.imageName = dataInputStream.readUTF();
                        if (this.hasSecondImage = dataInputStream.readBoolean()) {
                            this.secondImageName = dataInputStream.readUTF();
                            this.secondImageX = dataInputStream.readInt();
                            this.secondImageY = dataInputStream.readInt();
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.spriteName = dataInputStream.readUTF();
                        this.loopSprite = dataInputStream.readBoolean();
                        break;
                    }
                }
            }
            if (this.hasLabel = dataInputStream.readBoolean()) {
                this.labelText = dataInputStream.readUTF();
                this.labelTextColor = dataInputStream.readInt();
                this.labelColor = dataInputStream.readInt();
                // Mode 0 carries a horizontal alignment, mode 1 a vertical one; otherwise
                // labelVAlign stays 0, and typeText still uses it to pick textY.
                switch (this.labelMode = dataInputStream.readInt()) {
                    case 0: {
                        this.labelAlign = dataInputStream.readInt();
                        break;
                    }
                    case 1: {
                        this.labelVAlign = dataInputStream.readInt();
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * typeText calls this only when iconType is not 0, and clears the references again when it
     * finishes; an iconKind other than 0 or 1 loads nothing.
     */
    void loadMedia() {
        switch (this.iconKind) {
            case 0: {
                // pathBuffer is shared, so it is emptied before each path is built.
                pathBuffer.delete(0, pathBuffer.length());
                pathBuffer.append("/images/");
                pathBuffer.append(this.imageName);
                this.image = Game.instance.loadImage(pathBuffer.toString());
                if (this.mirrorIcon) {
                    // Mirroring makes a new flipped image, so drawLines draws it without a
                    // transform.
                    this.image = Image.createImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR);
                }
                if (this.hasSecondImage) {
                    pathBuffer.delete(0, pathBuffer.length());
                    pathBuffer.append("/images/");
                    pathBuffer.append(this.secondImageName);
                    this.secondImage = Game.instance.loadImage(pathBuffer.toString());
                    if (this.mirrorIcon) {
                        this.secondImage = Image.createImage(this.secondImage, 0, 0, this.secondImage.getWidth(), this.secondImage.getHeight(), Sprite.TRANS_MIRROR);
                    }
                    break;
                }
                break;
            }
            case 1: {
                // Sprites are mirrored through their orientation instead of a copied image.
                if (this.mirrorIcon) {
                    (this.sprite = AnimSprite.loadSpriteFromPath(this.spriteName, "/file/newsprite/")).setOrientation(Sprite.TRANS_MIRROR);
                    break;
                }
                this.sprite = AnimSprite.loadSpriteFromPath(this.spriteName, "/file/newsprite/");
                break;
            }
        }
    }

    // Replaces each "#n#" token with the value of variable n and shifts the color ranges accordingly.
    void expandTokens() {
        // Example: for "a#3#b" with slot 3 holding 42, the loop copies "a", appends "42", and the
        // tail adds "b", giving "a42b". The 3-character token became 2 characters, so shrink is 1,
        // and a range {c,4,5} over "b" becomes {c,3,4}.
        final StringBuffer sb = new StringBuffer("");
        int start = 0;
        int end = this.text.length() - 1;
        int close = -1;
        int shift = 0;
        while (true) {
            // Lets a paused canvas hold the scan between tokens.
            RPGMIDlet.instance.canvas.waitWhilePaused();
            final int open = this.text.indexOf('#', close + 1);
            if (open == -1) {
                break;
            }
            // copyEnd is the last plain character before the token; when the token starts the text
            // there is nothing to copy.
            final int copyEnd = (open == 0) ? 0 : (open - 1);
            // Every '#' needs a closing '#' with an integer between them; otherwise substring or
            // parseInt throws. The number indexes slotTable directly.
            close = this.text.indexOf('#', open + 1);
            if (open != 0) {
                sb.append(this.text.substring(start, copyEnd + 1));
            }
            final int index = Integer.parseInt(this.text.substring(open + 1, close));
            final String value = String.valueOf(Game.instance.saveData.slotTable[index]);
            sb.append(value);
            start = close + 1;
            end = this.text.length() - 1;
            // Token length (close - open + 1) minus the value length. It is negative when the
            // value is longer, which widens the ranges instead.
            final int shrink = close - (open - 1) - value.length();
            for (int j = 0; j < this.colorRanges.length; ++j) {
                // open - shift is the token position in the already adjusted range coordinates. A
                // range containing it loses shrink at its end, a range starting after it moves
                // left, and a range ending before it stays.
                if (open - shift >= this.colorRanges[j][1] && open - shift < this.colorRanges[j][2]) {
                    this.colorRanges[j][2] -= shrink;
                }
                else if (open - shift < this.colorRanges[j][2]) {
                    this.colorRanges[j][1] -= shrink;
                    this.colorRanges[j][2] -= shrink;
                }
            }
            shift += shrink;
        }
        // start..end is the tail after the last token, or the whole text when there was none.
        sb.append(this.text.substring(start, end + 1));
        this.wrappedText = sb.toString();
    }

    /**
     * Blocks until the whole message has been shown and a key has acknowledged it, or, with
     * autoPlay, until the last character is shown. It loads media, builds wrappedText and derives
     * the layout, then reveals characters one by one, waiting for a key after each full page.
     */
    void typeText() {
        long frameStart = 0L;
        // Starting at 10000 shows the first character without waiting, as long as delayMs is not
        // larger.
        int elapsed = 10000;
        int pageStart = 0;
        int iconWidth = 0;
        int iconHeight = 0;
        if (this.iconType != 0) {
            this.loadMedia();
            switch (this.iconKind) {
                case 0: {
                    iconWidth = this.image.getWidth();
                    iconHeight = this.image.getHeight();
                    break;
                }
                case 1: {
                    iconWidth = this.sprite.getWidth();
                    iconHeight = this.sprite.getHeight();
                    break;
                }
            }
        }
        // Token expansion runs only when autoWrap is set.
        if (this.autoWrap) {
            this.expandTokens();
        }
        else {
            this.wrappedText = this.text;
        }
        final int charWidth = TitleScreen.charWidth;
        int charsPerLine = 0;
        int textX = 0;
        // A left icon takes its width plus an 8 px margin off the row. With screen 240, icon 40
        // and charWidth 12, that gives (240-40-8)/12 = 16 columns and textX = 40 + (240-40-192)/2
        // = 44, which centres the text right of the icon.
        if (this.iconType == 1) {
            charsPerLine = (TitleScreen.screenWidth - iconWidth - 8) / charWidth;
            textX = iconWidth + (TitleScreen.screenWidth - iconWidth - charsPerLine * charWidth) / 2;
        }
        else if ((this.iconType != 3 && this.iconType != 4) || this.wideIcon) {
            charsPerLine = (TitleScreen.screenWidth - 8) / charWidth;
            textX = (TitleScreen.screenWidth - charsPerLine * charWidth) / 2;
        }
        else {
            // For narrow types 3 and 4, a left icon reserves space as type 1 does. A centred icon
            // keeps the full width and a right icon reserves its width, both with textX 0.
            switch (this.iconAlign) {
                case 0: {
                    charsPerLine = (TitleScreen.screenWidth - iconWidth - 8) / charWidth;
                    textX = iconWidth + (TitleScreen.screenWidth - iconWidth - charsPerLine * charWidth) / 2;
                    break;
                }
                case 1: {
                    charsPerLine = (TitleScreen.screenWidth - 8) / charWidth;
                    break;
                }
                case 2: {
                    charsPerLine = (TitleScreen.screenWidth - iconWidth - 8) / charWidth;
                    break;
                }
            }
        }
        // The box is dialogFrame's height tall, so these put it at the top edge, the vertical
        // centre or the bottom edge.
        switch (this.anchor) {
            case 0: {
                this.topY = 0;
                break;
            }
            case 1: {
                this.topY = (TitleScreen.screenHeight - Game.instance.dialogFrame.getHeight()) / 2;
                break;
            }
            case 2: {
                this.topY = TitleScreen.screenHeight - Game.instance.dialogFrame.getHeight();
                break;
            }
        }
        if (this.hasLabel && this.labelMode == 0) {
            // The label is its text plus one name-frame tile at each end, and labelY places the
            // tag directly on top of the box.
            this.labelWidth = this.labelText.length() * TitleScreen.charWidth + Game.instance.nameFrame.getWidth() * 2;
            switch (this.labelAlign) {
                case 0: {
                    this.labelX = 0;
                    break;
                }
                case 1: {
                    this.labelX = (TitleScreen.screenWidth - this.labelWidth) / 2;
                    break;
                }
                case 2: {
                    this.labelX = TitleScreen.screenWidth - this.labelWidth;
                    break;
                }
            }
            this.labelY = this.topY - Game.instance.nameFrame.getHeight();
        }
        // Rows start 5 px into the box and are lineHeight apart.
        this.row0Y = TitleScreen.lineHeight * 0 + 5 + this.topY;
        this.row1Y = TitleScreen.lineHeight * 1 + 5 + this.topY;
        this.row2Y = TitleScreen.lineHeight * 2 + 5 + this.topY;
        this.row0Limit = charsPerLine;
        this.row1Limit = charsPerLine;
        this.row2Limit = charsPerLine - 1;
        switch (this.iconType) {
            case 1: {
                // Inside the box, 4 px from the left and 3 px down; textY takes the row chosen by
                // labelVAlign.
                this.iconX = 4;
                this.iconY = this.topY + 3;
                switch (this.labelVAlign) {
                    case 0: {
                        this.textY = this.row0Y;
                        break;
                    }
                    case 1: {
                        this.textY = this.row1Y;
                        break;
                    }
                    case 2: {
                        this.textY = this.row2Y;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.iconAlign) {
                    case 0: {
                        this.iconX = 0;
                        break;
                    }
                    case 1: {
                        this.iconX = (TitleScreen.screenWidth - iconWidth) / 2;
                        break;
                    }
                    case 2: {
                        this.iconX = TitleScreen.screenWidth - iconWidth;
                        break;
                    }
                }
                // The icon's bottom rests on the box top, and textY lines the label up with the
                // icon's top, middle or bottom.
                this.iconY = this.topY - iconHeight;
                switch (this.labelVAlign) {
                    case 0: {
                        this.textY = this.iconY;
                        break;
                    }
                    case 1: {
                        this.textY = this.iconY + (iconHeight - TitleScreen.lineHeight) / 2;
                        break;
                    }
                    case 2: {
                        this.textY = this.iconY + iconHeight - TitleScreen.lineHeight;
                        break;
                    }
                }
                break;
            }
            case 3:
            case 4: {
                switch (this.iconAlign) {
                    case 0: {
                        this.iconX = 0;
                        break;
                    }
                    case 1: {
                        this.iconX = (TitleScreen.screenWidth - iconWidth) / 2;
                        break;
                    }
                    case 2: {
                        this.iconX = TitleScreen.screenWidth - iconWidth;
                        break;
                    }
                }
                // The icon's bottom sits 3 px above the box's bottom edge.
                this.iconY = this.topY + Game.instance.dialogFrame.getHeight() - 3 - iconHeight;
                switch (this.labelVAlign) {
                    case 0: {
                        this.textY = this.iconY;
                        break;
                    }
                    case 1: {
                        this.textY = this.iconY + (iconHeight - TitleScreen.lineHeight) / 2;
                        break;
                    }
                    case 2: {
                        if (this.wideIcon) {
                            // A wide icon puts a bottom-aligned label just above the box instead.
                            this.textY = this.topY - 3 - TitleScreen.lineHeight;
                            break;
                        }
                        this.textY = this.iconY + iconHeight - TitleScreen.lineHeight;
                        break;
                    }
                }
                break;
            }
        }
        // The more-arrow is drawn 10 px left of the end of a full row and 13 px above the box
        // bottom.
        final int arrowX = charsPerLine * charWidth + textX - 10;
        final int arrowY = this.topY + Game.instance.dialogFrame.getHeight() - 13;
        this.lastTick = System.currentTimeMillis();
        int shown = 0;
        while (shown < this.wrappedText.length()) {
            // Until delayMs has passed since the last character, the loop only sleeps to about 33
            // ms per frame (around 30 fps). Each pass credits the time since its frame began.
            if (elapsed < this.delayMs) {
                final long spent = System.currentTimeMillis() - frameStart;
                if (spent < 33L) {
                    final long pause = (int)(33L - spent);
                    try {
                        Thread.sleep(pause);
                    }
                    catch (Exception ex) {}
                }
                elapsed = (int)(elapsed + System.currentTimeMillis() - frameStart);
                frameStart = System.currentTimeMillis();
                this.lastTime = System.currentTimeMillis();
                continue;
            }
            // Reveals one more character and redraws the page from pageStart; drawLines reports
            // whether the rows are full.
            ++shown;
            elapsed = 0;
            frameStart = System.currentTimeMillis();
            final boolean pageFull = this.drawLines(this.wrappedText, Game.instance.graphics, textX, pageStart, shown, charsPerLine);
            Game.instance.flushScreen();
            // The last character leaves the loop here, so the closing wait below handles it
            // instead of the page wait.
            if (shown >= this.wrappedText.length()) {
                break;
            }
            // Keys are cleared so an earlier press does not skip the page. Unless autoPlay is set,
            // the page is redrawn with the arrow each frame until any key, and the next page
            // starts at the current character.
            if (pageFull) {
                int blink = 0;
                Game.instance.clearKeys();
                int arrowDrawY = arrowY;
                if (!Game.instance.autoPlay) {
                    this.lastTick = System.currentTimeMillis();
                    // wait for a key while the "more" arrow bobs
                    while (Game.instance.getKeyState() == 0) {
                        RPGMIDlet.instance.canvas.waitWhilePaused();
                        // With blink at 1-10 the arrow stays at arrowY and at 11-20 it moves 3 px
                        // down, then blink resets, so each position holds for about ten frames.
                        if (++blink > 10) {
                            arrowDrawY = arrowY + 3;
                        }
                        if (blink > 20) {
                            blink = 0;
                            arrowDrawY = arrowY;
                        }
                        frameStart = System.currentTimeMillis();
                        this.drawLines(this.wrappedText, Game.instance.graphics, textX, pageStart, shown, charsPerLine);
                        Game.instance.graphics.drawImage(Game.instance.arrowImage, arrowX, arrowDrawY, 0);
                        Game.instance.flushScreen();
                        this.limitFrameRate(frameStart);
                        // Updating lastTime keeps the sprite animating while the page waits.
                        this.lastTime = System.currentTimeMillis();
                    }
                }
                pageStart = shown;
                Game.instance.clearKeys();
            }
            else {
                this.limitFrameRate(frameStart);
            }
            // fire jumps to the last character that still fits on the current page
            if (!Game.instance.autoPlay && Game.instance.getKeyState() == GameCanvas.FIRE_PRESSED) {
                // A page holds charsPerLine * lineCount - 1 characters because the last row is one
                // short, and min caps this by what is left. With 10 columns, 3 rows and no
                // newline, pos stops at 29 and shown becomes 28, so the next pass shows 29
                // characters in rows of 10, 10 and 9.
                final int min = Math.min(charsPerLine * this.lineCount - 1, this.wrappedText.length() - 1 - pageStart);
                int count = 0;
                int pos;
                for (pos = pageStart; pos < pageStart + min; ++pos) {
                    ++count;
                    if (pos != pageStart + min - 1) {
                        // A character followed by a newline is only counted and skips the page
                        // check.
                        if (this.wrappedText.charAt(pos + 1) == '\n') {
                            continue;
                        }
                        // A newline fills the rest of its row. After "abc\n" on a 10-column row,
                        // count is 4, so column is 4 and count becomes 10, the start of the next
                        // row; on the last row the column is taken one lower because that row is
                        // one short.
                        if (this.wrappedText.charAt(pos) == '\n') {
                            int column;
                            if (count > charsPerLine * (this.lineCount - 1)) {
                                column = count % charsPerLine - 1;
                            }
                            else {
                                column = count % charsPerLine;
                            }
                            count += charsPerLine - column;
                        }
                    }
                    else if (this.wrappedText.charAt(pos) == '\n') {
                        int column;
                        if (count > charsPerLine * (this.lineCount - 1)) {
                            column = count % charsPerLine - 1;
                        }
                        else {
                            column = count % charsPerLine;
                        }
                        count += charsPerLine - column;
                    }
                    if (count > charsPerLine * this.lineCount - 1) {
                        break;
                    }
                }
                // One before pos, because the next pass increments shown before drawing.
                shown = pos - 1;
            }
        }
        Game.instance.clearKeys();
        if (!Game.instance.autoPlay) {
            this.lastTick = System.currentTimeMillis();
            while (Game.instance.getKeyState() == 0) {
                RPGMIDlet.instance.canvas.waitWhilePaused();
                final long drawStart = System.currentTimeMillis();
                // Redraws the last page in full while waiting, so the sprite keeps animating.
                this.drawLines(this.wrappedText, Game.instance.graphics, textX, pageStart, this.wrappedText.length(), charsPerLine);
                Game.instance.flushScreen();
                final long spent = System.currentTimeMillis() - drawStart;
                if (spent < 33L) {
                    final long pause = (int)(33L - spent);
                    try {
                        Thread.sleep(pause);
                    }
                    catch (Exception ex) {}
                }
                this.lastTime = System.currentTimeMillis();
            }
        }
        // The media references are released when the box closes; the next typeText reloads them.
        this.image = null;
        this.secondImage = null;
        this.sprite = null;
        Game.instance.clearKeys();
    }

    /**
     * Repaints the whole screen with characters from (inclusive) to to (exclusive) of s starting
     * at x. It returns true once those characters have used all lineCount rows, whether by
     * wrapping at the row limits or by newlines; characters past the last row are not drawn.
     */
    boolean drawLines(final String s, final Graphics graphics, final int x, final int from, final int to, final int lineLimit) {
        int line = 0;
        int column = 0;
        boolean full = false;
        if (this.lineCount == 2) {
            this.row0Limit = lineLimit;
            this.row1Limit = lineLimit - 1;
        }
        final int charWidth = TitleScreen.charWidth;
        Game.instance.drawBackground();
        // Type 4 paints the frame after the icon so it covers it; every other type paints the
        // frame first.
        if (this.drawFrame && this.iconType != 4) {
            drawBackgroundBar(0, this.topY, TitleScreen.screenWidth);
        }
        if (this.iconType != 0) {
            switch (this.iconKind) {
                case 0: {
                    graphics.drawImage(this.image, this.iconX, this.iconY, 0);
                    if (this.secondImage != null) {
                        if (this.mirrorIcon) {
                            // When mirrored, the overlay's x offset is measured from the main
                            // image's right edge to the overlay's right edge, reflecting its
                            // position.
                            graphics.drawImage(this.secondImage, this.iconX + this.image.getWidth() - this.secondImageX - this.secondImage.getWidth(), this.iconY + this.secondImageY, 0);
                            break;
                        }
                        graphics.drawImage(this.secondImage, this.iconX + this.secondImageX, this.iconY + this.secondImageY, 0);
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 1: {
                    this.sprite.setOffset(this.iconX, this.iconY);
                    this.sprite.draw(graphics);
                    // A non-looping sprite stops on its last frame; a looping one keeps cycling.
                    if (this.lastTime - this.lastTick > this.sprite.getCurrentDuration() && (this.loopSprite || this.sprite.getFrameIndex() != this.sprite.getFrameCount() - 1)) {
                        this.sprite.nextFrame();
                        this.lastTick = System.currentTimeMillis();
                    }
                    break;
                }
            }
        }
        if (this.drawFrame && this.iconType == 4) {
            drawBackgroundBar(0, this.topY, TitleScreen.screenWidth);
        }
        if (this.hasLabel) {
            if (this.labelMode == 0) {
                this.drawLabelBackground(this.labelX, this.labelY, this.labelWidth);
            }
            switch (this.labelMode) {
                case 0: {
                    // Four copies offset by one pixel in labelColor form an outline, then
                    // labelTextColor is drawn on top, one tile in from the tag's left and 3 px
                    // below its top.
                    graphics.setColor(this.labelColor);
                    graphics.drawString(this.labelText, this.labelX + Game.instance.nameFrame.getWidth(), this.labelY + 3 - 1, 0);
                    graphics.drawString(this.labelText, this.labelX + Game.instance.nameFrame.getWidth(), this.labelY + 3 + 1, 0);
                    graphics.drawString(this.labelText, this.labelX + Game.instance.nameFrame.getWidth() - 1, this.labelY + 3, 0);
                    graphics.drawString(this.labelText, this.labelX + Game.instance.nameFrame.getWidth() + 1, this.labelY + 3, 0);
                    graphics.setColor(this.labelTextColor);
                    graphics.drawString(this.labelText, this.labelX + Game.instance.nameFrame.getWidth(), this.labelY + 3, 0);
                    break;
                }
                case 1: {
                    graphics.setColor(this.labelColor);
                    graphics.drawString(this.labelText, this.iconX + 3, this.textY - 1, 0);
                    graphics.drawString(this.labelText, this.iconX + 3, this.textY + 1, 0);
                    graphics.drawString(this.labelText, this.iconX + 3 - 1, this.textY, 0);
                    graphics.drawString(this.labelText, this.iconX + 3 + 1, this.textY, 0);
                    graphics.setColor(this.labelTextColor);
                    graphics.drawString(this.labelText, this.iconX + 3, this.textY, 0);
                    break;
                }
            }
        }
        for (int i = from; i < to; ++i) {
            // Later ranges override earlier ones, and a character in no range keeps the colour
            // left by the previous character.
            for (int r = 0; r < this.colorRanges.length; ++r) {
                if (i >= this.colorRanges[r][1] && i < this.colorRanges[r][2]) {
                    graphics.setColor(this.colorRanges[r][0]);
                }
            }
            // Finds the character just before the first newline in the drawn span and stores it in
            // lastLineChar, but only while that still holds 'w'.
            for (int k = from; k < to; ++k) {
                if (k == to - 1) {
                    if (s.charAt(to - 1) == '\n') {
                        if (TextBox.lastLineChar == 'w' && k > 0) {
                            TextBox.lastLineChar = s.charAt(k - 1);
                        }
                        break;
                    }
                }
                else if (k < to - 1 && s.charAt(k + 1) == '\n') {
                    if (TextBox.lastLineChar == 'w') {
                        TextBox.lastLineChar = s.charAt(k);
                    }
                    break;
                }
            }
            if (s.charAt(i) == TextBox.lastLineChar) {
                System.out.println("        i==" + s.charAt(i) + "    p===" + TextBox.lastLineChar + "   i===" + i);
            }
            // A newline starts the next row without drawing anything.
            if (s.charAt(i) == '\n') {
                column = 0;
                ++line;
            }
            else if (line < this.lineCount) {
                switch (line) {
                    case 0: {
                        graphics.drawChar(s.charAt(i), x + column * charWidth, this.row0Y, 0);
                        ++column;
                        if (column >= this.row0Limit) {
                            ++line;
                            column = 0;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        graphics.drawChar(s.charAt(i), x + column * charWidth, this.row1Y, 0);
                        ++column;
                        if (column >= this.row1Limit) {
                            ++line;
                            column = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        graphics.drawChar(s.charAt(i), x + column * charWidth, this.row2Y, 0);
                        ++column;
                        // Row 2 keeps its column; line moves past the last row, so later
                        // characters are skipped and the page counts as full.
                        if (column >= this.row2Limit) {
                            ++line;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        if (line >= this.lineCount) {
            full = true;
        }
        return full;
    }

    /**
     * Draws a left cap, middle tiles and a right cap of dialogFrame. With width 240 and 16 px
     * tiles, the cap goes at 0, middle tiles at 16 through 208 (limit 208), and the right cap at
     * 224, ending at 240. It changes the shared sprite's frame and position.
     */
    public static void drawBackgroundBar(int x, final int y, final int width) {
        Game.instance.dialogFrame.setFrame(0);
        Game.instance.dialogFrame.setPosition(x, y);
        Game.instance.dialogFrame.paint(Game.instance.graphics);
        Game.instance.dialogFrame.setFrame(1);
        final int limit = x + width - Game.instance.dialogFrame.getWidth() * 2;
        while (x < limit) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            x += Game.instance.dialogFrame.getWidth();
            Game.instance.dialogFrame.setPosition(x, y);
            Game.instance.dialogFrame.paint(Game.instance.graphics);
        }
        Game.instance.dialogFrame.setFrame(2);
        final int endX = x + Game.instance.dialogFrame.getWidth();
        Game.instance.dialogFrame.setPosition(endX, y);
        Game.instance.dialogFrame.paint(Game.instance.graphics);
    }

    /**
     * Tiles nameFrame the same way as drawBackgroundBar; typeText's labelWidth already includes
     * both end tiles.
     */
    void drawLabelBackground(int x, final int y, final int width) {
        Game.instance.nameFrame.setFrame(0);
        Game.instance.nameFrame.setPosition(x, y);
        Game.instance.nameFrame.paint(Game.instance.graphics);
        Game.instance.nameFrame.setFrame(1);
        final int limit = x + width - Game.instance.nameFrame.getWidth() * 2;
        while (x < limit) {
            RPGMIDlet.instance.canvas.waitWhilePaused();
            x += Game.instance.nameFrame.getWidth();
            Game.instance.nameFrame.setPosition(x, y);
            Game.instance.nameFrame.paint(Game.instance.graphics);
        }
        Game.instance.nameFrame.setFrame(2);
        final int endX = x + Game.instance.nameFrame.getWidth();
        Game.instance.nameFrame.setPosition(endX, y);
        Game.instance.nameFrame.paint(Game.instance.graphics);
    }

    /**
     * Pads a frame that began at start to about 33 ms, roughly 30 frames per second; a slower
     * frame is not padded.
     */
    void limitFrameRate(final long start) {
        final long spent = System.currentTimeMillis() - start;
        if (spent < 33L) {
            TitleScreen.sleep((int)(33L - spent));
        }
    }
}
