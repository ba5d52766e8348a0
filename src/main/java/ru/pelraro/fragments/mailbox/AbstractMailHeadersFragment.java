/*
 * Base for fragments that list mail headers. It builds its data source once in onCreate through
 * the subclass hook, sends refresh requests to that source and appends loaded items to the items
 * adapter. subscribe registers an observe event built from the source's update query, replacing
 * any earlier one, and unsubscribe removes it again. Most header listener callbacks are empty
 * here, so a subclass overrides only the ones it needs.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.fragments.adapter.AdapterItem;
import ru.pelraro.fragments.adapter.AdapterProvider;
import ru.pelraro.fragments.adapter.AdapterSource;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.folders.MailItemsObserveEvent;
import ru.pelraro.ui.ReadActivity;

public abstract class AbstractMailHeadersFragment<T extends MailListItem<?>, ID extends Serializable> extends MailFragment
		implements GetMoreHeadersEvent.GetMoreHeadersListener<T>, RefreshMailHeadersEvent.RefreshCallback<T>, MailItemsView<T> {

	/**
	 * Set in onCreate through createDataSource and null before that, which is why subscribe checks
	 * it first.
	 */
	private HeadersAccessor<ID> dataSource;

	/**
	 * The observe event currently registered, or null when not subscribed; it is kept so that
	 * unsubscribe can unregister that exact instance.
	 */
	@Nullable
	private MailItemsObserveEvent<T, ID> observeEvent;


	@Override
	public HeadersEvent.HeadersListener getHeadersEventListener() {
		return getHeadersListener();
	}

	@Override
	public AdapterSource getAdapterSource() {
		return getAdapterHolder();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass hook runs after the base fragment is created, and getDataSource and
		// subscribe rely on the result from here on.
		dataSource = createDataSource();
	}

	public HeadersAccessor getDataSource() {
        return dataSource;
    }

    public AdapterProvider<BaseMailMessagesAdapter<?, ?>> getAdapterHolder() {
		// Casts the host activity to ReadActivity, so this only works while the fragment is
		// attached to one.
		return ((ReadActivity)getActivity()).getAdaptersManager().getMailsAdapterProvider();
	}

	public AbstractMailHeadersFragment<T, ID> getHeadersListener() {
		return this;
	}

    @Override
    public void onRefreshRequested() {
        getDataSource().refresh();
    }

	@Override
	public void onItemsLoaded(List<T> items) {
		getItemsAdapter().addItems(items);
	}

	@Override
	public void setServerCurrent(long serverCurrent) {
	}

	@Override
	public void setSuccess(long newCount) {
	}

	@Override
	public void setError(HeaderEventError error, boolean hasConnection) {
	}

	@Override
	public boolean isCancelled() {
		// Never reports cancellation.
		return false;
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void refreshHeader() {
		// The adapter may have no header item, which is why there is a null check before
		// refreshing it.
		AdapterItem headerViewHolder = getAdapterHolder().getHolder().getHeaderItem();
		if (headerViewHolder != null) {
			headerViewHolder.refresh();
		}
	}

	public void subscribe() {
		if (dataSource != null) {
			// Unsubscribing first keeps at most one observe event registered, so a second
			// subscribe call replaces the event instead of adding another.
			unsubscribe();
			observeEvent = createObserveEvent(this, dataSource.createUpdateQuery());
			registerEvent(observeEvent);
		}
	}

	public void unsubscribe() {
		if (observeEvent != null) {
			unregisterEvent(observeEvent);
			observeEvent = null;
		}
	}

	protected abstract MailItemsObserveEvent<T, ID> createObserveEvent(MailFragment mailFragment, UpdateQuery<ID> updateQuery);

	@NonNull
	protected abstract HeadersAccessor<ID> createDataSource();
}
