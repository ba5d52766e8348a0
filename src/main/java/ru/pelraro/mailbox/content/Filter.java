/*
 * Row of the filter table for one server-side filter of one account. The constructor joins the
 * sender list into one comma-separated string, and getFrom splits it again. Two filters are equal
 * when both their id and their account match. The hash uses the id alone, which still gives equal
 * filters the same hash.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A server-side mail filter: mail from the given senders goes to a folder, optionally marked
 * read.
 */
@DatabaseTable(tableName = Filter.TABLE_NAME)
public class Filter {

    public static final String TABLE_NAME = "filter";
    public static final String COL_NAME_ID = "mId";
    public static final String COL_NAME_ACCOUNT = "mAccount";

    @DatabaseField(generatedId = true)
    private long _id;
    /**
     * Id and account are unique as a pair, so the same filter id may appear under different
     * accounts.
     */
    @DatabaseField(uniqueCombo = true)
    private String mId;
    @DatabaseField(uniqueCombo = true)
    private String mAccount;
    /** The senders, comma separated. */
    @DatabaseField
    private String mFrom;
    @DatabaseField
    private long mFolderId;
    @DatabaseField
    private boolean mMarkAsRead;

    public Filter() {
    }

    public Filter(String id, String account, List<String> from, long folderId, boolean markAsRead) {
        mId = id;
        mAccount = account;
        // For example, the senders a and b are stored as a,b, and an empty list is stored as an
        // empty string.
        mFrom = TextUtils.join(",", from);
        mFolderId = folderId;
        mMarkAsRead = markAsRead;
    }

    public static Uri getContentUri(String login) {
        return MailContentProvider.getContentUri(TABLE_NAME, login);
    }

    public String getId() {
        return mId;
    }

    public String getLogin() {
        return mAccount;
    }

    public List<String> getFrom() {
        // An empty or null column gives an empty list. Otherwise the list from Arrays.asList has a
        // fixed size, so adding to it or removing from it throws.
        return TextUtils.isEmpty(mFrom) ? Collections.<String>emptyList() : Arrays.asList(mFrom.split(","));
    }

    public long getFolderId() {
        return mFolderId;
    }

    public boolean isMarkAsRead() {
        return mMarkAsRead;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Filter && MailMessage.eq(mId, ((Filter) o).mId) && MailMessage.eq(mAccount, ((Filter) o).mAccount);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return mId == null ? 0 : mId.hashCode();
    }
}
