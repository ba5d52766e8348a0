/*
 * Loader variant with paging switched off. canLoadMore is fixed at false, and createUpdateQuery
 * passes that false and a zero for the folder. loadMore registers a CheckMoreEvent on the owning
 * fragment for the same folder with a zero argument.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.UpdateQuery;

public class MoreMailLoader<T extends MailListItem<?>, ID extends Serializable> 
	extends BaseMailLoader<T, ID> {
		
	public MoreMailLoader(MailFragment fragment, final EntityManagerFactory<T, ID> entityManagerFactory, ID folderId) {
		super(fragment, entityManagerFactory, folderId);
	}
	
	public MoreMailLoader(MailFragment fragment, final EntityManagerFactory<T, ID> entityManagerFactory, ID folderId, int pace) {
		super(fragment, entityManagerFactory, folderId, pace);
	}

	@Override
	public UpdateQuery<ID> createUpdateQuery() {
		// The third argument comes from canLoadMore, so every query built here carries false.
		return new UpdateQuery<ID>(getFolderId(), 0, canLoadMore());
	}
	
	@Override
	public boolean canLoadMore() {
		return false;
	}

	@Override
	public void loadMore() {
		getFragment().registerEvent(new CheckMoreEvent(getFragment(), getEntityManagerFactory(), getFolderId(), 0));
	}
}
