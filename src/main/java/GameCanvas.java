/*
 * Runs a two-stage side-scrolling platform game on a full-screen canvas as one state machine:
 * run() loops until exiting, executes the branch for the current gameState once per pass, then
 * sleeps toward a 140 ms frame period and calls repaint() and serviceRepaints(). paint() only
 * clears the screen, draws the soft-key bar in menu states and stores its Graphics in the graphics
 * field, which every drawing step in run() and the draw helpers then uses. Key events never act
 * directly: keyPressed, keyReleased and handleCommand set flags in keyStates or change gameState,
 * and the state branches poll and clear those flags. Every level object is a row of the shared
 * objects table, game-wide values sit in counters, and terrain comes from packed 4-bit maps read
 * through tileAt. States run in a fixed order: language choice (54–55), startup loading (0–5),
 * title and menus (6–11), stage loading (12–31), level setup (13, 33, 34), the level loop (37),
 * and the shutdown sequence (38–49).
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable because all game logic advances only inside run(), one state step per pass;
 * the canvas callbacks just record input and hand over the Graphics.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

	/**
	 * Sets fixed layout values and the language-menu data, then starts gameState at 54 so the
	 * first passes of run() show the language choice before any resource is loaded. objects gets
	 * 32 rows of 16 ints: row 0 is the player, row 1 the projectile, and rows 2–31 are filled by
	 * spawnObject.
	 */
	public GameCanvas(Start midlet)
	{
		tileSize       = 12;
		// bottomY is the screen height minus one 12 px tile; centerOnPlayer subtracts it from the
		// player's y when it derives cameraMinY.
		bottomY        = getHeight() - tileSize;
		canvasHeight   = Math.min(getHeight(), getHeight());
		cheatSequenceA = new int[] { 7, 5, 4, 7, 5, 3, 8, 3, 5 };
		cheatSequenceB = new int[] { 4, 6, 8, 4, 6, 2, 4, 2, 5, 3 };
		mapNodeIndex   = -1;
		titleImage     = null;
		titleBack      = null;
		titleFont      = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		menuIndex      = 0;
		languageNames  = new String[] { "English", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol", "Deutsch" };
		// Rows line up by index with languageNames, so state 55 can relabel the soft keys in
		// whichever language menuIndex currently highlights. Column 0 is the left label and column
		// 1 the right one; handleCommand matches column 0 by reference to detect the exit choice.
		softKeyLabels  = new String[][]
						{
							{ "EXIT", "SELECT" },
							{ "SORTIR", "CHOISIR" },
							{ "ESCI", "SELEZIONA" },
							{ "SALIR", "ELEGIR" },
							{ "BEENDEN", " W\u00c4HLEN" }
						};
		tile           = 0;
		// 54 is the language configuration state, the first one run() executes.
		gameState      = 54;
		hudFont        = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		hudHeight      = hudFont.getHeight();

		this.midlet = midlet;
		objects     = new int[32][16];

		// cheats only work within 60 days of the build time stamp
		if (currentTimeMillis() <= 1106845110000l || currentTimeMillis() - 1106845110000l > 1000l * 60 * 1440 * 60)
		{
			// The trial window is computed in long arithmetic (1000l * 60 * 1440 * 60 =
			// 5,184,000,000 ms, which would not fit in an int). A clock at or before the stamp
			// also counts as expired, and while expired both cheat updaters return at once.
			expired = true;
		}

		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// bodyFont is the same Font object as smallFont; paint sets it on each frame's Graphics
		// before run() draws text through it.
		bodyFont  = smallFont;
	}

	/**
	 * All timing goes through this one wrapper: frame pacing, the one-second intro wait, the
	 * five-second end screens and the cheat expiry check.
	 */
	private long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Forces the next in-game paint to fill the whole screen black before anything else is drawn.
	 */
	public void showNotify()
	{
		repaintAll = true;
	}

	/**
	 * Marks the canvas hidden so the level loop (state 37) switches to state 51 and pauses on its
	 * next pass. All key flags are cleared so a key that was held when the canvas lost focus is
	 * not read as still down later.
	 */
	public void hideNotify()
	{
		if (!hidden)
		{
			hidden = true;
		}

		clearKeys();
	}

	/**
	 * Resets all 17 key flags; menu states call it after reading input so each press is acted on
	 * in only one pass.
	 */
	public void clearKeys()
	{
		for (int i = 0; i < keyStates.length; i++)
		{
			keyStates[i] = false;
		}
	}

	/**
	 * Before a language is chosen this draws the whole language menu itself; afterwards it draws
	 * nothing of the game and only prepares the Graphics that run() draws into during its next
	 * pass.
	 */
	public void paint(Graphics g)
	{
		if (!started)
		{
			g.setFont(titleFont);

			// clear the background to dark red
			g.setColor(0x80, 0x14, 0x00);
			g.fillRect(0, 0, getWidth(), getHeight());

			int   incy          = titleFont.getHeight() + 2;
			// topY is the top of the list: it centres five rows plus one extra font height
			// vertically. E.g. with a 14 px font (incy 16) on a 128 px tall screen, (128 − 80 −
			// 14) / 2 = 17.
			int   topY          = (getHeight() - incy * languageNames.length - titleFont.getHeight()) / 2;
			int   highLightBarY = topY + menuIndex * incy;

			// draw red highlight bar at menuIndex, white text for the selected item and light red text for the others
			g.setColor(0xFF, 0x00, 0x00);
			g.fillRect(0, highLightBarY, getWidth(), incy);

			for (int i = 0; i < languageNames.length; i++)
			{
				g.setColor(0, 0, 0);
				// Each name is drawn twice, first in black one pixel down and right as a shadow,
				// then in the item colour at the exact position.
				g.drawString(languageNames[i], (getWidth() - titleFont.stringWidth(languageNames[i])) / 2 + 1, topY + incy * i + 1, 0);

				if (menuIndex == i)
				{
					g.setColor(0xFF, 0xFF, 0xFF);
				}
				else
				{
					g.setColor(0xFF, 0xA0, 0x80);
				}

				g.drawString(languageNames[i], (getWidth() - titleFont.stringWidth(languageNames[i])) / 2, topY + incy * i, 0);
			}

			drawSoftKeys(g);
		}
		else
		{
			// flashScreen is set by the cheat updaters; it fills one frame white and requests a
			// full black clear on the following paint.
			if (flashScreen)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());

				flashScreen = false;
				repaintAll  = true;
			}
			else
			{
				if (repaintAll)
				{
					repaintAll = false;

					// clear the background to black
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
				}

				// The soft-key bar is redrawn only in the main menu (8), control help (9), help
				// scroll (10), stage select (11) and paused (50) states.
				if (gameState == 8 || gameState == 11 || gameState == 9 || gameState == 10 || gameState == 50)
				{
					drawSoftKeys(g);
				}

				// Keeping g lets run() go on drawing with it after paint returns; textRenderer is
				// pointed at the same Graphics so its text lands on the same surface.
				graphics = g;
				graphics.setFont(bodyFont);

				if (textRenderer != null)
				{
					textRenderer.setGraphics(graphics);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Resets the view offsets and the clip region to the full display.
	////////////////////////////////////////////////////////////////////////////////////
	private void resetView()
	{
		// The final assignments overwrite the first two, so centerX and centerY end at 0 and every
		// draw offset that adds them is unshifted; the clip covers the full display.
		centerX    = (getWidth() - getWidth()) / 2;
		centerY    = (getHeight() - getHeight() - hudHeight) / 2;
		clipX      = 0;
		clipY      = 0;
		clipWidth  = getWidth();
		clipHeight = getHeight();
		viewX      = 0;
		viewY      = 0;
		centerX    = 0;
		centerY    = 0;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Loads the string resources for the language chosen at the start of the game.
	/////////////////////////////////////////////////////////////////////////////////
	private void loadLocale()
	{
		// The TextPainter starts on the current graphics; paint keeps it pointed at each new
		// Graphics through setGraphics.
		textRenderer = new TextPainter(graphics);

		StringTable table = null;

		// language must be 0–4, as set in state 55 from the chosen name; any other value leaves
		// table null and the field reads below would throw.
		switch (language)
		{
		case 0:
			table = new EnglishStrings();

			break;

		case 1:
			table = new FrenchStrings();

			break;

		case 2:
			table = new ItalianStrings();

			break;

		case 3:
			table = new SpanishStrings();

			break;

		case 4:
			table = new GermanStrings();

			break;

		default:
			break;
		}

		// The names cross over: localeStrings takes the table's menuLabels, menuStrings its
		// messages and menuItems its controlHelp. The label fields below are then the exact String
		// objects from localeStrings, which matters because handleCommand compares labels by
		// reference.
		localeStrings = table.menuLabels;
		menuStrings   = table.messages;
		scrollText    = table.guideText;
		hudStrings    = table.hudMessages;
		menuItems     = table.controlHelp;

		labelWhip     = localeStrings[5];
		labelAlt      = localeStrings[6];
		labelExit     = localeStrings[0];
		labelBack     = localeStrings[1];
		labelEnd      = localeStrings[4];
		labelNext     = localeStrings[7];
		labelSoundOn  = localeStrings[2];
		labelSoundOff = localeStrings[3];
		labelSelect   = localeStrings[8];
	}

	// releases the sprites from clearIndex up to the given limit
	private void loadSpritesUpTo(int limit)
	{
		// Only nulls sprite slots from clearIndex up to limit so those images can be collected.
		// clearIndex persists between calls, letting states 15–21 and 40–47 free the array ten
		// slots per pass; System.gc() runs on every third slot (0, 3, 6 …).
		while (clearIndex < limit)
		{
			sprites[clearIndex] = null;

			if (clearIndex % 3 == 0)
			{
				System.gc();
			}

			clearIndex++;
		}
	}

	/**
	 * Each pass first clears the screen to black through the stored Graphics once the language is
	 * chosen, then runs one state branch; most branches set the next gameState, so loading and
	 * setup advance one step per frame with a redrawn progress bar in between.
	 */
	public void run()
	{
		while (!exiting)
		{
			// clear the background to black
			if (graphics != null && started)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), getHeight());
			}

			switch (gameState)
			{
			case 0:
				repaint();
				serviceRepaints();

				while (graphics == null) ;

				try
				{
					copyrightImage = Image.createImage("/copyright.png");
				} catch (Exception e)
				{
				}

				gameState = 1;

				break;

			case 1:
			{
				resetView();

				gameState = 2;
			}

			break;

			case 2:
			{
				// Strings must be loaded before drawLoadingScreen, which reads menuStrings.
				loadLocale();
				drawLoadingScreen(0);
				gameState = 3;
			}

			break;

			case 3:    // create the text scrolling drawer
			{
				// The help text box fills the screen above the soft-key bar: full width less one
				// pixel, height canvasHeight − hudHeight (centerY is 0 after resetView).
				scroller = new TextBox(textRenderer, scrollText, (1 + centerX), 0, getWidth() - 1, canvasHeight - hudHeight + centerY * 2, null, null, true);

				gameState = 4;

				drawLoadingScreen(20);
			}

			break;

			case 4:    // create the sound player
			{
				// The sound player gets the six byte sequences with their sample rates; the number
				// later passed to playLooped or playOnce selects one of them.
				soundPlayer = new SoundPlayer(this, soundData, sampleRates);

				gameState = 5;

				drawLoadingScreen(40);
			}

			break;

			case 5:    // create the image store, and load the highscore and sound state from RMS.
			{
				// sprites is only an array of 83 empty slots here; state 22 replaces it with the
				// stage's images from imageStore.createImages.
				imageStore = new ImageStore(resourcePaths, this);
				sprites    = new Image[83];

				// counters[1] starts at 5000 so a stored record lower than that, or a missing one
				// (which reads as 0), never lowers the shown high score.
				counters[ 1 ] = 5000;    // highscore

				int x = 0;

				if ((x = loadOrSaveInt(true, "HISCORE", 0)) > counters[ 1 ])
				{
					counters[ 1 ] = x;    // highscore
				}

				// A stored SOUND value of 1 starts the player muted; every toggle writes 1 when
				// paused and 0 otherwise.
				soundPlayer.setPaused(loadOrSaveInt(true, "SOUND", 0) != 0);

				gameState = 6;

				drawLoadingScreen(60);
			}

			break;

			case 6:    // show the title page
			{
				// mapNodeIndex −1 tells state 34 that the next section entry is the first of the
				// stage; lives are reset to 3 for a new game.
				mapNodeIndex = -1;
				lives        = 3;
				respawning   = false;

				try
				{
					titleImage = Image.createImage("/title.png");
					titleBack  = Image.createImage("/title_back.png");
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				lineHeight = textRenderer.getFontHeight();
				// The first menu row sits one line plus 3 px below the top, under the title line
				// drawn at y 2.
				menuRowY   = 2 + lineHeight + 1;
				titleY     = 0;

				SoftKeys.setSoftKeys(this, " ", " ");

				// objects[0][15] still holds the score of the last game; when it beats the high
				// score it is saved, as a 16-bit value that wraps above 65535 (see loadOrSaveInt).
				if (objects[0][15] > counters[ 1 ])
				{
					counters[ 1 ] = objects[0][15];    // highscore

					loadOrSaveInt(false, "HISCORE", counters[ 1 ]);
				}

				gameState = 7;

				clearKeys();
			}

			break;

			case 7:
				drawTitle();

				break;

			case 8:
				drawMainMenu();

				break;

			case 9:
				drawControlHelp();

				break;

			case 10:
				drawHelpScroll();

				break;

			case 11:
				drawStageSelect();

				break;

			case 12:    // level intro screen
			{
				// Entering a level clears hidden and paused so a hide or pause from an earlier
				// attempt does not carry over.
				hidden = false;
				paused = false;

				graphics.setColor(0xffffff);
				textRenderer.drawString(hudStrings[5] + (stage + 1), getWidth() / 2 + centerX, getHeight() / 3 + centerY, Graphics.TOP | Graphics.HCENTER);
				textRenderer.drawString(hudStrings[8] + lives, getWidth() / 2 + centerX, getHeight() / 2 + centerY, Graphics.TOP | Graphics.HCENTER);

				// timerStart 0 means the wait has not begun: the first pass stamps it, and after
				// 1000 ms the state moves on and zeroes it again for the next timed screen.
				if (timerStart == 0)
				{
					SoftKeys.setSoftKeys(this, " ", " ");

					timerStart = currentTimeMillis();
				}

				if (currentTimeMillis() - timerStart > 1000)    // wait a second before continuing
				{
					timerStart = 0;
					gameState  = 14;
				}
			}

			break;

			case 13:
			{
				// Per-stage tables: runOffsets and attackFrames give the sprite drawn 12 px above
				// the player's base sprite when moving or attacking, spriteIndex gives that base
				// sprite per animation state (row 0–6) and frame (column 0–3), levelMapA–C are the
				// three map sections and spawnTable lists hidden item positions per section.
				if (stage == 0)
				{
					runOffsets = new int[]
								{
								38, 40, 42, 40
								};
					attackFrames = new int[]
								{
								50, 52
								};
					spriteIndex = new int[][]
								{
									{ 54, 54, 54, 54 },
									{ 54, 56, 58, 56 },
									{ 60, 60, 60, 60 },
									{ 62, 56, 62, 56 },
									{ 64, 56, 64, 56 },
									{ 60, 60, 54, 54 },
									{ 64, 64, 46, 46 }
								};
					// Each map section is 10 rows of 9 ints; tileAt unpacks eight 4-bit tiles from
					// every int, giving 72 columns of 12 px, i.e. 864 px across and 120 px down.
					levelMapA = new int[][]
								{
									{ 0, 0, 0, 0, 0, 0, 0, 0, 1 },
									{ 0, 0, 0, 64, 0, 0, 0, 0, 1 },
									{ 0, 0, 0, 2560, 0, 0, 0, 0, 0 },
									{ 0, 0, 64, 2167057, 805306368, 0, 0, 0, 0 },
									{ 0, 4194304, 10, 33554432, 50593792, 0, 0, 135441, 286331153 },
									{ 0, 0, 8465, 268435456, 3186688, 0, 0, 2097152, 1 },
									{ 0, 1126400, 131072, 4, 69904, 1024, 1024, 33554432, 1 },
									{ 1024, 768, 1075838976, 16384, 67108864, 0, 0, 536870912, 4194305 },
									{ 0, 48, 33554432, 0, 0, 0, 2, 0, 1 },
									{ 286331153, 286331153, 286331153, 286331153, 286331153, 286331153, 286331153, 286331153, 286331153 }
								};
					levelMapB = new int[][]
								{
									{ 268435456, 0, 0, 272, 0, 0, 0, 0, 1 },
									{ 268435456, 0, 0, 272, 0, 0, 0, 0, 1 },
									{ 0, 262144, 0, 262144, 0, 0, 0, 0, 720897 },
									{ 0, 0, 262144, 0, 0, 0, 1024, 1073741824, 1 },
									{ 286261248, 69905, 285212672, 17895697, 268451904, 0, 0, 0, 1 },
									{ 268435456, 69905, 1118483, 4368, 0, 0, 2167059, 0, 8465 },
									{ 268505392, 69905, 0, 805306640, 69907, 0, 33554432, 805306368, 131073 },
									{ 268435459, 69905, 67108864, 50594064, 1073741824, 805306368, 536887296, 50331712, 2097217 },
									{ 268435456, 805376273, 0, 3146000, 0, 50331650, 0, 3145728, 33554433 },
									{ 286462225, 286331153, 288428305, 286331153, 286331153, 286331153, 286331153, 286331153, 286331153 }
								};
					levelMapC = new int[][]
								{
									{ 268447744, 0, 196608, 256, 0, 0, 0, 0, 0 },
									{ 268436224, 0, 12288, 256, 0, 0, 0, 0, 0 },
									{ 268435504, 0, 768, 16640, 0, 0, 0, 0, 0 },
									{ 272630033, 0, 67108912, 256, 0, 0, 0, 0, 0 },
									{ 268435456, 0, 3, 256, 0, 0, 0, 0, 0 },
									{ 286331153, 285217024, 285217041, 285212928, 0, 0, 0, 0, 0 },
									{ 0, 0, 0, 1073742080, 0, 0, 0, 0, 0 },
									{ 0, 0, 0, 4352, 0, 0, 0, 0, 0 },
									{ 0, 0, 1, 286331136, 0, 0, 0, 0, 0 },
									{ 0, 0, 0, 0, 0, 0, 0, 0, 0 }
								};
					// Stage 0 uses two rows per map section: the tile columns of hidden
					// containers, then the item each releases, matched by position in spawnObject.
					// E.g. section 0: the container at column 10 (x 120) releases item 2.
					spawnTable = new int[][]
								{
									{ 10, 16, 30, 66 },
									{ 2, 9, 3, 11 },
									{ 19, 11, 56, 70 },
									{ 11, 12, 3, 9 },
									{ 2, 17, 24, 28 },
									{ 11, 9, 11, 11 }
								};
				}
				else if (stage == 1)
				{
					runOffsets = new int[]
								{
								44, 46, 48, 46
								};
					attackFrames = new int[]
								{
								56, 58
								};
					spriteIndex = new int[][]
								{
									{ 60, 60, 60, 60 },
									{ 60, 62, 64, 62 },
									{ 66, 66, 66, 66 },
									{ 68, 62, 68, 62 },
									{ 70, 62, 70, 62 },
									{ 66, 66, 60, 60 },
									{ 70, 70, 52, 52 }
								};
					levelMapA = new int[][]
								{
									{ 268435456, 0, 0, 0, 0, 0, 0, 16, 131073 },
									{ 268435456, 0, 0, 0, 0, 0, 0, 27, 2097153 },
									{ 268460032, 0, 0, 0, 0, 17825792, 0, 26, 33555457 },
									{ 341835872, 67108928, 16384, 4194368, 4194368, 17891328, 0, 16, 536870913 },
									{ 269418496, 0, 0, 0, 0, 17829889, 0, 17, 286261249 },
									{ 268435456, 0, 0, 0, 0, 17825792, 1114112, 16, 135441 },
									{ 268464128, 17895697, 286331153, 286331153, 286330880, 17825792, 16, 20, 2097153 },
									{ 286331153, 285212672, 0, 0, 0, 17825792, 0, 16777472, 33554497 },
									{ 268435456, 0, 0, 0, 529, 286261248, 0, 256, 536870913 },
									{ 268435456, 0, 0, 0, 8192, 17825792, 0, 273, 286331153 }
								};
					levelMapB = new int[][]
								{
									{ 268566528, 0, 0, 0, 17, 0, 0, 0, 1 },
									{ 270532608, 0, 0, 0, 17, 0, 0, 0, 1 },
									{ 286261252, 1024, 67108928, 16384, 67108881, 4194304, 262144, 1073742848, 4194369 },
									{ 268435466, 69632, 0, 0, 0, 0, 40960, 0, 1 },
									{ 268500992, 0, 0, 0, 0, 0, 0, 0, -1610612735 },
									{ 286331153, 286261521, 286331153, 286331153, 286331153, 268435729, 268505361, 268435456, 1 },
									{ 268435456, 0, 0, 0, 17, 1, 268435473, 1116673, 286261249 },
									{ 268435456, 0, 0, 0, 17, 69633, 268435473, 1, 268435457 },
									{ 268435456, 0, 0, 0, 17, 1, 268435473, 4369, 268570897 },
									{ 268435456, 0, 0, 0, 17, 1, 268435473, 1, 270532609 }
								};
					levelMapC = new int[][]
								{
									{ 268435456, 0, 53248, 0, 537985024, 0, 0, 0, 1 },
									{ 268435456, 0, 0, 2, 1114112, 0, 0, 0, 41025 },
									{ 268435456, 0, 219222289, 286331153, 286326784, 0, 262144, 167772160, 17825793 },
									{ 268435456, 4194304, 0, 0, 1114112, 0, 0, 0, 268505361 },
									{ 268435456, 0, 285212672, 0, 0, 286331136, 268505344, 17895696, 1 },
									{ 285212672, 529, 14680078, 0, 0, 0, 0, 0, 1025 },
									{ 268435456, 8192, 0, 1024, 286331153, 0, 0, 1, 268435457 },
									{ 269221889, 268566528, 0, 0, 286326784, 0, 0, 0, 1 },
									{ 286331153, 286331153, 286331153, 286261248, 286326784, 0, 69888, 286331153, 286331153 },
									{ 268435456, 0, 0, 1118481, 286326784, 554766337, 268435456, 0, 1 }
								};
					// Stage 1 uses three rows per section: tile column, item type, and the sprite
					// index the released item shows.
					spawnTable = new int[][]
								{
									{ 9, 20, 98, 70 },
									{ 9, 11, 11, 6 },
									{ 34, 36, 36, 79 },
									{ 7, 13, 56, 70 },
									{ 9, 11, 11, 9 },
									{ 34, 36, 36, 34 },
									{ 10, 29, 51, 70 },
									{ 11, 9, 4, 12 },
									{ 36, 34, 75, 37 }
								};
				}

				// State 33 then resets the player and counters for the stage just prepared.
				gameState = 33;
			}

			break;

			case 14:    // loading a level
			{
				// lastStage holds the stage whose images are loaded. Replaying the same stage
				// reuses them and goes straight to 13; if another stage was loaded its sprites are
				// first released over states 15–21; on the very first load (−1) nothing needs
				// releasing and 22 follows.
				if (lastStage != stage)
				{
					if (lastStage != -1)
					{
						drawStageLoading(0);

						clearIndex = 0;    // sprite release index

						loadSpritesUpTo(10);
						gameState = 15;
					}
					else
					{
						gameState = 22;
					}
				}
				else
				{
					gameState = 13;
				}
			}

			break;

			case 15:
			{
				// States 15–21 each redraw the bar a step further and free ten more sprite slots;
				// state 21 frees whatever remains up to sprites.length.
				drawStageLoading(5);
				loadSpritesUpTo(20);

				gameState = 16;
			}

			break;

			case 16:
			{
				drawStageLoading(10);
				loadSpritesUpTo(30);

				gameState = 17;
			}

			break;

			case 17:
			{
				drawStageLoading(15);
				loadSpritesUpTo(40);

				gameState = 18;
			}

			break;

			case 18:
			{
				drawStageLoading(20);
				loadSpritesUpTo(50);

				gameState = 19;
			}

			break;

			case 19:
			{
				drawStageLoading(25);
				loadSpritesUpTo(60);

				gameState = 20;
			}

			break;

			case 20:
			{
				drawStageLoading(30);
				loadSpritesUpTo(70);

				gameState = 21;
			}

			break;

			case 21:
			{
				drawStageLoading(35);
				loadSpritesUpTo(sprites.length);

				gameState = 22;
			}

			break;

			case 22:
				drawStageLoading(40);
				// createImages supplies the new stage's array; states 23–30 then call loadImages
				// with growing numbers (15, 30 … 106), spreading the work over eight passes with a
				// redrawn progress bar between each.
				sprites   = imageStore.createImages(stage);
				gameState = 23;

				break;

			case 23:
				drawStageLoading(45);
				imageStore.loadImages(sprites, 15);

				gameState = 24;

				break;

			case 24:
				drawStageLoading(50);
				imageStore.loadImages(sprites, 30);

				gameState = 25;

				break;

			case 25:
				drawStageLoading(55);
				imageStore.loadImages(sprites, 45);

				gameState = 26;

				break;

			case 26:
				drawStageLoading(60);
				imageStore.loadImages(sprites, 60);

				gameState = 27;

				break;

			case 27:
				drawStageLoading(65);
				imageStore.loadImages(sprites, 75);

				gameState = 28;

				break;

			case 28:
				drawStageLoading(70);
				imageStore.loadImages(sprites, 90);

				gameState = 29;

				break;

			case 29:
				drawStageLoading(72);
				imageStore.loadImages(sprites, 100);

				gameState = 30;

				break;

			case 30:
				drawStageLoading(76);
				imageStore.loadImages(sprites, 106);

				gameState = 31;

				break;

			case 31:
				// Recording the stage here is what lets state 14 skip the whole reload when the
				// same stage is started again.
				lastStage = stage;

				imageStore.finishLoading(sprites);
				drawStageLoading(80);

				gameState = 13;

				break;

			case 33:
			{
				// The clock counts passes of the level loop, one per pass; the HUD shows it
				// divided by 10, so 3000 reads T:300 and lasts about 420 s at one pass per 140 ms.
				counters[10] = 3000;    // level time counter
				counters[11] = 0;       // scroll offset

				counters[ 9 ] = 0;      // map section
				counters[13]  = -1;     // attack timer, < 0 == inactive
				counters[14]  = 0;      // set when a projectile was thrown in this attack
				counters[ 8 ] = 0;      // boss fight flag
				counters[12]  = 5;      // projectiles left
				counters[15]  = 64;     // boss energy bar

				// Rows 0 and 1 must be marked occupied (types 1 and 2) before any spawnObject
				// call, because spawnObject takes the first row whose type is 0.
				objects[0][0] = 1;    // object type
				objects[0][1] = 1;    // avatar
				objects[0][2] = 0;    // animation state
				objects[0][11] = 0;
				objects[0][12] = 64;  // energy

				if (stage == 0)
				{
					objects[0][3] = 0;    // x
					objects[0][4] = 108;  // y
				}
				else if (stage == 1)
				{
					objects[0][3] = 756;    // x
					objects[0][4] = 108;    // y
				}

				objects[0][7]  = 0;     // xvel
				objects[0][8]  = 0;     // yvel
				objects[0][5]  = 12;    // avatar bounds
				objects[0][6]  = 24;    // avatar bounds
				objects[0][9]  = 0;     // direction
				objects[0][14] = 0;     // hit timer
				objects[0][13] = 0;     // level complete timer

				// The score is kept when this setup follows a lost life (respawning) or the move
				// to the next stage (restartPending); only a start from stage select zeroes it.
				if (!respawning && !restartPending)
				{
					objects[0][15] = 0;    // score
				}

				restartPending = false;

				// objects[1][1] 0 means no projectile type has been collected yet; throwing
				// requires it to be non-zero.
				objects[1][0] = 2;    // projectile object
				objects[1][1] = 0;
				objects[1][2] = 0;

				if (stage == 0)
				{
					// counters[4] records the current sound: 0 and 4 are the stage tunes, 1 is
					// played on death, 2 on completion, 3 for the boss, and −1 marks sound
					// stopped.
					counters[4] = 0;
				}
				else if (stage == 1)
				{
					counters[4] = 4;
				}

				try
				{
					soundPlayer.playLooped(counters[4], true);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}

				gameState = 34;

				break;
			}

			case 34:    // update scroller offset, initialize level objects
			{
				if (stage == 0)
				{
					// Rows 2–31 are emptied so every enemy and container is rebuilt from the map
					// of the section being entered.
					for (index = 2; index < 32; index++)
					{
						objects[index][0] = 0;
					}

					// { entry x, entry y, restart x, restart y, restart direction, map section }
					int[][] positions = new int[][]
												{
													{ 0, 108, 0, 108, 0, 0 },
													{ 0, 48, 0, 48, 0, 1 },
													{ 39, 117, 0, 48, 0, 1 },
													{ 45, 3, 72, 36, 0, 2 },
													{ 225, 3, 206, 60, 1, 2 },
													{ 219, 117, 204, 108, 0, 1 }
												};

					if (respawning)
					{
						// After a death the player returns to the restart point of the last node
						// reached, with its facing direction and map section.
						respawning = false;

						// reset avatar x,y
						objects[0][3] = positions[mapNodeIndex][2];    // x
						objects[0][4] = positions[mapNodeIndex][3];    // y
						objects[0][9] = positions[mapNodeIndex][4];    // direction
						counters[9]   = positions[mapNodeIndex][5];    // map section
					}
					else if (skipRequested)
					{
						// With the skip flag set each request advances the node: from 1 or 3 by
						// two (to 3 or 5), from 5 back to 0, otherwise by one, placing the player
						// at that node's restart point.
						if (mapNodeIndex != 1 && mapNodeIndex != 3)
						{
							if (mapNodeIndex == 5)
							{
								mapNodeIndex = 0;
							}
							else
							{
								mapNodeIndex++;
							}
						}
						else
						{
							mapNodeIndex += 2;
						}

						// reset avatar x,y
						objects[0][3] = positions[mapNodeIndex][2];    // x
						objects[0][4] = positions[mapNodeIndex][3];    // y
						objects[0][9] = positions[mapNodeIndex][4];    // direction
						counters[9]   = positions[mapNodeIndex][5];    // map section

						skipRequested = false;
					}
					else
					{
						// On a normal section change the next node depends on the current one and,
						// for nodes 3–5, on which side of that node's entry x the player left
						// from. E.g. at node 3 (entry x 45) leaving with x 60 selects node 5, with
						// x 30 node 2.
						if (mapNodeIndex == -1)
						{
							mapNodeIndex++;
						}
						else if (mapNodeIndex == 0)
						{
							mapNodeIndex++;
						}
						else if (mapNodeIndex == 1)
						{
							mapNodeIndex += 2;
						}
						else if (mapNodeIndex == 2)
						{
							mapNodeIndex += 1;
						}
						else if (mapNodeIndex == 3)
						{
							if (objects[0][3] > positions[mapNodeIndex][0])
							{
								mapNodeIndex += 2;
							}
							else
							{
								mapNodeIndex -= 1;
							}
						}
						else if (mapNodeIndex == 4)
						{
							// Nodes 4 and 5 test the player's right edge (x + 24) against the
							// entry x instead of the left edge.
							if (objects[0][3] + 24 < positions[mapNodeIndex][0])
							{
								mapNodeIndex -= 2;
							}
							else
							{
								mapNodeIndex += 1;
							}
						}
						else if (mapNodeIndex == 5)
						{
							if (objects[0][3] + 24 < positions[mapNodeIndex][0])
							{
								mapNodeIndex -= 2;
							}
							else
							{
								mapNodeIndex -= 1;
							}
						}

						// reset avatar x,y
						objects[0][3] = positions[mapNodeIndex][0];    // x
						objects[0][4] = positions[mapNodeIndex][1];    // y
						counters[9]   = positions[mapNodeIndex][5];    // map section
					}

					// re-center game canvas and reinitialize all moving objects
					counters[11] = (objects[0][3] - 54);

					// The scroll offset keeps the player 54 px from the left of the 120 px view,
					// clamped to 0..744 because 744 + 120 = 864 is the map width. E.g. player x
					// 300 gives offset 246, x 20 gives 0.
					if (counters[11] < 0)
					{
						counters[11] = 0;
					}
					else if (counters[11] > 744)
					{
						counters[11] = 744;
					}

					objects[1][2] = 0;    // projectile inactive

					// Scans all 72 × 10 tiles of the entered section: values 9 and up spawn
					// definition tile − 9, and tile 4 is treated as 9, so both produce definition
					// 0, the hidden container.
					for (index = 0; index < 72; index++)
					{
						for (offset = 0; offset < 10; offset++)
						{
							tile = tileAt(index * 12, offset * 12);

							if (tile >= 9 || tile == 4)
							{
								if (tile == 4)
								{
									tile = 9;
								}

								spawnObject(tile - 9, index * 12, offset * 12);
							}
						}
					}
				}
				else if (stage == 1)
				{
					for (index = 2; index < 32; index++)
					{
						objects[index][0] = 0;
					}

					int[][] positions = new int[][]
												{
													// { map section, exit state, next map section, entry x, entry y, restart x, restart y }
													{ 1, 4, 0, 807, 3, 756, 108 },
													{ 0, 3, 1, 789, 117, 822, 96 },
													{ 1, 3, 2, 474, 117, 498, 108 },
													{ 2, 4, 1, 39, 3, 30, 36 },
													{ 2, 3, 0, 429, 117, 462, 96 },
													{ 0, 4, 2, 387, 3, 366, 24 }
												};

					if (respawning)
					{
						// On respawn the player returns to the node's restart x and y, and the
						// section comes from lastSection, which holds the section number saved at
						// the last entry.
						respawning = false;

						// reset avatar x,y
						objects[0][3] = positions[mapNodeIndex][5];    // x
						objects[0][4] = positions[mapNodeIndex][6];    // y
						counters[9]   = lastSection;
					}
					else
					{
						if (!skipRequested)
						{
							// Finds the row whose section and required climb state (3 for leaving
							// at the top, 4 at the bottom) match how the player left; its next
							// section and entry point become current. If no row matches, section
							// and position stay unchanged.
							for (index = 0; index < 6; index++)
							{
								if (counters[9] == positions[index][0] && objects[0][2] == positions[index][1])
								{
									if (mapNodeIndex != index)
									{
										mapNodeIndex = index;
									}

									counters[9]   = positions[index][2];
									objects[0][3] = positions[index][3];    // x
									objects[0][4] = positions[index][4];    // y

									break;
								}
							}
						}
						else
						{
							// The skip flag advances the node, passing over 3 and wrapping 5 to 0,
							// and places the player at that node's restart point in its target
							// section.
							skipRequested = false;
							mapNodeIndex++;

							if (mapNodeIndex == 3)
							{
								mapNodeIndex++;
							}
							else if (mapNodeIndex == 5)
							{
								mapNodeIndex = 0;
							}

							counters[9]   = positions[mapNodeIndex][2];
							objects[0][3] = positions[mapNodeIndex][5];    // x
							objects[0][4] = positions[mapNodeIndex][6];    // y
						}

						if (mapNodeIndex < 0)
						{
							mapNodeIndex = 0;
						}

						lastSection = counters[9];
					}

					// re-center game canvas and reinitialize all moving objects
					objects[1][2] = 0;
					counters[11] = (objects[0][3] - 54);

					if (counters[11] < 0)
					{
						counters[11] = 0;
					}
					else if (counters[11] > 744)
					{
						counters[11] = 744;
					}

					for (index = 0; index < 72; index++)
					{
						for (offset = 0; offset < 10; offset++)
						{
							tile = tileAt(index * 12, offset * 12);

							if (tile >= 9 || tile == 4)
							{
								if (tile == 4)
								{
									tile = 9;
								}

								tile = spawnObject(tile - 9, index * 12, offset * 12);

								// Stage 1 adjusts two kinds right after spawning: id 19 is nudged
								// 8 px right and 6 px down from its tile, and id 16 stores x + 120
								// in field 13 as the x the player must be left of before it
								// activates.
								if (objects[tile][1] == 19)
								{
									objects[tile][3] += 8;
									objects[tile][4] += 6;
								}
								else if (objects[tile][1] == 16)
								{
									objects[tile][13] = objects[tile][3] + 120;
								}
							}
						}
					}
				}

				// In the level these soft keys map through handleCommand to keyStates 11 and 10,
				// the throw and attack flags.
				SoftKeys.setSoftKeys(this, labelAlt, labelWhip);

				// Sets both camera offsets at once so the view does not ease in from a stale
				// position after a section change.
				centerOnPlayer();

				// hudIconX is the x of the projectile box in the HUD; bgOffset −60 restarts the
				// background tiling cycle.
				hudIconX = 66;
				bgOffset = -60;

				gameState = 37;

				clearKeys();
			}

			break;

			case 35:    // completed level
			{
				if (stage < 1)
				{
					stage++;
					mapNodeIndex   = -1;
					restartPending = true;
					gameState      = 12;
				}
				else
				{
					gameState = 36;
				}
			}

			break;

			case 36:    // game complete
			{
				if (timerStart == 0)
				{
					timerStart = currentTimeMillis();

					SoftKeys.setSoftKeys(this, " ", " ");
				}

				graphics.setColor(0xffffff);

				int yy = 2;
				textRenderer.drawString(hudStrings[0], getWidth() / 2 + centerX, yy, Graphics.TOP | Graphics.HCENTER);
				textRenderer.drawString(hudStrings[3], getWidth() / 2 + centerX, yy + textRenderer.getFontHeight(), Graphics.TOP | Graphics.HCENTER);
				textRenderer.drawString(hudStrings[7] + objects[0][15], getWidth() / 2 + centerX, yy + textRenderer.getFontHeight() * 2 + 5, Graphics.TOP | Graphics.HCENTER);
				textRenderer.drawString(hudStrings[1], getWidth() / 2 + centerX, yy + textRenderer.getFontHeight() * 3 + 5, Graphics.TOP | Graphics.HCENTER);

				if (currentTimeMillis() - timerStart > 5000)    // wait five seconds before continuing
				{
					timerStart = 0;

					gameState = 6;
				}
			}

			break;

			case 37:    // level loop
			{
				// Hiding switches to state 51 on the next pass, but this pass still runs fully.
				if (hidden)
				{
					gameState = 51;
				}

				soundPlayer.updateLoop();

				// The clock stops as soon as the level-complete timer has started.
				if (counters[10] > 0 && objects[0][13] <= 0)    // level counter
				{
					counters[10]--;
				}

				// reset clip region to that of the entire canvas
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);

				// camera tracking logic
				if (objects[0][4] >= 0 && objects[0][4] <= 120)
				{
					// Target vertical scroll by player row: rows 0–4 keep the view at the top,
					// each lower row shifts it up 12 px, capped at −60 from row 9, the same
					// mapping as updateScrollY.
					int t = objects[0][4] / 12;

					if (t <= 4)
					{
						cameraMinY = 0;
					}
					else if (t == 5)
					{
						cameraMinY = -12;
					}
					else if (t == 6)
					{
						cameraMinY = -24;
					}
					else if (t == 7)
					{
						cameraMinY = -36;
					}
					else if (t == 8)
					{
						cameraMinY = -48;
					}
					else if (t >= 9)
					{
						cameraMinY = -60;
					}

					// ease toward the target when within 27 pixels, otherwise snap to it
					if (scrollY <= cameraMinY + 27 && scrollY >= cameraMinY - 27)
					{
						// Easing moves 3 px per pass, e.g. from 0 to a target of −12 takes four
						// passes.
						if (scrollY > cameraMinY)
						{
							scrollY -= 3;
						}
						else if (scrollY < cameraMinY)
						{
							scrollY += 3;
						}
					}
					else
					{
						scrollY = cameraMinY;
					}
				}

				// objects[0][3] − counters[11] is the player's x within the view. When it changes
				// while the player is inside the bands tested below, scrollX moves by the opposite
				// amount, and scrollX is never allowed above 0.
				if (lastPlayerX != (objects[0][3] - counters[11]))
				{
					if ((objects[0][3] - counters[11]) != 54)
					{
						if ((objects[0][3] - counters[11]) > (getWidth() / 2 - 12) && (objects[0][3] - counters[11]) < 54)
						{
							scrollX -= (objects[0][3] - counters[11]) - lastPlayerX;
						}

						if ((objects[0][3] - counters[11]) > (getWidth() / 2 - 12) && (objects[0][3] - counters[11]) < (120 - getWidth() / 2 - 12) && (objects[0][3] - counters[11]) > 54)
						{
							scrollX -= (objects[0][3] - counters[11]) - lastPlayerX;
						}

						if (scrollX > 0)
						{
							scrollX   = 0;
							playerDir = 0;
						}
					}

					lastPlayerX = (objects[0][3] - counters[11]);
				}

				// When the player turns while at the centre column (screen x 54), scrollX shifts
				// 12 px so the view leads in the new facing direction.
				if (playerDir != objects[0][9] && (objects[0][3] - counters[11]) == 54)    // player turns
				{
					playerDir = objects[0][9];

					if (playerDir == 1)
					{
						scrollX += 12;
					}
					else
					{
						scrollX -= 12;
					}
				}

				// The background moves only while the camera is following (screen x exactly 54)
				// and the player's world x changed. Moving right it steps 0, −1 … −59 and then
				// (−60 % −60) = 0 again; moving left it steps up to −1 and then jumps to −60.
				// Copies at offset, +60 and +120 always cover the 120 px view.
				if (prevPlayerX != objects[0][3] && (objects[0][3] - counters[11]) == 54)
				{
					if (prevPlayerX < objects[0][3])
					{
						bgOffset = (bgOffset - 1) % -60;
					}

					if (prevPlayerX > objects[0][3])
					{
						bgOffset = (bgOffset + 1 < 0) ? (bgOffset + 1) : -60;
					}

					prevPlayerX = objects[0][3];
				}

				// render background sprites
				graphics.drawImage((stage == 0 ? sprites[78] : sprites[82]), bgOffset + centerX + scrollX, centerY + scrollY, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage((stage == 0 ? sprites[78] : sprites[82]), bgOffset + centerX + scrollX + 60, centerY + scrollY, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage((stage == 0 ? sprites[78] : sprites[82]), bgOffset + centerX + scrollX + 120, centerY + scrollY, Graphics.TOP | Graphics.LEFT);

				// draw ground
				for (index = 0; index < 10; index++)
				{
					for (offset = 0; offset < 11; offset++)
					{
						// Eleven columns are drawn, one more than 120 / 12, because a partly
						// scrolled view shows parts of 11 tiles; xc subtracts counters[11] % 12
						// for the sub-tile shift. E.g. offset 246 puts the first column at x −6.
						tile = tileAt(counters[11] + offset * 12, index * 12);

						int xc = offset * 12 - (counters[11]) % 12;
						int yc = index * 12;

						// Tile 1 is solid ground. Tiles 2 and 3 are drawn as two 6 px sprites
						// placed diagonally, stepping up to the right for 2 and down to the right
						// for 3. Tile 6 is drawn only in stage 1; tiles 4 and 9 and up became
						// objects and draw nothing here.
						if (tile == 1)
						{
							graphics.drawImage(sprites[ 0 ], xc + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
						}
						else if (tile == 2)
						{
							if (stage == 1)
							{
								graphics.drawImage(sprites[81], xc + 6 + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
								graphics.drawImage(sprites[81], xc + centerX + scrollX, yc + 6 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
							else
							{
								graphics.drawImage(sprites[77], xc + 6 + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
								graphics.drawImage(sprites[77], xc + centerX + scrollX, yc + 6 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
						}
						else if (tile == 3)
						{
							graphics.drawImage(sprites[ 1 ], xc + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							graphics.drawImage(sprites[ 1 ], xc + 6 + centerX + scrollX, yc + 6 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
						}
						else if (tile == 5)
						{
							graphics.drawImage(sprites[ 4 ], xc + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
						}
						else if (tile == 6)
						{
							if (stage == 1)
							{
								graphics.drawImage(sprites[ 9 ], xc + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
								graphics.drawImage(sprites[ 10 ], xc + 6 + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);

								for (tile = 1; tile < 5; tile++)
								{
									graphics.drawImage(sprites[ 8 ], xc + centerX + scrollX, yc + 6 * tile + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
								}

								for (tile = 1; tile < 5; tile++)
								{
									graphics.drawImage(sprites[ 8 ], xc + 6 + centerX + scrollX, yc + 6 * tile + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
						else if (tile == 7)
						{
							graphics.drawImage(sprites[ 11 ], xc - 6 + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
						}
						else if (tile == 8)
						{
							graphics.drawImage(sprites[ 6 ], xc + centerX + scrollX, yc + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				// draw the hud countdown values and energy bars
				graphics.setColor(0xffffff);
				// HUD: score at top left, a 13 px box at hudIconX showing the collected projectile
				// type (3 px lower for type 2), the projectile count beside a stage icon, and the
				// clock divided by 10.
				graphics.drawString(hudStrings[7] + objects[0][15], 1 + centerX, 1 + centerY, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xff0000);
				graphics.drawRect(hudIconX + 1 + centerX, 1 + centerY, 13, 13);

				if (objects[1][1] == 2)
				{
					tile = 3;
				}
				else
				{
					tile = 0;
				}

				if (objects[1][1] != 0)
				{
					graphics.drawImage(sprites[objects[1][10]], hudIconX + 1 + centerX, 2 + tile + centerY, Graphics.TOP | Graphics.LEFT);
				}

				if (stage == 0)
				{
					graphics.drawImage(sprites[29], hudIconX + 16 + centerX, 1 + centerY, Graphics.TOP | Graphics.LEFT);
				}
				else if (stage == 1)
				{
					graphics.drawImage(sprites[35], hudIconX + 16 + centerX, 1 + centerY, Graphics.TOP | Graphics.LEFT);
				}

				graphics.drawString("" + counters[12], hudIconX + 16 + centerX, 8 + centerY, Graphics.TOP | Graphics.LEFT);
				graphics.drawString("T:" + (counters[10] / 10), hudIconX + centerX, 8 + textRenderer.getFontHeight() + centerY, Graphics.TOP | Graphics.LEFT);

				graphics.setColor(0xffcc00);
				// The energy bar is as many pixels wide as the energy (at most 64); the boss bar
				// below it uses counters[15] and only appears while the boss fight flag is set.
				graphics.fillRect(1 + centerX, 1 + textRenderer.getFontHeight() + centerY, objects[0][12], 3);

				if (counters[8] == 1)
				{
					graphics.setColor(0x00ccff);
					graphics.fillRect(1 + centerX, 1 + textRenderer.getFontHeight() + 3 + centerY, counters[15], 3);
				}

				// spawn timed enemies in certain map sections
				if (stage == 0)
				{
					// tile holds a random number used below as a coin flip (tile % 2) and as a
					// spread (tile % 35).
					tile = Math.abs(random.nextInt());

					// Every 18 passes, in section 0 outside scroll 192–480 or in section 1 between
					// 192 and 600, a walker (definition 3) appears just off the left edge at y 84;
					// at the left map edge, or on an even roll while scroll is under 720, it is
					// moved just off the right edge and sent left. The modulo tests use the clock,
					// so spawning stops with it.
					if ((counters[ 9 ] == 0 && (counters[11] < 192 || counters[11] > 480) || counters[ 9 ] == 1 && counters[11] > 192 && counters[11] < 600) && counters[10] % 18 == 1 && (index = spawnObject(3, counters[11] - 12, 84)) >= 0)
					{
						if (counters[11] == 0 || counters[11] < 720 && tile % 2 == 0)
						{
							objects[index][9] = 1;    // 1 goes left
							objects[index][3] = counters[11] + 120;
							objects[index][7] = -3;
						}
					}
					else if (counters[ 9 ] == 1 && counters[11] < 300 && counters[10] % 32 == 1 && (index = spawnObject(4, counters[11] - 12, objects[0][4] - 16)) >= 0)
					{
						// This flyer stores its start height in field 13 so the bobbing code in
						// state 8 oscillates around it.
						objects[index][13] = objects[index][4];

						if (counters[11] == 0 || tile % 2 == 0)
						{
							objects[index][3] = counters[11] + 120;
							objects[index][7] *= -1;
							objects[index][9] = 1;
						}
					}
					else if (counters[ 9 ] == 2 && counters[10] % 20 == 1 && (index = spawnObject(5, objects[0][3] - 12 - tile % 35, 84)) >= 0 && (counters[11] == 0 || tile % 2 == 0))
					{
						// Definition 5 appears 12–46 px left of the player at y 84; the coin flip
						// is part of the condition after the spawn, so it only decides whether the
						// object is mirrored to 12–46 px on the right, facing left.
						objects[index][3] = objects[0][3] + 12 + tile % 35;
						objects[index][9] = 1;    // 1 goes left
					}
				}
				else if (stage == 1)
				{
					// Stage 1: every 18 passes, inside a scroll range per section, definition 7
					// appears 36 px above the player's feet; if the player faces right it enters
					// from the right edge moving left. Field 13 keeps its start height for
					// bobbing.
					if (counters[10] % 18 == 1 && (counters[ 9 ] == 0 && counters[11] > 120 && counters[11] < 360 || counters[ 9 ] == 1 && counters[11] > 192 && counters[11] < 432 || counters[ 9 ] == 2 && counters[11] > 384 && counters[11] < 576))
					{
						if ((index = spawnObject(7, counters[11] - 12, objects[0][4] - 36)) >= 0)
						{
							if (objects[0][9] == 0)
							{
								objects[index][9] = 1;     // 1 goes left
								objects[index][7] *= -1;
								objects[index][3] = counters[11] + 120;
							}

							objects[index][13] = objects[index][4];
						}
					}
				}

				// animations and physics sim
				for (int i = 31; i >= 0; i--)
				{
					// Rows are processed from 31 down to 0, so the player (row 0) is updated and
					// drawn last, on top of enemies and items; every object is updated and drawn
					// in the same pass.
					if (objects[i][0] == 1)    // player
					{
						// The hit timer counts down to −1; while it is 0 or more the player cannot
						// be hurt again, because the collision tests require it below 0.
						if (objects[i][14] >= 0)
						{
							objects[i][14]--;    // reduce hit timer
						}

						// A death ends the attempt once the 30-pass timer set at death has run
						// down to 1. Lives drop only when respawning is set, which every death
						// path does; reaching 0 goes to game over, otherwise the stage restarts
						// from its intro screen.
						if (objects[i][14] <= 1 && objects[i][2] == 7)    // avatar dead: end the attempt
						{
							counters[ 4 ] = -1;

							try
							{
								soundPlayer.stopSound();
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}

							if (respawning)
							{
								lives--;
							}

							if (lives == 0)
							{
								gameState = 53;    // game over
							}
							else
							{
								gameState = 12;    // try again
							}
						}

						// When the clock reaches 0 and the player is not mid-jump (state 5), the
						// same death setup as other deaths runs: 30-pass timer, state 7, sound 1
						// and the respawning flag.
						if (objects[i][14] <= 0 && counters[10] <= 0 && objects[i][2] != 5)    // time is up
						{
							objects[i][14] = 30;
							objects[i][8]  = 0;
							objects[i][7]  = 0;
							objects[i][2]  = 7;
							counters[4]    = 1;
							respawning     = true;

							try
							{
								soundPlayer.playOnce(1);
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						// Attack timer: a press sets counters[13] to 0, the next pass raises it to
						// 1 (the only value at which melee hits are tested), and the pass after
						// resets it to −1 and clears the throw flag. The throw flag is also reset
						// on every pass without an attack, so it lasts one pass.
						if (counters[13] >= 0 && counters[13] < 1)
						{
							counters[13]++;
						}
						else
						{
							counters[13] = -1;    // attack finished
							counters[14] = 0;
						}

						// Input is read only with no attack running, no level-complete timer and
						// the player neither hit (6) nor dead (7). Priority: attack, throw, down,
						// up, right, left, then no direction.
						if (counters[13] < 0 && objects[i][13] == 0 && objects[i][2] != 6 && objects[i][2] != 7)
						{
							// animation state and direction logic
							if (keyStates[10] || keyStates[16])
							{
								// Clearing the flag means holding the key does not restart the
								// attack every pass.
								keyStates[10] = false;
								counters[13]  = 0;    // start attack
							}
							else if (keyStates[11] && counters[12] > 0 && objects[1][1] != 0 && objects[1][2] == 0)    // throw projectile
							{
								// Throwing needs ammunition, a collected projectile type and no
								// projectile already flying. Speed 4 − 8·direction gives +4 facing
								// right and −4 facing left; type 2 doubles it to ±8 and type 3
								// starts with y velocity −12 and arcs under gravity. It starts 16
								// px above the feet.
								keyStates[11]  = false;
								counters[14]   = 1;
								counters[12]--;
								objects[1][2]  = 1;
								objects[1][3]  = objects[i][3];
								objects[1][4]  = objects[i][4] - 16;
								objects[1][9]  = objects[i][9];
								objects[1][7]  = 4 - 8 * objects[i][9];
								objects[1][8]  = 0;
								objects[1][13] = 0;

								if (objects[1][1] == 2)
								{
									objects[1][7]  *= 2;
									objects[1][11] = objects[i][9];
								}

								if (objects[1][1] == 3)
								{
									objects[1][8] = -12;
								}
							}
							else if (keyStates[13] || keyStates[8])    // down arrow/8
							{
								// Player states: 0 stand, 1 walk, 2 crouch, 3 diagonal up (y
								// velocity −3), 4 diagonal down (+3), 5 airborne, 6 hit, 7 dead.
								// Down while crouched only changes facing; on a diagonal it
								// continues downward or reverses into state 4.
								if (objects[i][2] != 0 && objects[i][2] != 1)
								{
									if (objects[i][2] == 2)
									{
										objects[i][7] = 0;

										if (keyStates[15] || keyStates[6])
										{
											objects[i][9] = 0;
										}
										else if (keyStates[14] || keyStates[4])
										{
											objects[i][9] = 1;
										}
									}
									else if (objects[i][2] == 4)
									{
										objects[i][8]  = 3;
										objects[i][11] = 3 & objects[i][11] + 1;

										if (objects[i][9] == 0)
										{
											objects[i][7] = 3;
										}
										else
										{
											objects[i][7] = -3;
										}
									}
									else if (objects[i][2] == 3)
									{
										objects[i][8]  = 3;
										objects[i][2]  = 4;
										objects[i][11] = 0;

										if (objects[i][9] == 0)
										{
											objects[i][9] = 1;
											objects[i][7] = -3;
										}
										else
										{
											objects[i][9] = 0;
											objects[i][7] = 3;
										}
									}
								}
								else
								{
									objects[i][11] = 3 & objects[i][11] + 1;

									// From standing or walking the tile under the player's centre
									// decides. On tile 3 a descent (state 4) starts only when x +
									// 6 is on a 12 px boundary (x 18 gives 24, aligned; x 21 is
									// not), otherwise the player walks left toward alignment; tile
									// 2 here or beside the player works the same way mirrored.
									// With no diagonal nearby the player crouches.
									tile = tileAt(objects[i][3] + 6, objects[i][4]);

									if (tile == 2)
									{
										objects[0][2] = 1;
										objects[0][7] = 3;
										objects[0][9] = 0;
									}
									else if (tile == 3)
									{
										if ((objects[0][3] + 6) % 12 == 0)
										{
											objects[0][2]  = 4;
											objects[0][11] = 0;
											objects[0][8]  = 3;
											objects[0][7]  = 3;
											objects[0][9]  = 0;
										}
										else
										{
											objects[0][2] = 1;
											objects[0][7] = -3;
											objects[0][9] = 1;
										}
									}
									else if (tileAt(objects[0][3] + 6 - 12, objects[0][4]) == 2)
									{
										if ((objects[0][3] + 6) % 12 == 0)
										{
											objects[0][2]  = 4;
											objects[0][11] = 0;
											objects[0][8]  = 3;
										}
										else
										{
											objects[0][2] = 1;
										}

										objects[0][7] = -3;
										objects[0][9] = 1;
									}
									else if (tileAt(objects[0][3] + 6 + 12, objects[0][4]) == 3)
									{
										objects[0][2] = 1;
										objects[0][7] = 3;
										objects[0][9] = 0;
									}
									else    // crouch
									{
										objects[i][2]  = 2;
										objects[i][11] = 0;
										objects[i][7]  = 0;
									}
								}
							}
							else if (keyStates[12] || keyStates[2])    // up arrow/2
							{
								if (objects[i][2] != 0 && objects[i][2] != 1)
								{
									if (objects[i][2] == 4)
									{
										objects[i][8]  = -3;
										objects[i][2]  = 3;
										objects[i][11] = 3 & objects[i][11] + 1;

										if (objects[i][9] == 0)
										{
											objects[i][9] = 1;
											objects[i][7] = -3;
										}
										else
										{
											objects[i][9] = 0;
											objects[i][7] = 3;
										}
									}
									else if (objects[i][2] == 3)
									{
										objects[i][8]  = -3;
										objects[i][11] = 3 & objects[i][11] + 1;

										if (objects[i][9] == 0)
										{
											objects[i][7] = 3;
										}
										else
										{
											objects[i][7] = -3;
										}
									}
								}
								else
								{
									// Up from the ground mirrors the down logic on the tile the
									// feet stand in (y − 1): a tile 2 at an aligned x starts an
									// ascent right (state 3), otherwise the player walks to line
									// up; with no diagonal tile around, the player jumps.
									tile = tileAt(objects[0][3] + 6, objects[0][4] - 1);

									if (tile == 2)
									{
										if ((objects[0][3] + 6) % 12 > 0)
										{
											objects[0][2] = 1;
											objects[0][7] = -3;
											objects[0][9] = 1;    // left
										}
										else
										{
											objects[0][2]  = 3;
											objects[0][11] = 0;
											objects[0][8]  = -3;
											objects[0][7]  = 3;
											objects[0][9]  = 0;
										}
									}
									else if (tile == 3)
									{
										objects[0][2] = 1;
										objects[0][7] = 3;
										objects[0][9] = 0;    // right
									}
									else if (tileAt(objects[0][3] + 6 + 12, objects[0][4] - 1) == 2)
									{
										objects[0][2] = 1;
										objects[0][7] = 3;
										objects[0][9] = 0;    // right
									}
									else if (tileAt(objects[0][3] + 6 - 12, objects[0][4] - 1) == 3)
									{
										if ((objects[0][3] + 6) % 12 == 0)
										{
											objects[0][2]  = 3;
											objects[0][11] = 0;
											objects[0][8]  = -3;
										}
										else
										{
											objects[0][2] = 1;
										}

										objects[0][7] = -3;
										objects[0][9] = 1;    // left
									}
									else    // jump
									{
										// A jump starts at y velocity −10 and gravity adds 2 per
										// pass, so the rises are 10, 8, 6, 4 and 2 px: 30 px, two
										// and a half tiles, before falling.
										objects[i][8]  = -10;
										objects[i][2]  = 5;
										objects[i][11] = 0;

										if (keyStates[15] || keyStates[6])
										{
											objects[i][9] = 0;
											objects[i][7] = 3;
										}
										else if (keyStates[14] || keyStates[4])
										{
											objects[i][9] = 1;
											objects[i][7] = -3;
										}
									}
								}
							}
							else if (keyStates[15] || keyStates[6])     // right arrow/6
							{
								// Right: walking keeps walking, a jump with no sideways speed
								// gains +3, and on a diagonal the player continues or switches to
								// the opposite diagonal state facing right; from standing or
								// crouching the player starts walking right.
								if (objects[i][2] != 0 && objects[i][2] != 2)
								{
									if (objects[i][2] == 1)
									{
										objects[i][7]  = 3;
										objects[i][9]  = 0;
										objects[i][11] = 3 & objects[i][11] + 1;
									}
									else if (objects[i][2] == 5 && objects[i][7] == 0)    // jumping
									{
										objects[i][7]  = 3;
										objects[i][9]  = 0;
										objects[i][11] = 0;
									}
									else if (objects[i][2] == 4)
									{
										objects[i][7]  = 3;
										objects[i][11] = 3 & objects[i][11] + 1;

										if (objects[i][9] == 0)
										{
											objects[i][8] = 3;
										}
										else
										{
											objects[i][2]  = 3;
											objects[i][9]  = 0;
											objects[i][8]  = -3;
											objects[i][11] = 0;
										}
									}
									else if (objects[i][2] == 3)
									{
										objects[i][7]  = 3;
										objects[i][11] = 3 & objects[i][11] + 1;

										if (objects[i][9] == 0)
										{
											objects[i][8] = -3;
										}
										else
										{
											objects[i][2]  = 4;
											objects[i][9]  = 0;
											objects[i][7]  = 3;
											objects[i][8]  = 3;
											objects[i][11] = 0;
										}
									}
								}
								else
								{
									objects[i][2]  = 1;
									objects[i][7]  = 3;
									objects[i][9]  = 0;
									objects[i][11] = 0;
								}
							}
							else if (keyStates[14] || keyStates[4])    // left arrow/4
							{
								if (objects[i][2] != 0 && objects[i][2] != 2)
								{
									if (objects[i][2] == 1)
									{
										objects[i][7]  = -3;
										objects[i][9]  = 1;
										objects[i][11] = 3 & objects[i][11] + 1;
									}
									else if (objects[i][2] == 5 && objects[i][7] == 0)    // jumping
									{
										objects[i][7]  = -3;
										objects[i][9]  = 1;
										objects[i][11] = 0;
									}
									else if (objects[i][2] == 4)
									{
										objects[i][7] = -3;

										if (objects[i][9] == 0)
										{
											objects[i][2]  = 3;
											objects[i][9]  = 1;
											objects[i][8]  = -3;
											objects[i][11] = 0;
										}
										else
										{
											objects[i][8]  = 3;
											objects[i][11] = 3 & objects[i][11] + 1;
										}
									}
									else if (objects[i][2] == 3)
									{
										objects[i][7] = -3;

										if (objects[i][9] == 0)
										{
											objects[i][2]  = 4;
											objects[i][9]  = 1;
											objects[i][8]  = 3;
											objects[i][11] = 0;
										}
										else
										{
											objects[i][8]  = -3;
											objects[i][11] = 3 & objects[i][11] + 1;
										}
									}
								}
								else
								{
									objects[i][2]  = 1;
									objects[i][7]  = -3;
									objects[i][9]  = 1;
									objects[i][11] = 3 & objects[i][11] + 1;
								}
							}
							else    // no direction key
							{
								// With no direction key, standing, walking and crouching all reset
								// to standing still; on a diagonal the motion stops so the player
								// holds position; airborne states keep their velocity.
								if (objects[i][2] != 0 && objects[i][2] != 1 && objects[i][2] != 2)
								{
									if (objects[i][2] == 3 || objects[i][2] == 4)
									{
										objects[i][11] = 0;
										objects[i][7]  = 0;
										objects[i][8]  = 0;
									}
								}
								else
								{
									objects[i][2]  = 0;
									objects[i][11] = 0;
									objects[i][7]  = 0;
									objects[i][8]  = 0;
								}
							}
						}
						else
						{
							// While input is blocked the animation frame stays at 0.
							objects[i][11] = 0;
						}

						tile   = 0;
						offset = 0;

						int hangTile   = 0;
						int yDirection = 0;

						// test whether a hanging avatar still has something to hold on to
						if (objects[i][2] == 3 && objects[i][9] == 0)
						{
							tile       = 3;
							offset     = -3;
							hangTile   = 2;
							yDirection = 1;
						}
						else if (objects[i][2] == 3 && objects[i][9] == 1)
						{
							tile       = -3;
							offset     = -3;
							hangTile   = 3;
							yDirection = 1;
						}
						else if (objects[i][2] == 4 && objects[i][9] == 0)
						{
							tile       = 3;
							offset     = 3;
							hangTile   = 3;
							yDirection = 0;
						}
						else if (objects[i][2] == 4 && objects[i][9] == 1)
						{
							tile       = -3;
							offset     = 3;
							hangTile   = 2;
							yDirection = 0;
						}

						// In states 3 and 4 the player drops back to standing when neither the
						// tile at its centre (1 px higher when climbing) nor the tile 3 px ahead
						// diagonally is still the matching diagonal tile.
						if (tile != 0 && tileAt(objects[i][3] + 6, objects[i][4] - yDirection) != hangTile && tileAt(objects[i][3] + 6 + tile, objects[i][4] + offset) != hangTile)
						{
							objects[i][2]  = 0;
							objects[i][11] = 0;
							objects[i][7]  = 0;
							objects[i][8]  = 0;
						}

						// test terrain collision
						tile = tileAt(objects[i][3], objects[i][4] + objects[i][8]);

						// The next vertical position is tested under both the left edge and x +
						// 12; tile 1 is the only solid tile.
						if (tile != 1)
						{
							tile = tileAt(objects[i][3] + 12, objects[i][4] + objects[i][8]);
						}

						if (objects[i][8] >= 0 && objects[i][2] != 3 && objects[i][2] != 4)
						{
							if (tile == 1)
							{
								// clamp y position to the tile grid
								if ((objects[i][4] + objects[i][8]) / 12 != objects[i][4] / 12)
								{
									// Landing happens only when the move would cross into a new 12
									// px row, and y snaps to that row's top. E.g. y 100 with y
									// velocity 10: 110 / 12 = 9 against 100 / 12 = 8, so y becomes
									// 108. A hit player landing with no energy dies; otherwise a
									// fall faster than 10 px lands crouched.
									objects[i][4] = ((objects[i][4] + objects[i][8]) / 12) * 12;

									if (objects[i][2] == 6 && objects[0][12] <= 0)    // avatar hit with no energy left
									{
										objects[i][14] = 30;
										objects[i][2]  = 7;
										counters[4]    = 1;
										respawning     = true;

										try
										{
											soundPlayer.playOnce(1);
										} catch (Exception ex)
										{
											ex.printStackTrace();
										}
									}
									else
									{
										objects[i][2] = objects[i][8] > 10 ? 2 : 0;    // crouch or stand on ground
									}

									objects[i][8]  = 0;
									objects[i][7]  = 0;
									objects[i][11] = 0;
								}
							}
							else if (objects[i][2] != 7 && tile < 0 && (objects[i][4] - 24) >= 120)    // fell off the bottom of the map
							{
								// tile < 0 means tileAt was outside the map; with y − 24 ≥ 120 the
								// whole 24 px sprite is below the 120 px map and the player dies
								// the same way as on other deaths.
								objects[i][14] = 30;
								objects[i][2]  = 7;
								counters[4]    = 1;
								respawning     = true;

								try
								{
									soundPlayer.playOnce(1);
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}

								objects[i][8]  = 0;
								objects[i][7]  = 0;
								objects[i][11] = 0;
							}
						}

						// start falling when walking off an edge
						if (objects[i][2] == 1 && tileAt(objects[i][3] + objects[i][7], objects[i][4]) != 1 && tileAt(objects[i][3] + objects[i][7] + 9, objects[i][4]) != 1 && tileAt(objects[i][3] + objects[i][7] + 6, objects[i][4]) != 2 && tileAt(objects[i][3] + objects[i][7] + 8, objects[i][4]) != 2 && tileAt(objects[i][3] + objects[i][7] + 6, objects[i][4]) != 3 && tileAt(objects[i][3] + objects[i][7] + 8, objects[i][4]) != 3)
						{
							// Walking off an edge: when none of the tiles at x + xvel and +9
							// (solid) or +6 and +8 (diagonals) supports the feet, the player
							// starts falling at y velocity 2 in state 5.
							objects[i][8] = 2;
							objects[i][2] = 5;
						}

						// apply the physics sim for the player object
						if (counters[13] < 0 || objects[i][2] == 5)
						{
							// Vertical movement is frozen during an attack unless the player is
							// airborne.
							objects[i][4] += objects[i][8];
						}

						if (objects[i][2] == 5 || objects[i][2] == 6)    // gravity while airborne
						{
							if (objects[i][8] < 12)
							{
								// Gravity adds 2 per pass, capped at 12 px per pass.
								objects[i][8] += 2;
							}
						}

						// simple wall test
						if (objects[i][9] == 0 && objects[i][7] < 0 && (tileAt(objects[i][3] + objects[i][7], objects[i][4] - 1) == 1 || tileAt(objects[i][3] + objects[i][7], objects[i][4] - 12 - 1) == 1) || objects[i][9] == 1 && objects[i][7] > 0 && (tileAt(objects[i][3] + 12 + objects[i][7], objects[i][4] - 1) == 1 || tileAt(objects[i][3] + 12 + objects[i][7], objects[i][4] - 12 - 1) == 1))
						{
							// Blocks movement against the facing direction when a solid tile sits
							// at the trailing side, 1 px or 13 px above the feet, covering both
							// halves of the 24 px player.
							objects[i][7] = 0;
						}

						// wall in front and screen border test
						tile = 12 - 12 * objects[i][9];

						// tile is 12 facing right and 0 facing left, so the leading edge is
						// tested; movement also stops at the view edges, so the player can never
						// walk left of counters[11] or past counters[11] + 120.
						if (objects[i][2] != 3 && objects[i][2] != 4 && (tileAt(objects[i][3] + objects[i][7] + tile, objects[i][4] - 1) == 1 || tileAt(objects[i][3] + objects[i][7] + tile, objects[i][4] - 12 - 1) == 1) || objects[i][3] + objects[i][7] < counters[11] || objects[i][3] + tile + objects[i][7] > counters[11] + 120)
						{
							objects[i][7] = 0;
						}

						if (objects[i][2] == 5 || counters[13] < 0)
						{
							// Horizontal movement is likewise frozen during an attack unless
							// airborne.
							objects[i][3] += objects[i][7];
						}

						// draw player object according to animation state
						int xOffsetDraw = 0;
						int yOffset     = 0;

						// Sprites come in right/left pairs, so adding the direction (0 right, 1
						// left) picks the facing; hit and dead states use fixed per-stage sprites
						// instead of the animation tables.
						if (objects[0][2] == 6)    // player hit
						{
							if (stage == 0)
							{
								graphics.drawImage(sprites[(44 + objects[0][9])], objects[0][3] - counters[11] + centerX + scrollX, objects[0][4] - 24 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
								graphics.drawImage(sprites[(64 + objects[0][9])], objects[0][3] - counters[11] + centerX + scrollX, objects[0][4] - 12 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
							else if (stage == 1)
							{
								graphics.drawImage(sprites[(50 + objects[0][9])], objects[0][3] - counters[11] + centerX + scrollX, objects[0][4] - 24 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
								graphics.drawImage(sprites[(70 + objects[0][9])], objects[0][3] - counters[11] + centerX + scrollX, objects[0][4] - 12 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
						}
						else if (objects[0][2] == 7)    // player dead
						{
							if (stage == 0)
							{
								graphics.drawImage(sprites[(46 + objects[0][9])], objects[0][3] - counters[11] + centerX + scrollX, objects[0][4] - 12 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
							else if (stage == 1)
							{
								graphics.drawImage(sprites[(52 + objects[0][9])], objects[0][3] - counters[11] + centerX + scrollX, objects[0][4] - 12 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
						}
						else    // player alive
						{
							if (stage == 0)
							{
								if (spriteIndex[objects[0][2]][objects[0][11]] == 60)    // this frame is 6 pixels shorter
								{
									yOffset = -6;
								}
								else
								{
									yOffset = -12;
								}
							}
							else if (stage == 1)
							{
								if (spriteIndex[objects[0][2]][objects[0][11]] == 66)    // this frame is 6 pixels shorter
								{
									yOffset = -6;
								}
								else
								{
									yOffset = -12;
								}
							}

							// The base sprite is drawn at y + yOffset and the upper sprite 12 px
							// above it, from attackFrames while attacking or runOffsets otherwise.
							graphics.drawImage(sprites[spriteIndex[objects[0][2]][objects[0][11]] + objects[0][9]], objects[0][3] - counters[11] + centerX + scrollX, objects[0][4] + yOffset + centerY + scrollY, Graphics.TOP | Graphics.LEFT);

							if (counters[13] >= 0)    // attack animation
							{
								if (stage == 0)
								{
									if (counters[14] == 0)
									{
										// Effect position: x − 12 + 24·(dir + t) − 72·((dir + t) /
										// 2). Facing right, t 0 gives x − 12 and t 1 gives x + 12;
										// facing left, t 0 gives x + 12 and t 1 (sum 2) gives x −
										// 12 + 48 − 72 = x − 36. It drops 6 px on the second frame
										// and is drawn only for melee, not throws.
										graphics.drawImage(sprites[(34 + counters[13] * 2) + objects[0][9]], objects[0][3] - counters[11] - 12 + (24 * (objects[0][9] + counters[13])) - (72 * ((objects[0][9] + counters[13]) / 2)) + centerX + scrollX, objects[0][4] + yOffset - 12 + (6 * counters[13]) + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
									}
								}
								else if (stage == 1)
								{
									if (counters[14] == 0)
									{
										graphics.drawImage(sprites[(40 + counters[13] * 2) + objects[0][9]], objects[0][3] - counters[11] - 12 + (24 * (objects[0][9] + counters[13])) - (72 * ((objects[0][9] + counters[13]) / 2)) + centerX + scrollX, objects[0][4] + yOffset - 12 + (6 * counters[13]) + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
									}
								}

								tile = attackFrames[counters[13]] + objects[0][9];
							}
							else
							{
								tile = runOffsets[objects[0][11]] + objects[0][9];
							}

							graphics.drawImage(sprites[tile], objects[0][3] + xOffsetDraw - counters[11] + centerX + scrollX, objects[0][4] + yOffset - 12 + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
					else if (objects[i][0] == 5)    // enemy
					{
						if (stage == 0)
						{
							// Enemy states: 0 waiting, 1 travelling on the ground, 5 falling, 7
							// dead, 8 moving freely by velocity; fields 13 and 14 are a per-kind
							// timer and the hit flicker.
							if (objects[i][14] > 0)    // hit flicker timer
							{
								objects[i][14]--;
							}

							if (objects[i][2] == 0)    // inactive
							{
								// The stage 0 boss (id 17) waits 30 passes after the boss fight
								// flag is set, then starts moving in state 8 with its own sprite
								// base and pattern counter.
								if (counters[8] == 1 && objects[i][1] == 17)       // boss
								{
									objects[i][13]++;

									if (objects[i][13] > 30)
									{
										objects[i][2]  = 8;
										objects[i][10] = 23;
										objects[i][13] = 30;
										objects[i][14] = 0;
										objects[i][7]  = -1;
										objects[i][8]  = 4;
										counters[3]    = 0;     // boss attack pattern counter
									}
								}
								else if (objects[i][1] == 14 && Math.abs(objects[0][3] - objects[i][3]) < 60)
								{
									// Id 14 wakes when the player is within 60 px horizontally and
									// runs at 6 px per pass toward it.
									objects[i][2] = 1;

									if (objects[0][3] > objects[i][3])    // move toward the player
									{
										objects[i][7] = 6;
										objects[i][9] = 0;
									}
									else
									{
										objects[i][7] = -6;
										objects[i][9] = 1;
									}
								}
							}
							else if (objects[i][2] == 1)    // travelling
							{
								objects[i][3] += objects[i][7];
								objects[i][4] += objects[i][8];
								objects[i][11] = 1 & objects[i][11] + 1;

								// The ground test uses the enemy's centre (x + 6) at its bottom
								// edge (y + height); id 14 hops (y velocity −3) when it leaves an
								// edge, the others drop straight down.
								if (tileAt(objects[i][3] + 6, objects[i][4] + objects[i][6]) != 1)    // walked over an edge
								{
									objects[i][2] = 5;    // fall

									if (objects[i][1] == 14)
									{
										objects[i][8]  = -3;
										objects[i][11] = 1;
									}
									else
									{
										objects[i][8] = 2;
										objects[i][7] = 0;
									}
								}
							}
							else if (objects[i][2] == 8)
							{
								objects[i][3] += objects[i][7];
								objects[i][4] += objects[i][8];
								objects[i][11] = 1 & objects[i][11] + 1;

								if (objects[i][1] == 15)    // bob around its start height
								{
									// Bobbing: y velocity accelerates by 2 toward the start height
									// in field 13, so the enemy oscillates around it.
									if (objects[i][4] > objects[i][13])
									{
										objects[i][8] -= 2;
									}
									else
									{
										objects[i][8] += 2;
									}
								}
								else if (objects[i][1] == 17)    // boss
								{
									// The boss's y velocity decays by 1 per pass toward 0 and its
									// direction toggles each pass, alternating its two sprites.
									if (objects[i][8] > 0)
									{
										objects[i][8]--;
									}
									else if (objects[i][8] < 0)
									{
										objects[i][8]++;
									}

									objects[i][11] = 0;

									objects[i][9] = 1 & objects[i][9] + 1;

									// periodically leap toward the player
									if (objects[i][13] > 0)
									{
										// Field 13 counts down between leaps. Even pattern steps
										// leap high: x velocity is the distance to the player / 10
										// and y velocity −9 − clock % 3 (−9 to −11), then 20
										// passes pause. Odd steps dive at the player with distance
										// / 9 on both axes (plus 1 on y), then 12 passes. E.g. a
										// player 60 px to the left gives x velocity −6.
										objects[i][13]--;
									}
									else
									{
										if ((counters[3] & 1) == 0)
										{
											objects[i][7]  = (objects[0][3] - objects[i][3]) / 10;
											objects[i][8]  = -9 - (counters[10] % 3);
											objects[i][13] = 20;
										}
										else
										{
											objects[i][7]  = (objects[0][3] - objects[i][3]) / 9;
											objects[i][8]  = ((objects[0][4] - objects[i][4]) / 9) + 1;
											objects[i][13] = 12;
										}

										counters[3]++;
									}
								}
							}
							else if (objects[i][2] == 5)    // falling
							{
								objects[i][3] += objects[i][7];
								objects[i][4] += objects[i][8];

								if (objects[i][8] < 10)
								{
									objects[i][8] += 2;
								}

								// Landing needs downward motion and a solid tile under the centre
								// bottom; y snaps to its row, then id 14 reverses and id 16 walks
								// at 3 px in its facing direction.
								if (objects[i][8] >= 0 && tileAt(objects[i][3] + 6, objects[i][4] + objects[i][6]) == 1)    // land
								{
									objects[i][4] = (objects[i][4] / 12) * 12;
									objects[i][8] = 0;
									objects[i][2] = 1;

									if (objects[i][1] == 14)
									{
										objects[i][7] *= -1;
										objects[i][9] = 1 & objects[i][9] + 1;
									}
									else if (objects[i][1] == 16)
									{
										objects[i][7] = 3 - 6 * objects[i][9];
									}
								}
							}

							if (objects[i][2] == 7)    // dead
							{
								// The first pass after death sets field 13 to 1 and direction 1
								// (the second death sprite); the next pass removes the object, so
								// the death shows for two passes.
								if (objects[i][13] == 0)
								{
									objects[i][13]++;
									objects[i][9] = 1;
								}
								else
								{
									objects[i][0] = 0;    // destroy
								}
							}

							if (objects[0][2] == 2)    // player crouching
							{
								offset = 6;
							}
							else
							{
								offset = 0;
							}

							// horizontal hitbox inset
							if (objects[i][1] == 17)
							{
								// The boss's hitbox is inset 6 px on each side, other enemies' 1
								// px.
								tile = 6;
							}
							else
							{
								tile = 1;
							}

							// attack or projectile hits this enemy
							if (objects[i][14] == 0 && objects[i][2] != 0 && objects[i][2] != 7 && (counters[13] == 1 && counters[14] == 0 && rectsOverlap(objects[0][3] + 12 - 48 * objects[0][9], objects[0][4] - 18 + offset, objects[i][3], objects[i][4], 36, 6, objects[i][5], objects[i][6]) == 1 || objects[1][2] != 0 && rectsOverlap(objects[1][3], objects[1][4], objects[i][3], objects[i][4], 12, 12, objects[i][5], objects[i][6]) == 1))
							{
								// A hit needs no flicker, an active enemy, and either the melee
								// box (36 × 6, from x + 12 facing right or x − 36 facing left, 18
								// px above the feet or 12 when crouched) overlapping on attack
								// frame 1, or the flying projectile's 12 × 12 box overlapping.
								// Each hit costs 8 energy.
								objects[i][12] -= 8;

								if (objects[i][12] <= 0)
								{
									objects[i][2]  = 7;
									objects[i][11] = 0;
									objects[i][7]  = 0;
									objects[i][8]  = 0;
									objects[i][3] += 6;
									objects[i][4] += 2;
									objects[i][9]  = 0;
									// Every enemy death uses sprite base 25 and adds the enemy's
									// score; the boss uses sprite 73 and starts the player's
									// level-complete timer.
									objects[i][10] = 25;    // death animation
									objects[i][13] = 0;

									objects[0][15] += objects[i][15];    // update player score

									if (objects[i][1] == 17)    // boss
									{
										objects[i][10] = 73;

										objects[0][13] = 1;    // level complete
									}
								}
								else
								{
									// Knockback undoes this pass's move, and the 3-pass flicker
									// stops the same attack from hitting again at once.
									objects[i][3] -= objects[i][7];    // knock back
									objects[i][4] -= objects[i][8];
									objects[i][14] = 3;
								}

								if (objects[i][1] == 17)
								{
									counters[15] = objects[i][12];    // update boss bar
								}

								// Type 2 projectiles vanish on a hit; other types keep flying.
								if (objects[1][1] == 2)
								{
									objects[1][2] = 0;
								}
							}

							// test for player/object collision
							if (objects[0][14] < 0 && objects[i][2] != 0 && objects[i][2] != 7 && rectsOverlap(objects[0][3] + 2, objects[0][4] - 22 + offset, objects[i][3] + tile, objects[i][4] + 1, 8, 20 - offset, objects[i][5] - tile * 2, objects[i][6] - 2) == 1)
							{
								// The player is hurt when its hit timer is below 0 and its box (8
								// px wide at x + 2, 20 px tall ending 2 px above the feet, 6 px
								// shorter when crouched) overlaps the inset enemy box. It is
								// thrown up 6 and aside 3, and loses 8 energy unless invincible,
								// so full energy of 64 lasts eight hits.
								objects[0][14] = 20;    // invincibility time
								objects[0][2]  = 6;
								objects[0][8]  = -6;
								objects[0][7]  = 3;

								if (objects[i][7] < 0)
								{
									objects[0][7] = -3;
								}

								if (objects[0][12] > 0 && !invincible)    // drain energy
								{
									objects[0][12] -= 8;
								}
							}

							// destroy object if off screen
							if ((objects[i][1] != 17) && (objects[i][7] != 0 || (objects[i][1] == 16)) && (objects[i][3] < (counters[11] - objects[i][5]) || objects[i][3] > (counters[11] + 120) || objects[i][4] > (120 + objects[i][6])))
							{
								// Removal when off view applies to every enemy but the boss, and
								// only to moving ones or id 16: fully left of the view, right of
								// it, or below the map.
								objects[i][0] = 0;
							}

							if ((objects[i][3] - counters[11]) < (120 + objects[i][5]) && (objects[i][3] - counters[11] + objects[i][5]) > 0)    // only render if onscreen
							{
								// Drawn only when some part is inside the view; the sprite is base
								// + direction + frame·2, so each kind uses four consecutive
								// sprites.
								graphics.drawImage(sprites[objects[i][10] + objects[i][9] + (objects[i][11] * 2)], objects[i][3] - counters[11] + centerX + scrollX, objects[i][4] + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
						}
						else if (stage == 1)
						{
							if (objects[i][14] > 0)    // hit flicker timer
							{
								objects[i][14]--;
							}

							if (objects[i][2] == 0)    // inactive
							{
								// The stage 1 boss (id 19) waits 30 passes after the boss fight
								// flag is set, then moves in state 8 with sprite base 27.
								if (counters[8] == 1 && objects[i][1] == 19)     // boss
								{
									objects[i][13]++;

									if (objects[i][13] > 30)
									{
										objects[i][2]  = 8;
										objects[i][10] = 27;
										objects[i][13] = 0;
										objects[i][14] = 0;
										objects[i][7]  = 0;
										objects[i][8]  = 0;
									}
								}
								else if (objects[i][1] == 16 && (objects[i][13] > objects[0][3]))
								{
									// Id 16 activates once the player's x is below the x + 120
									// stored in field 13, and reappears at that value + 36, i.e.
									// 156 px right of its tile.
									objects[i][2] = 8;
									objects[i][3] = objects[i][13] + 36;
								}
							}
							else if (objects[i][2] == 1)    // travelling
							{
								objects[i][3] += objects[i][7];
								objects[i][4] += objects[i][8];
								objects[i][11] = 1 & objects[i][11] + 1;

								// The walker keeps going while no solid tile is ahead at
								// mid-height, the tile under its centre bottom is not 0, and its
								// step counter (tested before incrementing) is still at most 30;
								// otherwise it turns around.
								if (tileAt(objects[i][3] + (objects[i][7]) + ((1 - objects[i][9]) * objects[i][5]), objects[i][4] + 6) != 1 && tileAt(objects[i][3] + (objects[i][5] / 2), objects[i][4] + objects[i][6]) != 0 && objects[i][13]++ <= 30)
								{
									// After more than 6 steps, when the player's feet are exactly
									// 24 px below the walker's top (its height, so both stand on
									// the same floor), it turns toward the player at 2 px per
									// pass.
									if (objects[i][13] > 6 && objects[0][4] - objects[i][4] == 24)
									{
										objects[i][13] = 0;    // reset step counter

										if (objects[0][3] >= objects[i][3])
										{
											objects[i][9] = 0;
											objects[i][7] = 2;
										}
										else
										{
											objects[i][9] = 1;
											objects[i][7] = -2;
										}
									}
								}
								else
								{
									objects[i][13] = 0;    // reset step counter
									objects[i][7] *= -1;    // reverse direction
									objects[i][9] = 1 & objects[i][9] + 1;
								}
							}
							else if (objects[i][2] == 8)
							{
								objects[i][3] += objects[i][7];
								objects[i][4] += objects[i][8];

								if (objects[i][1] == 14)
								{
									if (objects[i][7] != 0)
									{
										objects[i][11] = 1 & objects[i][11] + 1;
									}
									else if (objects[0][3] - objects[i][3] < 48 && objects[0][4] - objects[i][4] < 36)
									{
										// Id 14 swoops when player x minus its x is under 48 and
										// player y minus its y is under 36, which also holds for a
										// player to its left or above: sprite 17, velocity (4, 5),
										// with the y velocity decaying by 1 per pass.
										objects[i][10] = 17;
										objects[i][7]  = 4;
										objects[i][8]  = 5;
									}

									if (objects[i][8] > 0)
									{
										objects[i][8]--;
									}
								}

								if (objects[i][1] == 15)    // bob around its start height
								{
									if (objects[i][4] > objects[i][13])
									{
										objects[i][8] -= 4;
									}
									else
									{
										objects[i][8] += 4;
									}
								}
								else if (objects[i][1] == 16)    // follow the player
								{
									if (objects[0][3] > objects[i][3])
									{
										objects[i][7] = 1;
										objects[i][9] = 0;
									}
									else
									{
										objects[i][7] = -1;
										objects[i][9] = 1;
									}

									if (objects[0][4] - 12 > objects[i][4])
									{
										objects[i][8] = 1;
									}
									else
									{
										objects[i][8] = -1;
									}
								}
								else if (objects[i][1] == 17)    // periodically spawns an enemy
								{
									// The counter is tested before incrementing (mod 28) and after
									// (mod 34), so spawns fall on two interleaved cycles; e.g. the
									// first two passes (0 → 1 and 1 → 2) both spawn.
									if ((objects[i][13]++ % 28 == 1) || (objects[i][13] % 34 == 1))
									{
										if ((tile = spawnObject(9, objects[i][3], objects[i][4] + 12)) >= 0)
										{
											if (objects[i][3] > objects[0][3])
											{
												objects[tile][7] *= -1;    // velocity invert
											}
										}
									}
								}
								else if (objects[i][1] == 20)
								{
									// Reverses the y velocity whenever y leaves the 48–90 band.
									if (objects[i][4] > 90 || objects[i][4] < 48)
									{
										objects[i][8] *= -1;    // bounce
									}
								}
								else if (objects[i][1] == 19)    // boss
								{
									if ((objects[0][3] + 6) > objects[i][3])    // follow the player
									{
										objects[i][7] = 1;
									}
									else
									{
										objects[i][7] = -1;
									}

									if (objects[0][4] - 12 > objects[i][4])
									{
										objects[i][8] = 1;
									}
									else
									{
										objects[i][8] = -1;
									}

									// The boss chases at 1 px per pass on each axis, toggles
									// direction every pass for its two sprites, and spawns
									// definition 8 at its x + 12, y 75 on the same two-cycle timer
									// as id 17.
									objects[i][9] = ((objects[i][9] == 0) ? 1 : 0);

									if ((objects[i][13]++ % 28 == 1) || (objects[i][13] % 34 == 1))
									{
										if ((tile = spawnObject(8, objects[i][3] + 12, 75)) >= 0)
										{
											if (objects[i][3] > objects[0][3])
											{
												objects[tile][7] *= -1;    // velocity invert
												objects[tile][9] = 1;
											}
										}
									}
								}
							}
							else if (objects[i][2] == 5)
							{
								objects[i][3] += objects[i][7];
								objects[i][4] += objects[i][8];
							}

							if (objects[i][2] == 7)    // dead
							{
								if (objects[i][13] == 0)
								{
									objects[i][13]++;
									objects[i][9] = 1;
								}
								else
								{
									objects[i][0] = 0;    // destroy
								}
							}

							if (objects[0][2] == 2)    // player crouching
							{
								offset = 6;
							}
							else
							{
								offset = 0;
							}

							// attack or projectile hits this enemy
							if (objects[i][14] == 0 && objects[i][2] != 0 && objects[i][2] != 7 && (counters[13] == 1 && counters[14] == 0 && rectsOverlap(objects[0][3] + 12 - 48 * objects[0][9], objects[0][4] - 18 + offset, objects[i][3], objects[i][4], 36, 6, objects[i][5], objects[i][6]) == 1 || objects[1][2] != 0 && rectsOverlap(objects[1][3], objects[1][4], objects[i][3], objects[i][4], 12, 12, objects[i][5], objects[i][6]) == 1))
							{
								objects[i][12] -= 8;

								if (objects[i][12] <= 0)
								{
									objects[i][2]  = 7;
									objects[i][11] = 0;
									objects[i][7]  = 0;
									objects[i][8]  = 0;
									objects[i][3] += 6;
									objects[i][4] += 2;
									objects[i][9]  = 0;
									objects[i][10] = 31;    // death animation
									objects[i][13] = 0;

									objects[0][15] += objects[i][15];    // update player score

									if (objects[i][1] == 19)    // boss
									{
										objects[i][10] = 76;

										objects[0][13] = 1;    // level complete
									}
								}
								else
								{
									objects[i][3] -= objects[i][7];    // knock back
									objects[i][4] -= objects[i][8];
									objects[i][14] = 3;
								}

								if (objects[i][1] == 19)
								{
									counters[15] = objects[i][12];    // update boss bar
								}

								if (objects[1][1] == 2)
								{
									objects[1][2] = 0;
								}
							}

							// test for player/object collision
							if (objects[0][14] < 0 && objects[i][2] != 0 && objects[i][2] != 7 && rectsOverlap(objects[0][3] + 2, objects[0][4] - 22 + offset, objects[i][3] + 1, objects[i][4] + 1, 8, 20 - offset, objects[i][5] - 2, objects[i][6] - 2) == 1)
							{
								objects[0][14] = 20;    // invincibility time
								objects[0][2]  = 6;
								objects[0][8]  = -6;
								// In stage 1 the player is thrown 3 − 6·(enemy direction): +3 if
								// the enemy faces right, −3 if left.
								objects[0][7]  = 3 - (objects[i][9] * 6);

								if (objects[0][12] > 0 && !invincible)    // drain energy
								{
									objects[0][12] -= 8;
								}
							}

							// destroy object if off screen
							if ((objects[i][1] == 15 || objects[i][1] == 14 || objects[i][1] == 21) && objects[i][2] == 8 && (objects[i][3] < (counters[11] - objects[i][5]) || objects[i][3] > (counters[11] + 120) || objects[i][4] > (120 + objects[i][6])))
							{
								// Stage 1 removes off-view enemies only for ids 14, 15 and 21 in
								// state 8; the others stay in their rows.
								objects[i][0] = 0;
							}

							if ((objects[i][3] - counters[11]) < (120 + objects[i][5]) && (objects[i][3] - counters[11] + objects[i][5]) > 0)    // only render if onscreen
							{
								graphics.drawImage(sprites[objects[i][10] + objects[i][9] + (objects[i][11] * 2)], objects[i][3] - counters[11] + centerX + scrollX, objects[i][4] + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					else if (objects[i][0] == 2)    // projectile
					{
						// Only row 1 has type 2; its state is non-zero while flying.
						if (objects[i][2] != 0)    // active
						{
							objects[i][3] += objects[i][7];
							objects[i][4] += objects[i][8];

							// Leaving the view means more than 12 px left of it, past its right
							// edge or below y 132. In stage 1, type 6 comes back once: the last
							// move is undone, velocity reversed and field 13 set so the next exit
							// deactivates it.
							if (objects[i][3] - counters[11] < -12 || objects[i][3] - counters[11] > 120 || objects[i][4] > 132)
							{
								if (stage == 0)
								{
									objects[i][2]  = 0;
									objects[i][11] = 0;
									objects[1][13] = 0;
								}
								else if (stage == 1)
								{
									if (objects[i][1] == 6 && objects[i][13] == 0)
									{
										// fly back once
										objects[i][3] -= objects[i][7];
										objects[i][7] *= -1;
										objects[i][13] = 1;
									}
									else
									{
										objects[i][2] = 0;
									}
								}
							}

							// Type 3 alternates two frames, falls with gravity capped at 12, and
							// sets field 9 to 3, which the stage 0 draw adds to both x and y.
							if (objects[i][1] == 3)
							{
								objects[i][11] = 1 & objects[i][11] + 1;

								if (objects[i][8] < 12)
								{
									objects[i][8] += 2;
								}

								objects[i][9] = 3;
							}

							if (stage == 1)
							{
								if (objects[i][1] == 6)
								{
									objects[i][11] = 1 & objects[i][11] + 1;
								}

								// Stage 1 type 4 falls until the tile 12 px below its next y is
								// solid, then sits in state 8 for four passes showing frames 3, 2,
								// 3, 2 and disappears when the counter, tested before
								// incrementing, exceeds 3.
								if (objects[i][1] == 4)
								{
									if (objects[i][2] == 1)
									{
										if (tileAt(objects[i][3] + 6, objects[i][4] + 12 + objects[i][8]) == 1)
										{
											objects[i][7]  = 0;
											objects[i][8]  = 0;
											objects[i][13] = 0;    // life timer
											objects[i][2]  = 8;
										}
										else
										{
											objects[i][11] = 1;

											if (objects[i][8] < 12)
											{
												objects[i][8] += 2;
											}
										}
									}
									else
									{
										if (objects[i][13]++ > 3)
										{
											objects[i][2] = 0;
										}
										else
										{
											objects[i][11] = (objects[i][13] % 2) + 2;
										}
									}
								}
							}

							// render projectile
							if (stage == 0)
							{
								graphics.drawImage(sprites[objects[i][10] + objects[i][11]], (objects[i][3] - counters[11] + objects[i][9]) + centerX + scrollX, objects[i][4] + objects[i][9] + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
							else if (stage == 1)
							{
								graphics.drawImage(sprites[objects[i][10] + objects[i][11]], objects[i][3] - counters[11] + centerX + scrollX, objects[i][4] + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					else if (objects[i][0] == 3)    // hidden item container
					{
						if (objects[0][2] == 2)
						{
							offset = 6;
						}
						else
						{
							offset = 0;
						}

						// A hidden container opens only to melee on attack frame 1, not to
						// projectiles. It becomes a released item whose type comes from field 13,
						// with the sprite picked by type in stage 0 or copied from field 14 in
						// stage 1.
						if (counters[13] == 1 && counters[14] == 0 && rectsOverlap(objects[0][3] + 12 - 48 * objects[0][9], objects[0][4] - 18 + offset, objects[i][3], objects[i][4], 36, 6, 12, 12) == 1)
						{
							objects[i][0]  = 4;                 // release the item
							objects[i][1]  = objects[i][13];    // item type
							objects[i][11] = 0;
							objects[i][13] = 0;

							if (stage == 0)
							{
								if (objects[i][1] == 11)
								{
									objects[i][10] = 30;
								}
								else if (objects[i][1] == 10)
								{
									objects[i][10] = 29;
								}
								else if (objects[i][1] == 9)
								{
									objects[i][10] = 28;
								}
								else if (objects[i][1] == 12)
								{
									objects[i][10] = 31;
								}
								else if (objects[i][1] == 2)
								{
									objects[i][10] = 67;
								}
								else if (objects[i][1] == 3)
								{
									objects[i][10] = 69;
								}
							}
							else if (stage == 1)
							{
								objects[i][10] = objects[i][14];
							}
						}

						// Drawn only while its x lies between 6 px left of the view and the view's
						// right edge.
						if (objects[i][3] > (counters[11] - 6) && objects[i][3] < (counters[11] + 120))
						{
							graphics.drawImage(sprites[objects[i][10] + objects[i][11]], objects[i][3] - counters[11] + centerX + scrollX, objects[i][4] + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
						}
					}
					else if (objects[i][0] == 4)    // released item
					{
						// items drop until they land
						if (tileAt(objects[i][3] + 6, objects[i][4] + 12 + 2) != 1)
						{
							// Released items drop 2 px per pass until the tile just below them is
							// solid.
							objects[i][4] += 2;
						}

						// Items vanish off view or when the counter, tested before incrementing,
						// exceeds 40: on the 42nd pass after release.
						if (objects[i][3] - counters[11] < -12 || objects[i][3] - counters[11] > 120 || objects[i][4] > 132 || (objects[i][13]++ > 40))
						{
							objects[i][0] = 0;
						}

						int item = objects[i][1];

						// Pick-up when the player's 12 × 24 box (top at feet − 24) overlaps the 12
						// × 12 item.
						if (rectsOverlap(objects[0][3], objects[0][4] - 24, objects[i][3], objects[i][4], 12, 24, 12, 12) == 1)
						{
							objects[i][0] = 0;

							// Item 11 gives 500 points, 9 gives five projectiles, 10 one, 12 adds
							// 24 energy capped at 64; any other item becomes the projectile type,
							// and for types 2 and 3 (and 4 and 6 in stage 1) its sprite base, also
							// used as the HUD icon, is set below.
							if (item == 11)
							{
								objects[0][15] += 500;
							}
							else if (item == 9)
							{
								counters[12] += 5;
							}
							else if (item == 10)
							{
								counters[12] += 1;
							}
							else if (item == 12)    // energy
							{
								objects[0][12] += 24;

								if (objects[0][12] > 64)
								{
									objects[0][12] = 64;
								}
							}
							else    // new projectile type
							{
								objects[1][1] = item;
							}

							if (item == 2)
							{
								objects[1][10] = 66;
							}

							if (item == 3)
							{
								objects[1][10] = 68;
							}

							if (stage == 1)
							{
								if (item == 4)
								{
									objects[1][10] = 75;
								}
								else if (item == 6)
								{
									objects[1][10] = 79;
								}
							}
						}

						graphics.drawImage(sprites[objects[i][10]], objects[i][3] - counters[11] + centerX + scrollX, objects[i][4] + centerY + scrollY, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (stage == 0 && counters[9] == 2)    // animated water surface
				{
					graphics.setColor(0x00ffff);

					// The water height cycles every 20 passes: the top sinks from 89 to 80 for t
					// 0–9, then goes 79 to 88 for t 10–19; the bottom always ends at 122, 2 px
					// past the map.
					tile = counters[10] % 20;

					if (tile < 10)
					{
						graphics.fillRect(0 + centerX + scrollX, 89 - tile + centerY + scrollY, 120, 31 + tile + 2);
					}
					else
					{
						graphics.fillRect(0 + centerX + scrollX, 69 + tile + centerY + scrollY, 120, 51 - tile + 2);
					}
				}

				// level complete fade out
				if (objects[0][13] > 0)
				{
					// Pass 2 of the level-complete timer plays sound 2; the player stops moving
					// sideways, and after 60 passes state 35 follows with bonuses of the remaining
					// clock plus 100 per projectile left, e.g. clock 1200 and 3 projectiles add
					// 1500.
					if (objects[0][13] == 2)
					{
						counters[ 4 ] = 2;

						try
						{
							soundPlayer.playOnce(2);
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					objects[0][7] = 0;
					objects[0][13]++;

					if (objects[0][13] > 60)
					{
						gameState = 35;

						objects[0][15] += counters[10];            // time bonus
						objects[0][15] += (counters[12] * 100);    // projectiles left bonus
					}

					// The black fade grows 3 px per pass from timer 21, reaching the full 120 px
					// view at timer 60, the pass that ends the level.
					tile = objects[0][13] - 20;

					if (tile < 0)
					{
						tile = 0;
					}
					else if (tile > 120)
					{
						tile = 120;
					}

					graphics.setColor(0);
					graphics.fillRect(0 + centerX + scrollX, 0 + centerY + scrollY, tile * 3, 120);
				}

				// update scroll offset
				if (counters[8] == 0)
				{
					// The scroll offset follows the player except during the boss fight, which
					// locks the camera. Stage 0 starts the boss fight on reaching the right end
					// (offset 744) in section 1, stage 1 on reaching the left end in section 0;
					// both switch to the looped sound 3.
					counters[11] = objects[0][3] - 54;

					if (stage == 0)
					{
						if (objects[0][3] < 54)
						{
							counters[11] = 0;
						}
						else if (counters[11] > 744)
						{
							counters[11] = 744;

							if (counters[9] == 1)    // reached the boss
							{
								counters[ 8 ] = 1;
								counters[ 4 ] = 3;

								try
								{
									soundPlayer.playLooped(3, true);
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
					}
					else if (stage == 1)
					{
						if (objects[0][3] < 54)
						{
							counters[11] = 0;

							if (counters[9] == 0)    // reached the boss
							{
								counters[ 8 ] = 1;
								counters[ 4 ] = 3;

								try
								{
									soundPlayer.playLooped(3, true);
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
						else if (counters[11] > 744)
						{
							counters[11] = 744;
						}
					}
				}

				// The skip flag forces a section rebuild on this pass.
				if (skipRequested)
				{
					gameState = 34;
				}

				// map section exit logic
				if (objects[0][4] >= 120 && objects[0][2] == 4)
				{
					// Section exits: going down a diagonal (state 4) past the bottom, up one
					// (state 3) past the top, or reaching x 852 in section 0; state 34 decides
					// where the player comes out.
					gameState = 34;
				}
				else if (objects[0][4] <= 0 && objects[0][2] == 3)
				{
					gameState = 34;
				}
				else if (objects[0][3] >= 852 && counters[9] == 0)    // right exit
				{
					gameState = 34;
				}
			}

			break;

			case 38:
			{
				// Shutdown: state 38 shows the bar, 39 frees the sprites ten per pass through
				// states 40–47 (44 is not used) when any are loaded, otherwise it jumps to 48.
				SoftKeys.setSoftKeys(this, " ", " ");

				drawLoading(0);

				gameState = 39;
			}

			break;

			case 39:    // images
			{
				if (sprites != null)
				{
					clearIndex = 0;    // sprite release index

					drawLoading(1);
					loadSpritesUpTo(10);
					gameState = 40;
				}
				else
				{
					gameState = 48;
				}
			}

			break;

			case 40:
			{
				drawLoading(10);
				loadSpritesUpTo(20);

				gameState = 41;
			}

			break;

			case 41:
			{
				drawLoading(20);
				loadSpritesUpTo(30);

				gameState = 42;
			}

			break;

			case 42:
			{
				drawLoading(30);
				loadSpritesUpTo(40);

				gameState = 43;
			}

			break;

			case 43:
			{
				drawLoading(40);
				loadSpritesUpTo(50);

				gameState = 45;
			}

			break;

			case 45:
			{
				drawLoading(50);
				loadSpritesUpTo(60);

				gameState = 46;
			}

			break;

			case 46:
			{
				drawLoading(60);
				loadSpritesUpTo(70);

				gameState = 47;
			}

			break;

			case 47:
			{
				drawLoading(70);
				loadSpritesUpTo(sprites.length);

				gameState = 48;
			}

			break;

			case 48:    // free memory and disable the sound player
			{
				// State 48 drops the strings and resets the sound player before the final
				// collection.
				drawLoading(80);

				localeStrings = null;
				menuItems     = null;
				menuStrings   = null;
				scrollText    = null;
				hudStrings    = null;

				if (soundPlayer != null)
				{
					soundPlayer.reset();
				}

				soundPlayer = null;

				System.gc();

				gameState = 49;
			}

			break;

			case 49:    // free memory and exit the application
			{
				// State 49 drops the Graphics and sets exiting; the code after the switch then
				// calls notifyDestroyed.
				graphics = null;

				System.gc();
				exiting = true;
			}

			break;

			case 50:    // paused
			{
				try
				{
					// Paused passes sleep an extra 100 ms on top of frame pacing and redraw the
					// pause text; resuming happens only through the star key in keyPressed.
					Thread.sleep(100);
				} catch (Exception e)
				{
				}

				graphics.setColor(0xffffff);

				drawCenteredText(hudStrings[6], getWidth() / 3);
			}

			break;

			case 51:    // paused because the canvas was hidden
			{
				// The current soft-key labels are saved and blanked and the sound paused before
				// entering the normal paused state 50.
				softLeftLabel  = SoftKeys.softKeyCommands[0].getLabel();
				softRightLabel = SoftKeys.softKeyCommands[1].getLabel();

				SoftKeys.setSoftKeys(this, " ", " ");

				try
				{
					soundPlayer.pauseSound();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}

				gameState = 50;
				paused    = true;
			}

			break;

			case 53:    // game over
			{
				if (timerStart == 0)
				{
					timerStart = currentTimeMillis();

					SoftKeys.setSoftKeys(this, " ", " ");

					soundPlayer.playLooped(5, false);
					respawning = false;
				}

				graphics.setColor(0xffffff);
				textRenderer.drawString(hudStrings[2], getWidth() / 2 + centerX, getWidth() / 3, Graphics.TOP | Graphics.HCENTER);

				if (currentTimeMillis() - timerStart > 5000)    // wait five seconds before continuing
				{
					timerStart = 0;

					gameState = 6;
				}
			}

			break;

			case 54:    // language configuration
			{
				// Seeds the frame timer and shows the soft keys in the first highlighted language.
				nextFrameTime = currentTimeMillis();

				SoftKeys.setSoftKeys(this, softKeyLabels[menuIndex][0], softKeyLabels[menuIndex][1]);

				gameState = 55;
			}

			break;

			case 55:    // choose language
			{
				// languageChosen is set by key 5, fire or either soft key; a menuIndex of −1, set
				// by the left soft key in handleCommand, ends the application instead. The index
				// is recovered by name, giving 0–4 in list order.
				if (languageChosen)
				{
					SoftKeys.setSoftKeys(this, " ", " ");

					started = true;

					if (menuIndex >= 0)
					{
						if (languageNames[menuIndex].equals("English"))
						{
							language = 0;
						}
						else if (languageNames[menuIndex].equals("Fran\u00e7ais"))
						{
							language = 1;
						}
						else if (languageNames[menuIndex].equals("Italiano"))
						{
							language = 2;
						}
						else if (languageNames[menuIndex].equals("Espa\u00f1ol"))
						{
							language = 3;
						}
						else if (languageNames[menuIndex].equals("Deutsch"))
						{
							language = 4;
						}

						gameState = 0;
					}
					else
					{
						exiting = true;
					}
				}
				else if (keyStates[2] || keyStates[12])
				{
					if (menuIndex > 0)
					{
						menuIndex--;
						SoftKeys.setSoftKeys(this, softKeyLabels[menuIndex][0], softKeyLabels[menuIndex][1]);
					}
				}
				else if (keyStates[8] || keyStates[13])
				{
					if (menuIndex < languageNames.length - 1)
					{
						menuIndex++;
						SoftKeys.setSoftKeys(this, softKeyLabels[menuIndex][0], softKeyLabels[menuIndex][1]);
					}
				}
				else if (keyStates[5] || keyStates[16])
				{
					languageChosen = true;
				}
			}

			break;

			default:
				break;
			}


			/////////////////////////////////////////////////////////////
			// frame rate control
			/////////////////////////////////////////////////////////////
			if (exiting)
			{
				midlet.notifyDestroyed();
			}
			else
			{
				long currentTime = currentTimeMillis();

				// Sleeps for whatever remains of the 140 ms period, never longer; the next
				// deadline is 140 ms after waking. E.g. a pass that took 30 ms of a 140 ms period
				// sleeps 110 ms.
				if (currentTime < nextFrameTime)
				{
					try
					{
						Thread.sleep(nextFrameTime - currentTime > FRAME_PERIOD ? FRAME_PERIOD : nextFrameTime - currentTime);
					} catch (Exception ex)
					{
					}
				}

				nextFrameTime = currentTimeMillis() + FRAME_PERIOD;

				repaint();
				serviceRepaints();
			}
		} // while()
	} // void run()

	/////////////////////////////////////////////////////////////////////////////////
	// Positions the view on the player.
	/////////////////////////////////////////////////////////////////////////////////
	private void centerOnPlayer()
	{
		// lastPlayerX starts at the player's current screen x so the level loop sees no movement
		// on its first pass. scrollX is 0 left of the centre column, −(120 − width) right of it
		// (aligning the play area's right edge with the screen's), and −18 at the centre, −6 when
		// facing left.
		lastPlayerX  = objects[0][3] - counters[11];
		playerY      = objects[0][4];

		cameraMinY   = objects[0][4] - bottomY;
		playerBottom = objects[0][4] + 12;

		// center avatar
		if ((objects[0][3] - counters[11]) != 54)
		{
			if ((objects[0][3] - counters[11]) < 54)
			{
				scrollX = 0;
			}

			if ((objects[0][3] - counters[11]) > 54)
			{
				scrollX = -(120 - getWidth());
			}
		}
		else
		{
			scrollX = -18;

			if (objects[0][9] == 1)
			{
				scrollX += 12;
			}
		}

		playerDir = objects[0][9];

		updateScrollY();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Sets the vertical scroll from the player's tile row.
	/////////////////////////////////////////////////////////////////////////////////
	private void updateScrollY()
	{
		// Row t = y / 12 sets scrollY = −12·(t − 4), clamped to 0..−60; e.g. y 84 is row 7, giving
		// −36.
		int t = objects[0][4] / 12;

		if (t <= 4)
		{
			scrollY = 0;
		}
		else if (t == 5)
		{
			scrollY = -12;
		}
		else if (t == 6)
		{
			scrollY = -24;
		}
		else if (t == 7)
		{
			scrollY = -36;
		}
		else if (t == 8)
		{
			scrollY = -48;
		}
		else if (t >= 9)
		{
			scrollY = -60;
		}
	}

	/////////////////////////////////////////////////////////////
	// Initializes an object in the first free slot and returns its index, or -1 if none is free.
	/////////////////////////////////////////////////////////////
	public int spawnObject(int n, int x, int y)
	{
		if (stage == 0)
		{
			int[][] defs = new int[][]
						{
							// { id, state, x velocity, y velocity, width, height, energy, sprite index, score }
							{ 7, 8, 0, 0, 6, 6, 1, 2, 0 },
							{ 14, 0, 0, 0, 24, 12, 8, 10, 200 },
							{ 17, 0, 0, 0, 36, 12, 64, 22, 5000 },
							{ 13, 8, 3, 0, 12, 24, 8, 6, 100 },
							{ 15, 8, 4, 4, 12, 12, 8, 14, 200 },
							{ 16, 5, 0, -14, 12, 24, 8, 18, 300 }
						};

			// Takes the first row whose type is 0; rows 0 and 1 are occupied by the player and
			// projectile, so spawned objects land in rows 2–31. Returns −1 when all are taken,
			// which the level-loop callers check. n must be a row of defs: 0–5 in stage 0, 0–9 in
			// stage 1.
			for (int i = 0; i < 32; i++)
			{
				if (objects[i][0] == 0)
				{
					objects[i][3]  = x;
					objects[i][4]  = y;
					objects[i][0]  = 5;             // enemy object
					objects[i][1]  = defs[n][0];    // ID
					objects[i][2]  = defs[n][1];    // STATE
					objects[i][11] = 0;
					objects[i][7]  = defs[n][2];    // XVEL
					objects[i][8]  = defs[n][3];    // YVEL
					objects[i][5]  = defs[n][4];
					objects[i][6]  = defs[n][5];
					objects[i][9]  = 0;
					objects[i][12] = defs[n][6];
					objects[i][10] = defs[n][7];
					objects[i][13] = 0;
					objects[i][14] = 0;
					objects[i][15] = defs[n][8];

					// Definition 0 (id 7) becomes a hidden container: its x is looked up in the
					// current section's position row of spawnTable; unmatched containers release
					// item 10, shown as sprite 35 in stage 1.
					if (objects[i][1] == 7)    // hidden item container
					{
						objects[i][0]  = 3;
						objects[i][13] = 10;    // default item type

						for (int s = 0; s < 4; s++)
						{
							// E.g. stage 0 section 1 uses rows 2 and 3: a container at x 228 = 19
							// × 12 releases item 11.
							if (x == spawnTable[counters[9] * 2][s] * 12)
							{
								objects[i][13] = spawnTable[(counters[9] * 2) + 1][s];    // item type

								break;
							}
						}
					}

					return i;
				}
			}
		}
		else if (stage == 1)
		{
			int[][] defs = new int[][]
						{
							// { id, state, x velocity, y velocity, width, height, energy, sprite index, score }
							{ 7, 0, 0, 0, 6, 6, 1, 2, 0 },
							{ 13, 1, 2, 0, 12, 24, 24, 12, 400 },
							{ 14, 8, 0, 0, 12, 12, 8, 16, 200 },
							{ 16, 0, 0, 0, 12, 12, 16, 23, 300 },
							{ 17, 8, 0, 0, 12, 24, 32, 25, 400 },
							{ 20, 8, 0, 3, 24, 6, 512, 6, 3000 },
							{ 19, 0, 0, 0, 24, 24, 64, 26, 6000 },
							{ 15, 8, 5, 12, 12, 12, 8, 21, 300 },
							{ 18, 8, 3, 0, 12, 12, 8, 29, 100 },
							{ 21, 8, 6, 0, 6, 6, 1, 33, 100 }
						};

			for (int i = 0; i < 32; i++)
			{
				if (objects[i][0] == 0)
				{
					objects[i][3]  = x;
					objects[i][4]  = y;
					objects[i][0]  = 5;             // enemy object
					objects[i][1]  = defs[n][0];    // ID
					objects[i][2]  = defs[n][1];    // STATE
					objects[i][11] = 0;
					objects[i][7]  = defs[n][2];    // XVEL
					objects[i][8]  = defs[n][3];    // YVEL
					objects[i][5]  = defs[n][4];
					objects[i][6]  = defs[n][5];
					objects[i][9]  = 0;
					objects[i][12] = defs[n][6];
					objects[i][10] = defs[n][7];
					objects[i][13] = 0;
					objects[i][14] = 0;
					objects[i][15] = defs[n][8];

					if (objects[i][1] == 7)    // hidden item container
					{
						objects[i][0]  = 3;
						objects[i][13] = 10;    // default item type
						objects[i][14] = 35;    // default item sprite

						for (int s = 0; s < 4; s++)
						{
							if (x == spawnTable[counters[9] * 3][s] * 12)
							{
								objects[i][13] = spawnTable[counters[9] * 3 + 1][s];    // item type
								objects[i][14] = spawnTable[counters[9] * 3 + 2][s];    // item sprite

								break;
							}
						}
					}

					return i;
				}
			}
		}

		return -1;
	}

	/////////////////////////////////////////////////////////////
	// Returns 1 if the two rectangles intersect or -1 if they do not.
	/////////////////////////////////////////////////////////////
	public int rectsOverlap(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2)
	{
		// w1 and h1 size the first box, w2 and h2 the second. Boxes overlap when the gap between
		// their left edges is at most the width of the box further left, and likewise vertically;
		// touching edges count, e.g. boxes at x 0 and 12 with widths 12 overlap.
		int cx = Math.abs(x1 - x2);

		if (((x1 >= x2 && cx <= w2) || (x1 <= x2 && cx <= w1)) && ((y1 >= y2 && Math.abs(y1 - y2) <= h2) || (y1 <= y2 && Math.abs(y1 - y2) <= h1)))
		{
			return 1;
		}
		else
		{
			return -1;
		}
	}

	/////////////////////////////////////////////////////////////
	// Returns the terrain tile type of the current map section at the given x and y location.
	/////////////////////////////////////////////////////////////
	public int tileAt(int x, int y)
	{
		// limit range
		if (x >= 864 || x < 0 || y >= 120 || y < 0)
		{
			// −1 matches none of the tile tests; the fall-off check relies on it with tile < 0.
			return -1;
		}

		// E.g. x 100, y 50: row 4, column 8, int index 1, position 0 within it, so the shift is (7
		// − 0)·4 = 28 and the tile is the top four bits of that int; column 15 shifts by 0 and
		// takes the lowest four bits.
		int cols;

		// counters[9] selects the section; any value other than 0 or 1 reads levelMapC.
		if (counters[9] == 0)
		{
			cols = levelMapA[y / 12][((x / 12) / 8)];
		}
		else if (counters[9] == 1)
		{
			cols = levelMapB[y / 12][((x / 12) / 8)];
		}
		else
		{
			cols = levelMapC[y / 12][((x / 12) / 8)];
		}

		// eight 4-bit tiles are packed into each int
		return (cols & (0xf << (7 - (x / 12) % 8) * 4)) >>> (7 - (x / 12) % 8) * 4;
	}

	/////////////////////////////////////////////////////////////
	// Processes command button events.
	/////////////////////////////////////////////////////////////
	public void handleCommand(Command c, Displayable d)
	{
		// Labels are compared by reference (==), so only the very String objects held in the label
		// fields and softKeyLabels match. Before start any soft key confirms the language, and the
		// left label (column 0) sets menuIndex −1 so state 55 exits.
		if (c == null)
		{
			return;
		}

		if (!started)
		{
			languageChosen = true;

			if (c.getLabel() == softKeyLabels[menuIndex][0])
			{
				menuIndex = -1;
			}
		}
		else
		{
			// In game several labels only simulate keys: next and select press key 5, back presses
			// fire, alt sets flag 11 (throw) and whip flag 10 (attack). The sound labels toggle
			// sound, swap to the opposite label and persist the setting.
			if (labelNext == c.getLabel())
			{
				keyStates[5] = true;
			}

			if (labelSelect == c.getLabel())
			{
				keyStates[5] = true;
			}

			if (labelSoundOn == c.getLabel())
			{
				SoftKeys.setSoftKeys(this, labelSoundOff, labelEnd);

				try
				{
					soundPlayer.pause();
					loadOrSaveInt(false, "SOUND", soundPlayer.isPaused() ? 1 : 0);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			if (labelSoundOff == c.getLabel())
			{
				SoftKeys.setSoftKeys(this, labelSoundOn, labelEnd);

				try
				{
					soundPlayer.resume();
					loadOrSaveInt(false, "SOUND", soundPlayer.isPaused() ? 1 : 0);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			// The exit label starts the shutdown sequence at state 38.
			if (labelExit == c.getLabel())
			{
				gameState = 38;
			}

			// End returns to the title (state 6) and resets the sound player.
			if (labelEnd == c.getLabel())
			{
				SoftKeys.setSoftKeys(this, " ", " ");

				paused    = false;
				gameState = 6;

				soundPlayer.reset();
			}

			if (labelBack == c.getLabel())
			{
				// In stage select, back returns to the main menu and stops here; everywhere else
				// it acts as fire.
				if (gameState == 11)    // in stage select go back to the previous menu
				{
					gameState = 8;
					SoftKeys.setSoftKeys(this, labelExit, labelSelect);

					return;
				}
				else
				{
					keyStates[16] = true;
				}
			}

			if (labelAlt == c.getLabel())
			{
				keyStates[11] = true;
			}
			else if (labelWhip == c.getLabel())
			{
				keyStates[10] = true;
			}
		}
	}

	/////////////////////////////////////////////////////////////
	// Toggles invincibility when the cheat key sequence is entered.
	/////////////////////////////////////////////////////////////
	private void updateCheatSequenceB()
	{
		if (expired)
		{
			return;
		}

		// Each press checks whether the key-state index listed at the current position is down;
		// the full sequence toggles invincibility and flashes the screen, any mismatch resets
		// progress to 0.
		if (keyStates[cheatSequenceB[cheatProgressB]])
		{
			if (cheatProgressB == cheatSequenceB.length - 1)
			{
				invincible     = !invincible;
				flashScreen    = true;
				cheatProgressB = 0;
			}
			else
			{
				cheatProgressB++;
			}
		}
		else
		{
			cheatProgressB = 0;
		}
	}

	/////////////////////////////////////////////////////////////
	// Toggles map section skipping when the cheat key sequence is entered.
	/////////////////////////////////////////////////////////////
	private void updateCheatSequenceA()
	{
		if (expired)
		{
			return;
		}

		// Same matching as the other sequence, toggling the section skip flag; both updaters run
		// on every qualifying press, so their progress advances independently.
		if (keyStates[cheatSequenceA[cheatProgressA]])
		{
			if (cheatProgressA == cheatSequenceA.length - 1)
			{
				skipRequested  = !skipRequested;
				flashScreen    = true;
				cheatProgressA = 0;
			}
			else
			{
				cheatProgressA++;
			}
		}
		else
		{
			cheatProgressA = 0;
		}
	}

	public void keyPressed(int keyCode)
	{
		if (keyCode == -6)    // left soft key
		{
			handleCommand(softKeyCommands[0], this);

			return;
		}

		if (keyCode == -7)    // right soft key
		{
			handleCommand(softKeyCommands[1], this);

			return;
		}

		switch (keyCode)
		{
		case Canvas.KEY_POUND:
			// Outside the level pound sets flag 11; inside the level it does nothing, and throwing
			// comes from the soft key instead.
			if (gameState != 37)
			{
				keyStates[11] = true;
			}

			break;

		case Canvas.KEY_STAR:
			// Outside the level and pause star sets flag 10; in the level or while paused it
			// toggles pause instead, resuming sound first if the canvas had been hidden.
			if (gameState != 37 && gameState != 50)
			{
				keyStates[10] = true;
			}

			if (gameState == 50 || (gameState == 37 && !keyStates[10]))
			{
				if (hidden)
				{
					hidden = false;

					try
					{
						soundPlayer.resumeSound();
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				paused = !paused;

				if (gameState == 37)
				{
					// Entering pause offers the sound label matching the current sound state and
					// back.
					if (paused && !soundPlayer.isPaused())
					{
						SoftKeys.setSoftKeys(this, labelSoundOn, labelEnd);
					}

					if (paused && soundPlayer.isPaused())
					{
						SoftKeys.setSoftKeys(this, labelSoundOff, labelEnd);
					}

					gameState = 50;
				}
				else if (!paused)
				{
					gameState = 37;

					SoftKeys.setSoftKeys(this, labelAlt, labelWhip);
				}
			}

			break;

		case Canvas.KEY_NUM0:
			keyStates[0] = true;

			break;

		case Canvas.KEY_NUM1:
			// Corner number keys set two flags: 1 up and left, 3 up and right, 7 down and left, 9
			// down and right; 3 and 7 also set their own, which the cheat sequences read. Number
			// keys and game actions use separate flags (2/12, 4/14, 6/15, 8/13), and the game code
			// checks both.
			keyStates[2] = true;
			keyStates[4] = true;

			break;

		case Canvas.KEY_NUM2:
			keyStates[2] = true;

			break;

		case Canvas.KEY_NUM3:
			keyStates[2] = true;
			keyStates[6] = true;
			keyStates[3] = true;

			break;

		case Canvas.KEY_NUM4:
			keyStates[4] = true;

			break;

		case Canvas.KEY_NUM5:
			keyStates[5] = true;

			break;

		case Canvas.KEY_NUM6:
			keyStates[6] = true;

			break;

		case Canvas.KEY_NUM7:
			keyStates[8] = true;
			keyStates[4] = true;
			keyStates[7] = true;

			break;

		case Canvas.KEY_NUM8:
			keyStates[8] = true;

			break;

		case Canvas.KEY_NUM9:
			keyStates[8] = true;
			keyStates[6] = true;

			break;

		default:
			break;
		}

		// Keys with a game action never reach the default branch, so only keys without one feed
		// the cheat updaters.
		switch (getGameAction(keyCode))
		{
		case Canvas.UP:
			keyStates[12] = true;

			break;

		case Canvas.LEFT:
			keyStates[14] = true;

			break;

		case Canvas.RIGHT:
			keyStates[15] = true;

			break;

		case Canvas.DOWN:
			keyStates[13] = true;

			break;

		case Canvas.FIRE:
			keyStates[16] = true;

			break;

		default:
			updateCheatSequenceB();
			updateCheatSequenceA();

			break;
		}
	}

	public void keyReleased(int keyCode)
	{
		// Releasing a corner key clears both of its flags, even if another held key set one of
		// them.
		switch (keyCode)
		{
		case Canvas.KEY_POUND:
			keyStates[11] = false;

			break;

		case Canvas.KEY_STAR:
			keyStates[10] = false;

			break;

		case Canvas.KEY_NUM0:
			keyStates[0] = false;

			break;

		case Canvas.KEY_NUM1:
			keyStates[2] = false;
			keyStates[4] = false;

			break;

		case Canvas.KEY_NUM2:
			keyStates[2] = false;

			break;

		case Canvas.KEY_NUM3:
			keyStates[2] = false;
			keyStates[6] = false;
			keyStates[3] = false;

			break;

		case Canvas.KEY_NUM4:
			keyStates[4] = false;

			break;

		case Canvas.KEY_NUM5:
			keyStates[5] = false;

			break;

		case Canvas.KEY_NUM6:
			keyStates[6] = false;

			break;

		case Canvas.KEY_NUM7:
			keyStates[8] = false;
			keyStates[4] = false;
			keyStates[7] = false;

			break;

		case Canvas.KEY_NUM8:
			keyStates[8] = false;

			break;

		case Canvas.KEY_NUM9:
			keyStates[8] = false;
			keyStates[6] = false;

			break;

		default:
			break;
		}

		switch (getGameAction(keyCode))
		{
		case Canvas.UP:
			keyStates[12] = false;

			break;

		case Canvas.LEFT:
			keyStates[14] = false;

			break;

		case Canvas.RIGHT:
			keyStates[15] = false;

			break;

		case Canvas.DOWN:
			keyStates[13] = false;

			break;

		case Canvas.FIRE:
			keyStates[16] = false;

			break;

		default:
			break;
		}
	}

	private void drawTitle()
	{
		// Render title screen
		graphics.setColor(0xffffff);

		graphics.drawImage(copyrightImage, getWidth() / 2, titleY + titleImage.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);

		drawCenteredText(menuStrings[ 5 ], titleY + titleImage.getHeight() + 1 + copyrightImage.getHeight() + 2);

		graphics.setColor(0);

		graphics.drawImage(titleBack, getWidth() / 2 + centerX, titleY, Graphics.TOP | Graphics.HCENTER);

		// moving dots along the top and bottom edges of the title
		for (int i = -1; i < 15; i++)
		{
			// Dots are 8 px apart and shift with animTick % 8; starting at i −1 fills the gap at
			// the left edge as they scroll.
			graphics.fillRect(animTick % 8 + i * 8 + centerX, titleY + 1, 4, 4);
			graphics.fillRect(animTick % 8 + i * 8 + centerX, titleY + titleImage.getHeight() - 4 - 3, 4, 4);
		}

		graphics.drawImage(titleImage, getWidth() / 2 + centerX, titleY, Graphics.TOP | Graphics.HCENTER);

		animTick++;

		if (keyStates[5])
		{
			clearKeys();

			titleImage = null;
			titleBack  = null;

			System.gc();

			SoftKeys.setSoftKeys(this, labelExit, labelSelect);

			gameState = 8;
		}
	}

	private void drawMainMenu()
	{
		animTick++;

		// The highlight pulses by raising the green byte in steps of 0x10: e.g. animTick % 32 of 8
		// gives 0x0080ff, peaking at 0x00f0ff at 15 and falling back over the next 16 passes.
		if (animTick % 32 < 16)
		{
			graphics.setColor(0xff + (animTick % 32) * 0x1000);
		}
		else
		{
			graphics.setColor(0xff + (31 - animTick % 32) * 0x1000);
		}

		graphics.fillRect(0 + centerX, menuRowY + menuCursor * lineHeight - 1, getWidth(), lineHeight);
		graphics.setColor(0xffffff);

		drawCenteredText(menuStrings[ 0 ] + " " + menuStrings[ 17 ], 2);
		textRenderer.drawString(menuStrings[ 6 ], 2 + centerX, menuRowY, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawString(menuStrings[ 9 ], 2 + centerX, menuRowY + lineHeight, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawString(menuStrings[ 10 ], 2 + centerX, menuRowY + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawString(menuStrings[12] + (this.soundPlayer.isPaused() ? menuStrings[ 14 ] : menuStrings[ 13 ]), 2 + centerX, menuRowY + lineHeight * 3, Graphics.TOP | Graphics.LEFT);

		// Cursor 0 opens stage select (11), 1 the control help (9), 2 the help scroll (10), and 3
		// toggles and saves sound; left and right also toggle sound on row 3.
		if (keyStates[16] | keyStates[5])
		{
			keyStates[16] = false;
			keyStates[5]  = false;

			if (menuCursor == 1)
			{
				SoftKeys.setSoftKeys(this, labelBack, labelNext);

				// These x positions are computed once here, from the widths of the key names, for
				// drawControlHelp's columns.
				subMenuX     = 2 + textRenderer.getStringWidth("7,8,9") + 2 + centerX;
				settingsX    = 2 + textRenderer.getStringWidth(menuItems[ 1 ]) + 1 + centerX;
				settingsX2   = 2 + textRenderer.getStringWidth(menuItems[ 2 ]) + 2 + centerX;
				menuSubState = 0;
				gameState    = 9;
			}

			if (menuCursor == 2)
			{
				SoftKeys.setSoftKeys(this, labelBack, " ");

				gameState = 10;
			}

			if (menuCursor == 0)
			{
				gameState = 11;
				System.gc();
				SoftKeys.setSoftKeys(this, labelBack, labelSelect);
			}

			if (menuCursor == 3)
			{
				soundPlayer.setPaused(!soundPlayer.isPaused());
				loadOrSaveInt(false, "SOUND", soundPlayer.isPaused() ? 1 : 0);
			}
		}

		// The cursor wraps between rows 0 and 3.
		if (keyStates[12] | keyStates[2])
		{
			keyStates[12] = false;
			keyStates[2]  = false;

			if (menuCursor > 0)
			{
				menuCursor--;
			}
			else
			{
				menuCursor = 3;
			}
		}

		if (keyStates[13] | keyStates[8])
		{
			keyStates[13] = false;
			keyStates[8]  = false;

			if (menuCursor < 3)
			{
				menuCursor++;
			}
			else
			{
				menuCursor = 0;
			}
		}

		if (keyStates[14] | keyStates[4])
		{
			keyStates[14] = false;
			keyStates[4]  = false;

			if (menuCursor == 3)
			{
				soundPlayer.setPaused(!soundPlayer.isPaused());
				loadOrSaveInt(false, "SOUND", soundPlayer.isPaused() ? 1 : 0);
			}
		}

		if (keyStates[15] | keyStates[6])
		{
			keyStates[15] = false;
			keyStates[6]  = false;

			if (menuCursor == 3)
			{
				soundPlayer.setPaused(!soundPlayer.isPaused());
				loadOrSaveInt(false, "SOUND", soundPlayer.isPaused() ? 1 : 0);
			}
		}

		// Resets animTick before it can overflow, which would make the % 32 pulse negative.
		if (animTick > Integer.MAX_VALUE - 1)
		{
			animTick = 0;
		}

		clearKeys();
	}

	private void drawControlHelp()
	{
		// Page 0 shows the first control lines; page 1 moves subMenuY up four lines so rows 4–7
		// start at y 2, e.g. with 12 px lines subMenuY is −46.
		if (menuSubState == 0)
		{
			subMenuY = 2;

			graphics.setColor(255);
			textRenderer.drawString(menuItems[ 1 ], 2 + centerX, subMenuY, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString(menuItems[ 0 ], 2 + centerX, subMenuY + lineHeight, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString("1,2,3", 2 + centerX, subMenuY + lineHeight * 3, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0xffffff);
			textRenderer.drawString(menuItems[ 3 ], settingsX, subMenuY, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString(menuItems[ 4 ], settingsX, subMenuY + lineHeight, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString(menuItems[ 5 ], subMenuX, subMenuY + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
		}
		else if (menuSubState == 1)
		{
			subMenuY = 2 - lineHeight * 4;

			graphics.setColor(0xffffff);
			textRenderer.drawString(menuItems[ 6 ], subMenuX, subMenuY + lineHeight * 4, Graphics.TOP | Graphics.LEFT);

			if (language == 0 || language == 5)
			{
				textRenderer.drawString(menuItems[ 7 ], subMenuX + 8, subMenuY + lineHeight * 5, Graphics.TOP | Graphics.LEFT);
				drawArrow(subMenuX + 2, subMenuY + lineHeight * 5 + 2, 2);
				drawArrow(subMenuX + 2 + 16 + 6, subMenuY + lineHeight * 5 + 2, 0);
				textRenderer.drawString(menuItems[ 8 ], subMenuX + 8 + 16 + 8, subMenuY + lineHeight * 5, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				textRenderer.drawString(menuItems[ 7 ], subMenuX, subMenuY + lineHeight * 5, Graphics.TOP | Graphics.LEFT);
			}

			textRenderer.drawString(menuItems[ 9 ], subMenuX, subMenuY + lineHeight * 6, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString(menuItems[ 10 ], textRenderer.getStringWidth("*") + 9, subMenuY + lineHeight * 7, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(255);
			textRenderer.drawString("4,6", 2 + centerX, subMenuY + lineHeight * 4, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString("2,8", 2 + centerX, subMenuY + lineHeight * 5, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString("7,8,9", 2 + centerX, subMenuY + lineHeight * 6, Graphics.TOP | Graphics.LEFT);
			textRenderer.drawString("*", 2 + centerX, subMenuY + lineHeight * 7, Graphics.TOP | Graphics.LEFT);
		}

		// Fire goes back a page (before page 0 returns to the main menu); key 5 goes forward (past
		// page 1 returns to the main menu).
		if (keyStates[16])
		{
			menuSubState--;

			keyStates[16] = false;

			if (menuSubState < 0)
			{
				menuSubState = 0;

				gameState = 8;
				SoftKeys.setSoftKeys(this, labelExit, labelSelect);
			}
		}
		else if (keyStates[5])
		{
			menuSubState++;

			keyStates[5] = false;

			if (menuSubState == 2)
			{
				menuSubState = 0;

				gameState = 8;
				SoftKeys.setSoftKeys(this, labelExit, labelSelect);
			}
		}
	}

	private void drawHelpScroll()
	{
		scroller.paint(graphics);

		// Leaving resets the scroll to the top; up and down scroll by one font height per pass.
		if (keyStates[16])
		{
			scroller.setScrollOffset(0);

			SoftKeys.setSoftKeys(this, labelExit, labelSelect);

			gameState = 8;
		}
		else if (keyStates[2] || keyStates[12])
		{
			scroller.setScrollOffset(scroller.getScrollOffset() - textRenderer.getFontHeight());
		}
		else if (keyStates[8] || keyStates[13])
		{
			scroller.setScrollOffset(scroller.getScrollOffset() + textRenderer.getFontHeight());
		}

		clearKeys();
	}

	private void drawStageSelect()
	{
		graphics.setColor(0x00, 0xff, 0xff);
		graphics.drawLine(2 + centerX, -1, 2 + centerX, getHeight() + 1);
		graphics.drawLine(getWidth() - 2 + centerX, -1, (getWidth() - 2) + centerX, getHeight() + 1);
		graphics.setColor(0xff, 0xff, 0xff);
		drawCenteredText(menuStrings[ 8 ], 6 + centerY);
		graphics.setColor(0x00, 0x00, 0xff);

		// Two entries, stage 1 and 2, with the highlight bar on the row of the current stage;
		// confirming goes to the level intro.
		int y = 6 + this.textRenderer.getFontHeight() + 2 + centerY;
		graphics.fillRect(4 + centerX, y + stage * ((textRenderer.getFontHeight() + 2)), getWidth() - 8, textRenderer.getFontHeight() + 1);
		graphics.setColor(0xff, 0xff, 0xff);
		drawCenteredText(menuStrings[7] + 1, y);
		drawCenteredText(menuStrings[7] + 2, y + textRenderer.getFontHeight() + 2);

		if (keyStates[16] | keyStates[5])
		{
			SoftKeys.setSoftKeys(this, " ", " ");
			clearKeys();

			gameState = 12;        // level intro screen
		}
		else if ((keyStates[12] | keyStates[2]))
		{
			if (stage > 0)
			{
				stage--;
			}
		}
		else if ((keyStates[13] | keyStates[8]))
		{
			if (stage < 1)
			{
				stage++;
			}
		}
	}

	/**
	 * Keeps one record per store: the first save adds it, later saves overwrite record 1, the ID a
	 * new store gives its first record. Returns false if anything, including closing, throws.
	 */
	private final boolean saveRecord(String rs_name, byte[] data, int numBytes)
	{
		RecordStore rs      = null;
		boolean     success = false;

		try
		{
			rs = RecordStore.openRecordStore(rs_name, true);

			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(data, 0, numBytes);
			}
			else
			{
				rs.setRecord(1, data, 0, numBytes);
			}

			success = true;
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			} catch (Exception ignore)
			{
				success = false;
			}
		}

		return success;
	}

	/**
	 * Opening with create true means a missing store is made empty; getRecord(1) on it throws and
	 * null is returned.
	 */
	private final byte[] loadRecord(String rs_name)
	{
		RecordStore rs         = null;
		byte[]      ret_record = null;

		try
		{
			rs = RecordStore.openRecordStore(rs_name, true);
			ret_record = rs.getRecord(1);
		} catch (Exception e)
		{
		} finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			} catch (Exception ignore)
			{
			}
		}

		return ret_record;
	}

	// reads (read == true) or writes a 16 bit value in the named record store
	public int loadOrSaveInt(boolean read, String rms_key, int value)
	{
		// Stores a 16-bit little-endian value: 5000 (0x1388) is written as bytes 0x88, 0x13 and
		// read back as 136 + 4864 = 5000. A missing record leaves data null, the read throws
		// inside the inner try, and the passed default is returned.
		final int SIZE = 2;

		try
		{
			if (read)
			{
				try
				{
					byte[] data = loadRecord(rms_key);
					value = data[0] & 0xFF | (data[1] << 8) & 0xFF00;
				} catch (Exception e)
				{
				}
			}
			else    // write
			{
				byte[] data = new byte[SIZE];
				data[0] = (byte)(value & 0xFF);
				data[1] = (byte)((value >> 8) & 0xFF);
				saveRecord(rms_key, data, SIZE);
			}
		} catch (Exception ignore)
		{
		}

		return value;
	}

	/////////////////////////////////////////////////////////////
	// Puts the command into the soft key slot for its type.
	/////////////////////////////////////////////////////////////
	public void addCommand(Command command)
	{
		// SCREEN, OK and ITEM commands take the left soft key slot; BACK, CANCEL, HELP, STOP and
		// EXIT take the right; others are dropped.
		if (command != null)
		{
			switch (command.getCommandType())
			{
			case Command.SCREEN:
			case Command.OK:
			case Command.ITEM:
			{
				softKeyCommands[0] = command;

				break;
			}

			case Command.BACK:
			case Command.CANCEL:
			case Command.HELP:
			case Command.STOP:
			case Command.EXIT:
			{
				softKeyCommands[1] = command;

				break;
			}

			default:
				break;
			}
		}
	}

	/////////////////////////////////////////////////////////////
	// Removes the command from its soft key slot.
	/////////////////////////////////////////////////////////////
	public void removeCommand(Command comd)
	{
		// Clears only the slot holding this exact Command.
		if (comd == softKeyCommands[0])
		{
			softKeyCommands[0] = null;
		}
		else if (comd == softKeyCommands[1])
		{
			softKeyCommands[1] = null;
		}
	}

	/////////////////////////////////////////////////////////////
	// Draws the soft key labels along the bottom of the screen.
	/////////////////////////////////////////////////////////////
	public void drawSoftKeys(Graphics g)
	{
		// Draws a bar hudHeight tall at the bottom, the left label clipped to width / 2 − 2 and
		// the right label right-aligned 1 px from the edge; an empty label leaves its half black.
		// The clip is restored to the full screen at the end.
		g.setFont(hudFont);
		g.setClip(0, getHeight() - hudHeight, getWidth(), hudHeight);
		// setColor(int) uses only the low 24 bits, so 0xff000000 draws black and 0xffBBCCFF light
		// blue.
		g.setColor(0xffffffff);
		g.setColor(0xff000000);
		g.fillRect(0, getHeight() - hudHeight, getWidth(), hudHeight);
		g.setClip(0, getHeight() - hudHeight, (getWidth() >> 1) - 2, hudHeight);

		if (softKeyCommands[0] != null)
		{
			if (softKeyCommands[0].getLabel().length() == 0)
			{
				g.setColor(0xff000000);
				g.fillRect(0, getHeight() - hudHeight, (getWidth() >> 1) - 2, hudHeight);
			}
			else
			{
				g.setColor(0xffBBCCFF);
				g.drawString(softKeyCommands[0].getLabel(), 2, getHeight() - hudHeight, 0);
			}
		}

		g.setClip((getWidth() >> 1) - 2, getHeight() - hudHeight, (getWidth() >> 1) + 2, hudHeight);

		if (softKeyCommands[1] != null)
		{
			int fontWidth = hudFont.stringWidth(softKeyCommands[1].getLabel());

			if (softKeyCommands[1].getLabel().length() == 0)
			{
				g.setColor(0xff000000);
				g.fillRect((getWidth() >> 1) - 2, getHeight() - hudHeight, (getWidth() >> 1) - 2, hudHeight);
			}
			else
			{
				g.setColor(0xffBBCCFF);
				g.drawString(softKeyCommands[1].getLabel(), getWidth() - fontWidth - 1, getHeight() - hudHeight, 0);
			}
		}

		g.setClip(0, 0, getWidth(), getHeight());
	}

	private void drawCenteredText(String s, int yPosition)
	{
		textRenderer.drawString(s, (getWidth() / 2) + centerX, yPosition, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawProgressBar(int completeness)
	{
		graphics.setColor(0);

		// An 84 × 10 frame centred 20 px above the bottom; the fill starts 2 px inside, so values
		// up to 80, the largest passed, stay within the frame.
		int x      = (getWidth() - 84) / 2 + centerX;
		int y      = getHeight() - 20 + centerY;
		int width  = 84;
		int height = 10;

		graphics.fillRect(x, y, width, height);
		graphics.setColor(0xffffff);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(0xff0000);
		graphics.fillRect(x + 2, y + 2, completeness, height - 3);
	}

	/////////////////////////////////////////////////////////////
	// Renders the copyright information and the load progress bar.
	/////////////////////////////////////////////////////////////
	public void drawLoadingScreen(int completeness)
	{
		graphics.setColor(0xffffff);
		int y = 2;
		drawCenteredText(menuStrings[ 0 ], y);
		graphics.drawImage(copyrightImage, getWidth() / 2, y + textRenderer.getFontHeight(), Graphics.TOP | Graphics.HCENTER);
		drawCenteredText(menuStrings[ 3 ], getHeight() - 20 - textRenderer.getFontHeight() - 5);
		drawProgressBar(completeness);
	}

	/////////////////////////////////////////////////////////////
	// Stage loading bar.
	/////////////////////////////////////////////////////////////
	public void drawStageLoading(int completeness)
	{
		graphics.setColor(0xffffff);
		drawCenteredText(menuStrings[ 0 ], 2);
		drawCenteredText(hudStrings[5] + (stage + 1), 2 + textRenderer.getFontHeight());
		drawCenteredText(menuStrings[ 4 ], getHeight() - 20 - textRenderer.getFontHeight() - 5);
		drawProgressBar(completeness);
	}

	/////////////////////////////////////////////////////////////
	// Shutdown progress bar.
	/////////////////////////////////////////////////////////////
	public void drawLoading(int completeness)
	{
		// The shutdown screen shows the exit label text as its heading above the bar.
		graphics.setColor(0xffffff);
		drawCenteredText(labelExit, 2);
		drawProgressBar(completeness);
	}

	/////////////////////////////////////////////////////////////
	// Draws a line arrow.
	/////////////////////////////////////////////////////////////
	public void drawArrow(int x, int y, int direction)
	{
		// A 6 px shaft with a 4 px wide head at the tip; direction 0 points down, 2 up, and any
		// other value draws nothing.
		int arrowHeight    = 6;
		int arrowFlangeLen = 4;

		if (direction == 0)    // pointing down
		{
			graphics.drawLine(x, y, x, y + arrowHeight);
			graphics.drawLine(x - arrowFlangeLen / 2, y + arrowHeight / 2, x, y + arrowHeight);
			graphics.drawLine(x + arrowFlangeLen / 2, y + arrowHeight / 2, x, y + arrowHeight);
		}
		else if (direction == 2)    // pointing up
		{
			graphics.drawLine(x, y, x, y + arrowHeight);
			graphics.drawLine(x - arrowFlangeLen / 2, y + arrowHeight / 2, x, y);
			graphics.drawLine(x + arrowFlangeLen / 2, y + arrowHeight / 2, x, y);
		}
	}

	/**
	 * Slots: 1 high score, 3 boss pattern step, 4 current sound, 8 boss fight flag, 9 map section,
	 * 10 clock, 11 scroll offset, 12 projectiles left, 13 attack timer, 14 throw flag, 15 boss
	 * energy bar.
	 */
	public int[] counters = new int[16];
	/**
	 * The three map sections of the current stage, replaced in state 13; tileAt reads the one
	 * selected by counters[9].
	 */
	public int[][] levelMapA;
	public int[][] levelMapB;
	public int[][] levelMapC;
	public int[][] spawnTable;

	// one row per object: type, id, state, x, y, width, height, x velocity, y velocity,
	// direction, sprite base, animation frame, energy, timer, hit timer, score
	public int[][] objects;

	private boolean    repaintAll;
	private long       timerStart;
	private boolean    hidden;
	/**
	 * Indices: 0, 2, 4, 5, 6, 8 number keys; 10 star or attack; 11 pound or throw; 12–15 up, down,
	 * left, right; 16 fire.
	 */
	private boolean[]  keyStates        = new boolean[17];
	private boolean    exiting;
	private boolean    paused;

	private int        viewY;
	private int        scrollY;
	private int        viewX;
	private int        centerX;
	private int        centerY;
	/**
	 * scrollX and scrollY are extra pixel shifts added to every level draw, on top of the
	 * world-to-view conversion through counters[11].
	 */
	private int        scrollX;

	private int        hudHeight;
	private int        hudIconX;

	/**
	 * Stage whose images are loaded; −1 until the first stage load.
	 */
	private int            lastStage      = -1;

	private final int      tileSize;
	private final int      bottomY;
	private final int      canvasHeight;
	private TextBox        scroller;
	private Image          copyrightImage;
	private String         softLeftLabel;
	private String         softRightLabel;
	private int            stage          = 0;
	private boolean        started;
	private int            menuRowY;
	private int            subMenuX;
	private int            subMenuY;
	private int            settingsX;
	private int            settingsX2;
	public  volatile Graphics graphics;
	public  int[]          runOffsets;
	public  int[]          attackFrames;
	public  int[][]        spriteIndex;
	/**
	 * A period in milliseconds per pass, not a rate.
	 */
	public final static int FRAME_PERIOD  = 140;
	public long            nextFrameTime;
	public Image[]         sprites;
	public Random          random        = new Random(System.currentTimeMillis());
	public Start           midlet;
	private int            clipX;
	private int            clipY;
	private int            clipWidth;
	private int            clipHeight;

	/**
	 * Static, so shared by every instance: slot 0 is the left soft key and slot 1 the right.
	 */
	public static Command[]  softKeyCommands             = new Command[2];

	private SoundPlayer    soundPlayer;
	private ImageStore     imageStore;
	private String[]       localeStrings;
	private String[]       menuItems;

	private String[]       menuStrings;
	private String         labelWhip;
	private String         labelAlt;
	private String         labelSoundOn;
	private String         labelSoundOff;
	private String         labelBack;
	private String         labelNext;
	private String         labelExit;
	private String         labelEnd;
	private String         labelSelect;
	private String[]       hudStrings;

	private String         scrollText;
	private int            menuCursor;
	private int            menuSubState;
	private TextPainter    textRenderer;
	private boolean        flashScreen;
	private int            lineHeight;
	private Image          titleImage;
	private Image          titleBack;
	private int            titleY;

	// cheats are disabled outside the trial period
	private boolean        expired;
	private int            clearIndex;

	public  int            language;

	private int            bgOffset;
	private int            prevPlayerX;
	private int            lastPlayerX;
	private int            animTick;
	private int            gameState;
	private int            cameraMinY;
	private int            playerBottom;
	private int            playerY;
	private int            playerDir;

	private int[]          cheatSequenceA;
	private int[]          cheatSequenceB;
	private int            cheatProgressA;
	private int            cheatProgressB;
	public  boolean        skipRequested;
	public  boolean        invincible;

	/**
	 * Row of the current stage's positions table in state 34; −1 before the first entry into a
	 * stage.
	 */
	private int            mapNodeIndex;
	private int            lastSection;
	/**
	 * Set by every death and consumed by states 33 and 34 to keep the score and place the player
	 * at a restart point.
	 */
	private boolean        respawning;
	private boolean        restartPending;
	private int            lives;

	private Font           smallFont;
	private Font           bodyFont;
	private Font           titleFont;
	private Font           hudFont;
	private int            menuIndex;
	private String[]       languageNames;
	private String[][]     softKeyLabels;
	private boolean        languageChosen;

	// scratch values shared by the game loop
	private int            index;
	private int            offset;
	/**
	 * index, offset and tile are overwritten freely within one pass (tile lookups, random values,
	 * spawn indices, draw offsets and loop counters), so their values never carry meaning from one
	 * block to the next.
	 */
	private int            tile;

	private static final String[] resourcePaths = new String[] { "/images.dat" };

	private final static byte[][] soundData = new byte[][]
	{
		{ 2, 74, 58, 64, 4, 0, 67, 28, 78, 4, -40, 70, 4, 32, -125, -119, 38, -62, -80,
			45, 3, 16, 52, -46, 109, 52, -61, 16, 73, 20, -112, -127, 56, 19, 97, 24, 16, -126, 14, 36, -101, 10, -64,
			-76, 12, 64, -45, 73, -76, -45, 12, 64, -118, 64, 0 },
		{ 2, 74, 58, 64, 4, 0, 29, 26, 86, 5, 32, -125, -112, 73, 56, 18, -126, 13, 65, 36, 96, -125, -120, 0 },
		{ 2, 74, 58, 64, 4, 0, 41, 28, -126, -83, 43, 2, 16, 46, -62, -80, 41, 2, -116, 41, 2, 16, 42, -62, -112, 37,
			2, -112, 43, 2, -112, 43, 2, -16, 50, 64, 0 },
		{ 2, 74, 58, 64, 4, 0, -123, 28, -126, 48, 49, 2, -112, 49, 2, 48, 49, 2, -112, 49, 2, 112, 49, 2, -48, 49,
			2, 112, 49, 2, -48, 49, 2, 48, 49, 2, -112, 49, 2, 48, 49, 2, -112, 49, 2, 48, 49, 2, -112, 49, 2, 48, 49,
			2, -112, 49, 2, 48, 51, 2, -48, 51, 2, 48, 51, 2, -48, 51, 2, 48, 49, 2, -112, 49, 2, 48, 49, 2, -112, 49,
			2, 112, 49, 2, -48, 49, 2, 112, 49, 2, -48, 49, 2, 48, 49, 2, -48, 49, 2, 48, 49, 2, -48, 49, 0, 0 },
		{ 2, 74, 58, 64, 4, 0, 71, 28, 77, -124, -40, 90, 6, -102, 65, -124, -40, 98, 7, 26, 77, -124, -40, 90, 6,
			-102, 65, 8, 53, 4, -111, 105, 54, 19, 97, 104, 26, 105, 6, 19, 97, -120, 28, 105, 54, 19, 97, 104, 26, 105,
			4, 32, -44, 18, 69, -96, 0 },
		{ 2, 74, 58, 64, 4, 0, 47, 28, -125, -116, 56, -60, -109, -127, 100, 16, -126, 14, 49, 36, -30, 97, -122, 32,
			94, 5, -94, 94, 38, 24, 98, 8, 54, -46, 16, 56, -48, 0 }
	};

	/**
	 * One sample rate per sound sequence, matched by index.
	 */
	private final static int[] sampleRates = new int[] { 8000, 8000, 8000, 8000, 8000, 8000 };

}
