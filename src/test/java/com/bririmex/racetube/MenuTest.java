/*
 * Drives the menus the way a player would, through Game's taps, key presses and back presses on a
 * 1080x1920 surface, and checks screenState, App fields and saved preferences. The assertions give
 * these screen numbers: 2 is the main menu, 0 the level select, 3 the scoreboard, 4 the settings,
 * 1 a race and 7 the pause screen. A button index names a slot in app.buttons, and its meaning
 * depends on the screen; on the sub-screens, 0 leads back. Each test starts from a main menu that
 * has settled.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Rect;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	Game game;
	App app;

	@Before
	public void start()
	{
		game = new Game(1080, 1920);
		// The intro animation holds input back, so taps made before settle would be lost.
		game.settle();
		app = game.app;
	}

	int saved(String key)
	{
		// The -1 default tells an unset key apart from a saved 0.
		return game.engine.getInt(key, -1);
	}

	@Test
	public void mainMenuOpensEachScreenAndCyclesTheDifficulty()
	{
		game.tap(4);
		assertEquals(0, app.screenState);
		game.tap(0);
		assertEquals(2, app.screenState);

		// Button 9 advances the saved "theme": one tap gives 1, and two more wrap it back to 0.
		game.tap(9);
		assertEquals(1, saved("theme"));
		game.tap(9);
		game.tap(9);
		assertEquals(0, saved("theme"));

		// Button 23 opens the scoreboard and button 7 opens the settings, and each returns to the
		// main menu through button 0.
		game.tap(23);
		assertEquals(3, app.screenState);
		game.tap(0);
		game.tap(7);
		assertEquals(4, app.screenState);
		game.tap(0);
		assertEquals(2, app.screenState);
	}

	@Test
	public void levelSelectStartsOpenLevelsOnlyAndChangesTheme()
	{
		game.tap(4);
		// The level tiles are buttons 3 to 22, twenty in all, and every one is shown even when it
		// is locked.
		assertEquals(20, countVisible(3, 22));

		// Level 1 is locked for a new player: pressing it selects nothing, releasing starts nothing.
		Rect locked = app.buttons[4];
		game.touch(MotionEvent.ACTION_DOWN, locked.left + 5, locked.top + 5);
		// The press leaves selectedIndex at -1, so the locked tile is never highlighted.
		assertEquals(-1, app.selectedIndex);
		game.touch(MotionEvent.ACTION_UP, locked.left + 5, locked.top + 5);
		assertEquals(0, app.screenState);

		// Button 1 moves to the next theme and saves it. Button 2, the previous theme, is shown
		// only past theme 0, and going back to 0 hides it again.
		game.tap(1);
		assertEquals(1, app.theme);
		assertEquals(1, saved("theme"));
		assertTrue(app.buttonVisible[2]);
		game.tap(2);
		assertEquals(0, saved("theme"));
		assertFalse(app.buttonVisible[2]);

		// Tile 3 starts level 0 and sets countdownStart. After 40 frames of 100 ms, 4 s on the
		// looper clock, the countdown is cleared to 0.
		game.tap(3);
		assertEquals(1, app.screenState);
		assertEquals(0, app.currentLevel);
		assertTrue(app.countdownStart > 0);
		game.frames(40, 100);
		assertEquals(0, app.countdownStart);
	}

	@Test
	public void theTwentiethTileIsTheEndlessLevel()
	{
		game.engine.putInt("game", 1);
		// The pause and resume make the game read the stored "game" value again. With it set to 1,
		// tile 22, the twentieth, starts level 19 with a score of 0.
		game.controller.pause().resume();
		game.settle();
		game.tap(4);
		game.tap(22);
		assertEquals(19, app.currentLevel);
		assertEquals(0, app.raceState.getScore());
	}

	int countVisible(int from, int to)
	{
		int count = 0;
		for (int i = from; i <= to; i++)
			if (app.buttonVisible[i])
				count++;
		return count;
	}

	@Test
	public void scoreboardBrowsesThemesWithoutSaving()
	{
		// The key score_1_0 is theme 1, slot 0, which is read back as scores[1][0] after the
		// resume.
		game.engine.putInt("score_1_0", 700);
		game.controller.pause().resume();
		game.settle();
		game.tap(23);
		game.tap(1);
		assertEquals(3, app.screenState);
		// Button 1 on the scoreboard changes the shown theme but does not write "theme". Going
		// back restores theme 0.
		assertEquals(1, app.theme);
		assertEquals(700, app.scores[1][0]);
		assertEquals(0, game.engine.getInt("theme", 0));
		game.tap(0);
		assertEquals(2, app.screenState);
		assertEquals(0, app.theme);
	}

	@Test
	public void settingsAreSavedAsTheyChange()
	{
		// On the settings screen, button 1 turns the sound off (saved as 0). Button 6 cycles
		// controllerMode from 0 to 2 and back, skipping 1 while no accelerometer is present.
		// Button 5 saves landscape and requests that orientation at once.
		game.tap(7);
		game.tap(1);
		assertEquals(0, saved("sound"));
		game.tap(6);
		assertEquals("no accelerometer: Sensor is skipped", 2, saved("controllerMode"));
		game.tap(6);
		assertEquals(0, saved("controllerMode"));
		game.tap(5);
		assertEquals(1, saved("isLandscape"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.activity.getRequestedOrientation());
		game.tap(0);
		assertEquals(2, app.screenState);
	}

	@Test
	public void pauseResumesOrReturnsToTheMainMenu()
	{
		game.tap(4);
		game.tap(3);
		game.frames(40, 100);
		// During a race, button 1 pauses and button 0 on the pause screen resumes. The back key
		// also pauses, and pause's button 1 returns to the main menu.
		game.tap(1);
		assertEquals(7, app.screenState);
		game.tap(0);
		assertEquals(1, app.screenState);
		game.activity.onBackPressed();
		game.frames(1, 16);
		assertEquals(7, app.screenState);
		game.tap(1);
		assertEquals(2, app.screenState);
	}

	@Test
	public void gamepadMovesOncePerPressAndSkipsHiddenButtons()
	{
		game.press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(4, app.selectedIndex);
		game.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		// Holding the key down does nothing more; the move to button 9 comes only on release.
		assertEquals(4, app.selectedIndex);
		game.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(9, app.selectedIndex);

		game.press(KeyEvent.KEYCODE_DPAD_UP);
		// Up returns to button 4, and centre activates it, which opens the level select.
		game.press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(0, app.screenState);
		game.settle();

		// On the level select of the first theme, previous is hidden: left from home stays on home.
		app.selectedIndex = 0;
		game.press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, app.selectedIndex);
		game.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, app.selectedIndex);

		// A locked tile can be reached but does not start.
		app.selectedIndex = 4;
		game.press(KeyEvent.KEYCODE_ENTER);
		assertEquals(0, app.screenState);
	}

	@Test
	public void backLeavesOnlyFromTheMainMenu()
	{
		game.tap(7);
		game.activity.onBackPressed();
		game.frames(1, 16);
		assertEquals(2, app.screenState);
		assertFalse(game.activity.isFinishing());
		game.activity.onBackPressed();
		// No frame runs before this check, so leaving from the main menu happens within
		// onBackPressed itself.
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void landscapeLaysOutTheMenuForTheWideSurface()
	{
		// cellSize stays 180, as in portrait. Button 8 sits at the right edge, 1920 - 180 = 1740,
		// and button 10 ends at least one cell above the bottom edge.
		game.engine.onSurfaceChanged(null, 1920, 1080);
		game.frames(1, 16);
		assertFalse(app.isPortrait);
		assertEquals(180, app.cellSize);
		assertEquals(1920 - 180, app.buttons[8].left);
		assertTrue(app.buttons[10].top + app.buttons[10].height <= 1080 - 180);
	}
}
