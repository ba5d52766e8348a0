package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Runs a command whose result is plain data and answers it as a status: OK with the data, ERROR
 * when there is none; a status is passed on as it is.
 */
public class CommandStatusWrapper extends CommandGroup {

	public CommandStatusWrapper(AsyncCommand<?, ?> command) {
		addCommand(command);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		setResult(result == null ? new CommandStatus.ERROR<>() : result instanceof CommandStatus ? result : new CommandStatus.OK<>(result));
		return result;
	}
}
