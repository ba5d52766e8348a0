package ru.pelraro.mailbox.cmd;

/**
 * What a running command sees of the arbiter: its executors, and the arbiter itself for nested
 * commands, which start at once even while the arbiter is stopped.
 */
public interface CommandContext extends ExecutorSelector {

	/**
	 * The named executor (such as "SYNC"): one thread, so its commands run one after another.
	 */
	CodeExecutor getSingleCommandExecutor(String name);

	CodeExecutor getDefaultExecutor();
}
