/*
 * Runs a tunnel racing game on top of GameBase, with the current screen held as an integer in
 * screenState: 0 level select, 1 race, 2 main menu, 3 scoreboard, 4 settings, 5 game over, 6 level
 * complete, 7 pause. setScreen lays out up to 25 hit rectangles with up/down/left/right neighbor
 * links for that screen, and onDraw paints it. Touch, key and sensor input either move the
 * selection or push ballTarget away from ballPos, and activateSelection turns a released or
 * confirmed selection into screen, theme, setting or level changes. During a race updatePhysics
 * turns the ballTarget–ballPos gap into tilt, advances raceState and draws the tunnel, and
 * onUpdate then turns the ship. Progress, settings and each theme's top 20 scores persist as
 * engine ints through savePreferences and loadPreferences.
 */
package com.bririmex.racetube;

import android.util.Log;

import unnamed.AdListener;
import unnamed.GameBase;
import unnamed.GameEngine;
import unnamed.GlStateUtils;
import unnamed.ModelTexture;
import unnamed.MusicSettings;
import unnamed.Offset;
import unnamed.Point;
import unnamed.RaceState;
import unnamed.Rect;
import unnamed.ShipView;
import unnamed.Sound;
import unnamed.Texture;
import unnamed.TunnelView;

public class App extends GameBase
{

	/**
	 * Bound as the current texture in drawCrash just before the crash waves are drawn.
	 */
	public ModelTexture crashTexture;

	/**
	 * Offset accumulated in updatePhysics and kept within a radius of 0.90; each ring and obstacle
	 * position is shifted by it. resetWorld and startLevel zero it.
	 */
	public float tiltX, tiltY;

	/**
	 * Created in onCreateScene; drawTunnel, drawObstacle, drawCrash and startLevel all use it, so
	 * none of them may run before that.
	 */
	public TunnelView tunnelView;

	/**
	 * Set through setScreen, which also rebuilds the buttons, except in the constructor and in
	 * onSuspend, which write it directly.
	 */
	public int screenState;

	/**
	 * Difficulty index: 0 Easy, 1 Medium, 2 Hard. It selects the row of scores, leaderboardIds and
	 * achievementIds, and the theme-changing paths wrap it back into 0..2.
	 */
	public int theme;
	/**
	 * Together with levelProgress it marks the unlock frontier read by isLevelUnlocked.
	 * onLevelComplete advances both, and savePreferences stores them as "game" and "level".
	 */
	public int themeProgress;
	/**
	 * Level being raced. The level-complete screen offers a next level only while this is below
	 * 19.
	 */
	public int currentLevel;
	public int levelProgress;
	/**
	 * Persisted as "sound". updateSoundState applies it to the looping music, and every play*Sound
	 * method checks it.
	 */
	public boolean soundEnabled;

	/**
	 * Reset with theme 0 and level -1 by resetWorld, and with the chosen theme and level by
	 * startLevel. Its score, segments and crash timer drive the drawing.
	 */
	public RaceState raceState = new RaceState();

	public ShipView shipView = new ShipView();
	/**
	 * 0 means no countdown. startLevel stores 1 as a marker, and the first race frame in onDraw
	 * replaces it with the current millisecond time. While it is above 0, input handlers return
	 * early and raceState is not advanced.
	 */
	public long countdownStart;

	/**
	 * Rebuilt every frame in updatePhysics from each of the 20 interpolated segment positions plus
	 * the previous frame's tilt. drawTunnel builds the mesh with this App passed in.
	 */
	public Offset ringOffsets[];
	/**
	 * 1.3 cells, set in onResize. It is the radius of the drag circle and the largest offset a key
	 * or sensor reading can give ballTarget.
	 */
	public int ballRadius;
	/**
	 * Screen position of the control's center, placed in onResize. ballTarget is where input
	 * points, and only their difference feeds updatePhysics. Every reset copies ballPos into
	 * ballTarget, so that difference becomes zero.
	 */
	public Point ballPos = new Point();
	public Point ballTarget = new Point();
	/**
	 * True from a touch that began within ballRadius of ballPos in screen control mode until
	 * release. While set, buttons are not hit-tested and release activates nothing.
	 */
	public boolean dragging;

	/**
	 * Highlighted button, or -1 for none. defaultSelection is the button that key navigation
	 * starts from on the current screen, and is also -1 when the screen has none.
	 */
	public int selectedIndex;
	public int defaultSelection;

	/**
	 * Three parallel arrays of 25 slots indexed by button id. Neighbor entries are ordered up,
	 * down, left, right, with -1 meaning no neighbor in that direction.
	 */
	public boolean buttonVisible[];
	public Rect buttons[];
	public int buttonNeighbors[][];

	/**
	 * 0 is the on-screen drag control, 1 the tilt sensor, 2 a gamepad. In mode 2, screens
	 * preselect defaultSelection without waiting for input.
	 */
	public int controllerMode = 0;
	/**
	 * Saved orientation preference ("isLandscape"). isPortrait instead follows the actual width
	 * and height in onResize.
	 */
	public boolean landscape = false;

	/**
	 * Score shown on the result screens. onLevelComplete sets it to -1 so only the finish image is
	 * drawn, and a value of 0 draws the game-over image.
	 */
	public int lastScore;
	public Sound loopSound;
	public Texture barLeft;
	public Texture barRight;
	public Texture barCenter;
	public Texture barDot;

	public Texture aboutTexture;
	public Texture pauseTextTexture;
	public Texture unlockTexture;
	public Texture gameOverTexture;
	public Texture finishTexture;
	public Texture continueTexture;
	public Texture leaderboardTexture;
	public Texture achievementsTexture;
	public Texture levelTexture;
	public Texture endlessTexture;
	public Texture shareTexture;
	public Texture buttonTexture;
	public Texture barDot1;
	public Texture barCenter1;
	public Texture barRight1;
	public Texture barLeft1;
	public Texture dragCenter;
	public Texture pauseTexture;
	public Texture backTexture;
	public Texture dragBackground;
	public Texture replayTexture;
	public Texture exitTexture;
	public Texture nextTexture;
	public Texture prevTexture;
	public Texture homeTexture;
	public Texture homeSmallTexture;

	/**
	 * Layout unit in pixels: one sixth of the shorter screen side, at most 256, computed in
	 * onResize. It is 100 until then.
	 */
	public int cellSize;
	public boolean touchLocked = false;
	public int clickSound;
	public int pageSound;
	public int startSound;
	public int overSound;
	public GameEngine engine = null;
	public boolean isPortrait = true;
	/**
	 * Milliseconds into the menu intro animation; 2500 or more means finished, so the start value
	 * 2501 shows no intro until something sets it to 0. While it is strictly between 0 and 2500,
	 * touches and keys are ignored.
	 */
	public int introTimer = 2501;
	/**
	 * Y of the current touch, or -1 after release.
	 */
	public int lastTouchY;
	/**
	 * setScreen overwrites this with the display height minus the top and bottom insets.
	 */
	public int screenHeight;
	public int screenWidth;
	/**
	 * Neutral sensor reading, captured from the first sample after sensorFirst is set. Later
	 * samples steer by their difference from it, and setting sensorFirst again recalibrates.
	 */
	public float sensorX = 0;
	public float sensorY = 0;
	public float sensorZ = 0;
	public boolean sensorFirst = true;

//////////////////////////////////////////////////////////////////////////////////

	public int scores[][];
	/**
	 * A leaderboard id of 3 characters or fewer counts as absent: the scoreboard buttons, score
	 * submission and the first-load upload are all skipped for that theme.
	 */
	public String leaderboardIds[];
	/**
	 * Indexed [theme][tier]. submitScore unlocks tiers 0, 1 and 2 at scores of 100, 1000 and 5000.
	 */
	public String achievementIds[][];

	/**
	 * Per-frame velocity from updatePhysics, zeroed when tilt hits its limit. onUpdate turns the
	 * ship by it.
	 */
	public float ballVelX;
	public float ballVelY;

	/**
	 * -1 marks "not started": elapsedMillis starts its clock on the next call, and updatePhysics
	 * takes its first frame with a zero delta.
	 */
	public double elapsedStart = -1;
	public double lastFrameTime = -1;

	public float clearColor[] = { 0, 0, 0, 1 };

	/**
	 * Starts on the main menu with no selection and allocates every fixed-size table: 25 buttons,
	 * 3 themes of 20 scores and 20 ring offsets. Each button, leaderboard id and ring slot holds
	 * an object before onSetup and setScreen fill them in.
	 */
	public App()
	{
		dragging = false;
		screenState = 2;
		selectedIndex = -1;
		defaultSelection = -1;

		buttonVisible = new boolean[25];
		buttons = new Rect[25];
		buttonNeighbors = new int[25][4];
		for (int i = 0; i < 25; i++)
			buttons[i] = new Rect();

		scores = new int[3][20];
		leaderboardIds = new String[3];
		achievementIds = new String[3][3];

		for (int i = 0; i < 3; i++)
			leaderboardIds[i] = new String();

		ringOffsets = new Offset[20];
		for (int i = 0; i < 20; i++)
			ringOffsets[i] = new Offset();

		cellSize = 100;
	}

