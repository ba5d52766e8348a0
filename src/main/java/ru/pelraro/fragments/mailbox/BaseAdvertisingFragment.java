package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;

/**
 * A mail list screen with ad banners between its rows; its list's BannersAdapter loads them.
 */
public abstract class BaseAdvertisingFragment extends MailsAbstractFragment {

	/** The list is loading its headers or has stopped. */
	protected void onLoadingChanged(boolean loading) {
	}

	/** Tells the screen when its list loads. */
	public class HeadersCallback<T extends MailListItem<?>> implements BaseMessagesController.OnRefreshControllerCallback<T> {

		@Override
		public void onRefreshHeadersStarted() {
			onLoadingChanged(true);
		}

		@Override
		public void onRefreshHeadersComplete() {
			onLoadingChanged(false);
		}

		@Override
		public void onUpdateHeadersComplete(List<T> messages) {
		}
	}

	/** The banners are loaded with the list; which rows show changes nothing for them. */
	public class AdvertisingListener implements MessagesListListener {

		@Override
		public void onVisibleItemsChanged(int first, int last, int count) {
		}
	}
}
