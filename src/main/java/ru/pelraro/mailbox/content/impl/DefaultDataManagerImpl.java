/*
 * Implements the data manager that screens call for mail messages, folders, filters, accounts,
 * profile settings, phone confirmation, send queue and ads. The common pattern is: run the chained
 * access checks (which throw AccessibilityException), build one command or a command group, hand
 * it to the inherited submitRequest, and turn the finished command's result into a call on the
 * caller's Callback. Server commands are usually wrapped in OnAuthCommandCompletedWithListener,
 * which runs the base authorized-completion handling and then forwards to the inner listener only
 * for commands that were not cancelled. Logout is the most order-sensitive path: cancel requests,
 * stop the request arbiter, clean up on the main thread in onStopped, then run database and cache
 * cleanup and a database shrink in onResumed. Accounts left marked as deleting are finished during
 * initialization by LogoutRetryCommandGroup.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.my.mail.R;
import com.my.target.nativeads.NativeAppwallAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.AppComponent;
import ru.pelraro.AppDirectories;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.MailsLoadCommandFactory;
import ru.pelraro.SendMessageProgressNotifier;
import ru.pelraro.appwall.AppwallLoader;
import ru.pelraro.appwall.LoadAppwallSectionsCommand;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.WidgetCounter;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;
import ru.pelraro.fragments.mailbox.newmail.filepicker.LoadThumbnailsCommand;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.helpers.HelperParams;
import ru.pelraro.helpers.HelperType;
import ru.pelraro.helpers.HelperUpdater;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.arbiter.ResultListener;
import ru.pelraro.mailbox.cmd.AppendScriptCommand;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.CheckActualConfigurationCommand;
import ru.pelraro.mailbox.cmd.CheckEmailInAddressBookCommand;
import ru.pelraro.mailbox.cmd.CheckFilterExistsCommand;
import ru.pelraro.mailbox.cmd.CheckPinCommand;
import ru.pelraro.mailbox.cmd.ClearAccountDataCommand;
import ru.pelraro.mailbox.cmd.ClearDirectoryCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandGroup2;
import ru.pelraro.mailbox.cmd.CommandHandle;
import ru.pelraro.mailbox.cmd.CommandStatusWrapper;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.CountMessagesCommand;
import ru.pelraro.mailbox.cmd.CreateFilterCommand;
import ru.pelraro.mailbox.cmd.DeleteFilesCommand;
import ru.pelraro.mailbox.cmd.EditUserDataCommand;
import ru.pelraro.mailbox.cmd.FiltersReloadCommand;
import ru.pelraro.mailbox.cmd.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.FoldersLoadCommand;
import ru.pelraro.mailbox.cmd.GetContactsCmd;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.GetNewAdvertisingChunkCmd;
import ru.pelraro.mailbox.cmd.GetSystemPropertiesCommand;
import ru.pelraro.mailbox.cmd.LoadImageCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MakeDebugDataArchiveCommand;
import ru.pelraro.mailbox.cmd.MarkBannerInvisibleCommand;
import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.cmd.ProgressHandler;
import ru.pelraro.mailbox.cmd.RefreshAttachLinksCommand;
import ru.pelraro.mailbox.cmd.RefreshMoneyAttachesCommand;
import ru.pelraro.mailbox.cmd.RefreshUserDataCommand;
import ru.pelraro.mailbox.cmd.RemoveFolderMailItems;
import ru.pelraro.mailbox.cmd.RemoveSpamCommand;
import ru.pelraro.mailbox.cmd.ReplyMailMessageCommand;
import ru.pelraro.mailbox.cmd.ResolveSearchSuggestionsCommand;
import ru.pelraro.mailbox.cmd.SavePinCommand;
import ru.pelraro.mailbox.cmd.SaveRecentSearchCmd;
import ru.pelraro.mailbox.cmd.SaveWebViewImageCommand;
import ru.pelraro.mailbox.cmd.ScheduleLocalPushPollingCommand;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.mailbox.cmd.SendAvatarCommand;
import ru.pelraro.mailbox.cmd.ShrinkDatabaseCommand;
import ru.pelraro.mailbox.cmd.SimpleObserver;
import ru.pelraro.mailbox.cmd.StopRequestArbiterCommand;
import ru.pelraro.mailbox.cmd.SyncAdvertisingCommand;
import ru.pelraro.mailbox.cmd.SyncLockCommand;
import ru.pelraro.mailbox.cmd.UndoController;
import ru.pelraro.mailbox.cmd.UpdateFilterCommand;
import ru.pelraro.mailbox.cmd.UpdateThumbnailsCommand;
import ru.pelraro.mailbox.cmd.attachments.MoveAttachCommand;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.ClearAccountCacheCommand;
import ru.pelraro.mailbox.cmd.database.ClearUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.CommonResponseListTask;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.DbCommandWrapper;
import ru.pelraro.mailbox.cmd.database.DeleteProfileCommand;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.GetFilterCommand;
import ru.pelraro.mailbox.cmd.database.GetFiltersCommand;
import ru.pelraro.mailbox.cmd.database.GetUniqueSendersByIdsDbCmd;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.InsertAttachMoneyCmd;
import ru.pelraro.mailbox.cmd.database.InsertPongUrlCommand;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.LoadFolderOrdered;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.SelectAttachMoneyByMessageContent;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.database.SelectMailContent.ContentType;
import ru.pelraro.mailbox.cmd.database.TransactionCommandWrapper;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.database.UpdateFolderCommand;
import ru.pelraro.mailbox.cmd.database.metathreads.MetaThreadFolders;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkGroupPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterItemDbCommand;
import ru.pelraro.mailbox.cmd.metathreads.ClearMetaThreadsCommand;
import ru.pelraro.mailbox.cmd.metathreads.MarkMetaThreadsReadCommand;
import ru.pelraro.mailbox.cmd.metathreads.SetMetaThreadsEnabledCommand;
import ru.pelraro.mailbox.cmd.metathreads.SyncLocalMetaThreadOptionCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.PersistSendMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SelectOutdatedSendingMessagesForNotification;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.server.AccountActionResult;
import ru.pelraro.mailbox.cmd.server.AdsConfiguration;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.AvatarFileCleanupCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.GetUserDataCommand;
import ru.pelraro.mailbox.cmd.server.GetUserVerifiedPhoneOperator;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.LogoutCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.RequestSyncCommand;
import ru.pelraro.mailbox.cmd.server.ResponseError;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.cmd.server.SmartReplyRequest;
import ru.pelraro.mailbox.cmd.server.TerminateSessionsCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.cmd.server.UserEditCommandBuilder;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.ChangeAvatarError;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThreadManager;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.ParsedAddress;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.mailbox.content.RequestErrorImpl;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.ThumbnailsRange;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.sync.SyncCancelledTransactionsJob;
import ru.pelraro.util.ErrorClassNameResolver;
import ru.pelraro.util.ToastNotifier;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationChannelsCompat;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.util.push.SettingsUtil;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobsScheduler;
import ru.pelraro.utils.Locator;

/**
 * Extends CommonDataManager, which supplies the methods used throughout this class without a
 * receiver: submitRequest, getCache, getMailboxContext, getAccessChecker, getAccount, getAccounts
 * and notifyResourceChanged. The annotation sets the tag and level used by LOG.
 */
@LogConfig(logTag = "DefaultDataManagerImpl", logLevel = Level.D)
public class DefaultDataManagerImpl extends CommonDataManager {

    private static final Log LOG = Log.getLog(DefaultDataManagerImpl.class);

    // virtual folders are kept under negative ids
    private final Map<Long, MailBoxFolder> virtualFolders = new LinkedHashMap<Long, MailBoxFolder>();
    /**
     * Filled through addAccountsChangeListener. Being a HashSet, it keeps one entry when the same
     * listener is added twice and has no defined order. The notify methods iterate the set
     * directly, so a listener must not add or remove listeners while it is being called.
     */
    private final Set<AccountsChangeListener> mAccountsChangeListeners = new HashSet<>();
    /**
     * Listeners told by folderNotExists after the current folder has been reset to the inbox. The
     * same set rules apply as for the accounts listeners: no duplicates, no fixed order, no
     * changes during notification.
     */
    private final Set<OnFolderNotExistsListener> mOnFolderNotExistsListeners = new HashSet<>();
    /**
     * Built once in the constructor and returned unchanged by getUndoController, so every caller
     * shares the same undo state.
     */
    private final UndoController mUndoController;
    /**
     * The thread, mail and ads managers all get a reference to this instance, and their getters
     * return those same objects on every call.
     */
    private final ThreadManager mThreadManager;
    private final MailManager mMailManager;
    private final AdsManager mAdsManager;
    private final AccountManagerPinStorage mAccountManagerPinStorage;
    /**
     * The four entity loaders and the search loader are also built with this instance as owner.
     * Their getters return the same object each time, never a new one.
     */
    private final MessagesLoader mMessagesLoader;
    private final ThreadsLoader mThreadsLoader;
    private final ThreadMessagesLoader mThreadMessagesLoader;
    private final SearchLoader mSearchLoader;
    /**
     * Decides in getFoldersInternal whether the cached folder list needs a server reload.
     */
    private final ReloadFoldersStrategy mReloadFoldersStrategy;
    private final MetaThreadManager mMetaThreadManager;
    private MailEntitiesLoader mMailEntitiesLoader;

    /**
     * Every helper receives this before the constructor has finished. Those helpers must not call
     * back into the manager until construction completes, because fields assigned later (the pin
     * storage, the reload strategy, the meta-thread manager) are still null until then.
     */
    public DefaultDataManagerImpl(Application application, String baseUri) {
        super(application, baseUri);
        mUndoController = new UndoController();
        mThreadManager = new ThreadManagerImpl(this);
        mMailManager = new MailManagerImpl(this);
        mAdsManager = new AdsManagerImpl(this);
        mMessagesLoader = new MessagesLoader(this);
        mThreadsLoader = new ThreadsLoader(this);
        mThreadMessagesLoader = new ThreadMessagesLoader(this);
        mMailEntitiesLoader = new MailEntitiesLoader(this);
        mSearchLoader = new SearchLoader(this);
        // Runs before mAccountManagerPinStorage, mReloadFoldersStrategy and mMetaThreadManager are
        // assigned. It only needs virtualFolders, which is set in its declaration, and the
        // application context.
        initVirtualFolders();
        mAccountManagerPinStorage = new AccountManagerPinStorage(application);
        mReloadFoldersStrategy = new ReloadFoldersStrategy();
        mMetaThreadManager = new AppMetaThreadManager(this);
    }

