package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Renames a folder on the server; a folder it no longer has gives
 * MailCommandStatus.ERROR_FOLDER_NOT_EXIST.
 */
public class UpdateFolder extends ServerCommand<UpdateFolder.Params, Void> {

	public UpdateFolder(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "folder_rename";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("folder", getParams().mId).put("name", getParams().mName);
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) {
		return null;
	}

	public static class Params extends MailboxRequest {
		private final long mId;
		private final String mName;

		public Params(MailboxContext mailboxContext, long id, String name) {
			super(mailboxContext);
			mId = id;
			mName = name;
		}
	}
}
