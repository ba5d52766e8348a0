/*
 * Holds folder ids taken from folder objects, in the order of the given list, for commands that
 * filter meta threads with an IN on the folder column.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The folders whose meta threads a command changes, by id.
 */
public class MetaThreadFolders {
    private final List<Long> mFolderIds;

    private MetaThreadFolders(List<Long> folderIds) {
        mFolderIds = folderIds;
    }

    public static MetaThreadFolders fromFolders(List<MailBoxFolder> folders) {
        List<Long> ids = new ArrayList<>();
        for (MailBoxFolder folder : folders) {
            ids.add(folder.getId());
        }
        return new MetaThreadFolders(ids);
    }

    public List<Long> getFolderIds() {
        // Returns the held list itself, not a copy.
        return mFolderIds;
    }
}
