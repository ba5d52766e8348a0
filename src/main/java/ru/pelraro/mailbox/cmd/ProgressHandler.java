package ru.pelraro.mailbox.cmd;

/**
 * What a command reports its progress to from its executor; hands each update to the listener on
 * the main thread.
 */
public class ProgressHandler<T> {
	private final ProgressListener<T> mListener;

	public ProgressHandler(ProgressListener<T> listener) {
		mListener = listener;
	}

	public void onProgress(final T progress) {
		ExecutorSelectors.mainThread().execute(new Runnable() {
			@Override
			public void run() {
				mListener.onProgressUpdate(progress);
			}
		}, Priority.MEDIUM);
	}
}
