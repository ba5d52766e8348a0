package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Starts moving the account to a new phone: with the key that confirming the old phone gave, the
 * server sends an SMS code to the new one for ChangePhoneConfirmCommand.
 */
public class ChangePhoneCommand extends ServerCommand<ChangePhoneCommand.Params, AccountActionResult> {

	public ChangePhoneCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "phone_change";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("phone", getParams().mPhone).put("key", getParams().mKey);
	}

	@Override
	protected AccountActionResult onPostExecuteRequest(NetworkCommand.Response response) {
		return AccountActionResult.from(response);
	}

	public static class Params extends MailboxRequest {
		private final String mPhone;
		private final String mKey;

		public Params(MailboxContext mailboxContext, String phone, String key) {
			super(mailboxContext);
			mPhone = phone;
			mKey = key;
		}
	}
}
