package com.google.android.gms.safetynet;

/**
 * Stand-in for Google Play services' SafetyNetApi: the reCAPTCHA answer.
 */
public interface SafetyNetApi {

	class RecaptchaTokenResponse {
		private final String mToken;

		RecaptchaTokenResponse(String token) {
			mToken = token;
		}

		public String getTokenResult() {
			return mToken;
		}
	}
}
