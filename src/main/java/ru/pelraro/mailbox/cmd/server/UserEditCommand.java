package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Changes fields of the account's profile on the server; UserEditCommandBuilder makes it.
 */
public class UserEditCommand extends ServerCommand<UserEditCommand.Params, Void> {

	UserEditCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "user_edit";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("fields", getParams().mFields);
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) {
		return null;
	}

	static class Params extends MailboxRequest {
		private final JSONObject mFields;

		Params(MailboxContext mailboxContext, JSONObject fields) {
			super(mailboxContext);
			mFields = fields;
		}
	}
}
