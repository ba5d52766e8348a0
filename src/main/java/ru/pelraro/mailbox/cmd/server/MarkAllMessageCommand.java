package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sets the read state of all messages of a folder that are not newer than the local mark's time
 * ("mark_all"), such as a meta thread marked read.
 */
public class MarkAllMessageCommand extends ServerCommand<MarkAllMessageCommand.Params, PostResult> {

	public MarkAllMessageCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "mark_all";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("folder", getParams().mFolderId).put("unread", getParams().mUnread)
				.put("before", getParams().mMarkTime);
	}

	@Override
	protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
		return new PostResult();
	}

	public static class Params extends MailboxRequest {
		private final Long mFolderId;
		private final boolean mUnread;
		private final long mMarkTime;

		private Params(MailboxContext mailboxContext, Long folderId, boolean unread, long markTime) {
			super(mailboxContext);
			mFolderId = folderId;
			mUnread = unread;
			mMarkTime = markTime;
		}

		/** Marks the folder's unread messages read. */
		public static Params markUnread(MailboxContext mailboxContext, Long folderId, long localMarkTime) {
			return new Params(mailboxContext, folderId, false, localMarkTime);
		}

		public Long getFolderId() {
			return mFolderId;
		}
	}
}
