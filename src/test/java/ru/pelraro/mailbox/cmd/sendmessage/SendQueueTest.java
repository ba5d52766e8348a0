/*
 * Checks that SelectOutdatedSendingMessagesForNotification returns queued outgoing messages that
 * are past the sending timeout and not yet notified, and returns each one only once. Entries are
 * stored through PersistSendMessageCommand inside a transaction wrapper and are then backdated
 * straight in the table, setting the created time and the notified flag. Two consecutive selects
 * show that the first one marks what it returned.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.database.TransactionCommandWrapper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SqliteHelper;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One arbiter runs every command in the test.
     */
    private final RequestArbiter mArbiter = RequestArbiter.from(mContext);

    @Test
    public void theSendQueueReturnsItsOutdatedEntries() throws Exception {
        // "stuck" is aged and unnotified, "fresh" keeps its current created time, and "told" is
        // aged but already marked notified, so only "stuck" qualifies.
        long stuck = persist("stuck");
        persist("fresh");
        long told = persist("told");
        age(stuck, false);
        age(told, true);

        assertEquals("[stuck]", subjects(new SelectOutdatedSendingMessagesForNotification(mContext)));
        // The second select returns nothing, showing that the first one marked "stuck" as
        // notified.
        assertEquals("each is reported once", "[]", subjects(new SelectOutdatedSendingMessagesForNotification(mContext)));
    }

    private long persist(String subject) throws Exception {
        SendMessagePersistParamsImpl params = new SendMessagePersistParamsImpl("me@example.com", "me@example.com", "you@example.com", subject, "body");
        // The transaction wrapper runs the persist command; a positive count confirms a row was
        // written.
        Object result = TransactionCommandWrapper.wrap(new PersistSendMessageCommand(mContext, params)).execute(mArbiter).get(10, SECONDS);
        assertTrue(((AsyncDbHandler.CommonResponse<?, ?>) result).getCount() > 0);
        // The id is read from params after the command has run, so the command is where it gets
        // set.
        return params.getId();
    }

    /** Moves the entry back past the sending timeout, the user told of it or not. */
    private void age(long id, boolean notified) throws Exception {
        Dao<SendMessagePersistParamsImpl, Long> dao = ((SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY))
                .getDao(SendMessagePersistParamsImpl.class);
        UpdateBuilder<SendMessagePersistParamsImpl, Long> update = dao.updateBuilder();
        // Sets the created time 1000 ms beyond the timeout, so the entry is clearly outdated
        // whenever the select runs.
        update.updateColumnValue(SendMessagePersistParamsImpl.COL_NAME_CREATED,
                System.currentTimeMillis() - SelectOutdatedSendingMessagesForNotification.SENDING_TIMEOUT_MS - 1000);
        // The notified column is addressed by its literal field name.
        update.updateColumnValue("mNotified", notified);
        update.where().idEq(id);
        update.update();
    }

    /**
     * Runs the select once and returns the subjects in the order the list gives them.
     */
    private String subjects(SelectOutdatedSendingMessagesForNotification select) throws Exception {
        List<String> subjects = new ArrayList<>();
        for (SendMessagePersistParamsImpl params : select.execute(mArbiter).get(10, SECONDS).getList()) {
            subjects.add(params.getSubject());
        }
        return subjects.toString();
    }
}
