/*
 * Runs a single query: the request's login picks the account, and any nonzero changes value marks
 * a message as changed. All pending change kinds come back together in one list response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Reads the account's messages that carry local changes not yet sent to the server.
 */
public class SelectChangedMessagesCommand extends DatabaseCommandUtils<MailboxRequest, MailMessage, Integer> {

    public SelectChangedMessagesCommand(Context context, MailboxRequest request) {
        super(context, MailMessage.class, request);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // SelectArg binds the login as a statement argument instead of pasting it into the SQL
        // text.
        return AsyncDbHandler.CommonResponse.list(dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(getParams().getLogin()))
                .and().ne(QueryArgs.COL_NAME_CHANGES, 0).query());
    }
}
