/*
 * Sends the ids of the given messages under "messages" to the server method the caller names,
 * together with the name-value pairs that follow; the answer body is not read.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a change of messages to the server: the method, the message ids as "messages" and the
 * given name-value pairs (such as "unread", true).
 */
public class MessagesChangeRequest extends ServerCommand<MailboxRequest, PostResult> {
	private final String mMethod;
	private final List<String> mIds = new ArrayList<>();
	private final Object[] mValues;

	public MessagesChangeRequest(Context context, MailboxContext mailboxContext, String method, List<MailMessage> messages, Object... nameValues) {
		super(context, new MailboxRequest(mailboxContext));
		mMethod = method;
		for (MailMessage message : messages) {
			mIds.add(message.getId());
		}
		mValues = nameValues;
	}

	@Override
	protected String getMethod() {
		return mMethod;
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		JSONObject params = new JSONObject().put("messages", MailJson.ids(mIds));
		// Values are read in pairs: ("unread", true, "flagged") sends only unread, because a
		// trailing name without a value is skipped. A name that is not a String fails the cast,
		// and ServerCommand turns that into ERROR.
		for (int i = 0; i + 1 < mValues.length; i += 2) {
			params.put((String) mValues[i], mValues[i + 1]);
		}
		return params;
	}

	@Override
	protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
		return new PostResult();
	}
}
