package ru.pelraro.fragments.mailbox;

import android.support.annotation.Nullable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * An event that loads the headers of a list through the loader the factory picks, and reports to
 * the fragment's headers callback V. It completes only once it is logically complete.
 */
public abstract class HeadersEvent<T extends MailListItem<?>, ID extends Serializable, V extends HeadersEvent.HeadersListener<T>, C>
		extends FragmentAccessEvent<MailFragment<V>, C> {
	private static final long serialVersionUID = 1L;

	private final EntityManagerFactory<T, ID> mFactory;
	private boolean mLogicallyComplete = true;

	protected HeadersEvent(MailFragment<V> fragment, EntityManagerFactory<T, ID> factory) {
		super(fragment);
		mFactory = factory;
	}

	public EntityManagerFactory<T, ID> getFactory() {
		return mFactory;
	}

	@Nullable
	public V getReceiver() {
		MailFragment<V> owner = getOwner();
		return owner == null ? null : owner.asHeadersCallback();
	}

	public void setLogicallyComplete(boolean complete) {
		mLogicallyComplete = complete;
	}

	/** Nothing to update: no one receives the headers. */
	public boolean isEmpty() {
		return getReceiver() == null;
	}

	@Override
	public void onEventComplete() {
		if (mLogicallyComplete) {
			super.onEventComplete();
		}
	}

	@Override
	protected void onAccess() {
		super.onAccess();
		V receiver = getReceiver();
		if (receiver instanceof MailItemsView) {
			((MailItemsView<?>) receiver).showProgress();
		}
	}

	public interface HeadersListener<T extends MailListItem<?>> {
		FolderAccessHandler getFolderAccessHandler();
	}

	public interface FolderAccessHandler {
		void onCurrentFolderAccessDenied();
	}
}
