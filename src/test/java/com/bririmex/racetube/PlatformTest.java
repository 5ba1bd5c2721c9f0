/*
 * Checks what the game hands to Android from its menus: share and store intents, finishing the
 * activity, the about dialog, the requested orientation, the keep-screen-on window flag and an
 * "Analytics" log line. It also checks that both Firebase registrar providers return the registrar
 * they were built with.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.google.firebase.components.ComponentRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.RegistrarBuilderProvider;
import unnamed.RegistrarProvider;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
	@Test
	public void mainMenuSharesOpensMoreGamesAndExits()
	{
		Game game = new Game(1080, 1920);
		game.settle();
		// Main-menu button 1 starts a chooser wrapping an ACTION_SEND whose text holds the package
		// id. Button 10 opens an ACTION_VIEW link that ends with the publisher name, and button 8
		// finishes the activity.
		game.tap(1);
		Intent chooser = shadowOf(game.activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.bririmex.racetube"));

		game.tap(10);
		Intent store = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("pub:bririmex"));

		game.tap(8);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void aboutShowsTheNameAndVersion()
	{
		Game game = new Game(1080, 1920);
		game.settle();
		game.tap(7);
		// Button 7 on the settings screen opens the about dialog, titled with the name and showing
		// the name and version.
		game.tap(7);
		assertEquals("racetube", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("racetube 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void theSavedOrientationIsAppliedAtStart()
	{
		// The setting is saved before the Game is built, so landscape is requested during startup
		// without any tap.
		Game.save("isLandscape", 1);
		Game game = new Game(1920, 1080);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.activity.getRequestedOrientation());
	}

	boolean keepsScreenOn(Game game)
	{
		// Reads the FLAG_KEEP_SCREEN_ON bit from the window's current layout flags.
		return (game.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void theScreenStaysOnOnlyAroundPlay()
	{
		Game game = new Game(1080, 1920);
		game.settle();
		assertTrue(!keepsScreenOn(game));
		game.tap(4);
		game.tap(3);
		game.frames(40, 100);
		// The flag is set once a race is past its countdown, and it stays set while paused (the
		// first tap of 1). It is cleared when pause's button 1 returns to the main menu.
		assertTrue(keepsScreenOn(game));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("screen_Game_space")));
		game.tap(1);
		assertTrue(keepsScreenOn(game));
		game.tap(1);
		assertTrue(!keepsScreenOn(game));
	}

	@Test
	public void registrarProvidersGiveTheirRegistrar()
	{
		ComponentRegistrar registrar = new ComponentRegistrar() { };
		// assertSame requires the very instance passed in, not an equal one.
		assertSame(registrar, new RegistrarProvider(registrar).get());
		assertSame(registrar, new RegistrarBuilderProvider(registrar).get());
	}
}
