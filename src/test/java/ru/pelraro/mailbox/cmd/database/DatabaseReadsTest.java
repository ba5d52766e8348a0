/*
 * Runs the database select commands against rows written directly through the SqliteHelper DAOs.
 * Each command is executed through the arbiter and awaited for up to ten seconds. The first test
 * spreads change marks over messages in two accounts, folders, a thread's representations and meta
 * threads, and checks that each select returns exactly the marked rows of account "me". The second
 * test checks that SelectMailContent fills in only the requested body types, returns nothing for
 * another account, and hands back a content object that was passed in.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.database.metathreads.SelectChangedMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DatabaseReadsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SqliteHelper mHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);

    @Test
    public void changedItemsSelectsReturnExactlyWhatWasChangedOffline() throws Exception {
        // m1 has a read change, m2 has no change, m3 has a move into folder 7, and m4 has the same
        // move but belongs to "other".
        message("m1", "me", 0, ChangesBitmask.READ_UNREAD);
        message("m2", "me", 0, 0);
        message("m3", "me", 7, ChangesBitmask.MOVE);
        message("m4", "other", 7, ChangesBitmask.MOVE);
        for (long id : new long[]{0, 7, 10, 11}) {
            MailBoxFolder folder = new MailBoxFolder("f" + id, id);
            folder.setAccountName("me");
            mHelper.<Dao<MailBoxFolder, Long>, MailBoxFolder>getDao(MailBoxFolder.class).create(folder);
        }
        MailThread thread = new MailThread("t1", "me");
        mHelper.<Dao<MailThread, Long>, MailThread>getDao(MailThread.class).create(thread);
        // Three representations of one thread, in folders 0, 1 and 2: one flag change, one move
        // and one without changes.
        representation(thread, 0, ChangesBitmask.FLAG_UNFLAG);
        representation(thread, 1, ChangesBitmask.MOVE);
        representation(thread, 2, 0);
        metaThread(10, true);
        metaThread(11, false);
        MailboxRequest me = new MailboxRequest(new BaseMailboxContext(new MailboxProfile("me", null)));

        // m2 has no change and m4 belongs to another account, so only m1 and m3 are returned.
        assertEquals("[m1, m3]", ids(run(new SelectChangedMessagesCommand(mContext, me)).getList()));
        // Two of the three representations carry a change.
        assertEquals(2, run(new SelectChangedThreadsRepresentationsCommand(mContext,
                new SelectChangedThreadsRepresentationsCommand.Params("me"))).getCount());
        // The mask holds only the read/unread and flag/unflag bits. The folder 0 representation
        // with its flag change matches; the folder 1 representation, which only moved, does not.
        List<MailThreadRepresentation> marked = run(new SelectLocalChangedThreadsDbCmd(mContext, "me",
                new ChangesBitmask.Builder(0).setReadUnreadChanged(true).setFlagUnflagChanged(true).build())).getList();
        assertEquals(1, marked.size());
        assertEquals("t1", marked.get(0).getMailThreadId());
        assertEquals(0, marked.get(0).getFolderId());
        // Five equals the two changed messages, plus the two changed representations, plus the one
        // changed meta thread of account "me".
        assertEquals(5, run(new SelectOfflineChangesCount(mContext, me)).getCount());
        // Only m3 has a move into folder 7 under "me"; m4 makes the same move but under "other",
        // and m1's change in folder 0 is not a move.
        assertEquals("[7]", ids(run(new SelectFoldersWithMoveFlagCommand(mContext, "me")).getList()));
        // ids() casts every item that is not a message to MailBoxFolder, so this list holds
        // folders; 10 is the folder of the only changed meta thread.
        assertEquals("[10]", ids(run(new SelectChangedMetaThreadsDbCmd(mContext,
                new SelectChangedMetaThreadsDbCmd.Params("me", SelectChangedMetaThreadsDbCmd.ChangeType.MARK))).getList()));
    }

    @Test
    public void contentSelectReturnsTheStoredBodyWithTheAskedContentTypes() throws Exception {
        MailMessageContent stored = new MailMessageContent("m1", "me");
        stored.setBodyHtml("<b>hi</b>");
        stored.setBodyPlain("hi");
        stored.setFormattedBodyHtml("<html><b>hi</b></html>");
        mHelper.<Dao<MailMessageContent, Integer>, MailMessageContent>getDao(MailMessageContent.class).create(stored);

        // Asking for HTML fills in only bodyHtml; the plain and formatted bodies stay null.
        MailMessageContent html = run(new SelectMailContent(mContext,
                new SelectMailContent.Params("m1", "me", SelectMailContent.ContentType.HTML))).getItem();
        assertEquals("<b>hi</b>", html.getBodyHtml());
        assertNull(html.getBodyPlain());
        assertNull(html.getFormattedBodyHtml());
        // Params without a content type return the plain and formatted bodies as well.
        MailMessageContent all = run(new SelectMailContent(mContext, new SelectMailContent.Params("m1", "me"))).getItem();
        assertEquals("hi", all.getBodyPlain());
        assertEquals("<html><b>hi</b></html>", all.getFormattedBodyHtml());

        // The content is stored under "me", so asking as "other" finds no rows.
        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> missing = run(new SelectMailContent(mContext,
                new SelectMailContent.Params("m1", "other")));
        assertEquals(0, missing.getCount());
        assertNull(missing.getItem());
        MailMessageContent loaded = new MailMessageContent("m9", "me");
        // When a content object is passed in, the very same instance comes back, even though m9
        // was never stored.
        assertSame(loaded, run(new SelectMailContent(mContext, new SelectMailContent.Params("m9", "me"), loaded)).getItem());
    }

    private <T, ID> AsyncDbHandler.CommonResponse<T, ID> run(AsyncCommand<?, AsyncDbHandler.CommonResponse<T, ID>> command) throws Exception {
        return command.execute(RequestArbiter.from(mContext)).get(10, SECONDS);
    }

    private void message(String id, String account, long folder, int changes) throws Exception {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(account);
        message.setFolderId(folder);
        message.setChanges(changes);
        mHelper.<Dao<MailMessage, Long>, MailMessage>getDao(MailMessage.class).create(message);
    }

    private void representation(MailThread thread, long folder, int changes) throws Exception {
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setFolderId(folder);
        representation.setChanges(changes);
        // The representation is attached to its thread before its row is created.
        thread.addRepresentation(representation);
        mHelper.<Dao<MailThreadRepresentation, Long>, MailThreadRepresentation>getDao(MailThreadRepresentation.class).create(representation);
    }

    private void metaThread(long folder, boolean changed) throws Exception {
        MetaThread metaThread = new MetaThread();
        metaThread.setAccountName("me");
        metaThread.setFolderId(folder);
        metaThread.setChanged(changed);
        mHelper.<Dao<MetaThread, Long>, MetaThread>getDao(MetaThread.class).create(metaThread);
    }

    private static String ids(List<?> items) {
        List<Object> ids = new ArrayList<>();
        for (Object item : items) {
            // Messages are listed by their string id and everything else by its folder id, so a
            // list holding any other type would fail the cast.
            ids.add(item instanceof MailMessage ? ((MailMessage) item).getId() : ((MailBoxFolder) item).getId());
        }
        return ids.toString();
    }
}
