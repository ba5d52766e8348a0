package ru.pelraro.fragments.settings.pin;

/**
 * Keeps the PIN that locks the app.
 */
public interface PinStorage {

    /** True while a PIN is set and has not been entered since the app was locked. */
    boolean isPinRequired();
}
