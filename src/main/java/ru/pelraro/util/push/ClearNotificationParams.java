package ru.pelraro.util.push;

/**
 * Which new-mail notices to clear: an account's, or only those of one thread.
 */
public class ClearNotificationParams {
	private final String mLogin;
	private final String mThreadId;

	private ClearNotificationParams(Builder builder) {
		mLogin = builder.mLogin;
		mThreadId = builder.mThreadId;
	}

	public String getLogin() {
		return mLogin;
	}

	/** Null for every thread. */
	public String getThreadId() {
		return mThreadId;
	}

	public static class Builder {
		private final String mLogin;
		private String mThreadId;

		public Builder(String login) {
			mLogin = login;
		}

		public Builder setThreadId(String threadId) {
			mThreadId = threadId;
			return this;
		}

		public ClearNotificationParams build() {
			return new ClearNotificationParams(this);
		}
	}
}
