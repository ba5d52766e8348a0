package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs a profile edit bound to the account's mailbox; its status is the edit's.
 */
public class EditUserDataCommand extends CommandGroup {

	public EditUserDataCommand(Context context, MailboxContext mailboxContext, UserEditCommand command) {
		super(context, mailboxContext);
		addCommand(command);
	}
}
