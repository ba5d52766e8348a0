package ru.pelraro.util.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import ru.pelraro.utils.Locator;

/**
 * The notification channels of new mail, one per account (Android 8 and later; nothing before).
 */
public class NotificationChannelsCompat {
	private final Context mContext;

	public NotificationChannelsCompat(Context context) {
		mContext = context;
	}

	public static NotificationChannelsCompat from(Context context) {
		return Locator.from(context).locate(NotificationChannelsCompat.class);
	}

	public static String getNewMessageChannelId(String login) {
		return "new_mail_" + login;
	}

	/** Creates the account's channel, named by the login; an existing one stays as the user set it. */
	public void initNewMessageUserChannel(String login) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getManager().createNotificationChannel(new NotificationChannel(getNewMessageChannelId(login), login,
					NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public void deleteNewMessageUserChannel(String login) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getManager().deleteNotificationChannel(getNewMessageChannelId(login));
		}
	}

	private NotificationManager getManager() {
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
