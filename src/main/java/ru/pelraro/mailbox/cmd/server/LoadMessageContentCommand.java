/*
 * Sends the message id in the "body" request and builds a MailMessageContent from the answer and
 * its optional "attaches" array. Only the "NO_MSG" error status is mapped here; every other error
 * goes to the inherited handling.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads a message's body from the server ("body"). NO_BODY: the server has the message but not yet
 * its body. NO_MSG: the message is gone; its data is the ServerRequest (message id, account).
 */
public class LoadMessageContentCommand extends ServerCommand<MailboxRequest, MailMessageContent> {
	private final String mMessageId;

	public LoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId) {
		super(context, new MailboxRequest(mailboxContext));
		mMessageId = messageId;
	}

	@Override
	protected String getMethod() {
		return "body";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("id", mMessageId);
	}

	@Override
	protected MailMessageContent onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			JSONObject body = response.getBody();
			// id and folder are required: getString and getLong throw when they are missing, and
			// the catch turns that into a PostExecuteException.
			MailMessageContent content = new MailMessageContent(body.getString("id"), getLogin());
			content.setFolderId(body.getLong("folder"));
			// from, to and subject fall back to an empty string and date to 0, while html, text
			// and linkGroup fall back to null, so an absent part differs from an empty one.
			content.setFrom(body.optString("from"));
			content.setTo(body.optString("to"));
			content.setSubject(body.optString("subject"));
			content.setDate(body.optLong("date"));
			content.setBodyHtml(body.optString("html", null));
			content.setBodyPlain(body.optString("text", null));
			content.setAttachLinkGroupId(body.optString("linkGroup", null));
			JSONArray attaches = body.optJSONArray("attaches");
			// Without an attaches array, the null check in the condition ends the loop at once and
			// leaves no attachments.
			for (int i = 0; attaches != null && i < attaches.length(); i++) {
				JSONObject attach = attaches.getJSONObject(i);
				// partId, name and url are required, so one incomplete entry fails the whole body;
				// size falls back to 0 and contentType to an empty string.
				content.addAttach(new Attach(attach.getString("partId"), attach.getString("name"), attach.getString("url"),
						attach.optLong("size"), attach.optString("contentType")));
			}
			return content;
		} catch (JSONException e) {
			throw new NetworkCommand.PostExecuteException("bad message body", e);
		}
	}

	@Override
	protected CommandStatus<?> onErrorStatus(String status, NetworkCommand.Response response) {
		if ("NO_MSG".equals(status)) {
			return new MailCommandStatus.NO_MSG<>(new ServerRequest<>(mMessageId, getLogin()));
		}
		return super.onErrorStatus(status, response);
	}
}
