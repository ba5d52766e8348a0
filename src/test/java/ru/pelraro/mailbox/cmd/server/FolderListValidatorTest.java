/*
 * Checks that FolderListValidator accepts a list holding each system folder exactly once plus user
 * folders, and rejects a list with a duplicated or missing system folder.
 */
package ru.pelraro.mailbox.cmd.server;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FolderListValidatorTest {

    @Test
    public void listNeedsEverySystemFolderOnce() {
        List<MailBoxFolder> folders = new ArrayList<>();
        for (long id : MailBoxFolder.SYSTEM_FOLDERS) {
            folders.add(new MailBoxFolder("f" + id, id));
        }
        folders.add(new MailBoxFolder("Work", 100));
        assertTrue(new FolderListValidator(folders).isValid());

        // A second inbox makes the list invalid even though every system folder is present.
        folders.add(new MailBoxFolder("Inbox again", MailBoxFolder.FOLDER_ID_INBOX));
        assertFalse(new FolderListValidator(folders).isValid());

        // Drops the duplicate, then drops the last system folder, leaving one missing.
        folders.remove(folders.size() - 1);
        folders.remove(MailBoxFolder.SYSTEM_FOLDERS.length - 1);
        assertFalse(new FolderListValidator(folders).isValid());
    }
}
