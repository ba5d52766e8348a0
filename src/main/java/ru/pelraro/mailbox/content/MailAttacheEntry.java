/*
 * An immutable, serializable record of a file chosen for a new message: its path, name, size and
 * content type.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * A file the user attaches to a new message.
 */
public class MailAttacheEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mPath;
    private final String mName;
    private final long mSize;
    private final String mContentType;

    public MailAttacheEntry(String path, String name, long size, String contentType) {
        mPath = path;
        mName = name;
        mSize = size;
        mContentType = contentType;
    }

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * Tests the MIME type prefix as given: image/png gives true, while null, application/pdf and
     * IMAGE/PNG give false.
     */
    public boolean isImage() {
        return mContentType != null && mContentType.startsWith("image/");
    }
}
