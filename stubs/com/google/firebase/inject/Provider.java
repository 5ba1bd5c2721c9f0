package com.google.firebase.inject;

/**
 * Stand-in for Firebase's provider: gives a value when asked.
 */
public interface Provider<T>
{
	T get();
}
