package ru.pelraro.fragments.mailbox;

/**
 * A message opened from a thread screen: the reader pages through the thread's messages.
 */
public class ThreadMailHeaderInfo<T> extends MailViewFragment.HeaderInfo<T> {
	private static final long serialVersionUID = 1L;

	private final String mThreadId;

	public ThreadMailHeaderInfo(MailViewFragment.MailMessageHeaderInfo headerInfo, String threadId) {
		super(headerInfo.getMailMessageId(), headerInfo.getFolderId(), headerInfo.getFrom(), headerInfo.getMailCategory());
		mThreadId = threadId;
	}

	public String getThreadId() {
		return mThreadId;
	}
}
