/*
 * Hosts the game in one activity: onCreate builds the engine around a new App game and shows the
 * engine's GL view, and each later lifecycle, result, back and key callback is passed on to that
 * engine. Every other callback relies on onCreate having set the engine first.
 */
package com.bririmex.racetube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import unnamed.GameEngine;

/**
 * Starts the game: the engine's GL view is the content, and the activity's calls go to the engine.
 */
public class MainActivity extends Activity
{
	public GameEngine engine;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		engine = new GameEngine(this, new App());
		setContentView(engine.getGlView());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		engine.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		engine.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The engine is shut down before super.onDestroy, the reverse of the order onCreate uses.
		engine.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		engine.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back never reaches super, so the engine alone decides between passing it to the game and
		// finishing the activity.
		engine.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Keys the engine maps to a game key are consumed here; any other key, such as volume,
		// falls through to the default handling.
		return engine.onKeyDown(keyCode) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return engine.onKeyUp(keyCode) || super.onKeyUp(keyCode, event);
	}
}