	/**
	 * Progress moves only when the finished level is exactly the frontier; replaying an earlier
	 * level just shows the result. Example: themeProgress 0, levelProgress 18, theme 0 and
	 * currentLevel 18 give levelProgress 19. That rolls over to themeProgress 1 and levelProgress
	 * 0 and logs the theme name.
	 */
	public void onLevelComplete()
	{
		try
		{
			// -1 tells onDraw to draw the finish image without a number.
			lastScore = -1;

			if (themeProgress == theme && currentLevel == levelProgress)
			{
				levelProgress++;
				if (levelProgress == 19)
				{
					themeProgress++;
					GameEngine.instance.logEvent(1, 2, getThemeName());
					levelProgress = 0;
				}
				savePreferences();
			}

			// raceState is reset before setScreen(6) lays out the result buttons.
			resetWorld();

			setScreen(6);
			
			GameEngine.instance.trackEvent(6);
		}
		catch (Exception e)
		{
		}
	}
	

	/**
	 * The score is read into lastScore before resetWorld resets raceState, so the order of these
	 * calls matters. submitScore may then store it in the table and on the leaderboard.
	 */
	public void onGameOver()
	{
		lastScore = raceState.getScore();
		submitScore();
		resetWorld();
		setScreen(5);

		GameEngine.instance.trackEvent(5);
	}

	/**
	 * Themes before themeProgress are fully open, later themes are closed, and in the current theme
	 * levels 0 through levelProgress are open.
	 */
	public boolean isLevelUnlocked(int level)
	{
		if (theme > themeProgress)
            return false;

		// Example: themeProgress 0 and levelProgress 4 with theme 0 open levels 0–4 and lock 5 and
		// up, while theme 1 is locked entirely.
		if (themeProgress == theme)
			return level <= levelProgress;
		return true;
	}

	@Override
	public GameBase createInstance()
	{
		return new App();
	}

	/**
	 * Registers a visible button linked only vertically; left and right stay -1.
	 */
	public void addButton(int index, Rect area, int up, int down)
	{
		setButton(index, area, up, down, -1, -1, true);
	}

    public void addButtonWithNeighbors(int index, Rect area, int up,
                                          int down, int left, int right)
    {
        setButton(index, area, up, down, left, right, true);
    }

	public void setTheme(int newTheme)
	{
		setThemeAndSave(newTheme, false);
	}

	/**
	 * Out-of-range values wrap to the other end, 3 to 0 and -1 to 2, so the arrow buttons can pass
	 * ++theme or --theme and cycle. With write true the new theme is saved at once.
	 */
	public void setThemeAndSave(int newTheme, boolean write)
	{
		this.theme = newTheme;
		if (theme >= 3)
			theme = 0;
		if (theme < 0)
			theme = 2;

		if (write)
			savePreferences();

		// A finished intro is restarted so the screen fades in again for the new theme.
		if (introTimer >= 2500)
			introTimer = 0;
	}

	/**
	 * Starts or stops the looping music to match soundEnabled and passes the same flag to
	 * MusicSettings. savePreferences and loadPreferences both end here.
	 */
	public void updateSoundState()
	{
		if (!soundEnabled)
			loopSound.stop();
		else
			loopSound.play();

		MusicSettings.setEnabled(soundEnabled);
	}

	/**
	 * Each play*Sound method stays silent when sound is off.
	 */
	public void playPageSound()
	{
		if (!soundEnabled)
			return;

		engine.playSound(pageSound);
	}

	public void playClickSound()
	{
		if (!soundEnabled)
			return;

		engine.playSound(clickSound);
	}

	public void playStartSound()
	{
		if (!soundEnabled)
			return;

		engine.playSound(startSound);
	}

	public void playOverSound()
	{
		if (!soundEnabled)
			return;

		engine.playSound(overSound);
	}

	/**
	 * Sets a button's area and visibility with all four neighbors cleared to -1.
	 */
	public void clearButton(int index, Rect area, boolean visible)
	{
		setButton(index, area, -1, -1, -1, -1, visible);
	}

	public Offset getTilt()
	{
		return new Offset(tiltX, tiltY);
	}

	/**
	 * True on every screen but the main menu, where back is left to the engine.
	 */
	@Override
	public boolean consumesBack()
	{
		return screenState != 2;
	}

	/**
	 * Sets the engine orientation from landscape, 1 for landscape and 0 for portrait, then asks
	 * the engine to refresh it.
	 */
	public void applyOrientation()
	{
		if (landscape)
			GameEngine.instance.setOrientation(1);
		else
			GameEngine.instance.setOrientation(0);

		GameEngine.instance.refreshOrientation();
	}

	/**
	 * The next elapsedMillis call starts the clock again at 0.
	 */
	public void resetFrameTimer()
	{
		elapsedStart = -1;
	}

	/**
	 * Configures the engine before any screen is laid out and fills in the leaderboard and
	 * achievement ids per theme. It also applies the saved orientation, so the first layout uses
	 * it.
	 */
	@Override
	public void onSetup()
	{
		GameEngine.instance.setScreenGroup(11);
		GameEngine.instance.setSpriteBatch(true);
		GameEngine.instance.setClearColorIndex(0);
		GameEngine.instance.setDepthTest(false);

		GameEngine.instance.setDebug(true);
		GameEngine.instance.setAdListener(new AdListener());

        leaderboardIds[0] = "CgkIjuGhr4QTEAIQAQ";// easy
        leaderboardIds[1] = "CgkIjuGhr4QTEAIQAg";// medium
        leaderboardIds[2] = "CgkIjuGhr4QTEAIQAw";// hard

        // One row per theme; the columns are the score tiers used in submitScore.
        achievementIds[0][0] = "CgkIjuGhr4QTEAIQBA";
        achievementIds[0][1] = "CgkIjuGhr4QTEAIQBQ";
        achievementIds[0][2] = "CgkIjuGhr4QTEAIQBg";

        achievementIds[1][0] = "CgkIjuGhr4QTEAIQBw";
        achievementIds[1][1] = "CgkIjuGhr4QTEAIQCA";
        achievementIds[1][2] = "CgkIjuGhr4QTEAIQCQ";

        achievementIds[2][0] = "CgkIjuGhr4QTEAIQCg";
        achievementIds[2][1] = "CgkIjuGhr4QTEAIQCw";
        achievementIds[2][2] = "CgkIjuGhr4QTEAIQDA";

		landscape = GameEngine.instance.getInt("isLandscape", 0) == 1;
        if(landscape)
            GameEngine.instance.setOrientation(1);
        else
            GameEngine.instance.setOrientation(0);

		GameEngine.instance.setAdUnitIds("ca-app-pub-0000000000000000/0000000000",
				"ca-app-pub-0000000000000000/1111111111");
	}

	/**
	 * Restarts the menu intro from 0 and drops any running countdown.
	 */
	@Override
	public void onRestart()
	{
		resetFrameTimer();
		introTimer = 0;
		countdownStart = 0;
	}

	/**
	 * The HUD is drawn first, then every screen except the race is dimmed by a black fill of alpha
	 * 90. The current screen's buttons and images go on top last.
	 */
	@Override
	public void onDraw()
	{
		drawHud();

		engine.setColor(1.0f, 1.0f, 1.0f);

		if (screenState != 1)
		{
			engine.setColor(0, 0, 0, 90);
			engine.fillRect(0, 0, screenWidth, screenHeight + getStatusBarHeight());
			engine.flush();
		}
		switch (screenState)
		{
			case 0:
				drawLevelSelect();
				break;
			case 1:
				if (countdownStart > 0)
				{
					// The marker 1 left by startLevel becomes the real start time on the first
					// race frame.
					if (countdownStart == 1)
						countdownStart = GameEngine.instance.getTimeMillis();

					// Counts 3, 2, 1 in 1300 ms steps: elapsed 0 shows 3, 1300 shows 2 and 2600
					// shows 1. From 3900 the count is 0, which ends the countdown.
					int count = 3 - (int) ((GameEngine.instance.getTimeMillis() - countdownStart) / 1300);
					engine.setTextSize(screenWidth / 20);

					if (count < 1)
					{
						countdownStart = 0;
						// The next sensor sample becomes the neutral reference as the race starts.
						sensorFirst = true;
					} else
						engine.drawText(GameEngine.toText(count), new Rect(0, -GameEngine.instance.getCameraOffset(), screenWidth, screenHeight));
				}
				break;
			case 2:
				drawMainMenu();
				break;
			case 3:
				drawScoreBoard();
				break;
			case 4:
				drawSettings();
				break;
			case 5:
			case 6:
			{
				drawButton(exitTexture, 1);
				drawButton(replayTexture, 0);
				if (buttonVisible[2])
					drawButton(continueTexture, 2);

				// Result images are placed at the negated camera offset, as the countdown text is.
				int fadePos = -GameEngine.instance.getCameraOffset();

				// A known score draws its number above the bottom buttons and picks the image by
				// value. Without one, the screen itself decides: game over for 5, finish for 6.
				if (lastScore >= 0)
				{
					engine.setTextSize(cellSize / 4);
					engine.drawText(GameEngine.toText(lastScore), new Rect(0, screenHeight - (int) (cellSize * 2.5), screenWidth, cellSize));

					if (lastScore == 0)
						engine.drawFullScreenImage(gameOverTexture, 0, fadePos,
							screenWidth, screenHeight);
					else
						engine.drawFullScreenImage(finishTexture, 0, fadePos,
							screenWidth, screenHeight);
				} else if (screenState == 5)
				{
					engine.drawFullScreenImage(gameOverTexture, 0, fadePos,
						screenWidth, screenHeight);
				} else
					engine.drawFullScreenImage(finishTexture, 0, fadePos,
						screenWidth, screenHeight);
				break;
			}
			case 7:
				drawButton(exitTexture, 1);
				drawButton(backTexture, 0);
				engine.drawFullScreenImage(pauseTextTexture, 0, -GameEngine.instance.getCameraOffset(), screenWidth, screenHeight);
				break;
			// Any other state just outlines the visible buttons, with the selected one brighter.
			default:
				for (int i = 0; i < 25; i++)
				{
					if (buttonVisible[i])
					{
						if (selectedIndex == i)
							engine.setColor(255, 255, 255);
						else
							engine.setColor(180, 180, 180);
						engine.drawOutline(buttons[i]);
					}
				}
				break;
		}
	}

