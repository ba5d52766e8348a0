package ru.pelraro.mailbox.cmd;

import java.io.File;

/**
 * Deletes everything in a directory, keeping the directory; the result tells whether it is empty.
 */
public class ClearDirectoryCommand extends AsyncCommand<File, Boolean> {

	public ClearDirectoryCommand(File directory) {
		super(directory);
	}

	@Override
	protected Boolean onExecute(CommandContext context) {
		boolean cleared = true;
		File[] children = getParams().listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			cleared &= DeleteFilesCommand.delete(children[i]);
		}
		return cleared;
	}
}
