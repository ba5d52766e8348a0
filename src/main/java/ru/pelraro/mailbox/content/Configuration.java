package ru.pelraro.mailbox.content;

import org.json.JSONObject;

/**
 * The app's remote configuration: the flags the server sends, each off when absent.
 */
public class Configuration {
	private final JSONObject mValues;

	public Configuration(JSONObject values) {
		mValues = values;
	}

	public boolean isFirebasePerformanceAvailable() {
		return mValues.optBoolean("firebase_performance_available");
	}

	public boolean isCommonMailAdapterPreferred() {
		return mValues.optBoolean("common_mail_adapter_preferred");
	}

	public boolean isSafetyVerificationEnabled() {
		return mValues.optBoolean("safety_verification_enabled");
	}

	/** Minutes between the polls for new mail; 0 when the server sets none. */
	public int getLocalPushPollingPeriod() {
		return mValues.optInt("local_push_polling_period");
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
