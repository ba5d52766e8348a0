/*
 * Looks the folder up by server id and account inside WriteDbCommand's transaction. When it is
 * absent, the folder is inserted; when present, the folder takes over the stored row's id and
 * overwrites that row. Either way a cache put is queued and applied only after the commit.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Stores a folder as given, over the stored folder of its id and account or as a new one.
 */
public class UpdateFolderCommand extends WriteDbCommand<MailBoxFolder, MailBoxFolder, Integer> {

    public UpdateFolderCommand(Context context, MailBoxFolder folder) {
        super(context, MailBoxFolder.class, folder);
    }

    @Override
    protected CommonResponse<MailBoxFolder, Integer> write() throws SQLException {
        MailBoxFolder folder = getParams();
        Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
        MailBoxFolder stored = queryFolder(dao, folder.getId(), folder.getAccountName());
        if (stored == null) {
            dao.create(folder);
        } else {
            // Without this, the update would target whatever row id the incoming object carries
            // instead of the stored row.
            adoptRowId(dao, stored, folder);
            dao.update(folder);
        }
        cache(MailBoxFolder.class, CacheItemWriter.put(folder));
        return new CommonResponse<>(folder);
    }
}
