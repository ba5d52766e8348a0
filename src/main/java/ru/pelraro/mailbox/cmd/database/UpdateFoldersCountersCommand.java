/*
 * Loops over the given folders, reading each stored one by server id and account. When either
 * counter differs, it copies both onto the stored object and updates that object, so every other
 * stored column keeps its stored value. Each changed folder is collected and queued for the cache;
 * an empty input gives an empty list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Stores only the message and unread counters of the given folders; folders not stored are
 * skipped. Answers the stored folders whose counters changed.
 */
public class UpdateFoldersCountersCommand extends WriteDbCommand<UpdateFoldersCountersCommand.Params, MailBoxFolder, Integer> {

    public UpdateFoldersCountersCommand(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    protected CommonResponse<MailBoxFolder, Integer> write() throws SQLException {
        Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
        List<MailBoxFolder> changed = new ArrayList<>();
        for (MailBoxFolder folder : getParams().mFolders) {
            MailBoxFolder stored = queryFolder(dao, folder.getId(), folder.getAccountName());
            // Equal counters skip the row: a folder stored with 10 messages and 2 unread, given
            // again as 10 and 2, causes no write and no cache entry.
            if (stored != null && (stored.getMessagesCount() != folder.getMessagesCount() || stored.getUnreadCount() != folder.getUnreadCount())) {
                stored.setMessagesCount(folder.getMessagesCount());
                stored.setUnreadCount(folder.getUnreadCount());
                dao.update(stored);
                changed.add(stored);
                cache(MailBoxFolder.class, CacheItemWriter.put(stored));
            }
        }
        return CommonResponse.list(changed);
    }

    public static class Params {
        private final List<MailBoxFolder> mFolders;

        public Params(List<MailBoxFolder> folders) {
            mFolders = folders;
        }
    }
}
