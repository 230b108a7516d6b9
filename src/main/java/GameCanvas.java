import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static final int[] palette = {16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881,
            3117567, 10132122, 8124919};
    // Five entries per background: dark, mid, light and highlight colours, then the font palette value
    public static final int[] layouts = {5000268, 10329501, 13290186, 16772275, 9, 5337128, 10800239, 13493168,
            16626615, 7, 5000268, 10329501, 13290186, 16626615, 7, 9650181, 16289347, 16499096, 16772275, 7, 7480870,
            13528429, 14987183, 16772275, 9, 7622436, 13672811, 15059886, 16772275, 9, 748429, 4900337, 10280952,
            16773632, 5, 7807307, 13920156, 15183049, 16773632, 6, 743309, 4893681, 10277368, 16773632, 5, 2636400,
            7309004, 11582947, 16773632, 5, 4157480, 9227375, 12641200, 16626615, 7, 2243958, 6851283, 11321319,
            16773632, 5, 6762829, 12614559, 14464970, 16772275, 6};
    public static final int[] progressColors = {16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419,
            16758278, 16762370};
    public static final int[] buttonColors = {16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189,
            16765440, 16721189, 16721189, 16721189, 16711902, 16721189};
    public static long lastTickMillis;
    public static long animTick;
    public static long elapsedMillis;
    public static Graphics screenGraphics;
    public static Image screenImage;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static Board gameBoard = new Board();
    public static int lastState = -1;
    public static int cooldown = 0;
    private static boolean initialized;
    private static boolean[] flags = {false, false, false, false};
    // Key sequences that toggle the cheats handled in applyCheat
    private int[][] keyMasks = {{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096}, {32768, 32768, 8192}};
    /**
     * Derived from keyMasks, so adding a sequence needs a matching flags entry and a case in
     * applyCheat.
     */
    private int keyMaskCount = keyMasks.length;
    private static int heldIndex = -1;
    private static int heldStep = 0;
    public int cursor;
    public byte level;
    public int animFrame;
    public static Font[] sprites = new Font[10];
    public static Sprite[] panels = new Sprite[10];
    public static InputStream resourceStream;
    public static String statusText;
    public static int packCount;
    public static int[] packOffsets;
    public static int packHeaderSize;
    public static int[] counts;
    public static int packPos;
    public static boolean loaded;
    public String[] texts;
    public int scrolls;
    public int flips;
    public static Random random = new Random();
    public static int state;
    public static int animationTimer;
    public static boolean needsRedraw2;
    public static boolean needsRedraw;
    public static boolean paused;
    public static boolean fireHeld;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public int[] counters = {0, 0, 0, 0};
    public int totalScore;
    public int bestScore;
    public int hurry;
    public int[] chapterScores = new int[9];
    public int[] chapterCounts = new int[9];
    public int[] chapterTimes = new int[9];
    public int[] chapterEnergies = new int[9];
    public int[] chapterExps = new int[9];
    public int[] chapterBests = new int[9];
    public int[] chapterTries = new int[9];
    public int[] chapterStars = new int[9];
    public static boolean introShown;
    public static boolean isReady;
    public int buttonMask;
    public byte textIndex = -1;
    public String[] languageCodes = {"EN", "DE", "FR", "IT", "PT", "ES"};
    public static final int[] chapterLevels = {9, 6, 4, 7, 2, 8, 5};
    public static final int[] levelLimits = {120, 240, 480, 180, 420, 600, 300, 600, 900};
    public static boolean soundEnabled;
    public static boolean needsSetup;
    public static boolean introDone;
    public int stateWord;
    public int currentWord;
    public byte scriptStep;
    public byte scriptType;
    public byte scriptParam;
    public int scriptIndex;
    public int scriptOpcode;
    public byte scriptMode;
    public byte scriptTarget;
    public byte scriptValue;
    public byte scriptExtra;
    public byte scriptCounter;
    public byte scriptResult;
    // Application property keys, replaced by their values while loading
    public static String[] serverUrls = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};
    public static boolean backAllowed;
    public int stepTimer;
    public int waitFrames = 0;
    public int frameDelay;
    public boolean waiting;
    public short[] undoBuffer = new short[40];
    public static boolean scriptRunning;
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
    public byte scriptDepth;
    public int scriptTimer;
    public boolean scriptWait;
    public static int[] eventTable = {0, -2147483136, -2130705664, -2113928192, -2097150720, -2078275584, 20120064,
            36897280, -2062546432, 1073741824, -2045768704, 1073745152, -2028990976, 1073744896, -2011164416,
            1209076736, 308365856, -1994386432, 1212222720, 409639648, -1979706112, -1956635648, 1211304960, 385061696,
            70320400, 87228688, 70451488, 87097632, -1939856640, 1213336832, 447985488, 87097616, 88211728, 87163168,
            88146208, -1928321792, 87097600, -1910495232, 70451456, 88211712, -1891619584, 1211305216, 384072288,
            54657536, 88211712, -1877987584, 54591744, -1861209856, 1397751808, -1842137856, 1397751808, 839909376,
            643825664, -1827522304, 692060160, -1793967872, 692060160, -1778370048, -1743766528, 1682964480,
            -1728037632, 890257152, 1914699776, -1711259648, 890257920, Integer.MIN_VALUE, 1527792640, -1879048192,
            1544570368, -1879048192, -1694480640, -1676392192, 843055104, -1660794368, -752857856, 69337856, 36766464,
            -738177536, -1761587456, -1644146688, 0, 0};
    public int menuId;
    public int menuPage = 1;
    public int menuCount;
    public String menuTitle;
    public int[] menuItems;
    public int menuLength;
    public int[] menuValues;
    public static int scrollX;
    public static int scrollY;
    public short[] tileMap;
    public short[] tileBackup;
    public int mapColumns;
    public int mapRows;
    public int mapX;
    public int mapY;
    public static int keysHeld;
    public static int keysReleased;
    public static int keysRepeat;
    /**
     * Masks and shifts pair by index: keyNibbleMasks[k] equals 15 << keyNibbleShifts[k], covering
     * four 4-bit fields of a 16-bit value.
     */
    public static final int[] keyNibbleMasks = {15, 240, 3840, 61440};
    public static final int[] keyNibbleShifts = {0, 4, 8, 12};
    public static boolean optionVibrate;
    public static boolean optionLights;
    public static boolean optionSound = true;
    public static boolean optionHints;
    public static boolean optionTimer;
    public static boolean optionFast;
    public static boolean optionMusic = true;
    public static int gameTime;
    public static int gameMoves;
    public static int gameLevel;
    public static int gameLives;
    public static int bonusTime;
    public static int bonusScore;
    public static int comboCount;
    public static int comboBest;
    public static int hintsUsed;
    public static int hintsLeft;
    public static int timeLimit;
    public static int timeLeft;
    public static int targetScore;
    public static int lastScore;
    public static int levelIndex;
    public static int pauseCounter;
    public static int highScore;
    public static int score;
    public int cursorX;
    public int cursorY;
    public int cursorFrame;
    public static int popupTimer;
    public static int popupType;
    public boolean popupVisible;
    public static boolean vibrating;
    public static boolean[] dirtyFlags = {false, false, false, false, false, false, false, false, false};
    public boolean horizontalScroll = false;
    public boolean isVibrating = false;
    public int baseX = 0;
    public int baseY = 0;
    public int barPosX = 0;
    public int barPosY = 0;
    public int barWidth;
    public int barHeight;
    public byte rotation = 0;
    public boolean isCompleted;
    public int lives = 0;
    public int bonus = 0;
    public short[] history;
    public byte[] compressed;
    public int lastHintIndex;
    public int touched;
    public int cellKind;
    public int gridState;
    public int count;
    public int attempts;
    public int gridSize;
    public short[] savedTiles;
    public short[] solution;
    public String titleText;
    public String infoText;
    public String hintText;
    public String messageText;
    public int delay;
    public boolean loadingLevel;
    public boolean levelLoaded;
    public byte[] demoPattern = {0, 0, 11, 11, 11, 0, 0, 11, 2, 5, 2, 0, 11, 2, 2, 5, 2, 11, 10, 7, 7, 10, 2, 2, 0, 11,
            2, 2, 2, 2, 0, 11, 2, 2, 2, 0};
    public byte[] colorSteps = {3, 9, 5, 15, 5, 19, 9, 20, 9, 22, 7, 23};
    public short[] demoBits = {0, 0, 34, 4, 29, 0, 0, 1798, 0, 0, 0, 0, 4352, 0, 0, 0, 0, 17, 3584, 0, 0, 4113, 0, 0,
            0, 7680, 0, 0, 0, 0, 0, 5888, 0, 0, 0, 0};
    private static int[] cacheA;
    private static int[] cacheB;
    private static int[] cacheC;
    private static int[] cacheD;
    private static int bitCount;
    private static int bitShift;
    public boolean autoCheck = true;
    public boolean autoFill = true;
    public int bgMidColor;
    public int bgLightColor;
    public int bgDarkColor;
    public int bgHighlightColor;
    public int bgFontPalette;
    public static boolean gameOver;
    public boolean dirty;
    public boolean controlsEnabled;
    public static int elapsedSeconds;
    public static long lastPromptMillis;
    public boolean dirty2;
    public static int currentTrack;
    private static byte[][] soundBuffers = new byte[11][];
    private static Player musicPlayer = null;
    public static int keyState = 0;
    public static int releasedKeys = 0;
    public static int flagBits2 = 0;
    public static boolean flashing;
    public int justPressedKeys = 0;
    private int repeatTimer;

    public GameCanvas() {
        ((Canvas) this).setFullScreenMode(true);
        state = 0;
    }

    public final void run() {
        Display.getDisplay(GloftPKKR.instance).setCurrent(this);
        // State -1 ends the loop and destroys the MIDlet.
        while (state != -1) {
            // Count play time only while in game and not paused
            if (state == 21 && !paused && (keysHeld & 0x13) != 0 && pauseCounter == 0) {
                long passed;
                // A clock that moves backwards counts as no time passed.
                if ((passed = System.currentTimeMillis() - lastTickMillis) < 0L) {
                    passed = 0L;
                }
                elapsedMillis += passed;
            }
            lastTickMillis = System.currentTimeMillis();
            if (!paused) {
                ((Canvas) this).repaint();
                animTick += 1L;
            }
            // When keysHeld is exactly 128 the frame wait is skipped and the loop only yields.
            if (keysHeld != 128) {
                try {
                    // Wait until at least 66 ms of the frame have passed
                    for (long passed = System.currentTimeMillis() - lastTickMillis; passed < 66L && passed >= 0L; passed = System.currentTimeMillis()
                            - lastTickMillis) {
                        Thread.yield();
                    }
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }
            Thread.yield();
        }
        ((MIDlet) GloftPKKR.instance).notifyDestroyed();
        GloftPKKR.instance = null;
    }

    public final void paint(Graphics graphics) {
        if (paused) {
            return;
        }
        screenGraphics = graphics;
        beginFrame();
        // showNotify sets flashing. While it is set only beginFrame runs, skipping the main loop,
        // the cheat checks and endFrame.
        if (flashing) {
            return;
        }
        // Errors in the main loop are logged so the cheat checks and endFrame still run.
        try {
            mainLoop();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! main loop::").append(e).toString());
            e.printStackTrace();
        }
        checkCheats();
        endFrame();
    }

    public final void hideNotify() {
        // Remembers the playing track for showNotify, and clears key state so keys held while
        // hidden are not still pressed on return.
        lastState = currentTrack;
        stopMusic();
        paused = true;
        releasedKeys = 0;
        keyState = 0;
        flagBits2 = 0;
    }

    public final void showNotify() {
        fireHeld = true;
        needsRedraw2 = true;
        needsRedraw = true;
        paused = false;
        if (state == 28) {
            state = 26;
        } else if (state == 34) {
            // Restart the scripted sequence from entry 61
            scriptStep = 0;
            scriptIndex = 61;
            stateWord = script[scriptIndex];
            // Script words hold the opcode in bits 24 to 31, the type in bits 20 to 23 and the
            // parameter in bits 4 to 7. For example, 0x12345678 gives 0x12, 3 and 7.
            scriptOpcode = stateWord >> 24 & 0xff;
            scriptType = (byte) (stateWord >> 20 & 0xf);
            scriptParam = (byte) (stateWord >> 4 & 0xf);
            scriptCounter = 0;
            state = 33;
        }
        releasedKeys = 0;
        keyState = 0;
        flagBits2 = 0;
        flashing = true;
        // Only tracks 0 to 2 resume. lastState starts at -1, so nothing resumes before the first
        // hideNotify.
        if (lastState == 0 || lastState == 1 || lastState == 2) {
            playMusic(lastState);
        }
    }

    public final void checkCheats() {
        // While the arming bit is set no step is matched. Arming only restarts progress in states
        // 18 and 21.
        if ((keyState & 0x40000) != 0) {
            if (state == 18 || state == 21) {
                initialized = true;
                heldStep = 0;
                heldIndex = -1;
            }
        } else if (initialized && keyState != 0) {
            // The first sequence whose opening key is held is chosen, so earlier sequences win
            // ties.
            if (heldIndex == -1) {
                int i = 0;
                int sequence;
                for (sequence = 0; sequence < keyMaskCount; sequence++) {
                    if ((keyState & keyMasks[sequence][0]) != 0) {
                        heldIndex = sequence;
                        break;
                    }
                }
                if (sequence == keyMaskCount) {
                    initialized = false;
                    return;
                }
            }
            // The key press that chose the sequence also matches its first entry here, so step 0
            // completes in the same frame. Any other key disarms.
            if ((keyState & keyMasks[heldIndex][heldStep]) != 0) {
                if (heldStep == keyMasks[heldIndex].length - 1) {
                    initialized = false;
                    // Completing a sequence toggles its flag rather than setting it.
                    flags[heldIndex] = !flags[heldIndex];
                    cooldown &= 0x10a;
                } else {
                    heldStep++;
                }
            } else {
                initialized = false;
            }
        }
        // Flags act once and are cleared, and only in states 21 and 18. A flag toggled elsewhere
        // waits until one of those states.
        if (state == 21 || state == 18) {
            for (int i = 0; i < keyMaskCount; i++) {
                if (flags[i]) {
                    applyCheat(i);
                    flags[i] = false;
                }
            }
        }
        // Only the low byte counts down, one per frame. The upper bits are kept.
        if ((cooldown & 0xff) > 0) {
            cooldown--;
        }
    }

    private final void applyCheat(int i) {
        switch (i) {
            case 0:
                // Case 0 only acts in state 21. Cases 1 and 2 act in both states that checkCheats
                // allows.
                if (state == 21) {
                    Board.errors = 0;
                    return;
                }
                break;
            case 1:
                score += 1000;
                return;
            case 2:
                buttonMask = 65535;
                break;
            default:
                break;
        }
    }

    // Pack header: 16-bit entry count followed by 32-bit offsets, both little-endian
    public static final boolean packInit(String name) {
        // Reuse needs the same String object, not just equal text. Equal string literals are one
        // interned object in Java, so repeated literal names take this path.
        if (resourceStream != null && name == statusText) {
            return true;
        }
        // statusText is set before opening, so a failed open still records the new name. A missing
        // resource leaves resourceStream null and returns false through the catch.
        statusText = name;
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
            resourceStream = statusText.getClass().getResourceAsStream(name);
            packPos = 0;
            // When mark is supported, backward seeks use reset. Otherwise packOpen reopens the
            // resource by statusText.
            loaded = resourceStream.markSupported();
            if (loaded) {
                resourceStream.mark(0);
            }
            packCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
            // The header is 2 count bytes plus 4 bytes per offset, so with 3 entries the data
            // starts at byte 14.
            packHeaderSize = 2 + (packCount << 2);
            packOffsets = new int[packCount];
            counts = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                packOffsets[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
                        | ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
                // Each entry's size is the gap to the next offset, so the last offset only closes
                // the entry before it and the last count stays 0.
                if (i != 0) {
                    counts[i - 1] = packOffsets[i] - packOffsets[i - 1];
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

    public static final void packOpen(int i) {
        if (i >= 0 && i < packCount) {
            // Offsets are relative to the end of the header, so entry offset 100 with 3 entries
            // sits at absolute byte 114.
            int target = packOffsets[i] + packHeaderSize;
            if (packPos == target) {
                return;
            }
            try {
                // A backward seek rewinds to byte 0 and then skips the whole target. A forward
                // seek skips only the gap from packPos.
                if (packPos > target) {
                    // Seeking backwards: rewind to the start of the stream
                    if (loaded) {
                        resourceStream.reset();
                    } else {
                        if (resourceStream != null) {
                            resourceStream.close();
                        }
                        resourceStream = statusText.getClass().getResourceAsStream(statusText);
                    }
                    packPos = 0;
                } else {
                    target -= packPos;
                }
                packSkip(target);
                return;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("\n!!ERROR!! pack_open::").append(e).append("::")
                        .append(statusText).toString());
                return;
            }
        }
        System.out.println("\n!!ERROR!! pack_open::out of boundaries");
    }

    public static final void packSkip(int i) throws Exception {
        resourceStream.skip(i);
        // packPos must match the real stream position, since packOpen derives every skip from it.
        // Every read or skip has to add its byte count.
        packPos += i;
    }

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

    public static final byte[] packReadAll(int i) {
        int read = 0;
        if (i >= 0 && i < packCount) {
            byte[] bs = null;
            packOpen(i);
            try {
                bs = new byte[counts[i]];
                read = resourceStream.read(bs);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("\n!!ERROR!! pack_readAll::").append(i).append("::")
                        .append(e).toString());
                e.printStackTrace();
            }
            // Advances by the bytes actually read, which stays 0 when the read throws.
            packPos += read;
            return bs;
        }
        return null;
    }

    public final Image loadImageFromPack(String s1, int i) {
        Image image = null;
        try {
            packInit(s1);
            byte[] bs;
            // An out-of-range index gives a null array, so bs.length throws. The catch then
            // returns null and packClose is skipped.
            image = Image.createImage(bs = packReadAll(i), 0, bs.length);
            packClose();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! img_loadImgFromPack::").append(s1).append("::")
                    .append(e).toString());
            e.printStackTrace();
        }
        return image;
    }

    public final Image loadImageFromJar(String s1) {
        Image image = null;
        try {
            image = Image.createImage(s1);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!ERROR!! img_loadImgFromJar::").append(s1).append("::")
                    .append(e).toString());
            e.printStackTrace();
        }
        return image;
    }

    public final void loadText(String s1, boolean z1) {
        try {
            texts = null;
            packInit(s1);
            DataInputStream stream;
            // textIndex starts at -1, so entry 0 is read until an index is chosen. The first byte
            // is the string count, 0 to 255.
            int total = (stream = new DataInputStream(new ByteArrayInputStream(packReadAll(Math.max(0, textIndex))))).read() & 0xff;
            texts = new String[total];
            for (int i1 = 0; i1 < total; i1++) {
                texts[i1] = stream.readUTF();
                // With z1 set, reading stops after index 25, so at most 26 strings are filled and
                // the rest stay null.
                if (i1 > 24 && z1) {
                    break;
                }
            }
            stream.close();
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("\n!!!ERROR!!! loadText::").append(s1).append("::").append(e)
                    .toString());
            e.printStackTrace();
            return;
        }
    }

    public final Image loadBackground(int i) {
        Image image = null;
        try {
            // Background 0 is a blank 132 x 176 image filled with palette[0] instead of a file.
            if (i == 0) {
                Graphics graphics;
                (graphics = (image = Image.createImage(132, 176)).getGraphics()).setColor(palette[0]);
                graphics.fillRect(0, 0, 132, 176);
            } else {
                // Background i comes from file i + 1, so background 2 loads "/3.dat".
                image = loadImageFromJar(new StringBuffer().append("/").append(i + 1).append(".dat").toString());
            }
        } catch (Exception e) {
            System.out.println("\nerror in loading bg");
            e.printStackTrace();
        }
        // There are five layout values per background, so background 2 reads entries 10 to 14. The
        // colours are set even when the image failed to load.
        int base = i * 5;
        bgMidColor = layouts[base + 1];
        bgLightColor = layouts[base + 2];
        bgDarkColor = layouts[base + 0];
        bgHighlightColor = layouts[base + 3];
        bgFontPalette = layouts[base + 4];
        // Leaves /res.dat as the open pack after a background file is loaded. Slot 5 must already
        // hold a Font, which is loaded at cursor 7.
        packInit("/res.dat");
        sprites[5].setPaletteColor(1, bgFontPalette);
        sprites[5].buildPalette(1);
        return image;
    }

    public final int pickNext() {
        // With isReady and no scrolls the result is 0. A positive scrolls forces scrolls - 1, and
        // otherwise a random value is drawn.
        if (isReady && scrolls == 0) {
            flips = 0;
        } else if (scrolls > 0) {
            flips = scrolls - 1;
        } else {
            int previous = flips;
            // Pick a different value; values from 7 up must be unlocked
            do {
                flips = randomInt(13);
            } while (flips == previous || flips >= 7 && (Board.levelUnlockBits[flips - 7 + 1] & buttonMask) == 0);
        }
        return flips;
    }

    /**
     * i must be nonzero, or the remainder throws ArithmeticException.
     */
    public static final int randomInt(int i) {
        int nextInt;
        int value;
        return (value = (nextInt = random.nextInt()) >= 0 ? nextInt : -nextInt) % i;
    }

    public final void loadStepInit() {
        switch (cursor) {
            case 0:
                for (int i = 0; i <= 3; i++) {
                    // Each key is replaced by its property value, or null when the descriptor
                    // lacks it. This runs only at cursor 0, since a second pass would look up
                    // values as keys.
                    serverUrls[i] = ((MIDlet) GloftPKKR.instance).getAppProperty(serverUrls[i]);
                }
                break;
            case 2:
                loadSpriteWithPalette(6, 1079508992, "/res.dat", 9);
                break;
            default:
                break;
        }
        cursor++;
        needsRedraw2 = true;
    }

    public final void loadStepResources() {
        switch (cursor) {
            case 3:
                break;
            case 4:
                backImage = loadImageFromJar("/s.dat");
                break;
            case 5:
                loadSpriteWithPalette(4 | (1 + level & 0xf) << 4, 1628487680, "/fntp.dat", 0);
                break;
            case 6:
                loadSpriteWithPalette(8, 1146617856, "/res.dat", 7);
                break;
            case 7:
                Board.init();
                loadSpriteWithPalette(5, 1627422720, "/res.dat", 5);
                break;
            case 8:
                // Slot 7 shares the object loaded into slot 6 at cursor 2 in loadStepInit, so the
                // init steps must run first.
                sprites[7] = sprites[6];
                break;
            case 9:
                loadSpriteWithPalette(9, 553648128, "/res.dat", 11);
                loadSpriteAndPanel(1, "/res.dat", 13);
                break;
            case 10:
                loadSpriteAndPanel(0, "/res.dat", 1);
                initResources();
                loadSpriteAndPanel(2, "/res.dat", 3);
                break;
            default:
                setState(13);
                break;
        }
        // Each call runs one step and requests a redraw. Cursor values past 10 keep switching to
        // state 13.
        cursor++;
        needsRedraw2 = true;
    }

    public final void loadSpriteAndPanel(int i, String s1, int i1) {
        // Old objects are released before reloading, and the panel always wraps the Font created
        // here.
        if (sprites[i] != null) {
            sprites[i].free();
            sprites[i] = null;
        }
        if (panels[i] != null) {
            panels[i].source = null;
            panels[i] = null;
        }
        sprites[i] = new Font();
        sprites[i].load(s1, i1);
        sprites[i].buildPalette(0);
        panels[i] = new Sprite(sprites[i]);
    }

    // i: slot in the low nibble, variant in the next; i1: palette count in the top 3 bits, then 5 bits per entry
    public final void loadSpriteWithPalette(int i, int i1, String s1, int i2) {
        // The variant comes from bits 4 to 7. For example, level 0 in loadStepResources gives (1 +
        // 0) & 0xf = 1 with slot 4. A variant of 0 leaves the Font's own value.
        int variant = i >> 4 & 0xf;
        int slot = i & 0xf;
        if (sprites[slot] != null) {
            sprites[slot].free();
            sprites[slot] = null;
        }
        sprites[slot] = new Font();
        sprites[slot].load(s1, i2);
        if (variant > 0) {
            sprites[slot].variant = variant;
        }
        int paletteCount;
        if ((paletteCount = i1 >> 29 & 7) > 0) {
            sprites[slot].setPaletteCount(paletteCount);
            for (int i6 = 0; i6 < paletteCount; i6++) {
                // Entry i6 occupies bits 24 - 5*i6 to 28 - 5*i6, so a count of 2 reads bits 24 to
                // 28 and then 19 to 23.
                sprites[slot].setPaletteColor(i6, i1 >> 24 - i6 * 5 & 0x1f);
            }
            sprites[slot].buildPalette(-1);
            return;
        }
        sprites[slot].buildPalette(0);
    }

    public final void setState(int nextState) {
        delay = 0;
        loadingLevel = false;
        state = nextState;
        if (state == 21) {
            gameOver = true;
        }
    }
}
