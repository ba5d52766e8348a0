/*
 * Filters the message table of the shared MailCache and returns the matches sorted by date, newest
 * first, optionally cut to a limit. getAll keeps the messages of the cache's current account that
 * sit in one folder, real or virtual. query keeps the messages an IndexQuery matches. Both hand
 * their list to firstOf, which sorts it and trims it.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The message headers, newest first. A virtual folder holds the current account's unread,
 * flagged or attachment-carrying messages of every folder but spam and trash.
 */
public class MailHeadersCache {

    /**
     * Orders by getDate descending. For dates 300 and 100 it returns -1, so 300 comes first. Equal
     * dates compare as 0 and keep their order, because Collections.sort is stable.
     */
    private static final Comparator<MailMessage> NEWEST_FIRST = new Comparator<MailMessage>() {
        @Override
        public int compare(MailMessage a, MailMessage b) {
            return a.getDate() > b.getDate() ? -1 : a.getDate() == b.getDate() ? 0 : 1;
        }
    };

    private final MailCache mCache;

    MailHeadersCache(MailCache cache) {
        mCache = cache;
    }

    /** The first limit headers of the current account's folder; all of them when limit is 0. */
    public Collection<MailMessage> getAll(Long folderId, int limit) {
        String account = mCache.getCurrentAccount();
        List<MailMessage> result = new ArrayList<>();
        for (MailMessage message : mCache.getTable(MailMessage.class).getAll()) {
            // Without a current account nothing matches, so the result is empty.
            if (account != null && account.equals(message.getAccountName()) && inFolder(message, folderId)) {
                result.add(message);
            }
        }
        return firstOf(result, limit);
    }

    /**
     * Unlike getAll, this does not filter by account: the query alone decides, and its own limit
     * applies.
     */
    public Collection<MailMessage> query(IndexQuery query) {
        List<MailMessage> result = new ArrayList<>();
        for (MailMessage message : mCache.getTable(MailMessage.class).getAll()) {
            if (query.matches(message)) {
                result.add(message);
            }
        }
        return firstOf(result, query.getLimit());
    }

    private static boolean inFolder(MailMessage message, long folderId) {
        // A real folder matches only messages carrying its exact id.
        if (!MailBoxFolder.isVirtual(folderId)) {
            return message.getFolderId() == folderId;
        }
        if (message.getFolderId() == MailBoxFolder.FOLDER_ID_SPAM || message.getFolderId() == MailBoxFolder.FOLDER_ID_TRASH) {
            return false;
        }
        if (folderId == MailBoxFolder.FOLDER_ID_ALL_UNREAD) {
            return message.isUnread();
        } else if (folderId == MailBoxFolder.FOLDER_ID_ALL_FLAGGED) {
            return message.isFlagged();
        }
        // A virtual id other than the three handled ones matches no message.
        return folderId == MailBoxFolder.FOLDER_ID_ALL_WITH_ATTACHMENTS && message.hasAttaches();
    }

    private static List<MailMessage> firstOf(List<MailMessage> messages, int limit) {
        Collections.sort(messages, NEWEST_FIRST);
        // The list is sorted in place. A limit of 0 or less, or a list no longer than the limit,
        // returns that sorted list itself. Otherwise the first limit entries are copied: 5
        // messages with limit 3 give the 3 newest.
        return limit > 0 && messages.size() > limit ? new ArrayList<>(messages.subList(0, limit)) : messages;
    }
}
