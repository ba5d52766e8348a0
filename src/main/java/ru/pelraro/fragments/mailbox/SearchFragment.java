/*
 * Search results screen. The MailboxSearch in the arguments is read by createController to build a
 * SearchController, and by onViewCreated to fill the query field. Submitting the field writes a
 * new MailboxSearch into the same arguments and then attaches a new controller, so the controller
 * always gets the latest query.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.SearchController;

/**
 * The messages a search finds; the query is typed in the toolbar and a new one searches again.
 * A found message opens in the search's reader.
 */
public class SearchFragment extends BaseMessagesFragment {
	private static final String ARG_SEARCH = "extra_mailbox_search";

	public static SearchFragment newInstance(MailboxSearch search) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_SEARCH, search);
		SearchFragment fragment = new SearchFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment for list events in onCreate, before onViewCreated sets up the
		// list.
		getListListeners().add(this);
	}

	@NonNull
	@Override
	public AdapterFactory createAdapterFactory() {
		return new AdapterFactory();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.mail_list_fragment;
	}

	@Override
	protected BaseMessagesController<?, ?, ?> createController() {
		return new SearchController(this, getListOwner(), new HeadersCallback<MailMessage>(), this,
				(MailboxSearch) getArguments().getSerializable(ARG_SEARCH), new MailItemActionsHandler(this), this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initToolbar();
		initList();
		// An empty title, because the query field in the toolbar takes its place.
		setActionBarTitle("");
		EditText query = (EditText) view.findViewById(R.id.search_query);
		query.setVisibility(View.VISIBLE);
		query.setText(((MailboxSearch) getArguments().getSerializable(ARG_SEARCH)).getQuery());
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action replaces the stored search, since actionId is not checked. The
				// arguments then keep the latest query if the fragment is recreated.
				getArguments().putSerializable(ARG_SEARCH, new MailboxSearch(v.getText().toString()));
				// createController reads ARG_SEARCH, so it has to run after the put above.
				attachController(createController());
				return true;
			}
		});
	}
}
