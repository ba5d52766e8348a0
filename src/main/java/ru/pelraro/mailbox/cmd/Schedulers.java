package ru.pelraro.mailbox.cmd;

/**
 * Where task observers run.
 */
public final class Schedulers {

	private Schedulers() {
	}

	public static CodeExecutor mainThread() {
		return ExecutorSelectors.mainThread();
	}

	/**
	 * On the thread that finishes the task.
	 */
	public static CodeExecutor immediate() {
		return ExecutorSelectors.immediate();
	}
}
