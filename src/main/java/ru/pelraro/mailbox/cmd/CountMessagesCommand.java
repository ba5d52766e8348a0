/*
 * Builds the "count_by_senders" parameters once, in the constructor, from the two id lists and the
 * unread flag, and sends them through ServerCommand with a MailboxRequest for the mailbox. The
 * reply's "count" and "senders" become a Result. Because the JSON is built up front,
 * getRequestParams hands back the same object on every send.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Counts on the server the mail, outside Spam and Trash, from the senders of the given messages
 * (stored ones and ones only the server has), or only the unread of it.
 */
public class CountMessagesCommand extends ServerCommand<MailboxRequest, CountMessagesCommand.Result> {
	private final JSONObject mRequest;

	public CountMessagesCommand(Context context, MailboxContext mailboxContext, List<String> ids, List<String> idsFromServer,
			boolean unreadOnly) {
		super(context, new MailboxRequest(mailboxContext));
		mRequest = request(ids, idsFromServer, unreadOnly);
	}

	/** The request naming the messages whose senders are meant. */
	static JSONObject request(List<String> ids, List<String> idsFromServer, boolean unreadOnly) {
		// The stored ids come first, and the server-only ids are appended after them in order. For
		// example, ids [a, b] with idsFromServer [c] give messages [a, b, c]. A null idsFromServer
		// throws in the loop.
		JSONArray messages = new JSONArray(ids);
		for (String id : idsFromServer) {
			messages.put(id);
		}
		try {
			return new JSONObject().put("messages", messages).put("unread", unreadOnly);
		} catch (JSONException e) {
			// The checked exception is rethrown unchecked, so the constructor need not declare it.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	protected String getMethod() {
		return "count_by_senders";
	}

	@Override
	protected JSONObject getRequestParams() {
		return mRequest;
	}

	@Override
	protected Result onPostExecuteRequest(NetworkCommand.Response response) {
		JSONArray senders = response.getBody().optJSONArray("senders");
		// A missing or non-array "senders" gives an empty array, not null, so callers can loop
		// over getSenders without a check.
		String[] names = new String[senders == null ? 0 : senders.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = senders.optString(i);
		}
		// A missing "count" yields 0, which cannot be told apart from a real count of zero.
		return new Result(response.getBody().optInt("count"), names);
	}

	/**
	 * The senders array is handed out as it is, so a caller that changes it changes this Result.
	 */
	public static class Result {
		private final int mMessagesCount;
		private final String[] mSenders;

		public Result(int messagesCount, String[] senders) {
			mMessagesCount = messagesCount;
			mSenders = senders;
		}

		public int getMessagesCount() {
			return mMessagesCount;
		}

		public String[] getSenders() {
			return mSenders;
		}
	}
}
