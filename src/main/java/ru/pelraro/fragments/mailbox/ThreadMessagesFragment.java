/*
 * Shows the messages of one mail thread and keeps the thread's header in step with stored data.
 * The thread comes in the fragment arguments under "mail_thread_representation". createController
 * builds a ThreadMessagesController, and its header adapter then becomes the live source of the
 * thread id and folder id, so any code that reads headerAdapter must run after the controller
 * exists. Background events reload the thread from the folder's thread cache, observe changes to
 * that folder, and count the thread's remaining messages, finishing the activity when none are
 * left. Header buttons and the popup send mark, move, spam and delete requests through
 * MailOperations. The log overrides add analytics events and skip them when the fragment is not
 * added.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.MessageHeaderAdapter;
import ru.pelraro.fragments.adapter.ThreadAwareAdapter;
import ru.pelraro.fragments.view.ThreadHeaderPopupWindow;
import ru.pelraro.fragments.view.quickactions.model.QuickActionItem;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.EmptyCompleteListener;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.BaseObserveEvent;
import ru.pelraro.mailbox.content.folders.ThreadMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;

@LogConfig(logLevel = Level.V, logTag = "ThreadMessagesFragment")
public class ThreadMessagesFragment extends BaseMessagesFragment implements ThreadHeaderPopupWindow.ThreadHeaderPopupListener {

    private static final Log log = Log.getLog(ThreadMessagesFragment.class);

    /**
     * Assigned in createThreadController from the controller. It holds the current thread
     * representation, which updateThread replaces. getThreadId, getThreadFolderId and the toggles
     * all read through it, so they throw NullPointerException if called before the controller is
     * created.
     */
    private MessageHeaderAdapter headerAdapter;
    /**
     * Created in onCreate with this fragment, before any header button can fire. It carries out
     * every thread-level mark, move, spam and delete request.
     */
    private MailOperations mailOperations;

    /**
     * The running observer of the thread's folder. It is kept so that it can be cancelled when the
     * view is recreated and on destroy. It is null before the first view and after onDestroy.
     */
    @Nullable
    private ThreadObserveEvent observeEvent;

    /**
     * Wired to the header's unread button in createThreadController. It decides between read and
     * unread from the thread's current state.
     */
    private final View.OnClickListener unreadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onUnreadToggle();
        }
    };

    private final View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onFlagToggle();
        }
    };

    /**
     * Wired to the header's "more" button. The popup it opens reports the user's choice back
     * through the ThreadHeaderPopupListener methods below.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showHeaderPopup(v);
        }
    };

    /**
     * Stores the thread under the key that getThreadRepresentation reads and updateThread
     * overwrites. Because of this, a recreated fragment starts from the newest version of the
     * thread.
     */
    public static ThreadMessagesFragment newInstance(MailThreadRepresentation thread) {
        Bundle args = new Bundle();
        args.putParcelable("mail_thread_representation", thread);
        ThreadMessagesFragment fragment = new ThreadMessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public AdapterFactory createAdapterFactory() {
        return new AdapterFactory.ThreadAdapterFactory<>();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any header action can run, so it is created here, ahead of the view.
        mailOperations = new MailOperationsImpl(this);
        // Reads the id from the arguments rather than from headerAdapter, because only the
        // arguments are used here.
        getThreadLoadListener().onThreadLoaded(getThreadRepresentation().getMailThread().getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Needs headerAdapter to be set by this point, because the event reads the folder id and
        // thread id from it. The event of an earlier view of this fragment is cancelled first.
        if (observeEvent != null) {
            cancelEvent(observeEvent);
        }
        observeEvent = createObserveEvent();
        runEvent(observeEvent);
        return rootView;
    }

    /**
     * The query is built from the thread's folder id, and the event is given the thread id so that
     * it can pick this thread out of each batch of folder changes.
     */
    private ThreadObserveEvent createObserveEvent() {
        final MailThreadRepresentation headerItem = headerAdapter.getThread();
        final UpdateQuery<Long> updateQuery = new UpdateQuery<>(headerItem.getFolderId(), 0, false);
        return new ThreadObserveEvent(this, updateQuery, headerItem.getMailThreadId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume, pending push notifications are cleared with the params narrowed to this
        // thread's id.
        runEvent(new ResetPushNotificationsEvent(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected String getStatisticName() {
        // The statistic name depends on the folder of the thread held in the arguments.
        return MailBoxFolder.getStatisticName(getThreadRepresentation().getFolderId());
    }

    @Override
    public void onDestroy() {
        // Cancels the observer and clears the field, so the fragment keeps no running observer
        // after it is destroyed.
        if (observeEvent != null) {
            cancelEvent(observeEvent);
            observeEvent = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is set up before the title is applied. requestThreadUpdate comes last
        // because it reads headerAdapter.
        initToolbar();
        setActionBarTitle(readAbTitle(savedInstanceState));
        setHasOptionsMenu(true);
        initList();
        requestThreadUpdate();
        // marks the recycler as the one showing a thread's messages
        getRecyclerView().setTag(R.id.threads_recycler_tag_key, Boolean.TRUE);
    }

    /**
     * Returns "" on first creation. On restore it returns the saved string, which is null if the
     * key is absent.
     */
    private String readAbTitle(Bundle savedInstanceState) {
        return savedInstanceState == null ? "" : savedInstanceState.getString("ab_title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The host must be an AppCompatActivity whose support action bar has a non-null title,
        // because toString is called on that title.
        outState.putString("ab_title", ((AppCompatActivity) getActivity()).getSupportActionBar().getTitle().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected BaseMessagesController<?, ?, ?> createController() {
        // Wires the item listener into the mails adapter and gives a ThreadAwareAdapter a
        // back-reference to this fragment. Each call appends this fragment and a new advertising
        // listener to the list listeners.
        final BaseMessagesController<?, ?, ?> controller = createThreadController();
        controller.getMailsAdapter().setMailItemListener(getMailItemListener());
        if (controller.getMailsAdapter() instanceof ThreadAwareAdapter) {
            ((ThreadAwareAdapter) controller.getMailsAdapter()).setThreadFragment(this);
        }
        getListListeners().add(this);
        getListListeners().add(new BaseAdvertisingFragment.AdvertisingListener());
        return controller;
    }

    private BaseMessagesController<?, ?, ?> createThreadController() {
        // The controller is built from the thread in the arguments. Its header adapter is captured
        // here so that later reads of the thread id and folder id follow the controller's data.
        final ThreadMessagesController controller = new ThreadMessagesController(
                this, getListOwner(), new ThreadHeadersCallback(), this,
                new MailItemActionsHandler(this), getThreadRepresentation(), this);
        headerAdapter = controller.getHeaderAdapter();
        headerAdapter.setOnMoreClickListener(headerClickListener);
        headerAdapter.setOnUnreadClickListener(unreadClickListener);
        headerAdapter.setOnFlagClickListener(flagClickListener);
        return controller;
    }

    @Override
    protected void attachController(BaseMessagesController<?, ?, ?> controller) {
        super.attachController(controller);
        // After any controller is attached, a fresh copy of the thread is requested from the cache
        // so that the header shows the current state. onViewCreated requests one as well.
        requestThreadUpdate();
    }

    private MailThreadRepresentation getThreadRepresentation() {
        // Returns the arguments' copy of the thread, which updateThread keeps equal to the header
        // adapter's copy.
        return getArguments().getParcelable("mail_thread_representation");
    }

    /**
     * Lets other components watch the mail list adapter. A messages controller must already exist.
     */
    public void registerDataObserver(RecyclerView.AdapterDataObserver observer) {
        getMessagesController().getMailsAdapter().registerAdapterDataObserver(observer);
    }

    public void unregisterDataObserver(RecyclerView.AdapterDataObserver observer) {
        getMessagesController().getMailsAdapter().unregisterAdapterDataObserver(observer);
    }

    /**
     * Reads from the header adapter, not from the arguments, so the id reflects the latest
     * updateThread.
     */
    public String getThreadId() {
        return headerAdapter.getThread().getMailThread().getId();
    }

    private long getThreadFolderId() {
        return headerAdapter.getThread().getFolderId();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.thread_messages_fragment;
    }

    @Override
    public String formatCounter(int index, int count) {
        // Ignores the index. For example, index 2 of a count of 7 gives "7".
        return String.valueOf(count);
    }

    @Override
    protected void reloadData() {
        refreshMessages();
    }

    public void refreshMessages() {
        getRefreshHelper().refresh();
    }

    @Override
    protected Advertising.Location getAdvertisingLocation() {
        return Advertising.Location.THREAD;
    }

    public List<MailMessage> getMessages() {
        // With no view, it returns a new empty list. Otherwise it returns the adapter's items cast
        // to a list of MailMessage.
        return getView() == null ? new ArrayList<MailMessage>()
                : (List<MailMessage>) getMessagesController().getMailsAdapter().getItems();
    }

    /**
     * If the result carries an undo extra, it starts SlideStackActivity with that extra, clearing
     * the activities above it and without animation. It then removes the extra from data, so any
     * later check on the same intent finds no undo.
     */
    private void handleUndoIntent(Intent data) {

        if (data.hasExtra("extra_undo")) {
            final Intent intent = new Intent(getActivity(), SlideStackActivity.class);
            intent.putExtra("extra_undo", data.getStringExtra("extra_undo"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            data.removeExtra("extra_undo");
        }
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // A successful thread-level spam, move, remove or archive leaves nothing to show, so the
        // activity finishes and any undo is forwarded.
        if (resultCode == Activity.RESULT_OK && isThreadActionCode(requestCode)) {
            getActivity().finish();
            handleUndoIntent(data);
        }
        // After a mail-level action or after reading a mail, the messages are recounted. data is
        // passed along so that an undo can be forwarded if the thread turns out to be empty; data
        // may be null.
        if (isMailActionCode(requestCode)) {
            runEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, data));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFolderChanged(MailBoxFolder folder) {
        setActionBarTitle("");
    }

    @Override
    protected void onLoadingChanged(final boolean loading) {
        super.onLoadingChanged(loading);
        // Header controls stay disabled for as long as loading is in progress.
        headerAdapter.setControlsEnabled(!loading);
    }

    /**
     * Both the action and the entity must match. For example, MOVE on the MAIL entity gives false,
     * and ARCHIVE on the THREAD entity gives true.
     */
    public static boolean isThreadActionCode(RequestCode requestCode) {
        EntityAction entityAction = EntityAction.from(requestCode);
        boolean isActionCode =
                entityAction == EntityAction.SPAM ||
                        entityAction == EntityAction.MOVE ||
                        entityAction == EntityAction.REMOVE ||
                        entityAction == EntityAction.ARCHIVE;
        boolean isEntityCode = EntityAction.getEntity(requestCode) == EntityAction.Entity.THREAD;
        return isActionCode && isEntityCode;
    }

    /**
     * True for any action on the MAIL entity, and for READ_MAIL whatever its entity.
     */
    public static boolean isMailActionCode(RequestCode requestCode) {
        return EntityAction.getEntity(requestCode) == EntityAction.Entity.MAIL ||
                requestCode == RequestCode.READ_MAIL;
    }


    /**
     * No intent is passed, so the count can finish the activity only while the fragment is
     * resumed.
     */
    private void countMessages() {
        runEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, null));
    }

    @Override
    public void onMoveToFolder() {
        // The thread's current folder is passed as the source folder, and the thread id is wrapped
        // in a one-element array.
        mailOperations.move(getThreadFolderId(), new String[]{getThreadId()});
    }

    @Override
    public void onMarkSpam() {
        mailOperations.markSpam(getThreadId());
    }

    @Override
    public void onCancelMove() {
        mailOperations.moveToFolders(Collections.emptyList(), new String[]{getThreadId()});
    }

    @Override
    public void onDeleteRequested() {
        mailOperations.delete(getThreadId());
    }

    /**
     * Reads the state from the header adapter. An unread thread gets UNREAD_UNSET, which marks it
     * read; any other thread gets UNREAD_SET.
     */
    public void onUnreadToggle() {
        if (headerAdapter.getThread().isUnread()) {
            markRead();
        } else {
            markUnread();
        }
    }

    /**
     * A flagged thread gets FLAG_UNSET; any other thread gets FLAG_SET.
     */
    public void onFlagToggle() {
        if (headerAdapter.getThread().isFlagged()) {
            unflag();
        } else {
            flag();
        }
    }

    private void markUnread() {
        mailOperations.mark(MarkOperation.UNREAD_SET, new String[]{getThreadId()});
    }

    private void markRead() {
        mailOperations.mark(MarkOperation.UNREAD_UNSET, new String[]{getThreadId()});
    }

    private void unflag() {
        mailOperations.mark(MarkOperation.FLAG_UNSET, new String[]{getThreadId()});
    }

    private void flag() {
        mailOperations.mark(MarkOperation.FLAG_SET, new String[]{getThreadId()});
    }

    /**
     * Writes to both the arguments and the header adapter, so that getThreadRepresentation and
     * getThreadId agree and a recreated fragment uses this version.
     */
    private void updateThread(final MailThreadRepresentation threadInList) {
        getArguments().putParcelable("mail_thread_representation", threadInList);
        headerAdapter.setThread(threadInList);
    }

    public void showHeaderPopup(final View v) {
        // The popup drops below the clicked view with no horizontal shift. Its vertical offset
        // comes from a dimension resource.
        new ThreadHeaderPopupWindow(getActivity(), this).showAsDropDown(v, 0,
                getResources().getDimensionPixelSize(R.dimen.thread_header_popup_y_offset));
    }

    /**
     * Both the id and the folder come from the header adapter, so a thread already replaced by
     * updateThread is looked up by its newest values.
     */
    private void requestThreadUpdate() {
        final MailThreadRepresentation representation = headerAdapter.getThread();
        runEvent(new UpdateThreadEvent(this, representation.getMailThread().getId(),
                representation.getFolderId()));
    }


    /**
     * Loads the folder's thread list through the cached threads loader, blocking on the result,
     * and hands the first thread with a matching id to updateThread. When no thread matches, the
     * header keeps its current thread.
     */
    private static class UpdateThreadEvent
            extends FragmentAccessEvent<ThreadMessagesFragment, DataManager.OnCompleteListener> {

        private static final long serialVersionUID = 3498030758494357826L;

        private final String mThreadId;
        private final long mFolderId;

        private UpdateThreadEvent(ThreadMessagesFragment owner, String threadId, long folderId) {
            super(owner);
            mThreadId = threadId;
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder)
                throws AccessibilityException {
            List<MailThreadRepresentation> threads;
            try {
                EntityManager.EntityLoader<ru.pelraro.mailbox.cmd.CommandTask<List<MailThreadRepresentation>>, ?>
                        loader =
                        getDataManagerOrThrow().getThreadsLoader().getFromCache(mFolderId);
                // This event registers itself as the loader's complete listener; its own call
                // handler is an empty listener.
                threads = loader.withAccessCallBack(accessCallBackHolder)
                        .withCompleteListener(this)
                        .load().get();
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed load is treated as an empty list, so nothing is
                // updated.
                threads = Collections.emptyList();
            }
            ThreadMessagesFragment owner = getOwnerOrThrow();
            for (MailThreadRepresentation threadInList : threads) {
                if (threadInList.getMailThread().getId().equals(mThreadId)) {
                    owner.updateThread(threadInList);
                    break;
                }
            }
        }

        @NonNull
        @Override
        protected DataManager.OnCompleteListener getCallHandler(@NonNull ThreadMessagesFragment owner) {
            return new EmptyCompleteListener();
        }
    }

    /**
     * Registers with the data manager as an observer of thread representations for the query's
     * folder. On every batch of changes, it updates the thread if the batch contains it and then
     * always recounts the messages.
     */
    private static class ThreadObserveEvent extends BaseObserveEvent<ThreadMessagesFragment,
            DataManager.OnMailItemChangedListener<MailThreadRepresentation>, Long> {

        private final String mThreadId;

        public ThreadObserveEvent(ThreadMessagesFragment fragment, UpdateQuery<Long> query, String threadId) {
            super(fragment, query);
            this.mThreadId = threadId;
        }

        @Override
        protected void registerObserver(AccessCallBackHolder holder, CommonDataManager dataManager,
                                        UpdateQuery<Long> query) throws AccessibilityException {
            dataManager.registerThreadRepresentationsObserver(holder, query, this);
        }

        @NonNull
        @Override
        protected DataManager.OnMailItemChangedListener<MailThreadRepresentation> getCallHandler(
                @NonNull final ThreadMessagesFragment fragment) {
            return new DataManager.OnMailItemChangedListener<MailThreadRepresentation>() {
                @Override
                public void onChanged(List<MailThreadRepresentation> threads, long folderId) {
                    for (MailThreadRepresentation threadInList : threads) {
                        if (threadInList.getMailThread().getId().equals(mThreadId)) {
                            fragment.updateThread(threadInList);
                            break;
                        }
                    }
                    // Runs even when the thread is missing from the batch. For example, after the
                    // last message has left the folder, the recount finds 0 and closes the screen
                    // if the fragment is resumed.
                    fragment.countMessages();
                }
            };
        }
    }


    /**
     * Refreshes the messages loader for the thread and counts the result. When the count is 0 and
     * the fragment is resumed, or the intent carries an undo extra, it finishes the activity and
     * forwards the undo. For example, with count 0, the fragment paused and no undo extra, nothing
     * happens.
     */
    public static class GetThreadMessagesCountInOrdinaryFoldersEvent extends
            FragmentAccessEvent<ThreadMessagesFragment, EmptyCallHandler> {

        private static final long serialVersionUID = 8798238734050612092L;

        /**
         * Being transient, the intent is not serialized. An event restored from serialized form
         * holds null and behaves like countMessages.
         */
        private final transient Intent undoIntent;
        /**
         * Holds the last loaded count. Its initial Integer.MAX_VALUE is replaced in access before
         * it is compared with zero.
         */
        private int count = Integer.MAX_VALUE;

        public GetThreadMessagesCountInOrdinaryFoldersEvent(ThreadMessagesFragment owner, Intent data) {
            super(owner);
            undoIntent = data;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            String threadId = getOwnerOrThrow().getThreadId();
            final CommonDataManager dataManager = getDataManagerOrThrow();
            count = dataManager.getThreadMessagesLoader().refresh(threadId).countOf();
            log.d("GetThreadMessagesCountInOrdinaryFoldersEvent count = " + count);
            if ((getOwnerOrThrow().isResumed() || isUndoIntent(undoIntent)) && count == 0) {
                getOwnerOrThrow().getActivity().finish();
                log.d("GetThreadMessagesCountInOrdinaryFoldersEvent call activity finish. Intent = " + undoIntent );
                if (undoIntent != null) {
                    getOwnerOrThrow().handleUndoIntent(undoIntent);
                }
            }
            // Reached on every path of access that does not throw, including when the activity is
            // kept.
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull ThreadMessagesFragment fragment) {
            return new EmptyCallHandler();
        }

        private boolean isUndoIntent(Intent intent) {
            return intent != null && undoIntent.hasExtra("extra_undo");
        }
    }

    /**
     * Adds this thread's id to the notification clear parameters built by the base event.
     */
    private static class ResetPushNotificationsEvent
            extends MailsAbstractFragment.BaseResetPushNotificationsEvent<ThreadMessagesFragment> {

        protected ResetPushNotificationsEvent(ThreadMessagesFragment owner) {
            super(owner);
        }

        @Override
        protected void appendClearPushParams(ClearNotificationParams.Builder builder,
                                             CommonDataManager dataManager,
                                             ThreadMessagesFragment owner) {
            builder.setThreadId(owner.getThreadId());
        }
    }

    /**
     * When a refresh completes, the base handling runs first and then the fragment's
     * onHeadersRefreshed. Updated messages go straight to the quick actions controller, without
     * the base handling.
     */
    private class ThreadHeadersCallback extends BaseAdvertisingFragment.HeadersCallback<MailMessage> {
        @Override
        public void onRefreshHeadersComplete() {
            super.onRefreshHeadersComplete();
            ThreadMessagesFragment.this.onHeadersRefreshed();
        }

        @Override
        public void onUpdateHeadersComplete(List<MailMessage> messages) {
            ThreadMessagesFragment.this.getQuickActionsController().onMessagesUpdated(messages);
        }
    }

    /**
     * After the base logging, it sends "MessageList_Quick_Action" with the Thread, metathread and
     * Action params in insertion order. When the fragment is not added, the context is a new
     * AnalyticsAware, and the instanceof check skips the send.
     */
    @Analytics
    @Override
    protected void logQuickAction(MarkOperation markOperation, String sender) {
        super.logQuickAction(markOperation, sender);
        final ContextWrapper contextWrapper = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> param = new LinkedHashMap<>();
        param.put("Thread", String.valueOf(isThreadsEnabled()));
        param.put("metathread", String.valueOf(isMetaThreadFolder()));
        param.put("Action", markOperation.getNameForLogger());
        if (!(contextWrapper instanceof AnalyticsAware)) {
            AnalyticsTracker.from(contextWrapper).logEvent("MessageList_Quick_Action", param);
        }
    }

    /**
     * The same event as logQuickAction, with Action "Move" put first.
     */
    @Analytics
    @Override
    protected void logMoveAction(String operationSourceParam) {
        super.logMoveAction(operationSourceParam);
        final ContextWrapper contextWrapper = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> param = new LinkedHashMap<>();
        param.put("Action", "Move");
        param.put("Thread", String.valueOf(isThreadsEnabled()));
        param.put("metathread", String.valueOf(isMetaThreadFolder()));

        if (!(contextWrapper instanceof AnalyticsAware)) {
            AnalyticsTracker.from(contextWrapper).logEvent("MessageList_Quick_Action", param);
        }
    }

    /**
     * The same event, with Action "MoveToBin".
     */
    @Analytics
    @Override
    protected void logDeleteToBinAction(String operationSourceParam) {
        super.logDeleteToBinAction(operationSourceParam);
        final ContextWrapper contextWrapper = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> param = new LinkedHashMap<>();
        param.put("Action", "MoveToBin");
        param.put("Thread", String.valueOf(isThreadsEnabled()));
        param.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(contextWrapper instanceof AnalyticsAware)) {
            AnalyticsTracker.from(contextWrapper).logEvent("MessageList_Quick_Action", param);
        }
    }

    /**
     * The same event, with Action "Delete".
     */
    @Analytics
    @Override
    protected void logDeleteAction(String operationSourceParam) {
        super.logDeleteAction(operationSourceParam);
        final ContextWrapper contextWrapper = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> param = new LinkedHashMap<>();
        param.put("Action", "Delete");
        param.put("Thread", String.valueOf(isThreadsEnabled()));
        param.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(contextWrapper instanceof AnalyticsAware)) {
            AnalyticsTracker.from(contextWrapper).logEvent("MessageList_Quick_Action", param);
        }
    }

    /**
     * The same event, with Action "MarkNoSpam".
     */
    @Analytics
    @Override
    protected void logMarkNoSpamAction(String operationSourceParam) {
        super.logMarkNoSpamAction(operationSourceParam);
        final ContextWrapper contextWrapper = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> param = new LinkedHashMap<>();
        param.put("Action", "MarkNoSpam");
        param.put("Thread", String.valueOf(isThreadsEnabled()));
        param.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(contextWrapper instanceof AnalyticsAware)) {
            AnalyticsTracker.from(contextWrapper).logEvent("MessageList_Quick_Action", param);
        }
    }

    /**
     * The same event, with Action "MarkSpam".
     */
    @Analytics
    @Override
    protected void logMarkSpamAction(String operationSourceParam) {
        super.logMarkSpamAction(operationSourceParam);
        final ContextWrapper contextWrapper = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> param = new LinkedHashMap<>();
        param.put("Action", "MarkSpam");
        param.put("Thread", String.valueOf(isThreadsEnabled()));
        param.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(contextWrapper instanceof AnalyticsAware)) {
            AnalyticsTracker.from(contextWrapper).logEvent("MessageList_Quick_Action", param);
        }
    }

    @Override
    public void onQuickActionSelected(QuickActionItem quickAction) {
        super.onQuickActionSelected(quickAction);
        // An extra analytics event is sent only when the quick actions controller reports the
        // chosen item as a show action.
        if (getQuickActionsController().isShowAction(quickAction)) {
            logShowAction();
        }
    }

    /**
     * The same event, with Action "Show". Like the others, it is skipped when the fragment is not
     * added.
     */
    @Analytics
    private void logShowAction() {
        final ContextWrapper contextWrapper = isAdded() ? getActivity() : new AnalyticsAware();
        final Map<String, String> param = new LinkedHashMap<>();
        param.put("Action", "Show");
        param.put("Thread", String.valueOf(isThreadsEnabled()));
        param.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(contextWrapper instanceof AnalyticsAware)) {
            AnalyticsTracker.from(contextWrapper).logEvent("MessageList_Quick_Action", param);
        }
    }

}
