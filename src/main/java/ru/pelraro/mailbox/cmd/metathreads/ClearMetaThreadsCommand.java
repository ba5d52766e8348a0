/*
 * Issues one UPDATE on the MetaThread rows of the account login and the listed folders. It sets
 * the new-mail counter to 0 plus any columns the onUpdate hook adds, then notifies the account's
 * meta-thread content URI. Subclasses widen the update by overriding onUpdate and can wrap write
 * to do more after it.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.QueryArgs;
import ru.pelraro.mailbox.cmd.database.WriteDbCommand;
import ru.pelraro.mailbox.cmd.database.metathreads.MetaThreadFolders;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Resets the new-mail counters of the account's meta threads of the given folders, as once they
 * have been seen; their observers are told. Answers the number of rows changed.
 */
public class ClearMetaThreadsCommand extends WriteDbCommand<MetaThreadFolders, MetaThread, Integer> {
	private final MailboxContext mMailboxContext;

	public ClearMetaThreadsCommand(Context context, MailboxContext mailboxContext, MetaThreadFolders folders) {
		super(context, MetaThread.class, folders);
		mMailboxContext = mailboxContext;
	}

	protected String getLogin() {
		// Read from the profile on each call, so the filter and the notification use the login
		// current at that moment.
		return mMailboxContext.getProfile().getLogin();
	}

	@Override
	protected CommonResponse<MetaThread, Integer> write() throws SQLException {
		List<Long> folderIds = getParams().getFolderIds();
		// With no folders this answers 0, with no query and no change notification.
		if (folderIds.isEmpty()) {
			return CommonResponse.count(0);
		}
		UpdateBuilder<MetaThread, Long> update = this.<MetaThread, Long>getDao(MetaThread.class).updateBuilder();
		update.updateColumnValue("mNewEmailsCount", new SelectArg(0));
		// The hook runs on the same builder before the WHERE clause, so any columns it sets change
		// in the same statement for exactly the same rows.
		onUpdate(update);
		update.where().eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(getLogin()))
				.and().in(MetaThread.COL_NAME_FOLDER, QueryArgs.of(folderIds));
		int count = update.update();
		// Notifies even when no row changed.
		getContext().getContentResolver().notifyChange(MetaThread.getContentUri(getLogin()), null);
		return CommonResponse.count(count);
	}

	/** Sets further columns of the rows. */
	protected void onUpdate(UpdateBuilder<MetaThread, Long> update) throws SQLException {
	}
}
