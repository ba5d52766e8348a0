package ru.pelraro.utils.datastructures;

/**
 * Remembers the hash of the data last handed on, so that a re-run can skip data that has not
 * changed.
 */
public class HashStorage<T> {
	private T mHash;

	/**
	 * Keeps the new hash and tells whether it differs from the one kept before.
	 */
	public synchronized boolean update(T hash) {
		boolean changed = mHash == null ? hash != null : !mHash.equals(hash);
		mHash = hash;
		return changed;
	}
}
