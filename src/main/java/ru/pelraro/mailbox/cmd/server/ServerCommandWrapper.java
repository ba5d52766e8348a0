package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs one server command for a mailbox; its status is the wrapper's result.
 */
public class ServerCommandWrapper extends CommandGroup {
	private final AsyncCommand<?, ?> mWrappedCommand;

	public ServerCommandWrapper(Context context, MailboxContext mailboxContext, AsyncCommand<?, ?> command) {
		super(context, mailboxContext);
		mWrappedCommand = command;
		addCommand(command);
	}

	public AsyncCommand<?, ?> getWrappedCommand() {
		return mWrappedCommand;
	}
}
