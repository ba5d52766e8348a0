/*
 * Hosts one SearchFragment, built from the QUERY string extra of the launching intent, inside the
 * shared slide-stack layout.
 */
package ru.pelraro.ui;

import android.app.SearchManager;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SearchFragment;
import ru.pelraro.mailbox.MailboxSearch;

/**
 * Searches the mail for the query the intent gives or the user types.
 */
public class SearchActivity extends BaseMailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_stack_activity);
		// Only on a fresh start: after recreation the fragment manager restores the fragment, and
		// adding it again would stack a second one.
		if (savedInstanceState == null) {
			MailboxSearch search = new MailboxSearch(getIntent().getStringExtra(SearchManager.QUERY));
			getSupportFragmentManager().beginTransaction().add(R.id.container, SearchFragment.newInstance(search)).commit();
		}
	}
}
