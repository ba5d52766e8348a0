package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.ui.ThreadActivity;

/**
 * A thread row to open: its last message, and the thread for the thread screen.
 */
public class ThreadHeaderInfo extends MailViewFragment.HeaderInfo<MailThreadRepresentation> {
	private static final long serialVersionUID = 1L;

	private final transient MailThreadRepresentation mThread;
	private final int mMessagesCount;

	public ThreadHeaderInfo(MailThreadRepresentation thread) {
		super(thread.getLastMessageId(), thread.getFolderId(), thread.getFrom(), thread.getTransactionCategory());
		mThread = thread;
		mMessagesCount = thread.getMessagesCount();
	}

	public boolean hasOnlyOneMessage() {
		return mMessagesCount == 1;
	}

	/** Opens the thread screen. */
	@Override
	public Intent getViewActivityIntent(Context context) {
		return new Intent(context, ThreadActivity.class).putExtra(ThreadActivity.EXTRA_THREAD, mThread);
	}
}
