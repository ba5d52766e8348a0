package ru.pelraro.mailbox.arbiter;

/**
 * Told the result of a task when it is done, also a cancelled one.
 */
public interface ResultListener<R> {

	void onDone(R result);
}
