import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends Canvas implements Runnable, PlayerListener
{
    public static final int[] palette = {
        16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116,
        10920881, 3117567, 10132122, 8124919
    };
    public static final int[] buttonColors = {
        16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189,
        16765440, 16721189, 16721189, 16721189, 16711902, 16721189
    };
    public static long lastTickMillis;
    public static long animTick;
    public static long elapsedMillis;
    public static Graphics screenGraphics;
    public static Image screenImage;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static int cooldown = 0;
    private static boolean initialized;
    private static boolean[] flags = {
        false, false, false, false
    };
    private int[][] keyMasks = {
        {128, 512, 512, 512, 512},
        {2048, 2048, 2048, 4096, 4096, 4096},
        {32768, 32768, 8192}
    };
    public byte level;
    public int animFrame;
    public static BitmapFont[] sprites = new BitmapFont[10];
    public static AnimatedSprite[] panels = new AnimatedSprite[10];
    public static InputStream resourceStream;
    public String[] strings;
    public int colorIndex;
    public static Random random = new Random();
    public static boolean needsRedraw2;
    public static boolean needsRedraw;
    public int[] counters = {0, 0, 0, 0};
    public int buttonMask;
    public int currentWord;
    public byte selection;
    public byte itemCount;
    public int itemOffset;
    public byte mode;
    public byte regionIndex;
    public byte menuStep;
    public static String[] serverUrls = {
        "URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"
    };
    public static boolean backAllowed;
    public int itemTotal;
    public int firstLine = 0;
    public int offsetSet;
    public boolean lockedFlag;
    public short[] tileMap = new short[40];
    public static boolean canMove;
    public byte currentKey;
    public int lastWord;
    public short[] columnX;
    public short[] rowY;
    public int boardPixelWidth;
    public int boardPixelHeight;
    public int scrollX;
    public int scrollY;
    public static int eventCode;
    public static boolean dragging;
    public static boolean hintsEnabled2 = true;
    public static boolean hardMode;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorY;
    public static int moveTimer;
    public int choiceIndex;
    public static boolean isMuted;
    public static boolean[] dirtyFlags = {
        false, false, false, false, false, false, false, false, false
    };
    public String errorMessage;
    public String errorText;
    public static boolean gameOver;
    public boolean controlsEnabled;
    public static int keyState = 0;
    public static int flagBits2 = 0;

    public final void drawLoadingStep()
    {
        try
        {
            // menuStep 6 or 8 paints the loading strip first: full screen for 6, a 30 px bar at
            // the bottom for 8. It then moves to 7, so the blocking image load happens on the next
            // call, after the strip has been shown.
            if (menuStep == 6 || menuStep == 8)
            {
                // The back action is offered only when the region's entry is non-null, non-empty
                // and not "no". serverUrls has four entries, so regionIndex must be 0..3.
                backAllowed = serverUrls[regionIndex] != null && !serverUrls[regionIndex].equals("") && !serverUrls[regionIndex].equals("no");
                screenGraphics.setColor(0xbc4200);
                fillRectangle(screenGraphics, 0, menuStep != 6 ? 146 : 0, 132, menuStep != 6 ? 30 : 176);
                sprites[6].drawString(screenGraphics, strings[64], 66, 156, 17);
                menuStep = 7;
                needsRedraw2 = true;
            } else
            if (menuStep == 7)
            {
                menuStep = 0;
                needsRedraw2 = true;
                // Regions 0..2 use their own image from /IGP.dat. Any higher region uses image 0
                // of /res.dat.
                if (regionIndex < 3)
                    backImage = loadPackImage("/IGP.dat", 0 + regionIndex);
                else
                    backImage = loadPackImage("/res.dat", 0);
                return;
            }
            if (menuStep != 0)
            {
                return;
            }
            if (needsRedraw)
            {
                screenGraphics.setClip(0, 0, 132, 176);
                screenGraphics.setColor(0xbc4200);
                screenGraphics.fillRect(0, 0, 132, 176);
                if (regionIndex < 3)
                {
                    sprites[8].drawWrapped(screenGraphics, strings[86 + regionIndex], 66, 156, 3);
                } else
                {
                    sprites[8].drawWrapped(screenGraphics, strings[89], 66, 74, 3);
                }
                if (currentWord != 1042288392)
                {
                    sprites[0].drawFrame(screenGraphics, 30, 124, 175);
                    if (backAllowed)
                    {
                        sprites[0].drawFrame(screenGraphics, 52, 1, 175);
                    }
                }
            }
            screenGraphics.setColor(0xbc4200);
            screenGraphics.fillRect(1, 64, 16, 21);
            screenGraphics.fillRect(115, 64, 16, 21);
            if (regionIndex < 3)
            {
                screenGraphics.drawImage(backImage, 66, 10, 17);
                // The label blinks with a 16-tick period, lit for the first 8 ticks.
                if (backAllowed && animTick % 16L < 8L)
                {
                    String label = strings[85];
                    sprites[6].measure(label.indexOf('\n') >= 0 ? label.substring(10) : label);
                    int boxWidth = BitmapFont.width + 10;
                    int boxHeight = BitmapFont.height + 10;
                    screenGraphics.setColor(0xff0000);
                    // The box is centred on the 132 px width. For example, text 40 px wide gives a
                    // 50 px box at x 41.
                    screenGraphics.fillRect((132 - boxWidth) / 2, 53, boxWidth, boxHeight);
                    sprites[6].drawWrapped(screenGraphics, label, 66, 58, 17);
                }
            } else
            {
                screenGraphics.drawImage(backImage, 66, 10, 17);
                if (backAllowed && currentWord != 1042288392)
                {
                    sprites[6].measure(strings[90]);
                    int boxWidth = BitmapFont.width + 10;
                    int boxHeight = BitmapFont.height + 10;
                    if (animTick % 16L < 8L)
                    {
                        screenGraphics.setColor(0xff0000);
                        screenGraphics.fillRect((132 - boxWidth) / 2, 103, boxWidth, boxHeight);
                        sprites[6].drawWrapped(screenGraphics, strings[90], 66, 108, 17);
                    } else
                    {
                        screenGraphics.setColor(0xbc4200);
                        screenGraphics.fillRect((132 - boxWidth) / 2, 103, boxWidth, boxHeight);
                    }
                }
            }
            if (currentWord == 4198176)
            {
                // (animTick % 6) / 2 steps 0,0,1,1,2,2, so both arrows wobble up to 2 px toward
                // each other.
                sprites[0].drawFrame(screenGraphics, 0x35, 1 + (int)((animTick % 6L) / 2L), 0x40);
                sprites[0].drawFrame(screenGraphics, 0x36, 131 - (int)((animTick % 6L) / 2L), 0x40);
            }
        } catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::").append(e).toString());
            e.printStackTrace();
        }
    }

    public final void setPagedText(String text, int pageSize)
    {
        lockedFlag = true;
        offsetSet = pageSize;
        itemTotal = findSegments(text, tileMap);
        firstLine = 0;
    }

    // Stores the start offsets of the '^'-separated segments of the text; unused slots get the text length
    public final int findSegments(String text, short[] segments)
    {
        int count = 0;
        int inWord = (text.charAt(0) != '^') ? 0 : 1;
        int caretRun = 0;
        short pos;
        for (pos = 0; pos < text.length(); pos++)
        {
            if (text.charAt(pos) == '^')
            {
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
        for (int k = count; k < 40; k++)
        {
            segments[k] = pos;
        }
        return count;
    }

    public final String getPageText(String text)
    {
        // With fewer segments than one page, the whole text is returned unsplit.
        if (itemTotal < offsetSet)
        {
            return text;
        } else
        {
            // When the page reaches the end, the end index is tileMap[itemTotal]. That is a padded
            // slot holding the text length, so the last page runs to the end of the text.
            return text.substring(tileMap[firstLine], tileMap[(firstLine + offsetSet < itemTotal) ? (firstLine + offsetSet) : itemTotal]);
        }
    }

    public final void turnPage(boolean forward)
    {
        // Pages move only in whole steps of offsetSet and never past either end. lockedFlag is set
        // only when firstLine actually changed.
        int old = firstLine;
        if (forward)
        {
            if (firstLine + offsetSet < itemTotal)
            {
                firstLine += offsetSet;
            }
        } else
        if (firstLine - offsetSet >= 0)
        {
            firstLine -= offsetSet;
        }
        if (old != firstLine)
        {
            lockedFlag = true;
        }
    }

    public final void drawScrollbar(int x, int y, int height)
    {
        if (itemTotal > offsetSet)
        {
            // pageCount is the number of page steps, ceil(itemTotal / offsetSet) - 1. This branch
            // needs itemTotal > offsetSet, so it is at least 1 and the division is safe. For
            // example, 10 segments in pages of 4 give 2 steps, so firstLine 4 puts the 4 px thumb
            // halfway.
            int pageCount = (itemTotal + offsetSet - 1) / offsetSet - 1;
            int thumbY = y + ((firstLine / offsetSet) * (height - 4)) / pageCount;
            // When the last full page starts exactly at the end, the thumb is pinned to the
            // bottom.
            if (itemTotal - offsetSet == firstLine)
            {
                thumbY = y + height - 4;
            }
            screenGraphics.setColor(0xffca13);
            screenGraphics.drawLine(x, y, x, y + height);
            screenGraphics.drawLine(x + 1, thumbY, x + 1, thumbY + 4);
        }
    }

    /**
     * canMove is set as a side effect on every path. The return value is 133, 134 or 135 for a
     * move, otherwise -1.
     */
    public final int getCommandCode()
    {
        switch (currentWord)
        {
        default:
            canMove = false;
            break;

        case 13857104:
        case 13993296:
            // The selection >= 7 test comes first, so the mask index selection - 6 is never below
            // 1.
            canMove = selection >= 7 && (Board.neighborMasks[(selection - 7) + 1] & buttonMask) == 0;
            break;

        case 3424576:
            canMove = (buttonMask & Board.neighborMasks[selection + 7 + 1]) == 0;
            break;

        case 506532368:
            canMove = !hardMode && selection == 2 && (buttonMask & Board.neighborMasks[7]) == 0;
            if (canMove)
            {
                return 133;
            }
            break;

        case 305140240:
            if (selection == 1 && (buttonMask & Board.neighborMasks[8]) == 0)
            {
                canMove = true;
                return 134;
            }
            if (selection == 2 && (buttonMask & Board.neighborMasks[9]) == 0)
            {
                canMove = true;
                return 135;
            }
            canMove = false;
            break;
        }
        return -1;
    }

    public final void drawItemList()
    {
        if (needsRedraw)
        {
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(0xbc4200);
            screenGraphics.fillRect(0, 0, 132, 176);
            screenGraphics.setColor(0xffca13);
            screenGraphics.drawLine(0, 20, 132, 20);
            sprites[6].setPalette(0);
            sprites[6].drawString(screenGraphics, strings[4], 66, 10, 3);
            // Rows are 12 px tall from y 53. The highlight bar is drawn before the labels so the
            // text stays on top.
            screenGraphics.fillRect(0, 53 + selection * 12, 132, 12);
            for (int k = 0; k < itemCount; k++)
            {
                // The top byte of each menuItems entry is a strings index.
                sprites[6].drawString(screenGraphics, strings[menuItems[itemOffset + k] >> 24 & 0xff], 66, 53 + k * 12 + 6, 3);
            }

            drawButtons(screenGraphics, sprites[6], null, strings[1], 0);
        }
    }

    /**
     * This returns false while the scripted step must hold, and true when play can proceed. In
     * lastWord, bits 24-31 hold the message string, bits 20-23 the count of cell words that
     * follow, bits 16-19 the command type, and bits 8-15 the next step index.
     */
    public final boolean updateScene()
    {
        // Steps 81 and above mean the script has finished.
        if (currentKey >= 81)
        {
            return true;
        }
        maybeAutoAdvance();
        byte cmdType;
        if ((cmdType = (byte)(lastWord >> 16 & 0xf)) == 2)
        {
            if ((flagBits2 & 0x550f) != 0 && !hintsEnabled2 && !dragging && currentKey != 73 || (flagBits2 & 0xf) != 0 && hintsEnabled2 || !panels[0].animationDone)
            {
                return false;
            }
        } else
        if (cmdType == 3)
        {
            if ((keyState & 0x1aa80) != 0 && !hintsEnabled2 || (keyState & 0x1ff80) != 0 && hintsEnabled2 || (keyState & 0x1f0810) != 0)
            {
                return false;
            }
        } else
        if (cmdType == 4 && (keyState & 0x40000) != 0x40000)
        {
            return false;
        }
        if (currentKey == 49)
        {
            if (cursorCol == (byte)(sceneData[50] >> 24 & 0xf) && cursorRow == (byte)(sceneData[50] >> 20 & 0xf) && eventCode == 1)
            {
                currentKey = (byte)(lastWord >> 8 & 0xff);
                lastWord = sceneData[currentKey];
                startMessage(strings[lastWord >> 24 & 0xff], 4);
                needsRedraw = true;
                return false;
            }
        } else
        if (currentKey == 53 || currentKey == 55)
        {
            if (eventCode == 1024)
            {
                // The step passes only when the cell under the cursor equals its solved value.
                // Otherwise it drops back to step 55.
                int cell = cursorRow * Board.columns + cursorCol;
                if (Board.cellValues[cell] == Board.solvedValues[cell])
                {
                    isMuted = false;
                    gameOver = true;
                    redrawBoard(true);
                    currentKey = (byte)(lastWord >> 8 & 0xff);
                    lastWord = sceneData[currentKey];
                } else
                {
                    currentKey = 55;
                    lastWord = sceneData[currentKey];
                    setState(1);
                }
                startMessage(strings[lastWord >> 24 & 0xff], 4);
                needsRedraw = true;
            }
        } else
        if (currentKey == 61)
        {
            if (eventCode == 1)
            {
                isMuted = true;
                currentKey = 63;
                lastWord = sceneData[currentKey];
                setState(1024);
                startMessage(strings[lastWord >> 24 & 0xff], 4);
                errorText = errorMessage = null;
                needsRedraw = true;
            }
        } else
        if (currentKey == 71)
        {
            if (eventCode == 1)
            {
                currentKey = 73;
                lastWord = sceneData[currentKey];
                startMessage(strings[lastWord >> 24 & 0xff], 4);
                needsRedraw = true;
            }
        } else
        if (currentKey == 73)
        {
            if (!dirtyFlags[6])
            {
                setFlag(4, false);
                currentKey = 74;
                lastWord = sceneData[currentKey];
                setState(1024);
                // Cells listed after the header are updated in mode 3 here, and in mode 2 when a
                // step is entered below.
                for (int k = 0; k < (byte)(lastWord >> 20 & 0xf); k++)
                {
                    int word = sceneData[currentKey + 1 + k];
                    updateCell((byte)(word >> 24 & 0xf), (byte)(word >> 20 & 0xf), (byte)(word >> 16 & 0xf), 3);
                }

                startMessage(strings[lastWord >> 24 & 0xff], 4);
                errorText = errorMessage = null;
                isMuted = false;
                needsRedraw = true;
            }
        } else
        if (currentKey == 80)
        {
            // Step 80 slides the board toward the screen centre until it is exactly centred, then
            // enables every control. For example, a board 150 px tall targets scrollY 13.
            if (scrollX == (132 - boardPixelWidth) / 2 && scrollY == (176 - boardPixelHeight) / 2)
            {
                currentKey = 81;
                setState(1);
                setFlag(0, true);
                setFlag(2, true);
                setFlag(3, true);
                setFlag(4, true);
                setFlag(5, true);
                setFlag(1, true);
                isMuted = true;
                controlsEnabled = true;
                elapsedMillis = 0L;
                needsRedraw = true;
                redrawBoard(true);
                gameOver = true;
                redrawDirtyCells();
            } else
            {
                int stepX;
                int dx;
                if ((dx = (132 - boardPixelWidth) / 2 - scrollX) < 5)
                {
                    stepX = dx;
                } else
                {
                    stepX = 5;
                }
                scrollX += stepX;
                int dy;
                int stepY;
                // The vertical step is at most 5 px and keeps the sign of the remaining distance.
                if (Math.abs(dy = (176 - boardPixelHeight) / 2 - scrollY) < 5)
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
                scrollY += stepY;
                drawBoard();
            }
            return false;
        } else
        if ((keyState & 0x810) != 0)
        {
            currentKey = (byte)(lastWord >> 8 & 0xff);
            lastWord = sceneData[currentKey];
            startMessage(strings[lastWord >> 24 & 0xff], 4);
            needsRedraw = true;
            if (currentKey == 35 || currentKey == 37 || currentKey == 45)
            {
                for (int k = 0; k < (byte)(lastWord >> 20 & 0xf); k++)
                {
                    int word = sceneData[currentKey + 1 + k];
                    updateCell((byte)(word >> 24 & 0xf), (byte)(word >> 20 & 0xf), (byte)(word >> 16 & 0xf), 2);
                }

            } else
            if (currentKey == 49)
            {
                cursorCol = (byte)(sceneData[51] >> 24 & 0xf);
                cursorRow = (byte)(sceneData[51] >> 20 & 0xf);
                resetCursor();
                setState(1);
                gameOver = true;
                return false;
            }
            if (currentKey == 53)
            {
                setState(1);
                return false;
            }
            if (currentKey == 58)
            {
                panels[0].setAnimation(6);
                panels[0].setPosition(columnX[(byte)(sceneData[59] >> 24 & 0xf)] + 5, rowY[(byte)(sceneData[59] >> 20 & 0xf)]);
                panels[0].visible = true;
            } else
            if (currentKey == 61)
            {
                cursorY = cursorCol;
                moveTimer = cursorRow;
                cursorCol = (byte)(sceneData[62] >> 24 & 0xf);
                cursorRow = (byte)(sceneData[62] >> 20 & 0xf);
                resetCursor();
                gameOver = true;
                redrawDirtyCells();
                setState(16);
                return false;
            }
            if (currentKey == 64)
            {
                panels[0].setAnimation(7);
                panels[0].setPosition(18, 65);
                panels[0].visible = true;
                isMuted = false;
                needsRedraw = true;
            } else
            if (currentKey == 66 || currentKey == 68)
            {
                choiceIndex = currentKey == 66 ? 0 : 1;
                panels[0].setAnimation(7);
                panels[0].setPosition(0, 122 + choiceIndex * 10);
                panels[0].visible = true;
                isMuted = false;
                needsRedraw = true;
            } else
            if (currentKey == 70)
            {
                errorText = errorMessage = null;
                resetCursor();
            } else
            {
                if (currentKey == 71)
                {
                    cursorY = cursorCol;
                    moveTimer = cursorRow;
                    cursorCol = (byte)(sceneData[72] >> 24 & 0xf);
                    cursorRow = (byte)(sceneData[72] >> 20 & 0xf);
                    resetCursor();
                    gameOver = true;
                    redrawDirtyCells();
                    setFlag(4, true);
                    isMuted = true;
                    setState(1);
                    needsRedraw = true;
                    return false;
                }
                if (currentKey == 80)
                {
                    return false;
                }
            }
        }
        return true;
    }

    public final void drawScene()
    {
        if (currentKey >= 80)
        {
            return;
        }
        if ((byte)(lastWord >> 20 & 0xf) == 1 && (byte)(sceneData[currentKey + 1] >> 28 & 0xf) == 8)
        {
            paintMenu();
            return;
        }
        if ((byte)(lastWord >> 20 & 0xf) == 1 && (byte)(sceneData[currentKey + 1] >> 28 & 0xf) == 9)
        {
            drawAltScene();
            return;
        }
        screenGraphics.setClip(0, 0, 132, 176);
        // Everything up to the matching translate(-scrollX, -scrollY) is drawn in board
        // coordinates. The loop below only breaks and never returns, so the origin is always
        // restored.
        screenGraphics.translate(scrollX, scrollY);
        byte cellCount;
        if ((cellCount = (byte)(lastWord >> 20 & 0xf)) > 0)
        {
            for (int k = 0; k < cellCount; k++)
            {
                int word;
                // Each scene word after the header packs a draw type in bits 28-31. Most types
                // keep the column in bits 24-27 and the row in bits 20-23, which index columnX and
                // rowY.
                switch ((byte)((word = sceneData[currentKey + 1 + k]) >> 28 & 0xf))
                {
                default:
                    break;

                case 2:
                {
                    String text;
                    if ((word >> 20 & 0xff) == 102)
                    {
                        String raw;
                        // String 102 is shown with hints and 103 without. Only the part before the
                        // first '^' is shown, so that string must contain a '^'.
                        text = (raw = strings[(word >> 20 & 0xff) + (hintsEnabled2 ? 0 : 1)]).substring(0, raw.indexOf('^'));
                    } else
                    {
                        text = strings[word >> 20 & 0xff];
                    }
                    sprites[6].setPalette(0);
                    // Subtracting scrollX and scrollY cancels the board translation, so the text
                    // stays at a fixed screen spot.
                    sprites[6].drawString(screenGraphics, text, 66 - scrollX, 170 - scrollY, 3);
                    break;
                }

                case 0:
                    // Cells blink with a 20-tick period: the digit shows for 10 ticks, then the
                    // icon for 10.
                    if (animTick % 20L < 10L)
                    {
                        byte frameMask;
                        // A frameMask of 0 shows the digit on every on-phase. A value of 1 or 2
                        // shows it only on alternating 20-tick cycles.
                        if ((frameMask = (byte)(word >> 4 & 0xf)) == 0 || animTick / 20L % 2L == frameMask - 1)
                        {
                            sprites[4].setPalette((byte)(word >> 8 & 0xff));
                            sprites[4].drawString(screenGraphics, String.valueOf((byte)(word >> 16 & 0xf)), columnX[(byte)(word >> 24 & 0xf)] + 6, rowY[(byte)(word >> 20 & 0xf)] + 5, 3);
                        }
                    } else
                    {
                        drawCellIcon(screenGraphics, (byte)(word >> 24 & 0xf), (byte)(word >> 20 & 0xf), 6);
                    }
                    break;

                case 1:
                {
                    // Corner coordinates are 3-bit fields minus one, so field values 1..7 map to
                    // cells 0..6. A zero field gives index -1.
                    int x0 = (byte)(word >> 25 & 7) - 1;
                    int y0 = (byte)(word >> 22 & 7) - 1;
                    int x1 = (byte)(word >> 19 & 7) - 1;
                    int y1 = (byte)(word >> 16 & 7) - 1;
                    int x2 = (byte)(word >> 13 & 7) - 1;
                    int y2 = (byte)(word >> 10 & 7) - 1;
                    int x3 = (byte)(word >> 7 & 7) - 1;
                    int y3 = (byte)(word >> 4 & 7) - 1;
                    // This reads the word before the current one, which is the scene header when k
                    // is 0. Only a type-4 word there adds a cell icon to the frame.
                    int word2 = sceneData[currentKey + k];
                    if (animTick % 20L < 10L)
                    {
                        if ((byte)(word2 >> 28 & 0xf) == 4)
                        {
                            drawCellIcon(screenGraphics, (byte)(word2 >> 20 & 0xf), (byte)(word2 >> 16 & 0xf), 1);
                        }
                        screenGraphics.setClip(0, 0, 132, 176);
                        screenGraphics.setColor(0xff0000);
                        // The four lines outline corners 0-1-3-2 in that order. The +11 puts each
                        // end at the middle of a cell.
                        screenGraphics.drawLine(columnX[x0] + 11, rowY[y0] + 11, columnX[x1] + 11, rowY[y1] + 11);
                        screenGraphics.drawLine(columnX[x1] + 11, rowY[y1] + 11, columnX[x3] + 11, rowY[y3] + 11);
                        screenGraphics.drawLine(columnX[x0] + 11, rowY[y0] + 11, columnX[x2] + 11, rowY[y2] + 11);
                        screenGraphics.drawLine(columnX[x2] + 11, rowY[y2] + 11, columnX[x3] + 11, rowY[y3] + 11);
                    } else
                    {
                        // In the off phase the rectangle, plus a 2 px margin, is repainted from
                        // screenImage. This erases the red outline drawn in the on phase.
                        screenGraphics.setClip(columnX[x0] + 11 - 2, rowY[y0] + 11 - 2, (columnX[x3] - columnX[x0]) + 4, (rowY[y3] - rowY[y0]) + 4);
                        screenGraphics.drawImage(screenImage, 0, 0, 20);
                        if ((byte)(word2 >> 28 & 0xf) == 4)
                        {
                            drawCellIcon(screenGraphics, (byte)(word2 >> 20 & 0xf), (byte)(word2 >> 16 & 0xf), (byte)(word2 >> 8 & 0xff));
                        }
                    }
                    break;
                }

                case 6:
                    drawCellIcon(screenGraphics, (byte)(word >> 24 & 0xf), (byte)(word >> 20 & 0xf) - 1, 6);
                    panels[0].update(0, 0, 0, true);
                    break;

                case 4:
                    // A zero column field means every board cell flagged 2 is marked. The low byte
                    // of cellCounts selects icon 13 and the second byte selects icon 12.
                    if ((byte)(word >> 24 & 0xf) == 0)
                    {
                        for (int x = 0; x < Board.columns; x++)
                        {
                            for (int y = 0; y < Board.rows; y++)
                            {
                                int idx = y * Board.columns + x;
                                if ((Board.cellFlags[idx] & 0xf) == 2)
                                {
                                    int hasA = Board.cellCounts[idx] & 0xff;
                                    int hasB = (Board.cellCounts[idx] & 0xff00) >> 8;
                                    byte cellType = (byte)(word >> 8 & 0xff);
                                    if (animTick % 20L < 10L)
                                    {
                                        if (hasA != 0 && (cellType == 13 || cellType == 0))
                                        {
                                            drawCellIcon(screenGraphics, x, y, 13);
                                        }
                                        if (hasB != 0 && (cellType == 12 || cellType == 0))
                                        {
                                            drawCellIcon(screenGraphics, x, y, 12);
                                        }
                                    } else
                                    if (hasA != 0 || hasB != 0)
                                    {
                                        drawCellIcon(screenGraphics, x, y, 1);
                                    }
                                }
                            }

                        }

                    }
                    break;

                case 5:
                {
                    short x = columnX[(byte)(word >> 24 & 0xf)];
                    short y = rowY[(byte)(word >> 20 & 0xf)];
                    // This flashes faster than the other effects: two ticks light, two ticks dark.
                    screenGraphics.setColor((animTick & 3L) < 2L ? palette[0] : 0xaecdcc);
                    fillRectangle(screenGraphics, x, y, 11, 11);
                    sprites[0].drawFrame(screenGraphics, 35, x, y);
                    break;
                }
                }
            }

        }
        screenGraphics.translate(-scrollX, -scrollY);
        screenGraphics.setClip(0, 0, 132, 176);
        // Step 61 shows no message box.
        if (currentKey != 61)
        {
            drawMessageBox(1, 114, 98, 30, 2);
        }
        // The same frame as the back prompt on the loading screen is drawn at the bottom-right
        // corner.
        if (needsRedraw)
        {
            sprites[0].drawFrame(screenGraphics, 30, 124, 175);
        }
    }

}
