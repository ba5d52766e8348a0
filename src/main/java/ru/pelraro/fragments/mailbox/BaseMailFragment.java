package ru.pelraro.fragments.mailbox;

import android.content.Intent;

import ru.pelraro.ui.RequestCode;

/**
 * A mailbox screen that takes the answers of activities and dialogs in onResult.
 */
public abstract class BaseMailFragment extends BaseMailboxFragment {

	@Override
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onResult(requestCode, resultCode, data);
	}

	public void onResult(RequestCode requestCode, int resultCode, Intent data) {
	}
}
