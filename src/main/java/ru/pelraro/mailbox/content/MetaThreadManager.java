package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.CommandTask;

/**
 * Gives the meta threads of the inbox.
 */
public interface MetaThreadManager {

    /** The current account's meta threads, loaded in the background. */
    CommandTask<List<MetaThread>> getMetaThreads();

    /** The cached meta thread of the account that opens the folder, or null. */
    MetaThread getMetaThreadFromCache(String login, long folderId);
}
