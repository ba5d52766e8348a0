/*
 * Sends the name as the "name" field of the "folder_create" request and returns the answer's "id"
 * as the new folder's id.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Creates a folder on the server; the result is its id.
 */
public class CreateFolder extends ServerCommand<CreateFolder.Params, Long> {

	public CreateFolder(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "folder_create";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		// A null name leaves the field out, since put with a null value removes the key.
		return new JSONObject().put("name", getParams().mName);
	}

	@Override
	protected Long onPostExecuteRequest(NetworkCommand.Response response) {
		// optLong yields 0 when the answer has no id, so 0 is returned instead of an error.
		return response.getBody().optLong("id");
	}

	public static class Params extends MailboxRequest {
		private final String mName;

		public Params(MailboxContext mailboxContext, String name) {
			super(mailboxContext);
			mName = name;
		}
	}
}
