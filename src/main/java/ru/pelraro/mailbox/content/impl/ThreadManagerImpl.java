/*
 * Gives thread editors for one folder: each call wraps the thread ids in a thread-mode
 * MailItemsEditor bound to that folder and to the data manager's application context.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.Arrays;

import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.ThreadManager;

/**
 * The data manager's editors of threads.
 */
public class ThreadManagerImpl implements ThreadManager {

    private final CommonDataManager mDataManager;

    public ThreadManagerImpl(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public Editor<?> getThreadsEditor(long folderId, String... threadIds) {
        // The folder id makes the editor build thread commands within that folder; with no ids, it
        // edits an empty list.
        return MailItemsEditor.forThreads(mDataManager.getApplicationContext(), mDataManager, folderId, Arrays.asList(threadIds));
    }
}
