package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a quick reply to a message: the server addresses it to the sender, in the message's
 * thread, and keeps it in Sent. The arguments come in DataManager.replyMailMessage's order, the
 * reply text before the message id. The OK data is the id of the reply.
 */
public class ReplyMailMessageCommand extends ServerCommand<MailboxRequest, String> {
	private final String mReply;
	private final String mMessageId;

	public ReplyMailMessageCommand(Context context, MailboxContext mailboxContext, String reply, String messageId) {
		super(context, new MailboxRequest(mailboxContext));
		mReply = reply;
		mMessageId = messageId;
	}

	@Override
	protected String getMethod() {
		return "reply";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("id", mMessageId).put("text", mReply);
	}

	@Override
	protected String onPostExecuteRequest(NetworkCommand.Response response) {
		return response.getBody().optString("id", null);
	}
}
