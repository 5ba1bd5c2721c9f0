package com.google.android.gms.tasks;

/**
 * Stand-in (Play services tasks, see Task): receives a finished task.
 */
public interface OnCompleteListener<T>
{
	void onComplete(Task<T> task);
}
