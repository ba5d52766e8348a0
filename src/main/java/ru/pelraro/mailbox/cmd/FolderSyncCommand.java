package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reloads the folder list after local changes were sent, so that the counters are the server's.
 */
public class FolderSyncCommand extends FoldersLoadCommand {

	public FolderSyncCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
	}
}
