/*
 * Hands the account, authority and extras to ContentResolver.requestSync, which only asks the
 * system to schedule a sync. The command returns null at once and does not wait for the sync to
 * run.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;

/**
 * Asks Android's sync framework to sync the account's authority.
 */
public class RequestSyncCommand extends AsyncCommand<RequestSyncCommand.Params, Void> {

	public RequestSyncCommand(Context context, Params params) {
		super(params);
	}

	@Override
	protected Void onExecute(CommandContext context) {
		// The result does not report whether the sync ran or succeeded.
		ContentResolver.requestSync(getParams().mAccount, getParams().mAuthority, getParams().mExtras);
		return null;
	}

	public static class Params {
		private final Account mAccount;
		private final String mAuthority;
		private final Bundle mExtras;

		public Params(Account account, String authority, Bundle extras) {
			mAccount = account;
			mAuthority = authority;
			mExtras = extras;
		}
	}
}
