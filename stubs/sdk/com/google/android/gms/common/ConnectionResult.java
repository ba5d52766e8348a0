package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: why a client did not connect.
 */
public class ConnectionResult {
	public static final int SERVICE_MISSING = 1;
	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
