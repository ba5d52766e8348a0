/*
 * Subclasses supply request(); onExecute hands it the DAO of the command's entity and turns any
 * exception into a failed response. selectCodeExecutor puts every such command on the single
 * executor named by DATABASE_EXECUTOR. That name is shared with the other database commands.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The base of the database commands: a request on the table of entity T, run on the database
 * executor one at a time. An SQL error becomes a failed response.
 */
@LogConfig(logTag = "DatabaseCommand")
public abstract class DatabaseCommandUtils<P, T, ID> extends AsyncCommand<P, AsyncDbHandler.CommonResponse<T, ID>> {

    /**
     * Other commands ask for this same executor name so that all their work is queued together.
     */
    public static final String DATABASE_EXECUTOR = "DATABASE";
    private static final Log LOG = Log.getLog(DatabaseCommandUtils.class);
    private final Context mContext;
    private final Class<T> mEntity;

    protected DatabaseCommandUtils(Context context, Class<T> entity, P params) {
        super(params);
        mContext = context;
        mEntity = entity;
    }

    /** True for a database response that did not fail. */
    public static boolean statusOK(Object result) {
        // False for null or any other kind of result.
        return result instanceof AsyncDbHandler.CommonResponse && !((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed();
    }

    protected Context getContext() {
        return mContext;
    }

    protected SqliteHelper getHelper() {
        // The helper is looked up on every call rather than kept in a field.
        return (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);
    }

    protected <E, I> Dao<E, I> getDao(Class<E> entity) throws SQLException {
        return getHelper().getDao(entity);
    }

    protected abstract AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException;

    @Override
    protected AsyncDbHandler.CommonResponse<T, ID> onExecute(CommandContext context) {
        try {
            return request(this.<T, ID>getDao(mEntity));
        } catch (SQLException | RuntimeException e) {
            LOG.e(getClass().getSimpleName() + " failed", e);
            return AsyncDbHandler.CommonResponse.failed(e);
        }
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        // A single-command executor runs one command at a time, so requests never overlap.
        return context.getSingleCommandExecutor(DATABASE_EXECUTOR);
    }
}
