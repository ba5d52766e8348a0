/*
 * Reads the stored threads with the page's ids, then works per thread with its representation in
 * this folder only. The thread row is created when new, and the representation is created, or
 * updated when it still differs after local changes are carried over. Date bounds come from these
 * representations. Stored representations of the folder within the bounds whose thread id the page
 * lacks go to deleteRepresentations. The generated ids of threads whose representation was written
 * go to cacheThreads, both after the loop.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Merges a page of a folder's threads: each thread's representation in the folder is inserted or
 * updated, and the folder's stored representations dated within the page's range that the page
 * lacks are removed (threads left in no folder go with them). The range is open above on the
 * first page and below on the last. A representation with a local change not yet sent keeps its
 * read state and flag and is never removed as gone.
 */
public class MergeThreads extends MergeChunkToDb<MergeThreads.Params, MergeThreads.Result, String> {

    public MergeThreads(Context context, Params params) {
        super(context, Result.class, params);
    }

    @Override
    protected CommonResponse<Result, String> write() throws SQLException {
        Params params = getParams();
        String account = params.getAccount();
        Dao<MailThread, Long> threadDao = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Long> dao = getDao(MailThreadRepresentation.class);
        // Every thread on the page is in ids, including ones skipped below for lacking a
        // representation here, so their stored representation in this folder is not treated as
        // gone.
        Set<String> ids = new HashSet<>();
        for (MailThread thread : params.getItems()) {
            ids.add(thread.getId());
        }
        Map<String, MailThread> stored = queryByIds(threadDao, account, ids);
        Set<Long> touched = new HashSet<>();
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (MailThread thread : params.getItems()) {
            MailThreadRepresentation representation = thread.getRepresentationByFolder(params.getFolderId());
            // A thread without a representation in this folder neither widens the date bounds nor
            // gets written.
            if (representation == null) {
                continue;
            }
            min = Math.min(min, representation.getDate());
            max = Math.max(max, representation.getDate());
            thread.setAccountName(account);
            MailThread old = stored.get(thread.getId());
            if (old == null) {
                threadDao.create(thread);
                // Adding the new thread lets a repeated id later in the page find it as stored.
                stored.put(thread.getId(), thread);
            } else {
                // An existing thread row is never updated here; only its representation in this
                // folder is written.
                adoptRowId(threadDao, old, thread);
            }
            MailThreadRepresentation oldRepresentation = old == null ? null : old.getRepresentationByFolder(params.getFolderId());
            if (oldRepresentation == null) {
                dao.create(representation);
            } else if (keepLocalChanges(oldRepresentation, representation)) {
                adoptRowId(dao, oldRepresentation, representation);
                dao.update(representation);
            } else {
                continue;
            }
            // Only threads whose representation was created or updated are collected; unchanged
            // ones are not passed to cacheThreads.
            touched.add(thread.getGeneratedId());
        }
        List<MailThreadRepresentation> gone = new ArrayList<>();
        // min <= max holds once any representation was seen. An empty page that is both first and
        // last uses null bounds, so every returned representation of the folder is gone.
        if (min <= max || params.isFirstPage() && params.isLastPage()) {
            for (MailThreadRepresentation row : queryUnchanged(dao, MailThreadRepresentation.COL_NAME_FOLDER, params.getFolderId(),
                    account, params.isLastPage() ? null : min, params.isFirstPage() ? null : max)) {
                if (!ids.contains(row.getMailThreadId())) {
                    gone.add(row);
                }
            }
        }
        // Called even when gone is empty.
        deleteRepresentations(gone);
        cacheThreads(touched);
        // Merged is true when any representation was written or any was found gone.
        return new CommonResponse<>(new Result(!touched.isEmpty() || !gone.isEmpty()));
    }

    /**
     * Only the read and flag bits are honoured here; there is no folder to restore on a
     * representation.
     */
    private static boolean keepLocalChanges(MailThreadRepresentation old, MailThreadRepresentation representation) {
        int changes = old.getChanges();
        representation.setChanges(changes);
        if ((changes & ChangesBitmask.READ_UNREAD) != 0) {
            representation.setUnread(old.isUnread());
        }
        if ((changes & ChangesBitmask.FLAG_UNFLAG) != 0) {
            representation.setFlagged(old.isFlagged());
        }
        return !values(old).equals(values(representation));
    }

    private static List<Object> values(MailThreadRepresentation r) {
        return Arrays.<Object>asList(r.getMessagesCount(), r.getLastMessageId(), r.getDate(), r.getFrom(), r.getTo(), r.getSubject(),
                r.getSnippet(), r.isUnread(), r.isFlagged(), r.isReplied(), r.isForwarded(), r.hasAttach(), r.isNewsletter(),
                r.getPriority(), r.getTransactionCategory());
    }

    /**
     * firstPage and lastPage decide which side of the page's date range stays open when gone
     * representations are looked for.
     */
    public static class Params extends MergeChunkToDb.Params<MailThread> {
        private final long mFolderId;
        private final boolean mFirstPage;
        private final boolean mLastPage;

        public Params(List<MailThread> threads, long folderId, String account, boolean firstPage, boolean lastPage) {
            super(threads, account);
            mFolderId = folderId;
            mFirstPage = firstPage;
            mLastPage = lastPage;
        }

        public long getFolderId() {
            return mFolderId;
        }

        public boolean isFirstPage() {
            return mFirstPage;
        }

        public boolean isLastPage() {
            return mLastPage;
        }
    }

    public static class Result implements MergeResult {
        private final boolean mMerged;

        public Result(boolean merged) {
            mMerged = merged;
        }

        @Override
        public boolean isMerged() {
            return mMerged;
        }
    }
}
