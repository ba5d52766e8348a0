/*
 * Checks that a running SyncLockCommand holds back other commands on the "SYNC" single-command
 * executor until the lock is released or its task is cancelled. A SyncProbe is queued on that
 * executor behind the lock. It must not finish within 300 ms, and once it does run it must find
 * the lock's task done. The test covers both release() and cancel().
 */
package ru.pelraro.mailbox.cmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.arbiter.RequestArbiter;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncLockCommandTest {
	private final RequestArbiter mArbiter = RequestArbiter.from(RuntimeEnvironment.getApplication());

	@Test
	public void holdsSyncUntilReleasedOrCancelled() throws Exception {
		SyncLockCommand released = new SyncLockCommand();
		CommandTask<?> releasedTask = released.execute(mArbiter);
		SyncProbe first = new SyncProbe(releasedTask);
		CommandTask<Boolean> firstTask = first.execute(mArbiter);
		// After 300 ms the probe has still not finished, because it is waiting behind the lock.
		assertFalse(waitsOut(firstTask));
		released.release();
		// True means the lock's task was already done when the probe ran.
		assertTrue(firstTask.get(5, SECONDS));

		SyncLockCommand cancelled = new SyncLockCommand();
		CommandTask<?> cancelledTask = cancelled.execute(mArbiter);
		SyncProbe second = new SyncProbe(cancelledTask);
		CommandTask<Boolean> secondTask = second.execute(mArbiter);
		assertFalse(waitsOut(secondTask));
		// Cancelling the lock's task frees the executor just as release() does.
		cancelledTask.cancel();
		assertTrue(secondTask.get(5, SECONDS));
	}

	private static boolean waitsOut(CommandTask<?> task) throws InterruptedException {
		// A fixed delay: the probe counts as held back only if it is still unfinished after this
		// pause.
		Thread.sleep(300);
		return task.isDone();
	}

	/**
	 * Tells whether the lock before it was done when it ran.
	 */
	private static class SyncProbe extends AsyncCommand<CommandTask<?>, Boolean> {

		SyncProbe(CommandTask<?> lock) {
			super(lock);
		}

		@Override
		protected CodeExecutor selectCodeExecutor(CommandContext context) {
			// Uses the same named single-command executor that the lock is expected to hold, which
			// is what queues the probe behind it.
			return context.getSingleCommandExecutor("SYNC");
		}

		@Override
		protected Boolean onExecute(CommandContext context) {
			return getParams().isDone();
		}
	}
}
