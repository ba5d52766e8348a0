/*
 * Connects a mail list screen to the code that loads its headers and to the owning fragment's
 * observer registry. The screen is a SwipeRefreshLayout that holds a RecyclerView. The constructor
 * registers this controller as a listener on the decoration config and on the headers accessor,
 * then builds an observer event for the accessor's current query. onControllerApplied hands that
 * event to the fragment, onQueryChanged swaps it for one built from the new query, and destroy
 * removes it and releases the decoration. Subclasses supply the adapters, the header receiver and
 * the concrete observer event. MetaThreadActions turns meta-thread quick actions into edit-mode
 * operations, analytics events and an activity launch.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.AdapterProvider;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadListener;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadsAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class BaseMessagesController<T extends MailListItem<?>, V extends BaseMessagesController.OnRefreshControllerCallback<T>, ID extends Serializable> implements HeadersAccessor.Listener<ID>, MailboxControllerConfig.Listener {

	private final SwipeRefreshLayout mSwipeRefreshLayout;
	private final RecyclerView mRecyclerView;
	private final ControllerListener mSnackbarHolder;
	private final V mCallback;
	private final MailboxControllerConfig mMailsDecor;
	private final Context mContext;
	private final EditModeController mEditModeController;
	private final HeadersAccessor mAccessor;
	private MailItemsObserveEvent<T, ID> mResourceObserverEvent;
	private final MailFragment mAccessorFragment;
	private MetaThreadsAdapter mMetaThreadsAdapter;

	/**
	 * Assignment order matters: mSwipeRefreshLayout and mMailsDecor must be set before
	 * initRecyclerView runs, because it reads both. The abstract createItemsObserverEvent is also
	 * called here, before subclass field initializers run, so implementations must not depend on
	 * subclass fields.
	 */
	BaseMessagesController(MailFragment accessorFragment, SwipeRefreshLayout swipeRefreshLayout, V callback, MailboxControllerConfig mailsDecor,
	                       EditModeController editModeController, HeadersAccessor accessor, @Nullable ControllerListener snackbarHolder, Context context) {
		mAccessorFragment = accessorFragment;
		mEditModeController = editModeController;
		mContext = context;
		mSwipeRefreshLayout = swipeRefreshLayout;
		mCallback = callback;
		mMailsDecor = mailsDecor;
		mMailsDecor.addListener(this);
		mRecyclerView = initRecyclerView();
		mAccessor = accessor;
		mSnackbarHolder = snackbarHolder;
		mMetaThreadsAdapter = new MetaThreadsAdapter(context, new MetaThreadActions());
		// The event is only built here; it is not registered until onControllerApplied, so no
		// updates arrive before the subclass has finished constructing.
		mResourceObserverEvent = createItemsObserverEvent(mAccessorFragment, accessor.getQuery());
		mAccessor.addListener(this);
	}

	/**
	 * Runs from the constructor, so an override sees only the base fields that were assigned
	 * before this call.
	 */
	protected RecyclerView initRecyclerView() {
		RecyclerView recyclerView = findRecyclerView();
		recyclerView.addItemDecoration(mMailsDecor);
		return recyclerView;
	}

	/**
	 * Throws IllegalStateException only when the layout has no children at all; otherwise it
	 * searches the whole child tree for the view with id recycler_view and casts it.
	 */
	private RecyclerView findRecyclerView() {
		if (mSwipeRefreshLayout.getChildCount() > 0){
			return (RecyclerView) mSwipeRefreshLayout.findViewById(R.id.recycler_view);
		} else {
			throw new IllegalStateException("SwipeRefreshView must contains RecyclerView as first child");
		}
	}

	public HeadersAccessor getHeadersAccessor() {
		return mAccessor;
	}

	public abstract HeadersEvent.HeadersListener<T> getReceiver();

	public abstract BaseMailMessagesAdapter<T, ?> getMailsAdapter();

	public MetaThreadsAdapter getMetaThreadsAdapter() {
		return mMetaThreadsAdapter;
	}

	public abstract AdapterProvider<? extends BaseMailMessagesAdapter<T, ?>> getEndlessAdapter();

	public abstract MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(T item);

	public abstract String getMailItemClickName();

	public MailboxControllerConfig getMailsDecor() {
		return mMailsDecor;
	}

	/**
	 * Unregisters the observer first so that no update reaches the list while the decoration is
	 * being removed and released.
	 */
	public void destroy() {
		unregisterResourceObserver();
		mRecyclerView.removeItemDecoration(mMailsDecor);
		mMailsDecor.release();
	}

	public void onControllerApplied() {
		registerResourceObserver();
	}

	protected void registerResourceObserver() {
		mAccessorFragment.addObserver(mResourceObserverEvent);
	}

	protected void unregisterResourceObserver() {
		mAccessorFragment.removeObserver(mResourceObserverEvent);
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return mSwipeRefreshLayout;
	}

	public RecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	public Context getContext() {
		return mContext;
	}

	public V getCallback() {
		return mCallback;
	}

	public CommonDataManager getDataManager() {
		return CommonDataManager.from(mContext);
	}

	/**
	 * The default title is the bare count, for example 3 selected items give "3"; subclasses may
	 * override to add wording.
	 */
	public String buildEditModeTitle(int selectedItemsCount) {
		return String.valueOf(selectedItemsCount);
	}

	public void startRefresh() {
		mSwipeRefreshLayout.setRefreshing(true);
	}

	public void stopRefresh() {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Nullable
	public ControllerListener getSnackbarHolder() {
		return mSnackbarHolder;
	}

	/**
	 * Called by the decoration config while it animates: invalidating the decorations forces item
	 * offsets to be recomputed, and invalidate redraws the list with them.
	 */
	@Override
	public void onAnimationUpdate() {
		mRecyclerView.invalidateItemDecorations();
		mRecyclerView.invalidate();
	}

	public EditModeController getEditModeController() {
		return mEditModeController;
	}

	/**
	 * The old event must be unregistered before the field is overwritten; otherwise the reference
	 * is lost and the old query's observer stays attached to the fragment.
	 */
	@Override
	public void onQueryChanged(UpdateQuery<ID> value) {
		unregisterResourceObserver();
		mResourceObserverEvent = createItemsObserverEvent(mAccessorFragment, value);
		registerResourceObserver();
	}

	protected abstract MailItemsObserveEvent<T, ID> createItemsObserverEvent(MailFragment mailFragment, UpdateQuery<ID> query);

	/**
	 * Each analytics helper sends its event only when the context is not AnalyticsAware; this one
	 * sends an empty parameter map.
	 */
	@Analytics
	private void onMetaThreadOpened() {
		Context context = getContext();
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).sendEvent("MetaThread_Click_Action", params);
		}
	}

	@Analytics
	private void onMetaThreadQaClosedWithoutAction() {
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("action", "HideNoAction");
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).sendEvent("MetaThread_Quick_Action", params);
		}
	}

	@Analytics
	private void onMetaThreadQaMarkAction() {
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("action", "Mark");
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).sendEvent("MetaThread_Quick_Action", params);
		}
	}

	@Analytics
	private void onMetaThreadQaDeleteAction() {
		Context context = getContext();
		Map<String, String> params = new LinkedHashMap<>();
		params.put("action", "Delete");
		if (!(context instanceof AnalyticsAware)) {
			AnalyticsTracker.from(context).sendEvent("MetaThread_Quick_Action", params);
		}
	}

	/**
	 * Tracks one open/close cycle of the quick-action panel. Example: opened then closed gives one
	 * "Show" and one "HideNoAction" event; opened, marked read, then closed gives "Show" and
	 * "Mark" only. A click does not set mActionPerformed.
	 */
	public class MetaThreadActions implements MetaThreadListener {
		private boolean mActionPerformed = false;
		private boolean mIsOpened = false;

		public MetaThreadActions() {
		}

		@Override
		@Analytics
		public void onActionsOpened(@NonNull MetaThread item) {
			mIsOpened = true;
			Context context = getContext();
			Map<String, String> params = new LinkedHashMap<>();
			params.put("action", "Show");
			if (!(context instanceof AnalyticsAware)) {
				AnalyticsTracker.from(context).sendEvent("MetaThread_Quick_Action", params);
			}
		}

		@Override
		public void onMoveToBin(@NonNull MetaThread metaThread) {
			// The meta thread is passed as a one-element list so it can use the same bulk path as
			// a multi-selection.
			getEditModeController().moveToBin(Collections.<MailListItem<?>>singletonList(metaThread));
			onMetaThreadQaDeleteAction();
			mActionPerformed = true;
		}

		@Override
		public void onMarkRead(@NonNull MetaThread metaThread) {
			// "Mark read" is expressed as clearing the unread flag.
			getEditModeController().mark(MarkOperation.UNREAD_UNSET, Collections.<MailListItem<?>>singletonList(metaThread));
			onMetaThreadQaMarkAction();
			mActionPerformed = true;
		}

		@Override
		public void onClick(@NonNull MetaThread metaThread) {
			// The activity is started from the application context, which has no task of its own,
			// so FLAG_ACTIVITY_NEW_TASK is required. The folder to open travels as an extra and
			// the action name comes from a string resource.
			Context appContext = getDataManager().getApplicationContext();
			appContext.startActivity(
					new Intent(appContext.getString(R.string.action_open_meta_thread_folder))
							.putExtra("extra_meta_thread_folder", metaThread.getFolderId())
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			onMetaThreadOpened();
		}

		@Override
		public void onActionsClosed(@NonNull MetaThread item) {
			if (!mActionPerformed && mIsOpened) {
				onMetaThreadQaClosedWithoutAction();
			}
			// Both flags are reset on every close so that the next panel opening starts clean.
			mActionPerformed = false;
			mIsOpened = false;
		}
	}

	/**
	 * Implemented by the screen hosting the controller; V is bound to this type so getCallback
	 * returns the host's concrete callback.
	 */
	public interface OnRefreshControllerCallback<T extends MailListItem<?>> {
		void onRefreshHeadersStarted();

		void onRefreshHeadersComplete();

		void onUpdateHeadersComplete(List<T> messages);
	}
}
