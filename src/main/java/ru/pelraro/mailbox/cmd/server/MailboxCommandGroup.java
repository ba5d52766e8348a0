package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The base of groups that work on one mailbox's content.
 */
public class MailboxCommandGroup extends CommandGroup {

	public MailboxCommandGroup(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
	}
}
