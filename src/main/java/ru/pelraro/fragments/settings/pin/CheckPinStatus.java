package ru.pelraro.fragments.settings.pin;

/**
 * The result of checking an entered PIN.
 */
public enum CheckPinStatus {
    OK, WRONG, ATTEMPTS_EXCEEDED
}
