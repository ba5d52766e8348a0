/*
 * Passes a TraceWrapper's calls straight to a Firebase Performance trace: start and stop as they
 * are, and each counter as the trace metric of the same name.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import com.google.firebase.perf.metrics.Trace;

/**
 * A trace kept by Firebase Performance.
 */
public class FirebaseTraceWrapper implements TraceWrapper {
	private final Trace mTrace;

	public FirebaseTraceWrapper(Trace trace) {
		mTrace = trace;
	}

	@Override
	public void start() {
		mTrace.start();
	}

	@Override
	public void stop() {
		mTrace.stop();
	}

	@Override
	public void incrementCounter(@NonNull String counterName, long incrementBy) {
		mTrace.incrementMetric(counterName, incrementBy);
	}

	@Override
	public void incrementCounter(@NonNull String counterName) {
		// A counter without an amount goes up by one.
		mTrace.incrementMetric(counterName, 1L);
	}
}
