package com.google.firebase.perf.metrics;

/**
 * Stand-in for Firebase Performance's trace (not served on these machines): a plain trace that
 * records and sends nothing.
 */
public class Trace {
	public Trace(String name) {
	}

	public void start() {
	}

	public void stop() {
	}

	public void incrementMetric(String metricName, long incrementBy) {
	}
}
