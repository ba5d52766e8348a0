package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row in the inbox that stands for a whole meta folder (for example all newsletters): the
 * folder it opens, its last message and how many new messages it holds.
 */
@DatabaseTable(tableName = MetaThread.TABLE_NAME)
public class MetaThread implements MailListItem<Long> {

    public static final String TABLE_NAME = "meta_thread";
    public static final String COL_NAME_ACCOUNT = "mAccount";
    public static final String COL_NAME_FOLDER = "mFolder";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(uniqueCombo = true)
    private String mAccount;
    @DatabaseField(uniqueCombo = true)
    private long mFolder;
    @DatabaseField
    private String mName;
    @DatabaseField
    private String mLastMessageId;
    @DatabaseField
    private long mDate;
    @DatabaseField
    private int mMessagesCount;
    @DatabaseField
    private int mUnreadCount;
    @DatabaseField
    private int mNewEmailsCount;
    /** Marked read locally and not yet sent to the server. */
    @DatabaseField
    private boolean mChanged;

    public MetaThread() {
    }

    public static android.net.Uri getContentUri(String account) {
        return MailContentProvider.getContentUri(TABLE_NAME, account);
    }

    @Override
    public Long getId() {
        return mFolder;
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

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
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

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getNewEmailsCount() {
        return mNewEmailsCount;
    }

    public void setNewEmailsCount(int newEmailsCount) {
        mNewEmailsCount = newEmailsCount;
    }

    public boolean isChanged() {
        return mChanged;
    }

    public void setChanged(boolean changed) {
        mChanged = changed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetaThread && mFolder == ((MetaThread) o).mFolder
                && MailMessage.eq(mAccount, ((MetaThread) o).mAccount);
    }

    @Override
    public int hashCode() {
        return (int) mFolder;
    }
}
