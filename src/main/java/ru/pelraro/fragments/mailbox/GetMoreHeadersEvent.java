package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * Asks the server for the page of the container from the offset. When it ends, the list learns the
 * container's count; the items come through the list's observer.
 */
public class GetMoreHeadersEvent<T extends MailListItem<?>, ID extends Serializable>
		extends OrdinaryHeadersEvent<T, ID, HeadersEvent.HeadersListener<T>, DataManager.HeaderEventListener> {
	private static final long serialVersionUID = 1L;

	private final int mOffset;
	private final int mLimit;

	GetMoreHeadersEvent(MailFragment fragment, EntityManagerFactory<T, ID> factory, ID containerId, int offset, int limit) {
		super(fragment, factory, containerId);
		mOffset = offset;
		mLimit = limit;
	}

	@Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
		loadMore(holder, mOffset);
	}

	protected void loadMore(AccessCallBackHolder holder, int offset) throws AccessibilityException {
		getFactory().create(getDataManagerOrThrow()).getMore(getContainerId(), offset).withAccessCallBack(holder)
				.withCompleteCallback(this).limit(mLimit).load();
	}

	protected int getOffset() {
		return mOffset;
	}

	@NonNull
	@Override
	protected DataManager.HeaderEventListener getCallHandler(@NonNull MailFragment<HeadersListener<T>> owner) {
		return new DataManager.HeaderEventListener() {
			@Override
			public void onSuccess(long newCount) {
				onLoaded();
			}

			@Override
			public void onError(HeaderEventError error, boolean hasConnection) {
				onLoaded();
			}
		};
	}

	@SuppressWarnings("unchecked")
	private void onLoaded() {
		HeadersListener<T> receiver = getReceiver();
		if (receiver instanceof MailItemsView) {
			updateOnAsyncComplete((MailItemsView<T>) receiver, mOffset + mLimit, false);
		}
		if (receiver instanceof GetMoreHeadersListener) {
			GetMoreHeadersListener<T> listener = (GetMoreHeadersListener<T>) receiver;
			listener.setServerCurrent(mOffset + mLimit);
			listener.refreshHeader();
			listener.onComplete();
		}
		onEventComplete();
	}

	public interface GetMoreHeadersListener<T extends MailListItem<?>> extends HeadersListener<T> {
		void onItemsLoaded(List<T> items);

		void setServerCurrent(long serverCurrent);

		void refreshHeader();

		void onComplete();
	}
}
