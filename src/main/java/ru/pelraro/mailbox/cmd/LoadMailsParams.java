package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Which page of a container (a folder, a search) to load for an account. Two params are equal when
 * they name the same page of the same container of the same account; the flags do not count.
 */
public class LoadMailsParams<ID> {
	private final MailboxContext mMailboxContext;
	private final ID mContainerId;
	private final int mOffset;
	private final int mLimit;
	private final long mServerLastModified;
	private final boolean mForceRefreshMessages;
	private final boolean mUserKnown;
	private final boolean mResetNewEmailsCounter;

	public LoadMailsParams(MailboxContext mailboxContext, ID containerId, int offset, int limit) {
		this(mailboxContext, containerId, offset, limit, false, false);
	}

	public LoadMailsParams(MailboxContext mailboxContext, ID containerId, int offset, int limit, boolean userKnown, boolean resetNewEmailsCounter) {
		this(mailboxContext, containerId, offset, limit, 0, false, userKnown, resetNewEmailsCounter);
	}

	public LoadMailsParams(MailboxContext mailboxContext, ID containerId, int offset, int limit, long serverLastModified,
			boolean forceRefreshMessages, boolean userKnown, boolean resetNewEmailsCounter) {
		mMailboxContext = mailboxContext;
		mContainerId = containerId;
		mOffset = offset;
		mLimit = limit;
		mServerLastModified = serverLastModified;
		mForceRefreshMessages = forceRefreshMessages;
		mUserKnown = userKnown;
		mResetNewEmailsCounter = resetNewEmailsCounter;
	}

	public MailboxContext getMailboxContext() {
		return mMailboxContext;
	}

	public ID getContainerId() {
		return mContainerId;
	}

	/** The login of the account. */
	public String getAccount() {
		return mMailboxContext.getProfile().getLogin();
	}

	public int getOffset() {
		return mOffset;
	}

	public int getLimit() {
		return mLimit;
	}

	/** The container's stamp the server sent last; the server answers NOT_MODIFIED while it holds. */
	public long getServerLastModified() {
		return mServerLastModified;
	}

	public boolean isForceRefreshMessages() {
		return mForceRefreshMessages;
	}

	public boolean isUserKnown() {
		return mUserKnown;
	}

	public boolean shouldResetNewEmailsCounter() {
		return mResetNewEmailsCounter;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LoadMailsParams)) {
			return false;
		}
		LoadMailsParams<?> that = (LoadMailsParams<?>) o;
		return mOffset == that.mOffset && mLimit == that.mLimit && eq(mContainerId, that.mContainerId) && eq(getAccount(), that.getAccount());
	}

	@Override
	public int hashCode() {
		return 31 * (31 * (mContainerId == null ? 0 : mContainerId.hashCode()) + mOffset) + mLimit;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "LoadMailsParams{" + mContainerId + ", " + mOffset + ":" + mLimit + "}";
	}
}
