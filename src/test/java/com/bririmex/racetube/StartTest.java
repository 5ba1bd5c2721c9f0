/*
 * Checks that a saved theme of 2 is applied at startup, and that the main menu (screen 2) shows
 * its seven buttons with a real height and a cellSize of 180 on 1080x1920.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsOnTheMainMenuWithTheSavedTheme()
	{
		Game.save("theme", 2);

		Game game = new Game(1080, 1920);
		game.settle();

		assertEquals(2, game.app.screenState);
		assertEquals(2, game.app.theme);
		for (int button : new int[] { 1, 4, 7, 8, 9, 10, 23 })
			assertTrue("button " + button, game.app.buttonVisible[button] && game.app.buttons[button].height > 0);
		assertEquals(180, game.app.cellSize);
	}
}
