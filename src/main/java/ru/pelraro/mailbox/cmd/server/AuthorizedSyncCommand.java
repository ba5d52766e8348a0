package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs a sync only for an account that holds a server token; without one the result is NO_AUTH and
 * nothing is sent.
 */
public class AuthorizedSyncCommand<S extends SyncMailItemsCommand<?, ?, ?>> extends ServerCommandWrapper {

	public AuthorizedSyncCommand(Context context, MailboxContext mailboxContext, S syncCommand) {
		super(context, mailboxContext, syncCommand);
	}

	@Override
	protected Object onExecute(CommandContext context) {
		if (Authenticator.peekToken(getContext(), getLogin()) == null) {
			return new CommandStatus.NO_AUTH<>(getLogin());
		}
		return super.onExecute(context);
	}
}
