package ru.pelraro.mailbox.content.pushfilters;

/**
 * A rule that turns push notifications on or off for a folder or a kind of mail; a group rule
 * covers several.
 */
public class PushFilter {
    private final long mId;
    private final String mName;
    private boolean mEnabled;

    public PushFilter(long id, String name, boolean enabled) {
        mId = id;
        mName = name;
        mEnabled = enabled;
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
