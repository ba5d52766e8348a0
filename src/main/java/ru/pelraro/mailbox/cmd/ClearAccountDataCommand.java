package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.database.ClearUserProfileDataCommand;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationChannelsCompat;
import ru.pelraro.util.push.NotificationHandler;

/**
 * Clears what a logout cut short leaves of an account besides its mail: its notices and
 * notification channel, its default signature, its entry in the account manager (a server logout
 * made before keeps its token) and its personal data in the database.
 */
public class ClearAccountDataCommand extends CommandGroup {
	private final Params mParams;

	public ClearAccountDataCommand(Params params) {
		mParams = params;
		addCommand(new ClearUserProfileDataCommand(params.mContext, params.mLogin));
	}

	@Override
	protected Object onExecute(CommandContext context) {
		Context appContext = mParams.mContext;
		String login = mParams.mLogin;
		NotificationHandler notifications = NotificationHandler.from(appContext);
		notifications.clearErrorNotification(login);
		notifications.clearNotification(new ClearNotificationParams.Builder(login).build());
		NotificationChannelsCompat.from(appContext).deleteNewMessageUserChannel(login);
		BaseSettingsActivity.removeDefaultSignature(appContext, login);
		Authenticator.getAccountManager(appContext).removeAccount(new Account(login, Authenticator.ACCOUNT_TYPE), null, null);
		return super.onExecute(context);
	}

	public static class Params {
		private final Context mContext;
		private final String mLogin;

		public Params(Context context, String login) {
			mContext = context;
			mLogin = login;
		}
	}
}
