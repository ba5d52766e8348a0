/*
 * For each id in MailBoxFolder.SYSTEM_FOLDERS it counts the folders carrying that id and stops at
 * the first count other than one.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * A folder list is valid when it holds every system folder exactly once.
 */
public class FolderListValidator {

    private final List<MailBoxFolder> mFolders;

    public FolderListValidator(List<MailBoxFolder> folders) {
        mFolders = folders;
    }

    public boolean isValid() {
        for (long systemId : MailBoxFolder.SYSTEM_FOLDERS) {
            int count = 0;
            for (MailBoxFolder folder : mFolders) {
                if (folder.getId() == systemId) {
                    count++;
                }
            }
            // A missing system folder (count 0) or a duplicate (count 2) fails; folders with other
            // ids are never counted.
            if (count != 1) {
                return false;
            }
        }
        return true;
    }
}
