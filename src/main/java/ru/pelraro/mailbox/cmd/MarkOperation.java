package ru.pelraro.mailbox.cmd;

/**
 * A read or flag mark on mail items: which flag, and whether it is set or cleared.
 */
public enum MarkOperation {
	UNREAD_SET("unread"), UNREAD_UNSET("read"), FLAG_SET("flag"), FLAG_UNSET("unflag");

	private final String mNameForLogger;

	MarkOperation(String nameForLogger) {
		mNameForLogger = nameForLogger;
	}

	public String getNameForLogger() {
		return mNameForLogger;
	}
}
