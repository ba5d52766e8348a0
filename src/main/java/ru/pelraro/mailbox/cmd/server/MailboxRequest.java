package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Parameters naming only the account (and folder) a command runs for.
 */
public class MailboxRequest {
	private final MailboxContext mMailboxContext;

	public MailboxRequest(MailboxContext mailboxContext) {
		mMailboxContext = mailboxContext;
	}

	public MailboxContext getMailboxContext() {
		return mMailboxContext;
	}

	public String getLogin() {
		return mMailboxContext.getProfile().getLogin();
	}
}
