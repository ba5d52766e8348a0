package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * One unit of work with params and a result. It runs on the executor it selects, either submitted
 * to the request arbiter or inline as a child of a group. Cancelling calls onCancelled() once on
 * the cancelling thread; a result returned after that is dropped, so the one set there stays.
 */
public abstract class AsyncCommand<P, R> {
	private final P mParams;
	private volatile R mResult;
	private boolean mCancelled;
	private volatile CommandHandle<R> mHandle;

	protected AsyncCommand(P params) {
		mParams = params;
	}

	public P getParams() {
		return mParams;
	}

	public R getResult() {
		return mResult;
	}

	protected void setResult(R result) {
		mResult = result;
	}

	public synchronized boolean isCancelled() {
		return mCancelled;
	}

	public void cancel() {
		synchronized (this) {
			if (mCancelled) {
				return;
			}
			mCancelled = true;
		}
		onCancelled();
		cancelRunning();
		CommandHandle<R> handle = mHandle;
		if (handle != null) {
			handle.onCommandCancelled();
		}
	}

	/**
	 * Called once from cancel(), possibly while onExecute runs.
	 */
	protected void onCancelled() {
	}

	/**
	 * Called after the result is final, also for a cancelled command.
	 */
	protected void onDone() {
	}

	@Nullable
	protected abstract R onExecute(CommandContext context);

	@NonNull
	protected CodeExecutor selectCodeExecutor(CommandContext context) {
		return context.getDefaultExecutor();
	}

	@NonNull
	protected ReusePolicy getReusePolicy() {
		return ReusePolicy.NEVER;
	}

	public boolean statusOK() {
		return getResult() instanceof CommandStatus.OK;
	}

	public CommandTask<R> execute(ExecutorSelector selector) {
		return execute(selector, Priority.MEDIUM);
	}

	public CommandTask<R> execute(ExecutorSelector selector, Priority priority) {
		return selector.submit(this, priority);
	}

	/**
	 * Runs the command on the calling thread unless it is cancelled, then onDone(). Exceptions of
	 * onExecute are passed on; the result then stays as it was.
	 */
	final R perform(CommandContext context) throws Exception {
		try {
			if (!isCancelled()) {
				R result = onExecute(context);
				synchronized (this) {
					if (!mCancelled) {
						setResult(result);
					}
				}
			}
		} finally {
			onDone();
		}
		return mResult;
	}

	/**
	 * Stops the work this command runs on its own behalf (a group's running child).
	 */
	void cancelRunning() {
	}

	void setHandle(CommandHandle<R> handle) {
		mHandle = handle;
	}

	CommandHandle<R> getHandle() {
		return mHandle;
	}
}
