package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The settings the data layer reads, kept in the default preferences.
 */
public class BaseSettingsActivity {
	public static final String PREF_UNDO_DELAY = "undo_delay";
	public static final String PREF_THREADS_ENABLED = "threads_enabled";
	public static final String PREF_DEFAULT_SIGNATURE = "default_signature_";
	private static final long DEFAULT_UNDO_DELAY_MS = 4000L;

	/** How long, in milliseconds, a change can still be undone before the sync sends it. */
	public static long getUndoDelay(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_UNDO_DELAY, DEFAULT_UNDO_DELAY_MS);
	}

	/** Whether mail lists show threads instead of single messages. */
	public static boolean isThreadsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_THREADS_ENABLED, true);
	}

	/** Forgets the default signature of the account. */
	public static void removeDefaultSignature(Context context, String login) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_DEFAULT_SIGNATURE + login).apply();
	}
}
