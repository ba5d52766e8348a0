package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ui.BaseMailActivity;

/**
 * Chooses contacts to invite: the "extra_content_view" layout holds the email or the SMS chooser,
 * "msg_type" names the invitation's template.
 */
public class RegShareEmailActivity extends BaseMailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getIntent().getIntExtra("extra_content_view", R.layout.reg_share_email_chooser_activity));
	}
}
