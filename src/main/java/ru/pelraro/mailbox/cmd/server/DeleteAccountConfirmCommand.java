package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Brings the SMS code of a step back to the server; this one confirms deleting the account, the
 * subclasses the phone steps. Too many wrong codes end in MailCommandStatus.ATTEMPTS_EXCEEDED with
 * the number of attempts.
 */
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, R> extends ServerCommand<P, R> {

	public DeleteAccountConfirmCommand(Context context, P params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "account_delete_confirm";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("phone", getParams().mPhone).put("code", getParams().mCode);
	}

	@Override
	protected CommandStatus<?> onErrorStatus(String status, NetworkCommand.Response response) {
		if ("ATTEMPTS_EXCEEDED".equals(status)) {
			return new MailCommandStatus.ATTEMPTS_EXCEEDED(response.getBody().optInt("attempts"));
		}
		return super.onErrorStatus(status, response);
	}

	public static class Params extends MailboxRequest {
		final String mPhone;
		final String mCode;

		public Params(MailboxContext mailboxContext, String phone, String code) {
			super(mailboxContext);
			mPhone = phone;
			mCode = code;
		}
	}
}
