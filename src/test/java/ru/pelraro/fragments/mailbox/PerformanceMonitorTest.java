/*
 * Checks the local-search trace from PerformanceMonitor with the performance feature switched on
 * and off. It reads what the trace writes under the MyTrackerTrace log tag.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.content.TraceWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PerformanceMonitorTest {

	/**
	 * Drives one trace through a start, counts of 2 and 1, and a stop, then a count and a second
	 * stop after stopping. Only the first stop is expected to log, with found=3, so the late
	 * increment is left out.
	 */
	private List<ShadowLog.LogItem> runSearchTrace(boolean enabled) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppComponent.from(app).setConfiguration(new JSONObject().put("firebase_performance_available", enabled));
		// The log is cleared after the configuration is set, so only the trace's own lines are
		// returned.
		ShadowLog.clear();
		TraceWrapper trace = PerformanceMonitor.getInstance(app).getSearchLocalTrace();
		trace.start();
		trace.incrementCounter("found", 2);
		trace.incrementCounter("found");
		trace.stop();
		trace.incrementCounter("found");
		trace.stop();
		return ShadowLog.getLogsForTag("MyTrackerTrace");
	}

	@Test
	public void enabledTraceStartsCountsAndStopsOnce() throws Exception {
		List<ShadowLog.LogItem> logs = runSearchTrace(true);
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("Tracesearch_localComplete_Event duration=0-100 {found=3}"));
	}

	@Test
	public void disabledTraceDoesNothing() throws Exception {
		assertTrue(runSearchTrace(false).isEmpty());
	}
}
