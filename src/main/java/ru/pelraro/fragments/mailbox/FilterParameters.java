package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a new or changed server filter does: mail from these senders goes to a folder, optionally
 * marked read, and the rule may also be applied to the mail already in some folders.
 */
public class FilterParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> mFromEmails;
    private final long mMoveFolderId;
    private final boolean mMarkAsRead;
    private final Long[] mApplyToFolderIds;

    private FilterParameters(Builder builder) {
        mFromEmails = Collections.unmodifiableList(new ArrayList<>(builder.mFromEmails));
        mMoveFolderId = builder.mFolderId;
        mMarkAsRead = builder.mMarkAsRead;
        mApplyToFolderIds = builder.mApplyToFolderIds;
    }

    public List<String> getFromEmails() {
        return mFromEmails;
    }

    public long getMoveFolderId() {
        return mMoveFolderId;
    }

    public boolean isMarkAsRead() {
        return mMarkAsRead;
    }

    /** The folders whose mail the filter is applied to at once; empty for none. */
    public Long[] getApplyToFolderIds() {
        return mApplyToFolderIds;
    }

    public static class Builder {
        private List<String> mFromEmails = Collections.emptyList();
        private long mFolderId;
        private boolean mMarkAsRead;
        private Long[] mApplyToFolderIds = new Long[0];

        public Builder setFromEmails(List<String> fromEmails) {
            mFromEmails = fromEmails;
            return this;
        }

        public Builder setFolderId(long folderId) {
            mFolderId = folderId;
            return this;
        }

        public Builder setMarkAsRead(boolean markAsRead) {
            mMarkAsRead = markAsRead;
            return this;
        }

        public Builder setApplyToFolderIds(Long[] folderIds) {
            mApplyToFolderIds = folderIds;
            return this;
        }

        public FilterParameters build() {
            return new FilterParameters(this);
        }
    }
}
