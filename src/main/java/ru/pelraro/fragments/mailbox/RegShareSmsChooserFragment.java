package ru.pelraro.fragments.mailbox;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.my.mail.R;

/**
 * Invites friends to the app by SMS: the phone numbers in the device's contacts to choose from.
 */
public class RegShareSmsChooserFragment extends RegShareEmailChooserFragment {

	@Override
	protected Uri getKindUri() {
		return Phone.CONTENT_URI;
	}

	@Override
	protected String getKindColumn() {
		return Phone.NUMBER;
	}

	@Override
	protected String getChannel() {
		return "sms";
	}

	@Override
	protected String getHeaderLabel() {
		String label = getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_fragment_label_key));
		return label != null ? label : getString(R.string.reg_share_sms_label);
	}
}
