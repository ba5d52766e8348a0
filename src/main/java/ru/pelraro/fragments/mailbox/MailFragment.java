package ru.pelraro.fragments.mailbox;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import ru.pelraro.fragments.adapter.AdapterSource;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.SingleDetach;

/**
 * A fragment with a mail list: it runs the list's header events and observers, and hands their
 * results to its headers callback V and its items view. The MailItemsView methods here serve a
 * list without views of its own (the reader's list): it only keeps the adapter's items.
 */
public abstract class MailFragment<V extends HeadersEvent.HeadersListener<?>> extends ObservedFragment {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void registerEvent(FragmentAccessEvent<?, ?> event) {
		runEvent(event);
	}

	public void unregisterEvent(FragmentAccessEvent<?, ?> event) {
		cancelEvent(event);
	}

	/** Runs the event after what the main thread runs now, while the fragment is added. */
	public void postEvent(final FragmentAccessEvent<?, ?> event) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					runEvent(event);
				}
			}
		});
	}

	public void executeEvent(FragmentAccessEvent<?, ?> event, SingleDetach detach) {
		if (detach.isSingle()) {
			for (FragmentAccessEvent<?, ?> running : getRunningEvents()) {
				if (running.getClass() == event.getClass()) {
					cancelEvent(running);
				}
			}
		}
		runEvent(event);
	}

	public abstract HeadersEvent.HeadersListener getHeadersEventListener();

	public abstract AdapterSource getAdapterSource();

	public AdapterSource getAdapterHolder2() {
		return getAdapterSource();
	}

	@SuppressWarnings("unchecked")
	public V asHeadersCallback() {
		return (V) getHeadersEventListener();
	}

	public MailItemsView<?> getItemsView() {
		return (MailItemsView<?>) asHeadersCallback();
	}

	public BaseMailMessagesAdapter getItemsAdapter() {
		return getAdapter();
	}

	/** Subclasses give this or getMessagesAdapter(). */
	public BaseMailMessagesAdapter getAdapter() {
		return getMessagesAdapter();
	}

	public BaseMailMessagesAdapter<?, ?> getMessagesAdapter() {
		return getItemsView().getAdapter();
	}

	@SuppressWarnings("unchecked")
	public void setMessages(List messages) {
		getMessagesAdapter().setItems(messages);
	}

	public void setItems(List items) {
		setMessages(items);
	}

	public void updateItems(List items) {
		setMessages(items);
	}

	/** The reader's list shows no count or progress, and has no use for the folder id. */
	public void updateCount(int count) {
	}

	public void setFolderId(long folderId) {
	}

	public void onDataLoaded() {
	}

	public void showProgress() {
	}

	public HeadersEvent.FolderAccessHandler getFolderAccessHandler() {
		return new HeadersEvent.FolderAccessHandler() {
			@Override
			public void onCurrentFolderAccessDenied() {
				getAdapter().onAccessDenied();
			}
		};
	}
}
