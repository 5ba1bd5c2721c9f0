package com.bririmex.racetube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the game on a 1080x1920 surface and prints the screen a new player sees.
 * Run it with: mvn -B -ntp test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		Game game = new Game(1080, 1920);
		game.settle();
		System.out.println("Screen " + game.app.screenState + " (2 is the main menu), theme " + game.app.getThemeName());
		System.out.print(game.visibleButtons());
	}
}
