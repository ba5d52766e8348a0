/*
 * Reads and writes signed-in account profiles in the MailboxProfile table of the shared MailCache,
 * keyed by login. It holds no data of its own, so every call goes straight to that table. The
 * package-private constructor leaves its creation to MailCache.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The signed-in accounts by login.
 */
public class AccountsCache {

    private final MailCache mCache;

    AccountsCache(MailCache cache) {
        mCache = cache;
    }

    public List<MailboxProfile> getAll() {
        return mCache.getTable(MailboxProfile.class).getAll();
    }

    public MailboxProfile get(String login) {
        return mCache.getTable(MailboxProfile.class).get(login);
    }

    public void put(MailboxProfile profile) {
        mCache.getTable(MailboxProfile.class).put(profile);
    }

    public void remove(String login) {
        mCache.getTable(MailboxProfile.class).remove(login);
    }
}
