package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Has the server send the app's invitation, its message template, from the account to the given
 * addresses ("email") or phone numbers ("sms").
 */
public class ShareAppCommand extends ServerCommand<MailboxRequest, Void> {
	private final String mChannel;
	private final String mTemplate;
	private final List<String> mTo;

	public ShareAppCommand(Context context, MailboxRequest params, String channel, String template, List<String> to) {
		super(context, params);
		mChannel = channel;
		mTemplate = template;
		mTo = to;
	}

	@Override
	protected String getMethod() {
		return "share";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("channel", mChannel).put("template", mTemplate).put("to", new JSONArray(mTo));
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) {
		return null;
	}
}
