package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reports an error with its details to the log. Its OK never becomes the result of a group that
 * has already failed.
 */
@LogConfig(logTag = "ReportError")
public class ReportErrorCommand extends AsyncCommand<ReportErrorCommand.Params, CommandStatus<?>> {
	private static final Log LOG = Log.getLog(ReportErrorCommand.class);

	public ReportErrorCommand(Context context, Params params) {
		super(params);
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		Params params = getParams();
		LOG.e(params.mErrorId + ": " + params.mMessage + " " + params.mDetails);
		return new CommandStatus.OK<>(params.mErrorId);
	}

	public static class Params {
		private final String mErrorId;
		private final String mMessage;
		private final Map<String, String> mDetails;

		public Params(String errorId, String message, Map<String, String> details) {
			mErrorId = errorId;
			mMessage = message;
			mDetails = details;
		}
	}
}
