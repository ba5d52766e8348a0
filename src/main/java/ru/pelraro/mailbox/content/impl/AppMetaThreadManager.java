/*
 * Reads an account's meta threads from the database on the database executor, newest first, and
 * keeps the last list read per login in memory. getMetaThreads submits the read for the data
 * manager's active login. getMetaThreadFromCache answers from that map without touching the
 * database, so it finds nothing for a login until a read for that login has finished.
 */
package ru.pelraro.mailbox.content.impl;

import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadManager;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The meta threads of the accounts: read from the database in the background, and kept in memory
 * as last read for each account.
 */
public class AppMetaThreadManager implements MetaThreadManager {

    private final CommonDataManager mDataManager;
    /**
     * Login to the list from that login's last successful read. It is a concurrent map because the
     * command writes it on the database executor while callers read it from other threads.
     */
    private final Map<String, List<MetaThread>> mMetaThreads = new ConcurrentHashMap<>();

    public AppMetaThreadManager(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    /** An empty list without a current account. */
    @Override
    public CommandTask<List<MetaThread>> getMetaThreads() {
        // The login is taken when the command is created, so switching accounts afterwards does
        // not change which account is read.
        return mDataManager.submitRequest(new LoadMetaThreadsCommand(mDataManager.getActiveLogin()));
    }

    @Override
    public MetaThread getMetaThreadFromCache(String login, long folderId) {
        List<MetaThread> metaThreads = mMetaThreads.get(login);
        if (metaThreads != null) {
            for (MetaThread metaThread : metaThreads) {
                // The list is ordered by date descending, so the first match is the newest meta
                // thread of that folder.
                if (metaThread.getFolderId() == folderId) {
                    return metaThread;
                }
            }
        }
        // Null both when no read has completed for the login and when that read held nothing for
        // the folder.
        return null;
    }

    /**
     * Reads the account's meta threads, newest first, and keeps them in memory.
     */
    @LogConfig(logTag = "LoadMetaThreadsCommand")
    private class LoadMetaThreadsCommand extends AsyncCommand<String, List<MetaThread>> {
        private final Log mLog = Log.getLog(LoadMetaThreadsCommand.class);

        LoadMetaThreadsCommand(String login) {
            super(login);
        }

        @NonNull
        @Override
        protected CodeExecutor selectCodeExecutor(CommandContext context) {
            // Runs on the same database executor the data manager's start command uses.
            return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
        }

        @Override
        protected List<MetaThread> onExecute(CommandContext context) {
            String login = getParams();
            if (login == null) {
                // A missing login yields an empty list and leaves the map unchanged.
                return Collections.emptyList();
            }
            try {
                SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mDataManager.getApplicationContext(),
                        MailContentProvider.AUTHORITY);
                Dao<MetaThread, Long> dao = helper.getDao(MetaThread.class);
                // Sorted by the mDate column descending; the login is passed as a bound SelectArg
                // rather than pasted into the SQL.
                List<MetaThread> metaThreads = dao.queryBuilder().orderBy("mDate", false).where().eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(login)).query();
                // Each read replaces that login's previous list as a whole.
                mMetaThreads.put(login, metaThreads);
                return metaThreads;
            } catch (SQLException e) {
                mLog.e("Meta threads of " + login + " not read", e);
                // On a database error the caller gets an empty list, while the map keeps whatever
                // the last successful read stored.
                return Collections.emptyList();
            }
        }
    }
}
