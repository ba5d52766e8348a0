package ru.pelraro.mailbox.cmd.server;

/**
 * The failures particular to mail requests, each an ERROR status.
 */
public final class MailCommandStatus {

	private MailCommandStatus() {
	}

	public static class NO_HEADER<T> extends CommandStatus.ERROR<T> {
		public NO_HEADER(T data) {
			super(data);
		}
	}

	/**
	 * The message is known but its body could not be had yet.
	 */
	public static class NO_BODY<T> extends CommandStatus.ERROR<T> {
		public NO_BODY(T data) {
			super(data);
		}
	}

	/**
	 * The message is gone from the server; the data is the ServerRequest that asked for it.
	 */
	public static class NO_MSG<T> extends CommandStatus.ERROR<T> {
		public NO_MSG(T data) {
			super(data);
		}
	}

	public static class IMAP_ACTIVATION_NOT_READY<T> extends CommandStatus.ERROR<T> {
		public IMAP_ACTIVATION_NOT_READY(T data) {
			super(data);
		}
	}

	public static class EMPTY_RESULT_ERROR<T> extends CommandStatus.ERROR<T> {
		public EMPTY_RESULT_ERROR() {
			this(null);
		}

		public EMPTY_RESULT_ERROR(T data) {
			super(data);
		}
	}

	/**
	 * No banners for the request; the data is the chunk with the new parameters.
	 */
	public static class BANNERS_NOT_FOUND<T> extends CommandStatus.ERROR<T> {
		public BANNERS_NOT_FOUND(T data) {
			super(data);
		}
	}

	public static class ADS_POST_EXECUTE_ERROR<T> extends CommandStatus.ERROR<T> {
		public ADS_POST_EXECUTE_ERROR(T data) {
			super(data);
		}
	}

	/**
	 * Too many wrong codes; the data is the number of attempts.
	 */
	public static class ATTEMPTS_EXCEEDED extends CommandStatus.ERROR<Integer> {
		public ATTEMPTS_EXCEEDED(Integer attempts) {
			super(attempts);
		}
	}

	public static class ERROR_ATTACH_NOT_FOUND<T> extends CommandStatus.ERROR<T> {
		public ERROR_ATTACH_NOT_FOUND(T data) {
			super(data);
		}
	}

	public static class ERROR_CLOUD_IS_FULL<T> extends CommandStatus.ERROR<T> {
		public ERROR_CLOUD_IS_FULL(T data) {
			super(data);
		}
	}

	public static class ERROR_FOLDER_NOT_EXIST<T> extends CommandStatus.ERROR<T> {
		public ERROR_FOLDER_NOT_EXIST(T data) {
			super(data);
		}
	}
}
