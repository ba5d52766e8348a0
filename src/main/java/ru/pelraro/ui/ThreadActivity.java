/*
 * Shows the messages of one thread by hosting a ThreadMessagesFragment built from the thread
 * parcelled into the EXTRA_THREAD intent extra.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.ThreadMessagesFragment;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The messages of one thread.
 */
public class ThreadActivity extends BaseMailActivity {
	public static final String EXTRA_THREAD = "mail_thread_representation";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_stack_activity);
		// Only on first creation; on recreation the fragment manager restores the fragment, and
		// adding another would duplicate it.
		if (savedInstanceState == null) {
			MailThreadRepresentation thread = getIntent().getParcelableExtra(EXTRA_THREAD);
			getSupportFragmentManager().beginTransaction().add(R.id.container, ThreadMessagesFragment.newInstance(thread)).commit();
		}
	}
}
