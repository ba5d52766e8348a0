package ru.pelraro.util.log;

/**
 * Log levels in increasing order of importance.
 */
public enum Level {
	V(android.util.Log.VERBOSE),
	D(android.util.Log.DEBUG),
	I(android.util.Log.INFO),
	W(android.util.Log.WARN),
	E(android.util.Log.ERROR);

	private final int mPriority;

	Level(int priority) {
		mPriority = priority;
	}

	public int getPriority() {
		return mPriority;
	}
}
