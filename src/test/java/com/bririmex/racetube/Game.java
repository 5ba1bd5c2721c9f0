package com.bririmex.racetube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import unnamed.GameEngine;
import unnamed.Rect;

/**
 * Starts the game in Robolectric and does the GL thread's part, as a device would.
 */
public class Game
{
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final GameEngine engine;
	public final App app;

	public Game(int width, int height)
	{
		// Android grants the manifest's normal permissions (billing) at install; Robolectric
		// leaves that to the test.
		Application application = RuntimeEnvironment.getApplication();
		try
		{
			shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
				application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		engine = activity.engine;
		app = (App) engine.game;
		engine.onSurfaceCreated(null, null);
		engine.onSurfaceChanged(null, width, height);
		frames(1, 0);
	}

	/**
	 * Saves key, value pairs in the game's preferences before it starts.
	 */
	public static void save(Object... pairs)
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		for (int i = 0; i < pairs.length; i += 2)
			activity.getPreferences(0).edit().putInt((String) pairs[i], (Integer) pairs[i + 1]).commit();
	}

	/**
	 * Draws frames with the clock moved on before each, running what the UI thread posted.
	 */
	public void frames(int count, long millis)
	{
		for (int i = 0; i < count; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
			engine.onDrawFrame(null);
		}
	}

	/**
	 * Lets the menu's intro animation finish, which holds input back.
	 */
	public void settle()
	{
		frames(30, 100);
	}

	public void touch(int action, int x, int y)
	{
		engine.getGlView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		frames(1, 16);
	}

	public void tap(int button)
	{
		Rect r = app.buttons[button];
		touch(MotionEvent.ACTION_DOWN, r.left + r.width / 2, r.top + r.height / 2);
		touch(MotionEvent.ACTION_UP, r.left + r.width / 2, r.top + r.height / 2);
		settle();
	}

	public void key(int action, int keyCode)
	{
		activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
		frames(1, 16);
	}

	public void press(int keyCode)
	{
		key(KeyEvent.ACTION_DOWN, keyCode);
		key(KeyEvent.ACTION_UP, keyCode);
	}

	public String visibleButtons()
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 25; i++)
			if (app.buttonVisible[i])
			{
				Rect r = app.buttons[i];
				text.append(String.format("  button %d at %d,%d size %dx%d%n", i, r.left, r.top, r.width, r.height));
			}
		return text.toString();
	}
}
