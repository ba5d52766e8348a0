/*
 * Looks a thread up in the cache's thread table by a key built from the current account and the
 * thread id.
 */
package ru.pelraro.mailbox.content.cache;

import ru.pelraro.mailbox.content.MailThread;

/**
 * The current account's threads by id.
 */
public class MailThreadsCache {

    private final MailCache mCache;

    MailThreadsCache(MailCache cache) {
        mCache = cache;
    }

    public MailThread get(String threadId) {
        return mCache.getTable(MailThread.class).get(MailCache.key(mCache.getCurrentAccount(), threadId));
    }
}
