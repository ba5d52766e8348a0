package ru.pelraro.mailbox.cmd.server;

/**
 * How a request ended, with the data of the answer. OK (and NOT_MODIFIED, a kind of OK) means
 * success; every failure is an ERROR. Each status can be made from its data alone, so an answer's
 * status maps onto one of these classes.
 */
public abstract class CommandStatus<T> {
	private final T mData;

	protected CommandStatus(T data) {
		mData = data;
	}

	public T getData() {
		return mData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (mData == null ? "" : "{" + mData + "}");
	}

	public static class OK<T> extends CommandStatus<T> {
		public OK() {
			this(null);
		}

		public OK(T data) {
			super(data);
		}
	}

	/**
	 * Success where the server has nothing new.
	 */
	public static class NOT_MODIFIED<T> extends OK<T> {
		public NOT_MODIFIED() {
			this(null);
		}

		public NOT_MODIFIED(T data) {
			super(data);
		}
	}

	/**
	 * Not run, or nothing to do.
	 */
	public static class NOT_EXECUTED<T> extends CommandStatus<T> {
		public NOT_EXECUTED() {
			this(null);
		}

		public NOT_EXECUTED(T data) {
			super(data);
		}
	}

	public static class CANCELLED<T> extends CommandStatus<T> {
		public CANCELLED() {
			this(null);
		}

		public CANCELLED(T data) {
			super(data);
		}
	}

	public static class ERROR<T> extends CommandStatus<T> {
		public ERROR() {
			this(null);
		}

		public ERROR(T data) {
			super(data);
		}
	}

	public static class NO_AUTH<T> extends ERROR<T> {
		public NO_AUTH(T data) {
			super(data);
		}
	}

	public static class NO_AUTH_MULTIPLE<T> extends NO_AUTH<T> {
		public NO_AUTH_MULTIPLE(T data) {
			super(data);
		}
	}

	public static class BAD_SESSION<T> extends ERROR<T> {
		public BAD_SESSION(T data) {
			super(data);
		}
	}

	public static class AUTH_CANCELLED<T> extends ERROR<T> {
		public AUTH_CANCELLED(T data) {
			super(data);
		}
	}

	public static class ERROR_INVALID_LOGIN<T> extends ERROR<T> {
		public ERROR_INVALID_LOGIN(T data) {
			super(data);
		}
	}

	public static class FOLDER_ACCESS_DENIED<T> extends ERROR<T> {
		public FOLDER_ACCESS_DENIED(T data) {
			super(data);
		}
	}

	/**
	 * The request must go elsewhere; the data tells where.
	 */
	public static class REDIRECT<T> extends ERROR<T> {
		public REDIRECT(T data) {
			super(data);
		}
	}

	/**
	 * The server took the request but did not finish it.
	 */
	public static class NOT_COMPLETED<T> extends ERROR<T> {
		public NOT_COMPLETED(T data) {
			super(data);
		}
	}

	public static class ERROR_RETRY_LIMIT_EXCEEDED<T> extends ERROR<T> {
		public ERROR_RETRY_LIMIT_EXCEEDED(T data) {
			super(data);
		}
	}
}
