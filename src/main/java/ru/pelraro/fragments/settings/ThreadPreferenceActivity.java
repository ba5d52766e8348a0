package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The threads setting: the app-wide one, and each account's, which the account's thread helper
 * sets and which falls back to the app-wide one.
 */
public class ThreadPreferenceActivity extends BaseSettingsActivity {

	public static String getAccountKey(String account) {
		return PREF_THREADS_ENABLED + "_" + account;
	}

	public static boolean isThreadsEnabled(Context context, String account) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getAccountKey(account), isThreadsEnabled(context));
	}
}
