package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.StringRes;

import ru.pelraro.ctrl.dialogs.FolderSelectDialog;

/**
 * The dialog picking one of an account's folders.
 */
public class FoldersDialog extends FolderSelectDialog {

	/** flags: none are defined, 0 lists every folder. */
	public static FolderSelectDialog newInstance(String account, @StringRes int title, int flags) {
		FolderSelectDialog dialog = new FoldersDialog();
		Bundle args = new Bundle();
		args.putString("account_name", account);
		args.putInt("title", title);
		dialog.setArguments(args);
		return dialog;
	}
}
