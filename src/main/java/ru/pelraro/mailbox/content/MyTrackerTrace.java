package ru.pelraro.mailbox.content;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Measures the time from start to stop and reports it, with the counters, as one analytics event
 * whose duration is given as a range.
 */
@LogConfig(logTag = "MyTrackerTrace")
public class MyTrackerTrace implements TraceWrapper {
	private static final Log log = Log.getLog(MyTrackerTrace.class);
	private final String mEventName;
	private final RangeSequenceCalculator mCalculator;
	private final Map<String, Long> mCounters = new LinkedHashMap<>();
	private long mStartTime = -1;

	public MyTrackerTrace(String eventName, RangeSequenceCalculator calculator) {
		mEventName = eventName;
		mCalculator = calculator;
	}

	@Override
	public synchronized void start() {
		mStartTime = SystemClock.elapsedRealtime();
	}

	@Override
	public synchronized void stop() {
		if (mStartTime < 0) {
			return;
		}
		long duration = SystemClock.elapsedRealtime() - mStartTime;
		mStartTime = -1;
		log.i(mEventName + " duration=" + mCalculator.getRange(duration) + " " + mCounters);
	}

	@Override
	public synchronized void incrementCounter(@NonNull String counterName, long incrementBy) {
		Long value = mCounters.get(counterName);
		mCounters.put(counterName, (value == null ? 0L : value) + incrementBy);
	}

	@Override
	public void incrementCounter(@NonNull String counterName) {
		incrementCounter(counterName, 1L);
	}
}
