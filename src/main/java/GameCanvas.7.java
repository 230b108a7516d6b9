import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static final int[] palette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
            3117567, 10132122, 8124919};
    public static long frameStartMillis;
    public static long animTick;
    public static Graphics g;
    public static Image screenImage;
    public static Image backImage;
    public static int keyHoldFrames = 0;
    private static boolean inited;
    private static boolean[] colorArchive = {false, false, false, false};
    public byte puzzlePage;
    public int frameCount;
    public static Font[] fonts = new Font[10];
    public static Sprite[] panels = new Sprite[10];
    public static String statusText;
    public static int pageTimer;
    public String[] strings;
    public int colorIndex;
    public static Random random = new Random();
    public static int menuState;
    public static boolean needsRedraw;
    public static boolean redrawAll;
    public static boolean timerActive;
    // bit set of cells already counted as correct
    public int[] countedCells = {0, 0, 0, 0};
    public int correctCount;
    public int levelIndex;
    public static final int[] timeLimits = {120, 240, 480, 180, 420, 600, 300, 600, 900};
    public byte difficulty;
    public int clock;
    public int messageStart = 0;
    public int messageDelay;
    public boolean boxDirty;
    public byte currentKey;
    public boolean canInput;
    public static int chapter;
    public short[] columnX;
    public short[] rowY;
    public int boardPixelWidth;
    public int boardPixelHeight;
    public int scrollX;
    public int scrollY;
    public static int eventCode;
    public static int inputLock;
    public static boolean gameOver2;
    public static boolean compactBoard;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorIndex;
    public static int cursorY;
    public static int moveTimer;
    public static int acrossStartCol;
    public static int acrossEndCol;
    public static int markCol;
    public static int downStartRow;
    public static int downEndRow;
    public static int dragY;
    public static int acrossNumber;
    public static int downNumber;
    public static int bonusLeft;
    public static int bonusRight;
    public int choiceIndex;
    public static int ballX;
    public static int ballY;
    public static boolean isActive;
    public static boolean[] dirtyFlags = {false, false, false, false, false, false, false, false, false};
    public boolean horizontalScroll = false;
    public boolean isVibrating = false;
    public int baseX = 0;
    public int baseY = 0;
    public int viewWidth;
    public int viewHeight;
    public int lastHintIndex;
    public int hoverRow;
    public int cellKind;
    public int cellValue;
    public int pageNo;
    public int pageCount;
    public short[] acrossFlags;
    public short[] downFlags;
    public String messageText;
    public String bannerText;
    public String bannerShadowText;
    public int textTick;
    public boolean textComplete;
    public boolean wasComplete;
    public byte[] demoPattern = {
            0, 0, 11, 11, 11, 0,
            0, 11, 2, 5, 2, 0,
            11, 2, 2, 5, 2, 11,
            10, 7, 7, 10, 2, 2,
            0, 11, 2, 2, 2, 2,
            0, 11, 2, 2, 2, 0};
    // pairs of (value, cell index) for the demo board
    public byte[] colorSteps = {3, 9, 5, 15, 5, 19, 9, 20, 9, 22, 7, 23};
    public short[] demoBits = {
            0, 0, 34, 4, 29, 0,
            0, 1798, 0, 0, 0, 0,
            4352, 0, 0, 0, 0, 17,
            3584, 0, 0, 4113, 0, 0,
            0, 7680, 0, 0, 0, 0,
            0, 5888, 0, 0, 0, 0};
    public boolean autoCheck = true;
    public boolean autoFill = true;
    public boolean dirty2;
    public static int keyState = 0;

    /**
     * Clearing (mode 2, value 0) an empty cell whose kind is neither 1 nor 2 does nothing, so no
     * flags are set and no score is touched.
     */
    public final void enterValue(int x, int y, int value, int mode) {
        int index = y * Board.width + x;
        int kind = Board.cellTypes[index] & 0xf;
        if (value == 0 && kind != 1 && kind != 2 && Board.values[index] == 0 && mode == 2) {
            return;
        }
        // Records which cell was touched and what it held, before the edit changes it: notes for
        // kind 1, the value otherwise.
        if (dirtyFlags[1] && (!dirtyFlags[6] || inputLock == 0)) {
            if (!dirtyFlags[7]) {
                setFlag(7, true);
            }
            if (!dirtyFlags[8]) {
                setFlag(8, true);
            }
            lastHintIndex = x;
            hoverRow = y;
            switch (kind) {
                case 1:
                    cellKind = 1;
                    cellValue = Board.notes[index];
                    break;
                case 3:
                case 4:
                    cellKind = 3;
                    cellValue = Board.values[index];
                    break;
                default:
                    cellKind = 2;
                    cellValue = Board.values[index];
                    break;
            }
        }
        dirty2 = true;
        // Only modes 2 and 3 reach the scoring step. Every other mode leaves the block and goes
        // straight to Board.setCell.
        scoring: {
            switch (mode) {
                case 2:
                    if (compactBoard) {
                        Board.values[index] = 0;
                        Board.cellTypes[index] = 0;
                        Board.refreshCell(cursorIndex);
                        // On a compact board, mode 2 wipes the cell. If notes remain and keyState
                        // is not 65536, it clears them and goes on as mode 0. Otherwise it returns
                        // without calling Board.setCell.
                        if (Board.notes[index] != 0 && keyState != 65536) {
                            Board.notes[index] = 0;
                            mode = 0;
                            break;
                        }
                        Board.notes[index] = 0;
                        return;
                    }
                    break;
                case 3:
                    break;
                default:
                    break scoring;
            }
            if (value != -1 && value != 0) {
                // count each correctly solved cell only once
                if (Board.solution[index] == value && (countedCells[index / 32] & 1 << index % 32) == 0) {
                    correctCount++;
                }
                // The bit is set on any nonzero entry, right or wrong, so a cell adds to
                // correctCount only if its first entry matches the solution. Four words hold 128
                // bits, so index must stay below 128. For example, index 37 is word 1, bit 5.
                countedCells[index / 32] |= 1 << index % 32;
                Board.notes[index] = 0;
            }
        }
        Board.setCell(x, y, value, mode);
        // Flag 5 is cleared once no cells remain.
        if (Board.remaining == 0) {
            setFlag(5, false);
        }
        if (chapter == 3) {
            canInput = false;
        }
    }

    /**
     * Keeps the previous column and row in cursorY and moveTimer before moving. Returns the new
     * linear index.
     */
    public final int advanceCursor(boolean sequential) {
        cursorY = cursorCol;
        moveTimer = cursorRow;
        if (sequential) {
            cursorIndex++;
            cursorCol = cursorIndex % Board.width;
            cursorRow = cursorIndex / Board.width;
        } else {
            // Adding the board size before the modulo keeps the result non-negative for steps down
            // to minus that size. For example, width 8, column 0 and a step of -1 give (0 - 1 + 8)
            // % 8 = 7, so the cursor wraps to the last column.
            cursorCol = (cursorCol + bonusLeft + Board.width) % Board.width;
            cursorRow = (cursorRow + bonusRight + Board.height) % Board.height;
            cursorIndex = cursorRow * Board.width + cursorCol;
        }
        return cursorIndex;
    }

    public final void showCursor(int animation, boolean visible) {
        panels[0].repeat = -1;
        panels[0].visible = visible;
        panels[0].setAnimation(animation);
        panels[0].setPosition(ballX, ballY);
        switch (animation) {
            case 1:
                // Animation 1 plays sound 8 on a cell with a nonzero type and sound 9 otherwise.
                playSound(Board.cellTypes[cursorIndex] != 0 ? 8 : 9);
                return;
            case 2:
                playSound(10);
                return;
            case 3:
                playSound(7);
                break;
            default:
                break;
        }
    }

    public final void drawScene() {
        handleInput();
        // Menu state 27 is consumed here and the frame is skipped after input and before any
        // drawing.
        if (menuState == 27) {
            menuState = -1;
            return;
        }
        updateScroll();
        updateCursor(false);
        if (eventCode == 16) {
            drawBoard(g);
            drawHud();
            if (needsRedraw) {
                drawCursorSprite();
            }
            drawCursorReactions();
        } else if (eventCode == 32) {
            drawHud();
            drawConfirmDialog();
        } else if ((eventCode & 0x1c0) != 0) {
            drawHud();
            drawPopup();
        } else {
            drawBoard(g);
            drawHud();
            drawCursorSprite();
        }
        if (chapter == 3) {
            drawTutorial();
        }
        // One-shot request: the clue numbers are recomputed after this frame has been drawn.
        if (gameOver2) {
            gameOver2 = false;
            updateClueNumbers();
        }
    }

    public final void updateClueNumbers() {
        cursorIndex = cursorRow * Board.width + cursorCol;
        // Nothing is recomputed on a compact board or on a cell of type 2, so the previous clue
        // numbers stay.
        if ((compactBoard) || (Board.cellTypes[cursorIndex] == 2)) {
            return;
        }

        acrossNumber = Board.runSums[Board.acrossRun[cursorIndex]];
        downNumber = Board.runSums[Board.downRun[cursorIndex]];
        byte row = Board.acrossRun[cursorIndex];
        // The old start column and start row are kept in markCol and dragY before they are
        // overwritten.
        markCol = acrossStartCol;
        dragY = downStartRow;

        // The run starts one column to the right of the cell at runStart and spans
        // runCells[row].length cells.
        acrossStartCol = (Board.runStart[row] % Board.width) + 1;
        acrossEndCol = acrossStartCol + Board.runCells[row].length - 1;

        byte col = Board.downRun[cursorIndex];
        // The down run starts one row below the cell at runStart.
        downStartRow = (Board.runStart[col] / Board.width) + 1;
        downEndRow = downStartRow + Board.runCells[col].length - 1;
    }

    public final void resetCursor() {
        isActive = true;
        bonusRight = (0);
        bonusLeft = (0);
        ballX = columnX[cursorCol];
        ballY = rowY[cursorRow];
        showCursor(0, true);
        updateClueNumbers();
    }

    /**
     * Adds the digits from 9 downward while num > 10 - n, which is n - 1 terms. For example, n = 3
     * gives 9 + 8 = 17, and n = 1 gives 0.
     */
    public final int triangularSum(int n) {
        int sum = 0;
        for (int num = 9; num > 9 - n + 1; num--) {
            sum += num;
        }
        return sum;
    }

    /**
     * The last two arguments go to fillRect as width and height, not as a far corner.
     */
    public final void fillRectangle(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.fillRect(x1, y1, x2, y2);
    }

    /**
     * The last two arguments are width and height, as with fillRectangle.
     */
    public final void drawRectangle(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawRect(x1, y1, x2, y2);
    }

    /**
     * Every shadow is the same shape drawn 3 px right and 3 px down, and it is drawn before the
     * shape itself so the shape covers it.
     */
    public final void drawCursor(int x, int y, int width, int height) {
        g.setColor(0x000000);
        fillRectangle(g, x + 3, y + 3, width, height);
        g.setColor(0xFEFE8C);
        fillRectangle(g, x, y, width, height);
        g.setColor(0x000000);
        drawRectangle(g, x, y, width, height);
        int x2 = x - 4;
        // the two rods on the left and right side, each with its shadow
        for (int i = 0; i < 2; i++) {
            g.setColor(0x000000);
            fillRectangle(g, x2 - 1 + 3, y + height + 1 + 3, 6, 3);
            // On the left rod only the part of the shadow below the box is drawn, because the rest
            // would fall on the box body.
            if (i == 0) {
                fillRectangle(g, x2 + 3, y + height, 4, 6);
            } else {
                fillRectangle(g, x2 - 1 + 3, y - 3 - 1 + 3, 6, 3);
                fillRectangle(g, x2 + 3, y - 1 + 3, 4, height + 2);
            }
            g.setColor(0xAE7236);
            fillRectangle(g, x2 - 1, y - 3 - 1, 6, 3);
            fillRectangle(g, x2 - 1, y + height + 1, 6, 3);
            g.setColor(0xFF662D);
            fillRectangle(g, x2, y - 1, 4, height + 2);
            g.setColor(0x000000);
            drawRectangle(g, x2 - 1, y - 3 - 1, 6, 3);
            drawRectangle(g, x2 - 1, y + height + 1, 6, 3);
            drawRectangle(g, x2, y - 1, 4, height + 2);

            x2 = x + width;
        }
    }

    public final void drawCursorReactions() {
        if (needsRedraw) {
            int firstLine = pageNo * 3 + 1;
            int lastLine = (pageNo + 1) * 3;
            int width = acrossEndCol - acrossStartCol + 1;
            int height = downEndRow - downStartRow + 1;
            // The box fits the larger run plus one clue column, with a minimum of 6 cells at 8 px
            // each. For example, with width 4 and height 3: (6 + 1) * 8 + 12 = 68, panelHeight =
            // 109 and panelTop = 52. The panel always ends at y = 161.
            int boxSize = (Math.max(Math.max(height, width), 6) + 1) * 8 + 12;
            int panelHeight = boxSize + 33 + 8;
            int panelTop = 161 - panelHeight;
            drawCursor((132 - boxSize) / 2 - 2, panelTop, boxSize + 4, boxSize);
            drawCursor(9, panelTop + panelHeight - 33, 114, 33);
            // Centres the longest combination line inside the 114 px text box, counting 10 px per
            // digit. For example, 3 digits give 9 + (114 - 25) / 2 = 53.
            int textX = 9 + (114 - (Math.max(firstLine <= acrossFlags.length ? width : 0,
                    acrossFlags.length < lastLine ? height : 0) - 1) * 5 * 2 + 5) / 2;
            int lineY = 132;
            int line = 0;
            Font font = fonts[8];
            font.setColorIndex(1);
            font.drawString(g, new StringBuffer().append(pageNo + 1).append("/").append(pageCount).toString(), 97, 152, 17);
            font.drawString(g, strings[55], 13, 152, 20);
            // The grid is (width + 1) cells of 8 px. The first column and row hold the clue
            // numbers, which is why the cells are offset by k + 1.
            int gridX = 9 + (114 - (width + 1) * 8) / 2 + 2;
            int gridY = panelTop + (boxSize - (height + 1) * 8) / 2;
            int cursorPixelX = gridX + (cursorCol - acrossStartCol + 1) * 8;
            int cursorPixelY = gridY + (cursorRow - downStartRow + 1) * 8;
            g.setColor(0);
            drawRectangle(g, gridX + 7, cursorPixelY - 1, width * 8 + 2, 10);
            drawRectangle(g, cursorPixelX - 1, gridY + 7, 10, height * 8 + 2);
            g.setColor(0xFEFE8C);
            fillRectangle(g, gridX + 7 + 1, cursorPixelY, width * 8 + 1, 9);
            fillRectangle(g, cursorPixelX, gridY + 7 + 1, 9, height * 8 + 1);
            byte[] acrossCells = Board.runCells[Board.acrossRun[cursorIndex]];
            g.setColor(0);
            fonts[5].setColorIndex(1);
            for (int k = 0; k < width; k++) {
                byte value = Board.values[acrossCells[k]];
                int cellX = gridX + (k + 1) * 8;
                drawRectangle(g, cellX, cursorPixelY, 8, 8);
                if (value > 0) {
                    fonts[5].drawString(g, Integer.toString(value), cellX + 3, cursorPixelY + 2, 20);
                }
            }
            // possible digit combinations for the across run
            if (firstLine <= acrossFlags.length) {
                fonts[8].drawString(g, String.valueOf(acrossNumber), textX - 2, 132, 24);
                // line carries over into the down loop, so both lists together never show more
                // than three lines per page.
                for (; line <= Math.min(lastLine, acrossFlags.length) - firstLine; line++) {
                    boolean first = true;
                    int offset = 0;
                    for (int digit = 0; digit <= 9; digit++) {
                        if ((acrossFlags[line + firstLine - 1] & Board.digitBits[digit]) != 0) {
                            fonts[8].setColorIndex(1);
                            fonts[8].drawString(g, first ? "=" : "+", textX + offset, lineY, 20);
                            int digitX = offset + (fonts[8].stringWidth("=") + fonts[8].spacing);
                            first = false;
                            // A digit already placed in the run is drawn in colour index 10.
                            for (int k = 0; k < width; k++) {
                                if (digit == Board.values[acrossCells[k]]) {
                                    fonts[8].setColorIndex(10);
                                    break;
                                }
                            }
                            fonts[8].drawString(g, String.valueOf(digit), textX + digitX, lineY, 20);
                            offset = digitX + (fonts[8].stringWidth(String.valueOf(digit)) + fonts[8].spacing);
                        }
                    }
                    lineY += 6;
                }
            }
            fonts[5].setColorIndex(1);
            byte[] downCells = Board.runCells[Board.downRun[cursorIndex]];
            for (int k = 0; k < height; k++) {
                byte value = Board.values[downCells[k]];
                int cellY = gridY + (k + 1) * 8;
                drawRectangle(g, cursorPixelX, cellY, 8, 8);
                if (value > 0) {
                    fonts[5].drawString(g, Integer.toString(value), cursorPixelX + 3, cellY + 2, 20);
                }
            }
            fonts[8].setColorIndex(1);
            // possible digit combinations for the down run
            if (acrossFlags.length < lastLine) {
                fonts[8].drawString(g, String.valueOf(downNumber), textX - 2, lineY, 24);
                for (; line <= Math.min(lastLine, acrossFlags.length + downFlags.length) - firstLine; line++) {
                    boolean first = true;
                    int offset = 0;
                    for (int digit = 0; digit <= 9; digit++) {
                        // Down lines are numbered after all the across lines, so their index is
                        // shifted back by acrossFlags.length.
                        if ((downFlags[line - acrossFlags.length + firstLine - 1] & Board.digitBits[digit]) != 0) {
                            fonts[8].setColorIndex(1);
                            fonts[8].drawString(g, first ? "=" : "+", textX + offset, lineY, 20);
                            int digitX = offset + (fonts[8].stringWidth("=") + fonts[8].spacing);
                            first = false;
                            for (int k = 0; k < height; k++) {
                                if (digit == Board.values[downCells[k]]) {
                                    fonts[8].setColorIndex(10);
                                    break;
                                }
                            }
                            fonts[8].drawString(g, String.valueOf(digit), textX + digitX, lineY, 20);
                            offset = digitX + (fonts[8].stringWidth(String.valueOf(digit)) + fonts[8].spacing);
                        }
                    }
                    lineY += 6;
                }
            }
            fonts[5].setColorIndex(1);
            fonts[5].drawString(g, Integer.toString(downNumber), cursorPixelX + 5, gridY + 2 - 2, 17);
            fonts[5].drawString(g, Integer.toString(acrossNumber), gridX + 7 - 2, cursorPixelY + 2, 24);
        }
        if (pageCount > 1) {
            g.setColor(0xFEFE8C);
            fillRectangle(g, 79, 152, 7, 7);
            fillRectangle(g, 107, 152, 7, 7);
            // The page arrows shift 0 to 2 px outward with animTick % 3.
            fonts[0].drawGlyph(g, 34, 82 - (int) (animTick % 3L), 156);
            fonts[0].drawGlyph(g, 32, 109 + (int) (animTick % 3L), 156);
        }
        if ((chapter == 3) && (currentKey == 61)) {
            // In the tutorial the label is hidden for 6 of every 20 ticks, which makes it blink.
            if ((animTick % 20L) < 6L) {
                g.setColor(0xFEFE8C);
                fillRectangle(g, 13, 149, 66, 10);
                return;
            }
            fonts[8].drawString(g, strings[55], 13, 152, 20);
        }
    }

    public final void drawConfirmDialog() {
        drawMessageBox(7, 15, 118, 42, 2);
        drawButtons(g, fonts[6], strings[0], strings[1], 0);
    }

    public final void drawBars() {
        g.setColor(0xBC4200);
        fillRectangle(g, 0, 0, 132, 13);
        fillRectangle(g, 0, 163, 132, 13);
        g.setColor(palette[0]);
        g.drawLine(0, 13, 132, 13);
        g.drawLine(0, 163, 132, 163);
    }

    public final void showMessage(String messageText, int mode) {
        this.messageText = messageText;
        textTick = 0;
        needsRedraw = true;
        textComplete = false;
        layoutText(messageText, mode);
    }

    public final void skipMessageText() {
        // Keys in mask 0x810 only finish the typing. They do not close the message.
        if (!textComplete && (keyState & 0x810) != 0) {
            keyState = 0;
            textComplete = true;
        }
    }

    public final void handleMessageKeys() {
        if (clock > messageDelay) {
            if ((keyState & 1) != 0) {
                closeMessage(false);
                return;
            }
            // Bit 1 closes the message once clock passes messageDelay. The other keys also need
            // messageDelay to have elapsed since messageStart.
            if ((keyState & 0x812) != 0 && clock - messageStart > messageDelay) {
                keyState = 0;
                closeMessage(true);
            }
        }
    }

    public final void drawMessageBox(int x, int y, int width, int height, int buttonAnimation) {
        int right = x + width;
        int bottom = y + height;
        if (needsRedraw) {
            g.setClip(0, 0, 132, 176);
            drawBars();
            // The button animation is restarted only on the first tick of a message.
            if (textTick == 0) {
                textComplete = false;
                if (buttonAnimation >= 0) {
                    panels[1].setAnimation(buttonAnimation);
                    panels[1].setPosition(131, 162);
                    panels[1].visible = true;
                }
            }
            if (bannerText != null) {
                drawBanner(100, 63, 0xFE7B21);
                if (eventCode == 32 || chapter == 3 && (currentKey == 66 || currentKey == 68)) {
                    g.setColor(0xFFCA13);
                    // Choice rows are 10 px tall, starting at y = 122.
                    fillRectangle(g, 0, 122 + choiceIndex * 10, 110, 10);
                }
                if (bannerShadowText != null) {
                    fonts[6].setColorIndex(1);
                    fonts[6].drawString(g, bannerShadowText, 4, 104, 20);
                }
                fonts[6].setColorIndex(0);
                fonts[6].drawString(g, bannerText, 4, 104, 20);
            }
            if (messageText != null) {
                boxDirty = true;
            }
        }

        if (messageText != null) {
            // text is typed out five characters per tick
            if (!textComplete) {
                textComplete = textTick * 5 >= messageText.length();
            }
            int glyph;
            int glyphX;
            int glyphY;
            if (chapter == 3 && y >= 114) {
                glyph = 36;
                glyphX = right;
                glyphY = bottom - 14;
            } else {
                glyph = 43;
                glyphX = right - 26;
                glyphY = bottom;
            }
            // The box and its text are redrawn once per full redraw, not on every tick.
            if (boxDirty) {
                boxDirty = false;
                g.setColor(palette[0]);
                fillRoundRectangle(g, x, y, width, height, 8, 8);
                g.setColor(palette[1]);
                drawRoundRectangle(g, x, y, width, height, 8, 8);
                fonts[0].drawGlyph(g, glyph, glyphX, glyphY);
                drawScrollbar(right - 3, y + 4, height - 8);
                fonts[9].setColorIndex(1);
                fonts[9].drawString(g, getPageText(messageText), 3 + x, 5 + y, 20);
            }

            if (clock - messageStart <= messageDelay && chapter == 3 && currentKey != 49 && currentKey != 53
                    && currentKey != 55 && currentKey != 71 && currentKey != 73) {
                // The prompt glyph shows for 8 of every 16 ticks.
                if ((textTick & 15) > 7) {
                    fonts[0].drawGlyph(g, 33, right - 6, bottom - 4);
                } else {
                    g.setColor(palette[0]);
                    fillRectangle(g, right - 6 - 3, bottom - 4, 5, 4);
                }
            }

            // The button moves to its next animation only on the tick the text becomes complete,
            // which is found by comparing with wasComplete from the previous tick.
            if ((buttonAnimation >= 0) && (!wasComplete) && (textComplete)) {
                panels[1].setAnimation(buttonAnimation + 1);
                panels[1].setPosition(131, 162);
                panels[1].visible = true;
            }
        }

        textTick++;
        if (buttonAnimation >= 0) {
            panels[1].update(0, 0, 0, true);
        }
        wasComplete = textComplete;
    }

    public final void fillRoundRectangle(Graphics graphics,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         int dx,
                                         int dy) {
        graphics.fillRoundRect(x, y, width, height, dx, dy);
    }

    public final void drawRoundRectangle(Graphics graphics,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         int dx,
                                         int dy) {
        graphics.drawRoundRect(x, y, width, height, dx, dy);
    }

    public final void drawBanner(int y, int height, int color) {
        g.setColor(color);
        g.fillRect(0, y + 1, 132, height - 1);
        g.setColor(palette[0]);
        g.drawLine(0, y, 132,
                y);
        g.drawLine(0, y + height, 132,
                y + height);
    }

    public final void layoutBoard() {
        columnX = new short[Board.width];
        rowY = new short[Board.height];
        // Each cell is 11 px with 1 px grid lines between and around, plus 2 px of border. For
        // example, 8 cells give 88 + 9 + 2 = 99 px. Ten cells give exactly 123 px, which is the
        // size of the capped view.
        boardPixelWidth = (Board.width * 11 + (Board.width + 1) * 1) +
                2;
        boardPixelHeight = (Board.height * 11 + (Board.height + 1) * 1) +
                2;
        if (Board.width > 10) {
            isVibrating = true;
            viewWidth = 123;
        } else {
            isVibrating = false;
            viewWidth = boardPixelWidth;
        }
        if (Board.height > 10) {
            horizontalScroll = true;
            viewHeight = 123;
        } else {
            horizontalScroll = false;
            viewHeight = boardPixelHeight;
        }

        if ((chapter == 3) && (currentKey < 81)) {
            scrollX = 26;
            scrollY = 32;
        } else {
            // A board taller than 10 rows reserves 4 px of width, and one wider than 10 columns
            // reserves 4 px of height. The rest is centred on the 132x176 screen.
            scrollX = (132 - viewWidth - (horizontalScroll ? 4 : 0)) / 2;
            scrollY = (176
                    - viewHeight - (isVibrating ? 4 : 0)) / 2;
        }

        for (int x = 0; x < Board.width; x++) {
            // The cell pitch is 12 px: 11 px of cell and 1 px of line, after a 2 px margin.
            columnX[x] = ((short) (2 + 12 * x));
        }
        for (int y = 0; y < Board.height; y++) {
            rowY[y] = ((short) (2 + 12 * y));
        }
    }

    public final void drawDemoBoard(boolean check, boolean fill) {
        if (needsRedraw) {
            // temporarily swap in the 6x6 demo board, then restore the real one
            byte[] slotGroup = Board.values;
            short[] puzzleNo = Board.notes;
            int slotItem = Board.width;
            int savedHeight = Board.height;
            boolean checkItem = this.autoCheck;
            boolean fillItem = this.autoFill;
            this.autoCheck = check;
            this.autoFill = fill;
            Board.notes = demoBits;
            Board.height = 6;
            Board.width = 6;
            Board.values = new byte[36];
            int step = 1;
            layoutBoard();
            int entryIndex = colorIndex;
            drawBackground();
            colorIndex = entryIndex;
            for (int cell = 0; cell < Board.width * Board.height; cell++) {
                // colorSteps is read in order, so its cell indices must ascend. For example, the
                // pair (3, 9) puts 3 in cell 9.
                if ((step < colorSteps.length) &&
                        (cell == colorSteps[step])) {
                    Board.values[cell] = colorSteps[step - 1];
                    step += 2;
                } else {
                    Board.values[cell] = 0;
                }
                // The translation centres the 6x6 demo board on the screen and is undone right
                // after each cell.
                g.translate((132 - boardPixelWidth) / 2,
                        (175 - boardPixelHeight) / 2);
                drawCellIcon(g, cell % 6, cell / 6, demoPattern[cell]);
                g.translate(-(132 - boardPixelWidth) / 2,
                        -(175 - boardPixelHeight) / 2);

                g.setClip(0, 0, 132, 176);
            }
            Board.values = slotGroup;
            Board.notes = puzzleNo;
            Board.width = slotItem;
            Board.height = savedHeight;
            layoutBoard();
            this.autoCheck = checkItem;
            this.autoFill = fillItem;
        }
    }

    public final void drawPlayfield() {
        g.setClip(0, 0, 132, 176);
        drawBackground();
        // The clip stays 1 px inside the view edges. The off-screen board image is shifted by
        // whole 12 px cells according to baseX and baseY.
        g.setClip(scrollX + 1, scrollY + 1, viewWidth - 2, viewHeight - 2);
        g.drawImage(screenImage, scrollX - baseX * 12,
                scrollY - baseY * 12, 0);

        // The full-screen clip is restored so that later drawing is not cut to the board view.
        g.setClip(0, 0, 132, 176);
    }

    public final void drawBackground() {
        g.drawImage(backImage, 0, 0, 0);
    }
}
