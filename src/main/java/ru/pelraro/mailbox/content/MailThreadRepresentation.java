package ru.pelraro.mailbox.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How a thread shows in one folder: its messages there, the last of them and the summary flags.
 */
@DatabaseTable(tableName = MailThreadRepresentation.TABLE_NAME)
public class MailThreadRepresentation implements MailItem<Long>, Parcelable {

    public static final String TABLE_NAME = "mail_thread_representation";
    public static final String COL_NAME_THREAD = "mMailThread";
    public static final String COL_NAME_FOLDER = "mFolder";
    public static final String COL_NAME_ACCOUNT = "mAccount";
    public static final String COL_NAME_DATE = "mDate";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COL_NAME_THREAD)
    private MailThread mMailThread;
    @DatabaseField
    private String mAccount;
    @DatabaseField(index = true)
    private long mFolder;
    @DatabaseField
    private int mMessagesCount;
    @DatabaseField
    private String mLastMessageId;
    @DatabaseField
    private long mDate;
    @DatabaseField
    private String mFrom;
    @DatabaseField
    private String mTo;
    @DatabaseField
    private String mSubject;
    @DatabaseField
    private String mSnippet;
    @DatabaseField
    private boolean mUnread;
    @DatabaseField
    private boolean mFlagged;
    @DatabaseField
    private boolean mReplied;
    @DatabaseField
    private boolean mForwarded;
    @DatabaseField
    private boolean mHasAttach;
    @DatabaseField
    private boolean mNewsletter;
    @DatabaseField
    private int mPriority;
    @DatabaseField
    private MailItemTransactionCategory mTransactionCategory;
    /** Local changes not yet sent to the server, as {@link ChangesBitmask} bits. */
    @DatabaseField
    private int mChanges;

    public MailThreadRepresentation() {
    }

    public static android.net.Uri getContentUri(String account) {
        return MailContentProvider.getContentUri(TABLE_NAME, account);
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public String getMailMessageId() {
        return mLastMessageId;
    }

    public MailThread getMailThread() {
        return mMailThread;
    }

    void setMailThread(MailThread thread) {
        mMailThread = thread;
        mAccount = thread.getAccountName();
    }

    public String getMailThreadId() {
        return mMailThread == null ? null : mMailThread.getId();
    }

    public String getAccountName() {
        return mAccount;
    }

    public long getFolderId() {
        return mFolder;
    }

    public void setFolderId(long folderId) {
        mFolder = folderId;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        mLastMessageId = lastMessageId;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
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

    public boolean hasAttach() {
        return mHasAttach;
    }

    public void setHasAttach(boolean hasAttach) {
        mHasAttach = hasAttach;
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
    public int describeContents() {
        return 0;
    }

    /**
     * The thread travels by id and account only, without its other folders.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(getMailThreadId());
        dest.writeString(mAccount);
        dest.writeLong(mFolder);
        dest.writeInt(mMessagesCount);
        dest.writeString(mLastMessageId);
        dest.writeLong(mDate);
        dest.writeString(mFrom);
        dest.writeString(mTo);
        dest.writeString(mSubject);
        dest.writeString(mSnippet);
        dest.writeBooleanArray(new boolean[]{mUnread, mFlagged, mReplied, mForwarded, mHasAttach, mNewsletter});
        dest.writeInt(mPriority);
        dest.writeInt(mTransactionCategory == null ? -1 : mTransactionCategory.ordinal());
    }

    public static final Creator<MailThreadRepresentation> CREATOR = new Creator<MailThreadRepresentation>() {
        @Override
        public MailThreadRepresentation createFromParcel(Parcel in) {
            MailThreadRepresentation item = new MailThreadRepresentation();
            item._id = in.readLong();
            String threadId = in.readString();
            String account = in.readString();
            new MailThread(threadId, account).addRepresentation(item);
            item.mFolder = in.readLong();
            item.mMessagesCount = in.readInt();
            item.mLastMessageId = in.readString();
            item.mDate = in.readLong();
            item.mFrom = in.readString();
            item.mTo = in.readString();
            item.mSubject = in.readString();
            item.mSnippet = in.readString();
            boolean[] flags = new boolean[6];
            in.readBooleanArray(flags);
            item.mUnread = flags[0];
            item.mFlagged = flags[1];
            item.mReplied = flags[2];
            item.mForwarded = flags[3];
            item.mHasAttach = flags[4];
            item.mNewsletter = flags[5];
            item.mPriority = in.readInt();
            int category = in.readInt();
            item.mTransactionCategory = category < 0 ? null : MailItemTransactionCategory.values()[category];
            return item;
        }

        @Override
        public MailThreadRepresentation[] newArray(int size) {
            return new MailThreadRepresentation[size];
        }
    };
}
