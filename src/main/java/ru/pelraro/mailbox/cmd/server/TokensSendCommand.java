package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Has the server send a new SMS code for a step to the phone. The extra is the account's request
 * data, or for a phone change the key the checked old phone gave.
 */
public class TokensSendCommand extends ServerCommand<TokensSendCommand.Params, AccountActionResult> {

	public enum Target {
		DELETE_ACCOUNT, CHECK_PHONE, CHANGE_PHONE
	}

	public TokensSendCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "tokens_send";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		Params params = getParams();
		return new JSONObject().put("phone", params.mPhone).put("target", params.mTarget.name()).putOpt("extra", params.mExtra);
	}

	@Override
	protected AccountActionResult onPostExecuteRequest(NetworkCommand.Response response) {
		return AccountActionResult.from(response);
	}

	public static class Params extends MailboxRequest {
		private final String mPhone;
		private final Target mTarget;
		private final String mExtra;

		public Params(MailboxContext mailboxContext, String phone, Target target, String extra) {
			super(mailboxContext);
			mPhone = phone;
			mTarget = target;
			mExtra = extra;
		}
	}
}
