package com.google.android.gms.tasks;

/**
 * Stand-in (Play services tasks, see Task): receives a task's result.
 */
public interface OnSuccessListener<T>
{
	void onSuccess(T result);
}
