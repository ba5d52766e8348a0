/*
 * Loads every stored account profile and puts each one into the accounts cache. It answers with
 * the same list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.AccountsCache;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Reads the stored accounts and puts them into the accounts cache.
 */
public class LoadAccountsInMailCacheCmd extends DatabaseCommandUtils<Void, MailboxProfile, String> {

    public LoadAccountsInMailCacheCmd(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        List<MailboxProfile> profiles = dao.queryForAll();
        AccountsCache cache = MailCache.from(getContext()).getAccountsCache();
        // Cached accounts are only added or replaced, never removed, so an empty table leaves the
        // cache as it was.
        for (MailboxProfile profile : profiles) {
            cache.put(profile);
        }
        return AsyncDbHandler.CommonResponse.list(profiles);
    }
}
