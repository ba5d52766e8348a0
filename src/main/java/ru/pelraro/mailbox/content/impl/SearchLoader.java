/*
 * Supplies cache, refresh and get-more loaders for search results, keyed by a MailboxSearch. The
 * cache loader turns the search into an IndexQuery for the current login, excludes locked folders
 * and gives an empty list when the search has no conditions of its own. Refresh and get-more run a
 * local SearchLocalCommand and a server search command. Their completion handlers write the loaded
 * and server counts back into the MailboxSearch, stop the performance traces started when the
 * commands were made, and notify observers of the account's message URI. getTotalCount then
 * derives the list size from those counts.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.CommandFactory;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.SingleCommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.CompletedCommandTask;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MailsSyncCommand;
import ru.pelraro.mailbox.cmd.SearchIndexQueryVisitor;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.server.AuthorizedSyncCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CompoundLoadCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.Query;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SearchLoader")
class SearchLoader extends BaseEntityManager<MailMessage, MailboxSearch> {
    private static final Log LOG = Log.getLog(SearchLoader.class);

    SearchLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    private final Context mContext;

    @Override
    public EntityManager.EntityLoader<CommandTask<List<MailMessage>>, ?> getFromCache(MailboxSearch search) throws AccessibilityException {
        return new FromCacheLoader<MailboxSearch, MailMessage, FromCacheLoader<MailboxSearch, MailMessage, ?>>(mContext, getDataManager(), search) {
            @Override
            protected CommandTask<List<MailMessage>> loadInternal() throws AccessibilityException {
                String account = getMailboxContext().getProfile().getLogin();
                IndexQuery.Builder queryBuilder = mQueryParam.acceptVisitor(new SearchIndexQueryVisitor(account)).getBuilder();
                // Checked before the limit and folder exclusions are added, so only the search's
                // own conditions decide it.
                boolean configured = isQueryConfigured(queryBuilder.build());
                appendRestrictedFolderParams(queryBuilder);
                IndexQuery indexQuery = queryBuilder.limit(mLimit).build();
                // A query without its own conditions yields an empty list instead of querying the
                // cache; the folder exclusions are not conditions of its own.
                Collection<MailMessage> items = configured ?
                        mManager.getCache().getMailHeadersCache().query(indexQuery) : Collections.<MailMessage>emptyList();
                return new CompletedCommandTask<>(items);
            }

            private void appendRestrictedFolderParams(IndexQuery.Builder queryBuilder) throws AccessibilityException {
                // An AccessibilityException from reading the folders propagates out of
                // loadInternal.
                List<MailBoxFolder> folders = getDataManager().getRealFolders(getAccessCallBackHolder());
                MailboxContext context = getDataManager().getMailboxContext();
                for (MailBoxFolder folder : folders) {
                    FolderLogin folderLogin = context.getFolderLogin(folder.getId());
                    // A restricted folder is excluded unless a folder login exists for it with the
                    // password the user unlocked it with.
                    if (folder.isAccessRestricted() && (folderLogin == null || TextUtils.isEmpty(folderLogin.getPassword()))) {
                        queryBuilder.andNot(CacheIndexField.FOLDER, folder.getId());
                    }
                }
            }

            // true when the query has search conditions beyond the default ones
            private boolean isQueryConfigured(Query<IndexField<?, ?>> indexQuery) {
                // With one AND parameter and nothing else the query counts as unconfigured; a
                // second AND parameter, any OR or OR-NOT parameter, or a second AND-NOT parameter
                // makes it configured.
                return indexQuery.getAndParams().size() > 1
                        || indexQuery.getOrParams().size() > 0
                        || indexQuery.getOrNotParams().size() > 0
                        || indexQuery.getAndNotParams().size() > 1;
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(MailboxSearch search) {
        return new RefreshLoader<MailboxSearch, MailMessage>(mContext, getDataManager(), search) {

            @Override
            public int countOfInternal() {
                return getTotalCount(this.mQueryParam);
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result) {
                // The raw cast assumes the local command's result is an
                // AsyncDbHandler.CommonResponse.
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse) result);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, AsyncCommand<?, ?> cmd) {
                syncCmdCompleted(params, cmd);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator requestInitiator) {
                // The server trace started here is stopped in syncCmdCompleted, and the local
                // trace started in createLocalCmd is stopped in localSearchCompleted.
                PerformanceMonitor.getInstance(getContext()).getSearchServerTrace().start();
                return CommandFactory.from(SearchLoader.this.mContext).withInitiator(requestInitiator).createSearchCommand(params);
            }

            @Override
            DatabaseCommandUtils<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> params) {
                PerformanceMonitor.getInstance(getContext()).getSearchLocalTrace().start();
                return new SearchLocalCommand(SearchLoader.this.mContext, params);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(MailboxSearch query, int offset) {
        // Get-more uses SearchGetMoreLoader, whose local results reach localSearchCompleted only
        // through its single-command listener.
        return new SearchGetMoreLoader(mContext, getDataManager(), query, offset) {
            @Override
            public int countOfInternal() {
                int totalCount = getTotalCount(this.mQueryParam);
                SearchLoader.LOG.d("total count : " + totalCount);
                return totalCount;
            }

            @Override
            <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result) {
                localSearchCompleted(params, (AsyncDbHandler.CommonResponse) result);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<MailboxSearch> params, AsyncCommand<?, ?> cmd) {
                syncCmdCompleted(params, cmd);
            }

            @Override
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<MailboxSearch> params, RequestInitiator requestInitiator) {
                PerformanceMonitor.getInstance(getContext()).getSearchServerTrace().start();
                return CommandFactory.from(SearchLoader.this.mContext).withInitiator(requestInitiator).createSearchCommand(params);
            }

            @Override
            DatabaseCommandUtils<LoadMailsParams<MailboxSearch>, MailMessage, Integer> createLocalCmd(LoadMailsParams<MailboxSearch> params) {
                PerformanceMonitor.getInstance(getContext()).getSearchLocalTrace().start();
                return new SearchLocalCommand(SearchLoader.this.mContext, params);
            }
        };
    }

    private void syncCmdCompleted(LoadMailsParams<MailboxSearch> params, AsyncCommand<?, ?> cmd) {
        if (cmd.getResult() instanceof CommandStatus.OK) {
            // The first item of the sync plan is read as the updated search, and its server count
            // is copied into the search held by params.
            MailboxSearch mailboxSearch = (MailboxSearch) (((MailsSyncCommand.SyncPlanData) ((CommandStatus.OK) cmd.getResult()).getData()).getItems().get(0));
            params.getContainerId().setServerItemsCount(mailboxSearch.getServerItemsCount());
            new SearchResultAnalytic(mailboxSearch).send(mContext);
        } else {
            // A non-OK result is only logged; the trace is still stopped and observers still
            // notified.
            LOG.d("cmd : " + cmd + " reuslt : " + cmd.getResult());
        }
        PerformanceMonitor.getInstance(mContext).getSearchServerTrace().stop();
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    private void localSearchCompleted(LoadMailsParams<MailboxSearch> params, AsyncDbHandler.CommonResponse<MailMessage, Integer> response) {
        // A failed local response leaves the loaded count unchanged.
        if (!response.isFailed()) {
            params.getContainerId().setLoadedItemsCount(response.getCount());
        }
        PerformanceMonitor.getInstance(mContext).getSearchLocalTrace().stop();
        getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
    }

    /**
     * With server count 0 and 30 loaded this returns 40; with 0 loaded it returns 0; once the
     * server count is 57 it returns 57 whatever was loaded.
     */
    public int getTotalCount(MailboxSearch search) {
        // no server count yet: report more than loaded locally so that more can be requested
        if (search.getServerItemsCount() == 0 && search.getLoadedItemsCount() > 0) {
            return search.getLoadedItemsCount() + 10;
        }
        return search.getServerItemsCount();
    }

    /**
     * Sends a "Search_Result" analytics event describing the search's filters and whether it found
     * anything.
     */
    private static class SearchResultAnalytic extends SearchAnalyticBase {

        private final MailboxSearch mMailboxSearch;

        public SearchResultAnalytic(MailboxSearch mailboxSearch) {
            mMailboxSearch = mailboxSearch;
        }

        @Override
        protected MailboxSearch getMailboxSearch() {
            return mMailboxSearch;
        }

        @Analytics
        public void send(Context context) {
            Map<String, String> localArgs = new LinkedHashMap<>();
            localArgs.put("result", String.valueOf(hasResult()));
            localArgs.put("tab", String.valueOf(getTab()));
            localArgs.put("unread", String.valueOf(getUnread()));
            localArgs.put("attach", String.valueOf(getAttach()));
            localArgs.put("date", String.valueOf(getDate()));
            localArgs.put("folder", String.valueOf(getFolder()));
            localArgs.put("category", String.valueOf(getCategory()));
            // As with the other analytics calls here, nothing is tracked when the context is
            // AnalyticsAware.
            if (!(context instanceof AnalyticsAware)) {
                AnalyticsTracker.from(context).trackEvent("Search_Result", localArgs);
            }
        }
    }

    /**
     * Fetches the next page of search results from the given offset by running a local database
     * command and an authorized server sync as one compound request.
     */
    static abstract class SearchGetMoreLoader extends AsyncLoader<MailboxSearch, MailMessage, SearchGetMoreLoader> {

        private final int mOffset;

        public SearchGetMoreLoader(Context context, CommonDataManager dataManager, MailboxSearch query, int offset) {
            super(context, dataManager, query);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {

            final MailboxProfile profile = getMailboxContext().getProfile();

            LoadMailsParams<MailboxSearch> params = new LoadMailsParams<MailboxSearch>(getMailboxContext(),
                    mQueryParam, mOffset, mLimit);
            // The server command is wrapped so it runs with the mailbox's authorization; the same
            // wrapper is passed to the auth completed listener.
            AuthorizedSyncCommand syncCmd = new AuthorizedSyncCommand<>(getContext(),
                    getMailboxContext(), createSyncCmd(params, mRequestInitiator));

            CompoundLoadCommand compoundCmd = new CompoundLoadCommand(createLocalCmd(params), syncCmd);

            // The sync outcome goes to the listener from createAuthCompletedListener; the
            // single-command listener forwards only a local database result that was neither
            // cancelled nor failed.
            mManager.submitRequest(compoundCmd, createAuthCompletedListener(profile, syncCmd, params), new SingleCommandCompleteListener() {
                @Override
                public <T> void onSingleComplete(AsyncCommand<?, T> cmd, T result) {
                    if (!cmd.isCancelled() && cmd instanceof DatabaseCommandUtils) {
                        if (!((AsyncDbHandler.CommonResponse) result).isFailed()) {
                            onLocalCmdCompleted(params, result);
                        }
                    }
                }
            });

            // Nothing is returned directly; results arrive through the listeners and the resource
            // change notifications.
            return null;
        }

        /**
         * Called with the successful local result of this page's request.
         */
        abstract <V> void onLocalCmdCompleted(LoadMailsParams<MailboxSearch> params, V result);
    }

}
