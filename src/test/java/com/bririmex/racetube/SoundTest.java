/*
 * Checks sound effects through ShadowSoundPool and the music through engine.music.player, across
 * taps, the sound setting, pause and resume, and a restart.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	Game game;
	ShadowSoundPool sounds;

	@Before
	public void start()
	{
		// Every media source reports a length of 1000 ms and no preparation delay, so the music
		// player can start under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		game = new Game(1080, 1920);
		game.settle();
		sounds = shadowOf(game.engine.soundPool);
	}

	boolean musicPlays()
	{
		return game.engine.music.player.isPlaying();
	}

	@Test
	public void buttonsPlayTheirClickOrPageSound()
	{
		game.tap(9);
		// Button 9 plays the click sound, and button 23 plays the page sound.
		assertTrue(sounds.wasResourcePlayed(R.raw.click));
		assertFalse(sounds.wasResourcePlayed(R.raw.page));
		game.tap(23);
		assertTrue(sounds.wasResourcePlayed(R.raw.page));
	}

	@Test
	public void soundOffSilencesButtonsAndMusicAcrossRestarts()
	{
		assertTrue(musicPlays());
		game.tap(7);
		// Turning the sound off in settings stops the music and mutes later buttons. That state
		// survives a resume and a new Game that reads the saved setting, and turning it back on
		// restarts the music.
		game.tap(1);
		assertFalse(musicPlays());
		sounds.clearPlayed();
		game.tap(0);
		assertFalse(sounds.wasResourcePlayed(R.raw.page));

		game.controller.pause().resume();
		game.settle();
		assertFalse(musicPlays());

		game = new Game(1080, 1920);
		assertFalse(game.app.soundEnabled);
		assertFalse(musicPlays());
		game.settle();
		game.tap(7);
		game.tap(1);
		assertTrue(musicPlays());
	}

	@Test
	public void musicStopsWhileThePlayerIsAway()
	{
		// The music stops while the activity is paused and starts again on resume.
		game.controller.pause();
		assertFalse(musicPlays());
		game.controller.resume();
		assertTrue(musicPlays());
	}
}
