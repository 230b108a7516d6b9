import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static final int[] palette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
            3117567, 10132122, 8124919};
    public static final int[] PROGRESS_COLORS = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419,
            16758278, 16762370};
    public static long lastTickMillis;
    public static long animTick;
    public static long elapsedMillis;
    public static Graphics g;
    public static Image backImage;
    public static int totalScore = 0;
    public int loadProgress;
    public byte phase;
    public int tipIndex;
    public static Sprite[] sprites = new Sprite[10];
    public static Panel[] panels = new Panel[10];
    public static String lastMessage;
    public static int lastKey;
    public String[] texts;
    public static Random random = new Random();
    public static int state;
    public static int nextState;
    public static boolean stateChanged;
    public static boolean backNeedsClear;
    public static boolean pauseRequested;
    public static boolean canContinue;
    public static boolean started;
    public int[] stats = {0, 0, 0, 0};
    public int total;
    public int counter;
    public int maxT;
    public int[] recordTimes = new int[9];
    public int[] recordScores = new int[9];
    public static boolean finishedInTime;
    public static boolean firstRun;
    public byte language = -1;
    public String[] languageCodes = {"EN", "DE", "FR", "IT", "PT", "ES"};
    public static final int[] TIME_LIMITS = {120, 240, 480, 180, 420, 600, 300, 600, 900};
    public static boolean sound;
    public static boolean pendingSound;
    public int menuWord;
    public byte selectedItem;
    public byte itemCount;
    public byte menuStyle;
    public int menuWordIndex;
    public int firstItemText;
    public byte option;
    public byte savedSelection;
    public byte scrollOffset;
    public byte lastSelection;
    public byte menuStep;
    public byte menuVariant;
    public byte filledCount;
    public static int mode;
    public static int level;
    public static int resultCode;
    public static boolean customBoard;
    public static boolean timedMode;
    public static boolean settingEnabled = true;
    public static int selectedAction;
    public static int goalCount;
    public int sizeCursor;
    public static boolean ready;
    public static boolean[] featureFlags = {false, false, false, false, false, false, false, false, false};
    public int extraScore;
    public String messageBody;
    public String resultText;
    public String messageLabels;
    public int textOffset;
    public static long lastInputTime;
    public boolean hintPending;
    public static int currentLevel;
    public static int keys = 0;
    public static boolean fullRedraw;

    /**
     * Runs one tick of the screen state machine. Setting stateChanged makes the next tick a
     * full-redraw tick, and most drawing states do only their background work on that tick and
     * then break.
     */
    public final void update() throws Exception {
        if (stateChanged) {
            stateChanged = false;
            backNeedsClear = true;
        }
        switch (state) {
            case 0:
                currentLevel = -1;
                setState(1);
                break;
            case 1:
                backImage = loadPackImage("/res.dat", 0);
                setState(2);
                loadProgress = 0;
                // Forces a redraw tick in state 2, so the splash image is drawn before any loading
                // step runs.
                stateChanged = true;
                break;
            case 2:
                if (backNeedsClear) {
                    g.setColor(0);
                    g.fillRect(0, 0, 132, 176);
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 132 x 176
                    // screen.
                    g.drawImage(backImage, 66, 88, 3);
                    break;
                }
                loadStep();
                if (loadProgress >= 3) {
                    loadSlot(0);
                    loadSlot(1);
                    systemInit();
                    // Clamped to 3 because later states treat 3 as the start of the loading bar.
                    loadProgress = 3;
                    setState(3);
                }
                break;
            case 3:
                {
                    // firstRun is true only when no language was stored before this run.
                    firstRun = language < 0;
                    String property;
                    // pick the language from the device locale when none is stored
                    if (language < 0 && (property = System.getProperty("microedition.locale")) != null
                            && property.length() >= 2) {
                        String code = property.substring(0, 2).toUpperCase();
                        for (byte index = 0; index < languageCodes.length; index++) {
                            if (code.equals(languageCodes[index])) {
                                language = index;
                                break;
                            }
                        }
                    }
                    // When no locale matches, language 0 is used as the default and the language
                    // menu is shown.
                    if (language < 0) {
                        language = 0;
                        setState(4);
                    } else {
                        setState(7);
                        fireEvent(0);
                    }
                    // Runs on both paths, so texts are available before state 4 or 7 draws
                    // anything.
                    loadTexts("/text.dat", true);
                    break;
                }
            case 4:
                selectedItem = 0;
                menuWordIndex = 136;
                menuWord = stateWords[menuWordIndex];
                // bits 20-23: item count, bits 24-31: text index of the first item
                itemCount = (byte) (menuWord >> 20 & 0xf);
                firstItemText = menuWord >> 24 & 0xff;
                stateChanged = true;
                setState(5);
                break;
            case 5:
                // 0x80810 is the confirm test shared by every prompt here, and 0x100000 is the
                // alternative answer in states 8 and 42.
                if ((keys & 0x80810) != 0) {
                    // The selected row becomes the language index, so the menu rows must follow
                    // the order of languageCodes.
                    language = selectedItem;
                    fireEvent(0);
                    loadTexts("/text.dat", true);
                    setState(6);
                    break;
                }
                init();
                handleSelect();
                break;
            case 6:
                setState(7);
                break;
            case 7:
                setState(8);
                stateChanged = true;
                break;
            case 8:
                if (backNeedsClear) {
                    g.setColor(12337664);
                    g.fillRect(0, 0, 132, 176);
                    sprites[6].drawString(g, texts[2], 66, 88, 33);
                    drawSoftKeys(g, sprites[6], texts[12], texts[11], 0);
                    break;
                }
                if ((keys & 0x100000) != 0) {
                    sound = false;
                    setState(9);
                    break;
                }
                if ((keys & 0x80810) != 0) {
                    sound = true;
                    setState(9);
                }
                break;
            case 9:
                setState(10);
                break;
            case 10:
                // The first entry sends the game to the menu loading screen; once loadMenuStep has
                // pushed loadProgress past 3, control moves on through state 12.
                if (loadProgress <= 3) {
                    setState(11);
                    loadProgress = 3;
                    stateChanged = true;
                    tipIndex = randomInt(11);
                    break;
                }
                // Cleared so that state 12 loads "/s.dat" in its place.
                backImage = null;
                nextState = 17;
                setState(12);
                stateChanged = true;
                stopSound();
                break;
            case 11:
                if (backNeedsClear) {
                    drawLoadingScreen(3, true);
                    break;
                }
                loadMenuStep();
                break;
            case 12:
                if (backNeedsClear) {
                    drawLoadingScreen(64, false);
                    break;
                }
                resetGameState();
                if (backImage == null) {
                    backImage = loadImage("/s.dat");
                }
                // Menu targets 17 and 18 load two sequences and target 32 loads one; any other
                // target loads nothing here.
                if (nextState != 17 && nextState != 18) {
                    if (nextState == 32) {
                        loadSequenceWithSteps(8, 536870912, "/res.dat", 7);
                    }
                } else {
                    loadSequenceWithSteps(8, 1146617856, "/res.dat", 7);
                    loadSequenceWithSteps(6, 1079508992, "/res.dat", 9);
                }
                stateChanged = true;
                setState(nextState);
                if (nextState == 18) {
                    playSound(2);
                    fullRedraw = true;
                }
                break;
            case 13:
                loadTexts("/text.dat", false);
                setState(17);
                break;
            case 14:
                // A loadProgress of exactly 8 is kept so the bar resumes from there; any other
                // value restarts the bar at 3.
                if (loadProgress != 8) {
                    loadProgress = 3;
                }
                setState(15);
                stateChanged = true;
                customBoard = mode == 4 || mode == 5;
                break;
            case 15:
                if (backNeedsClear) {
                    drawLoadingScreen(3, true);
                    break;
                }
                // loadGameStep receives false only when the chosen item's text index is 2 or 118.
                loadGameStep(firstItemText + selectedItem != 2 && firstItemText + selectedItem != 118);
                break;
            case 16:
                selectedItem = -1;
                if (mode == 3) {
                    fullRedraw = true;
                    setState(20);
                    break;
                }
                fullRedraw = true;
                setState(38);
                break;
            case 17:
                started = false;
                timedMode = false;
                selectedItem = 0;
                menuWordIndex = 1;
                menuWord = stateWords[menuWordIndex];
                menuStyle = (byte) (menuWord >> 4 & 0xf);
                scrollOffset = 0;
                if (canContinue) {
                    itemCount = (byte) (menuWord >> 20 & 0xf);
                    firstItemText = menuWord >> 24 & 0xff;
                } else {
                    // without a game to continue the first item is skipped
                    itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
                    firstItemText = (menuWord >> 24 & 0xff) + 1;
                }
                lastSelection = selectedItem;
                setState(18);
                stateChanged = true;
                pendingSound = true;
                fullRedraw = true;
                break;
            case 18:
                updateMainMenu();
                if (pendingSound) {
                    pendingSound = false;
                    playSound(2);
                }
                break;
            case 19:
                playSound(6);
                setState(14);
                break;
            case 20:
                prepareGame();
                firstRun = false;
                started = true;
                stateChanged = true;
                setState(21);
                break;
            case 21:
                // TIME_LIMITS is indexed by mode + level * 3, so mode and level must each stay in
                // 0..2 (mode 1, level 2 gives index 7, 600 s). There is no break after the time-up
                // branch, so updateGame still runs on that tick.
                if (timedMode && TIME_LIMITS[mode + level * 3] * 1000 - elapsedMillis <= 0L) {
                    finishedInTime = false;
                    // Clamping to the limit makes the result screen show the limit itself rather
                    // than the few milliseconds past it.
                    elapsedMillis = TIME_LIMITS[mode + level * 3] * 1000;
                    setState(41);
                } else if (((keys & 0x80000) != 0 || pauseRequested) && featureFlags[5]) {
                    setState(26);
                    break;
                }
                updateGame();
                // Any key press resets the idle timer and skips the hint check for this tick.
                if (keys != 0) {
                    lastInputTime = elapsedMillis;
                    break;
                }
                // after five idle seconds the pending hint is shown once
                if ((elapsedMillis - lastInputTime) / 1000L > 5L && hintPending) {
                    // Because of the integer division the test passes only from 6000 ms of idle
                    // time on.
                    lastInputTime = elapsedMillis;
                    fireEvent(2);
                    hintPending = false;
                }
                break;
            case 22:
                if (mode == 4) {
                    setState(41);
                    break;
                }
                setState(35);
                break;
            case 26:
                selectedItem = 0;
                menuWordIndex = 79;
                menuWord = stateWords[menuWordIndex];
                firstItemText = menuWord >> 24 & 0xff;
                itemCount = (byte) (menuWord >> 20 & 0xf);
                menuStyle = (byte) (menuWord >> 4 & 0xf);
                menuStep = 0;
                menuVariant = 0;
                // The pause menu is trimmed from the end by mode. Mode 3 drops 3 rows below 81
                // filled and 1 row otherwise, modes 4 and 5 drop 2 rows, and other timed games
                // drop 1 row.
                if (mode == 3 && filledCount < 81) {
                    menuVariant = 3;
                    itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 3);
                } else if (mode == 3) {
                    menuVariant = 2;
                    itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
                } else if (mode != 4 && mode != 5) {
                    if (timedMode) {
                        menuVariant = 5;
                        itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 1);
                    }
                } else {
                    menuVariant = 1;
                    itemCount = (byte) ((byte) (menuWord >> 20 & 0xf) - 2);
                }
                setState(27);
                setFlag(0, false);
                stateChanged = true;
                break;
            case 27:
                updatePauseMenu();
                break;
            case 28:
                if (isTransitionDone(false)) {
                    // Flag 0 is restored unless action 2 was chosen, and a resultCode of 16 always
                    // leaves it off.
                    setFlag(0, selectedAction != 2);
                    if (resultCode == 16) {
                        setFlag(0, false);
                    }
                    stateChanged = true;
                    setState(21);
                }
                break;
            case 32:
                selectedItem = savedSelection;
                menuWordIndex = 59;
                menuWord = stateWords[menuWordIndex];
                firstItemText = menuWord >> 24 & 0xff;
                itemCount = (byte) (menuWord >> 20 & 0xf);
                menuStyle = (byte) (menuWord >> 4 & 0xf);
                menuStep = 0;
                setState(33);
                stateChanged = true;
                break;
            case 33:
                handleInGameAction();
                break;
            case 34:
                if (isTransitionDone(false)) {
                    setState(32);
                }
                break;
            case 35:
                {
                    int seconds = (int) (elapsedMillis / 1000L);
                    if (mode == 3) {
                        setMessageTitle(texts[159], 6);
                    } else {
                        setMessageTitle(texts[63] + texts[66 + randomInt(5)], 6);
                    }
                    messageBody = "^^" + formatTime((long) seconds) + (timedMode ? "" : "^^^^" + maxT) + "^^^^"
                            + (total == 0 ? 0 : counter * 100 / total) + '%';
                    messageLabels = texts[75] + (timedMode ? "" : ":^^^^" + texts[80]) + ":^^^^" + texts[82] + ":";
                    stateChanged = true;
                    setState(36);
                    break;
                }
            case 36:
                if (backNeedsClear) {
                    g.setClip(0, 0, 132, 176);
                    drawBackground();
                }
                textManager();
                drawMessageBox(7, 15, 118, 42, 0);
                drawSoftKeys(g, null, null, texts[1], 0);
                if ((keys & 0x80810) != 0) {
                    setState(37);
                }
                break;
            case 37:
                setState(47);
                break;
            case 38:
                if (loadProgress <= 10) {
                    loadProgress++;
                    drawLoadingScreen(3, true);
                    break;
                }
                stateChanged = true;
                if (mode == 4) {
                    setMessageTitle(texts[112], 6);
                    messageBody = texts[113];
                    messageLabels = null;
                } else if (mode == 5) {
                    setMessageTitle(texts[161], 6);
                    messageBody = texts[113];
                    messageLabels = null;
                } else {
                    if (timedMode) {
                        // the '$' in the text is replaced by the time limit in minutes
                        int indexOf = texts[165].indexOf('$');
                        // The limit is shown in whole minutes, so 480 s becomes 8.
                        setMessageTitle(texts[165].substring(0, indexOf) + TIME_LIMITS[mode + level * 3] / 60
                                + texts[165].substring(indexOf + 1), 6);
                    } else {
                        setMessageTitle(texts[73], 6);
                    }
                    messageBody = "^^" + Board.width + " X " + Board.height + "^^^^" + texts[mode + 33] + "^^^^"
                            + (timedMode ? TIME_LIMITS[mode + level * 3] / 60 : goalCount) + (timedMode ? ":00" : "");
                    messageLabels = texts[72] + ":^^^^" + texts[74] + ":^^^^" + texts[timedMode ? 75 : 51] + ":";
                }
                setState(39);
                break;
            case 39:
                if (backNeedsClear) {
                    g.setClip(0, 0, 132, 176);
                    drawBackground();
                }
                textManager();
                drawPreview();
                drawMessageBox(7, 15, 118, 42, 2);
                drawSoftKeys(g, null, null, texts[1], 0);
                if ((keys & 0x80810) != 0) {
                    setState(40);
                }
                break;
            case 40:
                // Custom boards go through the size picker in states 44-46 before the game is
                // prepared.
                setState(customBoard ? 44 : 20);
                break;
            case 41:
                if (timedMode && !finishedInTime) {
                    setMessageTitle(texts[164], 6);
                    playSound(1);
                } else {
                    setMessageTitle(texts[mode == 4 ? 120 : 71], 6);
                }
                messageBody = null;
                messageLabels = null;
                stateChanged = true;
                setState(42);
                break;
            case 42:
                if (backNeedsClear) {
                    g.setClip(0, 0, 132, 176);
                    drawBackground();
                }
                textManager();
                drawMessageBox(7, 15, 118, 42, 4);
                drawSoftKeys(g, sprites[6], texts[12], texts[11], 0);
                if ((keys & 0x80810) != 0) {
                    stopSound();
                    // With firstItemText at -1 and selectedItem at 0 the sum checked in state 15
                    // is -1, which is neither 2 nor 118, so loadGameStep receives true.
                    firstItemText = -1;
                    selectedItem = 0;
                    setState(14);
                    break;
                }
                if ((keys & 0x100000) != 0) {
                    stopSound();
                    setState(43);
                }
                break;
            case 43:
                setState(10);
                break;
            case 44:
                setMessageTitle(texts[126], 6);
                messageBody = texts[125];
                messageLabels = null;
                // The size picker always opens at 8 x 8.
                Board.height = 8;
                Board.width = 8;
                sizeCursor = 0;
                setState(45);
                stateChanged = true;
                break;
            case 45:
                {
                    if ((keys & 0x80810) != 0) {
                        // The bar restarts at 3 and state 46 counts it up to 8 before handing over
                        // to state 15.
                        loadProgress = 3;
                        stateChanged = true;
                        setState(46);
                    } else if ((keys & 0x101) != 0) {
                        // board sizes cycle through 6..10
                        if (sizeCursor == 0) {
                            // Wraps upward through 6..10: width 8 becomes 9, and width 10 becomes
                            // 6 + 5 % 5 = 6.
                            Board.width = 6 + (Board.width - 6 + 1) % 5;
                        } else {
                            Board.height = 6 + (Board.height - 6 + 1) % 5;
                        }
                    } else if ((keys & 0x4002) != 0) {
                        if (sizeCursor == 0) {
                            // Wraps downward: width 8 becomes 6 + 6 % 5 = 7, and width 6 becomes 6
                            // + 4 = 10.
                            Board.width = 6 + (Board.width - 2) % 5;
                        } else {
                            Board.height = 6 + (Board.height - 2) % 5;
                        }
                    } else if ((keys & 0x404) != 0) {
                        sizeCursor = 0;
                    } else if ((keys & 0x1008) != 0) {
                        sizeCursor = 1;
                    }
                    if (backNeedsClear) {
                        drawBackground();
                    }
                    drawMessageBox(7, 15, 118, 42, 2);
                    // Alternates between 0 and 1 every 3 animation ticks, nudging the arrows by
                    // one pixel.
                    int bounce = (int) (animTick / 3L % 2L);
                    g.setColor(16677665);
                    fillRectangle(g, 23, 111, 60, 30);
                    sprites[6].drawString(g, String.valueOf(Board.width), 30, 124, 17);
                    sprites[6].drawString(g, "X", 50, 124, 17);
                    sprites[6].drawString(g, String.valueOf(Board.height), 70, 124, 17);
                    sprites[0].drawFrame(g, 31, sizeCursor == 0 ? 30 : 70, 116 - bounce);
                    sprites[0].drawFrame(g, 33, sizeCursor == 0 ? 30 : 70, 135 + bounce);
                    if (sizeCursor == 0) {
                        sprites[0].drawFrame(g, 32, 36 + bounce, 128);
                    } else {
                        sprites[0].drawFrame(g, 34, 60 - bounce, 128);
                    }
                    drawSoftKeys(g, sprites[6], null, texts[160], 0);
                    break;
                }
            case 46:
                if (loadProgress < 8) {
                    loadProgress++;
                    drawLoadingScreen(3, true);
                    break;
                }
                loadProgress = 8;
                stateChanged = true;
                setState(15);
                break;
            case 47:
                stateChanged = true;
                if (resultText == null) {
                    setState(49);
                    break;
                }
                messageBody = resultText;
                playSound(0);
                setState(48);
                break;
            case 48:
                g.setClip(0, 0, 132, 176);
                drawBackground();
                if (timedMode) {
                    drawBox(58, 91, 16677665);
                    sprites[6].drawWrapped(g, messageBody, 66, 83, 3);
                } else {
                    drawBox(58, 78, 16677665);
                    sprites[6].drawWrapped(g, messageBody, 66, 93, 3);
                }
                drawResultPanel(g);
                drawResultDetails();
                drawSoftKeys(g, null, null, texts[1], 0);
                if (timedMode) {
                    g.setColor(16677665);
                    fillRectangle(g, 46, 104, 50, 35);
                    panels[2].draw(0, 0, 0, true);
                }
                if ((keys & 0x80810) != 0) {
                    setState(49);
                }
                break;
            case 49:
                finishedInTime = true;
                // Mode 3 returns to the menu path through state 10; other modes go on to the
                // end-of-game prompt.
                setState(mode == 3 ? 10 : 41);
                break;
            default:
                setState(-1);
                break;
        }
        // backNeedsClear is true for just the one tick after stateChanged, so every "draw only"
        // branch above runs once per state entry. pauseRequested is consumed on every tick.
        backNeedsClear = false;
        pauseRequested = false;
    }

    /**
     * Layout 0 places the labels on the bottom row (y 175); any other layout raises them to y 165.
     * font may be null only when the label equals texts[0] on the left or texts[1] on the right,
     * which are drawn as icons.
     */
    public final void drawSoftKeys(Graphics graphics, Sprite font, String leftLabel, String rightLabel, int layout) {
        int y;
        if (layout == 0) {
            y = 175;
        } else {
            y = 165;
        }
        if (leftLabel != null) {
            if (leftLabel.equals(texts[0]) && font == null) {
                sprites[0].drawFrame(graphics, 51, 1, y);
            } else {
                // Anchor 36 is BOTTOM | LEFT and anchor 40 below is BOTTOM | RIGHT, so the labels
                // hug the two lower corners.
                font.drawString(graphics, leftLabel, 1, y, 36);
            }
        }
        if (rightLabel != null) {
            if (rightLabel.equals(texts[1]) && font == null) {
                sprites[0].drawFrame(graphics, 52, 122, y);
                return;
            }
            font.drawString(graphics, rightLabel, 131, y, 40);
        }
    }

    /**
     * Background and texts are drawn only on redraw ticks, while the progress bar is repainted on
     * every call.
     */
    public final void drawLoadingScreen(int textIndex, boolean showProgress) {
        if (backNeedsClear) {
            g.setClip(0, 0, 132, 176);
            g.setColor(12337664);
            g.fillRect(0, 0, 132, 176);
            sprites[6].setStyle(0);
            sprites[6].drawString(g, texts[textIndex], 66, 156, 17);
            if (showProgress) {
                sprites[6].drawString(g, texts[24], 66, 25, 17);
                sprites[6].drawWrapped(g, texts[13 + tipIndex], 66, 88, 3);
            }
        }
        if (showProgress) {
            // The bar starts at 3, or at 8 once a game has started in modes 4, 5 or 6, matching
            // where states 14 and 46 leave loadProgress.
            int start = mode != 4 && mode != 5 && mode != 6 || !started ? 3 : 8;
            // The bar fills 9 segments over loadProgress start..11. With start 3 and progress 7,
            // (7 - 3) * 9 / 8 = 4 segments; with start 8 and progress 10, 2 * 9 / 3 = 6. A
            // progress above 11 would give more than 9 and run past PROGRESS_COLORS.
            int filled = (loadProgress - start) * 9 / (11 - start);
            if (backNeedsClear && showProgress && filled == 9) {
                // The tip rotates only on a redraw tick with a full bar. The modulo keeps tipIndex
                // in 0..10, so texts[13 + tipIndex] stays within texts 13..23.
                tipIndex = (tipIndex + 1) % 11;
            }
            // Each segment is 14 px wide starting at x 3, so 9 segments end at x 129 inside the
            // 132 px width.
            for (int step = filled - 1; step >= 0; step--) {
                g.setColor(PROGRESS_COLORS[step]);
                g.fillRect(3 + 14 * step, 166, 14, 10);
                g.fillTriangle(3 + 14 * (step + 1), 166, 3 + 14 * (step + 1), 176, 3 + 14 * (step + 1) + 0, 176);
                sprites[6].drawString(g, "" + (step + 1), (step == 0 ? 9 : 7) + 14 * step, 168, 20);
            }
        }
    }
}
