/*
 * Coordinates the app's mail data around one mutable current context. The constructor registers a
 * content observer and posts the start, which runs InitializationCommand on the database executor
 * to bring in the accounts; onInitialized then selects an account, releases the waiters and calls
 * the queued observers. Lists and counters register through ObserveResourceDelegate with actions
 * that read from caches and hand on a result only when its hash changes, keyed by content URIs
 * that notifyResourceChanged matches as strings. Server requests, loaders and avatar, attachment
 * and address book operations come from the subclass, and commands go through the RequestArbiter.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.MailAccountItem;
import ru.pelraro.fragments.mailbox.MailListHash;
import ru.pelraro.helpers.HelperUpdater;
import ru.pelraro.helpers.threads.ThreadsListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.arbiter.ResultListener;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandHandle;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.ProgressHandler;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.mailbox.cmd.SingleCommandCompleteListener;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.AttachLoadCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.GetUserDataCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.cache.AccountsCache;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.datastructures.HashStorage;

/**
 * The base of the data manager: the current account and folder (the mailbox context), the
 * accounts, the start, the submission of commands and the resource observers that lists register.
 * A resource is named by a content URI; notifyResourceChanged re-runs the observers of it, and so
 * does a change the content resolver reports under the mail database's authority.
 */
@LogConfig(logTag = "CommonDataManager", logLevel = Level.D)
public abstract class CommonDataManager implements DataManager {
    private static final Log LOG = Log.getLog(CommonDataManager.class);
    /**
     * Default shared preferences key for the login of the account selected last; onInitialized
     * reads it to pick the account at the next start.
     */
    private static final String PREF_CURRENT_ACCOUNT = "cur_account_login";
    /**
     * The acceptance time, stored as epoch milliseconds.
     */
    private static final String PREF_PRIVACY_POLICY_ACCEPTANCE_DATE = "privacy_policy_acceptance_date";
    /**
     * Kept as account manager user data; only the string "true", in any case, counts as synced.
     */
    private static final String KEY_PRIVACY_POLICY_SYNCED = "is_synced_account_acceptance_privacy_agreement";
    /**
     * How many of the newest headers prefetchOnCheckNew examines. Only the unread ones among them
     * are fetched, so at most 3 contents are requested.
     */
    private static final int PREFETCH_LIMIT = 3;
    /**
     * How long awaitInitialized blocks a background thread before giving up and returning false.
     */
    private static final long INITIALIZATION_TIMEOUT_SECONDS = 60;

    /**
     * The command that starts the data manager. It tells whether every account of the account
     * manager was taken in.
     */
    public interface DataManagerInitializationCommand {
        boolean getAllAccountsInAccountManager();
    }

    private final Application mApplication;
    private final String mBaseUri;
    /**
     * Every post in this class (the start, context listeners, resource notifications and late
     * initialized observers) goes through this handler, so they all run on the main thread in
     * posting order.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the observers the register*Observer methods create and runs their actions when their
     * keys change.
     */
    private final ObserveResourceDelegate mObserveDelegate = new ObserveResourceDelegate(this);
    /**
     * Copy-on-write, so notifyResourceChanged can iterate while observers are added or removed,
     * including from inside onChanged.
     */
    private final List<ResourceObserver> mObservers = new CopyOnWriteArrayList<>();
    /**
     * A set, so a listener added twice is called once.
     */
    private final Set<ContextChangedListener> mContextListeners = new CopyOnWriteArraySet<>();
    /**
     * Guarded by this. Filled only before the start ends, then drained once by onInitialized.
     */
    private final List<ResultListener<Object>> mInitializedObservers = new ArrayList<>();
    /**
     * Counted down once, in onInitialized, to release threads blocked in awaitInitialized.
     */
    private final CountDownLatch mInitializedLatch = new CountDownLatch(1);
    /**
     * Volatile and replaced as a whole by setAccount, so readers on any thread see either the old
     * context or the new one. It starts with no profile.
     */
    private volatile BaseMailboxContext mMailboxContext = new BaseMailboxContext(null);
    private boolean mInitializationStarted;
    private boolean mInitialized;
    /**
     * The start command's result, kept for observers that register after the start has ended.
     */
    private Object mInitializationResult;

