package ru.pelraro.mailbox.cmd;

import ru.pelraro.util.log.Log;

/**
 * Told how a task ended: onComplete() when the command ran, onError() when it failed or was
 * cancelled (then with a CancellationException).
 */
public class SimpleObserver<R> {
	private static final Log LOG = Log.getLog(SimpleObserver.class);

	public void onComplete() {
	}

	public void onError(Exception e) {
		LOG.w("Observed task ended with an error", e);
	}
}
