package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Google Play services' SafetyNetClient. The reCAPTCHA check is not rebuilt: it
 * passes at once with a random token.
 */
public class SafetyNetClient {

	SafetyNetClient() {
	}

	public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
		return new Task<>(new SafetyNetApi.RecaptchaTokenResponse(UUID.randomUUID().toString()));
	}
}
