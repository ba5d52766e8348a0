package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes a folder on the server, whose mail goes to Trash; a folder it no longer has gives
 * MailCommandStatus.ERROR_FOLDER_NOT_EXIST.
 */
public class DeleteFolder extends ServerCommand<DeleteFolder.Params, Void> {

	public DeleteFolder(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "folder_delete";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("folder", getParams().mId);
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) {
		return null;
	}

	public static class Params extends MailboxRequest {
		private final long mId;

		public Params(MailboxContext mailboxContext, long id) {
			super(mailboxContext);
			mId = id;
		}
	}
}
