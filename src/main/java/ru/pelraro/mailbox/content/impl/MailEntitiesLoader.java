/*
 * Loads a folder's mixed list of mail items, keyed by folder id, for the entity manager.
 * getFromCache reads only the local database through LoadMailEntities. refresh and getMore each
 * build a loader that supplies a server sync command from CommandFactory and a local read through
 * LoadMailEntities, plus a post-sync step: refresh prefetches, getMore notifies the account's
 * message URI. LoadMailEntities picks a thread or message query from the account's thread setting,
 * adds meta threads in the inbox, sorts newest first and trims to the limit.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.pelraro.CommandFactory;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.LoadMails;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * Loads a folder's mixed list, keyed by folder id: its threads when threads are on, else its
 * messages, and in the inbox the account's meta threads among them, newest first. Refresh and
 * getMore sync the folder with the server.
 */
class MailEntitiesLoader extends BaseEntityManager<MailListItem<?>, Long> {

    /**
     * Application context taken from the data manager and handed to every loader and command built
     * here.
     */
    private final Context mContext;

    MailEntitiesLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<CommandTask<List<MailListItem<?>>>, ?> getFromCache(Long id) {
        // Cache loader: reads the local database only, with no server call.
        return new FromCacheLoader<Long, MailListItem<?>, FromCacheLoader<Long, MailListItem<?>, ?>>(mContext, getDataManager(), id) {
            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                // Every loader here registers the same pending-access check, keyed on the folder
                // id.
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            protected CommandTask<List<MailListItem<?>>> loadInternal() {
                // The first page only: offset 0, up to mLimit items.
                return mManager.submitRequest(new LoadMailEntities(mContext, new LoadMailsParams<>(getMailboxContext(), mQueryParam, 0, mLimit)));
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long id) {
        return new RefreshLoader<Long, MailListItem<?>>(mContext, getDataManager(), id) {
            @Override
            protected int countOfInternal() {
                // The total count comes from ThreadsLoader for this folder id, as in getMore.
                return ThreadsLoader.getTotalCount(getDataManager(), getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, AsyncCommand<?, ?> cmd) {
                // After a refresh sync, the data manager prefetches for the synced folder.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                // The server side uses the same load-mails command whether threads are on or off.
                return CommandFactory.from(mContext).withInitiator(requestInitiator).createLoadMailsCommand(params);
            }

            @Override
            AsyncCommand<?, ?> createLocalCmd(LoadMailsParams<Long> params) {
                // The local read reuses LoadMailEntities, so refreshed pages include meta threads
                // too.
                return new LoadMailEntities(mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(Long id, int offset) {
        return new GetMoreLoader<Long, MailListItem<?>>(mContext, getDataManager(), id, offset) {
            @Override
            protected int countOfInternal() {
                return ThreadsLoader.getTotalCount(getDataManager(), getAccessCallBackHolder(), mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, AsyncCommand<?, ?> cmd) {
                // After loading more, it notifies the account's message content URI instead of
                // prefetching.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                return CommandFactory.from(mContext).withInitiator(requestInitiator).createLoadMailsCommand(params);
            }

            @Override
            AsyncCommand<?, ?> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadMailEntities(mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
                return checker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    /**
     * Picks the date getter by concrete type. Any item that is neither a MailMessage nor a
     * MailThreadRepresentation is cast to MetaThread, so another subtype would throw
     * ClassCastException.
     */
    private static long dateOf(MailListItem<?> item) {
        return item instanceof MailMessage ? ((MailMessage) item).getDate()
                : item instanceof MailThreadRepresentation ? ((MailThreadRepresentation) item).getDate() : ((MetaThread) item).getDate();
    }

    /**
     * Reads a page of the folder's mixed list: threads or messages, with the meta threads in the
     * inbox, newest first.
     */
    static class LoadMailEntities extends AsyncCommand<LoadMailsParams<Long>, List<MailListItem<?>>> {
        private final Context mContext;

        LoadMailEntities(Context context, LoadMailsParams<Long> params) {
            super(params);
            mContext = context;
        }

        @Override
        protected List<MailListItem<?>> onExecute(CommandContext context) {
            LoadMailsParams<Long> params = getParams();
            List<MailListItem<?>> items = new ArrayList<>();
            // The account's thread setting selects the query: thread representations when on,
            // plain messages when off.
            DatabaseCommandUtils<LoadMailsParams<Long>, ?, ?> command = ThreadPreferenceActivity.isThreadsEnabled(mContext, params.getAccount())
                    ? new ThreadsLoader.LoadThreadRepresentations(mContext, params) : new LoadMails(mContext, params);
            try {
                // Blocks on the future, so the inner query finishes before this command goes on.
                AsyncDbHandler.CommonResponse<?, ?> response = command.execute(context).get();
                // A missing or failed response yields null, not an empty list.
                if (response == null || response.isFailed()) {
                    return null;
                }
                for (Object row : response.getList()) {
                    // Rows from either query are cast one by one into the common item type.
                    items.add((MailListItem<?>) row);
                }
                // Meta threads join the list only in the inbox.
                if (params.getContainerId() == MailBoxFolder.FOLDER_ID_INBOX) {
                    SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);
                    Dao<MetaThread, Long> dao = helper.getDao(MetaThread.class);
                    // All of the account's meta threads are read with no offset or limit.
                    // SelectArg binds the account as a query argument.
                    items.addAll(dao.queryBuilder().where().eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(params.getAccount())).query());
                }
            } catch (InterruptedException | ExecutionException | SQLException e) {
                // Any interruption, execution or SQL failure also returns null.
                return null;
            }
            Collections.sort(items, new Comparator<MailListItem<?>>() {
                @Override
                public int compare(MailListItem<?> a, MailListItem<?> b) {
                    // Compares b to a for newest-first order. For example, dates 100, 300 and 200
                    // sort to 300, 200, 100. Equal dates keep their order because Collections.sort
                    // is stable.
                    return Long.compare(dateOf(b), dateOf(a));
                }
            });
            // Trims only when the limit is positive. With a limit of 20 and 25 items, the first 20
            // are copied into a new list that is not backed by items. With a limit of 0, the full
            // list is returned.
            return params.getLimit() > 0 && items.size() > params.getLimit() ? new ArrayList<>(items.subList(0, params.getLimit())) : items;
        }
    }
}
