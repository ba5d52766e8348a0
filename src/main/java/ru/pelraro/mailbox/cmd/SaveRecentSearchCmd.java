/*
 * Upserts a recent search. It first updates the date of the rows matching the account and query
 * text, and inserts the search only when no row matched.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

/**
 * Remembers a search the user ran; a search already remembered for the account takes the new
 * date.
 */
public class SaveRecentSearchCmd extends DatabaseCommandUtils<RecentMailboxSearch, RecentMailboxSearch, Long> {

    /**
     * The query column name, held here as a literal.
     */
    private static final String COL_NAME_QUERY = "mQuery";

    public SaveRecentSearchCmd(Context context, RecentMailboxSearch search) {
        super(context, RecentMailboxSearch.class, search);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<RecentMailboxSearch, Long> request(Dao<RecentMailboxSearch, Long> dao) throws SQLException {
        RecentMailboxSearch search = getParams();
        UpdateBuilder<RecentMailboxSearch, Long> update = dao.updateBuilder();
        update.updateColumnValue(RecentMailboxSearch.COL_NAME_DATE, search.getDate());
        update.where().eq(RecentMailboxSearch.COL_NAME_ACCOUNT, search.getAccount())
                .and().eq(COL_NAME_QUERY, search.getQuery());
        int count = update.update();
        // The count is the number of rows updated, or create's count for a new row. If two rows
        // already match, both get the new date and the count is 2.
        return AsyncDbHandler.CommonResponse.count(count > 0 ? count : dao.create(search));
    }
}
