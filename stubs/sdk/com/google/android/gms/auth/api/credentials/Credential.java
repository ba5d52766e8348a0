package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in for Google Play services' Credential (sign-in is not rebuilt: nothing reads it).
 */
public class Credential {

	public static class Builder {
		public Builder(String id) {
		}

		public Builder setPassword(String password) {
			return this;
		}

		public Credential build() {
			return new Credential();
		}
	}
}
