/*
 * Shows the mail list and acts on two optional intent extras, both at first creation and for each
 * new intent delivered to a running instance. A folder id switches the shared current folder
 * through CommonDataManager. An undo message shows a dialog whose positive button runs the shared
 * undo controller.
 */
package ru.pelraro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.MailListFragment;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The launcher: the current folder's mail list. It also opens the folder of a meta thread and
 * offers to undo what the screen it came back from did.
 */
public class SlideStackActivity extends BaseMailActivity {
	private static final String EXTRA_META_THREAD_FOLDER = "extra_meta_thread_folder";
	private static final String EXTRA_UNDO = "extra_undo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_stack_activity);
		// Skipped on recreation, so a restored activity neither re-applies the folder nor shows
		// the undo dialog again, and the restored list fragment is not duplicated.
		if (savedInstanceState == null) {
			openFolder(getIntent());
			offerUndo(getIntent());
			getSupportFragmentManager().beginTransaction().add(R.id.container, new MailListFragment()).commit();
		}
	}

	/**
	 * The list fragment already exists here, so only the extras are handled; getIntent() still
	 * returns the first intent, since setIntent is not called.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openFolder(intent);
		offerUndo(intent);
	}

	private void openFolder(Intent intent) {
		if (intent.hasExtra(EXTRA_META_THREAD_FOLDER)) {
			// The 0 default is never used, because the extra's presence was checked first.
			CommonDataManager.from(this).setFolderId(intent.getLongExtra(EXTRA_META_THREAD_FOLDER, 0));
		}
	}

	private void offerUndo(Intent intent) {
		String undo = intent.getStringExtra(EXTRA_UNDO);
		if (undo != null) {
			// The dialog's message is the extra's text itself; cancel only dismisses.
			new AlertDialog.Builder(this).setMessage(undo).setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.undo, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonDataManager.from(SlideStackActivity.this).getUndoController().undo(SlideStackActivity.this);
						}
					}).show();
		}
	}
}
