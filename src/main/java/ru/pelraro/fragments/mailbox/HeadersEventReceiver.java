package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;

/**
 * The items view and headers callback of a controller's list: items go to the controller's
 * adapter, loads to its refresh indicator and callback, the container's count to its loader and
 * load errors to its snackbar holder.
 */
public class HeadersEventReceiver<T extends MailListItem<?>> implements RefreshMailHeadersEvent.RefreshCallback<T> {
	private final BaseMessagesController<T, ?, ?> mController;

	public HeadersEventReceiver(BaseMessagesController<T, ?, ?> controller) {
		mController = controller;
	}

	@Override
	public void setSuccess(long newCount) {
		onRefreshEnded();
	}

	@Override
	public void setError(HeaderEventError error, boolean hasConnection) {
		onRefreshEnded();
		ControllerListener listener = mController.getSnackbarHolder();
		if (listener != null && error != HeaderEventError.NOT_MODIFIED && error != HeaderEventError.CANCELED) {
			listener.onHeadersError(error);
		}
	}

	private void onRefreshEnded() {
		mController.stopRefresh();
		mController.getCallback().onRefreshHeadersComplete();
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public HeadersEvent.FolderAccessHandler getFolderAccessHandler() {
		return new HeadersEvent.FolderAccessHandler() {
			@Override
			public void onCurrentFolderAccessDenied() {
				getAdapter().onAccessDenied();
			}
		};
	}

	@Override
	public BaseMailMessagesAdapter<T, ?> getAdapter() {
		return mController.getMailsAdapter();
	}

	@Override
	public void setItems(List<T> items) {
		getAdapter().setItems(items);
	}

	@Override
	public void updateItems(List<T> items) {
		setItems(items);
		mController.getCallback().onUpdateHeadersComplete(items);
	}

	@Override
	public void updateCount(int count) {
		mController.getHeadersAccessor().updateCount(count);
	}

	/** The observer hands the folder id here; the list has no use for it. */
	@Override
	public void setFolderId(long folderId) {
	}

	@Override
	public void onDataLoaded() {
		mController.getRecyclerView().scrollToPosition(0);
	}

	/** The indicator turns while the list has nothing to show yet. */
	@Override
	public void showProgress() {
		if (getAdapter().getItemCount() == 0) {
			mController.startRefresh();
			mController.getCallback().onRefreshHeadersStarted();
		}
	}

	@Override
	public void onRefreshRequested() {
		mController.getCallback().onRefreshHeadersStarted();
		mController.getHeadersAccessor().refresh();
	}
}