	/**
	 * Draws the theme arrows, the home button, a "Level n" title above the first tile and the tile
	 * grid, fading the tiles in while the intro runs.
	 */
	public void drawLevelSelect()
	{
		Rect titleArea;
		float introScale;
		int fade;
		int level;

		engine.setColor(255, 255, 255, 255);

		if (buttonVisible[1])
		{
			drawButton(nextTexture, 1);
			engine.setColor(1.0f, 1.0f, 1.0f);
		}
		if (buttonVisible[2])
			drawButton(prevTexture, 2);

		drawButton(homeTexture, 0);

		titleArea = new Rect(0, 0, screenWidth, buttons[3].top);
		engine.setTextSize((int) (titleArea.height * 0.2f));
		engine.drawText("Level " + GameEngine.toText(theme + 1), titleArea);

		engine.setTextSize((int) (buttons[4].height * 0.15f));

		if (introTimer < 2500)
		{
			// introScale runs from 0 to 1 over 2500 ms, and elapsedMillis advances introTimer each
			// frame.
			introScale = introTimer / 2500.0f;

			introTimer = elapsedMillis();
		} else
		{
			resetFrameTimer();

			// In gamepad mode the default tile is selected once the intro has ended.
			if (selectedIndex == -1 && (controllerMode == 2))
				selectedIndex = defaultSelection;

			introScale = 1;
		}

		// fade goes from -256 at introScale 0 to 256 at introScale 1.
		fade = (int) (introScale * 512.0f - 256.0f);
		level = 0;
		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 4; col++)
			{
				// Tiles fade in from the last one towards the first one
				float alpha = GameEngine.clamp(0,
					(int) (fade + (4 - col) * (5 - row) / 20.0f * 255.0f), 255) / 255.0f;
				// Each tile adds 255 × (4 − col) × (5 − row) / 20 to fade. At introScale 0.5 fade
				// is 0, so the top-left tile (weight 1) is fully opaque while the bottom-right one
				// (weight 0.05) is at about 12.
				engine.setAlpha(alpha);

				// Tiles use button ids 3 to 22, so the level index is the id minus 3 here, in
				// onTouch and in activateSelection.
				int button = row * 4 + 3 + col;
				drawButton(levelTexture, button);

				engine.setAlphaBlend(true);
				// Locked tiles are tinted red while keeping the fading alpha.
				if (!isLevelUnlocked(level))
					engine.setColor(1.0f, 0.39215687f, 0.39215687f, alpha);
				else
					engine.setColor(1.0f, 1.0f, 1.0f, alpha);

				// Tiles 1 to 19 show their number; the 20th tile gives 20 % 20 = 0 and shows the
				// endless image instead.
				int number = (row * 4 + col + 1) % 20;
				if (number == 0)
					engine.drawImageRect(endlessTexture, buttons[button]);
				else
					engine.drawText(GameEngine.toText(number), buttons[button]);
				engine.setAlphaBlend(false);

				level++;
			}
		}
	}

	/**
	 * Lays out three full-width rows (sound toggle, control mode, orientation) with their labels
	 * inside 85% of the drawn button width. The unlock, home and about buttons are drawn as well.
	 */
	public void drawSettings()
	{
		Rect buttonArea;
		Rect area;
		int width;
		double s;
		fitButtonText(1);
		buttonArea = buttons[1];

		engine.setColor(255, 255, 255, 255);

		// The scale returned by drawImageRect sizes the label area for all three rows.
		float scale = drawButton(buttonTexture, 1);

		s = buttonTexture.getWidth() * scale;
		width = (int) (s * 0.85);
		area = new Rect(screenWidth / 2 - width / 2, buttonArea.top,
			width, buttonArea.height);

		engine.drawText("Sound", area, 0);

		if(soundEnabled)
			engine.drawText("On", area, 2);
		else
			engine.drawText("Off", area, 2);

		drawButton(buttonTexture, 6);

		area = new Rect(screenWidth / 2 - width / 2, buttons[6].top,
			width, buttons[6].height);

		// Mode 0 shows Screen, mode 1 Sensor, and any other value GamePad.
		if (controllerMode == 0)
			engine.drawText("Screen", area, 1);
		else if(controllerMode == 1)
			engine.drawText("Sensor", area, 1);
		else
			engine.drawText("GamePad", area, 1);

		drawButton(buttonTexture, 5);

		area = new Rect(screenWidth / 2 - width / 2, buttons[5].top,
			width, buttons[5].height);

		if (!landscape)
			engine.drawText("Portrait", area, 1);
		else
			engine.drawText("Landscape", area, 1);


		if (buttonVisible[2])
			drawButton(unlockTexture, 2);

		drawButton(homeTexture, 0);
		drawButton(aboutTexture, 7);
	}

	/**
	 * Starts at 15% of the button height and shrinks one size at a time until "More Games" fits in
	 * 85% of the button width. It stops at 6 if the text never fits, and the main menu labels all
	 * share the size chosen.
	 */
	public void fitButtonText(int index)
	{
		for (int i = (int) (buttons[index].height * 0.15f); i > 5; i--)
		{
			engine.setTextSize(i);

			if (engine.measureText("More Games").width 
					< buttons[index].width * 0.85)
				break;
		}

	}

	/**
	 * Each menu row fades in on its own schedule: alpha is 1500 × introScale minus an offset,
	 * clamped to 0–255, with offsets from 675 to 975 in steps of 75. Play starts at introScale
	 * 0.45 and is opaque at 0.62; More Games starts at 0.65 and is opaque at 0.82. Bars above and
	 * below the column then spread outward.
	 */
	public void drawMainMenu()
	{
		float introScale;
		float s;
		int p;
		int barSize;
		int buttonWidth;
		int upperY;
		int height;
		int x;
		int lowerY;
		int y;
		int barSpread;

		if (introTimer < 2500)
		{
			introScale = introTimer / 2500.0f;

			introTimer = elapsedMillis();
		} else
		{
			introScale = 1;

			resetFrameTimer();

			if (selectedIndex == -1 && (controllerMode == 2))
				selectedIndex = defaultSelection;
		}

		fitButtonText(4);

		// Play button
		engine.setAlpha(GameEngine.clamp(0, (int) (1500 * introScale - 675),
			255));

		s = drawButton(buttonTexture, 4);
		engine.drawText("Play", buttons[4]);

		engine.setAlpha(GameEngine.clamp(0, (int) (1500 * introScale - 750),
			255));

		// Difficulty
		drawButton(buttonTexture, 9);
		if (theme == 1)
			engine.drawText("Medium", buttons[9]);
		else if (theme == 2)
			engine.drawText("Hard", buttons[9]);
		else
			engine.drawText("Easy", buttons[9]);

		engine.setAlpha(GameEngine.clamp(0, (int) (1500 * introScale - 825),
			255));

		// Highscore
		drawButton(buttonTexture, 23);
		engine.drawText("Highscore", buttons[23]);

		// Settings
		p = GameEngine.clamp(0, (int) (1500 * introScale - 900), 255);
		engine.setAlpha(p);
		drawButton(buttonTexture, 7);

		engine.drawText("Settings", buttons[7]);

		p = GameEngine.clamp(0, (int) (1500 * introScale - 975), 255);
		engine.setAlpha(p);
		// More games
		drawButton(buttonTexture, 10);
		engine.drawText("More Games", buttons[10]);

		// Once More Games is nearly opaque, introScale is pushed far past 1, so every decoration
		// clamp below saturates at its final value.
		if (p > 250)
			 introScale = 2501.0f;

		// Decoration
		buttonWidth = (int) (buttonTexture.getWidth() * s);

		barSize = buttonWidth / 12;

		// Half the height of the menu column, from the top of Play to the bottom of More Games; y
		// is its middle.
		height = buttons[10].top + buttons[10].height - buttons[4].top;
		height /= 2;

		x = screenWidth / 2;

		y = buttons[4].top + height;

		// Horizontal spread grows with introScale and stops at half the button width minus one
		// bar. For a 1000 px button with 83 px bars it stops at 417 px, reached near introScale
		// 0.21.
		barSpread = (int) GameEngine.clamp(0, introScale * buttonWidth * 2,
				buttonWidth / 2.0f - barSize);

		// The vertical gap stays 0 until introScale 0.3, then reaches the full half-height at
		// about 0.44.
		lowerY = (int) GameEngine.clamp(0, (introScale - 0.3f) * height * 7.0f, height);

		// The bar rows sit above and below y, as far apart as lowerY held.
		upperY = y - barSize - lowerY;
		lowerY = y + lowerY;

		// The side bars draw opaque. The center piece and dots below use thresholds of 400, 700,
		// 1000 and 1300 on 7500 × introScale, so even the outermost dots are opaque by about
		// introScale 0.21.
		engine.setAlpha(255);

		// Left bar
		engine.drawImage(barLeft, x - barSpread - barSize, upperY, barSize,
			barSize);
		engine.drawImage(barLeft1, x - barSpread - barSize, lowerY, barSize,
			barSize);

		// Right bar
		engine.drawImage(barRight, x + barSpread, upperY, barSize, barSize);
		engine.drawImage(barRight1, x + barSpread, lowerY, barSize, barSize);


		 // Center bar
		 engine.setAlpha(GameEngine.clamp(0, (int) (introScale * 7500.0f - 400), 255));

		 engine.drawImage(barCenter, x - barSize * 2, upperY, barSize * 4, barSize);
		 engine.drawImage(barCenter1, x - barSize * 2, lowerY, barSize * 4, barSize);

		 // Center dot bar
		 engine.setAlpha(GameEngine.clamp(0, (int) (introScale * 7500.0f - 700), 255));

		 engine.drawImage(barDot, x - barSize * 3, upperY, barSize, barSize);
		 engine.drawImage(barDot1, x - barSize * 3, lowerY, barSize, barSize);

		 engine.drawImage(barDot, x + barSize * 2, upperY, barSize, barSize);
		 engine.drawImage(barDot1, x + barSize * 2, lowerY, barSize, barSize);

		 engine.setAlpha(GameEngine.clamp(0, (int) (introScale * 7500.0f - 1000), 255));

		 engine.drawImage(barDot, x - barSize * 4, upperY, barSize, barSize);
		 engine.drawImage(barDot1, x - barSize * 4, lowerY, barSize, barSize);
		 engine.drawImage(barDot, x + barSize * 3, upperY, barSize, barSize);
		 engine.drawImage(barDot1, x + barSize * 3, lowerY, barSize, barSize);

		 engine.setAlpha(GameEngine.clamp(0, (int) (introScale * 7500.0f - 1300), 255));

		 engine.drawImage(barDot, x - barSize * 5, upperY, barSize, barSize);
		 engine.drawImage(barDot1, x - barSize * 5, lowerY, barSize, barSize);
		 engine.drawImage(barDot, x + barSize * 4, upperY, barSize, barSize);
		 engine.drawImage(barDot1, x + barSize * 4, lowerY, barSize, barSize);
		 
		 engine.setAlpha(255);

		// Share
		drawButton(shareTexture, 1);

		if (buttonVisible[8])
			drawButton(exitTexture, 8);
	}

	/**
	 * Draws the theme arrows, the bottom buttons, the theme title and as many ranked scores as fit
	 * above the bottom bar.
	 */
	public void drawScoreBoard()
	{
		Rect area;
		Rect numArea;
		engine.setColor(255, 255, 255, 255);

		if (buttonVisible[1])
		{
			drawButton(nextTexture, 1);
			engine.setColor(1.0f, 1.0f, 1.0f);
		}
		if (buttonVisible[2])
			drawButton(prevTexture, 2);

		engine.setColor(1.0f, 1.0f, 1.0f);

		// Without a leaderboard id, or when setScreen hid the leaderboard button, only the wide
		// home button is drawn.
		if (leaderboardIds[theme].length() <= 3 || !buttonVisible[23])
		{
			drawButton(homeTexture, 0);
		} else
		{
			drawButton(leaderboardTexture, 23);
			drawButton(homeSmallTexture, 0);
			drawButton(achievementsTexture, 24);
		}

		 area = new Rect(0, 0, screenWidth, cellSize / 2);
		 numArea = new Rect(0, 0, screenWidth / 5, cellSize / 2);
		 engine.setTextSize((int) (area.height * 0.4f));

		 switch(theme){
		 case 1:
		 engine.drawText("Medium", area);
		 break;

		 case 2:
		 engine.drawText("Hard", area);
		 break;

		 default:
		 engine.drawText("Easy", area);
		 }
		
		engine.setTextSize((int) (area.height * 0.35f));

		// Scores end half a cell before the right edge.
		area.width -= cellSize / 2;
		for (int i = 0; i < 20; i++)
		{
			area.top += area.height;
			numArea.top += numArea.height;

			// Rows are half a cell tall and stop before the bottom cell. With cellSize 180 and
			// screenHeight 1800, 17 of the 20 scores fit.
			if (area.top + area.height > screenHeight - cellSize)
			{
				break;
			}
			engine.drawText(GameEngine.toText(i + 1) + ".", numArea, 2);
			engine.drawText(GameEngine.toText(scores[theme][i]), area, 2);
		}
	}

	/**
	 * Runs from onUpdate: it measures the frame time, moves tilt toward the input, advances the
	 * race and draws the tunnel, obstacles and crash effect. Drawing happens here rather than in
	 * onDraw, and it uses the tilt from before this frame's change.
	 */
	public void updatePhysics()
	{

		float previousTiltX = this.tiltX;
		float previousTiltY = this.tiltY;
		double now;
		float delta;

		// The first frame after lastFrameTime is -1 sees a delta of 0.
		if (lastFrameTime < 0)
		{
			lastFrameTime = engine.getTime();
		}

		now = engine.getTime();
		// delta is the negative frame time (last minus now). progress therefore comes out positive.
		delta = (float) (lastFrameTime - now);
		lastFrameTime = now;

		// During the countdown or a crash the target is pulled onto ballPos, so no tilt is added.
		if (countdownStart > 0 || raceState.isCrashTimerActive())
		{
			ballTarget.x = ballPos.x;
			ballTarget.y = ballPos.y;
		}

		// Example: a target 100 px right of ballPos gives mx = 1. A delta of -16 then changes
		// tiltX by -0.032 and sets ballVelX to 0.032.
		float mx = (ballTarget.x - ballPos.x) * 0.01f;
		float mz = (ballTarget.y - ballPos.y) * 0.01f;

		tiltX += mx * (0.002f * delta);
		tiltY -= mz * (0.002f * delta);

		ballVelX = -mx * (0.002f * delta);
		ballVelY = -mz * (0.002f * delta);

		float s = (float) Math.sqrt(tiltX * tiltX + tiltY * tiltY);

		// Tilt is kept inside a circle of radius 0.90: (0.9, 0.9) has length 1.27 and becomes
		// about (0.64, 0.64). Velocity is zeroed so the ship does not turn further against the
		// limit.
		if (s > 0.90f)
		{
			tiltX = tiltX / s * 0.90f;
			tiltY = tiltY / s * 0.90f;
			ballVelY = 0;
			ballVelX = 0;
		}
		
		
		// delta is normally negative, so this loop only trims a positive delta down to at most
		// 7500.
		while(delta > 7500){
			delta -= 7500;
		}
		// progress is the frame time as a fraction of 7500.
		float progress = -delta / 7500.0f;

		// The race advances only outside the pause screen and without a countdown; everything
		// below still draws.
		if (screenState != 7 && countdownStart == 0)
			raceState.update(progress, 10.0f, (int) delta);

		// Rings and obstacles both use previousTiltX/Y, so they line up within a frame.
		for (int i = 0; i < 20; i++)
		{
			Offset segmentPos = raceState.interpolatePosition(i);

			ringOffsets[i].x = segmentPos.x + previousTiltX;
			ringOffsets[i].y = segmentPos.y + previousTiltY;
		}

		drawTunnel(raceState.getScrollOffset());
		if (screenState == 1 || screenState == 7)
		{
			for (int i = raceState.getVisibleSegmentCount() - 1; i >= 0; i--)
			{
				float p = -raceState.getSegmentY(i);

				// Only segments with p above -30 are drawn.
				if (-30 < p)
				{
					Offset segmentPos = raceState.getSegmentPos(i);

					drawObstacle(raceState.getSegmentIndex(i), previousTiltX
						+ segmentPos.x, previousTiltY + segmentPos.y, p, raceState.getSegmentAngle(i));

					// The crash effect is tied to segment 0 only.
					if (i == 0 && raceState.isCrashed())
						drawCrash(segmentPos.x + previousTiltX, segmentPos.y + previousTiltY, p);

				}
			}
		}
	}

	/**
	 * Leaving the app during a countdown drops back to the main menu, and a crashed race is turned
	 * straight into the game-over state.
	 */
	@Override
	public void onSuspend()
	{
		if (screenState == 1 && countdownStart != 0)
			setScreen(2);

		if (screenState == 1 && raceState.isCrashed())
			screenState = 5;
	}

	/**
	 * Direction indexes buttonNeighbors: 0 up, 1 down, 2 left, 3 right. With nothing selected, the
	 * first press only selects defaultSelection and returns false. It returns true only when the
	 * selection moved.
	 */
	public final boolean moveSelection(int direction)
	{
		if (selectedIndex == -1)
		{
			selectedIndex = defaultSelection;
			return false;
		}

		if (direction < 0 || direction >= 4)
			return false;

		if (buttonNeighbors[selectedIndex][direction] == -1)
			return false;

		int previous = selectedIndex;
		selectedIndex = buttonNeighbors[selectedIndex][direction];

		// A hidden neighbor is skipped by stepping again in the same direction. With no visible
		// button that way, the selection stays where it was.
		if (!buttonVisible[selectedIndex] && !moveSelection(direction))
		{
			selectedIndex = previous;
			return false;
		}
		return true;
	}

	/**
	 * y is negated, and the first sample after sensorFirst is stored as neutral. Each axis offset
	 * is (reference − sample) × ballRadius × 0.15, clamped to ±ballRadius; with ballRadius 234, a
	 * difference of 2 gives 70 px. In landscape the axes swap.
	 */
	@Override
	public void onSensor(float x, float y, float z)
	{
		y = -y;

		if(sensorFirst)
		{
			sensorX = x;
			sensorY = y;
			sensorZ = z;
			sensorFirst = false;
			return;
		}

		if(screenWidth < screenHeight)
		{
			ballTarget.x = ballPos.x + GameEngine.clamp(-ballRadius,
					(int)((sensorX - x) * ballRadius * 0.15f), ballRadius);
			ballTarget.y = ballPos.y - GameEngine.clamp(-ballRadius,
					(int)((sensorY - y) * ballRadius * 0.15f), ballRadius);
		}
		else
		{

			ballTarget.x = ballPos.x -GameEngine.clamp(-ballRadius,
					(int)((sensorY - y) * ballRadius * 0.15f), ballRadius);
			ballTarget.y = ballPos.y - GameEngine.clamp(-ballRadius,
					(int)((sensorX - x) * ballRadius * 0.15f), ballRadius);
		}
	}

	/**
	 * Called as touches change: a held touch updates the drag target or the hovered button, and
	 * release activates the selection. A countdown, a crash or a running intro blocks it.
	 */
	@Override
	public void onTouch()
	{
		if (countdownStart != 0)
			return;

		if (raceState.isCrashTimerActive())
		{
			selectedIndex = -1;
			return;
		}

		// During the intro the selection is dropped, except in gamepad mode.
		if (introTimer < 2500 && introTimer > 0)
		{
			if (controllerMode != 2)
				selectedIndex = -1;
			return;
		}

		if (engine.getTouchCount() > 0)
		{
			int x = engine.getTouchX(0);
			int y = engine.getTouchY(0);
			int dx;
			int dy;

			lastTouchY = y;
			selectedIndex = -1;
			if (screenState == 1 && controllerMode == 0)
			{
				dx = (ballPos.x - x);
				dy = (ballPos.y - y);

				int absX = Math.abs(dx);
				int absY = Math.abs(dy);

				if (!dragging)
				{
					// A drag starts only when the first contact lands inside the square of
					// ±ballRadius around ballPos.
					if (absX < ballRadius && absY < ballRadius)
						dragging = true;
				} else
				{
					ballTarget.x = x;
					ballTarget.y = y;

					// A target beyond ballRadius is pulled back onto the circle. With ballRadius
					// 100 and a touch 300 px right and 400 px below, the distance is 500 and the
					// target lands 60 px right and 80 px below ballPos.
					float distance = absX * absX + absY * absY;
					if (distance > ballRadius * ballRadius)
					{

						float s = (float) Math.sqrt(distance);

						// Keep the target inside the drag circle
						ballTarget.x = (int) (ballPos.x - dx / s
								* ballRadius);
						ballTarget.y = (int) (ballPos.y - dy / s
								* ballRadius);
					}
				}
			}
			if (!dragging)
			{
				// The lowest-numbered visible button under the finger wins. On level select a
				// locked tile leaves nothing selected.
				for (int i = 0; i < 25; i++)
				{
					if (buttonVisible[i] && buttons[i].contains(x, y))
					{
						selectedIndex = i;

						if (screenState == 0)
						{
							if ((i >= 3 && i <= 22)
								&& !isLevelUnlocked(i - 3))
							{
								selectedIndex = -1;
							}
						}
						break;
					}
				}
			} 
		} else
		{
			if (!dragging)
			{
				// The sound plays before activateSelection, which may change screenState and with
				// it the choice of sound.
				if (selectedIndex != -1)
				{
					playFocusSound();
				}

				activateSelection();
			}

			// Release recenters the target and clears the selection and drag state.
			ballTarget.x = ballPos.x;
			ballTarget.y = ballPos.y;
			dragging = false;
			selectedIndex = -1;
			lastTouchY = -1;
		}
	}

	/**
	 * In the race, keys move ballTarget a full ballRadius per axis, and releasing an axis key (key
	 * -1) recenters that axis. Elsewhere, direction keys move the selection and select activates
	 * it. Back sends the race to pause, pause to the race, and other screens to the main menu.
	 */
	@Override
	public void onKey(int key, int keyCode)
	{
		if (introTimer < 2500 && introTimer > 0)
			return;

		if (countdownStart != 0)
			return;

		if (raceState.isCrashTimerActive())
		{
			selectedIndex = -1;
			return;
		}

		// 1 = back, 2 = select, 3..6 = down, up, left, right
		if(keyCode == 1)
		{
			if(screenState == 0)
				setScreen(2);
			else if(screenState == 1)
				setScreen(7);
			else if(screenState == 3)
				setScreen(2);
			else if(screenState == 4)
				setScreen(2);
			else if(screenState == 5)
				setScreen(2);
			else if(screenState == 6)
				setScreen(2);
			else if(screenState == 7)
				setScreen(1);
		}

		if (screenState == 1)
		{
			if (key == -1)
			{
				if (keyCode == 2)
					setScreen(7);
				else if (keyCode == 3 || keyCode == 4)
					ballTarget.y = ballPos.y;
				else if (keyCode == 5 || keyCode == 6)
					ballTarget.x = ballPos.x;
			} else if (key == 3)
			{
				ballTarget.y = ballPos.y + ballRadius;
			} else if (key == 4)
			{
				ballTarget.y = ballPos.y - ballRadius;
			} else if (key == 5)
			{
				ballTarget.x = ballPos.x - ballRadius;
			} else if (key == 6)
			{
				ballTarget.x = ballPos.x + ballRadius;
			}

			return;
		}

		// keyCode 4 (up) and 3 (down) map to neighbor directions 0 and 1.
		if (keyCode == 4)
			moveSelection(0);
		else if (keyCode == 3)
			moveSelection(1);
		else if (keyCode == 5)
			moveSelection(2);
		else if (keyCode == 6)
			moveSelection(3);
		else if (keyCode == 2)
		{
			// Select with no selection uses the screen default.
			if (selectedIndex == -1)
				selectedIndex = defaultSelection;

			if (selectedIndex != -1)
				activateSelection();
		}
	}

	/**
	 * Reloads saved settings and resets the ship, then either pauses a running race or resets the
	 * world.
	 */
	@Override
	public void onPause()
	{
		loadPreferences();
		if(shipView != null)
			shipView.reset();

		if (screenState == 1)
		{
			// setScreen(7) runs first and the countdown is cleared afterwards, so resuming from
			// pause starts without one.
			setScreen(7);
			countdownStart = 0;
		} else
			resetWorld();
	}

	/**
	 * engine must be assigned before onResize, which returns early while it is null and would then
	 * skip cellSize and the ball layout.
	 */
	@Override
	public void onLoad()
	{
		GameEngine.instance.setClearColor(0, 0, 0);
		touchLocked = false;

		engine = GameEngine.instance;

		engine.setAssetFolder("images", 0);

		dragCenter = engine.loadTexture("dragcenter");
		dragBackground = engine.loadTexture("dragbg");

		buttonTexture = engine.loadTexture("button");
		shareTexture = engine.loadTexture("share");
		barLeft = engine.loadTexture("barleft");
		barRight = engine.loadTexture("barright");
		barCenter = engine.loadTexture("barcenter");
		barDot = engine.loadTexture("bardot");
		barLeft1 = engine.loadTexture("barleft1");
		barRight1 = engine.loadTexture("barright1");
		barCenter1 = engine.loadTexture("barcenter1");
		barDot1 = engine.loadTexture("bardot1");

		pauseTexture = engine.loadTexture("pause");
		replayTexture = engine.loadTexture("replay");
		exitTexture = engine.loadTexture("exit");
		nextTexture = engine.loadTexture("next");
		prevTexture = engine.loadTexture("prev");
        homeTexture = engine.loadTexture("home");
		homeSmallTexture = engine.loadTexture("homeSmall");
		leaderboardTexture = engine.loadTexture("leaderbaord");
		achievementsTexture = engine.loadTexture("archivments");
		levelTexture = engine.loadTexture("level");
		backTexture = engine.loadTexture("back");

		clickSound = engine.loadSoundId("click");
		pageSound = engine.loadSoundId("page");
		startSound = -1;
		loopSound = new Sound("loop");
		overSound = engine.loadSoundId("over");
		GameEngine.instance.setSoundPriority(overSound, 200);

		endlessTexture = engine.loadTexture("endless");
		gameOverTexture = engine.loadTexture("gameover");
		finishTexture = engine.loadTexture("finishtext");
		pauseTextTexture = engine.loadTexture("pausetext");
		continueTexture = engine.loadTexture("continue");
		unlockTexture = engine.loadTexture("unlock");

		aboutTexture = engine.loadTexture("about");

		crashTexture = new ModelTexture("crashtex");

		// With introTimer still at or above 2500, this restarts the intro at 0.
		setTheme(theme);
		onResize(screenWidth, screenHeight);
		setScreen(2);
		// The menu's tube, and the wall texture every level draws, come from a reset world.
		resetWorld();
		// Loading after the reset means a saved theme that differs from the current one resets the
		// world a second time with that theme set.
		loadPreferences();

		// Each theme's best stored score is uploaded once, guarded by a stored
		// "set_online_score_i" flag. Themes without a leaderboard id are only logged.
		for (int i = 0; i < 3; i++)
		{
			if (!(leaderboardIds[i].length() > 3))
			{
				Log.v("GAME", "Missing leaderbaord for level " + GameEngine.toText(i));
			}
			else
 if (engine.getInt("set_online_score_" + GameEngine.toText(i), 0) == 0)
			{
				engine.putInt("set_online_score_" + GameEngine.toText(i), 1);

				engine.submitLeaderboardScore(leaderboardIds[i], scores[i][0]);
			}
		}

		countdownStart = 0;
	}

	@Override
	public void onCreateScene()
	{
		tunnelView = new TunnelView();
		shipView.init();
	}

	/**
	 * isPortrait is true only when width < height, so a square screen counts as landscape. Example
	 * 1080×1920: cellSize 180, ballRadius 234 and ballPos (540, 1569), 1.5 radii above the bottom.
	 * In landscape the ball sits 1.5 radii from the right edge at mid-height, and a 2560×1600
	 * screen gives 266, capped to 256.
	 */
	@Override
	public void onResize(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		isPortrait = true;

		sensorFirst = true;

		if (w < h)
			isPortrait = true;
		else
			isPortrait = false;

		if(engine == null)
			return;
		
		if (isPortrait)
			cellSize = w / 6;
		else
			cellSize = h / 6;

		if (cellSize > 256)
			cellSize = 256;

		// Buttons are laid out again with the new cellSize and sizes.
		setScreen(screenState);

		ballRadius = (int) (cellSize * 1.3);

		if(isPortrait)
		{
			ballPos.x = w / 2;
			ballPos.y = (int) (h + getStatusBarHeight() - ballRadius * 1.5);
		}
		else
		{
			ballPos.x = (int) (w - ballRadius * 1.5);
			ballPos.y = (h + getStatusBarHeight())/ 2;
		}

		ballTarget.x = ballPos.x;
		ballTarget.y = ballPos.y;
		
		GameEngine.instance.setPerspective(65.0f, 0.05f, 50f);
	}

	@Override
	public void onUpdate()
	{
        updatePhysics();

		// The ship turns with the ball velocity, scaled 350 sideways and 500 vertically, but not
		// while the crash timer runs.
		float mx = -ballVelX * 350;
		float mz = -ballVelY * 500;
		if (screenState == 1)
		{
			if (!raceState.isCrashTimerActive())
				shipView.update(mx, mz);
		}
	}

	@Override
	public void onClear()
	{
		engine.setColor(0, 0, 0);
		engine.fillRect(0, 0, screenWidth, screenHeight);
		engine.flush();
	}

	@Override
	public void onScreenRequest(int screenId)
	{
		setScreen(screenId);
	}

	/**
	 * Writes every setting, progress value and all 60 score slots as engine ints, then applies the
	 * sound setting at once.
	 */
	public void savePreferences()
	{
		if (soundEnabled)
			engine.putInt("sound", 1);
		else
			engine.putInt("sound", 0);

		if(landscape)
			engine.putInt("isLandscape", 1);
		else
			engine.putInt("isLandscape", 0);

		engine.putInt("controllerMode", controllerMode);

		engine.putInt("level", levelProgress);
		engine.putInt("game", themeProgress);
		engine.putInt("theme", theme);

		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 20; j++)
				engine.putInt(
					"score_" + GameEngine.toText(i) + "_"
						+ GameEngine.toText(j), scores[i][j]);

		updateSoundState();
	}

	public void loadPreferences()
	{
		// Defaults are sound on, the first level of the first theme, screen control, theme 0 and
		// all scores 0.
		soundEnabled = engine.getInt("sound", 1) == 1;
		levelProgress = engine.getInt("level", 0);
		themeProgress = engine.getInt("game", 0);

		controllerMode = engine.getInt("controllerMode", 0);

		int previousTheme = theme;
		theme = engine.getInt("theme", 0);
		// Only an actual theme change resets the world.
		if(theme != previousTheme)
		{
			resetWorld();
		}
        
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 20; j++)
			{
				scores[i][j] = engine.getInt(
					"score_" + GameEngine.toText(i) + "_"
						+ GameEngine.toText(j), 0);
			}

		updateSoundState();
	}

	/**
	 * Stores the given Rect itself, not a copy.
	 */
	public void setButton(int button, Rect area, int up, int down, int left,
							 int right, boolean visible)
	{
		buttons[button] = area;
		buttonVisible[button] = visible;
		buttonNeighbors[button][0] = up;
		buttonNeighbors[button][1] = down;
		buttonNeighbors[button][2] = left;
		buttonNeighbors[button][3] = right;

	}

	/**
	 * Rebuilds the whole button table for screenId, sets defaultSelection and the engine screen
	 * id, and recenters the ball target. onResize calls it again, so layouts follow the new size.
	 */
	public void setScreen(int screenId)
	{
		// Scoreboard arrows change the theme without saving, so leaving the scoreboard reloads the
		// saved theme and settings.
		if (screenState == 3 && screenId != 3)
			loadPreferences();

		screenState = screenId;
		defaultSelection = -1;

		int s = cellSize;
		for (int i = 0; i < 25; i++)
		{
			// Every slot starts hidden with an empty area and no neighbors, so only what this
			// screen adds is active.
			clearButton(i, new Rect(0, 0, 0, 0), false);
		}

		selectedIndex = -1;

		int height = GameEngine.instance.getDisplayHeight() - (GameEngine.instance.getTopInset() + GameEngine.instance.getBottomInset());
		screenHeight = height;

		// The screen stays on during the race, the results and pause.
		GameEngine.instance.setKeepScreenOn(screenState == 1
				|| screenState == 5
				|| screenState == 6
				|| screenState == 7);
		switch (screenState)
		{
			case 0:
			{
				GameEngine.instance.setScreenId(10);

				buttons[0] = new Rect(screenWidth / 2 - s, height - s, s * 2, s);

				// Portrait uses 4 columns by 5 rows and landscape 5 by 4, always 20 tiles.
				int cols = 5;
				int rows;
				if (!isPortrait)
				{
					rows = 4;
				} else
				{
					rows = 5;
					cols = 4;
				}

				int totalHeight = height - s * 2;

				// Tile size must fit both the width and the height between the top margin and the
				// bottom bar. For 1080×1920 with s = 180 and no insets, 1080/4 = 270 beats 1560/5
				// = 312, leaving gapX 0 and gapY 35.
				int tile = Math.min(screenWidth, screenHeight) / cols;
				int tileByHeight = totalHeight / rows;
				if (tileByHeight < tile)
					tile = tileByHeight;

				int gapX = (screenWidth - cols * tile) / (cols + 1);
				int gapY = (totalHeight - rows * tile) / (rows + 1);

				int x;
				int y = s;

				int i = 0;
				int buttonId = 3;
				for (int row = 0; row < rows; row++)
				{
					x = gapX;

					for (int col = 0; col < cols; col++)
					{
						// buttonId ends as the highest unlocked tile, which becomes the default
						// selection.
						if (isLevelUnlocked(i))
							buttonId = i + 3;

						int up = -1;
						// The bottom row's down neighbor is the home button 0.
						int down = 0;
						int left = -1;
						int right = -1;
						
						if(row > 0)
							up = (i + 3) - cols;
						if(row < rows - 1)
							down = (i + 3) + cols;
						if(col > 0)
							left = (i + 3) - 1;
						if(col < cols - 1)
							right = (i + 3) + 1;
						
						addButtonWithNeighbors(3 + i, new Rect(x, y, tile, tile), up, down, left, right);

						x += tile + gapX;
						i++;
					}
					y += tile + gapY;
				}
				defaultSelection = buttonId;

				break;
			}

            case 1:
            {
                int bottomMargin;

                GameEngine.instance.setAnalyticsScreen("Game_" + getThemeName());
                bottomMargin = GameEngine.instance.getBottomMargin();

                buttonVisible[1] = true;
                // The pause button sits one cell above the engine's bottom margin at the left
                // edge.
                buttons[1] = new Rect(0, bottomMargin - s, s, s);
                // Sensor listening starts only in sensor mode with the hardware present.
                startSensor();
                break;
            }

            case 3:
                break;

            case 4:
            {
                GameEngine.instance.setScreenId(12);

                int y = height - s;

                addButtonWithNeighbors(7, new Rect(0, y, s, s), 5, -1, -1, 0);

                addButtonWithNeighbors(0, new Rect(screenWidth / 2 - s, y, s * 2, s),
                        5, -1, 7, 2);

                // The unlock button is visible only when the engine reports the feature enabled.
                setButton(2, new Rect(screenWidth - s, screenHeight - s, s, s), 5,
                        -1, 0, -1, GameEngine.instance.isFeatureEnabled());

                int x = s / 2;
				// Rows are spaced a fifth of the height between the top and bottom margins and
				// drawn 90% as tall; the first row starts half a cell down.
				int i = (height - s * 2) / 5;
				int rowHeight = (int) (i * 0.9);

                addButton(1, new Rect(0, x, screenWidth,
                        rowHeight), -1, 6);

                x += i;
                addButton(6, new Rect(0, x, screenWidth,
                        rowHeight), 1, 5);

                x += i;
                addButton(5, new Rect(0, x, screenWidth,
                        rowHeight), 6, -1);

                defaultSelection = 1;
                break;
            }

            case 5:
            {
                stopSensor();

                GameEngine.instance.setScreenId(5);

                int y = GameEngine.instance.getBottomMargin() - s;

                addButtonWithNeighbors(0, new Rect(0, y, s, s), -1, -1, -1, 1);

                int x = screenWidth - s;
                addButtonWithNeighbors(1, new Rect(x, y, s, s), -1, -1, 0, -1);

                defaultSelection = 0;
                break;
            }

            case 6:
            {
                stopSensor();

                GameEngine.instance.setScreenId(3);

                int y = GameEngine.instance.getBottomMargin() - s;

                addButtonWithNeighbors(0, new Rect(0, y, s, s), -1, -1, -1, 2);

                int x = screenWidth / 2 - s;

                // Continue (button 2) exists only below level 19, and in that case it is the
                // default.
                setButton(2, new Rect(x, y, s * 2, s), -1, -1, 0, 1, currentLevel < 19);

                addButtonWithNeighbors(1, new Rect(screenWidth - s, y, s, s), -1, -1,
                        2, -1);

                if (currentLevel < 19)
                    defaultSelection = 2;
                else
                    defaultSelection = 0;

                break;
            }

            case 7:
            {
                stopSensor();

                GameEngine.instance.setScreenId(2);

                int y = GameEngine.instance.getBottomMargin() - s;

                addButtonWithNeighbors(0, new Rect(0, y, s, s), -1, -1, -1, 1);

                int x = screenWidth - s;
                addButtonWithNeighbors(1, new Rect(x, y, s, s), -1, -1, 0, -1);

                defaultSelection = 0;
                break;
            }

			default:
			{
				GameEngine.instance.setScreenId(1);

				// Entering the main menu restarts a finished intro.
				if (introTimer >= 2500)
					introTimer = 0;

				int bottom = height - s;

				addButtonWithNeighbors(1, new Rect(screenWidth / 2 - s, bottom, s * 2, s), 8, -1, -1, 7);

                addButtonWithNeighbors(8, new Rect(screenWidth - s, bottom, s, s), 7, -1, -1, -1);

                // Portrait example 1080×1920 with s = 180: y = 1380 and step 276, giving rows 248
                // px tall at 180, 456, 732, 1008 and 1284. Landscape reserves two cells instead of
                // three and halves s, which moves the first row up.
                int y = screenHeight - s * 3;
                if (!isPortrait)
                {
                    y = screenHeight - s * 2;
                    s /= 2;
                }

                int step = y / 5;
                int rowHeight = (int) (step * 0.9);

                addButton(4, new Rect(0, s, screenWidth, rowHeight),
                        -1, 9);

                y = s + step;
                addButton(9, new Rect(0, y, screenWidth, rowHeight),
                        4, 23);

                y += step;
                addButton(23,
                        new Rect(0, y, screenWidth, rowHeight), 9,
                        7);

                y += step;
                addButton(7, new Rect(0, y, screenWidth, rowHeight),
                        23, 10);

                addButton(10,
                        new Rect(0, y + step, screenWidth, rowHeight), 7, 1);

                defaultSelection = 4;
                break;
			}
		}

		// Level select and scoreboard share the bottom bar
		if (screenState == 0 || screenState == 3)
		{
			if (screenState == 3)
			{
				GameEngine.instance.setScreenId(4);
			}

			if (introTimer >= 2500)
				introTimer = 0;

			// Up from every bar button goes to defaultSelection: the highest unlocked tile on
			// level select, and -1 (none) on the scoreboard.
			int x = screenWidth / 2 + s / 2;
			int y = height - s;

			addButtonWithNeighbors(23, new Rect(x, y, s, s), defaultSelection, -1, 0, 1);

			x = screenWidth / 2 - s / 2;
			addButtonWithNeighbors(24, new Rect(x, y, s, s), defaultSelection, -1, 0, 1);
			
			// The leaderboard (23) and achievements (24) buttons appear only on the scoreboard,
			// with a bonus available and a leaderboard id. Otherwise they are hidden and the home
			// button widens to two cells.
			if (GameEngine.instance.isBonusAvailable()
				&& leaderboardIds[theme].length() > 3 && screenState == 3)
			{
				x = screenWidth / 2 - (int) (1.5 * s);
				addButtonWithNeighbors(0, new Rect(x, y, s, s), defaultSelection, -1, 2, 23);
			} else
			{
				buttonVisible[23] = false;
				buttonVisible[24] = false;

				x = screenWidth / 2 - s;
				addButtonWithNeighbors(0, new Rect(x, y, s * 2, s), defaultSelection, -1, 2, 23);
			}
			
			// Arrows appear only where another theme exists: prev for themes 1 and 2, next for
			// themes 0 and 1.
			if (theme > 0)
				addButtonWithNeighbors(2, new Rect(0, y, s, s), defaultSelection, -1, -1, 0);

			if (theme < 2)
				addButtonWithNeighbors(1, new Rect(screenWidth - s, y, s, s), defaultSelection, -1, 23, -1);
		
			if (screenState == 3)
				defaultSelection = 0;
		}

		// In gamepad mode the default is preselected here, except on the main menu and level
		// select, where the draw code does it after the intro.
		if (controllerMode == 2 && screenState != 2 && screenState != 0)
			selectedIndex = defaultSelection;

		ballTarget.x = ballPos.x;
		ballTarget.y = ballPos.y;

	}

	public int getStatusBarHeight()
	{
		return 0;
	}

	/**
	 * During a race it either fades to black while the crash timer runs, or draws the pause button
	 * (once the countdown is over). In screen control mode it also draws the drag ring at ballPos
	 * with a third-size knob at ballTarget. The score is drawn on every screen whenever it is not
	 * negative.
	 */
	public void drawHud()
	{
		int s = cellSize;

		// Draw HUD
		if (screenState == 1)
		{
			if (raceState.isCrashTimerActive())
			{
				// alpha is crash progress × 512 − 255: 0 up to progress of about 0.5, opaque at
				// 1.0.
				engine.setColor(0, 0, 0, GameEngine.clamp(0, (int) (raceState.getCrashProgress() * 512 - 255), 255));
				engine.fillRect(0, 0, screenWidth, screenHeight + getStatusBarHeight());
				engine.flush();
			} else
			{
				if(countdownStart == 0)
					drawButton(pauseTexture, 1);

				int size = ballRadius;

				engine.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				if (controllerMode == 0)
				{
					engine.drawImage(dragBackground,
						ballPos.x - size, ballPos.y - size, size * 2, size * 2);

					size /= 3;
					
					engine.drawImage(dragCenter,
						ballTarget.x - size, ballTarget.y - size, size * 2, size * 2);

				}
			}
		}

        int score = raceState.getScore();

        if (score >= 0)
        {
            engine.setTextSize(s / 4);
            engine.drawText(GameEngine.toText(score),
                    new Rect(0, 0, screenWidth - s / 2, s), 2);
		}
    }

	/**
	 * The tunnel mesh is rebuilt from this App's state on every call, then drawn with the scroll
	 * offset.
	 */
	public void drawTunnel(float offset)
	{
		tunnelView.activate();

		tunnelView.setFogColor(0, 0, 0);
		tunnelView.setFogDensity(0.15f);
		tunnelView.buildMesh(this);
		tunnelView.drawTunnel(1, offset);

	}

	/**
	 * Fog density is −(5 + z) / 100 and never below 0: z = −30 gives 0.25, and any z of −5 or more
	 * gives 0. Sprite ids are offset by 2 from the obstacle type.
	 */
	public void drawObstacle(int type, float x, float y, float z, float angle)
	{
		float f = -(5 + z) / 100;
		if (f <= 0)
			f = 0;
		tunnelView.setFogDensity(f);
		tunnelView.drawSprite(type + 2, x, y, z, angle);
	}

	/**
	 * Uses the same fog rule as drawObstacle. The position is shifted by raceState.crashPos, and
	 * crashTexture is bound before the waves are drawn with the crash progress.
	 */
	public void drawCrash(float x, float y, float z)
	{
		float f = -(5 + z) / 100;
		if (f <= 0)
			f = 0;
		tunnelView.setFogDensity(f);

		x = x - raceState.crashPos.x;
		y = y - raceState.crashPos.y;

		GlStateUtils.bindTextureObject(crashTexture);

		tunnelView.drawWaves(x, y, z, raceState.getCrashProgress());
	}

	/**
	 * A selected button is drawn tinted and the color is reset to white afterwards. The image
	 * scale from drawImageRect is returned so callers can size text and decoration to it.
	 */
	public float drawButton(Texture img, int buttonIndex)
	{
		engine.setAlphaBlend(true);

		if (buttonIndex == selectedIndex)
			engine.setColor(0.5f, 0.5f, 0.6f);

		float scale = engine.drawImageRect(img, buttons[buttonIndex]);

		if (buttonIndex == selectedIndex)
			engine.setColor(1.0f, 1.0f, 1.0f);

		engine.setAlphaBlend(false);

		return scale;
	}

	/**
	 * Name used for analytics and event logging; values outside 0–4 give a descriptive fallback
	 * string.
	 */
	public String getThemeName()
	{
		switch (theme)
		{
			case 0:
				return "space";
			case 1:
				return "white";
			case 2:
				return "wood";
			case 3:
				return "green";
			case 4:
				return "stone";
			default:
				return "unknow (" + theme + ")";
		}
	}

	/**
	 * Acts on selectedIndex for the current screen. Many branches call setScreen, which resets
	 * selectedIndex to -1, so later checks on selectedIndex in the same call see -1.
	 */
	public void activateSelection()
	{
		int selected = selectedIndex;
		if (selected == -1)
			return;

		switch (screenState)
		{
			case 0:
				if (selected == 0)
					setScreen(2);
				else if (selected == 1)
					setThemeAndSave(++theme, true);
				else if (selected == 2)
					setThemeAndSave(--theme, true);
				// The arrows of the new theme are laid out again.
				if (selected == 1 || selected == 2)
					setScreen(0);

				// A locked tile starts nothing.
				if (selectedIndex >= 3 && selectedIndex <= 22 && isLevelUnlocked(selectedIndex - 3))
					startLevel(selectedIndex - 3);
				break;

			case 1:
				if (selected == 1)
					setScreen(7);
				break;

			case 2:
				switch (selected)
				{
					case 1:
						engine.share();
						break;
					case 4:
						// Play opens the level select.
						setScreen(0);
						break;
					case 7:
						setScreen(4);
						break;
					case 8:
						GameEngine.instance.quit();
						break;
					case 9:
						// The difficulty row cycles 0, 1, 2, 0 and saves at once.
						if (++theme >= 3)
							theme = 0;
						savePreferences();
						break;
					case 10:
						GameEngine.instance.openMoreGames();
						break;
					case 23:
						setScreen(3);
						break;
					default:
						break;
				}
				break;

			case 3:
				switch (selected)
				{
					case 0:
						setScreen(2);
						break;
					case 1:
						// Arrows here leave the theme unsaved; setScreen reloads the saved one
						// when the scoreboard is left.
						setThemeAndSave(++theme, false);
						setScreen(3);
						break;
					case 2:
						setThemeAndSave(--theme, false);
						setScreen(3);
						break;
					case 23:
						if (leaderboardIds[theme].length() > 3)
							GameEngine.instance.showLeaderboard(leaderboardIds[theme], true);
						break;
					case 24:
						GameEngine.instance.showAchievements();
						break;
					default:
						break;
				}
				break;

			case 4:
				switch (selected)
				{
					case 0:
						setScreen(2);
						break;
					case 1:
						soundEnabled ^= true;
						savePreferences();
						break;
					case 2:
						if (!engine.isUnlocked())
							engine.purchaseUnlock();
						break;
					case 5:
						landscape ^= true;
						savePreferences();
						applyOrientation();
						break;
					case 6:
						// Cycles 0, 1, 2, 0; without a sensor, 0 goes straight to 2.
						controllerMode++;
						// Skip the sensor mode when no sensor is available
						if (!GameEngine.instance.getSensor().hasSensor() && controllerMode == 1)
							controllerMode++;
						if (controllerMode >= 3)
							controllerMode = 0;
						savePreferences();
						break;
					case 7:
						GameEngine.instance.showAbout();
						break;
					default:
						break;
				}
				break;

			case 6:
				if (selected == 2)
					startLevel(currentLevel + 1);
				// falls through
			case 5:
				// After continuing from case 6, setScreen has already cleared selectedIndex, so
				// these checks do not fire again.
				if (selectedIndex == 0)
					startLevel(currentLevel);
				else if (selectedIndex == 1)
					setScreen(2);
				break;

			case 7:
				// Resuming goes straight back to the race with no countdown.
				if (selected == 0)
					setScreen(1);
				else if (selected == 1)
				{
					resetWorld();
					setScreen(2);
					GameEngine.instance.trackEvent(2);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Buttons that leave or page a screen play the page sound, and everything else the click. On
	 * the main menu, Play (4), Settings (7) and Highscore (23) page; on level select and the
	 * scoreboard, home and both arrows page. Screens without a case always click.
	 */
	public void playFocusSound()
	{
		if (selectedIndex == -1)
			return;

		boolean isClickSound = true;
		switch (screenState)
		{
			case 3:
			case 0:
				isClickSound = selectedIndex != 0 && selectedIndex != 1
					&& selectedIndex != 2;
				break;

			case 4:
				isClickSound = selectedIndex != 0;
				break;

			case 7:
				isClickSound = selectedIndex != 1;
				break;

			case 5:
				isClickSound = selectedIndex != 1;
				break;

			case 2:
				isClickSound = selectedIndex != 4 && selectedIndex != 7
						&& selectedIndex != 23;
				break;
		}

		if (isClickSound)
			playClickSound();
		else
			playPageSound();

	}

	/**
	 * Clears tilt, velocity, ship and drag state and resets raceState to theme 0, level -1.
	 */
	public void resetWorld()
	{
		tiltX = tiltY = 0;
		ballVelX = 0;
		ballVelY = 0;
		if(shipView != null)
			shipView.reset();
		ballTarget.x = ballPos.x;
		ballTarget.y = ballPos.y;
		dragging = false;
		raceState.reset(0, -1, this);
	}

	/**
	 * raceState is reset for the chosen theme and level before the race layout. countdownStart = 1
	 * then arms the countdown, which onDraw starts timing on the next frame. Input and motion
	 * state are cleared and new crash waves are generated.
	 */
	public void startLevel(int level)
	{
		currentLevel = level;
		raceState.reset(theme, currentLevel, this);
		setScreen(1);
		countdownStart = 1;
		ballTarget.x = ballPos.x;
		ballTarget.y = ballPos.y;
		dragging = false;
		tiltX = tiltY = 0;
		ballVelX = ballVelY = 0;
		if (shipView != null)
            shipView.reset();
        tunnelView.regenerateWaves();
    }

    /**
     * The first call after resetFrameTimer starts the clock and returns 0; later calls return the
     * time since then as an int.
     */
    public int elapsedMillis()
    {
        if (elapsedStart < 0) {
			elapsedStart = GameEngine.instance.getTime();
			return 0;
        }
        return (int) (GameEngine.instance.getTime() - elapsedStart);
    }

    /**
     * sensorFirst makes the first reading the neutral reference.
     */
    public void startSensor()
    {
        if(GameEngine.instance.getSensor().hasSensor()
                && controllerMode == 1)
        {
            GameEngine.instance.getSensor().startListening();
            sensorFirst = true;
        }
    }

    public void stopSensor()
    {
        GameEngine.instance.getSensor().stopListening();
        sensorFirst = true;
    }

	/**
	 * Zero and negative scores are ignored. With a leaderboard id the score is submitted and tiers
	 * unlock cumulatively, so 5000 unlocks all three. It is then inserted into the descending top
	 * 20: with [500, 300, 200, …], 350 goes to rank 2, lower scores shift down and the last drops,
	 * while an equal score lands below the existing one. Preferences are saved only if the score
	 * placed.
	 */
	public void submitScore()
	{
		if (lastScore > 0)
		{
			if (leaderboardIds[theme].length() > 3)
			{
				GameEngine.instance.submitLeaderboardScore(leaderboardIds[theme], lastScore);
				if (lastScore >= 100)
				{
					GameEngine.instance.unlockAchievement(achievementIds[theme][0]);
				}
				if (lastScore >= 1000)
				{
					GameEngine.instance.unlockAchievement(achievementIds[theme][1]);
				}
				if (lastScore >= 5000)
				{
					GameEngine.instance.unlockAchievement(achievementIds[theme][2]); 
				}
			}
			for (int i = 0; i < 20; i++)
			{
				if (scores[theme][i] < lastScore)
				{
					for (int j = 19; j > i; j--)
						scores[theme][j] = scores[theme][j - 1];
					scores[theme][i] = lastScore;

					savePreferences();
					break;
				}
			}
		}
	}

}
