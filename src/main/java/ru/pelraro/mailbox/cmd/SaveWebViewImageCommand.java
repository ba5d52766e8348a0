package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.FileUtils;

/**
 * Saves an image of the message's web view to the destination path; the result is OK with the
 * saved file, or the failure.
 */
public class SaveWebViewImageCommand extends AsyncCommand<SaveWebViewImageCommand.Params, CommandStatus<?>> {

	public SaveWebViewImageCommand(Context context, Params params) {
		super(params);
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		CommandStatus<?> loaded = new LoadImageCommand(getParams().mImage).onExecute(context);
		if (!(loaded instanceof CommandStatus.OK)) {
			return loaded;
		}
		try {
			return new CommandStatus.OK<>(FileUtils.copy(new FileInputStream((File) loaded.getData()), new File(getParams().mDestination)));
		} catch (IOException e) {
			return new CommandStatus.ERROR<>(e);
		}
	}

	public static class Params {
		private final LoadImageCommand.Params mImage;
		private final String mDestination;

		public Params(LoadImageCommand.Params image, String destination) {
			mImage = image;
			mDestination = destination;
		}
	}
}
