package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server for short replies that suit a message. The OK data is the list of reply texts.
 */
public class SmartReplyRequest extends ServerCommand<SmartReplyRequest.Params, List<String>> {

	public SmartReplyRequest(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "smart_reply";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("id", getParams().mMailId);
	}

	@Override
	protected List<String> onPostExecuteRequest(NetworkCommand.Response response) {
		List<String> replies = new ArrayList<>();
		JSONArray array = response.getBody().optJSONArray("replies");
		for (int i = 0; array != null && i < array.length(); i++) {
			replies.add(array.optString(i));
		}
		return replies;
	}

	public static class Params extends MailboxRequest {
		private final String mMailId;

		public Params(MailboxContext mailboxContext, String mailId) {
			super(mailboxContext);
			mMailId = mailId;
		}
	}
}
