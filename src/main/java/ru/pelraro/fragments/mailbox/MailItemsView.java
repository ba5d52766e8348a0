package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * What shows a mail list: its adapter, the items and the state of their loading.
 */
public interface MailItemsView<T extends MailListItem<?>> {

	BaseMailMessagesAdapter<T, ?> getAdapter();

	void setItems(List<T> items);

	void updateItems(List<T> items);

	void updateCount(int count);

	void setFolderId(long folderId);

	void onDataLoaded();

	void showProgress();

	/** The user asks for the list again from the server. */
	void onRefreshRequested();
}
