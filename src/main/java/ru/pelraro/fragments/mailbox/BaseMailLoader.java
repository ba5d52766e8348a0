package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.MailPagingConfig;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.UpdateQuery;

/**
 * Loads the headers of one container through the fragment: a refresh from the server keeps the
 * list's length, and each next page widens the observed query by the pace and asks the server for
 * the page. Another page is asked for only while the container holds more than the list shows and
 * no page is on its way.
 */
public class BaseMailLoader<T extends MailListItem<?>, ID extends Serializable> implements HeadersAccessor<ID> {
	private final MailFragment mFragment;
	private final EntityManagerFactory<T, ID> mFactory;
	private final ID mFolderId;
	private final int mPace;
	private final List<Listener<ID>> mListeners = new CopyOnWriteArrayList<>();
	private UpdateQuery<ID> mQuery;
	private int mTotal;
	private boolean mLoadingMore;

	public BaseMailLoader(MailFragment fragment, EntityManagerFactory<T, ID> factory, ID folderId) {
		this(fragment, factory, folderId, MailPagingConfig.from(fragment.getActivity()).getChunkSize());
	}

	public BaseMailLoader(MailFragment fragment, EntityManagerFactory<T, ID> factory, ID folderId, int pace) {
		mFragment = fragment;
		mFactory = factory;
		mFolderId = folderId;
		mPace = pace;
		mQuery = new UpdateQuery<>(folderId, pace, false);
	}

	public ID getFolderId() {
		return mFolderId;
	}

	public MailFragment getFragment() {
		return mFragment;
	}

	public EntityManagerFactory<T, ID> getEntityManagerFactory() {
		return mFactory;
	}

	@Override
	public UpdateQuery<ID> getQuery() {
		return mQuery;
	}

	@Override
	public UpdateQuery<ID> createUpdateQuery() {
		return new UpdateQuery<>(mFolderId, mQuery.getLimit(), canLoadMore());
	}

	@Override
	public void addListener(Listener<ID> listener) {
		mListeners.add(listener);
	}

	@Override
	public void load() {
		refresh(RequestInitiator.STANDARD);
	}

	@Override
	public void refresh() {
		refresh(RequestInitiator.MANUAL);
	}

	@SuppressWarnings("unchecked")
	private void refresh(RequestInitiator initiator) {
		int position = Math.max(0, mQuery.getLimit() - mPace);
		mFragment.registerEvent(new RefreshMailHeadersEvent<>(mFragment, mFactory, position, mFolderId, initiator, mPace));
	}

	@Override
	public boolean canLoadMore() {
		return !mLoadingMore && mTotal > mQuery.getLimit();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadMore() {
		if (!canLoadMore()) {
			return;
		}
		mLoadingMore = true;
		int offset = mQuery.getLimit();
		mQuery = new UpdateQuery<>(mFolderId, offset + mPace, true);
		for (Listener<ID> listener : mListeners) {
			listener.onQueryChanged(mQuery);
		}
		mFragment.registerEvent(new GetMoreHeadersEvent<>(mFragment, mFactory, mFolderId, offset, mPace));
	}

	@Override
	public void updateCount(int count) {
		mTotal = count;
		mLoadingMore = false;
	}
}
