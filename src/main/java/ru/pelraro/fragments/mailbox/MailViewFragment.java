package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * The screen that shows one message.
 */
public class MailViewFragment extends Fragment {

    /**
     * Which message to open: its id, folder, sender and category, taken from the list item T.
     */
    public abstract static class HeaderInfo<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String mMailMessageId;
        private final long mFolderId;
        private final String mFrom;
        private final MailItemTransactionCategory mMailCategory;

        protected HeaderInfo(String mailMessageId, long folderId, String from, MailItemTransactionCategory mailCategory) {
            mMailMessageId = mailMessageId;
            mFolderId = folderId;
            mFrom = from;
            mMailCategory = mailCategory;
        }

        public String getMailMessageId() {
            return mMailMessageId;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public String getFrom() {
            return mFrom;
        }

        public MailItemTransactionCategory getMailCategory() {
            return mMailCategory;
        }
    }
}
