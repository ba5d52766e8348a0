/*
 * Sends the phone as the "phone" field of the "phone_operator" request, takes the answer's
 * "operator", stores it on the device account named by the login and the app's account type, and
 * returns it.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server for the operator of the account's verified phone and keeps it with the account
 * in the AccountManager, under KEY_OPERATOR.
 */
public class GetUserVerifiedPhoneOperator extends ServerCommand<GetUserVerifiedPhoneOperator.Params, String> {
	public static final String KEY_OPERATOR = "verified_phone_operator";

	public GetUserVerifiedPhoneOperator(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "phone_operator";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("phone", getParams().mPhone);
	}

	@Override
	protected String onPostExecuteRequest(NetworkCommand.Response response) {
		String operator = response.getBody().optString("operator", null);
		// The store happens before returning, so the value is on the account even when the caller
		// ignores the result; an answer without an operator passes null, which clears
		// KEY_OPERATOR.
		Authenticator.getAccountManager(getContext()).setUserData(new Account(getLogin(), Authenticator.ACCOUNT_TYPE), KEY_OPERATOR, operator);
		return operator;
	}

	public static class Params extends MailboxRequest {
		private final String mPhone;

		public Params(MailboxContext mailboxContext, String phone) {
			super(mailboxContext);
			mPhone = phone;
		}
	}
}
