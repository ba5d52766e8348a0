/*
 * Moves a downloaded attachment from its directory to the destination file. Renaming is tried
 * first, with copying as a fallback.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.Log;

/**
 * Moves a downloaded attachment to its destination file; the result is the moved file, null when
 * the move failed.
 */
public class MoveAttachCommand extends AsyncCommand<MoveAttachCommand.Params, File> {
	private static final Log LOG = Log.getLog(MoveAttachCommand.class);

	public MoveAttachCommand(Context context, Params params) {
		super(params);
	}

	@Override
	protected File onExecute(CommandContext context) {
		File source = new File(getParams().mDirPath, getParams().mFileName);
		File dest = getParams().mDest;
		try {
			// A rename can fail, for example across file systems; the file is then copied and the
			// source deleted.
			if (!source.renameTo(dest)) {
				FileUtils.copy(new FileInputStream(source), dest);
				source.delete();
			}
			// The destination is returned whichever way the move succeeded.
			return dest;
		} catch (IOException e) {
			LOG.w("Cannot move " + source, e);
			// Any IOException from opening or copying ends as a null result after a warning.
			return null;
		}
	}

	public static class Params {
		private final String mFileName;
		private final String mDirPath;
		private final File mDest;

		public Params(String fileName, String dirPath, File dest) {
			mFileName = fileName;
			mDirPath = dirPath;
			mDest = dest;
		}
	}
}
