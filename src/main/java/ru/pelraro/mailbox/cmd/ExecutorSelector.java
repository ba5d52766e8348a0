package ru.pelraro.mailbox.cmd;

/**
 * Decides where a command runs and starts it there.
 */
public interface ExecutorSelector {

	<R> CommandTask<R> submit(AsyncCommand<?, R> command, Priority priority);
}
