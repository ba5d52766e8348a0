package ru.pelraro.helpers;

/**
 * The helpers (server-side mail options) by their index on the server.
 */
public enum HelperType {
    THREAD_HELPER(1);

    private final int mIndex;

    HelperType(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
