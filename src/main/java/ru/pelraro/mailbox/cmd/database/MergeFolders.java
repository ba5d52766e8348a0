/*
 * Reads every stored folder of the account into a map by id, then walks the server's folders. A
 * stored folder found for a server folder is taken out of the map. An unmatched folder is created.
 * A matched one inherits stored fields and is written only when its compared values differ.
 * Whatever is still in the map after the walk was not sent by the server and is deleted along with
 * its messages. Written folders are collected and cached, and answer() turns them into the
 * response, which a subclass may override.
 */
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
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Stores the server's folder list of an account: new folders are inserted, changed ones updated,
 * and folders the server no longer has are deleted with their messages. The local mark time is
 * kept, and so are the stored server stamp and last message id when the server's copy has none.
 * Answers the number of inserted and changed folders.
 */
public class MergeFolders extends MergeChunkToDb<MergeChunkToDb.Params<MailBoxFolder>, MailBoxFolder, Integer> {

    public MergeFolders(Context context, Params<MailBoxFolder> params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    protected CommonResponse<MailBoxFolder, Integer> write() throws SQLException {
        String account = getParams().getAccount();
        Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
        // Each match is removed from this map, so after the loop it holds only the stored folders
        // missing from the server's list.
        Map<Long, MailBoxFolder> stored = new HashMap<>();
        for (MailBoxFolder folder : dao.queryBuilder().where().eq(MailBoxFolder.COL_NAME_ACCOUNT, new SelectArg(account)).query()) {
            stored.put(folder.getId(), folder);
        }
        List<MailBoxFolder> changed = new ArrayList<>();
        for (MailBoxFolder folder : getParams().getItems()) {
            folder.setAccountName(account);
            MailBoxFolder old = stored.remove(folder.getId());
            if (old == null) {
                dao.create(folder);
            } else {
                folder.setLocalMarkTime(old.getLocalMarkTime());
                // Zero means the server sent no stamp. For example, server 0 and stored 1500 keeps
                // 1500, so the comparison below does not see a change.
                if (folder.getServerLastModified() == 0) {
                    folder.setServerLastModified(old.getServerLastModified());
                }
                if (folder.getServerLastMessageId() == null) {
                    folder.setServerLastMessageId(old.getServerLastMessageId());
                }
                // values() covers name, index, counts, stamp, last id and the restriction flag,
                // but not the local mark time or the account. An equal folder is neither written
                // nor cached nor counted.
                if (values(old).equals(values(folder))) {
                    continue;
                }
                adoptRowId(dao, old, folder);
                dao.update(folder);
            }
            changed.add(folder);
            cache(MailBoxFolder.class, CacheItemWriter.put(folder));
        }
        for (MailBoxFolder gone : stored.values()) {
            // Outbox and virtual folder ids are kept even though the server's list lacks them.
            if (!MailBoxFolder.isOutbox(gone.getId()) && !MailBoxFolder.isVirtual(gone.getId())) {
                deleteFolder(dao, gone);
            }
        }
        return answer(changed);
    }

    /**
     * By default the answer carries only the count of inserted plus updated folders.
     */
    protected CommonResponse<MailBoxFolder, Integer> answer(List<MailBoxFolder> changed) {
        return CommonResponse.count(changed.size());
    }

    private void deleteFolder(Dao<MailBoxFolder, Long> dao, MailBoxFolder folder) throws SQLException {
        dao.delete(folder);
        cache(MailBoxFolder.class, CacheItemWriter.remove(folder));
        Dao<MailMessage, Long> messages = getDao(MailMessage.class);
        // The folder's messages are matched by both folder id and account. They are deleted in one
        // call, then each is evicted from the cache.
        List<MailMessage> rows = messages.queryBuilder().where().eq(MailMessage.COL_NAME_FOLDER, new SelectArg(folder.getId()))
                .and().eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(folder.getAccountName())).query();
        messages.delete(rows);
        for (MailMessage message : rows) {
            cache(MailMessage.class, CacheItemWriter.remove(message));
        }
    }

    private static List<Object> values(MailBoxFolder folder) {
        return Arrays.<Object>asList(folder.getName(), folder.getIndex(), folder.getMessagesCount(), folder.getUnreadCount(),
                folder.getServerLastModified(), folder.getServerLastMessageId(), folder.isAccessRestricted());
    }
}
