import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static public long animTick;
    public static long lastTickTime;
    public String strings[];
    public static Graphics screenGraphics;
    public static Image screenImage, backImage;
    public static final int[] palette = {
            16777215, 0, 16711680, 2411130,
            13480104, 1817524, 8880573, 29116,
            10920881, 3117567, 10132122, 8124919
    };
    private int[][] thresholdTable = {{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096}, {32768, 32768, 8192}};
    public byte level;
    public static Font[] sprites = new Font[10];
    public static Sprite[] panels = new Sprite[10];
    public static int[] packOffsets;
    public static int packHeaderSize;
    public static int[] counts;
    public int bombCount;
    public int colorIndex;
    public static Random random = new Random();
    public static int state;
    public static int animationTimer;
    public static boolean needsRedraw2, needsRedraw, flashing, musicOn;
    public static boolean flagSlotTwo;
    public int[] slotValues = {0, 0, 0, 0};
    public int[] cellValues = new int[9];
    public byte textIndex = -1;
    public static boolean backAllowed, canMove;
    public byte currentKey;
    public static int chapter, difficulty;
    public static boolean hintsEnabled2 = true;
    public static boolean hardMode;
    public static boolean hintsEnabled;
    public static boolean autoSave = true;
    public boolean autoCheck = true;
    public boolean autoFill = true;
    public static int keyState = 0;
    public int currentWord, lastWord, activeEntry, dataIndex, itemOffset;
    public int pageTimer;
    public int paragraphX = 1;
    public int centerX1;
    public byte itemCount, colorIndex2, hintCount, mode, regionIndex, subState, selection, menuStep,
            drawCursor;
    public static boolean soundEnabled, introDone;
    public static boolean selectionChanged;

    /**
     * Runs once per update. mode tells update what happened: 1 after the parent-menu bits, 2 after
     * an item with no target menu was picked. Paths that reach the end clear it, so update only
     * sees mode 2 through the early return for an item without a target.
     */
    public final void handleInput() {
        if (menuStep == 7) return;
        // From 9 up a type-5 choice is being confirmed and update counts menuStep on to 40, so
        // input is ignored until the parent menu reopens.
        if (menuStep >= 9) return;

        // While flashing, menus 79, 88 and 61 always act on their first row.
        if (flashing && (dataIndex == 79 || dataIndex == 88 || dataIndex == 61)) selection = 0;

        int nextMenu = 0;
        mode = 0;

        // Bits 0x100000 lead to the parent menu and its saved selection. Menus whose parent bits
        // 12-19 are zero are handled case by case below.
        if ((keyState & 0x100000) != 0) {
            mode = 1;
            // Under hardMode a parent of 17 is replaced by menu 33, which setMenu uses to set
            // hardMode.
            if ((nextMenu = currentWord >> 12 & 0xff) == 17 && hardMode)
                nextMenu = 33;
            if (nextMenu > 0)
                selection = (byte) (currentWord >> 8 & 0xf);
            else {
                if (dataIndex == 79) {
                    if (chapter == 3) {
                        startMessage(strings[lastWord >> 24 & 0xff], 4);
                    }
                    setState2(28);
                    return;
                }
                if (dataIndex == 14) {
                    // Back from menu 14 reopens the difficulty menu it came from (21, 25 or 29)
                    // with the row of the current chapter selected.
                    selection = (byte) chapter;
                    setMenu(21 + difficulty * 4);
                    return;
                }
                if (dataIndex == 61) {
                    setState2(34);
                    return;
                }
                if (dataIndex == 65) {
                    setState2(32);
                    return;
                }
            }
        } else if (hintCount == 0 && (keyState & 0x80810) != 0) {
            if (currentWord != 4198176)
                if (colorIndex2 != 5) {
                    mode = 2;
                    if (itemOffset > 0) {
                        // setMenu hid rows of menus 79 and 88 by lowering itemCount and pulling
                        // later selections down. Adding the hidden count back turns the visible
                        // row into its table index; with menuStep 3, a row that lands on table
                        // index 81 reads entry 84.
                        if (dataIndex == 79) {
                            if (menuStep == 3 && itemOffset + selection >= 81) {
                                selection += 3;
                            } else if (menuStep == 1 && itemOffset + selection >= 81) {
                                selection += 2;
                            } else if (menuStep == 2 && itemOffset + selection >= 83) {
                                selection++;
                            } else if (menuStep == 5 && itemOffset + selection >= 81) {
                                selection++;
                            }
                        } else if (dataIndex == 88) {
                            if (menuStep == 4 && itemOffset + selection >= 91)
                                selection++;
                        }

                        // When canMove, getCommandCode may supply the entry index; a negative
                        // result falls back to the selected row.
                        int command = -1;
                        if (canMove) {
                            command = getCommandCode();
                        }
                        if (command >= 0) {
                            activeEntry = stateWords[command];
                        } else {
                            activeEntry = stateWords[itemOffset + selection];
                        }
                        // An entry with no target menu is an action. Returning with mode still 2
                        // lets update run it by itemOffset + selection.
                        if ((nextMenu = activeEntry >> 16 & 0xff) <= 0) {
                            getCommandCode();
                            return;
                        }
                        selection = (byte) (activeEntry >> 12 & 0xf);
                    }
                }
        }
        if (nextMenu > 0) {
            setMenu(nextMenu);
        } else if (colorIndex2 == 0) {
            if ((keyState & 0x101) != 0) {
                // Adding itemCount before the modulo keeps the result non-negative, since Java's %
                // keeps the sign of the left operand. An itemCount of 0 would throw
                // ArithmeticException.
                selection = (byte) ((selection + itemCount - 1) % itemCount);
                needsRedraw = true;
            } else if ((keyState & 0x4002) != 0) {
                selection = (byte) ((selection + 1) % itemCount);
                needsRedraw = true;
            }
        } else if (colorIndex2 == 1) {
            if ((keyState & 0x101) != 0 && hintCount == 0) {
                // hintCount is the scroll offset in pixels. It is halved each call, 8, 4, 2, 1, 0
                // (or -8 up to 0, as division truncates toward zero), and no new move is taken
                // until it reaches 0.
                hintCount = -8;
                selection = (byte) ((selection + itemCount - 1) % itemCount);
                needsRedraw = true;
            } else if ((keyState & 0x4002) != 0 && hintCount == 0) {
                hintCount = 8;
                selection = (byte) ((selection + 1) % itemCount);
                needsRedraw = true;
            }
            // For the first frame of a scroll the highlight stays on the row just left.
            drawCursor = selection;
            if (hintCount > 4)
                drawCursor = (byte) (selection - 1);
            if (hintCount < -4)
                drawCursor = (byte) (selection + 1);
            hintCount /= 2;
            if (hintCount != 0)
                needsRedraw2 = true;
        } else if (colorIndex2 != 4 && colorIndex2 != 5) {
            // Type 2 is cycled with the bits 0x404 and 0x1008. menuStep 8 and selectionChanged
            // mark the change, and regionIndex keeps the chosen row.
            if (colorIndex2 == 2) {
                if ((keyState & 0x404) != 0) {
                    selection = (byte) ((selection + itemCount - 1) % itemCount);
                    regionIndex = selection;
                    menuStep = 8;
                    selectionChanged = true;
                    needsRedraw = true;
                } else if ((keyState & 0x1008) != 0) {
                    selection = (byte) ((selection + 1) % itemCount);
                    regionIndex = selection;
                    menuStep = 8;
                    selectionChanged = true;
                    needsRedraw = true;
                } else if ((keyState & 0x80000) != 0 || flashing) {
                    // Opens menu 61 by hand instead of through setMenu, so hintCount, drawCursor
                    // and setMenu's special cases are left as they were.
                    regionIndex = selection;
                    selection = 0;
                    dataIndex = 61;
                    currentWord = stateWords[dataIndex];
                    itemOffset = currentWord >> 24 & 0xff;
                    itemCount = (byte) (currentWord >> 20 & 0xf);
                    colorIndex2 = (byte) (currentWord >> 4 & 0xf);
                    subState = 0;
                    needsRedraw = true;
                } else if ((keyState & 0x100800) != 0) {
                    // Menu 65 opens only when backAllowed; otherwise these bits are ignored.
                    if (backAllowed) {
                        regionIndex = selection;
                        selection = 0;
                        setMenu(65);
                    }
                }
            }
        }

        else if ((keyState & 0x404) != 0 && itemCount > 1) {
            selection = (byte) ((selection + itemCount - 1) % itemCount);
            needsRedraw = true;
            menuStep = 8;
            selectionChanged = true;
        } else if ((keyState & 0x1008) != 0 && itemCount > 1) {
            selection = (byte) ((selection + 1) % itemCount);
            needsRedraw = true;
            menuStep = 8;
            selectionChanged = true;
        } else if (hintCount == 0 && (keyState & 0x80810) != 0) {
            // A type-5 pick with canMove off starts the confirmation: update applies the choice at
            // menuStep 9 and returns to the parent after 39.
            if (colorIndex2 == 5 && !canMove) {
                menuStep = 9;
                needsRedraw = true;
            }
        }
        getCommandCode();
        mode = 0;
    }

    // A menu word packs the first item (bits 24-31), the item count (20-23),
    // the parent menu (12-19), the parent selection (8-11) and the menu type (4-7).
    public final void setMenu(int dataIndex) {
        int lastIndex = this.dataIndex;
        this.dataIndex = dataIndex;
        currentWord = stateWords[this.dataIndex];
        itemOffset = currentWord >> 24 & 0xff;
        itemCount = (byte) (currentWord >> 20 & 0xf);
        colorIndex2 = (byte) (currentWord >> 4 & 0xf);
        hintCount = 0;
        // drawCursor follows the incoming selection. Of the cases below that replace selection,
        // only menu 43 updates it again.
        drawCursor = selection;
        needsRedraw = true;
        switch (dataIndex) {
            case 50:
            case 96:
                // Two-row on/off menus show row 0 for on and row 1 for off; update writes the
                // choice back the same way.
                selection = (byte) (hintsEnabled2 ? 0 : 1);
                menuStep = 6;
                break;
            case 53:
            case 98:
                selection = level;
                menuStep = 6;
                break;
            case 73:
                pageTimer = 0;
                break;
            case 72:
                menuStep = 6;
                break;
            case 99:
            case 54:
                // Two flags share one four-row menu: row = (autoCheck off) * 2 + (autoFill off).
                // autoCheck on with autoFill off gives row 1; update splits it again with / 2 and
                // % 2.
                selection = (byte) ((autoCheck ? 0 : 1) * 2 + (autoFill ? 0 : 1));
                menuStep = 6;
                break;
            case 51:
            case 97:
                selection = (byte) (hintsEnabled ? 0 : 1);
                menuStep = 6;
                break;
            case 58:
            case 100:
                // bombCount is 1-based while rows start at 0; max keeps row 0 for a bombCount of
                // 0. update stores selection + 1.
                selection = (byte) Math.max(0, bombCount - 1);
                menuStep = 6;
                break;
            case 43:
                selection = textIndex;
                drawCursor = selection;
                break;
            case 52:
                selection = (byte) (autoSave ? 0 : 1);
                menuStep = 6;
                break;
            case 1:
                if (lastIndex == 73) {
                    clearLineData();
                    paragraphX = 1;
                }
                if (!musicOn) {
                    // Without musicOn the first item is hidden: the menu starts one entry later,
                    // has one row less, and selection is lowered so it stays on the same entry.
                    itemCount = (byte) ((byte) (currentWord >> 20 & 0xf) - 1);
                    itemOffset = (currentWord >> 24 & 0xff) + 1;
                    selection--;
                    drawCursor = selection;
                }
                hardMode = false;
                break;
            case 21:
                difficulty = 0;
                break;
            case 25:
                difficulty = 1;
                break;
            case 29:
                difficulty = 2;
                break;
            case 33:
                hardMode = true;
                break;
            case 34:
                // mode 1 here means the menu was reached through the parent-menu path out of menu
                // 53. The first argument packs 4 in bits 0-3 and (1 + level) & 0xf in bits 4-7;
                // level 2 gives 0x34.
                if (lastIndex == 53 && mode == 1) {
                    loadSequenceWithSteps(4 | (1 + level & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                }
                // falls through
            case 55:
                // Leaving the option menus 53, 54 or 58 for 34 or 55 drops backImage and goes
                // through state 12 with animationTimer 18.
                if (lastIndex == 53 || lastIndex == 54 || lastIndex == 58) {
                    backImage = null;
                    animationTimer = 18;
                    setState2(12);
                    needsRedraw2 = true;
                    break;
                }
                break;
            case 79:
                // menuStep records how many rows are hidden here and from where: 3 hides three
                // from table index 81, 1 hides two from 81, 2 hides one from 83 and 5 hides one
                // from 81. handleInput reverses the shift by the same rules.
                menuStep = 0;
                if (chapter == 3 && currentKey < 81) {
                    menuStep = 3;
                    itemCount = (byte) ((byte) (currentWord >> 20 & 0xf) - 3);
                } else if (chapter == 3) {
                    menuStep = 2;
                    itemCount = (byte) ((byte) (currentWord >> 20 & 0xf) - 1);
                } else if (chapter == 4 || chapter == 5) {
                    menuStep = 1;
                    itemCount = (byte) ((byte) (currentWord >> 20 & 0xf) - 2);
                } else if (hardMode) {
                    menuStep = 5;
                    itemCount = (byte) ((byte) (currentWord >> 20 & 0xf) - 1);
                }
                if (menuStep == 3 && itemOffset + selection >= 81) {
                    selection -= 3;
                } else if (menuStep == 1 && itemOffset + selection >= 81) {
                    selection -= 2;
                } else if (menuStep == 2 && itemOffset + selection >= 83) {
                    selection--;
                } else if (menuStep == 5 && itemOffset + selection >= 81) {
                    selection--;
                }
                break;
            case 117:
                if (!flagSlotTwo) {
                    itemCount = (byte) ((byte) (currentWord >> 20 & 0xf) - 1);
                    itemOffset = (currentWord >> 24 & 0xff) + 1;
                }
                break;
            case 88:
                if (lastIndex == 98 && mode == 1) {
                    loadSequenceWithSteps(4 | (1 + level & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                }
                else if (lastIndex == 100 && mode == 1) {
                    backImage = loadBackground(colorIndex);
                }
                menuStep = 0;
                // Outside chapter 0, or in hardMode, one row from table index 91 is hidden, marked
                // by menuStep 4.
                if (chapter != 0 || hardMode) {
                    menuStep = 4;
                    itemCount = (byte) ((byte) (currentWord >> 20 & 0xf) - 1);
                }
                if (menuStep == 4 && itemOffset + selection >= 91)
                    selection--;
                break;
        }
    }

    public final void update() {
        // Kept so a change of menu type during input can play a sound at the end.
        int previousColor = colorIndex2;

        handleInput();
        if (mode == 2) {
            switch (itemOffset + selection) {
                case 2:
                    chapter = 0;
                    setState2(19);
                    break;
                case 5:
                    chapter = 4;
                    setState2(19);
                    break;
                case 9:
                    playSound(6);
                    if (!introDone) {
                        introDone = true;
                        saveGame(0);
                    }
                    regionIndex = 0;
                    menuStep = 6;
                    animationTimer = 32;
                    setState2(12);
                    needsRedraw2 = true;
                    break;
                case 12:
                    chapter = 3;
                    difficulty = 0;
                    currentKey = 1;
                    lastWord = wordMasks[currentKey];
                    setState2(19);
                    break;
                case 15:
                    setState2(19);
                    break;
                // Resets bombCount, saves and goes back to the parent menu inline, so setMenu's
                // special cases do not run.
                case 56:
                    bombCount = 0;
                    saveGame(0);
                    selection = (byte) (currentWord >> 8 & 0xf);
                    dataIndex = currentWord >> 12 & 0xff;
                    currentWord = stateWords[dataIndex];
                    itemOffset = currentWord >> 24 & 0xff;
                    itemCount = (byte) (currentWord >> 20 & 0xf);
                    colorIndex2 = (byte) (currentWord >> 4 & 0xf);
                    hintCount = 0;
                    drawCursor = selection;
                    needsRedraw2 = true;
                    break;
                case 122:
                    chapter = 5;
                    setState2(19);
                    break;
                case 119:
                    if (flagSlotTwo) {
                        selection = 0;
                        setMenu(121);
                    } else {
                        chapter = 5;
                        setState2(19);
                    }
                    break;
                case 118:
                    if (flagSlotTwo) {
                        chapter = 5;
                        setState2(19);
                    }
                    break;
                case 76:
                    setState2(-1);
                    break;
                case 42:
                    soundEnabled = !soundEnabled;
                    if (soundEnabled)
                        playSound(2);
                    else {
                        stopSound();
                    }
                    needsRedraw = true;
                    saveGame(0);
                    break;
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                    // Rows 44 to 49 give textIndex 0 to 5, and texts reload before menu 34 opens.
                    textIndex = (byte) (itemOffset + selection - 44);
                    loadTexts("/text.dat", false);
                    saveGame(0);
                    selection = 0;
                    setMenu(34);
                    break;
                case 22:
                case 23:
                case 24:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 32:
                    // Rows 22-24, 26-28 and 30-32 form three blocks of four after 21, the first of
                    // each block skipped. Row 27 gives (6 % 4) - 1 = 1 for chapter and 6 / 4 = 1
                    // for difficulty.
                    chapter = (itemOffset + selection - 21) % 4 - 1;
                    difficulty = (itemOffset + selection - 21) / 4;
                    if (!musicOn || hardMode) {
                        setState2(19);
                    }
                    else {
                        selection = 0;
                        setMenu(14);
                    }
                    break;
            }
        }
        if (colorIndex2 == 1)
            drawMainMenu();
        else if (colorIndex2 == 3 || colorIndex2 == 6)
            drawInGameConfirm(true);
        else if (colorIndex2 == 4)
            drawStats(currentWord == 3424576);
        else if (colorIndex2 == 7)
            paintCredits();
        else if (colorIndex2 == 5) {
            if (activeEntry == 674365440)
                drawChooseControls(98, 101, 102);
            else if (activeEntry == -902627328)
                drawChooseControls(202, 200, 203);
            else if (activeEntry == -718012416)
                drawChooseControls(213, 200, 210);
            else
                drawChoose();
            if (menuStep >= 9) {
                if (menuStep == 9) {
                    // The whole menu word decides which setting the confirmed row writes.
                    switch (currentWord) {
                        case 2236752:
                            hintsEnabled2 = (selection == 0);
                            break;
                        case 2237008:
                            hintsEnabled = (selection == 0);
                            break;
                        case 2237264:
                            autoSave = (selection == 0);
                            break;
                        case 4334928:
                            autoCheck = (selection / 2 == 0);
                            autoFill = (selection % 2 == 0);
                            break;
                        case 6431824:
                            level = selection;
                            break;
                        case 13857104:
                            bombCount = selection + 1;
                            break;
                    }
                    saveGame(0);
                }
                // After the choice at 9, menuStep counts one per call; on the 31st call, counting
                // the one at 9, it passes 39 and the parent menu reopens with its saved row.
                menuStep++;
                if (menuStep > 39) {
                    menuStep = 0;
                    selection = (byte) (currentWord >> 8 & 0xf);
                    setMenu(currentWord >> 12 & 0xff);
                    needsRedraw2 = true;
                }
            }
        }
        if (previousColor != colorIndex2) {
            // Opening a type-1 menu plays sound 2 unless it comes from a type-3 or type-6 menu or
            // state is 12. Otherwise sound 6 plays for types 4, 5 and 7, and for other types
            // except 3 and 6 only when the change came from an action (mode 2).
            if (colorIndex2 == 1 && previousColor != 3 && previousColor != 6 && state != 12) {
                playSound(2);
            } else {
                if (colorIndex2 == 3 || colorIndex2 == 6 || mode != 2) {
                    if (colorIndex2 != 4)
                        if (colorIndex2 != 7)
                            if (colorIndex2 != 5)
                                return;
                }
                playSound(6);
            }
        }
    }

    public final void drawMainMenu() {
        if (backImage == null)
            return;
        try {
            // A full redraw repaints background, title and buttons. Otherwise only the two 5 by 5
            // areas at y 108 and 143 are restored before panels[0] repaints.
            if (needsRedraw) {
                panels[0].setAnimation(4);
                panels[0].setPosition(66, 128);
                panels[0].visible = true;
                screenGraphics.setClip(0, 0, 132, 176);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                screenGraphics.drawImage(backImage, 0, 0, 20);
                // A low nibble above zero means the menu has a title, whose string index is the
                // entry just before the menu word.
                if ((byte) (currentWord & 0xf) > 0) {
                    sprites[6].drawString(screenGraphics, strings[stateWords[dataIndex - 1]], 66, 10, 3);
                }
                // The left button is shown only when the menu has a parent.
                if ((currentWord >> 12 & 0xff) > 0)
                    drawButtons(screenGraphics, null, strings[0], strings[1], 0);
                else
                    drawButtons(screenGraphics, null, null, strings[1], 0);
                panels[0].paint(0, 0, 0, true);
            } else {
                screenGraphics.setClip(64, 108, 5, 5);
                screenGraphics.drawImage(backImage, 0, 0, 20);
                screenGraphics.setClip(64, 143, 5, 5);
                screenGraphics.drawImage(backImage, 0, 0, 20);
                screenGraphics.setClip(0, 0, 132, 176);
                panels[0].paint(0, 0, 0, true);
            }
            // Adding itemCount keeps the index in range for a selection of -1. Row 84 is redrawn
            // every frame because it blinks or scrolls.
            int i = stateWords[itemOffset + (selection + itemCount) % itemCount] >> 24 & 0xff;
            if (needsRedraw || hintCount != 0 || i == 84) {
                screenGraphics.setClip(0, 113, 132, 30);
                if (!needsRedraw)
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                // while scrolling one extra row is drawn on each side
                for (int row = hintCount == 0 ? -1 : -2, end = hintCount == 0 ? 2 : 3; row < end; ++row) {
                    i = stateWords[itemOffset + (selection + itemCount + row) % itemCount] >> 24 & 0xff;
                    // The highlight sits on row drawCursor - selection, so during the first frame
                    // of a scroll it is on the row just left.
                    Font font = row == drawCursor - selection ? sprites[6] : sprites[8];
                    font.setColor(row == drawCursor - selection ? 0 : 4);
                    if (i == 84)
                        font.setColor(11);
                    String line = strings[i];
                    // Row 46 shows the sound setting after its label; with textIndex 2 a space
                    // goes before the colon.
                    if (i == 46)
                        line = (textIndex == 2 ? line + " : " : line + ": ") + strings[soundEnabled ? 200 : 201];
                    // The marker beside the highlighted label is drawn only once the scroll is
                    // within 2 pixels of rest.
                    boolean off = canMove && row == drawCursor - selection && Math.abs(hintCount) <= 2;
                    if (off)
                        sprites[0].drawIcon(screenGraphics, 50, 66 + font.stringWidth(line) / 2 + 4, hintCount + 128 + 10 * row - 7);
                    screenGraphics.setClip(0, 113, 132, 30);
                    // Row 84 is picked out until introDone; its marker is shown for 5 of every 10
                    // ticks.
                    if (i == 84 && !introDone) {
                        if (row == drawCursor - selection) {
                            int width = font.stringWidth(line);
                            if (animTick % 10L < 5L)
                                sprites[0].drawIcon(screenGraphics, 55, 31 + width / 2 >= 66 ? 105 : 66 + width / 2 + 4, hintCount + 128 + 10 * row - 4);
                            // labels too wide for the row scroll back and forth
                            if (31 + width / 2 >= 66) {
                                // Labels of width 70 or more do not fit the 70-pixel clip starting
                                // at x 31. centerX1 moves 2 pixels per frame and turns when the
                                // left edge reaches 35 or the right edge 97, so a 100-pixel label
                                // runs between centerX1 85 and 47.
                                centerX1 += paragraphX * 2;
                                if (paragraphX == 1 && centerX1 - width / 2 >= 35 || paragraphX == -1 && centerX1 + width / 2 <= 97)
                                    paragraphX *= -1;
                                screenGraphics.setClip(31, 113, 70, 30);
                            } else
                                centerX1 = 66;
                        } else
                            centerX1 = 66;
                        font.drawString(screenGraphics, line, centerX1, hintCount + 128 + 10 * row, 3);
                    } else
                        font.drawString(screenGraphics, line, 66, hintCount + 128 + 10 * row, 3);
                }
            }
        } catch (Exception e) {
            System.out.println("\n!!!ERROR!!! cGame_Menu::drawMainMenu::" + e);
            e.printStackTrace();
        }
    }

    public final void drawInGameConfirm(boolean plash) {
        try {
            if (needsRedraw) {
                screenGraphics.setClip(0, 0, 132, 176);
                if (plash)
                    screenGraphics.drawImage(backImage, 0, 0, 20);
                screenGraphics.setColor(0);
                // Every second line is painted black, dimming the screen behind the dialog.
                for (int i = 0; i <= 176; i += 2)
                    screenGraphics.drawLine(0, i, 132, i);
                screenGraphics.setColor(16677665);
                screenGraphics.fillRect(0, 92, 132, 74);
                screenGraphics.setColor(16777215);
                // Starting at -1 with width 134 pushes the side edges off the 132-pixel screen, so
                // only the top and bottom lines show.
                screenGraphics.drawRect(-1, 92, 134, 74);
                if ((byte) (currentWord & 0xf) > 0)
                    sprites[6].drawText(screenGraphics, strings[stateWords[dataIndex - 1]], 66, 100, 17);
                // Type 6 gets only the right-hand button.
                if (colorIndex2 == 6)
                    drawButtons(screenGraphics, sprites[6], null, strings[1], 1);
                else
                    drawButtons(screenGraphics, sprites[6], strings[12], strings[11], 1);
            }
        } catch (Exception exception) {
            System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::" + exception);
            exception.printStackTrace();
        }
    }

}
