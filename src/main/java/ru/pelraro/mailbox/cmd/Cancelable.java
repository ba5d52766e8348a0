package ru.pelraro.mailbox.cmd;

/**
 * Something started that can be stopped.
 */
public interface Cancelable {

	void cancel();
}
