package ru.pelraro.mailbox.cmd;

import android.support.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;

/**
 * Runs its queued commands one after another on its own thread, each through onExecuteCommand.
 * Commands may be added while it runs. A failing child does not stop the group; only
 * removeAllCommands() or cancellation does. The group's result is whatever was last set.
 * AsyncCommand is extended raw, so that subclasses may give getParams() their own type.
 */
public class CommandGroup extends AsyncCommand {
	private static final Log LOG = Log.getLog(CommandGroup.class);
	private final Deque<AsyncCommand<?, ?>> mCommands = new ArrayDeque<>();
	private final Map<AsyncCommand<?, ?>, CommandStatus<?>> mStatuses = Collections.synchronizedMap(new LinkedHashMap<AsyncCommand<?, ?>, CommandStatus<?>>());
	private volatile AsyncCommand<?, ?> mRunning;

	public CommandGroup() {
		super(null);
	}

	public void addCommand(AsyncCommand<?, ?> command) {
		synchronized (mCommands) {
			mCommands.addLast(command);
		}
	}

	public void addCommandAtFront(AsyncCommand<?, ?> command) {
		synchronized (mCommands) {
			mCommands.addFirst(command);
		}
	}

	/**
	 * Drops the commands not started yet; the running one goes on.
	 */
	protected void removeAllCommands() {
		synchronized (mCommands) {
			mCommands.clear();
		}
	}

	/**
	 * Whether commands not started yet remain; the running one is no longer among them.
	 */
	protected boolean hasMoreCommands() {
		synchronized (mCommands) {
			return !mCommands.isEmpty();
		}
	}

	/**
	 * Each executed child whose result is a status, in order of execution.
	 */
	public Map<AsyncCommand<?, ?>, CommandStatus<?>> getStatuses() {
		synchronized (mStatuses) {
			return new LinkedHashMap<>(mStatuses);
		}
	}

	@Override
	protected Object onExecute(CommandContext context) {
		AsyncCommand<?, ?> command;
		while (!isCancelled() && (command = poll()) != null) {
			mRunning = command;
			onExecuteCommand(command, context);
			mRunning = null;
		}
		if (!isCancelled()) {
			onExecutionComplete();
		}
		return getResult();
	}

	private AsyncCommand<?, ?> poll() {
		synchronized (mCommands) {
			return mCommands.pollFirst();
		}
	}

	/**
	 * Runs the child to its end on this thread and returns its result, also when it failed or was
	 * cancelled; a child that selects "SYNC" is run there and awaited, so what holds that executor
	 * (a sync lock, the undo delay) holds it too. The submitter's single-command listeners hear of it.
	 */
	@Nullable
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		try {
			if (command.selectCodeExecutor(context) == context.getSingleCommandExecutor("SYNC")) {
				context.submit(command, Priority.MEDIUM).get();
			} else {
				command.perform(context);
			}
		} catch (Exception e) {
			LOG.e(command.getClass().getSimpleName() + " failed in " + getClass().getSimpleName(), e);
		}
		T result = command.getResult();
		if (result instanceof CommandStatus) {
			mStatuses.put(command, (CommandStatus<?>) result);
		}
		CommandHandle<?> handle = getHandle();
		if (handle != null) {
			handle.notifySingle(command, result);
		}
		return result;
	}

	/**
	 * Called once when the queue has run out without cancellation, before the result is final.
	 */
	protected void onExecutionComplete() {
	}

	@Override
	void cancelRunning() {
		AsyncCommand<?, ?> running = mRunning;
		if (running != null) {
			running.cancel();
		}
	}
}
