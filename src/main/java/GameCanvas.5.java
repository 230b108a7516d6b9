import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static final int[] palette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
            3117567, 10132122, 8124919};

    public static long lastTickMillis;

    public static long elapsedMillis;

    public static Graphics screenGraphics;

    public static Image screenImage;

    public static Graphics bufferGraphics;

    public static Image backImage;

    private static boolean[] flags = {
        false, false, false, false
    };

    public int cursor;

    public byte phase;

    public static BitmapFont[] sprites = new BitmapFont[10];

    public static Animation[] panels = new Animation[10];

    public static InputStream resourceStream;

    public static String currentPack;

    public static int[] valueTable;

    public static int[] altValueTable;

    public String[] strings;

    public static Random random = new Random();

    public static int animationTimer;

    public static boolean needsRedraw2;

    public static boolean needsRedraw;

    public static boolean musicOn;

    public static boolean soundOn;

    public static boolean vibrationOn;

    public int[] counters = {0, 0, 0, 0};

    public int gridState;

    public int count;

    public int attempts;

    public int[] playCounts = new int[9];

    public int[] solvedCounts = new int[9];

    public int[] records = new int[9];

    public static boolean introShown;

    public byte resultIndex = -1;

    public byte selection;

    public int packedMessage;

    public boolean paused;

    public int pageTimer;

    public int creditIndex = 1;

    public String currentLine;

    public int[] lineOffsets;

    public int lineCount;

    public int[] lineYs;

    public static int gameMode;

    public static int difficulty;

    public int bufferWidth;

    public int bufferHeight;

    public int scrollX;

    public int scrollY;

    public static int eventCode;

    public static int actionCount;

    public static boolean dragging;

    public static boolean gameOver2;

    public static boolean hardMode;

    public static boolean noHints;

    public static boolean autoSave = true;

    public static int cursorCol;

    public static int boardRow;

    public static int cursorIndex;

    public static int cursorY;

    public static int moveTimer;

    public static int acrossStartCol;

    public static int downStartRow;

    public static int inputMode;

    public static int bestScore;

    public int choiceIndex;

    public static boolean isMuted;

    public static boolean[] dirtyFlags = {
        false, false, false, false, false, false, false, false, false
    };

    public boolean horizontalScroll = false;

    public boolean isVibrating = false;

    public int baseX = 0;

    public int baseY = 0;

    public int barPosX = 0;

    public int barPosY = 0;

    public int viewWidth;

    public int viewHeight;

    public byte cursorRow = 0;

    public boolean isCompleted;

    public int scrollTargetX = 0;

    public int scrollTargetY = 0;

    public int lastHintIndex;

    public int hoverRow;

    public int cellKind;

    public int cellValue;

    public String messageText;

    public String messageTitle;

    private static int[] rowCache;

    private static int[] colCache;

    private static int[] valueCache;

    private static int[] kindCache;

    public static boolean gameStarted;

    public boolean dirty;

    public boolean hudVisible;

    public static int elapsedSeconds;

    public static int keyState = 0;

    public final void paintMenu() {
        if (needsRedraw) {
            drawBackground();
        }
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(16677665);
            screenGraphics.fillRect(11, 35, 109, 14);
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(11, 49, 109, 92);
            screenGraphics.setColor(16763411);
            int line = 0;

            while (line < 2) {
                // Two nested rectangles form a two-pixel border.
                screenGraphics.drawRect(11 + line, 35 + line, 109 - 2 * line, 106 - 2 * line);
                ++line;
            }

            screenGraphics.drawLine(11, 49, 120, 49);
            screenGraphics.fillRect(11, 65, 109, 12);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(13, 65, 105, 11);
            sprites[6].drawString(screenGraphics, strings[stateWords[78]], 66, 43, 3);

            // The line count is bits 20 to 23 of stateWords[79], and each line's string index is
            // the top byte of stateWords[80 + line]. Lines are 12 pixels apart.
            for (line = 0; line < (byte) (stateWords[79] >> 20 & 15); ++line) {
                int textIndex = stateWords[80 + line] >> 24 & 255;
                String text = strings[textIndex];
                sprites[6].drawString(screenGraphics, text, 66, 53 + line * 12 + 6, 3);
            }
        }
        screenGraphics.setColor(12337664);
        screenGraphics.fillRect(18, 51, 11, 14);
        panels[0].draw(0, 0, 0, true);
        screenGraphics.setColor(12337664);
        this.fillPanel(screenGraphics, 0, 163, 132, 13);
        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, 163, 132, 163);
        sprites[6].setColorIndex(0);
        sprites[6].drawString(screenGraphics, this.strings[94], 66, 170, 3);
        sprites[0].drawFrame(screenGraphics, 30, 124, 175);
    }

    public final void paintInfo() {
        if (needsRedraw) {
            // The text is built only on a full redraw; the last number is 4 when choiceIndex is 0
            // and 10 otherwise.
            this.messageText = new StringBuffer().append(this.strings[51]).append(": ").append(bestScore).append("^^^^")
                    .append(this.strings[49]).append("^^").append(this.strings[50]).append("^^^^")
                    .append(this.strings[111]).append(" ").append(this.choiceIndex == 0 ? 4 : 10).toString();
            this.messageTitle = null;
        }
        this.drawBox(7, 15, 118, 42, 2);
        screenGraphics.setColor(16677665);
        // The highlight follows the choice at y = 108 + 10 * choiceIndex.
        screenGraphics.fillRect(0, 122 + this.choiceIndex * 10 - 14, 11, 14);
        sprites[6].setColorIndex(0);
        sprites[6].drawString(screenGraphics, this.messageText, 4, 104, 20);
        panels[0].draw(0, 0, 0, true);
        screenGraphics.setColor(12337664);
        this.fillPanel(screenGraphics, 0, 163, 132, 13);
        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, 163, 132, 163);
        sprites[6].setColorIndex(0);
        sprites[6].drawString(screenGraphics, this.strings[94], 66, 170, 3);
        sprites[0].drawFrame(screenGraphics, 30, 124, 175);
    }

    public final void paintCredits() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 0, 132, 176);
            this.drawButtons(screenGraphics, null, this.strings[0], null, 0);
            this.drawButtons(screenGraphics, sprites[6], null, this.strings[204], 0);
        }

        switch(this.pageTimer) {
            case 0:
                // The first call only selects page 0 and asks for a redraw; drawing starts on the
                // next call.
                this.pageTimer = 1;
                this.creditIndex = 0;
                needsRedraw2 = true;
                return;
            case 1:
                if (needsRedraw) {
                    if (this.creditIndex == 0) {
                        int marker;
                        if ((marker = this.strings[180].indexOf("#")) >= 0) {
                            // Page 0 replaces the first '#' in strings[180] with the version text.
                            this.currentLine = new StringBuffer().append(this.strings[180].substring(0, marker)).append("1.0.5").append(this.strings[180].substring(marker + 1)).toString();
                        }

                        sprites[6].drawTextBlock(screenGraphics, this.currentLine, 66, 88, 3);
                    } else {
                        this.currentLine = this.strings[180 + this.creditIndex];
                        // Entries come in triples: style, start offset and end offset of one line
                        this.lineOffsets = new int[30];
                        // The 30 entries allow at most ten lines per page. Entry 1 starts at index
                        // 1, so the first character of every page is never shown.
                        int length = this.currentLine.length();
                        int last = 1;
                        int normalLine = 1;
                        this.lineOffsets[0] = 0;
                        this.lineOffsets[1] = 1;

                        // A run of '^' counts as one break: only its first '^' closes a line and
                        // only its last '^' opens the next. The text must neither start nor end
                        // with '^', since the characters at pos - 1 and pos + 1 are read without a
                        // bounds check.
                        for (int pos = 0; pos < length; ++pos) {
                            if (this.currentLine.charAt(pos) == '^') {
                                if (this.currentLine.charAt(pos - 1) != '^') {
                                    // A '`' right before the break is left out of the closing line
                                    // and makes the next line style 1. If that next line also
                                    // starts with '`', the '`' is skipped and the style stays 0.
                                    if (this.currentLine.charAt(pos - 1) == '`') {
                                        normalLine = 0;
                                        ++last;
                                        this.lineOffsets[last] = pos - 1;
                                    } else {
                                        ++last;
                                        this.lineOffsets[last] = pos;
                                    }
                                }

                                if (this.currentLine.charAt(pos + 1) != '^') {
                                    if (normalLine == 0 && this.currentLine.charAt(pos + 1) != '`') {
                                        ++last;
                                        this.lineOffsets[last] = 1;
                                        ++last;
                                        this.lineOffsets[last] = pos + 1;
                                    } else {
                                        ++last;
                                        this.lineOffsets[last] = 0;
                                        if (normalLine != 0) {
                                            ++last;
                                            this.lineOffsets[last] = pos + 1;
                                        } else {
                                            normalLine = 1;
                                            ++last;
                                            this.lineOffsets[last] = pos + 2;
                                        }
                                    }
                                }
                            }
                        }

                        ++last;
                        this.lineOffsets[last] = this.currentLine.length();
                        this.lineYs = new int[last];
                        int height = 0;
                        this.lineCount = 0;

                        int entry;
                        // A style 0 line advances 12 before another style 0 line and 16 otherwise.
                        // A style 1 line advances 18 before a style 0 line and 12 otherwise.
                        for (entry = 0; entry < last; entry += 3) {
                            this.currentLine.substring(this.lineOffsets[entry + 1], this.lineOffsets[entry + 2]);
                            if (this.lineOffsets[entry] == 0) {
                                this.lineYs[this.lineCount] = height;
                                ++this.lineCount;
                                if (entry + 3 < last && this.lineOffsets[entry + 3] == 0) {
                                    height += 12;
                                } else {
                                    height += 16;
                                }
                            } else {
                                this.lineYs[this.lineCount] = height;
                                ++this.lineCount;
                                if (entry + 3 < last && this.lineOffsets[entry + 3] == 0) {
                                    height += 18;
                                } else {
                                    height += 12;
                                }
                            }
                        }

                        // This drops the last line's advance so the block spans first to last
                        // baseline and centres on y = 88.
                        height -= 12;
                        screenGraphics.setColor(16777215);

                        for (entry = 0; entry < this.lineCount; ++entry) {
                            String text = this.currentLine.substring(this.lineOffsets[entry * 3 + 1], this.lineOffsets[entry * 3 + 2]);
                            // Only style 0 lines are underlined.
                            if (this.lineOffsets[entry * 3] == 0) {
                                sprites[6].measure(text);
                                int width = BitmapFont.lastWidth;
                                // The underline spans the measured width around x = 66; a 41 pixel
                                // wide line runs from 44 to 86.
                                screenGraphics.drawLine(66 - (width + 1) / 2 - 1, 88 - height / 2 + this.lineYs[entry] + 1, 66 + width / 2, 88 - height / 2 + this.lineYs[entry] + 1);
                            }

                            // Anchor 33 is HCENTER | BOTTOM, so y is the text's bottom edge and
                            // the underline drawn one pixel lower sits just beneath it.
                            sprites[6].drawString(screenGraphics, text, 66, 88 - height / 2 + this.lineYs[entry], 33);
                        }
                    }
                }

                if ((keyState & 0x80810) != 0) {
                    // There are eleven pages: page 0 is built from strings[180] and pages 1 to 10
                    // come from strings[181] to strings[190].
                    this.creditIndex = (this.creditIndex + 1) % 11;
                    needsRedraw2 = true;
                }
                break;
            default:
                break;
        }

    }

    /**
     * This frees the credit page layout arrays.
     */
    public final void clearLineData() {
        this.lineOffsets = null;
        this.lineYs = null;
    }

    /**
     * Each call runs one loading step chosen by cursor, then advances cursor and asks for a
     * redraw. Cursor values outside 3 to 10 go to setState2.
     */
    public final void advanceStage(boolean newGame) {
        switch(this.cursor) {
            case 3:
                break;
            case 4:
                this.resetGameState();
                // A new game in mode 6 is played as mode 5 with hardMode set.
                if (gameMode == 6 && newGame) {
                    gameMode = 5;
                    hardMode = true;
                }
                break;
            case 5:
                backImage = this.loadBackground(this.pickNextIndex());
                break;
            case 6:
                this.loadSequence(3, "/win.dat", 0 + this.resultIndex * 2);
                panels[3].looping = true;
                panels[3].setFrame(0);
                panels[3].setPosition(66, 88);
                break;
            case 7:
                this.loadSequenceWithSteps(8, 1095761920, "/res.dat", 7);
                this.loadSequenceWithSteps(6, 1074266112, "/res.dat", 9);
                sprites[7] = sprites[6];
                if (hardMode && newGame) {
                    this.setState2(38);
                }
                break;
            case 8:
                if (newGame) {
                    if (gameMode >= 4) {
                        // Modes 4 and up start from an empty board. Each cell of row 0 gets
                        // triangularSum(Board.height), and each cell of column 0 gets
                        // triangularSum(Board.width) shifted into the second byte.
                        Board.clear();
                        this.updateCell(0, 0, 0, 0);
                        for (int col = 1; col < Board.width; ++col) {
                            this.updateCell(col, 0, this.triangularSum(Board.height), 0);
                        }
                        for (int row = 1; row < Board.height; ++row) {
                            this.updateCell(0, row, this.triangularSum(Board.width) << 8, 0);
                        }
                    } else {
                        Board.generate();
                        this.gridState = Board.gameType;
                        if (autoSave) {
                            int hints = 0;
                            int[] hintCounts = {5, 2, 8, 4, 11, 6};
                            if (gameMode <= 2 && !noHints) {
                                // There are nine slots, three modes times three difficulties,
                                // matching the nine-entry count arrays.
                                int slot = gameMode + 3 * difficulty;
                                // A slot's first five solves get the difficulty's first hint
                                // count, solves five to nine get the second, and later solves get
                                // none. For example, difficulty 1 with 7 solves gives 4 hints.
                                if (this.solvedCounts[slot] < 5) {
                                    hints = hintCounts[difficulty * 2];
                                } else if (this.solvedCounts[slot] < 10) {
                                    hints = hintCounts[difficulty * 2 + 1];
                                }
                                for (int hint = 0; hint < hints; ++hint) {
                                    this.pickFreeTile();
                                }
                                // Revealed tiles change the board, so counts are rebuilt and flags
                                // 7 and 8 are cleared.
                                if (hints > 0) {
                                    Board.recount();
                                    this.setFlag(7, false);
                                    this.setFlag(8, false);
                                }
                            }
                        }
                    }
                    switch (gameMode) {
                        case 0:
                        case 5:
                            bestScore = 40;
                            break;
                        case 1:
                            bestScore = 20;
                            break;
                        case 2:
                            bestScore = 10;
                            break;
                        case 3:
                            bestScore = 100;
                            break;
                        // Mode 4 keeps the previous bestScore.
                        default:
                            break;
                    }
                    if (gameMode < 3) {
                        this.playCounts[gameMode + 3 * difficulty]++;
                    }
                    // The game is saved right after set-up, so resuming starts from this board.
                    this.saveGame(2);
                } else {
                    Board.clear();
                    this.loadGame(2);
                    // On resume, the board comes from the save instead of being generated.
                    if (!hardMode && Board.pendingCount > 0) {
                        Board.recount();
                    }
                }
                moveTimer = 0;
                cursorY = 0;
                this.clearKeys();
                this.baseX = 0;
                this.barPosX = 0;
                this.baseY = 0;
                this.barPosY = 0;
                this.scrollTargetX = 0;
                this.scrollTargetY = 0;
                // The buffer is rebuilt at the current board size because resetGameState drops it.
                screenImage = Image.createImage(this.bufferWidth, this.bufferHeight);
                bufferGraphics = screenImage.getGraphics();
                break;
            case 9:
                this.resetBoard(true);
                cursorIndex = 0;
                boardRow = 0;
                cursorCol = 0;
                // This skips cells whose low nibble is 2. If every cell is such, the cursor
                // returns to the first cell.
                while (cursorIndex < Board.width * Board.height && Board.cells[boardRow * Board.width + cursorCol] == 2) {
                    this.moveCursor2(true);
                }
                if (cursorIndex >= Board.width * Board.height) {
                    cursorIndex = 0;
                    boardRow = 0;
                    cursorCol = 0;
                }
                this.updateClueNumbers();
                break;
            case 10:
                // Mode 3 starts in state 1024 with a message and the HUD hidden. Other modes start
                // in state 1 with the HUD shown, and flag 1 is set only outside hard mode.
                if (gameMode == 3) {
                    this.setState(1024);
                    this.setFlag(0, false);
                    this.setFlag(2, false);
                    this.setFlag(3, false);
                    this.setFlag(4, false);
                    this.setFlag(5, true);
                    this.setFlag(1, false);
                    isMuted = false;
                    this.hudVisible = false;
                    this.startMessage(this.strings[this.packedMessage >> 24 & 0xff], 4);
                    this.messageText = null;
                    this.messageTitle = null;
                } else {
                    this.setState(1);
                    this.setFlag(0, true);
                    this.setFlag(2, true);
                    this.setFlag(3, true);
                    this.setFlag(4, true);
                    this.setFlag(5, true);
                    this.setFlag(1, !hardMode);
                    isMuted = true;
                    this.hudVisible = true;
                }
                // Seconds are truncated, so 2999 ms gives 2.
                elapsedSeconds = (int) (elapsedMillis / 1000L);
                this.playSound(0, true);
                gameStarted = true;
                break;
            default:
                this.setState2(gameMode >= 4 ? 20 : 16);
                break;
        }

        ++this.cursor;
        needsRedraw2 = true;
    }

    /**
     * This drops the stage's images, sprite 3 and panel 3, and zeroes the per-game counters so
     * advanceStage can rebuild them.
     */
    public final void resetGameState() {
        screenImage = null;
        bufferGraphics = null;
        backImage = null;
        if (sprites[3] != null) {
            sprites[3].release();
            sprites[3] = null;
        }

        if (panels[3] != null) {
            panels[3].frames = null;
            panels[3] = null;
        }

        rowCache = null;
        colCache = null;
        valueCache = null;
        kindCache = null;
        cursorIndex = 0;
        boardRow = 0;
        cursorCol = 0;
        inputMode = 0;
        this.gridState = 0;
        this.counters[3] = 0;
        this.counters[2] = 0;
        this.counters[1] = 0;
        this.counters[0] = 0;
        this.attempts = 0;
        this.count = 0;
        this.dirty = false;
        dragging = false;
        elapsedMillis = 0L;
        elapsedSeconds = 0;
        this.cellKind = 0;
        this.cellValue = 0;
        this.hoverRow = 0;
        this.lastHintIndex = 0;
        this.setFlag(7, false);
        this.setFlag(8, false);
        this.setFlag(6, false);
        this.setFlag(1, false);
        Board.reset();
        introShown = false;
        gameOver2 = false;
    }

    public final void updateScroll() {
        if (this.isCompleted) {
            // Bit 1 means the horizontal offset has not reached its target and bit 2 the vertical
            // one. paintScrollBars redraws only the bars whose bit is set.
            this.cursorRow = (byte) ((this.barPosX != this.scrollTargetX ? 1 : 0) | (this.barPosY != this.scrollTargetY ? 2 : 0));
            if (this.barPosX != this.scrollTargetX) {
                if (this.barPosX > this.scrollTargetX) {
                    // The offset moves 4 pixels per call and clamps at the target, so it never
                    // overshoots; going from 0 to 36 takes nine calls.
                    this.barPosX -= 4;
                    if (this.barPosX < this.scrollTargetX) {
                        this.barPosX = this.scrollTargetX;
                    }
                } else {
                    this.barPosX += 4;
                    if (this.barPosX > this.scrollTargetX) {
                        this.barPosX = this.scrollTargetX;
                    }
                }
            }

            if (this.barPosY != this.scrollTargetY) {
                if (this.barPosY > this.scrollTargetY) {
                    this.barPosY -= 4;
                    if (this.barPosY < this.scrollTargetY) {
                        this.barPosY = this.scrollTargetY;
                    }
                } else {
                    this.barPosY += 4;
                    if (this.barPosY > this.scrollTargetY) {
                        this.barPosY = this.scrollTargetY;
                    }
                }
            }

            if (this.barPosX == this.scrollTargetX && this.barPosY == this.scrollTargetY) {
                this.isCompleted = false;
            }
        }

        int oldBaseX = this.baseX;
        int oldBaseY = baseY;
        // Only the cursor cell is followed when its low nibble is 2, in hard mode, or on event 512
        // or 8. Otherwise the whole word through the cursor is kept visible, from one cell before
        // its recorded start.
        int followCursor = (Board.cells[cursorIndex] & 15) != 2 && !hardMode && eventCode != 512 ? 0 : 1;
        if (eventCode == 8) {
            followCursor = 1;
        }

        // Keep the cursor, or the word under it, inside the ten visible rows and columns
        int first;
        int last;
        if (horizontalScroll) {
            first = followCursor != 0 ? boardRow : downStartRow - 1;
            if (boardRow - first > 9) {
                first = boardRow;
                last = boardRow;
            } else {
                last = followCursor != 0 ? boardRow : downStartRow - 1 + Board.words[Board.downWordAt[cursorIndex]].length;
            }

            // A word longer than ten cells is cut to ten from its start, but the window still
            // stretches to include the cursor.
            if (last - first > 9) {
                last = first + 10 - 1;
                if (boardRow > last) {
                    last = boardRow;
                }
            }

            if (baseY > first) {
                baseY = first;
            }

            if (baseY + 10 - 1 < last) {
                baseY = last - 10 + 1;
            }
        }
        if (isVibrating) {
            first = followCursor != 0 ? cursorCol : acrossStartCol - 1;
            if (cursorCol - first > 9) {
                first = cursorCol;
                last = cursorCol;
            } else {
                last = followCursor != 0 ? cursorCol : acrossStartCol - 1 + Board.words[Board.acrossWordAt[cursorIndex]].length;
            }

            if (last - first > 9) {
                last = first + 10 - 1;
                if (cursorCol > last) {
                    last = cursorCol;
                }
            }

            if (this.baseX > first) {
                this.baseX = first;
            }

            if (this.baseX + 10 - 1 < last) {
                this.baseX = last - 10 + 1;
            }
        }

        if (oldBaseX != this.baseX || oldBaseY != baseY) {
            // Offsets are in cells and targets in pixels at 12 per cell, so baseY 3 gives 36.
            this.scrollTargetX = this.baseX * 12;
            this.scrollTargetY = baseY * 12;
            this.cursorRow = (byte) (this.barPosX != this.scrollTargetX ? 1 : 0);
            this.cursorRow |= (byte) (this.barPosY != this.scrollTargetY ? 2 : 0);
            // In input mode 2 the view jumps straight to the target instead of sliding.
            if (inputMode == 2) {
                this.isCompleted = false;
                this.barPosX = this.scrollTargetX;
                this.barPosY = this.scrollTargetY;
            } else {
                this.isCompleted = true;
            }
            // Whenever the window shifts, the buffer area is repainted with the background and
            // every cell.
            bufferGraphics.setClip(this.baseX * 12, baseY * 12, viewWidth, viewHeight);
            bufferGraphics.drawImage(backImage, -scrollX + this.baseX * 12, -scrollY + baseY * 12, 0);

            for (int cell = 0; cell < Board.cellCount; ++cell) {
                Board.drawCell(cell);
            }
        }

    }

    public final void paintScrollBars() {
        int black = 0;
        int white = 16777215;
        int grey = 8421504;
        int left;
        int top;
        int right;
        int bottom;
        if (horizontalScroll && ((this.cursorRow & 2) != 0 || needsRedraw)) {
            left = scrollX + viewWidth;
            if (isVibrating) {
                // This leaves a one pixel gap when the other bar is shown too.
                ++left;
            }

            top = scrollY + 1;
            right = left + 4 - 1;
            bottom = top + 121;
            // The background under the bar is repainted first, clipped to its area, so the old
            // thumb disappears.
            screenGraphics.setClip(left, top, right - left, bottom - top);
            drawBackground();
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(black);
            screenGraphics.drawLine(left, top + 1, left, bottom - 1);
            screenGraphics.drawLine(right, top + 1, right, bottom - 1);
            screenGraphics.drawLine(left + 1, top, right - 1, top);
            screenGraphics.drawLine(left + 1, bottom, right - 1, bottom);
            screenGraphics.setColor(grey);
            screenGraphics.drawLine(left + 1, top + 1, left + 1, bottom - 1);
            screenGraphics.drawLine(left + 2, top + 1, left + 2, bottom - 1);
            // The track interior is 121 pixels and the thumb 50, so the thumb travels 69 pixels
            // over the full range. With Board.height 15 the range is 60 pixels, and barPosY 30
            // puts the thumb 34 below top + 1. Board.height must exceed 10 here, or the divisor is
            // zero.
            int thumb = top + 1 + this.barPosY * 69 / ((Board.height - 10) * 12);
            screenGraphics.setColor(white);
            screenGraphics.drawLine(left + 1, thumb, left + 1, thumb + 50);
            screenGraphics.drawLine(left + 2, thumb, left + 2, thumb + 50);
            screenGraphics.setColor(black);
            // Short cross lines near both thumb ends form the grip marks.
            screenGraphics.drawLine(left + 1, thumb, left + 4 - 2, thumb);
            screenGraphics.drawLine(left + 1, thumb + 2, left + 4 - 2, thumb + 2);
            screenGraphics.drawLine(left + 1, thumb + 50, left + 4 - 2, thumb + 50);
            screenGraphics.drawLine(left + 1, thumb + 50 - 2, left + 4 - 2, thumb + 50 - 2);
        }

        if (isVibrating && ((this.cursorRow & 1) != 0 || needsRedraw)) {
            left = scrollX + 1;
            top = scrollY + viewHeight;
            if (horizontalScroll) {
                ++top;
            }

            right = left + 121;
            bottom = top + 4 - 1;
            screenGraphics.setClip(left, top, right - left, bottom - top);
            drawBackground();
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(black);
            screenGraphics.drawLine(left + 1, top, right - 1, top);
            screenGraphics.drawLine(left + 1, bottom, right - 1, bottom);
            screenGraphics.drawLine(left, top + 1, left, bottom - 1);
            screenGraphics.drawLine(right, top + 1, right, bottom - 1);
            screenGraphics.setColor(grey);
            screenGraphics.drawLine(left + 1, top + 1, right - 1, top + 1);
            screenGraphics.drawLine(left + 1, top + 2, right - 1, top + 2);
            int thumb = left + 1 + this.barPosX * 69 / ((Board.width - 10) * 12);
            screenGraphics.setColor(white);
            screenGraphics.drawLine(thumb, top + 1, thumb + 50, top + 1);
            screenGraphics.drawLine(thumb, top + 2, thumb + 50, top + 2);
            screenGraphics.setColor(black);
            screenGraphics.drawLine(thumb, top + 1, thumb, top + 4 - 2);
            screenGraphics.drawLine(thumb + 2, top + 1, thumb + 2, top + 4 - 2);
            screenGraphics.drawLine(thumb + 50, top + 1, thumb + 50, top + 4 - 2);
            screenGraphics.drawLine(thumb + 50 - 2, top + 1, thumb + 50 - 2, top + 4 - 2);
        }

        // Clearing the bits means the bars are redrawn only after the next scroll movement or a
        // full redraw.
        this.cursorRow = 0;
    }

    /**
     * Indexes run from 0 to 8, matching dirtyFlags. Any call marks the state dirty. Flag 6 also
     * zeroes actionCount, and setting flag 7 to either value clears flag 8.
     */
    public final void setFlag(int index, boolean value) {
        dirty = true;
        dirtyFlags[index] = value;
        if (index == 6) {
            actionCount = 0;
            return;
        }
        if (index == 7) {
            dirtyFlags[8] = false;
        }

    }

    /**
     * This draws random cells until one is accepted and reveals its solution as kind 3. Cells with
     * low nibble 2 are rejected. Game type 0 also rejects kind 3 cells, and other types reject
     * fixed cells. At least one cell must pass, or the loop never ends.
     */
    public final int pickFreeTile() {
        int cell;
        do {
            cell = randomInt(Board.cellCount);
        } while (Board.gameType == 0 ? (Board.cells[cell] & 15) == 2 || (Board.cells[cell] & 15) == 3 : (Board.cells[cell] & 15) == 2 || Board.fixedCells[cell] != 0);

        // Index to column and row: with width 12, cell 30 gives column 6, row 2.
        this.updateCell(cell % Board.width, cell / Board.width, Board.solution[cell], 3);
        return cell;
    }
}
