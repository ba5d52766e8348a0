package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;

/**
 * Merges one page of a folder's mail items. Items the page has are inserted or updated; stored
 * items of the folder dated within the page's range that the page lacks are gone from the server
 * and removed. The range is open above on the first page and open below on the last one.
 */
public abstract class MergeMailItems<T> extends MergeChunkToDb<MergeMailItems.Params<T>, MergeMailItems.Result, String> {

    protected MergeMailItems(Context context, Params<T> params) {
        super(context, Result.class, params);
    }

    public static class Params<T> extends MergeChunkToDb.Params<T> {
        private final LoadMailsParams<Long> mLoadParams;
        private final boolean mUpdateState;
        private final boolean mLastPage;

        /**
         * @param updateState the page is the folder's first: the folder's last message id follows it
         * @param lastPage    nothing older than the page is left on the server
         */
        public Params(List<T> items, LoadMailsParams<Long> loadParams, boolean updateState, boolean lastPage) {
            super(items, loadParams.getAccount());
            mLoadParams = loadParams;
            mUpdateState = updateState;
            mLastPage = lastPage;
        }

        public long getFolderId() {
            return mLoadParams.getContainerId();
        }

        public boolean isUpdateState() {
            return mUpdateState;
        }

        public boolean isLastPage() {
            return mLastPage;
        }
    }

    public static class Result implements MergeResult {
        private final boolean mMerged;
        private final String mLastAddMessageId;
        private final boolean mLastMessageIdReset;
        private final List<?> mMergedItems;

        /**
         * @param lastAddMessageId   the newest id inserted on a first page, or null
         * @param lastMessageIdReset the first page is empty: the folder's last message id is reset
         * @param mergedItems        the inserted and changed items
         */
        public Result(boolean merged, String lastAddMessageId, boolean lastMessageIdReset, List<?> mergedItems) {
            mMerged = merged;
            mLastAddMessageId = lastAddMessageId;
            mLastMessageIdReset = lastMessageIdReset;
            mMergedItems = mergedItems;
        }

        @Override
        public boolean isMerged() {
            return mMerged;
        }

        public String getLastAddMessageId() {
            return mLastAddMessageId;
        }

        public boolean isLastMessageIdReset() {
            return mLastMessageIdReset;
        }

        public List<?> getMergedItems() {
            return mMergedItems;
        }
    }
}
