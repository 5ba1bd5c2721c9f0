/*
 * Tests the unlock purchase offered on the settings screen. lh.owned holds the purchases the store
 * reports, and the game's billing code reads it.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.lh;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
	@After
	public void emptyTheStore()
	{
		// lh.owned is static, so without clearing it a purchase would carry over into the next
		// test.
		lh.owned.clear();
	}

	static Game settings()
	{
		Game game = new Game(1080, 1920);
		game.settle();
		// Button 7 opens the settings, where button 2 offers the unlock.
		game.tap(7);
		return game;
	}

	@Test
	public void theUnpaidFlowLeavesTheGameLocked()
	{
		Game game = settings();
		assertTrue(game.app.buttonVisible[2]);
		game.tap(2);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, shadowOf(list).getItems().length);
		assertTrue(shadowOf(list).getItems()[0].toString().startsWith("com.bririmex.racetube.unlock"));

		// Picking an item while lh.owned is empty buys nothing: the game stays locked, no upgrade
		// is left pending, and the offer stays visible.
		shadowOf(list).clickOnItem(0);
		game.frames(1, 16);
		assertFalse(game.engine.isUnlocked());
		assertFalse(game.engine.payment.upgradeInProgress);
		assertTrue(game.app.buttonVisible[2]);
	}

	@Test
	public void aPurchaseUnlocksTheGameForGood()
	{
		Game game = settings();
		// A purchase listed before a pause and resume is picked up on resume. It unlocks the game,
		// gets acknowledged, shows a dialog and saves isPremium as 1.
		lh.owned.add(new Purchase("com.bririmex.racetube.unlock_cake", "token"));
		game.controller.pause().resume();
		game.settle();

		assertTrue(game.engine.isUnlocked());
		assertTrue(lh.owned.get(0).acknowledged);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(game.app.buttonVisible[2]);
		assertEquals(1, game.activity.getPreferences(0).getInt("isPremium", 0));

		// A second Game, built while the purchase is still listed, also starts unlocked with
		// button 2 hidden.
		game = settings();
		assertTrue(game.engine.isUnlocked());
		assertFalse(game.app.buttonVisible[2]);
	}
}
