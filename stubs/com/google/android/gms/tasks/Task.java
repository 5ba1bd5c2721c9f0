package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for a Play services task (the served play-services-tasks needs androidx.fragment at
 * run time, which is not here): a task that is already complete, with its result or its failure.
 * Listeners added to it are called at once.
 */
public class Task<T>
{
	public final T result;
	public final Exception exception;

	public Task(T result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful()
	{
		return exception == null;
	}

	public T getResult()
	{
		if (exception != null)
			throw new IllegalStateException(exception);
		return result;
	}

	public <X extends Throwable> T getResult(Class<X> type) throws X
	{
		if (type.isInstance(exception))
			throw type.cast(exception);
		return getResult();
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener)
	{
		if (isSuccessful())
			listener.onSuccess(result);
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener)
	{
		if (!isSuccessful())
			listener.onFailure(exception);
		return this;
	}

	public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener)
	{
		listener.onComplete(this);
		return this;
	}
}
