package ru.pelraro.helpers;

/**
 * Changes a helper (a server-side mail option such as thread mode).
 */
public interface HelperUpdater {

    interface Callback {
        void onHelperUpdated(boolean success);
    }
}
