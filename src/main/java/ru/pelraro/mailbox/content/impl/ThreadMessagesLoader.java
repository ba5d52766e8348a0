/*
 * Gives the entity manager's three loaders for a thread id. getFromCache submits a
 * LoadThreadMessages read of the first page. refresh and getMore each build a server sync command
 * through CommandFactory and a local LoadThreadMessages command, count through
 * countThreadMessages, and notify message observers once a sync completes. The database query and
 * the in-memory count use the same filter: the account, the thread id, and not spam or trash.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.CommandFactory;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.CommonResponseListTask;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads the messages of one thread outside spam and trash, keyed by thread id: the stored ones,
 * or by refresh or page by page with getMore, which sync the thread with the server. Its
 * count is that of the thread's cached messages outside spam and trash.
 */
class ThreadMessagesLoader extends BaseEntityManager<MailMessage, String> {

    private final Context mContext;

    ThreadMessagesLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<CommandTask<List<MailMessage>>, ?> getFromCache(String id) {
        // Reads only from offset 0 up to mLimit. No folder access check is added here, since a
        // thread is not bound to one folder.
        return new FromCacheLoader<String, MailMessage, FromCacheLoader<String, MailMessage, ?>>(mContext, getDataManager(), id) {
            @Override
            protected CommandTask<List<MailMessage>> loadInternal() {
                return new CommonResponseListTask<>(mManager.submitRequest(
                        new LoadThreadMessages(mContext, new LoadMailsParams<>(getMailboxContext(), mQueryParam, 0, mLimit))));
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(String id) {
        return new RefreshLoader<String, MailMessage>(mContext, getDataManager(), id) {
            @Override
            protected int countOfInternal() {
                return countThreadMessages(getDataManager(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, AsyncCommand<?, ?> cmd) {
                // Notifies at the level of the account's message URI, not the thread. By
                // ResourceObserver's prefix rule, observers of that key, of keys above it and of
                // keys below it, such as single messages, are all told.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> params, RequestInitiator requestInitiator) {
                // Uses the thread-messages sync command, and the loader's request initiator is
                // passed on to it unchanged.
                return CommandFactory.from(mContext).withInitiator(requestInitiator).createThreadMessagesCommand(params);
            }

            @Override
            AsyncCommand<?, ?> createLocalCmd(LoadMailsParams<String> params) {
                // The local read runs the same filtered, newest-first query that getFromCache
                // uses, so both produce pages of the same shape.
                return new LoadThreadMessages(mContext, params);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(String id, int offset) {
        // Builds the same count, notification and commands as refresh; it differs only in the
        // offset the loader is created with.
        return new GetMoreLoader<String, MailMessage>(mContext, getDataManager(), id, offset) {
            @Override
            protected int countOfInternal() {
                return countThreadMessages(getDataManager(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<String> params, AsyncCommand<?, ?> cmd) {
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<String> params, RequestInitiator requestInitiator) {
                return CommandFactory.from(mContext).withInitiator(requestInitiator).createThreadMessagesCommand(params);
            }

            @Override
            AsyncCommand<?, ?> createLocalCmd(LoadMailsParams<String> params) {
                return new LoadThreadMessages(mContext, params);
            }
        };
    }

    /**
     * Walks every cached MailMessage in memory instead of querying the database, so the cost grows
     * with the whole cached table. Example: three cached messages of thread t for the active
     * login, one of them in trash, give 2.
     */
    private static int countThreadMessages(CommonDataManager dataManager, String threadId) {
        int count = 0;
        String login = dataManager.getActiveLogin();
        for (MailMessage message : dataManager.getCache().getTable(MailMessage.class).getAll()) {
            // The account is compared with the active login, not with a login from load params, so
            // the count is always for the currently active account.
            if (threadId.equals(message.getMailThreadId()) && message.getAccountName().equals(login) && isOrdinary(message.getFolderId())) {
                count++;
            }
        }
        return count;
    }

    private static boolean isOrdinary(long folderId) {
        // Only the two fixed ids are excluded; any other folder id counts.
        return folderId != MailBoxFolder.FOLDER_ID_SPAM && folderId != MailBoxFolder.FOLDER_ID_TRASH;
    }

    /**
     * Reads a page of a thread's stored messages outside spam and trash, newest first.
     */
    static class LoadThreadMessages extends DatabaseCommandUtils<LoadMailsParams<String>, MailMessage, Integer> {

        LoadThreadMessages(Context context, LoadMailsParams<String> params) {
            super(context, MailMessage.class, params);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
            // Sorted by date in descending order, so offset 0 starts at the thread's newest
            // message.
            QueryBuilder<MailMessage, Integer> page = dao.queryBuilder().orderBy(MailMessage.COL_NAME_DATE, false);
            // A limit of zero or less reads every matching row, and then the offset is not applied
            // either. Example: limit 20 with offset 40 reads matching rows 41 to 60.
            if (getParams().getLimit() > 0) {
                page.limit((long) getParams().getLimit()).offset((long) getParams().getOffset());
            }
            // SelectArg binds the account and thread id as query arguments instead of placing them
            // in the SQL text. The excluded folder ids are constants.
            page.where().eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(getParams().getAccount()))
                    .and().eq(MailMessage.COL_NAME_THREAD, new SelectArg(getParams().getContainerId()))
                    .and().notIn(MailMessage.COL_NAME_FOLDER, MailBoxFolder.FOLDER_ID_SPAM, MailBoxFolder.FOLDER_ID_TRASH);
            return AsyncDbHandler.CommonResponse.list(page.query());
        }
    }
}
