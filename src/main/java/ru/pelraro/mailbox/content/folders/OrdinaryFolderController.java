/*
 * Controller for a regular mail folder that lists individual messages by folder id. The
 * constructor builds a data notifier over the data source, a messages adapter that observes it,
 * and a banners wrapper around that adapter, then passes both to setAdapters. It also subscribes
 * the meta-threads adapter to the same notifier, so both adapters receive the same data changes.
 * Loading starts in onControllerApplied, and the nested event registers a messages observer with
 * the data manager.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import java.util.Arrays;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.OutboxBannerStrategy;
import ru.pelraro.fragments.adapter.BannerProvider;
import ru.pelraro.fragments.adapter.BannerStrategy;
import ru.pelraro.fragments.adapter.MessagesAdapter;
import ru.pelraro.fragments.adapter.AdapterItem;
import ru.pelraro.fragments.adapter.BannerOffsets;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.BaseMailLoader;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.mailbox.DataObserver;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MessagesManagerFactory;
import ru.pelraro.mailbox.MailDataSource;

public class OrdinaryFolderController extends MailItemsController<MailMessage, Long> {

	/**
	 * The raw messages list; getMailsAdapter returns this adapter rather than the banners wrapper
	 * built around it.
	 */
	private final MessagesAdapter mAdapter;
	/**
	 * Assigned as a side effect of createBannersAdapterWrapper, which also registers it as a
	 * listener on the wrapper's adapter item.
	 */
	private BannerProvider mPlateAdapter;

	public OrdinaryFolderController(FragmentActivity activity, MailFragment mailFragment,
									SwipeRefreshLayout swipeRefreshLayout, MailDataSource dataSource,
									OnRefreshControllerCallback<MailMessage> callback, EditModeController editModeController,
									MailBoxFolder folder, ControllerListener controllerListener, Activity parentActivity) {
		super(mailFragment, swipeRefreshLayout, callback, MailboxControllerConfig.forFolder(),
				editModeController, createHeadersAccessor(mailFragment, folder.getId()),
				controllerListener, activity);
		MailDataNotifier dataNotifier = new MailDataNotifier(dataSource);
		mAdapter = new MessagesAdapter(getContext(), dataNotifier);
		BannersAdapterWrapper decoratorAdapter = createBannersAdapterWrapper(mAdapter, activity, folder.getId(), parentActivity);
		setAdapters(mAdapter, decoratorAdapter);
		getMetaThreadsAdapter().attach(dataNotifier);
		// Both adapters are set as observers of one notifier, so they see the same data changes.
		dataNotifier.setObservers(Arrays.<DataObserver>asList(mAdapter, getMetaThreadsAdapter()));
	}

	/**
	 * Static because it is evaluated as an argument to the super constructor, before the instance
	 * exists.
	 */
	private static HeadersAccessor createHeadersAccessor(MailFragment mailFragment, Long folderId) {
		return new BaseMailLoader<MailMessage, Long>(mailFragment, new MessagesManagerFactory(), folderId);
	}

	private BannersAdapterWrapper createBannersAdapterWrapper(MessagesAdapter messagesAdapter, FragmentActivity activity, long folderId, Activity parentActivity) {
		mPlateAdapter = new BannerProvider(activity);
		BannersAdapterWrapper.Builder builder = new BannersAdapterWrapper.Builder(mPlateAdapter);
		builder.setOffsets(new BannerOffsets(0, 0));
		// Outbox folders get OutboxBannerStrategy, and every other folder id uses the default
		// BannerStrategy.
		BannerStrategy bannerStrategy = MailBoxFolder.isOutbox(folderId) ? new OutboxBannerStrategy() : new BannerStrategy();
		BannersAdapterWrapper decoratorAdapter = new BannersAdapterWrapper(messagesAdapter, new BannersAdapter(getContext(), parentActivity), getMetaThreadsAdapter(), bannerStrategy, builder);
		// The adapter item may be null, and in that case the plate provider is never subscribed.
		if (decoratorAdapter.getAdapterItem() != null) {
			// The cast selects the addListener overload that takes a BannerListener. The uncast
			// call on the next line goes to whichever overload Java picks for BannerProvider's own
			// static type.
			decoratorAdapter.getAdapterItem().addListener((AdapterItem.BannerListener) mPlateAdapter);
			decoratorAdapter.getAdapterItem().addListener(mPlateAdapter);
		}
		return decoratorAdapter;
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void onControllerApplied() {
		super.onControllerApplied();
		// Loading waits until the controller is applied instead of running in the constructor.
		getHeadersAccessor().load();
	}

	@Override
	public String getMailItemClickName() {
		return "MailClick";
	}

	@Override
	protected MailItemsObserveEvent<MailMessage, Long> createItemsObserverEvent(final MailFragment owner, UpdateQuery<Long> query) {
		return new ObserveMessagesEvent(owner, query);
	}

	/**
	 * The constructor is private, so createItemsObserverEvent is the only way to create this
	 * event. registerObserver passes the event itself as the observer for messages matching the
	 * query.
	 */
	public static class ObserveMessagesEvent extends MailItemsObserveEvent<MailMessage, Long> {

		private ObserveMessagesEvent(MailFragment owner, UpdateQuery<Long> query) {
			super(owner, query);
		}

		@Override
		protected void registerObserver(AccessCallBackHolder holder, CommonDataManager dataManager, UpdateQuery<Long> query) throws AccessibilityException {
			dataManager.registerMessagesObserver(holder, query, this);
		}
	}

	@Override
	public BaseMailMessagesAdapter<MailMessage, ?> getMailsAdapter() {
		return mAdapter;
	}

	@Override
	public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailMessage item) {
		return new MailViewFragment.MailMessageHeaderInfo(item);
	}
}