    /**
     * Fills virtualFolders with three pseudo-folders, each keyed by its own id constant. Because
     * the map is a LinkedHashMap, insertion order is kept, so getAllFolders appends them as
     * all-unread, all-flagged, then all-with-attachments. Names are read from string resources
     * once, so they match the locale active when the manager was built.
     */
    private void initVirtualFolders() {
        virtualFolders.put(MailBoxFolder.FOLDER_ID_ALL_UNREAD,
                new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_unread), MailBoxFolder.FOLDER_ID_ALL_UNREAD));
        virtualFolders.put(MailBoxFolder.FOLDER_ID_ALL_FLAGGED,
                new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_flagged), MailBoxFolder.FOLDER_ID_ALL_FLAGGED));
        virtualFolders.put(MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS,
                new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_with_attachments), MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS));
    }

    /**
     * Each loader getter returns the instance made in the constructor, so all callers share one
     * loader per entity type.
     */
    @Override
    public EntityManager<MailMessage, Long> getMessagesLoader() {
        return mMessagesLoader;
    }

    @Override
    public EntityManager<MailThreadRepresentation, Long> getThreadsLoader() {
        return mThreadsLoader;
    }

    @Override
    public EntityManager<MailMessage, String> getThreadMessagesLoader() {
        return mThreadMessagesLoader;
    }

    @Override
    public EntityManager<MailListItem<?>, Long> getMailEntitiesLoader() {
        return mMailEntitiesLoader;
    }

    @Override
    public EntityManager<MailMessage, MailboxSearch> getSearchLoader() {
        return mSearchLoader;
    }

    /**
     * Loads message content by message id. Access is checked against the current folder id, not
     * the message's own folder. AccessibilityException from those checks is thrown before anything
     * is submitted. The callback gets onSuccess with the content, or onError for any non-OK status
     * and for an OK status with no data.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder accessCallBackHolder, String mailMessageId, final Callback<GetMailMessageContentListener> callback, RequestInitiator requestInitiator, ContentType... contentTypes) throws AccessibilityException {
        // The params tie the message id to the login of the current mailbox context; contentTypes
        // selects which parts of the message are loaded.
        GetMailMessageCmd.MessageContentParams params = new GetMailMessageCmd.MessageContentParams(mailMessageId, getMailboxContext().getProfile().getLogin(), contentTypes);
        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                GetMailMessageCmd cmd = (GetMailMessageCmd) command;
                // The data check matters: an OK result with a null payload is routed to onError
                // rather than passing null to onSuccess. The cast assumes statusOK implies a
                // CommandStatus.OK result.
                if (cmd.statusOK() && ((CommandStatus.OK) cmd.getResult()).getData() != null) {
                    final MailMessageContent mailMessageContent = (MailMessageContent) ((CommandStatus.OK) cmd.getResult()).getData();
                    callback.handle(new Call<GetMailMessageContentListener>() {
                        @Override
                        public void call(GetMailMessageContentListener onGetMessageComplete) {
                            onGetMessageComplete.onSuccess(mailMessageContent);
                        }
                    });
                } else {
                    callback.handle(new Call<GetMailMessageContentListener>() {
                        @Override
                        public void call(GetMailMessageContentListener onGetMessageComplete) {
                            onGetMessageComplete.onError();
                        }
                    });
                }
            }
        };
        // getMailMessageInternal wraps this listener in OnAuthCommandCompletedWithListener, so a
        // cancelled command produces no callback at all.
        getMailMessageInternal(accessCallBackHolder, getCurrentFolderId(), params, listener, requestInitiator);
    }

    /**
     * Loads a message described by a HeaderInfo and checks access against that header's folder.
     * Results are sorted three ways: OK goes to onSuccess, a MailCommandStatus.NO_MSG result goes
     * to onErrorNoMessage, and anything else goes to onError.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder accessCallBackHolder, final HeaderInfo headerInfo, final Callback<GetMailMessageListener> callBack, RequestInitiator requestInitiator, ContentType... contentTypes) throws AccessibilityException {
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand command) {
                // Unlike the id-based variant, an OK result with no data still reaches onSuccess,
                // passing null.
                if (((GetMailMessageCmd) command).statusOK()) {

                    final MailMessageContent data = (MailMessageContent) ((CommandStatus.OK) command.getResult()).getData();
                    callBack.handle(new Call<GetMailMessageListener>() {
                        @Override
                        public void call(GetMailMessageListener listener) {
                            listener.onSuccess(data);
                        }
                    });
                } else if (command.getResult() instanceof MailCommandStatus.NO_MSG) {
                    callBack.handle(new Call<GetMailMessageListener>() {
                        @Override
                        public void call(GetMailMessageListener onGetMessageComplete) {
                            onGetMessageComplete.onErrorNoMessage();
                        }
                    });

                } else {
                    callBack.handle(new Call<GetMailMessageListener>() {
                        @Override
                        public void call(GetMailMessageListener onGetMessageComplete) {
                            onGetMessageComplete.onError();
                        }
                    });
                }
            }
        };
        GetMailMessageCmd.MessageContentParams params = createMailMessageParamsInternal(headerInfo, contentTypes);
        getMailMessageInternal(accessCallBackHolder, headerInfo.getFolderId(), params, listener, requestInitiator);
    }

    /**
     * Loads a message together with its top and bottom banners as three independent requests: two
     * local banner selects and the message command. A shared MessageContentReadyNotifier collects
     * the three results and calls back once, only after all three have arrived, in whatever order
     * they finish.
     */
    @Override
    public void getMailMessage(
            AccessCallBackHolder holder, final HeaderInfo headerInfo, RequestInitiator initiator,
            final Callback<OnGetMessageCompleteListener> callback, ContentType... contentTypes) throws AccessibilityException {
        GetMailMessageCmd.MessageContentParams params = createMailMessageParamsInternal(headerInfo, contentTypes);
        // The access check comes before any submitRequest. A failure throws before the banner
        // selects start, so nothing is left running for a screen that cannot read the message.
        checkReadMsgAccessibility(holder, headerInfo.getFolderId());
        MailboxContext mailboxContext = getMailboxContext();
        // One notifier is shared by all three completion listeners. It holds the partial results
        // until the last one arrives.
        final MessageContentReadyNotifier notifier = new MessageContentReadyNotifier(callback);
        // The auth wrapper drops cancelled message commands, and GetMessageCompleteListenerWrapper
        // ignores them too. A cancelled message load therefore never marks its event in the
        // notifier, so the caller gets no callback for that request.
        OnAuthCommandCompletedWithListener authCommandCompletedWithListener = createAuthCmdCompletedListener(
                holder,
                new GetMessageCompleteListenerWrapper(notifier),
                mailboxContext);
        Application context = getApplicationContext();
        GetMailMessageCmd messageCmd = new GetMailMessageCmd(context, mailboxContext, params, initiator);
        // The banner queries carry the header's sender as participant and sender, plus its mail
        // category, so that the local ad selection can match on them.
        BannersAdvertisingContentInfo topBannerInfo = createFullBannerContentInfo(Advertising.Location.MSG_BODY, headerInfo);
        BannersAdvertisingContentInfo bottomBannerInfo = createFullBannerContentInfo(Advertising.Location.MESSAGEBELOW, headerInfo);
        // Each banner result is reduced by extractBannersContent. A failed select becomes null
        // content but still counts as received, so a missing banner never blocks the message
        // callback.
        submitRequest(
                topBannerInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(context)),
                new CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(AsyncCommand command) {
                        BannersContent content = extractBannersContent((SelectBannersContent) command);
                        notifier.notifyTopBannerReceived(content);
                    }
                });
        submitRequest(
                bottomBannerInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(context)),
                new CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(AsyncCommand command) {
                        BannersContent content = extractBannersContent((SelectBannersContent) command);
                        notifier.notifyBottomBannerReceived(content);
                    }
                });
        // Submitted after the banner selects, but completion order is not fixed, and the notifier
        // does not depend on it.
        submitRequest(messageCmd, authCommandCompletedWithListener);
    }

    /**
     * The login always comes from the current mailbox context, not from the header, so headers
     * from another account resolve against the current login.
     */
    @NonNull
    private GetMailMessageCmd.MessageContentParams createMailMessageParamsInternal(HeaderInfo<?> headerInfo,
                                                                                   ContentType[] contentTypes) {
        MailboxContext context = getMailboxContext();
        return new GetMailMessageCmd.MessageContentParams(headerInfo.getMailMessageId(), context.getProfile().getLogin(), contentTypes);
    }

    /**
     * The same header sender is used for both participants and sender. Categories may be null when
     * the header has no mail category.
     */
    private BannersAdvertisingContentInfo createFullBannerContentInfo(Advertising.Location location, HeaderInfo<?> headerInfo) {
        return new BannersAdvertisingContentInfo(location)
                .withParticipants(headerInfo.getFrom())
                .withCategories(extractCategoriesFromHeader(headerInfo))
                .withSender(headerInfo.getFrom());
    }

    /**
     * Returns the item only when DatabaseCommandUtils reports an OK response, and null otherwise,
     * so failed selects flow on as absent banners.
     */
    private BannersContent extractBannersContent(SelectBannersContent command) {
        AsyncDbHandler.CommonResponse<BannersContent, Integer> commonResponse =
                command.getResult();
        return DatabaseCommandUtils.statusOK(commonResponse) ? commonResponse.getItem() : null;
    }

    /**
     * Returns an immutable one-element list holding the header's category, or null when the header
     * has none; never an empty list.
     */
    private Collection<MailItemTransactionCategory> extractCategoriesFromHeader(HeaderInfo<?> headerInfo) {
        MailItemTransactionCategory mailCategory = headerInfo.getMailCategory();
        return mailCategory != null ? Collections.singletonList(mailCategory) : null;
    }

    /**
     * Wraps a plain listener so that the base authorized-completion handling for this context's
     * profile runs first, and the listener runs only when the command was not cancelled.
     */
    @NonNull
    private OnAuthCommandCompletedWithListener createAuthCmdCompletedListener(AccessCallBackHolder holder,
                                                                              CommandCompleteListener listener,
                                                                              MailboxContext mailboxContext) {
        return new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(),
                this, listener);
    }

    /**
     * Each check in the chain throws AccessibilityException on failure, in this order: data
     * manager state, PIN, authorization, then folder. Before the folder check runs, getFolder is
     * called, and that call can itself queue a folder reload when the folder is missing from the
     * cache.
     */
    private void checkReadMsgAccessibility(AccessCallBackHolder accessCallBackHolder, long folderId) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(accessCallBackHolder, folderId));
    }

    /**
     * Shared path for the first two getMailMessage variants. It checks access for folderId, then
     * submits a single GetMailMessageCmd built on the current mailbox context, with the listener
     * auth-wrapped.
     */
    private void getMailMessageInternal(AccessCallBackHolder accessCallBackHolder, long folderId,
                                        GetMailMessageCmd.MessageContentParams params, CommandCompleteListener listener,
                                        RequestInitiator requestInitiator) throws AccessibilityException {
        checkReadMsgAccessibility(accessCallBackHolder, folderId);
        MailboxContext mailboxContext = getMailboxContext();
        OnAuthCommandCompletedWithListener authCommandCompletedListener = createAuthCmdCompletedListener(accessCallBackHolder, listener, mailboxContext);
        final GetMailMessageCmd cmd = new GetMailMessageCmd(getApplicationContext(), mailboxContext, params, requestInitiator);
        submitRequest(cmd, authCommandCompletedListener);
    }

    /**
     * Sends a reply for the given login using a context built for that login. The Unchecked
     * wrapper makes the callback fire even when the command was cancelled. Observers of the
     * login's message URI are notified only for runs that were not cancelled.
     */
    @Override
    public void replyMailMessage(AccessCallBackHolder accessCallBackHolder, final String login,
                                 String reply, String messageId,
                                 final Callback<OnCompleteListener> callback)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        ReplyMailMessageCommand replyCommand = new ReplyMailMessageCommand(getApplicationContext(), mailboxContext, reply, messageId);
        submitRequest(replyCommand, new OnAuthCommandCompletedWithListenerUnchecked(accessCallBackHolder,
                mailboxContext.getProfile(), this, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });

                if (!command.isCancelled()) {
                    notifyResourceChanged(MailMessage.getContentUri(login));
                }
            }
        }));
    }

    @Override
    public MetaThreadManager getMetaThreadManager() {
        return mMetaThreadManager;
    }

    /**
     * Access checks run on the current context. The suggestions command comes from that account's
     * transport, so its source can differ between account types. An OK result is decided on the
     * status, but the suggestions and recent searches are read from the command object itself.
     */
    @Override
    public void getSearchSuggestion(AccessCallBackHolder accessCallBackHolder, final Callback<GetSearchSuggestionsListener> callback)
            throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (command.getResult() instanceof CommandStatus.OK) {
                    final ResolveSearchSuggestionsCommand resolveSearchSuggestionsCommand = (ResolveSearchSuggestionsCommand) command;
                    callback.handle(new Call<GetSearchSuggestionsListener>() {
                        @Override
                        public void call(GetSearchSuggestionsListener onGetSearchSuggestionCompleteListener) {
                            onGetSearchSuggestionCompleteListener.onSuccess(resolveSearchSuggestionsCommand.getSuggestions(),
                                    resolveSearchSuggestionsCommand.getRecentSearches());
                        }
                    });
                } else {
                    callback.handle(new Call<GetSearchSuggestionsListener>() {
                        @Override
                        public void call(GetSearchSuggestionsListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        MailboxContext mailboxContext = getMailboxContext();
        AsyncCommand command = mailboxContext.getTransport()
                .createSearchSuggestionsCommand(getApplicationContext(), mailboxContext);
        OnAuthCommandCompletedWithListener completedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(), this, listener);
        submitRequest(command, completedListener);
    }

    /**
     * The two public contact methods delegate to the private getContacts and differ only in the
     * withPhones flag.
     */
    @Override
    public void getContacts(AccessCallBackHolder accessCallBackHolder, final Callback<GetContactsListener> callback)
            throws AccessibilityException {
        getContacts(accessCallBackHolder, callback, false);
    }

    @Override
    public void getContactsWithPhones(AccessCallBackHolder accessCallBackHolder, Callback<GetContactsListener> callback) throws AccessibilityException {
        getContacts(accessCallBackHolder, callback, true);
    }

    /**
     * Success means any non-null List result; a null result goes to onError. Only the third Params
     * argument changes between callers. The command is built without the mailbox context, while
     * the auth wrapper uses the current profile.
     */
    private void getContacts(AccessCallBackHolder accessCallBackHolder, final Callback<GetContactsListener> callback, boolean withPhones)
            throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand command) {
                final List list = (List) command.getResult();
                if (list != null) {
                    callback.handle(new Call<GetContactsListener>() {
                        @Override
                        public void call(GetContactsListener listener) {
                            listener.onSuccess(list);
                        }
                    });
                } else {
                    callback.handle(new Call<GetContactsListener>() {
                        @Override
                        public void call(GetContactsListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        MailboxContext mailboxContext = getMailboxContext();
        AsyncCommand command = new GetContactsCmd(getApplicationContext(), new GetContactsCmd.Params(0, false, withPhones));
        OnAuthCommandCompletedWithListener envelope = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(), this, listener);
        submitRequest(command, envelope);
    }

    /**
     * Fire-and-forget: no access check, no listener and no result reported.
     */
    @Override
    public void saveRecentSearch(RecentMailboxSearch recentMailboxSearch) {
        submitRequest(new SaveRecentSearchCmd(getApplicationContext(), recentMailboxSearch));
    }

    /**
     * Returns a new list of the cached real folders followed by virtual folders. The
     * with-attachments folder is added only when the current account supports attachment search.
     * Example: three cached folders and no such support give five entries, ending with all-unread
     * and all-flagged.
     */
    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder accessCallBackHolder)
            throws AccessibilityException {
        // The copy keeps the virtual folders out of whatever list the folders cache returned.
        List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>(getFoldersInternal(accessCallBackHolder));
        MailboxContext context = getMailboxContext();
        if (context.isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH)) {
            folders.addAll(virtualFolders.values());
        } else {
            for (Long key : virtualFolders.keySet()) {
                if (key != MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS) {
                    folders.add(virtualFolders.get(key));
                }
            }
        }
        return folders;
    }

    /**
     * Same cache read as getAllFolders, including the possible background reload, but without any
     * virtual folders.
     */
    @Override
    public List<MailBoxFolder> getRealFolders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        return getFoldersInternal(accessCallBackHolder);
    }

    /**
     * Returns the cached folders at once. When the reload strategy says they need reloading, a
     * FoldersLoadCommand is submitted, and the caller still receives the current list, which may
     * be stale or empty until the reload lands. There is no PIN check on this path.
     */
    private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess();
        List<MailBoxFolder> result = getCache().getFoldersCache().getAll();
        if (mReloadFoldersStrategy.needReloadFolders(result)) {
            MailboxContext context = getMailboxContext();
            submitLoadFoldersRequest(accessCallBackHolder, context, context.getProfile());
        }
        return result;
    }

    /**
     * A new load is submitted on each call; calls are not merged. On completion
     * FoldersRequestCompleted makes sure the selected folder still exists.
     */
    protected void submitLoadFoldersRequest(AccessCallBackHolder accessCallBackHolder, MailboxContext context, MailboxProfile profile) {
        AsyncCommand command = new FoldersLoadCommand(getApplicationContext(), context);
        FoldersRequestCompleted completeListener = new FoldersRequestCompleted(accessCallBackHolder, profile, this);
        submitRequest(command, completeListener);
    }

    /**
     * After the base handling, folders are reloaded for the changed profile. The
     * AccessCallBackHolder is created from nulls rather than taken from a caller.
     */
    @Override
    protected void notifyProfileChanged(MailboxProfile profile) {
        super.notifyProfileChanged(profile);
        submitLoadFoldersRequest(new AccessCallBackHolder(null, null), getMailboxContext(), profile);
    }

    /**
     * Resolves the id against the current account's profile, so a cache miss can queue a reload.
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder accessCallBackHolder, long id) {
        return getFolder(accessCallBackHolder, id, getMailboxContext().getProfile());
    }

    /**
     * Virtual ids are answered from virtualFolders without touching the cache. With a null profile
     * the lookup goes to the cache's current account and never triggers a reload. With a profile,
     * a cache miss submits a folder reload and still returns null, so callers must accept null and
     * expect the folder to appear later.
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder accessCallBackHolder, long id,
                                   MailboxProfile profile) {
        MailBoxFolder folder;
        if (virtualFolders.containsKey(id)) {
            folder = virtualFolders.get(id);
        } else {
            FoldersCache foldersCache = getCache().getFoldersCache();
            if (profile == null) {
                folder = foldersCache.getForCurrentAccount(id);
            } else {

                folder = foldersCache.get(id, profile.getLogin());
                if (folder == null) {
                    submitLoadFoldersRequest(accessCallBackHolder, getMailboxContext(), profile);
                }
            }
        }

        return folder;
    }

    /**
     * Points the shared filters cache at the given login before reading all of its entries, since
     * the cache serves one account name at a time.
     */
    @Override
    public List<Filter> getFilters(String login) {
        FiltersCache filtersCache = getCache().getFiltersCache();
        filtersCache.setAccountName(login);
        return filtersCache.getAll();
    }

    /**
     * Reloads the account's filters from the server. The anonymous wrapper calls super first, so
     * the auth handling and the caller's callback run; then, only for a run that was not
     * cancelled, observers of the login's filter URI are told to reload.
     */
    @Override
    public void refreshFilters(AccessCallBackHolder accessCallBackHolder, final String login,
                               final Callback<OnCompleteListener> callback)
            throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }
        };
        AsyncCommand command = new FiltersReloadCommand(getApplicationContext(), mailboxContext);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(), this, listener) {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                super.onCommandComplete(command);
                if (!command.isCancelled()) {
                    notifyResourceChanged(Filter.getContentUri(mailboxContext.getProfile().getLogin()));
                }
            }
        };
        submitRequest(command, authCompletedListener);
    }

    /**
     * Deletes the given filters and reloads the filter list in a single CommandGroup2 request. The
     * listener inspects the group's result: statusOK gives onSuccess, anything else gives onError
     * with the error class name produced by ErrorClassNameResolver.
     */
    @Override
    public void deleteFilter(
            AccessCallBackHolder accessCallBackHolder,
            final Callback<DeleteFilterListener> callback, final String login, String... filterId) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                Object result = commandIn.getResult();
                if (ServerCommand.statusOK(result)) {
                    callback.handle(new Call<DeleteFilterListener>() {
                        @Override
                        public void call(DeleteFilterListener onDeleteFilterItemCompleteListener) {
                            onDeleteFilterItemCompleteListener.onSuccess();
                        }
                    });
                } else {
                    final String errorType = new ErrorClassNameResolver().resolve(commandIn);
                    callback.handle(new Call<DeleteFilterListener>() {
                        @Override
                        public void call(DeleteFilterListener onDeleteFilterItemCompleteListener) {
                            onDeleteFilterItemCompleteListener.onError(errorType);
                        }
                    });
                }
            }

        };
        CommandGroup2 commandGroup = new CommandGroup2(getApplicationContext(), mailboxContext, DeleteFilter.class);
        commandGroup.addCommand(new DeleteFilter(getApplicationContext(),
                new DeleteFilter.Params(mailboxContext, filterId)));
        commandGroup.addCommand(new FiltersReloadCommand(getApplicationContext(),
                mailboxContext));
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(), this, listener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Empties a folder of the current account after data-manager, authorization and folder checks;
     * there is no PIN check. The callback gets onCompleted for any non-cancelled result,
     * successful or not.
     */
    @Override
    public void cleanFolder(AccessCallBackHolder accessCallBackHolder, long id, final Callback<OnCompleteListener> callback) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(accessCallBackHolder, id));
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }

        };
        // The cast assumes getMailboxContext returns a BaseMailboxContext; another implementation
        // would throw ClassCastException here. The folder id is set on that returned context
        // before the removal command is built from it.
        BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
        mailboxContext.setFolder(id);
        AsyncCommand command = new RemoveFolderMailItems(getApplicationContext(), mailboxContext, id);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(), this, listener);
        submitRequest(command, authCompletedListener);
    }

    /**
     * Renames a folder using a new context built from the folder's own account, not the current
     * one, so folders of other accounts can be handled too. A server answer of
     * ERROR_FOLDER_NOT_EXIST goes to onFolderNotExist; any other failure goes to onError. Both
     * carry the resolved error class name.
     */
    @Override
    public void updateFolder(AccessCallBackHolder accessCallBackHolder, final MailBoxFolder folder, final Callback<ChangeFolderListener> callback) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        MailboxContext mailboxContext = new BaseMailboxContext(profile);
        new MailboxAccessChecker(getApplicationContext(), mailboxContext, this)
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(folder);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                Object result = commandIn.getResult();
                if (ServerCommand.statusOK(result)) {
                    callback.handle(new Call<ChangeFolderListener>() {
                        @Override
                        public void call(ChangeFolderListener onChangeFolderCompleteListener) {
                            onChangeFolderCompleteListener.onSuccess();
                        }
                    });
                } else {
                    final String errorType = new ErrorClassNameResolver().resolve(commandIn);
                    if (commandIn.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener onChangeFolderCompleteListener) {
                                onChangeFolderCompleteListener.onFolderNotExist(errorType);
                            }
                        });
                    } else {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener onChangeFolderCompleteListener) {
                                onChangeFolderCompleteListener.onError(errorType);
                            }
                        });
                    }
                }
            }

        };
        CommandGroup2 commandGroup = new CommandGroup2(getApplicationContext(), mailboxContext, UpdateFolder.class);

        commandGroup.addCommand(new UpdateFolder(getApplicationContext(),
                new UpdateFolder.Params(mailboxContext, folder.getId(), folder.getName())));

        // The rename is followed in the same group by a mail load built from the same context.
        LoadMailsParams loadMailsParams = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        commandGroup.addCommand(MailsLoadCommandFactory.from(getApplicationContext())
                .createLoadMailsCommand(loadMailsParams));
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(), this, listener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Deletes a folder through a new context for its account, with the folder id set on that
     * context. Unlike updateFolder, there is no PIN check. Error routing matches updateFolder, and
     * the group again ends with a mail load.
     */
    @Override
    public void deleteFolder(AccessCallBackHolder accessCallBackHolder, final MailBoxFolder folder, final Callback<ChangeFolderListener> callback) throws AccessibilityException {
        MailboxProfile profile = getAccount(folder.getAccountName());
        BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
        mailboxContext.setFolder(folder.getId());
        new MailboxAccessChecker(getApplicationContext(), mailboxContext, this)
                .checkDataManagerAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(folder);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                Object result = commandIn.getResult();
                if (ServerCommand.statusOK(result)) {
                    callback.handle(new Call<ChangeFolderListener>() {
                        @Override
                        public void call(ChangeFolderListener onChangeFolderCompleteListener) {
                            onChangeFolderCompleteListener.onSuccess();
                        }
                    });
                } else {
                    final String errorType = new ErrorClassNameResolver().resolve(commandIn);
                    if (commandIn.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener onChangeFolderCompleteListener) {
                                onChangeFolderCompleteListener.onFolderNotExist(errorType);
                            }
                        });
                    } else {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener onChangeFolderCompleteListener) {
                                onChangeFolderCompleteListener.onError(errorType);
                            }
                        });
                    }
                }
            }

        };
        CommandGroup2 commandGroup = new CommandGroup2(getApplicationContext(), mailboxContext, DeleteFolder.class);

        commandGroup.addCommand(new DeleteFolder(getApplicationContext(),
                new DeleteFolder.Params(mailboxContext, folder.getId())));

        LoadMailsParams loadMailsParams = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        commandGroup.addCommand(MailsLoadCommandFactory.from(getApplicationContext())
                .createLoadMailsCommand(loadMailsParams));
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(), this, listener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Returns the cached thread, or null. On a miss it queues LoadThread for the current account
     * and returns null at once. When the load is not marked failed and yields an item,
     * onThreadLoaded is called with that item's id. Callers must handle null and rely on that
     * later notification.
     */
    @Override
    public MailThread getThread(AccessCallBackHolder holder, String threadId) {
        MailThread mailThread = getCache().getMailThreadsCache().get(threadId);
        if (mailThread == null) {
            MailboxContext mailboxContext = getMailboxContext();
            MailboxProfile profile = mailboxContext.getProfile();
            String currentAccount = profile.getLogin();
            ServerRequest<String, String> request = new ServerRequest<String, String>(threadId, currentAccount);
            LoadThread command = new LoadThread(getApplicationContext(), request);
            OnAuthorizedCommandCompleted completedListener = new OnAuthorizedCommandCompleted(holder, profile, this) {
                @Override
                public void onCommandComplete(AsyncCommand command) {
                    super.onCommandComplete(command);
                    // isFailed reflects the outcome of the base handling that ran in
                    // super.onCommandComplete just above, so it must be read after that call.
                    if (!isFailed()) {
                        LoadThread mailthreadsCmd = (LoadThread) command;
                        AsyncDbHandler.CommonResponse<MailThread, Integer> commonResponse =
                                mailthreadsCmd.getResult();
                        if (commonResponse != null && commonResponse.getItem() != null) {
                            onThreadLoaded(commonResponse.getItem().getId());
                        }
                    }
                }
            };
            submitRequest(command, completedListener);
        }
        return mailThread;

    }

    /**
     * Runs CheckActualConfigurationCommand with the given time and unit, and maps statusOK to
     * onSuccess and any other result to onError. No access check and no auth wrapper are involved.
     */
    @Override
    public void checkLoadActualConfiguration(Long time, TimeUnit timeUnit,
                                             final Callback<LoadActualConfiguration> callback) {
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (ServerCommand.statusOK(command.getResult())) {
                    callback.handle(new Call<LoadActualConfiguration>() {
                        @Override
                        public void call(LoadActualConfiguration loadActualConfiguration) {
                            loadActualConfiguration.onSuccess();
                        }
                    });
                } else {
                    callback.handle(new Call<LoadActualConfiguration>() {
                        @Override
                        public void call(LoadActualConfiguration loadActualConfiguration) {
                            loadActualConfiguration.onError();
                        }
                    });
                }
            }
        };
        AsyncCommand command = new CheckActualConfigurationCommand(getApplicationContext(), time, timeUnit);
        submitRequest(command, listener);
    }

    /**
     * Looks up which senders of the given threads are in the address book, reporting progress
     * through the handler. The declared AccessibilityException is never thrown here because no
     * access check runs.
     */
    @Override
    public void checkThreadsSenderInAddressbook(AccessCallBackHolder holder, Callback<GetSenderInAddressBookListener> callback,
                                                ProgressHandler<GetEmailsInAddressbookCmd.ProgressData> updateProgressHandlerDataComplete,
                                                String... threadIds) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(GetEmailsInAddressbookCmd.forThreads(getApplicationContext(), mailboxContext, updateProgressHandlerDataComplete, threadIds),
                createGetEmailsInAddressbookListener(callback));
    }

    /**
     * Same lookup keyed by mail ids instead of thread ids, with the same shared completion
     * listener.
     */
    @Override
    public void checkMailsSenderInAddressbook(AccessCallBackHolder accessCallBackHolder,
                                              Callback<GetSenderInAddressBookListener> callback,
                                              ProgressHandler<GetEmailsInAddressbookCmd.ProgressData> updateProgressHandlerDataComplete,
                                              String... mailIds)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(GetEmailsInAddressbookCmd.forMails(getApplicationContext(), mailboxContext, updateProgressHandlerDataComplete, mailIds),
                createGetEmailsInAddressbookListener(callback));
    }

    /**
     * Always calls onComplete with the command's email set, whatever the outcome; there is no
     * error branch, so a failed lookup shows up only in what the set contains.
     */
    private CommandCompleteListener createGetEmailsInAddressbookListener(final Callback<GetSenderInAddressBookListener> callback) {
        return new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                final Set emailsInAddressBook = ((GetEmailsInAddressbookCmd) command).getEmailsInAddressBook();
                callback.handle(new Call<GetSenderInAddressBookListener>() {
                    @Override
                    public void call(GetSenderInAddressBookListener onGetSenderInAddressBookListener) {
                        onGetSenderInAddressBookListener.onComplete(emailsInAddressBook);
                    }
                });
            }
        };
    }

    /**
     * Runs RefreshUserDataCommand directly on the request arbiter, with no auth wrapper, and
     * returns the task so the caller can observe it as well. The login's new-message notification
     * channel is set up before the request. On OK, observed on the main thread, the profile is
     * stored and the verified phone's operator is requested. Unlike refreshUserData, it neither
     * syncs the meta-thread option nor marks the account unauthorized.
     */
    @Override
    public CommandTask<CommandStatus<?>> refreshUserDataWithoutAuth() {
        final MailboxContext mailboxContext = getMailboxContext();
        String login = mailboxContext.getProfile().getLogin();
        NotificationChannelsCompat notificationChannelsCompat = NotificationChannelsCompat.from(getApplicationContext());
        notificationChannelsCompat.initNewMessageUserChannel(login);
        CommandTask task = new RefreshUserDataCommand(getApplicationContext(), mailboxContext).execute(RequestArbiter.from(getApplicationContext()));
        task.observe(Schedulers.mainThread(), new ResultListener() {
            @Override
            public void onDone(Object commandStatus) {
                if (commandStatus instanceof CommandStatus.OK) {
                    GetUserDataCommand.UserData profileData = (GetUserDataCommand.UserData) ((CommandStatus.OK) commandStatus).getData();
                    insertUserProfileDataToDb(profileData);
                    requestVerifiedPhoneNumberOperator(mailboxContext, profileData.getVerifiedPhone());
                }
            }
        });
        return task;
    }

    /**
     * TextUtils.isEmpty covers both null and an empty number, so no operator request is sent
     * without a phone.
     */
    private void requestVerifiedPhoneNumberOperator(@NonNull MailboxContext mailboxContext, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            AsyncCommand command = new GetUserVerifiedPhoneOperator(getApplicationContext(), new GetUserVerifiedPhoneOperator.Params(mailboxContext, phoneNumber));
            submitRequest(command);
        }
    }

    /**
     * Copies the server profile fields, plus the login, into UserProfileData and inserts it
     * through DbCommandWrapper with no listener, so insert failures are not reported to anyone.
     */
    private void insertUserProfileDataToDb(GetUserDataCommand.UserData profileData) {
        UserProfileData userProfileData = new UserProfileData(profileData.getFirstName(), profileData.getLastName(),
                profileData.getNickname(), profileData.getBirthday(), profileData.getGender(), profileData.getAvatarUrl());
        userProfileData.setLogin(profileData.getLogin());
        InsertUserProfileDataCommand insertCommand = new InsertUserProfileDataCommand(getApplicationContext(), userProfileData);
        submitRequest(DbCommandWrapper.wrap(insertCommand));
    }

    /**
     * Stores the server's meta-thread setting locally for the login; this is fire-and-forget.
     */
    private void refreshMetaThreadOption(String login, boolean isEnabled) {
        SyncLocalMetaThreadOptionCommand.Params params = new SyncLocalMetaThreadOptionCommand.Params(login, isEnabled);
        AsyncCommand command = new SyncLocalMetaThreadOptionCommand(getApplicationContext(), params);
        submitRequest(command);
    }

    /**
     * Fetches user data for the given context in a server CommandGroup. NO_AUTH or BAD_SESSION
     * clears the stored password and marks the account unauthorized in the account manager. OK
     * stores the profile, syncs the meta-thread flag and requests the phone operator. The callback
     * is optional, and when it is given it always gets onCompleted, whatever the result.
     */
    @Override
    public void refreshUserData(final MailboxContext mailboxContext, final Callback<OnCompleteListener> callback) {
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext);
        ServerCommandEmailParams param = new ServerCommandEmailParams(mailboxContext);
        commandGroup.addCommand(new GetUserDataCommand(getApplicationContext(), param));
        CommandCompleteListener commandCompleteListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                if (asyncCommand.getResult() instanceof CommandStatus.NO_AUTH
                        || asyncCommand.getResult() instanceof CommandStatus.BAD_SESSION) {
                    setUnauthorizedData(new Account(mailboxContext.getProfile().getLogin(), Authenticator.ACCOUNT_TYPE),
                            getApplicationContext());
                } else if (asyncCommand.getResult() instanceof CommandStatus.OK) {
                    GetUserDataCommand.UserData profileData = (GetUserDataCommand.UserData) ((CommandStatus.OK) asyncCommand.getResult()).getData();
                    insertUserProfileDataToDb(profileData);
                    refreshMetaThreadOption(mailboxContext.getProfile().getLogin(), profileData.isMetaThreadsEnabled());
                    requestVerifiedPhoneNumberOperator(mailboxContext, profileData.getVerifiedPhone());
                }
                if (callback != null) {
                    callback.handle(new Call<OnCompleteListener>() {
                        @Override
                        public void call(OnCompleteListener onCompleteListener) {
                            onCompleteListener.onCompleted();
                        }
                    });
                }
            }

            // Setting the password to null and the unauthorized user-data marker is what
            // MailboxAccessChecker reads back through its KEY_UNAUTHORIZED key.
            private void setUnauthorizedData(Account account, Context context) {
                Context appContext = context.getApplicationContext();
                AccountManagerWrapper am = Authenticator.getAccountManager(appContext);
                am.setPassword(account, null);
                am.setUserData(account, MailboxAccessChecker.KEY_UNAUTHORIZED, MailboxAccessChecker.VALUE_UNAUTHORIZED);
            }
        };
        submitRequest(commandGroup, commandCompleteListener);
    }

    /**
     * Changes the first and last name and clears this login's image loader cache in the same
     * group. Failures pass the result's toString as the message. The Unchecked wrapper means the
     * callback runs even when the request is cancelled, and the profile URI change is posted after
     * every completion, cancelled or not.
     */
    @Override
    public void changeName(final String login, AccessCallBackHolder accessCallBackHolder,
                           String name, String lastName, final Callback<ChangeNameListener>
                                   callback)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        Application context = getApplicationContext();
        CommandGroup2 commandGroup = new CommandGroup2(context, mailboxContext, UserEditCommand.class);
        UserEditCommand command = new UserEditCommandBuilder(context, mailboxContext).changeName(name, lastName);
        commandGroup.addCommand(command);
        AsyncCommand clearCacheCommand = ImageLoaderRepository.from(context).getOrCreateLoader(login).createClearCacheCommand(context);
        commandGroup.addCommand(clearCacheCommand);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                Object result = asyncCommand.getResult();
                if (ServerCommand.statusOK(result)) {
                    callback.handle(new Call<ChangeNameListener>() {
                        @Override
                        public void call(ChangeNameListener onChangeNameCompleteListener) {
                            onChangeNameCompleteListener.onSuccess();
                        }

                    });
                } else {
                    final String message = result.toString();
                    callback.handle(new Call<ChangeNameListener>() {
                        @Override
                        public void call(ChangeNameListener onChangeNameCompleteListener) {
                            onChangeNameCompleteListener.onError(message);
                        }

                    });
                }
            }

        };
        OnAuthCommandCompletedWithListenerUnchecked authCompletedListener = new OnAuthCommandCompletedWithListenerUnchecked(
                accessCallBackHolder, mailboxContext.getProfile(),
                this, listener) {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                super.onCommandComplete(asyncCommand);
                notifyResourceChanged(MailboxProfile.getContentUri(login));
            }
        };
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Checks the PIN against the shared pin storage. The command's CheckPinStatus is passed on
     * unchanged, whatever it is; no other error path exists.
     */
    @Override
    public void checkPin(PinCode pinCode, final Callback<CheckPinListener> callback) {
        submitRequest(new CheckPinCommand(getPinStorage(), pinCode), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                final CheckPinStatus status = ((CheckPinCommand) asyncCommand).getResult();
                callback.handle(new Call<CheckPinListener>() {
                    @Override
                    public void call(CheckPinListener onCheckPinListener) {
                        onCheckPinListener.onCompleted(status);
                    }
                });
            }
        });
    }

    /**
     * The cast requires the application to be a MailApplication. onCompleted fires on every
     * completion, so a failed save looks the same to the caller as a successful one.
     */
    @Override
    public void savePin(PinCode pinCode, final Callback<OnCompleteListener> callback) {
        submitRequest(new SavePinCommand((MailApplication) getApplicationContext(), getPinStorage(), pinCode), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Uploads an avatar for the given login. Failures are sorted in three tiers: a detailed
     * ChangeAvatarError first, then ERROR_RETRY_LIMIT_EXCEEDED with the error class name, then a
     * generic error. The handle returned by submitRequest is passed back to the caller.
     */
    @Override
    public CommandHandle startSendingAvatarImage(final String login, AccessCallBackHolder accessCallBackHolder,
                                                 String filePath, ProgressHandler<ChangeAvatarCommand.Progress>
                                                         handlerProgressComplete,
                                                 final Callback<ChangeAvatarListener> callback)
            throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        SendAvatarCommand command = new SendAvatarCommand(getApplicationContext(), mailboxContext, filePath, handlerProgressComplete);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                SendAvatarCommand avatarCommand = (SendAvatarCommand) commandIn;
                if (avatarCommand.statusOK()) {
                    callback.handle(new Call<ChangeAvatarListener>() {
                        @Override
                        public void call(ChangeAvatarListener changeAvatarListener) {
                            changeAvatarListener.onSuccess();
                        }

                    });
                } else {
                    final ChangeAvatarError errorDetailInfo = avatarCommand.getErrorDetails();

                    if (errorDetailInfo != null) {
                        callback.handle(new Call<ChangeAvatarListener>() {
                            @Override
                            public void call(ChangeAvatarListener onChangeAvatarListener) {
                                onChangeAvatarListener.onErrorWithInfo(errorDetailInfo);
                            }
                        });

                    } else {
                        final String errorType = new ErrorClassNameResolver().resolve(commandIn);
                        if (commandIn.getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                            callback.handle(new Call<ChangeAvatarListener>() {
                                @Override
                                public void call(ChangeAvatarListener onChangeAvatarListener) {
                                    onChangeAvatarListener.onRetryLimitExceeded(errorType);
                                }
                            });
                        } else {
                            callback.handle(new Call<ChangeAvatarListener>() {
                                @Override
                                public void call(ChangeAvatarListener onChangeAvatarListener) {
                                    onChangeAvatarListener.onError(errorType);
                                }
                            });
                        }
                    }
                }
            }

        };
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(),
                this, listener);
        return submitRequest(command, authCompletedListener);
    }

    /**
     * Uploads the file and then runs AvatarFileCleanupCommand on the same path inside one group.
     * The caller's listener receives the group directly, without auth wrapping or access checks.
     */
    @Override
    public CommandHandle addAvatar(MailboxContext mailboxContext, String filePath,
                                   ProgressHandler<ChangeAvatarCommand.Progress> handlerProgressComplete,
                                   CommandCompleteListener listener) {
        CommandGroup2 commandGroup = new CommandGroup2(getApplicationContext(), mailboxContext, ChangeAvatarCommand.class);

        commandGroup.addCommand(new ChangeAvatarCommand(getApplicationContext(),
                new ChangeAvatarCommand.Params(mailboxContext, filePath),
                handlerProgressComplete));
        commandGroup.addCommand(new AvatarFileCleanupCommand(filePath));
        return submitRequest(commandGroup, listener);
    }

    /**
     * Runs the logout flow for the given profile with no server LogoutCommand, so only local data
     * and caches for that profile are removed.
     */
    @Override
    public void deleteProfile(MailboxProfile profile, LogoutLastAccountListener listener) {
        BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
        logout(mailboxContext, null, listener);
    }

    /**
     * Login listeners are notified only when a profile is current after the base call;
     * setAccount(null) at full logout notifies no one.
     */
    @Override
    public void setAccount(MailboxProfile account) {
        super.setAccount(account);
        if (getMailboxContextOrigin().getProfile() != null) {
            notifyAccountLoggedIn(getMailboxContextOrigin().getProfile());
        }
    }

    /**
     * Does nothing when no account is current. Listeners hear about the logout before any cleanup
     * starts. The server LogoutCommand is appended last to the async cleanup group inside logout.
     */
    @Override
    public void requestLogout(LogoutLastAccountListener listener) {
        if (getMailboxContextOrigin().getProfile() != null) {
            notifyAccountLoggedOut(getMailboxContextOrigin().getProfile());
            LogoutCommand logout = new LogoutCommand(getApplicationContext(), getMailboxContextOrigin().getProfile());
            logout(getMailboxContext(), logout, listener);
        }
    }

    /**
     * Wraps the base initialization so that logouts left unfinished for accounts marked as
     * deleting are completed during start-up.
     */
    @Override
    protected AsyncCommand<Void, Object> createInitializationCommand() {
        return new LogoutRetryCommandGroup(super.createInitializationCommand());
    }

    /**
     * Logs out every account returned by getAccounts.
     */
    @Override
    public void requestLogoutAll() {
        requestLogoutAll(getAccounts());
    }

    /**
     * Logs out each given profile. Once the arbiter stops, onStopped (on the main thread) cleans
     * each profile, queues its database, profile, server logout and cache commands into one group,
     * clears common data and clears the current account. onResumed then runs that group, waits for
     * it, and shrinks the database with a one-minute limit.
     */
    public void requestLogoutAll(final List<MailboxProfile> profiles) {
        LOG.d("Starting async part of login");
        cancelRequests();

        stopRequestArbiter(new RequestArbiterStateListener() {

            // A field of the listener so that onStopped can fill it and onResumed can run it
            // later. stopRequestArbiter always calls onStopped before queuing onResumed, so the
            // group is complete by the time it executes.
            private final CommandGroup mLogoutGroup = new CommandGroup();

            @Override
            @UiThread
            public void onStopped() {
                for (MailboxProfile item : profiles) {
                    cleanProfile(item);
                    Context context = getApplicationContext();
                    mLogoutGroup.addCommand(new ClearUserProfileDataCommand(context, item.getLogin()));
                    mLogoutGroup.addCommand(new DeleteProfileCommand(context, item));
                    mLogoutGroup.addCommand(new LogoutCommand(context, item));
                    mLogoutGroup.addCommand(new ClearAccountCacheCommand(getOriginalCache(), item.getLogin()));
                    ImageLoaderRepository imageLoaderRepository = ImageLoaderRepository.from(context);
                    ImageLoader imageLoader = imageLoaderRepository.getLoader(item.getLogin());
                    // A null loader is skipped; only existing loaders contribute a clear-cache
                    // command.
                    if (imageLoader != null) {
                        mLogoutGroup.addCommand(imageLoader.createClearCacheCommand(context));
                    }
                }
                cleanCommonData();
                // Clearing the account comes after cleanCommonData. Because the profile is now
                // null, setAccount sends no logged-in notification.
                setAccount(null);
            }

            @Override
            public void onResumed(CommandContext commandContext) {
                // Declared outside the try so the timeout handler can cancel it.
                CommandTask<?> shrinkTask = null;
                try {
                    CommandTask<?> logoutTask = mLogoutGroup.execute(commandContext)
                            .observe(Schedulers.immediate(), new SimpleObserver<Object>() {
                                @Override
                                public void onComplete() {
                                    LOG.d("Async part of login is complete");
                                }
                            });
                    // Blocks this arbiter thread until the logout group finishes, so the shrink
                    // never overlaps it. If get throws, the generic catch logs the error and the
                    // shrink is skipped.
                    logoutTask.get();
                    shrinkTask = createShrinkCommand().execute(commandContext);
                    // Waits at most one minute; on TimeoutException the shrink task is cancelled
                    // with interruption. Only this timed get can time out, since the logout wait
                    // has no limit.
                    shrinkTask.get(1, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    LOG.e("Shrink after logout timeout", e);
                    if (shrinkTask != null) {
                        shrinkTask.cancel(true);
                    }
                } catch (Exception e) {
                    LOG.e("Shrink after logout exception", e);
                }

            }

        });
    }

    /**
     * Removes the account of the app's account type for this login; no callback or handler is
     * passed, so the outcome is not observed.
     */
    private void removeFromAccountManager(MailboxProfile profile) {
        Authenticator.getAccountManager(getApplicationContext())
                .removeAccount(new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE), null, null);
    }

    /**
     * Two-phase logout of one account. The progress notifier is told first, pending requests are
     * cancelled and the arbiter is stopped. onStopped, on the main thread, signs out of the saved
     * credentials, runs onLogout, cleans local traces and switches to the next account; if none is
     * left, common data are cleared and the listener is told. onResumed then clears database and
     * cache data, clears the cache directory and file when no account remains, runs the optional
     * server logout and shrinks the database.
     */
    private void logout(final MailboxContext mailboxContext, final AsyncCommand logoutCommand,
                        final LogoutLastAccountListener listener) {
        LOG.d("Logout begin");
        SendMessageProgressDetachableStatus sendMessageProgressDetachableStatus = SendMessageProgressDetachableStatus.getBuilder()
                .setMessageAccount(mailboxContext.getProfile().getLogin())
                .setCurrentOperationStatus(NotificationType.LOGOUT)
                .build();

        Locator.from(getApplicationContext()).locate(SendMessageProgressNotifier.class).notifyProgress(sendMessageProgressDetachableStatus);
        cancelRequests();
        stopRequestArbiter(new RequestArbiterStateListener() {

            @Override
            @UiThread
            public void onStopped() {
                // Read before switchToNextAccount changes the current account, so the profile
                // being logged out is kept for the cleanup and the listener even if the context
                // follows the new current account.
                MailboxProfile profileCopy = mailboxContext.getProfile();
                logoutFromSmartLock(mailboxContext);
                onLogout(mailboxContext);
                cleanProfile(profileCopy);
                LOG.d("Switching to next account");
                MailboxProfile newProfile = switchToNextAccount(profileCopy);
                LOG.d("Switched to account " + newProfile);
                // A null next profile means no account remains, which is the only case where data
                // shared by all accounts is cleared.
                if (newProfile == null) {
                    cleanCommonData();
                }

                // The listener hears only about the logout of the last account. Switching to
                // another remaining account is only logged.
                if (newProfile == null && listener != null) {
                    LOG.d("Notifying UI full logout");
                    listener.onLogout(profileCopy);
                } else {
                    LOG.d("Logout not notified. Listener: " + listener + ", nextProfile: " + newProfile);
                }
            }

            @Override
            public void onResumed(CommandContext commandContext) {
                LOG.d("Starting async part of logout");
                final String currentLogin = mailboxContext.getProfile().getLogin();
                // The instance initializer adds commands when the group is created, in this order:
                // delete profile, clear profile data, clear the account cache, clear the image
                // cache, and the optional cache-directory and server-logout steps.
                CommandGroup logoutGroup = new CommandGroup() {
                    {
                        Context context = DefaultDataManagerImpl.this.getApplicationContext();
                        addCommand(new DeleteProfileCommand(context, mailboxContext.getProfile()));
                        addCommand(new ClearUserProfileDataCommand(context, currentLogin));
                        addCommand(new ClearAccountCacheCommand(DefaultDataManagerImpl.this.getOriginalCache(), currentLogin));
                        ImageLoaderRepository imageLoaderRepository = ImageLoaderRepository.from(context);
                        ImageLoader imageLoader = imageLoaderRepository.getLoader(currentLogin);
                        if (imageLoader != null) {
                            addCommand(imageLoader.createClearCacheCommand(context));
                        }
                        // Evaluated when the group is built in onResumed, after onStopped has
                        // already switched accounts. A null current profile means no account
                        // remains, so the shared cache directory and cache file are removed as
                        // well.
                        if (DefaultDataManagerImpl.this.getMailboxContext().getProfile() == null) {
                            AppDirectories provider = AppDirectories.from(DefaultDataManagerImpl.this.getApplicationContext());
                            File dir = provider.getCacheDirectory();
                            addCommand(new ClearDirectoryCommand(dir));
                            addCommand(new DeleteFilesCommand(Collections.singletonList(provider.getCacheFile())));
                        }
                        // Only requestLogout supplies a server logout; deleteProfile passes null,
                        // so this step is skipped for it.
                        if (logoutCommand != null) {
                            addCommand(logoutCommand);
                        }
                    }
                };
                CommandTask<?> shrinkTask = null;
                try {
                    // Completion is observed on the main thread. Widget counters are recalculated
                    // only while accounts remain; with none left, cleanCommonData has already
                    // cleared them.
                    CommandTask<?> logoutTask = logoutGroup.execute(commandContext).observe(Schedulers.mainThread(), new SimpleObserver<Object>() {
                        @Override
                        public void onComplete() {
                            LOG.d("Async part of login is complete");
                            List<MailboxProfile> profiles = getAccounts();
                            if (profiles.size() != 0) {
                                LOG.d("Request arbitor not stopped: still have accounts");
                                LOG.d("Recalculation widget counters after logout");
                                WidgetCounter.update(getApplicationContext(), getAccountsUnreadCount());
                            }
                        }

                    });
                    // The same blocking wait-then-shrink sequence as requestLogoutAll: the shrink
                    // starts only after the logout group has finished and is limited to one
                    // minute.
                    logoutTask.get();
                    shrinkTask = createShrinkCommand().execute(commandContext);
                    shrinkTask.get(1, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    LOG.e("Shrink after logout timeout", e);
                    if (shrinkTask != null) {
                        shrinkTask.cancel(true);
                    }
                } catch (Exception e) {
                    LOG.e("Shrink after logout exception", e);
                }

            }

        });
    }

    /**
     * A fresh shrink command is built on each call over the mail content provider's database
     * helper. The cast requires that helper to be a SqliteHelper.
     */
    private ShrinkDatabaseCommand createShrinkCommand() {
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getApplicationContext(),
                MailContentProvider.AUTHORITY);
        TransferImpl transfer = new TransferImpl(SqliteHelper.getEntities());
        return new ShrinkDatabaseCommand(getApplicationContext(), helper, transfer);
    }

    /**
     * Stops the shared arbiter with a 10-second limit on the logout executor. On the main thread
     * it then calls onStopped, resumes the arbiter and queues onResumed onto it. A false result
     * only logs that some arbiter thread did not stop in time; the flow continues anyway.
     */
    private void stopRequestArbiter(final RequestArbiterStateListener listener) {
        final RequestArbiter requestArbiter = RequestArbiter.from(getApplicationContext());
        StopRequestArbiterCommand stopRequestArbiterCommand = new StopRequestArbiterCommand(requestArbiter,
                10L, TimeUnit.SECONDS);
        stopRequestArbiterCommand.execute(getLogoutExecutorSelector())
                .observe(Schedulers.mainThread(), new ResultListener<Boolean>() {
            @Override
            public void onDone(Boolean result) {
                try {
                    if (!result) {
                        LOG.w("One or more threads of RequestArbiter was frozen");
                    }
                    // Runs while the arbiter is stopped, so no other queued command runs alongside
                    // the main-thread cleanup.
                    listener.onStopped();
                } finally {
                    // In finally, so an exception from onStopped does not leave the arbiter
                    // stopped, and onResumed is still queued after the resume.
                    requestArbiter.resume();
                    new OnRequestArbiterResumedCommand(listener)
                            .execute(requestArbiter);
                }
            }
        });
    }

    /**
     * Synchronous local cleanup of one account, run on the main thread from onStopped:
     * notifications, the address book cache, the deleting mark, account caches, the default
     * signature, the account manager entry, pending sends, contact shortcuts and the notification
     * channel.
     */
    private void cleanProfile(MailboxProfile profileCopy) {
        LOG.d("Clearing notifications");
        NotificationHandler notificationHandler = NotificationHandler.from(getApplicationContext());
        notificationHandler.clearErrorNotification(profileCopy.getLogin());
        notificationHandler.clearNotification(new ClearNotificationParams.Builder(profileCopy.getLogin()).build());
        LOG.d("Cleaning up address book cache");
        AddressBookFragment.clearCache(profileCopy.getLogin());
        LOG.d("Marking profile as deleting");
        // The deleting mark is set before the account manager removal below. An account still
        // listed and still marked is finished by LogoutRetryCommandGroup at the next
        // initialization.
        markProfileAsDeleting(profileCopy);
        LOG.d("Removing account from cache");
        removeAccountFromCache(profileCopy);
        LOG.d("Removing default subscript");
        BaseSettingsActivity.removeDefaultSignature(getApplicationContext(), profileCopy.getLogin());
        removeFromAccountManager(profileCopy);
        SendMailService.cancelSending(getApplicationContext(), profileCopy.getLogin());
        LOG.d("Removing shortcuts with contacts");
        clearContactShortcuts();
        LOG.d("Removing notification channel for contact");
        NotificationChannelsCompat.from(getApplicationContext())
                .deleteNewMessageUserChannel(profileCopy.getLogin());

    }

    /**
     * Clears state shared by all accounts. It is called only when no account remains in logout,
     * and always at the end of requestLogoutAll after every profile has been cleaned.
     */
    private void cleanCommonData() {
        LOG.d("Clearing widget counter");
        WidgetCounter.clear(getApplicationContext());
        LOG.d("Unregister push transport");
        ((MailApplication) getApplicationContext()).getPushTransport().unregister();
        LOG.d("Unregister observers");
        unregisterAll();
        LOG.d("Deleting saved profiles");
        deleteSavedProfile();
        LOG.d("Clearing banners downloads flag");
        clearFirstLaunchBannersDownloadFlag();
    }

    private void markProfileAsDeleting(MailboxProfile profile) {
        AccountManagerWrapper am = Authenticator.getAccountManager(getApplicationContext());
        Account account = new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE);
        Authenticator.markAccountAsDeleting(am, account);
    }

    /**
     * Picks the first other account. setAccount runs only when a profile is current and differs
     * from the next one; with no current profile nothing is set, but the next profile is still
     * returned. Example: accounts [a, b] while logging out a, with a current, gives b and calls
     * setAccount(b).
     */
    private MailboxProfile switchToNextAccount(MailboxProfile profile) {
        MailboxProfile nextProfile = getNextMailboxProfile(profile);
        MailboxProfile currentProfile = getMailboxContextOrigin().getProfile();
        if (currentProfile != null && !currentProfile.equals(nextProfile)) {
            setAccount(nextProfile);
        }
        return nextProfile;
    }

    /**
     * Ends the account's server sessions. The in-memory password of the profile is cleared before
     * the request is sent. On OK, the listed auth token types and the stored password are cleared
     * and the account is marked unauthorized in the account manager, all before the callback runs.
     * Retry-limit and other failures pass the status text.
     */
    @Override
    public void terminateSession(final String login, final Callback<TerminateSessionListener> callback) {
        MailboxProfile profile = getAccount(login);
        final MailboxContext mailboxContext = new BaseMailboxContext(profile);
        final Context context = getApplicationContext();
        final CommandGroup2 command = new CommandGroup2(context, mailboxContext, TerminateSessionsCommand.class);
        command.addCommand(new TerminateSessionsCommand(context, new TerminateSessionsCommand.Params(mailboxContext)));
        mailboxContext.getProfile().clearPassword();
        final CommandCompleteListener commandListener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                final CommandStatus status = (CommandStatus) commandIn.getResult();
                if (ServerCommand.statusOK(status)) {
                    callback.handle(new Call<TerminateSessionListener>() {
                        @Override
                        public void call(TerminateSessionListener terminateSessionListener) {
                            terminateSessionListener.onSuccess();
                        }
                    });
                } else if (status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                    callback.handle(new Call<TerminateSessionListener>() {
                        @Override
                        public void call(TerminateSessionListener terminateSessionListener) {
                            terminateSessionListener.onRetryLimitExceeded(status.toString());
                        }
                    });
                } else {
                    callback.handle(new Call<TerminateSessionListener>() {
                        @Override
                        public void call(TerminateSessionListener terminateSessionListener) {
                            terminateSessionListener.onError(status.toString());
                        }
                    });
                }
            }

        };
        // Not auth-wrapped. The session data are cleared before the caller's listener runs, so the
        // callback sees the account already marked unauthorized.
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                if (ServerCommand.statusOK(command.getResult())) {
                    clearSessionInAccountManager();
                }
                commandListener.onCommandComplete(asyncCommand);
            }

            private void clearSessionInAccountManager() {
                Context appContext = context.getApplicationContext();
                AccountManagerWrapper am = Authenticator.getAccountManager(appContext);
                Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
                for (final String token : new String[]{"ru.pelraro", "security_tokens_extra", "ru.pelraro.mpop.token",
                        "ru.pelraro.oauth2.access", "ru.pelraro.oauth2.refresh"}) {
                    am.setAuthToken(account, token, null);
                }
                am.setPassword(account, null);
                am.setUserData(account, MailboxAccessChecker.KEY_UNAUTHORIZED, MailboxAccessChecker.VALUE_UNAUTHORIZED);
            }
        });

    }

    /**
     * Runs RequestSyncCommand on the request arbiter with the given account, authority and extras,
     * without observing its result.
     */
    @Override
    public void requestSync(Account account, String authority, Bundle extras) {
        RequestSyncCommand.Params params = new RequestSyncCommand.Params(account, authority, extras);
        new RequestSyncCommand(getApplicationContext(), params).execute(RequestArbiter.from(getApplicationContext()));
    }

    /**
     * Does nothing when no account is current. Otherwise it requests a manual, expedited sync of
     * the given authority for that account's login.
     */
    @Override
    public void requestUrgentSync(String authority) {
        MailboxProfile profile = getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE);
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            requestSync(account, authority, extras);
        }
    }

    /**
     * Removes the stored current-account login; apply writes in the background, and readers in
     * this process see the change at once.
     */
    private void deleteSavedProfile() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("cur_account_login");
        editor.apply();
    }

    /**
     * Writes true under the banners_download key in the default preferences; like the other prefs
     * writes, apply saves asynchronously.
     */
    private void clearFirstLaunchBannersDownloadFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("banners_download", true);
        editor.apply();
    }

    /**
     * The profile has to leave both stores, the original cache by class and login and the accounts
     * cache by login, or getAccounts could still return it.
     */
    private void removeAccountFromCache(MailboxProfile profile) {
        getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
        getCache().getAccountsCache().remove(profile.getLogin());
    }

    /**
     * Uses the current profile as the one to skip.
     */
    public MailboxProfile getNextMailboxProfile() {
        return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
    }

    /**
     * Returns the first account, in getAccounts order, that is not equal to the argument, or null
     * when there is none. A null argument returns the first account, since equals never matches
     * null.
     */
    public MailboxProfile getNextMailboxProfile(MailboxProfile curMailboxProfile) {
        for (MailboxProfile item : getAccounts()) {
            if (!item.equals(curMailboxProfile)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The persist runs inside a transaction wrapper, and the shared send listener decides whether
     * sending starts.
     */
    @Override
    public void addMessageToQueueForSending(SendMessagePersistParamsImpl persistParams,
                                            Callback<SendMessageListener> callback) {
        submitRequest(TransactionCommandWrapper.wrap(new PersistSendMessageCommand(getApplicationContext(), persistParams)), createSendMessageListener(callback));
    }

    /**
     * Only marks the transaction TO_CANCEL in the local database; the actual cancellation is left
     * to SyncCancelledTransactionsJob, which needs network, is persisted and replaces a pending
     * job of the same kind. The job is scheduled and the URI change posted whatever the update
     * result was; the outer listener is optional.
     */
    @Override
    public void cancelMoneyTransaction(String transactionId, final CommandCompleteListener onCommandCompleted) {
        UpdateAttachMoney.Params<String> params = new UpdateAttachMoney.Params<>(transactionId, AttachMoney.State.TO_CANCEL);
        UpdateAttachMoneyInternalState markToCancelCommand = new UpdateAttachMoneyInternalState(getApplicationContext(), params);
        CommandCompleteListener completeHandler = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                notifyResourceChanged(AttachMoney.CONTENT_URI);

                scheduleCancelJob();

                if (onCommandCompleted != null) {
                    onCommandCompleted.onCommandComplete(asyncCommand);
                }
            }

            private void scheduleCancelJob() {
                Locator.from(getApplicationContext())
                        .locate(JobsScheduler.class)
                        .schedule(new JobParams.Builder(new SyncCancelledTransactionsJob())
                                .requireNetwork()
                                .persisted()
                                .replaceExisting()
                                .build());
            }

        };
        submitRequest(markToCancelCommand, completeHandler);
    }

    /**
     * Sets the account on the caller's own object before inserting it, with no listener.
     */
    @Override
    public void persistAttachMoney(AttachMoney attachMoney, String login) {
        attachMoney.setAccount(login);
        submitRequest(new InsertAttachMoneyCmd(getApplicationContext(), attachMoney));
    }

    /**
     * The delete of the old params is placed in front of the persist command inside one
     * transaction wrapper, so the old entry is removed before the new one is stored.
     */
    @Override
    public void deleteAndAddMessageToQueueForSending(long oldSendMessageParamsId,
                                                     SendMessagePersistParamsImpl persistParams,
                                                     Callback<SendMessageListener> callback) {
        PersistSendMessageCommand sendMessageCmd = new PersistSendMessageCommand(getApplicationContext(), persistParams);
        sendMessageCmd.addCommandAtFront(new DeleteSendMessageParamsCmd(getApplicationContext(), oldSendMessageParamsId));
        submitRequest(TransactionCommandWrapper.wrap(sendMessageCmd), createSendMessageListener(callback));
    }

    /**
     * Success needs an OK database result with a count above zero. Zero affected rows is reported
     * as an error. Success starts the sending.
     */
    private CommandCompleteListener createSendMessageListener(final Callback<SendMessageListener> callback) {
        return new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (DatabaseCommandUtils.statusOK(command.getResult())
                        && ((AsyncDbHandler.CommonResponse) command.getResult()).getCount() > 0) {
                    AsyncDbHandler.CommonResponse result = (AsyncDbHandler.CommonResponse) command.getResult();
                    final SendMessagePersistParamsImpl persistParams = (SendMessagePersistParamsImpl) result.getItem();
                    // The send service is started for the stored params' account before the caller
                    // is told of success.
                    SendMailService.start(getApplicationContext(), persistParams.getAccount());
                    callback.handle(new Call<SendMessageListener>() {
                        @Override
                        public void call(SendMessageListener sendMessageListener) {
                            sendMessageListener.onSuccess(persistParams);
                        }
                    });
                } else {
                    callback.handle(new Call<SendMessageListener>() {
                        @Override
                        public void call(SendMessageListener sendMessageListener) {
                            sendMessageListener.onError();
                        }
                    });
                }
            }
        };
    }

    /**
     * Needs write external storage permission in addition to the usual checks. There is no auth
     * wrapper. OK passes the status data map to onSuccess, ERROR_ATTACH_NOT_FOUND goes to
     * onErrorNotFound, and any other result goes to onError.
     */
    @Override
    public CommandHandle loadAttaches(AccessCallBackHolder accessCallBackHolder, Collection<AttachInformation> attachInformationList, String userName, String folderId,
                                      String messId, ProgressHandler<ru.pelraro.mailbox.cmd.server.AttachLoadCommand.ProgressData> handlerProgressComplete,
                                      final Callback<LoadAttachListener> callback)
            throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                Object result = commandIn.getResult();
                if (ServerCommand.statusOK(result)) {
                    final Map data = (Map) ((CommandStatus.OK) result).getData();
                    callback.handle(new Call<LoadAttachListener>() {
                        @Override
                        public void call(LoadAttachListener onLoadAttachCompleteListener) {
                            onLoadAttachCompleteListener.onSuccess(data);
                        }
                    });
                } else if (result instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND) {
                    callback.handle(new Call<LoadAttachListener>() {
                        @Override
                        public void call(LoadAttachListener onLoadAttachCompleteListener) {
                            onLoadAttachCompleteListener.onErrorNotFound();
                        }
                    });
                } else {
                    callback.handle(new Call<LoadAttachListener>() {
                        @Override
                        public void call(LoadAttachListener onLoadAttachCompleteListener) {
                            onLoadAttachCompleteListener.onError();
                        }
                    });
                }
            }

        };
        LoadAttachesCommand command = new LoadAttachesCommand(getApplicationContext(), getMailboxContext(),
                attachInformationList, userName, folderId, messId, handlerProgressComplete);

        return submitRequest(command, listener);
    }

    /**
     * Reloads attachment link data for a message. The server link load is embedded in
     * RefreshAttachLinksCommand, which is what gets submitted. Success requires the completed
     * command to be that wrapper with an OK database response, whose list holds the links.
     */
    @Override
    public void refreshAttachLinks(final AccessCallBackHolder accessCallBackHolder, MailMessageContent mailMessage,
                                   final Callback<RefreshAttachLinksListener> callback) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess();

        final AttachLinkLoadCommand.Params params = new AttachLinkLoadCommand.Params(getMailboxContext(),
                mailMessage.getAttachLinkGroupId(), mailMessage.getFrom(), mailMessage.getId());
        AttachLinkLoadCommand command = new AttachLinkLoadCommand(getApplicationContext(), params);
        RefreshAttachLinksCommand refreshAttachLinksCommand = new RefreshAttachLinksCommand(getApplicationContext(), getMailboxContext(), mailMessage, command);

        CommandCompleteListener commandCompleteListener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand command) {
                final Object result = command.getResult();
                if (command instanceof RefreshAttachLinksCommand
                        && DatabaseCommandUtils.statusOK(result)) {
                    final List attachLinks = ((AsyncDbHandler.CommonResponse) result).getList();
                    callback.handle(new Call<RefreshAttachLinksListener>() {
                        @Override
                        public void call(RefreshAttachLinksListener onRefreshAttachLinksListener) {
                            onRefreshAttachLinksListener.onSuccess(attachLinks);
                        }
                    });
                } else {
                    callback.handle(new Call<RefreshAttachLinksListener>() {
                        @Override
                        public void call(RefreshAttachLinksListener onRefreshAttachLinksListener) {
                            onRefreshAttachLinksListener.onError();
                        }
                    });
                }
            }
        };
        submitRequest(refreshAttachLinksCommand, commandCompleteListener);
    }


    /**
     * Saves attachments to the cloud folder path taken from a string resource. OK passes the saved
     * files and the target folder, ERROR_CLOUD_IS_FULL goes to onCloudIsFull, and any other result
     * goes to onError.
     */
    @Override
    public void saveAttachmentToCloud(
            AccessCallBackHolder accessCallBackHolder, final Callback<SaveAttachToCloudListener> callback, Collection<Attach> attachList)
            throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
        CommandGroup2 commandGroup = new CommandGroup2(getApplicationContext(), mailboxContext, SaveAttachmentsToCloudCommand.class);
        String path = getApplicationContext().getString(R.string.cloud_folder_to_save);
        SaveAttachmentsToCloudCommand.Params cmdParams = new SaveAttachmentsToCloudCommand.Params(mailboxContext, attachList, path);
        commandGroup.addCommand(new SaveAttachmentsToCloudCommand(getApplicationContext(), cmdParams));
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand command) {
                Object statusObj = command.getResult();
                if (ServerCommand.statusOK(statusObj)) {
                    final SaveAttachmentsToCloudCommand.Result data = (SaveAttachmentsToCloudCommand.Result) ((CommandStatus.OK) statusObj).getData();
                    callback.handle(new Call<SaveAttachToCloudListener>() {
                        @Override
                        public void call(SaveAttachToCloudListener onSaveAttachItemCompleteListener) {
                            onSaveAttachItemCompleteListener.onSuccess(data.getSavedFiles(), data.getTargetFolder());
                        }
                    });
                } else if (statusObj instanceof MailCommandStatus.ERROR_CLOUD_IS_FULL) {
                    callback.handle(new Call<SaveAttachToCloudListener>() {
                        @Override
                        public void call(SaveAttachToCloudListener onSaveAttachItemCompleteListener) {
                            onSaveAttachItemCompleteListener.onCloudIsFull();
                        }
                    });
                } else {
                    callback.handle(new Call<SaveAttachToCloudListener>() {
                        @Override
                        public void call(SaveAttachToCloudListener onSaveAttachItemCompleteListener) {
                            onSaveAttachItemCompleteListener.onError();
                        }
                    });
                }
            }
        };
        submitRequest(commandGroup, listener);
    }

    /**
     * Creates a folder through a context for the folder's account and follows it with a mail load
     * in the same group. Failures carry the resolved error class name.
     */
    @Override
    public void createFolder(AccessCallBackHolder accessCallBackHolder, final MailBoxFolder folder,
                             final Callback<CreateFolderListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(folder.getAccountName());

        CommandGroup2 commandGroup = new CommandGroup2(getApplicationContext(), mailboxContext, CreateFolder.class);

        CreateFolder.Params params = new CreateFolder.Params(mailboxContext, folder.getName());
        commandGroup.addCommand(new CreateFolder(getApplicationContext(), params));

        LoadMailsParams loadMailsParams = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        commandGroup.addCommand(MailsLoadCommandFactory.from(getApplicationContext())
                .createLoadMailsCommand(loadMailsParams));

        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                Object result = asyncCommand.getResult();
                if (ServerCommand.statusOK(result)) {
                    callback.handle(new Call<CreateFolderListener>() {
                        @Override
                        public void call(CreateFolderListener onCreateFolderCompleteListener) {
                            onCreateFolderCompleteListener.onSuccess();
                        }
                    });
                } else {
                    final String errorClassName = new ErrorClassNameResolver().resolve(asyncCommand);
                    callback.handle(new Call<CreateFolderListener>() {
                        @Override
                        public void call(CreateFolderListener onCreateFolderCompleteListener) {
                            onCreateFolderCompleteListener.onError(errorClassName);
                        }
                    });
                }
            }
        };
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(
                accessCallBackHolder, mailboxContext.getProfile(),
                this, listener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Runs the caller's command inside a server CommandGroup for the current context. The
     * Unchecked wrapper lets a cancelled run reach the listener as well, where any non-OK result
     * goes to onError.
     */
    @Override
    public CommandHandle shareApp(AccessCallBackHolder accessCallBackHolder, AsyncCommand command,
                                  final Callback<ShareAppListener> callback) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                if (ServerCommand.statusOK(commandIn.getResult())) {
                    callback.handle(new Call<ShareAppListener>() {
                        @Override
                        public void call(ShareAppListener shareAppListener) {
                            shareAppListener.onSuccess();
                        }
                    });
                } else {
                    callback.handle(new Call<ShareAppListener>() {
                        @Override
                        public void call(ShareAppListener shareAppListener) {
                            shareAppListener.onError();
                        }
                    });
                }
            }
        };
        ru.pelraro.mailbox.cmd.server.CommandGroup group = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), getMailboxContext(), command);
        OnAuthCommandCompletedWithListenerUnchecked listenerWrapper = new OnAuthCommandCompletedWithListenerUnchecked(accessCallBackHolder,
                getMailboxContext().getProfile(), this, listener);
        return submitRequest(group, listenerWrapper);
    }

    /**
     * Results are sorted in this order: cancelled, NO_AUTH with the group's profile,
     * FOLDER_ACCESS_DENIED, OK, then other errors. The command is built on the current mailbox
     * context; there is no auth wrapper.
     */
    @Override
    public void loginInFolder(AccessCallBackHolder accessCallBackHolder, MailboxContext mailboxContext, FolderLoginParams folderOperationParams,
                              final Callback<FolderLoginListener> callback) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                if (!commandIn.isCancelled()) {
                    if (commandIn.getResult() instanceof CommandStatus.NO_AUTH) {
                        // The cast requires the completed command to be a server CommandGroup,
                        // which is where the failing profile is read from.
                        ru.pelraro.mailbox.cmd.server.CommandGroup cmd = (ru.pelraro.mailbox.cmd.server.CommandGroup) commandIn;
                        final MailboxProfile profile = cmd.getMailboxContext().getProfile();
                        callback.handle(new Call<FolderLoginListener>() {
                            @Override
                            public void call(FolderLoginListener onFolderLoginCompleteListener) {
                                onFolderLoginCompleteListener.onAuthFailed(profile);
                            }
                        });
                    } else if (commandIn.getResult() instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
                        callback.handle(new Call<FolderLoginListener>() {
                            @Override
                            public void call(FolderLoginListener onFolderLoginCompleteListener) {
                                onFolderLoginCompleteListener.onAccessDenied();
                            }
                        });
                    } else if (ServerCommand.statusOK(commandIn.getResult())) {
                        callback.handle(new Call<FolderLoginListener>() {
                            @Override
                            public void call(FolderLoginListener onFolderLoginCompleteListener) {
                                onFolderLoginCompleteListener.onSuccess();
                            }
                        });
                    } else {
                        callback.handle(new Call<FolderLoginListener>() {
                            @Override
                            public void call(FolderLoginListener onFolderLoginCompleteListener) {
                                onFolderLoginCompleteListener.onError();
                            }
                        });
                    }
                } else {
                    callback.handle(new Call<FolderLoginListener>() {
                        @Override
                        public void call(FolderLoginListener onFolderLoginCompleteListener) {
                            onFolderLoginCompleteListener.onCancelled();
                        }
                    });
                }
            }

        };
        FolderLoginCommand command = new FolderLoginCommand(getApplicationContext(), getMailboxContext(), folderOperationParams);

        submitRequest(command, listener);
    }

    /**
     * Besides account access, the move-target folder must pass the folder check. alreadyExistFroms
     * is taken from the command and handed over in both the success and the detailed error
     * callbacks.
     */
    @Override
    public void createFilter(final String login, AccessCallBackHolder accessCallBackHolder, final FilterParameters filterParameters, final Callback<CreateFilterListener> callback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        checkFilterFolder(accessCallBackHolder, filterParameters);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                CreateFilterCommand createFilterCmd = (CreateFilterCommand) commandIn;
                final List alreadyExistFroms = createFilterCmd.getAlreadyExistFroms();

                if (ServerCommand.statusOK(createFilterCmd.getResult())) {
                    callback.handle(new Call<CreateFilterListener>() {
                        @Override
                        public void call(CreateFilterListener onCreateFilterCompleteListener) {
                            onCreateFilterCompleteListener.onSuccess(alreadyExistFroms);
                        }
                    });
                } else if (createFilterCmd.hasError()
                        || createFilterCmd.getResult() instanceof CommandStatus.ERROR
                        || createFilterCmd.getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                    final String errorType = new ErrorClassNameResolver().resolve(createFilterCmd);
                    callback.handle(new Call<CreateFilterListener>() {
                        @Override
                        public void call(CreateFilterListener onCreateFilterCompleteListener) {
                            onCreateFilterCompleteListener.onError(alreadyExistFroms, errorType);
                        }
                    });

                } else {
                    callback.handle(new Call<CreateFilterListener>() {
                        @Override
                        public void call(CreateFilterListener onCreateFilterCompleteListener) {
                            onCreateFilterCompleteListener.onError();
                        }
                    });
                }

            }

        };
        CreateFilterCommand command = new CreateFilterCommand(getApplicationContext(), mailboxContext, filterParameters);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, listener);
        submitRequest(command, authCompletedListener);
    }

    /**
     * Updates a filter. The target folder check runs before the request is sent, and success also
     * returns the id reported as updated.
     */
    @Override
    public void updateFilter(final String login, AccessCallBackHolder accessCallBackHolder,
                             final FilterParameters filterParameters, final String filterId,
                             final Callback<UpdateFilterListener> callback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                UpdateFilterCommand updateFilterCmd = (UpdateFilterCommand) commandIn;
                final List alreadyExistFroms = updateFilterCmd.getAlreadyExistFroms();

                if (ServerCommand.statusOK(commandIn.getResult())) {
                    final String updatedFilterId = updateFilterCmd.getUpdatedFilterId();
                    callback.handle(new Call<UpdateFilterListener>() {
                        @Override
                        public void call(UpdateFilterListener onUpdateFilterCompleteListener) {
                            onUpdateFilterCompleteListener.onSuccess(alreadyExistFroms, updatedFilterId);
                        }
                    });
                } else {
                    final String errorType = new ErrorClassNameResolver().resolve(commandIn);
                    callback.handle(new Call<UpdateFilterListener>() {
                        @Override
                        public void call(UpdateFilterListener updateFilterListener) {
                            updateFilterListener.onError(alreadyExistFroms, errorType);
                        }
                    });
                }

            }

        };
        checkFilterFolder(accessCallBackHolder, filterParameters);
        UpdateFilterCommand command = new UpdateFilterCommand(getApplicationContext(), mailboxContext, filterParameters, filterId);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, listener);
        submitRequest(command, authCompletedListener);
    }

    /**
     * getFolder may return null and queue a reload when the target folder is not cached yet, and
     * that null is what the folder check then receives.
     */
    private void checkFilterFolder(AccessCallBackHolder accessCallBackHolder, FilterParameters filterParameters) throws AccessibilityException {
        MailBoxFolder targetFolder = getFolder(accessCallBackHolder, filterParameters.getMoveFolderId());
        getAccessChecker().checkFolderAccess(targetFolder);
    }

    /**
     * Checks for an existing filter on the current account; the caller's listener is used
     * directly, with no auth wrapper.
     */
    @Override
    public void checkFilterExisting(FilterParameters filterParameters, CommandCompleteListener listener) {
        MailboxContext mailboxContext = getMailboxContext();
        AsyncCommand checkFilterCommand = new CheckFilterExistsCommand(getApplicationContext(), mailboxContext, filterParameters);
        submitRequest(checkFilterCommand, listener);
    }

    /**
     * Requests account deletion. This and the other phone and account calls below share
     * RequestCommandListener, which reports the session id, phone and code length, or a
     * RequestError.
     */
    @Override
    public void deleteAccount(AccessCallBackHolder accessCallBackHolder, String login, Callback<AccountActionListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        RequestCommandListener commandListener = new RequestCommandListener(callback);
        DeleteAccountCommand command = new DeleteAccountCommand(getApplicationContext(), new DeleteAccountCommand.Params(mailboxContext));
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, commandListener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Sends a DELETE_ACCOUNT token request to the phone, with request params taken from
     * AccountPhoneSettingsActivity for the login.
     */
    @Override
    public void callForDeleteAccount(AccessCallBackHolder accessCallBackHolder, String login, String phone,
                                     Callback<AccountActionListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        String accountRequestParams = AccountPhoneSettingsActivity.getAccountRequestParams(getApplicationContext(), login);
        TokensSendCommand.Params params = new TokensSendCommand.Params(mailboxContext, phone, TokensSendCommand.Target.DELETE_ACCOUNT, accountRequestParams);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), params);
        RequestCommandListener commandListener = new RequestCommandListener(callback);
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, commandListener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Sends a CHECK_PHONE token request, built the same way as the delete-account call.
     */
    @Override
    public void callForCheckPhone(AccessCallBackHolder accessCallBackHolder, String login, String phone,
                                  Callback<AccountActionListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        RequestCommandListener commandListener = new RequestCommandListener(callback);
        String accountRequestParams = AccountPhoneSettingsActivity.getAccountRequestParams(getApplicationContext(), login);
        TokensSendCommand.Params params = new TokensSendCommand.Params(mailboxContext, phone, TokensSendCommand.Target.CHECK_PHONE, accountRequestParams);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), params);
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, commandListener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Here keyForChange fills the fourth Params slot that the other token requests fill with the
     * account request params.
     */
    @Override
    public void callForChangePhone(AccessCallBackHolder accessCallBackHolder, String login, String phone, String keyForChange,
                                   Callback<AccountActionListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        RequestCommandListener commandListener = new RequestCommandListener(callback);
        TokensSendCommand.Params params = new TokensSendCommand.Params(mailboxContext, phone, TokensSendCommand.Target.CHANGE_PHONE, keyForChange);
        TokensSendCommand command = new TokensSendCommand(getApplicationContext(), params);
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, commandListener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Starts a phone check for the login through the shared account-action listener.
     */
    @Override
    public void checkPhone(AccessCallBackHolder accessCallBackHolder, String login, Callback<AccountActionListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        RequestCommandListener commandListener = new RequestCommandListener(callback);
        CheckPhoneCommand command = new CheckPhoneCommand(getApplicationContext(), new DeleteAccountCommand.Params(mailboxContext));
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, commandListener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Confirms a phone with the SMS code. OK passes the token from the result, and anything else
     * is converted by getErrorFromCommandStatus.
     */
    @Override
    public void checkPhoneConfirm(AccessCallBackHolder holder, String account, String phone, String smsCode,
                                  final Callback<CheckPhoneConfirmListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                CommandStatus cs = (CommandStatus) commandIn.getResult();
                if (cs instanceof CommandStatus.OK) {
                    final String token = ((CheckPhoneConfirmCommand.Result) cs.getData()).getToken();
                    callback.handle(new Call<CheckPhoneConfirmListener>() {
                        @Override
                        public void call(CheckPhoneConfirmListener onCheckPhoneConfirmCompleteListener) {
                            onCheckPhoneConfirmCompleteListener.onSuccess(token);
                        }
                    });
                } else {
                    final RequestError requestError = getErrorFromCommandStatus(cs);
                    callback.handle(new Call<CheckPhoneConfirmListener>() {
                        @Override
                        public void call(CheckPhoneConfirmListener onCheckPhoneConfirmCompleteListener) {
                            onCheckPhoneConfirmCompleteListener.onError(requestError);
                        }
                    });
                }
            }
        };
        DeleteAccountConfirmCommand.Params cmdParams = new DeleteAccountConfirmCommand.Params(mailboxContext, phone, smsCode);
        AsyncCommand command = new CheckPhoneConfirmCommand(getApplicationContext(), cmdParams);
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(holder,
                mailboxContext.getProfile(), this, listener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Order matters: the retry-limit check runs first, then ATTEMPTS_EXCEEDED, then the data type.
     * Example: ATTEMPTS_EXCEEDED with data 3 gives errorAttemptsExceeded(3); a plain status with
     * Integer data 7 gives error(7); ResponseError.Data gives code plus description; anything else
     * gives the generic error.
     */
    private static RequestError getErrorFromCommandStatus(CommandStatus<?> cs) {
        RequestError error;
        if (cs instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            error = RequestErrorImpl.errorRetryLimitExceeded();
        } else if (cs instanceof MailCommandStatus.ATTEMPTS_EXCEEDED) {
            MailCommandStatus.ATTEMPTS_EXCEEDED attemptsExceeded = (MailCommandStatus.ATTEMPTS_EXCEEDED) cs;
            int attemptsCount = attemptsExceeded.getData().intValue();
            error = RequestErrorImpl.errorAttemptsExceeded(attemptsCount);
        } else if (cs.getData() instanceof Integer) {
            int errorReason = (Integer) cs.getData();
            error = RequestErrorImpl.error(errorReason);
        } else if (cs.getData() instanceof ResponseError.Data) {
            ResponseError.Data errorData = (ResponseError.Data) cs.getData();
            error = RequestErrorImpl.error(errorData.code, errorData.description);
        } else {
            error = RequestErrorImpl.error();
        }
        return error;
    }

    /**
     * Example: found and not new gives false; not found gives true; found and marked new gives
     * true.
     */
    @Override
    public void checkEmailInSystemAddressBook(String email, final Callback<CheckEmailInAddressBookListener> callback) {
        submitRequest(new CheckEmailInAddressBookCommand(getApplicationContext(), email), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                CheckEmailInAddressBookCommand command = (CheckEmailInAddressBookCommand) asyncCommand;
                CheckEmailInAddressBookCommand.Result checkResult = command.getResult();
                final boolean isNewContact = checkResult.isNewContact() || !checkResult.isFound();
                callback.handle(new Call<CheckEmailInAddressBookListener>() {
                    @Override
                    public void call(CheckEmailInAddressBookListener checkEmailInAddressBookListener) {
                        checkEmailInAddressBookListener.onCompleted(isNewContact);
                    }
                });
            }
        });
    }

    /**
     * Changes the phone using the SMS code, with the result reported through the shared
     * account-action listener.
     */
    @Override
    public void changePhone(AccessCallBackHolder accessCallBackHolder, String login,
                            String phone, String smsCode, Callback<AccountActionListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        RequestCommandListener commandListener = new RequestCommandListener(callback);
        ChangePhoneCommand command = new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(mailboxContext, phone, smsCode));
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, commandListener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Confirms the new phone; OK passes the phone from ChangePhoneConfirmCommand.Result, and
     * errors map through getErrorFromCommandStatus.
     */
    @Override
    public void changePhoneConfirm(AccessCallBackHolder accessCallBackHolder, String login,
                                   String phone, String smsCode,
                                   final Callback<ConfirmNewPhoneListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                CommandStatus cs = (CommandStatus) commandIn.getResult();
                if (ServerCommand.statusOK(cs)) {
                    final String newPhone = ((ChangePhoneConfirmCommand.Result) cs.getData()).getPhone();
                    callback.handle(new Call<ConfirmNewPhoneListener>() {
                        @Override
                        public void call(ConfirmNewPhoneListener confirmNewPhoneListener) {
                            confirmNewPhoneListener.onSuccess(newPhone);
                        }
                    });
                } else {
                    final RequestError requestError = getErrorFromCommandStatus(cs);
                    callback.handle(new Call<ConfirmNewPhoneListener>() {
                        @Override
                        public void call(ConfirmNewPhoneListener confirmNewPhoneListener) {
                            confirmNewPhoneListener.onError(requestError);
                        }
                    });
                }
            }
        };
        DeleteAccountConfirmCommand.Params cmdParams = new DeleteAccountConfirmCommand.Params(mailboxContext, phone, smsCode);
        AsyncCommand command = new ChangePhoneConfirmCommand(getApplicationContext(), cmdParams);
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, listener);
        submitRequest(commandGroup, authCompletedListener);
    }

    @Override
    public void deleteAccountConfirm(AccessCallBackHolder accessCallBackHolder, String login,
                                     String phone, String smsCode, final Callback<DeleteAccountListener> callback)
            throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        // The anonymous subclass returns an empty PostResult from onPostExecuteRequest, so no data
        // is taken from the response body; only the status matters.
        DeleteAccountConfirmCommand command = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, PostResult>(getApplicationContext(),
                new DeleteAccountConfirmCommand.Params(mailboxContext, phone, smsCode)) {
            @Override
            protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
                return new PostResult();
            }
        };
        CommandCompleteListener listener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                CommandStatus cs = (CommandStatus) commandIn.getResult();
                if (cs instanceof CommandStatus.OK) {
                    callback.handle(new Call<DeleteAccountListener>() {
                        @Override
                        public void call(DeleteAccountListener onDeleteAccountCompleteListener) {
                            onDeleteAccountCompleteListener.onSuccess();
                        }
                    });
                } else {
                    final RequestError requestError = getErrorFromCommandStatus(cs);
                    callback.handle(new Call<DeleteAccountListener>() {
                        @Override
                        public void call(DeleteAccountListener onDeleteAccountCompleteListener) {
                            onDeleteAccountCompleteListener.onError(requestError);
                        }
                    });
                }
            }
        };
        ru.pelraro.mailbox.cmd.server.CommandGroup commandGroup = ru.pelraro.mailbox.cmd.server.CommandGroup.createRequest(getApplicationContext(), mailboxContext, command);
        OnAuthCommandCompletedWithListener authCompletedListener = new OnAuthCommandCompletedWithListener(accessCallBackHolder,
                mailboxContext.getProfile(), this, listener);
        submitRequest(commandGroup, authCompletedListener);
    }

    /**
     * Thread mode is switched through HelpersRepository as the thread helper for the account, and
     * the helper callback reports the result.
     */
    @Override
    public void setThreadsEnable(String account, boolean isEnableThreads, HelperUpdater.Callback callback) {
        BaseMailboxContext mailboxContext = new BaseMailboxContext(getAccount(account));
        HelperParams helperParams = new HelperParams(HelperType.THREAD_HELPER.getIndex()).setEnabled(isEnableThreads);
        HelpersRepository.from(getApplicationContext()).update(mailboxContext, helperParams, callback);
    }

    /**
     * On OK, an offline sync is requested for the login before the listener hears of the new
     * state. The status is read from the captured command, which is the one submitted.
     */
    @Override
    public void setMetaThreadsEnabled(final boolean isEnabled, final String login,
                                      final MetaThreadsOptionChangeListener listener) {
        final SetMetaThreadsEnabledCommand setEnableMetaThreads = new SetMetaThreadsEnabledCommand(getApplicationContext(), new BaseMailboxContext(getAccount(login)), isEnabled);
        CommandCompleteListener commandHandler = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (ServerCommand.statusOK(setEnableMetaThreads.getResult())) {
                    requestSyncOffline(login, new Bundle());
                    listener.onStateChanged(isEnabled);
                } else {
                    listener.onUpdateOptionFailed();
                }
            }
        };
        submitRequest(setEnableMetaThreads, commandHandler);
    }

    /**
     * Syncs settings for the current profile.
     */
    @Override
    public void requestSettingsSync() {
        AppSettingsSync.from(getApplicationContext()).syncSettingsForAccount(getMailboxContext().getProfile());
    }

    /**
     * Only an OK result writes the synced flag as true; a failed edit leaves the flag as it was.
     */
    @Override
    public void setPrivacyPolicyAccepted(final MailboxContext mailboxContext, boolean isAccepted) {
        AsyncCommand command = new UserEditCommandBuilder(getApplicationContext(), mailboxContext).setPrivacyPolicyAccepted(isAccepted);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                if (asyncCommand.getResult() instanceof CommandStatus.OK) {
                    MailboxProfile profile = mailboxContext.getProfile();
                    Context appContext = getApplicationContext();
                    AccountManagerWrapper am = Authenticator.getAccountManager(appContext);
                    Account account = new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE);
                    am.setUserData(account, "is_synced_account_acceptance_privacy_agreement", Boolean.toString(true));
                }
            }
        });
    }

    @Override
    public boolean isPrivacyPolicyAcceptanceSynced(String login) {
        return isPrivacyPolicyAcceptanceSynced(getApplicationContext(), login);
    }

    /**
     * Sets the synced flag to false for every account returned by getAccounts.
     */
    @Override
    public void resetPrivacyPolicyAcceptanceSync() {
        Context appContext = getApplicationContext();
        AccountManagerWrapper am = Authenticator.getAccountManager(appContext);
        for (MailboxProfile profile : getAccounts()) {
            Account account = new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE);
            am.setUserData(account, "is_synced_account_acceptance_privacy_agreement", Boolean.toString(false));
        }
    }

    /**
     * Stored as epoch milliseconds in the default shared preferences.
     */
    @Override
    public void savePrivacyPolicyAcceptanceDate(Date date) {
        Context appContext = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit()
                .putLong("privacy_policy_acceptance_date", date.getTime())
                .apply();
    }

    @Nullable
    @Override
    public Date getPrivacyPolicyAcceptanceDate() {
        return getPrivacyPolicyAcceptanceDate(getApplicationContext());
    }

    /**
     * These newsletter flags live in device-wide preferences and default to false when never
     * written; the per-login flags further down use account user data instead.
     */
    @Override
    public void setWasShownReceiveNewslettersCheckbox(boolean isShown) {
        Context appContext = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit()
                .putBoolean("was_shown_receive_newslatters_checkbox", isShown)
                .apply();
    }

    @Override
    public boolean wasShownReceiveNewslettersCheckbox() {
        Context appContext = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getBoolean("was_shown_receive_newslatters_checkbox", false);
    }

    @Override
    public void setAcceptReceiveNewslettersShared(boolean agree) {
        Context appContext = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        preferences.edit().putBoolean("is_accept_receive_newslatters", agree).apply();
    }

    @Override
    public boolean isAcceptReceiveNewslettersShared() {
        Context appContext = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        return preferences.getBoolean("is_accept_receive_newslatters", false);
    }

    /**
     * Boolean.parseBoolean returns false for null, which covers a key never set, and for any text
     * other than true in any case.
     */
    @Override
    public boolean isAcceptReceiveNewsletters(String login) {
        Context appContext = getApplicationContext();
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        return Boolean.parseBoolean(Authenticator.getAccountManager(appContext)
                .getUserData(account, "accept_receive_newsletter"));
    }

    @Override
    public void setAcceptReceiveNewsletters(String login, boolean agree) {
        Context appContext = getApplicationContext();
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        Authenticator.getAccountManager(appContext)
                .setUserData(account, "accept_receive_newsletter", Boolean.toString(agree));
    }

    /**
     * Reads the per-account flag in the same way, so an unset flag also reads as false.
     */
    @Override
    public boolean wasSelectedAgreeReceiveNewsletters(String login) {
        Context appContext = getApplicationContext();
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        return Boolean.parseBoolean(Authenticator.getAccountManager(appContext)
                .getUserData(account, "was_selected_receive_newsletters"));
    }

    @Override
    public void setSelectedAgreeReceiveNewsletters(String login, boolean selected) {
        Context appContext = getApplicationContext();
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        Authenticator.getAccountManager(appContext)
                .setUserData(account, "was_selected_receive_newsletters", Boolean.toString(selected));
    }

    /**
     * A null object in the select response goes to onError, so a missing id and a failed query
     * look the same.
     */
    @Override
    public void getSendMessagePersistParams(long sendMessagePersistParamsId,
                                            final Callback<GetSendMessagePersistParamListener> callback) {
        final Context context = getApplicationContext();
        CommandCompleteListener commandListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                final SendMessagePersistParamsImpl persistParams =
                        ((SelectSendMessagePersistParamsById) command).getResult().getObj();
                if (persistParams != null) {
                    callback.handle(new Call<GetSendMessagePersistParamListener>() {
                        @Override
                        public void call(GetSendMessagePersistParamListener listener) {
                            listener.onSuccess(persistParams);
                        }
                    });
                } else {
                    callback.handle(new Call<GetSendMessagePersistParamListener>() {
                        @Override
                        public void call(GetSendMessagePersistParamListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        SelectSendMessagePersistParamsById cmd = new SelectSendMessagePersistParamsById(context, sendMessagePersistParamsId);
        submitRequest(cmd, commandListener);
    }

    /**
     * CommonResponseListTask adapts the submitted task so callers receive the list of outdated
     * sending messages.
     */
    @Override
    public CommandTask<List<SendMessagePersistParamsImpl>> getOutdatedSendingMessages() {
        SelectOutdatedSendingMessagesForNotification cmd = new SelectOutdatedSendingMessagesForNotification(getApplicationContext());
        return new CommonResponseListTask<>(submitRequest(cmd));
    }

    @Override
    public void addAccountsChangeListener(AccountsChangeListener listener) {
        mAccountsChangeListeners.add(listener);
    }

    @Override
    public void removeAccountsChangeListener(AccountsChangeListener listener) {
        mAccountsChangeListeners.remove(listener);
    }

    @Override
    public void addOnFolderNotExistsListener(OnFolderNotExistsListener listener) {
        mOnFolderNotExistsListeners.add(listener);
    }

    @Override
    public void removeOnFolderNotExistsListener(OnFolderNotExistsListener listener) {
        mOnFolderNotExistsListeners.remove(listener);
    }

    /**
     * The folder switches to the inbox before listeners are told, so they read the new folder id.
     */
    @Override
    public void folderNotExists() {
        setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        notifyFolderNotExists();
    }

    private void notifyFolderNotExists() {
        for (OnFolderNotExistsListener listener : mOnFolderNotExistsListeners) {
            listener.onFolderNotExists();
        }
    }

    private void notifyAccountLoggedIn(@NonNull MailboxProfile profile) {
        for (AccountsChangeListener listener : mAccountsChangeListeners) {
            listener.onAccountLoggedIn(profile);
        }
    }

    private void notifyAccountLoggedOut(@NonNull MailboxProfile profile) {
        for (AccountsChangeListener listener : mAccountsChangeListeners) {
            listener.onAccountLoggedOut(profile);
        }
    }

    @Override
    public AccountManagerPinStorage getPinStorage() {
        return mAccountManagerPinStorage;
    }

    /**
     * The UserEditCommand is wrapped in EditUserDataCommand before submitting; OK goes to
     * onSuccess and any other result to onError.
     */
    @Override
    public void setDenyPersonalDataProcessing(AccessCallBackHolder holder, String account, boolean value,
                                              final Callback<SetPersonalDataProcessingListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);

        UserEditCommand command = new UserEditCommandBuilder(getApplicationContext(), mailboxContext).setDenyPersonalDataProcessing(value);

        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                if (ServerCommand.statusOK(commandIn.getResult())) {
                    callback.handle(new Call<SetPersonalDataProcessingListener>() {
                        @Override
                        public void call(SetPersonalDataProcessingListener setPersonalDataProcessingListener) {
                            setPersonalDataProcessingListener.onSuccess();
                        }
                    });
                } else {
                    callback.handle(new Call<SetPersonalDataProcessingListener>() {
                        @Override
                        public void call(SetPersonalDataProcessingListener setPersonalDataProcessingListener) {
                            setPersonalDataProcessingListener.onError();
                        }
                    });
                }
            }

        };

        submitRequest(
                new EditUserDataCommand(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, listener));
    }

    /**
     * Same wrapping as the personal-data setting, carrying the newsletter choice instead.
     */
    @Override
    public void setAgreeReceiveNewsletters(AccessCallBackHolder holder, String account, boolean value,
                                           final Callback<AgreeReceiveNewslettersListener> callback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);

        UserEditCommand command = new UserEditCommandBuilder(getApplicationContext(), mailboxContext).setAgreeReceiveNewsletters(value);

        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand commandIn) {
                if (ServerCommand.statusOK(commandIn.getResult())) {
                    callback.handle(new Call<AgreeReceiveNewslettersListener>() {
                        @Override
                        public void call(AgreeReceiveNewslettersListener agreeReceiveNewslettersListener) {
                            agreeReceiveNewslettersListener.onSuccess();
                        }
                    });
                } else {
                    callback.handle(new Call<AgreeReceiveNewslettersListener>() {
                        @Override
                        public void call(AgreeReceiveNewslettersListener agreeReceiveNewslettersListener) {
                            agreeReceiveNewslettersListener.onError();
                        }
                    });
                }
            }

        };

        submitRequest(
                new EditUserDataCommand(getApplicationContext(), mailboxContext, command),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, listener));
    }

    /**
     * The query is scoped to the current account and folder. The listener deduplicates sender
     * names and treats an empty result as a failure.
     */
    @Override
    public void getSenderNamesByIds(AccessCallBackHolder holder, List<String> messageIds,
                                    List<String> messageIdsFromServer,
                                    Callback<SenderNamesLoadListener> callback) {
        MailboxContext mailboxContext = getMailboxContext();
        String currentAccount = mailboxContext.getProfile().getLogin();
        long currentFolder = mailboxContext.getFolderId();
        GetUniqueSendersByIdsDbCmd.Params params =
                new GetUniqueSendersByIdsDbCmd.Params(currentAccount, currentFolder,
                        messageIds, messageIdsFromServer);
        GetUniqueSendersByIdsDbCmd dbCmd = new GetUniqueSendersByIdsDbCmd(getApplicationContext(), params);
        CommandCompleteListener listener = new GetUniqueSendersByIdsDbCmdListener(callback);
        submitRequest(dbCmd, createAuthCmdCompletedListener(holder, listener, getMailboxContext()));
    }

    /**
     * Counts messages for the given ids on the current context;
     * CountAllMessagesCommandGroupListener treats a zero count as a failure.
     */
    @Override
    public void getMessagesCount(AccessCallBackHolder accessCallBackHolder, List<String> ids,
                                 List<String> idsFromServer, boolean asUnreadOnly,
                                 Callback<MessagesCountLoadListener> callback) throws AccessibilityException {
        AsyncCommand command = new CountMessagesCommand(getApplicationContext(), getMailboxContext(), ids, idsFromServer, asUnreadOnly);
        CommandCompleteListener listener = new CountAllMessagesCommandGroupListener(callback);
        submitRequest(command, createAuthCmdCompletedListener(accessCallBackHolder, listener, getMailboxContext()));

    }

    /**
     * Not auth-wrapped. RemoveSpamObserver requests a forced sync on success and shows an error
     * toast otherwise.
     */
    @Override
    public void removeSpamMessages(List<String> ids, List<String> idsFromServer, boolean asUnread) {
        AsyncCommand command = new RemoveSpamCommand(getApplicationContext(), getMailboxContext(), ids,
                idsFromServer, asUnread);
        CommandCompleteListener listener = new RemoveSpamObserver(getApplicationContext());
        submitRequest(command, listener);
    }

    /**
     * Uses the given configuration, whereas scheduleLocalPushPolling reads the configuration from
     * AppComponent.
     */
    @Override
    public void updateLocalPushPollingPeriod(@NonNull Configuration config) {
        AsyncCommand command = new ScheduleLocalPushPollingCommand(getApplicationContext(), config);
        submitRequest(command);
    }

    /**
     * Linear scan of the blocking database load. accountLogin must be non-null because equals is
     * called on it.
     */
    @Override
    public MailboxProfile getAccountFromDB(String accountLogin) {
        for (MailboxProfile profile : getAccountsFromDB()) {
            if (accountLogin.equals(profile.getLogin())) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Blocks the caller until the load command finishes. A failed response, an interruption or an
     * execution error all return an empty list.
     */
    @Override
    public List<MailboxProfile> getAccountsFromDB() {
        RequestArbiter arbiter = RequestArbiter.from(getApplicationContext());
        LoadAccountsInMailCacheCmd loadAccountsInMailCacheCmd = new LoadAccountsInMailCacheCmd(getApplicationContext());
        try {
            final AsyncDbHandler.CommonResponse<MailboxProfile, String> response =
                    loadAccountsInMailCacheCmd.execute(arbiter).get();
            if (!response.isFailed()) {
                return response.getList();
            }
        } catch (InterruptedException | ExecutionException e) {
            LOG.e(e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new context for the given login rather than using the current one, so the access
     * checks and the following request apply to that account.
     */
    private MailboxContext getMailboxContextAndCheckAccess(String login) throws AccessibilityException {
        BaseMailboxContext mailboxContext = new BaseMailboxContext(getAccount(login));
        new MailboxAccessChecker(getApplicationContext(), mailboxContext, this)
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        return mailboxContext;
    }

    /**
     * Only an OK result reaches the callback, with the data cast to String.
     */
    @Override
    public void getSystemProperties(final Callback<GetSystemPropertiesListener> callback) {
        CommandCompleteListener commandListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand asyncCommand) {
                if (ServerCommand.statusOK(asyncCommand.getResult())) {
                    final String result = (String) ((CommandStatus) asyncCommand.getResult()).getData();
                    callback.handle(new Call<GetSystemPropertiesListener>() {
                        @Override
                        public void call(GetSystemPropertiesListener onGetSystemPropertiesListener) {
                            onGetSystemPropertiesListener.onSuccess(result);
                        }
                    });
                }
            }
        };

        AsyncCommand getSystemPropertiesCmd = new GetSystemPropertiesCommand(getApplicationContext());

        submitRequest(getSystemPropertiesCmd, commandListener);
    }

    /**
     * This overload adds no sync type or folder extras; it goes straight to requestSyncOffline
     * with an empty bundle.
     */
    public void requestSyncOfflineData(String login) {
        requestSyncOffline(login, new Bundle());
    }

    /**
     * Adds the sync type and the current folder to the caller's bundle, then requests a manual,
     * expedited offline sync.
     */
    public void requestSyncOfflineData(String login, Bundle extras) {
        LOG.d("requestSyncOfflineData login=" + login);
        // Example: with the common-mail adapter preferred the type is sync_type_common_mail;
        // otherwise thread mode chooses threads, and with threads off it is messages.
        String syncType = !isCommonMailsEnabled() ?
                (BaseSettingsActivity.isThreadsEnabled(getApplicationContext()) ? "sync_type_threads" : "sync_type_messages")
                : "sync_type_common_mail";
        extras.putString("sync_type_extra", syncType);
        extras.putLong("sync_folder_extra", getCurrentFolderId());
        requestSyncOffline(login, extras);
    }

    private boolean isCommonMailsEnabled() {
        return AppComponent.from(getApplicationContext())
                .getConfiguration()
                .isCommonMailAdapterPreferred();
    }

    /**
     * Writes the manual and expedited flags into the caller's bundle, so a reused bundle keeps
     * them.
     */
    private void requestSyncOffline(String login, Bundle extras) {
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(account, "com.my.mailbox.offline", extras);
    }

    @Override
    public AdsManager getAdsManager() {
        return mAdsManager;
    }

    @Override
    public ThreadManager getThreadManager() {
        return mThreadManager;
    }

    @Override
    public MailManager getMailManager() {
        return mMailManager;
    }

    /**
     * Builds a credential with the login as id and a null password, then connects a
     * GoogleApiClient with the credentials API; the connected callback does the rest.
     */
    private void logoutFromSmartLock(MailboxContext mailboxContext) {
        String email = mailboxContext.getProfile().getLogin();
        String password = null;
        Credential credential = new Credential.Builder(email).setPassword(password).build();
        SmartLockLogoutConnectionCallback connectionCallback = new SmartLockLogoutConnectionCallback();
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(connectionCallback)
                .addOnConnectionFailedListener(connectionCallback)
                .addApi(Auth.CREDENTIALS_API)
                .build();
        // Both fields are set before connect, so onConnected can use them.
        connectionCallback.client = googleApiClient;
        connectionCallback.credential = credential;
        googleApiClient.connect();
    }

    @Override
    public UndoController getUndoController() {
        return mUndoController;
    }

    @Override
    public <T> void lockSyncUntil(LockSyncUntil<T> lockSyncUntil) {
        // The lock is submitted before observing, and released on both completion and error of the
        // caller's task, so an error still frees sync.
        final SyncLockCommand lockTask = new SyncLockCommand();
        submitRequest(lockTask);
        lockSyncUntil.lockUntil().observe(Schedulers.mainThread(), new SimpleObserver<T>() {
            @Override
            public void onComplete() {
                lockTask.release();
            }

            @Override
            public void onError(Exception e) {
                lockTask.release();
                super.onError(e);
            }
        });
    }

    /**
     * The image params carry the account, and OK returns the saved File.
     */
    @Override
    public void saveWebViewImage(String url, String account, String destination,
                                 final Callback<SaveWebViewImageListener> callback) {
        LoadImageCommand.Params imageParams = new LoadImageCommand.Params.Builder(url).setAccount(account).build(getApplicationContext());
        SaveWebViewImageCommand.Params params = new SaveWebViewImageCommand.Params(imageParams, destination);
        submitRequest(new SaveWebViewImageCommand(getApplicationContext(), params), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (ServerCommand.statusOK(command.getResult())) {
                    final File file = (File) ((CommandStatus) command.getResult()).getData();
                    callback.handle(new Call<SaveWebViewImageListener>() {
                        @Override
                        public void call(SaveWebViewImageListener saveWebViewImageListener) {
                            saveWebViewImageListener.onSuccess(file);
                        }
                    });
                } else {
                    callback.handle(new Call<SaveWebViewImageListener>() {
                        @Override
                        public void call(SaveWebViewImageListener saveWebViewImageListener) {
                            saveWebViewImageListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Never reports an error: any non-OK result becomes an empty list.
     */
    @Override
    public void loadSmartReply(String mailId, final Callback<SmartReplyListener> callback) {
        SmartReplyRequest.Params params = new SmartReplyRequest.Params(getMailboxContext(), mailId);
        submitRequest(new SmartReplyRequest(getApplicationContext(), params), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                Object result = command.getResult();
                final List replies = result instanceof CommandStatus.OK ? (List) ((CommandStatus.OK) result).getData()
                        : new ArrayList<>();
                callback.handle(new Call<SmartReplyListener>() {
                    @Override
                    public void call(SmartReplyListener smartReplyListener) {
                        smartReplyListener.onCompleted(replies);
                    }
                });
            }
        });
    }

    /**
     * Clears meta threads for one folder, wrapped as a single-element folder list. onCompleted
     * fires on every completion.
     */
    @Override
    public void clearMetaThread(MailBoxFolder folder, final Callback<OnCompleteListener> callback) {
        submitRequest(new ClearMetaThreadsCommand(getApplicationContext(), getMailboxContext(),
                MetaThreadFolders.fromFolders(Collections.singletonList(folder))), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Marks meta threads read for one folder, with the same single-folder wrapping and
     * unconditional completion.
     */
    @Override
    public void markAsReadMetaThreads(MailBoxFolder folder, final Callback<OnCompleteListener> callback) {
        submitRequest(new MarkMetaThreadsReadCommand(getApplicationContext(), getMailboxContext(),
                MetaThreadFolders.fromFolders(Collections.singletonList(folder))), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * The command result is cast to String and passed through, even if it is null.
     */
    @Override
    public void appendScriptToMessage(String messageContent, final Callback<AppendScriptToMessageListener> callback) {
        submitRequest(new AppendScriptCommand(getApplicationContext(), messageContent), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                final String content = (String) command.getResult();
                callback.handle(new Call<AppendScriptToMessageListener>() {
                    @Override
                    public void call(AppendScriptToMessageListener appendScriptToMessageListener) {
                        appendScriptToMessageListener.onCompleted(content);
                    }
                });
            }
        });
    }

    /**
     * A null result gives null parameters, and onCompleted still fires.
     */
    @Override
    public void getAdsParameters(final Callback<GetAdsParametersListener> callback) {
        submitRequest(new GetAdsParametersCommand(getApplicationContext()), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                Object result = command.getResult();
                final AdvertisingParameters parameters = result != null
                        ? (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) result).getItem() : null;
                callback.handle(new Call<GetAdsParametersListener>() {
                    @Override
                    public void call(GetAdsParametersListener getAdsParametersListener) {
                        getAdsParametersListener.onCompleted(parameters);
                    }
                });
            }
        });
    }

    /**
     * An OK database response gives the list; otherwise onError.
     */
    @Override
    public void selectAttachMoney(int messageContentId, final Callback<SelectAttachMoneyListener> callback) {
        submitRequest(new SelectAttachMoneyByMessageContent(getApplicationContext(), messageContentId), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (DatabaseCommandUtils.statusOK(command.getResult())) {
                    final List attachMoneyList = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
                    callback.handle(new Call<SelectAttachMoneyListener>() {
                        @Override
                        public void call(SelectAttachMoneyListener selectAttachMoneyListener) {
                            selectAttachMoneyListener.onSuccess(attachMoneyList);
                        }
                    });
                } else {
                    callback.handle(new Call<SelectAttachMoneyListener>() {
                        @Override
                        public void call(SelectAttachMoneyListener selectAttachMoneyListener) {
                            selectAttachMoneyListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * A cancelled run also ends in onError, not a separate cancelled callback.
     */
    @Override
    public CommandHandle makeDebugDataZipArchive(final Callback<MakeDebugDataListener> callback) {
        return submitRequest(new MakeDebugDataArchiveCommand(getApplicationContext()), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (!command.isCancelled() && command.getResult() instanceof CommandStatus.OK) {
                    final File debugInfo = (File) ((CommandStatus) command.getResult()).getData();
                    callback.handle(new Call<MakeDebugDataListener>() {
                        @Override
                        public void call(MakeDebugDataListener makeDebugDataListener) {
                            makeDebugDataListener.onSuccess(debugInfo);
                        }
                    });
                } else {
                    callback.handle(new Call<MakeDebugDataListener>() {
                        @Override
                        public void call(MakeDebugDataListener makeDebugDataListener) {
                            makeDebugDataListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Success requires the completed command to be the DbCommandWrapper around GetFilterCommand
     * with an OK response.
     */
    @Override
    public void getFilter(String login, String filterId, final Callback<GetFilterListener> callback) {
        ServerRequest params = new ServerRequest<>(login, filterId);
        submitRequest(DbCommandWrapper.wrap(new GetFilterCommand(getApplicationContext(), params)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (command instanceof DbCommandWrapper
                        && ((DbCommandWrapper) command).getCommandClass().equals(GetFilterCommand.class)
                        && DatabaseCommandUtils.statusOK(command.getResult())) {
                    final Filter item = (Filter) ((AsyncDbHandler.CommonResponse) command.getResult()).getItem();
                    callback.handle(new Call<GetFilterListener>() {
                        @Override
                        public void call(GetFilterListener getFilterListener) {
                            getFilterListener.onSuccess(item);
                        }
                    });
                } else {
                    callback.handle(new Call<GetFilterListener>() {
                        @Override
                        public void call(GetFilterListener getFilterListener) {
                            getFilterListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asynchronous database read, unlike the cache-based getFilters(login) above.
     */
    @Override
    public void getFilters(String login, final Callback<GetFiltersListener> callback) {
        submitRequest(DbCommandWrapper.wrap(new GetFiltersCommand(getApplicationContext(), login)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (DatabaseCommandUtils.statusOK(command.getResult())) {
                    final List filters = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
                    callback.handle(new Call<GetFiltersListener>() {
                        @Override
                        public void call(GetFiltersListener getFiltersListener) {
                            getFiltersListener.onSuccess(filters);
                        }
                    });
                } else {
                    callback.handle(new Call<GetFiltersListener>() {
                        @Override
                        public void call(GetFiltersListener getFiltersListener) {
                            getFiltersListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Folders are ordered by the index column. The same wrapper-class check as getFilter guards
     * the result.
     */
    @Override
    public void loadFolders(String login, final Callback<LoadFoldersListener> callback) {
        submitRequest(DbCommandWrapper.wrap(new LoadFolderOrdered(getApplicationContext(), login, MailBoxFolder.COL_NAME_INDEX)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (command instanceof DbCommandWrapper
                        && ((DbCommandWrapper) command).getCommandClass().equals(LoadFolderOrdered.class)
                        && DatabaseCommandUtils.statusOK(command.getResult())) {
                    final List folders = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
                    callback.handle(new Call<LoadFoldersListener>() {
                        @Override
                        public void call(LoadFoldersListener loadFoldersListener) {
                            loadFoldersListener.onSuccess(folders);
                        }
                    });
                } else {
                    callback.handle(new Call<LoadFoldersListener>() {
                        @Override
                        public void call(LoadFoldersListener loadFoldersListener) {
                            loadFoldersListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * CommandStatusWrapper turns the move result into a CommandStatus; OK returns the moved File.
     */
    @Override
    public void moveAttach(File file, File destination, final Callback<MoveAttachListener> callback) {
        MoveAttachCommand.Params params = new MoveAttachCommand.Params(file.getName(),
                file.getParentFile().getAbsolutePath(), destination);
        MoveAttachCommand moveCommand = new MoveAttachCommand(getApplicationContext(), params);
        submitRequest(new CommandStatusWrapper(moveCommand), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                CommandStatus result = (CommandStatus) command.getResult();
                if (ServerCommand.statusOK(result)) {
                    final File data = (File) result.getData();
                    callback.handle(new Call<MoveAttachListener>() {
                        @Override
                        public void call(MoveAttachListener moveAttachListener) {
                            moveAttachListener.onSuccess(data);
                        }
                    });
                } else {
                    callback.handle(new Call<MoveAttachListener>() {
                        @Override
                        public void call(MoveAttachListener moveAttachListener) {
                            moveAttachListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fire-and-forget refresh on the current context for the given account and message.
     */
    @Override
    public void refreshMoneyAttaches(String account, String messageId) {
        submitRequest(new RefreshMoneyAttachesCommand(getApplicationContext(), getMailboxContext(), account, messageId));
    }

    @Override
    public void deleteFile(File file) {
        submitRequest(new DeleteFilesCommand(Collections.singletonList(file)));
    }

    /**
     * The configuration is looked up from AppComponent through Locator at call time.
     */
    @Override
    public void scheduleLocalPushPolling() {
        Configuration configuration = Locator.from(getApplicationContext()).locate(AppComponent.class).getConfiguration();
        submitRequest(new ScheduleLocalPushPollingCommand(getApplicationContext(), configuration));
    }

    /**
     * onCompleted fires whatever the update result was.
     */
    @Override
    public void markBannersInvisible(AdvertisingBanner banner, final Callback<OnCompleteListener> callback) {
        submitRequest(new MarkBannerInvisibleCommand(getApplicationContext(), banner), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * The command comes from a factory that takes the urls and action type; onCompleted fires on
     * every completion.
     */
    @Override
    public void insertAdvertisingUrl(AdsStatistic.ActionType type, Collection<AdvertisingUrl> urls,
                                     final Callback<OnCompleteListener> callback) {
        submitRequest(InsertAdvertisingUrlCommand.create(getApplicationContext(), urls, type), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Returns the list of deleted positions as the command produced it.
     */
    @Override
    public void updateThumbnails(ThumbnailsRange range, final Callback<UpdateThumbnailsListener> callback) {
        submitRequest(new UpdateThumbnailsCommand(range), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                final List deletedPositions = (List) command.getResult();
                callback.handle(new Call<UpdateThumbnailsListener>() {
                    @Override
                    public void call(UpdateThumbnailsListener updateThumbnailsListener) {
                        updateThumbnailsListener.onSuccess(deletedPositions);
                    }
                });
            }
        });
    }

    /**
     * The result is cast to ArrayList; there is no error path.
     */
    @Override
    public void loadThumbnails(int position, ThumbnailSource thumbnailSource,
                               final Callback<LoadThumbnailsListener> callback) {
        submitRequest(new LoadThumbnailsCommand(position, thumbnailSource), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                final ArrayList result = (ArrayList) command.getResult();
                callback.handle(new Call<LoadThumbnailsListener>() {
                    @Override
                    public void call(LoadThumbnailsListener loadThumbnailsListener) {
                        loadThumbnailsListener.onSuccess(result);
                    }
                });
            }
        });
    }

    /**
     * Reads only the HTML content for the active login. Only an OK response calls back; other
     * results get no callback.
     */
    @Override
    public void selectMailContent(String mailId, final Callback<SelectMailContentListener> callback) {
        SelectMailContent.Params params = new SelectMailContent.Params(mailId, getActiveLogin(), ContentType.HTML);
        submitRequest(new SelectMailContent(getApplicationContext(), params), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (DatabaseCommandUtils.statusOK(command.getResult())) {
                    final MailMessageContent content = (MailMessageContent) ((AsyncDbHandler.CommonResponse) command.getResult())
                            .getItem();
                    callback.handle(new Call<SelectMailContentListener>() {
                        @Override
                        public void call(SelectMailContentListener selectMailContentListener) {
                            selectMailContentListener.onSuccess(content);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads appwall sections for the given ad object; a null result is passed on as null.
     */
    @Override
    public void loadMyTargetAds(NativeAppwallAd ad, final Callback<AppwallLoader.Listener> callback) {
        submitRequest(new LoadAppwallSectionsCommand(getApplicationContext(), ad), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                Object result = command.getResult();
                final List sections = result != null ? (List) result : null;
                callback.handle(new Call<AppwallLoader.Listener>() {
                    @Override
                    public void call(AppwallLoader.Listener listener) {
                        listener.onSectionsLoaded(sections);
                    }
                });
            }
        });
    }

    /**
     * onCompleted fires on every completion.
     */
    @Override
    public void syncAdvertising(final Callback<OnCompleteListener> callback) {
        submitRequest(new SyncAdvertisingCommand(getApplicationContext()), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener onCompleteListener) {
                        onCompleteListener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * After the update, whatever its outcome, it posts a change for the item URI and sends
     * settings for all accounts. Example: filter id 5 gives CONTENT_URI/push_filter_item/5.
     */
    @Override
    public void markPushFilter(final PushFilter pushFilter, boolean enabled) {
        submitRequest(new MarkPushFilterItemDbCommand(getApplicationContext(),
                new MarkPushFilterDbCommand.Params(pushFilter, enabled)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                Uri uri = PushFilterEntity.CONTENT_URI.buildUpon().appendPath("push_filter_item")
                        .appendEncodedPath(pushFilter.getId().toString()).build();
                postResourceChanged(uri);
                SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
            }
        });
    }

    /**
     * Group variant: same flow on the group URI path push_filter_group/<id>.
     */
    @Override
    public void markGroupPushFilter(final PushFilter pushFilter, boolean enabled) {
        submitRequest(new MarkGroupPushFilterDbCommand(getApplicationContext(),
                new MarkPushFilterDbCommand.Params(pushFilter, enabled)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                Uri uri = PushGroupFilterEntity.CONTENT_URI.buildUpon().appendPath("push_filter_group")
                        .appendEncodedPath(pushFilter.getId().toString()).build();
                postResourceChanged(uri);
                SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
            }
        });
    }

    /**
     * An OK response gives the FilterAccessor from the response object.
     */
    @Override
    public void loadFilters(final Callback<LoadFiltersListener> callback) {
        submitRequest(new LoadFiltersDbCommand(getApplicationContext()), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (DatabaseCommandUtils.statusOK(command.getResult())) {
                    final FilterAccessor filterAccessor = (FilterAccessor) ((AsyncDbHandler.CommonResponse) command.getResult())
                            .getObj();
                    callback.handle(new Call<LoadFiltersListener>() {
                        @Override
                        public void call(LoadFiltersListener loadFiltersListener) {
                            loadFiltersListener.onSuccess(filterAccessor);
                        }
                    });
                } else {
                    callback.handle(new Call<LoadFiltersListener>() {
                        @Override
                        public void call(LoadFiltersListener loadFiltersListener) {
                            loadFiltersListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * OK passes the AdsConfiguration, and ADS_POST_EXECUTE_ERROR goes to onError.
     */
    @Override
    public void loadServerAds(AdvertisingContentInfo info, final Callback<LoadServerAdsListener> callback) {
        submitRequest(new GetNewAdvertisingChunkCmd(getApplicationContext(), info), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                Object result = command.getResult();
                if (ServerCommand.statusOK(command.getResult())) {
                    final AdsConfiguration configuration = (AdsConfiguration) ((CommandStatus.OK) result).getData();
                    callback.handle(new Call<LoadServerAdsListener>() {
                        @Override
                        public void call(LoadServerAdsListener loadServerAdsListener) {
                            loadServerAdsListener.onSuccess(configuration);
                        }
                    });
                } else if (result instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR) {
                    callback.handle(new Call<LoadServerAdsListener>() {
                        @Override
                        public void call(LoadServerAdsListener loadServerAdsListener) {
                            loadServerAdsListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * The visitor picks the select command for the info's concrete type. A null, failed or empty
     * response goes to onError.
     */
    @Override
    public void loadLocalAds(AdvertisingContentInfo info, final Callback<LoadLocalAdsListener> callback) {
        submitRequest(info.acceptVisitor(new SelectAdvertisingCommandVisitor(getApplicationContext())), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                final AdvertisingContent content = getResultFromDbCommand(command);
                if (content != null) {
                    callback.handle(new Call<LoadLocalAdsListener>() {
                        @Override
                        public void call(LoadLocalAdsListener loadLocalAdsListener) {
                            loadLocalAdsListener.onSuccess(content);
                        }
                    });
                } else {
                    callback.handle(new Call<LoadLocalAdsListener>() {
                        @Override
                        public void call(LoadLocalAdsListener loadLocalAdsListener) {
                            loadLocalAdsListener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * A cancelled run goes to onError; otherwise the raw result is passed on.
     */
    @Override
    public CommandHandle calculateImageAttachSizes(ArrayList<MailAttacheEntry> attaches,
                                                   final Callback<ImageAttachSizesListener> callback) {
        return submitRequest(new CalcImageAttachSizes(getApplicationContext(), getMailboxContext(), attaches), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                if (!command.isCancelled()) {
                    final CalcImageAttachSizes.AttachScalesData result = (CalcImageAttachSizes.AttachScalesData) command.getResult();
                    callback.handle(new Call<ImageAttachSizesListener>() {
                        @Override
                        public void call(ImageAttachSizesListener imageAttachSizesListener) {
                            imageAttachSizesListener.onSuccess(result);
                        }
                    });
                } else {
                    callback.handle(new Call<ImageAttachSizesListener>() {
                        @Override
                        public void call(ImageAttachSizesListener imageAttachSizesListener) {
                            imageAttachSizesListener.onError();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void updateFolder(MailBoxFolder folder) {
        submitRequest(new UpdateFolderCommand(getApplicationContext(), folder));
    }

    @Override
    public void deleteAllSendMessageParams(String login) {
        submitRequest(new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), login));
    }

    /**
     * The listener is called only on success.
     */
    @Override
    public void savePongUrl(String url, final SavePongUrlListener listener) {
        submitRequest(new InsertPongUrlCommand(getApplicationContext(), url), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                Object result = command.getResult();
                if (command instanceof InsertPongUrlCommand && DatabaseCommandUtils.statusOK(result)) {
                    listener.onSuccess();
                }
            }
        });
    }

    /**
     * Returns null for a non-CommonResponse result, a null item or a failed response. The cast to
     * T is unchecked, so a wrong type fails at the caller.
     */
    private <T> T getResultFromDbCommand(AsyncCommand command) {
        Object result = command.getResult();
        if (result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if (response.getItem() != null && !response.isFailed()) {
                return (T) response.getItem();
            }
        }
        return null;
    }

    /**
     * Two-step contract used by stopRequestArbiter: onStopped on the main thread while the arbiter
     * is stopped, then onResumed as a command after it resumes.
     */
    private interface RequestArbiterStateListener {

        @UiThread
        void onStopped();

        void onResumed(CommandContext commandContext);
    }

    /**
     * Runs onResumed on the executor named SYNC, so the resume work is queued like any other
     * command on that executor.
     */
    private static class OnRequestArbiterResumedCommand extends AsyncCommand<RequestArbiterStateListener, Void> {

        public OnRequestArbiterResumedCommand(RequestArbiterStateListener listener) {
            super(listener);
        }

        @NonNull
        @Override
        protected CodeExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getSingleCommandExecutor("SYNC");
        }

        @Nullable
        @Override
        protected Void onExecute(CommandContext commandContext) {
            getParams().onResumed(commandContext);
            return null;
        }
    }

    /**
     * Removes the profile from the original cache, then switches to the next account, on the
     * COMPUTATION executor.
     */
    private class SwitchToNextAccountCmd extends AsyncCommand<MailboxProfile, Void> {

        public SwitchToNextAccountCmd(MailboxProfile profile) {
            super(profile);
        }

        @NonNull
        @Override
        protected CodeExecutor selectCodeExecutor(CommandContext commandContext) {
            return commandContext.getSingleCommandExecutor("COMPUTATION");
        }

        @Override
        protected Void onExecute(CommandContext commandContext) {
            MailboxProfile profile = getParams();
            DefaultDataManagerImpl.this.getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
            DefaultDataManagerImpl.this.switchToNextAccount(profile);
            return null;
        }
    }

    // Completes logouts of accounts that are still marked as deleting, then shrinks the database once
    private class LogoutRetryCommandGroup extends CommandGroup implements CommonDataManager.DataManagerInitializationCommand {

        private final AsyncCommand mBaseInitializationCommand;
        private boolean mShouldShrink;

        /**
         * The base initialization is added first, then one retry group per deleting account.
         * mShouldShrink is true when there is at least one retry.
         */
        public LogoutRetryCommandGroup(AsyncCommand baseInitializationCommand) {
            mBaseInitializationCommand = baseInitializationCommand;
            addCommand(mBaseInitializationCommand);
            List<AsyncCommand> logoutCommands = collectLogoutRetryCommands();
            mShouldShrink = logoutCommands.size() > 0;
            for (AsyncCommand command : logoutCommands) {
                addCommand(command);
            }
        }

        /**
         * Collects accounts of the app type marked as deleting.
         */
        private List<AsyncCommand> collectLogoutRetryCommands() {
            List<AsyncCommand> commands = new ArrayList<>();
            AccountManagerWrapper am = Authenticator.getAccountManager(DefaultDataManagerImpl.this.getApplicationContext());
            for (Account account : am.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
                if (Authenticator.isAccountDeleting(am, account)) {
                    commands.add(createLogoutRetryCommand(DefaultDataManagerImpl.this.getAccount(account.name)));
                }
            }
            return commands;
        }

        /**
         * Order: clear account data, delete profile, server logout, clear caches, clear images if
         * a loader exists, then switch account.
         */
        private AsyncCommand createLogoutRetryCommand(final MailboxProfile profile) {
            return new CommandGroup() {
                {
                    Context context = DefaultDataManagerImpl.this.getApplicationContext();
                    addCommand(new ClearAccountDataCommand(new ClearAccountDataCommand.Params(context, profile.getLogin())));
                    addCommand(new DeleteProfileCommand(context, profile));
                    addCommand(new LogoutCommand(context, profile));
                    addCommand(new ClearAccountCacheCommand(DefaultDataManagerImpl.this.getOriginalCache(), profile.getLogin()));
                    ImageLoader imageLoader = ImageLoaderRepository.from(context).getLoader(profile.getLogin());
                    if (imageLoader != null) {
                        addCommand(imageLoader.createClearCacheCommand(context));
                    }
                    addCommand(new SwitchToNextAccountCmd(profile));
                }
            };
        }

        /**
         * The cast requires the base command to implement DataManagerInitializationCommand.
         */
        @Override
        public boolean getAllAccountsInAccountManager() {
            return ((CommonDataManager.DataManagerInitializationCommand) mBaseInitializationCommand)
                    .getAllAccountsInAccountManager();
        }

        /**
         * After the last command, a pending shrink is appended once and the flag is reset, so the
         * shrink itself adds nothing. Example: base plus two retries runs a shrink as the fourth
         * command.
         */
        @Nullable
        @Override
        protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext commandContext) {
            T result = super.onExecuteCommand(command, commandContext);
            if (!hasMoreCommands() && mShouldShrink) {
                addCommand(DefaultDataManagerImpl.this.createShrinkCommand());
                mShouldShrink = false;
            }
            return result;
        }
    }

    /**
     * Its fields are set by logoutFromSmartLock before connect. On connect it saves the credential
     * and disables auto sign-in; every result is only logged.
     */
    @LogConfig(logTag = "SmartLockLogoutConnectionCallback", logLevel = Level.D)
    private static class SmartLockLogoutConnectionCallback implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

        private static final Log LOG = Log.getLog(SmartLockLogoutConnectionCallback.class);

        private Credential credential;

        private GoogleApiClient client;

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Auth.CredentialsApi.save(client, credential).setResultCallback(this);
            Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(this);
            LOG.d("onConnected");
        }

        @Override
        public void onConnectionSuspended(int i) {
            LOG.d("onConnectionSuspended");
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            LOG.d("onConnectionFailed");
        }

        @Override
        public void onResult(@NonNull Status status) {
            LOG.d("onResult, status =" + status);
        }
    }

    /**
     * The base handling runs first. A null listener is allowed. isAllowed returns true here, so
     * cancelled commands reach the listener too.
     */
    @LogConfig(logTag = "OnAuthCommandCompletedWithListenerUnchecked", logLevel = Level.D)
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private static final Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);

        private CommandCompleteListener mListener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder accessCallBackHolder, MailboxProfile profile,
                                                           CommonDataManager dataManager, CommandCompleteListener listener) {
            super(accessCallBackHolder, profile, dataManager);
            mListener = listener;
        }

        @Override
        public void onCommandComplete(AsyncCommand command) {
            super.onCommandComplete(command);
            if (isAllowed(command)) {
                LOG.d("onCommandCompleted listener = " + mListener);
                if (mListener != null) {
                    mListener.onCommandComplete(command);
                }
            }
        }

        protected boolean isAllowed(AsyncCommand command) {
            return true;
        }
    }

    /**
     * Overrides isAllowed so cancelled commands never reach the listener.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder accessCallBackHolder, MailboxProfile profile,
                                                  CommonDataManager dataManager, CommandCompleteListener listener) {
            super(accessCallBackHolder, profile, dataManager, listener);
        }

        @Override
        protected boolean isAllowed(AsyncCommand command) {
            return !command.isCancelled();
        }
    }

    /**
     * Success only for a CountMessagesCommand with an OK Result and a count above zero. Example: 5
     * messages from 2 senders calls onMessagesCountLoaded(2, 5); a count of 0 reports failure.
     */
    private static class CountAllMessagesCommandGroupListener implements CommandCompleteListener {

        private final Callback<MessagesCountLoadListener> mCallback;

        private CountAllMessagesCommandGroupListener(Callback<MessagesCountLoadListener> callback) {
            mCallback = callback;
        }

        @Override
        public void onCommandComplete(AsyncCommand command) {
            if (command instanceof CountMessagesCommand) {
                Object result = command.getResult();
                if (result instanceof CommandStatus.OK) {
                    Object resultData = ((CommandStatus.OK) result).getData();
                    if (resultData instanceof CountMessagesCommand.Result) {
                        CountMessagesCommand.Result data = (CountMessagesCommand.Result) resultData;
                        if (data.getMessagesCount() > 0) {
                            final int senderCount = data.getSenders().length;
                            final int messageCount = data.getMessagesCount();
                            mCallback.handle(new Call<MessagesCountLoadListener>() {
                                @Override
                                public void call(MessagesCountLoadListener messagesCountLoadListener) {
                                    messagesCountLoadListener.onMessagesCountLoaded(senderCount, messageCount);
                                }
                            });
                            return;
                        }
                    }
                }
            }
            LOG.e("Count messages for remove command is failed");
            mCallback.handle(new Call<MessagesCountLoadListener>() {
                @Override
                public void call(MessagesCountLoadListener messagesCountLoadListener) {
                    messagesCountLoadListener.onMessagesCountLoadFailed();
                }
            });
        }
    }

    /**
     * A non-empty sender collection gives the names; an empty or missing collection reports
     * failure.
     */
    private static class GetUniqueSendersByIdsDbCmdListener implements CommandCompleteListener {

        private final Callback<SenderNamesLoadListener> mCallback;

        private GetUniqueSendersByIdsDbCmdListener(Callback<SenderNamesLoadListener> callback) {
            mCallback = callback;
        }

        @Override
        public void onCommandComplete(AsyncCommand command) {
            if (command instanceof GetUniqueSendersByIdsDbCmd) {
                Object result = command.getResult();
                Collection senders = getCollectionFromResult(result);
                if (senders != null && senders.size() > 0) {
                    final String[] senderNames = parseSenderNames(senders);
                    mCallback.handle(new Call<SenderNamesLoadListener>() {
                        @Override
                        public void call(SenderNamesLoadListener onSenderNamesLoadListener) {
                            onSenderNamesLoadListener.onSenderNamesLoaded(senderNames);
                        }
                    });
                    return;
                }
            }
            mCallback.handle(new Call<SenderNamesLoadListener>() {
                @Override
                public void call(SenderNamesLoadListener onSenderNamesLoadListener) {
                    onSenderNamesLoadListener.onSenderNamesLoadFailed();
                }
            });
        }

        private Collection getCollectionFromResult(Object result) {
            return result instanceof AsyncDbHandler.CommonResponse ?
                    (Collection) ((AsyncDbHandler.CommonResponse) result).getObj() : null;
        }

        /**
         * Entries whose parsed names are equal collapse into one, and the order of the array is
         * not defined.
         */
        private String[] parseSenderNames(Collection senders) {
            Set<String> valuesSet = new HashSet<>();
            for (Object sender : senders) {
                ParsedAddress parsedAddress = new ParsedAddress((String) sender);
                String name = parsedAddress.getName();
                valuesSet.add(name);
            }
            String[] senderNames = new String[valuesSet.size()];
            return valuesSet.toArray(senderNames);
        }
    }

    /**
     * Success means a CommonResponse that is not failed. It then requests a forced, urgent offline
     * sync for the active login; otherwise it shows an error toast.
     */
    private static class RemoveSpamObserver implements CommandCompleteListener {

        private final Context mContext;

        private RemoveSpamObserver(Context context) {
            mContext = context;
        }

        @Override
        public void onCommandComplete(AsyncCommand command) {
            if (isSuccess(command.getResult())) {
                requestForceSync();
            } else {
                reportError();
            }
        }

        private boolean isSuccess(Object commandResult) {
            return commandResult instanceof AsyncDbHandler.CommonResponse
                    && !((AsyncDbHandler.CommonResponse) commandResult).isFailed();
        }

        private void requestForceSync() {
            Bundle extras = new Bundle();
            extras.putBoolean("sync_force_extra", true);
            extras.putBoolean("sync_urgent_extra", true);
            DefaultDataManagerImpl dataManager = (DefaultDataManagerImpl) CommonDataManager.from(mContext);
            dataManager.requestSyncOfflineData(dataManager.getActiveLogin(), extras);
        }

        @SuppressWarnings("unchecked")
        public void reportError() {
            ToastNotifier.from(mContext).error()
                    .text(mContext.getString(R.string.operation_unsuccess))
                    .build().show();
        }
    }

    /**
     * OK passes the session id, phone and code length, and anything else maps through
     * getErrorFromCommandStatus.
     */
    private static class RequestCommandListener implements CommandCompleteListener {

        private final Callback<AccountActionListener> mCallback;

        private RequestCommandListener(Callback<AccountActionListener> callback) {
            mCallback = callback;
        }

        @Override
        public void onCommandComplete(AsyncCommand command) {
            CommandStatus cs = (CommandStatus) command.getResult();
            if (cs instanceof CommandStatus.OK) {
                final AccountActionResult result = (AccountActionResult) ((CommandStatus.OK) cs).getData();

                mCallback.handle(new Call<AccountActionListener>() {
                    @Override
                    public void call(AccountActionListener callback) {
                        callback.onSuccess(result.getSessionId(), result.getPhone(), result.getCodeLength());
                    }
                });
            } else {
                final RequestError requestError = getErrorFromCommandStatus(cs);
                mCallback.handle(new Call<AccountActionListener>() {
                    @Override
                    public void call(AccountActionListener callback) {
                        callback.onError(requestError);
                    }
                });
            }
        }
    }

    /**
     * After the base handling, it makes sure the selected folder still exists among the loaded
     * folders.
     */
    private class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {

        public FoldersRequestCompleted(AccessCallBackHolder accessCallBackHolder, MailboxProfile profile, CommonDataManager dataManager) {
            super(accessCallBackHolder, profile, dataManager);
        }

        @Override
        public void onCommandComplete(AsyncCommand command) {
            super.onCommandComplete(command);
            DefaultDataManagerImpl.this.ensureExistingFolderSelected();
        }
    }

    /**
     * Gathers three results and calls back once the message and both banners have arrived.
     */
    private static class MessageContentReadyNotifier {

        /**
         * A set, so a repeated event does not count twice.
         */
        private final Set<Events> mEvents = new HashSet<>();

        private BannersContent mTopBanner;
        private GetMailMessageCmd mCmd;
        private BannersContent mBottomBanner;

        private final Callback<OnGetMessageCompleteListener> mCallback;

        MessageContentReadyNotifier(@NonNull Callback<OnGetMessageCompleteListener> callback) {
            mCallback = callback;
        }

        void notifyTopBannerReceived(BannersContent topBanner) {
            mTopBanner = topBanner;
            registerEvent(Events.TOP_BANNER_RECEIVED);
            notifyListener();
        }

        void notifyBottomBannerReceived(BannersContent bottomBanner) {
            mBottomBanner = bottomBanner;
            registerEvent(Events.BOTTOM_BANNER_RECEIVED);
            notifyListener();
        }

        void notifyMessageContentReceived(GetMailMessageCmd cmd) {
            mCmd = cmd;
            registerEvent(Events.MESSAGE_CONTENT_RECEIVED);
            notifyListener();
        }

        private void registerEvent(Events event) {
            mEvents.add(event);
        }

        // notifies only after the message and both banners have arrived
        private void notifyListener() {
            // All three enum values must be present. mCmd is set by then, because its event is
            // registered together with it.
            if (mEvents.size() == Events.values().length) {
                if (mCmd.getResult() instanceof CommandStatus.OK) {
                    final MailMessageContent data = (MailMessageContent) ((CommandStatus.OK) mCmd.getResult()).getData();
                    mCallback.handle(new Call<OnGetMessageCompleteListener>() {
                        @Override
                        public void call(OnGetMessageCompleteListener onGetMessageCompleteListener) {
                            onGetMessageCompleteListener.onSuccess(data, mTopBanner, mBottomBanner);
                        }
                    });
                } else {
                    // Only NO_MSG makes the error final; any other failure allows a retry.
                    final boolean isRetryPossible = !(mCmd.getResult() instanceof MailCommandStatus.NO_MSG);
                    mCallback.handle(new Call<OnGetMessageCompleteListener>() {

                        @Override
                        public void call(OnGetMessageCompleteListener onGetMessageCompleteListener) {
                            onGetMessageCompleteListener.onError(isRetryPossible);
                        }
                    });
                }
            }
        }

        /**
         * The number of values is the completion threshold; each new value needs its own notify
         * call.
         */
        private enum Events {
            TOP_BANNER_RECEIVED,
            BOTTOM_BANNER_RECEIVED,
            MESSAGE_CONTENT_RECEIVED
        }

    }

    /**
     * Forwards only commands that were not cancelled, so a cancelled load never completes the
     * notifier.
     */
    private static class GetMessageCompleteListenerWrapper implements CommandCompleteListener {

        private final MessageContentReadyNotifier mNotifier;

        private GetMessageCompleteListenerWrapper(MessageContentReadyNotifier notifier) {
            mNotifier = notifier;
        }

        @Override
        public void onCommandComplete(AsyncCommand cmd) {
            if (!cmd.isCancelled()) {
                mNotifier.notifyMessageContentReceived((GetMailMessageCmd) cmd);
            }
        }

    }

}
