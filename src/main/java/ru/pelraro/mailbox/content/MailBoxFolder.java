/*
 * Row of mail_box_folder for one folder of one account, plus static helpers that classify folder
 * ids. The row key is _id, while getId gives the folder id, which is unique only together with the
 * account. Ids 0 to 5 name the inbox, sent, drafts, spam, trash and outbox folders, and negative
 * ids name the virtual ones. The counters, sync markers, mark time and access flag change through
 * setters. Equality uses folder id and account; the hash uses the id alone.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * A mail folder of one account. The system folders have fixed ids; the negative ids are the
 * virtual folders the app builds from all folders.
 */
@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME)
public class MailBoxFolder implements Identifier<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "mail_box_folder";
    public static final String COL_NAME_ID = "mId";
    public static final String COL_NAME_ACCOUNT = "mAccount";
    /**
     * Only mIndex gets an explicit column name. The other columns keep ORMLite's default, the
     * field name, which COL_NAME_ID and COL_NAME_ACCOUNT match.
     */
    public static final String COL_NAME_INDEX = "index";

    public static final long FOLDER_ID_INBOX = 0;
    public static final long FOLDER_ID_SENT = 1;
    public static final long FOLDER_ID_DRAFTS = 2;
    public static final long FOLDER_ID_SPAM = 3;
    public static final long FOLDER_ID_TRASH = 4;
    /**
     * Outbox is not in SYSTEM_FOLDERS, so isSystem(5) is false while isOutbox(5) is true.
     */
    public static final long FOLDER_ID_OUTBOX = 5;
    /** The folders every account has on the server, each once. */
    public static final long[] SYSTEM_FOLDERS = {FOLDER_ID_INBOX, FOLDER_ID_SENT, FOLDER_ID_DRAFTS, FOLDER_ID_SPAM, FOLDER_ID_TRASH};
    /**
     * All are negative, so isVirtual covers them. isVirtual also returns true for negative ids
     * that no constant names, such as -1.
     */
    public static final long FOLDER_ID_ALL_UNREAD = -2;
    public static final long FOLDER_ID_ALL_FLAGGED = -3;
    public static final long FOLDER_ID_ALL_WITH_ATTACHMENTS = -4;

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(uniqueCombo = true)
    private long mId;
    @DatabaseField(uniqueCombo = true)
    private String mAccount;
    @DatabaseField
    private String mName;
    @DatabaseField(columnName = COL_NAME_INDEX)
    private int mIndex;
    @DatabaseField
    private int mMessagesCount;
    @DatabaseField
    private int mUnreadCount;
    @DatabaseField
    private long mServerLastModified;
    @DatabaseField
    private String mServerLastMessageId;
    @DatabaseField
    private long mLocalMarkTime;
    @DatabaseField
    private boolean mAccessRestricted;

    public MailBoxFolder() {
    }

    /**
     * Leaves the account null and the index and counters zero; setAccountName supplies the
     * account.
     */
    public MailBoxFolder(String name, long id) {
        mName = name;
        mId = id;
    }

    /**
     * Only id 0 counts as incoming; no virtual id does.
     */
    public static boolean isIncoming(long folderId) {
        return folderId == FOLDER_ID_INBOX;
    }

    public static boolean isOutbox(long folderId) {
        return folderId == FOLDER_ID_OUTBOX;
    }

    public static boolean isVirtual(long folderId) {
        return folderId < 0;
    }

    /**
     * A linear scan of the five ids: isSystem(4) is true, while isSystem(5) and isSystem(-2) are
     * false.
     */
    public static boolean isSystem(long folderId) {
        for (long id : SYSTEM_FOLDERS) {
            if (id == folderId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name of the current account's folder with this id, or null when it is not known.
     */
    public static String getName(Context context, long folderId) {
        // Looks the id up among the cached folders of the current account; a folder missing there
        // gives null.
        MailBoxFolder folder = MailCache.from(context).getFoldersCache().getForCurrentAccount(folderId);
        return folder == null ? null : folder.getName();
    }

    /**
     * The folder's name for analytics: the kind of folder, never the user's folder name.
     */
    public static String getStatisticName(long folderId) {
        // Any id not matched below falls through to Custom, for example 7 or -1.
        if (folderId == FOLDER_ID_INBOX) {
            return "Inbox";
        } else if (folderId == FOLDER_ID_SENT) {
            return "Sent";
        } else if (folderId == FOLDER_ID_DRAFTS) {
            return "Drafts";
        } else if (folderId == FOLDER_ID_SPAM) {
            return "Spam";
        } else if (folderId == FOLDER_ID_TRASH) {
            return "Trash";
        } else if (folderId == FOLDER_ID_OUTBOX) {
            return "Outbox";
        } else if (folderId == FOLDER_ID_ALL_UNREAD) {
            return "Unread";
        } else if (folderId == FOLDER_ID_ALL_FLAGGED) {
            return "Flagged";
        } else if (folderId == FOLDER_ID_ALL_WITH_ATTACHMENTS) {
            return "WithAttachments";
        }
        return "Custom";
    }

    /**
     * The key of this table's rows for one account; a null account gives the key of the whole
     * table.
     */
    public static android.net.Uri getContentUri(String account) {
        return MailContentProvider.getContentUri(TABLE_NAME, account);
    }

    /**
     * Boxed from the primitive field, so it is never null.
     */
    @Override
    public Long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAccountName() {
        return mAccount;
    }

    public void setAccountName(String account) {
        mAccount = account;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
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

    public long getServerLastModified() {
        return mServerLastModified;
    }

    public void setServerLastModified(long serverLastModified) {
        mServerLastModified = serverLastModified;
    }

    public String getServerLastMessageId() {
        return mServerLastMessageId;
    }

    public void setServerLastMessageId(String serverLastMessageId) {
        mServerLastMessageId = serverLastMessageId;
    }

    public long getLocalMarkTime() {
        return mLocalMarkTime;
    }

    public void setLocalMarkTime(long localMarkTime) {
        mLocalMarkTime = localMarkTime;
    }

    public boolean isAccessRestricted() {
        return mAccessRestricted;
    }

    public void setAccessRestricted(boolean accessRestricted) {
        mAccessRestricted = accessRestricted;
    }

    /**
     * A folder is the same folder whatever its counters: equal by id and account.
     */
    @Override
    public boolean equals(Object o) {
        // Null and objects of other types are never equal to a folder.
        if (!(o instanceof MailBoxFolder)) {
            return false;
        }
        MailBoxFolder that = (MailBoxFolder) o;
        return mId == that.mId && MailMessage.eq(mAccount, that.mAccount);
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does: id 4 gives 4, and id -2
        // gives 1. The account is left out, so folders with the same id in different accounts
        // share a hash, while equal folders still hash alike.
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public String toString() {
        // Shows only the id and name; the account and counters are left out.
        return "MailBoxFolder{id=" + mId + ", name=" + mName + "}";
    }
}
