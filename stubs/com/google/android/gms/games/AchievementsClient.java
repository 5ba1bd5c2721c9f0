package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in (Play Games, see Games): keeps the unlocked achievements and the steps of the others.
 */
public class AchievementsClient
{
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public final HashSet<String> unlocked = new HashSet<String>();
	public final HashMap<String, Integer> steps = new HashMap<String, Integer>();

	public void unlock(String id)
	{
		unlocked.add(id);
	}

	public Task<Boolean> incrementImmediate(String id, int count)
	{
		steps.merge(id, count, Integer::sum);
		// Always false here; Play Games gives true when this increment unlocks the achievement.
		return new Task<>(false, null);
	}

	public Task<Intent> getAchievementsIntent()
	{
		return new Task<>(new Intent(ACTION_SHOW), null);
	}
}
