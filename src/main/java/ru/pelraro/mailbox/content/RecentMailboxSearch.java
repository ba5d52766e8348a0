/*
 * Stores one search query that an account ran, and when it ran, as a row of the
 * recent_mailbox_search table through ORMLite annotations. The account and the query together form
 * a unique combination, so the same query for the same account cannot be stored as two rows.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A search the user ran, offered again as a suggestion.
 */
@DatabaseTable(tableName = RecentMailboxSearch.TABLE_NAME)
public class RecentMailboxSearch implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "recent_mailbox_search";
    /**
     * These column names repeat the field names, which ORMLite uses as column names when no
     * columnName is given, so renaming a field breaks queries built with these constants.
     */
    public static final String COL_NAME_ACCOUNT = "mAccount";
    public static final String COL_NAME_DATE = "mDate";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(uniqueCombo = true)
    private String mAccount;
    @DatabaseField(uniqueCombo = true)
    private String mQuery;
    @DatabaseField
    private long mDate;

    public RecentMailboxSearch() {
    }

    public RecentMailboxSearch(String account, String query, long date) {
        mAccount = account;
        mQuery = query;
        mDate = date;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getQuery() {
        return mQuery;
    }

    public long getDate() {
        return mDate;
    }
}
