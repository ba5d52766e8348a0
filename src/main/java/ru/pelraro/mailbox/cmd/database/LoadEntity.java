package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Reads the stored container (a folder, for example) named by its id and account; the response
 * holds it, or null when it is not stored.
 */
public abstract class LoadEntity<ID, P> extends DatabaseCommandUtils<ServerRequest<ID, String>, P, ID> {

    private final String mIdColumn;
    private final String mAccountColumn;

    protected LoadEntity(Context context, Class<P> entity, ServerRequest<ID, String> request, String idColumn, String accountColumn) {
        super(context, entity, request);
        mIdColumn = idColumn;
        mAccountColumn = accountColumn;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<P, ID> request(Dao<P, ID> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>(dao.queryBuilder().where()
                .eq(mIdColumn, new SelectArg(getParams().getFirst()))
                .and().eq(mAccountColumn, new SelectArg(getParams().getSecond()))
                .queryForFirst());
    }
}
