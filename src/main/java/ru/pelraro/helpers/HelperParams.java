package ru.pelraro.helpers;

/**
 * A change of one helper: its index and the state to set.
 */
public class HelperParams {
    private final int mIndex;
    private boolean mEnabled;

    public HelperParams(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public HelperParams setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }
}
