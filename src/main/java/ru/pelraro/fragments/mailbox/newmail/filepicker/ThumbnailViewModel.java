/*
 * Pairs a file path with its index in the thumbnail source's listing; LoadThumbnailsCommand makes
 * one per path of a page, numbered from the page's start.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * One thumbnail of the file picker.
 */
public class ThumbnailViewModel {
    private final String mPath;
    private final int mPosition;

    public ThumbnailViewModel(String path, int position) {
        mPath = path;
        mPosition = position;
    }

    public String getPath() {
        return mPath;
    }

    public int getPosition() {
        return mPosition;
    }
}
