package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The analytics values of a search: whether it found anything and which conditions it had.
 */
public abstract class SearchAnalyticBase {

    protected abstract MailboxSearch getMailboxSearch();

    protected boolean hasResult() {
        return getMailboxSearch().getServerItemsCount() > 0 || getMailboxSearch().getLoadedItemsCount() > 0;
    }

    /** Which tab the search ran in: all folders or one. */
    protected String getTab() {
        return getMailboxSearch().getFolderId() == MailboxSearch.ALL_FOLDERS ? "all" : "folder";
    }

    protected boolean getUnread() {
        return getMailboxSearch().isUnreadOnly();
    }

    protected boolean getAttach() {
        return getMailboxSearch().isWithAttachments();
    }

    protected boolean getDate() {
        return getMailboxSearch().getDateFrom() > 0;
    }

    /** The kind of the searched folder, never the user's folder name; none for all folders. */
    protected String getFolder() {
        long folderId = getMailboxSearch().getFolderId();
        return folderId == MailboxSearch.ALL_FOLDERS ? "none" : MailBoxFolder.getStatisticName(folderId);
    }

    protected String getCategory() {
        return getMailboxSearch().getCategory() == null ? "none" : getMailboxSearch().getCategory().toString();
    }
}
