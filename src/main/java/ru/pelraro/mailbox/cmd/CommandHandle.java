package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.mailbox.arbiter.ResultListener;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The task of one submitted command. It is done when the command has run, failed, or was
 * cancelled; a command cancelled while still queued is done at once and never runs. get() gives
 * the command's result, also after cancellation; a failure of onExecute comes as
 * ExecutionException. Observers run on their executor once the task is done.
 */
@LogConfig(logTag = "CommandHandle")
public class CommandHandle<R> implements CommandTask<R>, MailCommand, Runnable {
	private static final Log LOG = Log.getLog(CommandHandle.class);
	private static final int QUEUED = 0;
	private static final int RUNNING = 1;
	private static final int DONE = 2;

	private final AsyncCommand<?, R> mCommand;
	private final CommandContext mContext;
	private final AtomicInteger mState = new AtomicInteger(QUEUED);
	private final CountDownLatch mDone = new CountDownLatch(1);
	private final List<Runnable> mObservers = new ArrayList<>();
	private final List<SingleCommandCompleteListener> mSingleListeners = new CopyOnWriteArrayList<>();
	private boolean mFinished;
	private Thread mRunner;
	private volatile Exception mError;

	public CommandHandle(AsyncCommand<?, R> command, CommandContext context) {
		mCommand = command;
		mContext = context;
		command.setHandle(this);
	}

	public AsyncCommand<?, R> getCommand() {
		return mCommand;
	}

	public boolean isQueued() {
		return mState.get() == QUEUED;
	}

	/**
	 * True while this command waits in the queue and may serve the other one's request, by the
	 * other's reuse policy.
	 */
	public boolean canServe(AsyncCommand<?, ?> other) {
		return isQueued() && other.getReusePolicy().canReuse(mCommand);
	}

	/**
	 * The executor the command selects. A group never gets "SYNC": it blocks there while commands
	 * on "SYNC" wait for it.
	 */
	public CodeExecutor selectCodeExecutor() {
		CodeExecutor executor = mCommand.selectCodeExecutor(mContext);
		if (mCommand instanceof CommandGroup && executor == mContext.getSingleCommandExecutor("SYNC")) {
			LOG.w(mCommand.getClass().getSimpleName() + " is a group, run on the default executor instead of SYNC");
			executor = mContext.getDefaultExecutor();
		}
		return executor;
	}

	public void addSingleListener(SingleCommandCompleteListener listener) {
		if (listener != null) {
			mSingleListeners.add(listener);
		}
	}

	<T> void notifySingle(final AsyncCommand<?, T> child, final T result) {
		for (final SingleCommandCompleteListener listener : mSingleListeners) {
			ExecutorSelectors.mainThread().execute(new Runnable() {
				@Override
				public void run() {
					listener.onSingleComplete(child, result);
				}
			}, Priority.MEDIUM);
		}
	}

	@Override
	public void run() {
		if (!mState.compareAndSet(QUEUED, RUNNING)) {
			return;
		}
		synchronized (this) {
			mRunner = Thread.currentThread();
		}
		try {
			mCommand.perform(mContext);
		} catch (Exception e) {
			if (!mCommand.isCancelled()) {
				mError = e;
				LOG.e(mCommand.getClass().getSimpleName() + " failed", e);
			}
		} finally {
			synchronized (this) {
				mRunner = null;
				// An interrupt meant for this command must not reach the executor's next task
				Thread.interrupted();
			}
			finish();
		}
	}

	void onCommandCancelled() {
		if (mState.compareAndSet(QUEUED, DONE)) {
			try {
				mCommand.perform(mContext);
			} catch (Exception e) {
				LOG.e("onDone of cancelled " + mCommand.getClass().getSimpleName() + " failed", e);
			}
			finish();
		}
	}

	private void finish() {
		List<Runnable> observers;
		synchronized (this) {
			mState.set(DONE);
			mFinished = true;
			observers = new ArrayList<>(mObservers);
			mObservers.clear();
		}
		// Observers are handed on before get() returns, so a waiter finds their posts queued
		try {
			for (Runnable observer : observers) {
				observer.run();
			}
		} finally {
			mDone.countDown();
		}
	}

	private CommandTask<R> whenDone(final CodeExecutor executor, final Runnable observer) {
		Runnable posting = new Runnable() {
			@Override
			public void run() {
				executor.execute(observer, Priority.HIGH);
			}
		};
		synchronized (this) {
			if (!mFinished) {
				mObservers.add(posting);
				return this;
			}
		}
		posting.run();
		return this;
	}

	@Override
	public CommandTask<R> observe(CodeExecutor executor, final ResultListener<R> listener) {
		return whenDone(executor, new Runnable() {
			@Override
			public void run() {
				listener.onDone(mCommand.getResult());
			}
		});
	}

	@Override
	public CommandTask<R> observe(CodeExecutor executor, final SimpleObserver<R> observer) {
		return whenDone(executor, new Runnable() {
			@Override
			public void run() {
				if (mError != null) {
					observer.onError(mError);
				} else if (mCommand.isCancelled()) {
					observer.onError(new CancellationException(mCommand.getClass().getSimpleName() + " cancelled"));
				} else {
					observer.onComplete();
				}
			}
		});
	}

	@Override
	public void cancel() {
		cancel(false);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone()) {
			return false;
		}
		mCommand.cancel();
		if (mayInterruptIfRunning) {
			synchronized (this) {
				if (mRunner != null) {
					mRunner.interrupt();
				}
			}
		}
		return true;
	}

	@Override
	public boolean isCancelled() {
		return mCommand.isCancelled();
	}

	@Override
	public synchronized boolean isDone() {
		return mFinished;
	}

	@Override
	public R get() throws InterruptedException, ExecutionException {
		mDone.await();
		return report();
	}

	@Override
	public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!mDone.await(timeout, unit)) {
			throw new TimeoutException(mCommand.getClass().getSimpleName() + " not done in " + timeout + " " + unit);
		}
		return report();
	}

	private R report() throws ExecutionException {
		if (mError != null) {
			throw new ExecutionException(mError);
		}
		return mCommand.getResult();
	}
}
