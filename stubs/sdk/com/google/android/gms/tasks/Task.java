package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task: one that has succeeded already with its result.
 */
public class Task<T> {
	private final T mResult;

	public Task(T result) {
		mResult = result;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		listener.onSuccess(mResult);
		return this;
	}
}
