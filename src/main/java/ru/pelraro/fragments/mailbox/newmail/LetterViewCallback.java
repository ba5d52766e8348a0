package ru.pelraro.fragments.mailbox.newmail;

import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.Permission;

/**
 * What a recipient field asks of its screen: when the user starts on the input, the permission to
 * read the contacts for suggestions is asked for unless it is granted. The answer goes to the
 * fragment's onRequestPermissionsResult.
 */
public class LetterViewCallback {
	private final Fragment mFragment;

	public LetterViewCallback(Fragment fragment) {
		mFragment = fragment;
	}

	public void onInputFocused() {
		if (mFragment.isAdded() && Permission.READ_CONTACTS.shouldBeRequested(mFragment.getActivity())) {
			mFragment.requestPermissions(new String[]{Permission.READ_CONTACTS.getName()}, 0);
		}
	}
}
