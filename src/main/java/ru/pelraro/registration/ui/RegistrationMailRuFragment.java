package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.BaseFragment;

/**
 * The sign-up screen; the form itself is not part of the app yet, only its title.
 */
public class RegistrationMailRuFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView title = new TextView(getContext());
		title.setText(R.string.registration_title);
		return title;
	}
}
