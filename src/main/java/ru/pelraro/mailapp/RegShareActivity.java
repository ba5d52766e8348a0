package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.RegShareFragment;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The step after registration that asks to tell friends about the app; the intent's extras
 * configure it (see RegShareFragment). Done or Up closes it.
 */
public class RegShareActivity extends BaseMailActivity implements RegShareFragment.ShareCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_share_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onShare() {
		finish();
	}
}
