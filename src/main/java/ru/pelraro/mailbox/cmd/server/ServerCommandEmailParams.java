package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Parameters of a server command that needs only the account's address.
 */
public class ServerCommandEmailParams extends MailboxRequest {

	public ServerCommandEmailParams(MailboxContext mailboxContext) {
		super(mailboxContext);
	}
}
