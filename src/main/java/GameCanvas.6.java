import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static final int[] palette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
            3117567, 10132122, 8124919};
    public static long lastTickMillis;
    public static long elapsedMillis;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static int cooldown = 0;
    public byte level;
    public static SpriteSheet[] sprites = new SpriteSheet[10];
    public static Panel[] panels = new Panel[10];
    public static InputStream resourceStream;
    public static String statusText;
    public static boolean loaded;
    public String[] strings;
    public static Random random = new Random();
    public static int animationTimer;
    public static boolean needsRedraw2;
    public static boolean needsRedraw;
    public int[] counters = {0, 0, 0, 0};
    public int gridState;
    public int count;
    public int attempts;
    public int[] attempts2 = new int[9];
    /**
     * Indexed by chapter + 3 * difficulty.
     */
    public int[] bestTimes = new int[9];
    public int[] bestMoves = new int[9];
    public int[] streaks = new int[9];
    public int[] avgScores = new int[9];
    public int[] alphas = new int[9];
    public int buttonMask;
    public byte textIndex = -1;
    /**
     * Entries 0 to 5 map to achievement bits 1 to 6. Entry 6 is paired with bit 7.
     */
    public static final int[] levelOrder = {9, 6, 4, 7, 2, 8, 5};
    public byte mode;
    public byte menuStep;
    public byte currentKey;
    public boolean entered;
    public static int chapter;
    public static int difficulty;
    public short[] columnX;
    public short[] rowY;
    public static int eventCode;
    public static int eventCount;
    public static int actionCount;
    /**
     * Entry k covers bits 4k to 4k + 3. It pairs with nibbleShifts[k].
     */
    public static final int[] nibbleMasks = {15, 240, 3840, 61440};
    public static final int[] nibbleShifts = {0, 4, 8, 12};
    public static boolean dragging;
    public static boolean gameOver2;
    public static boolean hintsEnabled2 = true;
    public static boolean compactBoard;
    public static boolean hardMode;
    public static int cursorCol;
    public static int cursorRowIndex;
    public static int cursorIndex;
    public static int cursorY;
    public static int moveTimer;
    public static int acrossStartCol;
    public static int acrossEndCol;
    public static int markCol;
    public static int downStartRow;
    public static int downEndRow;
    public static int acrossNumber;
    public static int downNumber;
    public static int bonusLeft;
    public static int bonusRight;
    public static int deathState;
    public static int penalty;
    public static int bestScore;
    public int choiceIndex;
    public int animCounter;
    public int clipHeight;
    public static int ballX;
    public static int ballY;
    public boolean moved;
    public static boolean isMuted;
    public static boolean[] dirtyFlags = {false, false, false, false, false, false, false, false, false};
    public int baseX = 0;
    public int baseY = 0;
    public int barPosX = 0;
    public int barPosY = 0;
    public byte cursorRow = 0;
    public int lives = 0;
    public int bonus = 0;
    public short[] savedTiles;
    public byte[] compressed;
    public int frameIndex;
    public int lastHintIndex;
    public int hoverRow;
    public int cellKind;
    public int cellValue;
    public int cursorPos;
    public int pageCount;
    public short[] acrossFlags;
    public short[] downFlags;
    public String errorMessage;
    public String messageText;
    public String errorText;
    public int delay;
    public boolean loadingLevel;
    public static boolean gameOver;
    public boolean dirty;
    public boolean controlsEnabled;
    public static int elapsedSeconds;
    public static int keyState = 0;
    public static int flagBits2 = 0;

    public final void setState(int newState) {
        // The state being left is kept in eventCount, so state 32 can return to it on cancel.
        eventCount = eventCode;
        switch (eventCode = newState) {
            case 1:
                // Chapter 5 never enables controls here. In chapter 3 they wait until currentKey
                // reaches 81.
                if (chapter != 5 && (chapter != 3 || currentKey >= 81))
                    controlsEnabled = true;
                choiceIndex = bonusRight = bonusLeft = 0;
                ballX = columnX[cursorCol];
                ballY = rowY[cursorRowIndex];
                panels[0].setPosition(ballX, ballY);
                updateClueNumbers();
                break;
            case 2:
                updateClueNumbers();
                clipHeight = 3;
                break;
            case 4:
            {
                int newPos;

                gameOver = true;
                dragging = false;
                deathState = 1;
                newPos = pickFreeTile();
                // The previous cursor column and row are kept in cursorY and moveTimer before the
                // cursor jumps.
                cursorY = cursorCol;
                moveTimer = cursorRowIndex;
                // The flat cell index is split into column and row. For example, width 9 and index
                // 23 give column 5, row 2.
                cursorCol = newPos % Board.width;
                cursorRowIndex = newPos / Board.width;
                updateClueNumbers();
                // State 4 lasts 28 ticks. updateGame counts animCounter down and clears the chosen
                // cell when it reaches 0.
                animCounter = 28;
                setMenuState(0, true);
                break;
            }
            case 8:
                gameOver = true;
                dragging = false;
                deathState = 2;
                cursorY = cursorCol;
                moveTimer = cursorRowIndex;
                // The reveal in state 8 starts at cell 0 and steps one cell per tick until the
                // last cell.
                cursorIndex = cursorRowIndex = cursorCol = 0;
                isMuted = false;
                setFlag(0, false);
                setFlag(5, Board.hintCount != 0);
                setMenuState(0, true);
                break;
            case 16:
                if (chapter != 3 || currentKey >= 81)
                    controlsEnabled = true;
                acrossFlags = Board.segmentsAt(acrossNumber, acrossEndCol - acrossStartCol + 1);
                downFlags = Board.segmentsAt(downNumber, downEndRow - downStartRow + 1);
                // This is a ceiling division by three items per page with at least one page. For
                // example, 4 across plus 3 down gives (7 - 1) / 3 + 1 = 3 pages. With no items, -1
                // / 3 truncates to 0, so the result is still 1.
                pageCount = (acrossFlags.length + downFlags.length - 1) / 3 + 1;
                cursorPos = 0;
                needsRedraw = true;
                setFlag(0, false);
                break;
            case 32:
                penalty = 0;
                controlsEnabled = false;
                // The costs shown, 4 and 10, must match the deductions made when a choice is
                // confirmed in updateGame.
                errorMessage = strings[51] + ": " + bestScore + "^^^^" + strings[49] + "^^" + strings[50] + "^^^^" + strings[111] + " " + ((choiceIndex == 0) ? 4 : 10);
                errorText = null;
                startMessage(strings[(91 + choiceIndex)], 6);
                needsRedraw2 = true;
                break;
            case 64:
                setFlag(5, false);
                penalty = 0;
                startMessage(strings[(chapter == 5) ? 162 : 114], 6);
                errorMessage = null;
                errorText = null;
                needsRedraw2 = true;
                break;
            case 128:
                delay = 1000;
                startMessage(strings[117], 6);
                errorMessage = strings[118];
                needsRedraw2 = true;
                break;
            case 256:
                errorMessage = null;
                switch (penalty) {
                    case -1:
                    case -2:
                        startMessage(strings[115], 6);
                        errorMessage = strings[116];
                        break;
                    case -3:
                        startMessage(strings[124], 6);
                        break;
                    case 1:
                        startMessage(strings[119], 6);
                        break;
                    case -4:
                        startMessage(strings[123], 6);
                        break;
                    default:
                        startMessage(strings[122], 6);
                        break;
                }
                break;
            case 512:
                playSound(0);
                break;
            default:
                break;
        }
    }

    public final void updateGame() {
        int i;

        if (chapter == 3 && !updateScene())
            return;
        switch (eventCode) {
            case 1:
                if (Board.hintCount == 0) {
                    setFlag(6, false);
                    setFlag(0, false);
                    setState(8);
                }

                if (!panels[0].active || Board.openCount != 0) {
                    moved = true;
                } else {
                    setMenuState(0, true);

                    if (chapter == 3 && !entered) {
                        // This is the flat cell index, row * width + col.
                        i = cursorRowIndex * Board.width + cursorCol;

                        if ((currentKey == 53 || currentKey == 55) && Board.playerCells[i] != 0) {
                            entered = true;
                            setState(1024);
                            return;
                        }
                    }
                }

                if ((keyState & 0x810) != 0 && !compactBoard && !dragging && !hintsEnabled2 && !dirtyFlags[6]) {
                    if (Board.flags[cursorIndex] == 2) {
                        setMenuState(3, false);
                        return;
                    } else {
                        dragging = true;

                        if (hintsEnabled2) {
                            updateCell(cursorCol, cursorRowIndex, 0, 2);
                        } else {
                            dirty = true;
                        }
                    }
                } else if ((keyState & 0x10000) != 0 && dragging) {
                    setMenuState(2, false);
                    updateCell(cursorCol, cursorRowIndex, 0, 2);
                    dragging = false;

                    if (!hintsEnabled2) {
                        dirty = true;
                    }
                } else if ((keyState & 0x1ff80) != 0 && (dragging || hintsEnabled2 || dirtyFlags[6]) || (keyState & 0x10000) != 0 && (!dragging && !hintsEnabled2)) {
                    byte v = countSetBits();

                    if (compactBoard) {
                        if (dirtyFlags[6]) {
                            // Odd entries append the digit to the tens already stored
                            boolean second = (actionCount & 1) != 0;

                            i = Board.cellValues[cursorIndex] & 0xff;
                            int b1 = (Board.cellValues[cursorIndex] & 0xff00) >> 8;

                            // Worked example: with actionCount 0 and 1 the low byte gets the
                            // digits, and 2 and 3 go to the high byte. Typing 4 then 7 gives 4,
                            // then (4 % 10) * 10 + 7 = 47.
                            if (actionCount < 2) {
                                i = v + (second ? ((i % 10) * 10) : 0);
                            } else {
                                b1 = v + (second ? ((b1 % 10) * 10) : 0);
                            }

                            // The high byte is stored over the low byte. An interior cell that
                            // ends up at 0 is written with kind 2, and row 0 and column 0 with
                            // kind 0.
                            i = (i | (b1 << 8));
                            updateCell(cursorCol, cursorRowIndex, i, (cursorCol != 0 && cursorRowIndex != 0 && i == 0) ? 2 : 0);
                            actionCount++;
                        } else if (v == 0) {
                            if (cursorCol == 0 || cursorRowIndex == 0) {
                                setMenuState(3, false);
                            } else {
                                updateCell(cursorCol, cursorRowIndex, v, 2);
                                setMenuState(2, false);
                            }
                        }
                    } else {
                        if (Board.flags[cursorIndex] == 2) {
                            setMenuState(3, false);
                            return;
                        }

                        if (dirtyFlags[6]) {
                            // The four nibbles of the cell value are filled one per key press, and
                            // actionCount picks the nibble. With actionCount 2 and v 5, bits 8 to
                            // 11 are cleared and 0x500 is ORed in.
                            i = (Board.cellValues[cursorIndex] & ~nibbleMasks[actionCount]) | (v << nibbleShifts[actionCount]);
                            updateCell(cursorCol, cursorRowIndex, i, 1);
                            actionCount++;
                        } else {
                            updateCell(cursorCol, cursorRowIndex, v, 2);
                            setMenuState((v == 0) ? 2 : 1, false);
                        }
                    }

                    moved = true;
                    dragging = false;

                    if (!hintsEnabled2) {
                        dirty = true;
                    }
                } else if ((((moved) ? keyState : flagBits2) & 0x550f) != 0 && !hintsEnabled2 && !dragging || (((moved) ? keyState : flagBits2) & 0xf) != 0 && hintsEnabled2) {
                    if (dirtyFlags[6]) {
                        if (compactBoard) {
                            if ((keyState & 9) != 0) {
                                if (actionCount <= 1) {
                                    actionCount = 2;
                                }
                            } else if ((keyState & 6) != 0 && actionCount >= 2) {
                                actionCount = 0;
                            }
                        }
                    } else {
                        moved = false;
                        gameOver = true;

                        // Only one direction is taken per press. bonusRight is the row step and
                        // bonusLeft is the column step, each -1 or 1.
                        if ((flagBits2 & 0x101) != 0) {
                            bonusRight = -1;
                        } else if ((flagBits2 & 0x4002) != 0) {
                            bonusRight = 1;
                        } else if ((flagBits2 & 0x404) != 0) {
                            bonusLeft = -1;
                        } else if ((flagBits2 & 0x1008) != 0) {
                            bonusLeft = 1;
                        }

                        // The count is read once, so the loop bound stays fixed while segments are
                        // cleared and locked.
                        int openCount = Board.openCount;

                        for (i = 0; i < openCount; i++) {
                            Board.clearCell(Board.segments[i * 2]);
                            Board.lockSegment(i);
                        }

                        setMenuState(0, true);
                        moveCursor2(false);
                        setState(2);
                    }
                } else if ((keyState & 0x40000) != 0 && dirtyFlags[4]) {
                    if (compactBoard) {
                        if (Board.flags[cursorIndex] == 2 && (Board.playerCells[cursorIndex] == 0 && Board.cellValues[cursorIndex] == 0)) {
                            setMenuState(3, false);
                        } else if (cursorCol == 0 && cursorRowIndex == 0) {
                            setMenuState(3, false);
                        } else if (!dirtyFlags[6]) {
                            actionCount = 0;
                            setFlag(6, true);
                        } else if (actionCount <= 1) {
                            actionCount = 2;
                        } else {
                            setFlag(6, false);
                        }
                    } else {
                        if (Board.flags[cursorIndex] == 2) {
                            setMenuState(3, false);
                            return;
                        }

                        setMenuState(0, true);
                        dragging = false;
                        actionCount = 0;
                        setFlag(6, !dirtyFlags[6]);
                    }
                } else if (keyState == 131072) {
                    if (compactBoard) {
                        setFlag(6, false);

                        if (cursorCol == 0 && cursorRowIndex == 0) {
                            setMenuState(3, false);
                        } else if (cursorCol == 0) {
                            // Column 0 toggles its high byte, and row 0 its low byte, between 0
                            // and the value from triangularSum.
                            updateCell(cursorCol, cursorRowIndex, (Board.cellValues[cursorIndex] == 0) ? (triangularSum(Board.width) << 8) : 0, 0);
                        } else if (cursorRowIndex == 0) {
                            updateCell(cursorCol, cursorRowIndex, (Board.cellValues[cursorIndex] == 0) ? triangularSum(Board.height) : 0, 0);
                        } else {
                            updateCell(cursorCol, cursorRowIndex, 0, (Board.flags[cursorIndex] == 2) ? 2 : 0);
                        }
                    } else {
                        if (dirtyFlags[3] && Board.flags[cursorIndex] != 2) {
                            setState(16);
                            panels[0].animationStep = 0;
                            panels[0].active = true;
                            return;
                        }

                        setMenuState(3, false);
                        return;
                    }
                } else if (keyState == 1048576) {
                    if (compactBoard) {
                        actionCount = 0;
                        setFlag(6, false);
                        setState(64);
                    } else {
                        if (hintsEnabled2 || !dragging) {
                            if (dirtyFlags[1]) {
                                boolean sfx = dirtyFlags[8];

                                dragging = false;
                                gameOver = true;

                                if (dirtyFlags[7]) {
                                    cursorY = cursorCol;
                                    moveTimer = cursorRowIndex;
                                    cursorCol = lastHintIndex;
                                    cursorRowIndex = hoverRow;
                                    setFlag(6, false);
                                    updateCell(lastHintIndex, hoverRow, cellValue, cellKind);
                                    gameOver2 = true;
                                    setFlag(8, !sfx);
                                    setState(1);
                                }
                            }
                        } else {
                            dragging = false;
                            dirty = true;
                        }
                    }
                }

                // Entry mode holds at most four digits: four nibbles, or two bytes of two digits
                // each. On the fifth step the count resets and entry mode is switched off.
                if (actionCount <= 3) {
                    break;
                }

                actionCount = 0;
                setFlag(6, false);
                return;
            case 2:
                if (--clipHeight == 0) {
                    setState(1);
                }
                // The ball slides toward the target cell by 3 pixels per tick: 6, then 3, then 0.
                // When clipHeight reaches 0, setState(1) has already placed it on the cell. Moving
                // right (bonusLeft 1) starts it to the left of the cell.
                ballX = columnX[cursorCol] - (3 * bonusLeft * clipHeight);
                ballY = rowY[cursorRowIndex] - (3 * bonusRight * clipHeight);
                panels[0].setPosition(ballX, ballY);
                return;
            case 4:
                isMuted = false;

                if (--animCounter == 0) {
                    isMuted = true;
                    deathState = 0;
                    setFlag(5, true);
                    setState(1);
                    Board.clearCell(cursorRowIndex * Board.width + cursorCol);
                    return;
                }
                break;
            case 8:
                if (compactBoard) {
                    Board.playerCells[cursorIndex] = Board.solution[cursorIndex];
                }

                if (Board.flags[cursorIndex] != 2) {
                    updateCell(cursorCol, cursorRowIndex, -1, 3);
                }

                if (cursorCol == Board.width - 1 && cursorRowIndex == Board.height - 1) {
                    deathState = 0;
                    gameOver = true;
                    setFlag(7, false);
                    if (Board.hintCount == 0) {
                        int time = (int) (elapsedMillis / 1000L);

                        if (chapter < 3) {
                            // Stat slots are chapter + 3 * difficulty, so only chapters 0 to 2 are
                            // recorded, nine slots in all.
                            i = chapter + 3 * difficulty;

                            // The best time is replaced when it is faster, or on the first
                            // recorded attempt, whatever the stored value is.
                            if (time < bestTimes[i] || attempts2[i] == 0) {
                                bestTimes[i] = time;
                            }

                            if (hardMode) {
                                alphas[i]++;
                            }

                            bestMoves[i] += time;
                            attempts2[i]++;

                            if (gridState != 0) {
                                // This is a running integer mean. The new mean is (old * (n - 1) +
                                // sample) / n, where sample is count * 100 / gridState. For
                                // example, old 80, n 3 and sample 50 give (160 + 50) / 3 = 70. The
                                // gridState check avoids a division by zero.
                                avgScores[i] = (avgScores[i] * (attempts2[i] - 1) + count * 100 / gridState) / attempts2[i];
                            }

                            streaks[i] = attempts;
                        }

                        messageText = null;

                        if (hardMode) {
                            // The hard-mode award for a difficulty needs at least one hard clear
                            // on each of its three stat slots, difficulty * 3 + 0, 1 and 2. It is
                            // granted only once, guarded by its achievement bit.
                            if ((buttonMask & Board.achievementBits[7 + difficulty + 1]) == 0 && alphas[difficulty * 3] >= 1 && alphas[difficulty * 3 + 1] >= 1 && alphas[difficulty * 3 + 2] >= 1) {
                                messageText = strings[174] + "^^" + strings[169 + difficulty] + "^^" + strings[173] + ": " + strings[166 + difficulty];
                                buttonMask = (buttonMask | Board.achievementBits[7 + difficulty + 1]);
                                panels[2].setFrame(difficulty);
                                panels[2].setPosition(66, 108);
                                panels[2].visible = true;
                            }
                        } else if (chapter < 4) {
                            // levelOrder entries 0 to 5 award bits 1 to 6 in order. Entry 6 is
                            // held back until bit 7 is set, and matching it sets bit 7 instead.
                            if ((i = (chapter * 3 + difficulty)) != levelOrder[6] || (buttonMask & Board.achievementBits[7]) != 0) {
                                for (int n = 0; n < 6; n++) {
                                    if ((buttonMask & Board.achievementBits[n + 1]) == 0 && i == levelOrder[n]) {
                                        buttonMask = (buttonMask | Board.achievementBits[n + 1]);
                                        // For n 0 to 3 the letter is 'D' to 'G' with strings[106].
                                        // For n 4 and 5 it is 'A' or 'B' with strings[107]. For
                                        // example, n 0 gives 7 - 4 + 65 = 68, which is 'D'.
                                        messageText = strings[178] + "^^" + ((7 + n < 11) ? (strings[106] + " " + (char) (7 + n - 4 + 65)) : (strings[107] + " " + (char) (7 + n - 11 + 65)));
                                        break;
                                    }
                                }
                            } else {
                                buttonMask = (buttonMask | Board.achievementBits[7]);
                                messageText = strings[179];
                            }
                        }

                        // Both save slots are written after a finished puzzle.
                        saveGame(1);
                        saveGame(2);
                        needsRedraw = true;
                        setState(512);
                        return;
                    }

                    isMuted = true;
                    setFlag(0, true);
                    setFlag(5, true);
                    cursorIndex = cursorRowIndex = cursorCol = 0;

                    // This loop ends only on a cell whose flag is not 2, so the cursor starts play
                    // on the first non-clue cell.
                    while (Board.flags[cursorIndex] == 2) {
                        moveCursor2(true);
                    }

                    gameOver2 = true;
                    setState(1);
                    return;
                }

                // The next step of the reveal counts as a move to the right.
                bonusLeft = 1;
                moveCursor2(true);
                return;
            case 16:
                if ((keyState & 0x140c) != 0 && pageCount > 1) {
                    if ((keyState & 0x1008) != 0) {
                        // Paging wraps both ways. Adding pageCount - 1 keeps the remainder
                        // non-negative, so with 3 pages, page 0 goes back to page 2.
                        cursorPos = (cursorPos + 1) % pageCount;
                    } else if ((keyState & 0x404) != 0) {
                        cursorPos = (cursorPos + pageCount - 1) % pageCount;
                    }

                    needsRedraw = true;
                    return;
                }

                if ((keyState & 0x20000) != 0) {
                    setState(1);
                    setFlag(0, true);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 32:
                if ((keyState & 0x4103) != 0) {
                    // Toggles between choice 0, costing 4, and choice 1, costing 10.
                    choiceIndex = (choiceIndex + 1) % 2;
                    penalty = 0;
                    startMessage(strings[(91 + choiceIndex)], 6);
                    errorMessage = strings[51] + ": " + bestScore + "^^^^" + strings[49] + "^^" + strings[50] + "^^^^" + strings[111] + " " + ((choiceIndex == 0) ? 4 : 10);
                    return;
                }

                if ((keyState & 0x80810) != 0) {
                    needsRedraw = true;

                    if (choiceIndex == 0) {
                        // A choice is refused with penalty -1 when the score would go negative.
                        // The score is left unchanged.
                        if (bestScore - 4 < 0) {
                            penalty = -1;
                        } else {
                            bestScore = (bestScore - 4);
                            attempts++;
                            setState(4);
                            setFlag(6, false);
                            setFlag(0, true);
                            setFlag(5, false);
                            setFlag(7, false);
                            playSound(3);
                        }
                    } else if (bestScore - 10 < 0) {
                        penalty = -1;
                    } else {
                        bestScore = (bestScore - 10);
                        attempts++;
                        setState(8);
                        setFlag(6, false);
                        setFlag(0, false);
                        setFlag(5, false);
                        setFlag(7, false);
                        playSound(4);
                    }

                    if (penalty == -1) {
                        startMessage(strings[52], 6);
                    }

                    delay = 0;
                    loadingLevel = false;
                    return;
                }

                if ((keyState & 0x100000) != 0) {
                    // Cancel returns to the state saved in eventCount.
                    setState(eventCount);
                    setFlag(0, true);
                    setFlag(5, true);
                    animationTimer = 27;
                    setState2(animationTimer);
                    needsRedraw2 = true;
                    return;
                }
                break;
            case 64:
                maybeAutoAdvance();

                if ((keyState & 0x80810) != 0) {
                    setState(128);
                    frameIndex = 0;
                    return;
                }

                if (keyState == 1048576) {
                    setState(1);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 128:
                switch (frameIndex) {
                    case 0:
                        loadingLevel = true;
                        // These copies let a rejected or aborted check put the grid back exactly.
                        savedTiles = new short[Board.size];
                        compressed = new byte[Board.size];
                        byte[] flags = new byte[Board.size];
                        byte[] packed = new byte[Board.size];

                        i = 0;
                        int q = 0;

                        // Check every clue cell against the length of the run it heads
                        for (int p = 0; p < Board.size; p++) {
                            int x = p % Board.width;
                            int y = p / Board.width;

                            // A cell is a clue when the low nibble of its flags is 2. The high
                            // byte holds the sum for the run to the right, and the low byte holds
                            // the sum for the run below.
                            if ((Board.flags[p] & 0xf) == 2) {
                                updateCell(x, y, Board.cellValues[p], 0);
                                int a = Board.cellValues[p] & 0xff;
                                int b1 = (Board.cellValues[p] & 0xff00) >> 8;

                                if (Board.cellValues[p] == 0) {
                                    i++;
                                }

                                int len = 0;

                                // The run length counts cells up to the next clue or the board
                                // edge. A run of length 1 is always rejected, as is a sum that
                                // rangeScore does not accept for that length.
                                for (int px = x + 1; px < Board.width && (Board.flags[px + y * Board.width] & 0xf) != 2; px++) {
                                    len++;
                                }

                                if (b1 != 0 || len != 0) {
                                    if (!(Board.rangeScore(b1, len) > 0) || len == 1) {
                                        updateCell(x, y, 0, 5);
                                        penalty = -1;
                                    }
                                }

                                len = 0;

                                for (int py = y + 1; py < Board.height && (Board.flags[x + py * Board.width] & 0xf) != 2; py++) {
                                    len++;
                                }

                                if (a != 0 || len != 0) {
                                    if (!(Board.rangeScore(a, len) > 0) || len == 1) {
                                        updateCell(x, y, 0, 4);
                                        penalty = -1;
                                    }
                                }
                            }
                        }

                        // If every cell is a clue with value 0, the grid has nothing to solve, so
                        // it is rejected.
                        if (i == Board.size) {
                            penalty = -1;
                        }

                        // packed takes each cell's nonzero low byte, then its nonzero high byte,
                        // in cell order. flags marks clue cells with 1.
                        if (penalty == 0) {
                            for (i = 0; i < Board.size; i++) {
                                savedTiles[i] = Board.cellValues[i];
                                compressed[i] = Board.flags[i];
                                flags[i] = (byte) ((Board.flags[i] & 0xf) == 2 ? 1 : 0);
                                byte a = (byte) (Board.cellValues[i] & 0xff);
                                byte b1 = (byte) ((Board.cellValues[i] >> 8) & 0xff);

                                if (a != 0) {
                                    packed[q++] = a;
                                }

                                if (b1 != 0) {
                                    packed[q++] = b1;
                                }
                            }

                            if (penalty == 0) {
                                Board.store(flags, packed);
                            }

                            if (penalty != 0) {
                                frameIndex = 2;
                                break;
                            }

                            if (Board.hasValidLayout()) {
                                frameIndex = 1;
                                break;
                            } else {
                                frameIndex = 2;
                                break;
                            }
                        }

                        // Each branch above breaks out of the inner switch, so this line runs only
                        // when the clue scan already set a penalty.
                        setState(256);
                        break;
                    case 1:
                        // The solver runs at most 20 steps per tick so the screen keeps updating.
                        // It moves on to frame 2 as soon as advanceOne reports completion.
                        for (i = 0; i < 20; i++) {
                            if (Board.advanceOne()) {
                                frameIndex++;
                                break;
                            }
                        }

                        // A cancel key aborts the solve and restores the grid as it was before the
                        // check.
                        if ((keyState & 0x100000) != 0) {
                            frameIndex = 3;
                        }

                        break;
                    case 2:
                        if (penalty == 0) {
                            // Board.result 0 maps to penalty -3. A value above 1 maps to 1, or to
                            // -4 in chapter 5. A value of 1 leaves the penalty at 0.
                            if (Board.result == 0) {
                                penalty = -3;
                            } else if (Board.result > 1) {
                                penalty = (chapter == 5) ? -4 : 1;
                            }
                        }

                        // A rejected grid restores the cell values and flags copied in frame 0. A
                        // positive penalty keeps the current arrays.
                        if (penalty < 0) {
                            Board.cellValues = savedTiles;
                            Board.flags = compressed;
                        }

                        setState(256);
                        break;
                    case 3:
                        for (i = 0; i < Board.size; i++) {
                            Board.playerCells[i] = 0;
                        }

                        Board.cellValues = savedTiles;
                        Board.flags = compressed;
                        setFlag(5, true);
                        setState(1);
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                return;
            case 256:
                maybeAutoAdvance();
                if ((keyState & 0x80810) != 0) {
                    setFlag(5, Board.hintCount != 0);
                    if (penalty < 0 || chapter == 5) {
                        // Chapter 5 with no penalty turns the built grid into a playable puzzle as
                        // chapter 6, with timers reset.
                        if (penalty == 0) {
                            chapter = 6;
                            compactBoard = false;
                            Board.restoreSolution(Board.solution);
                            gridState = Board.targetCount;
                            elapsedMillis = 0L;
                            elapsedSeconds = 0;
                            setState(8);
                            setFlag(3, true);
                            setFlag(1, true);
                            setFlag(5, false);
                            gameOver = false;
                        } else {
                            for (int p = 0; p < Board.size; p++) {
                                Board.playerCells[p] = 0;
                                Board.solution[p] = 0;
                            }
                            setState(1);
                        }
                    } else {
                        for (int p = 0; p < Board.size; p++) {
                            Board.playerCells[p] = 0;
                        }
                        Board.hintCount = 0;
                        setState(1);
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 512:
                if ((keyState & 0x800) != 0) {
                    setState2(22);
                } else if ((flagBits2 & 0x550f) != 0 && !hintsEnabled2 || (flagBits2 & 0xf) != 0 && hintsEnabled2) {
                    bonusLeft = bonusRight = 0;
                    if ((flagBits2 & 0x101) != 0 && barPosY - bonus <= 4) {
                        bonusRight = -1;
                    } else if ((flagBits2 & 0x4002) != 0 && bonus - barPosY <= 4) {
                        bonusRight = 1;
                    } else if ((flagBits2 & 0x404) != 0 && barPosX - lives <= 4) {
                        bonusLeft = -1;
                    } else if ((flagBits2 & 0x1008) != 0 && lives - barPosX <= 4) {
                        bonusLeft = 1;
                    }
                    cursorY = cursorCol;
                    moveTimer = cursorRowIndex;
                    i = baseX + bonusLeft;
                    int b1 = baseY + bonusRight;
                    // Keep the 10x10 view inside the board
                    if (i > Board.width - 10) {
                        i = Board.width - 10;
                    }
                    if (i < 0) {
                        i = 0;
                    }
                    if (b1 > Board.height - 10) {
                        b1 = Board.height - 10;
                    }
                    if (b1 < 0) {
                        b1 = 0;
                    }
                    // Moving right or down puts the cursor on the far edge of the view, offset 9,
                    // rather than on its first column or row.
                    cursorCol = i + ((bonusLeft > 0 && Board.width > 10) ? 9 : 0);
                    cursorRowIndex = b1 + ((bonusRight > 0 && Board.height > 10) ? 9 : 0);
                    cursorIndex = cursorRowIndex * Board.width + cursorCol;
                }
                needsRedraw = true;
                break;
            default:
                break;
        }
    }
}
