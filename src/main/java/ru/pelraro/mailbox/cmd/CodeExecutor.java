package ru.pelraro.mailbox.cmd;

/**
 * Runs tasks, ordered by priority where it queues them.
 */
public interface CodeExecutor {

	void execute(Runnable task, Priority priority);
}
