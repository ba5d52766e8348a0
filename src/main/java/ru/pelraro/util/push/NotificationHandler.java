package ru.pelraro.util.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.utils.Locator;

/**
 * Posts and clears the notices of an account: a new-mail notice has the login as tag and the hash
 * of the message id as id (DeletePushCmd cancels it by that key), and names its thread in its
 * extras; the error notice has the login as tag and ERROR_ID.
 */
public class NotificationHandler {
	private static final int ERROR_ID = 0;
	private static final String EXTRA_THREAD = "new_mail_thread";
	private final Context mContext;

	public NotificationHandler(Context context) {
		mContext = context;
	}

	public static NotificationHandler from(Context context) {
		return Locator.from(context).locate(NotificationHandler.class);
	}

	/** The notice of a new message, on the account's channel: the sender over the subject. */
	public void notifyNewMessage(String login, MailMessage message) {
		NotificationChannelsCompat.from(mContext).initNewMessageUserChannel(login);
		Bundle extras = new Bundle();
		extras.putString(EXTRA_THREAD, message.getMailThreadId());
		Notification notification = new NotificationCompat.Builder(mContext, NotificationChannelsCompat.getNewMessageChannelId(login))
				.setSmallIcon(android.R.drawable.sym_action_email)
				.setContentTitle(message.getFrom())
				.setContentText(message.getSubject())
				.setWhen(message.getDate())
				.setAutoCancel(true)
				.addExtras(extras)
				.build();
		getManager().notify(login, message.getId().hashCode(), notification);
	}

	public void clearErrorNotification(String login) {
		getManager().cancel(login, ERROR_ID);
	}

	/**
	 * Clears the account's new-mail notices, or those of the thread. Before Android 6 the shown
	 * notices cannot be read, so every notice of the app goes.
	 */
	public void clearNotification(ClearNotificationParams params) {
		NotificationManager manager = getManager();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			manager.cancelAll();
			return;
		}
		for (StatusBarNotification shown : manager.getActiveNotifications()) {
			Bundle extras = shown.getNotification().extras;
			if (params.getLogin().equals(shown.getTag()) && extras.containsKey(EXTRA_THREAD)
					&& (params.getThreadId() == null || params.getThreadId().equals(extras.getString(EXTRA_THREAD)))) {
				manager.cancel(shown.getTag(), shown.getId());
			}
		}
	}

	private NotificationManager getManager() {
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
