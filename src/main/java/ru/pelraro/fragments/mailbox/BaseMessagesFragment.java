/*
 * Base of the mail list screens: onCreateView inflates the subclass layout, ties pull-to-refresh
 * to reloadData and attaches the controller from createController, which supplies the adapters,
 * header receiver and edit actions the other methods go through. Taps and long presses on rows
 * reach one MailItemListener and are told apart by mLongPressed, which initList's touch listener
 * sets and clears. A long press leads through onQuickActionSelected to the QuickActionsController
 * dialog, whose choices come back through the same method. The fragment listens to the data
 * manager from onCreate to onDestroy and calls onFolderChanged when the current folder id changes.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.AdapterSource;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.fragments.view.quickactions.model.QuickActionItem;
import ru.pelraro.mailbox.MailDataSource;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;

/**
 * A mail list screen: its layout holds a toolbar and a pull-to-refresh list, which a controller
 * fills. A tap opens the row, a long press offers its quick actions, pulling reloads it, and a
 * change of the current folder reaches onFolderChanged.
 */
public abstract class BaseMessagesFragment extends BaseAdvertisingFragment
		implements MailDataSource, ControllerListener, MessagesListListener, DataManager.ContextChangedListener {
	/**
	 * Told on each scroll which rows show; filled through getListListeners.
	 */
	private final List<MessagesListListener> mListListeners = new ArrayList<>();
	private final QuickActionsController mQuickActionsController = new QuickActionsController();
	private SwipeRefreshLayout mListOwner;
	private BaseMessagesController<?, ?, ?> mController;
	/**
	 * The folder id last seen; onContextChanged compares against it so a context change within the
	 * same folder does nothing.
	 */
	private long mFolderId;
	/**
	 * Set by the long-press detector and cleared on each ACTION_DOWN; while set, a row click
	 * becomes a SHOW quick action instead of opening the row.
	 */
	private boolean mLongPressed;

	@NonNull
	public abstract AdapterFactory createAdapterFactory();

	protected abstract int getLayoutId();

	/** The list's controller; null while the screen can't show its list yet. */
	protected abstract BaseMessagesController<?, ?, ?> createController();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonDataManager dataManager = getDataManager();
		// Read before any view exists, so the first onContextChanged can tell whether the folder
		// really changed.
		mFolderId = dataManager.getCurrentFolderId();
		// Must stay paired with the removal in onDestroy.
		dataManager.addContextChangedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		// The layout must hold a SwipeRefreshLayout with id swipe_refresh_layout and a
		// RecyclerView with id recycler_view, or these lookups and casts fail.
		mListOwner = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		mListOwner.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadData();
			}
		});
		((RecyclerView) view.findViewById(R.id.recycler_view)).setLayoutManager(new LinearLayoutManager(getActivity()));
		// A null controller leaves the list without one until a subclass calls attachController.
		BaseMessagesController<?, ?, ?> controller = createController();
		if (controller != null) {
			attachController(controller);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// Destroyed with the view and set to null, so RefreshHelper sees that no list shows.
		if (mController != null) {
			mController.destroy();
			mController = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		getDataManager().removeContextChangedListener(this);
		super.onDestroy();
	}

	/** The controller replaces the one before, whose loads are dropped, and starts observing and loading. */
	protected void attachController(BaseMessagesController<?, ?, ?> controller) {
		// Header events still running were started for the old controller, so they are cancelled;
		// other access events keep running.
		if (mController != null) {
			mController.destroy();
			for (FragmentAccessEvent<?, ?> event : getRunningEvents()) {
				if (event instanceof HeadersEvent) {
					cancelEvent(event);
				}
			}
		}
		mController = controller;
		// The adapter gets this fragment's listener before onControllerApplied lets the controller
		// start.
		controller.getMailsAdapter().setMailItemListener(getMailItemListener());
		controller.onControllerApplied();
	}

	public BaseMessagesController<?, ?, ?> getMessagesController() {
		return mController;
	}

	public RecyclerView getRecyclerView() {
		return (RecyclerView) mListOwner.findViewById(R.id.recycler_view);
	}

	public SwipeRefreshLayout getListOwner() {
		return mListOwner;
	}

	public List<MessagesListListener> getListListeners() {
		return mListListeners;
	}

	public QuickActionsController getQuickActionsController() {
		return mQuickActionsController;
	}

	/**
	 * Needs an attached controller, here and in getAdapterSource: mController is null before
	 * attachController and after onDestroyView.
	 */
	@Override
	public HeadersEvent.HeadersListener getHeadersEventListener() {
		return mController.getReceiver();
	}

	@Override
	public AdapterSource getAdapterSource() {
		return mController.getEndlessAdapter();
	}

	protected CommonDataManager getDataManager() {
		return CommonDataManager.from(getActivity());
	}

	/** A tap opens the row; a long press taps it for its quick actions. */
	public BaseMailMessagesAdapter.MailItemListener getMailItemListener() {
		return new BaseMailMessagesAdapter.MailItemListener() {
			@Override
			public void onMailItemClick(MailListItem<?> item, int position) {
				// A click right after a long press is the one the detector in initList performed,
				// so it shows quick actions instead of opening the item.
				if (mLongPressed) {
					onQuickActionSelected(new QuickActionItem(QuickActionItem.Action.SHOW, null, item));
				} else {
					openItem(item);
				}
			}
		};
	}

	@SuppressWarnings("unchecked")
	protected void openItem(MailListItem<?> item) {
		// The raw cast lets the controller take the item whatever its type; for a null HeaderInfo
		// nothing is logged or opened.
		MailViewFragment.HeaderInfo<?> headerInfo = ((BaseMessagesController) mController).getHeaderInfoFromItem(item);
		if (headerInfo != null) {
			Map<String, String> params = new LinkedHashMap<>();
			params.put("Folder", getStatisticName());
			AnalyticsTracker.from(getActivity()).sendEvent(mController.getMailItemClickName(), params);
			// READ_MAIL lets onActivityResult recognise the reader's answer.
			startActivityForResult(headerInfo.getViewActivityIntent(getActivity()), RequestCode.READ_MAIL);
		}
	}

	/**
	 * Needs the view created, an AppCompatActivity host and a toolbar with id toolbar in the
	 * layout.
	 */
	protected void initToolbar() {
		((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getView().findViewById(R.id.toolbar));
	}

	protected void setActionBarTitle(String title) {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/** The list tells its listeners which rows show, and a long press on a row offers its quick actions. */
	protected void initList() {
		final RecyclerView list = getRecyclerView();
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// The cast holds because onCreateView sets a LinearLayoutManager.
				LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
				for (MessagesListListener listener : mListListeners) {
					listener.onVisibleItemsChanged(manager.findFirstVisibleItemPosition(), manager.findLastVisibleItemPosition(),
							recyclerView.getAdapter().getItemCount());
				}
			}
		});
		final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				// Only a press over a row counts; a long press on empty space leaves the flag
				// false.
				View row = list.findChildViewUnder(e.getX(), e.getY());
				if (row != null) {
					mLongPressed = true;
					// The row's own click handling runs while mLongPressed is already true.
					row.performClick();
				}
			}
		});
		list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
				// Each new gesture clears the flag left by the previous long press.
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mLongPressed = false;
				}
				detector.onTouchEvent(e);
				// After a long press the rest of the gesture is the list's, so the row's own click does not follow.
				return mLongPressed;
			}
		});
	}

	@Override
	public void onVisibleItemsChanged(int first, int last, int count) {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// first is RecyclerView.NO_POSITION, -1, when no row shows, and the subtitle is then left
		// as it is.
		if (actionBar != null && first >= 0) {
			actionBar.setSubtitle(formatCounter(first, count));
		}
	}

	public String formatCounter(int index, int count) {
		// Positions are zero-based: first visible row 0 of 25 shows "1/25".
		return (index + 1) + "/" + count;
	}

	protected void reloadData() {
		getRefreshHelper().refresh();
	}

	public RefreshHelper getRefreshHelper() {
		// A new helper on each call; it keeps no state of its own.
		return new RefreshHelper();
	}

	@Override
	public void onHeadersError(HeaderEventError error) {
		// A missing folder is reported to the data manager even while detached; only the toast
		// needs an attached activity.
		if (error == HeaderEventError.ERROR_FOLDER_NOT_EXIST) {
			getDataManager().folderNotExists();
		}
		if (isAdded()) {
			Toast.makeText(getActivity(), R.string.operation_unsuccess, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onContextChanged(MailboxContext context) {
		// Only a new folder id seen while attached is taken; while detached, mFolderId stays as it
		// was.
		if (context.getFolderId() != mFolderId && isAdded()) {
			mFolderId = context.getFolderId();
			MailBoxFolder folder = getDataManager().getFolder(new AccessCallBackHolder(null, null), mFolderId);
			// A null lookup is replaced by a folder built from the id alone, so onFolderChanged
			// never gets null.
			onFolderChanged(folder != null ? folder : new MailBoxFolder(null, mFolderId));
		}
	}

	protected void onFolderChanged(MailBoxFolder folder) {
	}

	/** Hook: the list's headers came from the server. */
	protected void onHeadersRefreshed() {
	}

	protected String getStatisticName() {
		return MailBoxFolder.getStatisticName(mFolderId);
	}

	protected Advertising.Location getAdvertisingLocation() {
		return Advertising.Location.FOLDER;
	}

	protected boolean isThreadsEnabled() {
		return ThreadPreferenceActivity.isThreadsEnabled(getActivity(), getDataManager().getActiveLogin());
	}

	protected boolean isMetaThreadFolder() {
		CommonDataManager dataManager = getDataManager();
		// The folder counts as a meta thread when the cache holds one for the active login and
		// this folder id.
		return dataManager.getMetaThreadManager().getMetaThreadFromCache(dataManager.getActiveLogin(), mFolderId) != null;
	}

	protected ThreadLoadListener getThreadLoadListener() {
		return new ThreadLoadListener() {
			@Override
			public void onThreadLoaded(String threadId) {
				// With an uninitialized data manager the loaded thread is not fetched.
				if (getDataManager().isInitialized()) {
					// The host activity must implement AccessibilityErrorDelegate for this cast.
					getDataManager().getThread(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null), threadId);
				}
			}
		};
	}

	/** A quick action chosen on a row: showing them, marking or moving to the bin. */
	public void onQuickActionSelected(QuickActionItem quickAction) {
		// The edit controller takes lists, so the item is wrapped once; SHOW does not use the
		// list.
		List<MailListItem<?>> items = Collections.<MailListItem<?>>singletonList(quickAction.getItem());
		if (quickAction.getAction() == QuickActionItem.Action.SHOW) {
			mQuickActionsController.show(quickAction.getItem());
		} else if (quickAction.getAction() == QuickActionItem.Action.MOVE_TO_BIN) {
			mController.getEditModeController().moveToBin(items);
			logDeleteToBinAction("QuickAction");
		} else {
			mController.getEditModeController().mark(quickAction.getMarkOperation(), items);
			// Any action other than SHOW and MOVE_TO_BIN is taken as a mark; the dialog offers
			// marks only for messages and threads, so the sender is read from a message or else
			// from the item cast to a thread.
			logQuickAction(quickAction.getMarkOperation(), quickAction.getItem() instanceof MailMessage
					? ((MailMessage) quickAction.getItem()).getFrom() : ((MailThreadRepresentation) quickAction.getItem()).getFrom());
		}
	}

	/** Hooks for the analytics of the actions on the list; operationSourceParam says where the action came from. */
	protected void logQuickAction(MarkOperation markOperation, String sender) {
	}

	protected void logMoveAction(String operationSourceParam) {
	}

	protected void logDeleteToBinAction(String operationSourceParam) {
	}

	protected void logDeleteAction(String operationSourceParam) {
	}

	protected void logMarkNoSpamAction(String operationSourceParam) {
	}

	protected void logMarkSpamAction(String operationSourceParam) {
	}

	public interface ThreadLoadListener {
		void onThreadLoaded(String threadId);
	}

	/** Asks the list, if it shows yet, for its headers again, showing the indicator meanwhile. */
	public class RefreshHelper {
		public void refresh() {
			// With no controller the indicator is switched off at once, so a pull on a screen
			// without a list stops spinning.
			mListOwner.setRefreshing(mController != null);
			if (mController != null) {
				getItemsView().onRefreshRequested();
			}
		}
	}

	/** The quick actions of a message or thread row, offered in a dialog that goes when its row does. */
	public class QuickActionsController {
		private Dialog mDialog;
		/**
		 * Id of the item the open dialog acts on; onMessagesUpdated looks for it among the updated
		 * messages.
		 */
		private Object mShownId;

		void show(final MailListItem<?> item) {
			// Other items get no dialog.
			if (!(item instanceof MailMessage || item instanceof MailThreadRepresentation)) {
				return;
			}
			final boolean unread = item instanceof MailMessage ? ((MailMessage) item).isUnread() : ((MailThreadRepresentation) item).isUnread();
			final boolean flagged = item instanceof MailMessage ? ((MailMessage) item).isFlagged() : ((MailThreadRepresentation) item).isFlagged();
			// Labels follow the item's current state, and their order fixes the meaning of which
			// below: 0 is read state, 1 is flag, 2 is move to bin.
			String[] actions = {getString(unread ? R.string.mark_read : R.string.mark_unread),
					getString(flagged ? R.string.unflag : R.string.flag), getString(R.string.move_to_bin)};
			mShownId = item.getId();
			mDialog = new AlertDialog.Builder(getActivity()).setItems(actions, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each choice inverts the current state: for an unread item choice 0 gives
					// UNREAD_UNSET, and for an unflagged item choice 1 gives FLAG_SET.
					MarkOperation read = unread ? MarkOperation.UNREAD_UNSET : MarkOperation.UNREAD_SET;
					MarkOperation flag = flagged ? MarkOperation.FLAG_UNSET : MarkOperation.FLAG_SET;
					onQuickActionSelected(which == 2 ? new QuickActionItem(QuickActionItem.Action.MOVE_TO_BIN, null, item)
							: new QuickActionItem(QuickActionItem.Action.MARK, which == 0 ? read : flag, item));
				}
			}).show();
		}

		public void onMessagesUpdated(List<MailMessage> messages) {
			// The dialog stays only while its item's id is among the updated messages; otherwise,
			// for example after the item left the list, it is dismissed.
			if (mDialog != null && mDialog.isShowing()) {
				for (MailMessage message : messages) {
					if (message.getId().equals(mShownId)) {
						return;
					}
				}
				mDialog.dismiss();
			}
		}

		public boolean isShowAction(QuickActionItem quickAction) {
			return quickAction.getAction() == QuickActionItem.Action.SHOW;
		}
	}
}
