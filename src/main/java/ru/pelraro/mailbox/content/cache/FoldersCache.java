/*
 * Gives the folders of an account from the cached MailBoxFolder table, either as a list sorted by
 * folder index or as a single folder by id. Calls that take no account use the current account of
 * the shared MailCache.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The folders of an account, in the server's order.
 */
public class FoldersCache {

    private final MailCache mCache;

    FoldersCache(MailCache cache) {
        mCache = cache;
    }

    /** The current account's folders; empty when there is no account. */
    public List<MailBoxFolder> getAll() {
        return getAll(mCache.getCurrentAccount());
    }

    /**
     * Filters the whole table on each call, and a null login matches no folder. The sort is
     * ascending by getIndex, so folders with indexes 2, 0 and 1 come back in the order 0, 1, 2.
     */
    public List<MailBoxFolder> getAll(String login) {
        List<MailBoxFolder> result = new ArrayList<>();
        for (MailBoxFolder folder : mCache.getTable(MailBoxFolder.class).getAll()) {
            if (folder.getAccountName() != null && folder.getAccountName().equals(login)) {
                result.add(folder);
            }
        }
        Collections.sort(result, new Comparator<MailBoxFolder>() {
            @Override
            public int compare(MailBoxFolder a, MailBoxFolder b) {
                return a.getIndex() < b.getIndex() ? -1 : a.getIndex() == b.getIndex() ? 0 : 1;
            }
        });
        return result;
    }

    public MailBoxFolder getForCurrentAccount(long id) {
        return get(id, mCache.getCurrentAccount());
    }

    public MailBoxFolder get(long id, String login) {
        // The lookup key is built the same way as the table's row key: login "box" and id 7 give
        // "box/7".
        return mCache.getTable(MailBoxFolder.class).get(MailCache.key(login, id));
    }
}
