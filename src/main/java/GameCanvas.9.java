import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public int buttonMask;
    public boolean autoCheck = true;
    public boolean autoFill = true;

    public int[] counters = {0, 0, 0, 0};
    public int gridState;
    public int count;
    public int attempts;

    public int[] bestScores2 = new int[9];
    public int[] attempts2 = new int[9];
    public int[] bestTimes = new int[9];
    public int[] bestScores = new int[9];
    public int[] bestMoves = new int[9];
    public int[] streaks = new int[9];
    public int[] avgScores = new int[9];
    public int[] alphas = new int[9];

    public static long lastTickMillis;
    public static long elapsedMillis;

    public byte textIndex = -1;

    public static boolean soundEnabled;
    public static boolean musicOn;
    public static boolean flagSlotTwo;
    public static boolean introDone;

    public static Image backImage;

    public static int chapter;
    public static int difficulty;

    public byte maxLevel;
    public int nextTextSlot;

    public int scrollX;
    public int scrollY;

    public static boolean hintsEnabled2 = true;
    public static boolean compactBoard;
    public static boolean hardMode;
    public static boolean hintsEnabled;
    public static boolean autoSave = true;

    public byte cursorRow2 = 0;

    public static int bestScore;

    public static int currentTrack;
    private static Player musicPlayer = null;
    private static byte[][] soundBuffers = new byte[11][];

    public static int keyState = 0;
    public static int releasedKeys = 0;
    public static int flagBits2 = 0;
    public static boolean flashing;

    public int repeatTimer = 0;
    private int flashCounter;

    /**
     * Record layout, 991 bytes: 0-8 settings, 9-296 nine groups of eight 4-byte ints, 297-300
     * buttonMask, then two 345-byte game slots at 301 and 646. A slot is a marker byte, chapter,
     * difficulty, width, height, 300 cell bytes and ten 4-byte ints, so 301 + 345 = 646 and 646 +
     * 345 = 991.
     */
    public final void loadState(byte[] savedData, int section) {
        int i = 9;
        switch (section) {
            case 0:
                hintsEnabled2 = readBoolean(savedData, 0);
                autoCheck = readBoolean(savedData, 1);
                autoFill = readBoolean(savedData, 2);
                introDone = readBoolean(savedData, 3);
                hintsEnabled = readBoolean(savedData, 4);
                autoSave = readBoolean(savedData, 5);
                maxLevel = savedData[6];
                nextTextSlot = savedData[7];
                textIndex = savedData[8];
                break;
            case 1:
                // 9 entries x 8 ints x 4 bytes = 288 bytes, which leaves i at 297.
                for (int j = 0; j < 9; j++) {
                    byte[] savedDataRef = savedData;
                    int offset = i;
                    bestScores[j] = readInt(savedDataRef, offset);
                    i = offset + 4;
                    savedDataRef = savedData;
                    offset = i;
                    bestScores2[j] = readInt(savedDataRef, offset);
                    i = offset + 4;
                    savedDataRef = savedData;
                    offset = i;
                    attempts2[j] = readInt(savedDataRef, offset);
                    i = offset + 4;
                    savedDataRef = savedData;
                    offset = i;
                    bestTimes[j] = readInt(savedDataRef, offset);
                    i = offset + 4;
                    byte[] savedDataRef2 = savedData;
                    int offset2 = i;
                    bestMoves[j] = readInt(savedDataRef2, offset2);
                    i = offset2 + 4;
                    savedDataRef2 = savedData;
                    offset2 = i;
                    streaks[j] = readInt(savedDataRef2, offset2);
                    i = offset2 + 4;
                    savedDataRef2 = savedData;
                    offset2 = i;
                    avgScores[j] = readInt(savedDataRef2, offset2);
                    i = offset2 + 4;
                    savedDataRef2 = savedData;
                    offset2 = i;
                    alphas[j] = readInt(savedDataRef2, offset2);
                    i = offset2 + 4;
                }
                // Loaded bits are OR-ed in, so a load can set buttonMask bits but never clears
                // bits already set.
                buttonMask |= readInt(savedData, i);
                break;
            case 2:
                // the slot for chapters 5 and up starts at 646, the other one at 301
                int startOffset = i = ((chapter >= 5) ? 646 : 301) + 1;
                // The slot was chosen from chapter as it stood before this line; the stored
                // chapter then replaces it.
                chapter = savedData[startOffset];
                compactBoard = chapter == 5;
                int y = ++i;
                difficulty = savedData[y];
                int x = ++i;
                Board.width = savedData[x];
                int heightOffset = ++i;
                Board.height = savedData[heightOffset];
                ++i;
                // reset runs only after the stored width and height are in Board.
                Board.reset();
                short[] heights = new short[100];
                byte[] cellTypes = new byte[100];
                int offset3;
                // cells are stored column by column in a 10 x 10 grid, 3 bytes each
                for (int col = 0; col < 10; ++col) {
                    for (int row = 0; row < 10; ++row) {
                        // Positions outside width x height still use up 3 bytes, so the cell block
                        // is always 300 bytes. Only a width and height of at most 10 are fully
                        // read.
                        if ((col < Board.width) && (row < Board.height)) {
                            int idx = row * Board.width + col;
                            offset3 = i;
                            // Two bytes, high byte first.
                            heights[idx] = (short) ((savedData[offset3] << 8) + savedData[offset3 + 1]);
                            i = offset3 + 2;
                            Board.values[idx] = (byte) (savedData[i] & 0xF);
                            // Low nibble is the value; bits 4-6 shift down and bit 7 stays put.
                            // For example, 0xA3 gives value 3 and cell type 0x82.
                            cellTypes[idx] = (byte) ((savedData[i] & 0x7F) >> 4 | savedData[i] & 0x80);
                            ++i;
                        } else {
                            offset3 = i;
                            i = offset3 + 3;
                        }
                    }
                }
                Board.applyValues(Board.values);
                for (int col = 0; col < Board.width; ++col) {
                    for (int row = 0; row < Board.height; ++row) {
                        int idx = row * Board.width + col;
                        // Compact boards only update type 2 cells, with mode 0. Other boards send
                        // type 1 to mode 1, skip type 2, and send every other type, 0 included, to
                        // mode 2.
                        int type = cellTypes[idx] & 0xF;
                        if (compactBoard) {
                            if (type == 2) {
                                updateCell(col, row, heights[idx], 0);
                            }
                        } else if (type == 1) {
                            updateCell(col, row, heights[idx], 1);
                        } else if (type != 2) {
                            updateCell(col, row, heights[idx], 2);
                        }
                    }
                }
                for (int col = 0; col < Board.width; ++col) {
                    for (int row = 0; row < Board.height; ++row) {
                        int idx = row * Board.width + col;
                        // Stored flags are written only after every updateCell call.
                        Board.cellFlags[idx] = cellTypes[idx];
                    }
                }
                offset3 = i;
                // Stored in whole seconds, so 75 becomes 75000 ms and fractions of a second are
                // lost.
                elapsedMillis = readInt(savedData, offset3) * 1000;
                i = offset3 + 4;
                offset3 = i;
                bestScore = readInt(savedData, offset3);
                i = offset3 + 4;
                offset3 = i;
                attempts = readInt(savedData, offset3);
                i = offset3 + 4;
                for (int n = 0; n < 4; ++n) {
                    offset3 = i;
                    counters[n] = readInt(savedData, offset3);
                    i = offset3 + 4;
                }
                offset3 = i;
                count = readInt(savedData, offset3);
                i = offset3 + 4;
                offset3 = i;
                Board.progress = readInt(savedData, offset3);
                i = offset3 + 4;
                offset3 = i;
                // Last field of the slot, so i is not advanced.
                gridState = readInt(savedData, offset3);
                int flagIdx = (chapter >= 5) ? 646 : 301;
                // The marker is the slot's first byte, just before chapter.
                Board.saveMarker = savedData[flagIdx];
                break;
            case 3:
                // Each section reads from its own fixed offsets. Section 2 still picks its slot
                // from chapter as it stands when this runs.
                loadState(savedData, 1);
                loadState(savedData, 0);
                loadState(savedData, 2);
                break;
        }
    }

    public final void saveGame(int section) {
        byte[] data;
        RecordStore rs = null;
        RecordEnumeration re = null;

        data = new byte[991];

        if (section == 2) {
            // This returns before the store is opened, so nothing is written.
            if ((chapter >= 3 && chapter <= 4) || hardMode) {
                return;
            }
        }

        try {
            re = (rs = RecordStore.openRecordStore("kakuro", true)).enumerateRecords(null, null, false);

            if (re.hasNextElement()) {

                int id = re.nextRecordId();
                byte[] savedData = rs.getRecord(id);

                // Only the first record in the store is ever read or written. Saving section 2
                // also rewrites section 1.
                saveSection(savedData, section);
                if (section == 2) {
                    saveSection(savedData, 1);
                }

                rs.setRecord(id, savedData, 0, 991);

            } else {

                // A new record gets the settings plus the requested section; all other bytes stay
                // zero.
                saveSection(data, 0);
                saveSection(data, section);
                rs.addRecord(data, 0, 991);
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("").append(e).append(": save game failed").toString());
        } finally {
            try {
                // If opening failed, rs and re can still be null; the exception from that is only
                // printed.
                rs.closeRecordStore();
                re.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void readSaveFlags() {

        RecordStore rs = null;
        RecordEnumeration re = null;
        int i;
        byte[] savedData;

        try {
            re = (rs = RecordStore.openRecordStore("kakuro", true)).enumerateRecords(null, null, false);

            if (re.hasNextElement()) {
                i = re.nextRecordId();
                savedData = rs.getRecord(i);

                // a non-zero first byte marks a used save slot
                if (savedData[301] != 0) {
                    // These flags are only set here, never cleared.
                    musicOn = true;
                }
                if (savedData[646] != 0) {
                    flagSlotTwo = true;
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

    public final void loadGame(int n) {

        RecordStore rs = null;
        RecordEnumeration re = null;
        byte[] savedData;

        try {
            re = (rs = RecordStore.openRecordStore("kakuro", true)).enumerateRecords(null, null, false);

            // With no record, nothing is loaded and no record is created.
            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                savedData = rs.getRecord(id);

                if (savedData.length == 991) {
                    loadState(savedData, n);
                } else {
                    // a record of the wrong size is replaced by a fresh one
                    savedData = new byte[991];
                    saveSection(savedData, 3);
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

    public final void loadSounds() {
        try {
            openPack("/sound.dat");
            // If reading stops partway, the later buffers stay null, and playing one of those
            // tracks fails into playSound's catch.
            for (int i = 0; i < 11; i++) {
                soundBuffers[i] = readPack(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void playSound(int trackToPlay) {
        if (!soundEnabled) {
            return;
        }
        // Asking for the track already playing does nothing.
        if (musicPlayer != null && trackToPlay == currentTrack) {
            return;
        }

        try {
            ByteArrayInputStream bais;

            stopSound();
            bais = new ByteArrayInputStream(soundBuffers[trackToPlay]);

            Thread.yield();
            musicPlayer = Manager.createPlayer(bais, "audio/midi");
            Thread.yield();
            bais.close();

            if (musicPlayer != null) {
                musicPlayer.realize();
                musicPlayer.prefetch();
                Thread.yield();
                // The listener is added before start, so end-of-media and stop events reach
                // playerUpdate.
                musicPlayer.addPlayerListener(this);
                musicPlayer.start();
                // currentTrack is set only once start has succeeded. Any failure leaves no player
                // and track -1.
                currentTrack = trackToPlay;
            }
        } catch (Exception e) {
            e.printStackTrace();
            musicPlayer = null;
            currentTrack = -1;
        }
    }

    public final void stopSound() {
        int track;

        if ((track = currentTrack) >= 0 && musicPlayer != null) {

            try {
                // stop returns a started player to PREFETCHED, so the deallocate check below then
                // applies.
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                Thread.yield();
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                Thread.yield();

                // The listener is removed before close, so this player's closed event does not
                // come back into playerUpdate.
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

    public final void playerUpdate(Player source, String en, Object ed) {
        try {
            // == compares references. It matches only when the player passes the same interned
            // strings as these literals, the PlayerListener constants.
            if (en == "closed" || en == "stopped" || en == "endOfMedia" || en == "deviceUnavailable") {
                // Events from a player that is no longer current, or that arrive once the track is
                // already reset, are ignored.
                if (source == musicPlayer && currentTrack != -1) {
                    stopSound();
                    musicPlayer = null;
                    currentTrack = -1;
                }
            } else if (en == "error") {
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
        // keyState marks a fresh press and is cleared on the next updateKeys. flagBits2 holds the
        // key for up to 8 ticks.
        keyState = keyToMask(code);
        flagBits2 = keyState;
        repeatTimer = 8;
    }

    public final void keyRepeated(int code) {
        // Repeats refresh only the hold, never keyState, so they don't count as new presses.
        flagBits2 = keyToMask(code);
        repeatTimer = 8;
    }

    public final void keyReleased(int code) {
        releasedKeys = keyToMask(code);
    }

    private final void tickFlash() {

        if (!flashing) {
            return;
        }
        // Input is dropped on every tick of a flash: 12 counting ticks plus the tick that ends it.
        keyState = flagBits2 = 0;
        if (flashCounter < 12) {
            flashCounter++;
        } else {
            flashCounter = 0;
            flashing = false;
        }
    }

    private final void updateKeys() {
        keyState = 0;
        if (repeatTimer > 0) {
            // The hold ends when the timer runs out, or on a release whose mask equals the held
            // mask exactly.
            if (--repeatTimer == 0 || releasedKeys == flagBits2) {
                flagBits2 = 0;
                repeatTimer = 0;
            }
        }
        releasedKeys = 0;
        // For codes -4 and -1 a release is queued right away, so their hold ends on the next tick.
        // Press -4, then one tick queues 0x80000, and the tick after that clears it.
        if ((flagBits2 & 0x80000) != 0) {
            keyReleased(-4);
        }
        if ((flagBits2 & 0x100000) != 0) {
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
                // '1' to '9' take consecutive bits 7 to 15; countSetBits relies on this. '0' lies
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
    public final byte countSetBits() {
        byte cnt = 0;
        int mask = keyState;
        // For example, '5' gives 0x800 / 128 = 16, which takes 5 shifts to reach zero. When
        // several digit bits are set, the highest one decides the result.
        for (mask = (mask & 0xFF80) / 128; mask != 0; mask >>= 1) {
            ++cnt;
        }
        return cnt;
    }
}
