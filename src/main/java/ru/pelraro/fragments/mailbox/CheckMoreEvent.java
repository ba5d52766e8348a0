package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

import ru.pelraro.MailPagingConfig;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * Asks the server for the next page only when the container holds more than is cached: the page
 * starts after the cached items, counted from the offset.
 */
public class CheckMoreEvent<T extends MailListItem<?>, ID extends Serializable> extends GetMoreHeadersEvent<T, ID> {
	private static final long serialVersionUID = 1L;

	public CheckMoreEvent(MailFragment fragment, EntityManagerFactory<T, ID> factory, ID containerId, int offset) {
		super(fragment, factory, containerId, offset, MailPagingConfig.from(fragment.getActivity()).getChunkSize());
	}

	@Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
		int cached;
		try {
			cached = getMailHeaders(0).get().size();
		} catch (InterruptedException | ExecutionException e) {
			cached = 0;
		}
		if (cached < getCurrentContainerCounter()) {
			loadMore(holder, getOffset() + cached);
		} else {
			onEventComplete();
		}
	}
}
