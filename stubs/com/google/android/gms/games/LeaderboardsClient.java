package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;

/**
 * Stand-in (Play Games, see Games): keeps each board's best submitted score.
 */
public class LeaderboardsClient
{
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";

	public final HashMap<String, Long> best = new HashMap<String, Long>();

	public void submitScore(String boardId, long score)
	{
		// Keeps the highest; Play Games boards may instead rank lower scores better.
		best.merge(boardId, score, Math::max);
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		return new Task<>(new Intent(ACTION_SHOW), null);
	}

	public Task<Intent> getLeaderboardIntent(String boardId)
	{
		return new Task<>(new Intent(ACTION_SHOW).putExtra("board", boardId), null);
	}
}
