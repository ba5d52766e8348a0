/*
 * Lists the stored mail filters of one login. The command's params are the login itself.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

/**
 * Reads the stored mail filters of an account.
 */
public class GetFiltersCommand extends DatabaseCommandUtils<String, Filter, Long> {

    public GetFiltersCommand(Context context, String login) {
        super(context, Filter.class, login);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<Filter, Long> request(Dao<Filter, Long> dao) throws SQLException {
        // An account with no filters gives an empty list, not a failure.
        return AsyncDbHandler.CommonResponse.list(dao.queryBuilder().where()
                .eq(Filter.COL_NAME_ACCOUNT, new SelectArg(getParams())).query());
    }
}
