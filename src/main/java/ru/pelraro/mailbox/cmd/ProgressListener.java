package ru.pelraro.mailbox.cmd;

/**
 * Told on the main thread how far a command has got.
 */
public interface ProgressListener<T> {

	void onProgressUpdate(T progress);
}
