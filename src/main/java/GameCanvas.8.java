import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static final int[] COLORS = { 16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
            10132122, 8124919 };

    public static final int[] CURSOR_COLORS = { 16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
            16721189, 16721189, 16721189, 16711902, 16721189 };

    public static long lastFrameTime;
    public static long frameCounter;
    public static long elapsedMillis;
    public static Graphics bufferGraphics;
    public static Image boardImage;
    public static Graphics boardGraphics;
    public static Image backgroundImage;
    public static int status = 0;
    public byte savedOption;
    public static Font[] fonts = new Font[10];
    public static Sprite[] sprites = new Sprite[10];
    public static String statusText;
    public String[] texts;
    public int optionIndex;
    public int cursorColorIndex;
    public static Random random = new Random();
    public static boolean fullRedraw;
    public static boolean savedGameExists;
    public static boolean savedCustomGameExists;
    public static boolean stateFlag;
    public int[] savedCounters = { 0, 0, 0, 0 };
    public int hintsUsed;
    public int mistakes;
    public int score;
    public int[] gamesPlayed = new int[9];
    public int[] gamesSolved = new int[9];
    public int[] bestTimes = new int[9];
    public int[] playTimes = new int[9];
    public int[] totalHints = new int[9];
    public int[] totalMistakes = new int[9];
    public int[] streaks = new int[9];
    public int[] bestStreaks = new int[9];
    public int totalScore;
    public byte lastSelection = -1;
    /**
     * Seconds allowed per timed game. The index is gameMode + difficulty * 3, the same one the
     * nine per-mode statistics arrays use.
     */
    public static final int[] TIME_LIMITS = { 120, 240, 480, 180, 420, 600, 300, 600, 900 };
    public static boolean gameStarted;
    public static boolean vibrateOption;
    public byte tutorialStep;
    public static int gameMode;
    public static int difficulty;
    public short[] cellX;
    public short[] cellY;
    public int boardWidth;
    public int boardHeight;
    public int boardX;
    public int boardY;
    public static int gameState;
    public static int noteSlot;
    // bit masks and shifts of the four 4-bit notes packed into a cell value
    public static final int[] NOTE_MASKS = { 15, 240, 3840, 61440 };
    public static final int[] NOTE_SHIFTS = { 0, 4, 8, 12 };
    public static boolean highlightCursor;
    public static boolean keyLocked;
    public static boolean autoHelp = true;
    public static boolean editMode;
    public static boolean timedMode;
    public static boolean showHintCell;
    public static boolean soundEnabled = true;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorCell;
    public static int prevCol;
    public static int prevRow;
    public static int runStartCol;
    public static int prevRunCol;
    public static int runStartRow;
    public static int prevRunRow;
    public static int inputStage;
    public static int inputDigit;
    public static int resultState;
    public static int dialogResult;
    public static int penalty;
    public int blinkCounter;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorVisible;
    public static boolean[] hudFlags = { false, false, false, false, false, false, false, false, false };
    public int scrollCol = 0;
    public int scrollRow = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public int viewWidth;
    public int viewHeight;
    public int hintOffsetX = 0;
    public int hintOffsetY = 0;
    private static int[] confettiX;
    private static int[] confettiY;
    private static int[] confettiSpeed;
    private static int[] confettiDrift;
    private static int windDirection;
    private static int windTimer;
    public boolean gridLines = true;
    public boolean showBackground = true;
    public int emptyCellColor;
    public int clueCellColor;
    public int gridColor;
    public int editHighlightColor;
    public int conflictColor;
    public static boolean runRedrawPending;
    public boolean hudDirty;
    public boolean timerVisible;
    public static int lastShownSecond;

    // first call sets up the falling particles, later calls move and draw them
    private static final void drawConfetti(Graphics g)
    {
        if ( confettiX == null )
        {
            confettiX = new int[100];
            confettiY = new int[100];
            confettiSpeed = new int[100];
            confettiDrift = new int[100];
            for ( int i = 0; i < 100; i++ )
            {
                // nextInt() % 100 can be negative, so start X spans about -130 to 130 and start Y
                // about -59 to 59. Pieces that start above the top fall into view.
                confettiX[i] = random.nextInt() % 100 * 132 / 100;
                confettiY[i] = random.nextInt() % 100 * -60 / 100;
                confettiSpeed[i] = 3 + randomInt(100) * 3 / 100;
                // Drift is -1, 0 or 1.
                confettiDrift[i] = random.nextInt() % 2;
            }
            // The setup call draws nothing.
            return;
        }
        if ( windTimer > 1 )
        {
            windTimer--;
        }
        else
        {
            // The timer can come out anywhere from -5 to 9. Anything at or below 1 picks a new
            // wind on the next frame.
            windTimer = 2 + random.nextInt() % 8;
            windDirection = random.nextInt() % 2;
            // Wind is never zero: drawing repeats until it gets -1 or 1.
            while ( windDirection == 0 )
            {
                windDirection = random.nextInt() % 2;
            }
        }
        for ( int i = 0; i < 100; i++ )
        {
            confettiX[i] += confettiDrift[i] + windDirection;
            // Y wraps at the 176-pixel screen height; X is not wrapped.
            confettiY[i] = ( confettiY[i] + confettiSpeed[i] ) % 176;
            g.setColor(randomInt(255), randomInt(255), randomInt(255));
            g.fillRect(confettiX[i], confettiY[i], 4, 4);
        }
    }

    /**
     * Styles 2-7 draw a playable cell: 2 for a plain value, 3 and 4 for notes, 5 and 7 for a value
     * in colour 2 or 3, and 6 for a blank. Styles 0, 1 and 8 and up draw block cells with sums.
     * Every style ends with the grid border.
     */
    public final void drawCell(Graphics g, int col, int row, int style)
    {
        int cell = row * Board.width + col;
        // Cells are 11 pixels wide on a 12-pixel pitch. The 13x13 clip covers the cell plus its
        // 1-pixel border on each side.
        g.setClip(cellX[col] - 1, cellY[row] - 1, 13, 13);
        cellDone:
        {
            if ( style != 1 && style != 0 && style < 8 )
            {
                byte value = Board.values[cell];
                int textColor = 1;
                if ( showBackground )
                {
                    g.drawImage(backgroundImage, -boardX + scrollCol * 12, -boardY + scrollRow * 12, 20);
                }
                else
                {
                    g.setColor(COLORS[0]);
                    fillBox(g, cellX[col], cellY[row], 11, 11);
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
                            short notes = Board.clues[cell];
                            for ( int slot = 0; slot < 4; slot++ )
                            {
                                // The four notes form a 2x2 layout, 5 pixels apart across and 6
                                // down: slot 0 top-left, 1 top-right, 2 bottom-left, 3
                                // bottom-right.
                                int noteX = cellX[col] + 3 + 5 * ( slot % 2 );
                                int noteY = cellY[row] + 0 + 6 * ( slot / 2 );
                                int note;
                                if ( ( note = ( notes & NOTE_MASKS[slot] ) >> NOTE_SHIFTS[slot] ) != 0 )
                                {
                                    fonts[8].setColor(1);
                                    fonts[8].drawString(g, String.valueOf(note), noteX, noteY, 17);
                                }
                            }
                            // The selected note slot blinks 4 frames on and 4 off, and is never
                            // blacked out while gameState is 16.
                            if ( style == 4 && gameState != 16 && frameCounter % 8L < 4L )
                            {
                                g.setColor(0);
                                fillBox(g, cellX[col] + 0 + 5 * ( noteSlot % 2 ), cellY[row] + 0 + 6 * ( noteSlot / 2 ), 5, 6);
                            }
                            break cellDone;
                        }
                    case 6:
                        // Style 6 hides the value; it is the dark phase of flashes and of the
                        // cursor blink.
                        value = 0;
                        break;
                    default:
                        break cellDone;
                }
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
                    fonts[4].drawString(g, String.valueOf(value), cellX[col] + 6, cellY[row] + 5, 3);
                }
            }
            else
            {
                // The low byte is the across sum and the high byte the down sum. For example,
                // 0x1710 gives across 16 and down 23.
                int acrossSum = Board.clues[cell] & 0xff;
                int downSum = ( Board.clues[cell] & 0xff00 ) >> 8;
                // Styles 14 and 15 each draw one sum without any fill, so they overlay a cell
                // already drawn with style 1.
                if ( style == 15 )
                {
                    fonts[5].setColor(2);
                    fonts[5].drawString(g, String.valueOf(acrossSum), cellX[col] + 4, cellY[row] + 6, 17);
                }
                else if ( style == 14 )
                {
                    fonts[5].setColor(2);
                    fonts[5].drawString(g, String.valueOf(downSum), cellX[col] + 8, cellY[row] + 0, 17);
                }
                else if ( style == 0 )
                {
                    g.setColor(emptyCellColor);
                    fillBox(g, cellX[col], cellY[row], 11, 11);
                }
                else
                {
                    // Styles 8, 9 and 12 keep the existing fill.
                    if ( style != 8 && style != 9 && style != 12 )
                    {
                        g.setColor(clueCellColor);
                        fillBox(g, cellX[col], cellY[row], 11, 11);
                    }
                    // Style 9 fills the lower-left triangle and style 8 the upper-right one, both
                    // in the highlight colour. Other styles repaint the upper-right triangle with
                    // COLORS[0].
                    if ( style == 9 )
                    {
                        g.setColor(editMode ? 11455948 : editHighlightColor);
                        g.fillTriangle(cellX[col], cellY[row], cellX[col], cellY[row] + 11, cellX[col] + 11, cellY[row] + 11);
                    }
                    else
                    {
                        if ( style == 8 )
                        {
                            g.setColor(editMode ? 11455948 : editHighlightColor);
                        }
                        else
                        {
                            g.setColor(COLORS[0]);
                        }
                        g.fillTriangle(cellX[col], cellY[row], cellX[col] + 11, cellY[row], cellX[col] + 11, cellY[row] + 11);
                    }
                    if ( style != 0 )
                    {
                        // A zero sum is never drawn. Style 13 hides the across sum, and style 12
                        // hides both.
                        if ( acrossSum != 0 && style != 13 && style != 12 )
                        {
                            // Conflict colour is used only outside edit mode. Styles 10 and up
                            // never mark the across sum; on the down sum, style 10 forces it and
                            // style 11 suppresses it.
                            fonts[5].setColor(style < 10 && !editMode && Board.runConflicts[Board.acrossRun[cell]] ? conflictColor : 1);
                            fonts[5].drawString(g, String.valueOf(acrossSum), cellX[col] + 4, cellY[row] + 6, 17);
                        }
                        if ( downSum != 0 && style != 12 )
                        {
                            fonts[5].setColor(style != 11 && !editMode && ( style == 10 || Board.runConflicts[Board.downRun[cell]] ) ? conflictColor : 1);
                            fonts[5].drawString(g, String.valueOf(downSum), cellX[col] + 8, cellY[row] + 0, 17);
                        }
                    }
                }
                // Font 5 is left in colour 1 for later callers.
                fonts[5].setColor(1);
            }
        }
        g.setColor(gridColor);
        // With grid lines on, each edge is drawn separately inside the clip. With them off, a
        // 12x12 outline is drawn in the same colour.
        if ( gridLines )
        {
            g.drawLine(cellX[col], cellY[row] - 1, cellX[col] + 11 - 1, cellY[row] - 1);
            g.drawLine(cellX[col], cellY[row] + 11, cellX[col] + 11 - 1, cellY[row] + 11);
            g.drawLine(cellX[col] - 1, cellY[row], cellX[col] - 1, cellY[row] + 11 - 1);
            g.drawLine(cellX[col] + 11, cellY[row], cellX[col] + 11, cellY[row] + 11 - 1);
            return;
        }
        drawBox(g, cellX[col] - 1, cellY[row] - 1, 12, 12);
    }

    public final void drawBoardCell(Graphics g, int col, int row)
    {
        int cell = row * Board.width + col;
        // The low 4 bits hold the type. In edit mode bits 0x40 and 0x20 select which sums a block
        // carries. On an empty entry cell, any bit above 0x7f highlights it.
        int type = Board.cells[cell] & 0xf;
        short clue = Board.clues[cell];
        if ( editMode && ( Board.cells[cell] & 0x60 ) != 0 )
        {
            // The cell is drawn as a plain block first, then each flagged sum is laid over it.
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
                style = ( Board.cells[cell] & ~0x7f ) != 0 ? 5 : 2;
                break;
            case 1:
                style = 3;
                break;
            case 2:
                // A block without a clue is drawn plain (style 0), one with a clue as style 1.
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
     * A full render repaints every cell into boardImage only; nothing reaches the screen buffer in
     * that call.
     */
    public final void renderBoard(boolean full)
    {
        if ( full )
        {
            boardGraphics.setClip(0, 0, boardWidth, boardHeight);
            boardGraphics.drawImage(backgroundImage, -boardX + scrollX, -boardY + scrollY, 20);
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
        if ( fullRedraw || ( gameState & 0x200 ) != 0 )
        {
            drawBackground();
        }
        // Mask 0x60f covers states 1, 2, 4, 8, 512 and 1024. State 1024 draws nothing unless a
        // full redraw is pending.
        if ( ( gameState & 0x60f ) != 0 )
        {
            if ( !fullRedraw && gameState == 1024 )
            {
                return;
            }
            // Only queued cells are repainted, and the queue is emptied afterwards.
            for ( int i = 0; i < Board.dirtyCount; i++ )
            {
                int col = Board.dirtyCells[i] % Board.width;
                int row = Board.dirtyCells[i] / Board.width;
                drawBoardCell(boardGraphics, col, row);
            }
            Board.dirtyCount = 0;
            int count = Board.flashCount;
            for ( int i = 0; i < count; i++ )
            {
                // Each flash is a pair: cell index, then remaining frames. The count mod 7 gives 4
                // hidden frames (style 6) followed by 3 shown (style 5). At 0 the flash is ended
                // and removed.
                int phase = Board.flashes[i * 2 + 1] % 7;
                int col = Board.flashes[i * 2] % Board.width;
                int row = Board.flashes[i * 2] / Board.width;
                drawCell(boardGraphics, col, row, phase < 4 ? 6 : 5);
                Board.flashes[i * 2 + 1]--;
                if ( Board.flashes[i * 2 + 1] == 0 )
                {
                    Board.endFlash(Board.flashes[i * 2]);
                    Board.removeFlash(i);
                }
            }
            if ( gameState == 4 )
            {
                drawCell(boardGraphics, cursorCol, cursorRow, blinkCounter % 8 < 4 ? 7 : 6);
            }
            redrawRunCells();
            bufferGraphics.setClip(boardX, boardY, viewWidth, viewHeight);
            drawBackground();
            // The board copy is clipped 1 pixel inside the view, so the frame drawn around it
            // survives.
            bufferGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
            bufferGraphics.drawImage(boardImage, boardX - scrollX, boardY - scrollY, 0);
            // A hintCell of 0 means no hint, so the top-left cell can never be boxed. The box
            // appears in mode 0 with showHintCell on and no timed play, and in tutorial mode at
            // step 58 or from step 81 on.
            if ( gameState != 8 && ( gameMode == 0 && showHintCell && !timedMode || gameMode == 3 && ( tutorialStep == 58 || tutorialStep >= 81 ) ) && Board.hintCell != 0 )
            {
                bufferGraphics.setColor(6062560);
                int col = Board.hintCell % Board.width;
                int row = Board.hintCell / Board.width;
                drawBox(bufferGraphics, boardX + ( col - scrollCol ) * 12 + cellX[0] + 1 + hintOffsetX - scrollX, boardY + ( row - scrollRow ) * 12 + cellY[0] + 1 + hintOffsetY - scrollY, 8, 8);
                drawBox(bufferGraphics, boardX + ( col - scrollCol ) * 12 + cellX[0] + 2 + hintOffsetX - scrollX, boardY + ( row - scrollRow ) * 12 + cellY[0] + 2 + hintOffsetY - scrollY, 6, 6);
            }
            drawBoardOverlay();
            bufferGraphics.setClip(0, 0, 132, 176);
            // In the win state (512), confetti and sprite 3 play over the board, except in edit
            // mode.
            if ( gameState == 512 && !editMode )
            {
                timerVisible = false;
                drawConfetti(bufferGraphics);
                sprites[3].animate(0, 0, 0, true);
                return;
            }
        }
        else if ( fullRedraw )
        {
            bufferGraphics.setClip(boardX + 1, boardY + 1, viewWidth - 2, viewHeight - 2);
            bufferGraphics.drawImage(boardImage, boardX - scrollX, boardY - scrollY, 0);
        }
    }

    /**
     * Does its work once per request: it restores the previous run heads, then highlights the
     * current ones with styles 8 and 9.
     */
    public final void redrawRunCells()
    {
        if ( !editMode && runRedrawPending )
        {
            // The whole cell byte is compared with 2, so a block cell with any flag bit set is
            // still redrawn.
            if ( Board.cells[prevRow * Board.width + prevCol] != 2 )
            {
                drawBoardCell(boardGraphics, prevRunCol - 1, prevRow);
                drawBoardCell(boardGraphics, prevCol, prevRunRow - 1);
            }
            if ( Board.cells[cursorCell] != 2 && cursorVisible )
            {
                // A run head scrolled out of view is not drawn.
                if ( runStartCol - 1 >= scrollCol )
                {
                    drawCell(boardGraphics, runStartCol - 1, cursorRow, 8);
                }
                if ( runStartRow - 1 >= scrollRow )
                {
                    drawCell(boardGraphics, cursorCol, runStartRow - 1, 9);
                }
            }
            runRedrawPending = false;
        }
    }

    public final void drawCursor()
    {
        // Everything here is drawn in board coordinates. The translation is undone and the clip
        // reset to the full 132x176 screen at the end.
        bufferGraphics.translate(boardX - scrollX, boardY - scrollY);
        if ( cursorVisible )
        {
            if ( hudFlags[6] )
            {
                if ( editMode )
                {
                    if ( frameCounter % 8L < 4L )
                    {
                        // Slots 0 and 1 highlight one triangle, and slots 2 and 3 the other.
                        drawCell(bufferGraphics, cursorCol, cursorRow, noteSlot < 2 ? 9 : 8);
                    }
                }
                else
                {
                    drawCell(bufferGraphics, cursorCol, cursorRow, 4);
                }
            }
            if ( highlightCursor )
            {
                // The colour alternates every 2 frames.
                bufferGraphics.setColor(( frameCounter & 3L ) < 2L ? COLORS[0] : 11455948);
                fillBox(bufferGraphics, cursorX, cursorY, 11, 11);
            }
            bufferGraphics.setClip(scrollX, scrollY, viewWidth, viewHeight);
            bufferGraphics.setColor(CURSOR_COLORS[cursorColorIndex]);
            drawBox(bufferGraphics, cursorX - 1, cursorY - 1, 12, 12);
            sprites[0].animate(0, 0, 0, true);
            if ( gameState == 2 && ( inputStage != 0 || inputDigit != 0 ) )
            {
                // The icon frame combines stage and digit: inputStage 1 adds 1, stage 2 adds 0,
                // and inputDigit d adds d + 1. For example, stage 0 with digit 3 shows frame 5.
                int stageFrame = inputStage != 0 ? 2 - inputStage : 0;
                int digitFrame = inputDigit != 0 ? inputDigit + 1 : 0;
                fonts[0].drawIcon(bufferGraphics, stageFrame + digitFrame + 1, cursorX, cursorY);
            }
        }
        if ( resultState == 2 )
        {
            bufferGraphics.setClip(cellX[cursorCol] - 1 - 1, cellY[cursorRow] - 1 - 1, 13, 13);
            bufferGraphics.drawImage(boardImage, -1, -1, 20);
        }
        bufferGraphics.translate(-boardX + scrollX, -boardY + scrollY);
        bufferGraphics.setClip(0, 0, 132, 176);
    }

    public final void drawDialog()
    {
        int frameStyle = 0;
        // Frame 2 is used for state 128, frame 4 for state 64 or a negative dialogResult, and 0
        // otherwise.
        if ( gameState == 128 )
        {
            frameStyle = 2;
        }
        else if ( gameState == 64 || dialogResult < 0 )
        {
            frameStyle = 4;
        }
        drawPanel(7, 15, 118, 42, frameStyle);
        if ( gameState == 64 )
        {
            drawMessage(bufferGraphics, fonts[6], texts[12], texts[11], 0);
            return;
        }
        if ( gameState != 128 )
        {
            drawMessage(bufferGraphics, null, null, texts[1], 0);
            return;
        }
        drawMessage(bufferGraphics, fonts[6], texts[214], null, 0);
    }

    public final void drawHud(Graphics g)
    {
        // The HUD stays hidden in tutorial mode until step 81.
        if ( gameMode == 3 && tutorialStep < 81 )
        {
            return;
        }
        // Repaints only when hudDirty is set, then clears the flag.
        if ( hudDirty )
        {
            g.setClip(0, 151, 132, 25);
            drawBackground();
            int labelY;
            int iconY;
            int starIcon;
            int hashIcon;
            // In edit mode the labels move to the top strip, which is cleared as well.
            if ( editMode )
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
                if ( editMode )
                {
                    String title = texts[gameMode == 5 ? 127 : 121];
                    drawMessage(g, fonts[7], title, null, 0);
                }
                if ( hudFlags[2] )
                {
                    fonts[7].drawString(g, "0:", 83, labelY, 20);
                    fonts[0].drawIcon(g, 47, 94, iconY);
                }
                if ( hudFlags[3] )
                {
                    fonts[7].drawString(g, "*:", 28, labelY, 20);
                    fonts[0].drawIcon(g, starIcon, 38, iconY);
                }
                if ( hudFlags[4] )
                {
                    fonts[7].drawString(g, "#:", 54, labelY, 20);
                    fonts[0].drawIcon(g, hashIcon, 65, iconY);
                }
                fonts[7].setColor(0);
                if ( hudFlags[1] )
                {
                    if ( !autoHelp && highlightCursor )
                    {
                        drawMessage(g, null, texts[0], null, 0);
                    }
                    else if ( hudFlags[7] )
                    {
                        fonts[0].drawIcon(g, hudFlags[8] ? 48 : 49, 1, 175);
                    }
                }
            }
            hudDirty = false;
            g.setClip(0, 0, 132, 176);
        }
    }

    public final void drawTimer()
    {
        fonts[7].setColor(1);
        if ( timerVisible && !editMode )
        {
            int seconds = (int) ( elapsedMillis / 1000L );
            // For timed play, gameMode and difficulty must both be 0-2, or the index runs past the
            // 9 limits. Example: gameMode 1 at difficulty 2 uses entry 7, 600 seconds, and the
            // display counts down from it.
            int shown = timedMode ? TIME_LIMITS[gameMode + difficulty * 3] - seconds : seconds;
            // The timer area is repainted only when the whole second changes, unless a full redraw
            // forces it.
            if ( lastShownSecond != seconds || fullRedraw )
            {
                bufferGraphics.setClip(70, 0, 62, 16);
                drawBackground();
                bufferGraphics.setClip(0, 0, 132, 176);
                String time = formatTime((long) shown);
                int x = 129;
                // digits are drawn right to left, the colon gets a narrower step
                for ( int i = time.length() - 1; i >= 0; i-- )
                {
                    // A '1' is drawn 2 pixels further left than other characters.
                    fonts[7].drawString(bufferGraphics, String.valueOf(time.charAt(i)), x - ( time.charAt(i) == '1' ? 2 : 0 ), 10, 24);
                    if ( i == time.length() - 3 )
                    {
                        x -= 3;
                    }
                    else
                    {
                        x -= 7;
                    }
                }
                fonts[0].drawIcon(bufferGraphics, 29, x - 14, 9);
                if ( gameMode <= 2 )
                {
                    // Only modes 0-2 accumulate play time. Adding the difference since the last
                    // shown second counts each second once, even when frames skip.
                    playTimes[gameMode + difficulty * 3] += seconds - lastShownSecond;
                }
                lastShownSecond = seconds;
            }
        }
        if ( hudFlags[5] )
        {
            fonts[0].drawIcon(bufferGraphics, 30, 124, 175);
        }
        if ( resultState == 2 )
        {
            // Uses a 16-frame cycle: the text shows for 8 frames. In the other 8, hudDirty makes
            // the HUD repaint its strip, which erases the text.
            if ( ( frameCounter & 0xfL ) < 8L )
            {
                fonts[7].drawOutlinedString(bufferGraphics, texts[93], 15, 157, 20);
            }
            else
            {
                hudDirty = true;
            }
        }
        else if ( gameState == 512 )
        {
            if ( ( frameCounter & 0xfL ) < 8L )
            {
                fonts[7].drawOutlinedString(bufferGraphics, texts[94], 66, 157, 17);
            }
            else
            {
                hudDirty = true;
            }
        }
        fonts[7].setColor(0);
    }

    public final String formatTime(long seconds)
    {
        // Minutes and seconds are each padded to two digits: 125 gives "02:05" and 6005 gives
        // "100:05". From 1000 minutes (60000 seconds) on, "999+" is returned instead.
        int minutes = (int) ( seconds / 60L );
        int rest = (int) ( seconds % 60L );
        if ( minutes >= 1000 )
        {
            return "999+";
        }
        return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(rest < 10 ? "0" : "").append(rest)
                .toString();
    }

    public final int writeInt(byte[] data, int value, int offset)
    {
        // Big-endian, highest byte first: 500 is stored as 0x00 0x00 0x01 0xF4.
        data[offset] = (byte) ( ( value & ~0xffffff ) >> 24 );
        data[offset + 1] = (byte) ( ( value & 0xff0000 ) >> 16 );
        data[offset + 2] = (byte) ( ( value & 0xff00 ) >> 8 );
        data[offset + 3] = (byte) ( value & 0xff );
        return offset + 4;
    }

    public final int readInt(byte[] data, int offset)
    {
        // Each byte is masked after shifting because Java bytes are signed. Without the masks a
        // stored 0xF4 (-12) would sign-extend and set every higher bit.
        return data[offset] << 24 & ~0xffffff | data[offset + 1] << 16 & 0xff0000 | data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff;
    }

    public final boolean readBoolean(byte[] data, int offset)
    {
        // Only the byte 1 reads as true; 0 and any other value read as false.
        if ( data[offset] == 1 )
        {
            return true;
        }
        return false;
    }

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
                    // Six booleans and then three single bytes fill offsets 0-8.
                    int offset = writeBoolean(data, autoHelp, 0);
                    offset = writeBoolean(data, gridLines, offset);
                    offset = writeBoolean(data, showBackground, offset);
                    offset = writeBoolean(data, vibrateOption, offset);
                    offset = writeBoolean(data, showHintCell, offset);
                    offset = writeBoolean(data, soundEnabled, offset);
                    data[offset] = this.savedOption;
                    offset++;
                    data[offset] = (byte) optionIndex;
                    offset++;
                    data[offset] = lastSelection;
                    return;
                }
            case 1:
                {
                    // Starts right after the 9 option bytes.
                    int offset = 9;
                    for ( int mode = 0; mode < 9; mode++ )
                    {
                        offset = writeInt(data, playTimes[mode], offset);
                        offset = writeInt(data, gamesPlayed[mode], offset);
                        offset = writeInt(data, gamesSolved[mode], offset);
                        offset = writeInt(data, bestTimes[mode], offset);
                        offset = writeInt(data, totalHints[mode], offset);
                        offset = writeInt(data, totalMistakes[mode], offset);
                        offset = writeInt(data, streaks[mode], offset);
                        offset = writeInt(data, bestStreaks[mode], offset);
                    }
                    writeInt(data, totalScore, offset);
                    return;
                }
            case 2:
                {
                    // Only the low byte of progress decides whether the slot counts as a saved
                    // game. The matching exists flag is updated as a side effect of writing.
                    boolean inProgress = ( Board.progress & 0xff ) > 0;
                    int offset;
                    if ( gameMode >= 5 )
                    {
                        savedCustomGameExists = inProgress;
                        // The custom slot follows the normal slot exactly. A game record is 5
                        // header bytes + 300 grid bytes + 10 ints (40 bytes) = 345, and 301 + 345
                        // = 646, so saving a custom game needs a buffer of at least 991 bytes.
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
                    data[offset] = (byte) difficulty;
                    offset++;
                    data[offset] = (byte) Board.width;
                    offset++;
                    data[offset] = (byte) Board.height;
                    offset++;
                    // the grid is always stored as 10x10 cells of 3 bytes
                    for ( int col = 0; col < 10; col++ )
                    {
                        // Cells are written column by column, so a cell's bytes sit at (col * 10 +
                        // row) * 3 after the header, not at its row-major board index.
                        for ( int row = 0; row < 10; row++ )
                        {
                            // Positions outside the current width or height are skipped, not
                            // zeroed, so they keep whatever bytes the buffer already held.
                            if ( col < Board.width && row < Board.height )
                            {
                                int cell = row * Board.width + col;
                                int type = Board.cells[cell] & 0xf;
                                short value;
                                // Types 1 and 2 store their packed 16-bit clue, every other type
                                // its byte value. Both are written high byte first.
                                if ( type != 1 && type != 2 )
                                {
                                    value = Board.values[cell];
                                }
                                else
                                {
                                    value = Board.clues[cell];
                                }
                                data[offset] = (byte) ( value >> 8 );
                                offset++;
                                data[offset] = (byte) ( value & 0xff );
                                offset++;
                                // The third byte packs flag bit 0x80, the type in bits 4-7 and the
                                // mark in the low bits. A mark of 16 or more, or a type of 8 or
                                // more, overlaps the neighbouring field.
                                data[offset] = (byte) ( Board.cells[cell] & 0x80 | type << 4 | Board.cellMarks[cell] );
                                offset++;
                            }
                            else
                            {
                                offset += 3;
                            }
                        }
                    }
                    offset = writeInt(data, (int) ( elapsedMillis / 1000L ), offset);
                    offset = writeInt(data, penalty, offset);
                    offset = writeInt(data, score, offset);
                    for ( int i = 0; i < 4; i++ )
                    {
                        offset = writeInt(data, savedCounters[i], offset);
                    }
                    offset = writeInt(data, mistakes, offset);
                    offset = writeInt(data, Board.puzzleNumber, offset);
                    writeInt(data, hintsUsed, offset);
                    return;
                }
            // Statistics are written first and the game last. The blocks sit back to back: options
            // use bytes 0-8, statistics 9-300 (9 modes × 8 ints × 4 bytes = 288, plus 4 for the
            // total score), and the normal game slot starts at 301.
            case 3:
                writeRecord(data, 1);
                writeRecord(data, 0);
                writeRecord(data, 2);
                break;
            default:
                break;
        }
    }
}
