package ru.pelraro.fragments.mailbox;

/**
 * Handles a screen's errors and tells its listener.
 */
public interface ErrorDelegate {

	interface ErrorListener {
	}
}
