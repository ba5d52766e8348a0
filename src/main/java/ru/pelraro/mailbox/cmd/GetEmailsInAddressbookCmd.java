/*
 * Collects the distinct sender emails of the account's stored messages matching the given ids and
 * keeps those the address book has. request runs the query, parses each From into an email, then
 * checks the senders one at a time, reporting progress after each check. The found senders build
 * up in a set that getEmailsInAddressBook returns once the command has run. The command's own
 * result is the list of queried messages, not the senders.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.ParsedAddress;

/**
 * Finds which senders of messages or threads are in the address book: the stored messages give
 * the senders, each looked up in the device's contacts.
 */
public class GetEmailsInAddressbookCmd extends DatabaseCommandUtils<String[], MailMessage, Long> {
    private final String mLogin;
    /**
     * The column the ids are matched against: the message id for forMails, the thread id for
     * forThreads.
     */
    private final String mKeyColumn;
    private final ProgressHandler<ProgressData> mProgress;
    /**
     * Insertion-ordered, so found senders come out in order of first appearance among the
     * messages; only request fills it.
     */
    private final Set<String> mEmailsInAddressBook = new LinkedHashSet<>();

    private GetEmailsInAddressbookCmd(Context context, MailboxContext mailboxContext, String keyColumn,
                                      ProgressHandler<ProgressData> progress, String... ids) {
        super(context, MailMessage.class, ids);
        mLogin = mailboxContext.getProfile().getLogin();
        mKeyColumn = keyColumn;
        mProgress = progress;
    }

    public static GetEmailsInAddressbookCmd forMails(Context context, MailboxContext mailboxContext,
                                                     ProgressHandler<ProgressData> progress, String... mailIds) {
        return new GetEmailsInAddressbookCmd(context, mailboxContext, MailMessage.COL_NAME_ID, progress, mailIds);
    }

    public static GetEmailsInAddressbookCmd forThreads(Context context, MailboxContext mailboxContext,
                                                       ProgressHandler<ProgressData> progress, String... threadIds) {
        return new GetEmailsInAddressbookCmd(context, mailboxContext, MailMessage.COL_NAME_THREAD, progress, threadIds);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Long> request(Dao<MailMessage, Long> dao) throws SQLException {
        // Also filtered by the account's login, so a matching id of another account's message is
        // not picked up.
        List<MailMessage> messages = dao.queryBuilder().where().eq(MailMessage.COL_NAME_ACCOUNT, mLogin)
                .and().in(mKeyColumn, Arrays.asList(getParams())).query();
        // A set, so a sender of several messages is looked up once; three messages from two
        // senders give two lookups.
        Set<String> senders = new LinkedHashSet<>();
        for (MailMessage message : messages) {
            senders.add(new ParsedAddress(message.getFrom()).getEmail());
        }
        int checked = 0;
        for (String email : senders) {
            if (CheckEmailInAddressBookCommand.find(getContext(), email).isFound()) {
                mEmailsInAddressBook.add(email);
            }
            if (mProgress != null) {
                // checked is incremented before the update, so reports run from 1 to total, e.g.
                // (1, 2) then (2, 2); with no senders no update is sent.
                mProgress.onProgress(new ProgressData(++checked, senders.size()));
            }
        }
        return AsyncDbHandler.CommonResponse.list(messages);
    }

    /** The senders found in the address book. */
    public Set<String> getEmailsInAddressBook() {
        return mEmailsInAddressBook;
    }

    /** How many of the items have been checked. */
    public static class ProgressData {
        private final int mChecked;
        private final int mTotal;

        public ProgressData(int checked, int total) {
            mChecked = checked;
            mTotal = total;
        }

        public int getChecked() {
            return mChecked;
        }

        public int getTotal() {
            return mTotal;
        }
    }
}
