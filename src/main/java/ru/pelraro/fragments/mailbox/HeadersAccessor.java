package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.content.UpdateQuery;

/**
 * Loads the headers of one container page by page; the query says what the list observes.
 */
public interface HeadersAccessor<ID extends Serializable> {

	UpdateQuery<ID> getQuery();

	UpdateQuery<ID> createUpdateQuery();

	void addListener(Listener<ID> listener);

	/** The first load from the server. */
	void load();

	/** A load asked for by the user. */
	void refresh();

	boolean canLoadMore();

	void loadMore();

	/** How many items the container holds, as the last load found. */
	void updateCount(int count);

	interface Listener<ID extends Serializable> {
		void onQueryChanged(UpdateQuery<ID> query);
	}
}
