package ru.pelraro.mailbox;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * A mail search: the text and the conditions, plus how many results the server has and how many
 * are loaded. Two searches with the same conditions are the same search.
 */
public class MailboxSearch implements Serializable, Comparable<MailboxSearch> {
    private static final long serialVersionUID = 1L;
    /** The folder id of a search in every folder. */
    public static final long ALL_FOLDERS = Long.MIN_VALUE;

    private final String mQuery;
    private long mFolderId = ALL_FOLDERS;
    private boolean mUnreadOnly;
    private boolean mFlaggedOnly;
    private boolean mWithAttachments;
    private long mDateFrom;
    private MailItemTransactionCategory mCategory;
    private int mServerItemsCount;
    private int mLoadedItemsCount;
    private final Set<String> mFoundIds = new CopyOnWriteArraySet<>();

    public MailboxSearch(String query) {
        mQuery = query == null ? "" : query;
    }

    public String getQuery() {
        return mQuery;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public MailboxSearch setFolderId(long folderId) {
        mFolderId = folderId;
        return this;
    }

    public boolean isUnreadOnly() {
        return mUnreadOnly;
    }

    public MailboxSearch setUnreadOnly(boolean unreadOnly) {
        mUnreadOnly = unreadOnly;
        return this;
    }

    public boolean isFlaggedOnly() {
        return mFlaggedOnly;
    }

    public MailboxSearch setFlaggedOnly(boolean flaggedOnly) {
        mFlaggedOnly = flaggedOnly;
        return this;
    }

    public boolean isWithAttachments() {
        return mWithAttachments;
    }

    public MailboxSearch setWithAttachments(boolean withAttachments) {
        mWithAttachments = withAttachments;
        return this;
    }

    /** Only mail not older than this time (ms); 0 for any. */
    public long getDateFrom() {
        return mDateFrom;
    }

    public MailboxSearch setDateFrom(long dateFrom) {
        mDateFrom = dateFrom;
        return this;
    }

    public MailItemTransactionCategory getCategory() {
        return mCategory;
    }

    public MailboxSearch setCategory(MailItemTransactionCategory category) {
        mCategory = category;
        return this;
    }

    public int getServerItemsCount() {
        return mServerItemsCount;
    }

    public void setServerItemsCount(int serverItemsCount) {
        mServerItemsCount = serverItemsCount;
    }

    public int getLoadedItemsCount() {
        return mLoadedItemsCount;
    }

    public void setLoadedItemsCount(int loadedItemsCount) {
        mLoadedItemsCount = loadedItemsCount;
    }

    /** The ids of the messages the server found for this search. */
    public Set<String> getFoundIds() {
        return mFoundIds;
    }

    /** Hands the search to the visitor and returns the visitor. */
    public <V extends Visitor> V acceptVisitor(V visitor) {
        visitor.visit(this);
        return visitor;
    }

    /** Works on the conditions of a search. */
    public interface Visitor {
        void visit(MailboxSearch search);
    }

    private String key() {
        return mQuery + '\n' + mFolderId + '\n' + mUnreadOnly + mFlaggedOnly + mWithAttachments + '\n' + mDateFrom + '\n' + mCategory;
    }

    @Override
    public int compareTo(MailboxSearch other) {
        return key().compareTo(other.key());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailboxSearch && key().equals(((MailboxSearch) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public String toString() {
        return "MailboxSearch{" + key().replace('\n', ',') + "}";
    }
}
