/*
 * Runs on the database executor and writes each UndoData row with createOrUpdate through the DAO
 * of that row's own class, all inside one transaction, collecting the names of the touched tables.
 * Message rows are also put into MailCache as they are written. Change notifications go out only
 * after the transaction returns, one per table. On SQLException the failure is logged, nothing is
 * notified and false is returned.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Writes back the rows a local change replaced, in one transaction, and tells the observers of
 * their tables. The result tells whether it succeeded.
 */
@LogConfig(logTag = "RestoreUndoDataCommand")
public class RestoreUndoDataCommand extends AsyncCommand<UndoData, Boolean> {
    private static final Log LOG = Log.getLog(RestoreUndoDataCommand.class);
    private final Context mContext;

    public RestoreUndoDataCommand(Context context, UndoData undoData) {
        super(undoData);
        mContext = context;
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        // Uses the same executor key that DatabaseCommandUtils uses for database commands.
        return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
    }

    @Override
    protected Boolean onExecute(CommandContext context) {
        final SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);
        // A set, so a table is notified once however many of its rows were restored.
        final Set<String> tables = new HashSet<>();
        try {
            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    for (Object row : getParams().getRows()) {
                        Dao<Object, ?> dao = helper.getDao(rowClass(row));
                        // Inserts the row if its id is absent, otherwise overwrites the stored row
                        // with it.
                        dao.createOrUpdate(row);
                        tables.add(dao.getTableName());
                        if (row instanceof MailMessage) {
                            MailCache.from(mContext).getTable(MailMessage.class).put((MailMessage) row);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            LOG.e("Undo failed", e);
            return false;
        }
        for (String table : tables) {
            // Notification happens outside the transaction, so observers are told only after a
            // successful commit.
            mContext.getContentResolver().notifyChange(MailContentProvider.getContentUri(table, null), null);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<Object> rowClass(Object row) {
        // Unchecked cast that lets helper.getDao hand back a Dao<Object, ?> for any row type.
        return (Class<Object>) row.getClass();
    }
}
