package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.ProgressDialog;

/**
 * A spinner that stays while a subclass's work runs; how it ended goes to the target fragment
 * under the target's RequestCode.
 */
public class ProgressDialogFragment extends DialogFragment {

	public void setTarget(Fragment fragment, RequestCode requestCode) {
		setTargetFragment(fragment, requestCode.ordinal());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.progress_wait));
		return dialog;
	}

	/** Closes the dialog and tells the target. */
	protected void finish(int resultCode) {
		Fragment target = getTargetFragment();
		dismissAllowingStateLoss();
		if (target != null) {
			target.onActivityResult(getTargetRequestCode(), resultCode, null);
		}
	}
}
