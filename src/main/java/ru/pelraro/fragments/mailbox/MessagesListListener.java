package ru.pelraro.fragments.mailbox;

/**
 * Follows which rows of a mail list are on screen.
 */
public interface MessagesListListener {
	void onVisibleItemsChanged(int first, int last, int count);
}
