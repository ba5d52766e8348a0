package ru.pelraro.mailbox.arbiter;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandHandle;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.ExecutorSelectors;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.SingleCommandCompleteListener;
import ru.pelraro.utils.Locator;

/**
 * Runs the app's commands. A submitted command is served by an equal one still queued when its
 * reuse policy allows, else it is queued by priority on the executor it selects: a pool, or a named
 * single executor such as "SYNC". Completion listeners run on the main thread, also for cancelled
 * commands. While stopped, new requests wait; commands that running ones start go on.
 */
public class RequestArbiter implements ExecutorSelector {
	private static final int POOL_SIZE = 4;

	private final CodeExecutor mPool = ExecutorSelectors.threads("Arbiter", POOL_SIZE);
	private final CodeExecutor mLogoutExecutor = ExecutorSelectors.threads("Logout", 1);
	private final Map<String, CodeExecutor> mSingleExecutors = new HashMap<>();
	private final List<CommandHandle<?>> mHandles = new ArrayList<>();
	private final CommandContext mContext = new ArbiterContext();
	private final ExecutorSelector mLogoutSelector = new ExecutorSelector() {
		@Override
		public <R> CommandHandle<R> submit(AsyncCommand<?, R> command, Priority priority) {
			return enqueue(command, priority, false, mLogoutExecutor, null);
		}
	};
	private boolean mStopped;
	private int mRunning;

	public static RequestArbiter from(Context context) {
		return Locator.from(context).locate(RequestArbiter.class);
	}

	public static RequestArbiter getInstance(Context context) {
		return from(context);
	}

	@Override
	public <R> CommandHandle<R> submit(AsyncCommand<?, R> command, Priority priority) {
		return enqueue(command, priority, true, null, null);
	}

	public <R> CommandHandle<R> submit(AsyncCommand<?, R> command, @Nullable final CommandCompleteListener listener,
			@Nullable SingleCommandCompleteListener singleListener) {
		final CommandHandle<R> handle = enqueue(command, Priority.MEDIUM, true, null, singleListener);
		if (listener != null) {
			handle.observe(ExecutorSelectors.mainThread(), new ResultListener<R>() {
				@Override
				public void onDone(R result) {
					listener.onCommandComplete(handle.getCommand());
				}
			});
		}
		return handle;
	}

	/**
	 * Runs commands on a thread of its own, outside the executors that stop() waits for.
	 */
	public ExecutorSelector getLogoutExecutorSelector() {
		return mLogoutSelector;
	}

	public void cancelAll() {
		List<CommandHandle<?>> handles;
		synchronized (this) {
			handles = new ArrayList<>(mHandles);
		}
		for (CommandHandle<?> handle : handles) {
			handle.cancel();
		}
	}

	/**
	 * Holds back new requests and waits up to the timeout for the running commands. Returns whether
	 * all of them finished.
	 */
	public synchronized boolean stop(long timeout, TimeUnit unit) {
		mStopped = true;
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		try {
			for (long left = unit.toNanos(timeout); mRunning > 0 && left > 0; left = deadline - System.nanoTime()) {
				TimeUnit.NANOSECONDS.timedWait(this, left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return mRunning == 0;
	}

	public synchronized void resume() {
		mStopped = false;
		notifyAll();
	}

	@SuppressWarnings("unchecked")
	private <R> CommandHandle<R> enqueue(AsyncCommand<?, R> command, Priority priority, final boolean waitWhileStopped,
			@Nullable CodeExecutor executor, @Nullable SingleCommandCompleteListener singleListener) {
		final CommandHandle<R> handle;
		synchronized (this) {
			for (Iterator<CommandHandle<?>> it = mHandles.iterator(); it.hasNext(); ) {
				CommandHandle<?> queued = it.next();
				if (queued.isDone()) {
					it.remove();
				} else if (queued.canServe(command)) {
					queued.addSingleListener(singleListener);
					return (CommandHandle<R>) queued;
				}
			}
			handle = new CommandHandle<>(command, mContext);
			// before it runs, so that no finished child goes unheard
			handle.addSingleListener(singleListener);
			if (executor == null) {
				mHandles.add(handle);
			}
		}
		final boolean counted = executor == null;
		(counted ? handle.selectCodeExecutor() : executor).execute(new Runnable() {
			@Override
			public void run() {
				execute(handle, waitWhileStopped, counted);
			}
		}, priority);
		return handle;
	}

	private void execute(CommandHandle<?> handle, boolean waitWhileStopped, boolean counted) {
		if (counted) {
			synchronized (this) {
				while (waitWhileStopped && mStopped && handle.isQueued()) {
					try {
						wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
				mRunning++;
			}
		}
		try {
			handle.run();
		} finally {
			if (counted) {
				synchronized (this) {
					mRunning--;
					notifyAll();
				}
			}
		}
	}

	private class ArbiterContext implements CommandContext {

		@Override
		public CodeExecutor getSingleCommandExecutor(String name) {
			synchronized (mSingleExecutors) {
				CodeExecutor executor = mSingleExecutors.get(name);
				if (executor == null) {
					executor = ExecutorSelectors.threads(name, 1);
					mSingleExecutors.put(name, executor);
				}
				return executor;
			}
		}

		@Override
		public CodeExecutor getDefaultExecutor() {
			return mPool;
		}

		@Override
		public <R> CommandHandle<R> submit(AsyncCommand<?, R> command, Priority priority) {
			return enqueue(command, priority, false, null, null);
		}
	}
}
