/*
 * Declares the contract through which callers reach mail data and account operations, together
 * with the listener types each operation reports through. The areas covered are folders, messages
 * and threads, filters, attachments, ads, PIN codes, newsletter consent and sync requests. Many
 * asynchronous methods take a Callback<T>, whose handle receives a Call<T>; the Call is applied to
 * a listener of type T, so the caller's Callback decides how each result reaches its listener.
 * Methods that take an AccessCallBackHolder mostly declare AccessibilityException, and several
 * also return a MailCommand or CommandTask. Every register*Observer method uses a listener type
 * extending the empty ResourceListener, which is why unregisterResourceObserver accepts any of
 * those Callbacks. A few methods skip the Callback wrapper and take a listener or
 * CommandCompleteListener directly.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.target.nativeads.NativeAppwallAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.ads.NativeAdsLoader;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.fragments.adapter.MailAccountItem;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.arbiter.ResultListener;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.UndoController;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerAdsContent;
import ru.pelraro.mailbox.cmd.server.AttachLoadCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.helpers.threads.ThreadsListener;

/**
 * Nested types declared in an interface are implicitly public and static, whether or not they say
 * public. That covers every listener here and FolderAuthException, so each can be used without an
 * instance of DataManager.
 */
public interface DataManager {

    /**
     * Only this phone or account method takes keyForChange. Like callForCheckPhone and
     * callForDeleteAccount, it reports through AccountActionListener.
     */
    void callForChangePhone(AccessCallBackHolder accessCallBackHolder, String login, String phone, String keyForChange, Callback<AccountActionListener> callback) throws AccessibilityException;

    void callForCheckPhone(AccessCallBackHolder accessCallBackHolder, String login, String phone, Callback<AccountActionListener> callback) throws AccessibilityException;

    void callForDeleteAccount(AccessCallBackHolder accessCallBackHolder, String login, String phone, Callback<AccountActionListener> callback) throws AccessibilityException;

    /**
     * Both this method and changePhone take an smsCode, but they report differently. This one
     * hands back the phone as a String through ConfirmNewPhoneListener, while changePhone reports
     * through AccountActionListener.
     */
    void changePhoneConfirm(AccessCallBackHolder accessCallBackHolder, String login, String phone, String smsCode, Callback<ConfirmNewPhoneListener> callback) throws AccessibilityException;

    void changePhone(AccessCallBackHolder accessCallBackHolder, String login, String phone, String smsCode, Callback<AccountActionListener> callback) throws AccessibilityException;

    /**
     * Success through DeleteAccountListener carries no payload, unlike the other confirm methods,
     * which return a phone or a token.
     */
    void deleteAccountConfirm(AccessCallBackHolder accessCallBackHolder, String login, String phone, String smsCode, Callback<DeleteAccountListener> callback) throws AccessibilityException;

    /**
     * Unlike the other account actions, this takes only the login and no phone.
     */
    void deleteAccount(AccessCallBackHolder accessCallBackHolder, String login, Callback<AccountActionListener> callback) throws AccessibilityException;

    /**
     * A successful confirmation yields a String token through CheckPhoneConfirmListener.
     */
    void checkPhoneConfirm(AccessCallBackHolder accessCallBackHolder, String login, String phone, String smsCode, Callback<CheckPhoneConfirmListener> callback) throws AccessibilityException;

    /**
     * Takes only the login, like deleteAccount, and reports the session id and code length through
     * AccountActionListener.
     */
    void checkPhone(AccessCallBackHolder accessCallBackHolder, String login, Callback<AccountActionListener> callback) throws AccessibilityException;

    /**
     * Synchronous counterpart of registerAllFolderObserver. The list is returned directly instead
     * of through a Callback.
     */
    List<MailBoxFolder> getAllFolders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException;

    /**
     * Synchronous counterpart of registerRealFolderObserver. It returns the same
     * List<MailBoxFolder> type as getAllFolders.
     */
    List<MailBoxFolder> getRealFolders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException;

    /**
     * Returns the counter as an int on the calling thread; no Callback is involved.
     */
    int computeFolderCounter(AccessCallBackHolder accessCallBackHolder, long folderId) throws AccessibilityException;

    /**
     * OnCompleteListener has a single onCompleted and no error path, so the caller learns only
     * that the operation finished.
     */
    void cleanFolder(AccessCallBackHolder accessCallBackHolder, long folderId, Callback<OnCompleteListener> callback) throws AccessibilityException;

    /**
     * Receives the new MailboxContext. Pair addContextChangedListener and
     * removeContextChangedListener with the same instance.
     */
    public interface ContextChangedListener {
        void onContextChanged(MailboxContext context);
    }

