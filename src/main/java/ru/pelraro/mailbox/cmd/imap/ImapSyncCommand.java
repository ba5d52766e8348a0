package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server to collect the account's external IMAP mailboxes now ("imap_sync"); the answer
 * is IMAP_ACTIVATION_NOT_READY while a newly added one is not yet active.
 */
public class ImapSyncCommand extends ServerCommand<MailboxRequest, PostResult> {

	public ImapSyncCommand(Context context, MailboxContext mailboxContext) {
		super(context, new MailboxRequest(mailboxContext));
	}

	@Override
	protected String getMethod() {
		return "imap_sync";
	}

	@Override
	protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
		return new PostResult();
	}
}
