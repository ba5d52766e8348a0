package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.pelraro.fragments.mailbox.SafetyVerificationFragment;

/**
 * The sign-up screen, with the safety check when the configuration asks for it.
 */
public class RegistrationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SafetyVerificationFragment()).commit();
		}
	}
}
