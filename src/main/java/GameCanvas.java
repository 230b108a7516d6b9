/*
 * Runs a game on a 132 x 176 full-screen canvas. run loops on its own thread, calling repaint
 * roughly every 66 ms, and each paint performs one tick through mainLoop, a switch on the static
 * state that steps through loading, language and sound prompts, menus, play and result screens.
 * Menus are packed int words in script, and their bit fields give the first item, the item count,
 * the parent and the type; handleInput and setMenu walk these words, while updateMainMenu,
 * updateInGameMenu and handleInGameAction act on the chosen item. Play in state 21 goes through
 * drawScene: updateGame runs a second state machine on eventCode, set by setEventState, and the
 * grid is then scrolled and rendered from Board into the offscreen boardImage. Pack files supply
 * the fonts, panels and sound buffers, and one 991-byte record holds settings, statistics and two
 * game slots.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run can drive the frame loop, and PlayerListener so playerUpdate can drop
 * a music player once it stops. Nearly all state is static and shared by the methods below, so
 * their call order matters more than their arguments.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Colours used directly as RGB values. Entry 0 fills the plain background, message boxes and
     * bar lines; entry 1 outlines the message box.
     */
    public static final int[] palette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
            3117567, 10132122, 8124919};
    // Five entries per background: dark, mid, light and highlight colours, then the font palette value
    public static final int[] bgColors = {5000268, 10329501, 13290186, 16772275, 9, 5337128, 10800239, 13493168,
            16626615, 7, 5000268, 10329501, 13290186, 16626615, 7, 9650181, 16289347, 16499096, 16772275, 7, 7480870,
            13528429, 14987183, 16772275, 9, 7622436, 13672811, 15059886, 16772275, 9, 748429, 4900337, 10280952,
            16773632, 5, 7807307, 13920156, 15183049, 16773632, 6, 743309, 4893681, 10277368, 16773632, 5, 2636400,
            7309004, 11582947, 16773632, 5, 4157480, 9227375, 12641200, 16626615, 7, 2243958, 6851283, 11321319,
            16773632, 5, 6762829, 12614559, 14464970, 16772275, 6};
    /**
     * One colour per loading-bar segment. drawLoadingScreen reads entries 0 to filled - 1, so
     * filled must not exceed the 9 entries.
     */
    public static final int[] progressColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419,
            16758278, 16762370};
    /**
     * Indexed by colorIndex in drawCursorSprite. Its 13 entries match the 0..12 range that
     * pickBackground draws through randomInt(13).
     */
    public static final int[] cursorColors = {16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189,
            16765440, 16721189, 16721189, 16721189, 16711902, 16721189};
    /**
     * Taken at the start of each pass of run. It serves both the play-time update and the 66 ms
     * frame wait that follows.
     */
    public static long lastTickMillis;
    /**
     * Counts the loop passes made while not paused. Drawing code reads it modulo small numbers to
     * make things blink, bounce and cycle frames.
     */
    public static long animTick;
    /**
     * Play clock in milliseconds. run advances it only in state 21, unpaused, when eventCode has a
     * bit of 0x13 and selectedAction is 0. It is saved as whole seconds.
     */
    public static long elapsedMillis;
    /**
     * Graphics of the current paint call, kept static so every drawing method can reach it. It is
     * valid only while paint runs.
     */
    public static Graphics screenGraphics;
    /**
     * Offscreen image of the whole grid, created in advanceStage from boardPixelWidth and
     * boardPixelHeight. Cells are drawn into it and the visible window is copied to the screen.
     */
    public static Image boardImage;
    public static Graphics boardGraphics;
    /**
     * Current full-screen background. Several screens set it to null and have it reloaded through
     * state 12, loadBackground or the chooser phases.
     */
    public static Image backImage;
    public static Board gameBoard = new Board();
    /**
     * Track to restart in showNotify. hideNotify records it from currentTrack.
     */
    public static int resumeTrack = -1;
    /**
     * Decremented in checkCheats while its low byte is positive. A completed key sequence masks it
     * with 0x10a.
     */
    public static int cooldown = 0;
    /**
     * Set by the key bit 0x40000, which keyToMask gives for '#', but only in states 18 and 21.
     * Later presses must then follow one of the sequences in keyMasks.
     */
    private static boolean cheatArmed;
    /**
     * One toggle per key sequence. checkCheats flips a toggle when its sequence completes, and
     * applies and clears it in states 18 and 21.
     */
    private static boolean[] cheatToggles = {false, false, false, false};
    // Key sequences that toggle the cheats handled in applyCheat
    private int[][] keyMasks = {{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096}, {32768, 32768, 8192}};
    /**
     * Derived from keyMasks, so adding a sequence needs a matching cheatToggles entry and a case in
     * applyCheat.
     */
    private int keyMaskCount = keyMasks.length;
    /**
     * Stays -1 until the first key after arming picks the sequence whose first mask matches that
     * key.
     */
    private static int cheatSequence = -1;
    /**
     * Position within the chosen sequence. The next key press must match
     * keyMasks[cheatSequence][cheatStep].
     */
    private static int cheatStep = 0;
    /**
     * Step counter shared by loadStepInit, loadStepResources, advanceStage and the loading bar.
     * What a value means depends on which of these is running.
     */
    public int loadProgress;
    /**
     * Chosen font variant for /fntp.dat. The loaders turn it into variant 1 + digitStyle, and it
     * is stored as settings byte 6.
     */
    public byte digitStyle;
    /**
     * Selects which of the 11 hint texts from texts[13] the loading screen shows. It advances
     * whenever the bar is full on a redraw tick.
     */
    public int tipIndex;
    /**
     * Ten glyph sets, with slot numbers fixed by the load calls. Drawing code uses slot 0 for icon
     * frames, 4 for cell digits, 5 for clue sums and 6 to 9 for text.
     */
    public static Font[] fonts = new Font[10];
    /**
     * Animated sprites built over the font in the same slot. panels[0] follows the cursor and menu
     * markers, panels[1] is the message-box button, panels[2] shows per-size frames, and panels[3]
     * plays from /win.dat.
     */
    public static Sprite[] panels = new Sprite[10];
    /**
     * Stream over the open pack. packPos counts the bytes consumed from its start.
     */
    public static InputStream resourceStream;
    /**
     * Name of the open pack, compared with == in packInit. Equal string literals are the same
     * object, so repeated calls with a literal take the shortcut.
     */
    public static String currentPack;
    /**
     * Entry count read from the two header bytes.
     */
    public static int packCount;
    /**
     * Start offset of each entry, counted from the end of the header.
     */
    public static int[] packOffsets;
    /**
     * Two count bytes plus four bytes per offset; packOpen adds this to every entry offset.
     */
    public static int packHeaderSize;
    /**
     * Size of each entry, taken as the gap to the next entry's offset.
     */
    public static int[] packSizes;
    /**
     * Bytes consumed from the start of the stream. packOpen compares it with a target to decide
     * between a forward skip and a rewind.
     */
    public static int packPos;
    /**
     * True when the stream supports mark and reset, so a backward seek can rewind without
     * reopening the resource.
     */
    public static boolean canReset;
    // localization strings
    public String[] texts;
    /**
     * 0 picks a random background; any other value is one more than the chosen background index.
     * Stored as settings byte 7.
     */
    public int bgOption;
    /**
     * Background index chosen by pickBackground, 0 to 12. It selects the bgColors group and the
     * cursor colour.
     */
    public int colorIndex;
    /**
     * Shared generator for backgrounds, start hints, message choices and confetti.
     */
    public static Random random = new Random();
    /**
     * Screen state dispatched by mainLoop. The value -1 ends the loop in run.
     */
    public static int state;
    /**
     * Target state that loading state 12 enters next. updateGame also sets it to 27 to make
     * drawScene stop for the tick.
     */
    public static int nextState;
    /**
     * Set by any code that wants the next tick to repaint fully. mainLoop turns it into
     * needsRedraw at the start of a tick.
     */
    public static boolean redrawRequested;
    /**
     * True for a single tick. Drawing code paints static parts only when it is set.
     */
    public static boolean needsRedraw;
    /**
     * Set while the canvas is hidden. paint draws nothing and run neither counts time nor
     * repaints.
     */
    public static boolean paused;
    /**
     * Set by showNotify and cleared at the end of every mainLoop tick. It opens the pause menu in
     * state 21 and resets some menus to row 0.
     */
    public static boolean pauseRequested;
    /**
     * True when the record's slot at 301 holds a game. It controls whether the main menu shows its
     * first item and whether level rows ask before starting.
     */
    public static boolean savedGameExists;
    /**
     * True when the slot at 646 holds a game of mode 5 or above. It changes the custom-game rows
     * 118 and 119.
     */
    public static boolean savedCustomGameExists;
    /**
     * Set when play starts in state 20 and cleared at the main menu. The choosers drop and reload
     * the background only while it is false.
     */
    public static boolean started;
    // bit set of cells already counted as correct
    public int[] countedCells = {0, 0, 0, 0};
    /**
     * Number of cells to fill in the current puzzle. It is the denominator of the percentage shown
     * after a solve.
     */
    public int total;
    /**
     * Cells whose first correct entry has been counted. Each cell is counted at most once, through
     * countedCells.
     */
    public int correctCount;
    /**
     * Hint purchases in the current game, shown in the summary and stored in lastHints after a
     * solve.
     */
    public int hintsBought;
    /**
     * First of eight per-slot statistic arrays. Record section 1 writes them as eight ints per
     * slot, in the order playTimes, gamesPlayed, gamesSolved, bestTimes, solveTimes, lastHints,
     * avgScores, timedSolves.
     */
    public int[] gamesPlayed = new int[9];
    public int[] gamesSolved = new int[9];
    /**
     * Indexed by gameMode + 3 * boardSize.
     */
    public int[] bestTimes = new int[9];
    /**
     * Seconds of play per slot. drawTimer adds to it each time the shown second changes.
     */
    public int[] playTimes = new int[9];
    /**
     * Sum of solve times per slot. drawStats divides it by gamesSolved for the average.
     */
    public int[] solveTimes = new int[9];
    /**
     * Hints bought in the latest solved game of each slot.
     */
    public int[] lastHints = new int[9];
    /**
     * Running mean of the percentage of cells first entered correctly, updated on each solve.
     */
    public int[] avgScores = new int[9];
    /**
     * Count of solves in timed mode per slot. Each board size's award needs all three of its slots
     * to be non-zero.
     */
    public int[] timedSolves = new int[9];
    /**
     * Cleared when the clock runs out in state 21, so state 41 shows the time-up text. Set again
     * in state 49.
     */
    public static boolean finishedInTime;
    /**
     * True when no language was stored at startup. pickBackground then uses background 0 until the
     * first game starts.
     */
    public static boolean firstRun;
    /**
     * Bit set tested with Board.bitMasks. Masks 1 to 6 unlock backgrounds 7 to 12, and the other
     * masks record level and time-trial awards.
     */
    public int achievements;
    /**
     * -1 until a language is stored or chosen. It indexes languageCodes and selects the /text.dat
     * entry.
     */
    public byte language = -1;
    /**
     * Compared with the first two letters of microedition.locale after they are uppercased.
     */
    public String[] languageCodes = {"EN", "DE", "FR", "IT", "PT", "ES"};
    /**
     * Values are gameMode * 3 + boardSize. Solving the level at levelOrder[n], for n 0 to 5, sets
     * achievement mask n + 1; levelOrder[6] sets mask 7.
     */
    public static final int[] levelOrder = {9, 6, 4, 7, 2, 8, 5};
    /**
     * Seconds allowed per timed game. The index is gameMode + boardSize * 3, the same one the
     * nine per-mode statistics arrays use.
     */
    public static final int[] timeLimits = {120, 240, 480, 180, 420, 600, 300, 600, 900};
    /**
     * Sound setting. playMusic does nothing while it is off.
     */
    public static boolean soundEnabled;
    /**
     * Asks state 18 to play track 2 on its next tick. handleInput also sets it when a sideways
     * choice changes.
     */
    public static boolean pendingSound;
    /**
     * Set the first time item 9 is chosen and saved with the settings. It stops the marker and
     * marquee treatment of row 84.
     */
    public static boolean linkVisited;
    /**
     * Descriptor of the current menu, taken from script[menuWordIndex]; setMenu describes its
     * fields.
     */
    public int menuWord;
    /**
     * Script entry of the item last confirmed. Bits 16-23 give its target menu and bits 12-15 the
     * row inside it, and the choosers compare the whole value with fixed entries.
     */
    public int activeEntry;
    /**
     * Row in the current menu. Chooser and statistics screens also use it as their choice index.
     */
    public byte selection;
    /**
     * Visible rows of the current menu, bits 20-23 of menuWord minus any hidden rows.
     */
    public byte itemCount;
    /**
     * Menu type from bits 4-7 of menuWord. It decides how handleInput navigates and which drawing
     * method runs.
     */
    public byte menuStyle;
    /**
     * Index in script of the current menu word. The item list starts at itemOffset instead.
     */
    public int menuWordIndex;
    /**
     * Script index of the first item. itemOffset + selection names the chosen item in every action
     * switch.
     */
    public int itemOffset;
    /**
     * Result of the last handleInput call, read by the update methods and by setMenu's cases.
     */
    public byte inputResult;
    /**
     * Row chosen on the link screen. It indexes serverUrls, and values below 3 select /IGP.dat
     * entries.
     */
    public byte regionIndex;
    /**
     * Pixel offset of the type-1 menu scroll animation; the halving is explained in handleInput.
     */
    public byte scrollOffset;
    /**
     * Row that keeps the highlight during a scroll. It trails selection for the first half of the
     * animation.
     */
    public byte lastSelection;
    /**
     * Open step of animateMenu, 0 to 4. The box clip grows by a quarter of the screen per step.
     */
    public byte subState;
    /**
     * Phase counter whose meaning depends on the menu. 1 to 5 mark hidden pause rows, 6 to 8 are
     * reload phases of the choosers and link screen, and 9 to 39 are the confirmation blink.
     */
    public byte menuStep;
    /**
     * Application property keys, replaced by their values while loading. Indexed by regionIndex in
     * handleInGameAction, so regionIndex must stay within 0..3.
     */
    public static String[] serverUrls = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
    /**
     * Set by drawLinkScreen when the property for regionIndex is present, not empty and not "no".
     */
    public static boolean linkAvailable;
    /**
     * Segment count of the paged text, from findSegments.
     */
    public int itemTotal;
    /**
     * First segment on the current page. turnPage moves it in steps of linesPerPage.
     */
    public int firstLine = 0;
    /**
     * Segments per page, set by setPagedText.
     */
    public int linesPerPage;
    /**
     * Asks the next draw of the paged text area to repaint it once.
     */
    public boolean boxDirty;
    /**
     * Start offsets of the segments of the paged text, filled by findSegments. A text must split
     * into at most 40 segments.
     */
    public short[] lineStarts = new short[40];
    /**
     * Set by checkItemLock for the current row. A locked row shows a marker and its type-5 confirm
     * is skipped.
     */
    public static boolean itemLocked;
    /**
     * Menu table read by index. The code reads bits 24-31 of an entry as a text index, bits 20-23
     * as a count and bits 4-7 as a type, and in item entries bits 16-23 as a target menu and bits
     * 12-15 as a row.
     */
    public static int[] script = {0, 45092624, 419491840, 437321728, -1356791808, 453046272, 477429760, 977534976,
            488767488, 1409347584, 508125184, 525008896, 536932352, 205, 253759288, 184610816, 201388032, 305139984,
            605356032, 622395392, 639434752, 372314128, 553709568, 570486784, 587264000, 439423248, 553709568,
            570486784, 587264000, 506532368, 553709568, 570486784, 587264000, 305140240, 595596816, 657129472,
            674365440, -902627328, -718012416, 691339264, 708182016, 725024768, 771813376, 744628240, 83947520,
            151056384, 100724736, 117501952, 167833600, 134279168, 2236752, 2237008, 2237264, 6431824, 4334928,
            941762064, 738258944, 758775808, 13857104, 4198176, 57, 1042288392, 788590592, 805367808, 209, 1109397304,
            184610816, 201388032, 1159730448, 994508800, 1011351552, 9715776, 3424576, 6256, 65, 1277172024, 184610816,
            201428992, 57, 1349521160, 788590592, 939585536, 1819148288, 1836187648, 492306432, 811991040, 527040512,
            29, 1500836872, 788590592, 677380096, -899612672, 694288384, 711131136, 727973888, 771813376, 2457936,
            2458192, 6652752, 4555856, 13993296, 61, 1730475320, 184610816, 206524416, 62, 1797584440, 184610816,
            206528512, 110, 1864692280, 184610816, 206512128, 71, 1931801400, 184610816, 206516224, 1981813776,
            419491840, 1828777984, 163, 2049397048, 184610816, 208998400, 197, 2114981736, 18685952, 198, -2129653912,
            18944000, 199, -2079322264, 18948096, 595394560, 629145600, 646119424, 744492816};
    /**
     * Index into sceneData of the current tutorial step. 81 or more means the tutorial is over and
     * normal controls apply.
     */
    public byte tutorialStep;
    /**
     * sceneData[tutorialStep]. The code reads bits 24-31 as a text index, 20-23 as the count of
     * following words, 16-19 as the command type and 8-15 as the next step.
     */
    public int lastWord;
    /**
     * Set once the tutorial has seen a value typed at step 53 or 55. enterValue clears it in mode
     * 3.
     */
    public boolean entered;
    /**
     * Tutorial script read by updateTutorial and drawTutorial. Each step word is followed by as
     * many words as its bits 20-23 give.
     */
    public static int[] sceneData = {0, -2147483136, -2130705664, -2113928192, -2097150720, -2078275584, 20120064,
            36897280, -2062546432, 1073741824, -2045768704, 1073745152, -2028990976, 1073744896, -2011164416,
            1209076736, 308365856, -1994386432, 1212222720, 409639648, -1979706112, -1956635648, 1211304960, 385061696,
            70320400, 87228688, 70451488, 87097632, -1939856640, 1213336832, 447985488, 87097616, 88211728, 87163168,
            88146208, -1928321792, 87097600, -1910495232, 70451456, 88211712, -1891619584, 1211305216, 384072288,
            54657536, 88211712, -1877987584, 54591744, -1861209856, 1397751808, -1842137856, 1397751808, 839909376,
            643825664, -1827522304, 692060160, -1793967872, 692060160, -1778370048, -1743766528, 1682964480,
            -1728037632, 890257152, 1914699776, -1711259648, 890257920, Integer.MIN_VALUE, 1527792640, -1879048192,
            1544570368, -1879048192, -1694480640, -1676392192, 843055104, -1660794368, -752857856, 69337856, 36766464,
            -738177536, -1761587456, -1644146688, 0, 0};
    /**
     * 0 makes paintCredits set up page 0 and request a redraw; 1 draws and turns pages.
     */
    public int creditsState;
    /**
     * Page number in paintCredits, and also the marquee direction, 1 or -1, in drawMainMenu.
     */
    public int menuPage = 1;
    /**
     * Centre x of the scrolling label on row 84. It is reset to 66 when the label fits or is not
     * highlighted.
     */
    public int marqueeX;
    /**
     * Text of the current credits page.
     */
    public String pageText;
    /**
     * Credits line table of style, start and end triples, built by paintCredits.
     */
    public int[] lineOffsets;
    /**
     * Number of credits lines, one per triple.
     */
    public int lineCount;
    /**
     * Y offset of each credits line inside its centred block.
     */
    public int[] lineYs;
    /**
     * 0 to 2 are the modes with statistics, 3 runs the sceneData tutorial, 4 and 5 edit a grid,
     * and 6 plays a grid built in mode 5.
     */
    public static int gameMode;
    /**
     * 0 to 2, set by level menus 21, 25 and 29 or by the level rows. Together with gameMode it
     * gives the statistics slot.
     */
    public static int boardSize;
    /**
     * X position of each column inside boardImage, 2 + 12 * column.
     */
    public short[] columnX;
    /**
     * Y position of each row inside boardImage, 2 + 12 * row.
     */
    public short[] rowY;
    /**
     * Full grid size in pixels, including lines and margin; layoutBoard shows the formula.
     */
    public int boardPixelWidth;
    public int boardPixelHeight;
    /**
     * Screen position of the view window.
     */
    public int boardX;
    public int boardY;
    /**
     * Play sub-state, a single bit (1, 2, 4 up to 1024), so drawing code can test groups of states
     * with masks.
     */
    public static int eventCode;
    /**
     * eventCode before the last setEventState. Cancelling the hint dialog returns to it.
     */
    public static int prevEventCode;
    /**
     * Nibble, 0 to 3, that the next note digit goes to. In edit mode, values 0-1 fill the low byte
     * and 2-3 the high byte. It is reset after slot 3.
     */
    public static int noteSlot;
    /**
     * Masks and shifts pair by index: nibbleMasks[k] equals 15 << nibbleShifts[k], covering
     * four 4-bit fields of a 16-bit value, the four notes packed into a cell value. Entry k covers
     * bits 4k to 4k + 3.
     */
    public static final int[] nibbleMasks = {15, 240, 3840, 61440};
    public static final int[] nibbleShifts = {0, 4, 8, 12};
    /**
     * Set when entry was armed without directEntry. The next digit key fills the cell.
     */
    public static boolean entryPending;
    /**
     * Asks drawScene to recompute the clue numbers after this tick's drawing.
     */
    public static boolean cluesDirty;
    /**
     * When true, a digit key enters at once. When false, the bits 0x810 first arm entryPending.
     */
    public static boolean directEntry = true;
    /**
     * True while a grid is built in modes 4 and 5. It switches the input, drawing and clue updates
     * to edit behaviour.
     */
    public static boolean editingBoard;
    /**
     * Play against timeLimits. It hides hints and the hint box and is not saved to a slot.
     */
    public static boolean timedMode;
    /**
     * In mode 0, shows the hint box on Board.hintCell. Start hints are revealed only while it is
     * off.
     */
    public static boolean hintsEnabled;
    /**
     * When off, advanceStage reveals no start hints at all.
     */
    public static boolean startHints = true;
    /**
     * Cursor cell. cursorIndex is cursorRow * Board.width + cursorCol, and updateClueNumbers
     * rebuilds it from the other two.
     */
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorIndex;
    /**
     * Cell the cursor left. redrawRunCells repaints the clue cells of its runs.
     */
    public static int prevCol;
    public static int prevRow;
    /**
     * First and last columns of the across run through the cursor, from updateClueNumbers.
     */
    public static int acrossStartCol;
    public static int acrossEndCol;
    /**
     * acrossStartCol before the last update, so the old clue cell can be repainted.
     */
    public static int prevRunCol;
    /**
     * First and last rows of the down run through the cursor.
     */
    public static int downStartRow;
    public static int downEndRow;
    /**
     * downStartRow before the last update.
     */
    public static int prevRunRow;
    /**
     * Clue sums of the across and down runs through the cursor.
     */
    public static int acrossNumber;
    public static int downNumber;
    /**
     * Last step direction, each -1, 0 or 1. They drive the slide animation and the direction icon.
     */
    public static int colStep;
    public static int rowStep;
    /**
     * 0 in normal play, 1 while a bought hint reveals a cell, 2 while the cell-by-cell walk of
     * eventCode 8 runs.
     */
    public static int selectedAction;
    /**
     * Outcome code for the dialogs. Negative values are failures that setEventState(256) turns
     * into messages.
     */
    public static int dialogResult;
    /**
     * Points that pay for hints, set per mode when a new game starts.
     */
    public static int score;
    /**
     * Choice in two-way pickers (hint type) and, in the size prompt, width (0) or height (1).
     */
    public int choiceIndex;
    /**
     * Ticks left in the hint reveal of eventCode 4.
     */
    public int blinkCounter;
    /**
     * Slide frames left in eventCode 2, counting from 3 down to 0.
     */
    public int cursorFrame;
    /**
     * Cursor sprite position in board coordinates.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * When set, the movement test reads fresh presses from keyState rather than heldKeys.
     */
    public boolean moved;
    /**
     * Hides the cursor box and sprite while false.
     */
    public static boolean cursorVisible;
    /**
     * Nine HUD and play flags changed through setFlag. 0 shows the HUD, 1 allows undo, 2 to 4 show
     * the "0:", "*:" and "#:" labels, 5 shows the pause icon and allows pausing, 6 is note mode,
     * and 7 and 8 hold the undo state.
     */
    public static boolean[] hudFlags = {false, false, false, false, false, false, false, false, false};
    /**
     * True when the board has more than 10 rows or columns, in which case a 10-cell window scrolls
     * with a bar.
     */
    public boolean tallBoard = false;
    public boolean wideBoard = false;
    /**
     * First visible column and row of the 10-cell window.
     */
    public int baseX = 0;
    public int baseY = 0;
    /**
     * Pixel scroll of the view. updateScroll moves it 4 px per tick toward scrollTarget.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Pixel size of the visible window: 123 on large boards, otherwise the whole grid.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Bit 1 asks for the horizontal bar to be repainted and bit 2 for the vertical one.
     */
    public byte barDirty = 0;
    /**
     * True while scrollX or scrollY has not reached its target.
     */
    public boolean scrolling;
    /**
     * Pixel scroll wanted, 12 px per cell of baseX and baseY.
     */
    public int scrollTargetX = 0;
    public int scrollTargetY = 0;
    /**
     * Copies of cellValues and cells kept while the edited grid is checked, restored on failure or
     * cancel.
     */
    public short[] savedTiles;
    public byte[] savedFlags;
    /**
     * Phase of the grid check in eventCode 128: 0 validate, 1 solve, 2 result, 3 cancel.
     */
    public int checkStep;
    /**
     * Cell whose previous content is kept for undo.
     */
    public int undoCol;
    public int undoRow;
    /**
     * Mode and value that restore the undo cell through enterValue.
     */
    public int cellKind;
    public int cellValue;
    /**
     * Page of the run-help combinations and the number of such pages.
     */
    public int pageNo;
    public int pageCount;
    /**
     * Digit sets that sum to the across and down clues, from Board.combinations.
     */
    public short[] acrossFlags;
    public short[] downFlags;
    /**
     * Text typed into the message box; setPagedText splits it into pages.
     */
    public String messageText;
    /**
     * Text block drawn in the lower banner, with bannerShadowText drawn first at the same spot.
     */
    public String bannerText;
    /**
     * Award text after a solve, or null when no award was earned.
     */
    public String resultText;
    public String bannerShadowText;
    /**
     * Ticks since the message or state was set. drawMessageBox counts it.
     */
    public int textTick;
    /**
     * True once the message is fully shown or skipped.
     */
    public boolean textComplete;
    /**
     * textComplete on the previous box draw, so the button switch happens only once.
     */
    public boolean wasComplete;
    /**
     * Thirty-six drawCell styles for the 6 x 6 preview grid.
     */
    public byte[] demoPattern = {0, 0, 11, 11, 11, 0, 0, 11, 2, 5, 2, 0, 11, 2, 2, 5, 2, 11, 10, 7, 7, 10, 2, 2, 0, 11,
            2, 2, 2, 2, 0, 11, 2, 2, 2, 0};
    // pairs of (value, cell index) for the demo board
    public byte[] demoValues = {3, 9, 5, 15, 5, 19, 9, 20, 9, 22, 7, 23};
    /**
     * cellValues of the preview grid: clue sums and notes read by drawCell.
     */
    public short[] demoBits = {0, 0, 34, 4, 29, 0, 0, 1798, 0, 0, 0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0, 0, 4113, 0, 0,
            0, 7680, 0, 0, 0, 0, 0, 5888, 0, 0, 0, 0};
    /**
     * One hundred confetti particles, left null until the first drawConfetti call and cleared by
     * resetGameState.
     */
    private static int[] confettiX;
    private static int[] confettiY;
    private static int[] confettiSpeed;
    private static int[] confettiDrift;
    /**
     * -1 or 1; a zero draw is repeated until non-zero.
     */
    private static int windDirection;
    /**
     * Ticks left before the wind changes.
     */
    private static int windTimer;
    /**
     * Draws four thin lines per cell instead of a full rectangle.
     */
    public boolean gridLines = true;
    /**
     * Draws each value cell over the background image instead of a plain fill.
     */
    public boolean showBackground = true;
    /**
     * Colours of the current background from its bgColors group, set by loadBackground.
     */
    public int bgMidColor;
    public int bgLightColor;
    public int bgDarkColor;
    public int bgHighlightColor;
    /**
     * Palette value for complete-run clue sums, also given to fonts[5] colour 1.
     */
    public int bgFontPalette;
    /**
     * Asks redrawRunCells to repaint the clue cells of the old and new runs.
     */
    public static boolean runRedrawPending;
    /**
     * Makes drawHud repaint the bottom HUD strip once.
     */
    public boolean hudDirty;
    /**
     * Shows the clock in drawTimer.
     */
    public boolean timerVisible;
    /**
     * Second last drawn by drawTimer; a change triggers a redraw and a statistics update.
     */
    public static int lastShownSecond;
    /**
     * elapsedMillis at the last key press in state 21. It times the idle auto-save.
     */
    public static long lastInputTime;
    /**
     * Set by every enterValue call and cleared after the idle save of the game slot in state 21.
     */
    public boolean savePending;
    /**
     * Track now playing, or -1. playMusic skips a request for the same track.
     */
    public static int currentTrack;
    /**
     * Eleven MIDI tracks read from /sound.dat by initResources.
     */
    private static byte[][] soundBuffers = new byte[11][];
    /**
     * The one player in use, or null.
     */
    private static Player musicPlayer = null;
    /**
     * Key bits pressed this frame, from keyToMask. endFrame clears them.
     */
    public static int keyState = 0;
    /**
     * Bits of the last released key, compared with heldKeys in endFrame.
     */
    public static int releasedKeys = 0;
    /**
     * Bits of a key kept for up to 8 ticks after a press or repeat, for movement.
     */
    public static int heldKeys = 0;
    /**
     * While true, the next 12 frames are skipped with keys discarded, and the 13th clears the flag
     * and draws.
     */
    public static boolean flashing;
    /**
     * Ticks left before heldKeys is dropped.
     */
    public int repeatTimer = 0;
    /**
     * Frames counted in the current flash.
     */
    private int flashCounter;

    /**
     * Puts the canvas into full-screen mode. State 0 makes mainLoop start the loading sequence.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        state = 0;
    }

    public final void run() {
        // GloftPKKR.instance must be set before the thread starts, since the display comes from
        // it.
        Display.getDisplay(GloftPKKR.instance).setCurrent(this);
        while (state != -1) {
            // Count play time only while in game and not paused
            if (state == 21 && !paused && (eventCode & 0x13) != 0 && selectedAction == 0) {
                long passed;
                // If the clock moved back, the gap is taken as 0 so elapsedMillis never drops.
                if ((passed = System.currentTimeMillis() - lastTickMillis) < 0L) {
                    passed = 0L;
                }
                elapsedMillis += passed;
            }
            // Taken after the time update and before repaint, so the frame wait below measures
            // from here.
            lastTickMillis = System.currentTimeMillis();
            if (!paused) {
                // repaint only queues a paint. The game tick itself runs in paint on the display
                // thread.
                repaint();
                animTick += 1L;
            }
            // When eventCode is exactly 128 the frame wait is skipped and the loop only yields.
            if (eventCode != 128) {
                try {
                    // Wait until at least 66 ms of the frame have passed
                    for (long passed = System.currentTimeMillis() - lastTickMillis; passed < 66L && passed >= 0L; passed = System.currentTimeMillis()
                            - lastTickMillis) {
                        Thread.yield();
                    }
                    // continue skips the extra yield at the end of the loop.
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            Thread.yield();
        }
        // Reached once state is -1. The MIDlet ends itself and the static instance is cleared.
        GloftPKKR.instance.notifyDestroyed();
        GloftPKKR.instance = null;
    }

    /**
     * One game tick per paint: beginFrame may swallow the frame, then mainLoop runs, then the key
     * sequences are checked, and endFrame clears this frame's key bits.
     */
    public final void paint(Graphics graphics) {
        // hideNotify sets paused, so nothing is drawn while the canvas is hidden.
        if (paused) {
            return;
        }
        // Stored so that every method mainLoop calls draws into this paint's Graphics.
        screenGraphics = graphics;
        beginFrame();
        // A flashing frame draws nothing and skips endFrame; beginFrame has already zeroed the key
        // bits.
        if (flashing) {
            return;
        }
        try {
            // Exceptions are printed and the frame goes on, so one failing draw does not stop the
            // loop.
            mainLoop();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! main loop::").append(e).toString());
            e.printStackTrace();
        }
        checkCheats();
        endFrame();
    }

    public final void hideNotify() {
        // The track is recorded before stopMusic resets currentTrack to -1.
        resumeTrack = currentTrack;
        stopMusic();
        paused = true;
        // Key bits are dropped so a key held while hidden is not read as pressed on return.
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
    }

    public final void showNotify() {
        // pauseRequested opens the pause menu in state 21 on the next tick if hudFlags[5] allows
        // it; mainLoop clears it after that tick.
        pauseRequested = true;
        redrawRequested = true;
        needsRedraw = true;
        paused = false;
        // A return while the pause menu was closing (state 28) rebuilds the pause menu in state
        // 26.
        if (state == 28) {
            state = 26;
        } else if (state == 34) {
            // Restart the scripted sequence from entry 61
            selection = 0;
            menuWordIndex = 61;
            menuWord = script[menuWordIndex];
            itemOffset = menuWord >> 24 & 0xff;
            itemCount = (byte) (menuWord >> 20 & 0xf);
            menuStyle = (byte) (menuWord >> 4 & 0xf);
            subState = 0;
            state = 33;
        }
        releasedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        // The next 12 frames draw nothing and ignore keys.
        flashing = true;
        // Only tracks 0 to 2 resume. resumeTrack starts at -1, so nothing resumes before the first
        // hideNotify.
        if (resumeTrack == 0 || resumeTrack == 1 || resumeTrack == 2) {
            playMusic(resumeTrack);
        }
    }

    /**
     * Follows the key sequences in keyMasks after '#' arms them, one key per frame. A finished
     * sequence flips its toggle, which is applied in states 18 and 21.
     */
    public final void checkCheats() {
        // Key bit 0x40000 comes from '#' in keyToMask. It arms only in states 18 and 21 and
        // restarts any sequence in progress.
        if ((keyState & 0x40000) != 0) {
            if (state == 18 || state == 21) {
                cheatArmed = true;
                cheatStep = 0;
                cheatSequence = -1;
            }
        } else if (cheatArmed && keyState != 0) {
            if (cheatSequence == -1) {
                int sequence;
                for (sequence = 0; sequence < keyMaskCount; sequence++) {
                    // The first key after arming picks the first sequence whose first mask it
                    // matches.
                    if ((keyState & keyMasks[sequence][0]) != 0) {
                        cheatSequence = sequence;
                        break;
                    }
                }
                // No sequence starts with this key, so arming ends.
                if (sequence == keyMaskCount) {
                    cheatArmed = false;
                    return;
                }
            }
            // Each frame with a key must match the next mask; any other key ends arming.
            if ((keyState & keyMasks[cheatSequence][cheatStep]) != 0) {
                if (cheatStep == keyMasks[cheatSequence].length - 1) {
                    cheatArmed = false;
                    cheatToggles[cheatSequence] = !cheatToggles[cheatSequence];
                    cooldown &= 0x10a;
                } else {
                    cheatStep++;
                }
            } else {
                cheatArmed = false;
            }
        }
        // Toggles are consumed here, so each completed sequence acts once.
        if (state == 21 || state == 18) {
            for (int i = 0; i < keyMaskCount; i++) {
                if (cheatToggles[i]) {
                    applyCheat(i);
                    cheatToggles[i] = false;
                }
            }
        }
        // Only the low byte counts down.
        if ((cooldown & 0xff) > 0) {
            cooldown--;
        }
    }

    /**
     * Case 0 sets Board.unsolvedCount to 0 during play, which updateGame reads as solved and
     * answers with eventCode 8. Case 1 adds 1000 to score. Case 2 sets the low 16 achievement
     * bits.
     */
    private final void applyCheat(int sequence) {
        switch (sequence) {
            case 0:
                if (state == 21) {
                    Board.unsolvedCount = 0;
                    return;
                }
                break;
            case 1:
                score += 1000;
                return;
            case 2:
                achievements = 65535;
                break;
            default:
                break;
        }
    }

    // Pack header: 16-bit entry count followed by 32-bit offsets, both little-endian
    public static final boolean packInit(String name) {
        if (resourceStream != null && name == currentPack) {
            return true;
        }
        // currentPack is set before opening, so a failed open still records the new name. A missing
        // resource leaves resourceStream null and returns false through the catch.
        currentPack = name;
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = currentPack.getClass().getResourceAsStream(name);
            packPos = 0;
            // When mark is supported, backward seeks use reset. Otherwise packOpen reopens the
            // resource by currentPack.
            canReset = resourceStream.markSupported();
            if (canReset) {
                resourceStream.mark(0);
            }
            // The count 03 00 gives header size 2 + 3 * 4 = 14, and entry offsets count from byte
            // 14.
            packCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            packHeaderSize = 2 + (packCount << 2);
            packOffsets = new int[packCount];
            packSizes = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                // Bytes are put together low first: 10 00 00 00 gives 16.
                packOffsets[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                        | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                // The size of an entry is known only once the next offset is read.
                if (i != 0) {
                    packSizes[i - 1] = packOffsets[i] - packOffsets[i - 1];
                }
            }
            packPos = packHeaderSize;
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! pack_init::").append(name).append("::").append(e)
                    .toString());
            return false;
        }
    }

    /**
     * Positions resourceStream at the start of an entry, by skipping forward from packPos or by
     * rewinding first. An out-of-range entry only prints an error.
     */
    public static final void packOpen(int entry) {
        if (entry >= 0 && entry < packCount) {
            int target = packOffsets[entry] + packHeaderSize;
            // Reading entries one after another lands here. packReadAll of entry 2 leaves packPos
            // at the start of entry 3, so no seek is needed.
            if (packPos == target) {
                return;
            }
            try {
                // A stream cannot seek back, so a backward target rewinds to byte 0 and then skips
                // the whole target.
                if (packPos > target) {
                    // Seeking backwards: rewind to the start of the stream
                    if (canReset) {
                        resourceStream.reset();
                    } else {
                        if (resourceStream != null) {
                            resourceStream.close();
                        }
                        resourceStream = currentPack.getClass().getResourceAsStream(currentPack);
                    }
                    packPos = 0;
                } else {
                    // Forward: skip only the distance from the current position.
                    target -= packPos;
                }
                packSkip(target);
                return;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("\n!!ERROR!! pack_open::").append(e).append("::")
                        .append(currentPack).toString());
                return;
            }
        }
        System.out.println("\n!!ERROR!! pack_open::out of boundaries");
    }

    /**
     * Advances the stream by count bytes and adds count to packPos.
     */
    public static final void packSkip(int count) throws Exception {
        // skip may pass over fewer bytes than asked, so it goes on for the rest. At the end of the
        // stream read gives -1 and the rest is dropped.
        for (long left = count; left > 0; ) {
            long n = resourceStream.skip(left);
            // When skip passes over nothing, one byte is read instead so the loop still moves.
            left -= n > 0 ? n : (resourceStream.read() < 0 ? left : 1);
        }
        packPos += count;
    }

    /**
     * Closes the pack and clears the stream, so the next packInit reopens even for the same name.
     */
    public static final void packClose() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
                packPos = 0;
                resourceStream = null;
            }
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! pack_close::").append(e).toString());
            return;
        }
    }

    /**
     * Reads a whole entry into a new array sized from packSizes, or returns null for an index
     * outside 0..packCount - 1.
     */
    public static final byte[] packReadAll(int entry) {
        int read = 0;
        if (entry >= 0 && entry < packCount) {
            byte[] data = null;
            packOpen(entry);
            try {
                // The array exists before reading, so a short read returns it with its tail left
                // as zeros.
                data = new byte[packSizes[entry]];
                // A read may give fewer bytes than asked, so it goes on until the entry is full or
                // the stream ends.
                int n;
                while (read < data.length && (n = resourceStream.read(data, read, data.length - read)) > 0) {
                    read += n;
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("\n!!ERROR!! pack_readAll::").append(entry).append("::")
                        .append(e).toString());
                e.printStackTrace();
            }
            // Advances by the bytes actually read, up to the read that throws.
            packPos += read;
            return data;
        }
        return null;
    }

    /**
     * Opens the pack, decodes one entry as an image and closes the pack, so the next pack read has
     * to reopen it.
     */
    public final Image loadImageFromPack(String pack, int entry) {
        Image image = null;
        try {
            packInit(pack);
            byte[] data;
            // An out-of-range index gives a null array, so data.length throws. The catch then
            // returns null and packClose is skipped.
            image = Image.createImage(data = packReadAll(entry), 0, data.length);
            packClose();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! img_loadImgFromPack::").append(pack).append("::")
                    .append(e).toString());
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Loads an image file from the JAR and returns null when it fails.
     */
    public final Image loadImageFromJar(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! img_loadImgFromJar::").append(path).append("::")
                    .append(e).toString());
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Replaces texts with the string table of the current language. texts is cleared first, so a
     * failure before the new array is made leaves it null.
     */
    public final void loadText(String pack, boolean partial) {
        try {
            texts = null;
            packInit(pack);
            DataInputStream stream;
            // language starts at -1, so entry 0 is read until an index is chosen. The first byte
            // is the string count, 0 to 255.
            int total = (stream = new DataInputStream(new ByteArrayInputStream(packReadAll(Math.max(0, language))))).read() & 0xff;
            texts = new String[total];
            for (int i = 0; i < total; i++) {
                // Each string is read by readUTF as a 2-byte length followed by modified UTF-8.
                texts[i] = stream.readUTF();
                // With partial set, reading stops after index 25, so at most 26 strings are filled and
                // the rest stay null.
                if (i > 24 && partial) {
                    break;
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!!ERROR!!! loadText::").append(pack).append("::").append(e)
                    .toString());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns the image for background index background and sets the five colours from its
     * bgColors group.
     */
    public final Image loadBackground(int background) {
        Image image = null;
        try {
            if (background == 0) {
                Graphics graphics;
                (graphics = (image = Image.createImage(132, 176)).getGraphics()).setColor(palette[0]);
                graphics.fillRect(0, 0, 132, 176);
            } else {
                // Background n comes from file n + 1, so background 2 loads "/3.dat".
                image = loadImageFromJar(new StringBuffer().append("/").append(background + 1).append(".dat").toString());
            }
        } catch (Exception e) {
            System.out.println("\nerror in loading bg");
            e.printStackTrace();
        }
        // Groups are 5 ints and there are 13 of them, so background must be 0 to 12; background 3
        // reads bgColors[15..19].
        int base = background * 5;
        bgMidColor = bgColors[base + 1];
        bgLightColor = bgColors[base + 2];
        bgDarkColor = bgColors[base];
        bgHighlightColor = bgColors[base + 3];
        bgFontPalette = bgColors[base + 4];
        // Leaves /res.dat as the open pack after a background file is loaded. Slot 5 must already
        // hold a Font, which is loaded at loadProgress 7.
        packInit("/res.dat");
        // fonts[5], which drawCell uses for clue sums, takes the background's font value as colour
        // 1 and rebuilds its palette.
        fonts[5].setPaletteColor(1, bgFontPalette);
        fonts[5].buildPalette(1);
        return image;
    }

    /**
     * Sets colorIndex and returns it; loadBackground and cursorColors then use it.
     */
    public final int pickBackground() {
        // With firstRun and no bgOption the result is 0. A positive bgOption forces bgOption - 1, and
        // otherwise a random value is drawn.
        if (firstRun && bgOption == 0) {
            colorIndex = 0;
        } else if (bgOption > 0) {
            colorIndex = bgOption - 1;
        } else {
            int previous = colorIndex;
            // Pick a different value; values from 7 up must be unlocked
            do {
                // randomInt(13) gives 0 to 12, one value per bgColors group.
                colorIndex = randomInt(13);
            } while (colorIndex == previous || colorIndex >= 7 && (Board.bitMasks[colorIndex - 7 + 1] & achievements) == 0);
        }
        return colorIndex;
    }

    /**
     * bound must be nonzero, or the remainder throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        int nextInt;
        // Negative draws are folded onto their absolute value before the remainder, so 7 and -7
        // both give 2 for bound 5.
        return ((nextInt = random.nextInt()) >= 0 ? nextInt : -nextInt) % bound;
    }

    /**
     * Runs one init step per call from state 2. Step 0 resolves the link properties and step 2
     * loads font slot 6; state 2 stops calling it once loadProgress reaches 3.
     */
    public final void loadStepInit() {
        switch (loadProgress) {
            case 0:
                for (int i = 0; i <= 3; i++) {
                    // Each key is replaced by its property value, or null when the descriptor
                    // lacks it. This runs only at loadProgress 0, since a second pass would look up
                    // values as keys.
                    serverUrls[i] = GloftPKKR.instance.getAppProperty(serverUrls[i]);
                }
                break;
            case 2:
                // Slot 6, no variant, from entry 9 of /res.dat. The palette word carries the
                // palette count and colours that loadSpriteWithPalette unpacks.
                loadSpriteWithPalette(6, 1079508992, "/res.dat", 9);
                break;
            default:
                break;
        }
        loadProgress++;
        redrawRequested = true;
    }

    /**
     * Runs loading steps 3 to 10 from state 11, one per tick so the bar can redraw between them.
     * Any other step moves to state 13.
     */
    public final void loadStepResources() {
        switch (loadProgress) {
            case 3:
                break;
            case 4:
                backImage = loadImageFromJar("/s.dat");
                break;
            case 5:
                loadSpriteWithPalette(4 | (1 + digitStyle & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                break;
            case 6:
                loadSpriteWithPalette(8, 1146617856, "/res.dat", 7);
                break;
            case 7:
                // Board.init runs before fonts[5] is loaded, and loadBackground later expects slot
                // 5 to be filled.
                Board.init();
                loadSpriteWithPalette(5, 1627422720, "/res.dat", 5);
                break;
            case 8:
                // Slot 7 shares the object loaded into slot 6 at loadProgress 2 in loadStepInit, so the
                // init steps must run first.
                fonts[7] = fonts[6];
                break;
            case 9:
                loadSpriteWithPalette(9, 553648128, "/res.dat", 11);
                // Slot 1 becomes the message-box button panel used by drawMessageBox.
                loadSpriteAndPanel(1, "/res.dat", 13);
                break;
            case 10:
                loadSpriteAndPanel(0, "/res.dat", 1);
                // initResources switches the open pack to /sound.dat and reads every track before
                // slot 2 is loaded.
                initResources();
                loadSpriteAndPanel(2, "/res.dat", 3);
                break;
            default:
                // After step 10, state 13 reloads the full text table.
                setState(13);
                break;
        }
        loadProgress++;
        redrawRequested = true;
    }

    /**
     * Replaces a font slot and its panel, freeing the old font first, then builds a Sprite over
     * the new font.
     */
    public final void loadSpriteAndPanel(int slot, String pack, int entry) {
        if (fonts[slot] != null) {
            fonts[slot].free();
            fonts[slot] = null;
        }
        if (panels[slot] != null) {
            // The old panel's source reference is dropped before the panel is discarded.
            panels[slot].source = null;
            panels[slot] = null;
        }
        fonts[slot] = new Font();
        fonts[slot].load(pack, entry);
        fonts[slot].buildPalette(0);
        panels[slot] = new Sprite(fonts[slot]);
    }

    // packedSlot: slot in the low nibble, variant in the next; paletteBits: palette count in the top 3 bits, then 5 bits per entry
    public final void loadSpriteWithPalette(int packedSlot, int paletteBits, String pack, int entry) {
        // The variant comes from bits 4 to 7. For example, digitStyle 0 in loadStepResources gives
        // (1 + 0) & 0xf = 1 with slot 4. A variant of 0 leaves the Font's own value.
        int variant = packedSlot >> 4 & 0xf;
        // Slot in bits 0-3, so slot 8 with variant 0 is simply the value 8.
        int slot = packedSlot & 0xf;
        if (fonts[slot] != null) {
            fonts[slot].free();
            fonts[slot] = null;
        }
        fonts[slot] = new Font();
        fonts[slot].load(pack, entry);
        if (variant > 0) {
            fonts[slot].variant = variant;
        }
        int paletteCount;
        // A zero count leaves the palette as loaded and builds palette 0 instead.
        if ((paletteCount = paletteBits >> 29 & 7) > 0) {
            fonts[slot].setPaletteCount(paletteCount);
            for (int k = 0; k < paletteCount; k++) {
                // Entry k occupies bits 24 - 5*k to 28 - 5*k, so a count of 2 reads bits 24 to
                // 28 and then 19 to 23.
                fonts[slot].setPaletteColor(k, paletteBits >> 24 - k * 5 & 0x1f);
            }
            fonts[slot].buildPalette(-1);
            return;
        }
        fonts[slot].buildPalette(0);
    }

    /**
     * Every state change restarts the message typing. Entering 21 also asks redrawRunCells to
     * repaint the run markers.
     */
    public final void setState(int newState) {
        textTick = 0;
        textComplete = false;
        state = newState;
        if (state == 21) {
            runRedrawPending = true;
        }
    }

    /**
     * Runs one tick of the screen state machine. Setting redrawRequested makes the next tick a
     * full-redraw tick, and most drawing states do only their background work on that tick and
     * then break.
     */
    public final void mainLoop() throws Exception {
        // The request becomes needsRedraw here, and needsRedraw is cleared at the end of the tick,
        // so a redrawRequested set during this tick acts on the next one.
        if (redrawRequested) {
            redrawRequested = false;
            needsRedraw = true;
        }
        switch (state) {
            case 0:
                // Nothing plays yet, so the first playMusic request is not skipped as a repeat.
                currentTrack = -1;
                setState(1);
                break;
            case 1:
                // Entry 0 of /res.dat is the image that state 2 centres while the init steps run.
                backImage = loadImageFromPack("/res.dat", 0);
                setState(2);
                loadProgress = 0;
                redrawRequested = true;
                break;
            case 2:
                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 132, 176);
                    // The image is centred on the 132 x 176 screen.
                    screenGraphics.drawImage(backImage, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                // One init step per non-redraw tick, until loadProgress reaches 3.
                loadStepInit();
                if (loadProgress >= 3) {
                    // Settings and statistics come from the record, and the slot markers are read,
                    // before state 17 decides whether to show the first menu item.
                    loadGame(0);
                    loadGame(1);
                    readSaveFlags();
                    loadProgress = 3;
                    setState(3);
                }
                break;
            case 3:
                {
                    // language is still -1 only if no stored settings set it.
                    firstRun = language < 0;
                    String locale;
                    // pick the language from the device locale when none is stored
                    if (language < 0 && (locale = System.getProperty("microedition.locale")) != null
                            && locale.length() >= 2) {
                        String code = locale.substring(0, 2).toUpperCase();
                        for (byte index = 0; index < languageCodes.length; index++) {
                            if (code.equals(languageCodes[index])) {
                                language = index;
                                break;
                            }
                        }
                    }
                    // With no stored or matching language, 0 is the default and state 4 asks. A
                    // locale match saves the settings at once and skips the prompt.
                    if (language < 0) {
                        language = 0;
                        setState(4);
                    } else {
                        setState(7);
                        saveGame(0);
                    }
                    // Loaded with partial set, so only the first 26 strings exist until state 13
                    // reloads the full table.
                    loadText("/text.dat", true);
                    break;
                }
            case 4:
                selection = 0;
                // Entry 136 describes the language list drawn by drawItemList in state 5.
                menuWordIndex = 136;
                menuWord = script[menuWordIndex];
                // bits 20-23: item count, bits 24-31: text index of the first item
                itemCount = (byte) (menuWord >> 20 & 0xf);
                itemOffset = menuWord >> 24 & 0xff;
                redrawRequested = true;
                setState(5);
                break;
            case 5:
                // Bits 0x80810 are what keyToMask gives for codes -26 and -4 and for '5'. They
                // confirm, and the row index becomes the language.
                if ((keyState & 0x80810) != 0) {
                    language = selection;
                    saveGame(0);
                    loadText("/text.dat", true);
                    setState(6);
                    break;
                }
                // Other keys move through the list; drawItemList repaints only on redraw ticks.
                handleInput();
                drawItemList();
                break;
            case 6:
                setState(7);
                break;
            case 7:
                setState(8);
                redrawRequested = true;
                break;
            case 8:
                if (needsRedraw) {
                    // Sound question screen: text 2 in the middle, labels 12 and 11 at the
                    // corners.
                    screenGraphics.setColor(12337664);
                    screenGraphics.fillRect(0, 0, 132, 176);
                    fonts[6].drawString(screenGraphics, texts[2], 66, 88, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSoftKeys(screenGraphics, fonts[6], texts[12], texts[11], 0);
                    break;
                }
                // Bit 0x100000 comes from code -1 and turns sound off; the confirm bits turn it
                // on.
                if ((keyState & 0x100000) != 0) {
                    soundEnabled = false;
                    setState(9);
                    break;
                }
                if ((keyState & 0x80810) != 0) {
                    soundEnabled = true;
                    setState(9);
                }
                break;
            case 9:
                setState(10);
                break;
            case 10:
                // The first entry sends the game to the menu loading screen; once loadStepResources has
                // pushed loadProgress past 3, control moves on through state 12.
                if (loadProgress <= 3) {
                    setState(11);
                    loadProgress = 3;
                    redrawRequested = true;
                    tipIndex = randomInt(11);
                    break;
                }
                // Second pass, after the resources are loaded: the loading image is dropped and
                // the main menu loads through state 12.
                backImage = null;
                nextState = 17;
                setState(12);
                redrawRequested = true;
                stopMusic();
                break;
            case 11:
                if (needsRedraw) {
                    // Ticks alternate. A redraw tick paints the screen and bar, the next tick runs
                    // one load step, and that step requests another redraw.
                    drawLoadingScreen(3, true);
                    break;
                }
                loadStepResources();
                break;
            case 12:
                if (needsRedraw) {
                    // Text 64 with no bar while the next screen's assets load.
                    drawLoadingScreen(64, false);
                    break;
                }
                // Frees the board image, the background and font slot 3 before the next screen
                // loads its own.
                resetGameState();
                if (backImage == null) {
                    backImage = loadImageFromJar("/s.dat");
                }
                // The main menu states reload slots 8 and 6 with their menu palettes; the link
                // screen reloads only slot 8, with another palette.
                if (nextState != 17 && nextState != 18) {
                    if (nextState == 32) {
                        loadSpriteWithPalette(8, 536870912, "/res.dat", 7);
                    }
                } else {
                    loadSpriteWithPalette(8, 1146617856, "/res.dat", 7);
                    loadSpriteWithPalette(6, 1079508992, "/res.dat", 9);
                }
                redrawRequested = true;
                setState(nextState);
                // Entering the main menu directly plays track 2 and flashes.
                if (nextState == 18) {
                    playMusic(2);
                    flashing = true;
                }
                break;
            case 13:
                loadText("/text.dat", false);
                setState(17);
                break;
            case 14:
                // A value of 8 set by the caller skips steps 3 to 7 (reset, background, win panel,
                // fonts) and restarts at board creation; any other value restarts at 3.
                if (loadProgress != 8) {
                    loadProgress = 3;
                }
                setState(15);
                redrawRequested = true;
                editingBoard = gameMode == 4 || gameMode == 5;
                break;
            case 15:
                if (needsRedraw) {
                    drawLoadingScreen(3, true);
                    break;
                }
                // advanceStage receives false only when the chosen item's text index is 2 or 118.
                advanceStage(itemOffset + selection != 2 && itemOffset + selection != 118);
                break;
            case 16:
                selection = -1;
                // The tutorial starts play at once; other modes first show the intro message of
                // state 38.
                if (gameMode == 3) {
                    flashing = true;
                    setState(20);
                    break;
                }
                flashing = true;
                setState(38);
                break;
            case 17:
                // Builds the main menu from entry 1. Timed mode and the started flag are cleared.
                started = false;
                timedMode = false;
                selection = 0;
                menuWordIndex = 1;
                menuWord = script[menuWordIndex];
                menuStyle = (byte) (menuWord >> 4 & 0xf);
                scrollOffset = 0;
                if (savedGameExists) {
                    itemCount = (byte) (menuWord >> 20 & 0xf);
                    itemOffset = menuWord >> 24 & 0xff;
                } else {
                    // without a game to continue the first item is skipped
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
                    itemOffset = (menuWord >> 24 & 0xff) + 1;
                }
                lastSelection = selection;
                setState(18);
                redrawRequested = true;
                pendingSound = true;
                flashing = true;
                break;
            case 18:
                updateMainMenu();
                if (pendingSound) {
                    pendingSound = false;
                    playMusic(2);
                }
                break;
            case 19:
                // Track 6 plays when a game is chosen, then state 14 begins loading it.
                playMusic(6);
                setState(14);
                break;
            case 20:
                prepareGame();
                // From here on pickBackground no longer forces background 0.
                firstRun = false;
                started = true;
                redrawRequested = true;
                setState(21);
                break;
            case 21:
                // timeLimits is indexed by gameMode + boardSize * 3, so gameMode and boardSize must
                // each stay in 0..2 (gameMode 1, boardSize 2 gives index 7, 600 s). There is no
                // break after the time-up branch, so drawScene still runs on that tick.
                if (timedMode && timeLimits[gameMode + boardSize * 3] * 1000 - elapsedMillis <= 0L) {
                    finishedInTime = false;
                    // The clock is clamped to the limit, so the shown and saved time never pass
                    // it.
                    elapsedMillis = timeLimits[gameMode + boardSize * 3] * 1000;
                    setState(41);
                } else if (((keyState & 0x80000) != 0 || pauseRequested) && hudFlags[5]) {
                    setState(26);
                    break;
                }
                drawScene();
                // Any key restarts the idle timer used by the save below.
                if (keyState != 0) {
                    lastInputTime = elapsedMillis;
                    break;
                }
                // after five idle seconds the pending hint is shown once
                if ((elapsedMillis - lastInputTime) / 1000L > 5L && savePending) {
                    // What runs here is saveGame(2). The game in progress is written once the
                    // whole idle seconds exceed 5, that is from 6 s, and savePending stays clear
                    // until the next enterValue.
                    lastInputTime = elapsedMillis;
                    saveGame(2);
                    savePending = false;
                }
                break;
            case 22:
                // Mode 4 has no summary; other modes show the result summary of state 35 first.
                if (gameMode == 4) {
                    setState(41);
                    break;
                }
                setState(35);
                break;
            case 26:
                selection = 0;
                // Entry 79 is the pause menu, trimmed below according to mode.
                menuWordIndex = 79;
                menuWord = script[menuWordIndex];
                itemOffset = menuWord >> 24 & 0xff;
                itemCount = (byte) (menuWord >> 20 & 0xf);
                menuStyle = (byte) (menuWord >> 4 & 0xf);
                subState = 0;
                menuStep = 0;
                // The pause menu is trimmed from the end by gameMode. gameMode 3 drops 3 rows below 81
                // filled and 1 row otherwise, modes 4 and 5 drop 2 rows, and other timed games
                // drop 1 row.
                if (gameMode == 3 && tutorialStep < 81) {
                    menuStep = 3;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 3);
                } else if (gameMode == 3) {
                    menuStep = 2;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
                } else if (gameMode != 4 && gameMode != 5) {
                    if (timedMode) {
                        menuStep = 5;
                        itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
                    }
                } else {
                    menuStep = 1;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 2);
                }
                setState(27);
                // HUD flag 0 is cleared while the menu is up; state 28 decides whether to restore
                // it.
                setFlag(0, false);
                redrawRequested = true;
                break;
            case 27:
                updateInGameMenu();
                break;
            case 28:
                // animateMenu(false) closes the box over several ticks, and play resumes once it
                // is closed.
                if (animateMenu(false)) {
                    // Flag 0 is restored unless action 2 was chosen, and a eventCode of 16 always
                    // leaves it off.
                    setFlag(0, selectedAction != 2);
                    if (eventCode == 16) {
                        setFlag(0, false);
                    }
                    redrawRequested = true;
                    setState(21);
                }
                break;
            case 32:
                // Reopens the link list on the region chosen before.
                selection = regionIndex;
                menuWordIndex = 59;
                menuWord = script[menuWordIndex];
                itemOffset = menuWord >> 24 & 0xff;
                itemCount = (byte) (menuWord >> 20 & 0xf);
                menuStyle = (byte) (menuWord >> 4 & 0xf);
                subState = 0;
                setState(33);
                redrawRequested = true;
                break;
            case 33:
                handleInGameAction();
                break;
            case 34:
                if (animateMenu(false)) {
                    setState(32);
                }
                break;
            case 35:
                {
                    // Whole seconds for the summary.
                    int seconds = (int) (elapsedMillis / 1000L);
                    if (gameMode == 3) {
                        showMessage(texts[159], 6);
                    } else {
                        // Mode 3 has its own text. Other modes show text 63 followed by one of
                        // texts 66 to 70 picked at random.
                        showMessage(texts[63] + texts[66 + randomInt(5)], 6);
                    }
                    // Time, hints unless timed, and the percentage of correct first entries: 30 of
                    // 40 gives 75%, and a total of 0 gives 0.
                    bannerText = "^^" + formatTime(seconds) + (timedMode ? "" : "^^^^" + hintsBought) + "^^^^"
                            + (total == 0 ? 0 : correctCount * 100 / total) + '%';
                    // The labels are drawn first at the same spot, so labels and values share
                    // lines.
                    bannerShadowText = texts[75] + (timedMode ? "" : ":^^^^" + texts[80]) + ":^^^^" + texts[82] + ":";
                    redrawRequested = true;
                    setState(36);
                    break;
                }
            case 36:
                if (needsRedraw) {
                    screenGraphics.setClip(0, 0, 132, 176);
                    drawBackground();
                }
                skipMessageText();
                // Button animation 0 on the summary box.
                drawMessageBox(7, 15, 118, 42, 0);
                drawSoftKeys(screenGraphics, null, null, texts[1], 0);
                if ((keyState & 0x80810) != 0) {
                    setState(37);
                }
                break;
            case 37:
                setState(47);
                break;
            case 38:
                // Reached from advanceStage step 7 for a new edited board, this draws the
                // remaining bar steps up to 11. A normal start arrives with loadProgress already
                // past 10.
                if (loadProgress <= 10) {
                    loadProgress++;
                    drawLoadingScreen(3, true);
                    break;
                }
                redrawRequested = true;
                if (gameMode == 4) {
                    showMessage(texts[112], 6);
                    bannerText = texts[113];
                    bannerShadowText = null;
                } else if (gameMode == 5) {
                    showMessage(texts[161], 6);
                    bannerText = texts[113];
                    bannerShadowText = null;
                } else {
                    if (timedMode) {
                        // the '$' in the text is replaced by the time limit in minutes
                        int dollar = texts[165].indexOf('$');
                        showMessage(texts[165].substring(0, dollar) + timeLimits[gameMode + boardSize * 3] / 60
                                + texts[165].substring(dollar + 1), 6);
                    } else {
                        showMessage(texts[73], 6);
                    }
                    // Size, mode name texts[33 + gameMode], then either the minutes allowed or the
                    // starting score.
                    bannerText = "^^" + Board.width + " X " + Board.height + "^^^^" + texts[gameMode + 33] + "^^^^"
                            + (timedMode ? timeLimits[gameMode + boardSize * 3] / 60 : score) + (timedMode ? ":00" : "");
                    // Label column: texts 72 and 74, then text 75 or 51 to match the last value.
                    bannerShadowText = texts[72] + ":^^^^" + texts[74] + ":^^^^" + texts[timedMode ? 75 : 51] + ":";
                }
                setState(39);
                break;
            case 39:
                if (needsRedraw) {
                    screenGraphics.setClip(0, 0, 132, 176);
                    drawBackground();
                }
                skipMessageText();
                handleMessageKeys();
                drawMessageBox(7, 15, 118, 42, 2);
                drawSoftKeys(screenGraphics, null, null, texts[1], 0);
                if ((keyState & 0x80810) != 0) {
                    setState(40);
                }
                break;
            case 40:
                // Edited boards first ask for the grid size in state 44.
                setState(editingBoard ? 44 : 20);
                break;
            case 41:
                // Time-up text with track 1; otherwise text 120 in mode 4 or 71 for the others.
                if (timedMode && !finishedInTime) {
                    showMessage(texts[164], 6);
                    playMusic(1);
                } else {
                    showMessage(texts[gameMode == 4 ? 120 : 71], 6);
                }
                bannerText = null;
                bannerShadowText = null;
                redrawRequested = true;
                setState(42);
                break;
            case 42:
                if (needsRedraw) {
                    screenGraphics.setClip(0, 0, 132, 176);
                    drawBackground();
                }
                skipMessageText();
                drawMessageBox(7, 15, 118, 42, 4);
                drawSoftKeys(screenGraphics, fonts[6], texts[12], texts[11], 0);
                if ((keyState & 0x80810) != 0) {
                    stopMusic();
                    // With itemOffset at -1 and selection at 0 the sum checked in state 15
                    // is -1, which is neither 2 nor 118, so advanceStage receives true.
                    itemOffset = -1;
                    selection = 0;
                    setState(14);
                    break;
                }
                // Code -1 stops the music and returns to the menu path through states 43 and 10.
                if ((keyState & 0x100000) != 0) {
                    stopMusic();
                    setState(43);
                }
                break;
            case 43:
                setState(10);
                break;
            case 44:
                showMessage(texts[126], 6);
                bannerText = texts[125];
                bannerShadowText = null;
                // The size prompt starts at 8 by 8.
                Board.height = 8;
                Board.width = 8;
                choiceIndex = 0;
                setState(45);
                redrawRequested = true;
                break;
            case 45:
                {
                    if ((keyState & 0x80810) != 0) {
                        // loadProgress 3 lets state 46 run the bar from 3 to 8.
                        loadProgress = 3;
                        redrawRequested = true;
                        setState(46);
                    } else if ((keyState & 0x101) != 0) {
                        // board sizes cycle through 6..10
                        if (choiceIndex == 0) {
                            Board.width = 6 + (Board.width - 6 + 1) % 5;
                        } else {
                            Board.height = 6 + (Board.height - 6 + 1) % 5;
                        }
                    } else if ((keyState & 0x4002) != 0) {
                        if (choiceIndex == 0) {
                            // Backwards: 6 + (w - 2) % 5 maps width 6 to 10 and width 10 to 9.
                            Board.width = 6 + (Board.width - 2) % 5;
                        } else {
                            Board.height = 6 + (Board.height - 2) % 5;
                        }
                    } else if ((keyState & 0x404) != 0) {
                        // Bits of '4' or code -61 select the width; '6' or code -62 select the
                        // height.
                        choiceIndex = 0;
                    } else if ((keyState & 0x1008) != 0) {
                        choiceIndex = 1;
                    }
                    if (needsRedraw) {
                        drawBackground();
                    }
                    drawMessageBox(7, 15, 118, 42, 2);
                    // 0 or 1, switching every 3 ticks, to bounce the arrow frames.
                    int bounce = (int) (animTick / 3L % 2L);
                    screenGraphics.setColor(16677665);
                    fillRectangle(screenGraphics, 23, 111, 60, 30);
                    fonts[6].drawString(screenGraphics, String.valueOf(Board.width), 30, 124, Graphics.TOP | Graphics.HCENTER);
                    fonts[6].drawString(screenGraphics, "X", 50, 124, Graphics.TOP | Graphics.HCENTER);
                    fonts[6].drawString(screenGraphics, String.valueOf(Board.height), 70, 124, Graphics.TOP | Graphics.HCENTER);
                    fonts[0].drawFrame(screenGraphics, 31, choiceIndex == 0 ? 30 : 70, 116 - bounce);
                    fonts[0].drawFrame(screenGraphics, 33, choiceIndex == 0 ? 30 : 70, 135 + bounce);
                    if (choiceIndex == 0) {
                        fonts[0].drawFrame(screenGraphics, 32, 36 + bounce, 128);
                    } else {
                        fonts[0].drawFrame(screenGraphics, 34, 60 - bounce, 128);
                    }
                    drawSoftKeys(screenGraphics, fonts[6], null, texts[160], 0);
                    break;
                }
            case 46:
                // Bar steps from 3 to 8, then state 15 resumes advanceStage at step 8.
                if (loadProgress < 8) {
                    loadProgress++;
                    drawLoadingScreen(3, true);
                    break;
                }
                loadProgress = 8;
                redrawRequested = true;
                setState(15);
                break;
            case 47:
                redrawRequested = true;
                // A null resultText means no award was earned, so the award screen is skipped.
                if (resultText == null) {
                    setState(49);
                    break;
                }
                bannerText = resultText;
                // Track 0 plays over the award screen.
                playMusic(0);
                setState(48);
                break;
            case 48:
                screenGraphics.setClip(0, 0, 132, 176);
                drawBackground();
                // Timed awards leave room for panels[2] under the text.
                if (timedMode) {
                    drawBanner(58, 91, 16677665);
                    fonts[6].drawWrapped(screenGraphics, bannerText, 66, 83, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawBanner(58, 78, 16677665);
                    fonts[6].drawWrapped(screenGraphics, bannerText, 66, 93, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawConfetti(screenGraphics);
                drawBars();
                drawSoftKeys(screenGraphics, null, null, texts[1], 0);
                if (timedMode) {
                    screenGraphics.setColor(16677665);
                    fillRectangle(screenGraphics, 46, 104, 50, 35);
                    panels[2].draw(0, 0, 0, true);
                }
                if ((keyState & 0x80810) != 0) {
                    setState(49);
                }
                break;
            case 49:
                // Set before leaving so the next state 41 shows the normal end text.
                finishedInTime = true;
                // gameMode 3 returns to the menu path through state 10; other modes go on to the
                // end-of-game prompt.
                setState(gameMode == 3 ? 10 : 41);
                break;
            default:
                // Any state without a case here ends the run loop.
                setState(-1);
                break;
        }
        // needsRedraw is true for just the one tick after redrawRequested, so every "draw only"
        // branch above runs once per state entry. pauseRequested is consumed on every tick.
        needsRedraw = false;
        pauseRequested = false;
    }

    /**
     * Draws the two corner labels at y 175 for layout 0 or 165 otherwise. With a null font, the
     * labels texts[0] and texts[1] become icon frames 51 and 52; any other label needs a font.
     */
    public final void drawSoftKeys(Graphics graphics, Font font, String leftLabel, String rightLabel, int layout) {
        int y;
        if (layout == 0) {
            y = 175;
        } else {
            y = 165;
        }
        if (leftLabel != null) {
            if (leftLabel.equals(texts[0]) && font == null) {
                fonts[0].drawFrame(graphics, 51, 1, y);
            } else {
                font.drawString(graphics, leftLabel, 1, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightLabel != null) {
            if (rightLabel.equals(texts[1]) && font == null) {
                fonts[0].drawFrame(graphics, 52, 122, y);
                return;
            }
            font.drawString(graphics, rightLabel, 131, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Loading screen with a title text and, if showProgress, a heading, a hint and a bar of 9
     * numbered segments.
     */
    public final void drawLoadingScreen(int textIndex, boolean showProgress) {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 0, 132, 176);
            fonts[6].setColor(0);
            fonts[6].drawString(screenGraphics, texts[textIndex], 66, 156, Graphics.TOP | Graphics.HCENTER);
            if (showProgress) {
                fonts[6].drawString(screenGraphics, texts[24], 66, 25, Graphics.TOP | Graphics.HCENTER);
                fonts[6].drawWrapped(screenGraphics, texts[13 + tipIndex], 66, 88, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        if (showProgress) {
            // The bar starts at 8 for started games in modes 4 to 6, whose loading resumes at step
            // 8, and at 3 otherwise.
            int start = gameMode != 4 && gameMode != 5 && gameMode != 6 || !started ? 3 : 8;
            // The bar fills 9 segments over loadProgress start..11. With start 3 and progress 7,
            // (7 - 3) * 9 / 8 = 4 segments; with start 8 and progress 10, 2 * 9 / 3 = 6. A
            // progress above 11 would give more than 9 and run past progressColors.
            int filled = (loadProgress - start) * 9 / (11 - start);
            // A full bar on a redraw tick picks the hint for the next loading screen.
            if (needsRedraw && showProgress && filled == 9) {
                tipIndex = (tipIndex + 1) % 11;
            }
            for (int step = filled - 1; step >= 0; step--) {
                screenGraphics.setColor(progressColors[step]);
                screenGraphics.fillRect(3 + 14 * step, 166, 14, 10);
                screenGraphics.fillTriangle(3 + 14 * (step + 1), 166, 3 + 14 * (step + 1), 176, 3 + 14 * (step + 1), 176);
                // Segment numbers; label 1 sits 2 px further right.
                fonts[6].drawString(screenGraphics, "" + (step + 1), (step == 0 ? 9 : 7) + 14 * step, 168, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Runs once per updateMainMenu call. inputResult tells updateMainMenu what happened: 1 after
     * the parent-menu bits, 2 after an item with no target menu was picked. Paths that reach the end
     * clear it, so updateMainMenu only sees inputResult 2 through the early return for an item
     * without a target.
     */
    public final void handleInput() {
        // menuStep 7 is a reload phase of the chooser or link screen, and input waits until it
        // ends.
        if (menuStep == 7) return;
        // From 9 up a type-5 choice is being confirmed and updateMainMenu counts menuStep on to 40, so
        // input is ignored until the parent menu reopens.
        if (menuStep >= 9) return;

        // A return from hiding puts the pause, option and link menus back on row 0.
        if (pauseRequested && (menuWordIndex == 79 || menuWordIndex == 88 || menuWordIndex == 61)) selection = 0;

        int nextMenu = 0;
        inputResult = 0;

        // Bit 0x100000 (code -1) goes to the parent menu in bits 12-19 of menuWord, with its row
        // taken from bits 8-11.
        if ((keyState & 0x100000) != 0) {
            inputResult = 1;
            // Under timedMode a parent of 17 is replaced by menu 33, which setMenu uses to set
            // timedMode.
            if ((nextMenu = menuWord >> 12 & 0xff) == 17 && timedMode)
                nextMenu = 33;
            if (nextMenu > 0)
                selection = (byte) (menuWord >> 8 & 0xf);
            else {
                // Menus without a parent: the pause menu resumes play, menu 61 closes through
                // state 34, and 65 returns to the link screen.
                if (menuWordIndex == 79) {
                    if (gameMode == 3) {
                        showMessage(texts[lastWord >> 24 & 0xff], 4);
                    }
                    setState(28);
                    return;
                }
                if (menuWordIndex == 14) {
                    // Back from menu 14 reopens the level menu it came from (21, 25 or 29)
                    // with the row of the current gameMode selected.
                    selection = (byte) gameMode;
                    setMenu(21 + boardSize * 4);
                    return;
                }
                if (menuWordIndex == 61) {
                    setState(34);
                    return;
                }
                if (menuWordIndex == 65) {
                    setState(32);
                    return;
                }
            }
        } else if (scrollOffset == 0 && (keyState & 0x80810) != 0) {
            // The menu with this word takes no confirmation here.
            if (menuWord != 4198176)
                if (menuStyle != 5) {
                    // Types other than 5 act at once; type 5 confirms through the menuStep 9 blink
                    // further down.
                    inputResult = 2;
                    // itemOffset 0 marks a menu without items, so there is nothing to choose.
                    if (itemOffset > 0) {
                        // Hidden pause rows are skipped back to script rows. With menuStep 1 and
                        // itemOffset 80, visible row 1 (entry 81) becomes selection 3, entry 83.
                        if (menuWordIndex == 79) {
                            if (menuStep == 3 && itemOffset + selection >= 81) {
                                selection += 3;
                            } else if (menuStep == 1 && itemOffset + selection >= 81) {
                                selection += 2;
                            } else if (menuStep == 2 && itemOffset + selection >= 83) {
                                selection++;
                            } else if (menuStep == 5 && itemOffset + selection >= 81) {
                                selection++;
                            }
                        } else if (menuWordIndex == 88) {
                            if (menuStep == 4 && itemOffset + selection >= 91)
                                selection++;
                        }

                        // When itemLocked, checkItemLock may supply the entry index; a negative
                        // result falls back to the selected row.
                        int command = -1;
                        // itemLocked was set by checkItemLock at the end of the previous call, for
                        // the row now selected.
                        if (itemLocked) {
                            command = checkItemLock();
                        }
                        if (command >= 0) {
                            // A locked row's fixed script index stands in for the row's own entry.
                            activeEntry = script[command];
                        } else {
                            activeEntry = script[itemOffset + selection];
                        }
                        // An entry with no target menu is an action. Returning with inputResult still 2
                        // lets updateMainMenu run it by itemOffset + selection.
                        if ((nextMenu = activeEntry >> 16 & 0xff) <= 0) {
                            checkItemLock();
                            return;
                        }
                        // Row to select inside the target menu.
                        selection = (byte) (activeEntry >> 12 & 0xf);
                    }
                }
        }
        // A target menu, from confirm or back, replaces this tick's navigation.
        if (nextMenu > 0) {
            setMenu(nextMenu);
        } else if (menuStyle == 0) {
            // Type 0 moves with the bits of '2' or code -59 and of '8' or code -60, wrapping: with
            // 4 items, going back from row 0 gives (0 + 3) % 4 = 3.
            if ((keyState & 0x101) != 0) {
                selection = (byte) ((selection + itemCount - 1) % itemCount);
                needsRedraw = true;
            } else if ((keyState & 0x4002) != 0) {
                selection = (byte) ((selection + 1) % itemCount);
                needsRedraw = true;
            }
        } else if (menuStyle == 1) {
            if ((keyState & 0x101) != 0 && scrollOffset == 0) {
                // scrollOffset is the scroll offset in pixels. It is halved each call, 8, 4, 2, 1, 0
                // (or -8 up to 0, as division truncates toward zero), and no new move is taken
                // until it reaches 0.
                scrollOffset = -8;
                selection = (byte) ((selection + itemCount - 1) % itemCount);
                needsRedraw = true;
            } else if ((keyState & 0x4002) != 0 && scrollOffset == 0) {
                scrollOffset = 8;
                selection = (byte) ((selection + 1) % itemCount);
                needsRedraw = true;
            }
            // lastSelection keeps the highlight on the old row while |scrollOffset| is above 4,
            // the first half of the scroll.
            lastSelection = selection;
            if (scrollOffset > 4)
                lastSelection = (byte) (selection - 1);
            if (scrollOffset < -4)
                lastSelection = (byte) (selection + 1);
            scrollOffset /= 2;
            if (scrollOffset != 0)
                redrawRequested = true;
        } else if (menuStyle != 4 && menuStyle != 5) {
            // Type 2 is cycled with the bits 0x404 and 0x1008. menuStep 8 and pendingSound
            // mark the change, and regionIndex keeps the chosen row.
            if (menuStyle == 2) {
                if ((keyState & 0x404) != 0) {
                    selection = (byte) ((selection + itemCount - 1) % itemCount);
                    regionIndex = selection;
                    menuStep = 8;
                    pendingSound = true;
                    needsRedraw = true;
                } else if ((keyState & 0x1008) != 0) {
                    selection = (byte) ((selection + 1) % itemCount);
                    regionIndex = selection;
                    menuStep = 8;
                    pendingSound = true;
                    needsRedraw = true;
                } else if ((keyState & 0x80000) != 0 || pauseRequested) {
                    // Opens menu 61 by hand instead of through setMenu, so scrollOffset, lastSelection
                    // and setMenu's special cases are left as they were.
                    regionIndex = selection;
                    selection = 0;
                    menuWordIndex = 61;
                    menuWord = script[menuWordIndex];
                    itemOffset = menuWord >> 24 & 0xff;
                    itemCount = (byte) (menuWord >> 20 & 0xf);
                    menuStyle = (byte) (menuWord >> 4 & 0xf);
                    subState = 0;
                    needsRedraw = true;
                } else if ((keyState & 0x100800) != 0) {
                    // Menu 65 opens only when linkAvailable; otherwise these bits are ignored.
                    if (linkAvailable) {
                        regionIndex = selection;
                        selection = 0;
                        setMenu(65);
                    }
                }
            }
        }

        else if ((keyState & 0x404) != 0 && itemCount > 1) {
            // Types 4 and 5 page sideways with '4' or code -61 and '6' or code -62 when there is
            // more than one row. menuStep 8 makes the chooser reload its preview.
            selection = (byte) ((selection + itemCount - 1) % itemCount);
            needsRedraw = true;
            menuStep = 8;
            pendingSound = true;
        } else if ((keyState & 0x1008) != 0 && itemCount > 1) {
            selection = (byte) ((selection + 1) % itemCount);
            needsRedraw = true;
            menuStep = 8;
            pendingSound = true;
        } else if (scrollOffset == 0 && (keyState & 0x80810) != 0) {
            // A type-5 pick with itemLocked off starts the confirmation: updateMainMenu applies the choice at
            // menuStep 9 and returns to the parent after 39.
            if (menuStyle == 5 && !itemLocked) {
                menuStep = 9;
                needsRedraw = true;
            }
        }
        // Recomputed for the new row so drawing knows whether it is locked. inputResult is cleared
        // for the caller on this path.
        checkItemLock();
        inputResult = 0;
    }

    // A menu word packs the first item (bits 24-31), the item count (20-23),
    // the parent menu (12-19), the parent selection (8-11) and the menu type (4-7).
    public final void setMenu(int dataIndex) {
        // Old menu index, for the cases below that depend on where the move came from.
        int lastIndex = this.menuWordIndex;
        this.menuWordIndex = dataIndex;
        menuWord = script[this.menuWordIndex];
        itemOffset = menuWord >> 24 & 0xff;
        itemCount = (byte) (menuWord >> 20 & 0xf);
        menuStyle = (byte) (menuWord >> 4 & 0xf);
        // Every menu change stops any scroll animation.
        scrollOffset = 0;
        // lastSelection follows the incoming selection. Of the cases below that replace selection,
        // only menu 43 updates it again.
        lastSelection = selection;
        needsRedraw = true;
        // Most cases load the current value of a setting into selection and set menuStep 6 so the
        // chooser reloads its preview.
        switch (dataIndex) {
            case 50:
            case 96:
                // Two-row on/off menus show row 0 for on and row 1 for off; updateMainMenu writes the
                // choice back the same way.
                selection = (byte) (directEntry ? 0 : 1);
                menuStep = 6;
                break;
            case 53:
            case 98:
                // Digit style rows are the style numbers themselves.
                selection = digitStyle;
                menuStep = 6;
                break;
            case 73:
                // The credits start again from their setup step.
                creditsState = 0;
                break;
            case 72:
                menuStep = 6;
                break;
            case 99:
            case 54:
                // Two flags share one four-row menu: row = (gridLines off) * 2 + (showBackground off).
                // gridLines on with showBackground off gives row 1; updateMainMenu splits it again with / 2 and
                // % 2.
                selection = (byte) ((gridLines ? 0 : 1) * 2 + (showBackground ? 0 : 1));
                menuStep = 6;
                break;
            case 51:
            case 97:
                selection = (byte) (hintsEnabled ? 0 : 1);
                menuStep = 6;
                break;
            case 58:
            case 100:
                // bgOption is 1-based while rows start at 0; max keeps row 0 for a bgOption of
                // 0. updateMainMenu stores selection + 1.
                selection = (byte) Math.max(0, bgOption - 1);
                menuStep = 6;
                break;
            case 43:
                // The language list opens on the stored language.
                selection = language;
                lastSelection = selection;
                break;
            case 52:
                selection = (byte) (startHints ? 0 : 1);
                menuStep = 6;
                break;
            case 1:
                // Leaving the credits frees their line tables and resets the page, which
                // drawMainMenu also uses as the marquee direction.
                if (lastIndex == 73) {
                    clearLineData();
                    menuPage = 1;
                }
                if (!savedGameExists) {
                    // Without savedGameExists the first item is hidden: the menu starts one entry later,
                    // has one row less, and selection is lowered so it stays on the same entry.
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
                    itemOffset = (menuWord >> 24 & 0xff) + 1;
                    selection--;
                    lastSelection = selection;
                }
                // The main menu always leaves timed mode.
                timedMode = false;
                break;
            case 21:
                // The three level menus fix the board size of the rows they show.
                boardSize = 0;
                break;
            case 25:
                boardSize = 1;
                break;
            case 29:
                boardSize = 2;
                break;
            case 33:
                // Menu 33 is the timed variant of the level list.
                timedMode = true;
                break;
            case 34:
                // inputResult 1 here means the menu was reached through the parent-menu path out of
                // menu 53. The first argument packs 4 in bits 0-3 and (1 + digitStyle) & 0xf in bits
                // 4-7; digitStyle 2 gives 0x34.
                if (lastIndex == 53 && inputResult == 1) {
                    loadSpriteWithPalette(4 | (1 + digitStyle & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                }
                // falls through
            case 55:
                // Leaving the option menus 53, 54 or 58 for 34 or 55 drops backImage and goes
                // through state 12 with nextState 18.
                if (lastIndex == 53 || lastIndex == 54 || lastIndex == 58) {
                    backImage = null;
                    nextState = 18;
                    setState(12);
                    redrawRequested = true;
                    break;
                }
                break;
            case 79:
                // Same hidden-row rule as state 26, then the reverse of handleInput's shift, so a
                // script row maps back to its visible row.
                menuStep = 0;
                if (gameMode == 3 && tutorialStep < 81) {
                    menuStep = 3;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 3);
                } else if (gameMode == 3) {
                    menuStep = 2;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
                } else if (gameMode == 4 || gameMode == 5) {
                    menuStep = 1;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 2);
                } else if (timedMode) {
                    menuStep = 5;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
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
                if (!savedCustomGameExists) {
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
                    itemOffset = (menuWord >> 24 & 0xff) + 1;
                }
                break;
            case 88:
                // Returning from the digit-style or background chooser in play reloads the chosen
                // font or background.
                if (lastIndex == 98 && inputResult == 1) {
                    loadSpriteWithPalette(4 | (1 + digitStyle & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                }
                else if (lastIndex == 100 && inputResult == 1) {
                    backImage = loadBackground(colorIndex);
                }
                menuStep = 0;
                // Outside gameMode 0, or in timedMode, one row from table index 91 is hidden, marked
                // by menuStep 4.
                if (gameMode != 0 || timedMode) {
                    menuStep = 4;
                    itemCount = (byte) ((menuWord >> 20 & 0xf) - 1);
                }
                if (menuStep == 4 && itemOffset + selection >= 91)
                    selection--;
                break;
        }
    }

    public final void updateMainMenu() {
        // The type before input, so a menu change can pick its sound at the end.
        int previousStyle = menuStyle;

        handleInput();
        if (inputResult == 2) {
            // Item ids are script indexes of the chosen entry.
            switch (itemOffset + selection) {
                case 2:
                    // Row 2 resumes rather than starts: state 15 passes newGame false for rows 2
                    // and 118, and loadGame then takes gameMode from the slot at 301.
                    gameMode = 0;
                    setState(19);
                    break;
                case 5:
                    gameMode = 4;
                    setState(19);
                    break;
                case 9:
                    playMusic(6);
                    // The first use is stored so the row-84 marker stops.
                    if (!linkVisited) {
                        linkVisited = true;
                        saveGame(0);
                    }
                    // The link screen starts on region 0 and loads its image through menuStep 6
                    // via state 12.
                    regionIndex = 0;
                    menuStep = 6;
                    nextState = 32;
                    setState(12);
                    redrawRequested = true;
                    break;
                case 12:
                    gameMode = 3;
                    boardSize = 0;
                    // The tutorial starts at sceneData step 1 on board size 0.
                    tutorialStep = 1;
                    lastWord = sceneData[tutorialStep];
                    setState(19);
                    break;
                case 15:
                    // Row 15 starts a new game with the current gameMode and boardSize.
                    setState(19);
                    break;
                // Resets bgOption, saves and goes back to the parent menu inline, so setMenu's
                // special cases do not run.
                case 56:
                    bgOption = 0;
                    saveGame(0);
                    selection = (byte) (menuWord >> 8 & 0xf);
                    menuWordIndex = menuWord >> 12 & 0xff;
                    menuWord = script[menuWordIndex];
                    itemOffset = menuWord >> 24 & 0xff;
                    itemCount = (byte) (menuWord >> 20 & 0xf);
                    menuStyle = (byte) (menuWord >> 4 & 0xf);
                    scrollOffset = 0;
                    lastSelection = selection;
                    redrawRequested = true;
                    break;
                case 122:
                    gameMode = 5;
                    setState(19);
                    break;
                case 119:
                    // With a saved custom game, sub-menu 121 asks first; otherwise a new mode-5
                    // grid starts.
                    if (savedCustomGameExists) {
                        selection = 0;
                        setMenu(121);
                    } else {
                        gameMode = 5;
                        setState(19);
                    }
                    break;
                case 118:
                    if (savedCustomGameExists) {
                        // Row 118 continues the custom game in the slot at 646.
                        gameMode = 5;
                        setState(19);
                    }
                    break;
                case 76:
                    setState(-1);
                    break;
                case 42:
                    // Sound toggle; the row's label shows the new state on the redraw.
                    soundEnabled = !soundEnabled;
                    if (soundEnabled)
                        playMusic(2);
                    else {
                        stopMusic();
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
                    // Rows 44 to 49 give language 0 to 5, and texts reload before menu 34 opens.
                    language = (byte) (itemOffset + selection - 44);
                    loadText("/text.dat", false);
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
                    // each block skipped. Row 27 gives (6 % 4) - 1 = 1 for gameMode and 6 / 4 = 1
                    // for boardSize.
                    gameMode = (itemOffset + selection - 21) % 4 - 1;
                    boardSize = (itemOffset + selection - 21) / 4;
                    // A new game starts at once when no game is saved or the game is timed;
                    // otherwise menu 14 asks first.
                    if (!savedGameExists || timedMode) {
                        setState(19);
                    }
                    else {
                        selection = 0;
                        setMenu(14);
                    }
                    break;
            }
        }
        // Drawing follows input, so it shows the menu that input may have switched to.
        if (menuStyle == 1)
            drawMainMenu();
        else if (menuStyle == 3 || menuStyle == 6)
            drawInGameConfirm(true);
        else if (menuStyle == 4)
            drawStats(menuWord == 3424576);
        else if (menuStyle == 7)
            paintCredits();
        else if (menuStyle == 5) {
            // Three chooser entries show a help page; the others show the preview chooser.
            if (activeEntry == 674365440)
                drawChooseControls(98, 101, 102);
            else if (activeEntry == -902627328)
                drawChooseControls(202, 200, 203);
            else if (activeEntry == -718012416)
                drawChooseControls(213, 200, 210);
            else
                drawChoose();
            // menuStep 9 applies the choice once and saves. Steps 10 to 39 blink the confirm text,
            // then the parent menu opens on the row in bits 8-11.
            if (menuStep >= 9) {
                if (menuStep == 9) {
                    switch (menuWord) {
                        case 2236752:
                            directEntry = (selection == 0);
                            break;
                        case 2237008:
                            hintsEnabled = (selection == 0);
                            break;
                        case 2237264:
                            startHints = (selection == 0);
                            break;
                        case 4334928:
                            gridLines = (selection / 2 == 0);
                            showBackground = (selection % 2 == 0);
                            break;
                        case 6431824:
                            digitStyle = selection;
                            break;
                        case 13857104:
                            bgOption = selection + 1;
                            break;
                    }
                    saveGame(0);
                }
                menuStep++;
                if (menuStep > 39) {
                    menuStep = 0;
                    selection = (byte) (menuWord >> 8 & 0xf);
                    setMenu(menuWord >> 12 & 0xff);
                    redrawRequested = true;
                }
            }
        }
        if (previousStyle != menuStyle) {
            // Opening a type-1 menu plays sound 2 unless it comes from a type-3 or type-6 menu or
            // state is 12. Otherwise sound 6 plays for types 4, 5 and 7, and for other types
            // except 3 and 6 only when the change came from an action (inputResult 2).
            if (menuStyle == 1 && previousStyle != 3 && previousStyle != 6 && state != 12) {
                playMusic(2);
            } else {
                if (menuStyle == 3 || menuStyle == 6 || inputResult != 2) {
                    if (menuStyle != 4)
                        if (menuStyle != 7)
                            if (menuStyle != 5)
                                return;
                }
                playMusic(6);
            }
        }
    }

    /**
     * Draws the rotating three-row main menu over backImage. Redraw ticks paint everything; other
     * ticks only patch around panels[0] and the text strip at y 113 to 143.
     */
    public final void drawMainMenu() {
        // Nothing is drawn while the background is being reloaded.
        if (backImage == null)
            return;
        try {
            if (needsRedraw) {
                panels[0].setAnimation(4);
                panels[0].setPosition(66, 128);
                panels[0].visible = true;
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // A menu with a title keeps its text index in the script entry just before the
                // menu word.
                if ((menuWord & 0xf) > 0) {
                    fonts[6].drawString(screenGraphics, texts[script[menuWordIndex - 1]], 66, 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                // A menu with a parent gets the back label as well.
                if ((menuWord >> 12 & 0xff) > 0)
                    drawSoftKeys(screenGraphics, null, texts[0], texts[1], 0);
                else
                    drawSoftKeys(screenGraphics, null, null, texts[1], 0);
                panels[0].draw(0, 0, 0, true);
            } else {
                // Outside redraw ticks, two small patches near panels[0] are restored from
                // backImage before it redraws.
                screenGraphics.setClip(64, 108, 5, 5);
                screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(64, 143, 5, 5);
                screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(0, 0, 132, 176);
                panels[0].draw(0, 0, 0, true);
            }
            // Text index of the current row. Row 84 keeps the strip redrawn every tick for its
            // blinking marker.
            int textIndex = script[itemOffset + (selection + itemCount) % itemCount] >> 24 & 0xff;
            if (needsRedraw || scrollOffset != 0 || textIndex == 84) {
                screenGraphics.setClip(0, 113, 132, 30);
                if (!needsRedraw)
                    screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // while scrolling one extra row is drawn on each side
                for (int row = scrollOffset == 0 ? -1 : -2, end = scrollOffset == 0 ? 2 : 3; row < end; ++row) {
                    // Rows wrap: with 5 items and selection 0, row -1 reads item (0 + 5 - 1) % 5 =
                    // 4.
                    textIndex = script[itemOffset + (selection + itemCount + row) % itemCount] >> 24 & 0xff;
                    // The highlight sits on row lastSelection - selection, so during the first frame
                    // of a scroll it is on the row just left.
                    Font font = row == lastSelection - selection ? fonts[6] : fonts[8];
                    font.setColor(row == lastSelection - selection ? 0 : 4);
                    if (textIndex == 84)
                        font.setColor(11);
                    String line = texts[textIndex];
                    // Row 46 shows the sound setting after its label; with language 2 a space
                    // goes before the colon.
                    if (textIndex == 46)
                        line = (language == 2 ? line + " : " : line + ": ") + texts[soundEnabled ? 200 : 201];
                    // The lock marker sits right of the highlighted label, once the scroll has
                    // nearly settled.
                    boolean showMarker = itemLocked && row == lastSelection - selection && Math.abs(scrollOffset) <= 2;
                    if (showMarker)
                        fonts[0].drawFrame(screenGraphics, 50, 66 + font.stringWidth(line) / 2 + 4, scrollOffset + 128 + 10 * row - 7);
                    screenGraphics.setClip(0, 113, 132, 30);
                    // Row 84 is picked out until linkVisited; its marker is shown for 5 of every 10
                    // ticks.
                    if (textIndex == 84 && !linkVisited) {
                        if (row == lastSelection - selection) {
                            int width = font.stringWidth(line);
                            if (animTick % 10L < 5L)
                                fonts[0].drawFrame(screenGraphics, 55, 31 + width / 2 >= 66 ? 105 : 66 + width / 2 + 4, scrollOffset + 128 + 10 * row - 4);
                            // labels too wide for the row scroll back and forth
                            if (31 + width / 2 >= 66) {
                                // Labels of width 70 or more do not fit the 70-pixel clip starting
                                // at x 31. marqueeX moves 2 pixels per frame and turns when the
                                // left edge reaches 35 or the right edge 97, so a 100-pixel label
                                // runs between marqueeX 85 and 47.
                                marqueeX += menuPage * 2;
                                if (menuPage == 1 && marqueeX - width / 2 >= 35 || menuPage == -1 && marqueeX + width / 2 <= 97)
                                    menuPage *= -1;
                                screenGraphics.setClip(31, 113, 70, 30);
                            } else
                                marqueeX = 66;
                        } else
                            marqueeX = 66;
                        font.drawString(screenGraphics, line, marqueeX, scrollOffset + 128 + 10 * row, Graphics.VCENTER | Graphics.HCENTER);
                    } else
                        font.drawString(screenGraphics, line, 66, scrollOffset + 128 + 10 * row, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        } catch (Exception e) {
            System.out.println("\n!!!ERROR!!! cGame_Menu::drawMainMenu::" + e);
            e.printStackTrace();
        }
    }

    /**
     * Darkens the screen with every second line, then draws a panel at y 92 with the menu title
     * and the labels. Type 6 shows only the right label.
     */
    public final void drawInGameConfirm(boolean withBackground) {
        try {
            if (needsRedraw) {
                screenGraphics.setClip(0, 0, 132, 176);
                if (withBackground)
                    screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setColor(0);
                for (int i = 0; i <= 176; i += 2)
                    screenGraphics.drawLine(0, i, 132, i);
                screenGraphics.setColor(16677665);
                screenGraphics.fillRect(0, 92, 132, 74);
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(-1, 92, 134, 74);
                if ((menuWord & 0xf) > 0)
                    fonts[6].drawWrapped(screenGraphics, texts[script[menuWordIndex - 1]], 66, 100, Graphics.TOP | Graphics.HCENTER);
                if (menuStyle == 6)
                    drawSoftKeys(screenGraphics, fonts[6], null, texts[1], 1);
                else
                    drawSoftKeys(screenGraphics, fonts[6], texts[12], texts[11], 1);
            }
        } catch (Exception exception) {
            System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::" + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Statistics page for the slot in selection; with timeTrial, the timed-solve counts of board
     * size selection. The label and value columns page together through turnPage.
     */
    public final void drawStats(boolean timeTrial)
    {
      // Steps 6 and 7 skip the statistics page: the screen is cleared once, menuStep advances and
      // redrawRequested asks for another frame.
      if (menuStep != 6 && menuStep != 7) {
        try
        {
          // Bits of '2' or code -59 page back and '8' or code -60 page forward.
          if ((keyState & 0x101) != 0) {
            turnPage(false);
          } else if ((keyState & 0x4002) != 0) {
            turnPage(true);
          }
          String labelText = new String();
          String valueText = new String();
          String title = texts[59];
          if ((needsRedraw) || (boxDirty)) {
            if (timeTrial) {
              for (int n = 0; n < 3; n++) {
                // Rows are sizes 6, 8 and 10 for selection 0 to 2, followed by the mode name.
                labelText = labelText + (selection * 2 + 6) + "X" + (selection * 2 + 6) + "  " + texts[33 + n] + "^^";
                // timedSolves holds three values per selection, so the time trial page reads slots
                // selection*3 to selection*3+2 and needs selection of at most 2.
                valueText = valueText + timedSolves[selection * 3 + n] + "^^";
              }
              title = texts[175];
            }
            else {
              for (int n = 0; n < 7; n++) {
                labelText += texts[76 + n];
                labelText += "^^";
              }
              // The best score is raised to at least solveTimes before display, and the raised
              // value stays in the array.
              if (playTimes[selection] < solveTimes[selection]) playTimes[selection] = solveTimes[selection];
              // Played time from playTimes, after the raise above.
              valueText = valueText + formatTime(playTimes[selection]) + "^^";
              valueText = valueText + gamesPlayed[selection] + "^^";
              valueText = valueText + gamesSolved[selection] + "^^";
              // The average is solveTimes divided by gamesSolved in integer division; with no
              // attempts it shows a zero time instead of dividing by zero.
              valueText = valueText + formatTime(gamesSolved[selection] > 0 ? solveTimes[selection] / gamesSolved[selection] : 0L) + "^^";
              valueText = valueText + lastHints[selection] + "^^";
              // A zero best time means none was recorded, so a text from texts[83] is shown in
              // its place.
              valueText = valueText + (bestTimes[selection] == 0 ? texts[83] : formatTime(bestTimes[selection])) + "^^";
              valueText = valueText + avgScores[selection] + "%^^";
            }
          }
          if (needsRedraw) {
            panels[0].setAnimation(5);
            panels[0].setPosition(66, 39);
            panels[0].visible = true;
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 0, 132, 176);
            screenGraphics.setColor(16763411);
            screenGraphics.drawLine(0, 24, 132, 24);
            fonts[6].drawWrapped(screenGraphics, title, 66, 17, Graphics.VCENTER | Graphics.HCENTER);

            if (timeTrial) {
              fonts[6].drawString(screenGraphics, texts[169 + selection], 66, 39, Graphics.TOP | Graphics.HCENTER);
              if (!itemLocked) {
                panels[2].setAnimation(selection);
                panels[2].setPosition(66, 50);
                panels[2].visible = true;
                fonts[6].drawWrapped(screenGraphics, texts[173] + ": " + texts[166 + selection], 66, 77, Graphics.TOP | Graphics.HCENTER);
              } else {
                fonts[6].drawWrapped(screenGraphics, texts[177], 66, 53, Graphics.TOP | Graphics.HCENTER);
              }
            } else {
              // selection covers a 3 by 3 grid: selection / 3 picks the first line and selection %
              // 3 the second, e.g. 5 gives texts[37] and texts[35].
              fonts[6].drawWrapped(screenGraphics, texts[36 + selection / 3], 66, 36, Graphics.VCENTER | Graphics.HCENTER);
              fonts[6].drawWrapped(screenGraphics, texts[33 + selection % 3], 66, 46, Graphics.VCENTER | Graphics.HCENTER);
            }
            // Fourteen segments per page. setPagedText also sets boxDirty, so the text box is
            // drawn below on the same tick.
            setPagedText(labelText, 14);
          }
          // boxDirty marks a page change; it is cleared after drawing so the text area is
          // repainted only once per change.
          if (boxDirty) {
            screenGraphics.setColor(12337664);
            // The time trial page leaves the upper area to the preview, so its text box starts lower
            // and is shorter.
            screenGraphics.fillRect(0, timeTrial ? 102 : 60, 132, timeTrial ? 32 : 75);
            fonts[6].drawWrapped(screenGraphics, getPageText(labelText), 5, timeTrial ? 102 : 60, Graphics.TOP | Graphics.LEFT);
            final short[] valueStarts = new short[40];
            findSegments(valueText, valueStarts);
            // If all lines fit, the whole value column is drawn; otherwise lines firstLine up to
            // firstLine + linesPerPage are cut out, capped at itemTotal. The offset table has 40
            // entries, so at most 40 line offsets can be read.
            fonts[6].drawWrapped(screenGraphics, (itemTotal < linesPerPage) ? valueText : valueText.substring(valueStarts[firstLine], valueStarts[(firstLine + linesPerPage >= itemTotal) ? itemTotal : (firstLine + linesPerPage)]), 127, timeTrial ? 102 : 60, Graphics.TOP | Graphics.RIGHT);
            // The scroll bar appears only when the labels take more than one page.
            drawScrollbar(129, 60, 72);
            boxDirty = false;
          }
          if ((!itemLocked) && (timeTrial)) {
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(50, 46, 34, 26);
            panels[2].draw(0, 0, 0, true);
          }
          screenGraphics.setColor(12337664);
          // Clears the two arrow spots each tick before panels[0] redraws.
          screenGraphics.fillRect(12, 39, 7, 7);
          screenGraphics.fillRect(113, 39, 7, 7);
          panels[0].draw(0, 0, 0, true);
        }
        catch (final Exception exception)
        {
          System.out.println("\n!!!ERROR!!! cGame_Menu::drawStats::" + exception);
          exception.printStackTrace();
        }
        // Only the back label.
        drawSoftKeys(screenGraphics, null, texts[0], null, 0);
        return;
      }
      screenGraphics.setClip(0, 0, 132, 176);
      screenGraphics.setColor(12337664);
      fillRectangle(screenGraphics, 0, 0, 132, 176);
      fonts[6].drawString(screenGraphics, texts[64], 66, 156, Graphics.TOP | Graphics.HCENTER);
      menuStep += 1;
      redrawRequested = true;
    }

    /**
     * Help page for a chooser: title, heading and a paged body. From menuStep 9 the bottom strip
     * blinks getSelectedText.
     */
    public final void drawChooseControls(final int titleIndex, final int headingIndex, final int bodyIndex)
    {
      try {
        if ((keyState & 0x101) != 0)
          turnPage(false);
        else if ((keyState & 0x4002) != 0) {
          turnPage(true);
        }
        if (needsRedraw) {
          screenGraphics.setClip(0, 0, 132, 176);
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(0, 0, 132, 176);
          screenGraphics.setColor(16763411);
          screenGraphics.drawLine(0, 30, 132, 30);
          fonts[6].drawWrapped(screenGraphics, texts[titleIndex], 66, 20, Graphics.VCENTER | Graphics.HCENTER);
          // With headingIndex 200 the heading is a string chosen by selection and the body is one
          // fixed text; otherwise the heading gets a letter, 'A' for selection 0, and the body
          // changes with selection.
          if (headingIndex == 200) {
            fonts[6].drawWrapped(screenGraphics, texts[headingIndex + selection], 66, 40, Graphics.TOP | Graphics.HCENTER);
            setPagedText(texts[bodyIndex], 14);
          } else {
            fonts[6].drawWrapped(screenGraphics, texts[headingIndex] + " " + (char)(65 + selection), 66, 40, Graphics.TOP | Graphics.HCENTER);
            setPagedText(texts[bodyIndex + selection], 14);
          }


          // No labels during the confirmation blink.
          if (menuStep < 9) {
            drawSoftKeys(screenGraphics, null, texts[0], texts[1], 0);
          }
        }
        if (boxDirty) {
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(0, 53, 132, 83);
          if (headingIndex == 200) {
            fonts[6].drawWrapped(screenGraphics, getPageText(texts[bodyIndex]), 66, 56, Graphics.TOP | Graphics.HCENTER);
          } else {
            fonts[6].drawWrapped(screenGraphics, getPageText(texts[bodyIndex + selection]), 5, 56, Graphics.TOP | Graphics.LEFT);
          }
          drawScrollbar(123, 56, 77);
          boxDirty = false;
        }
        if (menuStep >= 9) {
          screenGraphics.setColor(12337664);
          fillRectangle(screenGraphics, 0, 156, 132, 20);
          // Shown when menuStep % 10 is 5 to 9, so it blinks every 5 ticks.
          if (menuStep % 10 >= 5) {
            fonts[6].drawString(screenGraphics, getSelectedText(), 66, 162, Graphics.VCENTER | Graphics.HCENTER);
          }
        } else {
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(12, 40, 7, 7);
          screenGraphics.fillRect(113, 40, 7, 7);
          // Arrow frames 37 to 39, changing every 2 ticks.
          fonts[0].drawFrame(screenGraphics, 37 + (int)(animTick % 6L) / 2, 66, 40);
        }
      } catch (final Exception exception) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawChooseControls::" + exception);
        exception.printStackTrace();
      }
    }

    /**
     * texts[104] may hold two variants separated by '#'. The second is used for some entries and
     * languages, and without '#' the whole text is returned.
     */
    public final String getSelectedText()
    {
      String text = texts[104];
      int separator;
      if ((separator = text.indexOf('#')) >= 0) {
        // && binds tighter than ||, so entries 758775808 and 727973888 take the second variant
        // whatever language is.
        if (language == 5 && (activeEntry == 674365440 || activeEntry == 677380096) || activeEntry == 758775808 || activeEntry == 727973888 || language == 2 && (activeEntry == 708182016 || activeEntry == 711131136 || activeEntry == -902627328 || activeEntry == -899612672 || activeEntry == -718012416)) {
          text = text.substring(separator + 1);
        } else {
          text = text.substring(0, separator);
        }
      }
      return text;
    }

    /**
     * Preview chooser for font style, grid look and background. menuStep 6 or 8 paints a waiting
     * text, 7 reloads the asset, 0 shows the preview, and from 9 the confirm text blinks.
     */
    public final void drawChoose()
    {
      try
      {
        if (needsRedraw) {
          screenGraphics.setClip(0, 0, 132, 176);
          int titleIndex = 0;
          String caption = null;
          if ((menuStep == 6) || (menuStep == 8)) {
            screenGraphics.setColor(12337664);
            fillRectangle(screenGraphics, 0, (menuStep == 6) ? 0 : 156, 132, (menuStep == 6) ? 176 : 21);
            fonts[6].drawString(screenGraphics, texts[64], 66, 162, Graphics.VCENTER | Graphics.HCENTER);
            // Only before play starts is the background dropped and a new one picked here; during
            // play the current one stays.
            if (((menuStep == 6) || (activeEntry == 758775808)) && !started) {
              backImage = null;
              if (activeEntry != 758775808) {
                pickBackground();
              }
            }
            menuStep = 7;
            redrawRequested = true;
          } else {
            // The background is reloaded in step 7, except for the background chooser, which loads
            // the row's own image below.
            if ((menuStep == 7) && (menuWord != 1500836872) && (backImage == null) && (activeEntry != 758775808) && (!started))
              backImage = loadBackground(colorIndex);
            switch (activeEntry) {
            case 691339264:
            case 694288384:
              titleIndex = 96;
              caption = texts[99] + " " + (char)(65 + selection);
              // Step 7 loads the font of the shown style so the next redraw previews it.
              if (menuStep == 7) {
                loadSpriteWithPalette(0x4 | (1 + selection & 0xF) << 4, 1628487680, "/fntp.dat", 0);
              } else {
                drawDemoBoard(gridLines, showBackground);
              }
              break;
            case 708182016:
            case 711131136:
              titleIndex = 97;
              caption = texts[100] + " " + (char)(65 + selection);
              // Grid-look rows use the two-flag encoding of setMenu case 54.
              if (menuStep != 7)
                drawDemoBoard(selection / 2 == 0, selection % 2 == 0);
              break;
            case 727973888:
            case 758775808:
              titleIndex = 95;
              // Selections 0-3, 4-10 and 11 onward each use their own label, lettered from A
              // within the group, e.g. selection 6 gives texts[106] with "C".
              if (selection < 4) {
                caption = texts[105] + " " + (char)(65 + selection);
              } else if (selection < 11) {
                caption = texts[106] + " " + (char)(65 + (selection - 4));
              } else {
                caption = texts[107] + " " + (char)(65 + (selection - 11));
              }
              if (!itemLocked) {
                // Step 7 loads the background of the shown row: row 6 loads /7.dat.
                if (menuStep == 7) {
                  backImage = loadBackground(selection);
                  break;
                }
                drawDemoBoard(gridLines, showBackground);
                break;
              }
              // A locked background shows frame 50 instead of a preview.
              screenGraphics.setColor(12337664);
              screenGraphics.fillRect(0, 21, 132, 134);
              fonts[0].drawFrame(screenGraphics, 50, 60, 50);
              break;
            }

            // After a step-7 load, the preview is drawn on the next redraw tick.
            if (menuStep == 7) {
              menuStep = 0;
              redrawRequested = true;
              return;
            }
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 0, 132, 20);
            screenGraphics.fillRect(0, 155, 132, 21);
            screenGraphics.setColor(16763411);
            screenGraphics.drawLine(0, 20, 132, 20);
            screenGraphics.drawLine(0, 155, 132, 155);
            fonts[6].drawWrapped(screenGraphics, texts[titleIndex], 66, 10, Graphics.VCENTER | Graphics.HCENTER);
            fonts[6].drawWrapped(screenGraphics, caption, 66, 162, Graphics.VCENTER | Graphics.HCENTER);
            if (menuStep < 9) {
              drawSoftKeys(screenGraphics, null, texts[0], itemLocked ? null : texts[1], 0);
            }
          }
        }
        if (menuStep >= 9) {
          screenGraphics.setColor(12337664);
          fillRectangle(screenGraphics, 0, 156, 132, 20);
          if (menuStep % 10 >= 5) {
            fonts[6].drawString(screenGraphics, getSelectedText(), 66, 162, Graphics.VCENTER | Graphics.HCENTER);
          }
        } else if (menuStep == 0) {
          if (itemLocked) {
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 69, 132, 50);
            if ((animTick & 0xF) < 8L) {
              // selection 7 maps to texts[191].
              fonts[6].drawWrapped(screenGraphics, texts[191 + selection - 7], 66, 72, Graphics.TOP | Graphics.HCENTER);
            }
          }
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(12, 159, 7, 7);
          screenGraphics.fillRect(113, 159, 7, 7);
          fonts[0].drawFrame(screenGraphics, 37 + (int)(animTick % 6L) / 2, 66, 159);
        }
      } catch (final Exception exception) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawChoose::" + exception);
        exception.printStackTrace();
      }
    }

    public final void updateInGameMenu()
    {
      // Input is handled only after animateMenu reports the menu fully open, or when no menu is
      // animating.
      if (animateMenu(true)) {
        handleInput();
        if (inputResult == 2) {
          switch (itemOffset + selection) {
          // Rows 80 and 89 resume play, and in mode 3 the current tutorial text is shown again.
          case 80:
          case 89:
            if (gameMode == 3) {
              showMessage(texts[lastWord >> 24 & 0xFF], 4);
            }
            setState(28);
            break;
          case 81:
            // Row 81 opens the hint purchase dialog, eventCode 32, without the pause icon.
            setFlag(5, false);
            setEventState(32);
            needsRedraw = true;
            setState(21);
            break;

          case 103:
            // The game slot and statistics are saved before returning to the menu (103) or
            // quitting (107).
            saveGame(2);
            saveGame(1);
            setState(10);
            break;
          case 107:
            saveGame(2);
            saveGame(1);
            setState(-1);
            break;
          case 111:
            // Row 111 clears the board: every non-clue cell goes through enterValue mode 2 with 0.
            for (int col = 0; col < Board.width; col++) {
              for (int row = 0; row < Board.height; row++) {
                if (Board.cells[row * Board.width + col] != 2)
                  enterValue(col, row, 0, 2);
              }
            }
            selectedAction = 0;
            prevCol = cursorCol;
            prevRow = cursorRow;
            resetCursor();
            // Counts and runs are rechecked only in play, while the puzzle is unsolved.
            if (!editingBoard && Board.unsolvedCount > 0) {
              Board.recheck();
            }
            runRedrawPending = true;
            entryPending = false;
            hudFlags[6] = false;
            setEventState(1);
            setFlag(7, false);
            setFlag(8, false);
            setState(28);
            break;

          case 95:
            soundEnabled = (!soundEnabled);
            if (soundEnabled) {
              playMusic(6);
            } else {
              stopMusic();
            }
            if ((menuStep == 4) && (itemOffset + selection >= 91))
              selection -= 1;
            needsRedraw = true;
            saveGame(0);
            break;
          case 115:
            // Row 115 restarts: the statistics are saved and loading starts again at state 14,
            // from step 8 for edited boards.
            setFlag(6, false);
            saveGame(1);
            if ((gameMode == 4) || (gameMode == 5))
              loadProgress = 8;
            setState(14);
            break;
          }
        }
        if (menuStyle == 0) {
          drawInGameMenu();
        } else if (menuStyle == 3) {
          skipMessageText();
          drawInGameConfirm();
        } else if (menuStyle == 5) {
          if (activeEntry == 677380096)
            drawChooseControls(98, 101, 102);
          else if (activeEntry == -899612672)
            drawChooseControls(202, 200, 203);
          else {
            drawChoose();
          }
          if (menuStep >= 9) {
            if (menuStep == 9) {
              switch (menuWord) {
              case 2457936:
                directEntry = (selection == 0);
                entryPending = false;
                break;
              case 2458192:
                hintsEnabled = (selection == 0);
                break;
              case 4555856:
                gridLines = (selection / 2 == 0);
                showBackground = (selection % 2 == 0);
                break;
              case 6652752:
                digitStyle = selection;
                break;
              case 13993296:
                bgOption = (selection + 1);
                pickBackground();
              }
              saveGame(0);
            }
            menuStep = (byte)(menuStep + 1);
            // After step 39 the menu returns to where menuWord points: bits 8-11 give the
            // selection and bits 12-19 the menu, e.g. 2457936 (0x258150) gives selection 1 and
            // menu 88.
            if (menuStep > 39) {
              menuStep = 0;
              runRedrawPending = true;
              // The board is redrawn in full with any new look before the parent menu opens.
              renderBoard(true);
              selection = (byte)(menuWord >> 8 & 0xF);
              setMenu(menuWord >> 12 & 0xFF);
              redrawRequested = true;
            }
          }
        }
      }
    }

    /**
     * subState runs 0..4 as the menu open/close animation. Returns true once it is fully open
     * (opening) or fully closed (closing); otherwise it steps once, redraws and returns false.
     */
    public final boolean animateMenu(boolean opening)
    {
      // Only type 0 menus animate; the others count as ready at once.
      if (menuStyle == 0) {
        if (opening) {
          if (subState == 0) {
            needsRedraw = true;
          }
          if (subState >= 4) {
            return true;
          }
          subState++;
          if (subState == 4) {
            needsRedraw = true;
          }
        } else {
          // Closing repaints the backdrop each tick so the shrinking box leaves no trace.
          needsRedraw = true;
          if (subState <= 0) {
            return true;
          }
          subState--;
          if (subState == 0) {
            needsRedraw = true;
          }
        }
        drawInGameMenu();
        return false;
      }
      return true;
    }

    /**
     * Paints the list box of the in-game menus. While opening, its clip grows with subState, so
     * the box appears to expand from the centre.
     */
    public final void drawInGameMenu()
    {
      try {
        if (needsRedraw) {
          // Two menu words redraw the board (or the plain background in mode 3) under the box, and
          // another redraws the link screen.
          if ((menuWord == 1349521160) || (menuWord == 1500836872)) {
            if (gameMode == 3) {
              drawBackground();
            } else {
              drawPlayfield();
            }
          } else if (menuWord == 1042288392) {
            drawLinkScreen();
          }
        }
        if ((needsRedraw) || (subState > 0 && subState < 4)) {
          // The clip grows with subState around the screen centre, e.g. 2 gives a 66x88 window
          // from (33,44).
          final int clipWidth = 132 * subState / 4;
          final int clipHeight = 176 * subState / 4;
          screenGraphics.setClip(66 - clipWidth / 2, 88 - clipHeight / 2, clipWidth, clipHeight);
          screenGraphics.setColor(16677665);
          screenGraphics.fillRect(11, 35, 109, 14);
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(11, 49, 109, 105 - 13);
          screenGraphics.setColor(16763411);
          for (int inset = 0; inset < 2; inset++) {
            screenGraphics.drawRect(11 + inset, 35 + inset, 109 - 2 * inset, 105 + 1 - 2 * inset);
          }
          screenGraphics.drawLine(11, 49, 120, 49);
          // Highlight bar, 12 px per row from y 53.
          screenGraphics.fillRect(11, 53 + selection * 12, 109, 12);
          screenGraphics.setColor(16777215);
          screenGraphics.drawRect(13, 53 + selection * 12 - 1, 105, 13);
          // The low nibble of menuWord marks a menu with a title, read from the entry just
          // before menuWordIndex.
          if ((menuWord & 0xF) > 0) {
            fonts[6].drawString(screenGraphics, texts[script[menuWordIndex - 1]], 66, 43, Graphics.VCENTER | Graphics.HCENTER);
          }
          int skip = 0;
          for (int item = 0; item < itemCount; item++) {
            // For some menu steps entries of the list are skipped, so row item reads
            // script[itemOffset + item + skip].
            if (menuWordIndex == 79) {
              skip = 0;
              if ((menuStep == 2) && (itemOffset + item >= 83)) {
                skip = 1;
              } else if ((menuStep == 1) && (itemOffset + item >= 81))
                skip = 2;
              else if ((menuStep == 5) && (itemOffset + item >= 81))
                skip = 1;
              else if ((menuStep == 3) && (itemOffset + item >= 81)) {
                skip = 3;
              }
            } else if ((menuWordIndex == 88) && (menuStep == 4) && (itemOffset + item >= 91))
            {
              skip = 1;
            }
            final int labelIndex = script[itemOffset + item + skip] >> 24 & 0xFF;
            String label = texts[labelIndex];
            // The sound row shows its setting after the label, as in drawMainMenu.
            if (labelIndex == 46) {
              label = label + (language == 2 ? " : " : ": ") + texts[soundEnabled ? 200 : 201];
            }
            fonts[6].drawString(screenGraphics, label, 66, 53 + item * 12 + 6, Graphics.VCENTER | Graphics.HCENTER);
          }
        }
        if (needsRedraw) {
          screenGraphics.setClip(0, 0, 132, 176);
          drawSoftKeys(screenGraphics, null, texts[0], texts[1], 0);
        }
      } catch (final Exception obj) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameMenu::" + obj);
        obj.printStackTrace();
      }
    }

    /**
     * In-play confirmation: the message box holds the menu's title text, with labels 12 and 11.
     */
    public final void drawInGameConfirm() {
      try {
        if (needsRedraw) {
          drawBackground();
          // Clearing bannerText on each full redraw keeps an old error out of the confirmation
          // box.
          bannerText = null;
          if ((menuWord & 0xF) > 0) {
            showMessage(texts[script[menuWordIndex - 1]], 6);
          }
        }
        drawMessageBox(7, 15, 118, 42, 4);
        drawSoftKeys(screenGraphics, fonts[6], texts[12], texts[11], 0);
      } catch (final Exception obj) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::" + obj);
        obj.printStackTrace();
      }
    }

    /**
     * Link screen tick in state 33. Row 62 closes the menu, 63 returns to the main menu and 66
     * opens the address of the chosen region.
     */
    public final void handleInGameAction()
    {
      if (animateMenu(true)) {
        handleInput();
        if (inputResult == 2) {
          switch (itemOffset + selection) {
          case 62:
            setState(34);
            break;
          case 63:
            backImage = null;
            // The main menu opens on selection 7 before setMenu(1) adjusts it.
            selection = 7;
            setMenu(1);
            nextState = 18;
            setState(12);
            redrawRequested = true;
            break;
          case 66:
            // State -1 is set first, so the run loop ends after this tick whether or not the
            // request succeeds.
            setState(-1);
            try {
              GloftPKKR.instance.platformRequest(serverUrls[regionIndex]);
            } catch (final Exception obj) {
              System.out.println("\n!!!ERROR!!! cGame_Menu::Visit IGP URL::" + obj);
              obj.printStackTrace();
            }
          }
        }
        if (menuStyle == 2) {
          drawLinkScreen();
        } else if (menuStyle == 0) {
          drawInGameMenu();
        } else if ((menuStyle == 3) && (needsRedraw)) {
          drawLinkScreen();
          drawInGameConfirm(false);
        }
      }
    }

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
                screenGraphics.drawRect(11 + line, 35 + line, 109 - 2 * line, 106 - 2 * line);
                ++line;
            }

            screenGraphics.drawLine(11, 49, 120, 49);
            // Fixed highlight at y 65, the second row.
            screenGraphics.fillRect(11, 65, 109, 12);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(13, 65, 105, 11);
            fonts[6].drawString(screenGraphics, texts[script[78]], 66, 43, Graphics.VCENTER | Graphics.HCENTER);

            // The line count is bits 20 to 23 of script[79], and each line's string index is
            // the top byte of script[80 + line]. Lines are 12 pixels apart.
            for (line = 0; line < (script[79] >> 20 & 15); ++line) {
                String text = texts[script[80 + line] >> 24 & 255];
                fonts[6].drawString(screenGraphics, text, 66, 53 + line * 12 + 6, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        screenGraphics.setColor(12337664);
        screenGraphics.fillRect(18, 51, 11, 14);
        panels[0].draw(0, 0, 0, true);
        screenGraphics.setColor(12337664);
        this.fillRectangle(screenGraphics, 0, 163, 132, 13);
        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, 163, 132, 163);
        fonts[6].setColor(0);
        fonts[6].drawString(screenGraphics, this.texts[94], 66, 170, Graphics.VCENTER | Graphics.HCENTER);
        fonts[0].drawFrame(screenGraphics, 30, 124, 175);
    }

    public final void paintInfo() {
        if (needsRedraw) {
            this.bannerText = new StringBuffer().append(this.texts[51]).append(": ").append(score).append("^^^^")
                    .append(this.texts[49]).append("^^").append(this.texts[50]).append("^^^^")
                    .append(this.texts[111]).append(" ").append(this.choiceIndex == 0 ? 4 : 10).toString();
            this.bannerShadowText = null;
        }
        this.drawMessageBox(7, 15, 118, 42, 2);
        screenGraphics.setColor(16677665);
        screenGraphics.fillRect(0, 122 + this.choiceIndex * 10 - 14, 11, 14);
        fonts[6].setColor(0);
        fonts[6].drawString(screenGraphics, this.bannerText, 4, 104, Graphics.TOP | Graphics.LEFT);
        panels[0].draw(0, 0, 0, true);
        screenGraphics.setColor(12337664);
        this.fillRectangle(screenGraphics, 0, 163, 132, 13);
        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, 163, 132, 163);
        fonts[6].setColor(0);
        fonts[6].drawString(screenGraphics, this.texts[94], 66, 170, Graphics.VCENTER | Graphics.HCENTER);
        fonts[0].drawFrame(screenGraphics, 30, 124, 175);
    }

    /**
     * Credits: state 0 sets up, state 1 draws page menuPage on redraw ticks, and the confirm bits
     * turn pages.
     */
    public final void paintCredits() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 0, 132, 176);
            this.drawSoftKeys(screenGraphics, null, this.texts[0], null, 0);
            this.drawSoftKeys(screenGraphics, fonts[6], null, this.texts[204], 0);
        }

        switch(this.creditsState) {
            case 0:
                this.creditsState = 1;
                this.menuPage = 0;
                redrawRequested = true;
                return;
            case 1:
                if (needsRedraw) {
                    // Page 0 is one wrapped block centred on the screen.
                    if (this.menuPage == 0) {
                        int marker;
                        if ((marker = this.texts[180].indexOf("#")) >= 0) {
                            // Page 0 replaces the first '#' in texts[180] with the version text.
                            this.pageText = new StringBuffer().append(this.texts[180].substring(0, marker)).append("1.0.5").append(this.texts[180].substring(marker + 1)).toString();
                        }

                        fonts[6].drawWrapped(screenGraphics, this.pageText, 66, 88, Graphics.VCENTER | Graphics.HCENTER);
                    } else {
                        this.pageText = this.texts[180 + this.menuPage];
                        // Entries come in triples: style, start offset and end offset of one line
                        this.lineOffsets = new int[30];
                        int length = this.pageText.length();
                        int last = 1;
                        int normalLine = 1;
                        this.lineOffsets[0] = 0;
                        this.lineOffsets[1] = 1;

                        // Each '^' run closes the current line and opens the next. A '`' just
                        // before or after the run switches the style entry of the line between 0
                        // and 1.
                        for (int pos = 0; pos < length; ++pos) {
                            if (this.pageText.charAt(pos) == '^') {
                                if (this.pageText.charAt(pos - 1) != '^') {
                                    if (this.pageText.charAt(pos - 1) == '`') {
                                        normalLine = 0;
                                        ++last;
                                        this.lineOffsets[last] = pos - 1;
                                    } else {
                                        ++last;
                                        this.lineOffsets[last] = pos;
                                    }
                                }

                                if (this.pageText.charAt(pos + 1) != '^') {
                                    if (normalLine == 0 && this.pageText.charAt(pos + 1) != '`') {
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
                        this.lineOffsets[last] = this.pageText.length();
                        this.lineYs = new int[last];
                        int height = 0;
                        this.lineCount = 0;

                        int entry;
                        // First pass: each line's y, with gaps that depend on its style and the
                        // next line's style.
                        for (entry = 0; entry < last; entry += 3) {
                            this.pageText.substring(this.lineOffsets[entry + 1], this.lineOffsets[entry + 2]);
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

                        // The last gap is dropped so the block can be centred on y 88 using height
                        // / 2.
                        height -= 12;
                        screenGraphics.setColor(16777215);

                        // Style 0 lines get a white underline as wide as the text.
                        for (entry = 0; entry < this.lineCount; ++entry) {
                            String text = this.pageText.substring(this.lineOffsets[entry * 3 + 1], this.lineOffsets[entry * 3 + 2]);
                            if (this.lineOffsets[entry * 3] == 0) {
                                fonts[6].measure(text);
                                int width = Font.lastWidth;
                                screenGraphics.drawLine(66 - (width + 1) / 2 - 1, 88 - height / 2 + this.lineYs[entry] + 1, 66 + width / 2, 88 - height / 2 + this.lineYs[entry] + 1);
                            }

                            // y is the text's bottom edge, so the underline drawn one pixel lower
                            // sits just beneath it.
                            fonts[6].drawString(screenGraphics, text, 66, 88 - height / 2 + this.lineYs[entry], Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }

                if ((keyState & 0x80810) != 0) {
                    // There are eleven pages: page 0 is built from texts[180] and pages 1 to 10
                    // come from texts[181] to texts[190].
                    this.menuPage = (this.menuPage + 1) % 11;
                    redrawRequested = true;
                }
                break;
            default:
                break;
        }

    }

    public final void clearLineData() {
        this.lineOffsets = null;
        this.lineYs = null;
    }

    /**
     * Each call runs one loading step chosen by loadProgress, then advances loadProgress and asks
     * for a redraw. loadProgress values outside 3 to 10 go to setState.
     */
    public final void advanceStage(boolean newGame) {
        switch(this.loadProgress) {
            case 3:
                break;
            case 4:
                // Clears the previous game before the mode-6 switch.
                this.resetGameState();
                // A new game in mode 6 is played as mode 5 with editingBoard set.
                if (gameMode == 6 && newGame) {
                    gameMode = 5;
                    editingBoard = true;
                }
                break;
            case 5:
                // A background is chosen and loaded; font slot 5 must already exist.
                backImage = this.loadBackground(this.pickBackground());
                break;
            case 6:
                // Each language has two /win.dat entries, and the even one is loaded.
                this.loadSpriteAndPanel(3, "/win.dat", this.language * 2);
                panels[3].visible = true;
                panels[3].setAnimation(0);
                panels[3].setPosition(66, 88);
                break;
            case 7:
                // Slots 8 and 6 get their play palettes, and slot 7 shares slot 6.
                this.loadSpriteWithPalette(8, 1095761920, "/res.dat", 7);
                this.loadSpriteWithPalette(6, 1074266112, "/res.dat", 9);
                fonts[7] = fonts[6];
                // A new edited board leaves here for the intro of state 38. State 40 then sends it
                // to the size prompt, which comes back to state 15 at step 8.
                if (editingBoard && newGame) {
                    this.setState(38);
                }
                break;
            case 8:
                if (newGame) {
                    if (gameMode >= 4) {
                        // A grid for modes 4 and 5 starts empty, with clues only on the top row
                        // and left column. Each clue is the largest sum of its run: height 8 gives
                        // 9 + 8 + ... + 3 = 42.
                        Board.clear();
                        this.enterValue(0, 0, 0, 0);
                        for (int col = 1; col < Board.width; ++col) {
                            this.enterValue(col, 0, this.triangularSum(Board.height), 0);
                        }
                        for (int row = 1; row < Board.height; ++row) {
                            this.enterValue(0, row, this.triangularSum(Board.width) << 8, 0);
                        }
                    } else {
                        // Board.generate builds a puzzle, and total takes its number of cells to
                        // fill.
                        Board.generate();
                        this.total = Board.emptyCount;
                        if (startHints) {
                            int hints = 0;
                            int[] hintCounts = {5, 2, 8, 4, 11, 6};
                            if (gameMode <= 2 && !hintsEnabled) {
                                int slot = gameMode + 3 * boardSize;
                                // A slot's first five solves get the board size's first hint
                                // count, solves five to nine get the second, and later solves get
                                // none. For example, boardSize 1 with 7 solves gives 4 hints.
                                if (this.gamesSolved[slot] < 5) {
                                    hints = hintCounts[boardSize * 2];
                                } else if (this.gamesSolved[slot] < 10) {
                                    hints = hintCounts[boardSize * 2 + 1];
                                }
                                // Each reveal fills a random empty cell with its solution as a
                                // mode-3 entry.
                                for (int hint = 0; hint < hints; ++hint) {
                                    this.revealRandomCell();
                                }
                                if (hints > 0) {
                                    // After reveals, the runs are rechecked and the undo flags
                                    // cleared, so revealed cells cannot be undone.
                                    Board.recheck();
                                    this.setFlag(7, false);
                                    this.setFlag(8, false);
                                }
                            }
                        }
                    }
                    // Starting score, spent on hints in eventCode 32.
                    switch (gameMode) {
                        case 0:
                        case 5:
                            score = 40;
                            break;
                        case 1:
                            score = 20;
                            break;
                        case 2:
                            score = 10;
                            break;
                        case 3:
                            score = 100;
                            break;
                        // Mode 4 keeps the previous score.
                        default:
                            break;
                    }
                    // Only modes 0 to 2 have statistics.
                    if (gameMode < 3) {
                        this.gamesPlayed[gameMode + 3 * boardSize]++;
                    }
                    // The fresh game is saved at once, except where saveGame skips modes 3 and 4
                    // and timed games.
                    this.saveGame(2);
                } else {
                    // Continuing: the board is rebuilt from the save slot, which also restores
                    // gameMode.
                    Board.clear();
                    this.loadGame(2);
                    if (!editingBoard && Board.unsolvedCount > 0) {
                        Board.recheck();
                    }
                }
                prevRow = 0;
                prevCol = 0;
                // The layout depends on Board.width and height set above.
                this.layoutBoard();
                this.baseX = 0;
                this.scrollX = 0;
                this.baseY = 0;
                this.scrollY = 0;
                this.scrollTargetX = 0;
                this.scrollTargetY = 0;
                // boardImage covers the whole grid; only a 10 x 10 window shows on larger boards.
                boardImage = Image.createImage(this.boardPixelWidth, this.boardPixelHeight);
                boardGraphics = boardImage.getGraphics();
                break;
            case 9:
                this.renderBoard(true);
                cursorIndex = 0;
                cursorRow = 0;
                cursorCol = 0;
                // The cursor moves to the first non-clue cell in reading order, or back to 0 when
                // the grid has none.
                while (cursorIndex < Board.width * Board.height && Board.cells[cursorRow * Board.width + cursorCol] == 2) {
                    this.advanceCursor(true);
                }
                if (cursorIndex >= Board.width * Board.height) {
                    cursorIndex = 0;
                    cursorRow = 0;
                    cursorCol = 0;
                }
                // Clue numbers for the first cursor cell.
                this.updateClueNumbers();
                break;
            case 10:
                // Mode 3 starts in state 1024 with a message and the HUD hidden. Other modes start
                // in state 1 with the HUD shown, and flag 1 is set only without editingBoard.
                if (gameMode == 3) {
                    this.setEventState(1024);
                    this.setFlag(0, false);
                    this.setFlag(2, false);
                    this.setFlag(3, false);
                    this.setFlag(4, false);
                    this.setFlag(5, true);
                    this.setFlag(1, false);
                    cursorVisible = false;
                    this.timerVisible = false;
                    this.showMessage(this.texts[this.lastWord >> 24 & 0xff], 4);
                    this.bannerText = null;
                    this.bannerShadowText = null;
                } else {
                    this.setEventState(1);
                    this.setFlag(0, true);
                    this.setFlag(2, true);
                    this.setFlag(3, true);
                    this.setFlag(4, true);
                    this.setFlag(5, true);
                    this.setFlag(1, !editingBoard);
                    cursorVisible = true;
                    this.timerVisible = true;
                }
                // Synced to the clock so the first drawTimer call does not add a jump to the
                // statistics.
                lastShownSecond = (int) (elapsedMillis / 1000L);
                this.showCursor(0, true);
                runRedrawPending = true;
                break;
            default:
                // After step 10, edit modes go to play through state 20 and the other modes
                // through state 16.
                this.setState(gameMode >= 4 ? 20 : 16);
                break;
        }

        ++this.loadProgress;
        redrawRequested = true;
    }

    /**
     * Runs in screen state 20, just before play: restarts the idle clock of state 21's auto-save,
     * which is read against the game clock that a new game reset and a continued game restored.
     */
    public final void prepareGame() {
        lastInputTime = elapsedMillis;
    }

    /**
     * Clears everything a game leaves behind: images, the win panel in slot 3, confetti, counters,
     * clock and HUD flags, then Board.reset.
     */
    public final void resetGameState() {
        boardImage = null;
        boardGraphics = null;
        backImage = null;
        if (fonts[3] != null) {
            fonts[3].free();
            fonts[3] = null;
        }

        if (panels[3] != null) {
            panels[3].source = null;
            panels[3] = null;
        }

        confettiX = null;
        confettiY = null;
        confettiSpeed = null;
        confettiDrift = null;
        cursorIndex = 0;
        cursorRow = 0;
        cursorCol = 0;
        selectedAction = 0;
        this.total = 0;
        this.countedCells[3] = 0;
        this.countedCells[2] = 0;
        this.countedCells[1] = 0;
        this.countedCells[0] = 0;
        this.hintsBought = 0;
        this.correctCount = 0;
        this.hudDirty = false;
        entryPending = false;
        elapsedMillis = 0L;
        lastShownSecond = 0;
        this.cellKind = 0;
        this.cellValue = 0;
        this.undoRow = 0;
        this.undoCol = 0;
        this.setFlag(7, false);
        this.setFlag(8, false);
        this.setFlag(6, false);
        this.setFlag(1, false);
        Board.reset();
        finishedInTime = false;
        cluesDirty = false;
    }

    /**
     * Moves the scroll 4 px per tick toward the target. When the cursor or its run leaves the
     * 10-cell window, it picks a new base and queues every cell for repaint.
     */
    public final void updateScroll() {
        if (this.scrolling) {
            // Marks the bars whose axis still moves.
            this.barDirty = (byte) ((this.scrollX != this.scrollTargetX ? 1 : 0) | (this.scrollY != this.scrollTargetY ? 2 : 0));
            if (this.scrollX != this.scrollTargetX) {
                if (this.scrollX > this.scrollTargetX) {
                    this.scrollX -= 4;
                    if (this.scrollX < this.scrollTargetX) {
                        this.scrollX = this.scrollTargetX;
                    }
                } else {
                    this.scrollX += 4;
                    if (this.scrollX > this.scrollTargetX) {
                        this.scrollX = this.scrollTargetX;
                    }
                }
            }

            if (this.scrollY != this.scrollTargetY) {
                if (this.scrollY > this.scrollTargetY) {
                    this.scrollY -= 4;
                    if (this.scrollY < this.scrollTargetY) {
                        this.scrollY = this.scrollTargetY;
                    }
                } else {
                    this.scrollY += 4;
                    if (this.scrollY > this.scrollTargetY) {
                        this.scrollY = this.scrollTargetY;
                    }
                }
            }

            if (this.scrollX == this.scrollTargetX && this.scrollY == this.scrollTargetY) {
                this.scrolling = false;
            }
        }

        int oldBaseX = this.baseX;
        int oldBaseY = baseY;
        // Only the cursor cell is followed when its low nibble is 2, with editingBoard, or on event 512
        // or 8. Otherwise the whole word through the cursor is kept visible, from one cell before
        // its recorded start.
        int followCursor = (Board.cells[cursorIndex] & 15) != 2 && !editingBoard && eventCode != 512 ? 0 : 1;
        if (eventCode == 8) {
            followCursor = 1;
        }

        // Keep the cursor, or the word under it, inside the ten visible rows and columns
        int first;
        int last;
        if (tallBoard) {
            first = followCursor != 0 ? cursorRow : downStartRow - 1;
            // A run starting more than 9 rows above the cursor cannot fit together with it, so
            // only the cursor is kept in view.
            if (cursorRow - first > 9) {
                first = cursorRow;
                last = cursorRow;
            } else {
                last = followCursor != 0 ? cursorRow : downStartRow - 1 + Board.words[Board.downWordAt[cursorIndex]].length;
            }

            // A run longer than the window is cut to 10 rows from its start, stretched only to
            // reach the cursor.
            if (last - first > 9) {
                last = first + 10 - 1;
                if (cursorRow > last) {
                    last = cursorRow;
                }
            }

            // Scroll just enough to show first or last: with baseY 0 and last 12, baseY becomes 3.
            if (baseY > first) {
                baseY = first;
            }

            if (baseY + 10 - 1 < last) {
                baseY = last - 10 + 1;
            }
        }
        if (wideBoard) {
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
            // 12 px per cell.
            this.scrollTargetX = this.baseX * 12;
            this.scrollTargetY = baseY * 12;
            this.barDirty = (byte) (this.scrollX != this.scrollTargetX ? 1 : 0);
            this.barDirty |= this.scrollY != this.scrollTargetY ? 2 : 0;
            // During the walk of selectedAction 2 the jump is instant.
            if (selectedAction == 2) {
                this.scrolling = false;
                this.scrollX = this.scrollTargetX;
                this.scrollY = this.scrollTargetY;
            } else {
                this.scrolling = true;
            }
            // The newly shown part of boardImage is refilled from backImage, then every cell is
            // queued so renderBoard redraws it.
            boardGraphics.setClip(this.baseX * 12, baseY * 12, viewWidth, viewHeight);
            boardGraphics.drawImage(backImage, -boardX + this.baseX * 12, -boardY + baseY * 12, 0);

            for (int cell = 0; cell < Board.cellCount; ++cell) {
                Board.queueRedraw(cell);
            }
        }

    }

    /**
     * Draws a 4 px vertical bar right of the view for tall boards and a horizontal bar below it
     * for wide boards, each only when barDirty shows it moved or on a redraw tick.
     */
    public final void paintScrollBars() {
        int black = 0;
        int white = 16777215;
        int grey = 8421504;
        int left;
        int top;
        int right;
        int bottom;
        // The bar background is restored from backImage before it is redrawn.
        if (tallBoard && ((this.barDirty & 2) != 0 || needsRedraw)) {
            left = boardX + viewWidth;
            if (wideBoard) {
                ++left;
            }

            top = boardY + 1;
            right = left + 4 - 1;
            bottom = top + 121;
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
            // over the full range. With Board.height 15 the range is 60 pixels, and scrollY 30
            // puts the thumb 34 below top + 1. Board.height must exceed 10 here, or the divisor is
            // zero.
            int thumb = top + 1 + this.scrollY * 69 / ((Board.height - 10) * 12);
            screenGraphics.setColor(white);
            screenGraphics.drawLine(left + 1, thumb, left + 1, thumb + 50);
            screenGraphics.drawLine(left + 2, thumb, left + 2, thumb + 50);
            screenGraphics.setColor(black);
            screenGraphics.drawLine(left + 1, thumb, left + 4 - 2, thumb);
            screenGraphics.drawLine(left + 1, thumb + 2, left + 4 - 2, thumb + 2);
            screenGraphics.drawLine(left + 1, thumb + 50, left + 4 - 2, thumb + 50);
            screenGraphics.drawLine(left + 1, thumb + 50 - 2, left + 4 - 2, thumb + 50 - 2);
        }

        if (wideBoard && ((this.barDirty & 1) != 0 || needsRedraw)) {
            left = boardX + 1;
            top = boardY + viewHeight;
            if (tallBoard) {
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
            // Same mapping for columns: Board.width 12 gives a 24 px range, so scrollX 12 puts the
            // thumb 34 px in.
            int thumb = left + 1 + this.scrollX * 69 / ((Board.width - 10) * 12);
            screenGraphics.setColor(white);
            screenGraphics.drawLine(thumb, top + 1, thumb + 50, top + 1);
            screenGraphics.drawLine(thumb, top + 2, thumb + 50, top + 2);
            screenGraphics.setColor(black);
            screenGraphics.drawLine(thumb, top + 1, thumb, top + 4 - 2);
            screenGraphics.drawLine(thumb + 2, top + 1, thumb + 2, top + 4 - 2);
            screenGraphics.drawLine(thumb + 50, top + 1, thumb + 50, top + 4 - 2);
            screenGraphics.drawLine(thumb + 50 - 2, top + 1, thumb + 50 - 2, top + 4 - 2);
        }

        // Both bars are clean after this call.
        this.barDirty = 0;
    }

    /**
     * Indexes run from 0 to 8, matching hudFlags. Any call marks the state dirty. Flag 6 also
     * zeroes noteSlot, and setting flag 7 to either value clears flag 8.
     */
    public final void setFlag(int index, boolean value) {
        hudDirty = true;
        hudFlags[index] = value;
        if (index == 6) {
            noteSlot = 0;
            return;
        }
        if (index == 7) {
            hudFlags[8] = false;
        }

    }

    /**
     * Draws random cells until one qualifies, enters its solution as mode 3 and returns its index.
     * At least one qualifying cell must exist, or the loop does not end.
     */
    public final int revealRandomCell() {
        int cell;
        do {
            // With Board.emptyCount 0, any non-clue cell not of type 3 qualifies; otherwise only
            // an empty non-clue cell does.
            cell = randomInt(Board.cellCount);
        } while (Board.emptyCount == 0 ? (Board.cells[cell] & 15) == 2 || (Board.cells[cell] & 15) == 3 : (Board.cells[cell] & 15) == 2 || Board.values[cell] != 0);

        // Column and row from the index: cell 23 on a width-8 board is column 7, row 2.
        this.enterValue(cell % Board.width, cell / Board.width, Board.solution[cell], 3);
        return cell;
    }

    public final void setEventState(int newState) {
        // The state being left is kept in prevEventCode, so state 32 can return to it on cancel.
        prevEventCode = eventCode;
        switch (eventCode = newState) {
            case 1:
                // gameMode 5 never enables controls here. In gameMode 3 they wait until tutorialStep
                // reaches 81.
                if (gameMode != 5 && (gameMode != 3 || tutorialStep >= 81))
                    timerVisible = true;
                // Steps and choice are reset, and the cursor sprite jumps onto the cell.
                choiceIndex = rowStep = colStep = 0;
                cursorX = columnX[cursorCol];
                cursorY = rowY[cursorRow];
                panels[0].setPosition(cursorX, cursorY);
                updateClueNumbers();
                break;
            case 2:
                updateClueNumbers();
                // Three slide frames in updateGame.
                cursorFrame = 3;
                break;
            case 4:
            {
                int newPos;

                runRedrawPending = true;
                entryPending = false;
                selectedAction = 1;
                // The hint reveals a random cell and the cursor jumps to it.
                newPos = revealRandomCell();
                // The previous cursor column and row are kept in prevCol and prevRow before the
                // cursor jumps.
                prevCol = cursorCol;
                prevRow = cursorRow;
                cursorCol = newPos % Board.width;
                cursorRow = newPos / Board.width;
                updateClueNumbers();
                // State 4 lasts 28 ticks. updateGame counts blinkCounter down and clears the chosen
                // cell when it reaches 0.
                blinkCounter = 28;
                showCursor(0, true);
                break;
            }
            case 8:
                runRedrawPending = true;
                entryPending = false;
                selectedAction = 2;
                prevCol = cursorCol;
                prevRow = cursorRow;
                cursorIndex = cursorRow = cursorCol = 0;
                cursorVisible = false;
                setFlag(0, false);
                // The pause icon stays only while cells remain unsolved.
                setFlag(5, Board.unsolvedCount != 0);
                showCursor(0, true);
                break;
            case 16:
                if (gameMode != 3 || tutorialStep >= 81)
                    timerVisible = true;
                // Digit sets for both runs through the cursor, three per help page: 4 across and 3
                // down sets give (7 - 1) / 3 + 1 = 3 pages.
                acrossFlags = Board.combinations(acrossNumber, acrossEndCol - acrossStartCol + 1);
                downFlags = Board.combinations(downNumber, downEndRow - downStartRow + 1);
                pageCount = (acrossFlags.length + downFlags.length - 1) / 3 + 1;
                pageNo = 0;
                needsRedraw = true;
                setFlag(0, false);
                break;
            case 32:
                dialogResult = 0;
                timerVisible = false;
                // Choice 0 costs 4 points and choice 1 costs 10, as updateGame charges.
                bannerText = texts[51] + ": " + score + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^" + texts[111] + " " + ((choiceIndex == 0) ? 4 : 10);
                bannerShadowText = null;
                showMessage(texts[(91 + choiceIndex)], 6);
                redrawRequested = true;
                break;
            case 64:
                setFlag(5, false);
                dialogResult = 0;
                showMessage(texts[(gameMode == 5) ? 162 : 114], 6);
                bannerText = null;
                bannerShadowText = null;
                redrawRequested = true;
                break;
            case 128:
                // textTick starts at 1000, so the message counts as complete at once.
                textTick = 1000;
                showMessage(texts[117], 6);
                bannerText = texts[118];
                redrawRequested = true;
                break;
            case 256:
                bannerText = null;
                // Each failure code has its own text; -1 and -2 also show text 116 in the banner.
                switch (dialogResult) {
                    case -1:
                    case -2:
                        showMessage(texts[115], 6);
                        bannerText = texts[116];
                        break;
                    case -3:
                        showMessage(texts[124], 6);
                        break;
                    case 1:
                        showMessage(texts[119], 6);
                        break;
                    case -4:
                        showMessage(texts[123], 6);
                        break;
                    default:
                        showMessage(texts[122], 6);
                        break;
                }
                break;
            case 512:
                // Track 0 plays with the win screen.
                playMusic(0);
                break;
            default:
                break;
        }
    }

    /**
     * Play logic for one tick, dispatched on eventCode. The tutorial may claim the input first.
     */
    public final void updateGame() {
        int i;

        // In mode 3, updateTutorial returns false when this tick's input belongs to the tutorial.
        if (gameMode == 3 && !updateTutorial())
            return;
        switch (eventCode) {
            case 1:
                // A solved board (unsolvedCount 0) starts the cell-by-cell walk of eventCode 8.
                if (Board.unsolvedCount == 0) {
                    setFlag(6, false);
                    setFlag(0, false);
                    setEventState(8);
                }

                // While the cursor animation runs or cells flash, moved is set so the movement
                // test reads keyState; once both are done the idle cursor animation restarts.
                if (!panels[0].playedThrough || Board.flashCount != 0) {
                    moved = true;
                } else {
                    showCursor(0, true);

                    // Tutorial steps 53 and 55 wait for a value in the cursor cell, then hand
                    // control to updateTutorial through eventCode 1024.
                    if (gameMode == 3 && !entered) {
                        i = cursorRow * Board.width + cursorCol;

                        if ((tutorialStep == 53 || tutorialStep == 55) && Board.values[i] != 0) {
                            entered = true;
                            setEventState(1024);
                            return;
                        }
                    }
                }

                // Bits 0x810 ('5' or code -26) arm entry when directEntry is off and note mode is
                // off.
                if ((keyState & 0x810) != 0 && !editingBoard && !entryPending && !directEntry && !hudFlags[6]) {
                    // Clue cells refuse entry with animation 3.
                    if (Board.cells[cursorIndex] == 2) {
                        showCursor(3, false);
                        return;
                    } else {
                        entryPending = true;

                        if (directEntry) {
                            enterValue(cursorCol, cursorRow, 0, 2);
                        } else {
                            hudDirty = true;
                        }
                    }
                } else if ((keyState & 0x10000) != 0 && entryPending) {
                    // '0' (bit 0x10000) with entry armed clears the cell.
                    showCursor(2, false);
                    enterValue(cursorCol, cursorRow, 0, 2);
                    entryPending = false;

                    if (!directEntry) {
                        hudDirty = true;
                    }
                } else if ((keyState & 0x1ff80) != 0 && (entryPending || directEntry || hudFlags[6]) || (keyState & 0x10000) != 0 && (!entryPending && !directEntry)) {
                    // pressedDigit gives 1 to 9, or 0 for '0'.
                    byte digit = pressedDigit();

                    if (editingBoard) {
                        // In edit mode, digits build a clue: noteSlot 0-1 fill the low byte and
                        // 2-3 the high byte.
                        if (hudFlags[6]) {
                            // Odd entries append the digit to the tens already stored
                            boolean second = (noteSlot & 1) != 0;

                            i = Board.cellValues[cursorIndex] & 0xff;
                            int high = (Board.cellValues[cursorIndex] & 0xff00) >> 8;

                            // Worked example: with noteSlot 0 and 1 the low byte gets the
                            // digits, and 2 and 3 go to the high byte. Typing 4 then 7 gives 4,
                            // then (4 % 10) * 10 + 7 = 47.
                            if (noteSlot < 2) {
                                i = digit + (second ? ((i % 10) * 10) : 0);
                            } else {
                                high = digit + (second ? ((high % 10) * 10) : 0);
                            }

                            i = (i | (high << 8));
                            // An inner cell whose clue becomes 0 turns back into a value cell
                            // through mode 2.
                            enterValue(cursorCol, cursorRow, i, (cursorCol != 0 && cursorRow != 0 && i == 0) ? 2 : 0);
                            noteSlot++;
                        } else if (digit == 0) {
                            if (cursorCol == 0 || cursorRow == 0) {
                                showCursor(3, false);
                            } else {
                                enterValue(cursorCol, cursorRow, digit, 2);
                                showCursor(2, false);
                            }
                        }
                    } else {
                        if (Board.cells[cursorIndex] == 2) {
                            showCursor(3, false);
                            return;
                        }

                        if (hudFlags[6]) {
                            // The four nibbles of the cell value are filled one per key press, and
                            // noteSlot picks the nibble. With noteSlot 2 and digit 5, bits 8 to
                            // 11 are cleared and 0x500 is ORed in.
                            i = (Board.cellValues[cursorIndex] & ~nibbleMasks[noteSlot]) | (digit << nibbleShifts[noteSlot]);
                            enterValue(cursorCol, cursorRow, i, 1);
                            noteSlot++;
                        } else {
                            enterValue(cursorCol, cursorRow, digit, 2);
                            // Animation 1 for a digit, 2 for clearing.
                            showCursor((digit == 0) ? 2 : 1, false);
                        }
                    }

                    moved = true;
                    entryPending = false;

                    if (!directEntry) {
                        hudDirty = true;
                    }
                } else if ((((moved) ? keyState : heldKeys) & 0x550f) != 0 && !directEntry && !entryPending || (((moved) ? keyState : heldKeys) & 0xf) != 0 && directEntry) {
                    // Movement. With directEntry off the bits are 0x550f (codes -59 to -62 and
                    // '2', '4', '6', '8'); with it on only codes -59 to -62, since the digit keys
                    // then enter values.
                    if (hudFlags[6]) {
                        if (editingBoard) {
                            // In edit note mode, codes -59 and -62 switch to slots 2-3 and codes
                            // -60 and -61 back to 0.
                            if ((keyState & 9) != 0) {
                                if (noteSlot <= 1) {
                                    noteSlot = 2;
                                }
                            } else if ((keyState & 6) != 0 && noteSlot >= 2) {
                                noteSlot = 0;
                            }
                        }
                    } else {
                        // Only one direction is taken per move.
                        moved = false;
                        runRedrawPending = true;

                        // Only one direction is taken per press. rowStep is the row step and
                        // colStep is the column step, each -1 or 1.
                        if ((heldKeys & 0x101) != 0) {
                            rowStep = -1;
                        } else if ((heldKeys & 0x4002) != 0) {
                            rowStep = 1;
                        } else if ((heldKeys & 0x404) != 0) {
                            colStep = -1;
                        } else if ((heldKeys & 0x1008) != 0) {
                            colStep = 1;
                        }

                        // The count is read once, so the loop bound stays fixed while flashes are
                        // cleared and locked.
                        int openCount = Board.flashCount;

                        for (i = 0; i < openCount; i++) {
                            Board.queueRedraw(Board.flashes[i * 2]);
                            Board.endFlash(i);
                        }

                        showCursor(0, true);
                        // Moves one cell, wrapping at the edges, then animates the slide through
                        // eventCode 2.
                        advanceCursor(false);
                        setEventState(2);
                    }
                } else if ((keyState & 0x40000) != 0 && hudFlags[4]) {
                    // '#' (bit 0x40000) works when hudFlags[4] allows it.
                    if (editingBoard) {
                        // In edit mode a blank inner cell or the corner cell cannot take a clue;
                        // otherwise '#' steps from slot 0 to 2 and then off.
                        if (Board.cells[cursorIndex] == 2 && (Board.values[cursorIndex] == 0 && Board.cellValues[cursorIndex] == 0)) {
                            showCursor(3, false);
                        } else if (cursorCol == 0 && cursorRow == 0) {
                            showCursor(3, false);
                        } else if (!hudFlags[6]) {
                            noteSlot = 0;
                            setFlag(6, true);
                        } else if (noteSlot <= 1) {
                            noteSlot = 2;
                        } else {
                            setFlag(6, false);
                        }
                    } else {
                        // In play, '#' toggles note mode on non-clue cells.
                        if (Board.cells[cursorIndex] == 2) {
                            showCursor(3, false);
                            return;
                        }

                        showCursor(0, true);
                        entryPending = false;
                        noteSlot = 0;
                        setFlag(6, !hudFlags[6]);
                    }
                } else if (keyState == 131072) {
                    // '*' alone (exactly 0x20000). In edit mode it toggles edge clues between the
                    // largest sum and 0, and inner cells between clue and value.
                    if (editingBoard) {
                        setFlag(6, false);

                        if (cursorCol == 0 && cursorRow == 0) {
                            showCursor(3, false);
                        } else if (cursorCol == 0) {
                            enterValue(cursorCol, cursorRow, (Board.cellValues[cursorIndex] == 0) ? (triangularSum(Board.width) << 8) : 0, 0);
                        } else if (cursorRow == 0) {
                            enterValue(cursorCol, cursorRow, (Board.cellValues[cursorIndex] == 0) ? triangularSum(Board.height) : 0, 0);
                        } else {
                            enterValue(cursorCol, cursorRow, 0, (Board.cells[cursorIndex] == 2) ? 2 : 0);
                        }
                    } else {
                        // In play it opens the run help if hudFlags[3] allows it.
                        if (hudFlags[3] && Board.cells[cursorIndex] != 2) {
                            setEventState(16);
                            panels[0].animationStep = 0;
                            panels[0].playedThrough = true;
                            return;
                        }

                        showCursor(3, false);
                        return;
                    }
                } else if (keyState == 1048576) {
                    // Code -1 alone. In edit mode it asks whether to check the grid (eventCode
                    // 64); in play it undoes, or cancels an armed entry.
                    if (editingBoard) {
                        noteSlot = 0;
                        setFlag(6, false);
                        setEventState(64);
                    } else {
                        if (directEntry || !entryPending) {
                            if (hudFlags[1]) {
                                // enterValue records the current value as the new undo, so a
                                // second press redoes. hudFlags[8] is flipped against its old
                                // value to switch the icon.
                                boolean sfx = hudFlags[8];

                                entryPending = false;
                                runRedrawPending = true;

                                if (hudFlags[7]) {
                                    prevCol = cursorCol;
                                    prevRow = cursorRow;
                                    cursorCol = undoCol;
                                    cursorRow = undoRow;
                                    setFlag(6, false);
                                    enterValue(undoCol, undoRow, cellValue, cellKind);
                                    cluesDirty = true;
                                    setFlag(8, !sfx);
                                    setEventState(1);
                                }
                            }
                        } else {
                            entryPending = false;
                            hudDirty = true;
                        }
                    }
                }

                // After the fourth note slot, note mode ends.
                if (noteSlot <= 3) {
                    break;
                }

                noteSlot = 0;
                setFlag(6, false);
                return;
            case 2:
                // When the slide ends, the cursor settles back in eventCode 1.
                if (--cursorFrame == 0) {
                    setEventState(1);
                }
                // The ball slides toward the target cell by 3 pixels per tick: 6, then 3, then 0.
                // When cursorFrame reaches 0, setEventState(1) has already placed it on the cell. Moving
                // right (colStep 1) starts it to the left of the cell.
                cursorX = columnX[cursorCol] - (3 * colStep * cursorFrame);
                cursorY = rowY[cursorRow] - (3 * rowStep * cursorFrame);
                panels[0].setPosition(cursorX, cursorY);
                return;
            case 4:
                // The hint reveal blinks for 28 ticks with the cursor hidden.
                cursorVisible = false;

                if (--blinkCounter == 0) {
                    cursorVisible = true;
                    selectedAction = 0;
                    setFlag(5, true);
                    setEventState(1);
                    Board.queueRedraw(cursorRow * Board.width + cursorCol);
                    return;
                }
                break;
            case 8:
                // The walk visits one cell per tick. Edit mode copies the solution, and each
                // non-clue cell is entered with value -1 in mode 3, which skips the correct-count
                // update.
                if (editingBoard) {
                    Board.values[cursorIndex] = Board.solution[cursorIndex];
                }

                if (Board.cells[cursorIndex] != 2) {
                    enterValue(cursorCol, cursorRow, -1, 3);
                }

                // The walk ends at the last cell.
                if (cursorCol == Board.width - 1 && cursorRow == Board.height - 1) {
                    selectedAction = 0;
                    runRedrawPending = true;
                    setFlag(7, false);
                    if (Board.unsolvedCount == 0) {
                        int time = (int) (elapsedMillis / 1000L);

                        if (gameMode < 3) {
                            // Stat slots are gameMode + 3 * boardSize, so only game modes 0 to 2 are
                            // recorded, nine slots in all.
                            i = gameMode + 3 * boardSize;

                            // A slot's first solve sets the best time even though bestTimes starts
                            // at 0.
                            if (time < bestTimes[i] || gamesSolved[i] == 0) {
                                bestTimes[i] = time;
                            }

                            if (timedMode) {
                                timedSolves[i]++;
                            }

                            solveTimes[i] += time;
                            gamesSolved[i]++;

                            if (total != 0) {
                                // This is a running integer mean. The new mean is (old * (n - 1) +
                                // sample) / n, where sample is count * 100 / total. For
                                // example, old 80, n 3 and sample 50 give (160 + 50) / 3 = 70. The
                                // total check avoids a division by zero.
                                avgScores[i] = (avgScores[i] * (gamesSolved[i] - 1) + correctCount * 100 / total) / gamesSolved[i];
                            }

                            lastHints[i] = hintsBought;
                        }

                        resultText = null;

                        if (timedMode) {
                            // The time-trial medal of a board size needs at least one timed solve
                            // on each of its three stat slots, boardSize * 3 + 0, 1 and 2. It is
                            // granted only once, guarded by its achievement bit.
                            if ((achievements & Board.bitMasks[7 + boardSize + 1]) == 0 && timedSolves[boardSize * 3] >= 1 && timedSolves[boardSize * 3 + 1] >= 1 && timedSolves[boardSize * 3 + 2] >= 1) {
                                resultText = texts[174] + "^^" + texts[169 + boardSize] + "^^" + texts[173] + ": " + texts[166 + boardSize];
                                achievements = (achievements | Board.bitMasks[7 + boardSize + 1]);
                                panels[2].setAnimation(boardSize);
                                panels[2].setPosition(66, 108);
                                panels[2].visible = true;
                            }
                        } else if (gameMode < 4) {
                            if ((i = (gameMode * 3 + boardSize)) != levelOrder[6] || (achievements & Board.bitMasks[7]) != 0) {
                                for (int n = 0; n < 6; n++) {
                                    if ((achievements & Board.bitMasks[n + 1]) == 0 && i == levelOrder[n]) {
                                        achievements = (achievements | Board.bitMasks[n + 1]);
                                        // For n 0 to 3 the letter is 'D' to 'G' with texts[106].
                                        // For n 4 and 5 it is 'A' or 'B' with texts[107]. For
                                        // example, n 0 gives 7 - 4 + 65 = 68, which is 'D'.
                                        resultText = texts[178] + "^^" + ((7 + n < 11) ? (texts[106] + " " + (char) (7 + n - 4 + 65)) : (texts[107] + " " + (char) (7 + n - 11 + 65)));
                                        break;
                                    }
                                }
                            } else {
                                achievements = (achievements | Board.bitMasks[7]);
                                resultText = texts[179];
                            }
                        }

                        // Statistics and the finished game are saved, then eventCode 512 shows the
                        // win screen.
                        saveGame(1);
                        saveGame(2);
                        needsRedraw = true;
                        setEventState(512);
                        return;
                    }

                    // If cells remain unsolved after the walk, play resumes with the cursor on the
                    // first non-clue cell.
                    cursorVisible = true;
                    setFlag(0, true);
                    setFlag(5, true);
                    cursorIndex = cursorRow = cursorCol = 0;

                    while (Board.cells[cursorIndex] == 2) {
                        advanceCursor(true);
                    }

                    cluesDirty = true;
                    setEventState(1);
                    return;
                }

                // Steps to the next cell in index order.
                colStep = 1;
                advanceCursor(true);
                return;
            case 16:
                // In the run help, '4', '6' and codes -61 and -62 (0x140c) page through the
                // combinations, wrapping.
                if ((keyState & 0x140c) != 0 && pageCount > 1) {
                    if ((keyState & 0x1008) != 0) {
                        pageNo = (pageNo + 1) % pageCount;
                    } else if ((keyState & 0x404) != 0) {
                        pageNo = (pageNo + pageCount - 1) % pageCount;
                    }

                    needsRedraw = true;
                    return;
                }

                // '*' closes the help and shows the HUD again.
                if ((keyState & 0x20000) != 0) {
                    setEventState(1);
                    setFlag(0, true);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 32:
                // '2', '8' and codes -59 and -60 (0x4103) switch between the two offers.
                if ((keyState & 0x4103) != 0) {
                    choiceIndex = (choiceIndex + 1) % 2;
                    dialogResult = 0;
                    showMessage(texts[(91 + choiceIndex)], 6);
                    bannerText = texts[51] + ": " + score + "^^^^" + texts[49] + "^^" + texts[50] + "^^^^" + texts[111] + " " + ((choiceIndex == 0) ? 4 : 10);
                    return;
                }

                if ((keyState & 0x80810) != 0) {
                    needsRedraw = true;

                    if (choiceIndex == 0) {
                        // A choice is refused with dialogResult -1 when the score would go negative.
                        // The score is left unchanged.
                        if (score - 4 < 0) {
                            dialogResult = -1;
                        } else {
                            score = (score - 4);
                            hintsBought++;
                            setEventState(4);
                            setFlag(6, false);
                            setFlag(0, true);
                            setFlag(5, false);
                            setFlag(7, false);
                            playMusic(3);
                        }
                    } else if (score - 10 < 0) {
                        dialogResult = -1;
                    } else {
                        score = (score - 10);
                        hintsBought++;
                        setEventState(8);
                        setFlag(6, false);
                        setFlag(0, false);
                        setFlag(5, false);
                        setFlag(7, false);
                        playMusic(4);
                    }

                    // The refusal message replaces the offer.
                    if (dialogResult == -1) {
                        showMessage(texts[52], 6);
                    }

                    // The message is typed again from its start.
                    textTick = 0;
                    textComplete = false;
                    return;
                }

                if ((keyState & 0x100000) != 0) {
                    // Cancel returns to the state saved in prevEventCode.
                    setEventState(prevEventCode);
                    setFlag(0, true);
                    setFlag(5, true);
                    // nextState 27 makes drawScene stop after updateGame this tick, while state 27
                    // reopens the pause menu.
                    nextState = 27;
                    setState(nextState);
                    redrawRequested = true;
                    return;
                }
                break;
            case 64:
                // Check question: confirm starts the check at step 0, and code -1 alone returns to
                // editing.
                skipMessageText();

                if ((keyState & 0x80810) != 0) {
                    setEventState(128);
                    checkStep = 0;
                    return;
                }

                if (keyState == 1048576) {
                    setEventState(1);
                    setFlag(5, true);
                    needsRedraw = true;
                    return;
                }
                break;
            case 128:
                switch (checkStep) {
                    case 0:
                        textComplete = true;
                        // Copies used to restore the grid if the check fails or is cancelled.
                        savedTiles = new short[Board.cellCount];
                        savedFlags = new byte[Board.cellCount];
                        byte[] flags = new byte[Board.cellCount];
                        byte[] packed = new byte[Board.cellCount];

                        // i counts clue cells without sums; a grid made entirely of such cells is
                        // rejected below.
                        i = 0;
                        int packedCount = 0;

                        // Check every clue cell against the length of the run it heads
                        for (int p = 0; p < Board.cellCount; p++) {
                            int x = p % Board.width;
                            int y = p / Board.width;

                            if ((Board.cells[p] & 0xf) == 2) {
                                enterValue(x, y, Board.cellValues[p], 0);
                                int downSum = Board.cellValues[p] & 0xff;
                                int acrossSum = (Board.cellValues[p] & 0xff00) >> 8;

                                if (Board.cellValues[p] == 0) {
                                    i++;
                                }

                                int len = 0;

                                // The run length counts cells up to the next clue or the board
                                // edge. A run of length 1 is always rejected, as is a sum that
                                // combinationCount does not accept for that length.
                                for (int px = x + 1; px < Board.width && (Board.cells[px + y * Board.width] & 0xf) != 2; px++) {
                                    len++;
                                }

                                // An across fault is marked with enterValue mode 5 and a down
                                // fault with mode 4.
                                if (acrossSum != 0 || len != 0) {
                                    if (!(Board.combinationCount(acrossSum, len) > 0) || len == 1) {
                                        enterValue(x, y, 0, 5);
                                        dialogResult = -1;
                                    }
                                }

                                len = 0;

                                for (int py = y + 1; py < Board.height && (Board.cells[x + py * Board.width] & 0xf) != 2; py++) {
                                    len++;
                                }

                                if (downSum != 0 || len != 0) {
                                    if (!(Board.combinationCount(downSum, len) > 0) || len == 1) {
                                        enterValue(x, y, 0, 4);
                                        dialogResult = -1;
                                    }
                                }
                            }
                        }

                        if (i == Board.cellCount) {
                            dialogResult = -1;
                        }

                        // Only a grid whose every clue passed is packed. flags marks clue cells,
                        // and packed lists their non-zero sums in index order.
                        if (dialogResult == 0) {
                            for (i = 0; i < Board.cellCount; i++) {
                                savedTiles[i] = Board.cellValues[i];
                                savedFlags[i] = Board.cells[i];
                                flags[i] = (byte) ((Board.cells[i] & 0xf) == 2 ? 1 : 0);
                                byte low = (byte) (Board.cellValues[i] & 0xff);
                                byte high = (byte) ((Board.cellValues[i] >> 8) & 0xff);

                                if (low != 0) {
                                    packed[packedCount++] = low;
                                }

                                if (high != 0) {
                                    packed[packedCount++] = high;
                                }
                            }

                            if (dialogResult == 0) {
                                Board.store(flags, packed);
                            }

                            if (dialogResult != 0) {
                                checkStep = 2;
                                break;
                            }

                            // A valid layout moves on to the solver steps in checkStep 1;
                            // otherwise the result is settled in step 2.
                            if (Board.hasValidLayout()) {
                                checkStep = 1;
                                break;
                            } else {
                                checkStep = 2;
                                break;
                            }
                        }

                        // Each branch above breaks out of the inner switch, so this line runs only
                        // when the clue scan already set dialogResult.
                        setEventState(256);
                        break;
                    case 1:
                        // Up to 20 solver steps per tick; Board.advanceOne returns true once
                        // finished.
                        for (i = 0; i < 20; i++) {
                            if (Board.advanceOne()) {
                                checkStep++;
                                break;
                            }
                        }

                        // Code -1 cancels the check through step 3.
                        if ((keyState & 0x100000) != 0) {
                            checkStep = 3;
                        }

                        break;
                    case 2:
                        if (dialogResult == 0) {
                            // Board.result 0 maps to dialogResult -3. A value above 1 maps to 1, or
                            // to -4 in gameMode 5. A value of 1 leaves dialogResult at 0.
                            if (Board.result == 0) {
                                dialogResult = -3;
                            } else if (Board.result > 1) {
                                dialogResult = (gameMode == 5) ? -4 : 1;
                            }
                        }

                        // A rejected grid restores the cell values and flags copied in frame 0. A
                        // positive dialogResult keeps the current arrays.
                        if (dialogResult < 0) {
                            Board.cellValues = savedTiles;
                            Board.cells = savedFlags;
                        }

                        setEventState(256);
                        break;
                    case 3:
                        // Cancel clears the entered values and restores the saved grid.
                        for (i = 0; i < Board.cellCount; i++) {
                            Board.values[i] = 0;
                        }

                        Board.cellValues = savedTiles;
                        Board.cells = savedFlags;
                        setFlag(5, true);
                        setEventState(1);
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                return;
            case 256:
                skipMessageText();
                if ((keyState & 0x80810) != 0) {
                    setFlag(5, Board.unsolvedCount != 0);
                    if (dialogResult < 0 || gameMode == 5) {
                        // gameMode 5 with dialogResult 0 turns the built grid into a playable puzzle as
                        // gameMode 6, with timers reset.
                        if (dialogResult == 0) {
                            gameMode = 6;
                            editingBoard = false;
                            Board.restoreSolution(Board.solution);
                            total = Board.emptyCount;
                            elapsedMillis = 0L;
                            lastShownSecond = 0;
                            setEventState(8);
                            setFlag(3, true);
                            setFlag(1, true);
                            setFlag(5, false);
                            runRedrawPending = false;
                        } else {
                            // A failed check wipes the values and solution and returns to editing.
                            for (int p = 0; p < Board.cellCount; p++) {
                                Board.values[p] = 0;
                                Board.solution[p] = 0;
                            }
                            setEventState(1);
                        }
                    } else {
                        // A success in mode 4 ends the board: values are cleared and unsolvedCount
                        // set to 0, which updateGame's eventCode 1 reads as solved.
                        for (int p = 0; p < Board.cellCount; p++) {
                            Board.values[p] = 0;
                        }
                        Board.unsolvedCount = 0;
                        setEventState(1);
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 512:
                // On the win screen, '5' (bit 0x800) leaves through state 22; movement keys scroll
                // the view one cell once the scroll has caught up.
                if ((keyState & 0x800) != 0) {
                    setState(22);
                } else if ((heldKeys & 0x550f) != 0 && !directEntry || (heldKeys & 0xf) != 0 && directEntry) {
                    colStep = rowStep = 0;
                    if ((heldKeys & 0x101) != 0 && scrollY - scrollTargetY <= 4) {
                        rowStep = -1;
                    } else if ((heldKeys & 0x4002) != 0 && scrollTargetY - scrollY <= 4) {
                        rowStep = 1;
                    } else if ((heldKeys & 0x404) != 0 && scrollX - scrollTargetX <= 4) {
                        colStep = -1;
                    } else if ((heldKeys & 0x1008) != 0 && scrollTargetX - scrollX <= 4) {
                        colStep = 1;
                    }
                    prevCol = cursorCol;
                    prevRow = cursorRow;
                    i = baseX + colStep;
                    int newBaseY = baseY + rowStep;
                    // Keep the 10x10 view inside the board
                    if (i > Board.width - 10) {
                        i = Board.width - 10;
                    }
                    if (i < 0) {
                        i = 0;
                    }
                    if (newBaseY > Board.height - 10) {
                        newBaseY = Board.height - 10;
                    }
                    if (newBaseY < 0) {
                        newBaseY = 0;
                    }
                    // The cursor goes to the far edge of the view when moving right or down on a
                    // large board, so updateScroll keeps the new base.
                    cursorCol = i + ((colStep > 0 && Board.width > 10) ? 9 : 0);
                    cursorRow = newBaseY + ((rowStep > 0 && Board.height > 10) ? 9 : 0);
                    cursorIndex = cursorRow * Board.width + cursorCol;
                }
                needsRedraw = true;
                break;
            default:
                break;
        }
    }

    /**
     * Single write path for cells. It records undo data, counts first correct entries, then hands
     * the write to Board.setCell. Callers use mode 0 for clues, 1 for notes, 2 for values and 3
     * for reveals.
     */
    public final void enterValue(int x, int y, int value, int mode) {
        int index = y * Board.width + x;
        int kind = Board.cells[index] & 0xf;
        // Clearing an already empty value cell does nothing and records no undo.
        if (value == 0 && kind != 1 && kind != 2 && Board.values[index] == 0 && mode == 2) {
            return;
        }
        // Undo is recorded when hudFlags[1] allows it and no note sequence is under way.
        if (hudFlags[1] && (!hudFlags[6] || noteSlot == 0)) {
            if (!hudFlags[7]) {
                setFlag(7, true);
            }
            if (!hudFlags[8]) {
                setFlag(8, true);
            }
            undoCol = x;
            undoRow = y;
            // Mode to restore with: 1 for notes, 3 for types 3 and 4, and 2 otherwise.
            switch (kind) {
                case 1:
                    cellKind = 1;
                    cellValue = Board.cellValues[index];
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
        // Any write arms the idle save of state 21.
        savePending = true;
        // Only modes 2 and 3 reach the scoring block; the others go straight to Board.setCell.
        scoring: {
            switch (mode) {
                case 2:
                    if (editingBoard) {
                        Board.values[index] = 0;
                        Board.cells[index] = 0;
                        Board.queueRedraw(cursorIndex);
                        // On an edited board, mode 2 wipes the cell. If notes remain and keyState
                        // is not 65536, it clears them and goes on as mode 0. Otherwise it returns
                        // without calling Board.setCell.
                        if (Board.cellValues[index] != 0 && keyState != 65536) {
                            Board.cellValues[index] = 0;
                            mode = 0;
                            break;
                        }
                        Board.cellValues[index] = 0;
                        return;
                    }
                    break;
                case 3:
                    break;
                default:
                    break scoring;
            }
            // For a real digit, the first correct entry is counted and the cell's notes are
            // dropped. Cell 70 uses bit 6 of countedCells[2]; four ints cover 128 cells.
            if (value != -1 && value != 0) {
                // count each correctly solved cell only once
                if (Board.solution[index] == value && (countedCells[index / 32] & 1 << index % 32) == 0) {
                    correctCount++;
                }
                countedCells[index / 32] |= 1 << index % 32;
                Board.cellValues[index] = 0;
            }
        }
        Board.setCell(x, y, value, mode);
        if (Board.unsolvedCount == 0) {
            setFlag(5, false);
        }
        if (gameMode == 3) {
            entered = false;
        }
    }

    /**
     * Keeps the previous column and row in prevCol and prevRow before moving. Returns the new
     * linear index.
     */
    public final int advanceCursor(boolean sequential) {
        prevCol = cursorCol;
        prevRow = cursorRow;
        if (sequential) {
            cursorIndex++;
            // Sequential moves run in reading order, and the caller must stop before cursorIndex
            // passes the last cell.
            cursorCol = cursorIndex % Board.width;
            cursorRow = cursorIndex / Board.width;
        } else {
            // Adding the width before the remainder keeps the result non-negative: column 0 with
            // colStep -1 wraps to width - 1.
            cursorCol = (cursorCol + colStep + Board.width) % Board.width;
            cursorRow = (cursorRow + rowStep + Board.height) % Board.height;
            cursorIndex = cursorRow * Board.width + cursorCol;
        }
        return cursorIndex;
    }

    /**
     * Plays an animation on panels[0] at the cursor with a matching sound: 8 or 9 after a value
     * depending on the cell type, 10 after clearing, 7 for a refusal.
     */
    public final void showCursor(int animation, boolean visible) {
        // -1 repeats are passed on to the panel, which handles repetition itself.
        panels[0].repeat = -1;
        panels[0].visible = visible;
        panels[0].setAnimation(animation);
        panels[0].setPosition(cursorX, cursorY);
        switch (animation) {
            case 1:
                playMusic(Board.cells[cursorIndex] != 0 ? 8 : 9);
                return;
            case 2:
                playMusic(10);
                return;
            case 3:
                playMusic(7);
                break;
            default:
                break;
        }
    }

    /**
     * State 21 tick: logic, scroll, board, then overlays by eventCode, with the tutorial drawn on
     * top.
     */
    public final void drawScene() {
        updateGame();
        // updateGame asked to leave for the pause menu, so nothing more is drawn this tick.
        if (nextState == 27) {
            nextState = -1;
            return;
        }
        // Scrolling comes before rendering, so queued cells are drawn at the new offset.
        updateScroll();
        renderBoard(false);
        if (eventCode == 16) {
            drawHud(screenGraphics);
            drawTimer();
            if (needsRedraw) {
                drawCursorSprite();
            }
            drawRunHelp();
        } else if (eventCode == 32) {
            drawTimer();
            drawConfirmDialog();
        } else if ((eventCode & 0x1c0) != 0) {
            // 0x1c0 covers eventCodes 64, 128 and 256, the edit-check dialogs.
            drawTimer();
            drawDialog();
        } else {
            drawHud(screenGraphics);
            drawTimer();
            drawCursorSprite();
        }
        if (gameMode == 3) {
            drawTutorial();
        }
        // Clue numbers are recomputed after drawing when undo or the walk moved the cursor.
        if (cluesDirty) {
            cluesDirty = false;
            updateClueNumbers();
        }
    }

    public final void updateClueNumbers() {
        // cursorIndex is rebuilt from column and row here, so callers may set only those two.
        cursorIndex = cursorRow * Board.width + cursorCol;
        // Nothing is recomputed on an edited board or on a cell of type 2, so the previous clue
        // numbers stay.
        if ((editingBoard) || (Board.cells[cursorIndex] == 2)) {
            return;
        }

        // Clue sums of the two runs, looked up by run number.
        acrossNumber = Board.runSums[Board.acrossWordAt[cursorIndex]];
        downNumber = Board.runSums[Board.downWordAt[cursorIndex]];
        byte acrossWord = Board.acrossWordAt[cursorIndex];
        // The old start column and start row are kept in prevRunCol and prevRunRow before they are
        // overwritten.
        prevRunCol = acrossStartCol;
        prevRunRow = downStartRow;

        // The run starts one column to the right of the cell at runStart and spans
        // Board.words[acrossWord].length cells.
        acrossStartCol = (Board.runStart[acrossWord] % Board.width) + 1;
        acrossEndCol = acrossStartCol + Board.words[acrossWord].length - 1;

        byte downWord = Board.downWordAt[cursorIndex];
        downStartRow = (Board.runStart[downWord] / Board.width) + 1;
        downEndRow = downStartRow + Board.words[downWord].length - 1;
    }

    /**
     * Shows the cursor at rest on its cell and refreshes the clue numbers.
     */
    public final void resetCursor() {
        cursorVisible = true;
        rowStep = (0);
        colStep = (0);
        cursorX = columnX[cursorCol];
        cursorY = rowY[cursorRow];
        showCursor(0, true);
        updateClueNumbers();
    }

    /**
     * Sum of the n - 1 largest digits, 9 down to 11 - n: n 4 gives 9 + 8 + 7 = 24.
     */
    public final int triangularSum(int n) {
        int sum = 0;
        for (int num = 9; num > 9 - n + 1; num--) {
            sum += num;
        }
        return sum;
    }

    public final void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Box with a 3 px black shadow, fill 0xFEFE8C and a rod on each side with its own shadow.
     */
    public final void drawScrollBox(int x, int y, int width, int height) {
        screenGraphics.setColor(0x000000);
        fillRectangle(screenGraphics, x + 3, y + 3, width, height);
        screenGraphics.setColor(0xFEFE8C);
        fillRectangle(screenGraphics, x, y, width, height);
        screenGraphics.setColor(0x000000);
        drawRectangle(screenGraphics, x, y, width, height);
        int rodX = x - 4;
        // the two rods on the left and right side, each with its shadow
        for (int i = 0; i < 2; i++) {
            screenGraphics.setColor(0x000000);
            fillRectangle(screenGraphics, rodX - 1 + 3, y + height + 1 + 3, 6, 3);
            if (i == 0) {
                fillRectangle(screenGraphics, rodX + 3, y + height, 4, 6);
            } else {
                fillRectangle(screenGraphics, rodX - 1 + 3, y - 3 - 1 + 3, 6, 3);
                fillRectangle(screenGraphics, rodX + 3, y - 1 + 3, 4, height + 2);
            }
            screenGraphics.setColor(0xAE7236);
            fillRectangle(screenGraphics, rodX - 1, y - 3 - 1, 6, 3);
            fillRectangle(screenGraphics, rodX - 1, y + height + 1, 6, 3);
            screenGraphics.setColor(0xFF662D);
            fillRectangle(screenGraphics, rodX, y - 1, 4, height + 2);
            screenGraphics.setColor(0x000000);
            drawRectangle(screenGraphics, rodX - 1, y - 3 - 1, 6, 3);
            drawRectangle(screenGraphics, rodX - 1, y + height + 1, 6, 3);
            drawRectangle(screenGraphics, rodX, y - 1, 4, height + 2);

            // The second pass draws the right rod.
            rodX = x + width;
        }
    }

    /**
     * Help overlay for the runs through the cursor: a cross of across and down cells with their
     * values, and a page of digit sets summing to each clue, with digits already entered drawn in
     * colour 10.
     */
    public final void drawRunHelp() {
        if (needsRedraw) {
            // Lines are counted from 1: page 0 shows sets 1 to 3, across sets first and then down
            // sets.
            int firstLine = pageNo * 3 + 1;
            int lastLine = (pageNo + 1) * 3;
            int width = acrossEndCol - acrossStartCol + 1;
            int height = downEndRow - downStartRow + 1;
            // The box fits the longer run but at least 6 cells, 8 px each plus margins: a run of 4
            // gives (6 + 1) * 8 + 12 = 68.
            int boxSize = (Math.max(Math.max(height, width), 6) + 1) * 8 + 12;
            int panelHeight = boxSize + 33 + 8;
            int panelTop = 161 - panelHeight;
            drawScrollBox((132 - boxSize) / 2 - 2, panelTop, boxSize + 4, boxSize);
            drawScrollBox(9, panelTop + panelHeight - 33, 114, 33);
            // The text x centres the longest run on this page, at 10 px per digit.
            int textX = 9 + (114 - (Math.max(firstLine <= acrossFlags.length ? width : 0,
                    acrossFlags.length < lastLine ? height : 0) - 1) * 5 * 2 + 5) / 2;
            int lineY = 132;
            int line = 0;
            Font font = fonts[8];
            font.setColor(1);
            font.drawString(screenGraphics, new StringBuffer().append(pageNo + 1).append("/").append(pageCount).toString(), 97, 152, Graphics.TOP | Graphics.HCENTER);
            font.drawString(screenGraphics, texts[55], 13, 152, Graphics.TOP | Graphics.LEFT);
            // The mini grid is centred in the upper box.
            int gridX = 9 + (114 - (width + 1) * 8) / 2 + 2;
            int gridY = panelTop + (boxSize - (height + 1) * 8) / 2;
            // Position of the cursor cell inside the mini grid.
            int cursorPixelX = gridX + (cursorCol - acrossStartCol + 1) * 8;
            int cursorPixelY = gridY + (cursorRow - downStartRow + 1) * 8;
            screenGraphics.setColor(0);
            drawRectangle(screenGraphics, gridX + 7, cursorPixelY - 1, width * 8 + 2, 10);
            drawRectangle(screenGraphics, cursorPixelX - 1, gridY + 7, 10, height * 8 + 2);
            screenGraphics.setColor(0xFEFE8C);
            fillRectangle(screenGraphics, gridX + 7 + 1, cursorPixelY, width * 8 + 1, 9);
            fillRectangle(screenGraphics, cursorPixelX, gridY + 7 + 1, 9, height * 8 + 1);
            byte[] acrossCells = Board.words[Board.acrossWordAt[cursorIndex]];
            screenGraphics.setColor(0);
            fonts[5].setColor(1);
            for (int k = 0; k < width; k++) {
                byte value = Board.values[acrossCells[k]];
                int cellX = gridX + (k + 1) * 8;
                drawRectangle(screenGraphics, cellX, cursorPixelY, 8, 8);
                if (value > 0) {
                    fonts[5].drawString(screenGraphics, Integer.toString(value), cellX + 3, cursorPixelY + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            // possible digit combinations for the across run
            if (firstLine <= acrossFlags.length) {
                fonts[8].drawString(screenGraphics, String.valueOf(acrossNumber), textX - 2, 132, Graphics.TOP | Graphics.RIGHT);
                for (; line <= Math.min(lastLine, acrossFlags.length) - firstLine; line++) {
                    boolean first = true;
                    int offset = 0;
                    for (int digit = 0; digit <= 9; digit++) {
                        // Board.bitMasks[digit] tests whether the digit is in the set.
                        if ((acrossFlags[line + firstLine - 1] & Board.bitMasks[digit]) != 0) {
                            fonts[8].setColor(1);
                            fonts[8].drawString(screenGraphics, first ? "=" : "+", textX + offset, lineY, Graphics.TOP | Graphics.LEFT);
                            int digitX = offset + (fonts[8].stringWidth("=") + fonts[8].spacing);
                            first = false;
                            for (int k = 0; k < width; k++) {
                                // Digits already in the run are drawn in colour 10.
                                if (digit == Board.values[acrossCells[k]]) {
                                    fonts[8].setColor(10);
                                    break;
                                }
                            }
                            fonts[8].drawString(screenGraphics, String.valueOf(digit), textX + digitX, lineY, Graphics.TOP | Graphics.LEFT);
                            offset = digitX + (fonts[8].stringWidth(String.valueOf(digit)) + fonts[8].spacing);
                        }
                    }
                    lineY += 6;
                }
            }
            fonts[5].setColor(1);
            byte[] downCells = Board.words[Board.downWordAt[cursorIndex]];
            for (int k = 0; k < height; k++) {
                byte value = Board.values[downCells[k]];
                int cellY = gridY + (k + 1) * 8;
                drawRectangle(screenGraphics, cursorPixelX, cellY, 8, 8);
                if (value > 0) {
                    fonts[5].drawString(screenGraphics, Integer.toString(value), cursorPixelX + 3, cellY + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            fonts[8].setColor(1);
            // possible digit combinations for the down run
            if (acrossFlags.length < lastLine) {
                fonts[8].drawString(screenGraphics, String.valueOf(downNumber), textX - 2, lineY, Graphics.TOP | Graphics.RIGHT);
                for (; line <= Math.min(lastLine, acrossFlags.length + downFlags.length) - firstLine; line++) {
                    boolean first = true;
                    int offset = 0;
                    for (int digit = 0; digit <= 9; digit++) {
                        // Down sets follow the across sets in the numbering, so their index
                        // subtracts acrossFlags.length.
                        if ((downFlags[line - acrossFlags.length + firstLine - 1] & Board.bitMasks[digit]) != 0) {
                            fonts[8].setColor(1);
                            fonts[8].drawString(screenGraphics, first ? "=" : "+", textX + offset, lineY, Graphics.TOP | Graphics.LEFT);
                            int digitX = offset + (fonts[8].stringWidth("=") + fonts[8].spacing);
                            first = false;
                            for (int k = 0; k < height; k++) {
                                if (digit == Board.values[downCells[k]]) {
                                    fonts[8].setColor(10);
                                    break;
                                }
                            }
                            fonts[8].drawString(screenGraphics, String.valueOf(digit), textX + digitX, lineY, Graphics.TOP | Graphics.LEFT);
                            offset = digitX + (fonts[8].stringWidth(String.valueOf(digit)) + fonts[8].spacing);
                        }
                    }
                    lineY += 6;
                }
            }
            fonts[5].setColor(1);
            // Clue sums above the down run and left of the across run.
            fonts[5].drawString(screenGraphics, Integer.toString(downNumber), cursorPixelX + 5, gridY, Graphics.TOP | Graphics.HCENTER);
            fonts[5].drawString(screenGraphics, Integer.toString(acrossNumber), gridX + 7 - 2, cursorPixelY + 2, Graphics.TOP | Graphics.RIGHT);
        }
        // Arrows appear only when there is more than one page.
        if (pageCount > 1) {
            screenGraphics.setColor(0xFEFE8C);
            fillRectangle(screenGraphics, 79, 152, 7, 7);
            fillRectangle(screenGraphics, 107, 152, 7, 7);
            fonts[0].drawFrame(screenGraphics, 34, 82 - (int) (animTick % 3L), 156);
            fonts[0].drawFrame(screenGraphics, 32, 109 + (int) (animTick % 3L), 156);
        }
        // Tutorial step 61 blinks the help label.
        if ((gameMode == 3) && (tutorialStep == 61)) {
            if ((animTick % 20L) < 6L) {
                screenGraphics.setColor(0xFEFE8C);
                fillRectangle(screenGraphics, 13, 149, 66, 10);
                return;
            }
            fonts[8].drawString(screenGraphics, texts[55], 13, 152, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawConfirmDialog() {
        drawMessageBox(7, 15, 118, 42, 2);
        drawSoftKeys(screenGraphics, fonts[6], texts[0], texts[1], 0);
    }

    /**
     * Top and bottom bars, 13 px each, with a line on the inner edge.
     */
    public final void drawBars() {
        screenGraphics.setColor(0xBC4200);
        fillRectangle(screenGraphics, 0, 0, 132, 13);
        fillRectangle(screenGraphics, 0, 163, 132, 13);
        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, 13, 132, 13);
        screenGraphics.drawLine(0, 163, 132, 163);
    }

    /**
     * Starts a message from its first tick and splits it into pages of mode lines.
     */
    public final void showMessage(String messageText, int mode) {
        this.messageText = messageText;
        textTick = 0;
        needsRedraw = true;
        textComplete = false;
        setPagedText(messageText, mode);
    }

    /**
     * Bits 0x810 ('5' or code -26) finish the message at once and are consumed, so they do not
     * also confirm this tick.
     */
    public final void skipMessageText() {
        if (!textComplete && (keyState & 0x810) != 0) {
            keyState = 0;
            textComplete = true;
        }
    }

    public final void handleMessageKeys() {
        if (itemTotal > linesPerPage) {
            // Bit 1 (code -59) pages back.
            if ((keyState & 1) != 0) {
                turnPage(false);
                return;
            }
            // Bit 1 closes the message once itemTotal passes linesPerPage. The other keys also need
            // linesPerPage to have elapsed since firstLine.
            if ((keyState & 0x812) != 0 && itemTotal - firstLine > linesPerPage) {
                keyState = 0;
                turnPage(true);
            }
        }
    }

    /**
     * Message box with text, banner, scroll bar and the button sprite panels[1]. The button
     * switches to animation buttonAnimation + 1 once the text completes; a negative
     * buttonAnimation hides it.
     */
    public final void drawMessageBox(int x, int y, int width, int height, int buttonAnimation) {
        int right = x + width;
        int bottom = y + height;
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 132, 176);
            drawBars();
            // On a fresh message the button starts at its first animation.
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
                // The choice bar highlights row choiceIndex in the hint dialog and in tutorial
                // steps 66 and 68.
                if (eventCode == 32 || gameMode == 3 && (tutorialStep == 66 || tutorialStep == 68)) {
                    screenGraphics.setColor(0xFFCA13);
                    fillRectangle(screenGraphics, 0, 122 + choiceIndex * 10, 110, 10);
                }
                if (bannerShadowText != null) {
                    fonts[6].setColor(1);
                    fonts[6].drawString(screenGraphics, bannerShadowText, 4, 104, Graphics.TOP | Graphics.LEFT);
                }
                fonts[6].setColor(0);
                fonts[6].drawString(screenGraphics, bannerText, 4, 104, Graphics.TOP | Graphics.LEFT);
            }
            // A redraw tick repaints the box text once.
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
            // Tutorial boxes low on the screen put the continue glyph at the right edge.
            if (gameMode == 3 && y >= 114) {
                glyph = 36;
                glyphX = right;
                glyphY = bottom - 14;
            } else {
                glyph = 43;
                glyphX = right - 26;
                glyphY = bottom;
            }
            if (boxDirty) {
                boxDirty = false;
                screenGraphics.setColor(palette[0]);
                fillRoundRectangle(screenGraphics, x, y, width, height, 8, 8);
                screenGraphics.setColor(palette[1]);
                drawRoundRectangle(screenGraphics, x, y, width, height, 8, 8);
                fonts[0].drawFrame(screenGraphics, glyph, glyphX, glyphY);
                drawScrollbar(right - 3, y + 4, height - 8);
                fonts[9].setColor(1);
                fonts[9].drawString(screenGraphics, getPageText(messageText), 3 + x, 5 + y, Graphics.TOP | Graphics.LEFT);
            }

            // The blinking continue arrow shows on the last page in tutorial steps that wait for a
            // key.
            if (itemTotal - firstLine <= linesPerPage && gameMode == 3 && tutorialStep != 49 && tutorialStep != 53
                    && tutorialStep != 55 && tutorialStep != 71 && tutorialStep != 73) {
                if ((textTick & 15) > 7) {
                    fonts[0].drawFrame(screenGraphics, 33, right - 6, bottom - 4);
                } else {
                    screenGraphics.setColor(palette[0]);
                    fillRectangle(screenGraphics, right - 6 - 3, bottom - 4, 5, 4);
                }
            }

            // The button switches once, on the tick the text completes.
            if ((buttonAnimation >= 0) && (!wasComplete) && (textComplete)) {
                panels[1].setAnimation(buttonAnimation + 1);
                panels[1].setPosition(131, 162);
                panels[1].visible = true;
            }
        }

        textTick++;
        if (buttonAnimation >= 0) {
            panels[1].draw(0, 0, 0, true);
        }
        // Kept so the switch above does not repeat.
        wasComplete = textComplete;
    }

    public final void fillRoundRectangle(Graphics graphics,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         int arcWidth,
                                         int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void drawRoundRectangle(Graphics graphics,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         int arcWidth,
                                         int arcHeight) {
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * Band of height pixels below y with white lines at both edges.
     */
    public final void drawBanner(int y, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, y + 1, 132, height - 1);
        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, y, 132,
                y);
        screenGraphics.drawLine(0, y + height, 132,
                y + height);
    }

    /**
     * Pixel sizes and positions for the current Board size: 11 px cells with 1 px lines plus a 2
     * px margin, so 8 cells make 8 * 11 + 9 + 2 = 99 px.
     */
    public final void layoutBoard() {
        columnX = new short[Board.width];
        rowY = new short[Board.height];
        boardPixelWidth = (Board.width * 11 + (Board.width + 1)) +
                2;
        boardPixelHeight = (Board.height * 11 + (Board.height + 1)) +
                2;
        // Over 10 cells, a 123 px window scrolls over the image.
        if (Board.width > 10) {
            wideBoard = true;
            viewWidth = 123;
        } else {
            wideBoard = false;
            viewWidth = boardPixelWidth;
        }
        if (Board.height > 10) {
            tallBoard = true;
            viewHeight = 123;
        } else {
            tallBoard = false;
            viewHeight = boardPixelHeight;
        }

        // The tutorial keeps the board at a fixed spot until step 81; step 80 slides it to the
        // centre.
        if ((gameMode == 3) && (tutorialStep < 81)) {
            boardX = 26;
            boardY = 32;
        } else {
            // The window is centred, leaving 4 px for a scroll bar.
            boardX = (132 - viewWidth - (tallBoard ? 4 : 0)) / 2;
            boardY = (176
                    - viewHeight - (wideBoard ? 4 : 0)) / 2;
        }

        // Cell origins inside boardImage, 12 px apart.
        for (int x = 0; x < Board.width; x++) {
            columnX[x] = ((short) (2 + 12 * x));
        }
        for (int y = 0; y < Board.height; y++) {
            rowY[y] = ((short) (2 + 12 * y));
        }
    }

    /**
     * Draws a 6 x 6 preview of the given look by swapping the preview data into Board, drawing
     * each cell with demoPattern's style, and restoring everything afterwards.
     */
    public final void drawDemoBoard(boolean withGridLines, boolean withBackground) {
        if (needsRedraw) {
            // temporarily swap in the 6x6 demo board, then restore the real one
            byte[] savedValues = Board.values;
            short[] savedCellValues = Board.cellValues;
            int savedWidth = Board.width;
            int savedHeight = Board.height;
            boolean savedGridLines = this.gridLines;
            boolean savedShowBackground = this.showBackground;
            this.gridLines = withGridLines;
            this.showBackground = withBackground;
            Board.cellValues = demoBits;
            Board.height = 6;
            Board.width = 6;
            Board.values = new byte[36];
            int step = 1;
            // Layout for 6 x 6, so drawCell uses the preview positions.
            layoutBoard();
            int savedColorIndex = colorIndex;
            drawBackground();
            colorIndex = savedColorIndex;
            for (int cell = 0; cell < Board.width * Board.height; cell++) {
                // demoValues is read in order, so its cell indices must ascend. For example, the
                // pair (3, 9) puts 3 in cell 9.
                if ((step < demoValues.length) &&
                        (cell == demoValues[step])) {
                    Board.values[cell] = demoValues[step - 1];
                    step += 2;
                } else {
                    Board.values[cell] = 0;
                }
                // drawCell works in board coordinates, so each cell is moved to the screen centre
                // and back.
                screenGraphics.translate((132 - boardPixelWidth) / 2,
                        (175 - boardPixelHeight) / 2);
                drawCell(screenGraphics, cell % 6, cell / 6, demoPattern[cell]);
                screenGraphics.translate(-(132 - boardPixelWidth) / 2,
                        -(175 - boardPixelHeight) / 2);

                screenGraphics.setClip(0, 0, 132, 176);
            }
            // The real board and its layout are put back before returning.
            Board.values = savedValues;
            Board.cellValues = savedCellValues;
            Board.width = savedWidth;
            Board.height = savedHeight;
            layoutBoard();
            this.gridLines = savedGridLines;
            this.showBackground = savedShowBackground;
        }
    }

    /**
     * Background, then the visible window of boardImage inside a 1 px border.
     */
    public final void drawPlayfield() {
        screenGraphics.setClip(0, 0, 132, 176);
        drawBackground();
        screenGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
        screenGraphics.drawImage(boardImage, boardX - baseX * 12,
                boardY - baseY * 12, 0);

        screenGraphics.setClip(0, 0, 132, 176);
    }

    /**
     * Full-screen background image at the origin; callers set the clip.
     */
    public final void drawBackground() {
        screenGraphics.drawImage(backImage, 0, 0, 0);
    }

    // first call sets up the falling particles, later calls move and draw them
    private static final void drawConfetti(Graphics g)
    {
        // The first call only sets up the particles; later calls move and draw them.
        if ( confettiX == null )
        {
            confettiX = new int[100];
            confettiY = new int[100];
            confettiSpeed = new int[100];
            confettiDrift = new int[100];
            for ( int i = 0; i < 100; i++ )
            {
                // nextInt remainders are -99 to 99, so x starts in -130..130 and y in -59..59.
                confettiX[i] = random.nextInt() % 100 * 132 / 100;
                confettiY[i] = random.nextInt() % 100 * -60 / 100;
                // Fall speed of 3 to 5 px per tick.
                confettiSpeed[i] = 3 + randomInt(100) * 3 / 100;
                // Drift is -1, 0 or 1.
                confettiDrift[i] = random.nextInt() % 2;
            }
            return;
        }
        if ( windTimer > 1 )
        {
            windTimer--;
        }
        else
        {
            // The wind lasts 2 + (nextInt % 8) ticks; a value of 1 or below is replaced on the
            // next tick.
            windTimer = 2 + random.nextInt() % 8;
            windDirection = random.nextInt() % 2;
            while ( windDirection == 0 )
            {
                windDirection = random.nextInt() % 2;
            }
        }
        for ( int i = 0; i < 100; i++ )
        {
            confettiX[i] += confettiDrift[i] + windDirection;
            // Particles wrap from the bottom to the top.
            confettiY[i] = ( confettiY[i] + confettiSpeed[i] ) % 176;
            // A new random colour each tick.
            g.setColor(randomInt(255), randomInt(255), randomInt(255));
            g.fillRect(confettiX[i], confettiY[i], 4, 4);
        }
    }

    /**
     * Draws one cell of style into g at the cell's board position with a 13 x 13 clip. Styles 2 to
     * 7 are value cells; 0, 1 and 8 and up are clue cells and overlays.
     */
    public final void drawCell(Graphics g, int col, int row, int style)
    {
        int cell = row * Board.width + col;
        g.setClip(columnX[col] - 1, rowY[row] - 1, 13, 13);
        cellDone:
        {
            // Value styles: 2 plain, 5 and 7 coloured, 6 blank, 3 and 4 notes.
            if ( style != 1 && style != 0 && style < 8 )
            {
                byte value = Board.values[cell];
                int textColor = 1;
                if ( showBackground )
                {
                    // The background patch shows through, offset by the view so it lines up with
                    // the screen.
                    g.drawImage(backImage, -boardX + baseX * 12, -boardY + baseY * 12, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.setColor(palette[0]);
                    fillRectangle(g, columnX[col], rowY[row], 11, 11);
                }
                switch ( style )
                {
                    case 2:
                    case 5:
                    case 7:
                        break;
                    case 3:
                    case 4:
                        {
                            short notes = Board.cellValues[cell];
                            for ( int slot = 0; slot < 4; slot++ )
                            {
                                // Notes sit in a 2 x 2 grid: slot 3 is at +8 x, +6 y.
                                int noteX = columnX[col] + 3 + 5 * ( slot % 2 );
                                int noteY = rowY[row] + 6 * ( slot / 2 );
                                int note;
                                if ( ( note = ( notes & nibbleMasks[slot] ) >> nibbleShifts[slot] ) != 0 )
                                {
                                    fonts[8].setColor(1);
                                    fonts[8].drawString(g, String.valueOf(note), noteX, noteY, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            // The selected note slot blinks 4 frames on and 4 off, and is never
                            // blacked out while eventCode is 16.
                            if ( style == 4 && eventCode != 16 && animTick % 8L < 4L )
                            {
                                g.setColor(0);
                                fillRectangle(g, columnX[col] + 5 * ( noteSlot % 2 ), rowY[row] + 6 * ( noteSlot / 2 ), 5, 6);
                            }
                            break cellDone;
                        }
                    case 6:
                        value = 0;
                        break;
                    default:
                        break cellDone;
                }
                // Text colours 2 and 3 for styles 5 and 7, colour 1 otherwise.
                if ( style == 5 )
                {
                    textColor = 2;
                }
                else if ( style == 7 )
                {
                    textColor = 3;
                }
                g.setColor(textColor);
                if ( value != 0 )
                {
                    fonts[4].setColor(textColor);
                    fonts[4].drawString(g, String.valueOf(value), columnX[col] + 6, rowY[row] + 5, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            else
            {
                // The low byte is the down sum and the high byte the across sum. For example,
                // 0x1710 gives down 16 and across 23.
                int downSum = Board.cellValues[cell] & 0xff;
                int acrossSum = ( Board.cellValues[cell] & 0xff00 ) >> 8;
                if ( style == 15 )
                {
                    fonts[5].setColor(2);
                    fonts[5].drawString(g, String.valueOf(downSum), columnX[col] + 4, rowY[row] + 6, Graphics.TOP | Graphics.HCENTER);
                }
                else if ( style == 14 )
                {
                    fonts[5].setColor(2);
                    fonts[5].drawString(g, String.valueOf(acrossSum), columnX[col] + 8, rowY[row], Graphics.TOP | Graphics.HCENTER);
                }
                else if ( style == 0 )
                {
                    // Style 0 is an empty clue cell filled with the mid colour.
                    g.setColor(bgMidColor);
                    fillRectangle(g, columnX[col], rowY[row], 11, 11);
                }
                else
                {
                    // Styles 8, 9 and 12 draw over the existing cell without refilling it.
                    if ( style != 8 && style != 9 && style != 12 )
                    {
                        g.setColor(bgLightColor);
                        fillRectangle(g, columnX[col], rowY[row], 11, 11);
                    }
                    // Style 9 fills the lower-left triangle and style 8 the upper-right one, both
                    // in the highlight colour. Other styles repaint the upper-right triangle with
                    // palette[0].
                    if ( style == 9 )
                    {
                        g.setColor(editingBoard ? 11455948 : bgHighlightColor);
                        g.fillTriangle(columnX[col], rowY[row], columnX[col], rowY[row] + 11, columnX[col] + 11, rowY[row] + 11);
                    }
                    else
                    {
                        if ( style == 8 )
                        {
                            g.setColor(editingBoard ? 11455948 : bgHighlightColor);
                        }
                        else
                        {
                            g.setColor(palette[0]);
                        }
                        g.fillTriangle(columnX[col], rowY[row], columnX[col] + 11, rowY[row], columnX[col] + 11, rowY[row] + 11);
                    }
                    if ( style != 0 )
                    {
                        // A zero sum is never drawn. Style 13 hides the down sum, and style 12
                        // hides both.
                        if ( downSum != 0 && style != 13 && style != 12 )
                        {
                            // The complete-run colour is used only outside edit mode. Styles 10 and up
                            // never mark the down sum; on the across sum, style 10 forces it and
                            // style 11 suppresses it.
                            fonts[5].setColor(style < 10 && !editingBoard && Board.runComplete[Board.downWordAt[cell]] ? bgFontPalette : 1);
                            fonts[5].drawString(g, String.valueOf(downSum), columnX[col] + 4, rowY[row] + 6, Graphics.TOP | Graphics.HCENTER);
                        }
                        if ( acrossSum != 0 && style != 12 )
                        {
                            fonts[5].setColor(style != 11 && !editingBoard && ( style == 10 || Board.runComplete[Board.acrossWordAt[cell]] ) ? bgFontPalette : 1);
                            fonts[5].drawString(g, String.valueOf(acrossSum), columnX[col] + 8, rowY[row], Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                // Font colour restored for later sum drawing.
                fonts[5].setColor(1);
            }
        }
        // Grid lines with gridLines, otherwise a single rectangle.
        g.setColor(bgDarkColor);
        if ( gridLines )
        {
            g.drawLine(columnX[col], rowY[row] - 1, columnX[col] + 11 - 1, rowY[row] - 1);
            g.drawLine(columnX[col], rowY[row] + 11, columnX[col] + 11 - 1, rowY[row] + 11);
            g.drawLine(columnX[col] - 1, rowY[row], columnX[col] - 1, rowY[row] + 11 - 1);
            g.drawLine(columnX[col] + 11, rowY[row], columnX[col] + 11, rowY[row] + 11 - 1);
            return;
        }
        drawRectangle(g, columnX[col] - 1, rowY[row] - 1, 12, 12);
    }

    /**
     * Picks a style from the cell type and draws it. In edit mode, cells with flag 0x40 or 0x20
     * redraw their across or down sum in colour 2.
     */
    public final void drawBoardCell(Graphics g, int col, int row)
    {
        int cell = row * Board.width + col;
        int type = Board.cells[cell] & 0xf;
        short clue = Board.cellValues[cell];
        if ( editingBoard && ( Board.cells[cell] & 0x60 ) != 0 )
        {
            drawCell(g, col, row, 1);
            if ( ( Board.cells[cell] & 0x40 ) != 0 )
            {
                drawCell(g, col, row, 14);
            }
            if ( ( Board.cells[cell] & 0x20 ) != 0 )
            {
                drawCell(g, col, row, 15);
            }
            return;
        }
        int style;
        switch ( type )
        {
            case 0:
                // Type 0 cells with flag bits above 0x7f use style 5.
                style = ( Board.cells[cell] & ~0x7f ) != 0 ? 5 : 2;
                break;
            case 1:
                style = 3;
                break;
            case 2:
                // A clue cell with no sums is drawn as an empty style-0 cell.
                style = clue == 0 ? 0 : 1;
                break;
            case 3:
                style = 7;
                break;
            default:
                style = 5;
                break;
        }
        drawCell(g, col, row, style);
    }

    /**
     * With full, every cell is redrawn into boardImage. Otherwise, on ticks whose eventCode has a
     * bit of 0x60f, queued and flashing cells are redrawn and the view is copied to the screen.
     */
    public final void renderBoard(boolean full)
    {
        if ( full )
        {
            boardGraphics.setClip(0, 0, boardPixelWidth, boardPixelHeight);
            boardGraphics.drawImage(backImage, -boardX + scrollX, -boardY + scrollY, Graphics.TOP | Graphics.LEFT);
            for ( int col = 0; col < Board.width; col++ )
            {
                for ( int row = 0; row < Board.height; row++ )
                {
                    drawBoardCell(boardGraphics, col, row);
                }
            }
            redrawRunCells();
            return;
        }
        // Redraw ticks and the win screen repaint the backdrop first.
        if ( needsRedraw || ( eventCode & 0x200 ) != 0 )
        {
            drawBackground();
        }
        // 0x60f covers eventCodes 1, 2, 4, 8, 512 and 1024.
        if ( ( eventCode & 0x60f ) != 0 )
        {
            // In tutorial state 1024 the board is copied only on redraw ticks.
            if ( !needsRedraw && eventCode == 1024 )
            {
                return;
            }
            for ( int i = 0; i < Board.dirtyCount; i++ )
            {
                int col = Board.dirtyCells[i] % Board.width;
                int row = Board.dirtyCells[i] / Board.width;
                drawBoardCell(boardGraphics, col, row);
            }
            // The queue is emptied after drawing.
            Board.dirtyCount = 0;
            int count = Board.flashCount;
            for ( int i = 0; i < count; i++ )
            {
                // A flash counts down; phase % 7 below 4 shows the blank style 6, otherwise style
                // 5.
                int phase = Board.flashes[i * 2 + 1] % 7;
                int col = Board.flashes[i * 2] % Board.width;
                int row = Board.flashes[i * 2] / Board.width;
                drawCell(boardGraphics, col, row, phase < 4 ? 6 : 5);
                Board.flashes[i * 2 + 1]--;
                if ( Board.flashes[i * 2 + 1] == 0 )
                {
                    Board.queueRedraw(Board.flashes[i * 2]);
                    Board.endFlash(i);
                }
            }
            // The hint reveal blinks between styles 7 and 6 every 4 ticks.
            if ( eventCode == 4 )
            {
                drawCell(boardGraphics, cursorCol, cursorRow, blinkCounter % 8 < 4 ? 7 : 6);
            }
            redrawRunCells();
            // The border area is restored before the view is copied inside it.
            screenGraphics.setClip(boardX, boardY, viewWidth, viewHeight);
            drawBackground();
            screenGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
            screenGraphics.drawImage(boardImage, boardX - scrollX, boardY - scrollY, 0);
            // A hintCell of 0 means no hint, so the top-left cell can never be boxed. The box
            // appears in mode 0 with hintsEnabled on and no timed play, and in tutorial mode at
            // step 58 or from step 81 on.
            if ( eventCode != 8 && ( gameMode == 0 && hintsEnabled && !timedMode || gameMode == 3 && ( tutorialStep == 58 || tutorialStep >= 81 ) ) && Board.hintCell != 0 )
            {
                screenGraphics.setColor(6062560);
                int col = Board.hintCell % Board.width;
                int row = Board.hintCell / Board.width;
                drawRectangle(screenGraphics, boardX + ( col - baseX ) * 12 + columnX[0] + 1 + scrollTargetX - scrollX, boardY + ( row - baseY ) * 12 + rowY[0] + 1 + scrollTargetY - scrollY, 8, 8);
                drawRectangle(screenGraphics, boardX + ( col - baseX ) * 12 + columnX[0] + 2 + scrollTargetX - scrollX, boardY + ( row - baseY ) * 12 + rowY[0] + 2 + scrollTargetY - scrollY, 6, 6);
            }
            // Bars after the view, so they sit on top.
            paintScrollBars();
            screenGraphics.setClip(0, 0, 132, 176);
            // The win screen adds confetti and the win animation.
            if ( eventCode == 512 && !editingBoard )
            {
                timerVisible = false;
                drawConfetti(screenGraphics);
                panels[3].draw(0, 0, 0, true);
                return;
            }
        }
        else if ( needsRedraw )
        {
            // Other states only copy the view on redraw ticks.
            screenGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
            screenGraphics.drawImage(boardImage, boardX - scrollX, boardY - scrollY, 0);
        }
    }

    /**
     * Repaints the clue cells of the old runs in their normal style, then marks the clue cells of
     * the new runs with styles 8 and 9.
     */
    public final void redrawRunCells()
    {
        if ( !editingBoard && runRedrawPending )
        {
            // The old clues are repainted only when the old cell was not itself a clue.
            if ( Board.cells[prevRow * Board.width + prevCol] != 2 )
            {
                drawBoardCell(boardGraphics, prevRunCol - 1, prevRow);
                drawBoardCell(boardGraphics, prevCol, prevRunRow - 1);
            }
            if ( Board.cells[cursorIndex] != 2 && cursorVisible )
            {
                // A marker is drawn only when its clue cell is inside the view.
                if ( acrossStartCol - 1 >= baseX )
                {
                    drawCell(boardGraphics, acrossStartCol - 1, cursorRow, 8);
                }
                if ( downStartRow - 1 >= baseY )
                {
                    drawCell(boardGraphics, cursorCol, downStartRow - 1, 9);
                }
            }
            runRedrawPending = false;
        }
    }

    /**
     * Draws the cursor in board coordinates by translating the screen by the board origin minus
     * the scroll.
     */
    public final void drawCursorSprite()
    {
        screenGraphics.translate(boardX - scrollX, boardY - scrollY);
        if ( cursorVisible )
        {
            if ( hudFlags[6] )
            {
                if ( editingBoard )
                {
                    if ( animTick % 8L < 4L )
                    {
                        drawCell(screenGraphics, cursorCol, cursorRow, noteSlot < 2 ? 9 : 8);
                    }
                }
                else
                {
                    drawCell(screenGraphics, cursorCol, cursorRow, 4);
                }
            }
            // An armed entry blinks the cell every 2 ticks.
            if ( entryPending )
            {
                screenGraphics.setColor(( animTick & 3L ) < 2L ? palette[0] : 11455948);
                fillRectangle(screenGraphics, cursorX, cursorY, 11, 11);
            }
            // Clip to the view window in board coordinates.
            screenGraphics.setClip(scrollX, scrollY, viewWidth, viewHeight);
            screenGraphics.setColor(cursorColors[colorIndex]);
            drawRectangle(screenGraphics, cursorX - 1, cursorY - 1, 12, 12);
            panels[0].draw(0, 0, 0, true);
            // Direction arrow during the slide.
            if ( eventCode == 2 && ( colStep != 0 || rowStep != 0 ) )
            {
                // The icon frame follows the step: 1 plus 2 - colStep for a column step and
                // rowStep + 1 for a row step. One step alone gives frame 1 for rowStep -1, 2 for
                // colStep 1, 3 for rowStep 1 and 4 for colStep -1.
                int colFrame = colStep != 0 ? 2 - colStep : 0;
                int rowFrame = rowStep != 0 ? rowStep + 1 : 0;
                fonts[0].drawFrame(screenGraphics, colFrame + rowFrame + 1, cursorX, cursorY);
            }
        }
        // During the walk, the cell under the cursor is restored from boardImage.
        if ( selectedAction == 2 )
        {
            screenGraphics.setClip(columnX[cursorCol] - 1 - 1, rowY[cursorRow] - 1 - 1, 13, 13);
            screenGraphics.drawImage(boardImage, -1, -1, Graphics.TOP | Graphics.LEFT);
        }
        // The translation is undone before the next drawing.
        screenGraphics.translate(-boardX + scrollX, -boardY + scrollY);
        screenGraphics.setClip(0, 0, 132, 176);
    }

    /**
     * Edit-check dialogs. The question gets frame style 4 and labels 12 and 11, the running check
     * frame 2 and label 214, and results frame 4 or 0 with the right label.
     */
    public final void drawDialog()
    {
        int frameStyle = 0;
        if ( eventCode == 128 )
        {
            frameStyle = 2;
        }
        else if ( eventCode == 64 || dialogResult < 0 )
        {
            frameStyle = 4;
        }
        drawMessageBox(7, 15, 118, 42, frameStyle);
        if ( eventCode == 64 )
        {
            drawSoftKeys(screenGraphics, fonts[6], texts[12], texts[11], 0);
            return;
        }
        if ( eventCode != 128 )
        {
            drawSoftKeys(screenGraphics, null, null, texts[1], 0);
            return;
        }
        drawSoftKeys(screenGraphics, fonts[6], texts[214], null, 0);
    }

    /**
     * Repaints the bottom HUD strip, and the top strip in edit mode, only when hudDirty is set.
     */
    public final void drawHud(Graphics g)
    {
        // The tutorial hides the HUD until step 81.
        if ( gameMode == 3 && tutorialStep < 81 )
        {
            return;
        }
        if ( hudDirty )
        {
            g.setClip(0, 151, 132, 25);
            drawBackground();
            int labelY;
            int iconY;
            int starIcon;
            int hashIcon;
            // Edit mode moves the labels to the top with other icons.
            if ( editingBoard )
            {
                g.setClip(0, 0, 132, 8);
                drawBackground();
                labelY = 10;
                iconY = 13;
                starIcon = 57;
                hashIcon = 58;
            }
            else
            {
                labelY = 161;
                iconY = 163;
                starIcon = 44;
                hashIcon = hudFlags[6] ? 46 : 45;
            }
            g.setClip(0, 0, 132, 176);
            if ( hudFlags[0] )
            {
                fonts[7].setColor(1);
                if ( editingBoard )
                {
                    drawSoftKeys(g, fonts[7], texts[gameMode == 5 ? 127 : 121], null, 0);
                }
                if ( hudFlags[2] )
                {
                    fonts[7].drawString(g, "0:", 83, labelY, Graphics.TOP | Graphics.LEFT);
                    fonts[0].drawFrame(g, 47, 94, iconY);
                }
                if ( hudFlags[3] )
                {
                    fonts[7].drawString(g, "*:", 28, labelY, Graphics.TOP | Graphics.LEFT);
                    fonts[0].drawFrame(g, starIcon, 38, iconY);
                }
                if ( hudFlags[4] )
                {
                    fonts[7].drawString(g, "#:", 54, labelY, Graphics.TOP | Graphics.LEFT);
                    fonts[0].drawFrame(g, hashIcon, 65, iconY);
                }
                fonts[7].setColor(0);
                // The undo icon shows when undo is allowed and stored and no entry is armed.
                if ( hudFlags[1] )
                {
                    if ( !directEntry && entryPending )
                    {
                        drawSoftKeys(g, null, texts[0], null, 0);
                    }
                    else if ( hudFlags[7] )
                    {
                        fonts[0].drawFrame(g, hudFlags[8] ? 48 : 49, 1, 175);
                    }
                }
            }
            hudDirty = false;
            g.setClip(0, 0, 132, 176);
        }
    }

    /**
     * Clock at the top right, counting down in timed mode, plus the pause icon and the blinking
     * hints of the walk and the win screen.
     */
    public final void drawTimer()
    {
        fonts[7].setColor(1);
        if ( timerVisible && !editingBoard )
        {
            int seconds = (int) ( elapsedMillis / 1000L );
            // For timed play, gameMode and boardSize must both be 0-2, or the index runs past the
            // 9 limits. Example: gameMode 1 at boardSize 2 uses entry 7, 600 seconds, and the
            // display counts down from it.
            int shown = timedMode ? timeLimits[gameMode + boardSize * 3] - seconds : seconds;
            // Redrawn only when the second changes or on redraw ticks.
            if ( lastShownSecond != seconds || needsRedraw )
            {
                screenGraphics.setClip(70, 0, 62, 16);
                drawBackground();
                screenGraphics.setClip(0, 0, 132, 176);
                String time = formatTime(shown);
                int x = 129;
                // digits are drawn right to left, the colon gets a narrower step
                for ( int i = time.length() - 1; i >= 0; i-- )
                {
                    fonts[7].drawString(screenGraphics, String.valueOf(time.charAt(i)), x - ( time.charAt(i) == '1' ? 2 : 0 ), 10, Graphics.TOP | Graphics.RIGHT);
                    // At the colon, third from the end, the step is 3 px; otherwise it is 7.
                    if ( i == time.length() - 3 )
                    {
                        x -= 3;
                    }
                    else
                    {
                        x -= 7;
                    }
                }
                fonts[0].drawFrame(screenGraphics, 29, x - 14, 9);
                if ( gameMode <= 2 )
                {
                    // The statistics gain the seconds since the last shown value.
                    playTimes[gameMode + boardSize * 3] += seconds - lastShownSecond;
                }
                lastShownSecond = seconds;
            }
        }
        if ( hudFlags[5] )
        {
            fonts[0].drawFrame(screenGraphics, 30, 124, 175);
        }
        // Hint text 93 blinks during the walk, and hudDirty clears it in the off half.
        if ( selectedAction == 2 )
        {
            if ( ( animTick & 0xfL ) < 8L )
            {
                fonts[7].drawWrapped(screenGraphics, texts[93], 15, 157, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                hudDirty = true;
            }
        }
        else if ( eventCode == 512 )
        {
            if ( ( animTick & 0xfL ) < 8L )
            {
                fonts[7].drawWrapped(screenGraphics, texts[94], 66, 157, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                hudDirty = true;
            }
        }
        fonts[7].setColor(0);
    }

    /**
     * Minutes and seconds as MM:SS with zero padding: 125 gives "02:05", and 1000 minutes or more
     * give "999+".
     */
    public final String formatTime(long seconds)
    {
        int minutes = (int) ( seconds / 60L );
        int rest = (int) ( seconds % 60L );
        if ( minutes >= 1000 )
        {
            return "999+";
        }
        return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(rest < 10 ? "0" : "").append(rest)
                .toString();
    }

    /**
     * Big-endian: 258 written at 0 gives 0, 0, 1, 2. The return value is the next offset.
     */
    public final int writeInt(byte[] data, int value, int offset)
    {
        data[offset] = (byte) ( ( value & ~0xffffff ) >> 24 );
        data[offset + 1] = (byte) ( ( value & 0xff0000 ) >> 16 );
        data[offset + 2] = (byte) ( ( value & 0xff00 ) >> 8 );
        data[offset + 3] = (byte) ( value & 0xff );
        return offset + 4;
    }

    public final int readInt(byte[] data, int offset)
    {
        // Each byte is masked after shifting so sign extension does not spread into other bytes.
        return data[offset] << 24 & ~0xffffff | data[offset + 1] << 16 & 0xff0000 | data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff;
    }

    /**
     * Only a byte of 1 reads as true.
     */
    public final boolean readBoolean(byte[] data, int offset)
    {
        if ( data[offset] == 1 )
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the next offset.
     */
    public final int writeBoolean(byte[] data, boolean value, int offset)
    {
        data[offset] = (byte) ( value ? 1 : 0 );
        return offset + 1;
    }

    // 0: options, 1: statistics, 2: current game, 3: all of them
    public final void writeRecord(byte[] data, int recordType)
    {
        switch ( recordType )
        {
            case 0:
                {
                    // Settings take bytes 0 to 8 in the order loadState reads them.
                    int offset = writeBoolean(data, directEntry, 0);
                    offset = writeBoolean(data, gridLines, offset);
                    offset = writeBoolean(data, showBackground, offset);
                    offset = writeBoolean(data, linkVisited, offset);
                    offset = writeBoolean(data, hintsEnabled, offset);
                    offset = writeBoolean(data, startHints, offset);
                    data[offset] = this.digitStyle;
                    offset++;
                    data[offset] = (byte) bgOption;
                    offset++;
                    data[offset] = language;
                    return;
                }
            case 1:
                {
                    // Statistics start right after the 9 settings bytes.
                    int offset = 9;
                    for ( int mode = 0; mode < 9; mode++ )
                    {
                        offset = writeInt(data, playTimes[mode], offset);
                        offset = writeInt(data, gamesPlayed[mode], offset);
                        offset = writeInt(data, gamesSolved[mode], offset);
                        offset = writeInt(data, bestTimes[mode], offset);
                        offset = writeInt(data, solveTimes[mode], offset);
                        offset = writeInt(data, lastHints[mode], offset);
                        offset = writeInt(data, avgScores[mode], offset);
                        offset = writeInt(data, timedSolves[mode], offset);
                    }
                    // achievements follows the 288 statistics bytes, at 297.
                    writeInt(data, achievements, offset);
                    return;
                }
            case 2:
                {
                    // The slot's marker byte is Board.progress; a non-zero low byte marks a game
                    // in progress.
                    boolean inProgress = ( Board.progress & 0xff ) > 0;
                    int offset;
                    // Modes 5 and 6 use the slot at 646, the others the slot at 301.
                    if ( gameMode >= 5 )
                    {
                        savedCustomGameExists = inProgress;
                        offset = 646;
                    }
                    else
                    {
                        savedGameExists = inProgress;
                        offset = 301;
                    }
                    data[offset] = (byte) Board.progress;
                    offset++;
                    data[offset] = (byte) gameMode;
                    offset++;
                    data[offset] = (byte) boardSize;
                    offset++;
                    data[offset] = (byte) Board.width;
                    offset++;
                    data[offset] = (byte) Board.height;
                    offset++;
                    // the grid is always stored as 10x10 cells of 3 bytes
                    for ( int col = 0; col < 10; col++ )
                    {
                        for ( int row = 0; row < 10; row++ )
                        {
                            if ( col < Board.width && row < Board.height )
                            {
                                int cell = row * Board.width + col;
                                int type = Board.cells[cell] & 0xf;
                                short value;
                                // Clue and note cells store cellValues; other cells store their
                                // value.
                                if ( type != 1 && type != 2 )
                                {
                                    value = Board.values[cell];
                                }
                                else
                                {
                                    value = Board.cellValues[cell];
                                }
                                data[offset] = (byte) ( value >> 8 );
                                offset++;
                                data[offset] = (byte) ( value & 0xff );
                                offset++;
                                // Third byte: flag bit 0x80, type in bits 4-6, solution digit in
                                // bits 0-3.
                                data[offset] = (byte) ( Board.cells[cell] & 0x80 | type << 4 | Board.solution[cell] );
                                offset++;
                            }
                            else
                            {
                                offset += 3;
                            }
                        }
                    }
                    // Elapsed time is stored in whole seconds.
                    offset = writeInt(data, (int) ( elapsedMillis / 1000L ), offset);
                    offset = writeInt(data, score, offset);
                    offset = writeInt(data, hintsBought, offset);
                    for ( int i = 0; i < 4; i++ )
                    {
                        offset = writeInt(data, countedCells[i], offset);
                    }
                    offset = writeInt(data, correctCount, offset);
                    offset = writeInt(data, Board.puzzleNumber, offset);
                    writeInt(data, total, offset);
                    return;
                }
            case 3:
                writeRecord(data, 1);
                writeRecord(data, 0);
                writeRecord(data, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Record layout, 991 bytes: 0-8 settings, 9-296 nine groups of eight 4-byte ints, 297-300
     * achievements, then two 345-byte game slots at 301 and 646. A slot is a marker byte, gameMode,
     * boardSize, width, height, 300 cell bytes and ten 4-byte ints, so 301 + 345 = 646 and 646 +
     * 345 = 991.
     */
    public final void loadState(byte[] savedData, int section) {
        // Statistics start after the 9 settings bytes.
        int offset = 9;
        switch (section) {
            case 0:
                // Settings bytes 0 to 8 in the order writeRecord wrote them.
                directEntry = readBoolean(savedData, 0);
                gridLines = readBoolean(savedData, 1);
                showBackground = readBoolean(savedData, 2);
                linkVisited = readBoolean(savedData, 3);
                hintsEnabled = readBoolean(savedData, 4);
                startHints = readBoolean(savedData, 5);
                digitStyle = savedData[6];
                bgOption = savedData[7];
                language = savedData[8];
                break;
            case 1:
                // 9 entries x 8 ints x 4 bytes = 288 bytes, which leaves offset at 297.
                for (int mode = 0; mode < 9; mode++) {
                    playTimes[mode] = readInt(savedData, offset);
                    offset += 4;
                    gamesPlayed[mode] = readInt(savedData, offset);
                    offset += 4;
                    gamesSolved[mode] = readInt(savedData, offset);
                    offset += 4;
                    bestTimes[mode] = readInt(savedData, offset);
                    offset += 4;
                    solveTimes[mode] = readInt(savedData, offset);
                    offset += 4;
                    lastHints[mode] = readInt(savedData, offset);
                    offset += 4;
                    avgScores[mode] = readInt(savedData, offset);
                    offset += 4;
                    timedSolves[mode] = readInt(savedData, offset);
                    offset += 4;
                }
                // Loaded bits are OR-ed in, so a load can set achievements bits but never clears
                // bits already set.
                achievements |= readInt(savedData, offset);
                break;
            case 2:
                // the slot for game modes 5 and up starts at 646, the other one at 301
                offset = ((gameMode >= 5) ? 646 : 301) + 1;
                // The slot was chosen from gameMode as it stood before this line; the stored
                // gameMode then replaces it.
                gameMode = savedData[offset];
                // A stored mode 5 resumes in edit mode, while mode 6 plays.
                editingBoard = gameMode == 5;
                boardSize = savedData[++offset];
                Board.width = savedData[++offset];
                Board.height = savedData[++offset];
                ++offset;
                // Board is reset after the size is set from the slot.
                Board.reset();
                short[] storedValues = new short[100];
                byte[] cellTypes = new byte[100];
                // cells are stored column by column in a 10 x 10 grid, 3 bytes each
                for (int col = 0; col < 10; ++col) {
                    for (int row = 0; row < 10; ++row) {
                        if ((col < Board.width) && (row < Board.height)) {
                            int idx = row * Board.width + col;
                            // High byte signed, low byte masked: stored 0x01 0xF4 gives 500.
                            storedValues[idx] = (short) ((savedData[offset] << 8) + (savedData[offset + 1] & 0xff));
                            offset += 2;
                            Board.solution[idx] = (byte) (savedData[offset] & 0xF);
                            // Type back to bits 0-3, keeping flag bit 0x80.
                            cellTypes[idx] = (byte) ((savedData[offset] & 0x7F) >> 4 | savedData[offset] & 0x80);
                            ++offset;
                        } else {
                            offset += 3;
                        }
                    }
                }
                // The solution is given to Board before any entries are replayed.
                Board.restoreSolution(Board.solution);
                for (int col = 0; col < Board.width; ++col) {
                    for (int row = 0; row < Board.height; ++row) {
                        int idx = row * Board.width + col;
                        // Edited boards only update type 2 cells, with mode 0. Other boards send
                        // type 1 to mode 1, skip type 2, and send every other type, 0 included, to
                        // mode 2.
                        int type = cellTypes[idx] & 0xF;
                        if (editingBoard) {
                            if (type == 2) {
                                enterValue(col, row, storedValues[idx], 0);
                            }
                        } else if (type == 1) {
                            enterValue(col, row, storedValues[idx], 1);
                        } else if (type != 2) {
                            enterValue(col, row, storedValues[idx], 2);
                        }
                    }
                }
                for (int col = 0; col < Board.width; ++col) {
                    for (int row = 0; row < Board.height; ++row) {
                        int idx = row * Board.width + col;
                        // Stored flags are written only after every enterValue call.
                        Board.cells[idx] = cellTypes[idx];
                    }
                }
                // Stored in seconds.
                elapsedMillis = readInt(savedData, offset) * 1000;
                offset += 4;
                score = readInt(savedData, offset);
                offset += 4;
                hintsBought = readInt(savedData, offset);
                offset += 4;
                for (int n = 0; n < 4; ++n) {
                    countedCells[n] = readInt(savedData, offset);
                    offset += 4;
                }
                correctCount = readInt(savedData, offset);
                offset += 4;
                Board.puzzleNumber = readInt(savedData, offset);
                offset += 4;
                // Last field of the slot, so offset is not advanced.
                total = readInt(savedData, offset);
                // The marker is the slot's first byte, just before gameMode.
                Board.progress = savedData[(gameMode >= 5) ? 646 : 301];
                break;
            case 3:
                // Each section reads from its own fixed offsets. Section 2 still picks its slot
                // from gameMode as it stands when this runs.
                loadState(savedData, 1);
                loadState(savedData, 0);
                loadState(savedData, 2);
                break;
        }
    }

    /**
     * Opens the record store, updates one section of its single 991-byte record or creates the
     * record, and closes the store.
     */
    public final void saveGame(int section) {
        byte[] data;
        RecordStore rs = null;
        RecordEnumeration re = null;

        // A full-size buffer, used only when no record exists yet.
        data = new byte[991];

        if (section == 2) {
            // Games of modes 3 and 4 and timed games are never saved to a slot.
            if ((gameMode >= 3 && gameMode <= 4) || timedMode) {
                return;
            }
        }

        try {
            // The store "kakuro" is created on first use.
            re = (rs = RecordStore.openRecordStore("kakuro", true)).enumerateRecords(null, null, false);

            if (re.hasNextElement()) {

                int id = re.nextRecordId();
                byte[] savedData = rs.getRecord(id);

                // Saving the game slot also writes the statistics.
                writeRecord(savedData, section);
                if (section == 2) {
                    writeRecord(savedData, 1);
                }

                rs.setRecord(id, savedData, 0, 991);

            } else {

                // A new record gets the settings plus the section; other sections stay zero.
                writeRecord(data, 0);
                writeRecord(data, section);
                rs.addRecord(data, 0, 991);
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("").append(e).append(": save game failed").toString());
        } finally {
            try {
                rs.closeRecordStore();
                re.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the two existence flags from the slot marker bytes; it never clears them.
     */
    public final void readSaveFlags() {

        RecordStore rs = null;
        RecordEnumeration re = null;
        int id;
        byte[] savedData;

        try {
            re = (rs = RecordStore.openRecordStore("kakuro", true)).enumerateRecords(null, null, false);

            // Only the first record is read.
            if (re.hasNextElement()) {
                id = re.nextRecordId();
                savedData = rs.getRecord(id);

                // a non-zero first byte marks a used save slot
                if (savedData[301] != 0) {
                    savedGameExists = true;
                }
                if (savedData[646] != 0) {
                    savedCustomGameExists = true;
                }
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("").append(e).append(": load game data failed").toString());
        } finally {
            try {
                rs.closeRecordStore();
                re.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads one section from the record. A record of another size is overwritten with the current
     * state in full.
     */
    public final void loadGame(int section) {

        RecordStore rs = null;
        RecordEnumeration re = null;
        byte[] savedData;

        try {
            re = (rs = RecordStore.openRecordStore("kakuro", true)).enumerateRecords(null, null, false);

            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                savedData = rs.getRecord(id);

                // Only a record of exactly 991 bytes is trusted.
                if (savedData.length == 991) {
                    loadState(savedData, section);
                } else {
                    // a record of the wrong size is replaced by a fresh one
                    savedData = new byte[991];
                    writeRecord(savedData, 3);
                    rs.setRecord(id, savedData, 0, 991);
                }
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("").append(e).append(": load game data failed").toString());
        } finally {
            try {
                rs.closeRecordStore();
                re.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads all 11 tracks of /sound.dat into memory for playMusic.
     */
    public final void initResources() {
        try {
            packInit("/sound.dat");
            // If reading stops partway, the later buffers stay null, and playing one of those
            // tracks fails into playMusic's catch.
            for (int i = 0; i < 11; i++) {
                soundBuffers[i] = packReadAll(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a track from its buffer as MIDI, replacing any player. A request for the track
     * already playing is ignored.
     */
    public final void playMusic(int trackToPlay) {
        if (!soundEnabled) {
            return;
        }
        // The same track keeps playing without a restart.
        if (musicPlayer != null && trackToPlay == currentTrack) {
            return;
        }

        try {
            ByteArrayInputStream bais;

            // Only one player exists at a time.
            stopMusic();
            bais = new ByteArrayInputStream(soundBuffers[trackToPlay]);

            Thread.yield();
            // A new player is built from the in-memory buffer each time.
            musicPlayer = Manager.createPlayer(bais, "audio/midi");
            Thread.yield();
            bais.close();

            if (musicPlayer != null) {
                musicPlayer.realize();
                musicPlayer.prefetch();
                Thread.yield();
                musicPlayer.addPlayerListener(this);
                musicPlayer.start();
                // currentTrack is set only after start succeeds.
                currentTrack = trackToPlay;
            }
        } catch (Exception e) {
            e.printStackTrace();
            musicPlayer = null;
            currentTrack = -1;
        }
    }

    /**
     * Stops, releases and closes the player. currentTrack ends at -1 on every path.
     */
    public final void stopMusic() {
        if (currentTrack >= 0 && musicPlayer != null) {

            try {
                // stop only from STARTED, then deallocate from PREFETCHED, so each call matches
                // the player's state.
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                Thread.yield();
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                Thread.yield();

                musicPlayer.removePlayerListener(this);
                musicPlayer.close();
                musicPlayer = null;
                currentTrack = -1;
            } catch (Exception e) {
                currentTrack = -1;
                musicPlayer = null;
                e.printStackTrace();
            }
        } else if (musicPlayer != null) {
            musicPlayer = null;
        }
        currentTrack = -1;
    }

    /**
     * Drops the player when it closes, stops, ends or fails, so the next playMusic builds a new
     * one.
     */
    public final void playerUpdate(Player source, String event, Object eventData) {
        try {
            // Event names are compared with ==. This matches because the PlayerListener constants
            // and these literals are the same interned strings.
            if (event == "closed" || event == "stopped" || event == "endOfMedia" || event == "deviceUnavailable") {
                // Only the current player is dropped; events from an older player are ignored.
                if (source == musicPlayer && currentTrack != -1) {
                    stopMusic();
                    musicPlayer = null;
                    currentTrack = -1;
                }
            } else if (event == "error") {
                musicPlayer = null;
                currentTrack = -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            musicPlayer = null;
            currentTrack = -1;
        }

    }

    public final void keyPressed(int code) {
        // keyState marks a fresh press and is cleared on the next endFrame. heldKeys holds the
        // key for up to 8 ticks.
        keyState = keyToMask(code);
        heldKeys = keyState;
        repeatTimer = 8;
    }

    /**
     * Repeats refresh heldKeys but not keyState, so repeat-aware code reads heldKeys.
     */
    public final void keyRepeated(int code) {
        heldKeys = keyToMask(code);
        repeatTimer = 8;
    }

    /**
     * Read by endFrame to drop heldKeys early.
     */
    public final void keyReleased(int code) {
        releasedKeys = keyToMask(code);
    }

    /**
     * While flashing, clears the key bits and counts frames. On the 13th frame it clears flashing,
     * so paint draws again.
     */
    private final void beginFrame() {

        if (!flashing) {
            return;
        }
        keyState = heldKeys = 0;
        if (flashCounter < 12) {
            flashCounter++;
        } else {
            flashCounter = 0;
            flashing = false;
        }
    }

    /**
     * Clears the press bits of the frame. heldKeys lasts until repeatTimer runs out or its key is
     * released.
     */
    private final void endFrame() {
        keyState = 0;
        if (repeatTimer > 0) {
            // A release of the same bits ends the hold before the timer does.
            if (--repeatTimer == 0 || releasedKeys == heldKeys) {
                heldKeys = 0;
                repeatTimer = 0;
            }
        }
        releasedKeys = 0;
        // Codes -4 and -1 get a synthetic release, so their held bit drops at the next endFrame.
        if ((heldKeys & 0x80000) != 0) {
            keyReleased(-4);
        }
        if ((heldKeys & 0x100000) != 0) {
            keyReleased(-1);
        }
    }

    // maps a raw key code to the game's key bit
    private final int keyToMask(int code) {
        switch (code) {
            case -62:
                return 8;
            case -61:
                return 4;
            case -60:
                return 2;
            case -59:
                return 1;
            case -26:
                return 16;
            case -4:
                return 0x80000;
            case -1:
                return 0x100000;
            case '#':
                return 0x40000;
            case '*':
                return 0x20000;
            case '0':
                return 0x10000;
            case '1':
                // '1' to '9' take consecutive bits 7 to 15; pressedDigit relies on this. '0' lies
                // outside that range.
                return 0x80;
            case '2':
                return 0x100;
            case '3':
                return 0x200;
            case '4':
                return 0x400;
            case '5':
                return 0x800;
            case '6':
                return 0x1000;
            case '7':
                return 0x2000;
            case '8':
                return 0x4000;
            case '9':
                return 0x8000;
            default:
                return 0;
        }
    }

    // 1 to 9 for the keys '1' to '9' just pressed, else 0
    public final byte pressedDigit() {
        byte cnt = 0;
        int mask = keyState;
        // Shifts the '1' to '9' bits down so bit 7 becomes bit 0, then counts to the highest set
        // bit: '4' (0x400) gives 8, which takes 4 shifts to reach 0.
        for (mask = (mask & 0xFF80) / 128; mask != 0; mask >>= 1) {
            ++cnt;
        }
        return cnt;
    }

    /**
     * Link screen for regionIndex. menuStep 6 or 8 paints a waiting text, 7 loads the region
     * image, and 0 draws it with a blinking label when a link is available.
     */
    public final void drawLinkScreen()
    {
        try
        {
            if (menuStep == 6 || menuStep == 8)
            {
                // Checked here, from the property values loaded at startup.
                linkAvailable = serverUrls[regionIndex] != null && !serverUrls[regionIndex].equals("") && !serverUrls[regionIndex].equals("no");
                screenGraphics.setColor(0xbc4200);
                fillRectangle(screenGraphics, 0, menuStep != 6 ? 146 : 0, 132, menuStep != 6 ? 30 : 176);
                fonts[6].drawString(screenGraphics, texts[64], 66, 156, Graphics.TOP | Graphics.HCENTER);
                menuStep = 7;
                redrawRequested = true;
            } else
            if (menuStep == 7)
            {
                // The image is loaded on the tick after the waiting text was shown.
                menuStep = 0;
                redrawRequested = true;
                // Regions 0 to 2 have images in /IGP.dat; the last region uses /res.dat entry 0.
                if (regionIndex < 3)
                    backImage = loadImageFromPack("/IGP.dat", regionIndex);
                else
                    backImage = loadImageFromPack("/res.dat", 0);
                return;
            }
            // Phases other than 0 draw nothing more.
            if (menuStep != 0)
            {
                return;
            }
            if (needsRedraw)
            {
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.setColor(0xbc4200);
                screenGraphics.fillRect(0, 0, 132, 176);
                // Region text 86 + regionIndex at the bottom, or text 89 for the last region.
                if (regionIndex < 3)
                {
                    fonts[8].drawWrapped(screenGraphics, texts[86 + regionIndex], 66, 156, Graphics.VCENTER | Graphics.HCENTER);
                } else
                {
                    fonts[8].drawWrapped(screenGraphics, texts[89], 66, 74, Graphics.VCENTER | Graphics.HCENTER);
                }
                // One menu word hides the corner icons.
                if (menuWord != 1042288392)
                {
                    fonts[0].drawFrame(screenGraphics, 30, 124, 175);
                    if (linkAvailable)
                    {
                        fonts[0].drawFrame(screenGraphics, 52, 1, 175);
                    }
                }
            }
            // Clears the arrow spots each tick.
            screenGraphics.setColor(0xbc4200);
            screenGraphics.fillRect(1, 64, 16, 21);
            screenGraphics.fillRect(115, 64, 16, 21);
            if (regionIndex < 3)
            {
                screenGraphics.drawImage(backImage, 66, 10, Graphics.TOP | Graphics.HCENTER);
                // The link label blinks every 8 ticks in a red box sized to the text.
                if (linkAvailable && animTick % 16L < 8L)
                {
                    String label = texts[85];
                    fonts[6].measure(label.indexOf('\n') >= 0 ? label.substring(10) : label);
                    int boxWidth = Font.lastWidth + 10;
                    int boxHeight = Font.height + 10;
                    screenGraphics.setColor(0xff0000);
                    screenGraphics.fillRect((132 - boxWidth) / 2, 53, boxWidth, boxHeight);
                    fonts[6].drawWrapped(screenGraphics, label, 66, 58, Graphics.TOP | Graphics.HCENTER);
                }
            } else
            {
                screenGraphics.drawImage(backImage, 66, 10, Graphics.TOP | Graphics.HCENTER);
                if (linkAvailable && menuWord != 1042288392)
                {
                    fonts[6].measure(texts[90]);
                    int boxWidth = Font.lastWidth + 10;
                    int boxHeight = Font.height + 10;
                    if (animTick % 16L < 8L)
                    {
                        screenGraphics.setColor(0xff0000);
                        screenGraphics.fillRect((132 - boxWidth) / 2, 103, boxWidth, boxHeight);
                        fonts[6].drawWrapped(screenGraphics, texts[90], 66, 108, Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        screenGraphics.setColor(0xbc4200);
                        screenGraphics.fillRect((132 - boxWidth) / 2, 103, boxWidth, boxHeight);
                    }
                }
            }
            // Side arrows for the menu with this word.
            if (menuWord == 4198176)
            {
                fonts[0].drawFrame(screenGraphics, 0x35, 1 + (int)((animTick % 6L) / 2L), 0x40);
                fonts[0].drawFrame(screenGraphics, 0x36, 131 - (int)((animTick % 6L) / 2L), 0x40);
            }
        } catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Splits text into segments for paging and shows its first page.
     */
    public final void setPagedText(String text, int pageSize)
    {
        boxDirty = true;
        linesPerPage = pageSize;
        itemTotal = findSegments(text, lineStarts);
        firstLine = 0;
    }

    // Stores the start offsets of the '^'-separated segments of the text; unused slots get the text length
    public final int findSegments(String text, short[] segments)
    {
        int count = 0;
        // A text starting with '^' counts as already inside a segment, so its first '^' opens a
        // segment at 0.
        int inWord = (text.charAt(0) != '^') ? 0 : 1;
        int caretRun = 0;
        short pos;
        for (pos = 0; pos < text.length(); pos++)
        {
            if (text.charAt(pos) == '^')
            {
                // Text and '^' runs alternate as segments, and a long run is split every two
                // characters: "ab^^cd" gives starts 0, 2, 4, and "ab^^^cd" gives 0, 2, 4, 5.
                if (inWord == 1 || caretRun == 2)
                {
                    if (caretRun == 2)
                    {
                        caretRun = 0;
                    }
                    inWord = 0;
                    segments[count] = pos;
                    count++;
                }
                caretRun++;
                continue;
            }
            if (text.charAt(pos) != '^' && inWord == 0)
            {
                inWord = 1;
                segments[count] = pos;
                count++;
                caretRun = 0;
            }
        }
        // The padding gives getPageText an end offset past the last segment.
        for (int k = count; k < 40; k++)
        {
            segments[k] = pos;
        }
        return count;
    }

    public final String getPageText(String text)
    {
        if (itemTotal < linesPerPage)
        {
            return text;
        } else
        {
            // When the page reaches the end, the end index is lineStarts[itemTotal]. That is a padded
            // slot holding the text length, so the last page runs to the end of the text.
            return text.substring(lineStarts[firstLine], lineStarts[(firstLine + linesPerPage < itemTotal) ? (firstLine + linesPerPage) : itemTotal]);
        }
    }

    public final void turnPage(boolean forward)
    {
        // Pages move only in whole steps of linesPerPage and never past either end. boxDirty is set
        // only when firstLine actually changed.
        int old = firstLine;
        if (forward)
        {
            if (firstLine + linesPerPage < itemTotal)
            {
                firstLine += linesPerPage;
            }
        } else
        if (firstLine - linesPerPage >= 0)
        {
            firstLine -= linesPerPage;
        }
        if (old != firstLine)
        {
            boxDirty = true;
        }
    }

    public final void drawScrollbar(int x, int y, int height)
    {
        if (itemTotal > linesPerPage)
        {
            // pageCount is the number of page steps, ceil(itemTotal / linesPerPage) - 1. This branch
            // needs itemTotal > linesPerPage, so it is at least 1 and the division is safe. For
            // example, 10 segments in pages of 4 give 2 steps, so firstLine 4 puts the 4 px thumb
            // halfway.
            int pageCount = (itemTotal + linesPerPage - 1) / linesPerPage - 1;
            int thumbY = y + ((firstLine / linesPerPage) * (height - 4)) / pageCount;
            if (itemTotal - linesPerPage == firstLine)
            {
                thumbY = y + height - 4;
            }
            screenGraphics.setColor(0xffca13);
            screenGraphics.drawLine(x, y, x, y + height);
            screenGraphics.drawLine(x + 1, thumbY, x + 1, thumbY + 4);
        }
    }

    /**
     * itemLocked is set as a side effect on every path. The return value is 133, 134 or 135 for a
     * move, otherwise -1.
     */
    public final int checkItemLock()
    {
        // Returns the script entry shown in place of a locked row, or -1.
        switch (menuWord)
        {
        default:
            itemLocked = false;
            break;

        case 13857104:
        case 13993296:
            // Backgrounds 7 and up need achievement mask selection - 6, the same test
            // pickBackground uses.
            itemLocked = selection >= 7 && (Board.bitMasks[(selection - 7) + 1] & achievements) == 0;
            break;

        case 3424576:
            // The time-trial page of board size selection needs mask selection + 8.
            itemLocked = (achievements & Board.bitMasks[selection + 7 + 1]) == 0;
            break;

        case 506532368:
            // Row 2 needs mask 7 outside timed mode; 133 is the entry shown instead.
            itemLocked = !timedMode && selection == 2 && (achievements & Board.bitMasks[7]) == 0;
            if (itemLocked)
            {
                return 133;
            }
            break;

        case 305140240:
            // Rows 1 and 2 need masks 8 and 9 and show entries 134 and 135 while locked.
            if (selection == 1 && (achievements & Board.bitMasks[8]) == 0)
            {
                itemLocked = true;
                return 134;
            }
            if (selection == 2 && (achievements & Board.bitMasks[9]) == 0)
            {
                itemLocked = true;
                return 135;
            }
            itemLocked = false;
            break;
        }
        return -1;
    }

    /**
     * Language list: title text 4, one row per item with a bar on the selection, and label 1 at
     * the right.
     */
    public final void drawItemList()
    {
        if (needsRedraw)
        {
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(0xbc4200);
            screenGraphics.fillRect(0, 0, 132, 176);
            screenGraphics.setColor(0xffca13);
            screenGraphics.drawLine(0, 20, 132, 20);
            fonts[6].setColor(0);
            fonts[6].drawString(screenGraphics, texts[4], 66, 10, Graphics.VCENTER | Graphics.HCENTER);
            // Highlight bar behind row selection.
            screenGraphics.fillRect(0, 53 + selection * 12, 132, 12);
            for (int k = 0; k < itemCount; k++)
            {
                // The top byte of each script entry is a strings index.
                fonts[6].drawString(screenGraphics, texts[script[itemOffset + k] >> 24 & 0xff], 66, 53 + k * 12 + 6, Graphics.VCENTER | Graphics.HCENTER);
            }

            drawSoftKeys(screenGraphics, fonts[6], null, texts[1], 0);
        }
    }

    /**
     * Advances the tutorial along sceneData. It returns false when updateGame must not handle this
     * tick's input.
     */
    public final boolean updateTutorial()
    {
        // From step 81 the tutorial passes everything through.
        if (tutorialStep >= 81)
        {
            return true;
        }
        skipMessageText();
        byte cmdType;
        // Command type 2 blocks while a move key is held or the cursor animation runs; 3 blocks
        // digit and confirm keys; 4 passes only with '#'.
        if ((cmdType = (byte)(lastWord >> 16 & 0xf)) == 2)
        {
            if ((heldKeys & 0x550f) != 0 && !directEntry && !entryPending && tutorialStep != 73 || (heldKeys & 0xf) != 0 && directEntry || !panels[0].playedThrough)
            {
                return false;
            }
        } else
        if (cmdType == 3)
        {
            if ((keyState & 0x1aa80) != 0 && !directEntry || (keyState & 0x1ff80) != 0 && directEntry || (keyState & 0x1f0810) != 0)
            {
                return false;
            }
        } else
        if (cmdType == 4 && (keyState & 0x40000) != 0x40000)
        {
            return false;
        }
        if (tutorialStep == 49)
        {
            // Step 49 waits for the cursor to reach the cell coded in sceneData[50], column in
            // bits 24-27 and row in bits 20-23.
            if (cursorCol == (sceneData[50] >> 24 & 0xf) && cursorRow == (sceneData[50] >> 20 & 0xf) && eventCode == 1)
            {
                tutorialStep = (byte)(lastWord >> 8 & 0xff);
                lastWord = sceneData[tutorialStep];
                showMessage(texts[lastWord >> 24 & 0xff], 4);
                needsRedraw = true;
                return false;
            }
        } else
        if (tutorialStep == 53 || tutorialStep == 55)
        {
            if (eventCode == 1024)
            {
                int cell = cursorRow * Board.width + cursorCol;
                // A right value moves on; a wrong one goes to step 55 and the player tries again.
                if (Board.values[cell] == Board.solution[cell])
                {
                    cursorVisible = false;
                    runRedrawPending = true;
                    renderBoard(true);
                    tutorialStep = (byte)(lastWord >> 8 & 0xff);
                    lastWord = sceneData[tutorialStep];
                } else
                {
                    tutorialStep = 55;
                    lastWord = sceneData[tutorialStep];
                    setEventState(1);
                }
                showMessage(texts[lastWord >> 24 & 0xff], 4);
                needsRedraw = true;
            }
        } else
        if (tutorialStep == 61)
        {
            // Step 61 waits for the run help to close, which returns eventCode to 1.
            if (eventCode == 1)
            {
                cursorVisible = true;
                tutorialStep = 63;
                lastWord = sceneData[tutorialStep];
                setEventState(1024);
                showMessage(texts[lastWord >> 24 & 0xff], 4);
                bannerShadowText = bannerText = null;
                needsRedraw = true;
            }
        } else
        if (tutorialStep == 71)
        {
            if (eventCode == 1)
            {
                tutorialStep = 73;
                lastWord = sceneData[tutorialStep];
                showMessage(texts[lastWord >> 24 & 0xff], 4);
                needsRedraw = true;
            }
        } else
        if (tutorialStep == 73)
        {
            // Step 73 waits for note mode to end.
            if (!hudFlags[6])
            {
                setFlag(4, false);
                tutorialStep = 74;
                lastWord = sceneData[tutorialStep];
                setEventState(1024);
                // Step 74 reveals its listed cells as mode-3 entries: each word gives column, row
                // and value in bits 24-27, 20-23 and 16-19.
                for (int k = 0; k < (lastWord >> 20 & 0xf); k++)
                {
                    int word = sceneData[tutorialStep + 1 + k];
                    enterValue(word >> 24 & 0xf, word >> 20 & 0xf, word >> 16 & 0xf, 3);
                }

                showMessage(texts[lastWord >> 24 & 0xff], 4);
                bannerShadowText = bannerText = null;
                cursorVisible = false;
                needsRedraw = true;
            }
        } else
        if (tutorialStep == 80)
        {
            // Step 80 slides the board toward the screen centre until it is exactly centred, then
            // enables every control. For example, a board 150 px tall targets boardY 13.
            if (boardX == (132 - boardPixelWidth) / 2 && boardY == (176 - boardPixelHeight) / 2)
            {
                tutorialStep = 81;
                setEventState(1);
                setFlag(0, true);
                setFlag(2, true);
                setFlag(3, true);
                setFlag(4, true);
                setFlag(5, true);
                setFlag(1, true);
                cursorVisible = true;
                timerVisible = true;
                elapsedMillis = 0L;
                needsRedraw = true;
                renderBoard(true);
                runRedrawPending = true;
                redrawRunCells();
            } else
            {
                int stepX;
                int dx;
                // x moves right by 5 px per tick, or by the remainder once closer than 5.
                if ((dx = (132 - boardPixelWidth) / 2 - boardX) < 5)
                {
                    stepX = dx;
                } else
                {
                    stepX = 5;
                }
                boardX += stepX;
                int dy;
                int stepY;
                // y moves up to 5 px per tick in either direction.
                if (Math.abs(dy = (176 - boardPixelHeight) / 2 - boardY) < 5)
                {
                    stepY = Math.abs(dy);
                } else
                {
                    stepY = 5;
                }
                if (dy < 0)
                {
                    stepY = -stepY;
                }
                boardY += stepY;
                drawPlayfield();
            }
            // The slide owns the tick, so updateGame does nothing.
            return false;
        } else
        if ((keyState & 0x810) != 0)
        {
            // Other steps advance on '5' or code -26 to the step in bits 8-15.
            tutorialStep = (byte)(lastWord >> 8 & 0xff);
            lastWord = sceneData[tutorialStep];
            showMessage(texts[lastWord >> 24 & 0xff], 4);
            needsRedraw = true;
            if (tutorialStep == 35 || tutorialStep == 37 || tutorialStep == 45)
            {
                // Steps 35, 37 and 45 write their listed values as normal entries (mode 2).
                for (int k = 0; k < (lastWord >> 20 & 0xf); k++)
                {
                    int word = sceneData[tutorialStep + 1 + k];
                    enterValue(word >> 24 & 0xf, word >> 20 & 0xf, word >> 16 & 0xf, 2);
                }

            } else
            if (tutorialStep == 49)
            {
                // Step 49 places the cursor on the cell coded in sceneData[51] and lets the player
                // move.
                cursorCol = sceneData[51] >> 24 & 0xf;
                cursorRow = sceneData[51] >> 20 & 0xf;
                resetCursor();
                setEventState(1);
                runRedrawPending = true;
                return false;
            }
            // Step 53 lets the player enter a value.
            if (tutorialStep == 53)
            {
                setEventState(1);
                return false;
            }
            // Step 58 points panels[0] at the cell coded in sceneData[59].
            if (tutorialStep == 58)
            {
                panels[0].setAnimation(6);
                panels[0].setPosition(columnX[sceneData[59] >> 24 & 0xf] + 5, rowY[sceneData[59] >> 20 & 0xf]);
                panels[0].visible = true;
            } else
            if (tutorialStep == 61)
            {
                // Step 61 moves to the cell in sceneData[62] and opens the run help.
                prevCol = cursorCol;
                prevRow = cursorRow;
                cursorCol = sceneData[62] >> 24 & 0xf;
                cursorRow = sceneData[62] >> 20 & 0xf;
                resetCursor();
                runRedrawPending = true;
                redrawRunCells();
                setEventState(16);
                return false;
            }
            // Step 64 points at the HUD with the cursor hidden.
            if (tutorialStep == 64)
            {
                panels[0].setAnimation(7);
                panels[0].setPosition(18, 65);
                panels[0].visible = true;
                cursorVisible = false;
                needsRedraw = true;
            } else
            if (tutorialStep == 66 || tutorialStep == 68)
            {
                // Steps 66 and 68 point at rows 0 and 1 of the hint dialog.
                choiceIndex = tutorialStep == 66 ? 0 : 1;
                panels[0].setAnimation(7);
                panels[0].setPosition(0, 122 + choiceIndex * 10);
                panels[0].visible = true;
                cursorVisible = false;
                needsRedraw = true;
            } else
            if (tutorialStep == 70)
            {
                // Step 70 clears the banner and shows the cursor again.
                bannerShadowText = bannerText = null;
                resetCursor();
            } else
            {
                // Step 71 moves to the cell in sceneData[72] and enables the '#' label.
                if (tutorialStep == 71)
                {
                    prevCol = cursorCol;
                    prevRow = cursorRow;
                    cursorCol = sceneData[72] >> 24 & 0xf;
                    cursorRow = sceneData[72] >> 20 & 0xf;
                    resetCursor();
                    runRedrawPending = true;
                    redrawRunCells();
                    setFlag(4, true);
                    cursorVisible = true;
                    setEventState(1);
                    needsRedraw = true;
                    return false;
                }
                if (tutorialStep == 80)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws the overlay hints of the current step. Each following sceneData word has a kind in
     * bits 28-31: 2 text, 0 blinking digit, 1 red outline, 6 cell with panels[0], 4 clue
     * highlight, 5 flashing cell.
     */
    public final void drawTutorial()
    {
        // From step 80 there is nothing to draw.
        if (tutorialStep >= 80)
        {
            return;
        }
        if ((lastWord >> 20 & 0xf) == 1 && (sceneData[tutorialStep + 1] >> 28 & 0xf) == 8)
        {
            paintMenu();
            return;
        }
        if ((lastWord >> 20 & 0xf) == 1 && (sceneData[tutorialStep + 1] >> 28 & 0xf) == 9)
        {
            paintInfo();
            return;
        }
        screenGraphics.setClip(0, 0, 132, 176);
        // Everything up to the matching translate(-boardX, -boardY) is drawn in board
        // coordinates. The loop below only breaks and never returns, so the origin is always
        // restored.
        screenGraphics.translate(boardX, boardY);
        byte cellCount;
        // Number of hint words after the step word.
        if ((cellCount = (byte)(lastWord >> 20 & 0xf)) > 0)
        {
            for (int k = 0; k < cellCount; k++)
            {
                int word;
                switch ((word = sceneData[tutorialStep + 1 + k]) >> 28 & 0xf)
                {
                default:
                    break;

                case 2:
                {
                    String text;
                    // Text 102 or 103, picked by directEntry, cut at its first '^'.
                    if ((word >> 20 & 0xff) == 102)
                    {
                        String raw;
                        text = (raw = texts[(word >> 20 & 0xff) + (directEntry ? 0 : 1)]).substring(0, raw.indexOf('^'));
                    } else
                    {
                        text = texts[word >> 20 & 0xff];
                    }
                    fonts[6].setColor(0);
                    // Subtracting boardX and boardY cancels the board translation, so the text
                    // stays at a fixed screen spot.
                    fonts[6].drawString(screenGraphics, text, 66 - boardX, 170 - boardY, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }

                case 0:
                    // On-phase of the 20-tick blink: the digit in bits 16-19 at the cell in bits
                    // 24-27 and 20-23, coloured by bits 8-15.
                    if (animTick % 20L < 10L)
                    {
                        byte frameMask;
                        // A frame mask of 0 shows every on-phase; 1 or 2 shows only every other
                        // one.
                        if ((frameMask = (byte)(word >> 4 & 0xf)) == 0 || animTick / 20L % 2L == frameMask - 1)
                        {
                            fonts[4].setColor((byte)(word >> 8 & 0xff));
                            fonts[4].drawString(screenGraphics, String.valueOf(word >> 16 & 0xf), columnX[word >> 24 & 0xf] + 6, rowY[word >> 20 & 0xf] + 5, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    } else
                    {
                        drawCell(screenGraphics, word >> 24 & 0xf, word >> 20 & 0xf, 6);
                    }
                    break;

                case 1:
                {
                    // Corners are 3-bit fields stored plus one.
                    int x0 = (word >> 25 & 7) - 1;
                    int y0 = (word >> 22 & 7) - 1;
                    int x1 = (word >> 19 & 7) - 1;
                    int y1 = (word >> 16 & 7) - 1;
                    int x2 = (word >> 13 & 7) - 1;
                    int y2 = (word >> 10 & 7) - 1;
                    int x3 = (word >> 7 & 7) - 1;
                    int y3 = (word >> 4 & 7) - 1;
                    // The word before may name a cell (kind 4) to draw along with the outline.
                    int prevWord = sceneData[tutorialStep + k];
                    if (animTick % 20L < 10L)
                    {
                        if ((prevWord >> 28 & 0xf) == 4)
                        {
                            drawCell(screenGraphics, prevWord >> 20 & 0xf, prevWord >> 16 & 0xf, 1);
                        }
                        screenGraphics.setClip(0, 0, 132, 176);
                        screenGraphics.setColor(0xff0000);
                        screenGraphics.drawLine(columnX[x0] + 11, rowY[y0] + 11, columnX[x1] + 11, rowY[y1] + 11);
                        screenGraphics.drawLine(columnX[x1] + 11, rowY[y1] + 11, columnX[x3] + 11, rowY[y3] + 11);
                        screenGraphics.drawLine(columnX[x0] + 11, rowY[y0] + 11, columnX[x2] + 11, rowY[y2] + 11);
                        screenGraphics.drawLine(columnX[x2] + 11, rowY[y2] + 11, columnX[x3] + 11, rowY[y3] + 11);
                    } else
                    {
                        // In the off phase the rectangle, plus a 2 px margin, is repainted from
                        // boardImage. This erases the red outline drawn in the on phase.
                        screenGraphics.setClip(columnX[x0] + 11 - 2, rowY[y0] + 11 - 2, (columnX[x3] - columnX[x0]) + 4, (rowY[y3] - rowY[y0]) + 4);
                        screenGraphics.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        if ((prevWord >> 28 & 0xf) == 4)
                        {
                            drawCell(screenGraphics, prevWord >> 20 & 0xf, prevWord >> 16 & 0xf, (byte)(prevWord >> 8 & 0xff));
                        }
                    }
                    break;
                }

                case 6:
                    drawCell(screenGraphics, word >> 24 & 0xf, (word >> 20 & 0xf) - 1, 6);
                    panels[0].draw(0, 0, 0, true);
                    break;

                case 4:
                    // A zero column field means every board cell flagged 2 is marked. The low byte
                    // of cellValues selects icon 13 and the second byte selects icon 12.
                    if ((word >> 24 & 0xf) == 0)
                    {
                        for (int x = 0; x < Board.width; x++)
                        {
                            for (int y = 0; y < Board.height; y++)
                            {
                                int idx = y * Board.width + x;
                                if ((Board.cells[idx] & 0xf) == 2)
                                {
                                    int downSum = Board.cellValues[idx] & 0xff;
                                    int acrossSum = (Board.cellValues[idx] & 0xff00) >> 8;
                                    // Bits 8-15 choose which sum to highlight: 13 down, 12 across,
                                    // 0 both.
                                    byte cellType = (byte)(word >> 8 & 0xff);
                                    if (animTick % 20L < 10L)
                                    {
                                        if (downSum != 0 && (cellType == 13 || cellType == 0))
                                        {
                                            drawCell(screenGraphics, x, y, 13);
                                        }
                                        if (acrossSum != 0 && (cellType == 12 || cellType == 0))
                                        {
                                            drawCell(screenGraphics, x, y, 12);
                                        }
                                    } else
                                    if (downSum != 0 || acrossSum != 0)
                                    {
                                        drawCell(screenGraphics, x, y, 1);
                                    }
                                }
                            }

                        }

                    }
                    break;

                // Cell that blinks every 2 ticks, with frame 35 on top.
                case 5:
                {
                    short x = columnX[word >> 24 & 0xf];
                    short y = rowY[word >> 20 & 0xf];
                    screenGraphics.setColor((animTick & 3L) < 2L ? palette[0] : 0xaecdcc);
                    fillRectangle(screenGraphics, x, y, 11, 11);
                    fonts[0].drawFrame(screenGraphics, 35, x, y);
                    break;
                }
                }
            }

        }
        // Board translation undone.
        screenGraphics.translate(-boardX, -boardY);
        screenGraphics.setClip(0, 0, 132, 176);
        // Except at step 61, the tutorial text box sits low at y 114.
        if (tutorialStep != 61)
        {
            drawMessageBox(1, 114, 98, 30, 2);
        }
        // Pause icon on redraw ticks.
        if (needsRedraw)
        {
            fonts[0].drawFrame(screenGraphics, 30, 124, 175);
        }
    }
}
