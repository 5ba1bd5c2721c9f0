/*
 * Plays races and calls App's score and level methods directly. race saves the preferences, builds
 * the game, opens the level select, taps a tile and runs 40 frames of 100 ms to pass the
 * countdown. runUntilScreen and crash are also used by ScoreTest. By the assertions, screen 5
 * follows a crash and screen 6 a finished level.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import unnamed.Frame;
import unnamed.RaceState;

@RunWith(RobolectricTestRunner.class)
public class RaceTest
{
	/**
	 * Starts the game with these preferences and a level from the level select, past its countdown.
	 */
	static Game race(int tile, Object... preferences)
	{
		// The preferences are saved before the Game is built, so the activity reads them as it
		// starts.
		Game.save(preferences);
		Game game = new Game(1080, 1920);
		game.settle();
		game.tap(4);
		game.tap(tile);
		game.frames(40, 100);
		return game;
	}

	static void runUntilScreen(Game game, int screen)
	{
		// Runs at most 1000 frames, 100 s on the looper clock. The assertion after the loop then
		// reports a screen that was never reached.
		for (int i = 0; i < 1000 && game.app.screenState != screen; i++)
			game.frames(1, 100);
		assertEquals(screen, game.app.screenState);
	}

	/**
	 * Passes a few segments in the centre, then steers right into an obstacle until game over.
	 */
	static void crash(Game game)
	{
		App app = game.app;
		game.frames(60, 100);
		game.touch(MotionEvent.ACTION_DOWN, app.ballPos.x, app.ballPos.y);
		// The drag overshoots by 500 px, but the target is held one ball radius right of the ball.
		// After 20 more frames the tilt has reached 0.9 in size.
		game.touch(MotionEvent.ACTION_MOVE, app.ballPos.x + 500, app.ballPos.y);
		assertEquals(app.ballPos.x + app.ballRadius, app.ballTarget.x);
		game.frames(20, 100);
		assertEquals(0.9f, Math.abs(app.tiltX), 0.001f);
		runUntilScreen(game, 5);
	}

	@Test
	public void aLevelHeldInTheCentrePassesAndFinishes()
	{
		Game game = race(3);
		assertTrue(game.engine.getTextureId(1) != 0);
		// After the last segment the tube slows down while the end countdown runs.
		for (int i = 0; i < 1000 && game.app.raceState.crashTimer == 0; i++)
			game.frames(1, 100);
		// Sampled on the first frame after crashTimer starts, so the next frame must show the
		// slowdown.
		float speed = game.app.raceState.speed;
		game.frames(1, 100);
		assertTrue(game.app.raceState.speed < speed);
		runUntilScreen(game, 6);
		// Finishing level 0 saves 1 under "level". Button 2 on the finish screen then starts level
		// 1 straight into a race.
		assertEquals(1, game.engine.getInt("level", 0));
		assertTrue(game.app.buttonVisible[2]);
		game.tap(2);
		assertEquals(1, game.app.currentLevel);
		assertEquals(1, game.app.screenState);
	}

	@Test
	public void anObstacleFrameWiderThanHighIsReadRowByRow()
	{
		Game game = race(3);
		RaceState world = game.app.raceState;
		// One opaque pixel, in column 1 of row 1 of a 4 by 2 frame.
		Frame frame = new Frame();
		frame.width = 4;
		frame.height = 2;
		frame.pixels = new int[8];
		// The index is row 1 times width 4 plus column 1, which is 5. The test relies on a tilt of
		// 0.75, 0 on a segment at angle 0 putting the ball over that pixel.
		frame.pixels[5] = 0xff000000;
		world.frames[world.segments[0].index] = frame;
		world.segments[0].angle = 0;
		game.app.tiltX = 0.75f;
		game.app.tiltY = 0;
		assertTrue(world.checkCollision());
	}

	@Test
	public void steeringIntoAnObstacleCrashesAndRanksTheEndlessScore()
	{
		// Endless mode on theme 0 starts with 900000 in slot 0 and 5 in slot 1. The crash score
		// lies between them, so it takes slot 1, 5 moves to slot 2, and the new score is saved
		// under score_0_1.
		Game game = race(22, "game", 1, "score_0_0", 900000, "score_0_1", 5);
		App app = game.app;
		crash(game);
		assertTrue(shadowOf(game.engine.soundPool).wasResourcePlayed(R.raw.over));
		int score = app.lastScore;
		assertTrue(score > 5);
		assertEquals(900000, app.scores[0][0]);
		assertEquals(score, app.scores[0][1]);
		assertEquals(5, app.scores[0][2]);
		assertEquals(score, game.engine.getInt("score_0_1", 0));
		// Button 0 on the game-over screen restarts the same level, 19, in a race.
		game.tap(0);
		assertEquals(1, app.screenState);
		assertEquals(19, app.currentLevel);
	}

	@Test
	public void theCountdownHoldsInputBack()
	{
		Game.save("controllerMode", 2);
		Game game = new Game(1080, 1920);
		game.settle();
		game.tap(4);
		game.tap(3);
		App app = game.app;
		game.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		// During the countdown a right key leaves the target on the ball. Afterwards key down
		// moves it one radius right, and key up puts it back.
		assertEquals(app.ballPos.x, app.ballTarget.x);
		game.frames(40, 100);
		game.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(app.ballPos.x + app.ballRadius, app.ballTarget.x);
		game.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(app.ballPos.x, app.ballTarget.x);
	}

	@Test
	public void theAccelerometerSteersInSensorMode() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered before the game starts, so sensor mode can attach its
		// listener when the race begins.
		shadowOf(sensors).addSensor(accelerometer);
		Game game = race(3, "controllerMode", 1);
		App app = game.app;
		assertTrue(shadowOf(sensors).hasListener(game.engine.getSensor()));

		tilt(game, sensors, accelerometer, 0);
		// The first reading, at x = 0, is waited on through sensorFirst; only the second, at x =
		// -4, must move the target. Pausing with button 1 then removes the listener.
		tilt(game, sensors, accelerometer, -4);
		assertNotEquals(app.ballPos.x, app.ballTarget.x);

		game.tap(1);
		assertEquals(7, app.screenState);
		assertTrue(!shadowOf(sensors).hasListener(game.engine.getSensor()));
	}

	static void tilt(Game game, SensorManager sensors, Sensor accelerometer, float x) throws Exception
	{
		int before = game.app.ballTarget.x;
		boolean first = game.app.sensorFirst;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(accelerometer).setTimestamp(1).setValues(new float[] { x, 0, 9.8f }).build());
		// The filter runs on the GL thread.
		for (int i = 0; i < 200 && game.app.sensorFirst == first && game.app.ballTarget.x == before; i++)
			Thread.sleep(10);
	}

	@Test
	public void theShipModelIsReadFromItsFile()
	{
		Game game = new Game(1080, 1920);
		assertEquals(6, game.app.shipView.model.triangleCount);
		// 18 indices for 6 triangles is three indices per triangle.
		assertEquals(18, game.app.shipView.model.indexCount);
		assertTrue(game.app.shipView.model.getMaterial().texture.loaded);
	}

	@Test
	public void scoresKeepTheirOrderAndTiesGoAfter()
	{
		// Theme 2 holds 500, 300 and 100. A submitted 300 ties slot 1 and goes after it into slot
		// 2, so 100 moves down to slot 3.
		Game.save("score_2_0", 500, "score_2_1", 300, "score_2_2", 100, "score_2_19", 1);
		App app = new Game(1080, 1920).app;
		app.theme = 2;
		app.lastScore = 300;
		app.submitScore();
		assertEquals(300, app.scores[2][2]);
		assertEquals(100, app.scores[2][3]);
		app.lastScore = 0;
		app.submitScore();
		assertEquals(0, app.scores[2][4]);
	}

	@Test
	public void finishingTheLastLevelOfAThemeOpensTheNext()
	{
		Game.save("level", 18);
		App app = new Game(1080, 1920).app;
		app.currentLevel = 18;
		// Completing level 18 with 18 saved moves the progress to theme 1, level 0. Theme 0 then
		// has level 19 open, theme 1 only level 0, and theme 2 nothing.
		app.onLevelComplete();
		assertEquals(1, app.themeProgress);
		assertEquals(0, app.levelProgress);
		app.setTheme(0);
		assertTrue(app.isLevelUnlocked(19));
		app.setTheme(1);
		assertTrue(app.isLevelUnlocked(0));
		assertTrue(!app.isLevelUnlocked(1));
		app.setTheme(2);
		assertTrue(!app.isLevelUnlocked(0));
	}
}
