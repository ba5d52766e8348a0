/*
 * Checks how RequestArbiter cancels two commands on one single-command executor: one blocked
 * mid-run and one queued behind it. The queued one must finish at once without executing. The
 * running one must end CANCELLED after a single onCancelled. Both completions must reach the
 * listener on the main thread, in the order they were cancelled.
 */
package ru.pelraro.mailbox.arbiter;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandHandle;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestArbiterTest {

	@Test
	public void cancelledCommandKeepsCancelledAndIsStillReportedOnTheMainThread() throws Exception {
		RequestArbiter arbiter = RequestArbiter.from(RuntimeEnvironment.getApplication());
		final List<AsyncCommand> told = new ArrayList<>();
		CommandCompleteListener listener = new CommandCompleteListener() {
			@Override
			public void onCommandComplete(AsyncCommand command) {
				// Only main-thread reports are recorded, so a report made from a worker thread
				// shows up as a missing entry.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					told.add(command);
				}
			}
		};
		Blocking running = new Blocking();
		Blocking queued = new Blocking();
		CommandHandle<?> runningTask = arbiter.submit(running, listener, null);
		CommandHandle<?> queuedTask = arbiter.submit(queued, listener, null);
		// Waits until the first command is inside onExecute, so the second is queued rather than
		// running.
		assertTrue(running.mStarted.await(5, SECONDS));

		// Queued behind the running one on the same executor: done at once, never executed
		queuedTask.cancel();
		assertTrue(queuedTask.isDone());
		// The handle is cancelled twice and the command once more directly, yet onCancelled must
		// run only once.
		runningTask.cancel();
		runningTask.cancel(true);
		running.cancel();
		assertTrue(runningTask.get(5, SECONDS) instanceof CommandStatus.CANCELLED);
		// Nothing is reported before the main looper is idled, because completion is delivered
		// through it.
		assertTrue(told.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.<AsyncCommand>asList(queued, running), told);
		assertEquals(1, running.mCancelCalls.get());
		// The queued command's start latch was never counted down, so its onExecute never ran.
		assertEquals(1, queued.mStarted.getCount());
	}

	private static class Blocking extends AsyncCommand<Void, CommandStatus<?>> {
		private final CountDownLatch mStarted = new CountDownLatch(1);
		private final CountDownLatch mReleased = new CountDownLatch(1);
		private final AtomicInteger mCancelCalls = new AtomicInteger();

		Blocking() {
			super(null);
		}

		@Override
		protected CodeExecutor selectCodeExecutor(CommandContext context) {
			return context.getSingleCommandExecutor("TEST");
		}

		@Override
		protected CommandStatus<?> onExecute(CommandContext context) {
			mStarted.countDown();
			try {
				mReleased.await(5, SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new CommandStatus.OK<>();
		}

		@Override
		protected void onCancelled() {
			mCancelCalls.incrementAndGet();
			// Sets CANCELLED as the result and releases the blocked onExecute, and the OK that
			// onExecute returns must not replace it.
			setResult(new CommandStatus.CANCELLED<>());
			mReleased.countDown();
		}
	}
}
