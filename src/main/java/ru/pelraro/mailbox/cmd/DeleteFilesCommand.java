package ru.pelraro.mailbox.cmd;

import java.io.File;
import java.util.List;

/**
 * Deletes the files, directories with all they hold; the result tells whether all are gone.
 */
public class DeleteFilesCommand extends AsyncCommand<List<File>, Boolean> {

	public DeleteFilesCommand(List<File> files) {
		super(files);
	}

	@Override
	protected Boolean onExecute(CommandContext context) {
		boolean deleted = true;
		for (File file : getParams()) {
			deleted &= delete(file);
		}
		return deleted;
	}

	/** Deletes the file or directory with its content; true when it is gone. */
	static boolean delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		return file.delete() || !file.exists();
	}
}
