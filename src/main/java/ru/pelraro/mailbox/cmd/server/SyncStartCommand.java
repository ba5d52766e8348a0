package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Tells the server that the account's sync of account data begins ("sync_start").
 */
public class SyncStartCommand extends ServerCommand<MailboxRequest, PostResult> {

	public SyncStartCommand(Context context, MailboxContext mailboxContext) {
		super(context, new MailboxRequest(mailboxContext));
	}

	@Override
	protected String getMethod() {
		return "sync_start";
	}

	@Override
	protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
		return new PostResult();
	}
}
