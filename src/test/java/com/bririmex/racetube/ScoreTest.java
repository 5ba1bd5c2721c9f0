/*
 * Exercises ScoreManager and the Play Games sign-in, leaderboard and achievements flows from the
 * scoreboard screen. signIn opens the scoreboard, taps a button and answers the sign-in request
 * (code 9001) with an account or a cancel. It then returns whatever activity was started next.
 * easyBoard is the leaderboard id that theme 0 scores are read from and sent to.
 */
package com.bririmex.racetube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ScoreManager;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest
{
	static final String easyBoard = "CgkIjuGhr4QTEAIQAQ";

	/**
	 * Presses a scoreboard button and answers the sign-in it asks for; returns what opened next.
	 */
	static ShadowActivity.IntentForResult signIn(Game game, int button, String account)
	{
		game.tap(23);
		game.tap(button);
		ShadowActivity activity = shadowOf(game.activity);
		ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
		assertEquals(9001, request.requestCode);
		// A null account answers with RESULT_CANCELED and no data; otherwise it answers RESULT_OK
		// with the account in EXTRA_ACCOUNT.
		Intent result = account == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account);
		activity.receiveResult(request.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		// Idling runs what the result posted to the main looper before the next started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getNextStartedActivityForResult();
	}

	@Test
	public void theLeaderboardButtonSignsInSendsTheBestAndOpensTheBoard()
	{
		Game.save("score_0_0", 300);
		Game game = new Game(1080, 1920);
		game.settle();
		ScoreManager scores = game.engine.scores;
		// At startup the saved 300 for theme 0 is already the best for easyBoard, and
		// set_online_score_0 is written as 1.
		assertEquals(300, scores.getBestScore(easyBoard));
		assertEquals(1, game.engine.getInt("set_online_score_0", 0));
		assertTrue(game.engine.isBonusAvailable());

		// After sign-in through button 23, the local best of 300 is submitted and the leaderboard
		// opens with request code 5001.
		ShadowActivity.IntentForResult board = signIn(game, 23, "player");
		assertEquals(Long.valueOf(300), scores.leaderboardsClient.best.get(easyBoard));
		assertEquals(5001, board.requestCode);
		assertEquals(LeaderboardsClient.ACTION_SHOW, board.intent.getAction());
	}

	@Test
	public void aFailedSignInShowsWhyAndIsNotRetriedSilently()
	{
		Game game = new Game(1080, 1920);
		game.settle();
		// After a cancelled sign-in nothing opens, an error dialog shows and AS_SCORE_USE_SERVICE
		// is saved as 0. A later resume then creates no achievements client.
		assertNull(signIn(game, 24, null));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, game.engine.getInt("AS_SCORE_USE_SERVICE", -1));
		game.controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(game.engine.scores.achievementsClient);
	}

	@Test
	public void aSignedInPlayerIsBackOnResumeAndGameOverScoresGoOnline()
	{
		Game game = new Game(1080, 1920);
		game.settle();
		ShadowActivity.IntentForResult achievements = signIn(game, 24, "player");
		assertEquals(AchievementsClient.ACTION_SHOW, achievements.intent.getAction());

		// The account is kept in preferences, so the newly built game is already signed in and has
		// a leaderboards client.
		game = RaceTest.race(22, "game", 1);
		App app = game.app;
		assertNotNull(game.engine.scores.leaderboardsClient);
		RaceTest.crash(game);

		assertEquals(Long.valueOf(app.lastScore), game.engine.scores.leaderboardsClient.best.get(easyBoard));
		assertEquals(app.lastScore, game.engine.scores.getBestScore(easyBoard));
		// One achievement is expected per threshold reached, at 100, 1000 and 5000.
		int unlocked = (app.lastScore >= 100 ? 1 : 0) + (app.lastScore >= 1000 ? 1 : 0) + (app.lastScore >= 5000 ? 1 : 0);
		assertEquals(unlocked, game.engine.scores.achievementsClient.unlocked.size());
		assertTrue(unlocked > 0);
	}
}
