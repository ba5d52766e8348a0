/*
 * Starts loading the account's folders while the dialog is built and fills the adapter as they
 * arrive, so the list shows once they load. Folders and their names are appended in the same
 * order, so a clicked position indexes the matching folder. A load error closes the dialog.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;

/**
 * Lists the folders of an account (argument "account_name") under a title (argument "title") to
 * pick one; the pick goes to the target fragment as RESULT_OK with "folder_id" and "folder_name".
 */
public class FolderSelectDialog extends DialogFragment implements DataManager.LoadFoldersListener {
	private final List<MailBoxFolder> mFolders = new ArrayList<>();
	private ArrayAdapter<String> mAdapter;

	public void setTarget(Fragment fragment, RequestCode requestCode) {
		// The enum's ordinal becomes the request code, so the target maps it back through
		// RequestCode.
		setTargetFragment(fragment, requestCode.ordinal());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		CommonDataManager.from(getActivity()).loadFolders(getArguments().getString("account_name"), new DataManager.Callback<DataManager.LoadFoldersListener>() {
			@Override
			public void handle(DataManager.Call<DataManager.LoadFoldersListener> call) {
				// Answers that come after the fragment is detached are dropped.
				if (isAdded()) {
					call.call(FolderSelectDialog.this);
				}
			}
		});
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt("title"))
				.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Fragment target = getTargetFragment();
						// With no target set, a click sends nothing, and the AlertDialog list
						// still closes on the click.
						if (target != null) {
							MailBoxFolder folder = mFolders.get(which);
							target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
									new Intent().putExtra("folder_id", folder.getId()).putExtra("folder_name", folder.getName()));
						}
					}
				}).create();
	}

	@Override
	public void onSuccess(List<MailBoxFolder> folders) {
		// Folders are appended, never replaced, so a second success would list them twice.
		mFolders.addAll(folders);
		for (MailBoxFolder folder : folders) {
			mAdapter.add(folder.getName());
		}
	}

	@Override
	public void onError() {
		dismissAllowingStateLoss();
	}
}
