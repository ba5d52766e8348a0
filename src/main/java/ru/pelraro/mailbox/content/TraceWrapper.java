package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

/**
 * A performance trace: started, given counters, stopped.
 */
public interface TraceWrapper {
	void start();

	void stop();

	void incrementCounter(@NonNull String counterName, long incrementBy);

	void incrementCounter(@NonNull String counterName);
}
