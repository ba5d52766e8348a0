/*
 * Removes the account's rows, children before parents. First it removes the attachments of the
 * account's message contents, through a subquery. Then it clears the rows of each listed table by
 * account, and deletes the profile row by login. Finally it drops the cache's entries for that
 * login.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Deletes a signed-out account: its profile row and every stored row of its mail, and what the
 * cache holds for it. The count is the number of profile rows deleted.
 */
public class DeleteProfileCommand extends DatabaseCommandUtils<MailboxProfile, MailboxProfile, String> {

    /** The tables whose rows belong to one account, all with the account in "mAccount". */
    private static final List<Class<?>> ACCOUNT_TABLES = Arrays.<Class<?>>asList(MailBoxFolder.class,
            MailMessage.class, MailThreadRepresentation.class, MailThread.class, MetaThread.class,
            MailMessageContent.class, AttachMoney.class, Filter.class, RecentMailboxSearch.class,
            SendMessagePersistParamsImpl.class);
    /**
     * Every table in the list must have this column, or its delete fails and the command answers a
     * failed response.
     */
    private static final String COL_NAME_ACCOUNT = "mAccount";

    public DeleteProfileCommand(Context context, MailboxProfile profile) {
        super(context, MailboxProfile.class, profile);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        String login = getParams().getLogin();
        Dao<MailMessageContent, Integer> contents = getDao(MailMessageContent.class);
        // Selects only the ids of the account's content rows, for use as a subquery.
        QueryBuilder<MailMessageContent, Integer> accountContents = contents.queryBuilder().selectColumns("_id");
        accountContents.where().eq(COL_NAME_ACCOUNT, login);
        Dao<Attach, Long> attaches = getDao(Attach.class);
        DeleteBuilder<Attach, Long> deleteAttaches = attaches.deleteBuilder();
        // Attachments are deleted before the content rows, since afterwards the subquery would
        // find no content ids to match them by.
        deleteAttaches.where().in(Attach.COL_NAME_CONTENT, accountContents);
        deleteAttaches.delete();
        // Each table is cleared in list order by the account column.
        for (Class<?> table : ACCOUNT_TABLES) {
            DeleteBuilder<?, ?> delete = getDao(table).deleteBuilder();
            delete.where().eq(COL_NAME_ACCOUNT, login);
            delete.delete();
        }
        // Deleted only after every row of the account is gone; the count is 0 if no profile row
        // had this login.
        int count = dao.deleteById(login);
        // The cache is cleared after the database, so it is not refilled from rows still on disk.
        MailCache.from(getContext()).removeAccount(login);
        return AsyncDbHandler.CommonResponse.count(count);
    }
}
