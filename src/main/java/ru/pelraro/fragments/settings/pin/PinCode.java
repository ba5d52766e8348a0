/*
 * Wraps the code string the user entered, which AccountManagerPinStorage compares with the stored
 * PIN. Two instances are equal only when both codes are non-null and equal.
 */
package ru.pelraro.fragments.settings.pin;

/**
 * A PIN as the user entered it.
 */
public class PinCode {
    private final String mCode;

    public PinCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PinCode && mCode != null && mCode.equals(((PinCode) o).mCode);
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0; equal non-null codes hash alike through String.hashCode.
        return mCode == null ? 0 : mCode.hashCode();
    }
}
