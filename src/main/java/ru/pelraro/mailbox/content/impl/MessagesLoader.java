/*
 * Supplies the three loaders that the base entity manager hands out for a folder's message list,
 * keyed by folder id: a cache read, a refresh and a paged fetch. Each loader adds a pending folder
 * access check on that id before it loads. The cache loader answers at once from the mail headers
 * cache. Refresh and get-more pair a local LoadMails database command with a server sync command
 * built through CommandFactory, and both take their total count from the folder's message count.
 * They differ in what runs after the sync and in the analytics event they send.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.CommandFactory;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.CompletedCommandTask;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.LoadMails;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MessagesLoader")
class MessagesLoader extends BaseEntityManager<MailMessage, Long> {

    private static final Log LOG = Log.getLog(MessagesLoader.class);
    /**
     * Application context taken from the data manager; used to build the local and server
     * commands.
     */
    private Context mContext;

    MessagesLoader(CommonDataManager dataManager) {
        super(dataManager);
        mContext = dataManager.getApplicationContext();
    }

    @Override
    public EntityManager.EntityLoader<CommandTask<List<MailMessage>>, ?> getFromCache(Long id) throws AccessibilityException {
        // The query parameter is the folder id, and mLimit caps how many headers are read from the
        // cache.
        return new FromCacheLoader<Long, MailMessage, FromCacheLoader<Long, MailMessage, ?>>(mContext, getDataManager(), id) {
            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker pendingAccessChecker) {
                return pendingAccessChecker.addPendingFolderAccessCheck(mQueryParam);
            }

            @Override
            protected CommandTask<List<MailMessage>> loadInternal() {
                // The headers are copied into a new list and wrapped in an already completed task,
                // so callers get the result without any asynchronous step.
                return new CompletedCommandTask<>(new ArrayList<>(mManager.getCache().getMailHeadersCache().getAll(this.mQueryParam, mLimit)));
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> refresh(Long id) {
        return new RefreshLoader<Long, MailMessage>(mContext, getDataManager(), id) {

            @Override
            protected int countOfInternal() {
                return getTotalCount(getAccessCallBackHolder(), this.mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, AsyncCommand<?, ?> cmd) {
                // After a refresh sync, prefetch runs for the folder that was refreshed,
                // identified by the params' container id.
                getDataManager().prefetchOnCheckNew(params.getContainerId());
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                final SyncMessagesCommand cmd = CommandFactory.from(MessagesLoader.this.mContext).withInitiator(requestInitiator)
                        .createLoadMailsCommand(params);
                Context context = getContext();
                Map<String, String> eventArgs = new LinkedHashMap<>();
                eventArgs.put("Event", "ServerRequest_Update");
                // The event is tracked only when the context is not AnalyticsAware;
                // "ServerRequest_Update" marks a refresh, and get-more sends
                // "ServerRequest_GetMore" under the same event name.
                if (!(context instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(context).trackEvent("MessageList_Event", eventArgs);
                }
                return cmd;
            }

            @Override
            DatabaseCommandUtils<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadMails(MessagesLoader.this.mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker pendingAccessChecker) {
                return pendingAccessChecker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    @Override
    public EntityManager.EntityLoader<Void, ?> getMore(Long id, int offset) {
        return new GetMoreLoader<Long, MailMessage>(mContext, getDataManager(), id, offset) {

            @Override
            protected int countOfInternal() {
                return getTotalCount(getAccessCallBackHolder(), this.mQueryParam);
            }

            @Override
            void onSyncCompleted(LoadMailsParams<Long> params, AsyncCommand<?, ?> cmd) {
                // Unlike refresh, get-more does no prefetch; it notifies observers of the
                // account's message URI so that lists bound to it reload.
                getDataManager().notifyResourceChanged(MailMessage.getContentUri(params.getAccount()));
            }

            @Override
            @Analytics
            SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
                final SyncMessagesCommand cmd = CommandFactory.from(MessagesLoader.this.mContext).withInitiator(requestInitiator)
                        .createLoadMailsCommand(params);
                Context context = getContext();
                Map<String, String> eventArgs = new LinkedHashMap<>();
                eventArgs.put("Event", "ServerRequest_GetMore");
                if (!(context instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(context).trackEvent("MessageList_Event", eventArgs);
                }
                return cmd;
            }

            @Override
            DatabaseCommandUtils<LoadMailsParams<Long>, MailMessage, Integer> createLocalCmd(LoadMailsParams<Long> params) {
                return new LoadMails(MessagesLoader.this.mContext, params);
            }

            @Override
            protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker pendingAccessChecker) {
                return pendingAccessChecker.addPendingFolderAccessCheck(mQueryParam);
            }
        };
    }

    /**
     * Returns -1 when the data manager finds no folder for the id, and otherwise the folder's
     * stored message count; a folder holding 250 messages gives 250.
     */
    private int getTotalCount(AccessCallBackHolder errorCallBack, Long folderId) {
        MailBoxFolder folder = getDataManager().getFolder(errorCallBack, folderId);
        int totalCount = -1;
        if (folder != null) {
            totalCount = folder.getMessagesCount();
        }
        return totalCount;
    }

}
