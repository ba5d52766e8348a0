package ru.pelraro.mailbox.cmd.server;

import java.io.File;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;

/**
 * Deletes the image file made for an avatar upload.
 */
public class AvatarFileCleanupCommand extends AsyncCommand<String, Boolean> {

	public AvatarFileCleanupCommand(String path) {
		super(path);
	}

	@Override
	protected Boolean onExecute(CommandContext context) {
		return new File(getParams()).delete();
	}
}
