/*
 * Shows search results as a message list. The results are loaded through the accessor when the
 * controller is applied, and they are re-read through the data manager's search observer. The list
 * adapter is built here, and the subclass wraps it with banners. Each item's header info pairs the
 * message with the search that found it.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.SearchMessagesAdapter;
import ru.pelraro.fragments.mailbox.BaseMailLoader;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.SearchHeaderInfo;
import ru.pelraro.mailbox.MailDataSource;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Controller for a list that no folder holds, such as the results of a search: messages keyed by
 * the search.
 */
public abstract class VirtualFolderController extends MailItemsController<MailMessage, MailboxSearch> {

	/**
	 * The adapter this controller lists messages in; getMailsAdapter returns it, and the banner
	 * wrapper is built around it.
	 */
	private final SearchMessagesAdapter mAdapter;
	/**
	 * The search this controller shows; it is attached to every header info the controller builds.
	 */
	private final MailboxSearch mSearch;

	VirtualFolderController(MailFragment mailFragment, SwipeRefreshLayout swipeRefreshLayout, OnRefreshControllerCallback<MailMessage> callback,
							MailDataSource dataSource, MailboxControllerConfig config, MailboxSearch search,
							EditModeController editModeController, BaseMailLoader<MailMessage, MailboxSearch> accessor,
							ControllerListener controllerListener) {
		// The activity of the fragment is passed both as the parent context and for the banner
		// wrapper below, so the fragment must already be attached to an activity.
		super(mailFragment, swipeRefreshLayout, callback, config, editModeController, accessor, controllerListener, mailFragment.getActivity());
		mSearch = search;
		mAdapter = new SearchMessagesAdapter(getContext());
		// createBannersAdapterWrapper runs inside this constructor, so a subclass implementation
		// cannot rely on the subclass's own fields being set yet.
		setAdapters(mAdapter, createBannersAdapterWrapper(mAdapter, mailFragment.getActivity()));
	}

	protected abstract BannersAdapterWrapper createBannersAdapterWrapper(SearchMessagesAdapter messagesAdapter, Activity parentActivity);

	@Override
	public BaseMailMessagesAdapter<MailMessage, ?> getMailsAdapter() {
		return mAdapter;
	}

	@Override
	public SearchHeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage item) {
		// The header carries the search, so opening a message from the list keeps the context of
		// the search it came from.
		return new SearchHeaderInfo<>(item, mSearch);
	}

	@Override
	public String getMailItemClickName() {
		// A fixed name reported for clicks on this list, distinct from the click name of folder
		// lists.
		return "SearchMailClick";
	}

	@Override
	public void onControllerApplied() {
		super.onControllerApplied();
		// Loading starts only after the base controller has been applied, so the accessor's
		// results reach an adapter that is already in place.
		getHeadersAccessor().load();
	}

	@Override
	protected MailItemsObserveEvent<MailMessage, MailboxSearch> createItemsObserverEvent(MailFragment owner, UpdateQuery<MailboxSearch> query) {
		return new ObserveSearchMessagesEvent(owner, query);
	}

	public static class ObserveSearchMessagesEvent extends MailItemsObserveEvent<MailMessage, MailboxSearch> {

		/**
		 * Private, so instances come only from createItemsObserverEvent.
		 */
		private ObserveSearchMessagesEvent(MailFragment owner, UpdateQuery<MailboxSearch> query) {
			super(owner, query);
		}

		@Override
		protected void registerObserver(AccessCallBackHolder holder, CommonDataManager dataManager, UpdateQuery<MailboxSearch> query)
				throws AccessibilityException {
			// Goes through registerSearchMessagesObserver. That re-reads the search loader's
			// cached list whenever the current account's message URI changes, and reports the
			// folder that was current at registration.
			dataManager.registerSearchMessagesObserver(holder, query, this);
		}
	}
}
