/*
 * Reads the folder by id and by the login of the context's profile, and decides whether the new id
 * may replace the stored one. If so, it updates the row and queues a cache put. When no folder is
 * found, nothing is written and the response holds null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Stores the newest message id the server has in a folder. The stored id only grows (ids compare
 * as strings), unless reset, which sets the given id, null included. Answers the folder.
 */
public class UpdateFolderLastMessageId extends WriteDbCommand<UpdateFolderLastMessageId.Params, MailBoxFolder, Integer> {

    public UpdateFolderLastMessageId(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    protected CommonResponse<MailBoxFolder, Integer> write() throws SQLException {
        Params params = getParams();
        Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
        MailBoxFolder folder = queryFolder(dao, params.mFolderId, params.mMailboxContext.getProfile().getLogin());
        String stored = folder == null ? null : folder.getServerLastMessageId();
        // Without reset, a null id never writes. A non-null one wins over a null stored id or over
        // one it sorts after: stored "120" takes "125" but not "118".
        if (folder != null && (params.mReset || params.mLastId != null && (stored == null || params.mLastId.compareTo(stored) > 0))) {
            folder.setServerLastMessageId(params.mLastId);
            dao.update(folder);
            cache(MailBoxFolder.class, CacheItemWriter.put(folder));
        }
        // Answers the folder as read, carrying its new id when one was written.
        return new CommonResponse<>(folder);
    }

    public static class Params {
        private final MailboxContext mMailboxContext;
        private final long mFolderId;
        private final String mLastId;
        private final boolean mReset;

        public Params(MailboxContext mailboxContext, long folderId, String lastId, boolean reset) {
            mMailboxContext = mailboxContext;
            mFolderId = folderId;
            mLastId = lastId;
            mReset = reset;
        }
    }
}
