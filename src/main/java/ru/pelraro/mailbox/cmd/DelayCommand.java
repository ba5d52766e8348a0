package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds the "SYNC" executor for the given milliseconds, so no sync sends changes that may still be
 * undone. Cancelling frees it at once.
 */
public class DelayCommand extends AsyncCommand<Long, Void> {
	private final CountDownLatch mCancelled = new CountDownLatch(1);

	public DelayCommand(long delayMillis) {
		super(delayMillis);
	}

	@NonNull
	@Override
	protected CodeExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("SYNC");
	}

	@Override
	protected Void onExecute(CommandContext context) {
		try {
			mCancelled.await(getParams(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		mCancelled.countDown();
	}
}
