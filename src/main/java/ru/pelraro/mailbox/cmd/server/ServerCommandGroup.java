package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandGroup;

/**
 * Runs a local command and then a server command: what the database holds shows at once, and the
 * server's answer follows.
 */
public class ServerCommandGroup extends CommandGroup {

	public ServerCommandGroup(AsyncCommand<?, ?> localCommand, AsyncCommand<?, ?> serverCommand) {
		addCommand(localCommand);
		addCommand(serverCommand);
	}
}
