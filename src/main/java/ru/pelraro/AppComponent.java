/*
 * Keeps one parsed Configuration in memory and its JSON text in the default preferences under one
 * key. getConfiguration builds the in-memory copy from the stored text on first use, and
 * setConfiguration writes the text and replaces the copy. Both lock the instance, so the text and
 * the copy change together.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.utils.Locator;

/**
 * Holds the app's current configuration, kept in the default preferences so that it outlives
 * the process until the next one is loaded.
 */
public class AppComponent {
	private static final String PREF_CONFIGURATION = "app_configuration";
	private final SharedPreferences mPreferences;
	private Configuration mConfiguration;

	public AppComponent(Context context) {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static AppComponent from(Context context) {
		return Locator.from(context).locate(AppComponent.class);
	}

	public synchronized Configuration getConfiguration() {
		if (mConfiguration == null) {
			JSONObject values;
			try {
				// A missing key reads as "{}", and text that does not parse falls back to an empty
				// object, so an empty Configuration is built and no exception escapes.
				values = new JSONObject(mPreferences.getString(PREF_CONFIGURATION, "{}"));
			} catch (JSONException e) {
				values = new JSONObject();
			}
			mConfiguration = new Configuration(values);
		}
		return mConfiguration;
	}

	public synchronized void setConfiguration(JSONObject values) {
		// apply() writes to disk in the background, but the in-memory copy is replaced at once, so
		// the next read sees the new values.
		mPreferences.edit().putString(PREF_CONFIGURATION, values.toString()).apply();
		mConfiguration = new Configuration(values);
	}
}
