/*
 * Base controller for mail lists that wires a RecyclerView to an endless adapter provider and
 * keeps the loader decoration informed of connectivity changes. The constructor creates the
 * headers event receiver and registers a network receiver for connectivity broadcasts. A subclass
 * constructor must then call setAdapters, which builds the provider and two item decorations and
 * subscribes the loader decoration to network changes. destroy undoes all of this by removing the
 * decorations, releasing the adapter holder, clearing any banners and unregistering the network
 * receiver, so it needs setAdapters to have run first.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.AdapterLoaderDecoration;
import ru.pelraro.fragments.adapter.AdapterProvider;
import ru.pelraro.fragments.adapter.AdapterHolder;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.HeadersEvent;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.MailContentsPrefetchDecoration;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.HeadersEventReceiver;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.util.NetworkStateListener;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.safeutils.BroadcastManager;

@LogConfig(logLevel = Level.V, logTag = "MailItemsController")
public abstract class MailItemsController<T extends MailItem<?>, ID extends Serializable> extends
		BaseMessagesController<T, BaseMessagesController.OnRefreshControllerCallback<T>, ID> {

	private static final Log LOG = Log.getLog(MailItemsController.class);
	private RecyclerView.ItemDecoration mAdapterLoader;
	/**
	 * Built once in the constructor and returned by getReceiver for the whole life of the
	 * controller.
	 */
	private HeadersEvent.HeadersListener<T> mReceiver;
	private AdapterProvider<? extends BaseMailMessagesAdapter<T, ?>> mEndlessAdapter;
	private MailContentsPrefetchDecoration mMailContentsPrefetchDecoration;
	/**
	 * Registered for connectivity broadcasts in the constructor and unregistered in destroy;
	 * setAdapters adds the loader decoration to it as a listener.
	 */
	private ActiveNetworkStateReceiver mNetworkReceiver;

	MailItemsController(MailFragment mailFragment, SwipeRefreshLayout swipeRefreshLayout,
						OnRefreshControllerCallback<T> refreshListener, MailboxControllerConfig config,
						EditModeController editModeController, HeadersAccessor accessor,
						@Nullable ControllerListener controllerListener, Context context) {
		super(mailFragment, swipeRefreshLayout, refreshListener, config, editModeController, accessor, controllerListener, context);
		// createHeadersEventReceiver runs from this constructor, so a subclass override of it
		// would run before that subclass's own fields are assigned.
		mReceiver = createHeadersEventReceiver();
		mNetworkReceiver = new ActiveNetworkStateReceiver(context);
		BroadcastManager.getInstance(getContext()).register(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).apply();
	}

	/**
	 * The adapter holder goes inside the provider, and the provider becomes the RecyclerView
	 * adapter. The raw messages adapter is also handed to the loader decoration, which works
	 * alongside the provider.
	 */
	protected void setAdapters(BaseMailMessagesAdapter<T, ?> baseMailMessagesAdapter, AdapterHolder<?> adapterHolder) {
		mEndlessAdapter = new AdapterProvider<>(getContext(), adapterHolder, getHeadersAccessor(),
				baseMailMessagesAdapter);
		mAdapterLoader = new AdapterLoaderDecoration(mEndlessAdapter, baseMailMessagesAdapter);
		mMailContentsPrefetchDecoration = new MailContentsPrefetchDecoration(getDataManager());
		getRecyclerView().setAdapter(mEndlessAdapter);
		getRecyclerView().addItemDecoration(mAdapterLoader);
		getRecyclerView().addItemDecoration(mMailContentsPrefetchDecoration);
		// Passing false means the decoration hears only later connectivity changes, not the state
		// captured when the receiver was built. The cast throws ClassCastException unless
		// AdapterLoaderDecoration implements NetworkStateListener.
		mNetworkReceiver.addListener((NetworkStateListener) mAdapterLoader, false);
	}

	HeadersEvent.HeadersListener<T> createHeadersEventReceiver() {
		return new HeadersEventReceiver<T>(this);
	}

	@Override
	public HeadersEvent.HeadersListener<T> getReceiver() {
		return mReceiver;
	}

	@Override
	public AdapterProvider<? extends BaseMailMessagesAdapter<T, ?>> getEndlessAdapter() {
		return mEndlessAdapter;
	}

	@Override
	public void destroy() {
		super.destroy();
		getRecyclerView().removeItemDecoration(mAdapterLoader);
		getRecyclerView().removeItemDecoration(mMailContentsPrefetchDecoration);
		// The holder is released first, and its banners adapter is cleared afterwards; both steps
		// read the same holder from the provider.
		mEndlessAdapter.getAdapterHolder().release();
		AdapterHolder<?> decoratorAdapter = mEndlessAdapter.getAdapterHolder();
		if (decoratorAdapter instanceof BannersAdapterWrapper) {
			BannersAdapter bannersAdapter = ((BannersAdapterWrapper) decoratorAdapter).getBannersAdapter();
			if (bannersAdapter != null) {
				bannersAdapter.clear();
			}
		}
		// Pairs with the registration made in the constructor.
		BroadcastManager.getInstance(getContext()).unregister(mNetworkReceiver).apply();
	}

	/**
	 * Connectivity receiver that passes each state change to its listeners in the order they were
	 * added. It also remembers the latest state so that listeners added later can be given it.
	 */
	protected static class ActiveNetworkStateReceiver extends NetworkStateReceiver {
		private List<NetworkStateListener> mListenerList;
		private NetworkState mLastNetworkState;

		public ActiveNetworkStateReceiver(Context context) {
			super(context);
			mListenerList = new ArrayList<NetworkStateListener>();
			// Seeded from the current network info, so addListener with notifyLastState true has a
			// state to deliver before any broadcast arrives. If this lookup yields null, nothing
			// is delivered.
			mLastNetworkState = getNetworkState(context, getNetworkInfo(context));
		}

		@Override
		protected void onNetworkStateChanged(NetworkState networkState) {
			// Stored before the listeners run, so any later addListener call replays this newest
			// state.
			mLastNetworkState = networkState;
			for (NetworkStateListener listener : mListenerList) {
				listener.onNetworkStateChanged(networkState);
			}
		}

		// Optionally delivers the last known state to the newly added listener right away
		public void addListener(NetworkStateListener listener, boolean notifyLastState) {
			mListenerList.add(listener);
			if(mLastNetworkState != null && notifyLastState) {
				listener.onNetworkStateChanged(mLastNetworkState);
			}
		}
	}
}
