/*
 * Specializes the mail reader for search results. The accessor fragment that pages through mails
 * is built from the search carried by the opened header, and messages are shown through a search
 * adapter.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.adapter.AdapterProvider;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.SearchMessagesAdapter;
import ru.pelraro.fragments.mailbox.AbstractMailHeadersFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ReadSearchMailsAccessorFragment;
import ru.pelraro.fragments.mailbox.SearchHeaderInfo;

/**
 * The reader of a search's results: it pages through what the search found.
 */
public class ReadSearchActivity extends ReadActivity {
	private final MailListHolder mMailListHolder = new MailListHolder();

	@Override
	protected AbstractMailHeadersFragment<?, ?> createAccessor(MailViewFragment.HeaderInfo<?> opened) {
		// The opened header must be a SearchHeaderInfo; any other kind fails this cast with
		// ClassCastException.
		return ReadSearchMailsAccessorFragment.newInstance(((SearchHeaderInfo<?>) opened).getSearch());
	}

	@Override
	protected BaseMailMessagesAdapter<?, ?> createMessagesAdapter() {
		return new SearchMessagesAdapter(this);
	}

	public MailListHolder getMailListHolder() {
		return mMailListHolder;
	}

	/**
	 * An inner class, so each call reads the enclosing activity's adapters manager at that moment
	 * instead of holding a provider.
	 */
	public class MailListHolder {
		public AdapterProvider<BaseMailMessagesAdapter<?, ?>> getAdapterProvider() {
			return getAdaptersManager().getMailsAdapterProvider();
		}
	}
}
