package ru.pelraro.mailbox.content;

/**
 * Reads and edits threads.
 */
public interface ThreadManager {

    /** An editor of the current account's threads with these ids in the folder. */
    Editor<?> getThreadsEditor(long folderId, String... threadIds);
}
