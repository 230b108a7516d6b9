import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// One part of the GameCanvas class: the statistics, selection and in-game menu screens
// with their input handling, together with the class's fields. The other members used
// here are declared in the other parts.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

	/**
	 * Colours are packed 0xRRGGBB integers, as Graphics.setColor(int) takes them.
	 */
	public static final int[] palette =
	{
		16777215,
		0,
		16711680,
		2411130,
		13480104,
		1817524,
		8880573,
		29116,
		10920881,
		3117567,
		10132122,
		8124919,
	};


	public static final int[] buttonColors =
	{
		16721189,
		16721189,

		16721189,
		47871,
		16711680,
		16711680,

		16721189,
		16765440,
		16721189,
		16721189,

		16721189,
		16711902,
		16721189,
	};


	public static long lastTickMillis, animTick;


	public static Graphics screenGraphics;
	public static Image screenImage;
	public static Image backImage;
	public static Board gameBoard = new Board();
	public static int cooldown = 0;
	private static boolean[] stateFlags = {false, false, false, false};

	public int cursor;
	public byte level;
	public int animFrame;

	public static Font[]  sprites = new Font[10];
	public static Sprite[] panels = new Sprite[10];

	public static InputStream resourceStream;
	public static String statusText;
	public static int packHeaderSize;
	// localization strings
	public String[] strings;
	public int bombCount;
	public int colorIndex;

	public static Random random = new Random();
	public static int animationTimer;
	public static boolean needsRedraw2;
	public static boolean needsRedraw;
	public static boolean active;
	public static boolean paused;

	/**
	 * The statistics arrays below hold one slot per selection value, so selection must stay within
	 * 0..8 wherever they are indexed.
	 */
	public int[] counters = {0,0,0,0};

	public int[] bestScores2 = new int[9];
	public int[] attempts2 = new int[9];
	public int[] bestTimes = new int[9];
	public int[] bestScores = new int[9];
	public int[] bestMoves = new int[9];
	public int[] streaks = new int[9];
	public int[] avgScores = new int[9];
	public int[] alphas = new int[9];

	public byte textIndex  = -1;
	
    public static final int[] levelOrder = new int[] {9, 6, 4, 7, 2, 8, 5};
    public static boolean soundEnabled;
	public int currentWord;
	public int activeEntry;
	public byte selection;
	public byte itemCount;
	public byte subState;
	public int dataIndex;
	public int itemOffset;
	public byte mode;

	public byte regionIndex;
	public byte colorIndex2;
	public byte menuStep;
	/**
	 * Indexed by regionIndex in handleInGameAction, so regionIndex must stay within 0..3.
	 */
	public static String[] serverUrls = {"URL-PSDK", "URL-BBRK", "URL-MDPL", "URL-OPERATOR"};

	public int itemTotal;
	public int firstLine = 0;
	public int offsetSet;
	public boolean lockedFlag;
	public static boolean canMove;

	public int lastWord;

	public static int chapter;
	public static boolean dragging;

	public static boolean hintsEnabled2 = true;
	public static boolean compactBoard;

	public static boolean hardMode;
	public static boolean hintsEnabled;
	public static int cursorCol, cursorRow;
	public static int cursorY;
	public static int moveTimer, deathState;
	public static boolean isMuted;
	/**
	 * Nine entries, so valid indices are 0..8.
	 */
	public static boolean[] dirtyFlags =
	{
		false, false, false, false, false, false, false, false, false
	};
	public String errorMessage;
	public boolean  autoCheck = true;
	public boolean  autoFill = true;
	public static boolean gameOver;
	/**
	 * Bit mask of keys currently held; the screens below test several bits at once with a nonzero
	 * AND.
	 */
	public static int keyState = 0;

	
    public final void drawStats(boolean flag)
    {
      // Steps 6 and 7 skip the statistics page: the screen is cleared once, menuStep advances and
      // needsRedraw2 asks for another frame.
      if (menuStep != 6 && menuStep != 7) {
        try
        {
          // Either bit of each mask turns the page, so two different keys map to each direction.
          if ((keyState & 0x101) != 0) {
            turnPage(false);
          } else if ((keyState & 0x4002) != 0) {
            turnPage(true);
          }
          String s = new String();
          String s2 = new String();
          String s3 = strings[59];
          if ((needsRedraw) || (lockedFlag)) {
            if (flag) {
              for (int n = 0; n < 3; n++) {
                // The size label is derived from selection, e.g. selection 1 gives "8X8".
                s = s + (selection * 2 + 6) + "X" + (selection * 2 + 6) + "  " + strings[33 + n] + "^^";
                // alphas holds three values per selection, so flag mode reads slots selection*3 to
                // selection*3+2 and needs selection of at most 2.
                s2 = s2 + alphas[selection * 3 + n] + "^^";
              }
              s3 = strings[175];
            }
            else {
              for (int n = 0; n < 7; n++) {
                s += strings[76 + n];
                s += "^^";
              }
              // The best score is raised to at least bestMoves before display, and the raised
              // value stays in the array.
              if (bestScores[selection] < bestMoves[selection]) bestScores[selection] = bestMoves[selection];
              s2 = s2 + formatTime((long) bestScores[selection]) + "^^";
              s2 = s2 + bestScores2[selection] + "^^";
              s2 = s2 + attempts2[selection] + "^^";
              // The average is bestMoves divided by attempts2 in integer division; with no
              // attempts it shows a zero time instead of dividing by zero.
              s2 = s2 + formatTime(attempts2[selection] > 0 ? bestMoves[selection] / attempts2[selection] : 0L) + "^^";
              s2 = s2 + streaks[selection] + "^^";
              // A zero best time means none was recorded, so a text from strings[83] is shown in
              // its place.
              s2 = s2 + (bestTimes[selection] == 0 ? strings[83] : formatTime((long) bestTimes[selection])) + "^^";
              s2 = s2 + avgScores[selection] + "%^^";
            }
          }
          if (needsRedraw) {
            panels[0].setFrame(5);
            panels[0].setPosition(66, 39);
            panels[0].visible = true;
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 0, 132, 176);
            screenGraphics.setColor(16763411);
            screenGraphics.drawLine(0, 24, 132, 24);
            sprites[6].drawStringAt(screenGraphics, s3, 66, 17, 3);

            if (flag) {
              sprites[6].drawString(screenGraphics, strings[169 + selection], 66, 39, 17);
              if (!canMove) {
                panels[2].setFrame(selection);
                panels[2].setPosition(66, 50);
                panels[2].visible = true;
                sprites[6].drawStringAt(screenGraphics, strings[173] + ": " + strings[166 + selection], 66, 77, 17);
              } else {
                sprites[6].drawStringAt(screenGraphics, strings[177], 66, 53, 17);
              }
            } else {
              // selection covers a 3 by 3 grid: selection / 3 picks the first line and selection %
              // 3 the second, e.g. 5 gives strings[37] and strings[35].
              sprites[6].drawStringAt(screenGraphics, strings[36 + selection / 3], 66, 36, 3);
              sprites[6].drawStringAt(screenGraphics, strings[33 + selection % 3], 66, 46, 3);
            }
            setPagedText(s, 14);
          }
          // lockedFlag marks a page change; it is cleared after drawing so the text area is
          // repainted only once per change.
          if (lockedFlag) {
            screenGraphics.setColor(12337664);
            // Flag mode leaves the upper area to the preview, so its text box starts lower and is
            // shorter.
            screenGraphics.fillRect(0, flag ? 102 : 60, 132, flag ? 32 : 75);
            sprites[6].drawStringAt(screenGraphics, getPageText(s), 5, flag ? 102 : 60, 20);
            final short[] array = new short[40];
            findSegments(s2, array);
            // If all lines fit, the whole value column is drawn; otherwise lines firstLine up to
            // firstLine + offsetSet are cut out, capped at itemTotal. The offset table has 40
            // entries, so at most 40 line offsets can be read.
            sprites[6].drawStringAt(screenGraphics, (itemTotal < offsetSet) ? s2 : s2.substring(array[firstLine], array[(firstLine + offsetSet >= itemTotal) ? itemTotal : (firstLine + offsetSet)]), 127, flag ? 102 : 60, 24);
            drawScrollbar(129, 60, 72);
            lockedFlag = false;
          }
          if ((!canMove) && (flag)) {
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(50, 46, 34, 26);
            panels[2].draw(0, 0, 0, true);
          }
          screenGraphics.setColor(12337664);
          // These 7x7 squares are cleared every frame so the animated frame drawn over them leaves
          // no earlier pixels.
          screenGraphics.fillRect(12, 39, 7, 7);
          screenGraphics.fillRect(113, 39, 7, 7);
          panels[0].draw(0, 0, 0, true);
        }
        catch (final Exception obj)
        {
          System.out.println("\n!!!ERROR!!! cGame_Menu::drawStats::" + obj);
          obj.printStackTrace();
        }
        // Outside the try, so the soft button is drawn even when the page drawing above throws.
        drawButtons(screenGraphics, null, strings[0], null, 0);
        return;
      }
      screenGraphics.setClip(0, 0, 132, 176);
      screenGraphics.setColor(12337664);
      fillRectangle(screenGraphics, 0, 0, 132, 176);
      sprites[6].drawString(screenGraphics, strings[64], 66, 156, 17);
      menuStep += 1;
      needsRedraw2 = true;
    }

    public final void drawChooseControls(final int n, final int n2, final int n3)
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
          sprites[6].drawStringAt(screenGraphics, strings[n], 66, 20, 3);
          // With n2 200 the heading is a string chosen by selection and the body is one fixed
          // text; otherwise the heading gets a letter, 'A' for selection 0, and the body changes
          // with selection.
          if (n2 == 200) {
            sprites[6].drawStringAt(screenGraphics, strings[n2 + selection], 66, 40, 17);
            setPagedText(strings[n3], 14);
          } else {
            sprites[6].drawStringAt(screenGraphics, strings[n2] + " " + (char)(65 + selection), 66, 40, 17);
            setPagedText(strings[n3 + selection], 14);
          }


          if (menuStep < 9) {
            drawButtons(screenGraphics, null, strings[0], strings[1], 0);
          }
        }
        if (lockedFlag) {
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(0, 53, 132, 83);
          if (n2 == 200) {
            sprites[6].drawStringAt(screenGraphics, getPageText(strings[n3]), 66, 56, 17);
          } else {
            sprites[6].drawStringAt(screenGraphics, getPageText(strings[n3 + selection]), 5, 56, 20);
          }
          drawScrollbar(123, 56, 77);
          lockedFlag = false;
        }
        // From step 9 on the bottom strip blinks the display name: shown when menuStep % 10 is 5
        // or more, i.e. at steps 9, 15-19, 25-29 and 35-39.
        if (menuStep >= 9) {
          screenGraphics.setColor(12337664);
          fillRectangle(screenGraphics, 0, 156, 132, 20);
          if (menuStep % 10 >= 5) {
            sprites[6].drawString(screenGraphics, getDisplayName(), 66, 162, 3);
          }
        } else {
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(12, 40, 7, 7);
          screenGraphics.fillRect(113, 40, 7, 7);
          // animTick % 6 / 2 cycles frames 37, 38 and 39, each held for two ticks.
          sprites[0].drawFrame(screenGraphics, 37 + (int)(animTick % 6L) / 2, 66, 40);
        }
      } catch (final Exception obj) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawChooseControls::" + obj);
        obj.printStackTrace();
      }
    }
	
    public final String getDisplayName()
    {
      // A '#' splits the string into two variants; without one the whole string is returned.
      String s = strings[104];
      int n;
      if ((n = s.indexOf('#')) >= 0) {
        // && binds tighter than ||, so entries 758775808 and 727973888 take the second variant
        // whatever textIndex is.
        if (textIndex == 5 && (activeEntry == 674365440 || activeEntry == 677380096) || activeEntry == 758775808 || activeEntry == 727973888 || textIndex == 2 && (activeEntry == 708182016 || activeEntry == 711131136 || activeEntry == -902627328 || activeEntry == -899612672 || activeEntry == -718012416)) {
          s = s.substring(n + 1);
        } else {
          s = s.substring(0, n);
        }
      }
      return s;
    }
	
    public final void drawChoose()
    {
      try
      {
        if (needsRedraw) {
          screenGraphics.setClip(0, 0, 132, 176);
          int n = 0;
          String s = null;
          // Step 6 clears the whole screen, step 8 only the bottom strip; both then move to step 7
          // and request another frame.
          if ((menuStep == 6) || (menuStep == 8)) {
            screenGraphics.setColor(12337664);
            fillRectangle(screenGraphics, 0, (menuStep == 6) ? 0 : 156, 132, (menuStep == 6) ? 176 : 21);
            sprites[6].drawString(screenGraphics, strings[64], 66, 162, 3);
            if (((menuStep == 6) || (activeEntry == 758775808)) && !paused) {
              backImage = null;
              if (activeEntry != 758775808) {
                pickNextIndex();
              }
            }
            menuStep = 7;
            needsRedraw2 = true;
          } else {
            // Step 7 is a loading pass: resources are loaded, then menuStep drops to 0 and the
            // method returns before any header is drawn.
            if ((menuStep == 7) && (currentWord != 1500836872) && (backImage == null) && (activeEntry != 758775808) && (!paused))
              backImage = loadBackground(colorIndex);
            switch (activeEntry) {
            case 691339264:
            case 694288384:
              n = 96;
              s = strings[99] + " " + (char)(65 + selection);
              if (menuStep == 7) {
                // Precedence gives ((1 + selection) & 0xF) << 4, then OR 0x4, e.g. selection 2
                // gives 0x34.
                loadSequenceWithSteps(0x4 | (1 + selection & 0xF) << 4, 1628487680, "/fntp.dat", 0);
              } else {
                drawDemoBoard(autoCheck, autoFill);
              }
              break;
            case 708182016:
            case 711131136:
              n = 97;
              s = strings[100] + " " + (char)(65 + selection);
              if (menuStep != 7)
                drawDemoBoard(selection / 2 == 0, selection % 2 == 0);
              break;
            case 727973888:
            case 758775808:
              n = 95;
              // Selections 0-3, 4-10 and 11 onward each use their own label, lettered from A
              // within the group, e.g. selection 6 gives strings[106] with "C".
              if (selection < 4) {
                s = strings[105] + " " + (char)(65 + (selection - 0));
              } else if (selection < 11) {
                s = strings[106] + " " + (char)(65 + (selection - 4));
              } else {
                s = strings[107] + " " + (char)(65 + (selection - 11));
              }
              if (!canMove) {
                if (menuStep == 7) {
                  backImage = loadBackground(selection);
                  break;
                }
                drawDemoBoard(autoCheck, autoFill);
                break;
              }
              screenGraphics.setColor(12337664);
              screenGraphics.fillRect(0, 21, 132, 134);
              sprites[0].drawFrame(screenGraphics, 50, 60, 50);
              break;
            }

            if (menuStep == 7) {
              menuStep = 0;
              needsRedraw2 = true;
              return;
            }
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 0, 132, 20);
            screenGraphics.fillRect(0, 155, 132, 21);
            screenGraphics.setColor(16763411);
            screenGraphics.drawLine(0, 20, 132, 20);
            screenGraphics.drawLine(0, 155, 132, 155);
            sprites[6].drawStringAt(screenGraphics, strings[n], 66, 10, 3);
            sprites[6].drawStringAt(screenGraphics, s, 66, 162, 3);
            if (menuStep < 9) {
              drawButtons(screenGraphics, null, strings[0], canMove ? null : strings[1], 0);
            }
          }
        }
        if (menuStep >= 9) {
          screenGraphics.setColor(12337664);
          fillRectangle(screenGraphics, 0, 156, 132, 20);
          if (menuStep % 10 >= 5) {
            sprites[6].drawString(screenGraphics, getDisplayName(), 66, 162, 3);
          }
        } else if (menuStep == 0) {
          if (canMove) {
            screenGraphics.setColor(12337664);
            screenGraphics.fillRect(0, 69, 132, 50);
            // animTick & 0xF makes the text show for 8 ticks and hide for 8.
            if ((animTick & 0xF) < 8L) {
              // selection 7 maps to strings[191].
              sprites[6].drawStringAt(screenGraphics, strings[191 + selection - 7], 66, 72, 17);
            }
          }
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(12, 159, 7, 7);
          screenGraphics.fillRect(113, 159, 7, 7);
          sprites[0].drawFrame(screenGraphics, 37 + (int)(animTick % 6L) / 2, 66, 159);
        }
      } catch (final Exception obj) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawChoose::" + obj);
        obj.printStackTrace();
      }
    }
	
    public final void handleSelect()
    {
      // Input is handled only after moveCursor reports the menu fully open, or when no menu is
      // animating.
      if (moveCursor(true)) {
        handleInput();
        if (mode == 2) {
          switch (itemOffset + selection) {
          case 80:
          case 89:
            if (chapter == 3) {
              startMessage(strings[lastWord >> 24 & 0xFF], 4);
            }
            setState2(28);
            break;
          case 81:
            setFlag(5, false);
            setState(32);
            needsRedraw = true;
            setState2(21);
            break;

          case 103:
            saveGame(2);
            saveGame(1);
            setState2(10);
            break;
          case 107:
            saveGame(2);
            saveGame(1);
            setState2(-1);
            break;
          case 111:
            // Cells are stored row by row, at index row * width + column.
            for (int n = 0; n < Board.width; n++) {
              for (int n2 = 0; n2 < Board.height; n2++) {
                if (Board.cells[n2 * Board.width + n] != 2)
                  updateCell(n, n2, 0, 2);
              }
            }
            deathState = 0;
            cursorY = cursorCol;
            moveTimer = cursorRow;
            resetCursor();
            // Pending matches are resolved only on the full-size board.
            if (!compactBoard && Board.matchCount > 0) {
              Board.resolveMatches();
            }
            gameOver = true;
            dragging = false;
            dirtyFlags[6] = false;
            setState(1);
            setFlag(7, false);
            setFlag(8, false);
            setState2(28);
            break;

          case 95:
            soundEnabled = (!soundEnabled);
            if (soundEnabled) {
              playSound(6);
            } else {
              stopSound();
            }
            // In step 4 the menu shows entries from 91 on shifted by one, so selection is moved
            // back one to match.
            if ((menuStep == 4) && (itemOffset + selection >= 91))
              selection -= 1;
            needsRedraw = true;
            saveGame(0);
            break;
          case 115:
            setFlag(6, false);
            saveGame(1);
            if ((chapter == 4) || (chapter == 5))
              cursor = 8;
            setState2(14);
            break;
          }
        }
        if (subState == 0) {
          drawInGameMenu();
        } else if (subState == 3) {
          maybeAutoAdvance();
          drawInGameConfirm();
        } else if (subState == 5) {
          if (activeEntry == 677380096)
            drawChooseControls(98, 101, 102);
          else if (activeEntry == -899612672)
            drawChooseControls(202, 200, 203);
          else {
            drawChoose();
          }
          if (menuStep >= 9) {
            // The choice is applied and saved only once, at step 9; later steps only run the
            // blinking confirmation.
            if (menuStep == 9) {
              switch (currentWord) {
              case 2457936:
                hintsEnabled2 = (selection == 0);
                dragging = false;
                break;
              case 2458192:
                hintsEnabled = (selection == 0);
                break;
              case 4555856:
                autoCheck = (selection / 2 == 0);
                autoFill = (selection % 2 == 0);
                break;
              case 6652752:
                level = selection;
                break;
              case 13993296:
                bombCount = (selection + 1);
                pickNextIndex();
              }
              saveGame(0);
            }
            menuStep = (byte)(menuStep + 1);
            // After step 39 the menu returns to where currentWord points: bits 8-11 give the
            // selection and bits 12-19 the menu, e.g. 2457936 (0x258150) gives selection 1 and
            // menu 88.
            if (menuStep > 39) {
              menuStep = 0;
              gameOver = true;
              redrawBoard(true);
              selection = (byte)(currentWord >> 8 & 0xF);
              setMenu(currentWord >> 12 & 0xFF);
              needsRedraw2 = true;
            }
          }
        }
      }
    }
	
    /**
     * colorIndex2 runs 0..4 as the menu open/close animation. Returns true once it is fully open
     * (opening) or fully closed (closing); otherwise it steps once, redraws and returns false.
     */
    public final boolean moveCursor(boolean flag)
    {
      if (subState == 0) {
        if (flag) {
          if (colorIndex2 == 0) {
            needsRedraw = true;
          }
          if (colorIndex2 >= 4) {
            return true;
          }
          colorIndex2++;
          if (colorIndex2 == 4) {
            needsRedraw = true;
          }
        } else {
          needsRedraw = true;
          if (colorIndex2 <= 0) {
            return true;
          }
          colorIndex2--;
          if (colorIndex2 == 0) {
            needsRedraw = true;
          }
        }
        drawInGameMenu();
        return false;
      }
      return true;
    }
	
    public final void drawInGameMenu()
    {
      try {
        if (needsRedraw) {
          if ((currentWord == 1349521160) || (currentWord == 1500836872)) {
            if (chapter == 3) {
              drawBackground();
            } else {
              drawSceneInfo();
            }
          } else if (currentWord == 1042288392) {
            updateLoadScreen();
          }
        }
        if ((needsRedraw) || (colorIndex2 > 0 && colorIndex2 < 4)) {
          // The clip grows with colorIndex2 around the screen centre, e.g. 2 gives a 66x88 window
          // from (33,44).
          final int n = 132 * colorIndex2 / 4;
          final int n2 = 176 * colorIndex2 / 4;
          screenGraphics.setClip(66 - n / 2, 88 - n2 / 2, n, n2);
          screenGraphics.setColor(16677665);
          screenGraphics.fillRect(11, 35, 109, 14);
          screenGraphics.setColor(12337664);
          screenGraphics.fillRect(11, 49, 109, 105 - 13);
          screenGraphics.setColor(16763411);
          for (int n3 = 0; n3 < 2; n3++) {
            screenGraphics.drawRect(11 + n3, 35 + n3, 109 - 2 * n3, 105 + 1 - 2 * n3);
          }
          screenGraphics.drawLine(11, 49, 120, 49);
          screenGraphics.fillRect(11, 53 + selection * 12, 109, 12);
          screenGraphics.setColor(16777215);
          screenGraphics.drawRect(13, 53 + selection * 12 - 1, 105, 13);
          // The low nibble of currentWord marks a menu with a title, read from the entry just
          // before dataIndex.
          if ((byte)(currentWord & 0xF) > 0) {
            sprites[6].drawString(screenGraphics, strings[stateWords[dataIndex - 1]], 66, 43, 3);
          }
          int n3 = 0;
          for (int n4 = 0; n4 < itemCount; n4++) {
            // n3 skips entries in the list for some menu steps, so item n4 reads
            // stateWords[itemOffset + n4 + n3].
            if (dataIndex == 79) {
              n3 = 0;
              if ((menuStep == 2) && (itemOffset + n4 >= 83)) {
                n3 = 1;
              } else if ((menuStep == 1) && (itemOffset + n4 >= 81))
                n3 = 2;
              else if ((menuStep == 5) && (itemOffset + n4 >= 81))
                n3 = 1;
              else if ((menuStep == 3) && (itemOffset + n4 >= 81)) {
                n3 = 3;
              }
            } else if ((dataIndex == 88) && (menuStep == 4) && (itemOffset + n4 >= 91))
            {
              n3 = 1;
            }
            // The top byte of each state word is the string index of its label.
            final int n6 = stateWords[itemOffset + n4 + n3] >> 24 & 0xFF;
            String s = strings[n6];
            // Label 46 gets the current sound state appended.
            if (n6 == 46) {
              s = s + (textIndex == 2 ? " : " : ": ") + strings[soundEnabled ? 200 : 201];
            }
            sprites[6].drawString(screenGraphics, s, 66, 53 + n4 * 12 + 6, 3);
          }
        }
        if (needsRedraw) {
          screenGraphics.setClip(0, 0, 132, 176);
          drawButtons(screenGraphics, null, strings[0], strings[1], 0);
        }
      } catch (final Exception obj) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameMenu::" + obj);
        obj.printStackTrace();
      }
    }
	
    public final void drawInGameConfirm() {
      try {
        if (needsRedraw) {
          drawBackground();
          // Clearing errorMessage on each full redraw keeps an old error out of the confirmation
          // box.
          errorMessage = null;
          if ((byte)(currentWord & 0xF) > 0) {
            startMessage(strings[stateWords[dataIndex - 1]], 6);
          }
        }
        drawMessageBox(7, 15, 118, 42, 4);
        drawButtons(screenGraphics, sprites[6], strings[12], strings[11], 0);
      } catch (final Exception obj) {
        System.out.println("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::" + obj);
        obj.printStackTrace();
      }
    }
	
    public final void handleInGameAction()
    {
      if (moveCursor(true)) {
        handleInput();
        if (mode == 2) {
          switch (itemOffset + selection) {
          case 62:
            setState2(34);
            break;
          case 63:
            backImage = null;
            selection = 7;
            setMenu(1);
            animationTimer = 18;
            setState2(12);
            needsRedraw2 = true;
            break;
          case 66:
            // The state is changed before the platform request, so a failing request is only
            // logged and the state change still holds.
            setState2(-1);
            try {
              ((MIDlet) GloftPKKR.instance).platformRequest(serverUrls[regionIndex]);
            } catch (final Exception obj) {
              System.out.println("\n!!!ERROR!!! cGame_Menu::Visit IGP URL::" + obj);
              obj.printStackTrace();
            }
          }
        }
        if (subState == 2) {
          updateLoadScreen();
        } else if (subState == 0) {
          drawInGameMenu();
        } else if ((subState == 3) && (needsRedraw)) {
          updateLoadScreen();
          redrawScreen(false);
        }
      }
    }
  }
