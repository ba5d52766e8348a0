/*
 * Looks up one stored mail filter by login and filter id and answers with it, or with a null item
 * when there is none. The request's first value is the account and its second is the filter id.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

/**
 * Reads a stored mail filter by (login, filter id).
 */
public class GetFilterCommand extends DatabaseCommandUtils<ServerRequest<String, String>, Filter, Long> {

    public GetFilterCommand(Context context, ServerRequest<String, String> request) {
        super(context, Filter.class, request);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<Filter, Long> request(Dao<Filter, Long> dao) throws SQLException {
        // Both conditions are bound as arguments, and queryForFirst yields null when no row
        // matches.
        return new AsyncDbHandler.CommonResponse<>(dao.queryBuilder().where()
                .eq(Filter.COL_NAME_ACCOUNT, new SelectArg(getParams().getFirst()))
                .and().eq(Filter.COL_NAME_ID, new SelectArg(getParams().getSecond()))
                .queryForFirst());
    }
}
