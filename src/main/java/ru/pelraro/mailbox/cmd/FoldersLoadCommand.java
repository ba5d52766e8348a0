/*
 * Runs FolderListRequest, which turns the reply's "folders" array into MailBoxFolder objects for
 * the login. When its status is OK, onExecuteCommand checks the list with FolderListValidator. A
 * valid list gets MergeFolders added to write it to the database. An invalid list instead sets the
 * group result to ERROR carrying the list, so callers can see what came back.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.FolderListValidator;
import ru.pelraro.mailbox.cmd.server.MailJson;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the account's folder list from the server ("folders") and stores it. A list that lacks a
 * system folder is not stored, and the result is ERROR with that list.
 */
public class FoldersLoadCommand extends CommandGroup {

	public FoldersLoadCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
		addCommand(new FolderListRequest(context, new MailboxRequest(mailboxContext)));
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		// Only an OK result from the request is inspected, which is what makes the cast below hold
		// a folder list.
		if (command instanceof FolderListRequest && ServerCommand.statusOK(result)) {
			List<MailBoxFolder> folders = ((CommandStatus.OK<List<MailBoxFolder>>) result).getData();
			if (new FolderListValidator(folders).isValid()) {
				// MergeFolders is added only after the list passes the check, so an invalid list
				// never reaches the database.
				addCommand(new MergeFolders(getContext(), new MergeChunkToDb.Params<>(folders, getLogin())));
			} else {
				// Setting ERROR here replaces the OK the request gave. A rejected list ends the
				// group as ERROR with those folders as its data.
				setResult(new CommandStatus.ERROR<>(folders));
			}
		}
		return result;
	}

	private static class FolderListRequest extends ServerCommand<MailboxRequest, List<MailBoxFolder>> {

		FolderListRequest(Context context, MailboxRequest params) {
			super(context, params);
		}

		@Override
		protected String getMethod() {
			return "folders";
		}

		@Override
		protected List<MailBoxFolder> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
			try {
				// A missing or non-array "folders" key throws JSONException. It is turned into
				// PostExecuteException, so the request fails instead of returning an empty list.
				return MailJson.folders(response.getBody().getJSONArray("folders"), getLogin());
			} catch (JSONException e) {
				throw new NetworkCommand.PostExecuteException("bad folder list", e);
			}
		}
	}
}
