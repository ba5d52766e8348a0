package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Ends the account's session on the server. The token is taken when the command is made, since
 * the logout removes the account from the device before the command runs.
 */
public class LogoutCommand extends ServerCommand<MailboxProfile, Void> {
	private final String mToken;

	public LogoutCommand(Context context, MailboxProfile profile) {
		super(context, profile);
		mToken = Authenticator.peekToken(context, profile.getLogin());
	}

	@Override
	protected String getMethod() {
		return "logout";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().putOpt("token", mToken);
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) {
		return null;
	}
}
