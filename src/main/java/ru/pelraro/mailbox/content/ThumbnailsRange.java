package ru.pelraro.mailbox.content;

/**
 * The positions of the file picker's thumbnails in view, first to last inclusive.
 */
public class ThumbnailsRange {
    private final int mFirst;
    private final int mLast;

    public ThumbnailsRange(int first, int last) {
        mFirst = first;
        mLast = last;
    }

    public int getFirst() {
        return mFirst;
    }

    public int getLast() {
        return mLast;
    }

    public boolean contains(int position) {
        return position >= mFirst && position <= mLast;
    }
}
