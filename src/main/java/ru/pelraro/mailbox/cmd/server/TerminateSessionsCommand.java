package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Ends every session of the account on the server, this device's too.
 */
public class TerminateSessionsCommand extends ServerCommand<TerminateSessionsCommand.Params, Void> {

	public TerminateSessionsCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "sessions_terminate";
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) {
		return null;
	}

	public static class Params extends MailboxRequest {
		public Params(MailboxContext mailboxContext) {
			super(mailboxContext);
		}
	}
}
