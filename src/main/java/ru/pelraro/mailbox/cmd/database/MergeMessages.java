/*
 * Collects the page's ids and the oldest and newest message dates, then reads the stored rows with
 * those ids. It inserts unknown headers and updates known ones that still differ once stored local
 * changes are carried over. Stored rows of the folder, as queryUnchanged returns them within the
 * page's date bounds, that the page lacks are then deleted and evicted from the cache. The Result
 * reports whether anything changed, the newest inserted id on an updateState page, and whether
 * that page was empty.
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
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Merges a page of a folder's message headers. A header with a local change not yet sent keeps
 * that change (read state, flag, folder) and is never removed as gone.
 */
public class MergeMessages extends MergeMailItems<MailMessage> {

    public MergeMessages(Context context, Params<MailMessage> params) {
        super(context, params);
    }

    @Override
    protected CommonResponse<Result, String> write() throws SQLException {
        Params<MailMessage> params = getParams();
        Dao<MailMessage, Long> dao = getDao(MailMessage.class);
        Set<String> ids = new HashSet<>();
        // On an empty page min stays Long.MAX_VALUE and max stays Long.MIN_VALUE, so these bounds
        // are usable only when ids is not empty.
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (MailMessage message : params.getItems()) {
            ids.add(message.getId());
            min = Math.min(min, message.getDate());
            max = Math.max(max, message.getDate());
        }
        Map<String, MailMessage> stored = queryByIds(dao, params.getAccount(), ids);
        List<MailMessage> merged = new ArrayList<>();
        String lastAdded = null;
        for (MailMessage message : params.getItems()) {
            message.setAccountName(params.getAccount());
            MailMessage old = stored.get(message.getId());
            if (old == null) {
                dao.create(message);
                // Ids are compared as strings. With "17" and "9" inserted, "9" is kept, since '9'
                // sorts after '1'.
                lastAdded = lastAdded == null || message.getId().compareTo(lastAdded) > 0 ? message.getId() : lastAdded;
            } else if (keepLocalChanges(old, message)) {
                adoptRowId(dao, old, message);
                dao.update(message);
            } else {
                continue;
            }
            // The written copy replaces the map entry, so a repeated id later in the page is
            // compared against what was just written.
            stored.put(message.getId(), message);
            merged.add(message);
            cache(MailMessage.class, CacheItemWriter.put(message));
        }
        List<MailMessage> gone = new ArrayList<>();
        // An empty page only deletes when it is both the updateState page and the last page. Then
        // both bounds below are null, and every row queryUnchanged returns for the folder counts
        // as gone.
        if (!ids.isEmpty() || params.isUpdateState() && params.isLastPage()) {
            for (MailMessage row : queryUnchanged(dao, MailMessage.COL_NAME_FOLDER, params.getFolderId(), params.getAccount(),
                    params.isLastPage() ? null : min, params.isUpdateState() ? null : max)) {
                if (!ids.contains(row.getId())) {
                    gone.add(row);
                    cache(MailMessage.class, CacheItemWriter.remove(row));
                }
            }
            dao.delete(gone);
        }
        // lastAdded is reported only for updateState pages. The reset flag is true only when such
        // a page brought no items.
        return new CommonResponse<>(new Result(!merged.isEmpty() || !gone.isEmpty(), params.isUpdateState() ? lastAdded : null,
                params.isUpdateState() && ids.isEmpty(), merged));
    }

    /** Gives the server's copy the stored local changes; true when it then differs from the row. */
    private static boolean keepLocalChanges(MailMessage old, MailMessage message) {
        // The change mask is copied in every case. Only the bits that are set restore the stored
        // read state, flag or folder over the server's values.
        int changes = old.getChanges();
        message.setChanges(changes);
        if ((changes & ChangesBitmask.READ_UNREAD) != 0) {
            message.setUnread(old.isUnread());
        }
        if ((changes & ChangesBitmask.FLAG_UNFLAG) != 0) {
            message.setFlagged(old.isFlagged());
        }
        if ((changes & ChangesBitmask.MOVE) != 0) {
            message.setFolderId(old.getFolderId());
        }
        // True means the row must be updated. An equal result makes write() skip the header
        // entirely.
        return !values(old).equals(values(message));
    }

    private static List<Object> values(MailMessage m) {
        return Arrays.<Object>asList(m.getFolderId(), m.getMailThreadId(), m.getFrom(), m.getTo(), m.getSubject(), m.getSnippet(),
                m.getDate(), m.isUnread(), m.isFlagged(), m.isReplied(), m.isForwarded(), m.hasAttaches(), m.isNewsletter(),
                m.getPriority(), m.getTransactionCategory());
    }
}
