/*
 * Runs the game's front end on a MIDP canvas. It shows an animated title screen until a menu is
 * ready, then a seven-row menu with its own controls and credits screens, handles soft-key
 * commands, and keeps progress and a sound setting in a record store. Input reaches the loops only
 * through the keyPressed flags and a few booleans; commandAction sets some of them, and the loops
 * clear the ones they act on. Each loop repaints the 180 by 180 area, then calls drawBlockArea and
 * renderFrame to show it. renderLoop returns either when finished is set or after the start row
 * has set lives, coins, notes, stage and target and raised backgroundLoaded. The store "S" keeps
 * progress in record 1 and the mute byte in record 2, and loadOptions only adds record 2 when
 * record 1 alone exists.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * commandAction reaches the drawing loops only through flags such as keyPressed, finished and
 * counting, which the loops read on their next frame.
 */
public class GameScreen extends TileCanvas implements Runnable, CommandListener {
    /**
     * Selects the entry of movementArray, toolCols and fretPosition that drawIndexedSprite draws
     * from, so it must stay below 10, their length.
     */
    public int targetIndex;
    /**
     * Each load and save method reopens this and closes it again before returning normally.
     */
    public RecordStore recordStore = null;
    /**
     * commandAction tells commands apart by comparing these strings with Command.getLabel, so two
     * labels with the same text would fire both branches.
     */
    public String titleText;
    public String exitLabel;
    public String helpLabel;
    public String okLabel;
    public String resumeLabel;
    public String muteLabel;
    public String unmuteLabel;
    public String buttonOther;
    private int target;
    private int mProgress;
    private int mProgressY;
    private int auxValue;
    /**
     * Per-object x, y and facing read by drawIndexedSprite; a zero in fretPosition draws the
     * sprite unmirrored.
     */
    private int[] movementArray = new int[10];
    private int[] toolCols = new int[10];
    private byte[] fretPosition = new byte[10];
    private byte[] dataBytes = new byte[60];
    private int dozens;
    private int sigD;
    private int preRowCount3;
    private int preRowCount4;
    /**
     * Holds 0 or 1 and is flipped by menu row 3; it picks which of two labels and hints that row
     * shows.
     */
    private int drawIndexes;
    /**
     * Holds 0 or 1 and is flipped by menu row 2; it also sets the starting coins (0 gives 30, 1
     * gives 50) and which controls tab opens first.
     */
    private int isClipped;
    /**
     * Player facing for drawBaseSprite; nonzero mirrors the sprite.
     */
    private int mTipText;
    private boolean finished;
    /**
     * Input flags indexed by key number. The loops read them each frame and clear what they
     * consume, so a flag left set repeats its action on the next frame.
     */
    private boolean[] keyPressed = new boolean[19];
    private boolean counting;
    private boolean stateFlag;
    private int savedIndex;
    private int enemiesLeft;
    private int numLifes;
    private int numCoins;
    private int selectedMiner;
    private int currentHealth;
    private int ammoLeft;
    /**
     * Menu entry from 0 to maxLevel while the menu runs, replaced by a stage number when a game
     * starts.
     */
    private int currentLevel;
    private Graphics g = null;
    /**
     * One byte stored as record 1; its value is the highest menu entry the level row can reach.
     */
    public byte[] gameData = new byte[1];
    private Image mBackground;
    private Image mCounter;
    private boolean inIntScreen;
    private boolean backgroundLoaded;
    private boolean intScreen;
    private static int currentTile;
    private BitmapFont fontMetrics;
    private FontRichTextBox hasGlitch;
    private MusicPlayer musicPlayer;
    /**
     * Checked on every title frame; once it is true the title loop hands over to the menu loop and
     * never comes back to the title.
     */
    private boolean menuReady;
    private String[] labels;
    private String[] helpLabels;
    private String creditsText;
    /**
     * While nonzero, the title screen counts it down instead of presenting frames, and both sprite
     * helpers draw nothing.
     */
    private int pauseDelay;
    /**
     * Animation counter for the title squares and the pulsing highlight, reset to 0 when each
     * screen opens.
     */
    private int curFrame;

