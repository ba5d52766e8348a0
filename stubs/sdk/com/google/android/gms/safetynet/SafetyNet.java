package com.google.android.gms.safetynet;

import android.content.Context;

/**
 * Stand-in for Google Play services' SafetyNet (play-services-safetynet, not on Maven Central):
 * only the members the app calls.
 */
public final class SafetyNet {

	private SafetyNet() {
	}

	public static SafetyNetClient getClient(Context context) {
		return new SafetyNetClient();
	}
}
