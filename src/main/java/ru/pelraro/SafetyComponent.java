package ru.pelraro;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

import ru.pelraro.utils.Locator;

/**
 * The check at registration that a person, not a bot, signs up: the reCAPTCHA service of Play
 * services gives a token once the check passes, which goes with the registration request.
 */
public class SafetyComponent {
	private static final String SITE_KEY = "mail-registration";
	private volatile String mToken;

	public SafetyComponent(Context context) {
	}

	public static SafetyComponent from(Context context) {
		return Locator.from(context).locate(SafetyComponent.class);
	}

	public void startVerification(Context context) {
		mToken = null;
		SafetyNet.getClient(context).verifyWithRecaptcha(SITE_KEY)
				.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
					@Override
					public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
						mToken = response.getTokenResult();
					}
				});
	}

	/** The token of the passed check; null until a check has passed. */
	public String getToken() {
		return mToken;
	}
}
