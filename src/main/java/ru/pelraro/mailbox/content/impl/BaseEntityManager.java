/*
 * Provides the shared base for entity managers and the loader builders they hand out. A loader is
 * configured through chained setters, and its load() runs access checks before the subclass's
 * loadInternal(). The asynchronous loaders build a local command and a server sync command from
 * LoadMailsParams and submit them through CommonDataManager. The submit uses a listener that turns
 * the sync status into OnCompleteListener and HeaderEventListener callbacks and then calls
 * onSyncCompleted. RefreshLoader always starts at offset 0 and can react to the local result,
 * GetMoreLoader starts at a given offset, and FromCacheLoader counts by waiting on its loaded
 * task.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MailsSyncCommand;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.RemoveAllOnCountCmd;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.SingleCommandCompleteListener;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandWrapper;
import ru.pelraro.mailbox.cmd.server.ServerCommandGroup;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logLevel = Level.D, logTag = "BaseEntityManager")
abstract class BaseEntityManager<T extends MailListItem<?>, ID> implements EntityManager<T, ID> {
    private static final Log LOG = Log.getLog(BaseEntityManager.class);

    /**
     * Page size used by every AsyncLoader until limit() is given a positive value.
     */
    public static final int LIMIT_FOR_ONE_PAGE = 60;

    static final int ABSENT_CONTAINER = -1;
    /**
     * Set once in the constructor and exposed to subclasses through getDataManager().
     */
    private final CommonDataManager mDataManager;

    BaseEntityManager(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    CommonDataManager getDataManager() {
        return mDataManager;
    }

    /**
     * Reloads the first page: the local command and the wrapped server sync command are submitted
     * together as one ServerCommandGroup, and subclasses may react to the local result through
     * onLocalCmdCompleted.
     */
    static abstract class RefreshLoader<ID, T> extends AsyncLoader<ID, T, RefreshLoader<ID, T>> {

        RefreshLoader(Context context, CommonDataManager manager, ID params) {
            super(context, manager, params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Void loadInternal() {
            MailboxProfile profile = getMailboxContext().getProfile();
            DefaultDataManagerImpl.OnAuthCommandCompletedWithListener authListener;
            // The offset is fixed at 0, so a refresh always starts from the top; the known-user
            // flag and the counter-reset flag are passed only here, while GetMoreLoader uses the
            // shorter constructor.
            LoadMailsParams<ID> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, 0, mLimit, isUserKnown(), mResetNewEmailsCounter);
            SyncMailItemsCommand<?, ?, ?> syncCmd = createSyncCmd(params, mRequestInitiator);
            // The sync command is wrapped before it joins the group; getResult unwraps
            // ServerCommandWrapper again to find the sync status.
            final ServerCommandWrapper syncServerCmd = new ServerCommandWrapper(getContext(), getMailboxContext(), syncCmd);
            final CommandGroup cancelable = new ServerCommandGroup(createLocalCmd(params), syncServerCmd);
            // The auth listener receives the wrapper, so onSyncCompleted is later given the
            // wrapper rather than the bare sync command.
            authListener = createAuthCompletedListener(profile, syncServerCmd, params);

            LOG.d("getMore, cmd = " + cancelable + " context = " + profile);
            // The extra listener is told about each command of the group as it finishes, not just
            // the group as a whole.
            mManager.submitRequest(cancelable, authListener, new SingleCommandCompleteListener() {
                @Override
                public <T> void onSingleComplete(AsyncCommand<?, T> completedCmd, T response) {
                    // Both the single command and the whole group must still be live, so a
                    // cancelled refresh never reaches onLocalCmdCompleted.
                    if (!completedCmd.isCancelled() && !cancelable.isCancelled()) {
                        if (completedCmd instanceof DatabaseCommandUtils) {
                            // Only a CommonResponse that is not marked failed is forwarded; any
                            // other response type is dropped.
                            if (response instanceof AsyncDbHandler.CommonResponse && !((AsyncDbHandler.CommonResponse) response).isFailed()) {
                                onLocalCmdCompleted(params, response);
                            }
                        }
                    }
                }
            });
            return null;
        }

        /**
         * A null initiator, or any value other than STANDARD or MANUAL, counts as not known.
         */
        private boolean isUserKnown() {
            return getRequestInitiator() == RequestInitiator.STANDARD ||
                    getRequestInitiator() == RequestInitiator.MANUAL;
        }

        <R> void onLocalCmdCompleted(LoadMailsParams<ID> params, R data) {
        }
    }

    /**
     * Loads a further page starting at mOffset; the local and sync commands are combined in a
     * RemoveAllOnCountCmd instead of a server group, and no per-command listener is attached.
     */
    static abstract class GetMoreLoader<ID, T> extends AsyncLoader<ID, T, GetMoreLoader<ID, T>> {
        private final int mOffset;

        GetMoreLoader(Context context, CommonDataManager manager, ID params, int offset) {
            super(context, manager, params);
            mOffset = offset;
        }

        @Override
        protected Void loadInternal() {
            MailboxProfile profile = getMailboxContext().getProfile();
            LoadMailsParams<ID> params = new LoadMailsParams<>(getMailboxContext(), mQueryParam, mOffset, mLimit);
            SyncMailItemsCommand<?, ?, ?> syncServerCmd = createSyncCmd(params, mRequestInitiator);
            // Unlike RefreshLoader, the sync command is not wrapped in ServerCommandWrapper, so
            // the auth listener and onSyncCompleted get the bare command.
            RemoveAllOnCountCmd cancelable = new RemoveAllOnCountCmd(mManager.getApplicationContext(), getMailboxContext(), createLocalCmd(params), syncServerCmd);
            DefaultDataManagerImpl.OnAuthCommandCompletedWithListener authListener = createAuthCompletedListener(profile, syncServerCmd, params);
            mManager.submitRequest(cancelable, authListener);
            return null;
        }


    }

    /**
     * Adds the shared completion handling for server-backed loads; loadInternal returns nothing
     * and results arrive only through callbacks.
     */
    static abstract class AsyncLoader<ID, T, B extends AsyncLoader<ID, T, ?>> extends BaseLoader<ID, Void, B> {

        public AsyncLoader(Context context, CommonDataManager manager, ID params) {
            super(context, manager, params);
            // Overrides BaseLoader's default of 0, so a loader whose limit() is never called still
            // requests one full page.
            mLimit = LIMIT_FOR_ONE_PAGE;
        }

        @SuppressWarnings("unchecked")
        @Override
        public B limit(int limit) {
            // Zero or negative values fall back to the page size: limit(0) and limit(-5) both give
            // 60, while limit(20) stays 20.
            if (limit <= 0) {
                limit = LIMIT_FOR_ONE_PAGE;
            }
            return (B) super.limit(limit);
        }

        abstract SyncMailItemsCommand<?, ?, ?> createSyncCmd(LoadMailsParams<ID> params, RequestInitiator requestInitiator);

        abstract void onSyncCompleted(LoadMailsParams<ID> params, AsyncCommand<?, ?> command);

        abstract AsyncCommand<?, ?> createLocalCmd(LoadMailsParams<ID> params);

        /**
         * Builds two layers. An inner listener reports the status to the UI callbacks. An
         * auth-aware outer listener calls super first and then, unless the command was cancelled,
         * calls onSyncCompleted with the sync command rather than the completed group.
         */
        DefaultDataManagerImpl.OnAuthCommandCompletedWithListener createAuthCompletedListener(final MailboxProfile profile, final AsyncCommand<?, ?> syncCmd, final LoadMailsParams<ID> params) {
            final CommandCompleteListener commandCompleteListener = new CommandCompleteListener() {

                @Override
                public void onCommandComplete(AsyncCommand command) {
                    CommandStatus<?> status = getResult(command);

                    // NOT_MODIFIED is excluded explicitly, so an unchanged result is reported
                    // through onError with HeaderEventError.NOT_MODIFIED, not through onSuccess.
                    final boolean success = status instanceof CommandStatus.OK &&
                            !(status instanceof CommandStatus.NOT_MODIFIED);

                    // The plain completion callback fires on every outcome, and it fires before
                    // the header callback.
                    DataManager.Callback<DataManager.OnCompleteListener> cmdCompleteListener = getCmdCompleteListener();
                    if (cmdCompleteListener != null) {
                        cmdCompleteListener.handle(new DataManager.Call<DataManager.OnCompleteListener>() {
                            @Override
                            public void call(DataManager.OnCompleteListener listener) {
                                listener.onCompleted();
                            }
                        });

                    }

                    DataManager.Callback<DataManager.HeaderEventListener> completeCallback = getCompleteCallback();
                    if (completeCallback != null) {
                        if (success) {
                            // A successful sync status is expected to carry SyncPlanData; its
                            // check-new count is read here, before the callback runs.
                            final long checkNewCount = ((MailsSyncCommand.SyncPlanData) status.getData()).getCheckNewCount();
                            completeCallback.handle(new DataManager.Call<DataManager.HeaderEventListener>() {
                                @Override
                                public void call(DataManager.HeaderEventListener listener) {
                                    listener.onSuccess(checkNewCount);
                                }
                            });
                        } else {
                            final HeaderEventError error = getEntityManagerError(status);
                            // Connectivity is sampled once here so the listener can tell a failed
                            // sync on a connected device from one without a connection.
                            final boolean hasConnection = NetworkUtils.hasInternetConnection(getContext());
                            completeCallback.handle(new DataManager.Call<DataManager.HeaderEventListener>() {
                                @Override
                                public void call(DataManager.HeaderEventListener listener) {
                                    listener.onError(error, hasConnection);
                                }
                            });
                        }
                    }
                }
            };

            return new DefaultDataManagerImpl.OnAuthCommandCompletedWithListener(getAccessCallBackHolder(), profile, mManager, commandCompleteListener) {

                @Override
                public void onCommandComplete(AsyncCommand command) {
                    super.onCommandComplete(command);
                    LOG.d("getMore onCommandComplete, command.isCancelled() = " + command.isCancelled());
                    if (!command.isCancelled()) {
                        onSyncCompleted(params, syncCmd);
                    }
                }
            };
        }

        /**
         * Picks the status that describes the sync: CANCELLED for a cancelled command; for a
         * group, the status of the first SyncMailItemsCommand found, after unwrapping
         * ServerCommandWrapper; otherwise the command's own result. A group holding no sync
         * command yields null, which later becomes HeaderEventError.NULL.
         */
        @SuppressWarnings("unchecked")
        private CommandStatus<?> getResult(AsyncCommand command) {
            CommandStatus<?> status = null;
            if (command.isCancelled()) {
                status = new CommandStatus.CANCELLED();
            } else if (command instanceof CommandGroup) {
                Set<Map.Entry<AsyncCommand<?, ?>, CommandStatus<?>>> statuses = ((CommandGroup) command).getStatuses().entrySet();
                for (Map.Entry<AsyncCommand<?, ?>, CommandStatus<?>> it : statuses) {
                    AsyncCommand<?, ?> cmd = it.getKey();
                    if (cmd instanceof ServerCommandWrapper) {
                        cmd = ((ServerCommandWrapper) cmd).getWrappedCommand();
                    }

                    if (cmd instanceof SyncMailItemsCommand) {
                        return it.getValue();
                    }
                }
            } else {
                status = (CommandStatus<?>) command.getResult();
            }
            return status;
        }

        /**
         * Maps a non-success status to its error code by testing types in sequence; the first
         * match wins, so a status that is an instance of several listed types gets the earliest
         * one, and a status matching none gives UNDEFINED.
         */
        @NonNull
        private HeaderEventError getEntityManagerError(CommandStatus<?> status) {
            return (status == null) ?
                    HeaderEventError.NULL :
                    (status instanceof CommandStatus.CANCELLED) ?
                            HeaderEventError.CANCELED :
                            (status instanceof CommandStatus.NOT_MODIFIED) ?
                                    HeaderEventError.NOT_MODIFIED :
                                    (status instanceof CommandStatus.NOT_EXECUTED) ?
                                            HeaderEventError.NO_EXECUTED :
                                            (status instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) ?
                                                    HeaderEventError.ERROR_FOLDER_NOT_EXIST :
                                                    (status instanceof CommandStatus.FOLDER_ACCESS_DENIED) ?
                                                            HeaderEventError.FOLDER_ACCESS_DENIED :
                                                            (status instanceof MailCommandStatus.IMAP_ACTIVATION_NOT_READY) ?
                                                                    HeaderEventError.IMAP_ACTIVATION_NOT_READY :
                                                                    (status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) ?
                                                                            HeaderEventError.ERROR_RETRY_LIMIT_EXCEEDED :
                                                                            (status instanceof CommandStatus.ERROR) ?
                                                                                    HeaderEventError.ERROR :
                                                                                    HeaderEventError.UNDEFINED;
        }

    }

    /**
     * Builder state shared by all loaders; each setter stores its value and returns this cast to
     * the concrete builder type T, so chained calls keep the subclass methods.
     */
    public static abstract class BaseLoader<ID, R, T extends BaseLoader<ID, R, ?>> extends ActionBuilderImpl<T> implements EntityLoader<R, T> {
        /**
         * Defaults to 0 here; AsyncLoader raises it to the page size.
         */
        int mLimit;
        CommonDataManager mManager;
        final ID mQueryParam;
        RequestInitiator mRequestInitiator;
        boolean mResetNewEmailsCounter;
        DataManager.Callback<DataManager.HeaderEventListener> mCallback;

        BaseLoader(Context context, CommonDataManager manager, ID params) {
            super(context, manager);
            mQueryParam = params;
            mManager = manager;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T limit(int limit) {
            mLimit = limit;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T requestInitiator(RequestInitiator requestInitiator) {
            mRequestInitiator = requestInitiator;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T resetNewEmailsCounter(boolean resetNewEmailsCounter) {
            mResetNewEmailsCounter = resetNewEmailsCounter;
            return (T) this;
        }

        @Override
        public RequestInitiator getRequestInitiator() {
            return mRequestInitiator;
        }

        /**
         * Runs the base access checks plus any added through addLoadAccessChecking; if the checks
         * throw, loadInternal is never reached.
         */
        @Override
        public final R load() throws AccessibilityException {
            addLoadAccessChecking(getAccessChecker()).
                    executeChecks();
            return loadInternal();
        }

        /**
         * Runs only the base checks, so checks added through addLoadAccessChecking do not apply to
         * counting.
         */
        @Override
        public final int countOf() throws AccessibilityException {
            getAccessChecker().executeChecks();
            return countOfInternal();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T withCompleteCallback(DataManager.Callback<DataManager.HeaderEventListener> callback) {
            mCallback = callback;
            return (T) this;
        }

        @Nullable
        protected DataManager.Callback<DataManager.HeaderEventListener> getCompleteCallback() {
            return mCallback;
        }

        /**
         * Hook for subclasses to add checks that apply to load() only; the default adds none and
         * returns the same checker.
         */
        protected PendingAccessChecker addLoadAccessChecking(PendingAccessChecker checker) {
            return checker;
        }

        protected abstract R loadInternal() throws AccessibilityException;

        protected abstract int countOfInternal() throws AccessibilityException;
    }

    /**
     * Loader whose result is a CommandTask producing a list; it counts by running the load itself.
     */
    static abstract class FromCacheLoader<ID, R, T extends BaseLoader<ID, CommandTask<List<R>>, ?>>
            extends BaseLoader<ID, CommandTask<List<R>>, T> {

        FromCacheLoader(Context context, CommonDataManager manager, ID params) {
            super(context, manager, params);
        }

        @Override
        protected int countOfInternal() throws AccessibilityException {
            int countFromCache = 0;
            try {
                // Calls loadInternal directly, bypassing the extra load checks, then blocks on
                // get() until the task finishes; the count is the size of the list.
                countFromCache = loadInternal().get().size();
            } catch (InterruptedException | ExecutionException ignored) {
            }
            // An interrupt or a failed task leaves the count at 0, which looks the same as an
            // empty result.
            return countFromCache;
        }

    }
}
