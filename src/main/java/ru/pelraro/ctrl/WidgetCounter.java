package ru.pelraro.ctrl;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * The unread count the app's home-screen widgets show: kept in the default preferences, and the
 * widgets of the app are told to update when it changes.
 */
public final class WidgetCounter {
	public static final String PREF_UNREAD_COUNT = "widget_unread_count";

	private WidgetCounter() {
	}

	public static void update(Context context, int unreadCount) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_UNREAD_COUNT, unreadCount).apply();
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
	}

	public static void clear(Context context) {
		update(context, 0);
	}
}
