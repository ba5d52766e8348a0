/*
 * Each logger's tag and lowest level are fixed when it is built from its owner class's annotation.
 * Every write call drops messages below that level and prints the rest, with any throwable's stack
 * trace appended.
 */
package ru.pelraro.util.log;

/**
 * The app's logger: writes through android.util.Log under the tag, category and level that the
 * class's {@link LogConfig} gives.
 */
public class Log {
	private final String mTag;
	private final Level mLevel;

	private Log(String tag, Level level) {
		mTag = tag;
		mLevel = level;
	}

	public static Log getLog(Object owner) {
		return getLog(owner.getClass());
	}

	public static Log getLog(Class<?> owner) {
		// LogConfig is @Inherited, so a subclass without its own annotation uses its superclass's.
		LogConfig config = owner.getAnnotation(LogConfig.class);
		if (config == null) {
			return new Log(owner.getSimpleName(), Level.I);
		}
		// Example: category "net" and tag "Push" give "net/Push"; an empty category gives "Push"
		// alone.
		String tag = config.logCategory().isEmpty() ? config.logTag() : config.logCategory() + "/" + config.logTag();
		return new Log(tag, config.logLevel());
	}

	public void v(String msg) {
		write(Level.V, msg, null);
	}

	public void d(String msg) {
		write(Level.D, msg, null);
	}

	public void i(String msg) {
		write(Level.I, msg, null);
	}

	public void w(String msg) {
		write(Level.W, msg, null);
	}

	public void w(String msg, Throwable t) {
		write(Level.W, msg, t);
	}

	public void e(String msg) {
		write(Level.E, msg, null);
	}

	public void e(String msg, Throwable t) {
		write(Level.E, msg, t);
	}

	private void write(Level level, String msg, Throwable t) {
		// Compares enum order, not Android priority: with mLevel I, V and D are dropped, while I,
		// W and E are written.
		if (level.compareTo(mLevel) < 0) {
			return;
		}
		String text = t == null ? msg : msg + '\n' + android.util.Log.getStackTraceString(t);
		android.util.Log.println(level.getPriority(), mTag, text);
	}
}
