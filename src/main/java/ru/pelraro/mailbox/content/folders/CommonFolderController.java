/*
 * Controller for an ordinary mail folder. It loads headers through a BaseMailLoader for the folder
 * id and shows them through a chain of adapters: a MailMessagesListAdapter, wrapped with banners
 * and meta threads in a BannersAdapterWrapper, which is exposed to the RecyclerView through an
 * AdapterProvider. A single MailDataNotifier feeds both the list adapter and the meta-thread
 * adapter. A connectivity broadcast receiver forwards network changes to the loader decoration.
 * onControllerApplied registers the observer and starts loading, and destroy removes the
 * decorations, releases the adapters and unregisters the receiver.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.adapter.AdapterHolder;
import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.fragments.adapter.AdapterLoaderDecoration;
import ru.pelraro.fragments.adapter.AdapterProvider;
import ru.pelraro.fragments.adapter.BannerOffsets;
import ru.pelraro.fragments.adapter.BannerProvider;
import ru.pelraro.fragments.adapter.BannerStrategy;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.MailMessagesListAdapter;
import ru.pelraro.fragments.adapter.OutboxBannerStrategy;
import ru.pelraro.fragments.adapter.StrategyPositionConverter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.BaseMailLoader;
import ru.pelraro.fragments.mailbox.MailContentsPrefetchDecoration;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.fragments.mailbox.HeadersEventReceiver;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.DataObserver;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MailEntitiesManagerFactory;
import ru.pelraro.mailbox.MailDataSource;
import ru.pelraro.util.NetworkStateListener;
import ru.pelraro.utils.safeutils.BroadcastManager;

public class CommonFolderController extends BaseMessagesController<MailListItem<?>, BaseMessagesController.OnRefreshControllerCallback<MailListItem<?>>, Long> {

	private AdapterProvider<? extends BaseMailMessagesAdapter<MailListItem<?>, ?>> mEndlessAdapter;
	/**
	 * This field initializer runs after the super constructor returns, so it is null during
	 * createItemsObserverEvent.
	 */
	private HeadersEvent.HeadersListener<MailListItem<?>> mReceiver = createHeadersEventReceiver();
	private BaseMailMessagesAdapter<?, ?> mAdapter;
	private RecyclerView.ItemDecoration mAdapterLoader;
	private MailContentsPrefetchDecoration mMailContentsPrefetchDecoration;
	private ActiveNetworkStateReceiver mNetworkReceiver;

	public CommonFolderController(FragmentActivity activity, SwipeRefreshLayout swipeRefreshLayout,
								  OnRefreshControllerCallback<MailListItem<?>> callback,
								  MailDataSource dataSource, MailFragment bindedFragment,
								  EditModeController controller, MailBoxFolder folder,
								  @Nullable ControllerListener snackbarHolder, Activity hostActivity) {
		// The headers accessor is built by a static method because instance members cannot be used
		// before super() completes.
		super(bindedFragment, swipeRefreshLayout, callback, MailboxControllerConfig.createDefault(),
				controller, createHeadersAccessor(bindedFragment, folder.getId()), snackbarHolder, hostActivity);
		// The receiver must exist before initAdapters, because setAdapters adds the loader
		// decoration to it as a listener.
		mNetworkReceiver = new ActiveNetworkStateReceiver(hostActivity);
		BroadcastManager.from(getContext()).registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).commit();
		initAdapters(dataSource, folder, activity, hostActivity);
	}

	/**
	 * One notifier is shared so that a data change updates the message list and the meta-thread
	 * list together.
	 */
	private void initAdapters(MailDataSource dataSource, MailBoxFolder folder, FragmentActivity activity, Activity hostActivity) {
		MailDataNotifier dataNotifier = new MailDataNotifier(dataSource);
		// This is a separate MetaThreadActions instance from the one the base class gives its
		// meta-thread adapter, so each tracks its own open/action state.
		mAdapter = new MailMessagesListAdapter(getContext(), dataNotifier, new MetaThreadActions());
		BannersAdapterWrapper bannersAdapterWrapper = createBannersAdapterWrapper(mAdapter, activity, folder.getId(), hostActivity);

		setAdapters((BaseMailMessagesAdapter<MailListItem<?>, ?>) mAdapter, bannersAdapterWrapper);
		getMetaThreadsAdapter().setDataNotifier(dataNotifier);
		dataNotifier.addObservers(Arrays.<DataObserver>asList(mAdapter, getMetaThreadsAdapter()));
	}

	/**
	 * Must run after mAdapter is assigned, because getAdapterDecorator wraps mAdapter.
	 */
	private BannersAdapterWrapper createBannersAdapterWrapper(BaseMailMessagesAdapter adapter, FragmentActivity activity, long folderId, Activity hostActivity){
		BannerProvider bannerProvider = new BannerProvider(activity);
		BannersAdapterWrapper.Builder builder = new BannersAdapterWrapper.Builder(bannerProvider);
		// Banners get zero offsets on both sides.
		builder.setOffsets(new BannerOffsets(0, 0));
		// Outbox folders get their own banner strategy; every other folder uses the default one.
		BannerStrategy strategy = MailBoxFolder.isOutbox(folderId) ? new OutboxBannerStrategy() : new BannerStrategy();
		BannersAdapterWrapper bannersAdapter = new BannersAdapterWrapper(adapter, getAdapterDecorator(), new BannersAdapter(this.getContext(), hostActivity), getMetaThreadsAdapter(), strategy, builder);
		// The wrapper may have no banners adapter; the provider is attached as listener and source
		// only when one exists.
		if(bannersAdapter.getBanners() != null) {
			bannersAdapter.getBanners().setBannerListener(bannerProvider);
			bannersAdapter.getBanners().setBannerProvider(bannerProvider);
		}
		return bannersAdapter;
	}

	private static HeadersAccessor createHeadersAccessor(MailFragment bindedFragment, Long id) {
		return new BaseMailLoader<>(bindedFragment, new MailEntitiesManagerFactory(), id);
	}

	private HeadersEvent.HeadersListener<MailListItem<?>> createHeadersEventReceiver() {
		return new HeadersEventReceiver<>(this);
	}

	@Override
	public HeadersEvent.HeadersListener<MailListItem<?>> getReceiver() {
		return mReceiver;
	}

	@Override
	public BaseMailMessagesAdapter<MailListItem<?>, ?> getMailsAdapter() {
		return (BaseMailMessagesAdapter<MailListItem<?>, ?>) mAdapter;
	}

	@Override
	public AdapterProvider<? extends BaseMailMessagesAdapter<MailListItem<?>, ?>> getEndlessAdapter() {
		return mEndlessAdapter;
	}

	/**
	 * Messages and threads map to their own header info types; any other item, such as a
	 * MetaThread, yields null.
	 */
	@Override
	public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailListItem item) {
		return item instanceof MailMessage ? new CommonMailHeaderInfo((MailMessage) item) :
				item instanceof MailThreadRepresentation ? new CommonThreadHeaderInfo((MailThreadRepresentation) item) : null;
	}

	@Override
	public String getMailItemClickName() {
		return "CommonMailClick";
	}

	@Override
	protected MailItemsObserveEvent<MailListItem<?>, Long> createItemsObserverEvent(MailFragment mailFragment, UpdateQuery<Long> query) {
		return new ObserveMessagesEvent(mailFragment, query);
	}

	/**
	 * The cast to BannersAdapterWrapper holds because initAdapters always passes a
	 * BannersAdapterWrapper as the holder. The receiver is unregistered last, after the decoration
	 * that listens to it has been removed.
	 */
	@Override
	public void destroy() {
		super.destroy();
		getRecyclerView().removeItemDecoration(mAdapterLoader);
		getRecyclerView().removeItemDecoration(mMailContentsPrefetchDecoration);
		((BannersAdapterWrapper)mEndlessAdapter.getAdapterHolder()).detach();
		mEndlessAdapter.getAdapterHolder().release();
		BroadcastManager.from(getContext()).unregisterReceiver(mNetworkReceiver).commit();
	}

	/**
	 * The observer is registered before load() is called, so it is already attached when the
	 * accessor starts loading.
	 */
	@Override
	public void onControllerApplied() {
		super.onControllerApplied();
		getHeadersAccessor().load();
	}

	/**
	 * AdapterProvider combines the banners holder, the headers accessor and the mail adapter into
	 * the one adapter the RecyclerView sees; the loader decoration also reads the provider.
	 */
	private void setAdapters(BaseMailMessagesAdapter<MailListItem<?>, ?> adapter, AdapterHolder<?> bannersAdapter) {
		mEndlessAdapter = new AdapterProvider<>(getContext(), bannersAdapter, getHeadersAccessor(), adapter);
		mAdapterLoader = new AdapterLoaderDecoration(mEndlessAdapter, adapter);
		mMailContentsPrefetchDecoration = new MailContentsPrefetchDecoration(getDataManager());
		getRecyclerView().setAdapter(mEndlessAdapter);
		getRecyclerView().addItemDecoration(mAdapterLoader);
		getRecyclerView().addItemDecoration(mMailContentsPrefetchDecoration);
		// notifyNow is false, so the decoration hears only changes after this point and not the
		// state cached at construction.
		mNetworkReceiver.addListener((NetworkStateListener) mAdapterLoader, false);
	}

	private StrategyPositionConverter.Decorator getAdapterDecorator(){
		// Gives each position a stable string id: the message id for a message, the last message
		// id for a thread or meta thread, and "" for anything else.
		return new StrategyPositionConverter.Decorator<AdapterItemType, String>(mAdapter) {
			@Override
			public String getCustomId(int position) {
				MailListItem item = ((MailMessagesListAdapter)getAdapter()).getItem(position);
				return item instanceof MailMessage ? ((MailMessage) item).getId() :
						item instanceof MailThreadRepresentation ? ((MailThreadRepresentation) item).getLastMessageId() :
								item instanceof MetaThread ? ((MetaThread)item).getLastMessageId() : "";
			}
		};
	}

	/**
	 * Caches the latest network state, read once at construction and then updated on each
	 * broadcast, and forwards every change to all added listeners in the order they were added.
	 */
	private static class ActiveNetworkStateReceiver extends NetworkStateReceiver{
		private List<NetworkStateListener> mListenerList = new ArrayList<>();
		private NetworkState mLastNetworkState;

		public ActiveNetworkStateReceiver(Context context) {
			super(context);
			mLastNetworkState = getNetworkState(context, getNetworkInfo(context));
		}

		@Override
		protected void onNetworkStateChanged(NetworkState networkState) {
			mLastNetworkState = networkState;
			for(NetworkStateListener l : mListenerList){
				l.onNetworkStateChanged(mLastNetworkState);
			}
		}

		public void addListener(NetworkStateListener listener, boolean notifyNow){
			mListenerList.add(listener);
			// A listener added with notifyNow receives the cached state immediately, but only when
			// a state is known.
			if(mLastNetworkState != null && notifyNow){
				listener.onNetworkStateChanged(mLastNetworkState);
			}
		}
	}

	/**
	 * The constructor is private, so instances come only from createItemsObserverEvent.
	 */
	public static class ObserveMessagesEvent extends MailItemsObserveEvent<MailListItem<?>, Long> {
		private ObserveMessagesEvent(MailFragment owner, UpdateQuery<Long> query) {
			super(owner, query);
		}

		@Override
		protected void registerObserver(AccessCallBackHolder holder, CommonDataManager dataManager, UpdateQuery<Long> query) throws AccessibilityException {
			dataManager.registerCommonMailListObserver(holder, query, true, this);
		}
	}

	private static final class CommonMailHeaderInfo extends MailViewFragment.MailMessageHeaderInfo {


		private static final long serialVersionUID = -6624477625644853348L;

		CommonMailHeaderInfo(MailMessage messageItem) {
			super(messageItem);
		}


		@Override
		public Intent getViewActivityIntent(Context context) {
			// The header info itself travels as a Parcelable extra with an action taken from a
			// string resource.
			return new Intent(context.getString(R.string.action_read_common_message))
					.putExtra(MailViewFragment.EXTRA_HEADER_INFO, (Parcelable) this);
		}
	}

	private static final class CommonThreadHeaderInfo extends ThreadHeaderInfo {

		private static final long serialVersionUID = -2786098373755785785L;

		CommonThreadHeaderInfo(MailThreadRepresentation threadItem) {
			super(threadItem);
		}

		@Override
		public Intent getViewActivityIntent(Context context) {
			// A thread with a single message opens through the same action as a plain message;
			// larger threads use the superclass intent.
			return hasOnlyOneMessage() ? new Intent(context.getString(R.string.action_read_common_message))
					.putExtra(MailViewFragment.EXTRA_HEADER_INFO, (Parcelable) this) : super.getViewActivityIntent(context);
		}
	}
}
