/*
 * Empties one folder of an account. A server "delete" request for the folder runs first. When its
 * response is post-processed, a DeleteLocalMail child is appended that clears the folder's stored
 * messages, threads and counters. Other commands also use DeleteLocalMail in a second mode that
 * deletes a list of messages by id instead of a whole folder.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Empties a folder: the server deletes its mail (from Trash for good, elsewhere into Trash), then
 * the folder's stored mail and counters go too.
 */
public class RemoveFolderMailItems extends CommandGroup {

	public RemoveFolderMailItems(Context context, final MailboxContext mailboxContext, final long folderId) {
		super(context, mailboxContext);
		addCommand(new ServerCommand<MailboxRequest, Void>(context, new MailboxRequest(mailboxContext)) {
			@Override
			protected String getMethod() {
				return "delete";
			}

			@Override
			protected JSONObject getRequestParams() throws JSONException {
				return new JSONObject().put("folder", folderId);
			}

			@Override
			protected Void onPostExecuteRequest(NetworkCommand.Response response) {
				// The login is read from the profile here, once the server has answered. The null
				// id list selects the folder mode.
				addCommand(new DeleteLocalMail(getContext(), mailboxContext.getProfile().getLogin(), folderId, null));
				return null;
			}
		});
	}

	/** Deletes the account's stored mail of a folder, with its threads and counters, or the given messages. */
	static class DeleteLocalMail extends DatabaseCommandUtils<Collection<String>, MailMessage, Long> {
		private final String mLogin;
		private final Long mFolderId;

		DeleteLocalMail(Context context, String login, Long folderId, Collection<String> ids) {
			super(context, MailMessage.class, ids);
			mLogin = login;
			mFolderId = folderId;
		}

		@Override
		protected AsyncDbHandler.CommonResponse<MailMessage, Long> request(Dao<MailMessage, Long> dao) throws SQLException {
			// With no folder and no ids there is nothing to delete, so the query is skipped; it
			// would otherwise carry an empty IN list. In folder mode the list may be null, and the
			// first test short-circuits before the list is read.
			if (mFolderId == null && getParams().isEmpty()) {
				return AsyncDbHandler.CommonResponse.count(0);
			}
			DeleteBuilder<MailMessage, Long> delete = dao.deleteBuilder();
			// Both modes delete only rows of the login's account.
			Where<MailMessage, Long> where = delete.where().eq(MailMessage.COL_NAME_ACCOUNT, mLogin).and();
			if (mFolderId != null) {
				where.eq(MailMessage.COL_NAME_FOLDER, mFolderId);
			} else {
				where.in(MailMessage.COL_NAME_ID, getParams());
			}
			// The count covers only message rows; the threads deleted below are not included.
			int count = delete.delete();
			MailCache cache = MailCache.from(getContext());
			if (mFolderId != null) {
				// Only folder mode drops the folder's threads and sets its message and unread
				// counters to 0. The folder row itself is kept.
				DeleteBuilder<MailThreadRepresentation, Long> threads = this.<MailThreadRepresentation, Long>getDao(MailThreadRepresentation.class).deleteBuilder();
				threads.where().eq(MailThreadRepresentation.COL_NAME_ACCOUNT, mLogin).and().eq(MailThreadRepresentation.COL_NAME_FOLDER, mFolderId);
				threads.delete();
				UpdateBuilder<MailBoxFolder, Long> folder = this.<MailBoxFolder, Long>getDao(MailBoxFolder.class).updateBuilder();
				folder.updateColumnValue("mMessagesCount", 0).updateColumnValue("mUnreadCount", 0);
				folder.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, mLogin).and().eq(MailBoxFolder.COL_NAME_ID, mFolderId);
				folder.update();
				// The cache tables are invalidated after the writes so readers reload from the
				// database. The content URI change is sent last so observers see the deleted
				// state.
				cache.getTable(MailBoxFolder.class).invalidate();
			}
			cache.getTable(MailMessage.class).invalidate();
			getContext().getContentResolver().notifyChange(MailMessage.getContentUri(mLogin), null);
			return AsyncDbHandler.CommonResponse.count(count);
		}
	}
}
