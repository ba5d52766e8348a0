/*
 * Base for mail list screens whose refresh callback is RefreshMailHeadersEvent.RefreshCallback,
 * with a nested event that clears push notifications. The event builds ClearNotificationParams for
 * the active login and lets the subclass add its own criteria through appendClearPushParams. It
 * then hands the result to NotificationHandler and completes at once.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

/**
 * A mail list screen whose showing clears the push notifications of what it shows.
 */
public abstract class MailsAbstractFragment extends MailFragment<RefreshMailHeadersEvent.RefreshCallback<?>> {

	/**
	 * Clears the current account's push notifications; the screen narrows them down in
	 * appendClearPushParams.
	 */
	public abstract static class BaseResetPushNotificationsEvent<F extends BaseMailboxFragment> extends FragmentAccessEvent<F, EmptyCallHandler> {
		private static final long serialVersionUID = 1L;

		protected BaseResetPushNotificationsEvent(F owner) {
			super(owner);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			CommonDataManager dataManager = getDataManagerOrThrow();
			// Starts from the active login, so only that account's notifications are targeted
			// before the subclass narrows them further.
			ClearNotificationParams.Builder builder = new ClearNotificationParams.Builder(dataManager.getActiveLogin());
			// Called before build, so whatever the subclass adds is part of the params.
			appendClearPushParams(builder, dataManager, getOwnerOrThrow());
			NotificationHandler.from(dataManager.getApplicationContext()).clearNotification(builder.build());
			// Completes synchronously: no reply is awaited, in line with the EmptyCallHandler
			// below.
			onEventComplete();
		}

		protected abstract void appendClearPushParams(ClearNotificationParams.Builder builder, CommonDataManager dataManager, F owner);

		@NonNull
		@Override
		protected EmptyCallHandler getCallHandler(@NonNull F owner) {
			return new EmptyCallHandler();
		}
	}
}
