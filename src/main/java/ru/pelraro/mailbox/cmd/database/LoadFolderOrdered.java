/*
 * Lists one account's stored folders sorted ascending by a column the caller picks. The params are
 * the login.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Reads the stored folders of an account, ordered by the given column.
 */
public class LoadFolderOrdered extends DatabaseCommandUtils<String, MailBoxFolder, Integer> {

    /**
     * A column name used as-is in ORDER BY; unlike the login, it isn't bound as an argument.
     */
    private final String mOrderColumn;

    public LoadFolderOrdered(Context context, String login, String orderColumn) {
        super(context, MailBoxFolder.class, login);
        mOrderColumn = orderColumn;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // Sorts ascending, and an account with no stored folders gives an empty list.
        return AsyncDbHandler.CommonResponse.list(dao.queryBuilder().orderBy(mOrderColumn, true)
                .where().eq(MailBoxFolder.COL_NAME_ACCOUNT, new SelectArg(getParams())).query());
    }
}
