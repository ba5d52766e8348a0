/*
 * Builder keeps only failure listeners, and connect() calls each at once with SERVICE_MISSING,
 * unlike Play services, which connects asynchronously and may call onConnected.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient. There are no Play services here, so
 * connect() reports SERVICE_MISSING to the failure listeners.
 */
public class GoogleApiClient {
	private final List<OnConnectionFailedListener> mFailedListeners;

	private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
		mFailedListeners = failedListeners;
	}

	public void connect() {
		for (OnConnectionFailedListener listener : mFailedListeners) {
			listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
		}
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/** A Play services API a client may use. */
	public static class Api {
	}

	public static class Builder {
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mFailedListeners);
		}
	}
}
