package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.GetUserDataCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the profile of the context's account, for a caller that stores it itself.
 */
public class RefreshUserDataCommand extends GetUserDataCommand {

	public RefreshUserDataCommand(Context context, MailboxContext mailboxContext) {
		super(context, new ServerCommandEmailParams(mailboxContext));
	}
}
