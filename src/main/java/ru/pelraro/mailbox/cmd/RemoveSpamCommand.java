/*
 * Reports a selection of messages as spam. The server request is built by
 * CountMessagesCommand.request from the same ids and unread flag. The ids the server returns in
 * its answer are then deleted from the local database by RemoveFolderMailItems.DeleteLocalMail in
 * its id mode.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves the mail that CountMessagesCommand counts to Spam on the server and deletes it from the
 * stored folders, which a sync then fills again. The result is the database response: the number
 * of stored messages deleted, or failed when the server refused.
 */
public class RemoveSpamCommand extends CommandGroup {

	public RemoveSpamCommand(Context context, final MailboxContext mailboxContext, List<String> ids, List<String> idsFromServer,
			boolean unreadOnly) {
		super(context, mailboxContext);
		final JSONObject request = CountMessagesCommand.request(ids, idsFromServer, unreadOnly);
		addCommand(new ServerCommand<MailboxRequest, Void>(context, new MailboxRequest(mailboxContext)) {
			@Override
			protected String getMethod() {
				return "remove_spam";
			}

			@Override
			protected JSONObject getRequestParams() {
				return request;
			}

			@Override
			protected Void onPostExecuteRequest(NetworkCommand.Response response) {
				// A missing "messages" array yields an empty id list. DeleteLocalMail then answers
				// a count of 0 without touching the database.
				JSONArray moved = response.getBody().optJSONArray("messages");
				List<String> ids = new ArrayList<>();
				for (int i = 0; moved != null && i < moved.length(); i++) {
					ids.add(moved.optString(i));
				}
				addCommand(new RemoveFolderMailItems.DeleteLocalMail(getContext(), mailboxContext.getProfile().getLogin(), null, ids));
				return null;
			}
		});
	}

	@Override
	protected boolean takesStatusOf(AsyncCommand<?, ?> command, Object result) {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		// The database response is tested first, so it becomes the result unchanged. Only a non-OK
		// server status is turned into a failed response, which carries that status in its
		// message.
		if (result instanceof AsyncDbHandler.CommonResponse) {
			setResult(result);
		} else if (!ServerCommand.statusOK(result)) {
			setResult(AsyncDbHandler.CommonResponse.failed(new Exception("remove_spam: " + result)));
		}
		return result;
	}
}
