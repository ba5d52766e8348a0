package ru.pelraro.mailbox.cmd;

/**
 * Told on the main thread when a submitted command is done, also when it was cancelled.
 */
public interface CommandCompleteListener {

	void onCommandComplete(AsyncCommand command);
}
