package ru.pelraro.fragments.adapter;

/**
 * How many mail rows at the start and at the end of a list never get a banner next to them.
 */
public class BannerOffsets {
    private final int mStart;
    private final int mEnd;

    public BannerOffsets(int start, int end) {
        mStart = start;
        mEnd = end;
    }

    /** True when a banner may go before mail row index of count rows. */
    boolean allows(int index, int count) {
        return index >= mStart && index <= count - mEnd;
    }

    int getStart() {
        return mStart;
    }
}
