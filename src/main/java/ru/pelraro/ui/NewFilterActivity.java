package ru.pelraro.ui;

import android.os.Bundle;

import ru.pelraro.fragments.mailbox.NewFilterFragment;

/**
 * Creates a mail filter; the intent names the account ("account_name") and may hold sender
 * addresses to start with ("from_emails").
 */
public class NewFilterActivity extends BaseMailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, NewFilterFragment.newInstance(
					getIntent().getStringExtra("account_name"), getIntent().getStringArrayExtra("from_emails"))).commit();
		}
	}
}
