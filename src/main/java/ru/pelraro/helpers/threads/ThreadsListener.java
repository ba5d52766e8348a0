package ru.pelraro.helpers.threads;

import ru.pelraro.helpers.HelperUpdater;

/**
 * Told when switching thread mode has been done.
 */
public interface ThreadsListener extends HelperUpdater.Callback {
}
