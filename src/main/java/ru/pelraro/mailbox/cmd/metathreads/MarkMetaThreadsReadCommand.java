package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.CacheItemWriter;
import ru.pelraro.mailbox.cmd.database.metathreads.MetaThreadFolders;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Marks the account's meta threads of the given folders read on the device, and marks them
 * changed with the time of the mark on their folders: the next sync marks the folders' messages up
 * to then read on the server (MarkChangedMetaThreadsCommand).
 */
public class MarkMetaThreadsReadCommand extends ClearMetaThreadsCommand {

	public MarkMetaThreadsReadCommand(Context context, MailboxContext mailboxContext, MetaThreadFolders folders) {
		super(context, mailboxContext, folders);
	}

	@Override
	protected void onUpdate(UpdateBuilder<MetaThread, Long> update) throws SQLException {
		update.updateColumnValue("mUnreadCount", new SelectArg(0));
		update.updateColumnValue("mChanged", new SelectArg(true));
	}

	@Override
	protected CommonResponse<MetaThread, Integer> write() throws SQLException {
		CommonResponse<MetaThread, Integer> response = super.write();
		Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
		long now = System.currentTimeMillis();
		for (Long folderId : getParams().getFolderIds()) {
			MailBoxFolder folder = queryFolder(dao, folderId, getLogin());
			if (folder != null) {
				folder.setLocalMarkTime(now);
				dao.update(folder);
				cache(MailBoxFolder.class, CacheItemWriter.put(folder));
			}
		}
		return response;
	}
}
