/*
 * Robolectric tests for the database merge commands, run against the app's SQLite helper and the
 * shared MailCache. Each test seeds rows through ORMLite DAOs and runs a command through the
 * RequestArbiter with the run helper. It then checks both the table contents and the cache entries
 * the command left behind. DAO writes show up in the cache, as the check on "me/gone" confirms, so
 * direct seeding and command results can be compared through either side. The helper factories
 * build messages, threads, representations and folders for account ME, and ids() sorts the results
 * so that row order never matters.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MergeCommandsTest {
    /**
     * Account name used for every seeded row; the cache keys items as "<account>/<id>", which is
     * why lookups use strings such as "me/read".
     */
    private static final String ME = "me";
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Cast so the typed getDao calls below are available; the commands reach the same helper
     * through the same context.
     */
    private final SqliteHelper mHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);
    /**
     * Read-only view for the assertions: it shows what the commands wrote without querying the
     * tables again.
     */
    private final MailCache mCache = MailCache.from(mContext);
    /**
     * Mailbox context for ME, passed into LoadMailsParams and UpdateFolderLastMessageId.
     */
    private final MailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(ME, null));

    @Test
    public void messagesPageInsertsNewUpdatesChangedAndRemovesVanishedWithinItsRange() throws Exception {
        Dao<MailMessage, Long> dao = mHelper.getDao(MailMessage.class);
        // "read" carries a pending READ_UNREAD change, is marked read locally and has an outdated
        // subject. The merge must take the server's subject but keep the local read flag.
        MailMessage readLocally = message("read", 300, ChangesBitmask.READ_UNREAD);
        readLocally.setUnread(false);
        readLocally.setSubject("old");
        // Five inbox rows dated 100, 200, 250, 300 and 500. "moving" has a pending MOVE change, so
        // later merges must leave it alone.
        for (MailMessage message : Arrays.asList(message("below", 100), message("gone", 200), message("above", 500),
                readLocally, message("moving", 250, ChangesBitmask.MOVE))) {
            dao.create(message);
        }
        assertEquals("gone", mCache.getTable(MailMessage.class).get("me/gone").getId());

        // A middle page (neither first nor last) holding "read" at 300 and "new" at 150, so its
        // range spans dates 150 to 300. "gone" at 200 lies inside the range and is missing from
        // the page, so it is removed. "below" at 100 and "above" at 500 lie outside the range and
        // stay. "moving" stays because of its local change.
        MergeMailItems.Result result = mergeMessages(false, false, message("read", 300), message("new", 150));
        assertEquals("[above, below, moving, new, read]", ids(dao.queryForAll()));
        assertTrue(result.isMerged());
        // Two merged items: "read" updated and "new" inserted.
        assertEquals(2, result.getMergedItems().size());
        MailMessage read = mCache.getTable(MailMessage.class).get("me/read");
        assertEquals("subject of read 300", read.getSubject());
        assertFalse("the read state changed locally stays", read.isUnread());
        assertNull(mCache.getTable(MailMessage.class).get("me/gone"));
        // Running the same page again changes nothing, so the result reports no merge.
        assertFalse(mergeMessages(false, false, message("read", 300), message("new", 150)).isMerged());

        // An empty first and last page: the folder is empty but for the local changes
        result = mergeMessages(true, true);
        // With an empty page that is both first and last, the range covers the whole folder. Only
        // rows with pending changes survive it.
        assertEquals("[moving, read]", ids(dao.queryForAll()));
        // Emptying the folder this way also resets the folder's stored last message id.
        assertTrue(result.isLastMessageIdReset());
    }

    @Test
    public void threadsPageReplacesTheFolderRepresentationsInItsRangeAndDropsThreadsLeftInNoFolder() throws Exception {
        // "lone" lives only in folder 0 at date 200, "both" also has a SENT representation, and
        // "older" at 50 sits below the page's range.
        store(thread("lone", 0, 200));
        MailThread both = thread("both", 0, 300);
        both.addRepresentation(representation(MailBoxFolder.FOLDER_ID_SENT, 300));
        store(both);
        store(thread("older", 0, 50));

        // The page holds "both" at 300 with a new folder-0 subject and "new" at 100. That gives a
        // range of 100 to 300, so "lone" at 200 drops out of folder 0.
        MailThread changed = thread("both", 0, 300);
        changed.getRepresentationByFolder(0).setSubject("new subject");
        MergeThreads.Params params = new MergeThreads.Params(Arrays.asList(changed, thread("new", 0, 100)), 0, ME, false, false);
        assertTrue(((MergeThreads.Result) run(new MergeThreads(mContext, params)).getObj()).isMerged());

        assertEquals("[both, new, older]", ids(mHelper.<Dao<MailThread, Long>, MailThread>getDao(MailThread.class).queryForAll()));
        MailThread cached = mCache.getTable(MailThread.class).get("me/both");
        assertEquals("new subject", cached.getRepresentationByFolder(0).getSubject());
        // Only the folder-0 representation is replaced; the SENT one is kept, leaving two.
        assertEquals(2, cached.getRepresentations().size());
        // "lone" had no representation in another folder, so the whole thread is deleted from the
        // table and the cache.
        assertNull(mCache.getTable(MailThread.class).get("me/lone"));
    }

    @Test
    public void folderMergeKeepsLocalFieldsAndDeletesVanishedFoldersWithTheirMessages() throws Exception {
        Dao<MailBoxFolder, Long> dao = mHelper.getDao(MailBoxFolder.class);
        // The inbox carries local-only fields (mark time 5, server modified time 77) that a merge
        // with a new message count must not overwrite.
        MailBoxFolder inbox = folder(MailBoxFolder.FOLDER_ID_INBOX, 1);
        inbox.setLocalMarkTime(5);
        inbox.setServerLastModified(77);
        dao.create(inbox);
        // Folder 100 is absent from the server list below, so the merge removes it together with
        // the message stored in it.
        dao.create(folder(100, 1));
        mHelper.<Dao<MailMessage, Long>, MailMessage>getDao(MailMessage.class).create(message("in old folder", 10, 100, 0));

        // The server list changes the inbox count from 1 to 3 and adds SENT, so exactly these two
        // folders come back as changed.
        List<MailBoxFolder> changed = run(new MergeFoldersGetChanged(mContext, new MergeChunkToDb.Params<>(
                Arrays.asList(folder(MailBoxFolder.FOLDER_ID_INBOX, 3), folder(MailBoxFolder.FOLDER_ID_SENT, 0)), ME))).getList();
        assertEquals(2, changed.size());
        MailBoxFolder stored = mCache.getFoldersCache().get(MailBoxFolder.FOLDER_ID_INBOX, ME);
        assertEquals(3, stored.getMessagesCount());
        assertEquals(5, stored.getLocalMarkTime());
        assertEquals(77, stored.getServerLastModified());
        assertNull(mCache.getFoldersCache().get(100, ME));
        // The message in folder 100 went with its folder.
        assertEquals(0, mHelper.getDao(MailMessage.class).countOf());
        // Merging the same list a second time yields no changes.
        assertEquals(0, run(new MergeFoldersGetChanged(mContext, new MergeChunkToDb.Params<>(
                Arrays.asList(folder(MailBoxFolder.FOLDER_ID_INBOX, 3), folder(MailBoxFolder.FOLDER_ID_SENT, 0)), ME))).getCount());

        // The folder's last message id only grows, unless reset
        run(new UpdateFolderLastMessageId(mContext, new UpdateFolderLastMessageId.Params(mMailbox, 0, "5", false)));
        // An update to "3" after "5" leaves "5" in place because the id is not allowed to go back.
        run(new UpdateFolderLastMessageId(mContext, new UpdateFolderLastMessageId.Params(mMailbox, 0, "3", false)));
        assertEquals("5", mCache.getFoldersCache().get(0, ME).getServerLastMessageId());
        // With the reset flag true, the stored id is cleared to null regardless of the stored
        // value.
        run(new UpdateFolderLastMessageId(mContext, new UpdateFolderLastMessageId.Params(mMailbox, 0, null, true)));
        assertNull(dao.queryForAll().get(0).getServerLastMessageId());
    }

    @Test
    public void obsoleteMessagesAndThreadsOlderThanTheLastLoadedAreDeleted() throws Exception {
        Dao<MailMessage, Long> dao = mHelper.getDao(MailMessage.class);
        // Inbox rows "last" at 200, "older" at 100 and "pending" at 50 (which has a MOVE change),
        // plus "elsewhere" in SENT.
        for (MailMessage message : Arrays.asList(message("last", 200), message("older", 100), message("pending", 50, ChangesBitmask.MOVE),
                message("elsewhere", 10, MailBoxFolder.FOLDER_ID_SENT, 0))) {
            dao.create(message);
        }
        // Load parameters for folder 0, shared by both delete commands below.
        LoadMailsParams<Long> load = new LoadMailsParams<>(mMailbox, 0L, 60, 60);
        // Inbox messages older than "last" are deleted unless they have pending changes: "older"
        // goes, "pending" stays, and "elsewhere" is untouched because it is in a different folder.
        run(new DeleteObsoleteMessages(mContext, new DeleteObsoleteMessages.Params<>(load, "last", MailMessage.COL_NAME_FOLDER)));
        assertEquals("[elsewhere, last, pending]", ids(dao.queryForAll()));

        // Threads at dates 300, 100 and 90; "in sent too" also has a SENT representation.
        store(thread("kept", 0, 300));
        store(thread("obsolete", 0, 100));
        MailThread sent = thread("in sent too", 0, 90);
        sent.addRepresentation(representation(MailBoxFolder.FOLDER_ID_SENT, 90));
        store(sent);
        // "kept-last" is the last message id that thread() gives "kept". Threads older than it
        // lose their folder-0 representation, and "obsolete" has nothing left so it is deleted.
        run(new DeleteObsoleteThreads(mContext, new DeleteObsoleteThreads.Params(load, "kept-last")));
        assertEquals("[in sent too, kept]", ids(mHelper.<Dao<MailThread, Long>, MailThread>getDao(MailThread.class).queryForAll()));
        // "in sent too" survives with only its SENT representation.
        assertEquals(1, mCache.getTable(MailThread.class).get("me/in sent too").getRepresentations().size());
        assertNull(mCache.getTable(MailThread.class).get("me/obsolete"));
    }

    @Test
    public void aStoredBodyIsFormattedForReadingAndGoesWithItsMessage() throws Exception {
        MailMessageContent content = new MailMessageContent("m1", ME);
        // The body has a paragraph and a script element; formatting must keep the first and drop
        // the second.
        content.setBodyHtml("<html><body><p>Hi</p><script>steal()</script></body></html>");
        content.addAttach(new Attach("1", "a.txt", "http://127.0.0.1/a", 3, "text/plain"));
        // Inserting the content also stores its one attachment.
        run(new InsertMailContentCommand(mContext, new InsertMailContentCommand.Params(content)));

        MailMessageContent stored = run(new SelectMailContent(mContext, new SelectMailContent.Params("m1", ME))).getItem();
        FormatMailContentCommand format = new FormatMailContentCommand(mContext, stored, ME);
        // The formatting command returns its result as getData rather than as a CommonResponse, so
        // it is awaited here directly instead of through run.
        MailMessageContent shown = (MailMessageContent) format.execute(RequestArbiter.from(mContext)).get(10, SECONDS).getData();
        assertTrue(shown.getFormattedBodyHtml().contains("<p>Hi</p>"));
        assertFalse(shown.getFormattedBodyHtml().contains("script"));
        Dao<MailMessageContent, Integer> contents = mHelper.getDao(MailMessageContent.class);
        // The formatted HTML is also written back to the stored content row.
        assertEquals(shown.getFormattedBodyHtml(), contents.queryForAll().get(0).getFormattedBodyHtml());
        assertEquals(1, contents.queryForAll().get(0).getAttaches().size());

        // Deleting message "m1" for ME also removes its stored content and its attachment rows.
        run(new DeleteMessageCommand(mContext, new ServerRequest<>("m1", ME)));
        assertEquals(0, contents.countOf());
        assertEquals(0, mHelper.getDao(Attach.class).countOf());
    }

    /**
     * Builds load parameters for folder 0, changing the offset-like argument on the first page,
     * and passes both page flags so the merge knows whether its range is open at either end.
     */
    private MergeMailItems.Result mergeMessages(boolean firstPage, boolean lastPage, MailMessage... page) throws Exception {
        LoadMailsParams<Long> load = new LoadMailsParams<>(mMailbox, 0L, firstPage ? 0 : 60, 60);
        MergeMailItems.Params<MailMessage> params = new MergeMailItems.Params<>(Arrays.asList(page), load, firstPage, lastPage);
        return (MergeMailItems.Result) run(new MergeMessages(mContext, params)).getObj();
    }

    /**
     * Waits up to 10 seconds for the command and fails the test, printing the response, if it
     * reports failure. The response is returned so callers can read getObj, getList, getItem or
     * getCount from it.
     */
    private <T> CommonResponse<T, ?> run(AsyncCommand<?, ? extends CommonResponse<T, ?>> command) throws Exception {
        CommonResponse<T, ?> response = command.execute(RequestArbiter.from(mContext)).get(10, SECONDS);
        assertFalse(String.valueOf(response), response.isFailed());
        return response;
    }

    /**
     * Representations are created through their own DAO after the thread row, so a stored thread
     * matches what the merge commands expect.
     */
    private void store(MailThread thread) throws Exception {
        mHelper.getDao(MailThread.class).create(thread);
        for (MailThreadRepresentation representation : thread.getRepresentations()) {
            mHelper.<Dao<MailThreadRepresentation, Long>, MailThreadRepresentation>getDao(MailThreadRepresentation.class).create(representation);
        }
    }

    /**
     * Same as the two-argument form, then overwrites the changes mask with the given pending
     * changes.
     */
    private static MailMessage message(String id, long date, int changes) {
        MailMessage message = message(id, date);
        message.setChanges(changes);
        return message;
    }

    /**
     * An unread inbox message whose subject is "subject of <id> <date>", for example "subject of
     * read 300", which is the subject the merge test checks for.
     */
    private static MailMessage message(String id, long date) {
        MailMessage message = message(id, date, MailBoxFolder.FOLDER_ID_INBOX, 0);
        message.setSubject("subject of " + id + " " + date);
        message.setUnread(true);
        return message;
    }

    /**
     * The base builder: every message gets account ME and the given folder, date and changes.
     */
    private static MailMessage message(String id, long date, long folder, int changes) {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(ME);
        message.setFolderId(folder);
        message.setDate(date);
        message.setChanges(changes);
        return message;
    }

    /**
     * A thread with one representation whose last message id is "<id>-last", the form
     * DeleteObsoleteThreads is given.
     */
    private static MailThread thread(String id, long folder, long date) {
        MailThread thread = new MailThread(id, ME);
        MailThreadRepresentation representation = representation(folder, date);
        representation.setLastMessageId(id + "-last");
        thread.addRepresentation(representation);
        return thread;
    }

    private static MailThreadRepresentation representation(long folder, long date) {
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setFolderId(folder);
        representation.setDate(date);
        // Each representation claims two messages, a non-zero count the tests never change.
        representation.setMessagesCount(2);
        return representation;
    }

    private static MailBoxFolder folder(long id, int messages) {
        MailBoxFolder folder = new MailBoxFolder("folder " + id, id);
        folder.setAccountName(ME);
        folder.setMessagesCount(messages);
        return folder;
    }

    /**
     * Collects ids into a TreeSet, so the output is sorted and duplicates collapse. Rows must be
     * MailMessage or MailThread, or the cast fails.
     */
    private static String ids(List<?> rows) {
        TreeSet<String> ids = new TreeSet<>();
        for (Object row : rows) {
            ids.add(row instanceof MailMessage ? ((MailMessage) row).getId() : ((MailThread) row).getId());
        }
        return ids.toString();
    }
}
