/*
 * Tells whether folders need reloading: when the list is empty, fails FolderListValidator, or
 * about every twentieth call.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.FolderListValidator;
import ru.pelraro.mailbox.content.MailBoxFolder;

class ReloadFoldersStrategy {

    protected static final int RELOAD_FOLDERS_PERIOD = 20;
    private int mRunCount;

    public boolean needReloadFolders(List<MailBoxFolder> folders) {
        boolean result = folders.size() == 0 || !new FolderListValidator(folders).isValid() || needPeriodicRefresh();
        if (result) {
            resetCounter();
        }
        // Incremented after a reset, so a reload is followed by 19 false answers before the
        // periodic one.
        mRunCount++;
        return result;
    }

    private void resetCounter() {
        mRunCount = 0;
    }

    private boolean needPeriodicRefresh() {
        return mRunCount >= RELOAD_FOLDERS_PERIOD;
    }

}
