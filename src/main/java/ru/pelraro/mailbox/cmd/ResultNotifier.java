/*
 * Provides result listeners for command groups. The one here logs a warning with the group's class
 * name and final status whenever that status is not OK.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells how groups end.
 */
@LogConfig(logTag = "ResultNotifier")
public final class ResultNotifier {
	private static final Log LOG = Log.getLog(ResultNotifier.class);

	private ResultNotifier() {
	}

	/**
	 * Logs a group that ends without success.
	 */
	public static ResultListener logFailures() {
		return new ResultListener() {
			@Override
			public void onResult(CommandStatus<?> status, CommandGroup group) {
				// A null status also fails this test and is logged.
				if (!(status instanceof CommandStatus.OK)) {
					LOG.w(group.getClass().getSimpleName() + " ended with " + status);
				}
			}
		};
	}

	public interface ResultListener {

		void onResult(CommandStatus<?> status, CommandGroup group);
	}
}
