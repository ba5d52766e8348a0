package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Tells the server that a round of local changes has been sent ("sync_end").
 */
public class SyncEndCommand extends ServerCommand<MailboxRequest, PostResult> {

	public SyncEndCommand(Context context, MailboxContext mailboxContext) {
		super(context, new MailboxRequest(mailboxContext));
	}

	@Override
	protected String getMethod() {
		return "sync_end";
	}

	@Override
	protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
		return new PostResult();
	}
}
