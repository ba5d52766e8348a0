package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.RequestCode;

/**
 * The base of the app's fragments: activities are started and answer with a RequestCode.
 */
public abstract class BaseFragment extends Fragment {

	public void startActivityForResult(Intent intent, RequestCode requestCode) {
		startActivityForResult(intent, requestCode.ordinal());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RequestCode code = RequestCode.from(requestCode);
		if (code != null) {
			onActivityResult(code, resultCode, data);
		}
	}

	/** The answer of an activity or a dialog started with a RequestCode. */
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
	}
}
