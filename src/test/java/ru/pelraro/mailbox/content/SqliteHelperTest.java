/*
 * Writes a thread with one representation and a message content with one attachment through
 * SqliteHelper's DAOs, then reads them back to confirm that fields, enums and back-references
 * survive storage, and that MailboxProfile is among the registered entities.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {

    @Test
    public void entitiesWrittenThroughTheHelperAreReadBack() throws Exception {
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(RuntimeEnvironment.getApplication(), MailContentProvider.AUTHORITY);

        MailThread thread = new MailThread("t1", "a@example.com");
        MailThreadRepresentation inbox = new MailThreadRepresentation();
        inbox.setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        inbox.setMessagesCount(3);
        inbox.setLastMessageId("m3");
        // The transaction category enum must come back as the same constant.
        inbox.setTransactionCategory(MailItemTransactionCategory.TRAVEL);
        thread.addRepresentation(inbox);
        helper.<Dao<MailThread, Long>, MailThread>getDao(MailThread.class).create(thread);
        // The representation is created through its own DAO after its thread.
        helper.<Dao<MailThreadRepresentation, Long>, MailThreadRepresentation>getDao(MailThreadRepresentation.class).create(inbox);

        MailMessageContent content = new MailMessageContent("m3", "a@example.com");
        content.setBodyHtml("<p>hi</p>");
        Attach attach = new Attach("1", "a.pdf", "http://x/a.pdf", 10, "application/pdf");
        content.addAttach(attach);
        helper.<Dao<MailMessageContent, Integer>, MailMessageContent>getDao(MailMessageContent.class).create(content);
        // The attachment is created separately after its content.
        helper.<Dao<Attach, Long>, Attach>getDao(Attach.class).create(attach);

        List<MailThread> threads = helper.<Dao<MailThread, Long>, MailThread>getDao(MailThread.class).queryForAll();
        assertEquals(1, threads.size());
        MailThreadRepresentation read = threads.get(0).getRepresentationByFolder(MailBoxFolder.FOLDER_ID_INBOX);
        assertEquals(3, read.getMessagesCount());
        // Asking for the SPAM folder still yields "m3", although only an inbox representation was
        // stored.
        assertEquals("m3", threads.get(0).getLastMessageId(MailBoxFolder.FOLDER_ID_SPAM));
        assertEquals(MailItemTransactionCategory.TRAVEL, read.getTransactionCategory());
        // The representation read back links to its thread.
        assertEquals("t1", read.getMailThread().getId());

        MailMessageContent readContent = helper.<Dao<MailMessageContent, Integer>, MailMessageContent>getDao(MailMessageContent.class)
                .queryForEq(MailMessageContent.COL_NAME_ID, "m3").get(0);
        assertEquals("<p>hi</p>", readContent.getBodyHtml());
        // The attachment is reachable from the content that was read back.
        assertEquals("a.pdf", readContent.getAttaches().iterator().next().getName());
        assertTrue(SqliteHelper.getEntities().contains(MailboxProfile.class));
    }
}
