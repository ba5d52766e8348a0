package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.SearchManagerFactory;

/**
 * Loads the results of a search through the search loader.
 */
public class SearchHeadersAccessor extends BaseMailLoader<MailMessage, MailboxSearch> {

	public SearchHeadersAccessor(MailFragment fragment, MailboxSearch search) {
		super(fragment, new SearchManagerFactory<MailMessage>(), search);
	}
}
