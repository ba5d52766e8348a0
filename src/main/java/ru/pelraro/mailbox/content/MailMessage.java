package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The header of one message, as the lists show it.
 */
@DatabaseTable(tableName = MailMessage.TABLE_NAME)
public class MailMessage implements MailItem<String> {

    public static final String TABLE_NAME = "mail_message";
    public static final String COL_NAME_ID = "mId";
    public static final String COL_NAME_ACCOUNT = "mAccount";
    public static final String COL_NAME_FOLDER = "mFolder";
    public static final String COL_NAME_THREAD = "mThreadId";
    public static final String COL_NAME_DATE = "mDate";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(uniqueCombo = true, index = true)
    private String mId;
    @DatabaseField(uniqueCombo = true)
    private String mAccount;
    @DatabaseField(index = true)
    private long mFolder;
    @DatabaseField
    private String mThreadId;
    @DatabaseField
    private String mFrom;
    @DatabaseField
    private String mTo;
    @DatabaseField
    private String mSubject;
    @DatabaseField
    private String mSnippet;
    @DatabaseField
    private long mDate;
    @DatabaseField
    private boolean mUnread;
    @DatabaseField
    private boolean mFlagged;
    @DatabaseField
    private boolean mReplied;
    @DatabaseField
    private boolean mForwarded;
    @DatabaseField
    private boolean mHasAttaches;
    @DatabaseField
    private boolean mNewsletter;
    @DatabaseField
    private int mPriority;
    @DatabaseField
    private MailItemTransactionCategory mTransactionCategory;
    /** Local changes not yet sent to the server, as {@link ChangesBitmask} bits. */
    @DatabaseField
    private int mChanges;

    public MailMessage() {
    }

    /**
     * The key the lists of this account's messages observe.
     */
    public static Uri getContentUri(String account) {
        return MailContentProvider.getContentUri(TABLE_NAME, account);
    }

    @Override
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    @Override
    public String getMailMessageId() {
        return mId;
    }

    public String getAccountName() {
        return mAccount;
    }

    public void setAccountName(String account) {
        mAccount = account;
    }

    public long getFolderId() {
        return mFolder;
    }

    public void setFolderId(long folderId) {
        mFolder = folderId;
    }

    public String getMailThreadId() {
        return mThreadId;
    }

    public void setMailThreadId(String threadId) {
        mThreadId = threadId;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public boolean isUnread() {
        return mUnread;
    }

    public void setUnread(boolean unread) {
        mUnread = unread;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    public void setFlagged(boolean flagged) {
        mFlagged = flagged;
    }

    public boolean isReplied() {
        return mReplied;
    }

    public void setReplied(boolean replied) {
        mReplied = replied;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    public void setForwarded(boolean forwarded) {
        mForwarded = forwarded;
    }

    public boolean hasAttaches() {
        return mHasAttaches;
    }

    public void setHasAttaches(boolean hasAttaches) {
        mHasAttaches = hasAttaches;
    }

    public boolean isNewsletter() {
        return mNewsletter;
    }

    public void setNewsletter(boolean newsletter) {
        mNewsletter = newsletter;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public void setTransactionCategory(MailItemTransactionCategory category) {
        mTransactionCategory = category;
    }

    public int getChanges() {
        return mChanges;
    }

    public void setChanges(int changes) {
        mChanges = changes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MailMessage)) {
            return false;
        }
        MailMessage that = (MailMessage) o;
        return eq(mId, that.mId) && eq(mAccount, that.mAccount);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }

    static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "MailMessage{id=" + mId + ", folder=" + mFolder + "}";
    }
}
