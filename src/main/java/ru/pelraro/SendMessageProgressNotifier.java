package ru.pelraro;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.my.mail.R;

import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.util.push.NotificationChannelsCompat;

/**
 * Shows how the sending of an account's queued messages goes, in one notice per account (tag:
 * the login): ongoing while sending, a failure notice when it failed; gone once all is sent or the
 * account logs out.
 */
public class SendMessageProgressNotifier {
	private static final int ID = -1;
	private final Context mContext;

	public SendMessageProgressNotifier(Context context) {
		mContext = context;
	}

	public void notifyProgress(SendMessageProgressDetachableStatus status) {
		String login = status.getMessageAccount();
		NotificationType type = status.getCurrentOperationStatus();
		NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
		if (type == NotificationType.SENT || type == NotificationType.LOGOUT) {
			manager.cancel(login, ID);
			return;
		}
		NotificationChannelsCompat.from(mContext).initNewMessageUserChannel(login);
		manager.notify(login, ID, new NotificationCompat.Builder(mContext, NotificationChannelsCompat.getNewMessageChannelId(login))
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle(mContext.getString(type == NotificationType.SENDING ? R.string.sending : R.string.operation_unsuccess))
				.setContentText(login)
				.setOngoing(type == NotificationType.SENDING)
				.build());
	}
}
