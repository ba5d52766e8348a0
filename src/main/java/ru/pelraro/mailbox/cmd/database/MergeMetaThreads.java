package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Merges the meta threads shown among a page of the inbox. The page spans its first (newest) to
 * its last message id, ids compared as strings; on the first page (offset 0) the span is open
 * above, and an empty first page spans everything. Stored meta threads whose last message falls in
 * the span and that the page lacks are removed. A meta thread marked read locally keeps its
 * counters until the mark is sent. Answers the number of changed rows.
 */
public class MergeMetaThreads extends MergeChunkToDb<MergeMetaThreads.Params, MetaThread, Integer> {

    public MergeMetaThreads(Context context, Params params) {
        super(context, MetaThread.class, params);
    }

    @Override
    protected CommonResponse<MetaThread, Integer> write() throws SQLException {
        Params params = getParams();
        Dao<MetaThread, Long> dao = getDao(MetaThread.class);
        Map<Long, MetaThread> stored = new HashMap<>();
        for (MetaThread row : dao.queryBuilder().where().eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(params.getAccount())).query()) {
            stored.put(row.getFolderId(), row);
        }
        int changes = 0;
        for (MetaThread metaThread : params.getItems()) {
            metaThread.setAccountName(params.getAccount());
            MetaThread old = stored.remove(metaThread.getFolderId());
            if (old == null) {
                dao.create(metaThread);
            } else {
                if (old.isChanged()) {
                    metaThread.setChanged(true);
                    metaThread.setUnreadCount(old.getUnreadCount());
                    metaThread.setNewEmailsCount(old.getNewEmailsCount());
                }
                if (values(old).equals(values(metaThread))) {
                    continue;
                }
                adoptRowId(dao, old, metaThread);
                dao.update(metaThread);
            }
            changes++;
        }
        List<MetaThread> gone = new ArrayList<>();
        for (MetaThread row : stored.values()) {
            if (inSpan(row.getLastMessageId(), params)) {
                gone.add(row);
            }
        }
        dao.delete(gone);
        return CommonResponse.count(changes + gone.size());
    }

    private static boolean inSpan(String id, Params params) {
        if (params.mLastId == null) {
            return params.mOffset == 0;
        }
        return id != null && id.compareTo(params.mLastId) >= 0 && (params.mOffset == 0 || id.compareTo(params.mFirstId) <= 0);
    }

    private static List<Object> values(MetaThread m) {
        return Arrays.<Object>asList(m.getName(), m.getLastMessageId(), m.getDate(), m.getMessagesCount(), m.getUnreadCount(),
                m.getNewEmailsCount(), m.isChanged());
    }

    public static class Params extends MergeChunkToDb.Params<MetaThread> {
        private final String mFirstId;
        private final String mLastId;
        private final int mOffset;

        public Params(List<MetaThread> metaThreads, String account, String firstId, String lastId, int offset) {
            super(metaThreads, account);
            mFirstId = firstId;
            mLastId = lastId;
            mOffset = offset;
        }
    }
}
