package ru.pelraro.analytics;

import android.content.Context;

import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Stand-in for the analytics SDK's tracker: an event with its parameters is written to the app's
 * log instead of being sent.
 */
@LogConfig(logTag = "AnalyticsTracker", logLevel = Level.D)
public class AnalyticsTracker {
    private static final Log LOG = Log.getLog(AnalyticsTracker.class);
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker from(Context context) {
        return INSTANCE;
    }

    public void sendEvent(String event, Map<String, String> params) {
        LOG.d("event " + event + " " + params);
    }

    public void trackEvent(String event, Map<String, String> params) {
        sendEvent(event, params);
    }

    public void logEvent(String event, Map<String, String> params) {
        sendEvent(event, params);
    }
}