    /**
     * A checked exception, so any method throwing it must declare it. The only state it carries is
     * the id of the folder involved.
     */
    public class FolderAuthException extends Exception {
        /**
         * Exception implements Serializable. A fixed serialVersionUID keeps serialized instances
         * readable while the class shape stays compatible.
         */
        private static final long serialVersionUID = -8668578176118596940L;
        /**
         * Final and set only by the constructor, so getFolderId always returns the value given at
         * construction.
         */
        private final long folderId;

        public FolderAuthException(long folderId) {
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    void addContextChangedListener(ContextChangedListener contextChangedListener);

    void removeContextChangedListener(ContextChangedListener contextChangedListener);

    /**
     * Pairs with getCurrentFolderId. Folder ids are longs throughout, matching the folderId
     * argument of OnMailItemChangedListener.
     */
    void setFolderId(long folderId);

    long getCurrentFolderId();

    MailboxContext getMailboxContext();

    <P> boolean isFeatureSupported(MailFeature<P> feature, P... params);

    <P> boolean isFeatureSupported(String accountName, MailFeature<P> feature, P... params);

    /**
     * Takes no login and resets state that isPrivacyPolicyAcceptanceSynced then reports per login.
     */
    void resetPrivacyPolicyAcceptanceSync();

    boolean isPrivacyPolicyAcceptanceSynced(final String login);

    /**
     * Takes a MailboxContext rather than a login, unlike isPrivacyPolicyAcceptanceSynced.
     */
    void setPrivacyPolicyAccepted(final MailboxContext mailboxContext, final boolean accepted);

    void savePrivacyPolicyAcceptanceDate(Date date);

    @Nullable
    Date getPrivacyPolicyAcceptanceDate();

    /**
     * Takes the listener directly instead of a Callback. The outcome arrives either as
     * onStateChanged with the resulting flag or as onUpdateOptionFailed.
     */
    void setMetaThreadsEnabled(boolean enabled, String login, MetaThreadsOptionChangeListener listener);

    interface MetaThreadsOptionChangeListener {
        void onStateChanged(boolean enabled);
        void onUpdateOptionFailed();
    }

    /**
     * Takes neither an AccessCallBackHolder nor declares AccessibilityException, unlike
     * cleanFolder. Completion is reported through OnCompleteListener only.
     */
    void clearMetaThread(MailBoxFolder folder, Callback<OnCompleteListener> callback);

    void markAsReadMetaThreads(MailBoxFolder folder, Callback<OnCompleteListener> callback);

    /**
     * getAccount and getAccountFromDB share a signature and return type, and getAccounts and
     * getAccountsFromDB mirror them for lists. Which source each reads is left to the
     * implementation.
     */
    MailboxProfile getAccount(String accountName);

    MailboxProfile getAccountFromDB(String accountName);

    List<MailboxProfile> getAccounts();

    List<MailboxProfile> getAccountsFromDB();

    /**
     * Declares no checked exception. setAccountOrThrow is the variant that surfaces
     * AuthAccess.AuthAccessException to the caller.
     */
    void setAccount(MailboxProfile account);

    void setAccountOrThrow(MailboxProfile account) throws AuthAccess.AuthAccessException;

    /**
     * Reports through LogoutLastAccountListener, the same listener type requestLogout takes.
     * onLogout receives a MailboxProfile.
     */
    void deleteProfile(MailboxProfile toDelete, LogoutLastAccountListener listener);

    MetaThreadManager getMetaThreadManager();

    MailManager getMailManager();

    /**
     * Per-login setting. isAcceptReceiveNewslettersShared and its setter hold a value that takes
     * no login.
     */
    boolean isAcceptReceiveNewsletters(String login);

    void setAcceptReceiveNewsletters(final String login, boolean accept);

    boolean isAcceptReceiveNewslettersShared();

    void setAcceptReceiveNewslettersShared(boolean accept);

    /**
     * Asynchronous with a Callback. refreshUserDataWithoutAuth instead takes no arguments and
     * returns a CommandTask whose result is a CommandStatus.
     */
    void refreshUserData(MailboxContext mailboxContext, Callback<OnCompleteListener> callback);

    CommandTask<CommandStatus<?>> refreshUserDataWithoutAuth();

    /**
     * onError's needRetry flag lets the caller decide whether to try again. onSuccess delivers the
     * content together with separate top and bottom BannersContent.
     */
    public interface OnGetMessageCompleteListener {
        void onError(boolean needRetry);

        void onSuccess(MailMessageContent content, BannersContent topBannersContent, BannersContent bottomBannersContent);
    }

    /**
     * onSuccess carries a long count. onError pairs the HeaderEventError with a flag saying
     * whether a connection was present.
     */
    public interface HeaderEventListener {
        void onSuccess(long newCount);

        void onError(HeaderEventError error, boolean hasConnection);
    }

    /**
     * markGroupPushFilter and markPushFilter have the same parameters (a PushFilter and a
     * boolean), so a caller picks between them by name alone.
     */
    void markGroupPushFilter(PushFilter filter, boolean mark);

    void markPushFilter(PushFilter filter, boolean mark);

    /**
     * There are two onError overloads. One reports server errors with the senders that already
     * have a filter and the error type, the other reports failure without detail.
     */
    interface CreateFilterListener {
        void onSuccess(List<String> alreadyExistFroms);

        void onError(List<String> alreadyExistFroms, String errorType);

        void onError();
    }

    /**
     * Success hands over a FilterAccessor instead of a list of Filter objects.
     */
    interface LoadFiltersListener {
        void onSuccess(FilterAccessor filter);

        void onError();
    }

    /**
     * Both callbacks carry the senders that already have a filter, so onSuccess with a non-empty
     * list is a possible outcome. onSuccess also carries the updated filter's id, onError the
     * error type.
     */
    interface UpdateFilterListener {
        void onSuccess(List<String> alreadyExistFroms, String filterId);

        void onError(List<String> alreadyExistFroms, String errorType);
    }

    /**
     * The error callback carries a single String parameter. The same pattern is used by
     * CreateFolderListener, ChangeNameListener and the first error of ChangeAvatarListener.
     */
    public interface DeleteFilterListener {
        void onSuccess();

        void onError(String parameter);
    }

    /**
     * Separates the case of a folder that does not exist (onFolderNotExist) from other errors.
     * Both carry a String parameter.
     */
    public interface ChangeFolderListener {
        void onSuccess();

        void onError(String parameter);

        void onFolderNotExist(String parameter);
    }

    interface CreateFolderListener {
        void onSuccess();

        void onError(String parameter);
    }

    /**
     * Four outcomes: plain success, a String error, a retry limit being exceeded, and an error
     * carrying a ChangeAvatarError.
     */
    public interface ChangeAvatarListener {
        void onSuccess();

        void onError(String parameter);

        void onRetryLimitExceeded(String parameter);

        void onErrorWithInfo(ChangeAvatarError error);
    }

    interface ChangeNameListener {
        void onSuccess();

        void onError(String parameter);
    }

    /**
     * The success callback hands back the session id, the phone (an int) and the length of the
     * SMS code. The confirm step for the same action (changePhoneConfirm, deleteAccountConfirm,
     * checkPhoneConfirm) takes that SMS code.
     */
    public interface AccountActionListener {
        void onSuccess(String sessionId, int phone, int codeLength);

        void onError(RequestError error);
    }

    /**
     * Success returns the phone as a String, while AccountActionListener carries it as an int.
     */
    public interface ConfirmNewPhoneListener {
        void onSuccess(String phone);

        void onError(RequestError error);
    }

    public interface CheckPhoneConfirmListener {
        void onSuccess(String token);

        void onError(RequestError error);
    }

    public interface DeleteAccountListener {
        void onSuccess();

        void onError(RequestError error);
    }

    public interface ShareAppListener {
        void onSuccess();

        void onError();
    }

    public interface SetPersonalDataProcessingListener {
        void onSuccess();

        void onError();
    }

    /**
     * The Call receives the listener object itself, so one Call can invoke whichever listener
     * method reports the result.
     */
    interface Call<T> {

        void call(T object);
    }

    /**
     * Implementations pass handle a Call<T>; the Callback applies it to its own listener of type T
     * or chooses not to.
     */
    public interface Callback<T> {
        void handle(Call<T> call);
    }

    /**
     * Declares no methods. It only marks the listener types accepted by the observer registration
     * and unregistration methods.
     */
    public interface ResourceListener {
    }

    public interface OnFolderNotExistsListener {
        void onFolderNotExists();
    }

    /**
     * T is bounded by MailListItem<?>, so the same listener shape serves messages, thread
     * representations and mixed list items. The folderId accompanies each delivered list.
     */
    public interface OnMailItemChangedListener<T extends MailListItem<?>> extends ResourceListener {
        void onChanged(List<T> items, long folderId);
    }

    /**
     * Success carries two counts, the total and the unread one. Failure carries no detail.
     */
    interface MessagesCountLoadListener {
        void onMessagesCountLoaded(int allMessagesCount, int unreadMessagesCount);

        void onMessagesCountLoadFailed();
    }

    /**
     * Takes two id lists plus an unreadOnly flag; removeSpamMessages and getSenderNamesByIds take
     * the same pair of lists.
     */
    void getMessagesCount(AccessCallBackHolder accessCallBackHolder, List<String> messageIds, List<String> messageIdsFromServer,
                          boolean unreadOnly, final Callback<MessagesCountLoadListener> callback) throws AccessibilityException;

    public interface SenderNamesLoadListener {
        void onSenderNamesLoaded(String[] senderNames);

        void onSenderNamesLoadFailed();
    }

    void getSenderNamesByIds(AccessCallBackHolder accessCallBackHolder, List<String> messageIds, List<String> messageIdsFromServer, final Callback<SenderNamesLoadListener> callback) throws AccessibilityException;

    /**
     * Takes no Callback and no AccessCallBackHolder, so it gives the caller no completion or error
     * signal.
     */
    void removeSpamMessages(List<String> messageIds, List<String> messageIdsFromServer, boolean unreadOnly);

    /**
     * The key types of these loaders match the UpdateQuery types of the observer methods. Long is
     * used for messages, list items and threads, String for thread messages, and MailboxSearch for
     * search.
     */
    EntityManager<MailMessage, Long> getMessagesLoader();

    EntityManager<MailMessage, String> getThreadMessagesLoader();

    EntityManager<MailListItem<?>, Long> getMailEntitiesLoader();

    EntityManager<MailThreadRepresentation, Long> getThreadsLoader();

    EntityManager<MailMessage, MailboxSearch> getSearchLoader();

    interface FolderChangeListener extends ResourceListener {
        void onChanged(List<MailBoxFolder> list);
    }

    public interface CounterChangeListener extends ResourceListener {
        void onChanged(int unreadCounter);
    }

    interface AccountChangeListener extends ResourceListener {
        void onChange(MailAccountItem currentItem, List<MailAccountItem> items);
    }

    /**
     * Takes the same Callback instance that was passed to a register*Observer method; that
     * Callback acts as the observer's id.
     */
    void unregisterResourceObserver(Callback<? extends ResourceListener> observerId);

    /**
     * The only observer registration with a preload flag.
     */
    void registerCommonMailListObserver(AccessCallBackHolder accessCallBackHolder, UpdateQuery<Long> updateQuery, boolean preload, Callback<OnMailItemChangedListener<MailListItem<?>>> callback) throws AccessibilityException;

    void registerThreadRepresentationsObserver(AccessCallBackHolder accessCallBackHolder, UpdateQuery<Long> updateQuery, Callback<OnMailItemChangedListener<MailThreadRepresentation>> callback) throws AccessibilityException;

    void registerMessagesObserver(AccessCallBackHolder accessCallBackHolder, UpdateQuery<Long> updateQuery, Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException;

    void registerMessagesContentObserver(AccessCallBackHolder accessCallBackHolder, UpdateQuery<Long> updateQuery, Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException;

    /**
     * Uses UpdateQuery<String>, matching the String key of getThreadMessagesLoader.
     */
    void registerThreadMessagesObserver(AccessCallBackHolder accessCallBackHolder, UpdateQuery<String> updateQuery, Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException;

    /**
     * Uses UpdateQuery<MailboxSearch>, matching the key type of getSearchLoader.
     */
    void registerSearchMessagesObserver(AccessCallBackHolder accessCallBackHolder, UpdateQuery<MailboxSearch> updateQuery, Callback<OnMailItemChangedListener<MailMessage>> callback) throws AccessibilityException;

    /**
     * Reports a single int unread counter through CounterChangeListener instead of a list.
     */
    void registerCounterObserver(AccessCallBackHolder accessCallBackHolder, UpdateQuery<Long> updateQuery, Callback<CounterChangeListener> callback) throws AccessibilityException;

    void registerRealFolderObserver(AccessCallBackHolder accessCallBackHolder, Callback<FolderChangeListener> callback) throws AccessibilityException;

    void registerAllFolderObserver(AccessCallBackHolder accessCallBackHolder, Callback<FolderChangeListener> callback) throws AccessibilityException;

    void registerAccountObserver(AccessCallBackHolder accessCallBackHolder, Callback<AccountChangeListener> callback) throws AccessibilityException;

    /**
     * Asynchronous overload with a holder and a ChangeFolderListener. The single-argument
     * updateFolder takes only the folder and reports nothing back.
     */
    void updateFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder folder, Callback<ChangeFolderListener> callback) throws AccessibilityException;

    void updateFolder(MailBoxFolder folder);

    void deleteFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder folder, Callback<ChangeFolderListener> callback) throws AccessibilityException;

    void createFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder folder, Callback<CreateFolderListener> callback) throws AccessibilityException;

    /**
     * Synchronous, and unlike most holder-taking methods it declares no AccessibilityException.
     * The overload further down also takes a MailboxProfile.
     */
    MailBoxFolder getFolder(AccessCallBackHolder accessCallBackHolder, long folderId);

    /**
     * Distinguishes a missing message (onErrorNoMessage) from other errors (onError).
     */
    public interface GetMailMessageListener {
        void onError();

        void onErrorNoMessage();

        void onSuccess(MailMessageContent content);
    }

    /**
     * This overload and the next both take HeaderInfo. They differ in listener type and in the
     * order of requestInitiator and callback, and in both the varargs contentTypes come last.
     */
    void getMailMessage(AccessCallBackHolder accessCallBackHolder, MailViewFragment.HeaderInfo headerInfo, RequestInitiator requestInitiator, Callback<OnGetMessageCompleteListener> callback, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

    void getMailMessage(AccessCallBackHolder accessCallBackHolder, MailViewFragment.HeaderInfo headerInfo, Callback<GetMailMessageListener> callback, RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

    public interface GetMailMessageContentListener {
        void onSuccess(MailMessageContent content);

        void onError();
    }

    /**
     * Looks up by message id and reports only success or failure through
     * GetMailMessageContentListener.
     */
    void getMailMessage(AccessCallBackHolder accessCallBackHolder, String messageId, Callback<GetMailMessageContentListener> callback, RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

    void getSearchSuggestion(AccessCallBackHolder accessCallBackHolder, Callback<GetSearchSuggestionsListener> callback) throws AccessibilityException;

    void saveRecentSearch(RecentMailboxSearch recentMailboxSearch);

    public interface GetSearchSuggestionsListener {
        void onSuccess(@NonNull List<SearchSuggestion> searchSuggestions, @NonNull List<RecentMailboxSearch> recentSearches);

        void onError();
    }

    public interface GetContactsListener {
        void onSuccess(@NonNull List<Contact> contacts);

        void onError();
    }


    void getContacts(AccessCallBackHolder accessCallBackHolder, Callback<GetContactsListener> callback) throws AccessibilityException;

    void getContactsWithPhones(AccessCallBackHolder accessCallBackHolder, Callback<GetContactsListener> callback) throws AccessibilityException;

    /**
     * Takes both a login and a message id. OnCompleteListener gives no error path.
     */
    void replyMailMessage(AccessCallBackHolder accessCallBackHolder, String login, String reply, String messageId, Callback<OnCompleteListener> callback) throws AccessibilityException;

    void refreshAttachLinks(AccessCallBackHolder accessCallBackHolder, MailMessageContent mailContent, Callback<RefreshAttachLinksListener> callback) throws AccessibilityException;

    /**
     * Here the Callback comes before the attachments collection, unlike most methods, where it
     * comes last.
     */
    void saveAttachmentToCloud(AccessCallBackHolder accessCallBackHolder, Callback<SaveAttachToCloudListener> callback, Collection<Attach> attaches) throws AccessibilityException;

    /**
     * A full cloud is reported separately through onCloudIsFull rather than through onError.
     */
    public interface SaveAttachToCloudListener {
        void onSuccess(List<String> filesNames, String folderName);

        void onError();

        void onCloudIsFull();
    }

    void persistAttachMoney(AttachMoney attach, String login);

    /**
     * Keyed by an int messageContentId, while refreshMoneyAttaches takes String account and
     * message ids.
     */
    void selectAttachMoney(int messageContentId, Callback<SelectAttachMoneyListener> callback);

    void refreshMoneyAttaches(String account, String messageId);

    public interface SelectAttachMoneyListener {
        void onSuccess(List<AttachMoney> list);

        void onError();
    }

    /**
     * Five outcomes. Only onAuthFailed carries data: the MailboxProfile that failed.
     */
    public interface FolderLoginListener {
        void onAuthFailed(MailboxProfile failed);

        void onAccessDenied();

        void onSuccess();

        void onError();

        void onCancelled();
    }

    /**
     * Takes the MailboxContext and FolderLoginParams. Cancellation is reported separately through
     * onCancelled.
     */
    void loginInFolder(AccessCallBackHolder accessCallBackHolder, MailboxContext context, FolderLoginParams loginParams, Callback<FolderLoginListener> callback) throws AccessibilityException;

    public interface MakeDebugDataListener {
        void onSuccess(File file);

        void onError();
    }

    /**
     * Returns a MailCommand and also reports the produced File through MakeDebugDataListener.
     */
    MailCommand makeDebugDataZipArchive(Callback<MakeDebugDataListener> callback);

    Application getApplicationContext();

    /**
     * Here the login precedes the AccessCallBackHolder, the reverse of the order used by most
     * other methods.
     */
    void createFilter(String login, AccessCallBackHolder accessCallBackHolder, FilterParameters parameters, Callback<CreateFilterListener> callback) throws AccessibilityException;

    void loadFilters(Callback<LoadFiltersListener> callback);

    void refreshFilters(AccessCallBackHolder accessCallBackHolder, String login, Callback<OnCompleteListener> callback) throws AccessibilityException;

    PushFilterEditor getPushFilterEditor();

    public interface GetFilterListener {
        void onError();

        void onSuccess(Filter filter);
    }

    public interface GetFiltersListener {
        void onError();

        void onSuccess(List<Filter> filters);
    }

    /**
     * getFilter and the first getFilters are asynchronous. The getFilters overload that returns
     * List<Filter> answers on the calling thread.
     */
    void getFilter(String login, String filterId, Callback<GetFilterListener> callback);

    void getFilters(String login, Callback<GetFiltersListener> callback);

    /**
     * Reports through UpdateFilterListener. Its success may still list senders that already have a
     * filter.
     */
    void updateFilter(String login, AccessCallBackHolder accessCallBackHolder, FilterParameters parameters, String filterId, Callback<UpdateFilterListener> callback) throws AccessibilityException;

    /**
     * The filter ids are varargs, so they come last and one call can delete several filters for a
     * login.
     */
    void deleteFilter(AccessCallBackHolder accessCallBackHolder, Callback<DeleteFilterListener> callback, String login, String... filterId) throws AccessibilityException;

    List<Filter> getFilters(String login);

    MailBoxFolder getFolder(AccessCallBackHolder accessCallBackHolder, long id, MailboxProfile mailboxProfile);

    <T> void lockSyncUntil(LockSyncUntil<T> lock);

    /**
     * Returns a boolean and blocks by its name; isInitialized is the non-waiting query.
     */
    boolean awaitInitialized();

    /**
     * The T of lockSyncUntil is tied to the CommandTask<T> this returns.
     */
    interface LockSyncUntil<T> {
        CommandTask<T> lockUntil();
    }

    /**
     * Initialization can be observed two ways: with a ResultListener<Object> here, or with a plain
     * Runnable through addInitializedListener.
     */
    void addInitializedObserver(ResultListener<Object> observer);

    void requestUrgentSync(String authority);

    void requestLogout(LogoutLastAccountListener listener);

    void requestLogoutAll();

    /**
     * Takes an android.accounts.Account, an authority string and a Bundle. requestUrgentSync takes
     * only the authority.
     */
    void requestSync(Account account, String currentUserAuthority, Bundle bundle);

    void requestSettingsSync();

    void scheduleLocalPushPolling();

    interface LogoutLastAccountListener {
        void onLogout(MailboxProfile profile);
    }

    public interface CheckEmailInAddressBookListener {
        void onCompleted(boolean exist);
    }

    /**
     * Reports a single boolean for the given email.
     */
    void checkEmailInSystemAddressBook(String email, Callback<CheckEmailInAddressBookListener> callback);

    public interface GetAdsParametersListener {
        void onCompleted(AdvertisingParameters parameters);
    }

    void getAdsParameters(Callback<GetAdsParametersListener> callback);

    /**
     * The callback receives the resulting message body String.
     */
    void appendScriptToMessage(String messageBody, Callback<AppendScriptToMessageListener> callback);

    public interface AppendScriptToMessageListener {
        void onCompleted(String messageBody);
    }

    void syncAdvertising(Callback<OnCompleteListener> callback);

    /**
     * Records each AdvertisingUrl in the collection under the given AdsStatistic.ActionType.
     */
    void insertAdvertisingUrl(AdsStatistic.ActionType actionType, Collection<AdvertisingUrl> urls, Callback<OnCompleteListener> callback);

    void markBannersInvisible(AdvertisingBanner banner, Callback<OnCompleteListener> callback);

    AdsManager getAdsManager();

    void deleteFile(File file);

    public interface GetSenderInAddressBookListener {
        void onComplete(Collection<String> names);
    }

    /**
     * Register and remove the same OnFolderNotExistsListener instance.
     */
    void addOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    void removeOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    /**
     * Success delivers the saved image File; failure carries no detail.
     */
    void saveWebViewImage(String url, String account, String destination, Callback<SaveWebViewImageListener> callback);

    interface SaveWebViewImageListener {
        void onSuccess(File imageFile);

        void onError();
    }

    /**
     * Returns a MailCommand and also reports results through LoadAttachListener. Progress arrives
     * separately as AttachLoadCommand.ProgressData.
     */
    MailCommand loadAttaches(AccessCallBackHolder accessCallBackHolder, Collection<AttachInformation> params, String login,
                      String folder, String mailId, ProgressListener<AttachLoadCommand.ProgressData> progressListener,
                      Callback<LoadAttachListener> callback) throws AccessibilityException;

    void removeAccountsChangeListener(AccountsChangeListener accountsChangeListener);

    void addAccountsChangeListener(AccountsChangeListener accountsChangeListener);

    /**
     * On success, files come in a Map keyed by String. A not-found result is split from other
     * errors.
     */
    public interface LoadAttachListener {
        void onSuccess(Map<String, File> files);

        void onErrorNotFound();

        void onError();
    }

    /**
     * Local and server ad loaders take the same AdvertisingContentInfo but deliver different
     * content types.
     */
    void loadLocalAds(AdvertisingContentInfo info, Callback<LoadLocalAdsListener> callback);

    public interface LoadLocalAdsListener {
        void onSuccess(AdvertisingContent<?> content);

        void onError();
    }

    void loadServerAds(AdvertisingContentInfo info, Callback<LoadServerAdsListener> callback);

    public interface LoadServerAdsListener {
        void onSuccess(ServerAdsContent content);

        void onError();
    }

    /**
     * Reports through the ad loader's own NativeAdsLoader.Listener, wrapped in a Callback.
     */
    void loadMyTargetAds(NativeAppwallAd nativeAppwallAd, Callback<NativeAdsLoader.Listener> callback);

    public interface AccountsChangeListener {

        void onAccountLoggedIn(@NonNull MailboxProfile mailboxProfile);

        void onAccountLoggedOut(@NonNull MailboxProfile mailboxProfile);
    }

    interface RefreshAttachLinksListener {
        void onSuccess(List<AttachLink> attachLinks);

        void onError();
    }

    /**
     * Like ChangeAvatarListener, this listener reports a retry limit separately from a plain
     * error, each with a String.
     */
    interface TerminateSessionListener {
        void onSuccess();

        void onError(String error);

        void onRetryLimitExceeded(String error);
    }

    interface SavePongUrlListener {
        void onSuccess();
    }

    /**
     * Takes its listener directly, not a Callback. The listener has only onSuccess.
     */
    void savePongUrl(String url, SavePongUrlListener listener);

    /**
     * The parameter is named listener but is a Callback wrapping TerminateSessionListener.
     */
    void terminateSession(String login, Callback<TerminateSessionListener> listener);

    /**
     * SelectMailContentListener declares only onSuccess, so no failure is reported through it.
     */
    void selectMailContent(String mailId, Callback<SelectMailContentListener> listener);

    interface SelectMailContentListener {
        void onSuccess(MailMessageContent content);
    }

    /**
     * Returns a CommandTask instead of taking a Callback. The result is a list of
     * SendMessagePersistParamsImpl.
     */
    CommandTask<List<SendMessagePersistParamsImpl>> getOutdatedSendingMessages();

    /**
     * Success hands back a SendMessagePersistParamsImpl through SendMessageListener.
     */
    void addMessageToQueueForSending(SendMessagePersistParamsImpl params,
                                     Callback<SendMessageListener> callback);

    interface SendMessageListener {

        void onError();

        void onSuccess(SendMessagePersistParamsImpl persistParams);
    }

    /**
     * Reads persisted send params by their long id.
     */
    void getSendMessagePersistParams(long id, Callback<GetSendMessagePersistParamListener> callback);

    /**
     * Takes the long id of existing params plus replacement params, and reports the same way
     * addMessageToQueueForSending does.
     */
    void deleteAndAddMessageToQueueForSending(long mailParamsId,
                                              SendMessagePersistParamsImpl newParams,
                                              Callback<SendMessageListener> sendMessageListenerCallback);

    interface GetSendMessagePersistParamListener {

        void onError();

        void onSuccess(SendMessagePersistParamsImpl params);
    }

    UndoController getUndoController();

    /**
     * Reports through a CommandCompleteListener instead of a Callback.
     */
    void cancelMoneyTransaction(String id, CommandCompleteListener onMoneyCanceledListener);

    /**
     * Success reports the destination File.
     */
    void moveAttach(File srcFile, File dstFile, Callback<MoveAttachListener> listener);

    interface MoveAttachListener {
        void onSuccess(File dst);

        void onError();
    }

    /**
     * Per-login flag. wasShownReceiveNewslettersCheckbox is a single value that takes no login.
     */
    void setSelectedAgreeReceiveNewsletters(String login, boolean selected);

    boolean wasSelectedAgreeReceiveNewsletters(String login);

    void setWasShownReceiveNewslettersCheckbox(boolean wasShow);

    boolean wasShownReceiveNewslettersCheckbox();

    /**
     * Asynchronous, with a holder and an AgreeReceiveNewslettersListener. It can throw
     * AccessibilityException, unlike the flag setters above.
     */
    void setAgreeReceiveNewsletters(final AccessCallBackHolder accessCallBackHolder, final String login,
                                    final boolean agree, final Callback<AgreeReceiveNewslettersListener> callback) throws AccessibilityException;

    interface AgreeReceiveNewslettersListener {
        void onSuccess();

        void onError();
    }

    ThreadManager getThreadManager();

    void deleteAllSendMessageParams(String login);

    void addInitializedListener(Runnable listener);

    /**
     * Success delivers a single String of smart reply suggestion data.
     */
    void getSystemProperties(Callback<GetSystemPropertiesListener> callback);

    /**
     * gap is a boxed Long measured in timeUnit. For example, 30 with TimeUnit.MINUTES means thirty
     * minutes. Being boxed, it can also be null.
     */
    void checkLoadActualConfiguration(Long gap, TimeUnit timeUnit, Callback<LoadActualConfiguration> callback);

    public interface GetSystemPropertiesListener {
        void onSuccess(String smartReplySuggestion);
    }

    public interface LoadActualConfiguration {
        void onError();

        void onSuccess();
    }

    /**
     * Holder-based and throws AccessibilityException, reporting through ChangeAvatarListener.
     * addAvatar takes a MailboxContext and a CommandCompleteListener instead.
     */
    MailCommand startSendingAvatarImage(final String login, final AccessCallBackHolder accessCallBackHolder,
            final String imagePath, final ProgressListener<ChangeAvatarCommand.ProgressData> progressListener,
            final Callback<ChangeAvatarListener> callback) throws AccessibilityException;

    /**
     * Declares no checked exception. It shares the ChangeAvatarCommand.ProgressData progress type
     * with startSendingAvatarImage.
     */
    MailCommand addAvatar(final MailboxContext mailboxContext, final String avatarPath,
            final ProgressListener<ChangeAvatarCommand.ProgressData> progressListener, final CommandCompleteListener commandCompleteListener);

    boolean isInitialized();

    /**
     * Takes a concrete ArrayList of attachment entries. Success delivers
     * CalcImageAttachSizes.AttachScalesData.
     */
    MailCommand calculateImageAttachSizes(ArrayList<MailAttacheEntry> attachEntries, Callback<ImageAttachSizesListener> listener);

    /**
     * Reports through a CommandCompleteListener, like cancelMoneyTransaction.
     */
    void checkFilterExisting(FilterParameters parameters, CommandCompleteListener listener);

    PinStorage getPinStorage();

    /**
     * The check result is a CheckPinStatus.
     */
    public interface CheckPinListener {
        void onCompleted(CheckPinStatus status);
    }

    public interface OnCompleteListener {
        void onCompleted();
    }

    public interface ImageAttachSizesListener {
        void onSuccess(CalcImageAttachSizes.AttachScalesData scalesData);
        void onError();
    }

    void changeName(String login, AccessCallBackHolder accessCallBackHolder, String firstName, String lastName, Callback<ChangeNameListener> callback) throws AccessibilityException;

    void setDenyPersonalDataProcessing(AccessCallBackHolder accessCallBackHolder, String login, boolean denyPersonalData, Callback<SetPersonalDataProcessingListener> callback) throws AccessibilityException;

    /**
     * Runs the given AsyncCommand and returns a MailCommand. The result is reported through
     * ShareAppListener.
     */
    MailCommand shareApp(AccessCallBackHolder accessCallBackHolder, AsyncCommand command, Callback<ShareAppListener> listener) throws AccessibilityException;

    /**
     * savePin and checkPin take the same PinCode type. getPinStorage exposes the storage object
     * itself.
     */
    void savePin(PinCode pin, Callback<OnCompleteListener> callback);

    void checkPin(PinCode pin, Callback<CheckPinListener> callback);

    /**
     * Synchronous lookup by String thread id; it declares no AccessibilityException.
     */
    MailThread getThread(AccessCallBackHolder accessCallBackHolder, String threadId);

    void folderNotExists();

    /**
     * Takes a ThreadsListener directly instead of a Callback.
     */
    void setThreadsEnable(String login, boolean enabled, ThreadsListener listener);

    public interface LoadThumbnailsListener {
        void onSuccess(ArrayList<ThumbnailViewModel> list);
    }

    /**
     * The int offset positions the load within the ThumbnailSource. Results arrive as an ArrayList
     * of ThumbnailViewModel.
     */
    void loadThumbnails(int offset, ThumbnailSource source, Callback<LoadThumbnailsListener> callback);

    /**
     * Success reports the changed positions as a List<Integer>.
     */
    void updateThumbnails(ThumbnailsRange range, Callback<UpdateThumbnailsListener> callback);

    interface UpdateThumbnailsListener {
        void onSuccess(List<Integer> positions);
    }

    /**
     * Takes message ids; checkThreadsSenderInAddressbook takes thread ids. Both report names
     * through the same listener and progress type.
     */
    void checkMailsSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, Callback<GetSenderInAddressBookListener> listener, ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener, String... mailIds) throws AccessibilityException;

    void checkThreadsSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, Callback<GetSenderInAddressBookListener> listener, ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener, String... threadIds) throws AccessibilityException;

    /**
     * Takes no arguments. loadFolders is the per-login variant and delivers the folder list
     * through LoadFoldersListener.
     */
    void refreshFolders();

    void loadFolders(String login, Callback<LoadFoldersListener> callback);

    public interface LoadFoldersListener {
        void onError();

        void onSuccess(List<MailBoxFolder> folders);
    }

    /**
     * The callback receives a list of String replies for the given mail id.
     */
    void loadSmartReply(String mailId, Callback<SmartReplyListener> callback);

    interface SmartReplyListener {
        void onCompleted(List<String> smartReply);
    }
}
