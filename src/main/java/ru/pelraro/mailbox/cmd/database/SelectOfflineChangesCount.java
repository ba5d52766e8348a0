/*
 * Sums three counts for one login, each from its own DAO. Messages and thread representations
 * count when their changes column is nonzero, and meta threads when their mChanged flag is true.
 * The base DAO is the message one; the other two come from getDao. The total comes back as a count
 * response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Counts the account's local changes not yet sent to the server: changed messages, thread
 * representations and meta threads.
 */
public class SelectOfflineChangesCount extends DatabaseCommandUtils<MailboxRequest, MailMessage, Integer> {

    public SelectOfflineChangesCount(Context context, MailboxRequest request) {
        super(context, MailMessage.class, request);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        String login = getParams().getLogin();
        // countOf() counts in SQL, so no rows are loaded; for example, 4 messages, 2
        // representations and 1 meta thread give 7.
        long count = dao.queryBuilder().where().eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(login))
                .and().ne(QueryArgs.COL_NAME_CHANGES, 0).countOf();
        count += this.<MailThreadRepresentation, Long>getDao(MailThreadRepresentation.class).queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_ACCOUNT, new SelectArg(login))
                .and().ne(QueryArgs.COL_NAME_CHANGES, 0).countOf();
        count += this.<MetaThread, Long>getDao(MetaThread.class).queryBuilder().where()
                .eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(login))
                .and().eq("mChanged", true).countOf();
        // The long total is narrowed to int for the response.
        return AsyncDbHandler.CommonResponse.count((int) count);
    }
}
