package com.google.android.gms.tasks;

/**
 * Stand-in (Play services tasks, see Task): receives a task's failure.
 */
public interface OnFailureListener
{
	void onFailure(Exception e);
}
