/*
 * Occupies the executor named "SYNC" by blocking until release() or cancellation counts down its
 * latch, the waiting thread is interrupted, or 95 seconds pass. Its execution result is always
 * null.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncLockTask")
public class SyncLockCommand extends AsyncCommand {
	private final static Log log = Log.getLog(SyncLockCommand.class);
	/**
	 * A single count means the first call to release or onCancelled frees the waiter; later
	 * countDown calls have no effect on a latch already at zero.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);

	public SyncLockCommand() {
		super(null);
	}

	public void release() {
		latch.countDown();
	}

	@NonNull
	@Override
	protected CodeExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("SYNC");
	}

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return awaitRelease(context);
	}

	@Nullable
	protected Void awaitRelease(CommandContext context) {
		// Wait until released, cancelled or the time is over
		try {
			// The boolean from await is ignored, so a timeout ends the command the same way an
			// explicit release does.
			latch.await(95L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.d("SyncLockTask has been interrupted");
		}
		log.d("SyncLockTask completed");
		return null;
	}

	@Override
	protected void onCancelled() {
		log.d("SyncLockTask canceled");
		// Counting down here wakes the blocked onExecute, so cancelling does not have to wait out
		// the timeout.
		latch.countDown();
	}
}
