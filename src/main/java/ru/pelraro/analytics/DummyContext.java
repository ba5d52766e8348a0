package ru.pelraro.analytics;

import android.content.ContextWrapper;

/**
 * Stand-in for the analytics SDK's placeholder context of a detached screen: events are not sent
 * for it.
 */
public class DummyContext extends ContextWrapper {

    public DummyContext() {
        super(null);
    }
}
