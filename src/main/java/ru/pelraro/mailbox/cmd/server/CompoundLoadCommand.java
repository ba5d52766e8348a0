package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.AsyncCommand;

/**
 * A page of a search: the local search, then the server's.
 */
public class CompoundLoadCommand extends ServerCommandGroup {

	public CompoundLoadCommand(AsyncCommand<?, ?> localCommand, AsyncCommand<?, ?> serverCommand) {
		super(localCommand, serverCommand);
	}
}