    /**
     * Nothing the subclass overrides is called here: the start runs from the main thread once the
     * subclass is constructed (or at once from awaitInitialized).
     */
    protected CommonDataManager(Application application, String baseUri) {
        mApplication = application;
        mBaseUri = baseUri;
        // The second argument covers every URI below the authority, not just the root. Changes are
        // delivered on the main handler.
        application.getContentResolver().registerContentObserver(Uri.parse("content://" + MailContentProvider.AUTHORITY), true,
                new ContentObserver(mMainHandler) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        // A change reported without a URI cannot be matched to any observer key,
                        // so it is dropped.
                        if (uri != null) {
                            notifyResourceChanged(uri);
                        }
                    }
                });
        // The post runs on the main thread even when the constructor runs elsewhere, so
        // onInitialized and observer delivery stay on one thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                startInitialization();
            }
        });
    }

    /** The application's data manager. */
    public static CommonDataManager from(Context context) {
        return Locator.from(context).locate(CommonDataManager.class);
    }

    @Override
    public Application getApplicationContext() {
        return mApplication;
    }

    /** The mail server's base URI. */
    public String getBaseUri() {
        return mBaseUri;
    }

    public MailCache getCache() {
        return MailCache.from(mApplication);
    }

    /** The cache itself, for removing an account's rows from every table. */
    public MailCache getOriginalCache() {
        return MailCache.from(mApplication);
    }


    private void startInitialization() {
        // The check-and-set under the lock lets only the first caller, either this post or
        // awaitInitialized, submit the command; later calls return at once.
        synchronized (this) {
            if (mInitializationStarted) {
                return;
            }
            mInitializationStarted = true;
        }
        // The result is observed on the main thread, which is where onInitialized must run.
        submitRequest(createInitializationCommand()).observe(Schedulers.mainThread(), new ResultListener<Object>() {
            @Override
            public void onDone(Object result) {
                onInitialized(result);
            }
        });
    }

    /**
     * The start: takes the accounts of the account manager in. A subclass may wrap it; the
     * command it returns must stay a DataManagerInitializationCommand.
     */
    protected AsyncCommand<Void, Object> createInitializationCommand() {
        return new InitializationCommand(mApplication);
    }

    /**
     * On the main thread: selects the account used last (or the first one) unless one is selected
     * already, then tells the waiting observers.
     */
    private void onInitialized(Object result) {
        // An account selected before the start ended, for example through setAccount, is kept
        // rather than overridden.
        if (getMailboxContext().getProfile() == null) {
            // getAccount returns null for a missing preference or a login no longer stored, and
            // the code then falls back to the first account.
            MailboxProfile profile = getAccount(getPreferences().getString(PREF_CURRENT_ACCOUNT, null));
            List<MailboxProfile> accounts = getAccounts();
            if (profile == null && !accounts.isEmpty()) {
                profile = accounts.get(0);
            }
            // With no stored accounts, the context stays without a profile.
            if (profile != null) {
                setAccount(profile);
            }
        }
        List<ResultListener<Object>> observers;
        // The flag, the result and the copy of the queue are set under the same lock
        // addInitializedObserver takes. An observer added concurrently is therefore either in the
        // copy or sees mInitialized and gets posted: never missed, never called twice.
        synchronized (this) {
            mInitialized = true;
            mInitializationResult = result;
            observers = new ArrayList<>(mInitializedObservers);
            mInitializedObservers.clear();
        }
        // Counted down after mInitialized is set, so a released waiter's isInitialized check
        // returns true.
        mInitializedLatch.countDown();
        LOG.d("Initialized: " + result + ", account " + getActiveLogin());
        for (ResultListener<Object> observer : observers) {
            // Called directly, since this already runs on the main thread, unlike the later
            // observers, which postInitialized handles.
            observer.onDone(result);
        }
        // The start loads the server's configuration unless the one kept is less than an hour old.
        checkLoadActualConfiguration(1L, TimeUnit.HOURS, new Callback<LoadActualConfiguration>() {
            @Override
            public void handle(Call<LoadActualConfiguration> call) {
            }
        });
    }

    @Override
    public synchronized boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Starts the data manager if it has not started yet and waits until it has. The start ends on
     * the main thread, so there this only tells whether it has ended.
     */
    @Override
    public boolean awaitInitialized() {
        // Starts the data manager here in case the posted start has not run yet.
        startInitialization();
        // Blocking the main thread would keep onInitialized, which runs there, from ever running,
        // so the main thread only reads the flag.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return isInitialized();
        }
        try {
            // False after 60 seconds without the start ending.
            return mInitializedLatch.await(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS) && isInitialized();
        } catch (InterruptedException e) {
            // Restores the interrupt flag the wait cleared, so the caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The observer hears the start's result on the main thread, at once if it is over. */
    @Override
    public void addInitializedObserver(ResultListener<Object> observer) {
        Object result;
        synchronized (this) {
            if (!mInitialized) {
                mInitializedObservers.add(observer);
                // Queued observers run in onInitialized with the start's result.
                return;
            }
            result = mInitializationResult;
        }
        // Posted rather than called, so the observer never runs inside this call, even on the main
        // thread.
        postInitialized(observer, result);
    }

    @Override
    public void addInitializedListener(final Runnable listener) {
        // Adapts a plain Runnable by ignoring the result.
        addInitializedObserver(new ResultListener<Object>() {
            @Override
            public void onDone(Object result) {
                listener.run();
            }
        });
    }

    private void postInitialized(final ResultListener<Object> observer, final Object result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onDone(result);
            }
        });
    }


    /**
     * The current account and folder. Selecting an account replaces the context, so one taken
     * before keeps the account it had.
     */
    @Override
    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    protected MailboxContext getMailboxContextOrigin() {
        return mMailboxContext;
    }

    /** The current account's login, or null without one. */
    public String getActiveLogin() {
        // Reads the volatile field once, so the profile and its login come from the same context.
        MailboxProfile profile = mMailboxContext.getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public void setFolderId(long folderId) {
        // Changes the current context in place, unlike setAccount, so holders of this context see
        // the new folder as well.
        mMailboxContext.setFolder(folderId);
        notifyContextChanged();
    }

    @Override
    public long getCurrentFolderId() {
        return mMailboxContext.getFolderId();
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        mContextListeners.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextListeners.remove(listener);
    }

    private void notifyContextChanged() {
        // Captured before posting, so listeners receive the context that was current at the change
        // even if another replaces it before the post runs.
        final MailboxContext context = mMailboxContext;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ContextChangedListener listener : mContextListeners) {
                    listener.onContextChanged(context);
                }
            }
        });
    }

    @Override
    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        return getMailboxContext().isFeatureSupported(feature, params);
    }

    @Override
    public <P> boolean isFeatureSupported(String accountName, MailFeature<P> feature, P... params) {
        // An unknown name gives a context with a null profile, for which every feature is
        // unsupported.
        return new BaseMailboxContext(getAccount(accountName)).isFeatureSupported(feature, params);
    }

    @Override
    public MailboxProfile getAccount(String login) {
        // A null login returns null without touching the cache.
        return login == null ? null : getCache().getAccountsCache().get(login);
    }

    @Override
    public List<MailboxProfile> getAccounts() {
        return getCache().getAccountsCache().getAll();
    }

    /**
     * Makes the account the current one, in a new context on the inbox; null leaves no account.
     * The account is remembered for the next start.
     */
    @Override
    public void setAccount(MailboxProfile account) {
        // The fresh context starts at folder 0 and holds no folder logins, so earlier setFolder
        // and setFolderLogin values are dropped.
        mMailboxContext = new BaseMailboxContext(account);
        // The cache's current account is what MailHeadersCache.getAll and MailThreadsCache.get
        // filter by, so it has to move together with the context.
        getCache().setCurrentAccount(account == null ? null : account.getLogin());
        if (account != null) {
            // With a null account the stored login is left as it was.
            getPreferences().edit().putString(PREF_CURRENT_ACCOUNT, account.getLogin()).apply();
            notifyProfileChanged(account);
        }
        notifyContextChanged();
    }

    /** Selects the account only while it is signed in. */
    @Override
    public void setAccountOrThrow(MailboxProfile account) throws AuthAccess.AuthAccessException {
        try {
            // Checks a context built for the candidate account, not the current one, so a refused
            // account never becomes current.
            new MailboxAccessChecker(mApplication, new BaseMailboxContext(account), this).checkAuthorizedAccess();
        } catch (AccessibilityException e) {
            throw new AuthAccess.AuthAccessException(account);
        }
        setAccount(account);
    }

    /** Another account became the current one; the account lists are shown again. */
    protected void notifyProfileChanged(MailboxProfile profile) {
        // Posted, so observers re-run on the main thread after the current work there.
        postResourceChanged(MailboxProfile.getContentUri(profile.getLogin()));
    }

    /** The account is being logged out; the account lists are shown again. */
    protected void onLogout(MailboxContext mailboxContext) {
        MailboxProfile profile = mailboxContext.getProfile();
        postResourceChanged(MailboxProfile.getContentUri(profile == null ? null : profile.getLogin()));
    }

    /** The unread mail of every account's inbox, for the widget. */
    protected int getAccountsUnreadCount() {
        // Sums the incoming folders of each stored account. Two accounts with 3 and 4 unread give
        // 7.
        int count = 0;
        for (MailboxProfile profile : getAccounts()) {
            count += getUnreadCount(profile.getLogin());
        }
        return count;
    }

    private int getUnreadCount(String login) {
        int count = 0;
        for (MailBoxFolder folder : getCache().getFoldersCache().getAll(login)) {
            // Only folders MailBoxFolder.isIncoming accepts count, so unread mail elsewhere is
            // left out.
            if (MailBoxFolder.isIncoming(folder.getId())) {
                count += folder.getUnreadCount();
            }
        }
        return count;
    }

    /** Drops the launcher shortcuts to contacts, which belong to the account logged out. */
    protected void clearContactShortcuts() {
        // ShortcutManager exists from API 25; on older systems nothing is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcuts = mApplication.getSystemService(ShortcutManager.class);
            if (shortcuts != null) {
                // Removes every dynamic shortcut the app has published.
                shortcuts.removeAllDynamicShortcuts();
            }
        }
    }

    public static boolean isPrivacyPolicyAcceptanceSynced(Context context, String login) {
        return Boolean.parseBoolean(Authenticator.getAccountManager(context)
                .getUserData(new Account(login, Authenticator.ACCOUNT_TYPE), KEY_PRIVACY_POLICY_SYNCED));
    }

    @Nullable
    public static Date getPrivacyPolicyAcceptanceDate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Checking contains first makes a missing value return null rather than a date at epoch 0.
        return preferences.contains(PREF_PRIVACY_POLICY_ACCEPTANCE_DATE)
                ? new Date(preferences.getLong(PREF_PRIVACY_POLICY_ACCEPTANCE_DATE, 0L)) : null;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mApplication);
    }


    /**
     * The unread count of the folder; for a virtual folder, of the current account's cached mail
     * in it.
     */
    @Override
    public int computeFolderCounter(AccessCallBackHolder accessCallBackHolder, long folderId) throws AccessibilityException {
        // The access check runs before anything is counted, so a refused caller gets the exception
        // and no number.
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        if (MailBoxFolder.isVirtual(folderId)) {
            int count = 0;
            // A limit of 0 takes every message the virtual folder matches. In the unread folder
            // every match counts; in the flagged folder only the unread flagged ones do.
            for (MailMessage message : getCache().getMailHeadersCache().getAll(folderId, 0)) {
                if (message.isUnread()) {
                    count++;
                }
            }
            return count;
        }
        MailBoxFolder folder = getFolder(accessCallBackHolder, folderId);
        // A folder the lookup does not find counts as 0.
        return folder == null ? 0 : folder.getUnreadCount();
    }

    @Override
    public void refreshFolders() {
        MailboxContext context = getMailboxContext();
        if (context.getProfile() != null) {
            // The holder carries no callbacks, so nobody is told of a refusal.
            submitLoadFoldersRequest(new AccessCallBackHolder(null, null), context, context.getProfile());
        }
    }

    /** Loads the folders of the profile from the server. */
    protected abstract void submitLoadFoldersRequest(AccessCallBackHolder accessCallBackHolder, MailboxContext context, MailboxProfile profile);

    /**
     * After the folders were loaded: a current folder the account no longer has gives way to the
     * inbox, and the folder lists are shown again.
     */
    protected void ensureExistingFolderSelected() {
        String login = getActiveLogin();
        if (login == null) {
            return;
        }
        long folderId = getCurrentFolderId();
        // Virtual folders are never reset.
        if (!MailBoxFolder.isVirtual(folderId) && getCache().getFoldersCache().get(folderId, login) == null
                && !getCache().getFoldersCache().getAll(login).isEmpty()) {
            // Goes through setFolderId, so context listeners are told of the switch.
            setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        }
        postResourceChanged(MailBoxFolder.getContentUri(login));
    }

    /** A thread getThread did not have is in the cache now; the thread lists are shown again. */
    protected void onThreadLoaded(String threadId) {
        // The notice goes out on the current account's thread URI, so every thread list of that
        // account re-runs.
        postResourceChanged(MailThreadRepresentation.getContentUri(getActiveLogin()));
    }

    /**
     * After new mail was checked for in the folder: the contents of its newest unread messages
     * are loaded in the background.
     */
    public void prefetchOnCheckNew(Long folderId) {
        // The prefetched content is only kept in storage, so the result is ignored.
        Callback<GetMailMessageContentListener> ignored = new Callback<GetMailMessageContentListener>() {
            @Override
            public void handle(Call<GetMailMessageContentListener> call) {
            }
        };
        // Takes the three newest headers of the folder and fetches only the unread ones: if they
        // are read, unread, unread, two requests go out. An unread fourth message is not fetched.
        for (MailMessage message : getCache().getMailHeadersCache().getAll(folderId, PREFETCH_LIMIT)) {
            if (message.isUnread()) {
                try {
                    getMailMessage(new AccessCallBackHolder(null, null), message.getId(), ignored, RequestInitiator.BACKGROUND,
                            SelectMailContent.ContentType.HTML);
                } catch (AccessibilityException e) {
                    LOG.d("No prefetch: " + e.getMessage());
                    // The first refused request ends the whole prefetch.
                    return;
                }
            }
        }
    }


    public MailboxAccessChecker getAccessChecker() {
        // A new checker each call, bound to the context current at that moment.
        return new MailboxAccessChecker(mApplication, getMailboxContext(), this);
    }

    public <R> CommandHandle<R> submitRequest(AsyncCommand<?, R> command) {
        return submitRequest(command, null, null);
    }

    /** The listener hears of the end on the main thread, also of a cancelled command. */
    public <R> CommandHandle<R> submitRequest(AsyncCommand<?, R> command, CommandCompleteListener listener) {
        return submitRequest(command, listener, null);
    }

    /** The single listener also hears of each command of a group as it ends. */
    public <R> CommandHandle<R> submitRequest(AsyncCommand<?, R> command, CommandCompleteListener listener,
                                              SingleCommandCompleteListener singleListener) {
        // Every overload ends here, with absent listeners passed as null.
        return RequestArbiter.from(mApplication).submit(command, listener, singleListener);
    }

    /** Cancels the requests queued or running. */
    protected void cancelRequests() {
        RequestArbiter.from(mApplication).cancelAll();
    }

    protected ExecutorSelector getLogoutExecutorSelector() {
        return RequestArbiter.from(mApplication).getLogoutExecutorSelector();
    }


    public void registerObserver(ResourceObserver observer) {
        // A list, so registering the same observer twice makes it run twice per change.
        mObservers.add(observer);
    }

    public void unregisterObserver(ResourceObserver observer) {
        mObservers.remove(observer);
    }

    protected void unregisterAll() {
        mObservers.clear();
    }

    /** Re-runs, on this thread, the observers of the resource. */
    public void notifyResourceChanged(Uri uri) {
        // Observers match on the URI's string form, the same form keysOf builds at registration.
        String key = uri.toString();
        for (ResourceObserver observer : mObservers) {
            if (observer.observes(key)) {
                // Runs synchronously on the caller's thread; content observer changes arrive on
                // the main thread.
                observer.onChanged();
            }
        }
    }

    /** Re-runs the observers of the resource on the main thread, after what runs there now. */
    public void postResourceChanged(final Uri uri) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyResourceChanged(uri);
            }
        });
    }

    @Override
    public void unregisterResourceObserver(Callback<? extends ResourceListener> observerId) {
        mObserveDelegate.unregisterResourceObserver(observerId);
    }

    /**
     * The list is delivered at once, preload or not (the reader pages through it), and after that on
     * every change of the mail.
     */
    @Override
    public void registerCommonMailListObserver(AccessCallBackHolder holder, UpdateQuery<Long> query, boolean preload,
                                               Callback<OnMailItemChangedListener<MailListItem<?>>> callback) throws AccessibilityException {
        String login = getActiveLogin();
        // The login and the keys are fixed at registration, so after an account switch this
        // observer still listens to the old account's URIs.
        registerListObserver(holder, getMailEntitiesLoader(), query, query.getContainerId(), callback,
                MailMessage.getContentUri(login), MailThreadRepresentation.getContentUri(login), MetaThread.getContentUri(login));
    }

    @Override
    public void registerThreadRepresentationsObserver(AccessCallBackHolder holder, UpdateQuery<Long> query,
                                                      Callback<OnMailItemChangedListener<MailThreadRepresentation>> callback) throws AccessibilityException {
        String login = getActiveLogin();
        registerListObserver(holder, getThreadsLoader(), query, query.getContainerId(), callback,
                MailThreadRepresentation.getContentUri(login), MailMessage.getContentUri(login));
    }

    @Override
    public void registerMessagesObserver(AccessCallBackHolder holder, UpdateQuery<Long> query,
                                         Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException {
        registerListObserver(holder, getMessagesLoader(), query, query.getContainerId(), callback,
                MailMessage.getContentUri(getActiveLogin()));
    }

    /** As registerMessagesObserver, and also when a message's content changes. */
    @Override
    public void registerMessagesContentObserver(AccessCallBackHolder holder, UpdateQuery<Long> query,
                                                Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException {
        String login = getActiveLogin();
        registerListObserver(holder, getMessagesLoader(), query, query.getContainerId(), callback,
                MailMessage.getContentUri(login), MailContentProvider.getContentUri(MailMessageContent.TABLE_NAME, login));
    }

    @Override
    public void registerThreadMessagesObserver(AccessCallBackHolder holder, UpdateQuery<String> query,
                                               Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException {
        // The container is a thread id, so the folder reported with each list is the folder
        // current at registration.
        registerListObserver(holder, getThreadMessagesLoader(), query, getCurrentFolderId(), callback,
                MailMessage.getContentUri(getActiveLogin()));
    }

    @Override
    public void registerSearchMessagesObserver(AccessCallBackHolder holder, UpdateQuery<MailboxSearch> query,
                                               Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException {
        // As with threads, the reported folder is the one current at registration.
        registerListObserver(holder, getSearchLoader(), query, getCurrentFolderId(), callback,
                MailMessage.getContentUri(getActiveLogin()));
    }

    /**
     * Reads the cached list of the query's container through the loader and hands it on when it
     * differs from the list handed on before.
     */
    private <T extends MailListItem<?>, ID> void registerListObserver(AccessCallBackHolder holder, final EntityManager<T, ID> loader,
                                                                      final UpdateQuery<ID> query, final long folderId,
                                                                      Callback<OnMailItemChangedListener<T>> callback, Uri... keys)
            throws AccessibilityException {
        mObserveDelegate.registerObserver(holder, callback, new ObserveResourceDelegate.Action<OnMailItemChangedListener<T>>() {
            @Override
            public void doAction(AccessCallBackHolder errorCallBack, final HashStorage<MailListHash> hashStorage,
                                 final Callback<OnMailItemChangedListener<T>> callBack) throws AccessibilityException {
                // Reads only from the cache, cut to the query's limit, and receives the list on
                // the main thread.
                loader.getFromCache(query.getContainerId()).withAccessCallBack(errorCallBack).limit(query.getLimit()).load()
                        .observe(Schedulers.mainThread(), new ResultListener<List<T>>() {
                            @Override
                            public void onDone(final List<T> items) {
                                // A null list leaves the listeners uninformed. Otherwise the list
                                // is handed on only when its hash differs from the one stored for
                                // this observer.
                                if (items != null && hashStorage.update(new MailListHash(query, items))) {
                                    callBack.handle(new Call<OnMailItemChangedListener<T>>() {
                                        @Override
                                        public void call(OnMailItemChangedListener<T> listener) {
                                            listener.onChanged(items, folderId);
                                        }
                                    });
                                }
                            }
                        });
            }
        }, keysOf(keys));
    }

    @Override
    public void registerCounterObserver(AccessCallBackHolder holder, final UpdateQuery<Long> query,
                                        Callback<CounterChangeListener> callback) throws AccessibilityException {
        String login = getActiveLogin();
        mObserveDelegate.registerObserver(holder, callback, new ObserveResourceDelegate.Action<CounterChangeListener>() {
            @Override
            public void doAction(AccessCallBackHolder errorCallBack, HashStorage<MailListHash> hashStorage,
                                 Callback<CounterChangeListener> callBack) throws AccessibilityException {
                // An access refusal is thrown out of doAction, so no counter is delivered.
                final int counter = computeFolderCounter(errorCallBack, query.getContainerId());
                // The count is hashed as a one-element list. 5 then 5 again delivers once; a later
                // 6 delivers again.
                if (hashStorage.update(new MailListHash(query, Collections.singletonList(counter)))) {
                    callBack.handle(new Call<CounterChangeListener>() {
                        @Override
                        public void call(CounterChangeListener listener) {
                            listener.onChanged(counter);
                        }
                    });
                }
            }
        }, keysOf(MailBoxFolder.getContentUri(login), MailMessage.getContentUri(login)));
    }

    @Override
    public void registerRealFolderObserver(AccessCallBackHolder holder, Callback<FolderChangeListener> callback) throws AccessibilityException {
        registerFolderObserver(holder, false, callback);
    }

    @Override
    public void registerAllFolderObserver(AccessCallBackHolder holder, Callback<FolderChangeListener> callback) throws AccessibilityException {
        registerFolderObserver(holder, true, callback);
    }

    private void registerFolderObserver(AccessCallBackHolder holder, final boolean withVirtual,
                                        Callback<FolderChangeListener> callback) throws AccessibilityException {
        mObserveDelegate.registerObserver(holder, callback, new ObserveResourceDelegate.Action<FolderChangeListener>() {
            @Override
            public void doAction(AccessCallBackHolder errorCallBack, HashStorage<MailListHash> hashStorage,
                                 Callback<FolderChangeListener> callBack) throws AccessibilityException {
                // The all-folders variant includes the virtual folders; the real variant leaves
                // them out.
                final List<MailBoxFolder> folders = withVirtual ? getAllFolders(errorCallBack) : getRealFolders(errorCallBack);
                // The login is part of the hash, so the same folder list under another account
                // still counts as a change.
                if (hashStorage.update(new MailListHash(getActiveLogin(), folders))) {
                    callBack.handle(new Call<FolderChangeListener>() {
                        @Override
                        public void call(FolderChangeListener listener) {
                            listener.onChanged(folders);
                        }
                    });
                }
            }
        }, keysOf(MailBoxFolder.getContentUri(getActiveLogin())));
    }

    /** The current account's item and every account's, with the unread mail of its inbox. */
    @Override
    public void registerAccountObserver(AccessCallBackHolder holder, Callback<AccountChangeListener> callback) throws AccessibilityException {
        mObserveDelegate.registerObserver(holder, callback, new ObserveResourceDelegate.Action<AccountChangeListener>() {
            @Override
            public void doAction(AccessCallBackHolder errorCallBack, HashStorage<MailListHash> hashStorage,
                                 Callback<AccountChangeListener> callBack) throws AccessibilityException {
                // Only the data manager access is checked, not authorization, so the account list
                // can be built before any account is signed in.
                getAccessChecker().checkDataManagerAccess();
                final String login = getActiveLogin();
                MailAccountItem current = null;
                final List<MailAccountItem> items = new ArrayList<>();
                List<String> state = new ArrayList<>();
                for (MailboxProfile profile : getAccounts()) {
                    // Each account's unread count comes from its incoming folders in the cache.
                    MailAccountItem item = new MailAccountItem(profile.getLogin(), getUnreadCount(profile.getLogin()));
                    items.add(item);
                    // The hash covers "login:count" strings such as "a:3" and "b:0" plus the
                    // current login, so a new account, a changed count or a switch of account all
                    // deliver again.
                    state.add(item.getLogin() + ":" + item.getUnreadCount());
                    // The current item stays null when the active login is not among the stored
                    // accounts.
                    if (item.getLogin().equals(login)) {
                        current = item;
                    }
                }
                final MailAccountItem currentItem = current;
                if (hashStorage.update(new MailListHash(login, state))) {
                    callBack.handle(new Call<AccountChangeListener>() {
                        @Override
                        public void call(AccountChangeListener listener) {
                            listener.onChange(currentItem, items);
                        }
                    });
                }
            }
        }, keysOf(MailboxProfile.getContentUri(null), MailBoxFolder.getContentUri(null)));
    }

    /**
     * The string form must match the one notifyResourceChanged compares, since the observers are
     * found by string equality.
     */
    private static String[] keysOf(Uri... uris) {
        String[] keys = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            keys[i] = uris[i].toString();
        }
        return keys;
    }


    @Override
    public PushFilterEditor getPushFilterEditor() {
        return new PushFilterEditor() {
            @Override
            public void setEnabled(PushFilter filter, boolean enabled) {
                // Each toggle goes straight to markPushFilter; the editor itself holds no state.
                markPushFilter(filter, enabled);
            }
        };
    }

    /** Schedules the local polling for new mail with the configuration's period. */
    public abstract void updateLocalPushPollingPeriod(@NonNull Configuration config);

    public abstract void setThreadsEnable(String login, boolean enabled, HelperUpdater.Callback callback);

    @Override
    public void setThreadsEnable(String login, boolean enabled, ThreadsListener listener) {
        // The listener is cast, so it must also be a HelperUpdater.Callback or the call throws
        // ClassCastException.
        setThreadsEnable(login, enabled, (HelperUpdater.Callback) listener);
    }

    public abstract CommandHandle startSendingAvatarImage(String login, AccessCallBackHolder accessCallBackHolder, String imagePath,
                                                          ProgressHandler<ChangeAvatarCommand.Progress> progressHandler,
                                                          Callback<ChangeAvatarListener> callback) throws AccessibilityException;

    @Override
    public MailCommand startSendingAvatarImage(String login, AccessCallBackHolder accessCallBackHolder, String imagePath,
                                               ProgressListener<ChangeAvatarCommand.ProgressData> progressListener,
                                               Callback<ChangeAvatarListener> callback) throws AccessibilityException {
        // Wraps the listener with handlerOf before calling the handler-based overload the subclass
        // implements.
        return startSendingAvatarImage(login, accessCallBackHolder, imagePath, handlerOf(progressListener), callback);
    }

    public abstract CommandHandle addAvatar(MailboxContext mailboxContext, String avatarPath,
                                            ProgressHandler<ChangeAvatarCommand.Progress> progressHandler,
                                            CommandCompleteListener commandCompleteListener);

    @Override
    public MailCommand addAvatar(MailboxContext mailboxContext, String avatarPath,
                                 ProgressListener<ChangeAvatarCommand.ProgressData> progressListener,
                                 CommandCompleteListener commandCompleteListener) {
        return addAvatar(mailboxContext, avatarPath, handlerOf(progressListener), commandCompleteListener);
    }

    public abstract CommandHandle loadAttaches(AccessCallBackHolder accessCallBackHolder, Collection<AttachInformation> params,
                                               String login, String folder, String mailId,
                                               ProgressHandler<AttachLoadCommand.ProgressData> progressHandler,
                                               Callback<LoadAttachListener> callback) throws AccessibilityException;

    @Override
    public MailCommand loadAttaches(AccessCallBackHolder accessCallBackHolder, Collection<AttachInformation> params, String login,
                                    String folder, String mailId, ProgressListener<AttachLoadCommand.ProgressData> progressListener,
                                    Callback<LoadAttachListener> callback) throws AccessibilityException {
        return loadAttaches(accessCallBackHolder, params, login, folder, mailId, handlerOf(progressListener), callback);
    }

    public abstract void checkMailsSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, Callback<GetSenderInAddressBookListener> listener,
                                                       ProgressHandler<GetEmailsInAddressbookCmd.ProgressData> progressHandler,
                                                       String... mailIds) throws AccessibilityException;

    @Override
    public void checkMailsSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, Callback<GetSenderInAddressBookListener> listener,
                                              ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener,
                                              String... mailIds) throws AccessibilityException {
        checkMailsSenderInAddressbook(accessCallBackHolder, listener, handlerOf(progressListener), mailIds);
    }

    public abstract void checkThreadsSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, Callback<GetSenderInAddressBookListener> listener,
                                                         ProgressHandler<GetEmailsInAddressbookCmd.ProgressData> progressHandler,
                                                         String... threadIds) throws AccessibilityException;

    @Override
    public void checkThreadsSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, Callback<GetSenderInAddressBookListener> listener,
                                                ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener,
                                                String... threadIds) throws AccessibilityException {
        checkThreadsSenderInAddressbook(accessCallBackHolder, listener, handlerOf(progressListener), threadIds);
    }

    /** A handler of the command's progress type T that hands each update to the listener. */
    private static <T extends S, S> ProgressHandler<T> handlerOf(final ProgressListener<S> listener) {
        // A null listener gives a null handler. Since T extends S, each progress of type T reaches
        // the listener as an S.
        return listener == null ? null : new ProgressHandler<>(new ProgressListener<T>() {
            @Override
            public void onProgressUpdate(T progress) {
                listener.onProgressUpdate(progress);
            }
        });
    }

    /**
     * Takes the accounts of the account manager into the stored accounts, but for those being
     * deleted.
     */
    @LogConfig(logTag = "DataManagerInitialization")
    private static class InitializationCommand extends AsyncCommand<Void, Object> implements DataManagerInitializationCommand {
        private static final Log LOG = Log.getLog(InitializationCommand.class);
        private final Context mContext;
        /**
         * Volatile because it is written on the database executor and may be read from another
         * thread.
         */
        private volatile boolean mAllAccounts;

        InitializationCommand(Context context) {
            super(null);
            mContext = context;
        }

        @NonNull
        @Override
        protected CodeExecutor selectCodeExecutor(CommandContext context) {
            // The same database executor the meta thread reads use.
            return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
        }

        @Override
        protected Object onExecute(CommandContext context) {
            AccountManagerWrapper accountManager = Authenticator.getAccountManager(mContext);
            AccountsCache accounts = MailCache.from(mContext).getAccountsCache();
            // Stays true unless an account fails below.
            boolean all = true;
            for (Account account : accountManager.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
                // Accounts being deleted and accounts already stored are skipped without counting
                // as failures.
                if (Authenticator.isAccountDeleting(accountManager, account) || accounts.get(account.name) != null) {
                    continue;
                }
                try {
                    SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);
                    Dao<MailboxProfile, String> dao = helper.getDao(MailboxProfile.class);
                    MailboxProfile profile = new MailboxProfile(account.name, null);
                    // The account's data on the server says which features it has.
                    CommandStatus<?> status = new GetUserDataCommand(mContext, new ServerCommandEmailParams(new BaseMailboxContext(profile)))
                            .execute(RequestArbiter.from(mContext)).get();
                    // A failed status still stores the profile, just without features.
                    if (ServerCommand.statusOK(status)) {
                        profile.setFeatures(((GetUserDataCommand.UserData) status.getData()).getFeatures());
                    }
                    // Leaves an existing row for the login as it is.
                    dao.createIfNotExists(profile);
                    accounts.put(profile);
                } catch (SQLException | InterruptedException | ExecutionException e) {
                    // The failure is logged, this account is skipped and the loop goes on with the
                    // rest.
                    LOG.e("Account " + account.name + " not taken in", e);
                    all = false;
                }
            }
            mAllAccounts = all;
            // Boxed to Boolean, this becomes the result onInitialized receives and passes to every
            // initialized observer.
            return all;
        }

        @Override
        public boolean getAllAccountsInAccountManager() {
            return mAllAccounts;
        }
    }
}
