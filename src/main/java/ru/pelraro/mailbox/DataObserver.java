package ru.pelraro.mailbox;

/**
 * Follows the data of a mail list screen.
 */
public interface DataObserver {
    void onDataChanged();
}
