package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' Auth (play-services-auth, not on Maven Central): only the
 * members the app calls. Sign-in services are not rebuilt: no request gets an answer.
 */
public final class Auth {
	public static final GoogleApiClient.Api CREDENTIALS_API = new GoogleApiClient.Api();
	public static final Credentials CredentialsApi = new Credentials();

	private Auth() {
	}

	/** The credentials requests; each stays pending. */
	public static class Credentials {
		public PendingResult save(GoogleApiClient client, Credential credential) {
			return new PendingResult();
		}

		public PendingResult disableAutoSignIn(GoogleApiClient client) {
			return new PendingResult();
		}
	}

	public static class PendingResult {
		public void setResultCallback(ResultCallback<? super Status> callback) {
		}
	}
}
