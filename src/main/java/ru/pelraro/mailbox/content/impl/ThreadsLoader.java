/*
 * Gives the entity manager's three loaders for a folder id, and each adds a folder access check,
 * so a password-protected folder with no kept login refuses before anything loads. getFromCache
 * submits one LoadThreadRepresentations page read. refresh and getMore take their total from the
 * folder's stored message count, sync through CommandFactory's load-mails command, run a local
 * LoadThreadRepresentations read, and notify the account's thread-representation observers when a
 * sync completes.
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
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Loads the threads of one folder, keyed by folder id: the stored ones, or by refresh or page by
 * page with getMore, which sync the folder with the server.
 */
class ThreadsLoader extends BaseEntityManager<MailThreadRepresentation, Long> {

    private final Context mContext;

    ThreadsLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<CommandTask<List<MailThreadRepresentation>>, ?> getFromCache(Long id) {
        // Reads from offset 0 up to mLimit; later pages come through getMore.
        return new FromCacheLoader<Long, MailThreadRepresentation, FromCacheLoader<Long, MailThreadRepresentation, ?>>(mContext, getDataManager(), id) {
            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // mQueryParam is the folder id here. The pending checker resolves it to a folder
                // only when the checks run, and an id that resolves to no folder passes.
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            protected CommandTask<List<MailThreadRepresentation>> loadInternal() {
                return new CommonResponseListTask<>(mManager.submitRequest(
                        new LoadThreadRepresentations(mContext, new LoadMailsParams<>(getMailboxContext(), mQueryParam, 0, mLimit))));
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long id) {
        return new RefreshLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), id) {
            @Override
            protected int countOfInternal() {
                // The total is the folder's message count as the data manager reports it, not a
                // count of stored thread rows.
                return getTotalCount(getDataManager(), getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, AsyncCommand<?, ?> cmd) {
                // Notifies at the level of the account's thread-representation URI, so observers
                // of single rows below it and of keys above it are told too.
                getDataManager().notifyResourceChanged(MailThreadRepresentation.getContentUri(params.getAccount()));
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                // Thread lists sync through the load-mails command with the folder params, and the
                // loader's request initiator is passed on to it.
                return CommandFactory.from(mContext).withInitiator(requestInitiator).createLoadMailsCommand(params);
            }

            @Override
            AsyncCommand<?, ?> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadThreadRepresentations(mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // Each loader adds this check in its own override; refresh and getMore do not take
                // it over from getFromCache.
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(Long id, int offset) {
        // Builds the same count, notification, commands and folder check as refresh; it differs
        // only in the offset the loader is created with.
        return new GetMoreLoader<Long, MailThreadRepresentation>(mContext, getDataManager(), id, offset) {
            @Override
            protected int countOfInternal() {
                return getTotalCount(getDataManager(), getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, AsyncCommand<?, ?> cmd) {
                getDataManager().notifyResourceChanged(MailThreadRepresentation.getContentUri(params.getAccount()));
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                return CommandFactory.from(mContext).withInitiator(requestInitiator).createLoadMailsCommand(params);
            }

            @Override
            AsyncCommand<?, ?> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadThreadRepresentations(mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    /** The folder's message count, or -1 when the folder is not known. */
    static int getTotalCount(CommonDataManager dataManager, AccessCallBackHolder holder, Long folderId) {
        // The lookup goes through the data manager with the given holder; null covers both unknown
        // ids and a null folder id result.
        MailBoxFolder folder = dataManager.getFolder(holder, folderId);
        return folder == null ? -1 : folder.getMessagesCount();
    }

    /**
     * Reads a page of a folder's stored threads, newest first.
     */
    static class LoadThreadRepresentations extends DatabaseCommandUtils<LoadMailsParams<Long>, MailThreadRepresentation, Long> {

        LoadThreadRepresentations(Context context, LoadMailsParams<Long> params) {
            super(context, MailThreadRepresentation.class, params);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<MailThreadRepresentation, Long> request(Dao<MailThreadRepresentation, Long> dao) throws SQLException {
            // Sorted by date in descending order, so offset 0 starts at the folder's newest
            // thread.
            QueryBuilder<MailThreadRepresentation, Long> page = dao.queryBuilder().orderBy(MailThreadRepresentation.COL_NAME_DATE, false);
            // A limit of zero or less reads every matching row, and the offset is skipped as well.
            // Example: limit 20 with offset 20 reads rows 21 to 40.
            if (getParams().getLimit() > 0) {
                page.limit((long) getParams().getLimit()).offset((long) getParams().getOffset());
            }
            // Filters only by account and folder, both bound through SelectArg; unlike the
            // thread-message read, no folder ids are excluded, because the folder id itself picks
            // the rows.
            page.where().eq(MailThreadRepresentation.COL_NAME_ACCOUNT, new SelectArg(getParams().getAccount()))
                    .and().eq(MailThreadRepresentation.COL_NAME_FOLDER, new SelectArg(getParams().getContainerId()));
            return AsyncDbHandler.CommonResponse.list(page.query());
        }
    }
}
