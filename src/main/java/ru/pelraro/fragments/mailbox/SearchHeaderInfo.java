/*
 * Header info for a found message that also carries its MailboxSearch. getViewActivityIntent keeps
 * the base intent and its extra, and only switches the target class to ReadSearchActivity after
 * setFromSearchActivity(true).
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.ReadSearchActivity;

/**
 * A message found by a search; opened from the search screen, the reader pages through the
 * search's results.
 */
public class SearchHeaderInfo<T> extends MailViewFragment.HeaderInfo<T> {
	private static final long serialVersionUID = 1L;

	private final MailboxSearch mSearch;
	/**
	 * Not final and false by default, so an info where it was never set opens in the base reader.
	 */
	private boolean mFromSearchActivity;

	public SearchHeaderInfo(MailMessage message, MailboxSearch search) {
		super(message.getId(), message.getFolderId(), message.getFrom(), message.getTransactionCategory());
		mSearch = search;
	}

	public void setFromSearchActivity(boolean fromSearchActivity) {
		mFromSearchActivity = fromSearchActivity;
	}

	public MailboxSearch getSearch() {
		return mSearch;
	}

	@Override
	public Intent getViewActivityIntent(Context context) {
		return mFromSearchActivity ? super.getViewActivityIntent(context).setClass(context, ReadSearchActivity.class)
				: super.getViewActivityIntent(context);
	}
}
