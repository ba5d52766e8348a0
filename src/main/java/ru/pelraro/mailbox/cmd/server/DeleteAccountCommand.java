package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server to delete the account: it sends an SMS code to the verified phone, which
 * DeleteAccountConfirmCommand then brings back.
 */
public class DeleteAccountCommand extends ServerCommand<DeleteAccountCommand.Params, AccountActionResult> {

	public DeleteAccountCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "account_delete";
	}

	@Override
	protected AccountActionResult onPostExecuteRequest(NetworkCommand.Response response) {
		return AccountActionResult.from(response);
	}

	public static class Params extends MailboxRequest {
		public Params(MailboxContext mailboxContext) {
			super(mailboxContext);
		}
	}
}