    /**
     * Blocks the caller until the player exits or starts a game; a return with backgroundLoaded
     * true means the game fields below were set.
     */
    private void renderLoop() {
        /// Highest unlocked stage from the saved progress
        byte maxLevel = gameData[0];
        // The level entry starts at 0 on every call, whatever was chosen before.
        currentLevel = 0;
        CommandBar.setSoftKeys(this, " ", " ");
        int lineSpacing = 18;
        // Menu rows start one pixel below the title line: 3 + 18 + 1 = 22, so row n sits at 22 +
        // 18n.
        int yOffset = 3 + lineSpacing + 1;
        int yOffset2 = 3 + lineSpacing;
        int height = 9;
        int imgHeight = this.mBackground.getHeight();
        int gameStart = 3;
        reset();
        intScreen = true;
        curFrame = 0;
        // Title loop: draws the labels each frame, then either switches to the menu or animates
        // the squares.
        while (true) {
            this.g.setColor(0);
            this.g.fillRect(0, 0, 180, 180);
            this.g.setColor(16777215);
            // labels[25], [1], [2] and [4] fill four rows starting at the background image's
            // bottom edge, 18 pixels apart.
            drawCenteredText(labels[25], imgHeight);
            drawCenteredText(labels[1], imgHeight + lineSpacing);
            drawCenteredText(labels[2], imgHeight + lineSpacing * 2);
            drawCenteredText(labels[4], imgHeight + lineSpacing * 3);
            // Black is set here for the scrolling squares drawn further down.
            this.g.setColor(0);
            if (menuReady) {
                /// Selected menu row
                int endCount = 0;
                // buttonOther sets keyPressed[17], which the menu treats like the select key.
                CommandBar.setSoftKeys(this, exitLabel, buttonOther);
                reset();
                curFrame = 0;
                // Runs until the exit soft key sets finished; the start row also returns from
                // inside it.
                while (!finished) {
                    this.g.setColor(0);
                    this.g.fillRect(0, 0, 180, 180);
                    /// Pulsing highlight behind the selected row
                    if (curFrame % 32 < 16) {
                        // curFrame % 32 rises 0 to 15 and falls back, and each step adds 4096 to
                        // blue 255, raising the green byte by 16. At frame 20 the value is 255 +
                        // 11 * 4096, that is 0x00B0FF.
                        this.g.setColor(255 + curFrame % 32 * 4096);
                    } else {
                        this.g.setColor(255 + (31 - curFrame % 32) * 4096);
                    }
                    this.g.fillRect(0, yOffset + endCount * lineSpacing, 180, lineSpacing);
                    this.g.setColor(16777215);
                    // labels[0] heads the menu at y 3, above the first row.
                    drawCenteredText(labels[0], 3);
                    fontMetrics.drawString(labels[5], gameStart, yOffset, 20);
                    // The shown number is one-based: entry 0 displays as 1 followed by a closing
                    // bracket.
                    fontMetrics.drawString(labels[6] + (currentLevel + 1) + "]", gameStart, yOffset + lineSpacing, 20);
                    if (this.isClipped == 0) {
                        fontMetrics.drawString(labels[8], gameStart, yOffset + lineSpacing * 2, 20);
                    } else {
                        fontMetrics.drawString(labels[9], gameStart, yOffset + lineSpacing * 2, 20);
                    }
                    if (drawIndexes == 0) {
                        fontMetrics.drawString(labels[11], gameStart, yOffset + lineSpacing * 3, 20);
                    } else {
                        fontMetrics.drawString(labels[10], gameStart, yOffset + lineSpacing * 3, 20);
                    }
                    fontMetrics.drawString(labels[17], gameStart, yOffset + lineSpacing * 4, 20);
                    fontMetrics.drawString(labels[18], gameStart, yOffset + lineSpacing * 5, 20);
                    // Row 6 appends labels[22] when muted and labels[21] otherwise.
                    fontMetrics.drawString(labels[20] + (musicPlayer.isMuted() ? labels[22] : labels[21]), gameStart,
                            yOffset + lineSpacing * 6, 20);
                    /// Hint line for the selected row
                    switch (endCount) {
                        case 1:
                            // Hints sit one pixel below row 7, at 22 + 126 + 1 = 149; rows 0 and 6
                            // show none.
                            drawCenteredText(labels[14], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 2:
                            if (this.isClipped == 0) {
                                drawCenteredText(labels[12], yOffset + lineSpacing * 7 + 1);
                                break;
                            }
                            drawCenteredText(labels[13], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 3:
                            if (drawIndexes == 0) {
                                drawCenteredText(labels[16], yOffset + lineSpacing * 7 + 1);
                                break;
                            }
                            drawCenteredText(labels[15], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 4:
                            drawCenteredText(labels[23], yOffset + lineSpacing * 7 + 1);
                            break;
                        case 5:
                            drawCenteredText(labels[24], yOffset + lineSpacing * 7 + 1);
                            break;
                        default:
                            break;
                    }
                    // Select is key 16, 5 or 17; all three flags are cleared first so one press
                    // acts once.
                    if (keyPressed[16] || keyPressed[5] || keyPressed[17]) {
                        keyPressed[17] = false;
                        keyPressed[16] = false;
                        keyPressed[5] = false;
                        if (endCount == 2) {
                            // 1 - x swaps 0 and 1.
                            this.isClipped = 1 - this.isClipped;
                        }
                        if (endCount == 3) {
                            drawIndexes = 1 - drawIndexes;
                        }
                        if (endCount == 1) {
                            // Forward steps wrap from maxLevel to 0; with maxLevel 0 the entry
                            // stays at 0.
                            if (currentLevel < maxLevel) {
                                currentLevel++;
                            } else {
                                currentLevel = 0;
                            }
                        }
                        if (endCount == 4) {
                            /// Controls screen
                            CommandBar.setSoftKeys(this, helpLabel, " ");
                            reset();
                            // Left edge that centres the two tab headers side by side in 180
                            // pixels; the second header is drawn one pixel after the first.
                            int p = (180 - (fontMetrics.stringWidth(helpLabels[0]) + fontMetrics.stringWidth(helpLabels[1]))) / 2;
                            int startPos = 0;
                            int pos;
                            // Column for the right-hand text: with w the wider of "7,8,9" and
                            // helpLabels[15], pos is (w + 4) * 1.5 rounded down, so w = 30 gives
                            // 34 + 17 = 51.
                            if (fontMetrics.stringWidth("7,8,9") > fontMetrics.stringWidth(helpLabels[15])) {
                                pos = 2 + fontMetrics.stringWidth("7,8,9") + 2 + (2 + fontMetrics.stringWidth("7,8,9") + 2 >> 1);
                            } else {
                                pos = 2 + fontMetrics.stringWidth(helpLabels[15]) + 2 + (2 + fontMetrics.stringWidth(helpLabels[15]) + 2 >> 1);
                            }
                            // Indent for wrapped lines: the width of helpLabels[2] plus one pixel
                            // on each side.
                            int w2 = 1 + fontMetrics.stringWidth(helpLabels[2]) + 1;
                            // The same 1.5 times rule, applied to the width of helpLabels[4],
                            // places the arrow glyphs.
                            int pos2 = 2 + fontMetrics.stringWidth(helpLabels[4]) + 2 + (2 + fontMetrics.stringWidth(helpLabels[4]) + 2 >> 1);
                            // The first tab shown follows isClipped, but switching tabs here
                            // leaves isClipped unchanged.
                            int p3 = this.isClipped;
                            // Ends only on key 16 or 18; the help soft key set just above raises
                            // 18.
                            while (true) {
                                this.g.setColor(0);
                                this.g.fillRect(0, 0, 180, 180);
                                int yOffset3 = lineSpacing;
                                if (curFrame % 32 < 16) {
                                    this.g.setColor(255 + curFrame % 32 * 4096);
                                } else {
                                    this.g.setColor(255 + (31 - curFrame % 32) * 4096);
                                }
                                this.g.setColor(255);
                                fontMetrics.drawString(helpLabels[3], 1, yOffset3, 20);
                                if (p3 == 0) {
                                    int pos1 = 1 + fontMetrics.stringWidth(helpLabels[3]) + 1;
                                    // If the tab text plus its label is wider than 176 pixels, the
                                    // text moves to the next row under helpLabels[2]. Every row
                                    // below then shifts down 18, since they all use yOffset3.
                                    if (fontMetrics.stringWidth(helpLabels[5]) + fontMetrics.stringWidth(helpLabels[3]) > 176) {
                                        yOffset3 += lineSpacing;
                                        pos1 = 1 + fontMetrics.stringWidth(helpLabels[2]) + 1;
                                    }
                                    // A blue box behind the first header marks the active tab; the
                                    // other branch boxes the second header instead.
                                    this.g.fillRect(p - 1, 0, fontMetrics.stringWidth(helpLabels[0]), lineSpacing);
                                    this.g.setColor(16777215);
                                    fontMetrics.drawString(helpLabels[5], pos1, yOffset3, 20);
                                    fontMetrics.drawString(helpLabels[6], w2, yOffset3 + lineSpacing, 20);
                                } else {
                                    int pos1 = 1 + fontMetrics.stringWidth(helpLabels[3]) + 1;
                                    if (fontMetrics.stringWidth(helpLabels[7]) + fontMetrics.stringWidth(helpLabels[3]) > 176) {
                                        yOffset3 += lineSpacing;
                                        pos1 = 1 + fontMetrics.stringWidth(helpLabels[2]) + 1;
                                    }
                                    this.g.fillRect(p + fontMetrics.stringWidth(helpLabels[0]), 0, fontMetrics.stringWidth(helpLabels[1]) + 2, lineSpacing);
                                    this.g.setColor(16777215);
                                    fontMetrics.drawString(helpLabels[7], pos1, yOffset3, 20);
                                    fontMetrics.drawString(helpLabels[8], w2, yOffset3 + lineSpacing, 20);
                                }
                                fontMetrics.drawString(helpLabels[0], p, 0, 20);
                                fontMetrics.drawString(helpLabels[1], p + fontMetrics.stringWidth(helpLabels[0]) + 1, 0, 20);
                                /// Up and down arrows
                                this.g.drawLine(2 + pos2, yOffset3 + lineSpacing * 2, 2 + pos2, yOffset3 + lineSpacing * 2 + 8);
                                this.g.drawLine(2 + pos2, yOffset3 + lineSpacing * 2, 0 + pos2, yOffset3 + lineSpacing * 2 + 4);
                                this.g.drawLine(2 + pos2, yOffset3 + lineSpacing * 2, 4 + pos2, yOffset3 + lineSpacing * 2 + 4);
                                fontMetrics.drawString("<-", 2 + pos2 + 6, yOffset3 + lineSpacing * 2, 20);
                                this.g.drawLine(2 + pos2 + 6 + 14 + 4, yOffset3 + lineSpacing * 2, 2 + pos2 + 6 + 14 + 4,
                                        yOffset3 + lineSpacing * 2 + 8);
                                this.g.drawLine(2 + pos2 + 6 + 14 + 4, yOffset3 + lineSpacing * 2 + 8, 2 + pos2 + 6 + 14 + 2,
                                        yOffset3 + lineSpacing * 2 + 4);
                                this.g.drawLine(2 + pos2 + 6 + 14 + 4, yOffset3 + lineSpacing * 2 + 8, 2 + pos2 + 6 + 14 + 6,
                                        yOffset3 + lineSpacing * 2 + 4);
                                fontMetrics.drawString("->", 2 + pos2 + 6 + 14 + 4 + 6 + 2, yOffset3 + lineSpacing * 2, 20);
                                fontMetrics.drawString(helpLabels[9], pos, yOffset3 + lineSpacing * 3, 20);
                                fontMetrics.drawString(helpLabels[10], pos, yOffset3 + lineSpacing * 4, 20);
                                // For currentTile 0 or 5, the helpLabels[11] row gets an up arrow
                                // before it and a down arrow after it, then helpLabels[12]; the
                                // label is pushed right by 8 pixels.
                                if (currentTile != 0 && currentTile != 5) {
                                    fontMetrics.drawString(helpLabels[11], pos, yOffset3 + lineSpacing * 5, 20);
                                } else {
                                    fontMetrics.drawString(helpLabels[11], pos + 8, yOffset3 + lineSpacing * 5, 20);
                                    this.g.drawLine(pos + 2, yOffset3 + lineSpacing * 5, pos + 2, yOffset3 + lineSpacing * 5 + 8);
                                    this.g.drawLine(pos + 2, yOffset3 + lineSpacing * 5, pos + 0, yOffset3 + lineSpacing * 5 + 4);
                                    this.g.drawLine(pos + 2, yOffset3 + lineSpacing * 5, pos + 4, yOffset3 + lineSpacing * 5 + 4);
                                    this.g.drawLine(pos + 8 + fontMetrics.stringWidth(helpLabels[11]) + 4, yOffset3 + lineSpacing * 5,
                                            pos + 8 + fontMetrics.stringWidth(helpLabels[11]) + 4, yOffset3 + lineSpacing * 5 + 8);
                                    this.g.drawLine(pos + 8 + fontMetrics.stringWidth(helpLabels[11]) + 4, yOffset3 + lineSpacing * 5 + 8,
                                            pos + 8 + fontMetrics.stringWidth(helpLabels[11]) + 2, yOffset3 + lineSpacing * 5 + 4);
                                    this.g.drawLine(pos + 8 + fontMetrics.stringWidth(helpLabels[11]) + 4, yOffset3 + lineSpacing * 5 + 8,
                                            pos + 8 + fontMetrics.stringWidth(helpLabels[11]) + 6, yOffset3 + lineSpacing * 5 + 4);
                                    fontMetrics.drawString(helpLabels[12], pos + 8 + fontMetrics.stringWidth(helpLabels[11]) + 8, yOffset3 + lineSpacing * 5, 20);
                                }
                                fontMetrics.drawString(helpLabels[13], pos, yOffset3 + lineSpacing * 6, 20);
                                fontMetrics.drawString(helpLabels[14], pos, yOffset3 + lineSpacing * 7, 20);
                                // The left-hand labels are drawn in blue after the white
                                // right-hand text.
                                this.g.setColor(255);
                                fontMetrics.drawString(helpLabels[2], 1, yOffset3 + lineSpacing, 20);
                                fontMetrics.drawString(helpLabels[4], 3, yOffset3 + lineSpacing * 2, 20);
                                fontMetrics.drawString(helpLabels[18], 3, yOffset3 + lineSpacing * 3, 20);
                                fontMetrics.drawString(helpLabels[19], 3, yOffset3 + lineSpacing * 4, 20);
                                fontMetrics.drawString(helpLabels[16], 3, yOffset3 + lineSpacing * 5, 20);
                                fontMetrics.drawString(helpLabels[17], 3, yOffset3 + lineSpacing * 6, 20);
                                fontMetrics.drawString(helpLabels[15], 3, yOffset3 + lineSpacing * 7, 20);
                                // Keys 14 or 4 pick the first tab and 15 or 6 the second; the
                                // flags are cleared so the choice does not repeat.
                                if (keyPressed[14] || keyPressed[4]) {
                                    keyPressed[14] = false;
                                    keyPressed[4] = false;
                                    p3 = 0;
                                }
                                if (keyPressed[15] || keyPressed[6]) {
                                    keyPressed[15] = false;
                                    keyPressed[6] = false;
                                    p3 = 1;
                                }
                                // The exit flags are cleared just after the loop, so the menu loop
                                // does not read key 16 as a select press.
                                if (keyPressed[16] || keyPressed[18]) {
                                    break;
                                }
                                TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                                renderFrame(dozens, sigD);
                                curFrame++;
                            }
                            keyPressed[18] = false;
                            keyPressed[16] = false;
                            CommandBar.setSoftKeys(this, exitLabel, buttonOther);
                            /// overflow protection
                            if (curFrame > 2147483646) {
                                curFrame = 0;
                            }
                        }
                        if (endCount == 5) {
                            /// Scrolling credits text
                            CommandBar.setSoftKeys(this, helpLabel, " ");
                            // A new text box is built on each visit, starting at x 1 and 180 high,
                            // one pixel narrower than the smaller of 176 and the canvas width, so
                            // scrolling restarts every time.
                            hasGlitch = new FontRichTextBox(fontMetrics, creditsText, 1, 0, Math.min(176, getWidth()) - 1, 180, null,
                                    null);
                            reset();
                            while (true) {
                                this.g.setColor(0);
                                this.g.fillRect(0, 0, 180, 180);
                                // Keys 5, 16 and 18 leave the credits; keyPressed[18] is cleared
                                // after the loop.
                                if (keyPressed[5] || keyPressed[16] || keyPressed[18]) {
                                    break;
                                }
                                // The direction flags are not cleared, so holding a key scrolls
                                // one font height every frame; keys 2 and 12 win when both
                                // directions are held.
                                if (!keyPressed[2] && !keyPressed[12]) {
                                    if (keyPressed[8] || keyPressed[13]) {
                                        hasGlitch.setScroll(hasGlitch.getScroll() + fontMetrics.getHeight());
                                    }
                                } else {
                                    hasGlitch.setScroll(hasGlitch.getScroll() - fontMetrics.getHeight());
                                }
                                reset();
                                hasGlitch.draw(this.g);
                                TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                                renderFrame(dozens, sigD);
                            }
                            keyPressed[18] = false;
                            reset();
                            CommandBar.setSoftKeys(this, exitLabel, buttonOther);
                        }
                        if (endCount == 0) {
                            /// Start the game
                            intScreen = false;
                            this.g.setColor(0);
                            this.g.fillRect(0, 0, 180, 180);
                            TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                            CommandBar.setSoftKeys(this, titleText, " ");
                            // A game starts with 3 lives, 30 or 50 coins from isClipped,
                            // enemiesLeft at 16, ammoLeft at 1 and health and miner at 0.
                            numLifes = 3;
                            if (this.isClipped == 0) {
                                numCoins = 30;
                            } else {
                                numCoins = 50;
                            }
                            ammoLeft = 1;
                            currentHealth = 0;
                            enemiesLeft = 16;
                            selectedMiner = 0;
                            // Slot 0 of each 7-entry group of noteTable is restored from slot 6;
                            // with 21 entries the groups start at 0, 7 and 14, and a trailing
                            // group shorter than 7 is skipped.
                            for (int i = 0; i < noteTable.length / 7; i++) {
                                noteTable[i * 7] = noteTable[i * 7 + 6];
                            }
                            /// Map the selected entry to its stage number
                            switch (currentLevel) {
                                // Entries 0 to 5 become stages 0, 2, 5, 6, 8 and 10; any higher
                                // entry passes through unchanged.
                                case 1:
                                    currentLevel = 2;
                                    break;
                                case 2:
                                    currentLevel = 5;
                                    break;
                                case 3:
                                    currentLevel = 6;
                                    break;
                                case 4:
                                    currentLevel = 8;
                                    break;
                                case 5:
                                    currentLevel = 10;
                                    break;
                                default:
                                    break;
                            }
                            // Stages below 6 get target 6000 and the rest 8000, so entry 3 maps to
                            // stage 6 and gets 8000.
                            if (currentLevel < 6) {
                                target = 6000;
                            } else {
                                target = 8000;
                            }
                            backgroundLoaded = true;
                            return;
                        }
                        // Each mute toggle is written to record 2 at once through saveOptions.
                        if (endCount == 6) {
                            musicPlayer.setMuted(!musicPlayer.isMuted());
                            saveOptions();
                        }
                    }
                    // Keys 12 or 2 move the highlight up a row and wrap from row 0 to row 6; keys
                    // 13 or 8 move it down and wrap back to 0.
                    if (keyPressed[12] || keyPressed[2]) {
                        keyPressed[12] = false;
                        keyPressed[2] = false;
                        if (endCount > 0) {
                            endCount--;
                        } else {
                            endCount = 6;
                        }
                    }
                    if (keyPressed[13] || keyPressed[8]) {
                        keyPressed[13] = false;
                        keyPressed[8] = false;
                        if (endCount < 6) {
                            endCount++;
                        } else {
                            endCount = 0;
                        }
                    }
                    // Left keys flip the two toggles, step the level entry back (wrapping from 0
                    // to maxLevel) and toggle sound; on rows 0, 4 and 5 they do nothing.
                    if (keyPressed[14] || keyPressed[4]) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;
                        if (endCount == 2) {
                            this.isClipped = 1 - this.isClipped;
                        }
                        if (endCount == 3) {
                            drawIndexes = 1 - drawIndexes;
                        }
                        if (endCount == 1) {
                            if (currentLevel > 0) {
                                currentLevel--;
                            } else {
                                currentLevel = maxLevel;
                            }
                        }
                        if (endCount == 6) {
                            musicPlayer.setMuted(!musicPlayer.isMuted());
                            saveOptions();
                        }
                    }
                    // Right keys step forward on rows 1, 2, 3 and 6 but never open a screen or
                    // start the game.
                    if (keyPressed[15] || keyPressed[6] || keyPressed[17]) {
                        keyPressed[17] = false;
                        keyPressed[15] = false;
                        keyPressed[6] = false;
                        if (endCount == 2) {
                            this.isClipped = 1 - this.isClipped;
                        }
                        if (endCount == 3) {
                            drawIndexes = 1 - drawIndexes;
                        }
                        if (endCount == 1) {
                            if (currentLevel < maxLevel) {
                                currentLevel++;
                            } else {
                                currentLevel = 0;
                            }
                        }
                        if (endCount == 6) {
                            musicPlayer.setMuted(!musicPlayer.isMuted());
                            saveOptions();
                        }
                    }
                    // Every menu frame, including one where a screen has just closed, is shown
                    // here.
                    TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                    renderFrame(dozens, sigD);
                    /// overflow protection
                    if (curFrame > 2147483646) {
                        // Resetting before the increment keeps curFrame non-negative; a negative
                        // value would give negative remainders and colours outside the pulse
                        // range.
                        curFrame = 0;
                    }
                    curFrame++;
                }
                return;
            }
            /// Title screen with scrolling squares
            this.g.drawImage(this.mCounter, 0, 0, 4 | 0x10);
            // Starting at i = -1 keeps a square entering from the left. With s = curFrame % 12 +
            // 12i, x is s plus s/2, so squares sit 18 pixels apart; at frame 5 the i = 0 square is
            // at 5 + 2 = 7.
            for (int i = -1; i < 10; i++) {
                this.g.fillRect(curFrame % 12 + i * 12 + (curFrame % 12 + i * 12 >> 1), 3, 9, 9);
                // The second row sits 12 pixels above the image's bottom edge.
                this.g.fillRect(curFrame % 12 + i * 12 + (curFrame % 12 + i * 12 >> 1), this.mBackground.getHeight() - 9 - 3, 9, 9);
            }
            // The background is drawn after the squares and covers them wherever it is opaque.
            this.g.drawImage(this.mBackground, 0, 0, 4 | 0x10);
            // While pauseDelay counts down, frames are drawn but not shown.
            if (pauseDelay != 0) {
                pauseDelay--;
            } else {
                TileCanvas.drawBlockArea(0, 0, 120, 120, 0, 0);
                renderFrame(dozens, sigD);
            }
            /// overflow protection
            if (curFrame > 2147483646) {
                curFrame = 0;
            }
            // finished is checked only after a frame is drawn, so exit takes effect at the end of
            // the current pass.
            if (finished) {
                return;
            }
            curFrame++;
        }
    }

    /**
     * Compares the command label with each label field in separate ifs, so a label that matches
     * several fields runs every matching branch.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (okLabel.equals(command.getLabel())) {
            // okLabel and buttonOther both become keyPressed[17], the menu's select.
            keyPressed[17] = true;
        }
        if (buttonOther.equals(command.getLabel())) {
            keyPressed[17] = true;
        }
        if (muteLabel.equals(command.getLabel())) {
            // Swapping to unmuteLabel first lets the next press of the same key undo this one.
            CommandBar.setSoftKeys(this, unmuteLabel, resumeLabel);
            try {
                // A failure while muting is ignored, and the setting is still saved.
                musicPlayer.mute();
            } catch (Exception e) {}
            saveOptions();
        }
        if (unmuteLabel.equals(command.getLabel())) {
            CommandBar.setSoftKeys(this, muteLabel, resumeLabel);
            try {
                musicPlayer.unmute();
            } catch (Exception e) {}
            saveOptions();
        }
        // Only sets the flag; the menu and title loops see it on their next check.
        if (exitLabel.equals(command.getLabel())) {
            finished = true;
        }
        if (resumeLabel.equals(command.getLabel())) {
            try {
                CommandBar.setSoftKeys(this, " ", " ");
                counting = false;
                inIntScreen = false;
                musicPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Offers unmute or mute to match the current sound state, so the label always names the
        // action it performs, and sets counting.
        if (titleText.equals(command.getLabel())) {
            if (musicPlayer.isMuted()) {
                CommandBar.setSoftKeys(this, unmuteLabel, resumeLabel);
            } else {
                CommandBar.setSoftKeys(this, muteLabel, resumeLabel);
            }
            counting = true;
        }
        if (helpLabel.equals(command.getLabel())) {
            // The help key ends the controls and credits screens through keyPressed[18].
            keyPressed[18] = true;
        }
    }

    /// Draws a sprite relative to the indexed object, mirrored when it faces the other way
    private void drawIndexedSprite(boolean ambush, int frame, int dx, int dy) {
        // Nothing is drawn while pauseDelay is nonzero.
        if (pauseDelay != 0) {
            return;
        }
        // Position is movementArray and toolCols minus preRowCount3 and preRowCount4. When
        // fretPosition is nonzero the flip flag is inverted and dx becomes -dx - 8, so with x 100,
        // zero offsets and dx 4 the sprite lands at 104 one way and 88 the other.
        if (fretPosition[targetIndex] == 0) {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, ambush, frame), (short) (movementArray[targetIndex] - preRowCount3 + dx), (short) (toolCols[targetIndex] - preRowCount4 + dy));
        } else {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, !ambush, frame), (short) (movementArray[targetIndex] - preRowCount3 - dx - 8), (short) (toolCols[targetIndex] - preRowCount4 + dy));
        }
    }

    /// Draws a sprite relative to the player, mirrored when it faces the other way
    private void drawBaseSprite(boolean ambush, int frame, int dx, int dy) {
        if (pauseDelay != 0) {
            return;
        }
        // Mirrors the same way as drawIndexedSprite but works from mProgress and mProgressY with
        // no offset subtracted; a nonzero mTipText selects the mirrored form.
        if (mTipText == 0) {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, ambush, frame), (short) (mProgress + dx), (short) (mProgressY + dy));
        } else {
            TileCanvas.drawSprite(TileCanvas.packTile(0, true, 0, false, !ambush, frame), (short) (mProgress - dx - 8), (short) (mProgressY + dy));
        }
    }

    /**
     * Reads or creates the sound setting in record 2, where byte 0 means muted and 1 means sound
     * on.
     */
    private void loadOptions() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            // Exactly one record means only progress exists yet, so record 2 is created from the
            // player's current state; a store with no deleted records hands out ID 2 next.
            if (recordStore.getNumRecords() == 1) {
                byte[] b = new byte[1];
                if (musicPlayer.isMuted()) {
                    b[0] = 0;
                } else {
                    b[0] = 1;
                }
                recordStore.addRecord(b, 0, 1);
            } else {
                byte[] b = new byte[1];
                // Any other count reads record 2 into b; if that fails the error is printed and
                // the player's mute state stays as it was.
                recordStore.getRecord(2, b, 0);
                if (b[0] == 0) {
                    musicPlayer.setMuted(true);
                } else {
                    musicPlayer.setMuted(false);
                }
            }
            // If an earlier call throws, this close is skipped.
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites record 2 with the current mute state, using the same encoding as loadOptions; if
     * record 2 does not exist, setRecord throws and the error is printed.
     */
    private void saveOptions() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            byte[] b = new byte[1];
            if (musicPlayer.isMuted()) {
                b[0] = 0;
            } else {
                b[0] = 1;
            }
            recordStore.setRecord(2, b, 0, 1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills gameData[0] from record 1, creating it with 0 on first run so a fresh store reaches
     * only the first menu entry.
     */
    private void loadProgress() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            if (recordStore.getNumRecords() == 0) {
                gameData[0] = 0;
                recordStore.addRecord(gameData, 0, 1);
            } else {
                // getRecord copies into gameData from offset 0; a record longer than one byte does
                // not fit, and the exception is swallowed.
                recordStore.getRecord(1, gameData, 0);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Writes the one-byte gameData to record 1; errors are swallowed, so a failed save leaves the
     * old value stored.
     */
    private void saveProgress() {
        try {
            /// open save file
            recordStore = RecordStore.openRecordStore("S", true);
            recordStore.setRecord(1, gameData, 0, 1);
            recordStore.closeRecordStore();
        } catch (Exception e) {}
    }
}
