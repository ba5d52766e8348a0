package ru.pelraro.mailbox.cmd;

/**
 * Told on the main thread about each child of a submitted group as it finishes, before the group
 * itself is done.
 */
public interface SingleCommandCompleteListener {

	<T> void onSingleComplete(AsyncCommand<?, T> command, T result);
}
