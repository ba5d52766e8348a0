/*
 * Describes what a list observes, as a value made of the container id, the row limit and whether
 * more rows can be loaded. Two queries are equal when all three parts are equal, and a null
 * container equals only another null container.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * What a list observes: the container (folder, thread or search), how many rows it shows and
 * whether more can be loaded.
 */
public class UpdateQuery<ID> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ID mContainerId;
    private final int mLimit;
    private final boolean mCanLoadMore;

    public UpdateQuery(ID containerId, int limit, boolean canLoadMore) {
        mContainerId = containerId;
        mLimit = limit;
        mCanLoadMore = canLoadMore;
    }

    public ID getContainerId() {
        return mContainerId;
    }

    public int getLimit() {
        return mLimit;
    }

    public boolean canLoadMore() {
        return mCanLoadMore;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UpdateQuery)) {
            return false;
        }
        UpdateQuery<?> that = (UpdateQuery<?>) o;
        return mLimit == that.mLimit && mCanLoadMore == that.mCanLoadMore
                && (mContainerId == null ? that.mContainerId == null : mContainerId.equals(that.mContainerId));
    }

    @Override
    public int hashCode() {
        // The hash leaves out the load-more flag. Equal queries still hash alike, because equals
        // checks all of the fields used here. A null container counts as 0, so a null container
        // with limit 20 hashes to 20.
        return 31 * (mContainerId == null ? 0 : mContainerId.hashCode()) + mLimit;
    }
}
