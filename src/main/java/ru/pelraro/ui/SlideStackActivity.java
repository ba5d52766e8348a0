package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailListFragment;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The launcher: the current folder's mail list. It also opens the folder of a meta thread.
 */
public class SlideStackActivity extends BaseMailActivity {
	private static final String EXTRA_META_THREAD_FOLDER = "extra_meta_thread_folder";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_stack_activity);
		if (savedInstanceState == null) {
			openFolder(getIntent());
			getSupportFragmentManager().beginTransaction().add(R.id.container, new MailListFragment()).commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openFolder(intent);
	}

	private void openFolder(Intent intent) {
		if (intent.hasExtra(EXTRA_META_THREAD_FOLDER)) {
			CommonDataManager.from(this).setFolderId(intent.getLongExtra(EXTRA_META_THREAD_FOLDER, 0));
		}
	}
}
