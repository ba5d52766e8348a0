package ru.pelraro.analytics;

import android.content.ContextWrapper;

/**
 * Stand-in for the analytics SDK's placeholder context: events are not sent for it.
 */
public class AnalyticsAware extends ContextWrapper {

    public AnalyticsAware() {
        super(null);
    }
}
